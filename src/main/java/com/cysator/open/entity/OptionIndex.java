/*
 * Holds five Option values parsed from the search-option response. DemandFragment reads the time,
 * type and order entries to fill its three filter popups, so those three must be present for that
 * parse to succeed.
 */
package com.cysator.open.entity;

import java.io.Serializable;

/**
 * 选项索引
 */
public class OptionIndex implements Serializable {

    private Option area;
    private Option type;
    private Option price;
    private Option order;
    private Option time;


    public Option getArea() {
        return area;
    }

    public void setArea(Option area) {
        this.area = area;
    }

    public Option getType() {
        return type;
    }

    public void setType(Option type) {
        this.type = type;
    }

    public Option getPrice() {
        return price;
    }

    public void setPrice(Option price) {
        this.price = price;
    }

    public Option getOrder() {
        return order;
    }

    public void setOrder(Option order) {
        this.order = order;
    }

    public Option getTime() {
        return time;
    }

    public void setTime(Option time) {
        this.time = time;
    }
}
