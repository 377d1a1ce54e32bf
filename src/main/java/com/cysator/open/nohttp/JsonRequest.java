/*
 * Request that sends an Accept header of application/json and returns the body as a string decoded
 * by NoHttp's StringRequest helper. The one-argument constructor defaults to GET.
 */
package com.cysator.open.nohttp;

import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.RestRequest;
import com.yolanda.nohttp.rest.StringRequest;

/**
 * 接受json、以字符串解析响应的网络请求
 */
public class JsonRequest extends RestRequest<String> {

    public JsonRequest(String url) {
        this(url, RequestMethod.GET);
    }

    public JsonRequest(String url, RequestMethod requestMethod) {
        super(url, requestMethod);
        setAccept("application/json");
    }


    @Override
    public void onPreExecute() {

    }

    @Override
    public String parseResponse(Headers responseHeaders, byte[] responseBody) {
        return StringRequest.parseResponseString(responseHeaders, responseBody);
    }

}
