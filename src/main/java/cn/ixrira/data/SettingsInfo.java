/*
 * Holds six configurable K-line statistics periods, each a day count plus an on/off flag, and
 * persists them through GlobalDBHelper in the store named DBNAME_SETTINGSINFO. Call load to
 * overwrite the in-memory defaults with stored values, change fields through the setters, then
 * call save to write every value back. getPeriods and getPeriodsColor both walk periods 1 to 6 in
 * the same order and skip the closed ones, so their arrays have equal length and element i of one
 * pairs with element i of the other.
 */
package cn.ixrira.data;

import android.content.Context;

import com.gallenia.libs.db.GlobalDBHelper;

import java.util.ArrayList;

public class SettingsInfo {
	public static final String DBNAME_SETTINGSINFO = "db_settingsinfo";
	
	/**
	 * Each period owns one days key and one open key; changing a key string leaves values saved
	 * under the old key unread by load.
	 */
	private final String KEY_PERIOD1_DAYS = "key_period1_days";
	private final String KEY_PERIOD1_ISOPEN = "key_period1_isopen";
	private final String KEY_PERIOD2_DAYS = "key_period2_days";
	private final String KEY_PERIOD2_ISOPEN = "key_period2_isopen";
	private final String KEY_PERIOD3_DAYS = "key_period3_days";
	private final String KEY_PERIOD3_ISOPEN = "key_period3_isopen";
	private final String KEY_PERIOD4_DAYS = "key_period4_days";
	private final String KEY_PERIOD4_ISOPEN = "key_period4_isopen";
	private final String KEY_PERIOD5_DAYS = "key_period5_days";
	private final String KEY_PERIOD5_ISOPEN = "key_period5_isopen";
	private final String KEY_PERIOD6_DAYS = "key_period6_days";
	private final String KEY_PERIOD6_ISOPEN = "key_period6_isopen";	
	
	
	/**
	 * These initial values act as defaults: load passes each field as the fallback argument, and
	 * with no load at all, periods 1 to 4 are open, giving periods of 5, 10, 20 and 30 days.
	 */
	private boolean mPeriod1IsOpen=true;
	private int mPeriod1Days=5;
	private boolean mPeriod2IsOpen=true;
	private int mPeriod2Days=10;
	private boolean mPeriod3IsOpen=true;
	private int mPeriod3Days=20;
	private boolean mPeriod4IsOpen=true;
	private int mPeriod4Days=30;
	private boolean mPeriod5IsOpen=false;
	private int mPeriod5Days=60;
	private boolean mPeriod6IsOpen=false;
	private int mPeriod6Days=120;
		
	/**
	 * Writes all twelve values on each call, including untouched defaults, through a fresh helper
	 * on the same store name.
	 */
	public void save(Context context){
		GlobalDBHelper helper = new GlobalDBHelper(context, DBNAME_SETTINGSINFO);
		helper.setBoolean(KEY_PERIOD1_ISOPEN, mPeriod1IsOpen);
		helper.setBoolean(KEY_PERIOD2_ISOPEN, mPeriod2IsOpen);
		helper.setBoolean(KEY_PERIOD3_ISOPEN, mPeriod3IsOpen);
		helper.setBoolean(KEY_PERIOD4_ISOPEN, mPeriod4IsOpen);
		helper.setBoolean(KEY_PERIOD5_ISOPEN, mPeriod5IsOpen);
		helper.setBoolean(KEY_PERIOD6_ISOPEN, mPeriod6IsOpen);
		helper.setInt(KEY_PERIOD1_DAYS, mPeriod1Days);
		helper.setInt(KEY_PERIOD2_DAYS, mPeriod2Days);
		helper.setInt(KEY_PERIOD3_DAYS, mPeriod3Days);
		helper.setInt(KEY_PERIOD4_DAYS, mPeriod4Days);
		helper.setInt(KEY_PERIOD5_DAYS, mPeriod5Days);
		helper.setInt(KEY_PERIOD6_DAYS, mPeriod6Days);
	}
	
