/* Stand-in for ShareSDK's entry point: only initSDK, written for this app; the sharing itself is done elsewhere. */
package cn.sharesdk.framework;

import android.content.Context;

public final class ShareSDK {

    private ShareSDK() {
    }

    /** Does nothing: no share platform is set up, since the app's ShareHelper shares through Android's chooser. */
    public static void initSDK(Context context) {
    }
}
