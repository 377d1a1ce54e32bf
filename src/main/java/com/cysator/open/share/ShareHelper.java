/*
 * Collects share fields through setters and, on show, builds a plain-text send intent wrapped in
 * the system chooser. The body joins the non-empty text and link with newlines, plus the image
 * address only when there is no link. The title becomes both the subject and the chooser heading.
 * Nothing is attached as a file.
 */
package com.cysator.open.share;

import android.content.Context;
import android.content.Intent;

/**
 * 分享: collects the share content and opens the system share chooser with its text and link.
 */
public class ShareHelper {

    private String title;
    private String text;
    private String imageUrl;
    private String url;

    /**
     * 初始化分享内容; call before the setters. The system chooser needs no share object, so there
     * is nothing to prepare.
     */
    public void init() {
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
     * The image callers pass here is a network address, so it is shared as a URL.
     */
    public void setImagePath(String imagePath) {
        this.imageUrl = imagePath;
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
        // Example: text "A", url null and image "B" give "A\nB"; when a url is set, the image
        // address is left out.
        if (url == null) {
            append(content, imageUrl);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (title != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        send.putExtra(Intent.EXTRA_TEXT, content.toString());
        // Without a title the chooser uses 分享 as its heading.
        context.startActivity(Intent.createChooser(send, title != null ? title : "分享"));
    }

    private static void append(StringBuilder content, String value) {
        // Skipping null and empty values keeps the body free of blank lines and leading newlines.
        if (value != null && !value.isEmpty()) {
            if (content.length() > 0) {
                content.append('\n');
            }
            content.append(value);
        }
    }
}
