/* Stand-in for NoHttp's RequestQueue: a small working replacement written for this app. */
package com.yolanda.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yolanda.nohttp.FileBinary;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.error.NetworkError;
import com.yolanda.nohttp.error.ParseError;
import com.yolanda.nohttp.error.TimeoutError;
import com.yolanda.nohttp.error.URLError;
import com.yolanda.nohttp.error.UnKnownHostError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests over HttpURLConnection on three worker threads (FIFO) and posts
 * onStart, onSucceed/onFailed and onFinish to the main thread. A cancelled request delivers nothing.
 */
public class RequestQueue {

    private static final int TIMEOUT = 10 * 1000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** 200 responses of REQUEST_NETWORK_FAILED_READ_CACHE requests, keyed by final URL, for the process's life. */
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<String, Object[]>();

    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /** Requests added and not yet delivered. */
    private final List<RestRequest<?>> pending = new ArrayList<RestRequest<?>>();

    /** Does not block; may be called from the main thread and from callbacks. */
    public <T> void add(final int what, Request<T> request, final OnResponseListener<T> listener) {
        final RestRequest<T> req = (RestRequest<T>) request;
        synchronized (pending) {
            pending.add(req);
        }
        workers.execute(new Runnable() {
            @Override
            public void run() {
                if (req.canceled) {
                    done(req);
                    return;
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!req.canceled) {
                            listener.onStart(what);
                        }
                    }
                });
                final Response<T> response = perform(req);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        done(req);
                        if (req.canceled) {
                            return;
                        }
                        if (response.getException() == null) {
                            listener.onSucceed(what, response);
                        } else {
                            listener.onFailed(what, response);
                        }
                        listener.onFinish(what);
                    }
                });
            }
        });
    }

    /** Cancels every queued or in-flight request whose sign equals the given one. */
    public void cancelBySign(Object sign) {
        synchronized (pending) {
            for (RestRequest<?> r : pending) {
                if (sign != null && sign.equals(r.cancelSign)) {
                    r.cancel();
                }
            }
        }
    }

    public void cancelAll() {
        synchronized (pending) {
            for (RestRequest<?> r : pending) {
                r.cancel();
            }
        }
    }

    private void done(RestRequest<?> req) {
        synchronized (pending) {
            pending.remove(req);
        }
    }

    /** Runs on a worker. The returned exception is null on any HTTP response. */
    private static <T> Response<T> perform(RestRequest<T> req) {
        long start = System.currentTimeMillis();
        String url = req.url;
        Headers headers;
        byte[] body;
        boolean fromCache = false;
        try {
            url = req.finalUrl();
            req.onPreExecute();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setRequestMethod(req.method.name());
                if (req.accept != null) {
                    conn.setRequestProperty("Accept", req.accept);
                }
                if (req.method != RequestMethod.GET) {
                    writeBody(req, conn);
                }
                int code = conn.getResponseCode();
                body = readAll(req, code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                headers = new Headers(code, conn.getHeaderFields());
            } finally {
                conn.disconnect();
            }
            if (req.cacheMode == CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE && headers.getResponseCode() == 200) {
                CACHE.put(url, new Object[]{headers, body});
            }
        } catch (Exception e) {
            // On failure this looks only in the in-memory CACHE filled above, so nothing cached
            // survives a restart of the process, unlike NoHttp, which keeps its cache in a
            // database on the device.
            Object[] cached = req.cacheMode == CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE ? CACHE.get(url) : null;
            if (cached == null) {
                return new RestResponse<T>(req, false, new Headers(), null, System.currentTimeMillis() - start, map(e));
            }
            headers = (Headers) cached[0];
            body = (byte[]) cached[1];
            fromCache = true;
        }
        long millis = System.currentTimeMillis() - start;
        try {
            return new RestResponse<T>(req, fromCache, headers, req.parseResponse(headers, body), millis, null);
        } catch (Exception e) {
            return new RestResponse<T>(req, fromCache, headers, null, millis, new ParseError(String.valueOf(e.getMessage())));
        }
    }

    private static Exception map(Exception e) {
        String msg = String.valueOf(e.getMessage());
        if (e instanceof SocketTimeoutException) {
            return new TimeoutError(msg);
        } else if (e instanceof UnknownHostException) {
            return new UnKnownHostError(msg);
        } else if (e instanceof MalformedURLException) {
            return new URLError(msg);
        } else if (e instanceof ProtocolException) {
            return e;
        } else if (e instanceof IOException) {
            return new NetworkError(msg);
        }
        return e;
    }

    /** Form-urlencoded, or multipart/form-data when a FileBinary was added (String params become parts too). */
    private static void writeBody(RestRequest<?> req, HttpURLConnection conn) throws IOException {
        conn.setDoOutput(true);
        if (!req.hasFile()) {
            byte[] form = req.encodedParams().getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            conn.setFixedLengthStreamingMode(form.length);
            OutputStream out = conn.getOutputStream();
            out.write(form);
            out.close();
            return;
        }
        String boundary = "----NoHttpStandIn" + System.currentTimeMillis();
        List<Object> parts = new ArrayList<Object>();// byte[] or File, in order
        for (int i = 0; i < req.keys.size(); i++) {
            Object v = req.values.get(i);
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(req.keys.get(i)).append('"');
            if (v instanceof FileBinary) {
                FileBinary file = (FileBinary) v;
                head.append("; filename=\"").append(file.getFileName()).append("\"\r\n")
                        .append("Content-Type: ").append(file.getMimeType()).append("\r\n\r\n");
                parts.add(head.toString().getBytes("UTF-8"));
                parts.add(file.getFile());
                parts.add("\r\n".getBytes("UTF-8"));
            } else {
                head.append("\r\n\r\n").append(v).append("\r\n");
                parts.add(head.toString().getBytes("UTF-8"));
            }
        }
        parts.add(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        long length = 0;
        for (Object p : parts) {
            length += p instanceof File ? ((File) p).length() : ((byte[]) p).length;
        }
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setFixedLengthStreamingMode((int) length);
        OutputStream out = conn.getOutputStream();
        byte[] buf = new byte[8192];
        for (Object p : parts) {
            if (p instanceof File) {
                InputStream in = new FileInputStream((File) p);
                try {
                    for (int n; (n = in.read(buf)) != -1; ) {
                        checkCanceled(req);
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
            } else {
                out.write((byte[]) p);
            }
        }
        out.close();
    }

    private static byte[] readAll(RestRequest<?> req, InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                checkCanceled(req);
                bytes.write(buf, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void checkCanceled(RestRequest<?> req) throws IOException {
        if (req.canceled) {
            throw new IOException("Canceled");
        }
    }
}
