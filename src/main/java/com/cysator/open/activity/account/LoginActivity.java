/*
 * Login screen: it checks the phone and password and POSTs them to the login endpoint. On an ok
 * reply it parses the user, stores it through userManager and opens MainActivity with index 2. The
 * same click handler also routes to registration and to the first step of password recovery. Every
 * reply is JSON with msg and data fields: msg "ok" marks success, and otherwise data is shown as
 * the error text.
 */
package com.cysator.open.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cysator.open.AppManager;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName com.cysator.open.activity.account.LoginActivity.java 登录界面
 *
 */
public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.login_user)
	private EditText userInput;
	@ViewInject(R.id.login_password)
	private EditText passwordInput;

	private String phone, password;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
	}

	@OnClick({ R.id.login_forget, R.id.login_commit, R.id.login_register })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_commit:
			login();
			break;
		case R.id.login_register:
			startActivityIfNotSame(RegisterActivity.class);
			break;
		case R.id.login_forget:
			startActivityIfNotSame(ForgetFirstActivity.class);
			break;
		default:
			break;
		}
	}

	private void login() {
		phone = userInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		// Checks run in order and stop at the first failure, each with its own toast, so only a
		// fully valid form reaches the request.
		if (StringUtils.isBlank(phone)) {
			Toast.makeText(getApplicationContext(), "请输入手机号码",
					Toast.LENGTH_SHORT).show();
		} else if (!StringUtils.isMobileNumber(phone)) {
			Toast.makeText(getApplicationContext(), "输入的不是手机号码",
					Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(password)) {
			Toast.makeText(getApplicationContext(), "请输入密码",
					Toast.LENGTH_SHORT).show();
		} else {
			String url = getResources().getString(R.string.url) + "User/login";
			JsonRequest request = new JsonRequest(url, RequestMethod.POST);
			request.add("tel", phone);
			request.add("password", password);
			RequestManager.getInstance().execute(this, request, callback, 1,
					true, true);
		}
	}

	private ResultCallback<String> callback = new ResultCallback<String>() {

		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				// Logs the raw response body before it is parsed.
				Log.i("登录信息", response.get());
				String msg = new JSONObject(response.get()).getString("msg");
				String data = new JSONObject(response.get()).getString("data");
				if (what == 1) {
					if ("ok".equals(msg)) {
						CmlUser u = JsonUtils.parseObject(data, CmlUser.class);
						// If data does not parse into a user, nothing is shown and the screen
						// stays as it is.
						if (u != null) {
							// Copies the parsed id into userId before the user is saved.
							u.setUserId(u.getId());
							userManager.saveUser(u);// 登录成功后，保存用户进程
							Intent intent = new Intent(getApplicationContext(),
									MainActivity.class);
							intent.putExtra("index", 2);
							startActivity(intent);
							// AppManager's finishAllActivities is called only after MainActivity
							// has been started.
							AppManager.getInstance().finishAllActivities();
						}
					} else {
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