	/**
	 * Each read offers the field's current value as the fallback argument, so the defaults, or
	 * values set before load, are what the helper is given to fall back on.
	 */
	public void load(Context context){
		GlobalDBHelper helper = new GlobalDBHelper(context, DBNAME_SETTINGSINFO);
		mPeriod1IsOpen = helper.getBoolean(KEY_PERIOD1_ISOPEN, mPeriod1IsOpen);
		mPeriod2IsOpen = helper.getBoolean(KEY_PERIOD2_ISOPEN, mPeriod2IsOpen);
		mPeriod3IsOpen = helper.getBoolean(KEY_PERIOD3_ISOPEN, mPeriod3IsOpen);
		mPeriod4IsOpen = helper.getBoolean(KEY_PERIOD4_ISOPEN, mPeriod4IsOpen);
		mPeriod5IsOpen = helper.getBoolean(KEY_PERIOD5_ISOPEN, mPeriod5IsOpen);
		mPeriod6IsOpen = helper.getBoolean(KEY_PERIOD6_ISOPEN, mPeriod6IsOpen);
		mPeriod1Days = helper.getInt(KEY_PERIOD1_DAYS, mPeriod1Days);
		mPeriod2Days = helper.getInt(KEY_PERIOD2_DAYS, mPeriod2Days);
		mPeriod3Days = helper.getInt(KEY_PERIOD3_DAYS, mPeriod3Days);
		mPeriod4Days = helper.getInt(KEY_PERIOD4_DAYS, mPeriod4Days);
		mPeriod5Days = helper.getInt(KEY_PERIOD5_DAYS, mPeriod5Days);
		mPeriod6Days = helper.getInt(KEY_PERIOD6_DAYS, mPeriod6Days);
	}
	public int getPeriod1Days() {
		return mPeriod1Days;
	}
	/**
	 * No range check is made: zero or negative day counts are stored as given and later appear in
	 * getPeriods and in save.
	 */
	public void setPeriod1Days(int period1Days) {
		mPeriod1Days = period1Days;
	}
	public int getPeriod2Days() {
		return mPeriod2Days;
	}
	public void setPeriod2Days(int period2Days) {
		mPeriod2Days = period2Days;
	}
	public int getPeriod3Days() {
		return mPeriod3Days;
	}
	public void setPeriod3Days(int period3Days) {
		mPeriod3Days = period3Days;
	}
	public int getPeriod4Days() {
		return mPeriod4Days;
	}
	public void setPeriod4Days(int period4Days) {
		mPeriod4Days = period4Days;
	}
	public int getPeriod5Days() {
		return mPeriod5Days;
	}
	public void setPeriod5Days(int period5Days) {
		mPeriod5Days = period5Days;
	}
	public int getPeriod6Days() {
		return mPeriod6Days;
	}
	public void setPeriod6Days(int period6Days) {
		mPeriod6Days = period6Days;
	}	
	public boolean isPeriod1Open() {
		return mPeriod1IsOpen;
	}

	public void setPeriod1Open(boolean isPeriod1Open) {
		this.mPeriod1IsOpen = isPeriod1Open;
	}

	public boolean isPeriod2Open() {
		return mPeriod2IsOpen;
	}

	public void setPeriod2Open(boolean isPeriod2Open) {
		this.mPeriod2IsOpen = isPeriod2Open;
	}

	public boolean isPeriod3Open() {
		return mPeriod3IsOpen;
	}

	public void setPeriod3Open(boolean isPeriod3Open) {
		this.mPeriod3IsOpen = isPeriod3Open;
	}

	public boolean isPeriod4Open() {
		return mPeriod4IsOpen;
	}

	public void setPeriod4Open(boolean isPeriod4Open) {
		this.mPeriod4IsOpen = isPeriod4Open;
	}
	
	public boolean isPeriod5Open() {
		return mPeriod5IsOpen;
	}

	public void setPeriod5Open(boolean isPeriod5Open) {
		this.mPeriod5IsOpen = isPeriod5Open;
	}
	
	public boolean isPeriod6Open() {
		return mPeriod6IsOpen;
	}

	public void setPeriod6Open(boolean isPeriod6Open) {
		this.mPeriod6IsOpen = isPeriod6Open;
	}
	
	/**
	 * Six entries, one per period slot; index grows only for open periods and there are six
	 * periods, so it never passes 5.
	 */
	private int[] COLORS = new int[] {  
			     0xFFFFCC01,
			     0xFFF660FD,
			     0xFF12B7FE,
			     0xFFAAAAAA,
			     0xFFFF0000,
			     0xFF0000FF
			};
	//统计K线时需要用到的颜色
	public int[] getPeriodsColor() {
		// Colours are handed out by rank among open periods, not by period number: with only
		// periods 2 and 5 open, period 2 gets COLORS[0] and period 5 gets COLORS[1].
		ArrayList<Integer> lstColors = new ArrayList<Integer>();
		int index = 0;
		if(isPeriod1Open() ) lstColors.add(COLORS[index++]);
		if(isPeriod2Open() ) lstColors.add(COLORS[index++]);
		if(isPeriod3Open() ) lstColors.add(COLORS[index++]);
		if(isPeriod4Open() ) lstColors.add(COLORS[index++]);
		if(isPeriod5Open() ) lstColors.add(COLORS[index++]);
		if(isPeriod6Open() ) lstColors.add(COLORS[index++]);
		int size = lstColors.size();
		// With every period closed this returns null rather than an empty array, so callers see
		// null.
		if(size == 0) return null;
		int[] colors = new int[size];
		for(int i=0; i<size; i++) {
			colors[i] = lstColors.get(i);
		}
		return colors;
	}
	
	//统计K线时需要用到的周期
	public int[] getPeriods() {
		// With the defaults, periods 1 to 4 are open and this returns {5, 10, 20, 30},
		// index-aligned with the first four colours from getPeriodsColor.
		ArrayList<Integer> lstPeriods = new ArrayList<Integer>();
		if(isPeriod1Open() ) lstPeriods.add(getPeriod1Days());
		if(isPeriod2Open() ) lstPeriods.add(getPeriod2Days());
		if(isPeriod3Open() ) lstPeriods.add(getPeriod3Days());
		if(isPeriod4Open() ) lstPeriods.add(getPeriod4Days());
		if(isPeriod5Open() ) lstPeriods.add(getPeriod5Days());
		if(isPeriod6Open() ) lstPeriods.add(getPeriod6Days());		
		int size = lstPeriods.size();
		// Like getPeriodsColor, this returns null when no period is open.
		if(size == 0) return null;
		int[] periods = new int[size];
		for(int i=0; i<size; i++) {
			periods[i] = lstPeriods.get(i);
		}
		return periods;
	}
}
