/*
 * Holds one floor plan: its id, name, area, price, picture and distribution text.
 */
package com.cysator.open.entity;

/**
 * 户型 (House/listHouseByVillageId, House.houseList). area and price are plain numbers
 * used with BigDecimal.
 */
public class HouseType {

    private int id;
    private String name;
    /**
     * area and price are strings. Because callers build BigDecimal from them, a non-numeric value
     * throws NumberFormatException there, and a null one throws NullPointerException.
     */
    private String area;
    private String price;
    private String pic;
    /**
     * distribution is kept as plain text.
     */
    private String distribution;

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

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getDistribution() {
        return distribution;
    }

    public void setDistribution(String distribution) {
        this.distribution = distribution;
    }
}
