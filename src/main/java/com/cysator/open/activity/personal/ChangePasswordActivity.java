/*
 * Lets a stored user change their password. init loads the user, and the confirm button reads the
 * three inputs and checks that the two new entries match. It then posts the old and new password,
 * with the user's token and id, to User/updatePassword under request code 1. The callback reads
 * msg and data from the JSON reply and shows data as a toast either way, closing the screen only
 * when msg is "ok". A failed request shows a generic busy message instead.
 */
package com.cysator.open.activity.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cysator.open.AppManager;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {

	@ViewInject(R.id.change_old_password)
	private EditText oldPasswordInput;

	@ViewInject(R.id.change_new_password)
	private EditText newPasswordInput;

	@ViewInject(R.id.change_new_password_again)
	private EditText newPasswordAgainInput;

	/**
	 * Filled from the inputs on each click after the user check, and trimmed, so " abc " is sent
	 * as "abc".
	 */
	private String oldPassword, newPassword, newPasswordAgain;

	private CmlUser user;

	private ResultCallback<String> callback = new ResultCallback<String>() {

		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				// The body is parsed once per key; a reply missing msg or data throws
				// JSONException, which is only logged, so no toast appears.
				String msg = new JSONObject(response.get()).getString("msg");
				String data = new JSONObject(response.get()).getString("data");
				if (what == 1) {
					if ("ok".equals(msg)) {
						showToast(data);
						AppManager.getInstance().finishCurrentActivity();
					} else {
						showToast(data);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int what, Response<String> response) {
			showToast("系统繁忙，请稍后重试");
		}

	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_change_password;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		initTitleBar();
		getTitleBar().setTitle("修改密码");
		user = userManager.getUser();
		// Without a stored user the login screen is opened, but this screen is not finished and
		// user stays null; submit then opens login again.
		if (user == null) {
			startActivityIfNotSame(LoginActivity.class);
		}
	}

	@OnClick({ R.id.sure_change })
	public void onClick(View view) {
		if (user == null) {
			startActivityIfNotSame(LoginActivity.class);
			return;
		}
		oldPassword = oldPasswordInput.getText().toString().trim();
		newPassword = newPasswordInput.getText().toString().trim();
		newPasswordAgain = newPasswordAgainInput.getText().toString().trim();
		switch (view.getId()) {
		case R.id.sure_change:
			// Only the two new entries are compared, so an empty old password, or two empty
			// matching new ones, still reach the request below.
			if (!newPassword.equals(newPasswordAgain)) {
				showToast("两次输入的密码不一致");
				break;
			}
			String url = getResources().getString(R.string.url) + "User/updatePassword";
			JsonRequest request = new JsonRequest(url, RequestMethod.POST);
			request.add("token", user.getToken());
			request.add("userId", user.getUserId());
			request.add("password", oldPassword);
			request.add("passwordNew", newPassword);
			// Request code 1 is the value onSuccess checks before acting on the reply.
			RequestManager.getInstance().execute(this, request, callback, 1, true, true);
			break;
		default:
			break;
		}
	}

}
