/*
 * Tests how the app's shared reply handling reacts to what the server sends back. A token the
 * server doesn't know opens login, an expired token is refreshed and stored, a non-200 reply
 * reaches onFailure with a parse-error toast, and with no network nothing is sent. changePassword
 * drives a request that carries the stored token: it fills every field with the current password
 * and submits. The expired-token test ages the broker's token by reflection into the server's
 * private data.
 */
package com.cysator.open.nohttp;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSONObject;
import com.cysator.open.AppTestBase;
import com.cysator.open.R;
import com.cysator.open.activity.account.ForgetFirstActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.personal.ChangePasswordActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.util.DbUtil;
import com.yolanda.nohttp.rest.Response;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResponseHandlerTest extends AppTestBase {

    /**
     * This is the database the app reads its logged-in user from. Rewriting the user there changes
     * the token the next request sends.
     */
    private static DbUtil db() {
        return DbUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    private static ChangePasswordActivity changePassword() {
        ChangePasswordActivity change = start(ChangePasswordActivity.class);
        // The same valid password in all three fields lets the form's own checks pass, so the
        // request reaches the server and only the reply handling is tested.
        type(change, R.id.change_old_password, BROKER_PASSWORD);
        type(change, R.id.change_new_password, BROKER_PASSWORD);
        type(change, R.id.change_new_password_again, BROKER_PASSWORD);
        click(change, R.id.sure_change);
        return change;
    }

    @Test
    public void reloginReplyOpensLogin() {
        CmlUser user = loginBroker();
        // A token the server does not know, saved so the next request carries it.
        user.setToken("stale");
        db().saveUser(user);
        ChangePasswordActivity change = changePassword();
        // started fails unless LoginActivity was launched. The change page must also be closing.
        started(change, LoginActivity.class);
        assertTrue(change.isFinishing());
    }

    @Test
    public void expiredReplyFetchesAndStoresNewToken() throws Exception {
        final String old = loginBroker().getToken();
        // Ages the stand-in's token past its life (the stand-in has no call for this).
        Field api = server.getClass().getDeclaredField("api");
        api.setAccessible(true);
        Object data = field(api.get(server), "d");
        // The broker's JSON record is changed in place, so the next request sees tokenTime 0.
        Method byTel = data.getClass().getDeclaredMethod("userByTel", String.class);
        byTel.setAccessible(true);
        ((JSONObject) byTel.invoke(data, BROKER_TEL)).put("tokenTime", 0L);

        changePassword();
        // Waiting for the stored token to change confirms the refresh was saved, without a fixed
        // delay.
        waitUntil(() -> !old.equals(db().getUser().getToken()));
        assertEquals("重新获取成功，请重新操作", toast());
    }

    @Test
    public void statusOtherThan200IsParseFailure() {
        LoginActivity activity = start(LoginActivity.class);
        final List<String> calls = new ArrayList<>();
        // A path with no file behind it on the server, so the reply is not status 200.
        JsonRequest request = new JsonRequest(activity.getString(R.string.url) + "upload/none.jpg");
        RequestManager.getInstance().execute(activity, request, new ResultCallback<String>() {
            @Override
            public void onSuccess(int what, Response<String> response) {
                calls.add("success");
            }

            @Override
            public void onFailure(int what, Response<String> response) {
                calls.add("failure " + response.get());
            }
        }, 1, true, false);
        waitUntil(() -> !calls.isEmpty());
        // onFailure ran exactly once with a null body, and onSuccess never ran.
        assertEquals("[failure null]", calls.toString());
        assertEquals("数据解析错误", toast());
    }

    @Test
    public void noNetworkSendsNothing() {
        ForgetFirstActivity first = start(ForgetFirstActivity.class);
        ConnectivityManager manager = (ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, tapping for a code only shows a toast, and the server records no
        // code for that phone and purpose.
        shadowOf(manager).setActiveNetworkInfo(null);
        type(first, R.id.user_phone, "13900000004");
        click(first, R.id.register_code_text);
        assertEquals("网络不给力哦！", toast());
        assertNull(server.lastSmsCode("13900000004", "forgot"));
    }

    /**
     * getDeclaredField looks only at owner's own class, not its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
