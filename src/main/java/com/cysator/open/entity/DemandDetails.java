/*
 * Holds one demand's full detail: the project as a nested House plus its villageId, the demand
 * number and status text, the client's name, phone and appointment, the registering person's name
 * and phone, and a comment count.
 */
package com.cysator.open.entity;

/**
 * 需求详情 (Book/getBookInfo); the project is the nested village.
 */
public class DemandDetails {

    /**
     * village is null until set, while villageId is a separate int. Both can describe the project,
     * and nothing here keeps them equal.
     */
    private House village;
    private int villageId;
    private String number;
    /**
     * Only the status text is held here, with no numeric code.
     */
    private String statusName;
    private String name;
    private String tel;
    private String appointment;
    private String registerName;
    private String registerTel;
    /**
     * Holds only a number, not the comments themselves. It reads 0 when never set.
     */
    private int commentCount;

    public House getVillage() {
        return village;
    }

    public void setVillage(House village) {
        this.village = village;
    }

    public int getVillageId() {
        return villageId;
    }

    public void setVillageId(int villageId) {
        this.villageId = villageId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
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

    public String getAppointment() {
        return appointment;
    }

    public void setAppointment(String appointment) {
        this.appointment = appointment;
    }

    public String getRegisterName() {
        return registerName;
    }

    public void setRegisterName(String registerName) {
        this.registerName = registerName;
    }

    public String getRegisterTel() {
        return registerTel;
    }

    public void setRegisterTel(String registerTel) {
        this.registerTel = registerTel;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
}
