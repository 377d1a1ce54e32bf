/*
 * Tests HouseDetailsActivity for seed house 1, which open() starts and then waits on until the
 * house name is shown. The first test checks that the page text, the tag count and the house-type
 * rows come from the loaded data. The second collapses and expands the app bar without animation,
 * then reads the end alpha of each fade. The third chooses a broker in the report dialog and
 * checks the Intent for CustomReportActivity. Lists are only asserted on after rows() forces a
 * layout pass, because RecyclerView adds no children until it is laid out.
 */
package com.cysator.open.screens;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysator.open.AppTestBase;
import com.cysator.open.R;
import com.cysator.open.activity.house.CustomReportActivity;
import com.cysator.open.activity.house.HouseDetailsActivity;
import com.cysator.open.entity.LiveUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The native house page, opened by an Intent with the house "id" (seed house 1, 天河华府). */
public class HouseDetailsActivityTest extends AppTestBase {

    @Test
    public void villageInfoFillsThePageAndItsHouseTypes() {
        HouseDetailsActivity page = open();
        // Starting from the root view collects text from the whole window, not only from the app
        // bar.
        List<String> texts = texts(page.findViewById(R.id.main_abl_app_bar).getRootView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("天河华府", "45000元/㎡", "地铁沿线", "精装修", "学区房",
                "广州市天河区天河路100号", "120000㎡", "华府置业有限公司", "2024-03-18", "2026-06-30", "70年",
                "天河CBD核心地段，地铁3号线直达，精装交付。")));
        // The three tags are 地铁沿线, 精装修 and 学区房, listed at 388.
        assertEquals(3, ((LinearLayout) page.findViewById(R.id.house_tag_layout)).getChildCount());
        RecyclerView types = rows(page.findViewById(R.id.type_gather));
        assertEquals(2, types.getAdapter().getItemCount());
        // Each row's texts are compared in view order: name, room layout, then price.
        assertEquals(Arrays.asList("A户型 三房两厅", "3室2厅2卫", "均价45000"), texts(types.getChildAt(0)));
        assertEquals(Arrays.asList("B户型 四房两厅", "4室2厅2卫", "均价46500"), texts(types.getChildAt(1)));
    }

    @Test
    public void collapsingTheBarFadesTheToolbarInAndTheHeaderOut() {
        HouseDetailsActivity page = open();
        AppBarLayout bar = page.findViewById(R.id.main_abl_app_bar);
        View toolbar = page.findViewById(R.id.toolbar);
        View header = page.findViewById(R.id.homepage_layout);
        // Before any scroll, the toolbar has no fade at all.
        assertNull(toolbar.getAnimation());

        // The second argument false skips the bar animation. settle() then lets the page react to
        // the new offset.
        bar.setExpanded(false, false);
        settle();
        // A collapsed bar ends with the toolbar at alpha 1 and the header at alpha 0. Expanding at
        // 411 reverses both.
        assertEquals(1f, finalAlpha(toolbar), 0f);
        assertEquals(0f, finalAlpha(header), 0f);

        bar.setExpanded(true, false);
        settle();
        assertEquals(0f, finalAlpha(toolbar), 0f);
        assertEquals(1f, finalAlpha(header), 0f);
    }

    @Test
    public void reportDialogOpensCustomReportForTheChosenBrokerAndThisHouse() {
        HouseDetailsActivity page = open();
        click(page, R.id.sure_commit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView brokers = rows(dialog.findViewById(R.id.broker_gather));
        assertEquals("陈静", ((TextView) brokers.getChildAt(0).findViewById(R.id.live_user_name)).getText().toString());
        // Clicking the second broker marks it as chosen. Calling rows() again re-lays out the
        // list, so the check marks on the rows are up to date.
        brokers.getChildAt(1).performClick();
        rows(brokers);
        // Only the chosen row shows its "sure" mark.
        assertEquals(View.GONE, brokers.getChildAt(0).findViewById(R.id.sure).getVisibility());
        assertEquals(View.VISIBLE, brokers.getChildAt(1).findViewById(R.id.sure).getVisibility());

        dialog.findViewById(R.id.btn_house_info).performClick();
        Intent report = started(page, CustomReportActivity.class);
        LiveUser broker = (LiveUser) report.getSerializableExtra("liveUser");
        // The broker is passed as a Serializable LiveUser under "liveUser", and the house id under
        // "id".
        assertEquals("刘洋", broker.getName());
        assertEquals(5, broker.getId());
        assertEquals(1, report.getIntExtra("id", 0));
    }

    private static HouseDetailsActivity open() {
        final HouseDetailsActivity page = start(HouseDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HouseDetailsActivity.class).putExtra("id", 1));
        // The page fills its fields after a load, so the test polls until the house name appears.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "天河华府".equals(((TextView) page.findViewById(R.id.house_name)).getText().toString());
            }
        });
        return page;
    }

    /** The list after a layout pass, so its rows exist. */
    private static RecyclerView rows(View view) {
        RecyclerView recycler = (RecyclerView) view;
        // Exact 1080x1920 specs give the list a fixed size, so at least the rows read by the tests
        // get laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    /** The alpha the view's current fade leaves it at. */
    private static float finalAlpha(View view) {
        // The view must have a current animation; a null here throws at 463.
        Animation fade = view.getAnimation();
        Transformation end = new Transformation();
        // Setting the start to 0 and sampling at time equal to the duration evaluates the fade at
        // its last instant, whatever the clock shows.
        fade.setStartTime(0);
        fade.getTransformation(fade.getDuration(), end);
        return end.getAlpha();
    }
}
