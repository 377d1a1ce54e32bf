/*
 * Exercises the list screens under Robolectric against the local ApiServer: commissions, notices,
 * boss and store deal records, and the project picker. These lists send their requests from posted
 * delays, so tests idle the main looper with pass(). Then shown() lays out the RecyclerView to
 * bind rows before their texts are read. Pull-to-refresh, load-more and date pickers are driven
 * with synthesized touch events and scrolls. assertSoon and waitUntil poll until the reply's
 * effect appears. One test stops the server and must restart it on the same port.
 */
package com.cysator.open.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cysator.open.AppTestBase;
import com.cysator.open.R;
import com.cysator.open.activity.WebViewActivity;
import com.cysator.open.activity.personal.PersonalCommissionActivity;
import com.cysator.open.activity.personal.PersonalInformActivity;
import com.cysator.open.activity.personal.PersonalRemarkDetailsWebViewActivity;
import com.cysator.open.activity.personal.project.DealRecordBossActivity;
import com.cysator.open.activity.personal.project.DealRecordStoreActivity;
import com.cysator.open.activity.personal.project.ProjectActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends AppTestBase {

    /** Lets posted delays (the first refresh, load-more's second) run, which send the requests. */
    private static void pass(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every runnable posted
        // within millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lays out the rows, lets removed rows animate away and returns the list's texts (rows and footer). */
    private static List<String> shown(RecyclerView list) {
        // Two rounds are run. The first binds the rows and starts any removal animation; after a
        // second of idling, the second lays out again without the removed rows.
        for (int i = 0; i < 2; i++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return texts(list);
    }

    /** A finger pulling the list down from its top. */
    private static void pull(View frame) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y=100, moves to 300 and then 900, and lifts at 900, one event
        // every 10 ms. That is an 800 px pull, and pass(600) lets the refresh it triggers run.
        float[] ys = {100, 300, 900, 900};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 500, ys[i], 0));
        }
        pass(600);
    }

    /** Scrolls the list to its end, which asks for the next page. */
    private static void scrollToEnd(RecyclerView list) {
        list.smoothScrollBy(0, 400);
        pass(1200);
    }

    private static int badge(RecyclerView list) {
        shown(list);
        ImageView view = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.custom_state);
        // getCreatedFromResId gives the resource the drawable was loaded from, so callers compare
        // it with mipmap ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void commissionsPageRefreshShowBadgesAndOpenTheirDetails() {
        loginBroker();
        PersonalCommissionActivity screen = start(PersonalCommissionActivity.class);
        RecyclerView list = screen.findViewById(R.id.custom_gather);
        // 200 ms lets the first refresh's posted delay run.
        pass(200);
        waitUntil(() -> shown(list).contains("天河华府"));
        List<String> texts = shown(list);
        assertTrue(texts.toString(), texts.contains("天河华府") && texts.contains("佣金：44325.00"));
        assertEquals(R.mipmap.commission_state1, badge(list));
        scrollToEnd(list);
        waitUntil(() -> shown(list).contains("没有更多数据了"));
        texts = shown(list);
        // After load-more the list ends with the footer, and the project appears only once, so the
        // next page added no duplicate row.
        assertTrue(texts.toString(), texts.contains("没有更多数据了") && texts.lastIndexOf("天河华府") == texts.indexOf("天河华府"));
        // Settling order 6 on the server changes its state, so the refresh below must swap the
        // badge to the second state.
        server.settle(6);
        pull(screen.findViewById(R.id.rotate_header_list_view_frame));
        assertSoon(R.mipmap.commission_state2, () -> badge(list));
        // After the refresh the project still appears once, so rows are replaced, not appended.
        assertEquals(texts.indexOf("天河华府"), shown(list).lastIndexOf("天河华府"));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = started(screen, PersonalRemarkDetailsWebViewActivity.class);
        // Row 0 opens its details with id 6 and the project name as title.
        assertEquals("6 天河华府", details.getIntExtra("id", 0) + " " + details.getStringExtra("title"));
        assertTrue(details.getStringExtra("mUrl").endsWith("id=6&app=1"));
    }

    @Test
    public void noticesFallBackToTheCachedPageAndOpenInTheWebView() {
        loginBroker();
        PersonalInformActivity screen = start(PersonalInformActivity.class);
        RecyclerView list = screen.findViewById(R.id.inform_gather);
        pass(200);
        waitUntil(() -> shown(list).contains("佣金结算规则调整通知"));
        List<String> texts = shown(list);
        assertTrue(texts.toString(), texts.contains("佣金结算规则调整通知") && texts.contains("2024-12-28"));
        // With the server stopped, the refresh fails, and the list must keep showing the same
        // texts. finally restarts the server on the same port for the rest of this test and for
        // later tests.
        server.stop();
        try {
            pull(screen.findViewById(R.id.rotate_header_list_view_frame));
            assertSoon(texts, () -> shown(list));
        } finally {
            server = ApiServer.start(18090);
        }
        // Row 1 is the second notice.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent notice = started(screen, WebViewActivity.class);
        assertEquals("春节期间系统维护公告", notice.getStringExtra("title"));
        assertTrue(notice.getStringExtra("mUrl").endsWith("c=notice&a=detail&id=2"));
    }

    private static String totals(Activity screen) {
        return ((TextView) screen.findViewById(R.id.predict)).getText() + " / "
                + ((TextView) screen.findViewById(R.id.settle_accounts)).getText();
    }

    @Test
    public void bossRecordsFilterByProjectAndMonthAndOpenAStore() {
        login("13800000001", "boss123");
        DealRecordBossActivity screen = start(DealRecordBossActivity.class);
        RecyclerView list = screen.findViewById(R.id.custom_gather);
        pass(200);
        // totals() shows predicted / settled fees; these are the unfiltered figures.
        assertSoon("131812.50 / 29137.50", () -> totals(screen));
        List<String> texts = shown(list);
        assertTrue(texts.toString(), texts.contains("安居地产 - 天河店") && texts.contains("项目名称：全部项目"));
        click(screen, R.id.project);
        Intent pick = started(screen, ProjectActivity.class);
        assertEquals("全部项目", pick.getStringExtra("name"));
        // Returns the picker's result straight to the screen as if project 4 had been chosen; the
        // request code is 0.
        shadowOf(screen).receiveResult(pick, 0, new Intent().putExtra("name", "海珠滨江花园").putExtra("id", 4));
        assertEquals("海珠滨江花园", ((TextView) screen.findViewById(R.id.project)).getText().toString());
        // Filtering by project lowers the predicted total while the settled total stays the same.
        assertSoon("53167.50 / 29137.50", () -> totals(screen));
        texts = shown(list);
        assertEquals(2, Collections.frequency(texts, "项目名称：海珠滨江花园"));
        click(screen, R.id.month);
        RecyclerView months = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.status_gather);
        // The month popup lists exactly two options, and the first one is picked.
        assertEquals("[本月, 上月]", shown(months).toString());
        months.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The month filter is in effect once the settled total drops to 0.00.
        waitUntil(() -> totals(screen).endsWith(" / 0.00"));
        texts = shown(list);
        // 天河店's only fees on this project come from an order settled 60 days ago
        assertEquals(texts.toString(), 2, Collections.frequency(texts, "项目名称：海珠滨江花园"));
        // The store's predicted-fee text sits three entries after its name in the list's texts, so
        // the check depends on the row's text order.
        assertEquals("预计佣金：￥0.00", texts.get(texts.indexOf("安居地产 - 天河店") + 3));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent store = started(screen, DealRecordStoreActivity.class);
        // Row 1 opens the records of store 12.
        assertEquals(12, store.getIntExtra("storeId", 0));
    }

    /**
     * Walks the view tree depth-first and adds every NumberPicker to into, in layout order.
     */
    private static List<NumberPicker> wheels(View root, List<NumberPicker> into) {
        if (root instanceof NumberPicker) {
            into.add((NumberPicker) root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            wheels(((ViewGroup) root).getChildAt(i), into);
        }
        return into;
    }

    private static List<NumberPicker> touchForPicker(View view) {
        long t = SystemClock.uptimeMillis();
        // A touch-down at (1,1) opens the field's date dialog; its wheels are then collected from
        // the dialog window.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        return wheels(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<NumberPicker>());
    }

    @Test
    public void dateRangeFiltersAndThePickerReopensAtTheChosenDate() {
        login("13800000001", "boss123");
        DealRecordBossActivity screen = start(DealRecordBossActivity.class);
        pass(200);
        // the first page's reply is in, so it cannot come after the filtered one
        waitUntil(() -> !totals(screen).equals(" / "));
        List<NumberPicker> date = touchForPicker(screen.findViewById(R.id.date_max));
        // The wheels are set to indexes, not values. Indexes 0, 2 and 8 are expected to display as
        // 2010/03/09: the first year option, the third month and the ninth day.
        date.get(0).setValue(0);
        date.get(1).setValue(2);
        date.get(2).setValue(8);
        ArrayList<View> ok = new ArrayList<View>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        assertEquals("2010/03/09", ((TextView) screen.findViewById(R.id.date_max)).getText().toString());
        // A maximum date before all records leaves both totals at zero.
        assertSoon("0.00 / 0.00", () -> totals(screen));
        String reopened = "";
        for (NumberPicker wheel : touchForPicker(screen.findViewById(R.id.date_max))) {
            // Joins each wheel's displayed text at its current index, so a picker reopened at the
            // chosen date reads 2010年03月09日.
            reopened += wheel.getDisplayedValues()[wheel.getValue()];
        }
        assertEquals("2010年03月09日", reopened);
    }

    @Test
    public void storeRecordsListTheStoresOrdersWithStatusColours() {
        login("13800000001", "boss123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealRecordStoreActivity.class).putExtra("storeId", 12);
        DealRecordStoreActivity screen = start(DealRecordStoreActivity.class, intent);
        pass(200);
        RecyclerView list = screen.findViewById(R.id.custom_gather);
        assertSoon("68355.00 / 0.00", () -> totals(screen));
        List<String> texts = shown(list);
        assertTrue(texts.toString(), texts.contains("客户信息：冯女士 / 13600000006 / 5栋1单元2302"));
        // All five rows show the same broker name.
        assertEquals(5, Collections.frequency(texts, "张伟"));
        int blue = ContextCompat.getColor(screen, R.color.blue), green = ContextCompat.getColor(screen, R.color.green);
        // Only the fourth row's status is expected in green; the others are blue.
        int[] colours = {blue, blue, blue, green, blue};
        for (int i = 0; i < colours.length; i++) {
            TextView status = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.status);
            assertEquals(status.getText().toString(), colours[i], status.getCurrentTextColor());
        }
    }

    @Test
    public void projectPickerMarksTheCurrentOneSearchesAndReturnsThePick() {
        // The name extra tells the picker which project is current.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class).putExtra("name", "海珠滨江花园");
        ProjectActivity screen = start(ProjectActivity.class, intent);
        RecyclerView list = screen.findViewById(R.id.recycle_view);
        assertSoon("[全部项目, 天河华府, 番禺星河湾, 越秀公馆, 海珠滨江花园, 深圳湾壹号, 浦东滨江苑]", () -> shown(list).toString());
        for (int i = 0; i < 7; i++) {
            View sure = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.sure);
            // Only row 4, the project named in the extra, shows its check mark.
            assertEquals(i == 4, sure.getVisibility() == View.VISIBLE);
        }
        EditText search = screen.findViewById(R.id.edit);
        search.requestFocus();
        // Setting the shadow's current focus makes the screen treat the search field as focused.
        shadowOf(screen).setCurrentFocus(search);
        search.setText("无此项目");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no match leaves the list empty, with not even the all-projects row.
        assertSoon("[]", () -> shown(list).toString());
        search.setText("滨江");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // When there are matches, the all-projects row stays first.
        assertSoon("[全部项目, 海珠滨江花园, 浦东滨江苑]", () -> shown(list).toString());
        // Row 2 is the second match, which returns project id 6 and finishes the screen.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("浦东滨江苑 6", result.getStringExtra("name") + " " + result.getIntExtra("id", 0));
    }
}
