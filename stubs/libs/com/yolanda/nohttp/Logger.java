/* Stand-in for NoHttp's Logger: a small working replacement written for this app. */
package com.yolanda.nohttp;

import android.util.Log;

/**
 * Always logs, unlike NoHttp's Logger, which prints only after Logger.setDebug(true).
 */
public final class Logger {

    private Logger() {
    }

    public static void e(Object msg) {
        Log.e("NoHttp", String.valueOf(msg));
    }
}
