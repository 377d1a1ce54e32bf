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

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PersonalTabTest extends AppTestBase {

    private static MainActivity personalTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("index", 2);
        return start(MainActivity.class, intent);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndEachRowOpensItsScreen() {
        loginBroker();
        final MainActivity tab = personalTab();
        assertEquals("张伟", text(tab, R.id.personal_name));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(tab, R.id.total_price).startsWith("￥");
            }
        });
        assertEquals("置业顾问", text(tab, R.id.personal_level));
        assertEquals("13800000003", text(tab, R.id.personal_phone));
        assertEquals("( 安居地产 - 番禺店 )", text(tab, R.id.company));
        System.out.println(text(tab, R.id.closed_account) + " " + text(tab, R.id.open_account) + " " + text(tab, R.id.total_price));
        int[] rows = {R.id.personal_photo, R.id.personal_name, R.id.personal_information, R.id.rob_commit, R.id.remark,
                R.id.personal_commission, R.id.information_inform, R.id.change_password};
        Class<?>[] screens = {PersonalMessageActivity.class, PersonalMessageActivity.class, PersonalMessageActivity.class,
                PersonalRobCommitActivity.class, PersonalRemarkIndexActivity.class, PersonalCommissionActivity.class,
                PersonalInformActivity.class, ChangePasswordActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            started(tab, screens[i]);
        }
        tab.findViewById(R.id.linearLayout2).performClick();
        assertNull(shadowOf(tab).getNextStartedActivity());
    }
}
