/*
 * Shows a paged list of notices for the signed-in user and opens a tapped notice's URL in
 * WebViewActivity. init wires a pull-to-refresh frame and a load-more footer around a RecyclerView
 * whose adapter reads the shared informs list. A refresh empties informs and resets pageIndex to
 * 1, and both refresh and load-more fetch pages through requestInformList. The reply arrives in
 * responseCallback, which appends the parsed page, redraws and advances pageIndex, or turns
 * load-more off when a page comes back empty. With no stored user the login screen is opened
 * instead, and none of the list is set up.
 */
package com.cysator.open.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysator.open.R;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.WebViewActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.Inform;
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
import com.yolanda.nohttp.rest.CacheMode;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息列表
 */

public class PersonalInformActivity extends BaseActivity {
    private CmlUser user;
    @ViewInject(R.id.rotate_header_list_view_frame)
    private PtrClassicFrameLayout refreshLayout;
    @ViewInject(R.id.inform_gather)
    private RecyclerView informList;
    /**
     * Backing list shared by the adapter, the refresh handler and the click handler; a clicked
     * position is used directly as an index into it.
     */
    private List<Inform> informs = new ArrayList<>();
    /**
     * This wrapper, not informAdapter, is the adapter set on the RecyclerView; changes are still
     * announced through informAdapter.
     */
    private RecyclerAdapterWithHF headerAdapter;
    private CommonAdapter<Inform> informAdapter;
    /**
     * Number of the next page to fetch: it starts at 1 and rises by one only after a page returns
     * rows. For example, after a refresh that returns rows for p=1 it is 2, so the next load-more
     * asks for p=2.
     */
    private int pageIndex = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_inform;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        ViewUtils.inject(this);
        initTitleBar();
        getTitleBar().setTitle("消息");
        user = userManager.getUser();
        // When no user is stored, everything in the else branch is skipped, so the adapter,
        // handlers and first refresh are never set up.
        if (user == null) {
            startActivityIfNotSame(LoginActivity.class);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(OrientationHelper.VERTICAL);
            informList.setLayoutManager(layoutManager);
            informAdapter = new CommonAdapter<Inform>(this, informs, R.layout.item_inform) {
                @Override
                public void convert(ViewHolder holder, Inform inform) {
                    holder.setText(R.id.inform_message, inform.getTitle());
                    holder.setText(R.id.inform_time, inform.getTime());
                }
            };
            headerAdapter = new RecyclerAdapterWithHF(informAdapter);
            informList.setAdapter(headerAdapter);
            refreshLayout.disableWhenHorizontalMove(true);
            refreshLayout.setPullToRefresh(false);
            refreshLayout.setKeepHeaderWhenRefresh(true);
            refreshLayout.setLastUpdateTimeRelateObject(this);
            // The delayed post runs after init has returned, so the PtrHandler registered below is
            // already in place when the first refresh is triggered.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.autoRefresh();
                }
            }, 150);
            refreshLayout.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    // Old rows are dropped and the list redrawn at once; the new first page only
                    // appears later when responseCallback appends it, and refreshComplete is
                    // called without waiting for that reply.
                    informs.clear();
                    pageIndex=1;
                    requestInformList();
                    informAdapter.notifyDataSetChanged();
                    refreshLayout.refreshComplete();
                    // Load-more is turned back on here because an empty page in onSuccess may have
                    // switched it off.
                    refreshLayout.setLoadMoreEnable(true);
                }
            });
            refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void loadMore() {
                    // After a one-second delay the page pageIndex already points to is requested.
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestInformList();
                            // The footer is marked complete as soon as the request is started; if
                            // the page turns out empty, onSuccess later calls
                            // loadMoreComplete(false) and disables load-more.
                            refreshLayout.loadMoreComplete(true);
                        }
                    },1000);
                }
            });
            informAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    final Inform inform = informs.get(position);
                    Intent intent = new Intent(PersonalInformActivity.this, WebViewActivity.class);
                    intent.putExtra("title", inform.getTitle());
                    intent.putExtra("mUrl", inform.getUrl());
                    startActivity(intent);
                }
            });
        }
    }

    private void requestInformList() {
        // A page still loading is dropped, so a refresh and a load-more never both add their rows.
        RequestManager.getInstance().cancelBySign(PersonalInformActivity.class.getSimpleName());
        // The page number goes in the query parameter p on top of the base address from
        // R.string.url; with pageIndex 3 the path ends in "Help/listNotice?p=3".
        String url = getResources().getString(R.string.url) + "Help/listNotice?p=" + pageIndex;
        JsonRequest request = new JsonRequest(url, RequestMethod.GET);
        request.setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);
        // The what code 1 is the value onSuccess checks before handling the reply.
        RequestManager.getInstance().execute(this, request, responseCallback, 1, true, false);
    }

    private ResultCallback<String> responseCallback = new ResultCallback<String>() {
        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                // Both "msg" and "data" must be present; if either is missing, getString throws,
                // the exception is only printed, and the list stays as it was.
                String msg = new JSONObject(response.get()).getString("msg");
                String data = new JSONObject(response.get()).getString("data");
                if (what == 1) {
                    // Any msg other than "ok" is ignored without a message, and pageIndex does not
                    // move.
                    if ("ok".equals(msg)) {
                        List<Inform> list = JsonUtils.parseList(data, Inform.class);
                        // An empty page ends paging: load-more stays off until the next
                        // pull-to-refresh turns it on again.
                        if(StringUtils.isEmpty(list)){
                            refreshLayout.setLoadMoreEnable(false);
                            refreshLayout.loadMoreComplete(false);
                        }else {
                            informs.addAll(list);
                            informAdapter.notifyDataSetChanged();
                            // Advancing only after rows were added means a failed or rejected
                            // request leaves pageIndex in place, so the next load-more asks for
                            // the same page again.
                            pageIndex++;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {
            // On failure only a toast is shown; informs and pageIndex are not changed.
            showToast("系统繁忙，请稍后重试");
        }
    };

}
