/*
 * Shared base for the app's screens. onCreate locks portrait orientation and registers the
 * activity with AppManager. It also puts the request, user and city singletons into public fields
 * for subclasses. On KitKat and later it makes the status bar translucent and tints it, except for
 * a class named WelcomeActivity. The inner TitleBar wraps the common title-bar views and must be
 * created through initTitleBar after the content view is set. onDestroy cancels this screen's
 * requests only when it is really finishing.
 */
package com.cysator.open.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysator.open.AppManager;
import com.cysator.open.R;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.util.CityManager;
import com.cysator.open.util.DbUtil;
import com.cysator.open.view.tint.StatusBarTint;

/**
 * 所有 Activity 的基类
 */
public class CommonBaseActivity extends AppCompatActivity {
    /**
     * Stays null until initTitleBar runs, so getTitleBar returns null before then.
     */
    private TitleBar titleBar;
    public RequestManager httpManager;
    public DbUtil userManager;
    public CityManager cityManager;

    public TitleBar getTitleBar() {
        return this.titleBar;
    }

    /**
     * Creates the bar at most once; later calls keep the existing instance and its listeners. Call
     * it only after setContentView, because TitleBar's field initializers use findViewById.
     */
    public void initTitleBar() {
        if (this.titleBar == null) {
            this.titleBar = new TitleBar();
        }
    }

    public class TitleBar {
        private boolean barVisible = false;
        // 所有控件
        private RelativeLayout bar = findViewById(R.id.common_bar);
        private Button backButton = findViewById(R.id.common_bar_back);
        private TextView titleText = findViewById(R.id.common_bar_title);
        private ImageButton moreButton = findViewById(R.id.common_bar_more);
        private TextView rightButton = findViewById(R.id.common_bar_right_btn);
        private TextView rightText = findViewById(R.id.common_bar_right_txt);

