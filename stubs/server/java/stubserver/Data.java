/*
 * Stand-in for the app's server (the real one cannot be had), written from the app's calls:
 * the in-memory state (loaded fresh from seed.json on every start), look-ups and the JSON views
 * the app's beans read (keys equal the beans' property names).
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Data {

    static final int PAGE_SIZE = 10;
    static final String[] STATUS_NAMES = {"待抢单", "已抢单", "已交定金", "已付款", "待结佣", "中途结单", "已结佣"};
    static final String[] FOLLOW_DATES = {"approveDate", "loanDate", "netRegisterTime", "housingRegisterTime",
            "mortgageTime", "receiveKeyTime", "expressTime"};
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final long TOKEN_LIFE_DAYS = 30;

    final String base;
    final List<JSONObject> cities, companies, users, villages, books, ads, notices, creditOptions;
    final JSONObject houseOptions, bookOptions;
    final String launchImg;
    /** (tel + "/" + type) -> {code, expires}. */
    final Map<String, JSONObject> smsCodes = new HashMap<>();
    /** Uploaded files by path ("upload/3.jpg"). */
    final Map<String, Req.Upload> uploads = new HashMap<>();
    int nextUserId, nextBookId;

    Data(String base) {
        this.base = base;
        JSONObject seed = JSON.parseObject(readSeed(), Feature.OrderedField);
        cities = objects(seed, "cities");
        companies = objects(seed, "companies");
        users = objects(seed, "users");
        villages = objects(seed, "villages");
        books = objects(seed, "books");
        ads = objects(seed, "ads");
        notices = objects(seed, "notices");
        creditOptions = objects(seed, "creditOptions");
        houseOptions = seed.getJSONObject("houseOptions");
        bookOptions = seed.getJSONObject("bookOptions");
        launchImg = seed.getString("launchImg");
        for (JSONObject u : users) {
            nextUserId = Math.max(nextUserId, u.getIntValue("id"));
            newToken(u);
        }
        for (JSONObject b : books) {
            nextBookId = Math.max(nextBookId, b.getIntValue("id"));
            fillSeedBook(b);
        }
    }

    private static String readSeed() {
        try (InputStream in = Data.class.getResourceAsStream("/stubserver/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("stubserver/seed.json is not on the class path");
            }
            return new String(ApiServer.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> objects(JSONObject seed, String key) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = seed.getJSONArray(key);
        if (a != null) {
            for (Object o : a) {
                list.add((JSONObject) o);
            }
        }
        return list;
    }

    /**
     * Seed orders give daysAgo instead of addtime; one with a house type gets its total (unit price x
     * area) and commission as earnestBook would.
     */
    private void fillSeedBook(JSONObject b) {
        fillBook(b, LocalDateTime.now().minusDays(b.getIntValue("daysAgo")).withNano(0));
        JSONObject type = houseType(village(b.getIntValue("villageId")), b.getIntValue("houseId"));
        if (type != null) {
            b.put("money", fmt(dec(type.getString("price")).multiply(dec(type.getString("area")))));
            b.put("registerFee", fee(b));
        }
        if (b.getIntValue("status") == 6) {
            b.put("registerFeeOver", b.getString("registerFee"));
        }
    }

    /** Times, the report number, "" for the follow-up dates b lacks and [] for its remarks and viewings. */
    static void fillBook(JSONObject b, LocalDateTime added) {
        b.put("addtime", added.format(TIME));
        b.put("updatetime", added.format(TIME));
        b.put("number", "BB" + added.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", b.getIntValue("id")));
        for (String k : FOLLOW_DATES) {
            b.putIfAbsent(k, "");
        }
        b.put("comments", new JSONArray());
        b.put("shows", new JSONArray());
    }

    // ---- look-ups -------------------------------------------------------------------------

    private static JSONObject byId(List<JSONObject> list, String key, int id) {
        for (JSONObject o : list) {
            if (o.getIntValue(key) == id) {
                return o;
            }
        }
        return null;
    }

    JSONObject user(int id) {
        return byId(users, "id", id);
    }

    JSONObject userByTel(String tel) {
        for (JSONObject u : users) {
            if (u.getString("tel").equals(tel)) {
                return u;
            }
        }
        return null;
    }

    JSONObject village(int id) {
        return byId(villages, "id", id);
    }

    JSONObject book(int id) {
        return byId(books, "id", id);
    }

    JSONObject company(int id) {
        return byId(companies, "companyId", id);
    }

    /** The store with that id, whichever company holds it. */
    JSONObject store(int storeId) {
        for (JSONObject c : companies) {
            JSONObject s = byId(objects(c, "storeList"), "storeId", storeId);
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    static JSONObject houseType(JSONObject village, int houseId) {
        return village == null ? null : byId(objects(village, "houseList"), "id", houseId);
    }

    // ---- small helpers --------------------------------------------------------------------

    static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    /** An absolute URL for a path under this server; absolute URLs (uploaded avatars) pass unchanged. */
    String abs(String path) {
        return path.startsWith("http") ? path : base + path;
    }

    static <T> List<T> page(List<T> all, int p) {
        int from = (Math.max(p, 1) - 1) * PAGE_SIZE;
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    static String now() {
        return LocalDateTime.now().withNano(0).format(TIME);
    }

    private static final Pattern YMD = Pattern.compile("(\\d{4})\\D{0,3}?(\\d{1,2})\\D{0,3}?(\\d{1,2})");

    /** Any of 2024-5-1, 2024/05/01, 20240501, "2024年5月1日 10:00" ...; null when no date is found. */
    static LocalDate parseDate(String s) {
        Matcher m = s == null ? null : YMD.matcher(s);
        if (m == null || !m.find()) {
            return null;
        }
        try {
            return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** yyyy-MM-dd for a lenient date, or a refusal. */
    static String day(String s, String what) {
        LocalDate d = parseDate(s);
        if (d == null) {
            throw new Req.Refusal(what + "日期格式不正确");
        }
        return d.format(DAY);
    }

    /** A lenient decimal: digits, dot and minus are kept; anything unparseable is 0. */
    static BigDecimal dec(String s) {
        try {
            return new BigDecimal(s == null ? "" : s.replaceAll("[^0-9.\\-]", ""));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    static String fmt(BigDecimal d) {
        return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The commission of an order: deal total x the project's rate. */
    String fee(JSONObject book) {
        JSONObject v = village(book.getIntValue("villageId"));
        BigDecimal rate = v == null ? BigDecimal.ZERO : dec(v.getString("feeRate"));
        return fmt(dec(book.getString("money")).multiply(rate));
    }

    void newToken(JSONObject u) {
        u.put("token", UUID.randomUUID().toString().replace("-", ""));
        u.put("tokenTime", System.currentTimeMillis());
    }

    boolean tokenExpired(JSONObject u) {
        return System.currentTimeMillis() - u.getLongValue("tokenTime") > TOKEN_LIFE_DAYS * 24 * 3600 * 1000L;
    }

    // ---- URLs of the HTML pages -------------------------------------------------------------

    String houseUrl(int villageId) {
        return base + "index.php?m=Home&c=floor&a=detail&id=" + villageId;
    }

    String bookUrl(int bookId) {
        return base + "index.php?m=Home&c=member&a=clientSignOrderDetail&id=" + bookId + "&app=1";
    }

    String pageUrl(String c, String a, int id) {
        return base + "index.php?m=Home&c=" + c + "&a=" + a + "&id=" + id;
    }

    // ---- views ----------------------------------------------------------------------------

    /** CmlUser: the whole user as login/getToken/getProfile/reg return it (with id and token). */
    JSONObject userView(JSONObject u) {
        BigDecimal settled = BigDecimal.ZERO, open = BigDecimal.ZERO;
        for (JSONObject b : books) {
            if (b.getIntValue("registerId") == u.getIntValue("id")) {
                if (b.getIntValue("status") == 6) {
                    settled = settled.add(dec(b.getString("registerFeeOver")));
                } else if (b.getIntValue("status") == 4) {
                    open = open.add(dec(b.getString("registerFee")));
                }
            }
        }
        JSONObject c = company(u.getIntValue("companyId"));
        JSONObject s = store(u.getIntValue("storeId"));
        return obj("id", u.getIntValue("id"), "token", u.getString("token"), "name", u.getString("name"),
                "tel", u.getString("tel"), "pic", abs(u.getString("pic")), "sex", u.getIntValue("sex"),
                "age", u.getIntValue("age"), "companyName", c == null ? "" : c.getString("companyName"),
                "storeName", s == null ? "" : s.getString("storeName"), "career", u.getString("career"),
                "auth", u.getString("auth"), "fee1", fmt(settled), "fee2", fmt(open), "fee3", fmt(settled.add(open)));
    }

    /** LiveUser: a resident broker of a project. */
    JSONObject liveUserView(JSONObject u) {
        JSONObject c = company(u.getIntValue("companyId"));
        return obj("id", u.getIntValue("id"), "name", u.getString("name"), "career", u.getString("career"),
                "tel", u.getString("tel"), "companyName", c == null ? "" : c.getString("companyName"),
                "pic", abs(u.getString("pic")), "level", u.getFloatValue("level"));
    }

    JSONObject houseTypeView(JSONObject t) {
        return obj("id", t.getIntValue("id"), "name", t.getString("name"), "pic", abs(t.getString("pic")),
                "distribution", t.getString("distribution"), "price", t.getString("price"), "area", t.getString("area"));
    }

    /** House: list form, or the detail form with liveUser and houseList. */
    JSONObject houseView(JSONObject v, boolean detail) {
        int id = v.getIntValue("id");
        JSONObject o = obj("id", id, "name", v.getString("name"), "pic", abs(v.getString("pic")),
                "price", v.getString("price"), "houseFee", v.getString("houseFee"),
                "isOnSaleName", v.getIntValue("isOnSale") == 1 ? "在售" : "停售", "address", v.getString("address"),
                "square", v.getString("square"), "tag", v.getJSONArray("tag"), "url", houseUrl(id));
        if (detail) {
            for (String k : new String[]{"demo", "saleDate", "expressDate", "developer", "propertyYears"}) {
                o.put(k, v.getString(k));
            }
            JSONArray live = new JSONArray();
            for (Object uid : v.getJSONArray("liveUser")) {
                JSONObject u = user(((Number) uid).intValue());
                if (u != null) {
                    live.add(liveUserView(u));
                }
            }
            o.put("liveUser", live);
            JSONArray types = new JSONArray();
            for (JSONObject t : objects(v, "houseList")) {
                types.add(houseTypeView(t));
            }
            o.put("houseList", types);
        }
        return o;
    }

    /**
     * Register (lists and getBookInfo), DemandDetails (getBookInfo) and the order page in one object.
     * withVillage adds the nested project for DemandDetails.
     */
    JSONObject bookView(JSONObject b, boolean withVillage) {
        int id = b.getIntValue("id");
        JSONObject v = village(b.getIntValue("villageId"));
        JSONObject reg = user(b.getIntValue("registerId"));
        JSONObject sign = user(b.getIntValue("signId"));
        int status = b.getIntValue("status");
        JSONObject o = obj("id", id, "number", b.getString("number"), "villageId", b.getIntValue("villageId"),
                "villageName", v.getString("name"), "villagePic", abs(v.getString("pic")), "tag", v.getJSONArray("tag"),
                "name", b.getString("name"), "tel", b.getString("tel"), "appointment", b.getString("appointment"),
                "status", status, "statusName", STATUS_NAMES[status], "isLend", b.getIntValue("isLend"),
                "isCreditPass", b.getIntValue("isCreditPass"), "url", bookUrl(id));
        for (String k : FOLLOW_DATES) {
            o.put(k, b.getString(k));
        }
        o.put("registerName", reg == null ? "" : reg.getString("name"));
        o.put("registerTel", reg == null ? "" : reg.getString("tel"));
        o.put("signName", sign == null ? "" : sign.getString("name"));
        o.put("commentCount", b.getJSONArray("comments").size());
        if (withVillage) {
            o.put("village", houseView(v, false));
        }
        return o;
    }

    /** Demand: a row of the order pool. */
    JSONObject demandView(JSONObject b) {
        JSONObject v = village(b.getIntValue("villageId"));
        return obj("id", b.getIntValue("id"), "villageName", v.getString("name"), "villagePic", abs(v.getString("pic")),
                "tag", v.getJSONArray("tag"), "name", b.getString("name"), "tel", b.getString("tel"),
                "addtime", b.getString("addtime"), "status", b.getIntValue("status"));
    }
}
