/* Stand-in for NoHttp's NotFoundCacheError: a small working replacement written for this app. */
package com.yolanda.nohttp.error;

public class NotFoundCacheError extends Exception {

    public NotFoundCacheError(String message) {
        super(message);
    }
}
