/* Stand-in for NoHttp's UnKnownHostError: a small working replacement written for this app. */
package com.yolanda.nohttp.error;

public class UnKnownHostError extends Exception {

    public UnKnownHostError(String message) {
        super(message);
    }
}
