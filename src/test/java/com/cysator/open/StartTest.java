package com.cysator.open;

import android.app.Activity;
import android.os.Looper;

import com.cysator.open.activity.WelcomeActivity;
import com.cysator.open.activity.account.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void launcherReachesLoginWithNoStoredUser() {
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        started(splash, LoginActivity.class);
    }
}
