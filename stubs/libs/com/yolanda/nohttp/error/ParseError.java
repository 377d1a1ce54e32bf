/* Stand-in for NoHttp's ParseError: a small working replacement written for this app. */
package com.yolanda.nohttp.error;

public class ParseError extends Exception {

    public ParseError(String message) {
        super(message);
    }
}
