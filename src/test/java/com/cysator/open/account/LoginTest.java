/*
 * Covers logging in and out against the ApiServer. A stored user makes the splash show the launch
 * image that Glide loads and then open main. Good credentials store the user in house.db and open
 * main at tab index 2. Malformed input is refused locally with no request sent, while a wrong
 * password shows the server's text. Logout from the personal tab asks for confirmation, deletes
 * the stored user and returns to login.
 */
package com.cysator.open.account;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.cysator.open.AppTestBase;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.personal.PersonalTabTest;
import com.cysator.open.util.DbUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    private static DbUtil db() {
        // Fetched on each call because the base class nulls the DbUtil singleton before every
        // test.
        return DbUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void splashWithStoredUserShowsLaunchImageThenOpensMain() throws Exception {
        // A stored user is what makes the splash go to main instead of login.
        loginBroker();
        Activity splash = splash();
        ImageView image = splash.findViewById(R.id.welcome);
        // The 4 s of looper time run past the splash's 3 s animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Glide's own drawable only appears once the picture from Help/launchImg has loaded.
        waitUntil(() -> {
            Drawable shown = image.getDrawable();
            if (shown instanceof TransitionDrawable) {
                // Glide can wrap the loaded image in a cross-fade TransitionDrawable whose layer 1
                // is the new image.
                shown = ((TransitionDrawable) shown).getDrawable(1);
            }
            return shown instanceof GlideBitmapDrawable;
        });
        started(splash, MainActivity.class);
    }

    @Test
    public void goodCredentialsStoreUserAndOpenPersonalTab() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_user, BROKER_TEL);
        type(login, R.id.login_password, BROKER_PASSWORD);
        String sent = serverLog(() -> {
            click(login, R.id.login_commit);
            // Asserted inside serverLog so the login request's log line is captured. The default
            // of -1 marks a missing "index" extra.
            assertEquals(2, started(login, MainActivity.class).getIntExtra("index", -1));
        });
        // the password goes in the body, not in the address
        assertTrue(sent, sent.contains("POST /User/login [tel, password] -> ok"));
        assertEquals("张伟", db().getUser().getName());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("house.db").exists());
    }

    @Test
    public void badInputIsRefusedAndWrongPasswordShowsServerText() {
        LoginActivity login = start(LoginActivity.class);
        // Each row holds the phone, the password and the expected toast. A comma makes the third
        // phone malformed, and a single space counts as no password.
        String[][] cases = {{"", "agent123", "请输入手机号码"}, {"12345", "agent123", "输入的不是手机号码"},
                {"13,12345678", "agent123", "输入的不是手机号码"},
                {BROKER_TEL, " ", "请输入密码"}};
        for (String[] c : cases) {
            type(login, R.id.login_user, c[0]);
            type(login, R.id.login_password, c[1]);
            click(login, R.id.login_commit);
            assertEquals(c[2], toast());
            // Requests show a wait dialog, so no dialog at all means nothing was sent.
            assertNull("a request was sent", ShadowDialog.getLatestDialog());
        }
        // The phone field still holds BROKER_TEL from the last case, so only the password is
        // wrong.
        type(login, R.id.login_password, "wrong1");
        click(login, R.id.login_commit);
        assertEquals("手机号或密码错误", toast());
        assertNull(db().getUser());
        // The null means a failed login starts no screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logoutAsksThenDeletesUserAndOpensLogin() {
        loginBroker();
        // its profile reply would store the user again
        MainActivity main = PersonalTabTest.personalTab();
        // On the personal tab this bar button starts logout and shows the confirm dialog.
        click(main, R.id.common_bar_right_txt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("是否注销该用户的登录"));
        clickText(dialog, "确定");
        assertNull(db().getUser());
        started(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    private static void clickText(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the given text. The first match is clicked, and an
        // empty list throws.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        settle();
    }
}
