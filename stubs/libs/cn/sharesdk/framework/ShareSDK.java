/* Stand-in for ShareSDK's entry point: only initSDK, written for this app; the sharing itself is done elsewhere. */
package cn.sharesdk.framework;

import android.content.Context;

public final class ShareSDK {

    private static Context appContext;
    private static boolean initialized;

    private ShareSDK() {
    }

    /** Keeps the application context; later calls do nothing. Never throws. */
    public static synchronized void initSDK(Context context) {
        if (initialized || context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        initialized = true;
    }
}
