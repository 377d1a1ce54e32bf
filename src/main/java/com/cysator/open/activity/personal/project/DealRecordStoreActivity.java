/*
 * Shows the detailed account log entries of one store, passed in as the storeId extra, fetched
 * page by page from Book/listDetailAccountLog. The flow mirrors the list screen that opens it. A
 * delayed autoRefresh makes the first request, pull-to-refresh resets page and accounts, and
 * load-more asks for the next page after one second. The callback appends rows, advances page and
 * replaces the two totals. Without a logged-in user the login screen is opened instead.
 */
package com.cysator.open.activity.personal.project;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cysator.open.R;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.AccountStore;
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
import com.cysator.open.view.adapter.ViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DealRecordStoreActivity extends BaseActivity {

	@ViewInject(R.id.rotate_header_list_view_frame)
	private PtrClassicFrameLayout refreshLayout;
	
	@ViewInject(R.id.custom_gather)
	private RecyclerView recyclerView;

	private CommonAdapter<AccountStore> adapter;
	
	private CmlUser user;
	
	private RecyclerAdapterWithHF headerAdapter;
	
	@ViewInject(R.id.predict)
	private TextView predictView;
	
	@ViewInject(R.id.settle_accounts)
	private TextView settleAccountsView;
	
	/**
	 * Store whose entries are listed. A value of 0 or less leaves the storeId parameter off, so
	 * the request then carries only userId and the page.
	 */
	private int storeId;
	
	/**
	 * Backing list for the adapter, appended to per page and cleared on each pull-to-refresh.
	 */
	private List<AccountStore> accounts = new ArrayList<AccountStore>();
	
	/**
	 * Next page to request; only a non-empty response advances it.
	 */
	private int page = 1;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_deal_record_store;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		initTitleBar();
		getTitleBar().setTitle("门店记录");
		user=userManager.getUser();
		if(user!=null){
			// Read once here; every later refresh and load-more reuses it.
			storeId=getIntExtra("storeId");
			
			LinearLayoutManager layoutManager = new LinearLayoutManager(this);  
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);  
			recyclerView.setLayoutManager(layoutManager);
			adapter = new CommonAdapter<AccountStore>(this, accounts, R.layout.item_deal_record_store) {
				
				@Override
				public void convert(ViewHolder holder, AccountStore account) {
					holder.setText(R.id.name,account.getRegisterName());
					TextView statusView=holder.getView(R.id.status);
					statusView.setText("( "+account.getStatusName()+" )");
					// Statuses 0, 1 and 2 are shown blue and 4 green. Other values get the layout's
					// blue, also on a row reused from a green one.
					switch (account.getStatus()) {
					case 0:
						statusView.setTextColor(ContextCompat.getColor(DealRecordStoreActivity.this, R.color.blue));
						break;
					case 1:
						statusView.setTextColor(ContextCompat.getColor(DealRecordStoreActivity.this, R.color.blue));
						break;
					case 2:
						statusView.setTextColor(ContextCompat.getColor(DealRecordStoreActivity.this, R.color.blue));
						break;
					case 4:
						statusView.setTextColor(ContextCompat.getColor(DealRecordStoreActivity.this, R.color.green));
						break;
					default:
						statusView.setTextColor(ContextCompat.getColor(DealRecordStoreActivity.this, R.color.blue));
						break;
					}
					holder.setText(R.id.project_name,"项目名称："+account.getVillageName());
					holder.setText(R.id.customer,"客户信息："+account.getName()+" / "+account.getTel()+" / "+account.getRoom());
					holder.setText(R.id.time,account.getAddtime());
					holder.setText(R.id.predict,"预计佣金：￥"+account.getRegisterFee());
					holder.setText(R.id.settle_accounts,"实际结佣：￥"+account.getRegisterFeeOver());
				}
			};
			headerAdapter = new RecyclerAdapterWithHF(adapter);
			recyclerView.setAdapter(headerAdapter);
			
			refreshLayout.disableWhenHorizontalMove(true);
			refreshLayout.setPullToRefresh(false);
			refreshLayout.setKeepHeaderWhenRefresh(true);
			refreshLayout.setLastUpdateTimeRelateObject(this);
			// After 150 ms, autoRefresh triggers onRefreshBegin, which makes the first request.
			refreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshLayout.autoRefresh();
				}
			}, 150);
			refreshLayout.setPtrHandler(new PtrHandler() {
				@Override
				public void onRefreshBegin(PtrFrameLayout frame) {
					// Starts over from page 1 with an empty list and closes the header right away,
					// not from the callback. Load-more is re-enabled in case an empty page turned
					// it off.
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
					// After one second this requests the current page. It reports
					// loadMoreComplete(true) regardless of the outcome; the callback turns
					// load-more off if the page comes back empty.
					refreshLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadAccounts();
							refreshLayout.loadMoreComplete(true);
						}
					}, 1000);
				}
			});
		}else {
			startActivityIfNotSame(LoginActivity.class);
		}
	}
	
	/**
	 * Sends userId and page as p, plus storeId when positive, as a GET to the base url resource
	 * plus Book/listDetailAccountLog. The code 1 passed to execute is the what value the callback
	 * handles.
	 */
	private void loadAccounts(){
		String url=getResources().getString(R.string.url)+"Book/listDetailAccountLog";
		JsonRequest request=new JsonRequest(url, RequestMethod.GET);
		request.add("userId", user.getUserId());
		request.add("p", page);
		if(storeId>0){
			request.add("storeId", storeId);
		}
		RequestManager.getInstance().execute(this, request, callback, 1, true, false);
	}
	
	private ResultCallback<String> callback=new ResultCallback<String>() {
		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				// msg "ok" means success; otherwise data holds the text shown in a toast. A
				// JSONException from a missing key is only printed, leaving the current rows in
				// place.
				String msg=new JSONObject(response.get()).getString("msg");
				String data=new JSONObject(response.get()).getString("data");
				switch (what) {
				case 1:
					if("ok".equals(msg)){
						// The totals come with every page and replace the shown values rather than
						// adding to them.
						String predict=new JSONObject(response.get()).getString("feeShouldTotal");
						String settleAccounts=new JSONObject(response.get()).getString("feeOverTotal");
						predictView.setText(predict);
						settleAccountsView.setText(settleAccounts);
						List<AccountStore> lists=JsonUtils.parseList(data, AccountStore.class);
						// An empty page ends paging until the next pull-to-refresh, and page stays
						// where it was.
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

}
