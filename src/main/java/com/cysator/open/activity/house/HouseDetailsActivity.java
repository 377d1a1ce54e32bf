/*
 * Shows the details of one house listing. init reads the listing id from the launching intent,
 * wires fades driven by the collapsing app bar, and sends a GET request whose result
 * responseCallback writes into the header views, the tag row and the house-type list. The app bar
 * listener turns the collapse offset into a ratio and hands it to the two update methods, which
 * use the toolbarVisible and homepageVisible flags so that a fade starts only when a threshold is
 * crossed. The confirm button builds a dialog listing the liveUsers filled in by the response,
 * where tapping a row marks it as the one selected entry; clickListener then forwards that
 * selection and the house id to CustomReportActivity.
 */
package com.cysator.open.activity.house;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cysator.open.AppManager;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.entity.House;
import com.cysator.open.entity.HouseType;
import com.cysator.open.entity.LiveUser;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.view.adapter.CommonAdapter;
import com.cysator.open.view.adapter.ViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.CacheMode;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseDetailsActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_house_details;
    }

    @ViewInject(R.id.main_abl_app_bar)
    private AppBarLayout appBarLayout;
    @ViewInject(R.id.toolbar)
    private Toolbar toolbar;
    @ViewInject(R.id.homepage_layout)
    private FrameLayout homepageLayout;

    @ViewInject(R.id.common_bar_title)
    private TextView titleText;
    @ViewInject(R.id.house_photo)
    private ImageView housePhoto;
    @ViewInject(R.id.house_name)
    private TextView houseName;
    @ViewInject(R.id.house_price)
    private TextView housePrice;
    @ViewInject(R.id.house_tag_layout)
    private LinearLayout houseTagLayout;
    @ViewInject(R.id.house_address)
    private TextView houseAddress;
    @ViewInject(R.id.house_square)
    private TextView houseSquare;
    @ViewInject(R.id.house_content)
    private TextView houseContent;
    @ViewInject(R.id.type_gather)
    private RecyclerView houseTypeList;
    @ViewInject(R.id.house_developers)
    private TextView houseDeveloper;
    @ViewInject(R.id.house_open)
    private TextView houseSaleDate;
    @ViewInject(R.id.house_make)
    private TextView houseExpressDate;
    @ViewInject(R.id.house_equity)
    private TextView houseEquity;

    /**
     * Both flags start in the expanded state (toolbar hidden, homepage shown), so the first fade
     * runs only after the bar has collapsed past a threshold.
     */
    private boolean toolbarVisible = false; // Toolbar 显示状态
    private boolean homepageVisible = true; // HomePage 显示状态
    /**
     * Read once in init and sent both in the request URL and as the "id" extra when opening
     * CustomReportActivity.
     */
    private int houseId;
    private CommonAdapter<LiveUser> liveUserAdapter;
    /**
     * Replaced wholesale in onSuccess; the dialog adapter reads whatever list this field holds at
     * the moment the confirm button is pressed.
     */
    private List<LiveUser> liveUsers = new ArrayList<>();
    /**
     * Kept so clickListener can dismiss the dialog from its close icon; it is reassigned each time
     * the confirm button builds a new dialog.
     */
    private AlertDialog dialog;

    private List<HouseType> houseTypes = new ArrayList<>();
    private CommonAdapter<HouseType> houseTypeAdapter;

    @Override
    public void init(Bundle savedInstanceState) {
        ViewUtils.inject(this);

        //获取数据
        houseId = getIntExtra("id");

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                toolbar.setVisibility(View.INVISIBLE);
                int totalScrollRange = appBarLayout.getTotalScrollRange();
                // verticalOffset is zero when fully expanded and grows negative while collapsing,
                // so the ratio runs from 0 to 1; for example, -450 over a range of 500 gives 0.9.
                // With a range of 0 the division yields NaN or Infinity, and a NaN fails both
                // threshold tests.
                float offset = Math.abs(verticalOffset) / (float) totalScrollRange;

                updateToolbarVisibility(offset);
                updateHomepageVisibility(offset);
            }
        });
        // Must run after the injected views exist, because it casts their current layout params to
        // the collapsing-toolbar type.
        initToolbarParams();

        String url = getResources().getString(R.string.url) + "House/getVillageInfo?id=" + houseId;
        JsonRequest request = new JsonRequest(url, RequestMethod.GET);
        // Tries the network first and only falls back to the cached response when the request
        // fails.
        request.setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);
        // The 1 passed here is the request code that onSuccess checks before handling the body.
        RequestManager.getInstance().execute(HouseDetailsActivity.this, request, responseCallback, 1, true, false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        linearLayoutManager.setAutoMeasureEnabled(true);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        houseTypeList.setHasFixedSize(true);
        // Nested scrolling is turned off so the list scrolls along with the surrounding collapsing
        // layout instead of on its own.
        houseTypeList.setNestedScrollingEnabled(false);
        houseTypeList.setLayoutManager(linearLayoutManager);
        houseTypeAdapter = new CommonAdapter<HouseType>(this, houseTypes, R.layout.item_house_type) {

            @Override
            public void convert(ViewHolder holder, HouseType houseType) {
                holder.setImageUrl(R.id.house_type_photo, houseType.getPic());
                holder.setText(R.id.house_type_name, houseType.getName());
                holder.setText(R.id.house_type_content, houseType.getDistribution());
                holder.setText(R.id.house_type_price, "均价" + houseType.getPrice());
            }
        };
        houseTypeList.setAdapter(houseTypeAdapter);
        // The click handler only shows a toast with the tapped position; no navigation happens
        // yet.
        houseTypeAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showToast("进入" + position + "项详情里面");
            }
        });
    }

    @OnClick({R.id.house_message, R.id.common_bar_back, R.id.sure_commit, R.id.common_bar_back_two})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.house_message:
                startActivity(new Intent(getApplicationContext(), HouseMessageActivity.class));
                break;
            // Both back buttons do the same thing and close every activity but MainActivity through AppManager.
            case R.id.common_bar_back_two:
                AppManager.getInstance().finishAllActivities();
                break;
            case R.id.common_bar_back:
                AppManager.getInstance().finishAllActivities();
                break;
            case R.id.sure_commit:
                // A fresh dialog, layout manager and adapter are built on every press, so the
                // broker list reflects the liveUsers list set by the last response.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View houseSureDialog = getLayoutInflater().inflate(R.layout.house_sure_dialog, null);
                builder.setView(houseSureDialog);
                ImageView error = houseSureDialog.findViewById(R.id.house_dialog_error);
                RecyclerView broker = houseSureDialog.findViewById(R.id.broker_gather);
                TextView btnDanger = houseSureDialog.findViewById(R.id.btn_house_danger);
                TextView btnInfo = houseSureDialog.findViewById(R.id.btn_house_info);
                error.setOnClickListener(clickListener);
                btnDanger.setOnClickListener(clickListener);
                btnInfo.setOnClickListener(clickListener);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                broker.setLayoutManager(linearLayoutManager);
                // An index of 1 marks the selected broker; every other value counts as unselected.
                liveUserAdapter = new CommonAdapter<LiveUser>(this, liveUsers, R.layout.item_live_user) {

                    @Override
                    public void convert(ViewHolder holder, final LiveUser liveUser) {
                        holder.setText(R.id.live_user_name, liveUser.getName());
                        holder.setText(R.id.live_user_duty, "(" + liveUser.getCareer() + ")");
                        holder.setText(R.id.live_user_phone, "电话" + liveUser.getTel());
                        holder.setText(R.id.live_user_company, "公司" + liveUser.getCompanyName());
                        holder.setImageUrl(R.id.live_user_photo, liveUser.getPic(), R.mipmap.register_head_portrait);
                        // Hides the selection mark for rows that are not the selected broker.
                        if (liveUser.getIndex() != 1) {
                            holder.hide(R.id.sure);
                        }
                        RelativeLayout callRange = holder.getView(R.id.house_call_phone);
                        callRange.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //拨打电话
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + liveUser.getTel()));
                                startActivity(intent);
                            }
                        });
                    }
                };
                broker.setAdapter(liveUserAdapter);
                liveUserAdapter.notifyDataSetChanged();
                // Selection is exclusive: every entry is reset to 0 before the tapped one is set
                // to 1, then the whole list is redrawn so the old mark disappears.
                liveUserAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        showToast("选择了第" + position + "项");
                        for (int i = 0; i < liveUsers.size(); i++) {
                            liveUsers.get(i).setIndex(0);
                        }
                        liveUsers.get(position).setIndex(1);
                        liveUserAdapter.notifyDataSetChanged();
                    }
                });
                // The adapter and listeners must be set before show, because the dialog view is
                // already fully wired when it appears.
                dialog = builder.create();
                dialog.show();
                break;
        }
    }

    /**
     * 更新Toolbar的显示状态
     *
     * @param offset 折叠比例
     */
    private void updateToolbarVisibility(float offset) {
        // The toolbar fades in once the bar is at least 90% collapsed; the flag keeps repeated
        // offset events on the same side of the threshold from restarting the animation.
        if (offset >= 0.9f) {
            if (!toolbarVisible) {
                animateAlpha(toolbar, 200, View.VISIBLE);
                toolbarVisible = true;
            }
        } else {
            if (toolbarVisible) {
                animateAlpha(toolbar, 200, View.INVISIBLE);
                toolbarVisible = false;
            }
        }
    }

    /**
     * 更新HomePage的显示状态
     *
     * @param offset 折叠比例
     */
    private void updateHomepageVisibility(float offset) {
        // The homepage overlay fades out much earlier, at 30% collapse, and fades back in below
        // that; for example, a ratio of 0.35 hides it while 0.25 shows it again.
        if (offset >= 0.3f) {
            if (homepageVisible) {
                animateAlpha(homepageLayout, 200, View.INVISIBLE);
                homepageVisible = false;
            }
        } else {
            if (!homepageVisible) {
                animateAlpha(homepageLayout, 200, View.VISIBLE);
                homepageVisible = true;
            }
        }
    }

    /**
     * 动画渐变
     *
     * @param view       需要施加的View
     * @param duration   动画时长
     * @param visibility 可见性
     */
    public static void animateAlpha(View view, long duration, final int visibility) {
        AlphaAnimation animation;
        // The visibility argument only picks the fade direction; the view's actual visibility
        // property is left unchanged by this method.
        if (visibility == View.VISIBLE) {
            animation = new AlphaAnimation(0f, 1f);
        } else {
            animation = new AlphaAnimation(1f, 0f);
        }
        animation.setDuration(duration);
        // Keeps the end alpha after the animation, so the view stays faded out or in rather than
        // snapping back.
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }


    /**
     * 在代码中设置折叠时的视差系数
     */
    private void initToolbarParams() {
        CollapsingToolbarLayout.LayoutParams homepageParams = (CollapsingToolbarLayout.LayoutParams) homepageLayout.getLayoutParams();
        CollapsingToolbarLayout.LayoutParams toolbarParams = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
        // The homepage layer moves at 0.9 of the scroll speed and the toolbar at 0.3, set here in
        // code instead of in the layout.
        homepageParams.setParallaxMultiplier(0.9f);
        toolbarParams.setParallaxMultiplier(0.3f);
        homepageLayout.setLayoutParams(homepageParams);
        toolbar.setLayoutParams(toolbarParams);
    }

    private ResultCallback<String> responseCallback = new ResultCallback<String>() {
        @Override
        public void onSuccess(int what, Response<String> response) {

            String msg = null;
            String data = null;

            try {
                // The body is expected to be a JSON object with a "msg" and a "data" string; a
                // missing key throws JSONException, which is only logged.
                msg = new JSONObject(response.get()).getString("msg");
                data = new JSONObject(response.get()).getString("data");
                // Only the request sent with code 1 from init is handled; any other code is
                // ignored.
                if (what == 1) {
                    // Anything other than "ok" in msg leaves the screen untouched with no message
                    // to the user.
                    if ("ok".equals(msg)) {
                        House house = JsonUtils.parseObject(data, House.class);
                        if (house != null) {
                            titleText.setText(house.getName());
                            Glide.with(HouseDetailsActivity.this).load(house.getPic()).centerCrop().error(R.mipmap.ic_launcher).into(housePhoto);
                            houseName.setText(house.getName());
                            housePrice.setText(house.getPrice());
                            String[] tag = house.getTag();
                            // One tag view is inflated and appended per tag; with no tags the
                            // whole tag row is removed from the layout.
                            if (tag.length > 0) {
                                for (int i = 0; i < tag.length; i++) {
                                    View tagLayout = HouseDetailsActivity.this.getLayoutInflater().inflate(R.layout.homepage_house_add, null);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    TextView tagText = tagLayout.findViewById(R.id.basic_information);
                                    tagText.setText(tag[i]);
                                    houseTagLayout.addView(tagLayout, params);
                                }
                            } else {
                                houseTagLayout.setVisibility(View.GONE);
                            }
                            houseAddress.setText(house.getAddress());
                            houseSquare.setText(house.getSquare());
                            houseContent.setText(house.getDemo());
                            houseSaleDate.setText(house.getSaleDate());
                            houseExpressDate.setText(house.getExpressDate());
                            // This assignment swaps in the response's list rather than filling the
                            // existing one, which works because the dialog adapter is only created
                            // later, on the confirm button.
                            liveUsers = house.getLiveUser();
                            houseDeveloper.setText(house.getDeveloper());
                            houseEquity.setText(house.getPropertyYears());
                            // Appends into the list instance given to houseTypeAdapter in init and
                            // then notifies it; reassigning the field here would leave the adapter
                            // showing the old list.
                            houseTypes.addAll(house.getHouseList());
                            houseTypeAdapter.notifyDataSetChanged();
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

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_house_info:
                    Intent intent = new Intent(getApplicationContext(), CustomReportActivity.class);
                    // Every broker with index 1 is written under the same key, so if several were
                    // marked the last one wins; if none is marked, no "liveUser" extra is sent.
                    for (LiveUser liveUser : liveUsers) {
                        if (liveUser.getIndex() == 1) {
                            intent.putExtra("liveUser", liveUser);
                        }
                    }
                    intent.putExtra("id", houseId);
                    startActivity(intent);
                    break;
                case R.id.house_dialog_error:
                    // Guards against the close icon firing before any dialog has been created.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };
}
