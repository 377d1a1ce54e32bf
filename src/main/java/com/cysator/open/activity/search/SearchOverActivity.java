/*
 * Shows a paged list of houses for the current city, narrowed by the keyword passed in the "kw"
 * extra and by four filters chosen from pop-up option lists. init builds the list adapters, asks
 * the server for the filter options, and starts a refresh whose handler loads page 1; load-more
 * then requests the next page. Both requests share responseCallback, which tells them apart by
 * request code: 1 appends houses and advances page, and 2 fills the four option lists. Picking a
 * filter stores the chosen position in the matching index field, resets page and the list, and
 * reloads, so loadHouses sends every filter picked so far.
 */
package com.cysator.open.activity.search;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.house.HouseDetailsBtnWebViewActivity;
import com.cysator.open.entity.City;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.House;
import com.cysator.open.entity.OptionIndex;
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
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchOverActivity extends BaseActivity {

    @ViewInject(R.id.select_first)
    private TextView selectFirst;
    @ViewInject(R.id.select_second)
    private TextView selectSecond;
    @ViewInject(R.id.select_third)
    private TextView selectThird;
    @ViewInject(R.id.select_four)
    private TextView selectFour;

    /**
     * A new popup, view and list are created on every opening; these fields keep only the most
     * recent one.
     */
    private PopupWindow filterPopup;

    private View popupView;
    private RecyclerView popupList;

    private CommonAdapter<String> optionAdapter;

    private CmlUser currentUser;

    @ViewInject(R.id.demand_gather)
    private RecyclerView houseList;
    @ViewInject(R.id.rotate_header_list_view_frame)
    private PtrClassicFrameLayout refreshLayout;

    private CommonAdapter<House> houseAdapter;
    private RecyclerAdapterWithHF headerAdapter;
    /**
     * Shared by the adapter, the click handler and responseCallback. It is cleared on refresh and
     * on filter changes, and appended to on each loaded page.
     */
    private List<House> houses = new ArrayList<>();

    /**
     * Number of the next page to request. responseCallback advances it only when a page brings
     * houses, so an empty or failed page is asked for again on the next load.
     */
    private int page = 1;

    private City city;

    //筛选条件
    private List<String> areaOptions = new ArrayList<>();  //区域option
    private List<String> typeOptions = new ArrayList<>();  //物业类型
    private List<String> priceOptions = new ArrayList<>();  //价格option
    private List<String> orderOptions = new ArrayList<>();  //排序option

    //用户选择的过滤条件对应的下标 默认-1即无此过滤条件索引
    private int areaIndex = -1;
    private int typeIndex = -1;
    private int priceIndex = -1;
    private int orderIndex = -1;

    //来自首页的搜索关键字
    private String keyword = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_house_list_index;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        ViewUtils.inject(this); //注入view和事件

        initTitleBar();
        getTitleBar().setTitle("在售楼盘");

        currentUser = userManager.getUser();

        // Without a user, only the login screen is started; everything below is skipped, so
        // neither the list nor the filters are set up.
        if (currentUser == null) {
            //该页面需要认证权限
            startActivityIfNotSame(LoginActivity.class);
        } else {

            // Read once here; loadHouses sends its code with every request and sends nothing while
            // it is null.
            city = cityManager.getCity(); //获取当前所在城市

            //获取首页传过来的关键字
            keyword = getStringExtra("kw");

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            houseList.setLayoutManager(layoutManager);
            houseAdapter = new CommonAdapter<House>(this, houses, R.layout.item_homepage) {
                @Override
                public void convert(ViewHolder holder, House house) {
                    //设置楼盘主图
                    holder.setImageUrl(R.id.house_photo, house.getPic());
                    holder.setText(R.id.house_name, house.getName());
                    // Each bind sets every field of the row, since rows are reused for other
                    // houses.
                    holder.setText(R.id.on_sale, "(" + house.getIsOnSaleName() + ")");
                    holder.setText(R.id.house_address, "位置：" + house.getAddress());
                    holder.setText(R.id.house_square, "建面：" + house.getSquare());

                    ImageView photo = holder.getView(R.id.house_photo);

                    //楼盘优惠标签列表
                    String[] tagStrings = house.getTag();

                    // Each bind gives the reused tag list a new layout manager and adapter for
                    // this house's tags.
                    AutoPollRecyclerView houseTagRecyclerView = holder.getView(R.id.house_tag);

                    LinearLayoutManager layoutManager = new LinearLayoutManager(SearchOverActivity.this);
                    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    houseTagRecyclerView.setLayoutManager(layoutManager);

                    // Arrays.asList wraps the tag array as a fixed-size list for the adapter.
                    CommonAdapter<String> tagAdapter = new CommonAdapter<String>(SearchOverActivity.this, Arrays.asList(tagStrings), R.layout.item_house_tag) {
                        @Override
                        public void convert(ViewHolder holder, String tag) {
                            holder.setText(R.id.tag_one, tag);
                        }
                    };

                    houseTagRecyclerView.setAdapter(tagAdapter);

                    WindowManager wm = getWindowManager();

                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    // 屏幕宽度
                    int width = metrics.widthPixels;

                    // The row may not be laid out yet, so the tags are measured at their full
                    // width and the photo's width comes from its layout. Space left is screen width
                    // minus photo width, e.g. 1080 - 300 = 780; a tag list 900 wide starts
                    // scrolling, one 600 wide does not.
                    int tagWidth = houseTagRecyclerView.contentWidth();

                    int offset = width - photo.getLayoutParams().width;

                    //标签超出剩余宽度时自动滚动
                    if (offset < tagWidth) {
                        houseTagRecyclerView.start();
                    } else {
                        houseTagRecyclerView.stop();
                    }

                    holder.setText(R.id.house_price, house.getPrice());
                    holder.setText(R.id.house_fee, "(佣金" + house.getHouseFee() + ")");

                }
            };
            // This plain adapter is replaced at once by the wrapper below, which takes
            // houseAdapter and is what the list finally shows. Item clicks still arrive through
            // houseAdapter, with positions into houses.
            houseList.setAdapter(houseAdapter);

            //设置头部adapter
            headerAdapter = new RecyclerAdapterWithHF(houseAdapter);

            houseList.setAdapter(headerAdapter);

            // Horizontal drags do not start a refresh and manual pull-to-refresh is turned off, so
            // refreshes here come from the autoRefresh call below.
            refreshLayout.disableWhenHorizontalMove(true);
            //下拉刷新是否可用
            refreshLayout.setPullToRefresh(false);
            //刷新时保持头部显示
            refreshLayout.setKeepHeaderWhenRefresh(true);
            refreshLayout.setLastUpdateTimeRelateObject(this);

            // After a short delay a refresh is started in code; the loading itself happens in the
            // PtrHandler set next, which is registered by then.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.autoRefresh();
                }
            }, 150);

            refreshLayout.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    // The list is emptied and page is set to 1 before the request, so the response
                    // appends from the first row; load-more is enabled again after each refresh.
                    houses.clear();
                    page = 1;
                    loadHouses();
                    houseAdapter.notifyDataSetChanged();
                    refreshLayout.refreshComplete();
                    refreshLayout.setLoadMoreEnable(true);
                }
            });

            refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void loadMore() {
                    // After a one-second delay the current page is requested and load-more is
                    // marked complete. Once the first page has arrived, page is 2, so this sends
                    // p=2.
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadHouses();
                            refreshLayout.loadMoreComplete(true);
                        }
                    }, 1000);
                }
            });

            houseAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The position indexes houses, so the tapped row's id, URL and name go to the
                    // detail page.
                    House house = houses.get(position);
                    Intent intent = new Intent(getApplicationContext(), HouseDetailsBtnWebViewActivity.class);
                    //跳转至楼盘详情页
                    intent.putExtra("id", house.getId());
                    intent.putExtra("mUrl", house.getUrl());
                    intent.putExtra("title", house.getName());

                    startActivity(intent);
                }
            });

            //请求搜索查询条件
            String url = getResources().getString(R.string.url) + "House/getSearchOption";
            JsonRequest request = new JsonRequest(url, RequestMethod.GET);

            RequestManager.getInstance().execute(this, request, responseCallback, 2, true, false);
        }
    }

    /**
     * 加载楼盘数据列表
     */
    private void loadHouses() {
        String url = getResources().getString(R.string.url) + "House/listVillage";
        JsonRequest request = new JsonRequest(url, RequestMethod.GET);

        // p is the page counter; the filter and keyword parameters below are added only when they
        // are set.
        request.add("p", page);

        // With no city, the request is dropped and only a toast shows, so the list stays empty.
        if (city == null) {
            showToast("cityCode为空，无法获取数据");
        } else {
            request.add("city", city.getCode());

            // Each filter sends its position in the option list rather than its text. For example,
            // the third price option sends price=2, while -1 leaves the parameter out.
            if (areaIndex > -1) request.add("area", areaIndex);
            if (typeIndex > -1) request.add("type", typeIndex);
            if (priceIndex > -1) request.add("price", priceIndex);
            if (orderIndex > -1) request.add("order", orderIndex);

            if (!StringUtils.isBlank(keyword)) request.add("kw", keyword);

            // Request code 1 marks a house page for responseCallback.
            RequestManager.getInstance().execute(this, request, responseCallback, 1, true, true);
        }
    }

    @OnClick({R.id.select_first, R.id.select_second, R.id.select_third, R.id.select_four})
    public void onClick(View v) {
        // The type code 1 to 4 picks which index field the popup updates: area, property type,
        // price or order.
        switch (v.getId()) {
            case R.id.select_first:
                showOptionPopup(selectFirst, areaOptions, 1);
                break;
            case R.id.select_second:
                showOptionPopup(selectSecond, typeOptions, 2);
                break;
            case R.id.select_third:
                showOptionPopup(selectThird, priceOptions, 3);
                break;
            case R.id.select_four:
                showOptionPopup(selectFour, orderOptions, 4);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the options from the given list in a drop-down under the filter bar. On a pick, it
     * stores the option's position in the index field chosen by type, shows the text on textView
     * and reloads from page 1. The adapter is built over the passed list itself.
     */
    private void showOptionPopup(final TextView textView, final List<String> options, final int type) {
        //初始化popWindow
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.demand_status_popupwindow, null);
        filterPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //列表
        popupList = popupView.findViewById(R.id.status_gather);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        popupList.setLayoutManager(layoutManager);
        optionAdapter = new CommonAdapter<String>(this, options, R.layout.item_demand_option) {
            @Override
            public void convert(ViewHolder holder, String option) {
                holder.setText(R.id.demand_option, option);
            }
        };
        popupList.setAdapter(optionAdapter);
        optionAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                //记录用户选择筛选项
                if (type == 1) areaIndex = pos;
                else if (type == 2) typeIndex = pos;
                else if (type == 3) priceIndex = pos;
                else if (type == 4) orderIndex = pos;

                // The list is emptied before reloading so the filtered page replaces the old rows
                // rather than adding to them. Filters already picked stay set, so area and price
                // picks are sent together.
                textView.setText(options.get(pos)); //显示内容
                page = 1; //重置页码
                if (!houses.isEmpty()) {
                    houses.clear();
                    houseAdapter.notifyDataSetChanged();
                }
                loadHouses();   //加载楼盘数据
                filterPopup.dismiss();
            }
        });

        filterPopup.setFocusable(true);//设置PopupWindow可获得焦点
        filterPopup.setOutsideTouchable(true);//设置popupwindow之外可以点击
        // Focus and outside touch let a tap outside or Back close the popup; a background drawable
        // is set alongside, which older platform versions need before outside touches dismiss it.
        filterPopup.setBackgroundDrawable(new BitmapDrawable());
        filterPopup.showAsDropDown(findViewById(R.id.demand_line), 0, 0);//设置PopupWindow相对偏移,显示PopupWindow在指定控件某个控件或位置(在该控件的x,y轴方向,即右正左负,下正上负偏移)
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {//监听关闭
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Shared by both requests, with the what code choosing the branch. For codes 1 and 2, a reply
     * whose msg is not "ok" changes nothing.
     */
    private ResultCallback<String> responseCallback = new ResultCallback<String>() {
        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                // Both "msg" and "data" must exist; a missing key throws JSONException, which
                // shows the busy message, and the list stays unchanged.
                String msg = new JSONObject(response.get()).getString("msg");
                String data = new JSONObject(response.get()).getString("data");

                if (what == 1) {
                    if ("ok".equals(msg)) {
                        // Parsed houses are appended and page advances only for a non-empty list.
                        // For example, once page 1 arrives, page becomes 2 for the next load-more.
                        List<House> houseList = JsonUtils.parseList(data, House.class);
                        if (!StringUtils.isEmpty(houseList)) {
                            houses.addAll(houseList);
                            houseAdapter.notifyDataSetChanged();
                            page++;
                        }
                    }
                } else if (what == 2) {
                    if ("ok".equals(msg)) {
                        OptionIndex optionIndex = JsonUtils.parseObject(data, OptionIndex.class);
                        if (!StringUtils.isEmpty(optionIndex)) {
                            // Each successful options reply appends to the four lists, which the
                            // popups read when they are opened.
                            areaOptions.addAll(Arrays.asList(optionIndex.getArea().getOption()));
                            typeOptions.addAll(Arrays.asList(optionIndex.getType().getOption()));
                            priceOptions.addAll(Arrays.asList(optionIndex.getPrice().getOption()));
                            orderOptions.addAll(Arrays.asList(optionIndex.getOrder().getOption()));
                        }
                    }
                } else {
                    // For any other code, the data text is shown as a toast.
                    showToast(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("系统繁忙，请稍后重试");
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {
            // A failed request shows the busy message and leaves the list and page as they were.
            showToast("系统繁忙，请稍后重试");
        }
    };
}
