/*
 * Robolectric tests for the broker's order screens: grabbed and reported client lists, order and
 * remark pages, and viewing records. Each test restarts the API server so the seeded orders start
 * unchanged, and post writes extra orders straight to the server before a screen is opened. Lists
 * are checked through row, which lays out a RecyclerView at a fixed size so the holder for a
 * position exists, and count, which leaves the adapter's footer out. loadMore scrolls past the end
 * and idles long enough for the next page to be asked for. open builds an order or remark page as
 * a list row would and waits for its replies.
 */
package com.cysator.open.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysator.open.AppTestBase;
import com.cysator.open.R;
import com.cysator.open.activity.WebViewActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.personal.OrderTableRegisterActivity;
import com.cysator.open.activity.personal.OrderTableRegisterListActivity;
import com.cysator.open.activity.personal.PersonalRemarkDetailsWebViewActivity;
import com.cysator.open.activity.personal.PersonalRemarkIndexActivity;
import com.cysator.open.activity.personal.PersonalRobCommitActivity;
import com.cysator.open.activity.personal.PersonalRobDetailsWebViewActivity;
import com.cysator.open.activity.personal.RemarkListActivity;
import com.cysator.open.activity.personal.project.ProjectActivity;
import com.cysator.open.entity.Register;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The grabbed and reported client lists, the order and remark pages, and the viewing records. */
public class OrderPagesTest extends AppTestBase {

    /** Several tests move orders on: every test starts from the seed. */
    @Before
    public void freshServer() {
        // The server is stopped first so port 18090 is free for the new one.
        server.stop();
        server = ApiServer.start(18090);
    }

    @Test
    public void grabbedClientsArePagedWithStatusBadgesAndOpenTheOrderPage() throws Exception {
        login("13900000004", "resident123");
        // Six more orders push the list onto a second page: 10 rows, then 11 after load-more.
        for (int i = 0; i < 6; i++) {
            post("Book/addBook", "userId=3&villageId=1&signId=4&name=N" + i + "&tel=1370000000" + i + "&appointment=2025-02-01");
        }
        PersonalRobCommitActivity list = start(PersonalRobCommitActivity.class);
        RecyclerView rows = list.findViewById(R.id.custom_gather);
        // Lets the list send its first request before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertSoon(10, () -> count(rows));
        loadMore(rows);
        assertSoon(11, () -> count(rows));
        // Expected badge for each of rows 6 to 10, which hold seeded orders in different statuses.
        // Row 6 is order 3.
        int[] badges = {R.mipmap.custom_state_one, R.mipmap.custom_state_two, R.mipmap.commission_state1,
                R.mipmap.custom_state_five, R.mipmap.commission_state2};
        for (int i = 0; i < badges.length; i++) {
            ImageView badge = row(rows, 6 + i).findViewById(R.id.custom_state);
            assertEquals(badges[i], shadowOf(badge.getDrawable()).getCreatedFromResId());
        }
        // The order page receives the order id, the house title and a detail URL ending in app=1.
        row(rows, 6).performClick();
        Intent order = started(list, PersonalRobDetailsWebViewActivity.class);
        assertEquals(3, order.getIntExtra("id", 0));
        assertEquals("天河华府", order.getStringExtra("title"));
        assertTrue(order.getStringExtra("mUrl").endsWith("clientSignOrderDetail&id=3&app=1"));
    }

    @Test
    public void closedOrdersShowAFixedLabelAndNoActions() {
        login("13900000004", "resident123");
        String[] labels = {"待结佣", "中途结单", "已结佣"};
        // Order ids paired by index with labels: a closed order shows its label, not clickable, as
        // the only text among its actions.
        int[] books = {6, 8, 7};
        for (int i = 0; i < books.length; i++) {
            Activity page = open(PersonalRobDetailsWebViewActivity.class, books[i]);
            assertEquals(labels[i], text(page, R.id.earnest_register));
            assertFalse(page.findViewById(R.id.earnest_register).isClickable());
            assertEquals(Arrays.asList(labels[i]), texts((View) page.findViewById(R.id.earnest_register).getParent()));
        }
    }

