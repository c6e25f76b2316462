/*
 * Shows three one-column text rows under a K-line chart, with labels taken from
 * TechUtils.getBSTexts for the bar at a given index. setBSData stores the two arrays and the goods
 * code. setCurrIndex must come after it, because it passes those stored values on and copies
 * elements 0 to 2 of the result into the three rows.
 */
package cn.ixrira.page.quote.layer;

import android.content.Context;
import android.graphics.Color;

import cn.ixrira.utils.TechUtils;

import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.utils.MetricsUtils;

public class KLineBSTextLayer extends KVTextLayer
{
	private String mGoodsCode = "";
	private int[][] mBSData = null;
	private int[][] mTagData = null;
	private KVTextAtom mKVTBSText = new KVTextAtom("--", "", Color.GRAY);
	private KVTextAtom mKVTShortBuyText = new KVTextAtom("--", "", Color.GRAY);
	private KVTextAtom mKVTEnergyLevelText = new KVTextAtom("--", "", Color.GRAY);
	
	public KLineBSTextLayer(Context c)
	{
		super(c);
		setRow(3);
		setCol(1);
		setTextSize(MetricsUtils.sp2px(getContext(), 13f));
		
		// Rows are added in a fixed order, so result slot 0 shows in the first row and slot 2 in
		// the last.
		clearTexts();
		addText(mKVTBSText);
		addText(mKVTShortBuyText);
		addText(mKVTEnergyLevelText);
	}
	
	public void setBSData(int[][] data, int[][] tag, String goodsCode)
	{
		mBSData = data;
		mTagData = tag;
		mGoodsCode = goodsCode;
	}	
	
	public void setCurrIndex(int curr)
	{
		String[] temp = TechUtils.getBSTexts(mTagData, mBSData, curr, mGoodsCode);				
		mKVTBSText.setLabel(temp[0]);
		mKVTShortBuyText.setLabel(temp[1]);
		mKVTEnergyLevelText.setLabel(temp[2]);
	}	
}
