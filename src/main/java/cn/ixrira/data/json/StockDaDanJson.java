/*
 * Builds large-order statistics from one JSON object by reading four bid (buy) and four ask (sell)
 * turnover volumes. For each side it stores whole-number volumes ordered from the biggest tier to
 * the little tier, and each tier's share of that side's total. The arrays stay null until a parse
 * gets as far as their side.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 大单统计数据解析
 *
 */
public class StockDaDanJson extends JsonData {
	int[] mBuyAmount;
	float[] mBuyRate;

	int[] mSellAmount;
	float[] mSellRate;
	float mTotalBuyAmount;
	float mTotalSellAmount;

	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString == null) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(jsonString);
			float lBuy = (float)obj.getDouble("LittleBidTurnoverVol");
			float mBuy = (float)obj.getDouble("MidBidTurnoverVol");
			float bBuy = (float)obj.getDouble("BigBidTurnoverVol");
			float bbBuy = (float)obj.getDouble("BiggerBidTurnoverVol");
			// The order is reversed from the read order (bigger, big, mid, little), and the casts
			// truncate, e.g. 12.7 becomes 12.
			mBuyAmount = new int[]{(int)bbBuy, (int)bBuy, (int)mBuy, (int)lBuy};
			
			// The total sums the unrounded floats, so it can exceed the sum of the int amounts.
			mTotalBuyAmount = lBuy + mBuy + bBuy + bbBuy;
			// Example: bigger 40, big 30, mid 20 and little 10 give a total of 100 and rates [0.4,
			// 0.3, 0.2, 0.1]; a zero total gives all zeros instead of NaN.
			mBuyRate = new float[]{
					mTotalBuyAmount == 0 ? 0 : bbBuy / mTotalBuyAmount, 
					mTotalBuyAmount == 0 ? 0 : bBuy / mTotalBuyAmount, 
					mTotalBuyAmount == 0 ? 0 : mBuy / mTotalBuyAmount, 
					mTotalBuyAmount == 0 ? 0 : lBuy / mTotalBuyAmount}; 
			
			float lSell = (float)obj.getDouble("LittleAskTurnoverVol");
			float mSell = (float)obj.getDouble("MidAskTurnoverVol");
			float bSell = (float)obj.getDouble("BigAskTurnoverVol");
			float bbSell = (float)obj.getDouble("BiggerAskTurnoverVol");
			// Uses the same bigger-to-little order and truncation as the buy side.
			mSellAmount = new int[]{(int)bbSell, (int)bSell, (int)mSell, (int)lSell};
			
			mTotalSellAmount = lSell + mSell + bSell + bbSell;
			mSellRate = new float[]{
					mTotalSellAmount == 0 ? 0 : bbSell / mTotalSellAmount, 
					mTotalSellAmount == 0 ? 0 : bSell / mTotalSellAmount, 
					mTotalSellAmount == 0 ? 0 : mSell / mTotalSellAmount, 
					mTotalSellAmount == 0 ? 0 : lSell / mTotalSellAmount}; 
			
		} catch (JSONException e) {
			// If a sell key is missing, the buy arrays are already set while the sell fields keep
			// their earlier values.
			e.printStackTrace();
		}
	}

	public int[] getBuyAmount() {
		return mBuyAmount;
	}
	
	public int[] getSellAmount() {
		return mSellAmount;
	}
	
	public float[] getBuyRate() {
		return mBuyRate;
	}
	
	public float[] getSellRate() {
		return mSellRate;
	}

	public float getTotalBuyAmount() {
		return mTotalBuyAmount;
	}

	public float getTotalSellAmount() {
		return mTotalSellAmount;
	}
}
