/*
 * Shows one customer demand fetched from the server and lets the logged-in user join it. init
 * reads the booking id from the intent and, if a user is logged in, requests Book/getBookInfo. The
 * shared callback handles that reply as request code 1. It fills the estate card, the tag row, and
 * the customer and reporter fields, and keeps the estate id, url and name for later. Clicking the
 * join button posts Book/joinBook as request code 2. On "ok" that branch returns RESULT_OK and
 * calls AppManager.finishAllActivities. The other clicks open the estate page, the remark list or
 * the inspection record list.
 */
package com.cysator.open.activity.demand;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cysator.open.AppManager;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.house.HouseDetailsBtnWebViewActivity;
import com.cysator.open.activity.personal.RemarkListActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.DemandDetails;
import com.cysator.open.entity.House;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.JsonUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 需求详情
 */
public class DemandDetailsActivity extends BaseActivity {

    //状态
    @ViewInject(R.id.order_status)
    private TextView orderStatus;
    //客户姓名
    @ViewInject(R.id.custom_name)
    private TextView customName;
    //客户电话
    @ViewInject(R.id.custom_phone)
    private TextView customPhone;
    //客户见面时间
    @ViewInject(R.id.custom_meet_time)
    private TextView customMeetTime;
    //提报团队
    @ViewInject(R.id.report_team)
    private TextView reportTeam;
    //提报人
    @ViewInject(R.id.report_name)
    private TextView reportName;
    //提报人电话
    @ViewInject(R.id.report_phone)
    private TextView reportPhone;

    /**
     * Shows the detail's comment count, turned into text by appending an empty string.
     */
    @ViewInject(R.id.remark_num)
    private TextView remarkNum;
    /**
     * Join button. It is made visible after every successful detail load, and its click posts
     * Book/joinBook.
     */
    @ViewInject(R.id.rob_commit)
    private TextView robCommit;

    //抢单按钮布局
    @ViewInject(R.id.commit_layout)
    private LinearLayout commitLayout;

    //客户信息
    @ViewInject(R.id.commit_status_show)
    private LinearLayout commitStatusShow;

    //带看日志和带看记录布局
    @ViewInject(R.id.status_next)
    private LinearLayout statusNext;

    /**
     * The estate name, id and url below are set only by a successful detail reply and stay null or
     * 0 until then; the house_details click forwards them as they are.
     */
    private String villageName;

    private int villageId;

    private String villageUrl;

    //楼盘图片
    @ViewInject(R.id.house_photo)
    private ImageView housePhoto;
    //楼盘名字
    @ViewInject(R.id.house_name)
    private TextView houseName;
    //在售(售罄)
    @ViewInject(R.id.on_sale)
    private TextView onSale;
    //楼盘地址
    @ViewInject(R.id.house_address)
    private TextView houseAddress;
    //建面
    @ViewInject(R.id.house_square)
    private TextView houseSquare;
    //楼盘描述
    @ViewInject(R.id.house_tag_layout)
    private LinearLayout houseTagLayout;
    //均价
    @ViewInject(R.id.house_price)
    private TextView housePrice;
    //佣金
    @ViewInject(R.id.house_fee)
    private TextView houseFee;
    //开发商
    @ViewInject(R.id.house_developers)
    private TextView houseDevelopers;

    /**
     * Booking id read from the intent extra "id". It is used in the detail query, in the join post
     * and as the "bookId" extra for the remark list.
     */
    private int bookId;

    /**
     * 用户登录信息
     */
    private CmlUser user;

