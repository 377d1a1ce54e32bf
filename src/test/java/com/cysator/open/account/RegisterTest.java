/*
 * Covers registration against the ApiServer. The code button checks the phone, asks the server for
 * an SMS code and starts a 60 s countdown that re-enables the button when it ends. Submitting the
 * form runs local checks in a fixed order, and each step of the test fills in the field the
 * previous check complained about. A wrong code gets the server's refusal. The company is chosen
 * by pressing its field and confirming a two-wheel NumberPicker dialog. Success closes the form,
 * leaves login open, and the new account logs in.
 */
package com.cysator.open.account;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cysator.open.AppTestBase;
import com.cysator.open.R;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.account.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTestBase {

    private static final String TEL = "13700000009";

    @Test
    public void registeredUserCanLogIn() {
        LoginActivity login = start(LoginActivity.class);
        // form() waits for the company list reply, so the picker has entries to show.
        RegisterActivity reg = form().get();
        TextView codeButton = reg.findViewById(R.id.register_code_text);
        type(reg, R.id.register_user, TEL);
        click(reg, R.id.register_code_text);
        assertEquals("验证码已发送", toast());
        assertEquals("重新获取(60)", codeButton.getText().toString());
        assertFalse(codeButton.isClickable());
        // 61 s of looper time outlasts the 60 s countdown, so the button reads its first label
        // again and is clickable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", codeButton.getText().toString());
        assertTrue(codeButton.isClickable());

        // Selects store 1 on the second wheel; the field then shows that store's text.
        pickCompany(reg, 1);
        assertEquals("安居地产-番禺店", ((TextView) reg.findViewById(R.id.user_company)).getText().toString());
        type(reg, R.id.register_name, "周新");
        type(reg, R.id.register_password, "new_pass1");
        type(reg, R.id.register_password_again, "new_pass1");
        type(reg, R.id.register_code, server.lastSmsCode(TEL, "reg"));
        ((CheckBox) reg.findViewById(R.id.register_checkbox)).setChecked(true);
        click(reg, R.id.register_commit);
        assertEquals("注册成功，请登录！", toast());
        assertTrue(reg.isFinishing());
        // Registering closes only the form, so login is still there to log in from.
        assertFalse(login.isFinishing());

        assertEquals("周新", login(TEL, "new_pass1").getName());
    }

    @Test
    public void formChecksRunInOrderAndServerRefusalsShow() {
        ActivityController<RegisterActivity> form = form();
        RegisterActivity reg = form.get();
        // The code button runs its own checks: an empty phone, then a malformed one, then a number
        // the server already has.
        click(reg, R.id.register_code_text);
        assertEquals("请输入手机号码", toast());
        type(reg, R.id.register_user, "123");
        click(reg, R.id.register_code_text);
        assertEquals("请输入正确的手机号码", toast());
        type(reg, R.id.register_user, BROKER_TEL);
        click(reg, R.id.register_code_text);
        assertEquals("该手机号已注册", toast());
        // A refused number leaves the button's first label unchanged, so no countdown started.
        assertEquals("获取验证码", ((TextView) reg.findViewById(R.id.register_code_text)).getText().toString());

        type(reg, R.id.register_user, "");
        // The commit's checks come in the order asserted: phone, agreement, name, company,
        // password, its pattern, the repeat, the code, and only then the server's code check.
        commit(reg, "请输入手机号码");
        type(reg, R.id.register_user, "123");
        commit(reg, "请输入正确的手机号码");
        type(reg, R.id.register_user, "13700000008");
        commit(reg, "请阅读并勾选用户协议");
        ((CheckBox) reg.findViewById(R.id.register_checkbox)).setChecked(true);
        commit(reg, "请输入姓名");
        type(reg, R.id.register_name, "周新");
        commit(reg, "请选择所在公司");
        pickCompany(reg, 0);
        commit(reg, "请输入密码");
        type(reg, R.id.register_password, "abc");
        commit(reg, "密码由6~20个大小写英文字母、符号或数字组成");
        type(reg, R.id.register_password, "abc123");
        type(reg, R.id.register_password_again, "abc124");
        commit(reg, "输入的密码不一致");
        type(reg, R.id.register_password_again, "abc123");
        commit(reg, "请输入验证码");
        // No code is recorded for this number, so none of the checks above reached the server's
        // code request.
        assertNull("the checks sent a request", server.lastSmsCode("13700000008", "reg"));
        type(reg, R.id.register_code, "0000");
        commit(reg, "验证码错误或已过期");
        assertFalse(reg.isFinishing());

        // A code that is really sent starts the countdown that the destroy below must stop.
        click(reg, R.id.register_code_text);
        assertEquals("验证码已发送", toast());
        // leaving the form ends the code's countdown
        form.pause().stop().destroy();
        // A running countdown would have taken the label below 60 after 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("重新获取(60)", ((TextView) reg.findViewById(R.id.register_code_text)).getText().toString());
    }

    /** Opens the form once its company list is in. */
    private static ActivityController<RegisterActivity> form() {
        // The form requests its company list on creation, and replied waits for that request's
        // wait dialog to close.
        return replied(() -> Robolectric.buildActivity(RegisterActivity.class).setup());
    }

    private static void commit(RegisterActivity reg, String expected) {
        click(reg, R.id.register_commit);
        assertEquals(expected, toast());
    }

    /** Presses the company field and confirms the picker with the first company's given store. */
    private static void pickCompany(RegisterActivity reg, int store) {
        View field = reg.findViewById(R.id.user_company);
        long now = SystemClock.uptimeMillis();
        // The picker dialog opens on a touch-down at (1,1) on the field; the same MotionEvent time
        // serves as both down time and event time.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Dialog picker = ShadowDialog.getLatestDialog();
        View root = picker.getWindow().getDecorView();
        ArrayList<NumberPicker> wheels = new ArrayList<>();
        findWheels(root, wheels);
        // Wheels are collected in layout order, and the second one selects the store.
        wheels.get(1).setValue(store);
        ArrayList<View> ok = new ArrayList<>();
        root.findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text matches; an empty list throws.
        ok.get(0).performClick();
        settle();
    }

    private static void findWheels(View view, ArrayList<NumberPicker> into) {
        // A NumberPicker's own children are not searched, so only the pickers themselves are
        // collected.
        if (view instanceof NumberPicker) {
            into.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findWheels(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
