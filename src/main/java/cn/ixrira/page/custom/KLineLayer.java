/*
 * Extends the columnar chart layer to draw candlesticks with extra overlays: price labels at the
 * high and low, a "q" mark on listed dates, B/S marks where a per-column flag flips, and a rounded
 * time badge for the crosshair column. doDraw refreshes the min/max indices and lays out the
 * buttons around the base drawing, which paints each column through drawOneColumnar. The touch
 * handlers hit-test against the button positions stored by the latest draw. A static toggle shows
 * or hides four buttons (two zoom, two navigation) that forward to listeners, and a held
 * navigation button repeats every 80 ms through a Handler until release.
 */
package cn.ixrira.page.custom;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.Toast;

import cn.ixrira.data.Goods;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.chart.layers.ColumnarLayer;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.guide.GuideShowingSequence;
import com.gallenia.libs.guide.target.CanvasTarget;
import com.gallenia.libs.utils.MetricsUtils;

import java.util.List;

/**
 * Button hit tests use coordinates written by doDraw, so before the first draw every button
 * position is still 0.
 */
public class KLineLayer extends ColumnarLayer {
	/**
	 * 操作按钮是否展开标识
	 */
	private static boolean mIsToggleOn = false;
	/**
	 * K线当中的文字大小
	 */
	private int mTextSize = 12;
	/**
	 * 买卖标志的文字大小
	 */
	private int mBsTextSize = 13;
	/**
	 * 文字高度
	 */
	private float mTextHeight = 0f;
	/**
	 * 文字颜色
	 */
	private int mTextColor = 0xffeb6000;
	/**
	 * 文字偏移
	 */
	private int mTextOffset = 10;
	/**
	 * 打开图标
	 */
	private Bitmap mBmpToggleOn = null;
	/**
	 * 关闭图标
	 */
	private Bitmap mBmpToggleOff = null;
	
	/**
	 * 放大图标
	 */
	private Bitmap mBmpZoomIn = null;
	/**
	 * 缩小图标
	 */
	private Bitmap mBmpZoomOut = null;
	/**
	 * 不可放大图标
	 */
	private Bitmap mBmpZoomInDisabled = null;
	/**
	 * 不可缩小图标
	 */
	private Bitmap mBmpZoomOutDisabled = null;
	/**
	 * 向左导航图标
	 */
	private Bitmap mBmpNaviLeft = null;
	/**
	 * 向右导航图标
	 */
	private Bitmap mBmpNaviRight = null;
	
	/**
	 * 按钮宽度
	 */
	private int mBtnWidth = 0;
	/**
	 * 按钮高度
	 */
	private int mBtnHeight = 0;
	/**
	 * 按钮横向空间
	 */
	private int mBtnHSpace = 0;
	/**
	 * 商品
	 */
	private Goods mGoods = null;
	/**
	 * 放大的LEFT坐标
	 */
	private float mZoomInLeft = 0f;
	/**
	 * 放大的TOP坐标
	 */
	private float mZoomInTop = 0f;
	/**
	 * 缩小的LEFT坐标
	 */
	private float mZoomOutLeft = 0f;
	/**
	 * 缩小的TOP坐标
	 */
	private float mZoomOutTop = 0f;
	/**
	 * 开关的LEFT坐标
	 */
	private float mToggleLeft = 0f;
	/**
	 * 开关的TOP坐标
	 */
	private float mToggleTop = 0f;
	/**
	 * 向左导航的LEFT坐标
	 */
	private float mNaviLeftLeft = 0f;
	/**
	 * 向左导航的TOP坐标
	 */
	private float mNaviLeftTop = 0f;
	/**
	 * 向右导航的LEFT坐标
	 */
	private float mNaviRightLeft = 0f;
	/**
	 * 向右导航的TOP坐标
	 */
	private float mNaviRightTop = 0f;
	/**
	 * 最小值与最大值的索引，<code>int mMinAndMax[] = { [0]-min , [1]-max }</code>
	 */
	private int mMinAndMaxIndex[] = null;
	/**
	 * 拓展的右边数据
	 */
	private int mExtRightDate[] = null;
	/**
	 * 文字与背景框的间距
	 */
	private int mTextSpace = 5;
	/**
	 * B/S的标志
	 */
	private int mBsTag[][] = null;
	/**
	 * 空动作
	 */
	private final int ACTION_NONE = 0;
	/**
	 * 导航左
	 */
	private final int ACTION_NAVILEFT = 1;
	/**
	 * 导航右
	 */
	private final int ACTION_NAVIRIGHT = 2;
	/**
	 * 当前执行的动作定义
	 */
	private int mCurrAction = ACTION_NONE;
	/**
	 * 动作执行时间
	 */
	private final int ACTION_TIME = 80;
	/**
	 * 动作执行Handler
	 */
	private Handler mActionHandler = new Handler();
	/**
	 * 动作执行Task
	 */
	private Runnable mActionTask = new Runnable() {

		@Override
		public void run() {
			// Reschedules itself before acting, so the listener fires every ACTION_TIME (80 ms)
			// while mCurrAction stays set; onActionUp resets it to ACTION_NONE, and the next run
			// then removes the pending callback, ending the loop.
			mActionHandler.postDelayed(mActionTask, ACTION_TIME);
			if (mCurrAction == ACTION_NAVILEFT) {
				if (mNaviKLineListener != null) {
					mNaviKLineListener.onNaviLeft();
				}
			} else if (mCurrAction == ACTION_NAVIRIGHT) {
				if (mNaviKLineListener != null) {
					mNaviKLineListener.onNaviRight();
				}
			} else {
				mActionHandler.removeCallbacks(this);
			}
		}

	};
	/**
	 * 开关按钮的区域
	 */
	private RectF mToggleRectF = null;
	/**
	 * K线伸缩监听器
	 */
	private OnZoomKLineListener mZoomKLineListener = null;
	/**
	 * K线左右拖动监听器
	 */
	private OnNaviKLineListener mNaviKLineListener = null;

