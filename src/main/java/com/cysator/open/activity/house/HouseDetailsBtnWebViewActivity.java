/*
 * Shows a house page from an intent-supplied URL in a WebView for a logged-in user, with a share
 * action and a confirm button that opens a broker-picking dialog. init reads the extras and sends
 * users without a session to login; otherwise it sets up the WebView and fires two GET requests.
 * Both answers reach httpCallback: what=1 fills liveUsers and what=2 fills share. The confirm
 * dialog lists liveUsers and records selectedLiveUser, which dialogClickListener then hands to the
 * report screen. The toolbar back arrow and the hardware back key both step through WebView
 * history before finishing the activity.
 */
package com.cysator.open.activity.house;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.cysator.open.AppManager;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.House;
import com.cysator.open.entity.LiveUser;
import com.cysator.open.entity.Share;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.share.ShareHelper;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.cysator.open.view.adapter.CommonAdapter;
import com.cysator.open.view.adapter.ViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseDetailsBtnWebViewActivity extends BaseActivity {

    @ViewInject(R.id.mWebView)
    private WebView webView;
    /**
     * First page address, read from the "mUrl" extra; later pages are loaded through loadUrl by
     * the WebViewClient.
     */
    private String url;
    @ViewInject(R.id.progressBar)
    private ProgressBar progressBar;
    @ViewInject(R.id.common_bar_title)
    private TextView titleView;
    @ViewInject(R.id.common_bar_right_txt)
    private TextView rightTitleView;
    /**
     * Title from the intent; when it is empty, the loaded page's own title replaces the fallback
     * text after each page finishes.
     */
    private String title;
    private CmlUser currentUser;
    @ViewInject(R.id.sure_commit_layout)
    private RelativeLayout sureCommitLayout;
    /**
     * Read from the "id" extra; put into both request URLs and passed on to both report screens.
     */
    private int houseId;
    private AlertDialog dialog;
    /**
     * Starts as an empty list and is replaced, not appended to, by the what=1 response, so a
     * dialog opened before that response arrives shows no brokers.
     */
    private List<LiveUser> liveUsers = new ArrayList<>();
    private CommonAdapter<LiveUser> liveUserAdapter;
    /**
     * Null until a broker row is tapped; nothing in the shown code clears it, so a choice made in
     * one dialog carries over to the next.
     */
    private LiveUser selectedLiveUser;
    /**
     * Null until the what=2 response parses; shareHouse checks it before sharing.
     */
    private Share share = null;
    /**
     * Defaults to true when the "isSell" extra is absent; false hides the confirm layout so the
     * dialog cannot be opened.
     */
    private boolean forSale = true;

    /**
     * One listener for the three clickable views in the confirm dialog; after the switch the
     * dialog is dismissed, except on the early return below.
     */
    private View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.house_dialog_error:
                    if (dialog != null)
                        dialog.dismiss();
                    break;
                // Reporting without a broker needs only the house id.
                case R.id.btn_house_danger:
                    Intent dangerIntent = new Intent(getApplicationContext(), CustomNoReportActivity.class);
                    dangerIntent.putExtra("id", houseId);
                    startActivity(dangerIntent);
                    break;
                case R.id.btn_house_info:
                    Intent infoIntent = new Intent(getApplicationContext(), CustomReportActivity.class);
                    // Returning here skips the dismiss at the end, so the dialog stays open and
                    // the user can still pick a broker.
                    if (StringUtils.isEmpty(selectedLiveUser)) {
                        showToast("请选择经纪人");
                        return;
                    }
                    infoIntent.putExtra("liveUser", selectedLiveUser);
                    infoIntent.putExtra("id", houseId);
                    startActivity(infoIntent);
                    break;
            }
            if (dialog != null)
                dialog.dismiss();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_house_details_btn_webview;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void init(Bundle savedInstanceState) {
        ViewUtils.inject(this);
        houseId = getIntExtra("id");
        url = getStringExtra("mUrl");
        title = getStringExtra("title");
        // Missing extra means true, so the confirm layout stays visible.
        forSale = getIntent().getBooleanExtra("isSell", true);
        if(!StringUtils.isEmpty(title)){
            titleView.setText(title);
        }else{
            titleView.setText("楼盘详情");
        }
        if(!forSale){
            sureCommitLayout.setVisibility(View.GONE);
        }
        rightTitleView.setText("分享");
        rightTitleView.setVisibility(View.VISIBLE);
        //获取当前用户
        currentUser = userManager.getUser();
        //初始化sharesdk
        ShareSDK.initSDK(this);
        // Without a user, opens login and finishes both this screen and MainActivity; the WebView
        // is not configured and neither request is sent.
        if (currentUser == null) {
            startActivityIfNotSame(LoginActivity.class);
            AppManager.getInstance().finishCurrentActivity();
            AppManager.getInstance().finishActivity(MainActivity.class);
        } else {
            // JavaScript plus overview mode and wide viewport let the page scale to the screen
            // width.
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            progressBar.setVisibility(View.VISIBLE);
            if (webView != null) {
                webView.setWebViewClient(new WebViewClient() {
                    // Hides the progress bar; with no title extra, the toolbar shows the page
                    // title shortened by StringUtils.truncate with a limit of 6.
                    public void onPageFinished(WebView view, String url) {
                        progressBar.setVisibility(View.GONE);
                        if (StringUtils.isEmpty(title)) {
                            titleView.setText(StringUtils.truncate(webView.getTitle(), 6));
                        }
                    }

                    // Every URL that is not tel: stays inside this WebView through loadUrl;
                    // returning true stops the system from handling the navigation itself.
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.startsWith("tel:")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            // the dialer handles the number, the page stays as it is
                            return true;
                        }
                        progressBar.setVisibility(View.VISIBLE);
                        loadUrl(url);
                        return true;
                    }
                });
                loadUrl(url);
            }
            requestHouseInfo();
        }
    }

    /**
     * Both requests share httpCallback, and the what codes 1 and 2 are the only way onSuccess
     * tells them apart. For example, houseId 12 gives the base URL plus
     * "House/getVillageInfo?id=12".
     */
    private void requestHouseInfo(){
        String id_url = getResources().getString(R.string.url)+"House/getVillageInfo"+"?id="+houseId;
        JsonRequest request = new JsonRequest(id_url, RequestMethod.GET);
        RequestManager.getInstance().execute(this, request, httpCallback, 1, true, false);
        String share_url = getResources().getString(R.string.url)+"House/getVillageShareInfo"+"?id="+houseId;
        JsonRequest share_request = new JsonRequest(share_url, RequestMethod.GET);
        RequestManager.getInstance().execute(this, share_request, httpCallback, 2, true, false);
    }

    /**
     * Shared entry point for the first load and every in-page navigation; it shows the progress
     * bar, which onPageFinished hides again.
     */
    public void loadUrl(String customUrl) {
        if (webView != null) {
            webView.loadUrl(customUrl);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the current page each time the activity returns to the foreground, for example after
     * the dialer or a report screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        webView.reload();
    }

    @OnClick({R.id.common_bar_back, R.id.common_bar_title, R.id.common_bar_more, R.id.common_bar_right_btn,
            R.id.common_bar_right_txt, R.id.sure_commit_layout, R.id.sure_commit})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_bar_back:
                // Walks back through page history first; only when no history remains does it
                // pause the WebView and finish the screen.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else if (!webView.canGoBack()) {
                    webView.onPause();
                    AppManager.getInstance().finishCurrentActivity();
                }
                break;
            // Builds a new dialog and a new adapter on every click, over whatever liveUsers holds
            // at that moment.
            case R.id.sure_commit:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View v = getLayoutInflater().inflate(R.layout.house_sure_dialog, null);
                builder.setView(v);
                ImageView error = v.findViewById(R.id.house_dialog_error);
                RecyclerView brokerList = v.findViewById(R.id.broker_gather);
                TextView btn_danger = v.findViewById(R.id.btn_house_danger);
                TextView btn_info = v.findViewById(R.id.btn_house_info);
                error.setOnClickListener(dialogClickListener);
                btn_danger.setOnClickListener(dialogClickListener);
                btn_info.setOnClickListener(dialogClickListener);
                LinearLayoutManager linearlayoutManager = new LinearLayoutManager(this);
                linearlayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                brokerList.setLayoutManager(linearlayoutManager);

                // The adapter keeps the list object passed here; a later what=1 response swaps in
                // a new list and does not update an already built adapter.
                liveUserAdapter = new CommonAdapter<LiveUser>(this, liveUsers, R.layout.item_live_user) {
                    @Override
                    public void convert(final ViewHolder holder, final LiveUser liveUser) {
                        holder.setText(R.id.live_user_name, liveUser.getName());
                        holder.setText(R.id.live_user_duty, "(" + liveUser.getCareer() + ")");
                        holder.setText(R.id.live_user_phone, "电话" + liveUser.getTel());
                        holder.setText(R.id.live_user_company, "公司" + liveUser.getCompanyName());
                        ((RatingBar) holder.getView(R.id.live_user_rating)).setRating(liveUser.getLevel());
                        holder.setImageUrl(R.id.live_user_photo, liveUser.getPic(), R.mipmap.register_head_portrait);
                        final ImageView checkedImage = holder.getView(R.id.sure);
                        // An index of 1 marks the selected broker and 0 an unselected one; convert
                        // redraws the check mark from that value.
                        if(liveUser.getIndex() == 1){
                            checkedImage.setVisibility(View.VISIBLE);
                        }else{
                            checkedImage.setVisibility(View.GONE);
                        }
                        holder.getView(R.id.house_call_phone).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // ACTION_DIAL opens the dialer with the number filled in and does
                                // not place the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + liveUser.getTel()));
                                startActivity(intent);
                            }
                        });
                        // Selecting clears the index on every broker, then sets it on the tapped
                        // row and refreshes. For example, tapping row 2 while row 0 is selected
                        // leaves only row 2 at index 1, so only its check mark is visible.
                        holder.getView(R.id.live_user_layout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                checkedImage.setVisibility(View.VISIBLE);
                                for (int i = 0; i < liveUsers.size(); i++) {
                                    liveUsers.get(i).setIndex(0);
                                }
                                selectedLiveUser = liveUsers.get(holder.getAdapterPosition());
                                selectedLiveUser.setIndex(1);
                                liveUserAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                };
                brokerList.setAdapter(liveUserAdapter);
                liveUserAdapter.notifyDataSetChanged();
                dialog = builder.create();
                dialog.show();
                break;
            // The right-hand toolbar text was set to the share label in init.
            case R.id.common_bar_right_txt:
                shareHouse();
                break;
        }
    }


    /**
     * If the share info has not arrived, it shows a toast, re-initialises ShareSDK and re-sends
     * both requests, so a later tap can succeed. Otherwise it fills a ShareHelper with the share's
     * name, demo text, picture and link.
     */
    private void shareHouse(){
        if(StringUtils.isEmpty(share)){
            showToast("分享失败，请稍后再试");
            ShareSDK.initSDK(this);
            requestHouseInfo();
        }else{
            ShareHelper shareHelper = new ShareHelper();
            shareHelper.init();
            shareHelper.setTitle(share.getName());
            shareHelper.setText(share.getDemo());
            shareHelper.setImageUrl(share.getPic());
            shareHelper.setUrl(share.getUrl());
            shareHelper.show(this);
        }
    }


    @SuppressLint("NewApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with page history is consumed here. Back without history finishes the activity and
        // still passes the key to super. Every other key goes straight to super.
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && !webView.canGoBack()) {
                webView.onPause();
                AppManager.getInstance().finishCurrentActivity();
            }
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Reads "msg" and "data" from the body and acts only when msg is "ok". A body lacking either
     * key throws JSONException, which is printed and ignored, leaving liveUsers and share
     * unchanged.
     */
    private ResultCallback<String> httpCallback = new ResultCallback<String>() {
        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                String msg = new JSONObject(response.get()).getString("msg");
                String data = new JSONObject(response.get()).getString("data");
                if(what == 1){
                    if ("ok".equals(msg)) {
                        House house = JsonUtils.parseObject(data, House.class);
                        if (house != null) {
                            // A null parse keeps the previous list; otherwise the field now points
                            // at the house's broker list.
                            liveUsers = house.getLiveUser();
                        }
                    }
                }else if(what == 2){
                    if ("ok".equals(msg)) {
                        Share share= JsonUtils.parseObject(data, Share.class);
                        if(share != null){
                            // The qualified name is needed because the local variable shadows the
                            // field.
                            HouseDetailsBtnWebViewActivity.this.share = share;
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {
            // Either request failing shows the same toast and leaves state as it was; a failed
            // share request is retried only from shareHouse.
            showToast("系统繁忙，请稍后重试");
        }
    };
}
