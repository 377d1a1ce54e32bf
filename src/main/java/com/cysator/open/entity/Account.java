/*
 * Carries one row of a store's deal summary: the store id, company and person names, project name,
 * add time and two commission amounts, all kept exactly as received.
 */
package com.cysator.open.entity;

/**
 * 门店成交记录 (Book/listStoreAccountLog); id is the store id.
 */
public class Account {

    /**
     * Used as the store key. Being a primitive int, it reads 0 when never set.
     */
    private int id;
    private String companyName;
    private String name;
    private String villageName;
    /**
     * The time is kept as text, and nothing here parses it.
     */
    private String addtime;
    /**
     * 应结佣金
     */
    private String feeShould;
    /**
     * 已结佣金
     */
    private String feeOver;

    /**
     * Gives 0 for a record whose id was never set, so 0 cannot be told apart from a real store id
     * of 0.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVillageName() {
        return villageName;
    }

    public void setVillageName(String villageName) {
        this.villageName = villageName;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getFeeShould() {
        return feeShould;
    }

    public void setFeeShould(String feeShould) {
        this.feeShould = feeShould;
    }

    /**
     * Both commission fields are strings, so summing or comparing them needs parsing by the
     * caller.
     */
    public String getFeeOver() {
        return feeOver;
    }

    public void setFeeOver(String feeOver) {
        this.feeOver = feeOver;
    }
}