    /**
     * Handles both requests this screen sends: code 1 is the detail load from init and code 2 is
     * the join post from onClick. Both read the reply's top-level msg and data strings. A reply
     * missing either key throws JSONException, which is only printed, so the screen stays as it
     * was.
     */
    private ResultCallback<String> callback = new ResultCallback<String>() {
        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                Log.e("需求详情信息",response.get());
                String msg = new JSONObject(response.get()).getString("msg");
                String data = new JSONObject(response.get()).getString("data");

                if(what == 1){
                    if("ok".equals(msg)){
                        // data holds the detail object as a JSON string. A null parse result skips
                        // every view update below.
                        DemandDetails demandDetails = JsonUtils.parseObject(data, DemandDetails.class);
                        if(demandDetails != null){
                            House village = demandDetails.getVillage();
                            villageId = demandDetails.getVillageId();
                            villageUrl = village.getUrl();
                            Glide.with(DemandDetailsActivity.this).load(village.getPic()).into(housePhoto);
                            villageName = village.getName();
                            houseName.setText(villageName);
                            onSale.setText("(" + village.getIsOnSaleName() + ")");
                            houseAddress.setText("位置：" + village.getAddress());
                            houseSquare.setText("建面:" + village.getSquare());
                            // Each tag inflates its own homepage_house_add row into
                            // houseTagLayout, so three tags add three rows. An empty array hides
                            // the container instead. Rows are appended, not replaced, so this
                            // assumes one detail load per screen.
                            String[] tag = village.getTag();
                            if(tag.length > 0){
                                for (int i = 0; i < tag.length; i++){
                                    View tagView = getLayoutInflater().inflate(R.layout.homepage_house_add, null);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    TextView tagText = tagView.findViewById(R.id.basic_information);
                                    tagText.setText(tag[i]);
                                    houseTagLayout.addView(tagView,params);
                                }
                            }else{
                                houseTagLayout.setVisibility(View.GONE);
                            }
                            housePrice.setText(village.getPrice());
                            houseFee.setText("(佣金" + village.getHouseFee() + ")起");
                            // The developer slot is filled from the detail's getNumber value.
                            houseDevelopers.setText(demandDetails.getNumber());
                            orderStatus.setText(demandDetails.getStatusName());
                            customName.setText(demandDetails.getName());
                            customPhone.setText(demandDetails.getTel());
                            customMeetTime.setText(demandDetails.getAppointment());
                            // The team field is always cleared here; no value from the reply is
                            // used for it.
                            reportTeam.setText("");
                            reportName.setText(demandDetails.getRegisterName());
                            reportPhone.setText(demandDetails.getRegisterTel());
                            remarkNum.setText(demandDetails.getCommentCount() + "");

                            // The same layout is set after every load, whatever the status. The
                            // join button is shown; customer info, the commit layout and the
                            // inspection row are hidden.
                            robCommit.setVisibility(View.VISIBLE);
                            commitStatusShow.setVisibility(View.GONE);
                            commitLayout.setVisibility(View.GONE);
                            statusNext.setVisibility(View.GONE);
                        }

                    }
                }else if(what == 2){
                    if("ok".equals(msg)){
                        // The server's data string is the toast text on both the ok and the
                        // failure branch.
                        showToast(data);
                        Intent intent = new Intent();
                        // The result is set before finishAllActivities closes the screens above
                        // MainActivity, so DemandFragment gets RESULT_OK and reloads its list.
                        setResult(RESULT_OK, intent);
                        AppManager.getInstance().finishAllActivities();
                    }else{
                        showToast(data);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {

        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_demand_details;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        ViewUtils.inject(this);
        initTitleBar();
        getTitleBar().setTitle("需求详情");

        // getIntExtra comes from BaseActivity. The id is appended to the query string unchanged.
        bookId = getIntExtra("id");

        // Without a logged-in user, login is opened and no request is sent, so every field keeps
        // its layout default.
        user = userManager.getUser();
        if (user == null) {
            startActivityIfNotSame(LoginActivity.class);
        } else {
            String url = getResources().getString(R.string.url) + "Book/getBookInfo?id="+bookId;
            JsonRequest request = new JsonRequest(url, RequestMethod.GET);
            // Request code 1 routes the reply to the detail branch of the callback.
            RequestManager.getInstance().execute(this, request, callback, 1, true, false);
        }
    }

    /**
     * 点击事件
     */
    @OnClick({R.id.house_details, R.id.house_record_layout, R.id.house_open_layout, R.id.rob_commit})
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.house_details:
                Intent intent = new Intent(DemandDetailsActivity.this,HouseDetailsBtnWebViewActivity.class);
                // The village id goes under "id". The url and name from the last detail load go as
                // mUrl and title.
                intent.putExtra("id", villageId);
                intent.putExtra("mUrl", villageUrl);
                intent.putExtra("title", villageName);
                startActivity(intent);

                break;
            case R.id.house_open_layout:
                Intent remarkIntent = new Intent(DemandDetailsActivity.this,RemarkListActivity.class);
                // The remark list receives the booking id under "bookId".
                remarkIntent.putExtra("bookId", bookId);
                startActivity(remarkIntent);
                break;
            case R.id.house_record_layout:
                // The record list is opened with no extras.
                Intent recordIntent = new Intent(DemandDetailsActivity.this,InspectionRecordListActivity.class);
                startActivity(recordIntent);
                break;
            case R.id.rob_commit:
                // user is read only once, in init. If it was null then, it is still null, so a
                // join tap opens login instead of posting.
                if (user == null) {
                    startActivityIfNotSame(LoginActivity.class);
                    break;
                }
                // The join post carries the booking id, the user id and the session token. Request
                // code 2 routes the reply to the join branch.
                String url = getResources().getString(R.string.url) + "Book/joinBook" ;
                JsonRequest request = new JsonRequest(url, RequestMethod.POST);
                request.add("bookId", bookId);
                request.add("userId", user.getUserId());
                request.add("token", user.getToken());
                RequestManager.getInstance().execute(this, request, callback, 2, true, true);
                break;
            default:

        }
    }
}
