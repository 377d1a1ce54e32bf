/*
 * Scrolls a horizontal list on its own. start sets a running flag and posts a task that moves the
 * content two pixels right every 16 ms and reposts itself each time. When no further right scroll
 * is possible the task jumps back to the first item; if the list cannot scroll either way, it just
 * waits for the next tick. A touch down pauses the task, and lifting or cancelling reschedules it.
 * Detaching removes the task and reattaching reposts it while running, and stop clears the flag so
 * none of these paths resume it.
 */
package com.cysator.open.view.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自动横向滚动的列表（房源标签）：start() 后每 16 ms 滚动几个像素，到头后跳回开头。
 * 手指按住时暂停，离开窗口时停止，松手或重新显示后继续。
 */
public class AutoPollRecyclerView extends RecyclerView {

    private static final long DELAY = 16;
    private static final int STEP = 2;

    /** Set by start(); the rows are re-bound often, so start() may come many times. */
    private boolean running;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (canScrollHorizontally(1)) {
                scrollBy(STEP, 0);
            } else if (canScrollHorizontally(-1)) {
                // At the end: back to the first tag.
                scrollToPosition(0);
            }
            postDelayed(this, DELAY);
        }
    };

    public AutoPollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 开始自动滚动，重复调用无副作用
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        schedule();
    }

    /**
     * 标签的全宽：不受父布局限制地测量，行还未布局时也可用
     */
    public int contentWidth() {
        // Measuring with UNSPECIFIED on both axes gives the width the rows want with no parent
        // limit; this replaces the measured size until the next layout pass.
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        return getMeasuredWidth();
    }

    /**
     * 停止自动滚动（行被复用给放得下的标签时）
     */
    public void stop() {
        running = false;
        removeCallbacks(pollTask);
    }

    private void schedule() {
        // Removing first keeps a single pending task, even when a post made before attaching is
        // still queued.
        removeCallbacks(pollTask);
        postDelayed(pollTask, DELAY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (running) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                removeCallbacks(pollTask);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                schedule();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            schedule();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(pollTask);
        super.onDetachedFromWindow();
    }
}
