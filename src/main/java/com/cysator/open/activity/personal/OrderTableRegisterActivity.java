/*
 * Records a viewing appointment for the registration passed in the "register" extra. With a stored
 * user, init fetches the house types of that registration's village into houseTypes under request
 * code 1. The style picker lists those types, and picking one fills in the area and a computed
 * total price. Touching the meet-time field opens a date picker that stores appointment. The
 * commit button validates the inputs in a fixed order and posts them to Book/addBookShow under
 * request code 2; an "ok" reply to that post closes the screen.
 */
package com.cysator.open.activity.personal;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysator.open.AppManager;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.HouseType;
import com.cysator.open.entity.Register;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.cysator.open.view.adapter.CommonAdapter;
import com.cysator.open.view.adapter.ViewHolder;
import com.cysator.open.view.datepicker.DatePicker;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderTableRegisterActivity extends BaseActivity implements View.OnTouchListener {

	@ViewInject(R.id.order_table_square_layout)
	private LinearLayout squareLayout;

	@ViewInject(R.id.order_table_price_layout)
	private LinearLayout priceLayout;

	@ViewInject(R.id.meet_time)
	private TextView meetTimeView;

	@ViewInject(R.id.order_table_style)
	private TextView styleView;

	@ViewInject(R.id.custom_name)
	private EditText customNameInput;

	@ViewInject(R.id.custom_phone)
	private EditText customPhoneInput;

	@ViewInject(R.id.order_table_square)
	private TextView squareView;

	@ViewInject(R.id.order_table_price)
	private TextView priceView;

	private CmlUser user;

	/**
	 * Null until a date is picked; after that it is both the submitted date and the value the
	 * picker is seeded with when reopened.
	 */
	private String appointment;

	private String customName, customPhone, area, price;

	private Register register;

	/**
	 * Shared by the callback, which appends the fetched types, and the dialog adapter, which is
	 * built over this same list each time the picker opens.
	 */
	private List<HouseType> houseTypes = new ArrayList<>();

	private HouseType selectedHouseType;

	private AlertDialog styleDialog;

	private CommonAdapter<HouseType> houseTypeAdapter;

	private ResultCallback<String> callback = new ResultCallback<String>() {

		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				String msg = new JSONObject(response.get()).getString("msg");
				String data = new JSONObject(response.get()).getString("data");
				if (what == 1) {
					if ("ok".equals(msg)) {
						// A null list adds nothing; no adapter is notified here because the dialog
						// adapter is only created when the picker opens.
						List<HouseType> list = JsonUtils.parseList(data, HouseType.class);
						if (list != null) {
							houseTypes.addAll(list);
						}
					}
				} else if (what == 2) {
					if ("ok".equals(msg)) {
						if("ok".equals(msg)){
							showToast(data);
							AppManager.getInstance().finishCurrentActivity();
						}else{
							showToast(data);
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
		return R.layout.activity_order_table_register;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		initTitleBar();
		getTitleBar().setTitle("看房登记");
		user = userManager.getUser();
		if (user == null) {
			startActivityIfNotSame(LoginActivity.class);
		} else {
			// register is read only when a user exists, and the village request below needs its
			// villageId, so the launching intent must carry a "register" extra.
			register = (Register) getIntent().getSerializableExtra("register");
			meetTimeView.setOnTouchListener(this);
			String url = getResources().getString(R.string.url) + "House/listHouseByVillageId?villageId="
					+ register.getVillageId();
			JsonRequest request = new JsonRequest(url, RequestMethod.GET);
			RequestManager.getInstance().execute(this, request, callback, 1, true, true);
		}
	}

	@OnClick({ R.id.order_table_style, R.id.order_table_square, R.id.order_table_price, R.id.sure_commit })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sure_commit:		
			submitRegister();
			break;
		case R.id.order_table_style:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View dialogView = getLayoutInflater().inflate(R.layout.house_style_dialog, null);
			builder.setView(dialogView);
			RecyclerView recyclerView = dialogView.findViewById(R.id.broker_gather);
			LinearLayoutManager manager = new LinearLayoutManager(this);
			manager.setOrientation(OrientationHelper.VERTICAL);
			recyclerView.setLayoutManager(manager);
			// A new adapter and dialog are made on every tap over the shared houseTypes list, so
			// types that arrived after an earlier opening also appear.
			houseTypeAdapter = new CommonAdapter<HouseType>(this, houseTypes, R.layout.item_demand_option) {
				@Override
				public void convert(ViewHolder holder, HouseType t) {
					holder.setText(R.id.demand_option, t.getName());
				}
			};
			recyclerView.setAdapter(houseTypeAdapter);
			houseTypeAdapter.notifyDataSetChanged();
			houseTypeAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					// position indexes houseTypes directly, because the adapter shows that list in
					// order.
					selectedHouseType = houseTypes.get(position);
					styleView.setText(selectedHouseType.getName());
					
					// Area and price come only from the chosen type, and taps on those rows just
					// show a toast, so the user cannot edit them; a unit price of 1.5 and an area
					// of 100 show as 150.0.
					squareView.setText(selectedHouseType.getArea());
					
					// total price = unit price * area
					priceView.setText(new BigDecimal(selectedHouseType.getPrice()).multiply(new BigDecimal(selectedHouseType.getArea()))+"");
					if (selectedHouseType != null) {
						squareLayout.setVisibility(View.VISIBLE);
						priceLayout.setVisibility(View.VISIBLE);
					}
					// styleDialog is assigned after this listener is set, but item clicks only
					// arrive once the dialog is shown, so by then it refers to the open dialog.
					if (styleDialog != null) {
						styleDialog.dismiss();
					}
				}
			});
			styleDialog = builder.create();
			styleDialog.show();
			break;
		case R.id.order_table_square:
			showToast("不能更改数据");
			break;
		case R.id.order_table_price:
			showToast("不能更改数据");
			break;
		}
	}

	private void submitRegister() {
		customName = customNameInput.getText().toString().trim();
		customPhone = customPhoneInput.getText().toString().trim();
		area = squareView.getText().toString().trim();
		price = priceView.getText().toString().trim();
		
		// Checks run in order and stop at the first failure, each with its own toast; area and
		// price come from the read-only rows, so they are filled only after a house type is
		// picked.
		if (StringUtils.isEmpty(customName)) {
			showToast("请输入客户姓名");
		} else if (StringUtils.isEmpty(customPhone)) {
			showToast("请输入客户手机号码");
		}else if (StringUtils.isEmpty(appointment)) {
			showToast("请选择日期");
		} else if (selectedHouseType == null) {
			showToast("请选择带看户型");
		} else if (StringUtils.isEmpty(area)) {
			showToast("请输入户型面积");
		} else if (StringUtils.isEmpty(price)) {
			showToast("请输入面积");
		}else if (StringUtils.isEmpty(selectedHouseType.getId()+"")) {
			showToast("请选择户型");
		}else{
			String url = getResources().getString(R.string.url)+"Book/addBookShow";
			JsonRequest request = new JsonRequest(url,RequestMethod.POST);
			// bookId is the passed registration's id and houseId is the picked type's id.
			request.add("userId", user.getUserId());
			request.add("bookId", register.getId());
			request.add("tel", customPhone);
			request.add("name", customName);
			request.add("appointment",appointment);
			request.add("houseId", selectedHouseType.getId());
			request.add("price", price);
			request.add("area", area);
			// Request code 2 routes the reply to the branch that toasts data and closes the screen
			// on "ok".
			RequestManager.getInstance().execute(this, request, callback, 2, true, true);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		// The keyboard is hidden on every touch, but the picker opens only on ACTION_DOWN, so a
		// single tap opens a single picker.
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			Calendar calendar = Calendar.getInstance();
			switch (view.getId()) {
			case R.id.meet_time:
				DatePicker picker = new DatePicker(this);
				picker.setYearRange(2000, 2099);
				if (appointment == null) {
					// Calendar.MONTH counts from 0, hence the +1; today seeds the picker until a
					// date has been picked, and the saved date seeds it after that.
					picker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
							calendar.get(Calendar.DATE));
				} else {
					// appointment is formatted as yyyy-MM-dd
					picker.setDate(StringUtils.parseInt(appointment.substring(0, 4)),
							StringUtils.parseInt(appointment.substring(5, 7)), StringUtils.parseInt(appointment.substring(8, 10)));
				}
				picker.setOnDatePickListener(new DatePicker.OnDatePickListener() {
					@Override
					public void onDatePick(String year, String month, String day) {
						// The picker's strings are joined as given; the substring offsets used on
						// reopening (0-4, 5-7, 8-10) expect a four-digit year and two-digit month
						// and day.
						StringBuffer buffer = new StringBuffer();
						buffer.append(year).append("-").append(month).append("-").append(day);
						appointment = buffer.toString();
						meetTimeView.setText(appointment);
					}
				});
				picker.show();
				break;
			}
		}
		// Returning false leaves the touch unconsumed, so the view's own handling still runs.
		return false;
	}
}
