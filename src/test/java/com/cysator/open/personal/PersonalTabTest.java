/*
 * Checks the personal tab of MainActivity, opened with extra index 2, for a broker, for boss and
 * store users, and with no user: the profile texts, the fee totals and which screen each row
 * opens. personalTab() waits only when a user is stored, because the profile reply replaces that
 * user and fills the fee fields. The deal-records row (linearLayout2) depends on the user's
 * authority, and every row leads to login when no user is stored.
 */
package com.cysator.open.personal;

import android.content.Intent;
import android.widget.TextView;

import com.cysator.open.AppTestBase;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.personal.ChangePasswordActivity;
import com.cysator.open.activity.personal.PersonalCommissionActivity;
import com.cysator.open.activity.personal.PersonalInformActivity;
import com.cysator.open.activity.personal.PersonalMessageActivity;
import com.cysator.open.activity.personal.PersonalRemarkIndexActivity;
import com.cysator.open.activity.personal.PersonalRobCommitActivity;
import com.cysator.open.activity.personal.project.DealRecordBossActivity;
import com.cysator.open.activity.personal.project.DealRecordStoreActivity;
import com.cysator.open.util.DbUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PersonalTabTest extends AppTestBase {

    /**
     * The order of ROWS matches the screens array in the first test, so index i pairs a row with
     * the screen it opens.
     */
    private static final int[] ROWS = {R.id.personal_photo, R.id.personal_name, R.id.personal_information, R.id.rob_commit,
            R.id.remark, R.id.personal_commission, R.id.information_inform, R.id.change_password};

    /**
     * Opens the personal tab; with a user, once the profile reply, which replaces the stored user,
     * has shown the fees.
     */
    public static MainActivity personalTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("index", 2);
        MainActivity tab = start(MainActivity.class, intent);
        // With no stored user nothing is awaited.
        if (DbUtil.getInstance(tab).getUser() != null) {
            // The total must read as a currency sign, digits and two decimals, for example
            // ￥44325.00, before the tab counts as loaded.
            waitUntil(() -> text(tab, R.id.total_price).matches("￥\\d+\\.\\d\\d"));
        }
        return tab;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndEachRowOpensItsScreen() {
        loginBroker();
        MainActivity tab = personalTab();
        assertEquals("张伟", text(tab, R.id.personal_name));
        assertEquals("置业顾问 13800000003 ( 安居地产 - 番禺店 )", text(tab, R.id.personal_level) + " "
                + text(tab, R.id.personal_phone) + " " + text(tab, R.id.company));
        assertEquals("￥0.00 ￥44325.00 ￥44325.00", text(tab, R.id.closed_account) + " " + text(tab, R.id.open_account)
                + " " + text(tab, R.id.total_price));
        Class<?>[] screens = {PersonalMessageActivity.class, PersonalMessageActivity.class, PersonalMessageActivity.class,
                PersonalRobCommitActivity.class, PersonalRemarkIndexActivity.class, PersonalCommissionActivity.class,
                PersonalInformActivity.class, ChangePasswordActivity.class};
        // Each click's launch is taken and checked in turn, so a row opening the wrong screen
        // fails at its own index.
        for (int i = 0; i < ROWS.length; i++) {
            tab.findViewById(ROWS[i]).performClick();
            started(tab, screens[i]);
        }
        // Drains any started activities left over, so the check below sees only what the
        // deal-records click starts.
        while (shadowOf(tab).getNextStartedActivity() != null) {
            continue;
        }
        tab.findViewById(R.id.linearLayout2).performClick();
        // For the broker, the deal-records row starts nothing.
        assertNull(shadowOf(tab).getNextStartedActivity());
    }

    @Test
    public void dealRecordsFollowTheAuthority() {
        login("13800000001", "boss123");
        MainActivity tab = personalTab();
        tab.findViewById(R.id.linearLayout2).performClick();
        started(tab, DealRecordBossActivity.class);
        // Logging in as the store user in the same test and reopening the tab switches the row to
        // the store's records.
        login("13800000002", "store123");
        tab = personalTab();
        tab.findViewById(R.id.linearLayout2).performClick();
        started(tab, DealRecordStoreActivity.class);
    }

    @Test
    public void loggedOutEveryRowOpensLogin() {
        MainActivity tab = personalTab();
        assertEquals("点击登录", text(tab, R.id.personal_name));
        assertEquals("新用户", text(tab, R.id.common_bar_right_txt));
        // copyOf adds two empty slots, filled with the deal-records row and the bar's right text,
        // so every control is checked logged out.
        int[] rows = Arrays.copyOf(ROWS, ROWS.length + 2);
        rows[ROWS.length] = R.id.linearLayout2;
        rows[ROWS.length + 1] = R.id.common_bar_right_txt;
        for (int row : rows) {
            tab.findViewById(row).performClick();
            started(tab, LoginActivity.class);
        }
    }
}
