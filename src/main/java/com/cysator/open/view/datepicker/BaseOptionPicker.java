/*
 * Builds a bottom dialog with a cancel and a confirm button above a row of NumberPicker wheels
 * supplied by the subclass. show creates a new dialog on every call: it lays out the bar, asks
 * makeWheels for the wheels, and gives each wheel an equal share of the width. It then wires
 * cancel to dismiss, and confirm to onSubmit, dismissing only when onSubmit returns true.
 * Subclasses build their wheels with makeWheel and refill them with setItems. The text size must
 * be set before show, since it is read only when a wheel is made.
 */
package com.cysator.open.view.datepicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * 底部弹出的滚轮选择器基类：顶部一行“取消”“确定”，下面是子类给出的滚轮。
 * “确定”把选中的值交给监听器并关闭弹窗。
 */
public abstract class BaseOptionPicker {

    private Activity activity;
    /** Wheel text size in sp; NumberPicker takes it from API 29, older systems keep their own. */
    private int textSize = 16;

    public BaseOptionPicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Rows wanted above and below the selection. A NumberPicker always shows exactly one row on
     * each side, so there is nothing to set.
     */
    public void setOffset(int offset) {
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * 弹出选择器
     */
    public void show() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout topBar = new LinearLayout(activity);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setBackgroundColor(0xFFF0F0F0);
        TextView cancel = makeButton("取消");
        View space = new View(activity);
        TextView submit = makeButton("确定");
        topBar.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The zero-width view with weight 1 takes all spare width, pushing cancel to the left edge
        // and confirm to the right.
        topBar.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));
        topBar.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout wheels = new LinearLayout(activity);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        int padding = dp(10);
        wheels.setPadding(padding, padding, padding, padding);
        for (View wheel : makeWheels()) {
            // Width 0 with weight 1 splits the row evenly, so two wheels each get half of the
            // width left after padding.
            wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSubmit()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // Bottom gravity with a match-parent width makes the dialog span the screen's bottom edge,
        // its height following the bar and wheels.
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * 子类给出滚轮，从左到右排列
     */
    protected abstract View[] makeWheels();

    /**
     * “确定”时调用：把选中的值交给监听器。返回 false 时弹窗保持打开。
     */
    protected abstract boolean onSubmit();

    /**
     * A wheel over values 0..items.length-1 that shows the given texts. The texts cannot be typed
     * in.
     */
    protected NumberPicker makeWheel(String[] items, int selected) {
        NumberPicker wheel = new NumberPicker(activity);
        // Blocking focus to the picker's children keeps its inner edit field from taking focus, so
        // the soft keyboard does not open and values can only be scrolled.
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setItems(wheel, items);
        // The value is set after setItems so the 0..length-1 range it must fall in already exists.
        wheel.setValue(selected);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                    activity.getResources().getDisplayMetrics()));
        }
        return wheel;
    }

    /**
     * Replaces a wheel's texts. The old texts are cleared first, because NumberPicker reads them
     * by the new range as soon as the range changes.
     */
    protected static void setItems(NumberPicker wheel, String[] items) {
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(items.length - 1);
        wheel.setDisplayedValues(items);
        // With wrapping off the wheel stops at its first and last rows instead of cycling from the
        // last back to the first.
        wheel.setWrapSelectorWheel(false);
    }

    private TextView makeButton(String text) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(0xFF333333);
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        return button;
    }

    private int dp(float value) {
        // Converts dp to pixels with the activity's display density and truncates, e.g. 10 dp at
        // density 2.0 gives 20 px and 10 dp at 1.5 gives 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    /**
     * 单列选择回调
     */
    public interface OnOptionPickListener {
        /**
         * @param position 选中项的下标
         * @param option   选中项的文字（不含单位）
         */
        void onOptionPicked(int position, String option);
    }
}