	/**
	 * K线图构造函数
	 */
	public KLineLayer(Context context) {
		super(context);

		mBmpToggleOn = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.img_unfold);
		mBmpToggleOff = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.img_fold);

		mBmpNaviLeft = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.img_navileft_normal);
		mBmpNaviRight = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.img_naviright_normal);

		mBmpZoomIn = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.img_zoomin_normal);
		mBmpZoomOut = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.img_zoomout_normal);

		mBmpZoomInDisabled = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.img_zoomin_disabled);
		mBmpZoomOutDisabled = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.img_zoomout_disabled);

		// All button spacing and hit areas use the zoom-in bitmap's width and height, whichever
		// icon is drawn.
		mBtnWidth = mBmpZoomIn.getWidth();
		mBtnHeight = mBmpZoomIn.getHeight();

		mTextSize = MetricsUtils.dip2px(getContext(), 12f);
		mBsTextSize = MetricsUtils.dip2px(getContext(), 13f);
		Paint.FontMetrics fm = getPaint().getFontMetrics();
		// Line height used for label offsets: ascent is negative, so descent - ascent is the full
		// glyph height, rounded up with 2 px of padding.
		mTextHeight = (float) (Math.ceil(fm.descent - fm.ascent) + 2);
		mTextOffset = MetricsUtils.dip2px(getContext(), 10f);
		mTextSpace = MetricsUtils.dip2px(getContext(), 3f);
	}

	@Override
	protected void drawOneColumnar(int pos, float xpos, Canvas canvas,
			ColumnarAtom value) {
		// The base class draws the candle itself; the overlays below are painted over it in the
		// same pass, with a bold typeface.
		super.drawOneColumnar(pos, xpos, canvas, value);
		getPaint().setTypeface(Typeface.DEFAULT_BOLD);
		
		// 绘制最小点与最大点的标志
		if (mMinAndMaxIndex != null) {
			// High label, drawn only on the column whose index matches the max index set in
			// doDraw; the price uses the Goods formatting when a Goods is set, otherwise the raw
			// number.
			int maxIndex = mMinAndMaxIndex[1];
			if (maxIndex == pos) {
				getPaint().setTextSize(mTextSize);
				getPaint().setColor(mTextColor);
				String sHigh = String.valueOf(value.mHigh);
				if (mGoods != null) {
					sHigh = mGoods.getPrice(value.mHigh);
				}
				// Columns in the left half of the visible window get the label to the right of the
				// candle, the rest to the left, e.g. with mStartPos 40 and getMaxCount() 60,
				// positions 40 to 70 go right and 71 onward go left. The leader line slopes down
				// one text height, and the baseline sits 1.5 heights below the high.
				if (pos >= mStartPos && pos <= mStartPos + getMaxCount() / 2) {
					canvas.drawLine(xpos, value2Y(value.mHigh), xpos + mTextOffset, value2Y(value.mHigh)
							+ mTextHeight, getPaint());
					canvas.drawText(sHigh, xpos + mTextOffset,
							value2Y(value.mHigh) + 1.5f * mTextHeight, getPaint());
				} else {
					canvas.drawLine(xpos, value2Y(value.mHigh), xpos - mTextOffset, value2Y(value.mHigh)
							+ mTextHeight, getPaint());
					// Subtracting the measured width right-aligns the text so it ends where the
					// leader line ends.
					canvas.drawText(sHigh, xpos - mTextOffset - getPaint().measureText(sHigh),
							value2Y(value.mHigh) + 1.5f * mTextHeight, getPaint());
				}
			}
			// Low label mirrors the high one, but the line slopes upward and the baseline sits
			// half a text height above the low, so the text stays above the point.
			int minIndex = mMinAndMaxIndex[0];
			if (minIndex == pos) {
				getPaint().setTextSize(mTextSize);
				getPaint().setColor(mTextColor);
				String sLow = String.valueOf(value.mLow);
				if (mGoods != null) {
					sLow = mGoods.getPrice(value.mLow);
				}
				if (pos >= mStartPos && pos <= mStartPos + getMaxCount() / 2) {
					canvas.drawLine(xpos, value2Y(value.mLow), xpos + mTextOffset, value2Y(value.mLow)
							- mTextHeight, getPaint());
					canvas.drawText(sLow, xpos + mTextOffset, value2Y(value.mLow) - 0.5f
							* mTextHeight, getPaint());
				} else {
					canvas.drawLine(xpos, value2Y(value.mLow), xpos - mTextOffset, value2Y(value.mLow)
							- mTextHeight, getPaint());
					canvas.drawText(sLow, xpos - mTextOffset - getPaint().measureText(sLow), value2Y(value.mLow) - 0.5f
							* mTextHeight, getPaint());
				}
			}
		}

		// 绘制Q字符
		if (mExtRightDate != null) {
			for (int i = 0; i < mExtRightDate.length; i++) {
				int date = mExtRightDate[i];
				// The column tag is cast to Integer and compared with each listed date; on a match
				// a "q" is centred under the column, half a text height above the layer's bottom.
				int posDate = (Integer) value.mTag;
				if (posDate == date) {
					getPaint().setColor(FontUtils.COLOR_RISE);
					getPaint().setTextSize(mTextSize);
					String s = "q";
					canvas.drawText(s, xpos - getPaint().measureText(s) / 2, getBottom()
							- mTextHeight / 2f, getPaint());
				}
			}
		}

		// Exceptions from a malformed B/S array, such as a row with no element 0, are printed here
		// instead of ending the draw.
		try {

			// 绘制买卖点信息
			if (mBsTag != null && pos - 1 <= mBsTag.length - 1) {
				// p1 is the previous column's flag; column 0 gets -1, so neither transition can
				// match and it never shows a mark.
				int p1 = -1;
				if (pos > 0) {
					p1 = mBsTag[pos - 1][0];
				}
				getPaint().setTextSize(mBsTextSize);
				float wordWidth = getPaint().measureText("S");
				// The outer test also admits pos == length, where only the previous row exists;
				// this check keeps the current row in range.
				if (pos <= mBsTag.length - 1) {
					// Only transitions are marked: B when the flag goes from 0 to 1, below the
					// low; S when it goes from 1 to 0, above the high. E.g. flags 0,0,1,1,0 give B
					// at column 2 and S at column 4. Both letters are centred using the width of
					// "S".
					if (mBsTag[pos][0] == 1 && p1 == 0) {
						getPaint().setColor(FontUtils.COLOR_RISE);
						canvas.drawText("B", xpos - wordWidth / 2f, value2Y(value.mLow) + mTextHeight * 3f / 2f, getPaint());
					} else if (mBsTag[pos][0] == 0 && p1 == 1) {
						getPaint().setColor(FontUtils.COLOR_FALL);
						canvas.drawText("S", xpos - wordWidth / 2f, value2Y(value.mHigh) - mTextHeight / 2f, getPaint());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void doDraw(Canvas canvas) {
		// 根据设备的宽度，计算按钮的间隔空间
		mBtnHSpace = (int) ((getWidth() - mBtnWidth * 5) / 5f);
		// The context is cast to Activity, so the layer must be created with an Activity context
		// or drawing throws ClassCastException.
		Activity acti = (Activity) getContext();
		// When the requested orientation differs from ORIENTATION_PORTRAIT, the spacing is fixed
		// at two thirds of a button width; otherwise, e.g. width 1080 and 100-px buttons give
		// (1080 - 500) / 5 = 116 px.
		if (acti.getRequestedOrientation() != Configuration.ORIENTATION_PORTRAIT) {
			mBtnHSpace = mBtnWidth * 2 / 3;
		}
		// 取得K线值当中，最大值与最小值的索引
		mMinAndMaxIndex = getMinAndMaxValueIndex();
		// The indices are refreshed before super.doDraw, because the per-column drawing it
		// triggers reads them.
		super.doDraw(canvas);

		// The toggle sits in the bottom-left corner, and the other buttons share its top edge.
		mToggleLeft = getLeft();
		mToggleTop = getBottom() - mBtnHeight;

		// mIsToggleOn is static, so opening the buttons in one KLineLayer opens them in every
		// instance.
		canvas.drawBitmap(mIsToggleOn ? mBmpToggleOff : mBmpToggleOn,
				mToggleLeft, mToggleTop, getPaint());// 开关

		// This rectangle is the target highlighted by showLearn; it stays null until the first
		// draw.
		mToggleRectF = new RectF(mToggleLeft, mToggleTop, mToggleLeft
				+ mBtnWidth, mToggleTop + mBtnHeight);

		// While closed, the four button positions keep their last values; the touch handlers check
		// mIsToggleOn instead.
		if (mIsToggleOn) {

			// Buttons go right to left, each step one button width plus spacing: zoom-out,
			// zoom-in, navigate right, navigate left. With right 1080, width 100 and spacing 116
			// they start at 864, 648, 432 and 216.
			mZoomOutLeft = getRight() - mBtnHSpace - mBtnWidth;
			mZoomOutTop = mToggleTop;
			// The disabled bitmaps change only the look; onActionDown calls the listener without
			// consulting canZoomOut or canZoomIn.
			if (canZoomOut()) {
				canvas.drawBitmap(mBmpZoomOut, mZoomOutLeft, mZoomOutTop,
						getPaint());
			} else {
				canvas.drawBitmap(mBmpZoomOutDisabled, mZoomOutLeft,
						mZoomOutTop, getPaint());
			}

			mZoomInLeft = getRight() - (mBtnHSpace + mBtnWidth) * 2;
			mZoomInTop = mToggleTop;
			if (canZoomIn()) {
				canvas.drawBitmap(mBmpZoomIn, mZoomInLeft, mZoomInTop,
						getPaint());
			} else {
				canvas.drawBitmap(mBmpZoomInDisabled, mZoomInLeft, mZoomInTop,
						getPaint());
			}

			mNaviRightLeft = getRight() - (mBtnHSpace + mBtnWidth) * 3;
			mNaviRightTop = mToggleTop;
			canvas.drawBitmap(mBmpNaviRight, mNaviRightLeft, mNaviRightTop,
					getPaint());

			mNaviLeftLeft = getRight() - (mBtnHSpace + mBtnWidth) * 4;
			mNaviLeftTop = mToggleTop;
			canvas.drawBitmap(mBmpNaviLeft, mNaviLeftLeft, mNaviLeftTop,
					getPaint());
		}

		// 绘制十字线的时间文字
		if (mGoods != null) {
			// getCheckPos counts from the visible window and returns -1 when there is no
			// crosshair; adding mStartPos turns it into an index into all values, which is then
			// bounds-checked.
			int posCheck = getCheckPos();
			if (posCheck != -1) {
				// 绘制时间文字
				Paint.FontMetrics fm = getPaint().getFontMetrics();
				float textHeight = (float) (Math.ceil(fm.descent - fm.ascent) + 2);
				getPaint().setTextSize(mTextSize);
				posCheck += mStartPos;
				if (posCheck >= 0 && posCheck <= getValueCount() - 1) {
					ColumnarAtom at = getValue(posCheck);
					float xpos = pos2X(posCheck - mStartPos);
					// An 8-character tag is shown as-is; otherwise a space and a colon are
					// inserted before the last four characters, e.g. "1234561030" becomes "123456
					// 10:30". Under four characters, substring throws and the raw text is kept.
					String sTime = String.valueOf(at.mTag);
					int len = sTime.length();
					if(len != 8){
						try {
							sTime = sTime.substring(0,len-4)+" "+sTime.substring(len-4,len-2)+":"+sTime.substring(len-2);
						} catch (Exception e) {
						}
					}
					float wordWidth = getPaint().measureText(sTime);
					getPaint().setColor(FontUtils.COLOR_EQUAL);
					// The badge is centred on the column unless it would cross an edge, in which
					// case it is pinned flush to the left or right side; the text is white over a
					// COLOR_EQUAL box.
					if (xpos <= getLeft() + wordWidth / 2f) {
						canvas.drawRoundRect(new RectF(getLeft(), getTop(),
								getLeft() + wordWidth + mTextSpace * 2, getTop()
										+ textHeight / 2f + mTextSpace * 2), 8,
								8, getPaint());
						getPaint().setColor(0xffffffff);
						canvas.drawText(sTime, getLeft() + mTextSpace, getTop()
								+ textHeight / 2f + mTextSpace, getPaint());
					} else if (xpos >= getRight() - wordWidth / 2f) {
						canvas.drawRoundRect(new RectF(getRight() - mTextSpace
								* 2 - wordWidth, getTop(), getRight(), getTop()
								+ textHeight / 2f + mTextSpace * 2), 8, 8,
								getPaint());
						getPaint().setColor(0xffffffff);
						canvas.drawText(sTime, getRight() - wordWidth
								- mTextSpace, getTop() + textHeight / 2f
								+ mTextSpace, getPaint());
					} else {
						canvas.drawRoundRect(new RectF(xpos - wordWidth / 2f
								- mTextSpace, getTop(), wordWidth / 2f + xpos
								+ mTextSpace, getTop() + textHeight / 2f
								+ mTextSpace * 2), 8, 8, getPaint());
						getPaint().setColor(0xffffffff);
						canvas.drawText(sTime,
								xpos - wordWidth / 2f, getTop() + textHeight
										/ 2f + mTextSpace, getPaint());
					}
				}
			}
		}
	}

	/**
	 * 设置商品
	 */
	public void setGoods(Goods g) {
		mGoods = g;
	}

	/**
	 * A press on a navigation button starts the repeating task, which runs until onActionUp clears
	 * mCurrAction. A press inside either navigation area returns true without reaching super, even
	 * while the buttons are hidden.
	 */
	@Override
	public boolean onActionPress(MotionEvent event) {
		boolean ret = true;
		float px = event.getX();
		float py = event.getY();
		if (px >= mNaviLeftLeft && px <= mNaviLeftLeft + mBtnWidth // 左导航
				&& py >= mNaviLeftTop && py <= mNaviLeftTop + mBtnHeight) {
			if (mIsToggleOn) {
				mCurrAction = ACTION_NAVILEFT;
				mActionHandler.post(mActionTask);
			}
		} else if (px >= mNaviRightLeft && px <= mNaviRightLeft + mBtnWidth// 右导航
				&& py >= mNaviRightTop && py <= mNaviRightTop + mBtnHeight) {
			if (mIsToggleOn) {
				mCurrAction = ACTION_NAVIRIGHT;
				mActionHandler.post(mActionTask);
			}
		} else {
			ret = super.onActionPress(event);
		}
		return ret;
	}

	/**
	 * A tap fires a button once. Areas are checked in the order zoom-out, zoom-in, navigate left,
	 * navigate right, toggle, and the first match wins. A tap in any button area returns true and
	 * skips super, even while the buttons are hidden.
	 */
	@Override
	public boolean onActionDown(MotionEvent event) {
		// 在手指按下的时候执行的操作
		boolean ret = true;
		float px = event.getX();
		float py = event.getY();
		if (px >= mZoomOutLeft && px <= mZoomOutLeft + mBtnWidth && py >= mZoomOutTop // 缩小
				&& py <= mZoomOutTop + mBtnHeight) {
			if (mIsToggleOn) {
				if (mZoomKLineListener != null) {
					mZoomKLineListener.onZoomOut();
				}
			}
		} else if (px >= mZoomInLeft && px <= mZoomInLeft + mBtnWidth // 放大
				&& py >= mZoomInTop && py <= mZoomInTop + mBtnHeight) {
			if (mIsToggleOn) {
				if (mZoomKLineListener != null) {
					mZoomKLineListener.onZoomIn();
				}
			}
		} else if (px >= mNaviLeftLeft && px <= mNaviLeftLeft + mBtnWidth // 左导航
				&& py >= mNaviLeftTop && py <= mNaviLeftTop + mBtnHeight) {
			if (mIsToggleOn) {
				if (mNaviKLineListener != null) {
					mNaviKLineListener.onNaviLeft();
				}
			}
		} else if (px >= mNaviRightLeft && px <= mNaviRightLeft + mBtnWidth// 右导航
				&& py >= mNaviRightTop && py <= mNaviRightTop + mBtnHeight) {
			if (mIsToggleOn) {
				if (mNaviKLineListener != null) {
					mNaviKLineListener.onNaviRight();
				}
			}
		} else if (px >= mToggleLeft && px <= mToggleLeft + mBtnWidth // 开关
				&& py >= mToggleTop && py <= mToggleTop + mBtnHeight) {
			// Flipping the static flag and repainting redraws the layer with or without the button
			// row.
			if (mIsToggleOn) {
				mIsToggleOn = false;
			} else {
				mIsToggleOn = true;
			}
			repaint();
		} else {
			ret = super.onActionDown(event);
		}
		return ret;
	}

	@Override
	public void onActionUp(MotionEvent event) {
		// Clearing the action here is what stops the repeat loop started by onActionPress.
		mCurrAction = ACTION_NONE;
		super.onActionUp(event);
	}

	/** 是否可以缩小 */
	public boolean canZoomOut() {
		// True while columns are narrower than the maximum width; canZoomIn is true while they are
		// wider than the minimum. doDraw uses both only to choose enabled or disabled icons.
		return getColumnWidth() < getMaxColumnWidth();
	}

	/** 是否可以放大 */
	public boolean canZoomIn() {
		return getColumnWidth() > getMinColumnWidth();
	}

	/**
	 * K线伸缩监听器
	 */
	public interface OnZoomKLineListener {
		/**
		 * 切换成缩小状态
		 */
		public void onZoomOut();

		/**
		 * 切换成放大状态
		 */
		public void onZoomIn();
	}

	/**
	 * K线左右拖动监听器
	 */
	public interface OnNaviKLineListener {
		/**
		 * 左拖动
		 */
		public void onNaviLeft();

		/**
		 * 右拖动
		 */
		public void onNaviRight();
	}
	
	private void showTip(String msg) {
		Toast.makeText(getContext(),msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 设置K线伸缩监听器
	 */
	public void setOnZoomKLineListener(OnZoomKLineListener listener) {
		mZoomKLineListener = listener;
	}

	/**
	 * 设置K线左右拖动监听器
	 */
	public void setOnNaviKLineListener(OnNaviKLineListener listener) {
		mNaviKLineListener = listener;
	}

	/**
	 * 取得当前K线值的索引值,<code>int index[] = { [0]-min , [1]-max }</code>
	 */
	public int[] getMinAndMaxValueIndex() {
		// Scans all values, not just the visible ones, comparing with == against the available max
		// and min. On ties the last index wins, and with no match, or an empty list, the index
		// stays 0.
		int minIndex = 0;
		int maxIndex = 0;
		List<ColumnarAtom> values = getValues();
		for (int i = 0; i < values.size(); i++) {
			ColumnarAtom atom = values.get(i);
			if (atom.mHigh == getAvailMaxValue()) {
				maxIndex = i;
			}
			if (atom.mLow == getAvailMinValue()) {
				minIndex = i;
			}
		}
		return new int[] { minIndex, maxIndex };
	}

	/**
	 * 设置拓展的右边日期,在这些日期的K线下方绘制标志
	 */
	public void setExtRightDate(int extRightDate[]) {
		mExtRightDate = extRightDate;
	}

	/**
	 * 设置B/S标志位
	 */
	public void setBSTag(int bsTag[][]) {
		mBsTag = bsTag;
	}

	/**
	 * 显示学习指导
	 */
	public void showLearn(GuideShowingSequence.OnFinishedListener listener) {
		// Without a drawn toggle there is nothing to highlight, so the listener is told at once
		// that the guide has finished.
		if (mToggleRectF == null) {
			if (listener != null) {
				listener.onFinished();
			}
			return;
		} else {
			// A one-step guide anchored on the toggle button's rectangle, showing the
			// operation-help layout over the chart view.
			GuideShowingSequence s = GuideShowingFactory
					.getInstance(getContext()).createSequence();
			s.setOnFinishedListener(listener);
			s.addSequenceItem(
					new CanvasTarget(mToggleRectF, getChartView()),
					R.layout.layout_learn_klineoperate, 1,
					1);
			s.start();
		}
	}
}
