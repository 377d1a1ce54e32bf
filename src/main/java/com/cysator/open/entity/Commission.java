/*
 * Holds one entry of the user's commission list: the project's picture and name, two amounts, the
 * update time, a link and a status code. It has getters and setters only.
 */
package com.cysator.open.entity;

/**
 * 我的佣金 (User/listMyFee).
 */
public class Commission {

    private int id;
    private String villagePic;
    private String villageName;
    /**
     * registerFee and money are strings, so any arithmetic needs parsing by the caller.
     */
    private String registerFee;
    private String money;
    /**
     * updatetime is kept as text.
     */
    private String updatetime;
    private String url;
    /**
     * A server code with no mapping in this class. It reads 0 when never set.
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

    public String getRegisterFee() {
        return registerFee;
    }

    public void setRegisterFee(String registerFee) {
        this.registerFee = registerFee;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
