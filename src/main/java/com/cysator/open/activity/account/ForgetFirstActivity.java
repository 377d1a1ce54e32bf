/*
 * First step of password recovery: the user enters a phone number and requests an SMS code, then
 * enters the code and taps the title bar's next action so the server can check the pair. Both
 * requests share one callback and are told apart by the what value: 1 for sending the code and 2
 * for checking it. The phone number captured when the code is requested is the one that gets
 * checked and passed on, with the code, to ForgetSecondActivity. A 60-second CodeCountdown locks
 * the code button after a successful send.
 */
package com.cysator.open.activity.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.StringUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName com.cysator.open.activity.account.ForgetFirstActivity.java
 * @Description: 找回密码一 
 */
public class ForgetFirstActivity extends BaseActivity {
	
	@ViewInject(R.id.user_phone)
	private EditText phoneInput;
	@ViewInject(R.id.register_code)
	private EditText codeInput;
	@ViewInject(R.id.register_code_text)
	private TextView codeButton;
	
	/**
	 * phone is set only in onClick, so it stays null until a code has been requested; the check
	 * and step two use that captured value, not whatever the field holds later.
	 */
	private String phone,code;
	
	private CodeCountdown timer;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_forget_one;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		
		initTitleBar();
		getTitleBar().setTitle("找回密码(1/2)");
		getTitleBar().setRightText("下一步", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				code = codeInput.getText().toString().trim();
				if (StringUtils.isBlank(code)) {
					showToast("请输入验证码");
				}else if (StringUtils.isBlank(phone)) {
					showToast("请输入手机号码");
				}else {
					// Both values are URL-encoded into the query of a GET; what 2 routes the reply
					// to the check branch of the callback.
					String url = getResources().getString(R.string.url) + "User/checkForgot?tel=" + StringUtils.urlEncode(phone) + "&code=" + StringUtils.urlEncode(code);
					JsonRequest request = new JsonRequest(url);
					RequestManager.getInstance().execute(ForgetFirstActivity.this, request, callback, 2, true, true);
				}
			}});
		
		// Built once here; each successful send starts it again from the full 60 seconds.
		timer = new CodeCountdown(60 * 1000, 1000);
	}

	@OnClick({R.id.register_code_text})
	public void onClick(View v){
		phone = phoneInput.getText().toString().trim();
		// Validation runs before the switch, so a missing or malformed number stops the click
		// before any request is sent.
		if (StringUtils.isBlank(phone)) {
			showToast("请输入手机号码");
			return;
		}else if (!StringUtils.isMobileNumber(phone)) {
			showToast("请输入正确的手机号码");
			return;
		}
		switch (v.getId()) {
		case R.id.register_code_text:
			String url = getResources().getString(R.string.url) + "User/sendSms?tel=" + phone + "&type=forgot";
			JsonRequest request = new JsonRequest(url);
			RequestManager.getInstance().execute(this, request, callback, 1, true, true);
			break;
		default:
			break;
		}
	}

	private ResultCallback<String> callback = new ResultCallback<String>() {

		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				String msg = new JSONObject(response.get()).getString("msg");
				String data = new JSONObject(response.get()).getString("data");
				// what 1 is the SMS send and what 2 the code check, matching the values passed to
				// execute.
				if (what == 1) {
					if ("ok".equals(msg)) {
						timer.start();
						showToast(data);
					}else {
						// Calls onFinish directly to put the button back in its white, clickable
						// state without a countdown having run.
						timer.onFinish();
						showToast(data);
					}
				}else if (what == 2){
					if ("ok".equals(msg)) {
						Intent intent = new Intent(getApplicationContext(), ForgetSecondActivity.class);
						intent.putExtra("code", code);
						intent.putExtra("mobile", phone);
						startActivity(intent);
					}else {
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
			showToast("系统繁忙，请稍后重试");
		}
    };

	@Override
	protected void onDestroy() {
		// Cancelling stops later onTick calls from touching codeButton after the screen is gone.
		timer.cancel();// 倒计时随页面结束
		super.onDestroy();
	}
    
    /**
     * 
     * @ClassName com.cysator.open.activity.account.ForgetFirstActivity.java
     * @Description:倒计时
     */
    @SuppressLint("ResourceAsColor")
	class CodeCountdown extends CountDownTimer {
		public CodeCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			codeButton.setTextColor(ContextCompat.getColor(ForgetFirstActivity.this, com.cysator.open.R.color.white));
			codeButton.setText("获取验证码");
			codeButton.setClickable(true);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			codeButton.setTextColor(ContextCompat.getColor(ForgetFirstActivity.this, com.cysator.open.R.color.gray));
			codeButton.setClickable(false);
			// The division truncates, so 59400 ms left shows "重新获取(59)".
			codeButton.setText("重新获取(" + millisUntilFinished / 1000 + ")");
		}
		
	}
}
