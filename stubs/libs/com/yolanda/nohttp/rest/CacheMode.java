/* Stand-in for NoHttp's CacheMode: a small working replacement written for this app. */
package com.yolanda.nohttp.rest;

/**
 * NoHttp also has ONLY_READ_CACHE and other modes, and its DEFAULT follows the HTTP cache headers.
 */
public enum CacheMode {
    /** Network only. */
    DEFAULT,
    /** Network first; a stored 200 response only when the request fails. */
    REQUEST_NETWORK_FAILED_READ_CACHE
}
