/*
 * Sorts indicator maps by the first character of their "key_index" string only, so "1" and "10"
 * compare equal.
 */
package cn.ixrira.data;

import cn.ixrira.data.pkg.quote.QuoteInterface;

import java.util.Comparator;
import java.util.Map;

//便于把技术指标按照加入的顺序排序的
public class TaComparator implements Comparator<Map<String, Object>>, QuoteInterface{

	@Override
	public int compare(Map<String, Object> obj1, Map<String, Object> obj2) {
		String timeVal1 = (String)obj1.get("key_index");
		String timeVal2 = (String)obj2.get("key_index");
		// An empty or missing key_index throws before any comparison is made.
		int nTimeVal1 = timeVal1.charAt(0); 
    	int nTimeVal2 = timeVal2.charAt(0);
		return nTimeVal1 > nTimeVal2? 1: (nTimeVal1 < nTimeVal2 ? -1 :0);
	}


}
