/*
 * Both children sit at the left edge. The menu is measured to the width it shows and stays
 * invisible while closed; the content always fills the view and moves only through translationX,
 * with no slide animation. showMenu and showContent alone change mMenuShowing, switch the menu's
 * visibility and notify the listeners, and the touch handling calls them. While the menu is open,
 * a down on the visible content strip is intercepted and closes the menu on lift. A rightward drag
 * past touch slop opens it, from the left margin or from anywhere, by the touch mode.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 侧滑菜单：菜单视图（behind）在左侧，内容视图（above）盖在其上；打开菜单时内容视图右移，
 * 露出宽为（总宽度-behindOffset）的菜单。菜单打开时点击内容区关闭菜单
 */
public class SlidingMenu extends ViewGroup {

    /**
     * 内容视图的滑动打开方式：从左边缘滑动、全屏滑动、不能滑动打开
     */
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private View mAbove = null;
    private View mBehind = null;
    /**
     * Width of content left in view when open; the menu gets the rest. Example: a view 1080 wide
     * with offset 200 gives an 880 menu, and the content moves 880 to the right.
     */
    private int mBehindOffset = 0;
    /**
     * Also widens the left edge strip where an opening drag may start in margin mode.
     */
    private int mShadowWidth = 0;
    private float mFadeDegree = 0f;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private boolean mMenuShowing = false;
    private OnOpenedListener mOpenedListener = null;
    private OnClosedListener mClosedListener = null;
    private Paint mShadowPaint = new Paint();
    /**
     * X of the last down, set both in intercept and in this view's own touch handling.
     */
    private float mDownX = 0;
    /**
     * Set when a down lands on the content strip while open; the lift then closes the menu.
     */
    private boolean mTouchOnContent = false;
    /**
     * Scaled for the device; a drag must travel further than this to open the menu.
     */
    private final int mTouchSlop;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setContent(View view) {
        if (mAbove != null) {
            removeView(mAbove);
        }
        mAbove = view;
        // Added last, so it draws above the menu.
        addView(mAbove);
    }

    public View getContent() {
        return mAbove;
    }

    public void setMenu(View view) {
        if (mBehind != null) {
            removeView(mBehind);
        }
        mBehind = view;
        // 菜单在内容之下
        addView(mBehind, 0);
        // A menu set while open shows at once; otherwise it stays hidden until showMenu.
        mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
    }

    public View getMenu() {
        return mBehind;
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
    }

    public void setShadowWidth(int width) {
        mShadowWidth = width;
        invalidate();
    }

    /**
     * 菜单打开时从暗到亮淡入，degree（0到1）为开始时的暗化程度
     */
    public void setFadeDegree(float degree) {
        // Takes effect at the next showMenu; 0 means no fade, and 1 starts fully transparent.
        mFadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /**
     * Never negative: an offset wider than the view gives a menu of 0.
     */
    private int getMenuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    public void showMenu() {
        if (mMenuShowing) {
            return;
        }
        mMenuShowing = true;
        if (mBehind != null) {
            mBehind.setVisibility(View.VISIBLE);
            // Starts at alpha 1 minus degree and animates to 1 over 200 ms; degree 0.4 starts at
            // 0.6.
            mBehind.setAlpha(1f - mFadeDegree);
            mBehind.animate().alpha(1f).setDuration(200);
        }
        if (mAbove != null) {
            // The content jumps across at once; only the menu's alpha is animated.
            mAbove.setTranslationX(getMenuWidth());
        }
        invalidate();
        if (mOpenedListener != null) {
            mOpenedListener.onOpened();
        }
    }

    public void showContent() {
        if (!mMenuShowing) {
            return;
        }
        mMenuShowing = false;
        if (mBehind != null) {
            mBehind.setVisibility(View.INVISIBLE);
        }
        if (mAbove != null) {
            mAbove.setTranslationX(0);
        }
        invalidate();
        if (mClosedListener != null) {
            mClosedListener.onClosed();
        }
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a default of 0, the view takes the full offered size for EXACTLY and AT_MOST, and 0
        // when the size is unspecified.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (mAbove != null) {
            mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        }
        if (mBehind != null) {
            mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mBehind != null) {
            mBehind.layout(0, 0, mBehind.getMeasuredWidth(), b - t);
        }
        if (mAbove != null) {
            mAbove.layout(0, 0, r - l, b - t);
            // Applied again after each layout, so a size change moves the open content to the new
            // menu width.
            mAbove.setTranslationX(mMenuShowing ? getMenuWidth() : 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // 内容视图左侧的阴影
        if (mMenuShowing && mAbove != null && mShadowWidth > 0) {
            // Drawn just left of the content's moved edge, over the menu, fading from clear to
            // partly dark at that edge.
            float right = mAbove.getTranslationX();
            mShadowPaint.setShader(new LinearGradient(right - mShadowWidth, 0, right, 0,
                    0x00000000, 0x66000000, Shader.TileMode.CLAMP));
            canvas.drawRect(right - mShadowWidth, 0, right, getHeight(), mShadowPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                // 菜单打开时内容区的触摸用来关闭菜单
                mTouchOnContent = mMenuShowing && ev.getX() >= getMenuWidth();
                // Example: 1080 wide with offset 200; a down at x 900 while open is taken by this
                // view, so the content's children never see it.
                return mTouchOnContent;
            case MotionEvent.ACTION_MOVE:
                // A move that counts as an opening drag takes the gesture from the children; the
                // menu then opens on the next move in onTouchEvent.
                return isOpenGesture(ev);
            default:
                return false;
        }
    }

    private boolean isOpenGesture(MotionEvent ev) {
        if (mMenuShowing || mTouchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        // In margin mode the down must be within shadow width plus slop of the left edge. Example:
        // shadow 20 and slop 16; a down at x 30 moved to x 50 opens the menu, since 30 <= 36 and
        // 20 > 16.
        boolean inMargin = mTouchModeAbove == TOUCHMODE_FULLSCREEN || mDownX <= mShadowWidth + mTouchSlop;
        return inMargin && ev.getX() - mDownX > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isOpenGesture(ev)) {
                    showMenu();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Only a gesture that began on the content strip closes the menu; every other
                // event is consumed with no effect.
                if (mTouchOnContent) {
                    mTouchOnContent = false;
                    showContent();
                }
                return true;
            default:
                return true;
        }
    }
}
