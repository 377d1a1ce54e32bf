/*
 * Lists cities fetched from the server and lets the signed-in user pick one. init checks for a
 * stored user. Without one, it opens login and closes this screen and MainActivity. Otherwise it
 * builds a vertical list over the shared `cities` list and sends a GET whose reply is handled by
 * `callback`. Tapping a row saves that city, broadcasts its code and name inside the app, and
 * finishes the screen.
 */
package com.cysator.open.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysator.open.AppManager;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.City;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.cysator.open.view.adapter.CommonAdapter;
import com.cysator.open.view.adapter.ViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/***
 * 选择城市
 */
public class AddressActivity extends BaseActivity {

	@ViewInject(R.id.city_gather)
	private RecyclerView cityList;

	private CommonAdapter<City> adapter;
	private String currentAddress;
	private CmlUser user;
	/**
	 * The adapter holds this instance, so the callback changes it in place instead of replacing
	 * it.
	 */
	private List<City> cities = new ArrayList<City>();

	private ResultCallback<String> callback = new ResultCallback<String>() {
		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				String msg = new JSONObject(response.get()).optString("msg");
				String data = new JSONObject(response.get()).optString("data");

				// Only the request tagged 1 with status "ok" changes the list; any other reply is
				// dropped without feedback.
				if (what == 1 && msg.equals("ok")) {
					List<City> cityList = JsonUtils.parseList(data, City.class);
					// If StringUtils.isEmpty reports the parsed list empty, the cities already
					// shown are kept rather than cleared.
					if (!StringUtils.isEmpty(cityList)) {
						cities.clear();
						cities.addAll(cityList);
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				// Parse errors are only printed, so the user gets no toast in that case.
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int what, Response<String> response) {
			// Shown for any failed request, whatever its tag.
			showToast("系统繁忙，请稍后重试");
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_address;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		initTitleBar();
		getTitleBar().setTitle("选择城市");
		user = userManager.getUser();

		if (user == null) {
			startActivityIfNotSame(LoginActivity.class);
			AppManager.getInstance().finishCurrentActivity();
			AppManager.getInstance().finishActivity(MainActivity.class);
		} else {
			// The row whose name equals this extra keeps its check mark; convert hides the mark on
			// every other row.
			currentAddress = getStringExtra("address");
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
			linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			cityList.setLayoutManager(linearLayoutManager);
			adapter = new CommonAdapter<City>(this, cities, R.layout.item_city) {
				@Override
				public void convert(ViewHolder holder, City city) {
					holder.setText(R.id.message_age, city.getName());
					if (!currentAddress.equals(city.getName())) {
						holder.hide(R.id.sure_gou);
					}
				}
			};
			cityList.setAdapter(adapter);
			adapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					// position indexes the same `cities` list the adapter renders.
					City city = cities.get(position);
					cityManager.saveCity(city);

					// Receivers registered for this action get the chosen city's code and name;
					// LocalBroadcastManager keeps delivery inside the app process.
					Intent intent = new Intent("android.intent.action.CART_BROADCAST");
					intent.putExtra("cityCode", city.getCode());
					intent.putExtra("cityName", city.getName());
					LocalBroadcastManager.getInstance(AddressActivity.this).sendBroadcast(intent);

					AppManager.getInstance().finishCurrentActivity();
				}
			});

			String url = getResources().getString(R.string.url) + "Area/getCity";
			JsonRequest request = new JsonRequest(url, RequestMethod.GET);
			// Sent after the adapter exists, because callback calls adapter.notifyDataSetChanged.
			// Tag 1 is the value callback checks; the two true flags go to RequestManager.execute
			// as given.
			RequestManager.getInstance().execute(this, request, callback, 1, true, true);
		}
	}
}
