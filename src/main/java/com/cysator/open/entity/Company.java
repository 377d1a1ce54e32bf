/*
 * Groups a company's id and name with the stores under it. The nested Store type holds each
 * store's own id and name.
 */
package com.cysator.open.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 公司及其门店 (User/getRegCompany).
 */
public class Company {

    private int companyId;
    private String companyName;
    /**
     * Starts as an empty list, so a company with no stores gives an empty list rather than null.
     * setStoreList can still store null.
     */
    private List<Store> storeList = new ArrayList<>();

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Returns the list itself rather than a copy, so a caller that adds to it changes this
     * company.
     */
    public List<Store> getStoreList() {
        return storeList;
    }

    public void setStoreList(List<Store> storeList) {
        this.storeList = storeList;
    }

    /**
     * 门店
     */
    public static class Store {

        /**
         * Store is a static nested class, so a Store can be created without a Company instance.
         */
        private int storeId;
        private String storeName;

        public int getStoreId() {
            return storeId;
        }

        public void setStoreId(int storeId) {
            this.storeId = storeId;
        }

        public String getStoreName() {
            return storeName;
        }

        public void setStoreName(String storeName) {
            this.storeName = storeName;
        }
    }
}
