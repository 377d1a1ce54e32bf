/* Stand-in for NoHttp's Response: a small working replacement written for this app. */
package com.yolanda.nohttp.rest;

import com.yolanda.nohttp.Headers;

public interface Response<T> {

    /** The parsed body; null on failure. */
    T get();

    int responseCode();

    Exception getException();

    Request<?> request();

    boolean isFromCache();

    Headers getHeaders();

    long getNetworkMillis();
}
