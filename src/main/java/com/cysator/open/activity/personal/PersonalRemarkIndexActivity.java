/*
 * Shows the signed-in user's registered customers as a paged list that can be narrowed by project,
 * start date, end date and a month choice. Every load goes through loadRegisters, which builds one
 * GET request from the shared page counter and filter fields. The listener appends each non-empty
 * reply to registers and advances page. A pull refresh, a returned project choice, a picked date
 * or a month choice each reset page to 1 and empty the list before loading, while load-more asks
 * for the next page with the same filters. Filters are never cleared once set, so each later page
 * carries all of them.
 */
package com.cysator.open.activity.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.personal.project.ProjectActivity;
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
import com.cysator.open.view.datepicker.DatePicker;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity handles touches on the two date fields itself, and that is how the date pickers
 * open.
 */
public class PersonalRemarkIndexActivity extends BaseActivity implements View.OnTouchListener {
    @ViewInject(R.id.project)
    private TextView projectView;//项目
    @ViewInject(R.id.date_min)
    private TextView dateMinView;//开始日期
    @ViewInject(R.id.date_max)
    private TextView dateMaxView;//结束日期
    @ViewInject(R.id.month)
    private ImageView monthView;//指定时间
    /**
     * These popup fields are rebuilt on each month popup, and they hold only the last one shown.
     */
    private PopupWindow popupWindow;
    private View popupContentView;
    private RecyclerView statusRecyclerView;
    private CommonAdapter<String> statusAdapter;

    @ViewInject(R.id.rotate_header_list_view_frame)
    private PtrClassicFrameLayout refreshLayout;
    @ViewInject(R.id.custom_gather)
    private RecyclerView recyclerView;
    /**
     * The backing list is shared by the row adapter and the load callback. Rows are only appended
     * on a successful reply, and the list is only cleared where page is also reset to 1.
     */
    private List<Register> registers = new ArrayList<>();
    private CommonAdapter<Register> adapter;
    private RecyclerAdapterWithHF headerAdapter;
    private CmlUser user;

    /**
     * This is the next page to request, starting at 1. It goes up only after a non-empty page
     * arrives, so a failed or empty load asks for the same page next time.
     */
    private int page = 1;
    private int villageId, month;
    /**
     * The dates hold picked values as year/month/day text. projectName is only shown in the
     * project field and is never sent.
     */
    private String projectName, dateMin, dateMax;

    /**
     * These are the labels for the month popup, in the order that maps them to month values.
     */
    private List<String> monthOptions = new ArrayList<>();


    @Override
    protected int getLayoutId() {
        return R.layout.activity_own_custom;
    }

