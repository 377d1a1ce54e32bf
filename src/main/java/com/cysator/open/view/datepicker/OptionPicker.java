/*
 * Offers one wheel of consecutive integers and reports the chosen position and number. setRange
 * must run before setSelectedItem and show, since both read the options array. makeWheels appends
 * the label to each number for display, while onSubmit reports the plain text from options.
 */
package com.cysator.open.view.datepicker;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;

/**
 * 单列数字选择器，例如年龄 15~75。
 */
public class OptionPicker extends BaseOptionPicker {

    private String[] options;
    private int selectedIndex;
    /** Suffix shown after each number on the wheel; never part of the picked option. */
    private String label;
    private NumberPicker wheel;
    private OnOptionPickListener onOptionPickListener;

    public OptionPicker(Activity activity) {
        super(activity);
    }

    /**
     * 选项为 start 到 end 的整数（含两端）
     */
    public void setRange(int start, int end) {
        // Both ends count, e.g. 15 to 75 gives 61 options, with option 0 being "15".
        options = new String[end - start + 1];
        for (int i = 0; i < options.length; i++) {
            options[i] = String.valueOf(start + i);
        }
    }

    /**
     * 按值选中，值不在选项中时选中第一项
     */
    public void setSelectedItem(int value) {
        selectedIndex = 0;
        for (int i = 0; i < options.length; i++) {
            // Matching compares text, so the value is looked up exactly as setRange wrote it; for
            // range 15..75, the value 30 selects index 15.
            if (options[i].equals(String.valueOf(value))) {
                selectedIndex = i;
                break;
            }
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOnOptionPickListener(OnOptionPickListener listener) {
        this.onOptionPickListener = listener;
    }

    @Override
    protected View[] makeWheels() {
        String[] shown = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            shown[i] = options[i] + label;
        }
        wheel = makeWheel(shown, selectedIndex);
        return new View[]{wheel};
    }

    @Override
    protected boolean onSubmit() {
        int position = wheel.getValue();
        onOptionPickListener.onOptionPicked(position, options[position]);
        return true;
    }
}
