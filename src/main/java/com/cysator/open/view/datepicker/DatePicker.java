/*
 * Shows year, month and day wheels and reports the picked date as zero-padded strings.
 * setYearRange and setDate must come before show, because makeWheels reads them once. It clamps
 * the initial year into the range and the month into 1..12, fills the year wheel with one row per
 * year, and fills the day wheel with the days of that month. Changing the year or month refills
 * the day wheel through updateDays, and onSubmit turns the wheel indexes back into year, month and
 * day.
 */
package com.cysator.open.view.datepicker;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * 年月日选择器。选中的值以 4 位年、2 位月、2 位日的字符串交给监听器，
 * 例如 "2018"、"03"、"09"，调用方按 yyyy-MM-dd 拼接后再按位置截取。
 */
public class DatePicker extends BaseOptionPicker {

    private int startYear;
    private int endYear;
    private int year;
    private int month;
    private int day;
    private OnDatePickListener onDatePickListener;
    private NumberPicker yearWheel;
    private NumberPicker monthWheel;
    private NumberPicker dayWheel;

    public DatePicker(Activity activity) {
        super(activity);
    }

    /**
     * @param mode 0 = 年月日，调用方只用这一种，选择器总是显示年月日三列
     */
    public DatePicker(Activity activity, int mode) {
        this(activity);
    }

    public void setYearRange(int startYear, int endYear) {
        this.startYear = startYear;
        this.endYear = endYear;
    }

    /**
     * 设置初始日期
     *
     * @param month 1~12
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setOnDatePickListener(OnDatePickListener listener) {
        this.onDatePickListener = listener;
    }

    @Override
    protected View[] makeWheels() {
        // Clamping keeps the starting row inside the wheel, e.g. year 2030 with range 2000..2025
        // starts on 2025.
        int y = Math.max(startYear, Math.min(year, endYear));
        int m = Math.max(1, Math.min(month, 12));

        String[] years = new String[endYear - startYear + 1];
        for (int i = 0; i < years.length; i++) {
            years[i] = (startYear + i) + "年";
        }
        String[] months = new String[12];
        for (int i = 0; i < 12; i++) {
            months[i] = twoDigits(i + 1) + "月";
        }
        yearWheel = makeWheel(years, y - startYear);
        monthWheel = makeWheel(months, m - 1);
        dayWheel = makeWheel(dayTexts(y, m), 0);
        // The day is clamped to the month's length before becoming an index: day 31 in a 30-day
        // month selects 30, index 29, and day 0 selects 01.
        dayWheel.setValue(Math.max(1, Math.min(day, daysInMonth(y, m))) - 1);

        NumberPicker.OnValueChangeListener clampDay = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        yearWheel.setOnValueChangedListener(clampDay);
        monthWheel.setOnValueChangedListener(clampDay);
        return new View[]{yearWheel, monthWheel, dayWheel};
    }

    /** Refills the day wheel for the chosen year and month, keeping the day where it still exists. */
    private void updateDays() {
        int y = startYear + yearWheel.getValue();
        int m = monthWheel.getValue() + 1;
        // Taking the smaller of the old day and the new month's length keeps the selection valid:
        // 31 March moved to February 2019 becomes 28, index 27.
        int d = Math.min(dayWheel.getValue() + 1, daysInMonth(y, m));
        setItems(dayWheel, dayTexts(y, m));
        dayWheel.setValue(d - 1);
    }

    @Override
    protected boolean onSubmit() {
        onDatePickListener.onDatePick(String.valueOf(startYear + yearWheel.getValue()),
                twoDigits(monthWheel.getValue() + 1), twoDigits(dayWheel.getValue() + 1));
        return true;
    }

    private static String[] dayTexts(int year, int month) {
        String[] days = new String[daysInMonth(year, month)];
        for (int i = 0; i < days.length; i++) {
            days[i] = twoDigits(i + 1) + "日";
        }
        return days;
    }

    private static int daysInMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        // Clearing the Calendar and setting day 1 avoids rollover from the current day;
        // getActualMaximum then gives 29 for February 2020 and 28 for February 2019.
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * 日期选择回调
     */
    public interface OnDatePickListener {
        /**
         * @param year  4 位年，如 "2018"
         * @param month 2 位月，如 "03"
         * @param day   2 位日，如 "09"
         */
        void onDatePick(String year, String month, String day);
    }
}
