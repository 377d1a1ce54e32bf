/*
 * Covers the demand details screen as the broker sees it against the ApiServer. The screen needs a
 * user: without one, both opening it and grabbing start login. With one, the reply fills in the
 * house, customer and reporter fields, and its entries open the house page, the remark list and
 * the inspection records. Grabbing marks the order as the user's, closes the screen, and the
 * demand tab reloads when it resumes. A refused grab shows the server's text and stays open.
 */
package com.cysator.open.demand;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysator.open.AppTestBase;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.demand.DemandDetailsActivity;
import com.cysator.open.activity.demand.InspectionRecordListActivity;
import com.cysator.open.activity.house.HouseDetailsBtnWebViewActivity;
import com.cysator.open.activity.personal.PersonalRobCommitActivity;
import com.cysator.open.activity.personal.RemarkListActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DemandDetailsTest extends AppTestBase {

    private static DemandDetailsActivity details(int bookId) {
        // Logs in first, because the screen sends users without a login to the login screen.
        loginBroker();
        return start(DemandDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DemandDetailsActivity.class).putExtra("id", bookId));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutAUserTheDetailsAndTheGrabOpenLogin() {
        DemandDetailsActivity details = start(DemandDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DemandDetailsActivity.class).putExtra("id", 1));
        started(details, LoginActivity.class);
        // The grab button also sends users without a login to login, on top of the redirect on
        // opening.
        click(details, R.id.rob_commit);
        started(details, LoginActivity.class);
    }

    @Test
    public void detailsShowTheHouseAndCustomerAndTheEntriesOpenTheirScreens() {
        DemandDetailsActivity details = details(1);
        // assertSoon keeps idling until all twelve fields match, since they fill in only when the
        // reply arrives.
        assertSoon(Arrays.asList("天河华府", "(在售)", "位置：广州市天河区天河路100号", "建面:120000㎡", "45000元/㎡",
                        "(佣金成交总价1%)起", "待抢单", "周先生", "13600000001", "张伟", "13800000003", "0"),
                () -> Arrays.asList(text(details, R.id.house_name), text(details, R.id.on_sale), text(details, R.id.house_address),
                        text(details, R.id.house_square), text(details, R.id.house_price), text(details, R.id.house_fee),
                        text(details, R.id.order_status), text(details, R.id.custom_name), text(details, R.id.custom_phone),
                        text(details, R.id.report_name), text(details, R.id.report_phone), text(details, R.id.remark_num)));
        // Only visible, non-empty TextViews under the tag row count, in layout order.
        assertEquals(Arrays.asList("地铁沿线", "精装修", "学区房"), texts(details.findViewById(R.id.house_tag_layout)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.rob_commit).getVisibility());

        assertTrue(texts(details.findViewById(R.id.house_details)).contains("楼盘详情"));
        click(details, R.id.house_details);
        Intent house = started(details, HouseDetailsBtnWebViewActivity.class);
        // The house page gets the id, a URL built from the server's base URL and the detail path
        // with that id, and the house name as its title.
        assertEquals(Arrays.asList(1, server.baseUrl() + "index.php?m=Home&c=floor&a=detail&id=1", "天河华府"),
                Arrays.asList(house.getIntExtra("id", 0), house.getStringExtra("mUrl"), house.getStringExtra("title")));
        click(details, R.id.house_open_layout);
        assertEquals(1, started(details, RemarkListActivity.class).getIntExtra("bookId", 0));
        click(details, R.id.house_record_layout);
        started(details, InspectionRecordListActivity.class);
    }

    @Test
    public void grabbingMakesTheOrderTheUsersAndReloadsTheDemandList() {
        ActivityController<MainActivity> tabs = DemandListTest.demandTabs();
        MainActivity main = tabs.get();
        ViewGroup list = main.findViewById(R.id.demand_gather);
        // Row 1 is the second demand, the one whose customer the details below must show.
        list.getChildAt(1).performClick();
        Intent open = started(main, DemandDetailsActivity.class);
        // Pausing and stopping the tabs stands for main being covered by the details screen.
        tabs.pause().stop();
        DemandDetailsActivity details = start(DemandDetailsActivity.class, open);
        assertSoon("吴女士", () -> text(details, R.id.custom_name));

        click(details, R.id.rob_commit);
        assertEquals("抢单成功", toast());
        assertTrue(details.isFinishing());
        assertFalse(main.isFinishing());
        // back on the tabs: the result comes in, then the tab resumes
        shadowOf(main).receiveResult(open, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        tabs.restart().start().resume();
        // The wait passes once three rows are shown and row 1 carries the grabbed badge.
        waitUntil(() -> DemandListTest.demands(main).size() == 3
                && DemandListTest.badge(list.getChildAt(1)) == R.mipmap.demand_status_two);
        // a second reply of page 1 would come in meanwhile and repeat the rows
        settle();
        assertEquals(Arrays.asList("客户：周先生", "客户：吴女士", "客户：郑先生"), DemandListTest.demands(main));

        PersonalRobCommitActivity grabbed = start(PersonalRobCommitActivity.class);
        // The grabbed-orders screen is given 200 ms of looper time before the wait for its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitUntil(() -> DemandListTest.rows(grabbed.getWindow().getDecorView(), R.id.custom_gather).contains("客户：吴女士"));
    }

    @Test
    public void aRefusedGrabShowsTheServersTextAndStays() {
        // The server refuses the grab on demand 3.
        DemandDetailsActivity details = details(3);
        click(details, R.id.rob_commit);
        assertEquals("该客户已被抢", toast());
        assertFalse(details.isFinishing());
    }
}