    @Test
    public void finishingSendsFinishBookAndReloadsTheOrder() throws Exception {
        // login returns the user whose token the direct post below needs.
        String token = login("13900000004", "resident123").getToken();
        Activity page = open(PersonalRobDetailsWebViewActivity.class, 3);
        click(page, R.id.account_statement);
        assertEquals("结单成功", toast());
        // After finishing, the page reloads the order and the label follows the new status.
        assertSoon("中途结单", () -> text(page, R.id.earnest_register));
        Activity other = open(PersonalRobDetailsWebViewActivity.class, 4);
        // Order 4 is finished behind the page's back, so the page's own attempt is refused with
        // the server's message.
        post("Book/finishBook", "userId=4&bookId=4&token=" + token);
        click(other, R.id.account_statement);
        assertEquals("当前订单状态不能结单（中途结单）", toast());
    }

    @Test
    public void withoutAUserTheOrderPageAndItsViewingsOpenLogin() {
        // With nobody logged in, the finish button opens login. The viewing list, opened anyway,
        // opens login too.
        Activity page = open(PersonalRobDetailsWebViewActivity.class, 3);
        click(page, R.id.account_statement);
        started(page, LoginActivity.class);
        click(page, R.id.house_register);
        Activity list = start(OrderTableRegisterListActivity.class, started(page, OrderTableRegisterListActivity.class));
        started(list, LoginActivity.class);
    }

    @Test
    public void orderPageEntriesAndLinksOpenTheirScreens() {
        login("13900000004", "resident123");
        Activity page = open(PersonalRobDetailsWebViewActivity.class, 3);
        click(page, R.id.remark);
        assertEquals(3, started(page, RemarkListActivity.class).getIntExtra("bookId", 0));
        click(page, R.id.house_register);
        assertEquals(3, ((Register) started(page, OrderTableRegisterListActivity.class).getSerializableExtra("register")).getId());
        links(page);
    }

    @Test
    public void entriesWaitForTheOrderAndAStatusWithoutAStepOpensNothing() {
        login("13900000004", "resident123");
        // the server has no order 99, so its details never come; the remarks go by the page's id
        Activity page = open(PersonalRobDetailsWebViewActivity.class, 99);
        // The remark list opens with the page's own id even though the details never came.
        click(page, R.id.remark);
        assertEquals(99, started(page, RemarkListActivity.class).getIntExtra("bookId", 0));
        WebView web = page.findViewById(R.id.mWebView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "index.php?m=Home&c=member&a=remarks&id=99");
        assertEquals(99, started(page, RemarkListActivity.class).getIntExtra("bookId", 0));
        // The viewing and earnest buttons open nothing while the order's details are missing.
        click(page, R.id.house_register);
        click(page, R.id.earnest_register);
        assertNull(shadowOf(page).getNextStartedActivity());
        // order 1 is not taken yet (status 0)
        Activity untaken = open(PersonalRobDetailsWebViewActivity.class, 1);
        click(untaken, R.id.earnest_register);
        assertNull(shadowOf(untaken).getNextStartedActivity());
    }

