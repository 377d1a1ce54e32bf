/*
 * Shows a booking's web page in a WebView for a logged-in user, with native buttons whose
 * visibility depends on the booking status returned by the server. init reads the intent extras
 * and sets up the WebView. It routes each in-page link either to a native screen or back into the
 * WebView, then calls loadBookInfo. That method sends two GET requests that share one callback,
 * told apart by the what code: 1 fills register and 2 fills share. onResume repeats the fetch and
 * reloads the page. Without a user, init opens the login screen and skips the WebView setup and
 * the fetch.
 */
package com.cysator.open.activity.personal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.cysator.open.R;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.cysator.open.AppManager;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.WebViewActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.Register;
import com.cysator.open.entity.RemarkShare;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.share.ShareHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备注详情
 */
public class PersonalRemarkDetailsWebViewActivity extends BaseActivity{
	@ViewInject(R.id.mWebView) private WebView mWebView;
    @ViewInject(R.id.progressBar) private ProgressBar progressBar;
    @ViewInject(R.id.common_bar_title) private TextView titleView;
    @ViewInject(R.id.common_bar_right_txt) private TextView shareView;
    @ViewInject(R.id.remark) private TextView remark;       		//我的备注
    @ViewInject(R.id.account_statement) private TextView accountStatement;
    @ViewInject(R.id.house_register) private TextView houseRegister;
    @ViewInject(R.id.earnest_register) private TextView earnestRegister;
    /**
     * register stays null until a what-1 response parses successfully, and share stays null until
     * a what-2 response does; clicks and links that need them check or rely on that.
     */
    private String mUrl,title;
    private CmlUser user;
    private int bookId;
    private Register register;
    private RemarkShare share = null;
    
