/*
 * Records follow-up dates for a booking passed in as the "register" intent extra and posts them to
 * the server. init shows any dates the booking already has and attaches one touch listener to all
 * seven date views. Pressing a view opens a DatePicker whose callback writes the chosen
 * year-month-day string into that view's String field and text. onClick reads those String fields
 * to build the followBook POST, and requestListener handles the reply. The user is checked both in
 * init and before sending, and a missing login leads to LoginActivity.
 */
package com.cysator.open.activity.personal.rob;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cysator.open.AppManager;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.Register;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.StringUtils;
import com.cysator.open.view.datepicker.DatePicker;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:抢房 后续跟进
 */
public class LaterFollowUpActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * Logged-in user from userManager. Its token and userId go into the request, and null means
     * init and onClick both redirect to LoginActivity.
     */
    private CmlUser user;
    /**
     * Booking read from the intent in init. It supplies the prefilled dates and the bookId sent on
     * submit.
     */
    private Register register;

    /**
     * Filled by ViewUtils.inject in init. Every date view below is bound the same way and shares
     * this activity as its touch listener.
     */
    @ViewInject(R.id.approve_time)
    private TextView approveTimeView;           //审批
    /**
     * Date picked for the approval view during this visit, as year-month-day, and null until a
     * pick is made. Each of the other six String fields below follows the same rule for its own
     * view.
     */
    private String approveDate;

    @ViewInject(R.id.loan_time)
    private TextView loanTimeView;              //放款
    private String loanDate;

    @ViewInject(R.id.net_time)
    private TextView netTimeView;               //网签备案
    private String netRegisterTime;

    @ViewInject(R.id.management_time)
    private TextView managementTimeView;        //房管局登记
    private String housingRegisterTime;

    @ViewInject(R.id.bank_time)
    private TextView bankTimeView;              //抵押银行
    private String mortgageTime;

    @ViewInject(R.id.key_time)
    private TextView keyTimeView;               //领取钥匙
    private String keyTime;

    @ViewInject(R.id.room_time)
    private TextView roomTimeView;              //快递到房
    private String roomTime;

    @Override // 载入视图
    protected int getLayoutId() {
        return R.layout.activity_later_follow_up;
    }

    @Override // 初始化控件
    public void init(Bundle savedInstanceState) {
        // Must run before any view field is used, because the @ViewInject fields stay null until
        // then.
        ViewUtils.inject(this);

        initTitleBar();
        getTitleBar().setTitle("定金登记");

        user = userManager.getUser();
        // Returning here skips reading the booking and attaching the touch listeners, so the date
        // views open no picker without a user.
        if (null == user) {
            startActivityIfNotSame(LoginActivity.class);
            return;
        }

        // The caller must put a Register under "register". It is read without a null check and
        // used on the next lines.
        register = (Register) getIntent().getSerializableExtra("register");

        // Only the text views are prefilled here; the String fields stay null. As a result the
        // picker opens on today for these views, and onClick sends only dates picked during this
        // visit.
        if (!StringUtils.isEmpty(register.getApproveDate())) {
            approveTimeView.setText(register.getApproveDate());
        }
        if (!StringUtils.isEmpty(register.getLoanDate())) {
            loanTimeView.setText(register.getLoanDate());
        }
        if (!StringUtils.isEmpty(register.getNetRegisterTime())) {
            netTimeView.setText(register.getNetRegisterTime());
        }
        if (!StringUtils.isEmpty(register.getHousingRegisterTime())) {
            managementTimeView.setText(register.getHousingRegisterTime());
        }
        if (!StringUtils.isEmpty(register.getMortgageTime())) {
            bankTimeView.setText(register.getMortgageTime());
        }
        if (!StringUtils.isEmpty(register.getReceiveKeyTime())) {
            keyTimeView.setText(register.getReceiveKeyTime());
        }
        if (!StringUtils.isEmpty(register.getExpressTime())) {
            roomTimeView.setText(register.getExpressTime());
        }

        // One listener serves all seven views, and onTouch tells them apart by view id.
        approveTimeView.setOnTouchListener(this);
        loanTimeView.setOnTouchListener(this);
        netTimeView.setOnTouchListener(this);
        managementTimeView.setOnTouchListener(this);
        bankTimeView.setOnTouchListener(this);
        keyTimeView.setOnTouchListener(this);
        roomTimeView.setOnTouchListener(this);

    }

    /**
     * Bound through the annotation by ViewUtils.inject, which runs first in init. The button is
     * therefore live even when init returns early for a missing user.
     */
    @OnClick({R.id.sure_commit})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sure_commit: //确认添加
                // Without a user, the user is sent to login instead of a request being built with
                // no token.
                if (null == user) {
                    startActivityIfNotSame(LoginActivity.class);
                    return;
                }
                // Endpoint is the base url resource plus "Book/followBook". Token, bookId and
                // userId are sent every time.
                String url = getResources().getString(R.string.url) + "Book/followBook";
                JsonRequest request = new JsonRequest(url, RequestMethod.POST);
                request.add("token", user.getToken());
                request.add("bookId", register.getId());
                request.add("userId", user.getUserId());

                // Each date is added only when it is non-empty, so unpicked dates are left out
                // rather than sent blank. The keys match the field names except for keyTime, sent
                // as receiveKeyTime, and roomTime, sent as expressTime.
                if (!StringUtils.isEmpty(approveDate)) {
                    request.add("approveDate", approveDate);
                }
                if (!StringUtils.isEmpty(loanDate)) {
                    request.add("loanDate", loanDate);
                }
                if (!StringUtils.isEmpty(netRegisterTime)) {
                    request.add("netRegisterTime", netRegisterTime);
                }
                if (!StringUtils.isEmpty(housingRegisterTime)) {
                    request.add("housingRegisterTime", housingRegisterTime);
                }
                if (!StringUtils.isEmpty(mortgageTime)) {
                    request.add("mortgageTime", mortgageTime);
                }
                if (!StringUtils.isEmpty(keyTime)) {
                    request.add("receiveKeyTime", keyTime);
                }
                if (!StringUtils.isEmpty(roomTime)) {
                    request.add("expressTime", roomTime);
                }
                // what = 1 is the only value requestListener acts on for this screen.
                RequestManager.getInstance().execute(this, request, requestListener, 1, true, true);
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Hides the soft keyboard on every touch event, not only on the press that opens a picker.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Only ACTION_DOWN opens a picker, so one press shows one dialog even though move and up
        // events reach this listener too.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Read fresh on each press, so a field that was never picked opens on the current
                // date.
                Calendar c = Calendar.getInstance();
                DatePicker picker = new DatePicker(LaterFollowUpActivity.this);
                // Picker years are limited to 2000 through 2099.
                picker.setYearRange(2000, 2099);
                // The seven cases below repeat the same steps and differ only in which String
                // field and which view they read and write.
                switch (view.getId()) {
                    case R.id.approve_time:       //选择审批时间
                        if (approveDate == null) {
                            // Calendar.MONTH counts from 0, so adding 1 gives the 1-based month
                            // the picker takes. For March, get returns 2 and the picker receives
                            // 3.
                            picker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
                        } else {
                            // Reads the stored string by fixed position: characters 0–3 are the
                            // year, 5–6 the month and 8–9 the day. It needs a four-digit year and
                            // a two-digit month and day with one separator between each.
                            int year = StringUtils.parseInt(approveDate.substring(0, 4));
                            int month = StringUtils.parseInt(approveDate.substring(5, 7));
                            int day = StringUtils.parseInt(approveDate.substring(8, 10));
                            picker.setDate(year, month, day);
                        }
                        // The listener writes only this case's field and view, so picking again
                        // replaces the earlier approval date.
                        picker.setOnDatePickListener(new DatePicker.OnDatePickListener() {
                            @Override
                            public void onDatePick(String year, String month, String day) {
                                // Joins the picker's three strings with hyphens. This is the
                                // string the substring parsing above reads back, and the value
                                // onClick sends.
                                StringBuffer sb = new StringBuffer();
                                sb.append(year).append("-").append(month).append("-").append(day);
                                approveDate = sb.toString();
                                approveTimeView.setText(approveDate);
                            }
                        });
                        picker.show();
                        break;
                    case R.id.loan_time:          //放款时间
                        if (loanDate == null) {
                            picker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
                        } else {
                            int year = StringUtils.parseInt(loanDate.substring(0, 4));
                            int month = StringUtils.parseInt(loanDate.substring(5, 7));
                            int day = StringUtils.parseInt(loanDate.substring(8, 10));
                            picker.setDate(year, month, day);
                        }
                        picker.setOnDatePickListener(new DatePicker.OnDatePickListener() {
                            @Override
                            public void onDatePick(String year, String month, String day) {
                                StringBuffer sb = new StringBuffer();
                                sb.append(year).append("-").append(month).append("-").append(day);
                                loanDate = sb.toString();
                                loanTimeView.setText(loanDate);
                            }
                        });
                        picker.show();
                        break;
                    case R.id.net_time:           //选择网签备案
                        if (netRegisterTime == null) {
                            picker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
                        } else {
                            int year = StringUtils.parseInt(netRegisterTime.substring(0, 4));
                            int month = StringUtils.parseInt(netRegisterTime.substring(5, 7));
                            int day = StringUtils.parseInt(netRegisterTime.substring(8, 10));
                            picker.setDate(year, month, day);
                        }
                        picker.setOnDatePickListener(new DatePicker.OnDatePickListener() {
                            @Override
                            public void onDatePick(String year, String month, String day) {
                                StringBuffer sb = new StringBuffer();
                                sb.append(year).append("-").append(month).append("-").append(day);
                                netRegisterTime = sb.toString();
                                netTimeView.setText(netRegisterTime);
                            }
                        });
                        picker.show();
                        break;
                    case R.id.management_time:    //房管局登记
                        if (housingRegisterTime == null) {
                            picker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
                        } else {
                            int year = StringUtils.parseInt(housingRegisterTime.substring(0, 4));
                            int month = StringUtils.parseInt(housingRegisterTime.substring(5, 7));
                            int day = StringUtils.parseInt(housingRegisterTime.substring(8, 10));
                            picker.setDate(year, month, day);
                        }
                        picker.setOnDatePickListener(new DatePicker.OnDatePickListener() {
                            @Override
                            public void onDatePick(String year, String month, String day) {
                                StringBuffer sb = new StringBuffer();
                                sb.append(year).append("-").append(month).append("-").append(day);
                                housingRegisterTime = sb.toString();
                                managementTimeView.setText(housingRegisterTime);
                            }
                        });
                        picker.show();
                        break;
                    case R.id.bank_time:      //抵押银行
                        if (mortgageTime == null) {
                            picker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
                        } else {
                            int year = StringUtils.parseInt(mortgageTime.substring(0, 4));
                            int month = StringUtils.parseInt(mortgageTime.substring(5, 7));
                            int day = StringUtils.parseInt(mortgageTime.substring(8, 10));
                            picker.setDate(year, month, day);
                        }
                        picker.setOnDatePickListener(new DatePicker.OnDatePickListener() {
                            @Override
                            public void onDatePick(String year, String month, String day) {
                                StringBuffer sb = new StringBuffer();
                                sb.append(year).append("-").append(month).append("-").append(day);
                                mortgageTime = sb.toString();
                                bankTimeView.setText(mortgageTime);
                            }
                        });
                        picker.show();
                        break;
                    case R.id.key_time:       //领取钥匙
                        if (keyTime == null) {
                            picker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
                        } else {
                            int year = StringUtils.parseInt(keyTime.substring(0, 4));
                            int month = StringUtils.parseInt(keyTime.substring(5, 7));
                            int day = StringUtils.parseInt(keyTime.substring(8, 10));
                            picker.setDate(year, month, day);
                        }
                        picker.setOnDatePickListener(new DatePicker.OnDatePickListener() {
                            @Override
                            public void onDatePick(String year, String month, String day) {
                                StringBuffer sb = new StringBuffer();
                                sb.append(year).append("-").append(month).append("-").append(day);
                                keyTime = sb.toString();
                                keyTimeView.setText(keyTime);
                            }
                        });
                        picker.show();
                        break;
                    case R.id.room_time:        //快递到房
                        if (roomTime == null) {
                            picker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
                        } else {
                            int year = StringUtils.parseInt(roomTime.substring(0, 4));
                            int month = StringUtils.parseInt(roomTime.substring(5, 7));
                            int day = StringUtils.parseInt(roomTime.substring(8, 10));
                            picker.setDate(year, month, day);
                        }
                        picker.setOnDatePickListener(new DatePicker.OnDatePickListener() {
                            @Override
                            public void onDatePick(String year, String month, String day) {
                                StringBuffer sb = new StringBuffer();
                                sb.append(year).append("-").append(month).append("-").append(day);
                                roomTime = sb.toString();
                                roomTimeView.setText(roomTime);
                            }
                        });
                        picker.show();
                        break;
                }

                break;
        }

        // Returning false leaves the event unconsumed, so the view's normal touch handling still
        // runs.
        return false;
    }

    /**
     * Handles the followBook reply. The body is expected to be a JSON object holding "msg" and
     * "data" strings.
     */
    private ResultCallback<String> requestListener = new ResultCallback<String>() {
        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                // The body is parsed twice, once for each key. getString throws JSONException when
                // a key is missing; the catch only prints the stack trace, so no message reaches
                // the user.
                String code = new JSONObject(response.get()).getString("msg");
                String data = new JSONObject(response.get()).getString("data");

                if (what == 1) {
                    // Success is the exact, case-sensitive string "ok" in "msg". On success, every
                    // activity tracked by AppManager but MainActivity is finished, not just this one.
                    if ("ok".equals(code)) {
                        showToast("数据更新成功");
                        AppManager.getInstance().finishAllActivities();
                    } else {
                        // For any msg other than "ok", the server's "data" text is shown as the
                        // message.
                        showToast(data);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {

        }
    };

}
