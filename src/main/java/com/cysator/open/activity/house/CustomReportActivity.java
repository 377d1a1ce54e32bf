/*
 * Form for reporting a customer to an estate through a chosen on-site person. init reads that
 * person from the serializable extra "liveUser" and the estate id from "id". For a logged-in user
 * it fills the person's card (name, career, phone, rating, company) and the reporter fields.
 * Confirm checks name, phone and a picked date, then posts Book/addBook with the person's id as
 * signId, as request code 1. The call button opens the dialer with the person's number. The
 * meet-time field opens a date picker that writes the shared appointment string.
 */
package com.cysator.open.activity.house;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cysator.open.AppManager;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.LiveUser;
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

/*****
 *客户报备
 */
public class CustomReportActivity extends BaseActivity implements View.OnTouchListener {

    /********views**********/
    //评分星级
    @ViewInject(R.id.live_user_rating)
    private RatingBar liveUserRating;
    //住点人员姓名
    @ViewInject(R.id.live_user_name)
    private TextView liveUserName;
    //住点人员手机号码
    @ViewInject(R.id.live_user_phone)
    private TextView liveUserPhone;
    //所属公司
    @ViewInject(R.id.live_user_company)
    private TextView liveUserCompany;
    //住点人员职位
    @ViewInject(R.id.live_user_duty)
    private TextView liveUserDuty;
    //客户姓名
    @ViewInject(R.id.custom_name)
    private EditText customName;
    //客户电话
    @ViewInject(R.id.custom_phone)
    private EditText customPhone;
    //客户见面时间
    @ViewInject(R.id.custom_meet_time)
    private TextView customMeetTime;
    //提报团队
    @ViewInject(R.id.report_team)
    private TextView reportTeam;
    //提报人
    @ViewInject(R.id.report_name)
    private TextView reportName;
    //提报人电话
    @ViewInject(R.id.report_phone)
    private TextView reportPhone;

    /*****************views************/

    private String customNameText;

    /**
     * The trimmed phone, like the name above, is captured on each submit.
     */
    private String customPhoneText;

    //传入的LiveUser
    private LiveUser liveUser;
    /**
     * Estate id from the intent extra "id", sent as villageId.
     */
    private int villageId;
    private CmlUser user;

    //客户见面时间
    private String appointment;

    /**
     * Unlike the report without an on-site person, a JSONException here also shows a busy toast.
     */
    private ResultCallback<String> callback = new ResultCallback<String>() {

        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                String msg = new JSONObject(response.get()).getString("msg");
                String data = new JSONObject(response.get()).getString("data");

                if(what == 1){
                    if("ok".equals(msg)){
                        showToast(data);
                        AppManager.getInstance().finishAllActivities();
                    }else{
                        showToast(data);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                showToast("系统繁忙，请稍后重试");
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {

        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_custom_report;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        ViewUtils.inject(this);

        // liveUser is read before the login check. It is used only in the logged-in branch and in
        // the click handler.
        liveUser = (LiveUser) getIntent().getSerializableExtra("liveUser");

        initTitleBar();
        getTitleBar().setTitle("客户报备");

        //传入的villageId
        villageId = getIntExtra("id");

        // Without a logged-in user, login is opened, and neither the card nor the date field is
        // set up.
        user = userManager.getUser();
        if (user == null) {
            startActivityIfNotSame(LoginActivity.class);
        } else {
            customMeetTime.setOnTouchListener(this);
            liveUserName.setText(liveUser.getName());
            // Career is shown in parentheses only when it is not blank. The rating bar takes the
            // level directly.
            if(StringUtils.isNotBlank(liveUser.getCareer())){
                liveUserDuty.setText("(" + liveUser.getCareer() + ")");
            }
            liveUserPhone.setText("电话：" + liveUser.getTel());
            liveUserRating.setRating(liveUser.getLevel());
            liveUserCompany.setText("公司：" + liveUser.getCompanyName());
            reportTeam.setText(user.getCompanyName());
            reportName.setText(user.getName());
            reportPhone.setText(user.getTel());
        }
    }

    @OnClick({R.id.sure_commit, R.id.house_call_phone})
    public void onClick(View v) {
        switch (v.getId()) {
            //确认报备
            case R.id.sure_commit:
                customNameText = customName.getText().toString().trim();
                customPhoneText = customPhone.getText().toString().trim();

                // Checks run in order: name, phone, date. The first empty one shows its toast and
                // stops the submit.
                if (StringUtils.isEmpty(customNameText)) {
                    showToast("请输入客户姓名");
                    break;
                } else if (StringUtils.isEmpty(customPhoneText)) {
                    showToast("请输入客户手机号码");
                    break;
                } else if (StringUtils.isEmpty(appointment)) {
                    showToast("请选择预约时间");
                    break;
                }

                String url = getResources().getString(R.string.url) + "Book/addBook";
                JsonRequest request = new JsonRequest(url, RequestMethod.POST);
                request.add("userId", user.getUserId());
                request.add("villageId", villageId);
                request.add("tel", customPhoneText);
                request.add("name", customNameText);
                request.add("appointment", appointment);
                // signId ties the report to the on-site person taken from liveUser.
                request.add("signId", liveUser.getId());
                // The reply is handled as what 1. Success closes every activity but MainActivity; failure shows
                // the server's data text.
                RequestManager.getInstance().execute(this, request, callback, 1, true, true);

                break;
                //拨打驻点人员电话
            case R.id.house_call_phone:
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + liveUser.getTel())));
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // 隐藏软键盘
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // The keyboard is hidden on every touch event, but the picker opens only on ACTION_DOWN.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            //获取今天的日期
            Calendar calendar=Calendar.getInstance();
            switch (v.getId()){
                //客户见面时间
                case R.id.custom_meet_time:
                    DatePicker meetTime = new DatePicker(this);
                    meetTime.setYearRange(2000, 2099);
                    // Calendar.MONTH is zero-based, hence the +1. A saved date is read by fixed
                    // positions, so "2021-05-09" gives 2021, 5 and 9.
                    if(appointment == null){
                        meetTime.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH));
                    }else{
                        meetTime.setDate(StringUtils.parseInt(appointment.substring(0,4)), StringUtils.parseInt(appointment.substring(5,7)),
                                StringUtils.parseInt(appointment.substring(8,10)));
                    }
                    meetTime.setOnDatePickListener(new DatePicker.OnDatePickListener() {
                        @Override
                        public void onDatePick(String year, String month, String day) {
                            // The hyphen-joined date becomes appointment, read by both the text
                            // field and the submit check.
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(year).append("-").append(month).append("-").append(day);
                            appointment = stringBuffer.toString();
                            customMeetTime.setText(appointment);
                        }
                    });
                    meetTime.show();
                    break;
            }
        }
        // Returning false leaves the touch unconsumed for the view's own handling.
        return false;
    }
}
