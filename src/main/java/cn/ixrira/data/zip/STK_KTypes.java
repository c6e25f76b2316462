/*
 * Short codes for K-line periods from one minute (1) up to a year (12). ktypeMin and ktypeMax
 * share their values with ktypeMin1 and ktypeMonth, so a range check built on them admits codes 1
 * through 9 and leaves out season, half-year and year (10 to 12).
 */
package cn.ixrira.data.zip;

class STK_KTypes {
	public static final short ktypeNone		= 0;	
	
	public static final short ktypeMin1			= 1;				//1分钟K线
	public static final short ktypeMin5			= 2;				//5分钟K线
	public static final short ktypeMin15			= 3;				//15分钟K线
	public static final short ktypeMin30			= 4;				//30分钟K线
	public static final short ktypeMin60			= 5;				//60分钟K线
	public static final short ktypeMin240			= 6;				//240分钟K线
	public static final short ktypeDay			= 7;				//日K线
	public static final short ktypeMax			= 9;
	public static final short ktypeMin			= 1;
	public static final short ktypeWeek			= 8;				//周K线
	public static final short ktypeMonth			= 9;				//月K线
	public static final short ktypeSeason			= 10;				//季K线
	public static final short ktypeHalfYear			= 11;				//半年K线
	public static final short ktypeYear			= 12;				//年K线
}
