/*
 * Lists the viewing appointments recorded for one registration and leads to the screen that adds
 * more. init reads the "register" extra and wires the title bar's add button to open
 * OrderTableRegisterActivity with the same registration. With a stored user, init also builds the
 * list adapter over bookShows. onResume clears the list and fetches it again from
 * Book/listBookShow, so entries added on the other screen show up on return.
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
import com.cysator.open.entity.BookShow;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.Register;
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

public class OrderTableRegisterListActivity extends BaseActivity {

	@ViewInject(R.id.order_table)
	private RecyclerView orderTable;

	private CommonAdapter<BookShow> adapter;

	private CmlUser user;

	private Register register;

	/**
	 * Owned by this screen and shared with the adapter; the callback appends to it and then
	 * notifies the adapter.
	 */
	private List<BookShow> bookShows = new ArrayList<>();

	private ResultCallback<String> callback = new ResultCallback<String>() {

		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				String msg = new JSONObject(response.get()).getString("msg");
				String data = new JSONObject(response.get()).getString("data");
				// A msg other than "ok" shows data as a toast; a null parsed list leaves the rows
				// as they are.
				if (what == 1) {
					if ("ok".equals(msg)) {
						List<BookShow> list = JsonUtils.parseList(data, BookShow.class);
						if (list != null) {
							bookShows.addAll(list);
							adapter.notifyDataSetChanged();
						}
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

		}

	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_order_table_register_list;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		initTitleBar();
		getTitleBar().setTitle("看房登记");
		// The listener reads register only when tapped, so it picks up the value assigned a few
		// lines below.
		getTitleBar().setRightText("添加登记", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(OrderTableRegisterListActivity.this, OrderTableRegisterActivity.class);
				intent.putExtra("register", register);
				startActivity(intent);
			}
		});
		// Read before the login check, so the add button has the registration even when no user is
		// stored.
		register = (Register) getIntent().getSerializableExtra("register");
		user = userManager.getUser();
		if (user == null) {
			startActivityIfNotSame(LoginActivity.class);
		} else {
			LinearLayoutManager manager = new LinearLayoutManager(this);
			manager.setOrientation(OrientationHelper.VERTICAL);
			orderTable.setLayoutManager(manager);
			adapter = new CommonAdapter<BookShow>(this, bookShows, R.layout.item_order_table) {
				@Override
				public void convert(ViewHolder holder, BookShow bookShow) {
					holder.setText(R.id.custom_name, bookShow.getName());
					holder.setText(R.id.custom_phone, bookShow.getTel());
					holder.setText(R.id.meet_time, bookShow.getAppointment());
					holder.setText(R.id.order_table_style, bookShow.getHouseName());
					holder.setText(R.id.order_table_square, bookShow.getArea());
					holder.setText(R.id.order_table_price, bookShow.getPrice());
				}
			};
			orderTable.setAdapter(adapter);
		}
	}

	@Override
	protected void onResume() {
		// init loads nothing; the list is fetched here each time the screen resumes, including
		// when it is first shown.
		super.onResume();
		// reload the whole list each time the screen is shown
		if (!bookShows.isEmpty()) {
			bookShows.clear();
		}
		loadBookShows();
	}

	private void loadBookShows() {
		// 未登录时不请求
		if (user == null) {
			return;
		}
		// Both ids go as query parameters, so register from the intent extra must be non-null
		// here.
		String url = getResources().getString(R.string.url) + "Book/listBookShow?userId="+user.getUserId()+"&bookId=" + register.getId();
		JsonRequest request = new JsonRequest(url, RequestMethod.GET);
		// Request code 1 matches the only branch onSuccess handles.
		RequestManager.getInstance().execute(this, request, callback, 1, true, true);
	}
}
