/*
 * Stand-in for the app's server (the real one cannot be had), written from the app's calls.
 * HTTP on 127.0.0.1: "/Group/action" endpoints answering {"msg":..,"data":..} (see Api),
 * "/index.php?m=Home&c=..&a=..&id=.." HTML pages for the WebViews, "/img/..." placeholder images and
 * "/upload/..." files uploaded by the app. State is in memory, loaded fresh from seed.json per start.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {

    /** A 1x1 PNG served for every image URL the data hands out. */
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Api api;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        api = new Api(new Data("http://127.0.0.1:" + http.getAddress().getPort() + "/"));
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with fresh seed state. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** "http://127.0.0.1:port/", the app's R.string.url for this server. */
    public String baseUrl() {
        return api.d.base;
    }

    /** The current verification code sent to tel for type "reg" or "forgot", or null. */
    public synchronized String lastSmsCode(String tel, String type) {
        return api.lastSmsCode(tel, type);
    }

    /** Back-office step: commission paid for an order awaiting it (status 4 -> 6); IllegalStateException otherwise. */
    public synchronized void settle(int bookId) {
        try {
            api.settle(bookId);
        } catch (Req.Refusal refusal) {
            throw new IllegalStateException(refusal.getMessage());
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer server = start(18090);
        System.out.println("[stubserver] listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    // ---- transport --------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("^/+", "");
            Req r = new Req();
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                byte[] body = readAll(ex.getRequestBody());
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
                if (type.toLowerCase().startsWith("multipart/") && boundary.find()) {
                    parseMultipart(body, boundary.group(1), r);
                } else {
                    parseForm(new String(body, StandardCharsets.UTF_8), r.params);
                }
            }
            if (path.startsWith("img/")) {
                send(ex, 200, "image/png", PLACEHOLDER_PNG);
            } else if (path.equals("index.php")) {
                String html;
                synchronized (this) {
                    html = page(r.str("c"), r.str("a"), r.num("id", 0));
                }
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
                        (html == null ? html("没有这个页面", "") : html).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("upload/")) {
                Req.Upload file;
                synchronized (this) {
                    file = api.d.uploads.get(path);
                }
                if (file == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, file.contentType == null ? "application/octet-stream" : file.contentType, file.bytes);
                }
            } else {
                JSONObject reply;
                synchronized (this) {
                    try {
                        reply = api.call(path, r);
                    } catch (Req.Refusal refusal) {
                        reply = Data.obj("msg", "error", "data", refusal.getMessage());
                    }
                }
                System.out.println("[stubserver] " + ex.getRequestMethod() + " /" + path + " " + r.params.keySet()
                        + " -> " + reply.getString("msg"));
                send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            String json = JSON.toJSONString(Data.obj("msg", "error", "data", "服务器内部错误: " + e));
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** a=1&b=2 (query string or x-www-form-urlencoded, UTF-8); later values win. */
    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
    }

    /** multipart/form-data: fields go to params, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            int next = indexOf(body, delimiter, start);
            int head = indexOf(body, headEnd, start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2)); // CRLF before delimiter
            String name = group(headers, ";\\s*name=\"([^\"]*)\""), fileName = group(headers, ";\\s*filename=\"([^\"]*)\"");
            if (name != null && fileName != null) {
                r.files.put(name, new Req.Upload(fileName, group(headers, "(?i)content-type:\\s*([^\\r\\n]+)"), data));
            } else if (name != null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String group(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- HTML pages for the WebViews ---------------------------------------------------------

    private static String esc(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + esc(href) + "\">" + esc(text) + "</a></p>";
    }

    /** The page for ?c=..&a=..&id=.., or null. */
    private String page(String c, String a, int id) {
        Data d = api.d;
        StringBuilder b = new StringBuilder();
        switch (c + "/" + a) {
            case "floor/detail": {
                JSONObject v = d.village(id);
                if (v == null) {
                    return null;
                }
                b.append("<p>").append(esc(v.getString("price"))).append(" · ").append(v.getIntValue("isOnSale") == 1 ? "在售" : "停售")
                        .append("</p><p>").append(esc(v.getString("address"))).append("</p><p>").append(esc(v.getString("demo")))
                        .append("</p><p>佣金：").append(esc(v.getString("houseFee"))).append("</p>");
                for (Object uid : v.getJSONArray("liveUser")) {
                    JSONObject u = d.user(((Number) uid).intValue());
                    b.append(link("tel:" + u.getString("tel"), "驻场经纪人 " + u.getString("name") + " " + u.getString("tel")));
                }
                return html(v.getString("name"), b.toString());
            }
            case "member/clientSignOrderDetail": {
                JSONObject o = d.book(id) == null ? null : d.bookView(d.book(id), false);
                if (o == null) {
                    return null;
                }
                b.append("<p>报备编号：").append(esc(o.get("number"))).append("</p><p>状态：").append(esc(o.get("statusName")))
                        .append("</p><p>客户：").append(esc(o.get("name"))).append(" ").append(esc(o.get("tel")))
                        .append("</p><p>预约看房：").append(esc(o.get("appointment"))).append("</p><p>报备人：")
                        .append(esc(o.get("registerName"))).append("　接单人：").append(esc(o.get("signName"))).append("</p>");
                String[] labels = {"审批", "放款", "网签", "房管登记", "抵押", "收楼", "交房"};
                for (int i = 0; i < labels.length; i++) {
                    if (!o.getString(Data.FOLLOW_DATES[i]).isEmpty()) {
                        b.append("<p>").append(labels[i]).append("日期：").append(esc(o.get(Data.FOLLOW_DATES[i]))).append("</p>");
                    }
                }
                b.append(link("tel:" + o.getString("tel"), "拨打客户电话"));
                b.append(link(d.houseUrl(o.getIntValue("villageId")), "楼盘详情：" + o.getString("villageName")));
                // The app opens its own screens for these two links, so no page is served at them.
                b.append(link(d.pageUrl("member", "floorLog", id), "看房记录"));
                b.append(link(d.pageUrl("member", "remarks", id), "备注（" + o.get("commentCount") + "）"));
                return html("订单详情", b.toString());
            }
            case "notice/detail":
            case "ad/detail": {
                java.util.List<JSONObject> list = c.equals("ad") ? d.ads : d.notices;
                if (id < 1 || id > list.size()) {
                    return null;
                }
                JSONObject n = list.get(id - 1);
                return html(n.getString("title"), "<p>" + esc(n.getString("time") == null ? "" : n.getString("time"))
                        + "</p><p>" + esc(n.getString("content")) + "</p>");
            }
            default:
                return null;
        }
    }
}
