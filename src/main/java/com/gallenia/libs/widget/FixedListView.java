/*
 * Turns a list into a table whose rows scroll sideways together with a separate header view. Each
 * list child is a ViewGroup: its first child stays fixed and its second child is scrolled to a
 * shared offset, mOffset. The gesture detector in dispatchTouchEvent turns horizontal drags into
 * offset steps that move the header and every visible row. On finger up, onTouchEvent starts a
 * Scroller fling that computeScroll copies into mOffset. Widths come from the header in calcParams
 * after each layout, so a header must be bound before the list lays out any children.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 自定义表格
 */

public class FixedListView extends RefreshListView {
    /**
     * Current horizontal scroll shared by every row's second child and by the header; it changes
     * through drag steps and fling positions, and rebuildHeader sets it back to 0.
     */
    private int mOffset = 0;
    /**
     * True when the last drag step was more horizontal than vertical; onFling reads it.
     */
    private boolean mFlag = false;
    private Scroller mScroller = null;
    /**
     * mLeftWidth is the width of the fixed first cell; mRightWidth is the total width of the
     * header's content.
     */
    private int mLeftWidth = 0, mRightWidth = 0;
    /**
     * Equals mRightWidth minus the header's visible width, e.g. 900 - 600 = 300; it is negative
     * when the content fits, so the fling clamps it with Math.max(0, ...).
     */
    private int mMaxHScrollOffset = 0;
    private int mRightVisiableWidth = 0;
    private ViewGroup mFixedHeader;
    //@formatter:off
    private GestureDetector mGesture;
    /**
     * Caller's listener, kept here because setOnScrollListener is overridden; the listener
     * installed in init forwards both callbacks to it.
     */
    private AbsListView.OnScrollListener mOnScrollListener = null;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    //@formatter:on
    // 触摸的状态
    private int mTouchState = TOUCH_STATE_REST;
    // 触摸时X的值
    private float mLastMotionX;
    private float mLastMotionY;
    private int mTouchSlop;
    /**
     * Created on the first event in onTouchEvent and recycled on ACTION_UP.
     */
    private VelocityTracker mVelocityTracker;

    public FixedListView(Context context) {
        super(context);
        init();
    }

