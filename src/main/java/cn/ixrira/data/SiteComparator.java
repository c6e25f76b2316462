/*
 * Orders site maps ascending by the numeric value of their "time_val" string, so the smaller
 * number sorts first.
 */
package cn.ixrira.data;

import java.util.Comparator;
import java.util.Map;

public class SiteComparator implements Comparator<Map<String, Object>>{

	@Override
	public int compare(Map<String, Object> obj1, Map<String, Object> obj2) {
		String timeVal1 = (String)obj1.get("time_val");
		String timeVal2 = (String)obj2.get("time_val");
		// A missing or non-numeric "time_val" makes parseLong throw NumberFormatException, which
		// aborts the sort.
		long nTimeVal1 = Long.parseLong( timeVal1 );
    	long nTimeVal2 = Long.parseLong( timeVal2 );
		return nTimeVal1 > nTimeVal2? 1: (nTimeVal1 < nTimeVal2 ? -1 :0);
	}

}
