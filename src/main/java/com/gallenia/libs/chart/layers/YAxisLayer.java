/*
 * Lays out and draws the numeric labels of a vertical chart axis, spaced evenly from the maximum
 * at the top to the minimum at the bottom. prepareBeforeDraw fills the label values and measures
 * each label with the configured paint. It returns a rectangle just wide enough for the widest
 * label plus padding. rePrepareWhenDrawing computes the vertical gap between labels from the layer
 * bounds, and doDraw walks the stored values downward by that gap. Style set through onApplyStyle
 * or the setters takes effect on the next prepareBeforeDraw.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.gallenia.libs.tangram.TangramNode;

/**
 * <p/>
 * Y轴图层
 * <p/>
 * xml使用：
 * 根节点属性：
 * <p/>
 * <code>axisCount</code>:Y轴上坐标点的个数
 * <code>textSize</code>:Y轴上坐标值的字体大小
 * <code>textColor</code>:Y轴上坐标值的字体颜色
 * <code>maxValue</code>:Y轴最大值
 * <code>minValue</code>:Y轴最小值
 * <code>textAlign</code>:对齐方式（left、center、right）
 * <code>textBold</code>:是否加粗
 */
public class YAxisLayer extends ChartLayer {

    // 显示区域的最小宽度
    private float mMinWidth = 0;

    // Y轴最小值
    private float mMinValue = 0;

    // Y轴最大值
    private float mMaxValue = 0;

    // 坐标点数量
    private int mAxisCount = 3;

    // 坐标点具体值
    private float[] mAxisValues = null;

    // 绘制的相邻两个坐标点间隔
    private float mSpace = 0;

    // 坐标点文字高度
    private float mTextHeight = 0;

    // Y轴坐标值的绘制区域宽度
    private float mAxisAreaWidth = 0;

    // 对齐方式
    private Align mAlign = Align.RIGHT;

    // 字体大小
    private float mTextSize = 18.0f;

    // 绘制文字的起始位置
    private float mStartX = 0;

    /**
     * Selects the bold default typeface; read only in prepareBeforeDraw.
     */
    private boolean mIsTextBold = false;


    /**
     * When set, supplies the label text for both measuring and drawing, so the measured widths
     * match the drawn text.
     */
    private OnFormatDataListener mFormatDataListener = null;


    /**
     * 构造方法
     *
     * @param context context
     */
    public YAxisLayer(Context context) {
        super(context);
    }


    @Override
    public RectF prepareBeforeDraw(RectF rect) {
        // Only top, left and bottom come from the given rect; the right edge is computed below
        // from the label widths.
        mTop = rect.top;
        mLeft = rect.left;
        mBottom = rect.bottom;
        getPaint().setColor(mColor);
        getPaint().setTextSize(mTextSize);
        getPaint().setAntiAlias(true);
        getPaint().setTextAlign(mAlign);

        if (isTextBold()) {
            getPaint().setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            getPaint().setTypeface(Typeface.DEFAULT);
        }

        FontMetrics fn = getPaint().getFontMetrics();
        // Line height from ascent to descent, rounded up plus two pixels; doDraw moves the first
        // and last labels by half of it.
        mTextHeight = (float) Math.ceil((fn.descent - fn.ascent)) + 2;

        mAxisValues = new float[mAxisCount];
        // Needs at least two axis points: a count of 1 divides by zero. Example: max 100, min 0,
        // count 5 gives dy 25 and labels 100, 75, 50, 25, 0.
        float dy = (mMaxValue - mMinValue) / (mAxisCount - 1);

        // Starting from the minimum width keeps the area from being narrower than mMinWidth; any
        // label wider than the current value widens it.
        mAxisAreaWidth = mMinWidth;
        for (int i = 0; i < mAxisValues.length; i++) {
            // The end values are assigned directly rather than stepped, so float rounding cannot
            // shift the top or bottom label.
            if (i == 0) {
                mAxisValues[i] = mMaxValue;
            } else if (i == mAxisCount - 1) {
                mAxisValues[i] = mMinValue;
            } else {
                mAxisValues[i] = mMaxValue - i * dy;
            }

            String value = String.valueOf(mAxisValues[i]);
            if (mFormatDataListener != null) {
                value = mFormatDataListener.onFormatData(getPaint(), mAxisValues[i]);
            }

            float width = getPaint().measureText(value);
            if (width > mAxisAreaWidth) {
                mAxisAreaWidth = width;
            }
        }

        // The paint's alignment makes drawText's x the left edge, middle or right edge of the
        // text, so the anchor goes at the matching point of the label area. Example: left 10, left
        // padding 4, widest label 30 with RIGHT gives 44.
        if (mAlign == Align.LEFT) {
            mStartX = mLeft + mPaddingLeft;
        } else if (mAlign == Align.RIGHT) {
            mStartX = mLeft + mAxisAreaWidth + mPaddingLeft;
        } else if (mAlign == Align.CENTER) {
            mStartX = mLeft + mAxisAreaWidth / 2 + mPaddingLeft;
        }

        // The reserved width is the widest label plus both horizontal paddings, e.g. 10 + 30 + 4 +
        // 4 gives a right edge of 48 for the example above with right padding 4.
        mRight = mLeft + mAxisAreaWidth + mPaddingLeft + mPaddingRight;

        return new RectF(mLeft, mTop, mRight, mBottom);
    }


