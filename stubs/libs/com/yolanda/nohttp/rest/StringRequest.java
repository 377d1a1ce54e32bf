/* Stand-in for NoHttp's StringRequest: a small working replacement written for this app. */
package com.yolanda.nohttp.rest;

import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.RequestMethod;

public class StringRequest extends RestRequest<String> {

    public StringRequest(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    public String parseResponse(Headers headers, byte[] body) {
        return parseResponseString(headers, body);
    }

    /** Decodes with the Content-Type charset, else UTF-8; never null (an empty body gives ""). */
    public static String parseResponseString(Headers headers, byte[] body) {
        if (body == null || body.length == 0) {
            return "";
        }
        String charset = "UTF-8";
        String contentType = headers == null ? null : headers.getValue("Content-Type");
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    charset = part.substring(8).replace("\"", "").trim();
                }
            }
        }
        try {
            return new String(body, charset);
        } catch (Exception e) {// unknown charset
            return new String(body, java.nio.charset.Charset.forName("UTF-8"));
        }
    }
}
