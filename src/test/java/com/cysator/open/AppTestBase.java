/*
 * Drives the app's activities under Robolectric against a local ApiServer, which is started once
 * per test class on port 18090 and stopped after the class. Before each test it nulls the static
 * singletons of the app, Glide and LocalBroadcastManager, so no state carries over from the
 * previous test. Nearly every helper rests on poll, which idles the main looper, checks a
 * condition and sleeps 10 ms, for up to 15 s of wall-clock time; waitUntil, assertSoon, settle,
 * replied, started and toast are all built on it. A test opens a screen with start, fills it with
 * type and presses with click, then reads what followed through toast, started, the stored user,
 * serverLog or serverRecords.
 */
package com.cysator.open;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.cysator.open.activity.WelcomeActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.util.CityManager;
import com.cysator.open.util.DbUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the API stand-in, started once per test class on the
 * port that R.string.url names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Credentials that log in against the server; login and loginBroker use them, and subclasses
     * use them directly.
     */
    public static final String BROKER_TEL = "13800000003";
    public static final String BROKER_PASSWORD = "agent123";

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = ApiServer.start(18090);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The app keeps its databases, activity stack and receivers in singletons, and Glide its image
     * loads, where one cut short at a test's end would hold up the next test's; each test starts afresh.
     */
    @Before
    public void resetSingletons() throws Exception {
        // Each field is set to null. Glide and LocalBroadcastManager then build a new instance
        // lazily on next use. A renamed field throws NoSuchFieldException here, which fails every
        // test in this setup step.
        clearStatic(Glide.class, "glide");
        clearStatic(DbUtil.class, "instance");
        clearStatic(CityManager.class, "instance");
        clearStatic(AppManager.class, "instance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        // getDeclaredField only sees fields declared on that exact class, not inherited ones, so
        // each name must belong to the class passed.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because the field is static.
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds (requests run on worker threads). */
    public static void waitUntil(Callable<Boolean> condition) {
        if (!poll(condition)) {
            // poll gives false only when the deadline passes while the condition still reads
            // false.
            fail("condition not met in time");
        }
    }

    /** Runs the main looper until actual gives expected (a reply's effect), then checks it. */
    public static <T> void assertSoon(T expected, Callable<T> actual) {
        // poll's result is ignored on purpose: on a timeout the assertEquals below fails with both
        // values shown, not with a generic timeout message.
        poll(() -> expected.equals(actual.call()));
        try {
            assertEquals(expected, actual.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the action, then waits for the wait dialogs of the requests it sends to close, which
     * tells their replies are in.
     */
    public static <T> T replied(int requests, Callable<T> action) {
        // ShadowDialog keeps every dialog shown in order, so only entries from this index on
        // belong to the action.
        int before = ShadowDialog.getShownDialogs().size();
        T result;
        try {
            result = action.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The wait passes once at least `requests` new dialogs have appeared and none of them is
        // still showing. For example, with before = 2 and requests = 1, it needs size ≥ 3 and
        // dialog 2 dismissed. An action that shows no dialog fails after 15 s.
        waitUntil(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (Dialog dialog : shown.subList(before, shown.size())) {
                if (dialog.isShowing()) {
                    return false;
                }
            }
            return shown.size() >= before + requests;
        });
        return result;
    }

    public static <T> T replied(Callable<T> action) {
        return replied(1, action);
    }

    public static void replied(Runnable action) {
        // Adapts the Runnable to a Callable that returns null, so it can reuse the counting
        // overload.
        replied(1, () -> {
            action.run();
            return null;
        });
    }

    /** Runs the main looper until the condition holds; it may throw until then, as views fill in. */
    private static boolean poll(Callable<Boolean> condition) {
        // This is a wall-clock deadline; the looper's own clock is not advanced here.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs everything posted to the main looper, which is where replies from worker
            // threads land, so each check sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError(e);
                }
            }
            // Checked after the condition, so the condition is always tried at least once, even
            // after the deadline.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The sleep gives worker threads wall-clock time to finish their requests between
                // idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for 600 ms; checks on a reply wait for it instead. */
    public static void settle() {
        long end = System.currentTimeMillis() + 600;
        // The condition turns true after 600 ms, well inside poll's 15 s, so it never times out.
        // Until then it keeps idling the looper.
        poll(() -> System.currentTimeMillis() > end);
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start, resume and makes the activity visible. settle() then lets
        // the replies to its first requests arrive.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Opens the launcher's splash and lets its launch-image reply in before any frame runs: the
     * first idle would otherwise run its 3 s animation to the end, and the app hands a reply that
     * comes after that to the image view it has cleared.
     */
    public static Activity splash() throws InterruptedException {
        // While paused, frame callbacks don't run, so the splash animation cannot advance.
        ShadowChoreographer.setPaused(true);
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ImageView image = splash.findViewById(R.id.welcome);
        // This is the drawable the layout gave the view; the loop waits until the reply replaces
        // it.
        Drawable layouts = image.getDrawable();
        // The reply hands the launch image to Glide, which then shows its placeholder. The clock
        // moves 1 ms a poll, so it cannot reach the animation's end within the wait's 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (image.getDrawable() == layouts && System.currentTimeMillis() < end) {
            // With a 10 ms sleep per round, 15 s gives about 1,500 rounds, so the looper clock
            // moves only about 1.5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(10);
        }
        assertTrue("no launch-image reply", image.getDrawable() != layouts);
        // Unpausing lets later idles run frames, so a test can then move the clock past the
        // animation.
        ShadowChoreographer.setPaused(false);
        return splash;
    }

    /** The latest activity started (waiting for one), which must be of the given class. */
    public static Intent started(Activity from, Class<?> expected) {
        // poll's result is ignored; the null check below reports the failure.
        poll(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the queue, so a second call sees a different
        // one or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", intent != null);
        // Only the component's class name is compared with the expected class's name.
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        return intent;
    }

    /** The text of the latest toast, waiting for one (a reply's comes later). */
    public static String toast() {
        // click resets ShadowToast first, so the toast waited for here is one shown after that
        // click.
        poll(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clears the toasts and started screens, so that those read next are the click's own, clicks and settles. */
    public static void click(Activity activity, int id) {
        // Without these resets, a toast or started intent left over from an earlier click could
        // satisfy toast() or started().
        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        activity.findViewById(id).performClick();
        settle();
    }

    /** Logs in through the login screen and returns the stored user. */
    public static CmlUser login(final String tel, String password) {
        // The previous token is kept so the wait needs a fresh login. Logging in again with the
        // same number would otherwise pass at once on the old stored user.
        CmlUser before = DbUtil.getInstance(RuntimeEnvironment.getApplication()).getUser();
        final String oldToken = before == null ? null : before.getToken();
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_user, tel);
        type(login, R.id.login_password, password);
        // There is no settle here; waitUntil does the looper work until the user row changes.
        login.findViewById(R.id.login_commit).performClick();
        waitUntil(() -> {
            CmlUser user = DbUtil.getInstance(RuntimeEnvironment.getApplication()).getUser();
            // With no earlier user, oldToken is null and equals(null) is false, so any token
            // passes. A null token throws here, and poll treats that as "not yet".
            return user != null && tel.equals(user.getTel()) && !user.getToken().equals(oldToken);
        });
        return DbUtil.getInstance(RuntimeEnvironment.getApplication()).getUser();
    }

    public static CmlUser loginBroker() {
        return login(BROKER_TEL, BROKER_PASSWORD);
    }

    /** What the API stand-in prints of the requests that the action sends: method, path and parameter names. */
    public static String serverLog(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Output goes to a buffer with autoflush on. Anything written to System.out while the
        // action runs, from any thread, ends up in the log.
        System.setOut(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so an assertion failing inside the action does not leave
            // System.out redirected.
            System.setOut(out);
        }
        return log.toString();
    }

    /** One of the stand-in's record lists, such as "users" (it has no call that changes them). */
    @SuppressWarnings("unchecked")
    public static List<JSONObject> serverRecords(String name) throws Exception {
        // The path is ApiServer's field "api", then its field "d", then the field with the given
        // name. Field.get returns the server's own list object, not a copy, so changes to it reach
        // the server.
        Field api = ApiServer.class.getDeclaredField("api");
        api.setAccessible(true);
        Object state = api.get(server);
        Field data = state.getClass().getDeclaredField("d");
        data.setAccessible(true);
        Object d = data.get(state);
        Field records = d.getClass().getDeclaredField(name);
        records.setAccessible(true);
        return (List<JSONObject>) records.get(d);
    }

    /** The texts of the visible TextViews under the root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditTexts and Buttons are TextViews, so they count too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The walk is depth-first with the parent before its children, which gives layout
            // order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
