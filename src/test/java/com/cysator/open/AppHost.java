/*
 * Runs the app inside Robolectric from a main method and prints what it shows. run opens the
 * splash screen, advances the main looper four seconds so the splash starts its next activity, and
 * builds that activity with show. show prints the activity's class name and every text gathered
 * from its window. On a login screen, run types the broker's phone and password, clicks the commit
 * button, and polls up to 15 seconds for the next started activity before showing it or printing
 * the toast.
 */
package com.cysator.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app in its host, Robolectric, against the API stand-in.
 * It launches the launcher activity, lets the splash finish, prints the screen it reached and
 * its texts, then logs in as the seed broker and prints the screen that opens.
 */
public class AppHost extends AppTestBase {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the test passed, so a script can tell a failed run from a
        // good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Activity splash = splash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = show(next);
        // Any first screen other than the login screen ends the run once it has been printed.
        if (screen.getClass().getSimpleName().equals("LoginActivity")) {
            type(screen, R.id.login_user, BROKER_TEL);
            type(screen, R.id.login_password, BROKER_PASSWORD);
            System.out.println("Logging in as " + BROKER_TEL);
            screen.findViewById(R.id.login_commit).performClick();
            Intent main = null;
            long end = System.currentTimeMillis() + 15000;
            while (main == null && System.currentTimeMillis() < end) {
                settle();
                main = shadowOf(screen).getNextStartedActivity();
            }
            if (main == null) {
                System.out.println("Login did not open another screen: " + toast());
                return;
            }
            show(main);
        }
    }

    private static Activity show(Intent intent) {
        Activity screen;
        try {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        settle();
        settle();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        return screen;
    }
}