    @Test
    public void viewingIsRegisteredWithTheTotalOfTheHouseTypeAndListedOnReturn() {
        login("13900000004", "resident123");
        Activity page = open(PersonalRobDetailsWebViewActivity.class, 3);
        click(page, R.id.house_register);
        Intent registers = started(page, OrderTableRegisterListActivity.class);
        // replied returns once the list's reply is in. The controller is kept so the list can be
        // paused and resumed later.
        ActivityController<OrderTableRegisterListActivity> shown = replied(
                () -> Robolectric.buildActivity(OrderTableRegisterListActivity.class, registers).setup());
        OrderTableRegisterListActivity list = shown.get();
        assertEquals(0, count(list.findViewById(R.id.order_table)));
        click(list, R.id.common_bar_right_txt);
        Intent add = started(list, OrderTableRegisterActivity.class);
        OrderTableRegisterActivity form = replied(() -> start(OrderTableRegisterActivity.class, add));
        String[] hints = {"请输入客户姓名", "请输入客户手机号码", "请选择日期", "请选择带看户型"};
        // Each round sends, checks the prompt for the first empty field, then fills that field:
        // name, phone, date, house type.
        for (int i = 0; i < hints.length; i++) {
            click(form, R.id.sure_commit);
            assertEquals(hints[i], toast());
            if (i == 0) {
                type(form, R.id.custom_name, "Wang");
            } else if (i == 1) {
                type(form, R.id.custom_phone, "13700000009");
            } else if (i == 2) {
                pickDate(form, R.id.meet_time);
            } else {
                click(form, R.id.order_table_style);
                // Picks row 1 of the house-type dialog.
                pickRow(ShadowDialog.getLatestDialog().findViewById(R.id.broker_gather), 1);
            }
        }
        // Area and total price are filled in from the chosen house type, not typed.
        assertEquals("128", text(form, R.id.order_table_square));
        assertEquals("5952000", text(form, R.id.order_table_price));
        click(form, R.id.sure_commit);
        assertEquals("看房记录添加成功", toast());
        assertTrue(form.isFinishing());
        // Pause then resume makes the list ask again, and replied waits for that reply.
        replied(() -> shown.pause().resume());
        RecyclerView rows = list.findViewById(R.id.order_table);
        assertEquals(1, count(rows));
        assertTrue(texts(row(rows, 0)).containsAll(Arrays.asList("Wang", "13700000009", LocalDate.now().toString(),
                "B户型 四房两厅", "128", "5952000")));
    }

