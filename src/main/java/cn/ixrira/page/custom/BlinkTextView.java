/*
 * Flashes the view's background when its text, read as a number, goes up or down. A text watcher
 * parses each new text and compares it with the last positive value seen, starting one colour
 * sequence for a rise and the other for a fall. Each sequence is a self-rescheduling runnable that
 * paints one colour per frame. stopBlink ends any run and resets the shared frame index, so
 * starting either animation cancels the other first.
 */
package cn.ixrira.page.custom;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 描述：文本闪动
 * 
 */
public class BlinkTextView extends TextView {
	/**
	 * Each table is one base colour whose alpha steps up and back down; entry 0 is never drawn,
	 * because the task advances the index before reading it.
	 */
	private int[] COLORS_RISE = { 0x11E63737, 0x33E63737, 0x55E63737, 0x77E63737, 0x99E63737, 0xBBE63737, 0x99E63737,
			0x77E63737, 0x55E63737, 0x33E63737, 0x11E63737 };
	private int[] COLORS_FALL = { 0x114CA92A, 0x334CA92A, 0x554CA92A, 0x774CA92A, 0x994CA92A, 0xBB4CA92A, 0x994CA92A,
			0x774CA92A, 0x554CA92A, 0x334CA92A, 0x114CA92A };
	/**
	 * Stays 0 until a positive value arrives, so the first value is only recorded and never
	 * blinks.
	 */
	private double mLastPrice = 0.0;
	private int mCurrIndex = 0; // 当前颜色索引
	/**
	 * Delay in ms between frames; ten drawn frames make a blink of about 300 ms.
	 */
	private final int TIME = 30;

	private Handler mBlinkHandler = new Handler();
	private Runnable mBlinkRiseTask = new Runnable() {
		public void run() {
			mCurrIndex++;
			// The index runs 1 to 10 over the frames; reaching 11 stops the run and clears the
			// background.
			if (mCurrIndex > (COLORS_RISE.length - 1)) {
				stopBlink(); // 停止动画
			} else {
				doBlink(COLORS_RISE[mCurrIndex]);
				// This is the view's own postDelayed, since Runnable has none.
				postDelayed(this, TIME);
			}
		}
	};
	private Runnable mBlinkFallTask = new Runnable() {
		public void run() {
			mCurrIndex++;
			if (mCurrIndex > (COLORS_FALL.length - 1)) {
				stopBlink(); // 停止动画
			} else {
				doBlink(COLORS_FALL[mCurrIndex]);
				postDelayed(this, TIME);
			}
		}
	};
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
		@Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
		@Override
        public void afterTextChanged(Editable s) {
			// Text that fails to parse leaves this at 0, so the change is ignored and mLastPrice
			// is kept.
			double currPrice = 0.0; // 最新价
			String price = getText().toString();
			try {
				currPrice = Double.parseDouble(price);
			} catch (Exception e) {
			}
			// Example: with last 10.5, a new 10.8 starts a rise and a new 10.2 starts a fall; an
			// equal value blinks nothing but is still stored.
			if (currPrice > 0) {
				if ((mLastPrice > 0) && (currPrice > mLastPrice)) {
					startBlinkRise(); // 开始闪烁动画(涨)
				} else if ((mLastPrice > 0) && (currPrice < mLastPrice)) {
					startBlinkFall(); // 开始闪烁动画(跌)
				}
				mLastPrice = currPrice;
			}
        }
    };

	public BlinkTextView(Context context) {
		super(context);
		// The watcher is attached only on API 14 and above; on older versions the view never
		// blinks.
		if (Build.VERSION.SDK_INT >= 14) {
			addTextChangedListener(mTextWatcher);
        }
	}

	public BlinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT >= 14) {
			addTextChangedListener(mTextWatcher);
        }
	}

	public BlinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (Build.VERSION.SDK_INT >= 14) {
			addTextChangedListener(mTextWatcher);
        }
	}

	/**
	 * 开始闪烁动画(涨)
	 */
	private void startBlinkRise() {
		stopBlink(); // 停止闪烁动画
		mBlinkHandler.post(mBlinkRiseTask); // 开始闪烁动画
	}

	/**
	 * 开始闪烁动画(跌)
	 */
	private void startBlinkFall() {
		stopBlink(); // 停止闪烁动画
		mBlinkHandler.post(mBlinkFallTask); // 开始闪烁动画
	}

	/**
	 * 停止闪烁动画
	 */
	private void stopBlink() {
		setBackgroundColor(Color.TRANSPARENT);
		mBlinkHandler.removeCallbacks(mBlinkRiseTask);
		mBlinkHandler.removeCallbacks(mBlinkFallTask);
		mCurrIndex = 0;
	}

	/**
	 * 执行闪动
	 */
	private void doBlink(int color) {
		setBackgroundColor(color);
	}
}