        /**
         * backButton is used here without a null check, so the layout must contain common_bar_back
         * before the bar is created.
         */
        public TitleBar() {
            // 去除软键盘
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the soft keyboard, if it is active, before AppManager closes the
                    // screen.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    AppManager.getInstance().finishCurrentActivity();
                }
            });
        }

        /**
         * 设置 Activity 标题
         */
        public void setTitle(String title) {
            titleText.setText(title);
        }

        /**
         * 设置右边的图标按钮
         */
        public void setBarRightView(View.OnClickListener onClickListener) {
            // The icon button and the text button share the right slot. This shows the icon and
            // hides the text. A null listener leaves any earlier listener in place.
            if (rightText != null) {
                rightText.setVisibility(View.GONE);
            }
            if (moreButton != null) {
                moreButton.setVisibility(View.VISIBLE);
                if (onClickListener != null) {
                    moreButton.setOnClickListener(onClickListener);
                }
            }
        }

        /**
         * 设置右边的文字
         */
        public void setRightTextWithIcon(String txt, int rightIcon, View.OnClickListener onClickListener) {
            if (moreButton != null) {
                moreButton.setVisibility(View.GONE);
            }
            if (rightText != null) {
                rightText.setVisibility(View.VISIBLE);
                rightText.setText(txt);
                // An icon value of 0 means no icon. setCompoundDrawables draws nothing without
                // bounds, so the bounds are set to the drawable's minimum size; the icon sits left
                // of the text.
                if (rightIcon != 0) {
                    Drawable drawable = getResources().getDrawable(rightIcon);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    rightText.setCompoundDrawables(drawable, null, null, null);
                }
                if (onClickListener != null) {
                    rightText.setOnClickListener(onClickListener);
                }
            }
        }

        /**
         * 设置右边的文字
         */
        public void setRightText(String txt, View.OnClickListener onClickListener) {
            // Same as setRightTextWithIcon minus the icon; a compound drawable set earlier stays
            // on the text.
            if (moreButton != null) {
                moreButton.setVisibility(View.GONE);
            }
            if (rightText != null) {
                rightText.setVisibility(View.VISIBLE);
                rightText.setText(txt);
                if (onClickListener != null) {
                    rightText.setOnClickListener(onClickListener);
                }
            }
        }

        /**
         * 设置更多按钮点击监听器
         */
        public void setOnRightBtnClick(View.OnClickListener onClickListener) {
            // Passing 0 keeps the current icon, because setMoreIcon ignores ids that are not above
            // 0.
            setMoreButton(0, onClickListener);
        }

        public void setMoreButton(int imgId, View.OnClickListener onClickListener) {
            if (rightText != null) {
                rightText.setVisibility(View.GONE);
            }
            setMoreIcon(imgId);
            if (moreButton != null) {
                moreButton.setVisibility(View.VISIBLE);
                // Unlike the other setters, this assigns the listener even when it is null, which
                // removes an earlier click listener.
                moreButton.setOnClickListener(onClickListener);
            }
        }

        /**
         * 设置更多按钮图标
         */
        public void setMoreIcon(int resId) {
            // Only ids above 0 replace the drawable; 0 or a negative id leaves the current icon.
            boolean hasIcon = (resId > 0);
            if ((moreButton != null) & hasIcon) {
                moreButton.setImageDrawable(getResources().getDrawable(resId));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Subclasses and onDestroy use these public fields instead of calling getInstance
        // themselves.
        httpManager = RequestManager.getInstance();

        // Registering here lets AppManager finish this screen later, as the back button and
        // subclasses do through finishCurrentActivity.
        AppManager.getInstance().addActivity(this);
        userManager = DbUtil.getInstance(getApplicationContext());
        cityManager = CityManager.getInstance(getApplicationContext());

        // The check uses the simple class name, so any class named WelcomeActivity keeps the
        // default status bar.
        if (!getClass().getSimpleName().equals("WelcomeActivity")) {
            // FLAG_TRANSLUCENT_STATUS exists from API 19. The flag is set first, then the tint is
            // turned on with R.color.subject_color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setStatusBarTranslucent(true);
                // 创建状态栏的管理实例
                StatusBarTint systemBarTintManager = new StatusBarTint(this);
                // 激活状态栏设置
                systemBarTintManager.setStatusBarTintEnabled(true);
                // 设置一个颜色给系统栏
                systemBarTintManager.setStatusBarTintResource(R.color.subject_color);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setStatusBarTranslucent(boolean makeTranslucent) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (makeTranslucent) {
            // Sets or clears only this bit and keeps the other window flags; setAttributes then
            // applies the changed parameters.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * 吐丝
     */
    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 简单封装了 startActivity.当打开的 Activity 与当前相同时, 不执行操作
     */
    public void startActivityIfNotSame(Class<? extends Activity> targetActivity) {
        String simpleName = this.getClass().getSimpleName();
        // Compares simple names only, so classes with the same simple name in different packages
        // count as the same screen.
        if (!simpleName.equals(targetActivity.getSimpleName())) {
            Intent intent = new Intent(getApplicationContext(), targetActivity);
            startActivity(intent);
        }
    }

    public Bundle getExtras() {
        // Returns null when the launching intent has no extras; each helper below checks for that
        // and falls back to a default.
        return this.getIntent().getExtras();
    }

    public String getStringExtra(String key) {
        // Returns null when there are no extras or the key is missing.
        return getExtras() == null ? null : getExtras().getString(key);
    }

    public int getIntExtra(String key) {
        // Returns 0 when there are no extras or the key is missing.
        return getExtras() != null ? getExtras().getInt(key, 0) : 0;
    }

    public Boolean getBooleanExtra(String key) {
        // Autoboxed from false in both fallbacks, so it never returns null.
        return getExtras() == null ? false : getExtras().getBoolean(key, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed without being closed, for example on
        // recreation. Requests are cancelled only on a real close, by this class's simple name.
        if (httpManager != null && isFinishing()) {
            httpManager.cancelBySign(this.getClass().getSimpleName()); // 取消该Activity下的所有请求。
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
