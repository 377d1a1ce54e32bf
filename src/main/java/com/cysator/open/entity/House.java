/*
 * Describes one property project: its id, name, picture and link, text fields for price, address,
 * size, sale state, fee, remarks and dates, a tag array, the on-site staff as LiveUser entries,
 * and the floor plans as HouseType entries. It has getters and setters only. The array and both
 * lists start empty, so reading them on a fresh object never gives null.
 */
package com.cysator.open.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 楼盘 (House/listVillage, House/getVillageInfo).
 */
public class House {

    private int id;
    private String name;
    private String pic;
    private String url;
    /**
     * 显示用的价格文字
     */
    private String price;
    private String address;
    /**
     * square, isOnSaleName and houseFee are display text, not numbers.
     */
    private String square;
    private String isOnSaleName;
    private String houseFee;
    /**
     * Starts empty, so tags can be looped over without a null check unless setTag stores null.
     */
    private String[] tag = new String[0];
    private String demo;
    /**
     * saleDate and expressDate are kept as text and never parsed here.
     */
    private String saleDate;
    private String expressDate;
    private String developer;
    private String propertyYears;
    /**
     * 驻场人员
     */
    private List<LiveUser> liveUser = new ArrayList<>();
    /**
     * 户型
     */
    private List<HouseType> houseList = new ArrayList<>();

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

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSquare() {
        return square;
    }

    public void setSquare(String square) {
        this.square = square;
    }

    public String getIsOnSaleName() {
        return isOnSaleName;
    }

    public void setIsOnSaleName(String isOnSaleName) {
        this.isOnSaleName = isOnSaleName;
    }

    public String getHouseFee() {
        return houseFee;
    }

    public void setHouseFee(String houseFee) {
        this.houseFee = houseFee;
    }

    public String[] getTag() {
        return tag;
    }

    public void setTag(String[] tag) {
        this.tag = tag;
    }

    public String getDemo() {
        return demo;
    }

    public void setDemo(String demo) {
        this.demo = demo;
    }

    public String getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(String saleDate) {
        this.saleDate = saleDate;
    }

    public String getExpressDate() {
        return expressDate;
    }

    public void setExpressDate(String expressDate) {
        this.expressDate = expressDate;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public String getPropertyYears() {
        return propertyYears;
    }

    public void setPropertyYears(String propertyYears) {
        this.propertyYears = propertyYears;
    }

    /**
     * Returns the list itself, not a copy. Changes a caller makes to its entries, such as the
     * LiveUser index flag, are seen by every later reader of this House.
     */
    public List<LiveUser> getLiveUser() {
        return liveUser;
    }

    /**
     * Replaces the list reference, so passing null makes getLiveUser return null.
     */
    public void setLiveUser(List<LiveUser> liveUser) {
        this.liveUser = liveUser;
    }

    /**
     * Also returns the list itself, so adding or removing entries changes this project's floor
     * plans.
     */
    public List<HouseType> getHouseList() {
        return houseList;
    }

    public void setHouseList(List<HouseType> houseList) {
        this.houseList = houseList;
    }
}
