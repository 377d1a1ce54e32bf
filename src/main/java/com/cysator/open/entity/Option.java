/*
 * Wraps one array of option strings and is Serializable, so it can go into extras. The array
 * starts empty, so it can be looped over without a null check until setOption stores null.
 */
package com.cysator.open.entity;

import java.io.Serializable;

/**
 * 一组筛选选项 (an element of OptionIndex).
 */
public class Option implements Serializable {

    private String[] option = new String[0];

    public String[] getOption() {
        return option;
    }

    public void setOption(String[] option) {
        this.option = option;
    }
}
