/*
 * Lists account log entries for the logged-in user from the Book/listStoreAccountLog endpoint, one
 * page at a time, with filters for project, date range and month. Each filter change (a project
 * result, a popup choice or a date pick) resets page to 1, empties accounts and calls
 * loadAccounts. The shared callback appends each returned page, advances page and replaces the two
 * totals. Pull-to-refresh does the same reset, load-more requests the next page after a one-second
 * delay, and tapping a row opens DealRecordStoreActivity with that account's id as storeId.
 * Without a logged-in user the list is never set up and the login screen is opened instead.
 */
package com.cysator.open.activity.personal.project;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.cysator.open.R;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.Account;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.refresh.PtrClassicFrameLayout;
import com.cysator.open.refresh.PtrFrameLayout;
import com.cysator.open.refresh.PtrHandler;
import com.cysator.open.refresh.footer.OnLoadMoreListener;
import com.cysator.open.refresh.util.RecyclerAdapterWithHF;
import com.cysator.open.view.adapter.CommonAdapter;
import com.cysator.open.view.adapter.CommonAdapter.OnItemClickListener;
import com.cysator.open.view.adapter.ViewHolder;
import com.cysator.open.view.datepicker.DatePicker;
import com.cysator.open.view.datepicker.DatePicker.OnDatePickListener;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DealRecordBossActivity extends BaseActivity implements OnTouchListener{

	@ViewInject(R.id.date_min)
	private TextView dateMinView;
	
	/**
	 * Start of the date range, stored as year/month/day joined with slashes; it is null until a
	 * date is picked and is only sent when not blank.
	 */
	private String dateMin;
	
	@ViewInject(R.id.date_max)
	private TextView dateMaxView;
	
	/**
	 * End of the date range, in the same form as dateMin and sent under the same rule.
	 */
	private String dateMax;
	
	@ViewInject(R.id.month)
	private ImageView monthView;
	
	private View popupView;
	
	private PopupWindow popupWindow;

	private RecyclerView statusRecyclerView;
	
	private CommonAdapter<String> statusAdapter;
	
	/**
	 * Month filter chosen in the popup, as the option's position plus one; 0 means no month
	 * parameter is sent, and once set it stays set.
	 */
	private int month;
	
	@ViewInject(R.id.predict)
	private TextView predictView;
	
	@ViewInject(R.id.settle_accounts)
	private TextView settleAccountsView;
	
	@ViewInject(R.id.rotate_header_list_view_frame)
	private PtrClassicFrameLayout refreshLayout;
	
	@ViewInject(R.id.custom_gather)
	private RecyclerView recyclerView;

	private CommonAdapter<Account> adapter;
	
	private CmlUser user;
	
	private RecyclerAdapterWithHF headerAdapter;
	
	@ViewInject(R.id.project)
	private TextView projectView;

	private String projectName;
	
	/**
	 * Project id returned by ProjectActivity; a missing extra gives -1, so any value of 0 or less
	 * leaves the filter off.
	 */
	private int villageId;
	
	/**
	 * Backing list shared by the adapter, the row click handler and the callback; pages are
	 * appended to it, and it is cleared on every reset.
	 */
	private List<Account> accounts = new ArrayList<Account>();
	
	/**
	 * Next page number to request; only the callback advances it, and only when a non-empty page
	 * arrives.
	 */
	private int page = 1;
	
	/**
	 * Popup choices, filled once in init.
	 */
	private List<String> monthOptions = new ArrayList<String>();
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_deal_record_boss;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		initTitleBar();
		getTitleBar().setTitle("交易记录");
		user=userManager.getUser();
		// Everything below relies on user.getUserId(), so the screen is only wired up when someone
		// is logged in.
		if(user!=null){
			monthOptions.add("本月");
			monthOptions.add("上月");
			dateMinView.setOnTouchListener(this);
			dateMaxView.setOnTouchListener(this);
			LinearLayoutManager layoutManager = new LinearLayoutManager(this);  
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);  
			recyclerView.setLayoutManager(layoutManager);
			adapter = new CommonAdapter<Account>(this, accounts, R.layout.item_deal_record_boss) {
				
				@Override
				public void convert(ViewHolder holder, Account account) {
					holder.setText(R.id.company_name, account.getCompanyName()+" - "+account.getName());
					holder.setText(R.id.project_name,"项目名称："+account.getVillageName());
					holder.setText(R.id.time,account.getAddtime());
					holder.setText(R.id.predict,"预计佣金：￥"+account.getFeeShould());
					holder.setText(R.id.settle_accounts,"实际结佣：￥"+account.getFeeOver());
				}
			};
			headerAdapter = new RecyclerAdapterWithHF(adapter);
			recyclerView.setAdapter(headerAdapter);
			
			refreshLayout.disableWhenHorizontalMove(true);
			refreshLayout.setPullToRefresh(false);
			refreshLayout.setKeepHeaderWhenRefresh(true);
			refreshLayout.setLastUpdateTimeRelateObject(this);
			// After 150 ms, autoRefresh runs onRefreshBegin, which makes the first request;
			// nothing else in init loads data.
			refreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshLayout.autoRefresh();
				}
			}, 150);
			refreshLayout.setPtrHandler(new PtrHandler() {
				@Override
				public void onRefreshBegin(PtrFrameLayout frame) {
					// The list is cleared before the request so the callback refills it from page
					// 1. refreshComplete is called right after the request is issued, not from the
					// callback. Load-more is re-enabled in case an earlier empty page switched it
					// off.
					accounts.clear();
					page = 1;
					loadAccounts();
					adapter.notifyDataSetChanged();
					refreshLayout.refreshComplete();
					refreshLayout.setLoadMoreEnable(true);// 下拉刷新后上拉加载可用
				}
			});
			refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
				@Override
				public void loadMore() {
					// After one second this asks for whatever page the last successful load left.
					// loadMoreComplete(true) is reported whatever the server returns; an empty
					// reply later switches load-more off in the callback.
					refreshLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadAccounts();
							refreshLayout.loadMoreComplete(true);
						}
					}, 1000);
				}
			});
			
			adapter.setOnItemClickLitener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(View parent, int position) {
					// position indexes accounts directly because the adapter was built on that
					// same list.
					Account  account=accounts.get(position);
					Intent intent=new Intent(getApplicationContext(), DealRecordStoreActivity.class);
					intent.putExtra("storeId", account.getId());
					startActivity(intent);
				}
			});

		}else {
			startActivityIfNotSame(LoginActivity.class);
		}
	}

	/**
	 * Project opens ProjectActivity with the current label text. Month opens the option popup with
	 * type 4, the only type the popup reacts to.
	 */
	@OnClick({R.id.project,R.id.month})
	public void onClick(View  v){
		switch (v.getId()) {
		case R.id.project:
			//跳到项目界面
			Intent intent=new Intent(getApplicationContext(), ProjectActivity.class);
			intent.putExtra("name", projectView.getText().toString());
			startActivityForResult(intent, 0);
			break;
		case R.id.month:
			showStatusPopup(monthView, monthOptions, 4);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 from the project picker is handled, and resultCode isn't checked, so
		// any returned Intent is applied. The list is emptied before loadAccounts so the new
		// project's rows start from page 1.
		if (data != null&&requestCode==0) {
			projectName=data.getStringExtra("name");
			villageId=data.getIntExtra("id", -1);
			
			projectView.setText(projectName);
			
			page=1;
			if(!accounts.isEmpty()){
				accounts.clear();
				adapter.notifyDataSetChanged();
			}
			
			loadAccounts();
		}
	}
	
	/**
	 * Builds a GET to the base url resource plus Book/listStoreAccountLog, carrying userId and
	 * page as p. It adds villageId, dateMin, dateMax and month only when they are set. Filters
	 * accumulate, so picking a date keeps the project and month chosen earlier. The code 1 passed
	 * to execute is the what value the callback handles.
	 */
	private void loadAccounts(){
		String url=getResources().getString(R.string.url)+"Book/listStoreAccountLog";
		JsonRequest request=new JsonRequest(url, RequestMethod.GET);
		request.add("userId", user.getUserId());
		request.add("p", page);
		if(villageId>0){
			request.add("villageId", villageId);
		}
		if(StringUtils.isNotBlank(dateMin)){
			request.add("dateMin", dateMin);
		}
		if(StringUtils.isNotBlank(dateMax)){
			request.add("dateMax", dateMax);
		}
		if(month>0){
			request.add("month", month);
		}
		RequestManager.getInstance().execute(this, request, callback, 1, true, false);
	}
	
	private ResultCallback<String> callback=new ResultCallback<String>() {
		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				// The body is parsed again for each field read. msg "ok" means success; otherwise
				// data holds the text shown in a toast. A missing key throws JSONException, which
				// is only printed, so the screen keeps its previous rows and totals.
				String msg=new JSONObject(response.get()).getString("msg");
				String data=new JSONObject(response.get()).getString("data");
				switch (what) {
				case 1:
					if("ok".equals(msg)){
						// The totals are read from every page's response, so each page replaces
						// them rather than adding to them.
						String predict=new JSONObject(response.get()).getString("feeShouldTotal");
						String settleAccounts=new JSONObject(response.get()).getString("feeOverTotal");
						predictView.setText(predict);
						settleAccountsView.setText(settleAccounts);
						List<Account> lists=JsonUtils.parseList(data, Account.class);
						// An empty page marks the end of the list. Load-more stays off until the
						// next pull-to-refresh turns it back on, and page is left unchanged.
						if (StringUtils.isEmpty(lists)) {
							refreshLayout.setLoadMoreEnable(false);
							refreshLayout.loadMoreComplete(false);
						} else {
							accounts.addAll(lists);
							adapter.notifyDataSetChanged();
							page++;
						}
					}else {
						showToast(data);
					}
					break;
				default:
					break;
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
	
	/**
	 * Builds a new popup on each call that lists options. Choosing one sets month when type is 4,
	 * resets paging, reloads and dismisses the popup. Being focusable and outside-touchable, with
	 * a background set, lets a tap outside close it. It drops below projectView.
	 */
	private void showStatusPopup(View view,List<String> options,final int type){
		LayoutInflater inflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		popupView=inflater.inflate(R.layout.demand_status_popupwindow, null);
		popupWindow=new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		statusRecyclerView=popupView.findViewById(R.id.status_gather);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);  
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);  
		statusRecyclerView.setLayoutManager(layoutManager);
		statusAdapter= new CommonAdapter<String>(this, options, R.layout.item_demand_option) {
			
			@Override
			public void convert(ViewHolder holder, String str) {
				holder.setText(R.id.demand_option, str);
			}
		};
		statusRecyclerView.setAdapter(statusAdapter);
		statusAdapter.setOnItemClickLitener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(View view, int position) {
				if (type==4) {
					// For example, the second option "上月" at position 1 gives month 2, and "本月" at
					// position 0 gives 1.
					month=position+1;
				}
				page=1;
				if(!accounts.isEmpty()){
					accounts.clear();
					adapter.notifyDataSetChanged();
				}
				loadAccounts();
				
				popupWindow.dismiss();
			}
		});
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(projectView, 0, 0);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
			
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching either date field hides the soft keyboard. The picker opens only on
		// ACTION_DOWN, and returning false leaves the event to the view's own handling.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			Calendar c = Calendar.getInstance();
			switch (v.getId()) {
			case R.id.date_min:
				DatePicker minPicker = new DatePicker(this, 0);
				minPicker.setYearRange(2010, 2099);
				// With no date stored, the picker starts on today; Calendar.MONTH counts from 0,
				// hence the +1. Otherwise the stored string is cut at fixed positions 0-4, 5-7 and
				// 8-10, which expects a four-digit year, a two-digit month and a two-digit day
				// with single separators.
				if (StringUtils.isBlank(dateMin)) {
					minPicker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
				} else {
					minPicker.setDate(StringUtils.parseInt(dateMin.substring(0, 4)),StringUtils.parseInt(dateMin.substring(5, 7)),
							StringUtils.parseInt(dateMin.substring(8, 10)));
				}
				minPicker.setOnDatePickListener(new OnDatePickListener() {
					@Override
					public void onDatePick(String year, String month, String day) {
						// The pick is stored as year/month/day, the form the substring parsing
						// above reads back. The list then reloads from page 1 with the new lower
						// bound.
						StringBuffer buffer = new StringBuffer();
						buffer = buffer.append(year).append("/").append(month).append("/").append(day);
						dateMin = buffer.toString();
						dateMinView.setText(dateMin);
						
						page=1;
						if(!accounts.isEmpty()){
							accounts.clear();
							adapter.notifyDataSetChanged();
						}
						loadAccounts();
					}
				});
				minPicker.show();
				break;
			case R.id.date_max:
				DatePicker maxPicker = new DatePicker(this, 0);
				maxPicker.setYearRange(2010, 2099);
				// Presets the end picker the same way, reading dateMax instead.
				if (StringUtils.isBlank(dateMax)) {
					maxPicker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
				} else {
					maxPicker.setDate(StringUtils.parseInt(dateMax.substring(0, 4)),StringUtils.parseInt(dateMax.substring(5, 7)),
							StringUtils.parseInt(dateMax.substring(8, 10)));
				}
				maxPicker.setOnDatePickListener(new OnDatePickListener() {
					@Override
					public void onDatePick(String year, String month, String day) {
						// Stores the upper bound in the same slash form and reloads from page 1,
						// keeping dateMin and the other filters.
						StringBuffer buffer = new StringBuffer();
						buffer = buffer.append(year).append("/").append(month).append("/").append(day);
						dateMax = buffer.toString();
						dateMaxView.setText(dateMax);
						
						page=1;
						if(!accounts.isEmpty()){
							accounts.clear();
							adapter.notifyDataSetChanged();
						}
						loadAccounts();
					}
				});
				maxPicker.show();
				break;
			default:
				break;
			}
		}
		return false;
	}
}
