/*
 * Holds one line of a store's per-deal detail: who registered it, its status as both a code and
 * display text, the client, project, room, time and two fee amounts. There is no logic beyond
 * getters and setters.
 */
package com.cysator.open.entity;

/**
 * 门店成交明细 (Book/listDetailAccountLog).
 */
public class AccountStore {

    private String registerName;
    private String statusName;
    /**
     * status is the numeric code and statusName its display text. Both are set separately, and
     * nothing here keeps them in step.
     */
    private int status;
    private String villageName;
    private String name;
    private String tel;
    private String room;
    /**
     * addtime is kept as text, not parsed.
     */
    private String addtime;
    /**
     * registerFee and registerFeeOver are text, so whoever needs numbers must parse them.
     */
    private String registerFee;
    private String registerFeeOver;

    public String getRegisterName() {
        return registerName;
    }

    public void setRegisterName(String registerName) {
        this.registerName = registerName;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    /**
     * Returns 0 when no status was set, since the field is a primitive int.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getRegisterFee() {
        return registerFee;
    }

    public void setRegisterFee(String registerFee) {
        this.registerFee = registerFee;
    }

    public String getRegisterFeeOver() {
        return registerFeeOver;
    }

    public void setRegisterFeeOver(String registerFeeOver) {
        this.registerFeeOver = registerFeeOver;
    }
}
