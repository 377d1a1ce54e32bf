/* Stand-in for NoHttp's Request: a small working replacement written for this app. */
package com.yolanda.nohttp.rest;

import com.yolanda.nohttp.FileBinary;

public interface Request<T> {

    /** Params keep their insertion order; a null value is sent empty. */
    void add(String key, String value);

    void add(String key, int value);

    /** Switches the body to multipart/form-data. */
    void add(String key, FileBinary binary);

    void setCancelSign(Object sign);

    /** A queued request never runs; an in-flight one delivers nothing. */
    void cancel();

    void setCacheMode(CacheMode cacheMode);
}
