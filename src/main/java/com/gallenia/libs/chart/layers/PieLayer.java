/*
 * Draws a pie chart from a list of PieAtom slices, each with a rate, a colour and a label.
 * prepareBeforeDraw fixes the centre and, where needed, resizes the bounds to fit the radius.
 * doDraw outlines the circle and fills slices from mStartAngle, optionally with labels joined to
 * the rim by horizontal lines. Slices come from addPie or from a resource named in the style, read
 * by onApplyStyle. The circle can be split into mAreaCount equal areas, and each slice then takes
 * a fraction of its area rather than of the whole circle.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.gallenia.libs.tangram.TangramNode;
import com.gallenia.libs.tangram.parser.ItemDataParser;

import java.util.ArrayList;
import java.util.List;

public class PieLayer extends ChartLayer {

    private float mRadius = 10;
    private float mCenterX = 0;
    private float mCenterY = 0;

    private List<PieAtom> mLstPies = new ArrayList<>();
    private float mStrokeWidth = 1;
    private int mStrokeColor = 0xFF888888;

    private int mStartAngle = 0;
    /**
     * Number of equal sectors the circle is split into; doDraw divides by it, so zero throws
     * ArithmeticException.
     */
    private int mAreaCount = 1;

    private boolean mIsShowHint = false;
    private float mTextSize = 24;
    /**
     * Pixels the label column stands beyond the circle's left or right edge.
     */
    private int mExtraBridgeLength = 20;
    private int mBridgeColor = 0xFF888888;
    private float mBridgeWidth = 2;
    private float mTextHeight = 0;

    public PieLayer(Context context) {
        super(context);
    }

    /**
     * Text height comes from the paint's current font metrics plus 2 pixels. Example of the
     * fallback: left 0, paddings 10 and radius 50 leave a padded width of 80, so the centre goes
     * to x 60 and the right edge to 120.
     */
    @Override
    public RectF prepareBeforeDraw(RectF rect) {
        getPaint().setAntiAlias(true);
        Paint.FontMetrics fm = getPaint().getFontMetrics();
        mTextHeight = (float) (Math.ceil(fm.descent - fm.ascent) + 2);

        mLeft = rect.left;
        mTop = rect.top;

        // If the padded box is too small for the diameter, the layer grows to fit instead. The
        // centre is updated in both cases.
        float width = rect.right - rect.left - mPaddingLeft - mPaddingRight;
        if (width >= mRadius * 2) {
            mCenterX = width / 2 + (rect.left + mPaddingLeft);
            mRight = rect.right;
        } else {
            mCenterX = rect.left + mPaddingLeft + mRadius;
            mRight = rect.left + mPaddingLeft + mRadius * 2 + mPaddingRight;
        }

        float height = rect.bottom - rect.top - mPaddingTop - mPaddingBottom;
        if (height >= mRadius * 2) {
            mCenterY = height / 2 + (rect.top + mPaddingTop);
            mBottom = rect.bottom;
        } else {
            mCenterY = rect.top + mPaddingTop + mRadius;
            mBottom = rect.top + mPaddingTop + mRadius * 2 + mPaddingBottom;
        }
        return new RectF(mLeft, mTop, mRight, mBottom);
    }


    public int getValueCount() {
        return mLstPies.size();
    }


    /**
     * Each area spans 360 / mAreaCount whole degrees and takes len / mAreaCount consecutive atoms,
     * so with 3 areas and 7 atoms only the first 6 are drawn. Within an area a slice sweeps its
     * rate times the area span; for example, rate 0.25 in a single area gives 90 degrees.
     */
    @Override
    public void doDraw(Canvas canvas) {
        getPaint().setColor(mStrokeColor);
        getPaint().setStrokeWidth(mStrokeWidth);
        getPaint().setStyle(Paint.Style.STROKE);
        getPaint().setTextAlign(Paint.Align.LEFT);
        canvas.drawCircle(mCenterX, mCenterY, mRadius, getPaint());
        getPaint().setStyle(Paint.Style.FILL);

        int len = getValueCount();
        float tmpStartAngle = mStartAngle;
        int aeras = 360 / mAreaCount;
        int count = len / mAreaCount;
        int offset = 0;
        for (int k = 0; k < mAreaCount; k++) {
            for (int index = 0; index < count; index++, offset++) {
                PieAtom atom = mLstPies.get(offset);
                int color = atom.getColor();
                getPaint().setColor(color);
                float rate = atom.getRate();
                float sweep;
                // With a positive mAreaCount this is reached only when mAreaCount is 1, and the
                // last slice then fills whatever remains of the circle regardless of its rate:
                // rates 0.25, 0.25 and 0.4 from 0 degrees give 90, 90 and 180.
                if (index == len - 1) {
                    sweep = mStartAngle + aeras * (k + 1) - tmpStartAngle;
                    if (sweep < 0) {
                        sweep = -sweep;
                    }
                } else {
                    sweep = aeras * rate;
                }
                // A slice with a rate of zero or less is not painted, but its sweep still moves
                // the start angle on.
                if (rate > 0) {
                    canvas.drawArc(new RectF(mCenterX - mRadius, mCenterY - mRadius,
                            mCenterX + mRadius, mCenterY + mRadius), tmpStartAngle, sweep, true, getPaint());
                    if (isShowHint()) {
                        // Rim point at the slice's mid-angle; the angle is converted from degrees
                        // to radians for cos and sin.
                        float xOffset = (float) (mRadius * Math.cos((tmpStartAngle + (sweep / 2)) / 180 * Math.PI));
                        float yOffset = (float) (mRadius * Math.sin((tmpStartAngle + (sweep / 2)) / 180 * Math.PI));
                        float startX = mCenterX + xOffset;
                        float startY = mCenterY + yOffset;
                        String text = atom.getText();
                        float textStartX = 0;
                        getPaint().setTextSize(mTextSize);
                        getPaint().setColor(atom.getTextColor());
                        float x;
                        // Both branches reduce to the circle's edge, mCenterX - mRadius or
                        // mCenterX + mRadius, pushed out by mExtraBridgeLength, so labels sit in
                        // two columns; left-side text is shifted back by its measured width so it
                        // ends at the column.
                        if (startX < mCenterX) {
                            x = startX - mRadius + (mCenterX - startX);
                            x -= mExtraBridgeLength;
                            textStartX = -getPaint().measureText(text);
                        } else {
                            x = mRadius + startX - (startX - mCenterX);
                            x += mExtraBridgeLength;
                        }
                        // The baseline is half a text height below the rim point; the bridge then
                        // runs horizontally from the rim point to the column.
                        canvas.drawText(text, textStartX + x, startY + mTextHeight / 2, getPaint());
                        getPaint().setColor(mBridgeColor);
                        getPaint().setStrokeWidth(mBridgeWidth);
                        canvas.drawLine(startX, startY, x, startY, getPaint());
                    }
                }
                tmpStartAngle += sweep;
            }
        }
    }

    @Override
    public void rePrepareWhenDrawing(RectF rect) {

    }

    /**
     * Null atoms are ignored.
     */
    public void addPie(PieAtom atom) {
        if (atom != null) {
            mLstPies.add(atom);
        }
    }

    public void addPie(float rate, String name, int color) {
        addPie(new PieAtom(rate, name, color));
    }

    public void setRadius(float radius) {
        this.mRadius = radius;
    }

    public void setStartAngle(int startAngle) {
        this.mStartAngle = startAngle;
    }

    public void setAreaCount(int count) {
        this.mAreaCount = count;
    }

    public void clear() {
        mLstPies.clear();
    }


    public void showHint(boolean flag) {
        this.mIsShowHint = flag;
    }

    public boolean isShowHint() {
        return mIsShowHint;
    }

    public void setTextSize(float size) {
        this.mTextSize = size;
    }

    public void setBridgeExtraLength(int length) {
        this.mExtraBridgeLength = length;
    }

    public void setBridgeColor(int color) {
        this.mBridgeColor = color;
    }

    public void setBridgeWidth(float width) {
        this.mBridgeWidth = width;
    }

    /**
     * Radius, stroke width and stroke colour keep their current values when the style lacks them.
     * A non-zero data resource id is loaded through ItemDataParser, and its items, looked up by
     * the id as a string, are appended as slices with empty labels. Each item's text must be a
     * rate and a colour separated by a comma, e.g. 0.25,#FF0000; otherwise Float.parseFloat,
     * Color.parseColor or the array access throws.
     */
    @Override
    public void onApplyStyle(TangramNode style) {
        super.onApplyStyle(style);
        if (style != null) {
            mRadius = style.getDimension2(getContext(), "radius", mRadius);
            mStrokeWidth = style.getDimension2(getContext(), "strokeWidth", mStrokeWidth);
            mStrokeColor = style.getColorAttribute(getContext(), "strokeColor", mStrokeColor);

            int refId = style.getResourceIdAttribute(getContext(), "data");
            if (refId != 0) {
                ItemDataParser.getInstance().loadXmlResource(getContext(), refId);
                List<ItemDataParser.Item> items = ItemDataParser.getInstance().getItems(String.valueOf(refId));
                if (items != null) {
                    for (int k = 0; k < items.size(); k++) {
                        String [] arr = items.get(k).getText().split(",");
                        addPie(Float.parseFloat(arr[0]), "", Color.parseColor(arr[1]));
                    }
                }
            }
        }
    }

    /**
     * One slice; its text colour starts black and is not set by the constructor.
     */
    public static class PieAtom {
        private String mText = "";
        private int mColor = 0xFFFF0000;
        private float mRate = 0;
        private int mTextColor = 0xFF000000;

        public PieAtom(float rate, String text, int color) {
            this.mText = text;
            this.mColor = color;
            this.mRate = rate;
        }

        public int getColor() {
            return mColor;
        }

        public String getText() {
            return mText;
        }

        public float getRate() {
            return mRate;
        }

        public void setRate(float rate) {
            this.mRate = rate;
        }

        public void setText(String text) {
            this.mText = text;
        }
        
        public void setColor(int color) {
            this.mColor = color;
        }

        public void setTextColor(int color) {
            this.mTextColor = color;
        }
        
        public  int getTextColor() {
            return mTextColor;
        }
    }
}
