package com.cysator.open.personal;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cysator.open.AppTestBase;
import com.cysator.open.R;
import com.cysator.open.activity.WebViewActivity;
import com.cysator.open.activity.personal.PersonalCommissionActivity;
import com.cysator.open.activity.personal.PersonalInformActivity;
import com.cysator.open.activity.personal.PersonalRemarkDetailsWebViewActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends AppTestBase {

    /** Lets posted delays (the first refresh, load-more's second) run, then the replies arrive. */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lays out the rows, lets removed rows animate away and returns the list's texts (rows and footer). */
    private static List<String> shown(RecyclerView list) {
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
        ImageView view = (ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.custom_state);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void commissionsPageRefreshShowBadgesAndOpenTheirDetails() {
        loginBroker();
        final PersonalCommissionActivity screen = start(PersonalCommissionActivity.class);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.custom_gather);
        pass(200);
        List<String> texts = shown(list);
        assertTrue(texts.toString(), texts.contains("天河华府") && texts.contains("佣金：44325.00"));
        assertEquals(R.mipmap.commission_state1, badge(list));
        scrollToEnd(list);
        texts = shown(list);
        assertTrue(texts.toString(), texts.contains("没有更多数据了") && texts.lastIndexOf("天河华府") == texts.indexOf("天河华府"));
        server.settle(6);
        pull(screen.findViewById(R.id.rotate_header_list_view_frame));
        assertEquals(R.mipmap.commission_state2, badge(list));
        assertEquals(texts.indexOf("天河华府"), shown(list).lastIndexOf("天河华府"));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = started(screen, PersonalRemarkDetailsWebViewActivity.class);
        assertEquals(6, details.getIntExtra("id", 0));
        assertEquals("天河华府", details.getStringExtra("title"));
        assertTrue(details.getStringExtra("mUrl").endsWith("id=6&app=1"));
    }

    @Test
    public void noticesFallBackToTheCachedPageAndOpenInTheWebView() {
        loginBroker();
        PersonalInformActivity screen = start(PersonalInformActivity.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.inform_gather);
        pass(200);
        List<String> texts = shown(list);
        assertTrue(texts.toString(), texts.contains("佣金结算规则调整通知") && texts.contains("2024-12-28"));
        server.stop();
        try {
            pull(screen.findViewById(R.id.rotate_header_list_view_frame));
            assertEquals(texts, shown(list));
        } finally {
            server = ApiServer.start(18090);
        }
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent notice = started(screen, WebViewActivity.class);
        assertEquals("春节期间系统维护公告", notice.getStringExtra("title"));
        assertTrue(notice.getStringExtra("mUrl").endsWith("c=notice&a=detail&id=2"));
    }
}
