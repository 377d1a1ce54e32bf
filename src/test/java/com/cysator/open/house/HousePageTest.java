/*
 * Robolectric tests for a house's detail page, which is reached by logging in as a broker and
 * tapping the first house on the home list. They cover the page's web view, share, call and back
 * handling, the two report flows from its report dialog, and the plain web page's title. The
 * helpers feed each other: housePage returns the page, reportDialog reopens the dialog until it
 * lists brokers, and fillAndSend takes a report form through its prompts before sending it. Server
 * replies arrive later than the taps that ask for them, so each step that depends on a reply is
 * polled with waitUntil.
 */
package com.cysator.open.house;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cysator.open.AppTestBase;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.WebViewActivity;
import com.cysator.open.activity.house.CustomNoReportActivity;
import com.cysator.open.activity.house.CustomReportActivity;
import com.cysator.open.activity.house.HouseDetailsBtnWebViewActivity;
import com.cysator.open.activity.personal.PersonalRemarkIndexActivity;
import com.cysator.open.entity.LiveUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static com.cysator.open.house.HouseListTest.layout;
import static com.cysator.open.house.HouseListTest.root;
import static com.cysator.open.house.HouseListTest.row;
import static com.cysator.open.house.HouseListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HousePageTest extends AppTestBase {

    /**
     * Path of the first house's detail page under the server base. The page must load exactly base
     * plus this, and the same URL ends the share text and is pushed as a history entry.
     */
    private static final String HOUSE_URL = "index.php?m=Home&c=floor&a=detail&id=1";

    /** Logs in and opens the first house of the home page, once its houses are in. */
    private static HouseDetailsBtnWebViewActivity housePage() {
        loginBroker();
        MainActivity main = start(MainActivity.class);
        // The home list fills from a reply, so clicking row 0 before then would find no row.
        waitUntil(() -> ((RecyclerView) main.findViewById(R.id.homepage_gather)).getAdapter().getItemCount() > 0);
        row(root(main), R.id.homepage_gather, 0).performClick();
        // started returns the intent the click fired, so the page is built with exactly the extras
        // the home list passed.
        return start(HouseDetailsBtnWebViewActivity.class, started(main, HouseDetailsBtnWebViewActivity.class));
    }

    /**
     * Opens the report dialog once it lists the house's brokers: they come in a reply, and a
     * dialog opened before lists none.
     */
    private static Dialog reportDialog(Activity page) {
        // Every try taps commit again because a dialog opened before the brokers arrived stays
        // empty. An empty dialog is dismissed so that the next try's getLatestDialog sees the new
        // one.
        waitUntil(() -> {
            click(page, R.id.sure_commit);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (((RecyclerView) dialog.findViewById(R.id.broker_gather)).getAdapter().getItemCount() > 0) {
                return true;
            }
            dialog.dismiss();
            return false;
        });
        // The dialog is read again here, not kept from the lambda: the last one opened by the loop
        // is the one that lists brokers.
        return ShadowDialog.getLatestDialog();
    }

    private static View broker(Dialog dialog, int position) {
        // Broker rows live in the dialog's window, not the activity's, so the search starts from
        // the dialog's decor view.
        return row(dialog.getWindow().getDecorView(), R.id.broker_gather, position);
    }

    /** Sends the form empty, then with each field filled in turn, checking each toast. */
    private static void fillAndSend(Activity report, String name, String phone) {
        // Each send with a field still empty must give that field's prompt, in the order name,
        // phone, meeting time, so each field is filled only after its prompt is checked.
        click(report, R.id.sure_commit);
        assertEquals("请输入客户姓名", toast());
        type(report, R.id.custom_name, name);
        click(report, R.id.sure_commit);
        assertEquals("请输入客户手机号码", toast());
        type(report, R.id.custom_phone, phone);
        click(report, R.id.sure_commit);
        assertEquals("请选择预约时间", toast());
        // The time field opens its picker on a touch, not a click, so a raw ACTION_DOWN at (5,5)
        // is dispatched with down and event times equal.
        long t = SystemClock.uptimeMillis();
        report.findViewById(R.id.custom_meet_time).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker's confirm button is found by its label among the touchable views. Confirming
        // without turning any wheel keeps today's date.
        for (View v : layout(picker.getWindow().getDecorView()).getTouchables()) {
            if (v instanceof TextView && "确定".equals(((TextView) v).getText().toString())) {
                v.performClick();
            }
        }
        // The field must then show today in year-month-day form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(report, R.id.custom_meet_time));
        // This last tap sends the full form, and the caller checks the toast that follows.
        click(report, R.id.sure_commit);
    }

    @Test
    public void housePageLoadsThePageSharesAndWalksBackThenCloses() {
        HouseDetailsBtnWebViewActivity page = housePage();
        WebView web = page.findViewById(R.id.mWebView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(server.baseUrl() + HOUSE_URL, shadow.getLastLoadedUrl());
        assertEquals("天河华府", text(page, R.id.common_bar_title));

        // the share details come in a reply; a tap before it asks again
        waitUntil(() -> {
            // peek leaves the started intent queued, so getNextStartedActivity below can still
            // read it.
            click(page, R.id.common_bar_right_txt);
            return shadowOf(page).peekNextStartedActivity() != null;
        });
        // The started activity is a chooser that carries the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("天河华府", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text is the house's description, a newline, then the page URL.
        assertEquals("天河CBD核心地段，地铁3号线直达，精装交付。\n" + server.baseUrl() + HOUSE_URL, send.getStringExtra(Intent.EXTRA_TEXT));

        // A tel: link is taken over (true), and a dialer intent with the same data is started
        // while the web view stays on the house page.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:13900000004"));
        assertEquals("tel:13900000004", shadowOf(page).getNextStartedActivity().getDataString());
        assertEquals(server.baseUrl() + HOUSE_URL, shadow.getLastLoadedUrl());

        String other = server.baseUrl() + "index.php?m=Home&c=floor&a=detail&id=2";
        // Other links are also taken over, but they load in the same web view.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, other));
        assertEquals(other, shadow.getLastLoadedUrl());
        // Two entries are pushed so the web view can go back. The back key then calls goBack once
        // instead of closing the page.
        shadow.pushEntryToHistory(server.baseUrl() + HOUSE_URL);
        shadow.pushEntryToHistory(other);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        // The bar's back button closes the page even when history remains.
        click(page, R.id.common_bar_back);
        assertTrue(page.isFinishing());
    }

    @Test
    public void reportWithTheChosenBrokerCreatesAnOrderShownInReportedClients() {
        HouseDetailsBtnWebViewActivity page = housePage();
        Dialog dialog = reportDialog(page);
        assertTrue(texts(broker(dialog, 0)).contains("陈静"));
        assertTrue(texts(broker(dialog, 1)).contains("刘洋"));
        // Confirming before a broker is chosen gives a prompt and keeps the dialog open.
        dialog.findViewById(R.id.btn_house_info).performClick();
        assertEquals("请选择经纪人", toast());
        assertTrue(dialog.isShowing());
        // Tapping a broker shows the check mark on that row only.
        broker(dialog, 1).findViewById(R.id.live_user_layout).performClick();
        assertTrue(broker(dialog, 1).findViewById(R.id.sure).isShown());
        assertFalse(broker(dialog, 0).findViewById(R.id.sure).isShown());
        dialog.findViewById(R.id.btn_house_info).performClick();
        assertFalse(dialog.isShowing());
        // The chosen broker reaches the report form as the serializable "liveUser" extra.
        Intent intent = started(page, CustomReportActivity.class);
        assertEquals("刘洋", ((LiveUser) intent.getSerializableExtra("liveUser")).getName());

        CustomReportActivity report = start(CustomReportActivity.class, intent);
        assertEquals("刘洋", text(report, R.id.live_user_name));
        click(report, R.id.house_call_phone);
        // The call button dials the chosen broker's phone.
        assertEquals("tel:13900000005", shadowOf(report).getNextStartedActivity().getDataString());
        fillAndSend(report, "周先生", "13712345678");
        assertEquals("报备成功，已指派驻场经纪人", toast());
        assertTrue(report.isFinishing());

        PersonalRemarkIndexActivity clients = start(PersonalRemarkIndexActivity.class);
        // Gives the client list time to send its first request before polling starts.
        HouseListTest.idle(200);
        waitUntil(() -> ((RecyclerView) clients.findViewById(R.id.custom_gather)).getAdapter().getItemCount() > 1);
        List<String> first = texts(row(root(clients), R.id.custom_gather, 0));
        // The new report is listed first. The failure message prints the row's texts.
        assertTrue(first.toString(), first.contains("客户：周先生") && first.contains("天河华府"));
    }

    @Test
    public void reportWithoutBrokerGoesToThePoolAndARepeatIsRefused() {
        HouseDetailsBtnWebViewActivity page = housePage();
        // The dialog's other button skips the broker choice and opens the form for reports without
        // a broker.
        reportDialog(page).findViewById(R.id.btn_house_danger).performClick();
        Intent intent = started(page, CustomNoReportActivity.class);
        CustomNoReportActivity report = start(CustomNoReportActivity.class, intent);
        fillAndSend(report, "吴女士", "13712340000");
        assertEquals("报备成功，已进入抢单池", toast());
        assertTrue(report.isFinishing());

        // The same intent with the same client and phone is refused by the server, and the form
        // stays open.
        report = start(CustomNoReportActivity.class, intent);
        fillAndSend(report, "吴女士", "13712340000");
        assertEquals("该客户已在此楼盘报备，请勿重复报备", toast());
        assertFalse(report.isFinishing());
    }

    @Test
    public void webViewShowsTheUrlWithTheTitleGivenOrThePagesOwn() {
        loginBroker();
        String url = server.baseUrl() + "index.php?m=Home&c=ad&a=detail&id=1";
        // WebViewActivity reads its URL from "mUrl" and an optional "title" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("mUrl", url);
        // When a title extra is given, it is shown unchanged.
        assertEquals("新春特惠", pageTitle(start(WebViewActivity.class, new Intent(intent).putExtra("title", "新春特惠")), url));
        WebViewActivity untitled = start(WebViewActivity.class, intent);
        String shown = pageTitle(untitled, url);
        // the page's own title, cut to 6 (Robolectric's WebView gives its url as the title)
        assertEquals(((WebView) untitled.findViewById(R.id.mWebView)).getTitle().substring(0, 5) + "...", shown);
    }

    /** Checks the url loaded, follows a link to it so the page finishes loading, returns the title shown. */
    private static String pageTitle(WebViewActivity activity, String url) {
        WebView web = activity.findViewById(R.id.mWebView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Fires the page-finished callbacks so the activity can read the page title.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        // Runs queued main-thread work so the title is set before it is read.
        settle();
        return text(activity, R.id.common_bar_title);
    }
}
