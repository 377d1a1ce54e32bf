/*
 * Lays out a header above one RecyclerView child and moves both together by a vertical offset
 * driven by touch or by animation. onInterceptTouchEvent takes over a gesture only once
 * tryStartDrag sees a downward pull at the list top; onTouchEvent then maps finger travel to the
 * offset, onPulled and onRelease choose the state, and startRefresh hands off to the PtrHandler.
 * mRefreshing blocks new pulls until the posted close runs. Load-more runs beside this: a scroll
 * listener on the list asks the listener for more, and footer text reaches the wrapping adapter
 * through a posted runnable.
 */
package com.cysator.open.refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.cysator.open.refresh.footer.OnLoadMoreListener;
import com.cysator.open.refresh.util.RecyclerAdapterWithHF;

/**
 * Pull-to-refresh container around one content view (a RecyclerView in this app), with
 * load-more when that RecyclerView is scrolled to its end.
 * <p>
 * Pulling down while the content cannot scroll up moves a header in from the top; releasing
 * past the header height (or reaching it, with pull-to-refresh on) starts a refresh and calls
 * {@link PtrHandler#onRefreshBegin}. {@link #refreshComplete()} closes the header, no sooner
 * than {@link #MIN_REFRESH_TIME} ms after the refresh began.
 */
public class PtrFrameLayout extends ViewGroup {

    protected static final int STATE_PULL = 1;
    protected static final int STATE_RELEASE = 2;
    protected static final int STATE_REFRESHING = 3;
    protected static final int STATE_COMPLETE = 4;

    /** Finger distance per pixel of header movement. */
    private static final float RESISTANCE = 1.8f;
    /** Shortest time the refreshing header stays shown, in ms. */
    private static final int MIN_REFRESH_TIME = 500;
    private static final int SCROLL_DURATION = 250;

    private View mHeaderView;
    private RecyclerView mContent;

    private PtrHandler mPtrHandler;
    private OnLoadMoreListener mOnLoadMoreListener;

    private boolean mPullToRefresh;
    private boolean mKeepHeaderWhenRefresh = true;
    private boolean mDisableWhenHorizontalMove;

    /**
     * Last state passed to onStateChanged; it starts at 0, which matches no state, so the first
     * setState always notifies.
     */
    private int mState;
    private boolean mRefreshing;
    /**
     * Uptime in ms at the last startRefresh; refreshComplete measures against it to keep the
     * header up for MIN_REFRESH_TIME.
     */
    private long mRefreshStartTime;

    /** Armed from the start: a list first loaded without a refresh can still load more. */
    private boolean mLoadMoreEnable = true;
    private boolean mLoadingMore;
    private boolean mNoMore;

    /** Current distance the header and content are moved down by. */
    private int mOffset;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /** Finger y that maps to offset 0 during a drag. */
    private float mStartY;
    private boolean mDragging;
    private boolean mHorizontalMove;

    private ValueAnimator mAnimator;

    /**
     * Clearing mRefreshing first lets a new pull or autoRefresh start while the header animates
     * back to 0.
     */
    private final Runnable mCompleteRunnable = new Runnable() {
        @Override
        public void run() {
            mRefreshing = false;
            setState(STATE_COMPLETE);
            animateOffsetTo(0);
        }
    };

    private final Runnable mFooterRunnable = new Runnable() {
        @Override
        public void run() {
            // The footer text is built from the load-more flags at the moment this runs, so only
            // the latest of several quick updates counts. The no-more state wins over loading;
            // with load-more disabled and not finished, the text stays null and the footer row is
            // removed. Adapters other than RecyclerAdapterWithHF get no footer.
            RecyclerView.Adapter adapter = mContent.getAdapter();
            if (adapter instanceof RecyclerAdapterWithHF) {
                String text = null;
                if (mNoMore) {
                    text = "没有更多数据了";
                } else if (mLoadMoreEnable) {
                    text = mLoadingMore ? "正在加载..." : "上拉加载更多";
                }
                ((RecyclerAdapterWithHF) adapter).setFooterText(text);
            }
        }
    };

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Adds the header child; subclasses call it from their constructor.
     */
    protected void setHeaderView(View header) {
        mHeaderView = header;
        addView(header);
    }