    /**
     * Without a logged-in user the screen opens login and returns, so the adapter, refresh
     * handlers and first load are never set up. A filter picked then only opens login again.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        // Binds the @ViewInject fields and the @OnClick handler, which must happen before any of
        // them is touched below.
        ViewUtils.inject(this);
        initTitleBar();
        getTitleBar().setTitle("报备客户");
        user = userManager.getUser();
        if (user == null) {
            startActivityIfNotSame(LoginActivity.class);
            return;
        }

        monthOptions.add("本月");
        monthOptions.add("上月");


        dateMinView.setOnTouchListener(this);
        dateMaxView.setOnTouchListener(this);


        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The row binder builds a fresh horizontal tag list for every bound row, so a recycled row
        // never keeps the tags of the register it showed before.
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
                LinearLayoutManager layoutManager = new LinearLayoutManager(PersonalRemarkIndexActivity.this);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                tagRecyclerView.setLayoutManager(layoutManager);
                // Wraps the tag array as a fixed-size list for the nested tag adapter.
                List<String> tagList = Arrays.asList(tags);
                tagRecyclerView.setAdapter(new CommonAdapter<String>(PersonalRemarkIndexActivity.this, tagList, R.layout.item_house_tag) {
                    @Override
                    public void convert(ViewHolder holder, String data) {
                        holder.setText(R.id.tag_one, data);
                    }
                });

                //判断是否达到开启自动轮询的条件
                //手机屏幕的宽度
                WindowManager wm = PersonalRemarkIndexActivity.this.getWindowManager();
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                //标签的长度
                int tagWidth = tagRecyclerView.contentWidth();
                // The row may not be laid out yet, so the tags are measured at their full width and
                // the photo's width comes from its layout. The tag strip scrolls only while it is
                // wider than the screen width minus the photo width.
                if (screenWidth - imageView.getLayoutParams().width < tagWidth) {
                    //开启自动轮询
                    tagRecyclerView.start();
                } else {
                    tagRecyclerView.stop();
                }

                ImageView customState = holder.getView(R.id.custom_state);
                // Statuses outside 1 to 6 show no image, also on a recycled row.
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
                        customState.setImageResource(R.mipmap.custom_state_four);
                        break;
                    case 5:
                        customState.setImageResource(R.mipmap.custom_state_five);
                        break;
                    case 6:
                        customState.setImageResource(R.mipmap.commission_state2);
                        break;
                    default:
                        customState.setImageDrawable(null);
                        break;
                }
            }
        };
        // The header/footer wrapper is what the RecyclerView shows, while each list change below
        // notifies the inner adapter.
        headerAdapter = new RecyclerAdapterWithHF(adapter);
        recyclerView.setAdapter(headerAdapter);

        refreshLayout.disableWhenHorizontalMove(true);
        refreshLayout.setPullToRefresh(false);

        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setLastUpdateTimeRelateObject(this);

        // The first load starts here. The posted auto-refresh runs only after init has returned,
        // so the PtrHandler set below is already in place when it fires.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 150);

        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Clearing the list and resetting page before loadRegisters makes the reply fill
                // an empty list as page 1. refreshComplete is called as soon as loadRegisters
                // returns, not when the reply arrives.
                registers.clear();
                page = 1;
                loadRegisters();
                adapter.notifyDataSetChanged();
                refreshLayout.refreshComplete();
                // Turns load-more back on in case an earlier empty page switched it off.
                refreshLayout.setLoadMoreEnable(true);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // Waits 1000 ms and then asks for the page held in page. The footer is completed
                // right after the request is sent, and the listener switches load-more off if that
                // page comes back empty.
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
                // Opens the detail web page for the tapped row, passing its id and url, with the
                // village name as the title.
                Register register = registers.get(position);
                Intent intent = new Intent(PersonalRemarkIndexActivity.this, PersonalRemarkDetailsWebViewActivity.class);
                intent.putExtra("id", register.getId());
                intent.putExtra("mUrl", register.getUrl());
                intent.putExtra("title", register.getVillageName());
                startActivity(intent);
            }
        });


    }

    @OnClick({R.id.project, R.id.month})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.project://项目
                Intent intent = new Intent(getApplicationContext(), ProjectActivity.class);
                // Passes the current project text to the picker as name. The choice comes back to
                // onActivityResult under request code 0.
                intent.putExtra("name", projectView.getText().toString());
                startActivityForResult(intent, 0);
                break;
            case R.id.month://指定时间
                // Type 4 is the only type the popup acts on, and it makes a choice set month.
                showMonthPopup(monthView, monthOptions, 4);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the project picker, and any reply that carries an Intent is applied
        // whatever its result code.
        if ((data != null) && (requestCode == 0)) {
            projectName = data.getStringExtra("name");
            villageId = data.getIntExtra("id", -1);
            projectView.setText(projectName);
            page = 1;
            // Same reset as the other filter handlers: empty the list only when it has rows, then
            // load page 1 with the new filter.
            if (!registers.isEmpty()) {
                registers.clear();
                adapter.notifyDataSetChanged();
            }
            loadRegisters();
        }
    }

    /**
     * Only requests tagged what == 1 are handled, which is the tag loadRegisters uses. A missing
     * msg or data field throws JSONException, which is logged and leaves the list unchanged. An
     * empty or null page turns load-more off until the next pull refresh or filter change.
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
            // A failure only shows a toast. The list and page stay as they were, so the next load
            // retries the same page.
            showToast("系统繁忙，请稍后重试");
        }
    };

    /**
     * Sends one GET for the current page, with each filter that is set. The reply reaches listener
     * under tag 1.
     */
    private void loadRegisters() {
        if (user == null) {
            startActivityIfNotSame(LoginActivity.class);
            return;
        }
        // A page still loading is dropped, so rows of an older filter or page are not added.
        RequestManager.getInstance().cancelBySign(PersonalRemarkIndexActivity.class.getSimpleName());
        // Every load from page 1 (a refresh or a filter change) turns load-more back on.
        if (page == 1) {
            refreshLayout.setLoadMoreEnable(true);
        }
        // With userId 7 and page 2, the path ends in Book/listClientRegister?userId=7&p=2. Filters
        // go in as request parameters, not in this string.
        String url = getResources().getString(R.string.url) + "Book/listClientRegister" + "?userId=" + user.getUserId()
                + "&p=" + page;
        JsonRequest request = new JsonRequest(url, RequestMethod.GET);
        // villageId starts at 0 and becomes -1 when the project picker returned no id, so in both
        // cases no villageId is sent.
        if (villageId > 0) {
            request.add("villageId", villageId);
        }
        // Blank dates are left out, so a load before any date is picked has no date bounds.
        if (StringUtils.isNotBlank(dateMin)) {
            request.add("dateMin", dateMin);
        }
        if (StringUtils.isNotBlank(dateMax)) {
            request.add("dateMax", dateMax);
        }
        // month starts at 0, which passes this test, so month is sent as 0 until a popup choice
        // sets 1 or 2.
        if (month > -1) {
            request.add("month", month);
        }

        RequestManager.getInstance().execute(this, request, listener, 1, true, false);
    }


