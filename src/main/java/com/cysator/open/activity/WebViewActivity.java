/*
 * Shows a web page whose address and optional title come in the "mUrl" and "title" extras. Without
 * a stored user it opens login and closes itself and MainActivity. Otherwise it turns on
 * JavaScript and sends every link back through loadUrl. "tel:" links go to the system instead. The
 * progress bar shows until a page finishes. The back key steps through web history before closing
 * the screen, and every resume reloads the page.
 */
package com.cysator.open.activity;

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

import com.cysator.open.AppManager;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.util.StringUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 网页
 */
public class WebViewActivity extends BaseActivity {
    @ViewInject(R.id.mWebView)
    private WebView webView;
    @ViewInject(R.id.progressBar)
    private ProgressBar progressBar;

    private String url;
    private String title;
    private CmlUser user;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void init(Bundle savedInstanceState) {
        ViewUtils.inject(this);
        url = getStringExtra("mUrl");
        title = getStringExtra("title");

        initTitleBar();
        // With a title extra the bar keeps it; without one, onPageFinished fills the bar from the
        // page's own title.
        if (!StringUtils.isEmpty(title)) {
            getTitleBar().setTitle(title);
        }
        user = userManager.getUser();
        if (user == null) {
            startActivityIfNotSame(LoginActivity.class);
            AppManager.getInstance().finishCurrentActivity();
            AppManager.getInstance().finishActivity(MainActivity.class);
        } else {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            //设置缩放比例,自动缩放
            settings.setLoadWithOverviewMode(true);
            //设置自动完成宽度
            settings.setUseWideViewPort(true);
            progressBar.setVisibility(View.VISIBLE);

            if (webView != null) {
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        progressBar.setVisibility(View.GONE);
                        if (StringUtils.isEmpty(title)) {
                            // The page title is shortened by StringUtils.truncate with a limit of
                            // 6 before it goes into the bar.
                            String webTitle = StringUtils.truncate(webView.getTitle(), 6);
                            getTitleBar().setTitle(webTitle);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // "tel:" links become an ACTION_VIEW intent instead of loading in the
                        // WebView; returning true keeps the WebView from handling them.
                        if (url.startsWith("tel:")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                        // Every other link loads in this same WebView through loadUrl; returning
                        // true stops the WebView from loading it a second time.
                        progressBar.setVisibility(View.VISIBLE);
                        loadUrl(url);
                        return true;
                    }
                });
                loadUrl(url);
            }
        }
    }

    public void loadUrl(String url) {
        // Each load shows the progress bar, and onPageFinished hides it again.
        if (webView != null) {
            webView.loadUrl(url);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after init started the initial load.
        webView.reload();
    }

    // 捕获back按键,点击返回按钮时，返回上一个html页面
    @SuppressLint("NewApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // With history, Back goes to the previous page and the key is consumed. Without history,
        // the WebView is paused, AppManager finishes the screen, and the key still goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();    // goBack()表示返回WebView的上一页面
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack()) {
            webView.onPause();
            AppManager.getInstance().finishCurrentActivity();
        }

        return handled ? true : super.onKeyDown(keyCode, event);
    }
}