    @Test
    public void refusedViewingShowsTheServersMessageAndStaysOpen() {
        login("13900000004", "resident123");
        // Order 99 does not exist on the server, so the server refuses the viewing with its
        // message.
        Register gone = new Register();
        gone.setId(99);
        gone.setVillageId(1);
        OrderTableRegisterActivity form = replied(() -> start(OrderTableRegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderTableRegisterActivity.class).putExtra("register", gone)));
        type(form, R.id.custom_name, "Wang");
        type(form, R.id.custom_phone, "13700000009");
        pickDate(form, R.id.meet_time);
        click(form, R.id.order_table_style);
        pickRow(ShadowDialog.getLatestDialog().findViewById(R.id.broker_gather), 1);
        click(form, R.id.sure_commit);
        assertEquals("订单不存在", toast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void reportedClientsArePagedAndReloadFromPageOneOnEachFilter() throws Exception {
        // Logged out, choosing a project (the result is fed back by receiveResult) leads to login.
        PersonalRemarkIndexActivity out = start(PersonalRemarkIndexActivity.class);
        click(out, R.id.project);
        shadowOf(out).receiveResult(started(out, ProjectActivity.class), 0, new Intent().putExtra("name", "天河华府").putExtra("id", 1));
        started(out, LoginActivity.class);
        login(BROKER_TEL, BROKER_PASSWORD);
        for (int i = 0; i < 6; i++) {
            // villageId 4 keeps the six new clients out of the seeded house's filter used further
            // down.
            post("Book/addBook", "userId=3&villageId=4&name=N" + i + "&tel=1370000000" + i + "&appointment=2025-02-01");
        }
        PersonalRemarkIndexActivity list = start(PersonalRemarkIndexActivity.class);
        RecyclerView rows = list.findViewById(R.id.custom_gather);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertSoon(10, () -> count(rows));
        loadMore(rows);
        assertSoon(11, () -> count(rows));
        // the new clients (status 0) show no badge, also in rows reused from older clients
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 300);
        for (int i = 0; i < 60; i++) {
            rows.scrollBy(0, i < 30 ? 100 : -100);
        }
        // Row 0 is a new client with status 0, so its badge must be cleared even in a reused
        // holder.
        assertEquals(null, ((ImageView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.custom_state)).getDrawable());
        // an empty page turns load-more off; a filter change turns it on again
        loadMore(rows);
        assertSoon("没有更多数据了", () -> footer(rows));
        click(list, R.id.project);
        // Project id -1 reloads from page one: 10 rows, and load-more works again.
        shadowOf(list).receiveResult(started(list, ProjectActivity.class), 0, new Intent().putExtra("name", "全部项目").putExtra("id", -1));
        assertSoon(10, () -> count(rows));
        loadMore(rows);
        assertSoon(11, () -> count(rows));
        click(list, R.id.project);
        Intent pick = started(list, ProjectActivity.class);
        ProjectActivity projects = start(ProjectActivity.class, pick);
        RecyclerView villages = projects.findViewById(R.id.recycle_view);
        waitUntil(() -> villages.getAdapter().getItemCount() > 1);
        pickRow(villages, 1);
        // The real result of ProjectActivity is passed back, not a hand-built intent.
        shadowOf(list).receiveResult(pick, shadowOf(projects).getResultCode(), shadowOf(projects).getResultIntent());
        assertEquals("天河华府", text(list, R.id.project));
        // Three reported clients belong to the chosen house.
        assertSoon(3, () -> count(rows));
        // Each date bound narrows the list, here to one row.
        pickDate(list, R.id.date_min);
        assertSoon(1, () -> count(rows));
        pickDate(list, R.id.date_max);
        assertSoon(1, () -> count(rows));
        // Month choice 1 leaves no rows, and choice 0 brings the one row back.
        pickMonth(list, 1);
        // an empty page shows the list's end
        assertSoon("没有更多数据了", () -> footer(rows));
        assertEquals(0, count(rows));
        pickMonth(list, 0);
        assertSoon(1, () -> count(rows));
        row(rows, 0).performClick();
        Intent details = started(list, PersonalRemarkDetailsWebViewActivity.class);
        // The remark page receives order id 1 and the house title.
        assertEquals(1, details.getIntExtra("id", 0));
        assertEquals("天河华府", details.getStringExtra("title"));
    }

