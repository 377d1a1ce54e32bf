/*
 * Exercises adding a remark to a book. RemarkListActivity lists the remarks for the bookId in its
 * intent and opens RemarkAddIndexActivity with the same id, whose confirm button saves the text.
 * The first test steps the list's controller through pause, stop, restart and resume, so it can
 * check that the list reloads when the user comes back and what it shows when that reload fails.
 */
package com.cysator.open.demand;

import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.cysator.open.AppTestBase;
import com.cysator.open.R;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.personal.RemarkAddIndexActivity;
import com.cysator.open.activity.personal.RemarkListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RemarkTest extends AppTestBase {

    private static Intent forBook(Class<?> cls, int bookId) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("bookId", bookId);
    }

    private static List<String> remarks(RemarkListActivity list) {
        View recycler = list.findViewById(R.id.remark_gather);
        // Laid out at 1080 x 1920 so the RecyclerView has children whose texts can be read.
        recycler.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return texts(recycler);
    }

    @Test
    public void anAddedRemarkShowsOnTheListOnReturn() {
        loginBroker();
        // the list loads behind a wait dialog
        ActivityController<RemarkListActivity> controller = replied(
                () -> Robolectric.buildActivity(RemarkListActivity.class, forBook(RemarkListActivity.class, 4)).setup());
        RemarkListActivity list = controller.get();
        // Book 4 starts with no remarks.
        assertEquals(Collections.emptyList(), remarks(list));

        assertEquals("添加备注", ((TextView) list.findViewById(R.id.common_bar_right_txt)).getText().toString());
        click(list, R.id.common_bar_right_txt);
        Intent add = started(list, RemarkAddIndexActivity.class);
        assertEquals(4, add.getIntExtra("bookId", 0));
        // The list is paused and stopped before the add screen starts, as when one activity covers
        // another.
        controller.pause().stop();
        RemarkAddIndexActivity adding = start(RemarkAddIndexActivity.class, add);
        assertEquals("确定", ((TextView) adding.findViewById(R.id.sure_add)).getText().toString());
        // The spaces around the text are typed on purpose; the list later shows the text without
        // them.
        type(adding, R.id.remark_content, "  客户周末再来看房  ");
        click(adding, R.id.sure_add);
        assertEquals("备注添加成功", toast());
        assertTrue(adding.isFinishing());

        // Coming back through restart and resume must load the list again.
        replied(() -> controller.restart().resume());
        List<String> rows = remarks(list);
        // After the add the list's texts come to two strings, with the trimmed remark second.
        assertEquals(Arrays.asList(2, "客户周末再来看房"), Arrays.asList(rows.size(), rows.get(1)));
        // a failed reload shows the emptied list, not the earlier rows
        server.stop();
        try {
            replied(() -> controller.pause().resume());
            assertEquals(Collections.emptyList(), remarks(list));
        } finally {
            // A new server is started in finally, so the tests after this one have one even when
            // an assertion here fails.
            server = ApiServer.start(18090);
        }
    }

    @Test
    public void anEmptyRemarkIsRefusedAndTheScreenStays() {
        RemarkAddIndexActivity out = start(RemarkAddIndexActivity.class, forBook(RemarkAddIndexActivity.class, 5));
        // Logged out, the confirm tap must open LoginActivity.
        click(out, R.id.sure_add);
        started(out, LoginActivity.class);
        loginBroker();
        RemarkAddIndexActivity adding = start(RemarkAddIndexActivity.class, forBook(RemarkAddIndexActivity.class, 5));
        // Spaces only count as empty: the toast asks for content and the screen stays open.
        type(adding, R.id.remark_content, "   ");
        click(adding, R.id.sure_add);
        assertEquals("请输入备注内容", toast());
        assertFalse(adding.isFinishing());
    }
}
