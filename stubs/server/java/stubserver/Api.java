/*
 * Stand-in for the app's server (the real one cannot be had), written from the app's calls:
 * the endpoints, one method each. A method returns the reply object ({"msg":"ok","data":...}) or
 * throws Req.Refusal, which the transport turns into {"msg":"error","data":message}.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

final class Api {

    private static final String PASSWORD_RULE = "[\\w.]{6,20}";
    private static final String PASSWORD_HINT = "密码由6~20个英文字母、数字、下划线或点组成";
    private static final String MOBILE = "1\\d{10}";
    private static final long SMS_LIFE_MILLIS = 10 * 60 * 1000L;

    final Data d;
    private final Random random = new SecureRandom();

    Api(Data data) {
        this.d = data;
    }

    JSONObject call(String route, Req r) {
        switch (route) {
            case "User/login": return login(r);
            case "User/sendSms": return sendSms(r);
            case "User/getRegCompany": return ok(d.companies);
            case "User/reg": return reg(r);
            case "User/checkForgot": return checkForgot(r);
            case "User/resetPassword": return resetPassword(r);
            case "User/getToken": return getToken(r);
            case "User/getProfile": return ok(d.userView(knownUser(r)));
            case "User/profile": return profile(r);
            case "User/uploadUserHead": return uploadUserHead(r);
            case "User/updatePassword": return updatePassword(r);
            case "User/bindPushId": return bindPushId(r);
            case "User/listMyFee": return listMyFee(r);
            case "Area/getCity": return ok(d.cities);
            case "Help/launchImg": return ok(Data.obj("pic", d.abs(d.launchImg)));
            case "Help/indexSlide": return indexSlide();
            case "Help/listNotice": return listNotice(r);
            case "House/listVillage": return listVillage(r);
            case "House/getSearchOption": return ok(options(d.houseOptions));
            case "House/getVillageInfo": return ok(d.houseView(village(r.num("id", 0)), true));
            case "House/getVillageShareInfo": return villageShareInfo(r);
            case "House/listHouseByVillageId": return listHouseByVillageId(r);
            case "Book/getSearchOption": return ok(options(d.bookOptions));
            case "Book/listBook": return listBook(r);
            case "Book/getBookInfo": return ok(d.bookView(book(r.num("id", 0)), true));
            case "Book/joinBook": return joinBook(r);
            case "Book/addBook": return addBook(r);
            case "Book/listClientRegister": return registers(r, "registerId", true);
            case "Book/listClientSign": return registers(r, "signId", false);
            case "Book/getBookShareInfo":
                return ok(Data.obj("sharePic", d.abs("img/share-book-" + book(r.num("id", 0)).getIntValue("id") + ".png")));
            case "Book/listBookComment": return ok(book(r.num("bookId", 0)).getJSONArray("comments"));
            case "Book/addBookComment": return addBookComment(r);
            case "Book/listBookShow": return ok(book(r.num("bookId", 0)).getJSONArray("shows"));
            case "Book/addBookShow": return addBookShow(r);
            case "Book/getVillageOption": return villageOption(r);
            case "Book/getCreditOption": return ok(d.creditOptions);
            case "Book/creditBook": return creditBook(r);
            case "Book/uploadPic": return ok(save(r.files.get("pic")));
            case "Book/earnestBook": return earnestBook(r);
            case "Book/downpayBook": return downpayBook(r);
            case "Book/followBook": return followBook(r);
            case "Book/finishBook": return finishBook(r);
            case "Book/listStoreAccountLog": return listStoreAccountLog(r);
            case "Book/listDetailAccountLog": return listDetailAccountLog(r);
            default: throw new Req.Refusal("没有这个接口: " + route);
        }
    }

    static JSONObject ok(Object data) {
        return Data.obj("msg", "ok", "data", data);
    }

    // ---- shared checks ----------------------------------------------------------------------

    /** A refusal with message when refused is true. */
    static void refuseIf(boolean refused, String message) {
        if (refused) {
            throw new Req.Refusal(message);
        }
    }

    /** o, or a refusal with message when it is null (an unknown id). */
    private static JSONObject must(JSONObject o, String message) {
        refuseIf(o == null, message);
        return o;
    }

    /** The user named by userId; calls without a token just trust it. */
    private JSONObject knownUser(Req r) {
        return must(d.user(r.num("userId", 0)), "用户不存在");
    }

    /** The user of a token-bearing call: a mismatch is "relogin", an old token "expired". */
    private JSONObject tokenUser(Req r) {
        JSONObject u = d.user(r.num("userId", 0));
        refuseIf(u == null || !r.has("token") || !r.str("token").equals(u.getString("token")), "relogin");
        refuseIf(d.tokenExpired(u), "expired");
        return u;
    }

    private JSONObject village(int id) {
        return must(d.village(id), "楼盘不存在");
    }

    private JSONObject book(int id) {
        return must(d.book(id), "订单不存在");
    }

    /** The order named by bookId, which only its signer (the taking broker) may move on. */
    private JSONObject signedBook(Req r, JSONObject u, int status, String wrongStatus) {
        JSONObject b = book(r.num("bookId", 0));
        refuseIf(b.getIntValue("signId") != u.getIntValue("id"), "只有接单经纪人可以操作此订单");
        refuseIf(status >= 0 && b.getIntValue("status") != status,
                wrongStatus + "（当前状态：" + Data.STATUS_NAMES[b.getIntValue("status")] + "）");
        return b;
    }

    private static void touch(JSONObject b) {
        b.put("updatetime", Data.now());
    }

    private String save(Req.Upload file) {
        refuseIf(file == null || file.bytes.length == 0, "请选择要上传的图片");
        String name = file.fileName == null ? "" : file.fileName;
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".jpg";
        String path = "upload/" + (d.uploads.size() + 1) + (ext.matches("\\.[a-z0-9]{1,5}") ? ext : ".jpg");
        d.uploads.put(path, file);
        return d.abs(path);
    }

    private static JSONObject options(JSONObject lists) {
        JSONObject o = new JSONObject(true);
        for (String k : lists.keySet()) {
            o.put(k, Data.obj("option", lists.getJSONArray(k)));
        }
        return o;
    }

    // ---- User -----------------------------------------------------------------------------

    private JSONObject login(Req r) {
        JSONObject u = d.userByTel(r.str("tel"));
        refuseIf(u == null || !u.getString("password").equals(r.str("password")), "手机号或密码错误");
        d.newToken(u);
        return ok(d.userView(u));
    }

    private JSONObject sendSms(Req r) {
        String tel = r.str("tel"), type = r.str("type");
        refuseIf(!tel.matches(MOBILE), "请输入正确的手机号码");
        if ("reg".equals(type)) {
            refuseIf(d.userByTel(tel) != null, "该手机号已注册");
        } else if ("forgot".equals(type)) {
            refuseIf(d.userByTel(tel) == null, "该手机号未注册");
        } else {
            throw new Req.Refusal("验证码类型错误");
        }
        int len = 4 + random.nextInt(3);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < len; i++) {
            code.append(random.nextInt(10));
        }
        d.smsCodes.put(tel + "/" + type, Data.obj("code", code.toString(), "expires", System.currentTimeMillis() + SMS_LIFE_MILLIS));
        System.out.println("[stubserver] SMS to " + tel + " (" + type + "): code " + code);
        return ok("验证码已发送");
    }

    /** Current code of (tel, type), or null. */
    String lastSmsCode(String tel, String type) {
        JSONObject c = d.smsCodes.get(tel + "/" + type);
        return c == null ? null : c.getString("code");
    }

    private void checkCode(String tel, String type, String code, boolean consume) {
        JSONObject c = d.smsCodes.get(tel + "/" + type);
        refuseIf(c == null || c.getLongValue("expires") < System.currentTimeMillis() || !c.getString("code").equals(code),
                "验证码错误或已过期");
        if (consume) {
            d.smsCodes.remove(tel + "/" + type);
        }
    }

    private JSONObject reg(Req r) {
        String name = r.need("name", "请输入姓名"), tel = r.str("tel"), password = r.str("password");
        refuseIf(!tel.matches(MOBILE), "请输入正确的手机号码");
        checkCode(tel, "reg", r.str("code"), false);
        refuseIf(d.userByTel(tel) != null, "该手机号已注册");
        refuseIf(!password.matches(PASSWORD_RULE), PASSWORD_HINT);
        JSONObject company = d.company(r.num("companyId", 0)), store = d.store(r.num("storeId", 0));
        refuseIf(company == null || store == null || !company.getJSONArray("storeList").contains(store), "请选择所在公司和门店");
        checkCode(tel, "reg", r.str("code"), true);
        JSONObject u = Data.obj("id", ++d.nextUserId, "tel", tel, "password", password, "name", name, "sex", 2,
                "age", 0, "companyId", company.getIntValue("companyId"), "storeId", store.getIntValue("storeId"), "career", "置业顾问",
                "auth", "0", "pic", "img/avatar-default.png", "level", 0);
        d.newToken(u);
        d.users.add(u);
        return ok(d.userView(u));
    }

    private JSONObject checkForgot(Req r) {
        checkCode(r.str("tel"), "forgot", r.str("code"), false);
        return ok("验证成功");
    }

    private JSONObject resetPassword(Req r) {
        JSONObject u = d.userByTel(r.str("tel"));
        refuseIf(u == null, "该手机号未注册");
        checkCode(r.str("tel"), "forgot", r.str("code"), false);
        refuseIf(!r.str("password").matches(PASSWORD_RULE), PASSWORD_HINT);
        checkCode(r.str("tel"), "forgot", r.str("code"), true);
        u.put("password", r.str("password"));
        return ok("密码重置成功，请重新登录");
    }

    private JSONObject getToken(Req r) {
        JSONObject u = d.user(r.num("userId", 0));
        refuseIf(u == null || !r.str("token").equals(u.getString("token")), "relogin");
        d.newToken(u);
        return ok(d.userView(u));
    }

    private JSONObject profile(Req r) {
        JSONObject u = tokenUser(r);
        int sex = r.num("sex", u.getIntValue("sex")), age = r.num("age", u.getIntValue("age"));
        refuseIf(sex < 0 || sex > 2 || age < 0 || age > 150, "性别或年龄不正确");
        u.put("name", r.need("name", "请输入姓名"));
        u.put("sex", sex);
        u.put("age", age);
        return ok("个人信息修改成功");
    }

    private JSONObject uploadUserHead(Req r) {
        JSONObject u = tokenUser(r);
        String url = save(r.files.get("pic"));
        u.put("pic", url);
        return ok(url);
    }

    private JSONObject updatePassword(Req r) {
        JSONObject u = tokenUser(r);
        refuseIf(!u.getString("password").equals(r.str("password")), "原密码不正确");
        refuseIf(!r.str("passwordNew").matches(PASSWORD_RULE), "新" + PASSWORD_HINT);
        u.put("password", r.str("passwordNew"));
        return ok("密码修改成功");
    }

    private JSONObject bindPushId(Req r) {
        knownUser(r).put("pushId", r.str("pushId"));
        return ok("绑定成功");
    }

    private JSONObject listMyFee(Req r) {
        int uid = knownUser(r).getIntValue("id");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject b : newestFirst(d.books, "updatetime")) {
            int st = b.getIntValue("status");
            if (b.getIntValue("registerId") == uid && (st == 4 || st == 6)) {
                JSONObject v = d.village(b.getIntValue("villageId"));
                rows.add(Data.obj("id", b.getIntValue("id"), "villageName", v.getString("name"),
                        "villagePic", d.abs(v.getString("pic")), "registerFee", b.getString("registerFee"),
                        "money", b.getString("money"), "updatetime", b.getString("updatetime"), "status", st,
                        "url", d.bookUrl(b.getIntValue("id"))));
            }
        }
        return ok(Data.page(rows, r.num("p", 1)));
    }

    // ---- Help -----------------------------------------------------------------------------

    private JSONObject indexSlide() {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < d.ads.size(); i++) {
            JSONObject a = d.ads.get(i);
            rows.add(Data.obj("pic", d.abs(a.getString("pic")), "url", d.pageUrl("ad", "detail", i + 1), "title", a.getString("title")));
        }
        return ok(rows);
    }

    private JSONObject listNotice(Req r) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < d.notices.size(); i++) {
            JSONObject n = d.notices.get(i);
            rows.add(Data.obj("title", n.getString("title"), "time", n.getString("time"), "url", d.pageUrl("notice", "detail", i + 1)));
        }
        return ok(Data.page(rows, r.num("p", 1)));
    }

    // ---- House ----------------------------------------------------------------------------

    /** Price band of a project: the position in houseOptions.price (0 = 不限), from its unit price. */
    static int priceBand(JSONObject v) {
        int price = v.getIntValue("unitPrice");
        return price < 20000 ? 1 : price < 40000 ? 2 : price < 60000 ? 3 : 4;
    }

    private JSONObject listVillage(Req r) {
        int area = r.num("area", 0), type = r.num("type", 0), price = r.num("price", 0), order = r.num("order", 0);
        String city = r.str("city"), kw = r.str("kw");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject v : d.villages) {
            if ((city.isEmpty() || city.equals(v.getString("city")))
                    && (area <= 0 || v.getIntValue("area") == area)
                    && (type <= 0 || v.getIntValue("type") == type)
                    && (price <= 0 || priceBand(v) == price)
                    && (!r.has("isOnSale") || v.getIntValue("isOnSale") == r.num("isOnSale", -1))
                    && (kw.isEmpty() || v.getString("name").contains(kw) || v.getString("address").contains(kw))) {
                hits.add(v);
            }
        }
        // order: 0 默认, 1 价格从低到高, 2 价格从高到低, 3 最新开盘
        if (order == 1) {
            hits.sort(Comparator.comparingInt(v -> v.getIntValue("unitPrice")));
        } else if (order == 2) {
            hits.sort(Comparator.comparingInt((JSONObject v) -> v.getIntValue("unitPrice")).reversed());
        } else if (order == 3) {
            hits.sort(Comparator.comparing((JSONObject v) -> v.getString("saleDate")).reversed());
        }
        JSONArray rows = new JSONArray();
        for (JSONObject v : Data.page(hits, r.num("p", 1))) {
            rows.add(d.houseView(v, false));
        }
        return ok(rows);
    }

    private JSONObject villageShareInfo(Req r) {
        JSONObject v = village(r.num("id", 0));
        return ok(Data.obj("name", v.getString("name"), "demo", v.getString("demo"), "pic", d.abs(v.getString("pic")),
                "url", d.houseUrl(v.getIntValue("id"))));
    }

    private JSONObject listHouseByVillageId(Req r) {
        JSONArray rows = new JSONArray();
        for (Object t : village(r.num("villageId", 0)).getJSONArray("houseList")) {
            rows.add(d.houseTypeView((JSONObject) t));
        }
        return ok(rows);
    }

    // ---- Book: pool, reports, lists ------------------------------------------------------------

    private static List<JSONObject> newestFirst(List<JSONObject> list, String key) {
        List<JSONObject> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparing((JSONObject b) -> b.getString(key)).thenComparing(b -> b.getIntValue("id")).reversed());
        return sorted;
    }

    private JSONObject listBook(Req r) {
        // time: 0 不限, 1 今天, 2 三天内, 3 一周内, 4 一个月内; type: 0 不限, 1 待抢单, 2 已抢单;
        // price (indexes the order list): 0 最新发布, 1 最早发布
        int[] days = {-1, 0, 3, 7, 30};
        int time = r.num("time", 0), type = r.num("type", 0);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject b : newestFirst(d.books, "addtime")) {
            int st = b.getIntValue("status");
            boolean inPool = st == 0 || (st == 1 && b.getBooleanValue("grabbed"));
            LocalDate added = Data.parseDate(b.getString("addtime"));
            if (inPool && (type <= 0 || st == type - 1)
                    && (time <= 0 || time >= days.length || !added.isBefore(LocalDate.now().minusDays(days[time])))) {
                rows.add(b);
            }
        }
        if (r.num("price", 0) == 1) {
            java.util.Collections.reverse(rows);
        }
        JSONArray out = new JSONArray();
        for (JSONObject b : Data.page(rows, r.num("p", 1))) {
            out.add(d.demandView(b));
        }
        return ok(out);
    }

    private JSONObject joinBook(Req r) {
        JSONObject u = tokenUser(r);
        JSONObject b = book(r.num("bookId", 0));
        refuseIf(b.getIntValue("status") != 0 || b.getIntValue("signId") != 0, "该客户已被抢");
        b.put("signId", u.getIntValue("id"));
        b.put("status", 1);
        b.put("grabbed", true);
        touch(b);
        return ok("抢单成功");
    }

    private JSONObject addBook(Req r) {
        JSONObject u = knownUser(r);
        JSONObject v = village(r.num("villageId", 0));
        String name = r.need("name", "请输入客户姓名"), tel = r.str("tel");
        refuseIf(!tel.matches(MOBILE), "请输入正确的客户手机号码");
        String appointment = Data.day(r.need("appointment", "请选择预约看房时间"), "预约看房");
        for (JSONObject b : d.books) {
            refuseIf(b.getString("tel").equals(tel) && b.getIntValue("villageId") == v.getIntValue("id")
                    && b.getIntValue("status") <= 3, "该客户已在此楼盘报备，请勿重复报备");
        }
        int signId = r.num("signId", 0);
        refuseIf(signId > 0 && !v.getJSONArray("liveUser").contains(signId), "所选驻场经纪人不在此楼盘");
        JSONObject b = Data.obj("id", ++d.nextBookId, "villageId", v.getIntValue("id"), "registerId", u.getIntValue("id"),
                "signId", Math.max(signId, 0), "status", signId > 0 ? 1 : 0, "name", name, "tel", tel,
                "appointment", appointment, "isLend", 0, "isCreditPass", 0);
        Data.fillBook(b, LocalDateTime.now().withNano(0));
        d.books.add(b);
        return ok(signId > 0 ? "报备成功，已指派驻场经纪人" : "报备成功，已进入抢单池");
    }

    /** The project and addtime filter shared by the registrant's list and the store account log. */
    private static boolean inRange(JSONObject b, Req r) {
        LocalDate added = Data.parseDate(b.getString("addtime"));
        LocalDate min = Data.parseDate(r.str("dateMin")), max = Data.parseDate(r.str("dateMax"));
        int month = r.num("month", 0), villageId = r.num("villageId", 0);
        LocalDate first = LocalDate.now().withDayOfMonth(1).minusMonths(month == 2 ? 1 : 0);
        return (villageId <= 0 || b.getIntValue("villageId") == villageId)
                && (min == null || !added.isBefore(min)) && (max == null || !added.isAfter(max))
                && (month != 1 && month != 2 || (!added.isBefore(first) && added.isBefore(first.plusMonths(1))));
    }

    /** Register rows, newest first: the orders a user reported (key registerId) or signed (signId). */
    private JSONObject registers(Req r, String key, boolean filtered) {
        int uid = knownUser(r).getIntValue("id");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject b : newestFirst(d.books, "addtime")) {
            if (b.getIntValue(key) == uid && (!filtered || inRange(b, r))) {
                rows.add(b);
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject b : Data.page(rows, r.num("p", 1))) {
            out.add(d.bookView(b, false));
        }
        return ok(out);
    }

    private JSONObject addBookComment(Req r) {
        knownUser(r);
        JSONObject b = book(r.num("bookId", 0));
        b.getJSONArray("comments").add(0, Data.obj("addtime", Data.now(), "demo", r.need("demo", "请输入备注内容")));
        return ok("备注添加成功");
    }

    private JSONObject addBookShow(Req r) {
        knownUser(r);
        JSONObject b = book(r.num("bookId", 0));
        JSONObject type = Data.houseType(d.village(b.getIntValue("villageId")), r.num("houseId", 0));
        refuseIf(type == null, "请选择户型");
        String name = r.need("name", "请输入客户姓名"), tel = r.need("tel", "请输入客户手机号码");
        String appointment = Data.day(r.need("appointment", "请选择看房时间"), "看房");
        b.getJSONArray("shows").add(0, Data.obj("name", name, "tel", tel, "appointment", appointment,
                "houseName", type.getString("name"), "area", r.str("area"), "price", r.str("price")));
        return ok("看房记录添加成功");
    }

    private JSONObject villageOption(Req r) {
        JSONArray rows = new JSONArray();
        for (JSONObject v : d.villages) {
            if (v.getString("name").contains(r.str("kw"))) {
                rows.add(Data.obj("id", v.getIntValue("id"), "name", v.getString("name"), "isOnSale", v.getIntValue("isOnSale")));
            }
        }
        return ok(rows);
    }

    // ---- Book: the lifecycle (statuses as in Data.STATUS_NAMES) ----------------------------------

    private JSONObject earnestBook(Req r) {
        JSONObject u = tokenUser(r);
        JSONObject b = signedBook(r, u, 1, "只有已接单、未交定金的订单可以登记定金");
        JSONObject type = Data.houseType(d.village(b.getIntValue("villageId")), r.num("houseId", 0));
        refuseIf(type == null, "请选择户型");
        refuseIf(Data.dec(r.str("money")).signum() <= 0 || Data.dec(r.str("earnestMoney")).signum() <= 0,
                "请输入正确的总价和定金金额");
        int isLend = r.num("isLend", -1);
        refuseIf(isLend != 0 && isLend != 1, "请选择是否贷款");
        b.put("building", r.need("building", "请输入楼栋"));
        b.put("unit", r.need("unit", "请输入单元"));
        b.put("room", r.need("room", "请输入房号"));
        b.put("name", r.need("name", "请输入客户姓名"));
        b.put("tel", r.need("tel", "请输入客户手机号码"));
        b.put("money", Data.fmt(Data.dec(r.str("money"))));
        b.put("earnestMoney", Data.fmt(Data.dec(r.str("earnestMoney"))));
        b.put("houseId", type.getIntValue("id"));
        b.put("area", r.has("area") ? r.str("area") : type.getString("area"));
        b.put("idcode", r.str("idcode"));
        b.put("earnestContract", "null".equals(r.str("earnestContract")) ? "" : r.str("earnestContract"));
        b.put("signtime", r.has("signtime") ? Data.day(r.str("signtime"), "签约") : "");
        b.put("isLend", isLend);
        b.put("isCreditPass", 0);
        b.put("registerFee", d.fee(b));
        b.put("status", 2);
        touch(b);
        return ok("定金登记成功");
    }

    private JSONObject creditBook(Req r) {
        JSONObject u = tokenUser(r);
        JSONObject b = signedBook(r, u, 2, "只有已交定金的订单可以登记征信");
        refuseIf(b.getIntValue("isLend") != 1, "全款订单无需查询征信");
        int pass = r.num("isCreditPass", -1);
        boolean known = false;
        for (JSONObject o : d.creditOptions) {
            known |= o.getIntValue("id") == pass;
        }
        refuseIf(!known, "请选择征信是否通过");
        b.put("isCreditPass", pass);
        touch(b);
        return ok("征信结果已保存");
    }

    private JSONObject downpayBook(Req r) {
        JSONObject u = tokenUser(r);
        JSONObject b = signedBook(r, u, 2, "只有已交定金的订单可以登记付款");
        boolean lend = b.getIntValue("isLend") == 1;
        refuseIf(lend && b.getIntValue("isCreditPass") == 0, "征信未通过，不能登记首付");
        b.put("idcode", r.need("idcode", "请输入身份证号码"));
        b.put("idcodePic", r.need("idcodePic", "请上传身份证"));
        b.put("familyRegister", r.need("familyRegister", "请上传户口本"));
        b.put("contract", r.need("contract", "请上传合同"));
        b.put("marriageCert", r.str("marriageCert"));
        if (lend) {
            b.put("bank", r.need("bank", "请输入贷款银行"));
            b.put("repaymentCardNo", r.need("repaymentCardNo", "请输入还款卡号"));
            b.put("downMoney", r.need("downMoney", "请输入首付金额"));
            b.put("loanMoney", r.need("loanMoney", "请输入贷款金额"));
            b.put("bankStatement", r.need("bankStatement", "请上传银行流水"));
            b.put("paf", r.str("paf"));
            b.put("earningProf", r.str("earningProf"));
        }
        b.put("status", 3);
        touch(b);
        return ok(lend ? "首付登记成功" : "全款登记成功");
    }

    private JSONObject followBook(Req r) {
        JSONObject u = tokenUser(r);
        JSONObject b = signedBook(r, u, 3, "只有已付款的订单可以后期跟进");
        JSONObject changes = new JSONObject();
        for (String k : Data.FOLLOW_DATES) {
            if (r.has(k)) {
                changes.put(k, Data.day(r.str(k), ""));
            }
        }
        refuseIf(changes.isEmpty(), "请选择要更新的日期");
        b.putAll(changes);
        touch(b);
        return ok("数据更新成功");
    }

    /** 结单: a paid order (3) is complete and awaits commission (4); a taken one (1, 2) closes midway (5). */
    private JSONObject finishBook(Req r) {
        JSONObject u = tokenUser(r);
        JSONObject b = signedBook(r, u, -1, "");
        int st = b.getIntValue("status");
        refuseIf(st < 1 || st > 3, "当前订单状态不能结单（" + Data.STATUS_NAMES[st] + "）");
        b.put("status", st == 3 ? 4 : 5);
        touch(b);
        return ok("结单成功");
    }

    /** Back-office step 4 -> 6: the commission is paid to the registrant. */
    void settle(int bookId) {
        JSONObject b = book(bookId);
        refuseIf(b.getIntValue("status") != 4, "只有待结佣的订单可以结佣");
        b.put("registerFeeOver", b.getString("registerFee"));
        b.put("status", 6);
        touch(b);
    }

    // ---- Book: account logs (store = the registrant's store) -------------------------------------

    private JSONObject listStoreAccountLog(Req r) {
        JSONObject boss = knownUser(r);
        refuseIf(!"2".equals(boss.getString("auth")), "没有查看权限");
        JSONObject company = d.company(boss.getIntValue("companyId"));
        JSONObject village = d.village(r.num("villageId", 0));
        BigDecimal shouldTotal = BigDecimal.ZERO, overTotal = BigDecimal.ZERO;
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : company.getJSONArray("storeList")) {
            JSONObject s = (JSONObject) o;
            BigDecimal should = BigDecimal.ZERO, over = BigDecimal.ZERO;
            String last = "";
            for (JSONObject b : storeBooks(s.getIntValue("storeId"))) {
                if (inRange(b, r)) {
                    should = should.add(feeShould(b));
                    over = over.add(Data.dec(b.getString("registerFeeOver")));
                    last = b.getString("addtime").compareTo(last) > 0 ? b.getString("addtime") : last;
                }
            }
            shouldTotal = shouldTotal.add(should);
            overTotal = overTotal.add(over);
            rows.add(Data.obj("id", s.getIntValue("storeId"), "companyName", company.getString("companyName"),
                    "name", s.getString("storeName"), "villageName", village == null ? "全部项目" : village.getString("name"),
                    "addtime", last, "feeShould", Data.fmt(should), "feeOver", Data.fmt(over)));
        }
        return ok(Data.page(rows, r.num("p", 1))).fluentPut("feeShouldTotal", Data.fmt(shouldTotal))
                .fluentPut("feeOverTotal", Data.fmt(overTotal));
    }

    private JSONObject listDetailAccountLog(Req r) {
        JSONObject u = knownUser(r);
        int storeId;
        if ("1".equals(u.getString("auth"))) {
            storeId = u.getIntValue("storeId");
        } else if ("2".equals(u.getString("auth"))) {
            storeId = r.num("storeId", u.getIntValue("storeId"));
            JSONObject store = d.store(storeId);
            refuseIf(store == null || !d.company(u.getIntValue("companyId")).getJSONArray("storeList").contains(store),
                    "没有查看该门店的权限");
        } else {
            throw new Req.Refusal("没有查看权限");
        }
        BigDecimal shouldTotal = BigDecimal.ZERO, overTotal = BigDecimal.ZERO;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject b : newestFirst(storeBooks(storeId), "addtime")) {
            JSONObject reg = d.user(b.getIntValue("registerId"));
            int st = b.getIntValue("status");
            shouldTotal = shouldTotal.add(feeShould(b));
            overTotal = overTotal.add(Data.dec(b.getString("registerFeeOver")));
            rows.add(Data.obj("registerName", reg.getString("name"), "status", st,
                    "statusName", Data.STATUS_NAMES[st], "villageName", d.village(b.getIntValue("villageId")).getString("name"),
                    "name", b.getString("name"), "tel", b.getString("tel"), "room", room(b), "addtime", b.getString("addtime"),
                    "registerFee", Data.fmt(Data.dec(b.getString("registerFee"))),
                    "registerFeeOver", Data.fmt(Data.dec(b.getString("registerFeeOver")))));
        }
        return ok(Data.page(rows, r.num("p", 1))).fluentPut("feeShouldTotal", Data.fmt(shouldTotal))
                .fluentPut("feeOverTotal", Data.fmt(overTotal));
    }

    /** Orders reported by members of a store. */
    private List<JSONObject> storeBooks(int storeId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : d.books) {
            JSONObject reg = d.user(b.getIntValue("registerId"));
            if (reg != null && reg.getIntValue("storeId") == storeId) {
                list.add(b);
            }
        }
        return list;
    }

    /** The commission an order should bring: none once closed midway. */
    private static BigDecimal feeShould(JSONObject b) {
        return b.getIntValue("status") == 5 ? BigDecimal.ZERO : Data.dec(b.getString("registerFee"));
    }

    private static String room(JSONObject b) {
        return b.containsKey("building") ? b.getString("building") + "栋" + b.getString("unit") + "单元" + b.getString("room") : "";
    }
}
