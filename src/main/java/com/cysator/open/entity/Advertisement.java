/*
 * Holds one carousel slide: an image address in pic, a target address in url and a caption in
 * title. There is no logic beyond getters and setters.
 */
package com.cysator.open.entity;

/**
 * 首页轮播图 (Help/indexSlide).
 */
public class Advertisement {

    private String pic;
    private String url;
    private String title;

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
