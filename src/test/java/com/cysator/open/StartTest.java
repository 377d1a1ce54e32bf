/*
 * With no stored user, the splash runs 4 s of looper time past its 3 s animation and must then
 * start the login screen.
 */
package com.cysator.open;

import android.app.Activity;
import android.os.Looper;

import com.cysator.open.activity.account.LoginActivity;

import org.junit.Test;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void launcherReachesLoginWithNoStoredUser() throws Exception {
        Activity splash = splash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        started(splash, LoginActivity.class);
    }
}
