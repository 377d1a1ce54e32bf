/*
 * Keeps a city's database id, code and name. Callers read code and name through getters, and id is
 * written through setId.
 */
package com.cysator.open.entity;

/**
 * 城市. Stored by xUtils DbUtils, so only String/int/long/boolean fields.
 */
public class City {

    private int id;
    private String code;
    private String name;

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
