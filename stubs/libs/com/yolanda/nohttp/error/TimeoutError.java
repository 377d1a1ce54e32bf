/* Stand-in for NoHttp's TimeoutError: a small working replacement written for this app. */
package com.yolanda.nohttp.error;

public class TimeoutError extends Exception {

    public TimeoutError(String message) {
        super(message);
    }
}
