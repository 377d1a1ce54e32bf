/*
 * Adds a view as tall as the system status bar to the top of the activity's decor view, hidden
 * until enabled, and lets callers show it and set its background. The height comes from the
 * platform's status_bar_height dimension, looked up by name and read once when the tint is
 * created.
 */
package com.cysator.open.view.tint;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 状态栏着色: places a colored view the height of the status bar at the top of the window's decor
 * view. Used with a translucent status bar (API 19+); the view stays hidden until enabled.
 */
public class StatusBarTint {

    private final View statusBarTintView;

    public StatusBarTint(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        statusBarTintView = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity.getResources()));
        // Top gravity takes effect because the decor view is a FrameLayout, which honours these
        // layout params and places the view over the window's top edge.
        params.gravity = Gravity.TOP;
        statusBarTintView.setLayoutParams(params);
        statusBarTintView.setVisibility(View.GONE);
        decorView.addView(statusBarTintView);
    }

    /**
     * 是否显示状态栏颜色
     */
    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置状态栏颜色 (a color or drawable resource)
     */
    public void setStatusBarTintResource(int res) {
        statusBarTintView.setBackgroundResource(res);
    }

    private static int getStatusBarHeight(Resources res) {
        return res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
    }
}