    @Test
    public void remarkPageButtonsFollowTheStatusAndShareTheOrderPicture() {
        login(BROKER_TEL, BROKER_PASSWORD);
        Activity page = open(PersonalRemarkDetailsWebViewActivity.class, 3);
        // Order 3's status shows the viewing button and hides the earnest one.
        assertEquals(View.VISIBLE, page.findViewById(R.id.house_register).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.earnest_register).getVisibility());
        click(page, R.id.house_register);
        assertEquals(3, ((Register) started(page, OrderTableRegisterListActivity.class).getSerializableExtra("register")).getId());
        click(page, R.id.common_bar_right_txt);
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing sends the URL of the order's picture.
        assertEquals(server.baseUrl() + "img/share-book-3.png", share.getStringExtra(Intent.EXTRA_TEXT));
        links(page);
        String[] labels = {"订单已完成", "中途结单", "已结佣"};
        int[] books = {6, 8, 7};
        for (int i = 0; i < books.length; i++) {
            Activity closed = open(PersonalRemarkDetailsWebViewActivity.class, books[i]);
            assertEquals(labels[i], text(closed, R.id.earnest_register));
            assertEquals(View.GONE, closed.findViewById(R.id.house_register).getVisibility());
        }
        // without the order's details (its request failed) the remark link still opens its list
        server.stop();
        try {
            Activity offline = start(PersonalRemarkDetailsWebViewActivity.class, new Intent(page.getIntent()));
            WebView web = offline.findViewById(R.id.mWebView);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "index.php?m=Home&c=member&a=remarks&id=3");
            assertEquals(3, started(offline, RemarkListActivity.class).getIntExtra("bookId", 0));
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "index.php?m=Home&c=member&a=floorLog&id=3");
            assertEquals(null, shadowOf(offline).getNextStartedActivity());
        } finally {
            // Restarted in finally so server holds a running server even if an assertion fails.
            server = ApiServer.start(18090);
        }
    }

    // ---- helpers --------------------------------------------------------------------------

    /**
     * Opens an order or remark page for the order as its list row does, once the order (and for
     * the remark page its share details) are in.
     */
    private static <T extends Activity> T open(Class<T> cls, int bookId) {
        // The same extras a list row passes: the id and the order detail URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("id", bookId)
                .putExtra("mUrl", server.baseUrl() + "index.php?m=Home&c=member&a=clientSignOrderDetail&id=" + bookId);
        // The remark page waits for two replies (order and share details), the order page for one.
        return replied(cls == PersonalRemarkDetailsWebViewActivity.class ? 2 : 1, () -> start(cls, intent));
    }

    /** The page's links: floor detail, viewing list, remark list; anything else loads in place. */
    private static void links(Activity page) {
        WebView web = page.findViewById(R.id.mWebView);
        String base = server.baseUrl() + "index.php?m=Home&c=";
        // A floor detail link opens WebViewActivity with that URL, floorLog opens order 3's
        // viewing list, remarks opens its remark list, and other links load in place.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "floor&a=detail&id=1");
        assertEquals(base + "floor&a=detail&id=1", started(page, WebViewActivity.class).getStringExtra("mUrl"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "member&a=floorLog&id=3");
        assertEquals(3, ((Register) started(page, OrderTableRegisterListActivity.class).getSerializableExtra("register")).getId());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "member&a=remarks&id=3");
        assertEquals(3, started(page, RemarkListActivity.class).getIntExtra("bookId", 0));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "notice&a=detail&id=1");
        assertEquals(base + "notice&a=detail&id=1", shadowOf(web).getLastLoadedUrl());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int count(RecyclerView rows) {
        RecyclerView.Adapter adapter = rows.getAdapter();
        // RecyclerAdapterWithHF counts its footer as an item, so one is taken off: 11 items means
        // 10 data rows.
        return adapter.getItemCount() - (adapter.getClass().getSimpleName().equals("RecyclerAdapterWithHF") ? 1 : 0);
    }

    private static String footer(RecyclerView rows) {
        // The footer is the adapter's last item, and it is a TextView.
        return ((TextView) row(rows, rows.getAdapter().getItemCount() - 1)).getText().toString();
    }

    private static View row(RecyclerView rows, int position) {
        // The list is measured and laid out at 1080x1920 after scrolling, so a holder is bound for
        // the position. Without layout, findViewHolderForAdapterPosition finds none.
        rows.scrollToPosition(position);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void pickRow(RecyclerView rows, int position) {
        row(rows, position).performClick();
        settle();
    }

    /** Scrolls to the end so the list asks for the next page (after its 1 s delay). */
    private static void loadMore(RecyclerView rows) {
        // Lays out the last data row, then a long smooth scroll reaches the end. 1500 ms of idling
        // covers the list's 1 s delay.
        row(rows, count(rows) - 1);
        rows.smoothScrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private static void pickMonth(Activity list, int position) {
        click(list, R.id.month);
        // The month choices sit in a popup window, not a dialog.
        pickRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.status_gather), position);
    }

    private static void pickDate(Activity activity, int id) {
        // The date field opens its picker on touch down, and confirming at once picks today.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ArrayList<View> ok = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
    }

    private static void post(String route, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + route).openConnection();
        c.setDoOutput(true);
        // The stream is closed before getResponseCode, which completes the request.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Any status other than 200 fails the test.
        assertEquals(200, c.getResponseCode());
    }
}
