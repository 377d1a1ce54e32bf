/*
 * Holds one NoHttp request queue behind a lazily created, synchronized singleton and submits
 * requests to it. Each request is paired with a ResponseHandler, which shows an optional wait
 * dialog and routes results to the caller's ResultCallback. Requests are tagged with the caller's
 * class name so they can later be cancelled by that sign.
 */
package com.cysator.open.nohttp;

import android.content.Context;
import android.widget.Toast;

import com.cysator.open.util.NetworkUtils;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.RequestQueue;

/**
 * 网络请求的管理类，真正执行请求的方法
 */

public class RequestManager {

    private static RequestManager instance;
    private RequestQueue requestQueue;

    /**
     * Public, so callers may create separate managers with their own queues; getInstance returns
     * the shared one.
     */
    public RequestManager() {
        requestQueue = NoHttp.newRequestQueue();
    }

    public synchronized static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * @param context   上下文
     * @param request   网络请求实体
     * @param callback  回调
     * @param what      用来区分是哪个请求
     * @param cancelable        等待时是否可点击取消
     * @param showWaitDialog    是否显示等待的对话框
     */
    public <T> void execute(Context context, Request<T> request, ResultCallback<T> callback, int what, boolean cancelable, boolean showWaitDialog) {
        if (NetworkUtils.isNetworkAvailable(context)) {// 判断网络。
            // Tags the request with the simple name of the context's class, so a MainActivity
            // context gives the sign MainActivity, which cancelBySign can later match.
            request.setCancelSign(context.getClass().getSimpleName());
            requestQueue.add(what, request, new ResponseHandler<T>(context, request, callback,cancelable, showWaitDialog));
        } else {
            // Without a network every queued request is cancelled, not only this caller's, and the
            // callback is never called; only a toast is shown.
            cancelAll();
            Toast.makeText(context, "网络不给力哦！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 取消一个对应的请求
     */
    public void cancelBySign(Object tag) {
        requestQueue.cancelBySign(tag);
    }

    /**
     * 取消队列中所有的请求。
     */
    public void cancelAll() {
        requestQueue.cancelAll();
    }

}
