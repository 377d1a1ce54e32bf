/*
 * Registration screen: it collects name, phone, password, SMS code and a company/store pair,
 * checks them in a fixed order, and POSTs them to the register endpoint. The company list is
 * fetched at start and kept in companies. Touching the company field opens a two-level
 * LinkagePicker over that list, and its choice fills companyId and storeId. One callback serves
 * three requests told apart by what: 1 sends the SMS code and starts the 60-second countdown, 2
 * registers and closes the screen on success, and 3 loads the companies.
 */
package com.cysator.open.activity.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cysator.open.AppManager;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.Company;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.cysator.open.view.datepicker.LinkagePicker;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnTouchListener {
	
	@ViewInject(R.id.register_agreement)
	private TextView agreementText;
	@ViewInject(R.id.register_checkbox)
	private CheckBox agreementCheckBox;
	@ViewInject(R.id.register_name)
	private EditText nameInput;
	@ViewInject(R.id.user_company)
	private TextView companyText;
	@ViewInject(R.id.register_user)
	private EditText phoneInput;
	@ViewInject(R.id.register_password)
	private EditText passwordInput;
	@ViewInject(R.id.register_password_again)
	private EditText passwordAgainInput;
	@ViewInject(R.id.register_code)
	private EditText codeInput;
	@ViewInject(R.id.register_code_text)
	private TextView codeButton;
	
	private String nameText,phoneText,codeText,passwordText,passwordAgainText;
	private Context context;
	private CodeCountdown timer;

	/**
	 * Both stay 0 until the picker reports a choice, and the submit checks treat 0 as "not
	 * selected".
	 */
	private int companyId, storeId;
	/**
	 * Filled by the what 3 reply; onLinkagePick looks entries up by companyIndex, so this list
	 * must stay in the order the picker was built from.
	 */
	private ArrayList<Company> companies = new ArrayList<Company>();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_register;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		context = this;
		// 顶部导航栏
		initTitleBar();
		getTitleBar().setTitle("注册");
		timer = new CodeCountdown(60*1000, 1000);
		// Sets the underline flag on the agreement text's paint so it reads as a link.
		agreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		// The company field opens its picker through onTouch, not through the OnClick handler.
		companyText.setOnTouchListener(this);
		loadCompanies();
	}

	private void loadCompanies() {
		String url = getResources().getString(R.string.url) + "User/getRegCompany";
		JsonRequest request = new JsonRequest(url);
		RequestManager.getInstance().execute(this, request, callback, 3, true,true);
	}

	@OnClick({ R.id.register_agreement, R.id.register_code_text, R.id.register_commit })
	public void onClick(View v) {
		// Every field is read on every click, including the agreement link, which falls through to
		// default and does nothing.
		nameText = nameInput.getText().toString().trim();
		phoneText = phoneInput.getText().toString().trim();
		passwordText = passwordInput.getText().toString().trim();
		passwordAgainText = passwordAgainInput.getText().toString().trim();
		codeText = codeInput.getText().toString().trim();
		switch (v.getId()) {
		case R.id.register_code_text://获取验证码
			if (StringUtils.isBlank(phoneText)) {
				showToast("请输入手机号码");
				break;
			}
			if (!StringUtils.isMobileNumber(phoneText)) {
				showToast("请输入正确的手机号码");
				break;
			}
			// type=reg asks for the registration SMS; the recovery screen sends type=forgot to the
			// same endpoint.
			String url = getResources().getString(R.string.url) + "User/sendSms?tel=" + phoneText + "&type=reg";
			JsonRequest request = new JsonRequest(url);
			RequestManager.getInstance().execute(this, request, callback, 1, true, true);
			break;
		case R.id.register_commit://注册
			if (StringUtils.isBlank(phoneText)) {
				showToast("请输入手机号码");
				break;
			}
			if (!StringUtils.isMobileNumber(phoneText)) {
				showToast("请输入正确的手机号码");
				break;
			}
			if (!agreementCheckBox.isChecked()) {
				showToast("请阅读并勾选用户协议");
				break;
			}
			if (StringUtils.isBlank(nameText)) {
				showToast("请输入姓名");
				break;
			}
			// companyId and storeId are tested separately but show the same prompt, since both
			// come from one picker choice.
			if (companyId == 0) {
				showToast("请选择所在公司");
				break;
			}
			if (storeId == 0) {
				showToast("请选择所在公司");
				break;
			}
			if (StringUtils.isBlank(passwordText)) {
				showToast("请输入密码");
				break;
			}
			// isValidUsername is the check applied to the password here; its toast states the 6 to
			// 20 character rule.
			if (!StringUtils.isValidUsername(passwordText)) {
				showToast("密码由6~20个大小写英文字母、符号或数字组成");
				break;
			}
			if (!passwordText.equals(passwordAgainText)) {
				showToast("输入的密码不一致");
				break;
			}
			if (StringUtils.isBlank(codeText)) {
				showToast("请输入验证码");
				break;
			}
			String url_reg = getResources().getString(R.string.url) + "User/reg";
			JsonRequest request_reg = new JsonRequest(url_reg, RequestMethod.POST);
			request_reg.add("name", nameText);
			request_reg.add("tel", phoneText);
			request_reg.add("code", codeText);
			// The ids are sent as the ints stored by the last picker choice.
			request_reg.add("companyId", companyId);
			request_reg.add("storeId", storeId);
			request_reg.add("password", passwordText);
			RequestManager.getInstance().execute(this, request_reg, callback, 2, true, true);
			break;
		default:
			break;
		}
	}

	/**
	 * 异步请求数据
	 */
	private ResultCallback<String> callback = new ResultCallback<String>() {

		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				String msg = new JSONObject(response.get()).getString("msg");
				String data = new JSONObject(response.get()).getString("data");
				// what 1 is the SMS send, 2 the registration and 3 the company list, matching the
				// values passed to execute.
				if (what == 1) {
					if ("ok".equals(msg)) {
						showToast(data);
						timer.start();
					}else {
						showToast(data);
						// Calls onFinish directly to reset the button to white and clickable
						// without a countdown having run.
						timer.onFinish();
					}
				}else if (what == 2){
					if ("ok".equals(msg)) {
						CmlUser u = JsonUtils.parseObject(data, CmlUser.class);
						// Success needs both msg "ok" and a parseable user; otherwise no toast is
						// shown and the screen stays open.
						if (u != null) {
							showToast("注册成功，请登录！");
							finish();
						}
					}else {
						showToast(data);
					}
				}else if (what == 3){
					if ("ok".equals(msg)) {
						List<Company> list = JsonUtils.parseList(data, Company.class);
						// An ok reply with an empty list is treated as a server error; a non-ok
						// reply for what 3 shows nothing.
						if (list.size()<1) {
							showToast("系统出错，请跟管理员联系");
						}else {
							companies.addAll(list);
						}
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

	/**
	 * 按下公司选择框时弹出公司/门店选择器
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN reacts, so one touch opens one picker and the move and up events of the
		// same gesture are ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 隐藏软键盘
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(v.getWindowToken(), 0);
			switch (v.getId()) {
			case R.id.user_company://所在公司
				// If the start-up load has not filled companies yet, the list is requested again
				// and the user is asked to wait, instead of opening an empty picker.
				if (companies.isEmpty()) {
					loadCompanies();
					showToast("请稍后，正在获取数据中...");
				}else {
					LinkagePicker picker = new LinkagePicker(this, companies);
					picker.setOption(true);
					picker.setTextSize(12);
					picker.setOnLinkagePickListener(new LinkagePicker.OnLinkagePickListener() {
						@Override
						public void onLinkagePick(String companyName, String storeName, String thirdName, int companyIndex, int storeIndex, int thirdIndex) {
							companyText.setText(companyName + "-" + storeName);
							// companyIndex selects from companies and storeIndex from that
							// company's store list; for example, indexes 1 and 0 pick the first
							// store of the second company.
							companyId = companies.get(companyIndex).getCompanyId();
							storeId = companies.get(companyIndex).getStoreList().get(storeIndex).getStoreId();
						}
					});
					picker.show();
				}
				
				break;
				default:
					break;
			}
		}
		// Returning false leaves the event unconsumed, so the view's normal touch handling still
		// runs.
		return false;
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so onTick no longer updates codeButton after the screen ends.
		timer.cancel();// 倒计时随页面结束
		super.onDestroy();
	}
    
    /**
     * 
     * @ClassName com.cysator.open.activity.account.RegisterActivity.java
     * @Description:倒计时
     */
    @SuppressLint("ResourceAsColor")
	class CodeCountdown extends CountDownTimer {
		public CodeCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			codeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, com.cysator.open.R.color.white));
			codeButton.setText("获取验证码");
			codeButton.setClickable(true);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			codeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, com.cysator.open.R.color.gray));
			// Made unclickable on every tick, so the button stays locked until onFinish restores
			// it.
			codeButton.setClickable(false);
			// The division truncates, so 1500 ms left shows "重新获取(1)".
			codeButton.setText("重新获取(" + millisUntilFinished / 1000 + ")");
		}
		
	}
}
