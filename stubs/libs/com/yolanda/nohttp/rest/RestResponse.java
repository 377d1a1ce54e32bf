/* Stand-in for NoHttp's RestResponse: a small working replacement written for this app. */
package com.yolanda.nohttp.rest;

import com.yolanda.nohttp.Headers;

public class RestResponse<T> implements Response<T> {

    private final Request<?> request;
    private final boolean fromCache;
    private final Headers headers;
    private final T result;
    private final long networkMillis;
    private final Exception exception;

    public RestResponse(Request<?> request, boolean fromCache, Headers headers, T result, long networkMillis, Exception exception) {
        this.request = request;
        this.fromCache = fromCache;
        this.headers = headers;
        this.result = result;
        this.networkMillis = networkMillis;
        this.exception = exception;
    }

    @Override
    public T get() {
        return result;
    }

    /** Read from the headers; 0 when there was no HTTP response. */
    @Override
    public int responseCode() {
        return headers == null ? 0 : headers.getResponseCode();
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public Request<?> request() {
        return request;
    }

    @Override
    public boolean isFromCache() {
        return fromCache;
    }

    @Override
    public Headers getHeaders() {
        return headers;
    }

    @Override
    public long getNetworkMillis() {
        return networkMillis;
    }
}
