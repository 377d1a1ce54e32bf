/*
 * Plain bean for share content with four independent string fields (a name, a demo text, a picture
 * and a link), each stored and returned unchanged by its accessors; none is checked, so any may be
 * null.
 */
package com.cysator.open.entity;

/**
 * 楼盘分享信息 (House/getVillageShareInfo).
 */
public class Share {

    private String name;
    private String demo;
    private String pic;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDemo() {
        return demo;
    }

    public void setDemo(String demo) {
        this.demo = demo;
    }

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
}
