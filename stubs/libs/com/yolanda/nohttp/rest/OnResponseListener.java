/* Stand-in for NoHttp's OnResponseListener: a small working replacement written for this app. */
package com.yolanda.nohttp.rest;

/** All four are called on the main thread. */
public interface OnResponseListener<T> {

    void onStart(int what);

    /** Any HTTP status; see {@link Response#responseCode()}. */
    void onSucceed(int what, Response<T> response);

    /** An exception was thrown; {@link Response#getException()} is never null here. */
    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
