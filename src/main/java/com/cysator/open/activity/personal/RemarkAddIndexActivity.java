/*
 * Lets the user type a remark for a book and post it to the server. init reads the "bookId" extra
 * and sends the user to login if there is no user. The sure_add button POSTs the trimmed text with
 * userId and bookId, and the callback for request code 1 shows the server's "data" text, closing
 * the screen only when "msg" is "ok".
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

/**
 * 添加备注
 */
public class RemarkAddIndexActivity extends BaseActivity {
	@ViewInject(R.id.remark_content)
	private EditText remarkContentInput;
	private String content;
	private CmlUser user;
	/**
	 * Taken from the "bookId" extra set by the remark list or the details screen.
	 */
	private int bookId;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_remark_add_index;
	}
	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		initTitleBar();
		getTitleBar().setTitle("添加备注");
		bookId = getIntExtra("bookId");
		user = userManager.getUser();
		if (user == null) {
			startActivityIfNotSame(LoginActivity.class);
		}
	}

	@OnClick({R.id.sure_add})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sure_add: {
				// The login check is repeated at tap time because init only redirects and leaves
				// user null.
				if (user == null) {
					startActivityIfNotSame(LoginActivity.class);
					return;
				}
				//添加备注
				content = remarkContentInput.getText().toString().trim();
				String requestUrl = getResources().getString(R.string.url) + "Book/addBookComment";
				JsonRequest request = new JsonRequest(requestUrl, RequestMethod.POST);
				request.add("userId", user.getUserId());
				request.add("bookId", bookId);
				// The remark text is sent under the key "demo".
				request.add("demo", content);
				RequestManager.getInstance().execute(RemarkAddIndexActivity.this, request, requestCallback, 1, true, true);

			}
			break;
		}
	}

	private ResultCallback<String> requestCallback = new ResultCallback<String>() {
		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				String msg = new JSONObject(response.get()).getString("msg");
				String data = new JSONObject(response.get()).getString("data");
				if (what == 1) {
					// Either way "data" carries the message. On success the screen closes, and the
					// list's onResume then reloads and shows the new remark.
					if ("ok".equals(msg)) {
						showToast(data);
						AppManager.getInstance().finishCurrentActivity();
					} else{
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
