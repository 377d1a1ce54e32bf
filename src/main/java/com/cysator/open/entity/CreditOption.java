/*
 * Holds one credit option as an id and a display title, with plain getters and setters.
 */
package com.cysator.open.entity;

/**
 * 征信选项 (Book/getCreditOption).
 */
public class CreditOption {

    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
