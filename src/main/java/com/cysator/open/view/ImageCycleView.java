/*
 * Shows a list of image addresses as ViewPager pages with a row of dots and advances them on a
 * timer. setImageResources replaces the list, adapter and dots and then restarts the cycle, and
 * the page listener keeps the dots in step with the shown page. The cycle is one self-reposting
 * runnable on this view's queue: it is removed on touch down and on detach and posted again on
 * finger lift and on attach, so at most one is pending. Loading each picture and handling clicks
 * is left to the listener passed in.
 */
package com.cysator.open.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 图片轮播：一页一张图，底部一排圆点，每 4 秒自动翻到下一页。
 * 图片由调用方在 {@link ImageCycleViewListener#displayImage} 中加载。
 */
public class ImageCycleView extends FrameLayout {

    private static final long INTERVAL = 4000;

    private ViewPager viewPager;
    private LinearLayout dotLayout;
    private ArrayList<String> urls = new ArrayList<>();
    private ImageCycleViewListener listener;

    private final Runnable cycleTask = new Runnable() {
        @Override
        public void run() {
            int count = urls.size();
            if (count > 1) {
                // Wraps with modulo: with 3 pictures the pages go 0, 1, 2 and then back to 0.
                int next = (viewPager.getCurrentItem() + 1) % count;
                // Going back from the last page to the first jumps instead of sliding past every page.
                viewPager.setCurrentItem(next, next != 0);
                // Reposts itself only while there is more than one picture, so a list that shrinks
                // to one stops the cycle.
                postDelayed(this, INTERVAL);
            }
        }
    };

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        dotLayout = new LinearLayout(context);
        dotLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams dotParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dotParams.bottomMargin = dp(8);
        addView(dotLayout, dotParams);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
    }

    /**
     * 设置轮播图片
     *
     * @param imageUrls 图片地址，一页一张；点击回调的 position 是其中的下标
     * @param l         加载图片和处理点击
     */
    public void setImageResources(ArrayList<String> imageUrls, ImageCycleViewListener l) {
        urls = imageUrls;
        listener = l;
        // A new adapter makes the pager build all pages again from the new list; the adapter reads
        // the urls field directly, so the caller's list is used as it is.
        viewPager.setAdapter(new CyclePagerAdapter());

        dotLayout.removeAllViews();
        // Each dot is 7 dp square with 3 dp on both sides, so neighbouring dots are 6 dp apart.
        int size = dp(7);
        for (int i = 0; i < urls.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            dotLayout.addView(dot, params);
        }
        // A single picture needs neither dots nor cycling.
        dotLayout.setVisibility(urls.size() > 1 ? VISIBLE : GONE);
        // Marks dot 0 directly to match the first page of the new adapter.
        selectDot(0);
        restartCycle();
    }

    private void selectDot(int position) {
        // Redraws every dot on each page change; a position outside the dot range leaves them all
        // half-transparent.
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            // The current page's dot is white, the others half-transparent white.
            shape.setColor(i == position ? Color.WHITE : 0x88FFFFFF);
            dotLayout.getChildAt(i).setBackgroundDrawable(shape); // setBackground needs API 16, minSdk is 15
        }
    }

    private void restartCycle() {
        // Removing first keeps only one cycle task queued, however often this runs.
        removeCallbacks(cycleTask);
        if (urls.size() > 1) {
            postDelayed(cycleTask, INTERVAL);
        }
    }

    /** The cycle waits while a finger is on the pictures and starts again after it lifts. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(cycleTask);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            restartCycle();
        }
        // Events still pass on to the pager; only the timer is affected.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The cycle restarts here because detaching removed the pending task.
        restartCycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the task stops it from running after the view has left the window.
        removeCallbacks(cycleTask);
        super.onDetachedFromWindow();
    }

    private int dp(float value) {
        // The result is truncated: 7 dp at density 1.5 is 10.5, giving 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private class CyclePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count equals the list size with no extra pages for wrapping; the cycle
            // wraps by jumping back to page 0.
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured per page, so the click reports the picture's index in
                    // the list.
                    listener.onImageClick(position, v);
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The view is added to the pager before displayImage is called, so the loader gets a
            // view that is already attached to its container.
            listener.displayImage(urls.get(position), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * 轮播回调
     */
    public interface ImageCycleViewListener {
        /** 加载图片 */
        void displayImage(String imageURL, ImageView imageView);

        /** 点击图片，position 为图片地址列表中的下标 */
        void onImageClick(int position, View imageView);
    }
}
