/*
 * Caller-side callback that receives the successful or failed response, with what telling requests
 * apart.
 */
package com.cysator.open.nohttp;

import com.yolanda.nohttp.rest.Response;

/**
 * 成功和失败的回调接口
 */
public interface ResultCallback<T> {
    void onSuccess(int what, Response<T> response);

    void onFailure(int what,Response<T> response);
}
