/*
 * Describes one on-site staff member: contact and company details, a picture, a float level and a
 * client-side selection flag. Because it is Serializable, the whole object can be passed in an
 * extra and rebuilt on the next screen.
 */
package com.cysator.open.entity;

import java.io.Serializable;

/**
 * 驻场人员 (House.liveUser); passed as the "liveUser" extra.
 */
public class LiveUser implements Serializable {

    private int id;
    private String name;
    private String career;
    private String tel;
    private String companyName;
    private String pic;
    /**
     * level is a float, so fractional values such as 4.5 are kept exactly as set.
     */
    private float level;
    /**
     * Client-side selection flag: 1 selected, 0 not; never sent by the server.
     */
    private int index;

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

    public String getCareer() {
        return career;
    }

    public void setCareer(String career) {
        this.career = career;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public float getLevel() {
        return level;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    /**
     * Returns 0 for a freshly built staff member, so every entry starts unselected until a caller
     * sets 1.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
