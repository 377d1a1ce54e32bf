/*
 * Plain bean carrying one share picture string, set and read through its accessors.
 */
package com.cysator.open.entity;

/**
 * 报备分享信息 (Book/getBookShareInfo).
 */
public class RemarkShare {

    private String sharePic;

    public String getSharePic() {
        return sharePic;
    }

    public void setSharePic(String sharePic) {
        this.sharePic = sharePic;
    }
}
