/*
 * Tests JPushReceiver by calling onReceive directly with intents shaped like the push service's
 * broadcasts. Each intent carries the app's package as a category. A registration opens login when
 * no user is logged in. Otherwise it binds the registration id to the user on the test server, and
 * each refused bind is sent again three times. An opened notification starts the screen named by
 * the "type" in its JSON extra. Any other action is only written to the log, which the tests read
 * back through ShadowLog.
 */
package com.cysator.open.push;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.alibaba.fastjson.JSONObject;
import com.cysator.open.AppTestBase;
import com.cysator.open.MainActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.personal.PersonalRobCommitActivity;
import com.cysator.open.activity.personal.PersonalRobDetailsWebViewActivity;
import com.cysator.open.jpush.JPushReceiver;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push service's broadcasts, delivered to one JPushReceiver as the service would send them. */
public class JPushReceiverTest extends AppTestBase {

    /**
     * JUnit makes a new test instance for each method, so one receiver serves all pushes within a
     * single test.
     */
    private final JPushReceiver receiver = new JPushReceiver();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registrationOpensLoginWithoutAUserElseBindsResendingARefusedBindThreeTimes() throws Exception {
        // The manifest must declare JPushReceiver for the registration action with the package
        // category. Only the first match is checked.
        List<ResolveInfo> declared = app.getPackageManager().queryBroadcastReceivers(
                registration("").addCategory(app.getPackageName()), 0);
        assertEquals(JPushReceiver.class.getName(), declared.get(0).activityInfo.name);

        // No one is logged in yet, so the registration must start LoginActivity.
        push(registration("1a0018970a8e4f3b"));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The activity is started from the application context, so it must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        int userId = loginBroker().getUserId();
        shadowOf(app).clearNextStartedActivities();
        List<JSONObject> users = serverRecords("users");
        JSONObject user;
        // The server's records are changed under the server's lock, the same lock used for the
        // read at 283.
        synchronized (server) {
            user = users.stream().filter(u -> u.getIntValue("id") == userId).findFirst().get();
            // With the user's record removed, the server answers the bind with 用户不存在.
            users.remove(user);
        }
        push(registration("1a0018970a8e4f3d"));
        // the app logs each reply's text: here the refusal of an unknown user, to the bind and its three resends
        waitUntil(() -> logged("JPush:").split("用户不存在", -1).length > 4);
        settle();
        // After settling, exactly 5 pieces means exactly four refusals, so no fourth resend
        // follows.
        assertEquals(5, logged("JPush:").split("用户不存在", -1).length);
        // A refused bind leaves the user's pushId unset.
        assertNull(user.getString("pushId"));
        synchronized (server) {
            users.add(user);
        }
        // With the user back, the same id is sent again. The waitUntil at 282 polls until the
        // server stores it as pushId.
        push(registration("1a0018970a8e4f3d"));
        waitUntil(() -> {
            synchronized (server) {
                return "1a0018970a8e4f3d".equals(user.getString("pushId"));
            }
        });
        // When a user is logged in, a registration starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openedNotificationOpensTheScreenItsTypeNames() {
        push(opened("{\"type\":1}"));
        assertStarted(PersonalRobCommitActivity.class);

        push(opened("{\"type\":2,\"id\":5}"));
        Intent order = assertStarted(PersonalRobDetailsWebViewActivity.class);
        // For type 2, the order id is passed both as the "id" extra and inside the "mUrl" query
        // string.
        assertEquals(5, order.getIntExtra("id", 0));
        assertEquals(server.baseUrl() + "index.php?m=Home&c=member&a=clientSignOrderDetail&id=5&app=1",
                order.getStringExtra("mUrl"));

        push(opened("{\"type\":3}"));
        assertStarted(MainActivity.class);

        // An extra with no "type" starts nothing. The receiver logs a JSONException under the tag
        // "JPush".
        push(opened("{\"id\":5}"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("JPush").stream().anyMatch(item -> item.throwable instanceof JSONException));
    }

    @Test
    public void otherActionsAreOnlyLogged() {
        push(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, "新订单"));
        push(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7));
        push(new Intent(JPushInterface.ACTION_CONNECTION_CHANGE).putExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, true));
        assertNull(shadowOf(app).getNextStartedActivity());
        String log = logged("JPush");
        assertTrue(log, log.contains("接收到推送下来的自定义消息: 新订单"));
        assertTrue(log, log.contains("接收到推送下来的通知的ID: 7"));
        assertTrue(log, log.contains("connected state change to true"));
    }

    private static String logged(String tag) {
        // Each message is placed on its own line, so substring and split checks run over all
        // messages at once.
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    private void push(Intent intent) {
        // addCategory changes the passed Intent and returns it, so the caller's Intent also gains
        // the category.
        receiver.onReceive(app, intent.addCategory(app.getPackageName()));
    }

    private static Intent registration(String registrationId) {
        return new Intent(JPushInterface.ACTION_REGISTRATION_ID).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, registrationId);
    }

    private static Intent opened(String extras) {
        // Notification id 1001 is fixed, and the JSON under EXTRA_EXTRA picks the target screen.
        return new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 1001)
                .putExtra(JPushInterface.EXTRA_EXTRA, extras);
    }

    private Intent assertStarted(Class<?> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Every screen the receiver starts must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }
}
