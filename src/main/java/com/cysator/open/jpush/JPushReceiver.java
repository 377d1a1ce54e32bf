/*
 * Handles broadcasts from the JPush SDK by logging their extras and then branching on the intent
 * action. A new registration id is bound to the signed-in user with a POST to User/bindPushId, or
 * the login screen opens when no user is stored. When a notification is tapped, its extras JSON
 * picks the screen: type 1, type 2 with an id, or the main screen otherwise. Other actions are
 * only logged. The context, user and registration id are kept in fields so bindCallback can
 * rebuild and resend the same bind request after onReceive has returned.
 */
package com.cysator.open.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.personal.PersonalRobCommitActivity;
import com.cysator.open.activity.personal.PersonalRobDetailsWebViewActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.DbUtil;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 极光推送的广播
 */
public class JPushReceiver extends BroadcastReceiver {
    /**
     * Kept from the last onReceive because bindCallback runs later and needs it to read the base
     * URL and submit retries.
     */
    private Context context;
    private DbUtil userManager;
    /**
     * Stored user whose id is sent with the first bind attempt and with every retry from
     * bindCallback.
     */
    private CmlUser user;
    private String pushId;//推送ID
    private int bindRetries;//绑定未成功后已重发的次数

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every exception, including a null bundle or malformed extras JSON, is logged below and
        // ends the broadcast.
        try {
            this.context = context;
            Bundle bundle = intent.getExtras();
            // Extras are logged for every action before branching, and bundleToString walks the
            // bundle's keys, so even this logging needs the bundle to be present.
            Log.d("JPush", "[JPushReceiver] onReceive - " + intent.getAction() + ", extras: " + bundleToString(bundle));
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {//接收到推送下来的Registration ID
                pushId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                Log.d("JPush", "[JPushReceiver] 接收Registration Id : " + pushId);
                userManager = DbUtil.getInstance(context);
                user = userManager.getUser();
                // Without a stored user there is nobody to bind the id to, so login opens instead;
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                // Activity.
                if (user == null) {
                    context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    // The base URL comes from the string resource url, so the endpoint is that
                    // value followed by User/bindPushId.
                    String url = this.context.getResources().getString(R.string.url) + "User/bindPushId";
                    // Resetting here gives each new registration id its own budget of three
                    // resends.
                    bindRetries = 0;
                    JsonRequest jsonRequest = new JsonRequest(url, RequestMethod.POST);
                    jsonRequest.add("userId", user.getUserId());
                    jsonRequest.add("pushId", pushId);
                    // what=1 is the value bindCallback checks; the request is cancelable and shows
                    // no wait dialog.
                    RequestManager.getInstance().execute(this.context, jsonRequest, bindCallback, 1, true, false);
                }
            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {//接收到推送下来的自定义消息
                Log.d("JPush", "[JPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
                logMessage(context, bundle);
            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {//接收到推送下来的通知
                Log.d("JPush", "[JPushReceiver] 接收到推送下来的通知");
                // Only logged; receiving a notification opens no screen.
                int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                Log.d("JPush", "[JPushReceiver] 接收到推送下来的通知的ID: " + notificationId);
            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {//用户点击打开了通知
                Log.d("JPush", "[JPushReceiver] 用户点击打开了通知");
                String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);//主要用在可以依据后台推送在notification自定义一个json数据，根据json数据内的参数控制通知栏触发之后启动页面
                // A missing or non-integer type makes getInt throw, and the outer catch logs it so
                // no screen opens; any other integer, such as 0 or 3, falls to the main screen.
                switch (new JSONObject(extras).getInt("type")) {
                    case 1:
                        Intent commitIntent = new Intent(context, PersonalRobCommitActivity.class);
                        // NEW_TASK is needed to start from the receiver's context; CLEAR_TOP
                        // removes activities above an existing instance of the target screen.
                        commitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(commitIntent);
                        break;
                    case 2:
                        // The extras are parsed again to read id; for extras {"type":2,"id":15}
                        // the detail page URL ends with clientSignOrderDetail&id=15&app=1.
                        int id = new JSONObject(extras).getInt("id");
                        Intent detailsIntent = new Intent(context, PersonalRobDetailsWebViewActivity.class);
                        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailsIntent.putExtra("id", id);
                        detailsIntent.putExtra("mUrl", context.getResources().getString(R.string.url) + "index.php?m=Home&c=member&a=clientSignOrderDetail&id=" + id + "&app=1");
                        context.startActivity(detailsIntent);
                        break;
                    default:
                        Intent mainIntent = new Intent(context, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(mainIntent);
                        break;
                }
            } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
                Log.d("JPush", "[JPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
            } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
                // Defaults to false when the extra is absent.
                boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
                Log.w("JPush", "[JPushReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Log.d("JPush", "[JPushReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            Log.e("JPush", "[JPushReceiver] onReceive - " + intent.getAction(), e);
        }
    }

    // 打印所有的 intent extra 数据
    private static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // Each key is read with its real type: the notification id as int and the connection flag
        // as boolean, because getString would return null for them. The extras JSON is expanded
        // into one line per field, so {"type":1} adds value: [type - 1].
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                // Empty or absent extras add nothing to the output and only log a notice.
                if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
                    Log.i("JPush", "This message has no Extra data");
                    continue;
                }
                try {
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    Log.e("JPush", "Get message extra JSON error!");
                }
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    private void logMessage(Context context, Bundle bundle) {
        // Logs the whole bundle's toString; the custom message body was already logged by the
        // caller.
        Log.i("send msg to", bundle.toString());
    }

    /**
     * Resends the bind when the server does not answer "ok", using the same callback, at most three
     * times per registration; it stops earlier when "ok" arrives or a request fails.
     */
    private ResultCallback<String> bindCallback = new ResultCallback<String>() {
        @Override
        public void onSuccess(int what, Response<String> response) {
            if (what == 1) {
                try {
                    String msg = new JSONObject(response.get()).optString("msg");
                    // Logs the server's data field at error level for every bind reply, whether it
                    // is ok or not.
                    Log.e("JPush:", new JSONObject(response.get()).optString("data"));
                    // The post-increment compares before counting: non-ok replies at counts 0, 1
                    // and 2 each resend and raise the count to 3, so a fourth non-ok reply stops.
                    // Once msg is ok, nothing more is sent.
                    if (!"ok".equals(msg) && bindRetries++ < 3) {
                        String url = context.getResources().getString(R.string.url) + "User/bindPushId";
                        JsonRequest jsonRequest = new JsonRequest(url, RequestMethod.POST);
                        jsonRequest.add("userId", user.getUserId());
                        jsonRequest.add("pushId", pushId);
                        RequestManager.getInstance().execute(context, jsonRequest, bindCallback, 1, true, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {
        }
    };
}
