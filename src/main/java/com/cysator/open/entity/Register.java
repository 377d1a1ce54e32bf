/*
 * Carries one report or order record: its ids, progress status, payment and credit flags, client
 * and project details, tags, and the times of later steps as text. It is Serializable, so a whole
 * record can be put in an extra and read back on the next screen. String arrays and Strings
 * serialize by default.
 */
package com.cysator.open.entity;

import java.io.Serializable;

/**
 * 报备 / 抢单记录 (Book/getBookInfo and the client lists); passed between screens as the
 * "register" extra.
 */
public class Register implements Serializable {

    private int id;
    /**
     * 1-6: 报备进度
     */
    private int status;
    /**
     * 0 全款, 1 贷款
     */
    private int isLend;
    /**
     * 0 征信未通过
     */
    private int isCreditPass;
    /**
     * The record number is text, separate from the numeric id.
     */
    private String number;
    private String name;
    private String tel;
    private String appointment;
    /**
     * villageId, villageName and villagePic are set independently, and nothing here checks that
     * they describe the same project.
     */
    private int villageId;
    private String villageName;
    private String villagePic;
    private String url;
    /**
     * Starts as an empty array, so tags can be looped over without a null check unless setTag
     * stores null.
     */
    private String[] tag = new String[0];
    /**
     * approveDate through expressTime are text timestamps for later steps. Each stays null until
     * it is set.
     */
    private String approveDate;
    private String loanDate;
    private String netRegisterTime;
    private String housingRegisterTime;
    private String mortgageTime;
    private String receiveKeyTime;
    private String expressTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gives the 1-6 progress code from the field comment. An unset field reads 0, which is outside
     * that range.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * An unset field reads 0, which the field comment defines as full payment, so a missing value
     * looks like a full-payment record.
     */
    public int getIsLend() {
        return isLend;
    }

    public void setIsLend(int isLend) {
        this.isLend = isLend;
    }

    /**
     * An unset field reads 0, which the field comment defines as credit not passed, so a missing
     * value looks like a failed check.
     */
    public int getIsCreditPass() {
        return isCreditPass;
    }

    public void setIsCreditPass(int isCreditPass) {
        this.isCreditPass = isCreditPass;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public int getVillageId() {
        return villageId;
    }

    public void setVillageId(int villageId) {
        this.villageId = villageId;
    }

    public String getVillageName() {
        return villageName;
    }

    public void setVillageName(String villageName) {
        this.villageName = villageName;
    }

    public String getVillagePic() {
        return villagePic;
    }

    public void setVillagePic(String villagePic) {
        this.villagePic = villagePic;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the array itself rather than a copy, so writing into it changes this record and any
     * screen holding it.
     */
    public String[] getTag() {
        return tag;
    }

    public void setTag(String[] tag) {
        this.tag = tag;
    }

    public String getApproveDate() {
        return approveDate;
    }

    public void setApproveDate(String approveDate) {
        this.approveDate = approveDate;
    }

    public String getLoanDate() {
        return loanDate;
    }

    public void setLoanDate(String loanDate) {
        this.loanDate = loanDate;
    }

    public String getNetRegisterTime() {
        return netRegisterTime;
    }

    public void setNetRegisterTime(String netRegisterTime) {
        this.netRegisterTime = netRegisterTime;
    }

    public String getHousingRegisterTime() {
        return housingRegisterTime;
    }

    public void setHousingRegisterTime(String housingRegisterTime) {
        this.housingRegisterTime = housingRegisterTime;
    }

    public String getMortgageTime() {
        return mortgageTime;
    }

    public void setMortgageTime(String mortgageTime) {
        this.mortgageTime = mortgageTime;
    }

    public String getReceiveKeyTime() {
        return receiveKeyTime;
    }

    public void setReceiveKeyTime(String receiveKeyTime) {
        this.receiveKeyTime = receiveKeyTime;
    }

    public String getExpressTime() {
        return expressTime;
    }

    public void setExpressTime(String expressTime) {
        this.expressTime = expressTime;
    }
}
