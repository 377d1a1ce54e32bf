/*
 * Base screen that wraps the subclass layout in a shared scrolling container. onCreate sets the
 * container layout and inflates getLayoutId into its ScrollView. It then creates the title bar and
 * calls init. A background color is applied after init only when hasBackground is true.
 */
package com.cysator.open.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import com.cysator.open.R;

/**
 * 所有 Activity 的基类
 * 外层添加了 ScrollView 和 TitleBar
 */
public abstract class IndexBaseActivity extends CommonBaseActivity {
    private boolean hasBackground = false;
    private int backgroundColorRes;
    protected ScrollView scrollView;
    protected View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_content_container_layout);

        scrollView = findViewById(R.id.common_content_scrollview);
        // Inflated with a null parent, so the layout_ attributes on the root of the XML are not
        // applied. The ScrollView gets this as its one child.
        contentView = LayoutInflater.from(getApplicationContext()).inflate(getLayoutId(), null);
        scrollView.addView(contentView);

        // The title bar is created before init so subclasses can call getTitleBar inside init.
        initTitleBar();
        init(savedInstanceState);

        if (hasBackground) {
            scrollView.setBackgroundColor(ContextCompat.getColor(this, backgroundColorRes));
        }
    }

    /**
     * 初始化所有控件和变量
     */
    public abstract void init(Bundle savedInstanceState);

    /**
     * 返回布局文件 ID
     */
    protected abstract int getLayoutId();

    public void setOnRightBtnClick(View.OnClickListener onClickListener) {
        // Forwards to the title bar, so init or later code may call it, but not before onCreate
        // creates the bar.
        getTitleBar().setOnRightBtnClick(onClickListener);
    }
}
