/*
 * Serializable holder for one trade tick's price, volume, time and trade flag as plain ints, with
 * update reusing an existing instance.
 */
package cn.ixrira.data;

import java.io.Serializable;

//分笔成交数据
public class TradeDetailData implements Serializable {
	private static final long serialVersionUID = 1475727999531299736L;
	public int mPrice=0;
	public int mVolume=0;
	public int mTime=0;
	public int mTradeFlag=0;
	
	public TradeDetailData(){
		
	}
	
	/**
	 * Delegates to update, so both paths assign the same four fields.
	 */
	public TradeDetailData(int price,int vol,int time,int tradeflag){
		update(price,vol,time,tradeflag);
	}
	public void update(int price,int vol,int time,int tradeflag){
		mPrice = price;
		mVolume = vol;
    	mTime = time;
    	mTradeFlag = tradeflag;
	}
	
}
