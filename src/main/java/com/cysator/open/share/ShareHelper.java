package com.cysator.open.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 分享: collects the share content and opens the system share chooser with its text and link
 * (and a local image as an attachment).
 */
public class ShareHelper {

    private String title;
    private String text;
    private String imageUrl;
    private String imagePath;
    private String url;

    public ShareHelper() {
    }

    /**
     * 初始化分享内容; call before the setters.
     */
    public void init() {
        title = null;
        text = null;
        imageUrl = null;
        imagePath = null;
        url = null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * A local image file is attached; an http(s) value is a network image and is treated as a URL.
     */
    public void setImagePath(String imagePath) {
        if (imagePath != null && (imagePath.startsWith("http://") || imagePath.startsWith("https://"))) {
            this.imageUrl = imagePath;
        } else {
            this.imagePath = imagePath;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 打开分享面板
     */
    public void show(Context context) {
        StringBuilder content = new StringBuilder();
        append(content, text);
        append(content, url);
        if (url == null) {
            append(content, imageUrl);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (imagePath != null && new File(imagePath).isFile()) {
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        }
        if (title != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        send.putExtra(Intent.EXTRA_TEXT, content.toString());
        Intent chooser = Intent.createChooser(send, title != null ? title : "分享");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    private static void append(StringBuilder content, String value) {
        if (value != null && !value.isEmpty()) {
            if (content.length() > 0) {
                content.append('\n');
            }
            content.append(value);
        }
    }
}
