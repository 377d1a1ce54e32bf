/*
 * Shows the user's commission entries as a paged list with pull-to-refresh and load-more. With a
 * stored user, init builds the item adapter, wraps it in RecyclerAdapterWithHF for the refresh
 * layout, and triggers an automatic refresh 150 ms later. A refresh clears the list and resets
 * page to 1 before loading, while load-more waits one second and loads the next page. Each
 * non-empty page is appended and advances page; an empty page turns load-more off until the next
 * refresh. Tapping a row opens a web view with that entry's id, URL and village name.
 */
package com.cysator.open.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.Commission;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.refresh.PtrClassicFrameLayout;
import com.cysator.open.refresh.PtrFrameLayout;
import com.cysator.open.refresh.PtrHandler;
import com.cysator.open.refresh.footer.OnLoadMoreListener;
import com.cysator.open.refresh.util.RecyclerAdapterWithHF;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCommissionActivity extends BaseActivity {

	@ViewInject(R.id.rotate_header_list_view_frame)
	private PtrClassicFrameLayout refreshLayout;

	@ViewInject(R.id.custom_gather)
	private RecyclerView recyclerView;

	private CommonAdapter<Commission> adapter;

	private CmlUser user;

	private RecyclerAdapterWithHF headerAdapter;

	/**
	 * Backing list shared by the item adapter, the callback and the click handler; click positions
	 * index it directly.
	 */
	private List<Commission> commissions = new ArrayList<>();

	/**
	 * Next page to request, starting at 1; it advances only after a non-empty page arrives, so a
	 * failed or empty load requests the same page again next time.
	 */
	private int page = 1;

	private ResultCallback<String> callback = new ResultCallback<String>() {

		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				String msg = new JSONObject(response.get()).getString("msg");
				String data = new JSONObject(response.get()).getString("data");
				// A msg other than "ok" is ignored without a toast; only a failed request shows
				// the busy message.
				if (what == 1) {
					if ("ok".equals(msg)) {
						List<Commission> list = JsonUtils.parseList(data, Commission.class);
						// an empty page means there is nothing more to load
						if (StringUtils.isEmpty(list)) {
							refreshLayout.setLoadMoreEnable(false);
							refreshLayout.loadMoreComplete(false);
						} else {
							commissions.addAll(list);
							adapter.notifyDataSetChanged();
							page++;
						}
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
		return R.layout.activity_other_custom;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		initTitleBar();
		getTitleBar().setTitle("我的佣金");
		user = userManager.getUser();
		if (user == null) {
			startActivityIfNotSame(LoginActivity.class);
		} else {
			LinearLayoutManager manager = new LinearLayoutManager(this);
			manager.setOrientation(OrientationHelper.VERTICAL);
			recyclerView.setLayoutManager(manager);
			adapter = new CommonAdapter<Commission>(this, commissions, R.layout.item_commission) {
				@Override
				public void convert(ViewHolder holder, Commission commission) {
					holder.setImageUrl(R.id.house_photo, commission.getVillagePic());
					holder.setText(R.id.house_name, commission.getVillageName());
					holder.setText(R.id.house_commission, "佣金：" + commission.getRegisterFee());
					holder.setText(R.id.house_price, "总价：" + commission.getMoney());
					holder.setText(R.id.house_time, "时间：" + commission.getUpdatetime());
					ImageView view = holder.getView(R.id.custom_state);
					// Only statuses 4 and 6 get a status icon here; a reused row drops its old one.
					switch (commission.getStatus()) {
					case 4:
						view.setImageResource(R.mipmap.commission_state1);
						break;
					case 6:
						view.setImageResource(R.mipmap.commission_state2);
						break;
					default:
						view.setImageDrawable(null);
						break;
					}
				}
			};
			// The header/footer wrapper is what the RecyclerView holds, while change notifications
			// go to the inner adapter.
			headerAdapter = new RecyclerAdapterWithHF(adapter);
			recyclerView.setAdapter(headerAdapter);
			refreshLayout.disableWhenHorizontalMove(true);
			refreshLayout.setPullToRefresh(false);
			refreshLayout.setKeepHeaderWhenRefresh(true);
			refreshLayout.setLastUpdateTimeRelateObject(this);
			// The first load comes from this delayed autoRefresh, which runs the PtrHandler set
			// below; the handler is registered synchronously in init, well before the 150 ms delay
			// ends.
			refreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshLayout.autoRefresh();
				}
			}, 150);
			refreshLayout.setPtrHandler(new PtrHandler() {
				@Override
				public void onRefreshBegin(PtrFrameLayout frame) {
					// Clearing the list and resetting page before loading makes the refresh
					// request page 1 with no old rows left above the new ones. The refresh
					// indicator is closed at once without waiting for the reply, and load-more is
					// enabled again after an earlier empty page turned it off.
					commissions.clear();
					page = 1;
					loadCommissions();
					adapter.notifyDataSetChanged();
					refreshLayout.refreshComplete();
					refreshLayout.setLoadMoreEnable(true);
				}
			});
			refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
				@Override
				public void loadMore() {
					// Load-more waits one second and then requests the current page;
					// loadMoreComplete(true) runs right after the request is sent, before the
					// reply.
					refreshLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadCommissions();
							refreshLayout.loadMoreComplete(true);
						}
					}, 1000);
				}
			});
			adapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					// The click position indexes commissions, so the rows must keep the list's
					// order.
					Commission commission = commissions.get(position);
					Intent intent = new Intent(PersonalCommissionActivity.this, PersonalRemarkDetailsWebViewActivity.class);
					intent.putExtra("id", commission.getId());
					intent.putExtra("mUrl", commission.getUrl());
					intent.putExtra("title", commission.getVillageName());
					startActivity(intent);
				}
			});
		}
	}

	private void loadCommissions() {
		// A page still loading is dropped, so a refresh and a load-more never both add their rows.
		RequestManager.getInstance().cancelBySign(PersonalCommissionActivity.class.getSimpleName());
		String url = getResources().getString(R.string.url) + "User/listMyFee?userId=" + user.getUserId() + "&p="
				+ page;
		JsonRequest request = new JsonRequest(url, RequestMethod.GET);
		// Request code 1 is the only one onSuccess handles.
		RequestManager.getInstance().execute(this, request, callback, 1, true, false);
	}
}
