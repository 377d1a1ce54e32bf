/*
 * Holds one launch image address in pic, with a getter and setter only.
 */
package com.cysator.open.entity;

/**
 * 启动图 (Help/launchImg).
 */
public class Guide {

    private String pic;

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }
}
