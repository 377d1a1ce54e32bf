/* Stand-in for NoHttp's RequestMethod: a small working replacement written for this app. */
package com.yolanda.nohttp;

/**
 * Offers only GET and POST, unlike NoHttp, which also has PUT, DELETE, HEAD and other methods.
 */
public enum RequestMethod {
    GET, POST
}
