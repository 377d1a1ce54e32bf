/*
 * Fixes the startup order: common setup in CommonBaseActivity, then the layout from getLayoutId,
 * then the subclass's init.
 */
package com.cysator.open.activity;

import android.os.Bundle;

/**
 * 基类 Activity
 */
public abstract class BaseActivity extends CommonBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Runs after setContentView, so view lookups and injection inside init can find the
        // layout's views.
        init(savedInstanceState);
    }

    /**
     * 初始化所有控件和变量
     */
    public abstract void init(Bundle savedInstanceState);

    /**
     * 返回布局文件 ID
     */
    protected abstract int getLayoutId();
}