    /**
     * Header state changes: STATE_PULL, STATE_RELEASE, STATE_REFRESHING, STATE_COMPLETE.
     */
    protected void onStateChanged(int state) {
    }

    public void setPtrHandler(PtrHandler handler) {
        mPtrHandler = handler;
    }

    /**
     * true: refresh as soon as the pull reaches the header height; false: on release.
     */
    public void setPullToRefresh(boolean pullToRefresh) {
        mPullToRefresh = pullToRefresh;
    }

    /**
     * true: the header stays shown while refreshing.
     */
    public void setKeepHeaderWhenRefresh(boolean keepHeader) {
        mKeepHeaderWhenRefresh = keepHeader;
    }

    /**
     * true: a gesture that starts sideways never turns into a pull.
     */
    public void disableWhenHorizontalMove(boolean disable) {
        mDisableWhenHorizontalMove = disable;
    }

    /**
     * Shows the header and starts a refresh, as a completed pull would.
     */
    public void autoRefresh() {
        // Ignored while a refresh runs, so the handler is never started twice for one refresh.
        if (!mRefreshing) {
            startRefresh();
        }
    }

    public void refreshComplete() {
        if (!mRefreshing) {
            return;
        }
        // Example: refreshComplete 200 ms after the start posts the close with a 300 ms delay;
        // after 800 ms the delay is 0. Removing a pending close first keeps only one queued.
        long elapsed = SystemClock.uptimeMillis() - mRefreshStartTime;
        removeCallbacks(mCompleteRunnable);
        postDelayed(mCompleteRunnable, Math.max(0, MIN_REFRESH_TIME - elapsed));
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    /**
     * true shows the footer and arms load-more, clearing a previous "no more" state.
     */
    public void setLoadMoreEnable(boolean enable) {
        mLoadMoreEnable = enable;
        if (enable) {
            mLoadingMore = false;
            mNoMore = false;
        }
        updateFooter();
    }

    /**
     * Ends the current load-more. hasMore false shows "no more" and stops load-more until
     * setLoadMoreEnable(true) or loadMoreComplete(true).
     */
    public void loadMoreComplete(boolean hasMore) {
        mLoadingMore = false;
        mNoMore = !hasMore;
        updateFooter();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child that is not the header becomes the content; the cast requires it to be a
        // RecyclerView.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeaderView) {
                mContent = (RecyclerView) child;
                break;
            }
        }
        mContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Checked only when scrolling stops with the list unable to scroll further down,
                // so one fling to the end gives one load-more attempt.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
                    tryLoadMore(recyclerView);
                }
            }
        });
    }

    private void tryLoadMore(RecyclerView recyclerView) {
        // While mLoadingMore is set, further stops at the end do nothing until loadMoreComplete
        // clears it; a missing or empty adapter never triggers load-more.
        if (!mLoadMoreEnable || mLoadingMore || mNoMore
                || recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0) {
            return;
        }
        // The flag and footer are set before the listener runs, so a listener that answers at once
        // with loadMoreComplete still ends in the finished state.
        mLoadingMore = true;
        updateFooter();
        mOnLoadMoreListener.loadMore();
    }

    /**
     * Footer changes are posted so that they never reach the RecyclerView inside its own
     * scroll or layout pass.
     */
    private void updateFooter() {
        // Removing before posting keeps at most one footer update queued.
        removeCallbacks(mFooterRunnable);
        post(mFooterRunnable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        // The header gets an unspecified height so it measures to its own content; that measured
        // height is the refresh threshold.
        measureChild(mHeaderView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        // At offset 0 the header ends exactly where the content begins, above the top edge; adding
        // mOffset here makes a relayout keep the positions that moveTo set.
        int top = getPaddingTop() + mOffset;
        mHeaderView.layout(left, top - mHeaderView.getMeasuredHeight(),
                left + mHeaderView.getMeasuredWidth(), top);
        mContent.layout(left, top, left + mContent.getMeasuredWidth(), top + mContent.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true once a pull starts takes the gesture away from the list; before
                // that every event still reaches it.
                return tryStartDrag(ev);
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the content did not take the gesture: follow it here
                onDown(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging || tryStartDrag(ev)) {
                    // Finger travel from mStartY is divided by RESISTANCE: a 180 px pull moves the
                    // header 100 px.
                    moveTo((int) ((ev.getY() - mStartY) / RESISTANCE));
                    onPulled();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    onRelease();
                }
                return true;
            default:
                return true;
        }
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
        mHorizontalMove = false;
    }

    /**
     * Starts a pull when the finger has moved down past the touch slop and the content is at
     * its top.
     */
    private boolean tryStartDrag(MotionEvent ev) {
        if (mDragging) {
            return true;
        }
        if (mRefreshing || mHorizontalMove) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (mDisableWhenHorizontalMove && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mHorizontalMove = true;
            return false;
        }
        // canScrollVertically(-1) false means the list is at its top; dy must also exceed |dx|, so
        // a move that is more sideways than down never starts a pull.
        if (dy > mTouchSlop && dy > Math.abs(dx) && !mContent.canScrollVertically(-1)) {
            stopAnimation();
            // Chooses mStartY so that the current finger y maps to the current offset: with
            // mOffset 40 it is y minus 72. Grabbing a header that is still animating therefore
            // continues from where it stopped.
            mStartY = ev.getY() - mOffset * RESISTANCE;
            mDragging = true;
            return true;
        }
        return false;
    }

    private void onPulled() {
        if (mRefreshing) {
            return;
        }
        // The threshold is the header height. Crossing it with pull-to-refresh on starts the
        // refresh at once; otherwise it only switches between the pull and release states.
        boolean over = mOffset >= getRefreshThreshold();
        if (over && mPullToRefresh) {
            // With mDragging cleared and mRefreshing about to be set, tryStartDrag refuses the
            // rest of this gesture, so the finger no longer moves the header while it animates to
            // the threshold.
            mDragging = false;
            startRefresh();
            return;
        }
        setState(over ? STATE_RELEASE : STATE_PULL);
    }

    private void onRelease() {
        if (mRefreshing) {
            return;
        }
        if (mOffset >= getRefreshThreshold()) {
            startRefresh();
        } else {
            animateOffsetTo(0);
        }
    }

    private void startRefresh() {
        // Cancels a pending close, so a refresh started right after a completion is not closed by
        // the earlier refreshComplete.
        removeCallbacks(mCompleteRunnable);
        mRefreshing = true;
        mRefreshStartTime = SystemClock.uptimeMillis();
        setState(STATE_REFRESHING);
        // The handler is called after the header starts moving, so it may call refreshComplete at
        // once; the close still waits for MIN_REFRESH_TIME.
        animateOffsetTo(mKeepHeaderWhenRefresh ? getRefreshThreshold() : 0);
        mPtrHandler.onRefreshBegin(this);
    }

    private int getRefreshThreshold() {
        if (mHeaderView.getMeasuredHeight() > 0) {
            return mHeaderView.getMeasuredHeight();
        }
        // Falls back to 60 dp before the header is measured, e.g. 120 px at density 2.0.
        return (int) (60 * getResources().getDisplayMetrics().density);
    }

    private void setState(int state) {
        if (mState != state) {
            mState = state;
            onStateChanged(state);
        }
    }

    /**
     * Moves header and content to the given offset (not below 0).
     */
    private void moveTo(int offset) {
        // Clamping at 0 stops an upward drag from pushing the content above its place; the views
        // are offset directly, which avoids a full layout on every move.
        offset = Math.max(0, offset);
        int delta = offset - mOffset;
        if (delta == 0) {
            return;
        }
        mOffset = offset;
        mHeaderView.offsetTopAndBottom(delta);
        mContent.offsetTopAndBottom(delta);
        invalidate();
    }

    private void animateOffsetTo(int target) {
        stopAnimation();
        if (mOffset == target) {
            return;
        }
        mAnimator = ValueAnimator.ofInt(mOffset, target);
        mAnimator.setDuration(SCROLL_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Every frame goes through moveTo, so animated and dragged offsets both stay in
                // step with mOffset.
                moveTo((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }
}