    //显示指定月份弹窗
    private void showMonthPopup(View view, List<String> data, final int type) {
        // A new view, adapter and window are built on every call, so nothing from an earlier popup
        // is reused.
        popupContentView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.demand_status_popupwindow, null);
        popupWindow = new PopupWindow(popupContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusRecyclerView = popupContentView.findViewById(R.id.status_gather);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        statusRecyclerView.setLayoutManager(layoutManager);
        statusAdapter = new CommonAdapter<String>(this, data, R.layout.item_demand_option) {
            @Override
            public void convert(ViewHolder holder, String month) {
                holder.setText(R.id.demand_option, month);
            }
        };
        statusRecyclerView.setAdapter(statusAdapter);
        statusAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position 0 ("本月") gives month 1, and position 1 ("上月") gives month 2.
                if (type == 4) {
                    month = position + 1;
                }
                page = 1;
                if (!registers.isEmpty()) {
                    registers.clear();
                    adapter.notifyDataSetChanged();
                }
                loadRegisters();
                popupWindow.dismiss();
            }
        });
        //设置可以获取焦点
        popupWindow.setFocusable(true);
        //设置点击窗口外边窗口消失
        popupWindow.setOutsideTouchable(true);
        // On older Android releases, a PopupWindow dismisses on an outside touch only when it has
        // a background drawable.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(projectView, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any touch on either date field hides the soft keyboard first.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Only ACTION_DOWN opens a picker, so each press opens one picker and move or up events
        // open nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Calendar calendar = Calendar.getInstance();
            switch (view.getId()) {
                case R.id.date_min://开始时间选择
                    final DatePicker minDatePicker = new DatePicker(this, 0);
                    // Years outside 2010 to 2099 cannot be picked.
                    minDatePicker.setYearRange(2010, 2099);
                    if (StringUtils.isEmpty(dateMin)) {
                        // Calendar months start at 0, so 1 is added to give the picker a month
                        // from 1 to 12.
                        minDatePicker.setDate(calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DATE));
                    } else {
                        // The stored date is read back by fixed character positions: 0-3 for the
                        // year, 5-6 for the month and 8-9 for the day. It therefore parses only
                        // when the year has four digits and the month and day two each, separated
                        // by single characters.
                        minDatePicker.setDate(StringUtils.parseInt(dateMin.substring(0, 4)),
                                StringUtils.parseInt(dateMin.substring(5, 7)),
                                StringUtils.parseInt(dateMin.substring(8, 10)));
                    }
                    minDatePicker.setOnDatePickListener(new DatePicker.OnDatePickListener() {
                        @Override
                        public void onDatePick(String year, String month, String day) {
                            StringBuffer minDate = new StringBuffer();
                            // The picked parts are joined with slashes, and the same text is both
                            // shown in the field and sent as dateMin.
                            minDate.append(year).append("/").append(month).append("/").append(day);
                            dateMin = minDate.toString();
                            dateMinView.setText(dateMin);
                            page = 1;
                            if (!registers.isEmpty()) {
                                registers.clear();
                                adapter.notifyDataSetChanged();
                            }
                            loadRegisters();
                        }
                    });
                    minDatePicker.show();
                    break;
                case R.id.date_max://结束时间选择
                    final DatePicker maxDatePicker = new DatePicker(this, 0);
                    maxDatePicker.setYearRange(2010, 2099);
                    if (StringUtils.isEmpty(dateMax)) {
                        maxDatePicker.setDate(calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DATE));
                    } else {
                        maxDatePicker.setDate(StringUtils.parseInt(dateMax.substring(0, 4)),
                                StringUtils.parseInt(dateMax.substring(5, 7)),
                                StringUtils.parseInt(dateMax.substring(8, 10)));
                    }
                    maxDatePicker.setOnDatePickListener(new DatePicker.OnDatePickListener() {
                        @Override
                        public void onDatePick(String year, String month, String day) {
                            StringBuffer maxDate = new StringBuffer();
                            // The end date is built the same way as the start date, and the new
                            // value replaces any earlier end bound for every following page.
                            maxDate.append(year).append("/").append(month).append("/").append(day);
                            dateMax = maxDate.toString();
                            dateMaxView.setText(dateMax);
                            page = 1;
                            if (!registers.isEmpty()) {
                                registers.clear();
                                adapter.notifyDataSetChanged();
                            }
                            loadRegisters();

                        }
                    });
                    maxDatePicker.show();
                    break;
            }
        }
        // Returning false leaves the touch to the view's normal handling.
        return false;
    }
}
