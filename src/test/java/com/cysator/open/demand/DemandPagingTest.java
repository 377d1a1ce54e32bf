package com.cysator.open.demand;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cysator.open.AppTestBase;
import com.cysator.open.MainActivity;
import com.cysator.open.R;

import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DemandPagingTest extends AppTestBase {

    /** Another agent reports a customer into the pool (Book/addBook on the stand-in). */
    private static void report(int i) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "Book/addBook").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("userId=2&villageId=1&name=新客" + i + "&tel=1370000000" + i + "&appointment=2030-01-01")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("\"ok\""));
        }
    }

    /** A finger drag from y0 to y1 in the refresh frame, held still at the end before lifting. */
    private static void drag(View frame, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        float[] ys = {y0, y0 + (y1 - y0) / 4, y0 + (y1 - y0) / 2, y1, y1};
        long[] ts = {t, t + 50, t + 100, t + 150, t + 1000};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            frame.dispatchTouchEvent(MotionEvent.obtain(t, ts[i], action, 500, ys[i], 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, 500, y1, 0));
        settle();
    }

    private static List<String> demands(MainActivity main) {
        return DemandListTest.rows(main.getWindow().getDecorView(), R.id.demand_gather);
    }

    private static void more(View frame) {
        drag(frame, 1000, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    @Test
    public void loadMoreAppendsPagesUntilAnEmptyOneAndPullRefreshesFromPageOne() throws Exception {
        for (int i = 0; i < 8; i++) {
            report(i);
        }
        MainActivity main = DemandListTest.demandTab();
        View frame = main.findViewById(R.id.rotate_header_list_view_frame);
        List<String> rows = demands(main);
        assertEquals(Arrays.asList(10, "客户：新客7", "客户：吴女士"), Arrays.asList(rows.size(), rows.get(0), rows.get(9)));

        drag(frame, 1000, 500);
        assertEquals("正在加载...", demands(main).get(10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals(Arrays.asList("客户：郑先生", "上拉加载更多"), demands(main).subList(10, 12));

        // page 3 is empty: the footer goes and later drags ask for nothing
        more(frame);
        assertEquals(11, demands(main).size());
        more(frame);
        assertEquals(11, demands(main).size());

        report(8);
        drag(frame, 100, 600);
        rows = demands(main);
        assertEquals(Arrays.asList(11, "客户：新客8", "上拉加载更多"), Arrays.asList(rows.size(), rows.get(0), rows.get(10)));
    }
}
