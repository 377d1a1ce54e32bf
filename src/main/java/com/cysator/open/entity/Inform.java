/*
 * Holds one notice: its title, a time string as sent, and a url, through getters and setters only.
 */
package com.cysator.open.entity;

/**
 * 通知 (Help/listNotice).
 */
public class Inform {

    private String title;
    private String time;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
