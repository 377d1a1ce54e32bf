/*
 * Shows the user's demand list in a paged RecyclerView with three filter popups. findView binds
 * views, builds the adapters and the refresh and load-more handlers, and requests the filter
 * options with what 2. onResume checks for a logged-in user, resets to page 1 and calls
 * loadDemands, which sends the page and any chosen filters with what 1. One shared
 * responseListener dispatches on what: a page result is appended to demands and advances
 * pageIndex, and an options result fills the three option lists. The demands list, pageIndex and
 * the filter indexes are shared by onResume, the refresh handler, the popup clicks and
 * onActivityResult.
 */
package com.cysator.open.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysator.open.AppManager;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.util.StringUtils;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.demand.DemandDetailsActivity;
import com.cysator.open.entity.City;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.Demand;
import com.cysator.open.entity.OptionIndex;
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
import com.cysator.open.view.custom.AutoPollRecyclerView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 需求列表页面
 */
public class DemandFragment extends BaseFragment {

    /**
     * 第一个筛选按钮（时间）
     */
    @ViewInject(R.id.select_first)
    private TextView firstSelectView;

    /**
     * 第二个筛选按钮（分类）
     */
    @ViewInject(R.id.select_second)
    private TextView secondSelectView;

    /**
     * 第三个筛选按钮（价格）
     */
    @ViewInject(R.id.select_third)
    private TextView thirdSelectView;

    /**
     * 需求列表
     */
    @ViewInject(R.id.demand_gather)
    private RecyclerView demandList;

    /**
     * 刷新视图
     */
    @ViewInject(R.id.rotate_header_list_view_frame)
    private PtrClassicFrameLayout refreshLayout;

    /**
     * 标题
     */
    @ViewInject(R.id.common_bar_title)
    private TextView titleView;

    /**
     * 返回按钮
     */
    @ViewInject(R.id.common_bar_back)
    private Button backButton;

    /**
     * 需求适配器
     */
    private CommonAdapter<Demand> demandAdapter;

    /**
     * 带头尾的需求列表适配器
     */
    private RecyclerAdapterWithHF headerAdapter;

    /**
     * 弹窗
     */
    private PopupWindow popupWindow;

    /**
     * 弹窗布局
     */
    private View popupView;

    /**
     * 弹窗选项列表
     */
    private RecyclerView popupRecyclerView;

    /**
     * 选项适配器
     */
    private CommonAdapter<String> optionAdapter;

    /**
     * 当前需求列表
     */
    private List<Demand> demands = new ArrayList<>();

    /**
     * 当前城市信息
     */
    private City city;

    /**
     * 当前页码
     */
    private int pageIndex = 1;

    /**
     * 时间选项列表
     */
    private List<String> timeOptions = new ArrayList<>();

    /**
     * 分类选项列表
     */
    private List<String> typeOptions = new ArrayList<>();

    /**
     * 排序选项列表（用于价格筛选）
     */
    private List<String> orderOptions = new ArrayList<>();

    /**
     * 时间筛选
     */
    private int timeFilter = -1;
    /**
     * 分类筛选
     */
    private int typeFilter = -1;
    /**
     * 价格索引
     */
    private int priceFilter = -1;

