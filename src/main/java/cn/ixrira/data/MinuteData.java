/*
 * Holds one point of a minute series as four public ints (price, average price, volume and time);
 * update overwrites all four in place, so one object can be reused instead of allocating another.
 */
package cn.ixrira.data;

import java.io.Serializable;

public class MinuteData implements Serializable{

	private static final long serialVersionUID = -3493158833138055129L;
	public int mPrice;
	public int mAvgPrice;
	public int mVolume;
	public int mTime;
	
	public MinuteData() {
		mPrice = 0;
		mAvgPrice = 0;
		mVolume = 0;
		mTime = 0;
	}
	
	public MinuteData(int price, int avgPrice, int vol, int time) {
		mPrice = price;
		mAvgPrice = avgPrice;
		mVolume = vol;
		mTime = time;
	}
	
	public void update(int price, int avgPrice, int vol, int time) {
		mPrice = price;
		mAvgPrice = avgPrice;
		mVolume = vol;
		mTime = time;
	}
}
