/*
 * Drives each registration step of a taken order through Robolectric against the local ApiServer,
 * which is restarted fresh before every test. A test logs in and opens the order page for a
 * booking id. It then checks the page's action label, clicks it to open that step's form, fills
 * fields, pickers and photos, and submits. Finally it opens the page again and checks the label of
 * the next step. Validation tests submit again and again, asserting each toast in the order the
 * form checks its fields and satisfying one more check on each pass. Private helpers perform the
 * UI gestures and make raw HTTP calls for setup posts and for fetching uploaded files.
 */
package com.cysator.open.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cysator.open.AppTestBase;
import com.cysator.open.R;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.personal.PersonalRobDetailsWebViewActivity;
import com.cysator.open.activity.personal.rob.CreditInvestigationActivity;
import com.cysator.open.activity.personal.rob.DownPaymentActivity;
import com.cysator.open.activity.personal.rob.EarnestRegisterActivity;
import com.cysator.open.activity.personal.rob.LaterFollowUpActivity;
import com.cysator.open.activity.personal.rob.PaidFullRegisterActivity;
import com.cysator.open.entity.CmlUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Scanner;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The registration steps of a taken order, each opened from the order page's action. */
public class OrderStepsTest extends AppTestBase {

    private static final String RESIDENT = "13900000004";

    /** Each step moves an order on: every test starts from the seed. */
    @Before
    public void freshServer() {
        // The server is stopped and started again on port 18090 so that every test begins from the
        // seed, because earlier tests move orders on. The shared server field is replaced, so
        // helpers that call server.baseUrl() reach the new instance.
        server.stop();
        server = ApiServer.start(18090);
    }

    @Test
    public void earnestStepRecordsTheDealAndOffersTheCreditCheck() throws Exception {
        login(RESIDENT, "resident123");
        // On the seed, booking 3 is at the deposit step; step() asserts that label before
        // following it.
        EarnestRegisterActivity form = step(3, "定金登记", EarnestRegisterActivity.class);
        click(form, R.id.order_table_style);
        pickRow(ShadowDialog.getLatestDialog().findViewById(R.id.broker_gather), 1);
        click(form, R.id.loan_yes_no);
        // Answers the loan question with the alert's second item; the final assertion expects the
        // credit check to be the next step.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // pickDate confirms the picker at today, which the meet-time assertion below relies on.
        pickDate(form, R.id.meet_time);
        photo(form, R.id.earnest_contract);
        fill(form, R.id.order_table_square, "128", R.id.order_table_price, "5952000", R.id.building_num, "2",
                R.id.unit_num, "1", R.id.room_num, "902", R.id.earnest_price, "100000");
        // As with other calls that reach the server, the submit runs inside replied, so the
        // finishing form and the uploaded file are checked only after the reply.
        replied(() -> click(form, R.id.sure_commit));
        assertTrue(form.isFinishing());
        assertEquals(LocalDate.now().toString(), text(form, R.id.meet_time));
        // get() reads the file as ISO-8859-1, so each byte becomes one char; the uploaded contract
        // must begin with the JPEG start-of-image bytes.
        assertTrue(get("upload/1.jpg").startsWith("\u00ff\u00d8"));
        // A newly opened page for booking 3 now offers the credit check as its action.
        assertEquals("查询征信", text(page(3).get(), R.id.earnest_register));
    }

    @Test
    public void earnestChecksRunInOrder() {
        login(RESIDENT, "resident123");
        EarnestRegisterActivity form = step(3, "定金登记", EarnestRegisterActivity.class);
        // Empties customer name and phone so that their checks, the seventh and eighth hints, also
        // fire.
        fill(form, R.id.custom_name, "", R.id.custom_phone, "");
        String[] hints = {"请选择户型", "请输入户型面积", "请输入总价", "请输入楼栋", "请输入单元", "请输入房号",
                "请输入客户姓名", "请输入客户手机号码", "请输入定金金额"};
        // fields[0] is never read: the first check is met by picking a type row, not by typing.
        int[] fields = {0, R.id.order_table_square, R.id.order_table_price, R.id.building_num, R.id.unit_num,
                R.id.room_num, R.id.custom_name, R.id.custom_phone, R.id.earnest_price};
        // Each pass submits, expects hint i, then meets only that check. For example, pass 0 picks
        // row 0 and pass 1 types "1" into the area. If the form checked its fields in another
        // order, the assertion would fail. The loop ends after the ninth hint without a final
        // submit.
        for (int i = 0; i < hints.length; i++) {
            click(form, R.id.sure_commit);
            assertEquals(hints[i], toast());
            if (i == 0) {
                click(form, R.id.order_table_style);
                pickRow(ShadowDialog.getLatestDialog().findViewById(R.id.broker_gather), 0);
                assertEquals("A户型 三房两厅", text(form, R.id.order_table_style));
            } else {
                type(form, fields[i], "1");
            }
        }
    }