	@Override
	protected int getLayoutId() {
		return R.layout.activity_remark_details_btn_webview;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		bookId = getIntExtra("id");
		mUrl = getStringExtra("mUrl");
		title = getStringExtra("title");
		// With no title extra this text is temporary: onPageFinished replaces it with the page
		// title passed through StringUtils.truncate with 6.
		if(!StringUtils.isEmpty(title)){
			titleView.setText(title);
		}else{
			titleView.setText("需求详情");
		}
		shareView.setText("分享");
		shareView.setVisibility(View.VISIBLE);
		// The remark button starts hidden; the what-1 handler hides it again, and no code here
		// makes it visible.
		remark.setVisibility(View.GONE);
		ShareSDK.initSDK(this);
		
		user = userManager.getUser();
		// Without a user no WebViewClient is set, no page is loaded and no request is sent, so the
		// activity only leads to the login screen.
		if(user==null){
			startActivityIfNotSame(LoginActivity.class);
		}else{
			
			WebSettings setting = mWebView.getSettings();
			//支持js
			setting.setJavaScriptEnabled(true);
			
			// Together these lay the page out at its own viewport width and zoom out so the whole
			// width fits the screen.
			setting.setLoadWithOverviewMode(true);
			setting.setUseWideViewPort(true);
			
			progressBar.setVisibility(View.VISIBLE);
			if(mWebView!=null){
				mWebView.setWebViewClient(new WebViewClient(){
					@Override
					public void onPageFinished(WebView view, String url) {
					    progressBar.setVisibility(View.GONE);	    
					    if(StringUtils.isEmpty(title)){
					    	titleView.setText(StringUtils.truncate(mWebView.getTitle(),6));
					    }
					    
					}	
					// Always returns true, so the WebView never follows a link by itself. Each URL
					// is handled by the first matching check: tel links go to the system dialer,
					// and three query markers open native screens. Anything else is loaded
					// explicitly in this same WebView.
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if(url.startsWith("tel:")){
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
							startActivity(intent);
						}else{
							if(url.contains("m=Home&c=floor&a=detail")){
								Intent intent = new Intent(PersonalRemarkDetailsWebViewActivity.this, WebViewActivity.class);
								intent.putExtra("mUrl", url);
								startActivity(intent);
							}else{
								// register is only set by the getBookInfo response (what 1), so
								// the viewing list opens only once that book info has arrived; the
								// remark list needs only the book id.
								if(url.contains("m=Home&c=member&a=floorLog")){
									// A click on the viewing-log link before the book info arrives
									// does nothing, since the list screen needs the whole register
									// object.
									if(register!=null){
										Intent intent = new Intent(PersonalRemarkDetailsWebViewActivity.this, OrderTableRegisterListActivity.class);
										intent.putExtra("register", register);
										startActivity(intent);
									}
								}else{
									if(url.contains("m=Home&c=member&a=remarks")){
										Intent intent = new Intent(PersonalRemarkDetailsWebViewActivity.this,RemarkListActivity.class);
										intent.putExtra("bookId", bookId);
										startActivity(intent);
									}else{
										// Shows the progress bar for in-page navigation;
										// onPageFinished hides it again.
										progressBar.setVisibility(View.VISIBLE);
										loadUrl(url);
									}
								}
							}
						}
						return true;
					}
					
				});
				
				loadUrl(mUrl);
			}
			
			loadBookInfo();
			
		}
	}
	/**
	 * 获取接口
	 */
	private void loadBookInfo(){
		String url = "";
		
		// Both requests append the bookId extra as the id query parameter to the base URL from the
		// url string resource.
		url = getResources().getString(R.string.url)+"Book/getBookInfo?id="+bookId;
		JsonRequest jsonRequest = new JsonRequest(url,RequestMethod.GET);
		// The what codes 1 and 2 passed here select the branch in callback.onSuccess, so they must
		// stay in step with it.
		RequestManager.getInstance().execute(this, jsonRequest, callback ,1,true, true);

		url = getResources().getString(R.string.url)+"Book/getBookShareInfo?id="+bookId;
		jsonRequest = new JsonRequest(url,RequestMethod.GET);
		RequestManager.getInstance().execute(this, jsonRequest, callback ,2,true, true);
	}
	/**
	 * Each response must be a JSON object with msg and data keys. A missing key makes getString
	 * throw JSONException, which is only printed, so the fields and buttons keep their earlier
	 * state.
	 */
	private ResultCallback<String> callback = new ResultCallback<String>() {
		
		@Override
		public void onSuccess(int what, Response<String> response) {
			JSONObject json;
			try {
				json = new JSONObject(response.get());
				String msg = json.getString("msg");
				String data = json.getString("data");
				if(what==1){
					if("ok".equals(msg)){
						Register loadedRegister = JsonUtils.parseObject(data, Register.class);
						// If parsing yields null, the previous register and button state are kept.
						if(loadedRegister!=null){
							register = loadedRegister;
							// All four buttons are hidden first, so at most one is visible
							// afterwards. For example, status 2 shows only the house-register
							// button. Status 5 shows a gray, unclickable earnest button reading
							// 中途结单. A status outside 1 to 6 leaves all four hidden.
							accountStatement.setVisibility(View.GONE);
							remark.setVisibility(View.GONE);
							houseRegister.setVisibility(View.GONE);
							earnestRegister.setVisibility(View.GONE);
							switch (register.getStatus()) {
							case 1:
								houseRegister.setVisibility(View.VISIBLE);
								break;
							case 2:
								houseRegister.setVisibility(View.VISIBLE);
								break;
							case 3:
								houseRegister.setVisibility(View.VISIBLE);
								break;
							case 4:
								earnestRegister.setVisibility(View.VISIBLE);
								earnestRegister.setText("订单已完成");
								earnestRegister.setBackgroundResource(R.color.green);
								earnestRegister.setClickable(false);
								break;
							case 5:
								earnestRegister.setVisibility(View.VISIBLE);
								earnestRegister.setText("中途结单");
								earnestRegister.setBackgroundResource(R.color.button_gray_aaa);
								earnestRegister.setClickable(false);
								break;
							case 6:
								earnestRegister.setVisibility(View.VISIBLE);
								earnestRegister.setText("已结佣");
								earnestRegister.setBackgroundResource(R.color.button_gray_aaa);
								earnestRegister.setClickable(false);
								break;
							default:
								break;
							}
						}
					}
				}else if(what == 2){
					if("ok".equals(msg)){
						RemarkShare share = JsonUtils.parseObject(data, RemarkShare.class);
						if(share!=null){
							// Qualified because the local variable share shadows the field.
							PersonalRemarkDetailsWebViewActivity.this.share = share;
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(int what, Response<String> response) {
			// Either request failing gives the same toast and leaves register and share unchanged.
			showToast("系统繁忙，请稍后重试");
		}
	};
	/**
	 * 注册所有按钮：监听
	 * @param v
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@OnClick({R.id.common_bar_back,R.id.common_bar_right_txt,R.id.metter_center_share,R.id.house_register,R.id.remark})
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.common_bar_back:
			// Back first steps through the WebView's history; only when there is none does it
			// pause the WebView and close the activity.
			if (mWebView.canGoBack()) { 
				mWebView.goBack();
				break;
            }
			if (!mWebView.canGoBack()) { 
				mWebView.onPause();
				AppManager.getInstance().finishCurrentActivity();
            }
		break;
		case R.id.common_bar_right_txt:
			shareRemark();
			break;
		case R.id.house_register:
			// This button becomes visible only in the what-1 handler after register has been
			// assigned.
			Intent intent = new Intent(PersonalRemarkDetailsWebViewActivity.this, OrderTableRegisterListActivity.class);
			intent.putExtra("register", register);
			startActivity(intent);
			break;
		case R.id.remark:
			Intent remarkIntent = new Intent(PersonalRemarkDetailsWebViewActivity.this,RemarkListActivity.class);
			// Uses the id from the loaded register, whereas the in-page remarks link passes the
			// bookId extra.
			remarkIntent.putExtra("bookId", register.getId());
			startActivity(remarkIntent);
			break;
		}
	}
	private void shareRemark() {
		// If StringUtils.isEmpty treats share as empty, the share info has not arrived. Both
		// requests are sent again, so a later tap can open the panel.
		if(StringUtils.isEmpty(share)){
			showToast("分享失败，请稍后再试");
			ShareSDK.initSDK(this);
			loadBookInfo();
		}else{
			//打开分享面板
			ShareHelper helper = new ShareHelper();
			helper.init();
			// The panel is built fresh on each tap and uses the share picture from the latest
			// what-2 response.
			helper.setImagePath(share.getSharePic());
			helper.show(this);
		}
	}
	
	@SuppressLint("NewApi")
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	        // Follows the same rule as the toolbar back button, but the no-history case still
	        // passes the event on to super after finishing.
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) { 
	            mWebView.goBack();
	            
	            return true; 
	        }
	        
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && !mWebView.canGoBack()) { 
	        	mWebView.onPause();
	        	AppManager.getInstance().finishCurrentActivity();
            }
	        return super.onKeyDown(keyCode, event); 
	} 
	 
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the foreground with a user refetches status and share info and reloads
		// the page, so changes made on other screens are shown.
		if(user==null){
			return;
		}
		loadBookInfo();
		mWebView.reload();
	}
	
	 /**
	  * Does nothing when the WebView is null. Otherwise it loads the page and shows the progress
	  * bar, which onPageFinished hides.
	  */
	 public void loadUrl(String url){
        if(mWebView!=null){
        	mWebView.loadUrl(url);
        	progressBar.setVisibility(View.VISIBLE);
        }
	 }
	 
}
