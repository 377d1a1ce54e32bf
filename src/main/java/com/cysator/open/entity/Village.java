package com.cysator.open.entity;

/**
 * 项目 (Book/getVillageOption).
 */
public class Village {

    private int id;
    private String name;
    /**
     * 1 在售
     */
    private int isOnSale;

    public Village() {
    }

    public Village(int id, String name, int isOnSale) {
        this.id = id;
        this.name = name;
        this.isOnSale = isOnSale;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsOnSale() {
        return isOnSale;
    }

    public void setIsOnSale(int isOnSale) {
        this.isOnSale = isOnSale;
    }
}
