/*
 * Checks MainActivity's tabs and its home page. main starts the activity with an index extra that
 * picks the tab, and assertTab checks one view per tab for visibility. pickCity drives
 * AddressActivity from the intent the home page started. Most steps check the intents a tap starts
 * rather than running their targets; the city list does run, because picking a city must change
 * both the home page and the city saved through CityManager, which a fresh MainActivity reads
 * back.
 */
package com.cysator.open.house;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.cysator.open.AppTestBase;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.AddressActivity;
import com.cysator.open.activity.WebViewActivity;
import com.cysator.open.activity.house.HouseDetailsBtnWebViewActivity;
import com.cysator.open.activity.house.HouseListIndexActivity;
import com.cysator.open.activity.search.SearchActivity;
import com.cysator.open.util.CityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static com.cysator.open.house.HouseListTest.idle;
import static com.cysator.open.house.HouseListTest.layout;
import static com.cysator.open.house.HouseListTest.root;
import static com.cysator.open.house.HouseListTest.row;
import static com.cysator.open.house.HouseListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTestBase {

    private static MainActivity main(int index) {
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("index", index));
    }

    /** Only the view of the tab that should show is shown. */
    private static void assertTab(MainActivity main, int shown) {
        // One view id per tab: home, demand and personal.
        for (int id : new int[]{R.id.homepage_address, R.id.demand_gather, R.id.personal_name}) {
            View view = main.findViewById(id);
            // Only the id passed as shown may be visible; a view not created yet counts as hidden.
            assertEquals(id == shown, view != null && view.isShown());
        }
    }

    private static String savedCity() {
        return CityManager.getInstance(RuntimeEnvironment.getApplication()).getCity().getName();
    }

    @Test
    public void indexPicksTheTabAndTheTabBarAndDemandEntrySwitch() {
        loginBroker();
        // Index 2 starts on the personal tab.
        MainActivity main = main(2);
        assertTab(main, R.id.personal_name);
        click(main, R.id.main_tab_home);
        assertTab(main, R.id.homepage_address);
        click(main, R.id.main_tab_demand);
        assertTab(main, R.id.demand_gather);
        click(main, R.id.main_tab_home);
        // demand_layout, an entry on the home page, switches to the demand tab as the tab bar
        // does.
        click(main, R.id.demand_layout);
        assertTab(main, R.id.demand_gather);
    }

    @Test
    public void homePageShowsSlidesCityAndHousesAndOpensItsEntries() {
        loginBroker();
        MainActivity main = main(0);
        assertEquals("广州", text(main, R.id.homepage_address));
        // On first load the default city is both shown and saved.
        assertEquals("广州", savedCity());

        // The slide view's first child is taken to be its ViewPager; the cast fails otherwise.
        ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.slide_view)).getChildAt(0);
        RecyclerView houses = main.findViewById(R.id.homepage_gather);
        waitUntil(() -> pager.getAdapter() != null && houses.getAdapter().getItemCount() > 0);
        assertEquals(2, pager.getAdapter().getCount());
        // Layout gives the pager its page views so page 0 can be clicked.
        layout(root(main));
        pager.getChildAt(0).performClick();
        Intent ad = started(main, WebViewActivity.class);
        assertEquals("天河华府 新春特惠", ad.getStringExtra("title"));
        // The link is built on server.baseUrl(), so it must point at the running server.
        assertEquals(server.baseUrl() + "index.php?m=Home&c=ad&a=detail&id=1", ad.getStringExtra("mUrl"));

        assertEquals(4, houses.getAdapter().getItemCount());
        row(root(main), R.id.homepage_gather, 0).performClick();
        Intent house = started(main, HouseDetailsBtnWebViewActivity.class);
        assertEquals(1, house.getIntExtra("id", 0));
        assertEquals("天河华府", house.getStringExtra("title"));
        assertEquals(server.baseUrl() + "index.php?m=Home&c=floor&a=detail&id=1", house.getStringExtra("mUrl"));

        click(main, R.id.houses_layout);
        // Each default passed to getBooleanExtra is the opposite of the expected value, so a
        // missing extra fails.
        assertTrue(started(main, HouseListIndexActivity.class).getBooleanExtra("isSell", false));
        click(main, R.id.no_sell_layout);
        assertFalse(started(main, HouseListIndexActivity.class).getBooleanExtra("isSell", true));
        click(main, R.id.search_text);
        started(main, SearchActivity.class);
    }

    @Test
    public void tagsThatDoNotFitBesideThePhotoScroll() throws Exception {
        JSONObject village = serverRecords("villages").get(0);
        // The old tags are kept to put back in finally, since the record is shared with other
        // tests.
        Object tags = village.get("tag");
        // The record is changed, and later restored, while holding the server's monitor.
        synchronized (server) {
            // Twenty copies of one tag are far wider than the space beside the photo.
            village.put("tag", Collections.nCopies(20, "地铁沿线"));
        }
        try {
            loginBroker();
            MainActivity main = main(0);
            RecyclerView houses = main.findViewById(R.id.homepage_gather);
            waitUntil(() -> houses.getAdapter().getItemCount() > 0);
            // laid out at the screen's own size
            layout(root(main), 320, 470);
            // A second of looper time passes with no touch.
            idle(1000);
            // canScrollHorizontally(-1) is true only when the tag strip has moved away from its
            // start, so the tags must have scrolled by themselves.
            assertTrue(houses.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.house_tag).canScrollHorizontally(-1));
        } finally {
            synchronized (server) {
                village.put("tag", tags);
            }
        }
    }

    @Test
    public void cityChoiceSavesTheCityAndHomeReloadsForItAndBack() {
        loginBroker();
        MainActivity main = main(0);
        click(main, R.id.homepage_address);
        Intent choose = started(main, AddressActivity.class);
        // The chooser receives the current city in its address extra.
        assertEquals("广州", choose.getStringExtra("address"));
        // Row 0 is marked as current and row 1, 深圳, is tapped.
        pickCity(choose, 0, 1, "深圳");
        assertEquals("深圳", text(main, R.id.homepage_address));
        assertEquals("已切换到深圳", toast());
        RecyclerView houses = main.findViewById(R.id.homepage_gather);
        assertSoon(1, () -> houses.getAdapter().getItemCount());
        assertTrue(texts(row(root(main), R.id.homepage_gather, 0)).contains("深圳湾壹号"));
        assertEquals("深圳", savedCity());
        // A fresh MainActivity must read 深圳 back from storage and load its one house.
        MainActivity again = main(0);
        assertEquals("深圳", text(again, R.id.homepage_address));
        assertSoon(1, () -> ((RecyclerView) again.findViewById(R.id.homepage_gather)).getAdapter().getItemCount());

        click(main, R.id.homepage_address);
        // Now row 1 is marked, and tapping row 0 returns to 广州 and its four houses.
        pickCity(started(main, AddressActivity.class), 1, 0, "广州");
        assertEquals("广州", text(main, R.id.homepage_address));
        assertEquals("已切换到广州", toast());
        assertSoon(4, () -> houses.getAdapter().getItemCount());
        assertEquals("广州", savedCity());
    }

    /** Opens the city list, checks which row is marked, taps another row. */
    private static void pickCity(Intent intent, int marked, int tap, String tapName) {
        AddressActivity address = start(AddressActivity.class, intent);
        View root = root(address);
        // Three cities are expected in the list.
        assertSoon(3, () -> ((RecyclerView) address.findViewById(R.id.city_gather)).getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // Only the marked row shows its sure_gou check.
            assertEquals(i == marked, row(root, R.id.city_gather, i).findViewById(R.id.sure_gou).isShown());
        }
        View tapped = row(root, R.id.city_gather, tap);
        assertTrue(texts(tapped).contains(tapName));
        tapped.performClick();
        settle();
        // Picking a city must close the chooser.
        assertTrue(address.isFinishing());
    }
}
