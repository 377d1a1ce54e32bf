/*
 * Second step of password recovery: it takes the mobile number and verified code passed from
 * ForgetFirstActivity, checks the new password entered twice, and POSTs tel, code and password to
 * the reset endpoint. On an ok reply it shows the server's message, closes itself and also passes
 * ForgetFirstActivity.class to AppManager's finishActivity. Any other reply shows the server's
 * data text.
 */
package com.cysator.open.activity.account;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cysator.open.AppManager;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.StringUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetSecondActivity extends BaseActivity {
	
	@ViewInject(R.id.forget_password)
	private EditText passwordInput;
	@ViewInject(R.id.forget_password_again)
	private EditText passwordAgainInput;
	
	private String password,passwordAgain,mobile,code;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_forget_second;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		
		// The keys "mobile" and "code" must match the extras that ForgetFirstActivity puts on its
		// intent.
		mobile = getStringExtra("mobile");
		code = getStringExtra("code");
		
		initTitleBar();
		getTitleBar().setTitle("找回密码(2/2)");
		getTitleBar().setRightText("完成", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				password = passwordInput.getText().toString().trim();
				passwordAgain = passwordAgainInput.getText().toString().trim();
				if (StringUtils.isBlank(password)) {
					showToast("请输入你的新密码");
				}else if (StringUtils.isBlank(passwordAgain)) {
					showToast("请再次输入你的新密码");
				}else if (password.length()<6) {
					showToast("密码前后不能为空格，不少于6位");
				}else if (!password.equals(passwordAgain)) {
					showToast("两次输入的密码不一致");
				}else {
					String url = getResources().getString(R.string.url) + "User/resetPassword";
					JsonRequest request = new JsonRequest(url, RequestMethod.POST);
					request.add("tel", mobile);
					request.add("code", code);
					request.add("password", password);
					RequestManager.getInstance().execute(ForgetSecondActivity.this, request, callback, 1, true, true);
				}
			}
		});
	}
	
	private ResultCallback<String> callback = new ResultCallback<String>() {

		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				String msg = new JSONObject(response.get()).getString("msg");
				String data = new JSONObject(response.get()).getString("data");
				// Only what 1 is ever issued here; replies with any other value are ignored.
				if (what == 1) {
					if ("ok".equals(msg)) {
						showToast(data);
						finish();
						AppManager.getInstance().finishActivity(ForgetFirstActivity.class);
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
}
