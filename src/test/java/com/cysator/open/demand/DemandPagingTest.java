/*
 * Checks paging of the demand list end to end. report posts extra customers to the API server over
 * plain HTTP before the tab opens. drag and more then send touch streams to the list's refresh
 * frame, and sizeFirstAnd reads the row count plus two rows for one comparison. The single test
 * depends on its order: after eight reports the first page shows ten rows and the second the one
 * left, and every later filter, pause and pull starts from that state.
 */
package com.cysator.open.demand;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.cysator.open.AppTestBase;
import com.cysator.open.MainActivity;
import com.cysator.open.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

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
        // A form body is written, so HttpURLConnection sends a POST once output is enabled.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "Book/addBook").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // i keeps each name and phone distinct, so reports 0 to 8 make nine different
            // customers.
            out.write(("userId=2&villageId=1&name=新客" + i + "&tel=1370000000" + i + "&appointment=2030-01-01")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes Scanner return the whole reply as one token, which must
            // contain "ok".
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("\"ok\""));
        }
    }

    /** A finger drag from y0 to y1 in the refresh frame, held still at the end before lifting. */
    private static void drag(View frame, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        // For y0 1000 and y1 500 the points are 1000, 875, 750, 500 and 500: moves at 50 ms steps,
        // then one more at the same spot 850 ms later, the hold before lifting at t + 1010.
        float[] ys = {y0, y0 + (y1 - y0) / 4, y0 + (y1 - y0) / 2, y1, y1};
        long[] ts = {t, t + 50, t + 100, t + 150, t + 1000};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Every event shares downTime t and x 500; only the action, the time and y change.
            frame.dispatchTouchEvent(MotionEvent.obtain(t, ts[i], action, 500, ys[i], 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, 500, y1, 0));
        settle();
    }

    /** The number of rows, the first row and the row at index. */
    private static List<Object> sizeFirstAnd(MainActivity main, int index) {
        List<String> rows = DemandListTest.demands(main);
        // Throws IndexOutOfBoundsException while fewer than index + 1 rows are shown.
        return Arrays.asList(rows.size(), rows.get(0), rows.get(index));
    }

    /** Drags up at the list's end and lets load-more post its request (1 s later). */
    private static void more(View frame) {
        drag(frame, 1000, 500);
        // A second of main looper time runs the delayed load-more post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void loadMoreAppendsPagesUntilAnEmptyOneAndPullRefreshesFromPageOne() throws Exception {
        // Eight reports on top of the three stored customers give eleven, one more than the first
        // page shows.
        for (int i = 0; i < 8; i++) {
            report(i);
        }
        ActivityController<MainActivity> tabs = DemandListTest.demandTabs();
        MainActivity main = tabs.get();
        View frame = main.findViewById(R.id.rotate_header_list_view_frame);
        // Newest first: the last report heads the list and index 9 holds the second of the three
        // stored customers.
        assertSoon(Arrays.asList(10, "客户：新客7", "客户：吴女士"), () -> sizeFirstAnd(main, 9));

        drag(frame, 1000, 500);
        // Right after the drag the footer at index 10 already reads 正在加载..., before the delayed
        // request goes.
        assertEquals("正在加载...", DemandListTest.demands(main).get(10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Page two appends the one remaining customer and the footer returns to 上拉加载更多.
        assertSoon(Arrays.asList("客户：郑先生", "上拉加载更多"), () -> DemandListTest.demands(main).subList(10, 12));

        // page 3 is empty: the footer goes and later drags ask for nothing
        more(frame);
        assertSoon(11, () -> DemandListTest.demands(main).size());
        more(frame);
        settle();
        // With the footer gone a second drag must add no row.
        assertEquals(11, DemandListTest.demands(main).size());

        // a filter reloads page 1 with load-more on again
        DemandListTest.choose(main, R.id.select_third, 1);
        // 最早发布 puts the oldest customer first; ten customers plus footer make 11 rows.
        assertSoon(Arrays.asList(11, "客户：郑先生", "上拉加载更多"), () -> sizeFirstAnd(main, 10));
        more(frame);
        // Page two of that order adds one row, moving the footer to index 11.
        assertSoon(Arrays.asList(12, "客户：郑先生", "上拉加载更多"), () -> sizeFirstAnd(main, 11));
        // back on the tab the old rows go at once, before page 1 comes in again
        tabs.pause().resume();
        RecyclerView list = main.findViewById(R.id.demand_gather);
        // Straight after resume the shown rows must equal the adapter's count, so no row outlives
        // the cleared data.
        assertEquals(list.getAdapter().getItemCount(), DemandListTest.demands(main).size());
        assertSoon(Arrays.asList(11, "客户：郑先生", "上拉加载更多"), () -> sizeFirstAnd(main, 10));
        DemandListTest.choose(main, R.id.select_third, 0);
        // Position 0 brings back newest first, with the last report on top.
        assertSoon(Arrays.asList(11, "客户：新客7", "上拉加载更多"), () -> sizeFirstAnd(main, 10));

        report(8);
        // Dragging down from y 100 to 600 pulls to refresh, and the ninth report then tops page
        // one.
        drag(frame, 100, 600);
        assertSoon(Arrays.asList(11, "客户：新客8", "上拉加载更多"), () -> sizeFirstAnd(main, 10));
    }
}
