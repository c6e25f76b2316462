package cn.ixrira.utils;

import android.content.Context;

import cn.ixrira.data.Goods;

public class MMPUtils {
	
	public static  void regist(Context context){
	}
	 
	public interface OnUpdateHKMMPListener {
		public void onUpdate();
	}
	
	/**
	 * Throws NumberFormatException on non-integer input.
	 */
	private static int volume2int(String strVolume){
		int volume = Integer.parseInt(strVolume);
		return volume;
	}
	
	public static void requestMMP(Goods selectGoods, OnUpdateHKMMPListener l)
	{
	}
	
	public static void recordEvent() {
	}
	
	/**
	 * Drops every dot and reads the digits, so the scale depends on the input's decimals: "12.34"
	 * gives 1234 and "12.3" gives 123.
	 */
	private static int price2int(String strPrice) {
		int newPrice = Integer.parseInt(strPrice.replaceAll("\\.", ""));
		return newPrice;
	}
}
