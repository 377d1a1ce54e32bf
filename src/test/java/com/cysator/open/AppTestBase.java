package com.cysator.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.util.CityManager;
import com.cysator.open.util.DbUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the API stand-in, started once per test class on the
 * port that R.string.url names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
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

    /** The app keeps its databases, activity stack, receivers and request queue in singletons; each test starts afresh. */
    @Before
    public void resetSingletons() throws Exception {
        clearStatic(DbUtil.class, "instance");
        clearStatic(CityManager.class, "instance");
        clearStatic(AppManager.class, "instance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(RequestManager.class, "instance");
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds (requests run on worker threads). */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /**
     * Lets replies that are under way arrive: runs the main looper for at least 0.6 s and then
     * until every request the app has queued is delivered (at most 10 s more, since some callers
     * send again on every reply).
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 600;
        long limit = end + 10000;
        try {
            while (System.currentTimeMillis() < end
                    || (pendingRequests() > 0 && System.currentTimeMillis() < limit)) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The requests the NoHttp queue holds that are not delivered yet. */
    private static int pendingRequests() throws Exception {
        Field queueField = RequestManager.class.getDeclaredField("requestQueue");
        queueField.setAccessible(true);
        Object queue = queueField.get(RequestManager.getInstance());
        Field pendingField = queue.getClass().getDeclaredField("pending");
        pendingField.setAccessible(true);
        List<?> pending = (List<?>) pendingField.get(queue);
        synchronized (pending) {
            return pending.size();
        }
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** The next activity the given one started, which must be of the given class. */
    public static Intent started(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        return intent;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Logs in through the login screen and returns the stored user. */
    public static CmlUser login(final String tel, String password) {
        CmlUser before = DbUtil.getInstance(RuntimeEnvironment.getApplication()).getUser();
        final String oldToken = before == null ? null : before.getToken();
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_user, tel);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_commit).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CmlUser user = DbUtil.getInstance(RuntimeEnvironment.getApplication()).getUser();
                return user != null && tel.equals(user.getTel()) && !user.getToken().equals(oldToken);
            }
        });
        return DbUtil.getInstance(RuntimeEnvironment.getApplication()).getUser();
    }

    public static CmlUser loginBroker() {
        return login(BROKER_TEL, BROKER_PASSWORD);
    }

    /** The texts of the visible TextViews under the root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