    public FixedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FixedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called by each constructor, so every instance has a detector, touch slop, scroller and
     * internal scroll listener.
     */
    public void init() {
        mGesture = new GestureDetector(getContext(), mOnGesture);
        // Get the touchslop to process the touch event
        ViewConfiguration conf = ViewConfiguration.get(getContext());
        mTouchSlop = conf.getScaledTouchSlop();
        mScroller = new Scroller(getContext(), new DecelerateInterpolator(0.5f));

        /**
         * Set the OnScrollListener of super class
         */
        super.setOnScrollListener1(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView paramAbsListView, int paramInt) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(paramAbsListView, paramInt);
                }
            }

            @Override
            public void onScroll(AbsListView paramAbsListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Rows that scroll into view still carry their old horizontal position, so on
                // every list scroll each visible row's second child is moved back to mOffset; each
                // child must be a ViewGroup or the cast throws.
                int ii = 0;
                while (ii < getChildCount()) {
                    ViewGroup child = (ViewGroup) getChildAt(ii);
                    View row = child.getChildAt(1);
                    if (row != null && row.getScrollX() != mOffset) {
                        row.scrollTo(mOffset, 0);
                    }
                    ii++;
                }
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(paramAbsListView, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        this.mOnScrollListener = onScrollListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent paramMotionEvent) {
        // When the detector takes the event as a horizontal drag step, a copy marked ACTION_CANCEL
        // goes to super so the list and its children drop the gesture; the copy is recycled and
        // the original is left untouched.
        if (mGesture.onTouchEvent(paramMotionEvent)) {
            MotionEvent event = MotionEvent.obtain(paramMotionEvent);
            event.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(event);
            event.recycle();
            return true;
        }
        return super.dispatchTouchEvent(paramMotionEvent);
    }

    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
        /* 按下的距离 */
        private int verticalMinDistance = 20;
        /* 移动的速度 */
        private int minVelocity = 0;

        @Override
        public boolean onDown(MotionEvent paramMotionEvent) {
            // Returning false keeps the down event unconsumed, so dispatchTouchEvent passes it to
            // the list normally.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2) {
            // Checks refresh state only after a horizontal drag; it returns false, so a fling
            // never makes dispatchTouchEvent consume the event.
            if (mFlag) {
                if (!isRelease2Refresh()) {
                    isPull2Refresh();
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so it is positive when the finger
            // moves left and the content shifts to reveal columns further right.
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                mFlag = true;
            } else {
                mFlag = false;
                return false;
            }
            synchronized (FixedListView.this) {
                int xx = (int) distanceX;
                int ss = mFixedHeader.getScrollX();
                // A step that would take the header past 0 is dropped, not shortened: with ss=10
                // and xx=-30 the sum is -20, so xx becomes 0 and the header stays at 10.
                xx = (xx + ss >= 0) ? xx : 0; // 已到最左边
                // A step that reaches the right edge is cut to the distance left: with width 900,
                // visible 600, ss=280 and distanceX=40, 920 >= 900 gives xx = 300 - 280 = 20. This
                // test uses the raw distanceX, so it overrides the left clamp.
                xx = ((int) distanceX + ss + mRightVisiableWidth >= mRightWidth) ? Math.max(0, mRightWidth - mRightVisiableWidth) - ss : xx; // 已到最右边
                mOffset += xx;
                for (int i = 0; i < getChildCount(); i++) {
                    ViewGroup child = (ViewGroup) getChildAt(i);
                    View row = child.getChildAt(1);
                    if (row != null && row.getScrollX() != mOffset) {
                        row.scrollTo(mOffset, 0);
                    }
                }
                // The header moves by the same clamped step that was added to mOffset.
                mFixedHeader.scrollBy(xx, 0);
                return true;
            }
        }
    };

    @Override
    public void computeScroll() {
        // computeScrollOffset is true while a fling runs; positions outside 0..mMaxHScrollOffset
        // return without applying anything or invalidating.
        if (mScroller.computeScrollOffset()) {
            int ss = mScroller.getCurrX();
            if (ss < 0 || ss > mMaxHScrollOffset) return;
            mOffset = ss;
            for (int i = 0; i < getChildCount(); i++) {
                ViewGroup vg = (ViewGroup) getChildAt(i);
                View item = vg.getChildAt(1);
                if (item != null) {
                    if (item.getScrollX() != mOffset) {
                        item.scrollTo(mOffset, 0);
                    }
                }
            }
            mFixedHeader.scrollTo(mOffset, 0);
            // Invalidating causes another draw, and the draw calls computeScroll again until the
            // scroller finishes.
            invalidate();
        }
    }

    public int getHeadScrollX() {
        return mFixedHeader.getScrollX();
    }

    /**
     * Must be called before the list lays out children, because calcParams reads mFixedHeader
     * without a null check.
     */
    public void bindFixedHeader(ViewGroup hsv) {
        mFixedHeader = hsv;
    }

    /**
     * 重洗计算参数
     *
     * @param hsv ：
     */
    public void rebuildHeader(ViewGroup hsv) {
        // Binds the new header, resets the shared offset and recomputes the widths from the
        // header's measured sizes right away.
        bindFixedHeader(hsv);
        mOffset = 0;
        calcParams();
    }

    @Override
    protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        super.onLayout(paramBoolean, paramInt1, paramInt2, paramInt3, paramInt4);
        // Widths are recomputed after every layout so the limits follow the latest measure.
        calcParams();
    }

    private void calcParams() {
        // With no children the previous widths and limits are kept.
        if (getChildCount() > 0) {
            mLeftWidth = ((ViewGroup) getChildAt(0)).getChildAt(0).getMeasuredWidth();
            mRightWidth = 0;
            mRightVisiableWidth = mFixedHeader.getMeasuredWidth();
            // For a vertical LinearLayout only its first child's width counts, since its children
            // stack. Any other header sums its children's widths, e.g. three 300-wide columns give
            // 900.
            if (!(mFixedHeader instanceof LinearLayout)) {
                for (int i = 0; i < mFixedHeader.getChildCount(); i++) {
                    View row = mFixedHeader.getChildAt(i);
                    mRightWidth += row.getMeasuredWidth();
                }
            } else {
                if (((LinearLayout) mFixedHeader).getOrientation() == LinearLayout.VERTICAL) {
                    View row = mFixedHeader.getChildAt(0);
                    mRightWidth += row.getMeasuredWidth();
                } else {
                    for (int i = 0; i < mFixedHeader.getChildCount(); i++) {
                        View row = mFixedHeader.getChildAt(i);
                        mRightWidth += row.getMeasuredWidth();
                    }
                }
            }
            mMaxHScrollOffset = mRightWidth - mRightVisiableWidth;
        }
    }

    /**
     * 拦截Touch事件
     *
     * @param paramMotionEvent ：
     * @return ：
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
        final int action = paramMotionEvent.getAction();
        // Once a horizontal drag is underway, every later move is intercepted at once.
        if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
            return true;
        }
        final float x = paramMotionEvent.getX();
        final float y = paramMotionEvent.getY();
        /**
         * Switch the motion event type.
         */
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                final int xDiff = (int) Math.abs(mLastMotionX - x);
                final int yDiff = (int) Math.abs(mLastMotionY - y);
                final int touchSlop = mTouchSlop;
                // A move becomes a horizontal drag only past the touch slop and when x moved more
                // than y: with slop 16, dx=30 and dy=10 it switches, but dx=30 and dy=40 does not.
                boolean xMoved = xDiff > touchSlop;
                if (xMoved && xDiff > yDiff) {
                    mTouchState = TOUCH_STATE_SCROLLING;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                mLastMotionX = x;
                mLastMotionY = y;
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                // abortAnimation has just finished the scroller, so a down always leaves the state
                // at REST.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                mTouchState = TOUCH_STATE_REST;
                break;
            }
        }
        // Returning true takes the rest of the gesture away from the row views.
        return mTouchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /**
         * 若VelocityTracker实例为空，则创建一个VelocityTracker对象
         */
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        /**
         * 将当前的触摸事件添加到VelocityTracker类实例之中
         */
        mVelocityTracker.addMovement(event);
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        /**
         * Switch the motion event type.
         */
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                /**
                 * 若Fling还没有结束，则停止Fling
                 */
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                /**
                 * 保存当前事件发生的位置
                 */
                mLastMotionX = x;
                mLastMotionY = y;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                /**
                 * 计算手指移动的跨度
                 */
                int deltaX = (int) (mLastMotionX - x);
                // Moves only record the last position; the actual sideways scrolling comes from
                // the gesture detector in dispatchTouchEvent.
                int deltaY = (int) (mLastMotionY - y);
                /**
                 * 保存当前事件发生的位置
                 */
                mLastMotionX = x;
                mLastMotionY = y;
                break;
            }
            case MotionEvent.ACTION_UP: {
                /**
                 * 计算手指移动的跨度
                 */
                int deltaX = (int) (mLastMotionX - x);
                // mLastMotionX was last set on the final move, so these deltas cover only the last
                // stretch before the finger lifted.
                int deltaY = (int) (mLastMotionY - y);
                /**
                 * 判断是否移动的角度过小判断为滚动
                 */
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    /**
                     * Fling事件
                     */
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Units of 2500 ms give 2.5 times the per-second velocity: 400 px/s becomes
                    // 1000.
                    velocityTracker.computeCurrentVelocity(2500);
                    int initialVelocityX = (int) velocityTracker.getXVelocity();
                    int xMin = 0;
                    int xMax = mMaxHScrollOffset;
                    int yMin = 0;
                    int yMax = 0;
                    // The velocity is negated because a leftward finger motion has negative
                    // velocity but should raise the offset; x is bounded to 0..max(0,
                    // mMaxHScrollOffset) and y is held at 0.
                    mScroller.fling(mOffset, 0, -initialVelocityX, 0, xMin, Math.max(0, xMax), yMin, yMax);
                    invalidate();
                }
                /**
                 * 回收VelocityTracker对象
                 */
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mTouchState = TOUCH_STATE_REST;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                mTouchState = TOUCH_STATE_REST;
                break;
            }
        }
        // Every event still reaches super, so the list's own vertical handling runs alongside the
        // horizontal logic.
        return super.onTouchEvent(event);
    }
}
