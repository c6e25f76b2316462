/*
 * Collects steps, then on start adds a full-screen clickable FrameLayout to the activity's decor
 * view and, after layout, shows one step at a time. Each step is a Shade that dims everything
 * except the target's rectangle, plus the tip layout, which is measured, positioned around that
 * rectangle and clamped inside the overlay. The overlay reference doubles as the running flag:
 * hide sets it to null, and both showStep and the posted first step check it, so a cancelled
 * sequence stops. The factory hears about show and hide so it can cancel every running sequence.
 */
package com.gallenia.libs.guide;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gallenia.libs.guide.target.Target;
import com.gallenia.libs.guide.target.ViewTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of guide steps shown one after another over the activity: the screen dims, the step's
 * target stays clear, and the step's tip layout sits beside it. A tap goes to the next step; after
 * the last one the finished listener is called.
 * <p>
 * Each step places its tip by two numbers. Horizontal: 0 centred on the screen, 1 centred on the
 * target, 2 starting at the target's left edge, 3 ending at its right edge. Vertical: 0 below the
 * target, 1 above it, 2 centred over it.
 */
public class GuideShowingSequence {
    private final Context mContext;
    private final GuideShowingFactory mFactory;
    private final List<Step> mSteps = new ArrayList<Step>();
    /**
     * Index of the step on screen, -1 until one is shown, so a tap always moves to mCurrent + 1
     * and an early tap shows step 0.
     */
    private int mCurrent = -1;
    private FrameLayout mOverlay = null;
    private OnFinishedListener mFinishedListener = null;

    public interface OnFinishedListener {
        void onFinished();
    }

    private static class Step {
        Target target;
        int layoutId;
        int horizontal;
        int vertical;
    }

    GuideShowingSequence(Context context, GuideShowingFactory factory) {
        mContext = context;
        mFactory = factory;
    }

    public void setOnFinishedListener(OnFinishedListener listener) {
        mFinishedListener = listener;
    }

    public GuideShowingSequence addSequenceItem(View view, int layoutId, int horizontal, int vertical) {
        return addSequenceItem(new ViewTarget(view), layoutId, horizontal, vertical);
    }

    public GuideShowingSequence addSequenceItem(Target target, int layoutId, int horizontal, int vertical) {
        Step step = new Step();
        step.target = target;
        step.layoutId = layoutId;
        step.horizontal = horizontal;
        step.vertical = vertical;
        mSteps.add(step);
        return this;
    }

    /**
     * Shows the first step once the activity's views are laid out. Without an activity, or without
     * steps, the sequence is finished at once.
     */
    public void start() {
        Activity activity = findActivity(mContext);
        if (activity == null || mSteps.isEmpty()) {
            finish();
            return;
        }
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        mOverlay = new FrameLayout(activity);
        // Clickable so the overlay takes every tap instead of passing it to the views below; each
        // tap advances one step.
        mOverlay.setClickable(true);
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStep(mCurrent + 1);
            }
        });
        root.addView(mOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mFactory.onShow(this);
        // Posted so the first step runs after layout, when the overlay has a size for measuring
        // and clamping the tip. The null check skips it if the sequence was cancelled in the
        // meantime.
        mOverlay.post(new Runnable() {
            @Override
            public void run() {
                if (mOverlay != null) {
                    showStep(0);
                }
            }
        });
    }

    private static Activity findActivity(Context context) {
        // Walks the wrapper chain because the given context may wrap the activity; reaching a
        // context that is not a wrapper ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void showStep(int index) {
        if (mOverlay == null) {
            return;
        }
        // Past the last step the sequence finishes, which calls the finished listener.
        if (index >= mSteps.size()) {
            finish();
            return;
        }
        mCurrent = index;
        // Each step replaces the previous shade and tip.
        mOverlay.removeAllViews();
        Step step = mSteps.get(index);
        Point point = step.target.getPoint();
        int width = step.target.getTargetWidth();
        int height = step.target.getTargetHeight();
        // The target point is the centre, so the rectangle's corner is half the size back: centre
        // (200, 300) with size 100x40 gives left 150 and top 280.
        int left = point.x - width / 2;
        int top = point.y - height / 2;
        mOverlay.addView(new Shade(mContext, left, top, width, height));

        View tip = View.inflate(mContext, step.layoutId, null);
        // AT_MOST lets the tip take its own wrapped size, capped at the overlay's size.
        tip.measure(View.MeasureSpec.makeMeasureSpec(mOverlay.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(mOverlay.getHeight(), View.MeasureSpec.AT_MOST));
        int tipWidth = tip.getMeasuredWidth();
        int tipHeight = tip.getMeasuredHeight();
        int x;
        switch (step.horizontal) {
            case 1:
                x = point.x - tipWidth / 2;
                break;
            case 2:
                x = left;
                break;
            case 3:
                // Right edges line up: left 150, width 100 and tip width 80 give x 170.
                x = left + width - tipWidth;
                break;
            default:
                x = (mOverlay.getWidth() - tipWidth) / 2;
        }
        int y;
        switch (step.vertical) {
            case 1:
                y = top - tipHeight;
                break;
            case 2:
                y = point.y - tipHeight / 2;
                break;
            default:
                y = top + height;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tipWidth, tipHeight);
        // Clamped into the overlay: on a 400-wide overlay an 80-wide tip at x -20 moves to 0, and
        // one at x 350 moves to 320.
        lp.leftMargin = Math.max(0, Math.min(x, mOverlay.getWidth() - tipWidth));
        lp.topMargin = Math.max(0, Math.min(y, mOverlay.getHeight() - tipHeight));
        mOverlay.addView(tip, lp);
    }

    /**
     * Closes the sequence without calling the finished listener.
     */
    void cancel() {
        hide();
    }

    private void hide() {
        // The overlay is detached only if it is still attached; clearing mOverlay afterwards stops
        // any pending or later showStep.
        if (mOverlay != null && mOverlay.getParent() != null) {
            ((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
        }
        mOverlay = null;
        mFactory.onHide(this);
    }

    private void finish() {
        hide();
        if (mFinishedListener != null) {
            mFinishedListener.onFinished();
        }
    }

    /**
     * The dimmed screen with the target's rectangle left clear.
     */
    private static class Shade extends View {
        private final Paint mClear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mLeft, mTop, mWidth, mHeight;

        Shade(Context context, int left, int top, int width, int height) {
            super(context);
            mLeft = left;
            mTop = top;
            mWidth = width;
            mHeight = height;
            mClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // Drawing into its own software layer lets the CLEAR rectangle punch a transparent
            // hole in this view's dimming only.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Black at alpha 0xAA dims the screen; the CLEAR paint then erases the target
            // rectangle to fully transparent.
            canvas.drawColor(Color.argb(0xAA, 0, 0, 0));
            canvas.drawRect(mLeft, mTop, mLeft + mWidth, mTop + mHeight, mClear);
        }
    }
}