    /**
     * 请求监听
     */
    private ResultCallback<String> responseListener = new ResultCallback<String>() {
        // The body is parsed once for "msg" and once for "data". If either key is missing, a
        // JSONException is thrown, caught below and only printed. what 1 marks a demand page, what
        // 2 marks the filter options.
        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                //消息
                String msg = new JSONObject(response.get()).getString("msg");
                //数据
                String data = new JSONObject(response.get()).getString("data");
                if (what == 1) {
                    if ("ok".equals(msg)) {
                        List<Demand> sources = JsonUtils.parseList(data, Demand.class);
                        // An empty page means the list has ended, so load-more stays off until a
                        // refresh or a filter change turns it back on.
                        if (StringUtils.isEmpty(sources)) {
                            refreshLayout.setLoadMoreEnable(false);
                        } else {
                            demands.addAll(sources);
                            //通知适配器更新列表
                            demandAdapter.notifyDataSetChanged();
                            // The page number advances only when a non-empty page arrives.
                            // Example: after page 2 lands, the next loadDemands asks for p=3.
                            pageIndex++;
                        }
                    }
                } else if (what == 2) {
                    // 获取筛选选项
                    if ("ok".equals(msg)) {
                        // Options replace the lists' contents, so a view created again does not
                        // repeat them.
                        OptionIndex optionIndex = JsonUtils.parseObject(data, OptionIndex.class);
                        if (!StringUtils.isEmpty(optionIndex)) {
                            timeOptions.clear();
                            typeOptions.clear();
                            orderOptions.clear();
                            // 添加到选项列表中
                            timeOptions.addAll(Arrays.asList(optionIndex.getTime().getOption()));
                            typeOptions.addAll(Arrays.asList(optionIndex.getType().getOption()));
                            orderOptions.addAll(Arrays.asList(optionIndex.getOrder().getOption()));
                        }
                    }
                } else {
                    // Any other request code shows the data string as a toast.
                    toast(data);
                }
            } catch (JSONException e) {
                // Malformed JSON leaves the list, page and options unchanged and shows the user
                // nothing.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {
            // Both requests share this message. Nothing is cleared or advanced on failure, so the
            // same page is asked for again on the next load.
            toast("系统繁忙，请稍后重试");
        }
    };

    /**
     * 当前用户
     */
    private CmlUser currentUser;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_demand;
    }


    @Override
    public void findView() {
        // Must run first: it fills every @ViewInject field and binds the @OnClick method, and all
        // the code below uses those fields.
        ViewUtils.inject(this, rootView);
        //隐藏返回按钮
        backButton.setVisibility(View.GONE);
        //设置头标题
        titleView.setText("需求列表");
        // 需求主列表
        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        demandList.setLayoutManager(layout);
        // 适配器
        demandAdapter = new CommonAdapter<Demand>(getActivity(), demands, R.layout.item_custom) {
            @Override
            public void convert(ViewHolder holder, Demand demand) {
                holder.setImageUrl(R.id.house_photo, demand.getVillagePic());
                holder.setText(R.id.house_name, demand.getVillageName());
                holder.setText(R.id.house_custom, "客户：" + demand.getName());
                holder.setText(R.id.house_phone, "手机：" + demand.getTel());
                holder.setText(R.id.house_time, "时间：" + demand.getAddtime());
                ImageView housePhoto = holder.getView(R.id.house_photo);
                String[] tags = demand.getTag();
                AutoPollRecyclerView tagList = holder.getView(R.id.house_tag);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                tagList.setLayoutManager(linearLayoutManager);
                // Each bind gives the row's tag list a new layout manager and a new adapter over
                // that demand's tags.
                tagList.setAdapter(new CommonAdapter<String>(getActivity(), Arrays.asList(tags), R.layout.item_house_tag) {
                    @Override
                    public void convert(ViewHolder holder, String s) {
                        holder.setText(R.id.tag_one, s);
                    }
                });
                //屏幕宽度
                WindowManager wm = getActivity().getWindowManager();
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                // The row may not be laid out yet, so the tags are measured at their full width and
                // the photo's width comes from its layout. Example: screen 1080, photo 300, tags 900
                // starts scrolling because 780 < 900.
                int tagWidth = tagList.contentWidth();
                int photoWidth = housePhoto.getLayoutParams().width;
                if (screenWidth - photoWidth < tagWidth) {
                    tagList.start(); //标签开始运动
                } else {
                    tagList.stop();
                }
                ImageView statusImage = holder.getView(R.id.custom_state);
                // Only statuses 0 and 1 set an image. Any other value leaves whatever image the
                // row's view already shows.
                switch (demand.getStatus()) {
                    case 0:
                        statusImage.setImageResource(R.mipmap.demand_status_one);
                        break;
                    case 1:
                        statusImage.setImageResource(R.mipmap.demand_status_two);
                        break;
                }
            }
        };

        // demandList shows the header/footer wrapper around demandAdapter, while item clicks are
        // registered on demandAdapter itself.
        headerAdapter = new RecyclerAdapterWithHF(demandAdapter);
        demandList.setAdapter(headerAdapter);
        // Horizontal drags do not start a pull-to-refresh.
        refreshLayout.disableWhenHorizontalMove(true);

        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setLastUpdateTimeRelateObject(this);

        // 下拉刷新
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The refresh hands the request off, shows the emptied list at once and ends the
                // header animation without waiting for the reply. Rows reappear when the what 1
                // result arrives. Load-more is turned back on because an earlier empty page may
                // have turned it off.
                demands.clear();
                pageIndex = 1;
                loadDemands();
                demandAdapter.notifyDataSetChanged();
                refreshLayout.refreshComplete();
                refreshLayout.setLoadMoreEnable(true);
            }
        });

        // 加载更多监听
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // Load-more waits 1000 ms before asking for pageIndex. It is marked complete as
                // soon as the request is sent, not when its reply lands.
                refreshLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        loadDemands();
                        refreshLayout.loadMoreComplete(true);
                    }
                }, 1000);
            }
        });

        demandAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position is used directly as an index into demands.
                Demand demand = demands.get(position);
                Intent goTo = new Intent(getActivity(), DemandDetailsActivity.class);
                goTo.putExtra("id", demand.getId());
                // Request code 1 makes onActivityResult reset the list when the details screen
                // returns data; onResume then reloads it.
                startActivityForResult(goTo, 1);
            }
        });
        //获取选项
        String optionUrl = getResources().getString(R.string.url) + "Book/getSearchOption";
        JsonRequest optionRequest = new JsonRequest(optionUrl, RequestMethod.GET);
        RequestManager.getInstance().execute(getActivity(), optionRequest, responseListener, 2, true, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user is read from the local database on every resume, so a logout elsewhere is
        // noticed here.
        currentUser = mDbUtil.getUser();
        // 如果未登录，进行跳转操作
        if (currentUser == null) {
            // The login screen is started before the other activities are finished, and
            // MainActivity is the only one kept.
            goToNext(LoginActivity.class);
            // 清除其他activity
            AppManager.getInstance().finishAllExcept(MainActivity.class);
        } else {
            city = mCityManager.getCity();
            // 查找需求信息
            if (city == null) {
                // Without a city, no request is sent and the list keeps whatever it already shows.
                toast("cityCode为空");
            } else {
                //清空老需求
                pageIndex = 1;
                if (StringUtils.isListNotEmpty(demands)) {
                    demands.clear();
                    demandAdapter.notifyDataSetChanged();
                }
                loadDemands();
            }
        }
    }

    /**
     * 获取需求信息
     */
    private void loadDemands() {
        // 需求接口
        String url = getResources().getString(R.string.url) + "Book/listBook";
        JsonRequest request = new JsonRequest(url, RequestMethod.GET);
        // This relies on currentUser having been set by onResume. The refresh handler, load-more
        // and popup clicks all run after that point.
        request.add("userId", currentUser.getUserId());
        request.add("p", pageIndex);
        //筛选条件
        if (timeFilter > -1) {
            request.add("time", timeFilter);
        }
        if (typeFilter > -1) {
            request.add("type", typeFilter);
        }
        if (priceFilter > -1) {
            request.add("price", priceFilter);
        }
        RequestManager.getInstance().execute(getActivity(), request, responseListener, 1, true, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a result Intent nothing is reset, whatever the result code. onResume, which
        // follows, reloads page 1; a second load here would append the same page twice.
        if (data != null) {
            // Only request code 1, the details screen, resets the list here.
            switch (requestCode) {
                case 1:
                    demands.clear();
                    pageIndex = 1;
                    break;
            }
        }
    }

    /**
     * 点击事件
     *
     * @param v 被点击的筛选按钮
     */
    @OnClick({R.id.select_first, R.id.select_second, R.id.select_third})
    public void onClick(View v) {
        // Each button opens the popup with its own list and type code. The third button uses
        // orderOptions but stores its choice in priceFilter.
        switch (v.getId()) {
            case R.id.select_first:
                showOptionPopup(firstSelectView, timeOptions, 1);
                break;
            case R.id.select_second:
                showOptionPopup(secondSelectView, typeOptions, 2);
                break;
            case R.id.select_third:
                showOptionPopup(thirdSelectView, orderOptions, 3);
                break;
        }
    }

    /**
     * 展示选项弹窗
     *
     * @param view     筛选按钮控件
     * @param options  选项列表
     * @param type     筛选类型：1 时间，2 分类，3 价格
     */
    private void showOptionPopup(TextView view, List<String> options, int type) {
        // Each click builds a new popup view, window and adapter, replacing the previous
        // references.
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

        popupView = inflater.inflate(R.layout.demand_status_popupwindow, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 新建适配器
        popupRecyclerView = popupView.findViewById(R.id.status_gather);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        popupRecyclerView.setLayoutManager(linearLayoutManager);
        // The options list is used directly. If the options reply has not arrived yet, the popup
        // shows no rows.
        optionAdapter = new CommonAdapter<String>(getActivity(), options, R.layout.item_demand_option) {
            @Override
            public void convert(ViewHolder holder, String s) {
                holder.setText(R.id.demand_option, s);
            }
        };

        popupRecyclerView.setAdapter(optionAdapter);
        optionAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // Filters combine: choosing one keeps the other two as they were. Once chosen, a
                // filter only changes to another position.
                if (type == 1) {
                    timeFilter = pos;
                } else if (type == 2) {
                    typeFilter = pos;
                } else if (type == 3) {
                    priceFilter = pos;
                }
                String option = options.get(pos);
                view.setText(option);
                // Page and load-more are reset before clearing and loading, so results for the new
                // filter start at p=1.
                pageIndex = 1;
                refreshLayout.setLoadMoreEnable(true);
                if (!demands.isEmpty()) {
                    demands.clear();
                    demandAdapter.notifyDataSetChanged();
                }
                //查询请求
                loadDemands();
                // The popup closes right after the request is sent, before the results return.
                popupWindow.dismiss();
            }
        });
        // Focusable, outside-touchable and a background drawable together let a touch outside the
        // popup, or the back key, close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // All three popups open full width under the first filter button, whichever button was
        // pressed.
        popupWindow.showAsDropDown(getActivity().findViewById(R.id.select_first), 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });
    }
}
