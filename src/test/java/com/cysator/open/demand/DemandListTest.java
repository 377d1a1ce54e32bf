/*
 * Drives the demand tab of MainActivity under Robolectric and reads its list back as plain text,
 * one string per row. demandTabs logs in, builds the activity and waits for the first page. rows
 * and demands lay the list out and turn each row into its customer line or the footer's text.
 * choose opens a filter popup, waits for its options and taps one. Each test then compares the
 * whole ordered row list, footer included, after every step, so an expectation fails on a missing,
 * extra or reordered row.
 */
package com.cysator.open.demand;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysator.open.AppTestBase;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.demand.DemandDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DemandListTest extends AppTestBase {

    /**
     * Footer text shown while more pages may follow; it turns up as the last row once a filter has
     * reloaded the list.
     */
    private static final String MORE = "上拉加载更多";

    /**
     * Logs in, opens the home tab (it saves the default city 广州), then taps the demand tab and
     * waits for its first page, so that it cannot come after a later one.
     */
    static MainActivity demandTab() {
        return demandTabs().get();
    }

    /** As demandTab, with the controller that pauses and resumes the tabs. */
    static ActivityController<MainActivity> demandTabs() {
        loginBroker();
        ActivityController<MainActivity> tabs = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = tabs.get();
        click(main, R.id.main_tab_demand);
        // Only a page of customers gives a row starting with 客户：, so the footer alone does not end
        // the wait.
        waitUntil(() -> demands(main).stream().anyMatch(row -> row.startsWith("客户：")));
        return tabs;
    }

    /** Lays the view out tall enough to show every row. */
    static View laidOut(View view) {
        // Exact 1080 x 6000 specs make the RecyclerView create a child for every row, footer
        // included, so its child count matches the rows shown; a shorter height could leave rows
        // at the end without a view.
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 6000);
        return view;
    }

    /** The rows of a demand-style list: each row's customer line, or the footer's text. */
    static List<String> rows(View root, int listId) {
        // Laying out the refresh frame sizes the list inside it before its children are read.
        laidOut(root.findViewById(R.id.rotate_header_list_view_frame));
        ViewGroup list = root.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView custom = row.findViewById(R.id.house_custom);
            // A row without house_custom is taken to be the footer and must itself be a TextView,
            // else the cast throws ClassCastException.
            rows.add((custom != null ? custom : (TextView) row).getText().toString());
        }
        return rows;
    }

    static List<String> demands(MainActivity main) {
        // Reads from the whole window, so the list is found wherever the tab placed it.
        return rows(main.getWindow().getDecorView(), R.id.demand_gather);
    }

    /** Opens the filter popup of the button and picks the option at pos; returns the options. */
    static List<String> choose(MainActivity main, int button, int pos) {
        click(main, button);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView options = popup.getContentView().findViewById(R.id.status_gather);
        // the options come in a reply
        waitUntil(() -> options.getAdapter().getItemCount() > pos);
        // The layout pass runs only after the options arrived, so the popup's list then has a
        // child for each option to read and click.
        laidOut(popup.getContentView());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            texts.addAll(texts(options.getChildAt(i)));
        }
        // The texts were read before the tap, so they list the options as offered; the tap must
        // also dismiss the popup.
        options.getChildAt(pos).performClick();
        assertEquals(false, popup.isShowing());
        return texts;
    }

    @Test
    public void demandTabListsThePoolWithStatusBadgesAndOpensDetails() {
        MainActivity main = demandTab();
        // Three customers are expected in this order on the first load, with no footer row.
        assertSoon(Arrays.asList("客户：周先生", "客户：吴女士", "客户：郑先生"), () -> demands(main));
        ViewGroup list = main.findViewById(R.id.demand_gather);
        // badge gives the resource the status image was made from, so rows 0 and 2 must carry
        // different badges.
        assertEquals(R.mipmap.demand_status_one, badge(list.getChildAt(0)));
        assertEquals(R.mipmap.demand_status_two, badge(list.getChildAt(2)));
        assertEquals("手机：13600000002", ((TextView) list.getChildAt(1).findViewById(R.id.house_phone)).getText().toString());

        list.getChildAt(1).performClick();
        // The id extra defaults to 0, so a details intent without it fails too.
        Intent details = started(main, DemandDetailsActivity.class);
        assertEquals(2, details.getIntExtra("id", 0));
    }

    static int badge(View row) {
        // Robolectric's shadow records which resource id the drawable came from; a row lacking
        // custom_state ends in NullPointerException.
        return shadowOf(((ImageView) row.findViewById(R.id.custom_state)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachFilterReloadsFromPageOneKeepingTheOthers() {
        MainActivity main = demandTab();
        // each filter reloads page 1 and turns load-more on, as a refresh does
        assertEquals(Arrays.asList("不限", "待抢单", "已抢单"), choose(main, R.id.select_second, 1));
        assertEquals("待抢单", ((TextView) main.findViewById(R.id.select_second)).getText().toString());
        // 待抢单 keeps two of the three customers, now followed by the load-more footer.
        assertSoon(Arrays.asList("客户：周先生", "客户：吴女士", MORE), () -> demands(main));

        assertEquals(Arrays.asList("不限", "今天", "三天内", "一周内", "一个月内"), choose(main, R.id.select_first, 1));
        // 今天 on the first filter leaves one customer while 待抢单 still applies.
        assertSoon(Arrays.asList("客户：周先生", MORE), () -> demands(main));

        choose(main, R.id.select_first, 2);
        // 三天内 widens the range back to two rows, with 待抢单 still set.
        assertSoon(Arrays.asList("客户：周先生", "客户：吴女士", MORE), () -> demands(main));
        // the price button offers the order list; its position picks the sort
        assertEquals(Arrays.asList("最新发布", "最早发布"), choose(main, R.id.select_third, 1));
        // 最早发布 reverses the two rows.
        assertSoon(Arrays.asList("客户：吴女士", "客户：周先生", MORE), () -> demands(main));

        // the tab's view made again asks for the options again; they replace the old ones
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_demand");
        // Detach and attach make the fragment build its view again inside the same activity; the
        // reloaded list is expected without the footer.
        main.getSupportFragmentManager().beginTransaction().detach(tab).attach(tab).commitNow();
        assertSoon(Arrays.asList("客户：吴女士", "客户：周先生"), () -> demands(main));
        settle();
        // Exactly two options again, not four.
        assertEquals(Arrays.asList("最新发布", "最早发布"), choose(main, R.id.select_third, 1));
    }

    @Test
    public void loggedOutTheDemandTabOpensLogin() {
        // With no one logged in, index 1 asks for the demand tab at start and must hand over to
        // LoginActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("index", 1);
        MainActivity main = start(MainActivity.class, intent);
        started(main, LoginActivity.class);
    }
}
