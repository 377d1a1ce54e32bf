/*
 * Adds a two-line text header to the pull-to-refresh container and keeps the last refresh time in
 * shared preferences. The base class reports each state change through onStateChanged; the pull
 * state shows the stored time and the complete state stores the current time. The preference key
 * comes from setLastUpdateTimeRelateObject, so all screens of the same class share one stored
 * time.
 */
package com.cysator.open.refresh;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * {@link PtrFrameLayout} with a text header: the pull state and the last refresh time.
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {

    private static final String PREFS_NAME = "ptr_classic_last_update";

    private TextView mTitleView;

    private TextView mTimeView;

    /**
     * Key of the stored last refresh time.
     */
    private String mLastUpdateKey;

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 dp converted to pixels; for a density of 2.0 this gives 24 px of padding above and
        // below.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, padding, 0, padding);
        header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mTitleView = new TextView(context);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTitleView.setTextColor(0xff666666);
        mTitleView.setText("下拉刷新");
        header.addView(mTitleView);

        mTimeView = new TextView(context);
        mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mTimeView.setTextColor(0xff999999);
        header.addView(mTimeView);

        // The header is added as a child here, and the base class treats the first other child as
        // the content.
        setHeaderView(header);
    }

    /**
     * Keeps the last refresh time per screen, keyed by the object's class name.
     */
    public void setLastUpdateTimeRelateObject(Object object) {
        mLastUpdateKey = object.getClass().getName();
        showLastUpdateTime();
    }

    @Override
    protected void onStateChanged(int state) {
        switch (state) {
            case STATE_PULL:
                mTitleView.setText("下拉刷新");
                showLastUpdateTime();
                break;
            case STATE_RELEASE:
                mTitleView.setText("释放立即刷新");
                break;
            case STATE_REFRESHING:
                mTitleView.setText("正在刷新...");
                break;
            case STATE_COMPLETE:
                mTitleView.setText("刷新完成");
                // The time is written at completion, not when the refresh starts, so the next pull
                // shows when the last refresh ended.
                getPrefs().edit().putLong(mLastUpdateKey, System.currentTimeMillis()).apply();
                break;
            default:
                break;
        }
    }

    private void showLastUpdateTime() {
        // 0 is the default when nothing has been stored under this key yet, which leaves the time
        // line empty.
        long time = getPrefs().getLong(mLastUpdateKey, 0);
        // the line keeps its height when empty, so the header height does not change
        mTimeView.setText(time == 0 ? ""
                : "上次更新：" + new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(time)));
    }

    private SharedPreferences getPrefs() {
        // All keys live in one private preferences file named by PREFS_NAME.
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
