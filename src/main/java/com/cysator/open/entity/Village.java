/*
 * Plain bean for a project option holding only an id and a name; the three-argument constructor
 * also takes a sale flag but drops it, and the no-argument constructor leaves id at 0.
 */
package com.cysator.open.entity;

/**
 * 项目 (Book/getVillageOption).
 */
public class Village {

    private int id;
    private String name;

    public Village() {
    }

    /**
     * @param isOnSale 1 在售; the picker reads only id and name, so it is not kept
     */
    public Village(int id, String name, int isOnSale) {
        this.id = id;
        this.name = name;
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
}
