/*
 * Shows a paged list of the signed-in user's customers from the Book/listClientSign endpoint, with
 * no filters. loadRegisters requests the page held in page. The listener appends each non-empty
 * reply to registers and advances page. A pull refresh clears the list and restarts at page 1,
 * load-more asks for the next page after a delay, and a row tap opens that row's detail web page.
 */
package com.cysator.open.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.Register;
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
import com.cysator.open.view.custom.AutoPollRecyclerView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalRobCommitActivity extends BaseActivity {

    @ViewInject(R.id.rotate_header_list_view_frame)
    private PtrClassicFrameLayout refreshLayout;
    @ViewInject(R.id.custom_gather)
    private RecyclerView recyclerView;
    private List<Register> registers = new ArrayList<>();
    private CommonAdapter<Register> adapter;
    private RecyclerAdapterWithHF headerAdapter;
    /**
     * user is set in init, and the handlers that reach loadRegisters are only wired after it is
     * found non-null.
     */
    private CmlUser user;
    /**
     * This is the next page to request. It moves on only after a non-empty page arrives, so a
     * failed or empty load asks for the same page again.
     */
    private int page = 1;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_other_custom;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        ViewUtils.inject(this);
        initTitleBar();
        getTitleBar().setTitle("抢单客户");
        user = userManager.getUser();
        // Without a user, login opens and setup stops here, so the adapter, refresh handlers and
        // first load never exist on this screen.
        if (user == null) {
            startActivityIfNotSame(LoginActivity.class);
            return;
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The row binder builds a fresh tag list for each row, and the tag strip auto-scrolls only
        // when it is wider than the screen minus the photo. Status 4 shows commission_state1 here.
        adapter = new CommonAdapter<Register>(this, registers, R.layout.item_custom) {
            @Override
            public void convert(ViewHolder holder, Register register) {
                holder.setImageUrl(R.id.house_photo, register.getVillagePic());
                holder.setText(R.id.house_name, register.getVillageName());
                holder.setText(R.id.house_custom, "客户：" + register.getName());
                holder.setText(R.id.house_phone, "手机：" + register.getTel());
                holder.setText(R.id.house_time, "时间：" + register.getAppointment());
                ImageView imageView = holder.getView(R.id.house_photo);

                //设置标签
                final String[] tags = register.getTag();
                AutoPollRecyclerView tagRecyclerView = holder.getView(R.id.house_tag);
                LinearLayoutManager layoutManager = new LinearLayoutManager(PersonalRobCommitActivity.this);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                tagRecyclerView.setLayoutManager(layoutManager);
                List<String> tagList = Arrays.asList(tags);
                tagRecyclerView.setAdapter(new CommonAdapter<String>(PersonalRobCommitActivity.this, tagList, R.layout.item_house_tag) {
                    @Override
                    public void convert(ViewHolder holder, String data) {
                        holder.setText(R.id.tag_one, data);
                    }
                });

                //判断是否达到开启自动轮询的条件
                //手机屏幕的宽度
                WindowManager wm = PersonalRobCommitActivity.this.getWindowManager();
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                //标签的长度
                int tagWidth = tagRecyclerView.contentWidth();
                // The row may not be laid out yet, so the tags are measured at their full width and
                // the photo's width comes from its layout. Scrolling runs only while the tags are
                // wider than the screen minus the photo.
                if (screenWidth - imageView.getLayoutParams().width < tagWidth) {
                    //开启自动轮询
                    tagRecyclerView.start();
                } else {
                    tagRecyclerView.stop();
                }

                ImageView customState = holder.getView(R.id.custom_state);
                switch (register.getStatus()) {
                    case 1:
                        customState.setImageResource(R.mipmap.custom_state_one);
                        break;
                    case 2:
                        customState.setImageResource(R.mipmap.custom_state_two);
                        break;
                    case 3:
                        customState.setImageResource(R.mipmap.custom_state_third);
                        break;
                    case 4:
                        customState.setImageResource(R.mipmap.commission_state1);
                        break;
                    case 5:
                        customState.setImageResource(R.mipmap.custom_state_five);
                        break;
                    case 6:
                        customState.setImageResource(R.mipmap.commission_state2);
                        break;
                }
            }
        };
        headerAdapter = new RecyclerAdapterWithHF(adapter);
        recyclerView.setAdapter(headerAdapter);

        refreshLayout.disableWhenHorizontalMove(true);
        refreshLayout.setPullToRefresh(false);

        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setLastUpdateTimeRelateObject(this);

        // The posted auto-refresh runs after init returns, so the PtrHandler set below already
        // exists when it starts the first load.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 150);

        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The list and page are reset before the load so the reply fills an empty list as
                // page 1. refreshComplete follows as soon as the request is sent.
                registers.clear();
                page = 1;
                loadRegisters();
                adapter.notifyDataSetChanged();
                refreshLayout.refreshComplete();
                // An earlier empty page may have switched load-more off, and a refresh turns it
                // back on.
                refreshLayout.setLoadMoreEnable(true);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // After 1000 ms the next page is requested. The footer is completed at once, and
                // the listener turns load-more off if that page is empty.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadRegisters();
                        refreshLayout.loadMoreComplete(true);
                    }
                }, 1000);
            }
        });

        adapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Opens the tapped row's detail web page, passing its id and url, with the village
                // name as the title.
                Register register = registers.get(position);
                Intent intent = new Intent(PersonalRobCommitActivity.this, PersonalRobDetailsWebViewActivity.class);
                intent.putExtra("id", register.getId());
                intent.putExtra("mUrl", register.getUrl());
                intent.putExtra("title", register.getVillageName());
                startActivity(intent);
            }
        });


    }

    /**
     * Handles replies tagged 1, the tag loadRegisters sends. When msg is "ok", an empty list stops
     * load-more, and otherwise the rows are appended and page advances. A missing msg or data
     * field throws JSONException, which is only logged.
     */
    private ResultCallback<String> listener = new ResultCallback<String>() {

        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                String msg = new JSONObject(response.get()).getString("msg");
                String data = new JSONObject(response.get()).getString("data");
                if (what == 1) {
                    if ("ok".equals(msg)) {
                        List<Register> list = JsonUtils.parseList(data, Register.class);
                        if (StringUtils.isEmpty(list)) {
                            refreshLayout.setLoadMoreEnable(false);
                            refreshLayout.loadMoreComplete(false);
                        } else {
                            registers.addAll(list);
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
            // A failure only shows a toast, leaving the list and page unchanged.
            showToast("系统繁忙，请稍后重试");
        }
    };

    /**
     * user is never null here, because only the handlers wired in init after the null check call
     * this method.
     */
    private void loadRegisters() {
        // A page still loading is dropped, so a refresh and a load-more never both add their rows.
        RequestManager.getInstance().cancelBySign(PersonalRobCommitActivity.class.getSimpleName());
        // With userId 7 and page 3, the request goes to the base url followed by
        // Book/listClientSign?userId=7&p=3.
        String url = getResources().getString(R.string.url) + "Book/listClientSign"
                + "?userId=" + user.getUserId()
                + "&p=" + page;
        JsonRequest request = new JsonRequest(url, RequestMethod.GET);
        // Tag 1 ties the reply to the what == 1 branch in listener.
        RequestManager.getInstance().execute(this, request, listener, 1, true, false);
    }
}