    @Test
    public void fullPaymentNeedsTheIdAndThreePhotosThenMovesToFollowUp() throws Exception {
        CmlUser user = login(RESIDENT, "resident123");
        // Registers a deposit without a loan (isLend=0) for booking 3 directly on the server.
        // After this, the page's action must read as full payment, which step() asserts.
        post("Book/earnestBook", user, "bookId=3&houseId=101&money=4432500&earnestMoney=50000&isLend=0"
                + "&building=1&unit=1&room=101&name=Zheng&tel=13600000003");
        PaidFullRegisterActivity form = step(3, "全款登记", PaidFullRegisterActivity.class);
        // Four checks in order: the ID number first, then the three photos listed in photos.
        String[] hints = {"请输入身份证", "请重新上传身份证", "请重新上传户口本", "请重新合同"};
        int[] photos = {R.id.custom_id_card, R.id.household_register, R.id.contract};
        for (int i = 0; i < hints.length; i++) {
            click(form, R.id.sure_commit);
            assertEquals(hints[i], toast());
            if (i == 0) {
                type(form, R.id.id_card, "440101199001011234");
            } else {
                // photos[i - 1] maps passes 1 to 3 onto the three photo views.
                photo(form, photos[i - 1]);
            }
        }
        // Once all four checks pass, the submit reaches the server.
        replied(() -> click(form, R.id.sure_commit));
        assertTrue(form.isFinishing());
        assertEquals("后期跟进", text(page(3).get(), R.id.earnest_register));
    }

