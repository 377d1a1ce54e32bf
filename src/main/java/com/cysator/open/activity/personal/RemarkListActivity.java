/*
 * Lists a book's remarks in a vertical RecyclerView and offers an "add remark" link in the title
 * bar. The comments list is shared between the adapter and the request callback. onResume empties
 * it and calls loadRemarks, which asks the server for the list, and the callback appends the
 * parsed remarks. Returning from the add screen therefore shows the updated list. The adapter is
 * built, and the request sent, only when a user is logged in.
 */
package com.cysator.open.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.BookComment;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.view.adapter.CommonAdapter;
import com.cysator.open.view.adapter.ViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备注列表
 */
public class RemarkListActivity extends BaseActivity {
	@ViewInject(R.id.remark_gather)
	private RecyclerView recyclerView;
	/**
	 * Stays null when there is no user, because it is only built in the logged-in branch of init.
	 */
	private CommonAdapter<BookComment> adapter;
	private int bookId;
	private CmlUser user;
	/**
	 * Filled only by the callback and emptied only in onResume, so it holds exactly one server
	 * reply at a time.
	 */
	private List<BookComment> comments = new ArrayList<>();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_remark_list;
	}
	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		initTitleBar();
		getTitleBar().setTitle("备注列表");
		//设置右边的点击
		getTitleBar().setRightText("添加备注", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//跳转添加备注
				Intent intent = new Intent(RemarkListActivity.this, RemarkAddIndexActivity.class);
				intent.putExtra("bookId",bookId);
				startActivity(intent);
			}
		});
		bookId = getIntExtra("bookId");
		user = userManager.getUser();
		if (user == null) {
			startActivityIfNotSame(LoginActivity.class);
		} else{
			LinearLayoutManager layoutManager = new LinearLayoutManager(this);
			layoutManager.setOrientation(OrientationHelper.VERTICAL);
			recyclerView.setLayoutManager(layoutManager);
			adapter = new CommonAdapter<BookComment>(this, comments, R.layout.item_book_comment) {
				@Override
				public void convert(ViewHolder viewHolder, BookComment bookComment) {
					// Each row shows the remark's add time and its text.
					viewHolder.setText(R.id.comment_time, bookComment.getAddtime());
					viewHolder.setText(R.id.comment_demo, bookComment.getDemo());
				}
			};
			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		//清除
		if (!comments.isEmpty()) {
			comments.clear();
			adapter.notifyDataSetChanged();
		}
		//加载
		loadRemarks();
	}

	/**
	 * 加载备注列表
	 */
	private void loadRemarks() {
		// 未登录时不请求
		if (user == null) {
			return;
		}
		// userId and bookId are appended as raw query values; the reply arrives with request code
		// 1.
		String requestUrl = getResources().getString(R.string.url) + "Book/listBookComment?userId=" +
				user.getUserId() + "&bookId=" + bookId;
		JsonRequest request = new JsonRequest(requestUrl, RequestMethod.GET);
		RequestManager.getInstance().execute(this, request, requestCallback, 1, true, true);
	}

	private ResultCallback<String> requestCallback = new ResultCallback<String>() {
		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				String msg = new JSONObject(response.get()).getString("msg");
				String data = new JSONObject(response.get()).getString("data");
				if (what == 1) {
					if ("ok".equals(msg)) {
						// A null parse result leaves the list as it is.
						List<BookComment> tempComments = JsonUtils.parseList(data, BookComment.class);
						if (tempComments !=null) {
							// Appending, not replacing, relies on onResume having cleared the list
							// before this request was sent.
							comments.addAll(tempComments);
							adapter.notifyDataSetChanged();
						}
					} else{
						// On a non-"ok" reply, the "data" field is shown as the error text.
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
