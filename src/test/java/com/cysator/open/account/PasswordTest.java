/*
 * Covers both password flows against the ApiServer, reading SMS codes back with
 * server.lastSmsCode(tel, purpose). The forgot flow runs over two screens: the first checks the
 * phone and the code, then passes its intent to the second, which checks the new password and
 * sends the reset. Change-password needs a logged-in user, shows the server's refusals and closes
 * when it succeeds. Each success is proven by logging in with the new password.
 */
package com.cysator.open.account;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cysator.open.AppTestBase;
import com.cysator.open.R;
import com.cysator.open.activity.account.ForgetFirstActivity;
import com.cysator.open.activity.account.ForgetSecondActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.personal.ChangePasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PasswordTest extends AppTestBase {

    @Test
    public void forgotPasswordSetsNewPasswordThatLogsIn() {
        String tel = "13900000005";
        // Login is opened first so the test can check it stays open after the reset closes both
        // forgot-password screens.
        LoginActivity login = start(LoginActivity.class);
        ForgetFirstActivity first = start(ForgetFirstActivity.class);
        type(first, R.id.user_phone, tel);
        click(first, R.id.register_code_text);
        assertEquals("验证码已发送", toast());
        // The code is read from the server's record, as an SMS would deliver it.
        type(first, R.id.register_code, server.lastSmsCode(tel, "forgot"));
        click(first, R.id.common_bar_right_txt);
        Intent next = started(first, ForgetSecondActivity.class);

        // started only yields the intent, so the test opens the second screen from it itself.
        ForgetSecondActivity second = start(ForgetSecondActivity.class, next);
        type(second, R.id.forget_password, "reset_55");
        type(second, R.id.forget_password_again, "reset_55");
        String sent = serverLog(() -> {
            click(second, R.id.common_bar_right_txt);
            assertEquals("密码重置成功，请重新登录", toast());
        });
        // The reset request must carry the phone, the code and the new password.
        assertTrue(sent, sent.contains("POST /User/resetPassword [tel, code, password] -> ok"));
        assertTrue(second.isFinishing() && first.isFinishing());
        assertFalse(login.isFinishing());
        assertEquals("刘洋", login(tel, "reset_55").getName());
    }

    @Test
    public void forgotPasswordChecksCodeThenPasswords() {
        // The controller is kept so the test can later drive the screen's lifecycle to destroy.
        ActivityController<ForgetFirstActivity> controller = Robolectric.buildActivity(ForgetFirstActivity.class).setup();
        ForgetFirstActivity first = controller.get();
        // With both fields empty, pressing next reports the missing code.
        click(first, R.id.common_bar_right_txt);
        assertEquals("请输入验证码", toast());
        type(first, R.id.user_phone, "13700000001");
        click(first, R.id.register_code_text);
        assertEquals("该手机号未注册", toast());
        type(first, R.id.user_phone, "13900000004");
        click(first, R.id.register_code_text);
        assertEquals("验证码已发送", toast());
        // "0000" is not the code the server sent, so the server refuses it.
        type(first, R.id.register_code, "0000");
        click(first, R.id.common_bar_right_txt);
        assertEquals("验证码错误或已过期", toast());
        assertNull(shadowOf(first).getNextStartedActivity());
        // leaving the screen ends the code's countdown
        controller.pause().stop().destroy();
        // If the countdown were still running, 2 s of looper time would take the label below 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("重新获取(60)", ((TextView) first.findViewById(R.id.register_code_text)).getText().toString());

        // The second screen is opened directly with a valid code, so only its own password checks
        // run.
        Intent intent = new Intent().putExtra("mobile", "13900000004")
                .putExtra("code", server.lastSmsCode("13900000004", "forgot"));
        ForgetSecondActivity second = start(ForgetSecondActivity.class, intent.setClass(first, ForgetSecondActivity.class));
        // The rows go through the checks in order. "abc12" has 5 characters and fails the length
        // rule; "abc 12" has 6 but its space fails the character rule.
        String[][] cases = {{"", "", "请输入你的新密码"}, {"abc12", "", "请再次输入你的新密码"},
                {"abc12", "abc12", "密码前后不能为空格，不少于6位"}, {"abc123", "abc124", "两次输入的密码不一致"},
                {"abc 12", "abc 12", "密码由6~20个英文字母、数字、下划线或点组成"}};
        for (String[] c : cases) {
            type(second, R.id.forget_password, c[0]);
            type(second, R.id.forget_password_again, c[1]);
            click(second, R.id.common_bar_right_txt);
            assertEquals(c[2], toast());
        }
        assertFalse(second.isFinishing());
    }

    @Test
    public void changePasswordShowsServerTextAndClosesOnSuccess() {
        // With no user logged in, pressing confirm sends the user to login.
        ChangePasswordActivity out = start(ChangePasswordActivity.class);
        click(out, R.id.sure_change);
        started(out, LoginActivity.class);
        login("13900000006", "resident123");
        ChangePasswordActivity change = start(ChangePasswordActivity.class);
        assertEquals("修改密码", ((TextView) change.findViewById(R.id.common_bar_title)).getText().toString());
        // Rows hold the old password and the repeated new one, with the new password fixed at
        // changed_6. The first row fails the local match check; the second gets the server's
        // wrong-old-password text.
        String[][] cases = {{"resident123", "changed_7", "两次输入的密码不一致"}, {"wrong123", "changed_6", "原密码不正确"}};
        for (String[] c : cases) {
            type(change, R.id.change_old_password, c[0]);
            type(change, R.id.change_new_password, "changed_6");
            type(change, R.id.change_new_password_again, c[1]);
            click(change, R.id.sure_change);
            assertEquals(c[2], toast());
            assertFalse(change.isFinishing());
        }

        // The new-password fields still hold changed_6 from the last case, so only the old one
        // needs correcting.
        type(change, R.id.change_old_password, "resident123");
        click(change, R.id.sure_change);
        assertEquals("密码修改成功", toast());
        assertTrue(change.isFinishing());
        assertEquals("赵敏", login("13900000006", "changed_6").getName());
    }
}
