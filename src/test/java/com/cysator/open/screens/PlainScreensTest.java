/*
 * Checks screens and fragments that only show a layout. Each one is started, and the texts under
 * its content view must equal a fixed list in order. HouseMessageActivity is opened with the very
 * Intent that the house page's message button starts, so its extras match real use. The other
 * activities start with no extras. Each fragment is added to its own freshly set-up
 * FragmentActivity.
 */
package com.cysator.open.screens;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.cysator.open.AppTestBase;
import com.cysator.open.R;
import com.cysator.open.activity.demand.InspectionRecordListActivity;
import com.cysator.open.activity.house.HouseDetailsActivity;
import com.cysator.open.activity.house.HouseMessageActivity;
import com.cysator.open.activity.personal.DownPaymentRecordActivity;
import com.cysator.open.fragment.message.FriendMessageFragment;
import com.cysator.open.fragment.message.SystemMessageFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The screens and fragments that only show their layout. */
public class PlainScreensTest extends AppTestBase {

    @Test
    public void plainActivitiesOpenWithTheirLayout() {
        HouseDetailsActivity house = start(HouseDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HouseDetailsActivity.class).putExtra("id", 1));
        // The house page is started without waiting for its data, since only the Intent sent by
        // this button is needed.
        click(house, R.id.house_message);
        Intent message = started(house, HouseMessageActivity.class);
        assertEquals(Arrays.asList("楼盘信息", "暂无更多楼盘信息"), textsOf(start(HouseMessageActivity.class, message)));

        assertEquals(Arrays.asList("带看记录", "暂无带看记录"), textsOf(start(InspectionRecordListActivity.class)));

        // "返回" is part of this layout, so the back control is in the screen's own views.
        assertEquals(Arrays.asList("返回", "首付款备案", "暂无首付款备案"), textsOf(start(DownPaymentRecordActivity.class)));
    }

    @Test
    public void messageFragmentsShowTheirLayout() {
        for (Fragment fragment : new Fragment[]{new SystemMessageFragment(), new FriendMessageFragment()}) {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // commitNow runs the transaction at once, so getView() is not null on the next line.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            assertEquals(Arrays.asList("暂无消息"), texts(fragment.getView()));
        }
    }

    private static List<String> textsOf(Activity activity) {
        // Texts are read from under android.R.id.content, so only what the screen's own layout
        // adds is compared.
        return texts(activity.findViewById(android.R.id.content));
    }
}
