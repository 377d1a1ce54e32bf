/*
 * Shows a paged, filterable list of housing projects, either on sale or off sale depending on the
 * "isSell" extra. init checks for a logged-in user: without one it opens the login screen and
 * finishes activities; otherwise it sets up the list, pull-to-refresh, load-more and a one-time
 * fetch of filter options. List pages and filter options both come back through requestListener
 * and are told apart by the request code (1 for list pages, 2 for options). Picking a filter in a
 * popup stores the chosen position, resets paging, clears the list and reloads. page advances only
 * after a non-empty page has been appended.
 */
package com.cysator.open.activity.house;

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

import com.cysator.open.AppManager;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.search.SearchActivity;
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

public class HouseListIndexActivity extends BaseActivity {

    /**
     * The popup fields are rebuilt on every showOptionPopup call, so they refer only to the most
     * recently opened popup.
     */
    private CommonAdapter<String> optionAdapter;
    private RecyclerView optionRecycler;
    private PopupWindow popupWindow;
    private View popupView;
    // 当前登录用户
    private CmlUser currentUser;
    //当前城市
    private City city;

    @ViewInject(R.id.select_first)
    private TextView selectFirst;
    @ViewInject(R.id.select_second)
    private TextView selectSecond;
    @ViewInject(R.id.select_third)
    private TextView selectThird;
    @ViewInject(R.id.select_four)
    private TextView selectFour;

    @ViewInject(R.id.demand_gather)
    private RecyclerView houseRecycler;

    @ViewInject(R.id.rotate_header_list_view_frame)
    private PtrClassicFrameLayout refreshLayout;

    private CommonAdapter<House> houseAdapter;
    private RecyclerAdapterWithHF wrapperAdapter;

    // 楼盘列表数据
    private List<House> houseList = new ArrayList<>();

    /**
     * 1-based page number sent as "p". It is reset to 1 on refresh or filter change and
     * incremented only after a non-empty page arrives.
     */
    private int page = 1;

    /**
     * Option labels are filled only by the request-code-2 response, so a popup opened before that
     * response arrives shows an empty list.
     */
    private List<String> areaOptions = new ArrayList<>();
    private List<String> typeOptions = new ArrayList<>();
    private List<String> priceOptions = new ArrayList<>();
    private List<String> orderOptions = new ArrayList<>();

    // 过滤参数
    private int areaIndex = -1;
    /**
     * -1 means no filter, and the parameter is then left out; otherwise the position of the chosen
     * label in its option list is sent, not the label text.
     */
    private int typeIndex = -1;
    private int priceIndex = -1;
    private int orderIndex = -1;

    // 是在售楼盘还是停售楼盘
    private boolean isSell = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_house_list_index;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        // Must run first: the @ViewInject fields stay null until injection, and the code below
        // uses refreshLayout and houseRecycler.
        ViewUtils.inject(this);

        // The same flag picks the title, the isOnSale request value and the extra passed to the
        // detail screen.
        isSell = getBooleanExtra("isSell");

        initTitleBar();
        if (isSell) {
            getTitleBar().setTitle("在售楼盘");
        } else {
            getTitleBar().setTitle("停售楼盘");
        }

