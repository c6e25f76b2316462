/*
 * Converts between Date values and several fixed text patterns through shared static
 * SimpleDateFormat instances. It also turns compact numeric times such as 930 into "09:30",
 * shortens full timestamps to month-day, names weekdays in Chinese and gives today's date as eight
 * digits. Parse failures are printed, and the input is returned as it stood at that point.
 */
package cn.ixrira.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	/**
	 * These string constants only choose a branch in formatTime, which compares them with equals;
	 * the actual patterns live in the SimpleDateFormat fields below.
	 */
	public static final String TIME_hhmm = "hhmm";
	public static final String TIME_hhmmss = "hhmmss";
	public static final String TIME_HHmm = "kk:mm";
	public static final String TIME_MM_dd = "MM-dd";
	public static final String TIME_yyyy_MM_dd ="yyyy-MM-dd";
	public static final String TIME_yyyy_MM_dd_HH_mm_ss ="yyyy-MM-dd HH:mm:ss";
	/**
	 * HH is the 0–23 hour, so "1830" parses to 18:30 and is rendered "18:30" by FORMAT_HH_mm.
	 */
	private static SimpleDateFormat FORMAT_hhmm = new SimpleDateFormat("HHmm");
	private static SimpleDateFormat FORMAT_HH_mm = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat FORMAT_hhmmss = new SimpleDateFormat("HHmmss");
	private static SimpleDateFormat FORMAT_HH_mm_ss = new SimpleDateFormat("HH:mm:ss");
	private static SimpleDateFormat FORMAT_yyyy_MM_dd_HH_mm_ss =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat FORMAT_yyyy_MM_dd =new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat FORMAT_MM_dd =new SimpleDateFormat("MM-dd");
	/**
	 * Public and shared, so any caller that changes its pattern or time zone affects
	 * getCurrentDate too.
	 */
	public static SimpleDateFormat FORMATTER_DATE= new SimpleDateFormat("yyyyMMdd");//数据的日期是加八位的无间隔
	public static SimpleDateFormat FORMATTER_DATE_CN= new SimpleDateFormat("yyyy年MM月dd日");
	/**
	 * 获取的24小时的格式时间
	 * @param time yyyy-MM-dd HH:mm:ss
	 */
	public static String formatFullTime(Date time){
		return FORMAT_yyyy_MM_dd_HH_mm_ss.format(time);
	}
	
	
	/**
	 * 获取的24小时的格式时间
	 * @param time yyyy-MM-dd
	 */
	public static String formatSimpleTime(Date time){
		return FORMAT_yyyy_MM_dd.format(time);
	}
	
	/**
	 * 将几位的数字时间转换为 HH:mm的时间
	* @param time
	* @param format  hhmm 以及 hhmmss
	* @return String
	 */
	public static String formatTime(int time,String format){
		// Leading zeros are lost in the int, so 0930 arrives as 930; the string overload pads that
		// case back.
		return formatTime(String.valueOf(time),format);
	}
	
	/**
	 * 将几位的数字时间转换为 HH:mm的时间
	* @param time
	* @param format  hhmm 以及 hhmmss
	* @return String
	 */
	public static String formatTime(String time,String format){
		// With "hhmm", "930" is padded to "0930" and comes out as "09:30". With "hhmmss", "93015"
		// becomes "093015" and then "09:30:15". Any other format returns time untouched. On a
		// parse error the padded text is returned.
		if(format.equals(TIME_hhmm)){
			try {
				if(time.length()==3){//6:30 当这种是需要转换的
					time = "0"+time;
				}
				Date date = FORMAT_hhmm.parse(time);
				time = FORMAT_HH_mm.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else if(format.equals(TIME_hhmmss)){
			try {
				if(time.length()==5){//6:30 当这种是需要转换的
					time = "0"+time;
				}
				Date date = FORMAT_hhmmss.parse(time);
				time = FORMAT_HH_mm_ss.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return time;
	}

	/**
	 * 将资讯的时间转换为 MM-dd
	* @param oldTime yyyy-MM-dd HH:mm:ss
	* @return String
	 */
	public static String formatInfoNewTime(String oldTime) {
		try {
			// A parseable "yyyy-MM-dd HH:mm:ss" value becomes "MM-dd"; anything else is returned
			// exactly as given.
			Date date = FORMAT_yyyy_MM_dd_HH_mm_ss.parse(oldTime);
			oldTime=FORMAT_MM_dd.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return oldTime;
	}
	
	/**
	 * 获取周的名字
	 */
	public	static String getWeekName(int day){
		// 0 maps to Sunday and 1–6 to Monday through Saturday. Any other value, including 7, gives
		// "未知". Calendar.DAY_OF_WEEK numbers Sunday as 1, so its values need shifting before they
		// are passed here.
		String dayName = "未知";
		switch (day){
		case 1:
			dayName = "星期一";
			break;
			
		case 2:
			dayName = "星期二";
			break;
			
		case 3:
			dayName = "星期三";
			break;
			
		case 4:
			dayName = "星期四";
			break;
			
		case 5:
			dayName = "星期五";
			break;
			
		case 6:
			dayName = "星期六";
			break;
			
		case 0:
			dayName = "星期日";
			break;
		}
		return dayName;
	}
	
	/**
	 * Today's date in the default time zone as eight digits, through the shared FORMATTER_DATE.
	 */
	public static String getCurrentDate(){
		Calendar now = Calendar.getInstance();
		Date today = now.getTime();
		return FORMATTER_DATE.format(today);
	}
}
