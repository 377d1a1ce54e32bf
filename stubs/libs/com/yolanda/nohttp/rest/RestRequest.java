/* Stand-in for NoHttp's RestRequest: a small working replacement written for this app. */
package com.yolanda.nohttp.rest;

import com.yolanda.nohttp.FileBinary;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.RequestMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** A request whose body is turned into T by {@link #parseResponse}; run by {@link RequestQueue}. */
public abstract class RestRequest<T> implements Request<T> {

    final String url;
    final RequestMethod method;
    /** Param names and values (String or FileBinary) in insertion order. */
    final List<String> keys = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();
    String accept;
    Object cancelSign;
    CacheMode cacheMode = CacheMode.DEFAULT;
    volatile boolean canceled;

    public RestRequest(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    @Override
    public void add(String key, String value) {
        keys.add(key);
        values.add(value == null ? "" : value);
    }

    @Override
    public void add(String key, int value) {
        add(key, String.valueOf(value));
    }

    @Override
    public void add(String key, FileBinary binary) {
        keys.add(key);
        values.add(binary);
    }

    @Override
    public void setCancelSign(Object sign) {
        this.cancelSign = sign;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    /** Sets the Accept header. */
    public void setAccept(String accept) {
        this.accept = accept;
    }

    /** Called once on the worker thread before the connection is made. */
    public void onPreExecute() {
    }

    public abstract T parseResponse(Headers responseHeaders, byte[] responseBody);

    boolean hasFile() {
        for (Object v : values) {
            if (v instanceof FileBinary) {
                return true;
            }
        }
        return false;
    }

    /** The String params as k=v&amp;k=v, UTF-8 encoded. */
    String encodedParams() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (values.get(i) instanceof String) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(keys.get(i), "UTF-8")).append('=')
                        .append(URLEncoder.encode((String) values.get(i), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /** For GET the params follow the URL's own query, which is left as it is. */
    String finalUrl() throws UnsupportedEncodingException {
        String query = method == RequestMethod.GET ? encodedParams() : "";
        if (query.length() == 0) {
            return url;
        }
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
    }
}