    @Test
    public void passedCreditCheckOffersTheDownPaymentOnReturn() {
        login(RESIDENT, "resident123");
        // Booking 4's page is kept as a controller so the same page can later be paused and
        // resumed instead of reopened.
        ActivityController<PersonalRobDetailsWebViewActivity> page = page(4);
        CreditInvestigationActivity form = step(page.get(), "查询征信", CreditInvestigationActivity.class);
        click(form, R.id.sure_commit);
        assertEquals("请选择征信是否通过", toast());
        click(form, R.id.credit_style);
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.broker_gather);
        pickRow(options, 0);
        // The dialog offers exactly two rows, and row 0 is the one picked.
        assertEquals("[通过, 未通过]", texts(options).toString());
        assertEquals("通过", text(form, R.id.credit_style));
        click(form, R.id.sure_commit);
        assertEquals("上传成功", toast());
        assertTrue(form.isFinishing());
        // Resuming the existing page loads the order again under replied, so returning from the
        // form is enough to show the down-payment action.
        replied(() -> page.pause().resume());
        assertEquals("首付登记", text(page.get(), R.id.earnest_register));
    }

    @Test
    public void downPaymentChecksFieldsAndFivePhotosThenMovesToFollowUp() throws Exception {
        CmlUser user = login(RESIDENT, "resident123");
        // Posting a passed credit check (isCreditPass=1) for booking 4 moves it to the
        // down-payment step.
        post("Book/creditBook", user, "bookId=4&isCreditPass=1");
        DownPaymentActivity form = step(4, "首付登记", DownPaymentActivity.class);
        // Ten checks: five text fields followed by five photos. inputs holds the ids of both kinds
        // in the same order as hints.
        String[] hints = {"请输入身份证号码", "请输入首付金额", "请输入贷款金额", "请输入贷款银行", "请输入还款卡号",
                "请重新上传身份证", "请重新上传户口本", "请重新上传银行流水", "请重新上传收入证明", "请重新上传合同"};
        int[] inputs = {R.id.id_card, R.id.down_payment, R.id.loan, R.id.loan_bank, R.id.loan_bank_num,
                R.id.custom_id_card, R.id.household_register, R.id.bank_stream, R.id.proof_of_income, R.id.contract};
        for (int i = 0; i < hints.length; i++) {
            click(form, R.id.sure_commit);
            assertEquals(hints[i], toast());
            if (i < 5) {
                // "6222" + i gives each text field its own value, from 62220 to 62224.
                type(form, inputs[i], "6222" + i);
            } else {
                photo(form, inputs[i]);
            }
        }
        // The marriage certificate and company reserve photos are not among the checks. Adding
        // them brings the total on a fresh server to seven uploads, so upload/7.jpg is expected
        // below.
        photo(form, R.id.marriage_certificate);
        photo(form, R.id.company_reserve);
        replied(() -> click(form, R.id.sure_commit));
        assertTrue(form.isFinishing());
        assertTrue(get("upload/7.jpg").startsWith("\u00ff\u00d8"));
        assertEquals("后期跟进", text(page(4).get(), R.id.earnest_register));
    }

    @Test
    public void followUpSendsThePickedDatesAndShowsThemAgain() {
        // Logs in with the store password for booking 5.
        login("13800000002", "store123");
        LaterFollowUpActivity form = step(5, "后期跟进", LaterFollowUpActivity.class);
        // The form opens showing the approval date the order already has.
        assertEquals("2024-12-20", text(form, R.id.approve_time));
        click(form, R.id.sure_commit);
        // A submit with no newly picked date is refused.
        assertEquals("请选择要更新的日期", toast());
        int[] dates = {R.id.approve_time, R.id.loan_time, R.id.net_time, R.id.management_time, R.id.bank_time,
                R.id.key_time, R.id.room_time};
        // Each picker is confirmed at today, so all seven dates change.
        for (int id : dates) {
            pickDate(form, id);
        }
        click(form, R.id.sure_commit);
        assertEquals("数据更新成功", toast());
        assertTrue(form.isFinishing());
        // A second form opened from a new page reads the dates back from the server, and every one
        // must now be today.
        LaterFollowUpActivity again = step(5, "后期跟进", LaterFollowUpActivity.class);
        for (int id : dates) {
            assertEquals(LocalDate.now().toString(), text(again, id));
        }
    }

    @Test
    public void withoutAUserTheStepsOpenLoginOnSubmit() {
        // With no login call, both forms start LoginActivity on submit. The full-payment form
        // first gets everything its checks require, so the login check is reached only after them.
        LaterFollowUpActivity followUp = start(LaterFollowUpActivity.class);
        click(followUp, R.id.sure_commit);
        started(followUp, LoginActivity.class);
        PaidFullRegisterActivity full = start(PaidFullRegisterActivity.class);
        type(full, R.id.id_card, "440101199001011234");
        for (int id : new int[] {R.id.custom_id_card, R.id.household_register, R.id.contract}) {
            photo(full, id);
        }
        click(full, R.id.sure_commit);
        started(full, LoginActivity.class);
    }

    // ---- helpers --------------------------------------------------------------------------

    private static ActivityController<PersonalRobDetailsWebViewActivity> page(int bookId) {
        // The intent carries the booking id and the order-detail URL on the server; both are built
        // from bookId.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalRobDetailsWebViewActivity.class)
                .putExtra("id", bookId).putExtra("mUrl", server.baseUrl() + "index.php?m=Home&c=member&a=clientSignOrderDetail&id=" + bookId);
        // the order comes behind a wait dialog
        return replied(() -> Robolectric.buildActivity(PersonalRobDetailsWebViewActivity.class, intent).setup());
    }

    /** Opens the order page, checks its action label and follows it to the step it opens. */
    private static <T extends Activity> T step(int bookId, String label, Class<T> cls) {
        return step(page(bookId).get(), label, cls);
    }

    /**
     * Checks the page's action label, clicks it and starts the form from the intent that was
     * actually launched, so the form receives the page's extras.
     */
    private static <T extends Activity> T step(Activity page, String label, Class<T> cls) {
        assertEquals(label, text(page, R.id.earnest_register));
        click(page, R.id.earnest_register);
        // started() returns the intent launched by the click, after checking that it targets cls.
        Intent intent = started(page, cls);
        // the deposit and credit forms load their choices behind a wait dialog
        if (cls == EarnestRegisterActivity.class || cls == CreditInvestigationActivity.class) {
            return replied(() -> start(cls, intent));
        }
        return start(cls, intent);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The varargs alternate an id and its text; an odd count would index past the end.
     */
    private static void fill(Activity activity, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            type(activity, (Integer) idsAndTexts[i], (String) idsAndTexts[i + 1]);
        }
    }

    /**
     * A measure and layout at 1080x1920 makes the RecyclerView bind its view holders; without it
     * findViewHolderForAdapterPosition can return null.
     */
    private static void pickRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Touches a date field and confirms the picker (which opens at today). */
    private static void pickDate(Activity activity, int id) {
        // The date field reacts to a touch-down rather than a click, which opens its picker
        // dialog.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ArrayList<View> ok = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
        // The first view carrying the confirm label is treated as the confirm button.
        ok.get(0).performClick();
    }

    /** Picks a gallery image for the photo view, returns the crop and waits for the upload's reply. */
    private static void photo(Activity activity, int id) {
        click(activity, id);
        // Item 1 of the source alert is the gallery, as the comment above says.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity shadow = shadowOf(activity);
        // The first result hands back a gallery image URI, and the activity then starts a crop.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The second result returns an 8x8 bitmap under "data" as the crop. Its upload is what
        // replied waits for.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        replied(() -> shadow.receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))));
    }

    /** A setup call to the stand-in as the logged-in user, which must succeed. */
    private static void post(String route, CmlUser user, String form) throws Exception {
        // Posts form fields to the route and appends the user's id and token, so the server acts
        // as that user.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + route).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write((form + "&userId=" + user.getUserId() + "&token=" + user.getToken()).getBytes("UTF-8"));
        }
        // Passes only if the reply body contains "msg":"ok".
        assertTrue(read(c.getInputStream(), "UTF-8").contains("\"msg\":\"ok\""));
    }

    private static String get(String path) throws Exception {
        return read(new URL(server.baseUrl() + path).openStream(), "ISO-8859-1");
    }

    private static String read(InputStream in, String charset) {
        // The \A delimiter makes the whole stream a single token; an empty stream yields "".
        try (Scanner s = new Scanner(in, charset).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
