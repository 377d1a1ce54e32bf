/*
 * Holds one row of the demand list: an id, the project picture and name, the client's name and
 * phone, the add time, tags and a status code. It has getters and setters only.
 */
package com.cysator.open.entity;

/**
 * 需求列表项 (Book/listBook).
 */
public class Demand {

    private int id;
    private String villagePic;
    private String villageName;
    private String name;
    private String tel;
    private String addtime;
    /**
     * Starts as an empty array, so getTag can be looped over without a null check when no tags
     * were set. setTag can still store null.
     */
    private String[] tag = new String[0];
    /**
     * A primitive status code with no mapping here. It reads 0 when never set.
     */
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVillagePic() {
        return villagePic;
    }

    public void setVillagePic(String villagePic) {
        this.villagePic = villagePic;
    }

    public String getVillageName() {
        return villageName;
    }

    public void setVillageName(String villageName) {
        this.villageName = villageName;
    }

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

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    /**
     * Returns the array itself, not a copy, so writing into it changes this demand.
     */
    public String[] getTag() {
        return tag;
    }

    public void setTag(String[] tag) {
        this.tag = tag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
