/*
 * Adapts NoHttp's response listener to a ResultCallback and wraps each request with an optional
 * wait dialog, shown in onStart and dismissed in onFinish. On HTTP 200 or 304 the body is read as
 * JSON and its data field is checked. The value relogin opens the login screen, and expired
 * fetches a fresh token from User/getToken, after which refreshCallback saves the returned user.
 * Any other status is turned into a ParseError failure, and onFailed maps the exception type to a
 * toast before passing the response on. The body is cast to String, so the JSON checks assume
 * string responses.
 */
package com.cysator.open.nohttp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.cysator.open.R;
import com.cysator.open.AppManager;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.util.DbUtil;
import com.cysator.open.util.JsonUtils;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.error.NetworkError;
import com.yolanda.nohttp.error.NotFoundCacheError;
import com.yolanda.nohttp.error.ParseError;
import com.yolanda.nohttp.error.TimeoutError;
import com.yolanda.nohttp.error.URLError;
import com.yolanda.nohttp.error.UnKnownHostError;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestResponse;

import java.net.ProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理网络请求的回调
 */

public class ResponseHandler<T> implements OnResponseListener<T> {
    private Context context;
    /**
     * Set only in the expired branch of onSucceed, then used by refreshCallback to save the
     * refreshed user.
     */
    public DbUtil userManager;
    private ResultCallback<T> callback;
    /**
     * Kept so that cancelling the wait dialog can cancel the request.
     */
    private Request<?> request;
    private WaitDialog waitDialog;
    private CmlUser user;
    public ResponseHandler(Context context, Request<?> request, ResultCallback<T> callback,boolean cancelable, boolean showWaitDialog) {
        this.context = context;
        this.request = request;
        // No dialog is built without a context or when the caller asked for none, so every later
        // dialog step checks for null.
        if (this.context != null && showWaitDialog) {
            waitDialog = new WaitDialog(this.context);
            waitDialog.setCancelable(cancelable);
            waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ResponseHandler.this.request.cancel();
                }
            });
        }
        this.callback = callback;
    }

    /**
     *开始请求
     */
    @Override
    public void onStart(int what) {
        // The isShowing guard keeps a dialog that is already visible from being shown again.
        if (waitDialog != null && !waitDialog.isShowing()){
            waitDialog.show();
        }
    }


    /**
     * 请求完成
     */
    @Override
    public void onFinish(int what) {
        if (waitDialog != null && waitDialog.isShowing()){
            waitDialog.dismiss();
        }
    }

    /**
     * 请求成功
     */
    @Override
    public void onSucceed(int what, Response<T> response) {
        // With a null callback the response is dropped, and the relogin and expired checks are
        // skipped too.
        if (callback != null) {
            int responseCode = response.responseCode();//服务器响应码
            // 304 is handled like 200, so a body served from cache goes through the same JSON
            // checks.
            switch (responseCode) {
                case 200://请求成功
                case 304://缓存成功
                    try {
                        new JSONObject((String) response.get()).optString("msg");
                        String data = new JSONObject((String) response.get()).optString("data");
                        // A body such as {"data":"relogin"} asks AppManager to finish the
                        // context's activity class, then opens login.
                        if ("relogin".equals(data)) {
                            Intent intent = new Intent(context, LoginActivity.class);//token超时重新登陆
                            AppManager.getInstance().finishActivity(context.getClass());
                            context.startActivity(intent);
                        } else if ("expired".equals(data)) {
                            userManager = DbUtil.getInstance(context);
                            user = userManager.getUser();
                            // No stored user means there is no token to refresh, so login opens
                            // and the return skips callback.onSuccess.
                            if (user == null){
                                Intent intent = new Intent(context, LoginActivity.class);//token超时重新登陆
                                AppManager.getInstance().finishActivity(context.getClass());
                                context.startActivity(intent);
                                return;
                            }
                            //获取最新token
                            String url = context.getResources().getString(R.string.url) + "User/getToken";
                            JsonRequest jsonRequest = new JsonRequest(url);
                            jsonRequest.add("userId",user.getUserId());
                            jsonRequest.add("token",user.getToken());
                            // GET with the stored userId and token; what=1 matches the check in
                            // refreshCallback, and the nested request gets its own cancelable wait
                            // dialog.
                            RequestManager.getInstance().execute(context,jsonRequest,refreshCallback,1,true,true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The caller still gets the original response after relogin, after a refresh
                    // has started, and after a JSON parse error.
                    this.callback.onSuccess(what, response);
                    break;
                default:
                    // Any other status, such as 500, is rebuilt with a null result and a
                    // ParseError, so onFailed shows the parse-error toast and the caller's
                    // onFailure runs.
                    onFailed(what, new RestResponse<T>(response.request(), response.isFromCache(),
                            response.getHeaders(), null, response.getNetworkMillis(), new ParseError("数据错误")));
                    break;
            }
        }
    }

    /**
     * 请求失败
     */
    @Override
    public void onFailed(int what, Response<T> response) {
        // Exception types are tested in order and the first match picks the toast; an unlisted
        // type shows the unknown-error message.
        Exception exception = response.getException();
        if (exception instanceof NetworkError) {// 网络不好
            showToastRes(R.string.error_please_check_network);
        } else if (exception instanceof TimeoutError) {// 请求超时
            showToastRes(R.string.error_timeout);
        } else if (exception instanceof UnKnownHostError) {// 找不到服务器
            showToastRes(R.string.error_not_found_server);
        } else if (exception instanceof URLError) {// URL是错的
            showToastRes(R.string.error_url_error);
        } else if (exception instanceof NotFoundCacheError) {
            showToastRes(R.string.error_not_found_cache);
        } else if (exception instanceof ProtocolException) {
            showToastRes(R.string.error_system_unsupport_method);
        } else if (exception instanceof ParseError) {
            showToastRes(R.string.error_parse_data_error);
        } else {
            showToastRes(R.string.error_unknow);
        }
        Logger.e("错误："+exception.getMessage());
        // The toast and log happen even without a callback; only the forward needs one.
        if (callback != null) {
            this.callback.onFailure(what, response);
        }
    }

    /**
     * 刷新token
     */
    private ResultCallback<String> refreshCallback = new ResultCallback<String>() {
        @Override
        public void onSuccess(int what, Response<String> response) {
            // Only a reply whose msg is ok is used: data is parsed into a CmlUser, its id is
            // copied into userId, and the user is saved through userManager, which the expired
            // branch set before sending this request. A null parse result saves nothing and shows
            // no toast.
            if (what == 1) {
                try {
                    String msg = new JSONObject(response.get()).optString("msg");
                    String data = new JSONObject(response.get()).optString("data");
                    if ("ok".equals(msg)) {
                        CmlUser cmlUser = JsonUtils.parseObject(data,CmlUser.class);
                        if (cmlUser != null) {
                            cmlUser.setUserId(cmlUser.getId());
                            userManager.saveUser(cmlUser);
                            showToast("重新获取成功，请重新操作");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // A failed refresh shows only the toast from the nested handler's onFailed.
        @Override
        public void onFailure(int what, Response<String> response) {
        }
    };

    /**
     * 显示Toast
     * @param resId 字符串资源ID
     */
    private void showToastRes(@StringRes int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示Toast
     * @param msg 字符串
     */
    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
