/*
 * Draws a three-by-three grid of touch targets and records the pattern a finger traces across
 * them. Touch callbacks feed checkPoint, which hit-tests the grid, appends cell indices (0 to 8,
 * row-major) to mLstPoints and starts a short pulse animation on the last point through mHandler.
 * doDraw then renders the grid, the links between chosen points and a line to the finger. When the
 * finger lifts, the sequence is judged against mMinCount and passed to the OnCheckListener. The
 * layer then stays locked until clearPoints runs, either called from outside or posted after a
 * delay for a too-short pattern.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class NinePointsLayer extends ChartLayer {

    private float mInnerRadius = 20;
    private float mOuterRadius = 50;
    private float mPerWidth = 0;
    private float mPerHeight = 0;
    private int mInnerColor = 0xFF3CC8B4;
    private int mOuterColor = 0xFF8CDCDC;
    private float mLineWidth = 10;
    /**
     * Starts equal to the inner dot colour; setLineColor changes only this base value, and
     * mCurrLineColor picks it up at the next clearPoints.
     */
    private int mLineColor = mInnerColor;
    private int mCurrLineColor = mLineColor;
    private int mErrorLineColor = 0xFFF08C8C;
    /**
     * Selected cell indices in the order they were entered; checkPoint never adds an index twice,
     * so this holds at most nine entries.
     */
    private List<Integer> mLstPoints = new ArrayList<>();
    private float mCurrX = 0;
    private float mCurrY = 0;
    /**
     * True from a press inside the layer until release; doDraw draws the trailing line to the
     * finger only while it is set.
     */
    private boolean mIsPressed = false;

    /**
     * Set once onActionUp judges a gesture; while set, moves and presses add no points, and only
     * clearPoints resets it.
     */
    private boolean mIsLocked = false;

    /**
     * Fewest points, counting middle points added automatically, for a pattern to be reported as a
     * success.
     */
    private int mMinCount = 4;

    private Handler mHandler = new Handler();
    // extra radius of the last selected point for each animation frame
    private final int[] OFFETS_RADIUS = new int[]{0, 3, 6, 9, 12, 15, 12, 9, 6, 3, 0};
    /**
     * Current frame's index into OFFETS_RADIUS; 0 gives no extra radius.
     */
    private int mCurrAnimIndex = 0;
    private int mAnimTime = 30;
    /**
     * Milliseconds a failed pattern stays in the error colour before it is cleared.
     */
    private int mErrorDelayedTime = 3000;

    /**
     * Receives the selected indices as a new array when a gesture ends: success with at least
     * mMinCount points, failure otherwise.
     */
    public interface OnCheckListener {
        void onFigureSuccess(int[] psw);
        void onFigureFailed(int[] psw);
    }

    public NinePointsLayer(Context context) {
        super(context);
    }


    /**
     * Advances one frame per run and reposts itself every mAnimTime ms until the index passes the
     * last table entry, then resets it to 0; with eleven entries a pulse takes ten steps, about
     * 300 ms at the default delay.
     */
    private Runnable mAnimTask = new Runnable() {
        @Override
        public void run() {
            mCurrAnimIndex++;
            if (mCurrAnimIndex > OFFETS_RADIUS.length - 1) {
                mHandler.removeCallbacks(this);
                mCurrAnimIndex = 0;
            } else {
                mHandler.postDelayed(this, mAnimTime);
            }
            repaint();
        }
    };

    private boolean mIsSupportAnimation = true;

    /**
     * Keeps the given bounds and splits the padded area into three columns and three rows. The
     * outer radius is 5/18 of the cell height when the layer is wider than tall, else of the cell
     * width; the inner radius is a third of that and the line width half the inner radius. For
     * example, cells 180 wide in a tall layer give outer 50, inner about 16.7 and line about 8.3.
     * Values given to setInnerRadius, setOuterRadius and setLineWidth are replaced every time this
     * runs.
     */
    @Override
    public RectF prepareBeforeDraw(RectF rect) {
        getPaint().setAntiAlias(true);

        mTop = rect.top;
        mLeft = rect.left;
        mBottom = rect.bottom;
        mRight = rect.right;

        float width = getWidth();
        float height = getHeight();

        mPerWidth = (width - mPaddingLeft - mPaddingRight) / 3;
        mPerHeight = (height - mPaddingTop - mPaddingBottom) / 3;

        if (height < width) {
            mOuterRadius = mPerHeight * 5 / 18;
        } else {
            mOuterRadius = mPerWidth * 5 / 18;
        }
        mInnerRadius = mOuterRadius / 3;
        mLineWidth = mInnerRadius / 2;
        return new RectF(mLeft, mTop, mRight, mBottom);
    }

    /**
     * Each cell gets an outer and an inner filled dot, and each consecutive pair of selected
     * points is joined by a line in mCurrLineColor with both ends redrawn as dots in that colour.
     * The last point is then drawn with the animated extra radius, and while pressed a line runs
     * from it to the last touch position.
     */
    @Override
    public void doDraw(Canvas canvas) {
        getPaint().setStrokeWidth(mBorderWidth);
        getPaint().setStyle(Paint.Style.FILL);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                float[] corrs = pos2XY(row * 3 + col);
                float cx = corrs[0];
                float cy = corrs[1];
                getPaint().setColor(mOuterColor);
                canvas.drawCircle(cx, cy, mOuterRadius, getPaint());
                getPaint().setColor(mInnerColor);
                canvas.drawCircle(cx, cy, mInnerRadius, getPaint());
                for (int k = 0; k < mLstPoints.size(); k++) {
                    int pos = mLstPoints.get(k);
                    float[] posts1 = pos2XY(pos);
                    if (k + 1 < mLstPoints.size()) {
                        int pos2 = mLstPoints.get(k + 1);
                        float[] posts2 = pos2XY(pos2);
                        getPaint().setStrokeWidth(mLineWidth);
                        getPaint().setColor(mCurrLineColor);
                        float startX = posts1[0];
                        float startY = posts1[1];
                        float endX = posts2[0];
                        float endY = posts2[1];
                        canvas.drawCircle(startX, startY, mInnerRadius, getPaint());
                        canvas.drawCircle(endX, endY, mInnerRadius, getPaint());
                        canvas.drawLine(startX, startY, endX, endY, getPaint());
                    }

                }
            }
        }
        if (mLstPoints.size() > 0) {
            getPaint().setStrokeWidth(mLineWidth);
            getPaint().setColor(mCurrLineColor);
            int len = mLstPoints.size();
            int pos = mLstPoints.get(len - 1);
            float[] posts = pos2XY(pos);
            int addRadius = OFFETS_RADIUS[mCurrAnimIndex];
            canvas.drawCircle(posts[0], posts[1], addRadius + mInnerRadius, getPaint());
            if (mIsPressed) {
                float currX = mCurrX;
                float currY = mCurrY;
                canvas.drawLine(posts[0], posts[1], currX, currY, getPaint());
            }
        }
    }

    /**
     * Row is pos / 3 and column pos % 3, each centred in its cell and shifted by
     * getLeft()/getTop() and padding; for example, pos 5 is row 1, column 2, so x is 2.5 *
     * mPerWidth plus the left offset.
     */
    private float[] pos2XY(int pos) {
        int row = pos / 3;
        int col = pos % 3;
        float cx = col * mPerWidth + mPerWidth / 2 + getLeft() + mPaddingLeft;
        float cy = row * mPerHeight + mPerHeight / 2 + getTop() + mPaddingTop;
        return new float[]{cx, cy};
    }

    @Override
    public void rePrepareWhenDrawing(RectF rect) {

    }

    public void setInnerRadius(float innerRadius) {
        this.mInnerRadius = innerRadius;
    }

    public float getInnerRadius() {
        return mInnerRadius;
    }

    public void setOuterRadius(float outerRadius) {
        this.mOuterRadius = outerRadius;
    }

    public float getOuterRadius() {
        return mOuterRadius;
    }


    public void setLineWidth(float lineWidth) {
        this.mLineWidth = lineWidth;
    }

    public void setLineColor(int mLineColor) {
        this.mLineColor = mLineColor;
    }

    public void setErrorLineColor(int mErrorLineColor) {
        this.mErrorLineColor = mErrorLineColor;
    }

    // whether the straight line between two points (smaller index first) passes over a middle point
    private boolean canLine(int a, int b) {
        return (a == 0 && b == 2)
                || (a == 3 && b == 5)
                || (a == 6 && b == 8)
                || (a == 0 && b == 6)
                || (a == 1 && b == 7)
                || (a == 2 && b == 8)
                || (a == 0 && b == 8)
                || (a == 2 && b == 6);
    }

    /**
     * Restarts the pulse from frame 0; the pending task is removed first so a quick second
     * selection does not leave a second chain of frames queued.
     */
    private void doAmination() {
        if (isSupportAnimation()) {
            mCurrAnimIndex = 0;
            mHandler.removeCallbacks(mAnimTask);
            mHandler.post(mAnimTask);
        }
    }

    /**
     * The hit test uses a square of side 2 * mOuterRadius around each cell centre, not a circle. A
     * newly hit cell is appended; if the jump from the previous point crosses an unselected middle
     * cell, that middle index is appended first, and each addition restarts the pulse.
     */
    private void checkPoint(MotionEvent event) {
        float currX = event.getX();
        float currY = event.getY();
        for (int pos = 0; pos < 9; pos++) {
            float[] corrs = pos2XY(pos);
            if (currX >= corrs[0] - mOuterRadius
                    && currX <= corrs[0] + mOuterRadius
                    && currY >= corrs[1] - mOuterRadius
                    && currY <= corrs[1] + mOuterRadius) {
                if (!mLstPoints.contains(pos)) {
                    if (mLstPoints.size() >= 1) {
                        int preIndex = mLstPoints.get(mLstPoints.size() - 1);
                        boolean canLine = preIndex > pos ? canLine(pos, preIndex) : canLine(preIndex, pos);
                        if (canLine) {
                            // Both ends share a row, column or diagonal with the cell between
                            // them, so the average of the indices is that cell: 0 and 2 give 1,
                            // and 0 and 8 or 2 and 6 give 4.
                            int mid = (preIndex + pos) / 2;
                            if (!mLstPoints.contains(mid)) {
                                mLstPoints.add(mid);
                                doAmination();
                            }
                        }
                    }
                    mLstPoints.add(pos);
                    doAmination();
                }
            }
        }

        // Stored even when no cell is hit, so the trailing line follows the finger.
        mCurrX = currX;
        mCurrY = currY;
        repaint();
    }

    /**
     * Judges the gesture once. A long-enough pattern calls onFigureSuccess and stays on screen,
     * locked, until clearPoints. A short one calls onFigureFailed and shows the error colour for
     * mErrorDelayedTime before clearing. A release while already locked only repaints, and a
     * release with no points clears at once. The lock is set even without a listener.
     */
    @Override
    public void onActionUp(MotionEvent event) {
        int len = mLstPoints.size();
        if (len > 0) {
            if (len >= mMinCount) {
                if (!mIsLocked) {
                    mIsLocked = true;
                    if (mCheckListener != null) {
                        int[] arrs = new int[len];
                        for (int k = 0; k < len; k++) {
                            arrs[k] = mLstPoints.get(k);
                        }
                        mCheckListener.onFigureSuccess(arrs);
                    }
                }
                repaint();
            } else {
                if (!mIsLocked) {
                    mIsLocked = true;
                    if (mCheckListener != null) {
                        int[] arrs = new int[len];
                        for (int k = 0; k < len; k++) {
                            arrs[k] = mLstPoints.get(k);
                        }
                        mCheckListener.onFigureFailed(arrs);
                    }
                    clearPointsDelayed();
                } else {
                    repaint();
                }

            }
        } else {
            clearPoints();
        }

        mIsPressed = false;
    }

    @Override
    public void onActionMove(MotionEvent event) {
        if (!mIsLocked) {
            checkPoint(event);
        }
    }

    /**
     * Returns false without changing any state for a press outside the bounds set in
     * prepareBeforeDraw; inside, it marks the finger as pressed even while locked.
     */
    @Override
    public boolean onActionDown(MotionEvent event) {
        float currX = event.getX();
        float currY = event.getY();
        if (currX < mLeft || currX > mRight || currY < mTop || currY > mBottom) {
            return false;
        } else {
            if (!mIsLocked) {
                checkPoint(event);
            }
            mIsPressed = true;
            return true;
        }
    }

    /**
     * Cancels any pending delayed clear, restores the normal line colour, unlocks and empties the
     * pattern; after a success this is what lets new input in.
     */
    public void clearPoints() {
        mHandler.removeCallbacks(mFigureErrorTask);

        mCurrLineColor = mLineColor;
        mIsLocked = false;
        mLstPoints.clear();
        repaint();
    }

    /**
     * Shows the current pattern in the error colour at once and schedules clearPoints after
     * mErrorDelayedTime ms; any earlier pending clear is dropped, so only the latest delay
     * applies.
     */
    public void clearPointsDelayed() {
        mCurrLineColor = mErrorLineColor;
        repaint();
        mHandler.removeCallbacks(mFigureErrorTask);
        mHandler.postDelayed(mFigureErrorTask, mErrorDelayedTime);
    }

    public void setMinCount(int minCount) {
        this.mMinCount = minCount;
    }

    public int getMinCount() {
        return mMinCount;
    }

    public void setSupportAnimation(boolean status) {
        this.mIsSupportAnimation = status;
    }

    public boolean isSupportAnimation() {
        return mIsSupportAnimation;
    }

    private Runnable mFigureErrorTask = new Runnable() {
        @Override
        public void run() {
            clearPoints();
        }
    };

    public void setErrorDelayedTime(int delayMs) {
        this.mErrorDelayedTime = delayMs;
    }

    private OnCheckListener mCheckListener = null;

    public void setOnCheckListener(OnCheckListener listener) {
        this.mCheckListener = listener;
    }
}
