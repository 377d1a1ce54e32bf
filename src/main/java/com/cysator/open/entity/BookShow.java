/*
 * Holds one registration row: the client's name and phone, an appointment, and the chosen house's
 * name, area and price. It has plain getters and setters only.
 */
package com.cysator.open.entity;

/**
 * 认筹登记 (Book/listBookShow).
 */
public class BookShow {

    private String name;
    private String tel;
    /**
     * appointment, area and price stay as the text received, and nothing here converts them to
     * dates or numbers.
     */
    private String appointment;
    private String houseName;
    private String area;
    private String price;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getAppointment() {
        return appointment;
    }

    public void setAppointment(String appointment) {
        this.appointment = appointment;
    }

    public String getHouseName() {
        return houseName;
    }

    public void setHouseName(String houseName) {
        this.houseName = houseName;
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
}
