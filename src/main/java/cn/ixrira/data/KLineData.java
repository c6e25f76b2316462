/*
 * One candlestick bar with integer prices and date and long volume and amount. copy returns a new
 * instance carrying the same values.
 */
package cn.ixrira.data;

import java.io.Serializable;

public class KLineData implements Serializable{
	/**
	 * A fixed id keeps serialized bars readable while the class's fields stay compatible.
	 */
	private static final long serialVersionUID = -1510634981394410206L;
	public int mOpen = 0;
	public int mHigh = 0;
	public int mClose = 0;
	public int mLow = 0;
	public int mDate = 0;
	public long mVolume = 0;
	public long mAmount = 0;
	
	public KLineData() {
		
	}
	
	/**
	 * Takes its arguments in the order open, high, close, low, not open, high, low, close, and
	 * passes them to update in that same order.
	 */
	public KLineData(int open, int high, int close, int low, int date, long volume, long amount) {
		update(open, high, close, low, date, volume, amount);
	}
	
	public void update(int open, int high, int close, int low, int date, long volume, long amount) {
		mOpen = open;
		mHigh = high;
		mClose = close;
		mLow = low;
		mDate = date;
		mVolume = volume;
		mAmount = amount;
	}
	
	public KLineData copy() {
		KLineData copy = new KLineData(mOpen, mHigh, mClose, mLow, mDate, mVolume, mAmount);
		return copy;
	}
}
