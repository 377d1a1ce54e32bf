/* Stand-in for NoHttp's NetworkError: a small working replacement written for this app. */
package com.yolanda.nohttp.error;

public class NetworkError extends Exception {

    public NetworkError(String message) {
        super(message);
    }
}
