/*
 * Sorts the list in place with the given comparator after switching the JDK sort to legacy merge
 * sort, printing any exception.
 */
package cn.ixrira.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortUtils {

	public static void sort(List list, Comparator sortConfig){
		try {
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			Collections.sort(list, sortConfig);
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
}
