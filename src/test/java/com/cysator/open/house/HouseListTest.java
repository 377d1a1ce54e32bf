/*
 * Covers the on-sale and stopped house lists and the search screens. Helpers lay views out at a
 * fixed size, read every adapter position's row back as text, and advance the main looper's clock
 * so that delayed refreshes and load-more requests run. open and loaded bring a list up to its
 * first page; choose, scrollToEnd and pull then act on it, while search and history drive
 * SearchActivity. Most checks compare the whole ordered list of names, footer included, after each
 * step.
 */
package com.cysator.open.house;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysator.open.AppTestBase;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.house.HouseDetailsBtnWebViewActivity;
import com.cysator.open.activity.house.HouseListIndexActivity;
import com.cysator.open.activity.search.SearchActivity;
import com.cysator.open.activity.search.SearchOverActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** House lists and search. */
public class HouseListTest extends AppTestBase {

    /**
     * Footer while more pages may follow.
     */
    private static final String MORE = "上拉加载更多";
    /**
     * Footer once a page came back empty; load-more stays off until page one is loaded again.
     */
    private static final String NO_MORE = "没有更多数据了";

    static void idle(long millis) {
        // Robolectric advances the main looper's clock by millis and runs every message due by
        // then, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lays the view out on a 1080 x 1920 screen, so pages and rows exist. */
    static View layout(View view) {
        return layout(view, 1080, 1920);
    }

    static View layout(View view, int width, int height) {
        // Exact specs fix the size whatever the view's layout params ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row at position of the list with that id under root, after a layout pass. */
    static View row(View root, int list, int position) {
        // Only a position inside the laid-out area has a view holder; any other gives null and a
        // NullPointerException.
        return ((RecyclerView) layout(root).findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the view with id name (or the row itself: the footer) in each row. */
    private static List<String> rows(Activity activity, int list, int name) {
        List<String> names = new ArrayList<String>();
        // Counts adapter positions rather than children, so every row must fit in the 1920 px
        // layout for row to find it.
        for (int i = 0; i < ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount(); i++) {
            // Each call lays the whole window out again.
            View row = row(root(activity), list, i);
            // A row lacking the named view is the footer and must itself be a TextView.
            names.add(((TextView) (row.findViewById(name) == null ? row : row.findViewById(name))).getText().toString());
        }
        return names;
    }

    private static List<String> rows(Activity activity) {
        return rows(activity, R.id.demand_gather, R.id.house_name);
    }

    /** Opens the on-sale or stopped list from the home page, which saves the default city. */
    private static HouseListIndexActivity open(boolean isSell) {
        loginBroker();
        MainActivity main = start(MainActivity.class);
        // The started intent is passed on to start, so the list gets the extras the home page put
        // in.
        click(main, isSell ? R.id.houses_layout : R.id.no_sell_layout);
        return loaded(start(HouseListIndexActivity.class, started(main, HouseListIndexActivity.class)));
    }

    /** Lets the list's first refresh (150 ms after start) ask for its first page. */
    private static <T extends Activity> T loaded(T list) {
        // 200 ms of looper time covers the 150 ms delay with 50 ms to spare.
        idle(200);
        return list;
    }

    /** Opens a filter popup, once the options' reply is in, and taps one of its options. */
    private static void choose(Activity activity, int filter, int option, String text) {
        click(activity, filter);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView options = popup.getContentView().findViewById(R.id.status_gather);
        // The options arrive in a reply, so the popup may open with none.
        waitUntil(() -> options.getAdapter().getItemCount() > option);
        View row = row(popup.getContentView(), R.id.status_gather, option);
        assertEquals(text, ((TextView) row.findViewById(R.id.demand_option)).getText().toString());
        row.performClick();
        // Picking closes the popup, and the filter button then shows the option's text.
        assertFalse(popup.isShowing());
        assertEquals(text, text(activity, filter));
    }

    /** Scrolls the list to its end and lets load-more post its request. */
    private static void scrollToEnd(Activity activity) {
        ((RecyclerView) activity.findViewById(R.id.demand_gather)).smoothScrollBy(0, 2000);
        // 1200 ms of looper time passes after the scroll before anything is read.
        idle(1200);
    }

    /** Pulls the list down by 500 px and lets go. */
    private static void pull(Activity activity) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // y is 100 on DOWN and then 200 * i: 200 and 400 on the moves and 600 on UP, a 500 px
            // pull at x 300 in 50 ms steps.
            MotionEvent event = MotionEvent.obtain(t, t + i * 50, actions[i], 300, i == 0 ? 100 : 200 * i, 0);
            activity.findViewById(R.id.rotate_header_list_view_frame).dispatchTouchEvent(event);
        }
        // 700 ms of looper time follows the release.
        idle(700);
    }

    /** Types the word, taps 搜索 and returns the result page opened, or null. */
    private static Intent search(SearchActivity search, String word) {
        type(search, R.id.homepage_search, word);
        click(search, R.id.search_text);
        // Null when the tap started nothing, which is how a refused word shows.
        return shadowOf(search).getNextStartedActivity();
    }

    private static List<String> history(SearchActivity search) {
        // History rows sit in the list with id search, each word in a search_text view.
        return rows(search, R.id.search, R.id.search_text);
    }

    @Test
    public void onSaleAndStoppedListsShowTheirHousesAndOpenTheHouseAndSearch() {
        HouseListIndexActivity list = open(true);
        assertEquals("在售楼盘", text(list, R.id.common_bar_title));
        // Three on-sale houses come first, with more pages possible.
        assertSoon(Arrays.asList("天河华府", "番禺星河湾", "海珠滨江花园", MORE), () -> rows(list));
        row(root(list), R.id.demand_gather, 1).performClick();
        Intent house = started(list, HouseDetailsBtnWebViewActivity.class);
        // The tapped row's id and title go to the details screen, along with the list's isSell.
        assertEquals(2, house.getIntExtra("id", 0));
        assertEquals("番禺星河湾", house.getStringExtra("title"));
        assertTrue(house.getBooleanExtra("isSell", false));
        click(list, R.id.common_bar_right_txt);
        started(list, SearchActivity.class);

        HouseListIndexActivity stopped = open(false);
        assertEquals("停售楼盘", text(stopped, R.id.common_bar_title));
        // The stopped list shows one house.
        assertSoon(Arrays.asList("越秀公馆", MORE), () -> rows(stopped));
        row(root(stopped), R.id.demand_gather, 0).performClick();
        assertFalse(started(stopped, HouseDetailsBtnWebViewActivity.class).getBooleanExtra("isSell", true));
    }

    @Test
    public void moreStopsAtAnEmptyPageAndFiltersAndRefreshStartFromPageOne() {
        HouseListIndexActivity list = open(true);
        assertSoon(Arrays.asList("天河华府", "番禺星河湾", "海珠滨江花园", MORE), () -> rows(list));
        scrollToEnd(list);
        // The next page comes back empty, so the footer turns to 没有更多数据了 and the rows stay.
        assertSoon(Arrays.asList("天河华府", "番禺星河湾", "海珠滨江花园", NO_MORE), () -> rows(list));

        choose(list, R.id.select_second, 1, "住宅");
        // 住宅 drops one house.
        assertSoon(Arrays.asList("天河华府", "海珠滨江花园", MORE), () -> rows(list));
        choose(list, R.id.select_four, 1, "价格从低到高");
        // Price low to high reverses the two, and the type filter still applies.
        assertSoon(Arrays.asList("海珠滨江花园", "天河华府", MORE), () -> rows(list));
        choose(list, R.id.select_third, 3, "4-6万");
        // 4-6万 keeps one house.
        assertSoon(Arrays.asList("天河华府", MORE), () -> rows(list));
        choose(list, R.id.select_first, 4, "海珠区");
        // 海珠区 with 4-6万 matches nothing, so only the no-more footer is left.
        assertSoon(Arrays.asList(NO_MORE), () -> rows(list));
        choose(list, R.id.select_third, 1, "2万以下");
        // 2万以下 replaces the price choice while 海珠区 stays.
        assertSoon(Arrays.asList("海珠滨江花园", MORE), () -> rows(list));

        scrollToEnd(list);
        assertSoon(Arrays.asList("海珠滨江花园", NO_MORE), () -> rows(list));
        pull(list);
        // A pull reloads page one, which turns load-more on again.
        assertSoon(Arrays.asList("海珠滨江花园", MORE), () -> rows(list));
    }

    @Test
    public void searchOpensResultsForTheWordWithFiltersRefreshAndMore() {
        loginBroker();
        MainActivity main = start(MainActivity.class);
        click(main, R.id.search_text);
        SearchActivity search = start(SearchActivity.class, started(main, SearchActivity.class));
        Intent results = search(search, "广州市");
        assertEquals(SearchOverActivity.class.getName(), results.getComponent().getClassName());
        // The word reaches SearchOverActivity in the kw extra and becomes the first history row.
        assertEquals("广州市", results.getStringExtra("kw"));
        assertEquals(Arrays.asList("广州市"), history(search));

        SearchOverActivity over = loaded(start(SearchOverActivity.class, results));
        // The results hold on-sale and stopped houses alike: four rows plus the footer.
        List<String> all = Arrays.asList("天河华府", "番禺星河湾", "越秀公馆", "海珠滨江花园", MORE);
        assertSoon(all, () -> rows(over));
        // an empty next page leaves the list as it is: the request's wait dialog tells its reply is in
        replied(() -> scrollToEnd(over));
        // Unlike the house list, the footer here stays 上拉加载更多.
        assertEquals(all, rows(over));
        choose(over, R.id.select_first, 3, "番禺区");
        // The district filter narrows the results to one house.
        assertSoon(Arrays.asList("番禺星河湾", MORE), () -> rows(over));
        replied(() -> pull(over));
        // The refresh keeps the filter, so the single row remains.
        assertEquals(Arrays.asList("番禺星河湾", MORE), rows(over));
    }

    @Test
    public void historyKeepsNineNewestFirstWithoutRepeatsAndRowsSearchAgain() {
        loginBroker();
        SearchActivity search = start(SearchActivity.class);
        // An empty word starts nothing and shows the toast, and spaces only count as empty;
        // neither is saved.
        assertNull(search(search, ""));
        assertEquals("请输入搜索内容", toast());
        assertNull(search(search, "   "));
        assertEquals("请输入搜索内容", toast());
        assertEquals(Collections.emptyList(), history(search));

        assertEquals("天河华府", search(search, "天河华府").getStringExtra("kw"));
        // Spaces around a word are trimmed before it goes in kw.
        assertEquals("天河", search(search, " 天河 ").getStringExtra("kw"));
        search(search, "天河华府");
        // A repeated word is not moved: searching 天河华府 again leaves 天河 first.
        assertEquals(Arrays.asList("天河", "天河华府"), history(search));
        for (int i = 3; i <= 10; i++) {
            // 词3 to 词10 are eight words: 词3 to 词9 bring the history to nine, and 词10 is refused
            // with the toast.
            search(search, "词" + i);
        }
        assertEquals("最多保存9条历史", toast());
        List<String> nine = Arrays.asList("词9", "词8", "词7", "词6", "词5", "词4", "词3", "天河", "天河华府");
        // When the history is full, a new word is turned away rather than pushing out the oldest.
        assertEquals(nine, history(search));

        search = start(SearchActivity.class);
        // A fresh SearchActivity shows the same nine, so the history is stored.
        assertEquals(nine, history(search));
        // Row 8 is the oldest, 天河华府, and tapping it searches that word again.
        row(root(search), R.id.search, 8).performClick();
        assertEquals("天河华府", started(search, SearchOverActivity.class).getStringExtra("kw"));
        click(search, R.id.cancel);
        // Clearing empties both the shown and the stored history.
        assertEquals("清除搜索历史记录成功", toast());
        assertEquals(Collections.emptyList(), history(search));
        assertEquals(Collections.emptyList(), history(start(SearchActivity.class)));
        search(search, "天河,华府");
        // After a search for a word holding a comma, a fresh screen still shows no history.
        assertEquals(Collections.emptyList(), history(start(SearchActivity.class)));
    }
}
