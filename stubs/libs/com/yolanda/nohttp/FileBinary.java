/* Stand-in for NoHttp's FileBinary: a small working replacement written for this app. */
package com.yolanda.nohttp;

import java.io.File;
import java.net.URLConnection;

/** A file sent as a multipart/form-data part. */
public class FileBinary {

    private final File file;

    public FileBinary(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return file.getName();
    }

    /** Guessed from the file name, e.g. image/jpeg for .jpg. */
    public String getMimeType() {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }
}