        getTitleBar().setRightTextWithIcon("搜索", R.mipmap.homepage_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityIfNotSame(SearchActivity.class);
            }
        });

        currentUser = userManager.getUser();
        // 如果用户为空，需要重新登录
        if (currentUser == null) {
            startActivityIfNotSame(LoginActivity.class);
            // With no user, the login screen is started and every activity is finished, including
            // MainActivity, so nothing below runs.
            AppManager.getInstance().finishAllActivities();
            AppManager.getInstance().finishActivity(MainActivity.class);
        } else {
            //当前城市
            city = cityManager.getCity();
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            houseRecycler.setLayoutManager(layoutManager);
            // Binds one house row. Text fields get fixed prefixes, e.g. an address "X" shows as
            // "位置：X".
            houseAdapter = new CommonAdapter<House>(HouseListIndexActivity.this, houseList, R.layout.item_homepage) {
                @Override
                public void convert(ViewHolder holder, House h) {
                    holder.setImageUrl(R.id.house_photo, h.getPic());
                    holder.setText(R.id.house_name, h.getName());
                    holder.setText(R.id.on_sale, "(" + h.getIsOnSaleName() + ")");
                    holder.setText(R.id.house_address, "位置：" + h.getAddress());
                    holder.setText(R.id.house_square, "建面：" + h.getSquare());

                    // 楼盘图片
                    ImageView imageView = holder.getView(R.id.house_photo);

                    // 楼盘标签
                    final String[] tag = h.getTag();
                    // 滚动view
                    final AutoPollRecyclerView tagRecycler = holder.getView(R.id.house_tag);
                    // Each bind builds a new layout manager and tag adapter, so a recycled row
                    // shows only the current house's tags.
                    LinearLayoutManager layoutManager = new LinearLayoutManager(HouseListIndexActivity.this);
                    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    tagRecycler.setLayoutManager(layoutManager);
                    CommonAdapter<String> tagAdapter = new CommonAdapter<String>(HouseListIndexActivity.this, Arrays.asList(tag), R.layout.item_house_tag) {
                        @Override
                        public void convert(ViewHolder holder, String str) {
                            holder.setText(R.id.tag_one, str);
                        }
                    };
                    tagRecycler.setAdapter(tagAdapter);

                    //获取屏幕的宽度
                    WindowManager wm = HouseListIndexActivity.this.getWindowManager();
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);
                    int width = dm.widthPixels;

                    // 标签超出图片右侧剩余宽度时自动滚动（行可能还未布局：标签按全宽测量，图片宽度取自布局）
                    if ((width - imageView.getLayoutParams().width) < tagRecycler.contentWidth()) {
                        // Example: a 1080 px screen and a 300 px image leave 780 px; 900 px of tag
                        // content starts polling, while 600 px stops it, which also halts a
                        // recycled row that was scrolling.
                        tagRecycler.start();
                    } else {
                        tagRecycler.stop();
                    }
                    holder.setText(R.id.house_price, h.getPrice());
                    holder.setText(R.id.house_fee, "(佣金" + h.getHouseFee() + ")");
                }
            };
            houseRecycler.setAdapter(houseAdapter);

            // 包装头部和尾部的Adapter
            wrapperAdapter = new RecyclerAdapterWithHF(houseAdapter);
            // The wrapper replaces houseAdapter as the RecyclerView's adapter; houseAdapter still
            // holds houseList and is the one notified of changes.
            houseRecycler.setAdapter(wrapperAdapter);

            // Horizontal drags, such as on tag strips, do not start a pull.
            refreshLayout.disableWhenHorizontalMove(true);
            refreshLayout.setPullToRefresh(false);
            // 刷新时保持头部显示
            refreshLayout.setKeepHeaderWhenRefresh(true);
            // 刷新时间
            refreshLayout.setLastUpdateTimeRelateObject(this);
            // The first list load comes from this automatic refresh, which fires onRefreshBegin
            // 150 ms after init, not from init itself.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 150毫秒后自动刷新
                    refreshLayout.autoRefresh();
                }
            }, 150);
            // 刷新监测
            refreshLayout.setPtrHandler(new PtrHandler() {
                // The request is asynchronous, so refreshComplete runs before any data arrives;
                // rows appear only when requestListener appends them.
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    //清空楼盘列表
                    houseList.clear();
                    page = 1;
                    //刷新
                    loadHouseList();
                    houseAdapter.notifyDataSetChanged();
                    // 刷新结束
                    refreshLayout.refreshComplete();
                    //加载更多设置
                    refreshLayout.setLoadMoreEnable(true);
                }
            });

            // 加载更多
            refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void loadMore() {
                    // After a 1000 ms delay the next page is requested and loading is marked
                    // complete right away; an empty reply later disables load-more inside
                    // requestListener.
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadHouseList();
                            refreshLayout.loadMoreComplete(true);
                        }
                    }, 1000);
                }
            });

            houseAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // The position indexes houseList directly, so the list and adapter must stay
                    // in step.
                    House house = houseList.get(position);
                    Intent intent = new Intent(getApplicationContext(), HouseDetailsBtnWebViewActivity.class);
                    intent.putExtra("id", house.getId());
                    intent.putExtra("mUrl", house.getUrl());
                    intent.putExtra("title", house.getName());
                    // Forwards the on-sale flag so the detail screen knows which list it came
                    // from.
                    intent.putExtra("isSell", isSell);
                    startActivity(intent);
                }
            });

            // 首次获取过滤条件
            String url = getResources().getString(R.string.url) + "House/getSearchOption";
            JsonRequest request = new JsonRequest(url, RequestMethod.GET);
            // Request code 2 routes the reply to the options branch of requestListener.
            RequestManager.getInstance().execute(this, request, requestListener, 2, true, false);
        }

    }


    /**
     * Shared callback for both request kinds. The what argument is the request code given to
     * execute.
     */
    private ResultCallback<String> requestListener = new ResultCallback<String>() {
        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                // The body is parsed once for each field. If "msg" or "data" is missing, the
                // JSONException is caught and printed, and nothing else changes.
                String ret = new JSONObject(response.get()).getString("msg");
                String content = new JSONObject(response.get()).getString("data");

                // For list pages, a msg other than "ok" is ignored: no toast, and page stays the
                // same.
                if (what == 1) {

                    if ("ok".equals(ret)) {
                        // 楼盘列表
                        List<House> houses_temp = JsonUtils.parseList(content, House.class);
                        // An empty page ends paging. Example: page 3 returns [], so load-more is
                        // disabled and page stays at 3.
                        if (StringUtils.isEmpty(houses_temp)) {
                            //为空显示没有后续数据
                            refreshLayout.setLoadMoreEnable(false);
                            refreshLayout.loadMoreComplete(false);
                        } else {
                            if (StringUtils.isEmpty(houses_temp)) {
                                //为空显示没有后续数据
                                refreshLayout.setLoadMoreEnable(false);
                                refreshLayout.loadMoreComplete(false);
                            } else {
                                // Example: page 1 with 10 items makes houseList 10 long and page
                                // 2.
                                houseList.addAll(houses_temp);
                                houseAdapter.notifyDataSetChanged();
                                page++;
                            }
                        }
                    }

                } else if (what == 2) {
                    if ("ok".equals(ret)) {
                        OptionIndex optionIndex = JsonUtils.parseObject(content, OptionIndex.class);
                        // Each of the four option arrays is appended in order, matching the four
                        // filter tabs.
                        if (!StringUtils.isEmpty(optionIndex)) {
                            areaOptions.addAll(Arrays.asList(optionIndex.getArea().getOption()));
                            typeOptions.addAll(Arrays.asList(optionIndex.getType().getOption()));
                            priceOptions.addAll(Arrays.asList(optionIndex.getPrice().getOption()));
                            orderOptions.addAll(Arrays.asList(optionIndex.getOrder().getOption()));
                        }
                    }
                } else {
                    // For any other request code, the data string is shown to the user as a toast.
                    showToast(content);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {
            // The same message is shown whether a list page or the options request failed.
            showToast("系统繁忙，请稍后重试");
        }
    };

    private void loadHouseList() {
        // Builds one list-page request from the current page, city, filter indexes and sale flag.
        String url = getResources().getString(R.string.url) + "House/listVillage";
        JsonRequest request = new JsonRequest(url, RequestMethod.GET);
        request.add("p", page);
        if (city == null) {
            // Without a city, no request is sent; callers have already marked refresh or load-more
            // complete.
            showToast("cityCode为空，无法获取数据");
        } else {
            request.add("city", city.getCode());
            // Example: areaIndex 2 adds area=2; the default -1 leaves the parameter out.
            if (areaIndex > -1) {
                request.add("area", areaIndex);
            }
            if (typeIndex > -1) {
                request.add("type", typeIndex);
            }
            if (priceIndex > -1) {
                request.add("price", priceIndex);
            }
            if (orderIndex > -1) {
                request.add("order", orderIndex);
            }
            if (isSell) {
                // The server receives the sale state as 1 or 0.
                request.add("isOnSale", 1);
            } else {
                request.add("isOnSale", 0);
            }
            // Request code 1 routes the reply to the list branch of requestListener.
            RequestManager.getInstance().execute(this, request, requestListener, 1, true, false);
        }
    }

    @OnClick({R.id.select_first, R.id.select_second, R.id.select_third, R.id.select_four})
    public void onClick(View v) {
        // Each tab passes its label view, its option list and a type of 1 to 4, which decides
        // which index field a pick updates.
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

        }
    }

    /**
     * Builds and shows a new drop-down each time; options is the live field list, so labels loaded
     * later show on the next open.
     */
    private void showOptionPopup(final TextView selectView, final List<String> options, final int type) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the PopupWindow supplies the width and height.
        popupView = layoutInflater.inflate(R.layout.demand_status_popupwindow, null);
        popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        optionRecycler = popupView.findViewById(R.id.status_gather);
        LinearLayoutManager layoutManager = new LinearLayoutManager(HouseListIndexActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        optionRecycler.setLayoutManager(layoutManager);
        optionAdapter = new CommonAdapter<String>(HouseListIndexActivity.this, options, R.layout.item_demand_option) {
            @Override
            public void convert(ViewHolder holder, String str) {
                holder.setText(R.id.demand_option, str);

            }
        };

        optionRecycler.setAdapter(optionAdapter);
        optionAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Type 1 sets area, 2 type, 3 price and 4 order; any other value changes no filter
                // but still reloads.
                if (type == 1) {
                    areaIndex = position;
                } else if (type == 2) {
                    typeIndex = position;
                } else if (type == 3) {
                    priceIndex = position;
                } else if (type == 4) {
                    orderIndex = position;
                }
                selectView.setText(options.get(position));
                // A filter change restarts paging. Example: on page 4 with 30 rows, picking an
                // option sets page to 1, clears the rows, re-enables load-more and requests page 1
                // with the new index.
                page = 1;
                refreshLayout.setLoadMoreEnable(true);
                if (!houseList.isEmpty()) {
                    houseList.clear();
                    houseAdapter.notifyDataSetChanged();
                }
                loadHouseList();
                // Dismissed after the request is sent; the response arrives later through
                // requestListener.
                popupWindow.dismiss();
            }
        });


        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // The background drawable, together with outside-touchable, lets a touch outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // 设置好参数之后再show
        popupWindow.showAsDropDown(findViewById(R.id.demand_line), 0, 0);
    }

}
