/*
 * Shows a customer demand's web page in a WebView, with native action buttons whose labels and
 * targets depend on a book record fetched from the server. init reads the "id", "mUrl" and "title"
 * extras and sends the user to login if there is no user; otherwise it sets up the WebView and
 * starts loading both the page and the book info. onResume requests the book info again and
 * reloads the page. Links tapped in the page are intercepted: phone links go to a viewer intent,
 * three query patterns open native screens, and anything else loads in place. The shared
 * requestCallback handles request code 1 (book info, which fills register and sets the buttons)
 * and code 2 (closing the book, which refetches the book info).
 */
package com.cysator.open.activity.personal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysator.open.AppManager;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.WebViewActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.personal.rob.CreditInvestigationActivity;
import com.cysator.open.activity.personal.rob.DownPaymentActivity;
import com.cysator.open.activity.personal.rob.EarnestRegisterActivity;
import com.cysator.open.activity.personal.rob.LaterFollowUpActivity;
import com.cysator.open.activity.personal.rob.PaidFullRegisterActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.Register;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的抢客--客户需求详情
 */
public class PersonalRobDetailsWebViewActivity extends BaseActivity {
	/**
	 * Read from the "id" extra; it goes into the book-info query and the close request, and is
	 * passed on as "bookId" to the remark list.
	 */
	private int bookId;
	private CmlUser user;
	@ViewInject(R.id.mWebView)
	private WebView webView;
	@ViewInject(R.id.progressBar)
	private ProgressBar progressBar;
	@ViewInject(R.id.common_bar_title)
	private TextView titleView;
	@ViewInject(R.id.account_statement)
	private TextView accountStatementView;
	@ViewInject(R.id.remark)
	private TextView remarkView;
	@ViewInject(R.id.house_register)
	private TextView houseRegisterView;
	@ViewInject(R.id.earnest_register)
	private TextView earnestRegisterView;
	private String url;
	/**
	 * Title extra; when it is empty the default heading is shown until the page's own title
	 * replaces it in onPageFinished.
	 */
	private String title;
	/**
	 * Last book record parsed from a successful code-1 reply; it stays null until then, and the
	 * register handlers and the floorLog link do nothing while it is null.
	 */
	private Register register;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_demand_details_btn_webview;
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		bookId = getIntExtra("id");
		url = getStringExtra("mUrl");
		title = getStringExtra("title");
		//设置标题
		if (!StringUtils.isEmpty(title)) {
			titleView.setText(title);
		} else {
			titleView.setText("需求详情");
		}
		user = userManager.getUser();
		// Without a user the WebView is left unconfigured and neither the page nor the book info
		// is requested here.
		if (user == null) {
			startActivityIfNotSame(LoginActivity.class);
		} else{
			WebSettings webSettings = webView.getSettings(); //获得设置属性
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			progressBar.setVisibility(View.VISIBLE);
			if (webView!=null) {
				// Every navigation inside the page passes through this client, so page links can
				// be turned into native screens.
				webView.setWebViewClient(new WebViewClient(){
					@Override
					public void onPageFinished(WebView view, String url) {
						progressBar.setVisibility(View.GONE);
						//设置标题
						if (StringUtils.isEmpty(title)) {
							// Only runs when no title extra was given, so an explicit title is
							// never overwritten by the page's.
							titleView.setText(StringUtils.truncate(webView.getTitle(), 6));
						}
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Branches are tested in order and the first match wins. Every branch
						// returns true, so the WebView never navigates by itself; the final branch
						// loads the URL through loadUrl, which also shows the progress bar.
						if (url.startsWith("tel:")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} else if (url.contains("m=Home&c=floor&a=detail")) {
							//楼盘详情
							Intent intent = new Intent(
									PersonalRobDetailsWebViewActivity.this, WebViewActivity.class);
							intent.putExtra("mUrl", url);
							startActivity(intent);
						} else if (url.contains("m=Home&c=member&a=floorLog")) {
							//订单占款登记
							if (register == null) {
								// A floorLog link tapped before the book info has arrived is
								// swallowed without opening anything.
								return true;
							}
							Intent intent = new Intent(
									PersonalRobDetailsWebViewActivity.this, OrderTableRegisterListActivity.class);
							intent.putExtra("register", register);
							startActivity(intent);
						} else if (url.contains("m=Home&c=member&a=remarks")) {
							//备注列表
							Intent intent = new Intent(
									PersonalRobDetailsWebViewActivity.this, RemarkListActivity.class);
							intent.putExtra("bookId", bookId);
							startActivity(intent);
						} else{
							progressBar.setVisibility(View.VISIBLE);
							loadUrl(url);
						}
						return true;
					}
				});
				loadUrl(url);
			}

			//加载书本信息
			loadBookInfo();
		}
	}

	/**
	 * 加载书的信息
	 */
	private void loadBookInfo() {
		// bookId is appended as a raw query value; the reply arrives at requestCallback with
		// request code 1.
		String requestUrl = getResources().getString(R.string.url) + "Book/getBookInfo?id=" + bookId;
		JsonRequest request = new JsonRequest(requestUrl, RequestMethod.GET);
		RequestManager.getInstance().execute(this, request, requestCallback, 1, true, true);
	}

	private ResultCallback<String> requestCallback = new ResultCallback<String>() {
		@Override
		public void onSuccess(int what, Response<String> response) {
			try {
				// Both "msg" and "data" must be present: a missing key throws JSONException, which
				// is only printed, so no label changes and no toast appears.
				String msg = new JSONObject(response.get()).getString("msg");
				String data = new JSONObject(response.get()).getString("data");
				if (what == 1) {
					if ("ok".equals(msg)) {
						//加载书本信息
						Register tempRegister = JsonUtils.parseObject(data, Register.class);
						if (tempRegister != null) {
							register = tempRegister;
							// Statuses 1 to 3 only relabel the button; the same mapping in onClick
							// picks the screen, so label and target stay in step. For status 2,
							// isLend 0 means full payment and isLend 1 means a mortgage, with
							// isCreditPass 0 selecting the credit check. Any other value leaves
							// the label unchanged.
							switch (register.getStatus()) {
								case 1:
									earnestRegisterView.setText("定金登记");
									break;
								case 2:
									if (register.getIsLend() == 0) {
										//全款 显示登记 吧
										earnestRegisterView.setText("全款登记");
									} else if (register.getIsLend() == 1) {
										//按揭 贷款
										if (register.getIsCreditPass() == 0) {
											//没过征信
											earnestRegisterView.setText("查询征信");
										} else {
											earnestRegisterView.setText("首付登记");
										}
									}
									break;
								case 3:
									earnestRegisterView.setText("后期跟进");
									break;
								// Statuses 4 to 6 grey out or recolour the button, make it
								// unclickable and hide the other three buttons. Nothing here makes
								// them visible again, so they stay hidden for as long as this
								// screen lives.
								case 4:
									earnestRegisterView.setText("待结佣");
									earnestRegisterView.setBackgroundResource(R.color.green);
									//待结佣
									earnestRegisterView.setClickable(false);
									accountStatementView.setVisibility(View.GONE);
									remarkView.setVisibility(View.GONE);
									houseRegisterView.setVisibility(View.GONE);
									break;
								case 5:
									earnestRegisterView.setText("中途结单");
									earnestRegisterView.setBackgroundResource(R.color.button_gray_aaa);
									//中途结单
									earnestRegisterView.setClickable(false);
									accountStatementView.setVisibility(View.GONE);
									remarkView.setVisibility(View.GONE);
									houseRegisterView.setVisibility(View.GONE);
									break;
								case 6:
									earnestRegisterView.setText("已结佣");
									earnestRegisterView.setBackgroundResource(R.color.button_gray_aaa);
									//已结佣
									earnestRegisterView.setClickable(false);
									accountStatementView.setVisibility(View.GONE);
									remarkView.setVisibility(View.GONE);
									houseRegisterView.setVisibility(View.GONE);
									break;
							}
						}
					}
				} else if (what == 2) {
					//结单
					if ("ok".equals(msg)) {
						//刷新信息
						loadBookInfo();
						showToast("结单成功");
					} else {
						// On a failed close, the "data" field holds the text that is shown to the
						// user.
						showToast(data);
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

	/**
	 * Null-guarded, so calls made before the view exists do nothing. The progress bar is hidden
	 * again by onPageFinished.
	 */
	public void loadUrl(String newUrl){
		if (webView != null){
			webView.loadUrl(newUrl);
			//默认进度条可见
			progressBar.setVisibility(View.VISIBLE);
		}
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
		// Runs each time the screen returns from the registration screens it opens, so the button
		// state and the page reflect any changes made there.
		loadBookInfo();
		webView.reload(); // 不能忘记
	}

	@SuppressLint("NewApi") @OnClick({ R.id.common_bar_back, R.id.account_statement, R.id.remark, R.id.house_register, R.id.earnest_register, R.id.common_bar_right})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.common_bar_back:{
				// The title-bar back button behaves like the hardware back key in onKeyDown: it
				// steps back through web history first, and only when there is none does it pause
				// the WebView and finish the screen.
				if (webView.canGoBack()) {
					webView.goBack();
				} else if (!webView.canGoBack()) {
					webView.onPause();
					AppManager.getInstance().finishCurrentActivity();
				}
				break;
			}
			case R.id.account_statement: {
				//客户需求结单
				if (user == null) {
					startActivityIfNotSame(LoginActivity.class);
					break;
				}
				// POSTs token, bookId and userId.
				String requestUrl = getResources().getString(R.string.url) + "Book/finishBook";
				JsonRequest request = new JsonRequest(requestUrl, RequestMethod.POST);
				// The reply comes back with request code 2.
				request.add("token", user.getToken());
				request.add("bookId", bookId);
				request.add("userId", user.getUserId());
				RequestManager.getInstance().execute(this, request, requestCallback, 2, true, true);
			}
			break;
			case R.id.remark: {
				//跳转备注列表
				Intent intent = new Intent(this, RemarkListActivity.class);
				intent.putExtra("bookId", bookId);
				startActivity(intent);
				break;
			}
			case R.id.house_register:{
				//订单占款登记
				if (register == null) {
					break;
				}
				Intent intent = new Intent(this, OrderTableRegisterListActivity.class);
				intent.putExtra("register", register);
				startActivity(intent);
			}
			break;

			case R.id.earnest_register: {
				//定金后期登记
				if (register == null) {
					break;
				}
				Intent intent = null;
				// The mapping is the same as the label switch in requestCallback. Statuses 4 to 6
				// fall through to the null check below.
				switch (register.getStatus()) {
					case 1:
						intent = new Intent(this, EarnestRegisterActivity.class);
						break;
					case 2:
						if (register.getIsLend() == 0) {
							//全款 显示登记 吧
							intent = new Intent(this, PaidFullRegisterActivity.class);
						} else if (register.getIsLend() == 1) {
							//按揭
							if (register.getIsCreditPass() == 0) {
								//还未通过征信
								intent = new Intent(this, CreditInvestigationActivity.class);
							} else {
								//跳转到首付登记
								intent = new Intent(this, DownPaymentActivity.class);
							}
						}
						break;
					case 3:
						intent = new Intent(this, LaterFollowUpActivity.class);
						break;
				}
				// An unlisted status, or an isLend other than 0 or 1, opens no screen.
				if (intent == null) {
					break;
				}
				intent.putExtra("register", register);
				startActivity(intent);
				break;
			}
		}
	}

	/**
	 * 点击返回上一页面而不是退出浏览器
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history. With no history, the screen is finished through
		// AppManager and the key still goes on to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack()) {
			webView.onPause();
			AppManager.getInstance().finishCurrentActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
}