    @Override
    public void doDraw(Canvas canvas) {
        // There is nothing to draw before prepareBeforeDraw has built the values, or after
        // clearData.
        if (mAxisValues == null) {
            return;
        }

        FontMetrics fn = getPaint().getFontMetrics();
        // Adding (top - bottom) / 2 - top to a line gives a baseline that centres the text's
        // top-to-bottom box on that line, here mTop plus the top padding.
        float centerY = mTop + mPaddingTop + (fn.top - fn.bottom) / 2 - fn.top;

        for (int i = 0; i < mAxisCount; i++) {

            // The drawing listener receives the shared paint and the label index before each label
            // is drawn.
            if (mDrawingListener != null) {
                mDrawingListener.onDrawing(getPaint(), i);
            }

            String value = String.valueOf(mAxisValues[i]);
            if (mFormatDataListener != null) {
                value = mFormatDataListener.onFormatData(getPaint(), mAxisValues[i]);
            }

            // The top label moves down and the bottom label moves up by half the text height,
            // keeping both inside the area's vertical bounds.
            if (i == 0) {
                canvas.drawText(value, mStartX, centerY + mTextHeight / 2, getPaint());
            } else if (i == mAxisCount - 1) {
                canvas.drawText(value, mStartX, centerY - mTextHeight / 2, getPaint());
            } else {
                canvas.drawText(value, mStartX, centerY, getPaint());
            }

            // Each next label sits one gap lower; while mSpace is still 0, every label shares one
            // baseline.
            centerY += mSpace;
        }
    }


    /**
     * 获取指定坐标点的值
     *
     * @param pos 坐标点位置
     * @return 坐标点值
     */
    public float getValue(int pos) {
        // Throws for positions outside 0 to count - 1, and before prepareBeforeDraw or after
        // clearData, when there are no values.
        return mAxisValues[pos];
    }


    /**
     * 设置显示区域的最小宽度
     *
     * @param minWidth 区域最小宽度
     */
    public void setMinWidth(float minWidth) {
        // Read only by prepareBeforeDraw as the starting width of the label area.
        mMinWidth = minWidth;
    }


    @Override
    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
    }


    public float getMaxValue() {
        return mMaxValue;
    }


    @Override
    public void setMinValue(float minValue) {
        mMinValue = minValue;
    }


    public float getMinValue() {
        return mMinValue;
    }


    /**
     * 设置Y轴坐标点总数
     *
     * @param count 坐标点总数
     */
    public void setAxisCount(int count) {
        // Takes effect when prepareBeforeDraw next rebuilds the values; the count must be at least
        // 2.
        mAxisCount = count;
    }


    public int getAxisCount() {
        return mAxisCount;
    }


    /**
     * 设置对齐方式
     *
     * @param align 对齐式样
     */
    public void setAlign(Align align) {
        mAlign = align;
    }


    /**
     * 设置字体大小
     *
     * @param size 字体大小
     */
    public void setTextSize(int size) {
        mTextSize = size;
    }


    /**
     * 获取坐标点文字所占宽度
     *
     * @return 所占宽度
     */
    public float getAxisWidth() {
        // The widest label width, at least mMinWidth and excluding padding; it is set only by
        // prepareBeforeDraw.
        return mAxisAreaWidth;
    }


    /**
     * Recomputes the label gap from the current vertical bounds, and the values from the current
     * minimum and maximum, without measuring widths again. Example: top 0, bottom 200, paddings 10
     * and 10, count 5 gives a gap of 45. It does nothing until prepareBeforeDraw has built the
     * values.
     */
    @Override
    public void rePrepareWhenDrawing(RectF rect) {
        if (mAxisValues != null) {
            mSpace = (mBottom - mTop - mPaddingTop - mPaddingBottom)
                    / (mAxisCount - 1);

            float dy = (mMaxValue - mMinValue) / (mAxisCount - 1);
            for (int i = 0; i < mAxisValues.length; i++) {
                if (i == 0) {
                    mAxisValues[i] = mMaxValue;
                } else if (i == mAxisCount - 1) {
                    mAxisValues[i] = mMinValue;
                } else {
                    mAxisValues[i] = mMaxValue - i * dy;
                }
            }
        }
    }


    /**
     * 设置数据的格式化接口
     *
     * @param listener OnFormatDataListener
     */
    public void setOnFormatDataListener(OnFormatDataListener listener) {
        mFormatDataListener = listener;
    }


    /**
     * 数据格式化接口
     */
    public interface OnFormatDataListener {

        /**
         * 格式化数据
         *
         * @param paint 画笔
         * @param value 值
         * @return 格式化之后的数据
         */
        String onFormatData(Paint paint, float value);
    }


    public void clearData() {
        // With the values cleared, doDraw draws nothing until prepareBeforeDraw runs again; the
        // axis count stays, so that run builds the labels as before.
        mAxisValues = null;
    }


    @Override
    public void onApplyStyle(TangramNode node) {
        super.onApplyStyle(node);
        // A null node leaves every setting as it was.
        if (node != null) {
            mMaxValue = node.getDimension2(getContext(), "maxValue", mMaxValue);
            mMinValue = node.getDimension2(getContext(), "minValue", mMinValue);
            mAxisCount = node.getIntAttribute("axisCount", mAxisCount);
            mTextSize = node.getDimension2(getContext(), "textSize", mTextSize);
            mColor = node.getColorAttribute(getContext(), "textColor", mColor);
            // The fallback is always "right", not the current alignment, so a node without
            // textAlign replaces an alignment set earlier by setAlign; an unrecognised value also
            // gives RIGHT.
            String align = node.getAttribute("textAlign", "right");
            mIsTextBold = node.getBooleanAttribute("textBold", mIsTextBold);
            if ("left".equals(align)) {
                mAlign = Align.LEFT;
            } else if ("center".equals(align)) {
                mAlign = Align.CENTER;
            } else {
                mAlign = Align.RIGHT;
            }
        }
    }


    public void setTextBold(boolean bold) {
        mIsTextBold = bold;
    }


    public boolean isTextBold() {
        return mIsTextBold;
    }
}
