/*
 * Orders maps of product data by their integer period, smallest first, for use in sorts.
 */
package cn.ixrira.data;

import cn.ixrira.data.pkg.quote.QuoteInterface;

import java.util.Comparator;
import java.util.Map;

/**
 * 融必保产品排序，按期限升序排序
 * **/
public class RBBProductComparator implements Comparator<Map<String, Object>> , QuoteInterface{ 
	  
    @Override
    public int compare(Map<String, Object> lhs, Map<String, Object> rhs) { 
     // Each map must hold an Integer under "period"; a missing value fails on unboxing with
     // NullPointerException, and another type fails with ClassCastException.
     int period1=(Integer) lhs.get("period");
     int period2=(Integer) rhs.get("period"); 
      if(period1>period2){  
         return 1;
       }  
       // Equal periods return 0; a smaller period returns -1.
       return period1==period2 ? 0 : -1; 
    } 
}
