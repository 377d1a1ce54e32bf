/* Stand-in for NoHttp's URLError: a small working replacement written for this app. */
package com.yolanda.nohttp.error;

public class URLError extends Exception {

    public URLError(String message) {
        super(message);
    }
}
