/*
 * Holds one remark: the time it was added, as text, and the remark text in demo, through plain
 * getters and setters.
 */
package com.cysator.open.entity;

/**
 * 备注 (Book/listBookComment).
 */
public class BookComment {

    private String addtime;
    private String demo;

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getDemo() {
        return demo;
    }

    public void setDemo(String demo) {
        this.demo = demo;
    }
}
