/* Stand-in for NoHttp's Headers: a small working replacement written for this app. */
package com.yolanda.nohttp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Response headers with case-insensitive names, plus the HTTP status code (0 when there was no response). */
public class Headers {

    private final int responseCode;
    private final Map<String, List<String>> values = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

    public Headers() {
        this(0, null);
    }

    public Headers(int responseCode, Map<String, List<String>> fields) {
        this.responseCode = responseCode;
        if (fields != null) {
            for (Map.Entry<String, List<String>> e : fields.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {// the null key is the status line
                    values.put(e.getKey(), new ArrayList<String>(e.getValue()));
                }
            }
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** First value of the named header, or null. */
    public String getValue(String name) {
        List<String> list = values.get(name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
