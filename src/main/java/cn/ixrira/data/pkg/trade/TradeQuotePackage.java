/*
 * Decodes a binary quote reply for one instrument into integer fields and turns those fields into
 * display strings and colour codes for a trading screen. The caller first sets the goods and
 * market codes, which writeReqJsonData places in the request. readRecData then reads the
 * big-endian reply and builds mPriceFormat from m_nDecLen. Every price getter formats through
 * mPriceFormat, which stays null until readRecData succeeds, so readRecData must run first. Prices
 * arrive as integers scaled by m_dPriceDigit, and colours come from comparing each price with
 * m_dwLastClose.
 */
package cn.ixrira.data.pkg.trade;

import cn.ixrira.utils.FontUtils;

import com.gallenia.libs.network.pkg.DataHeadImpl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeQuotePackage extends TradePackageImpl{
	
	/**
	 * Request-side codes: writeReqJsonData reads them, and they stay empty strings if the setters
	 * are never called.
	 */
	private String mMarketCode = "";
	private String mGoodsCode = "";
	short                   m_nVersion;
	short                   m_nItemSize;
	short                   m_ItemCnt;
	short                   m_nStkType;
	byte[]                  m_strCode = new byte[24];
	byte[]                  m_strName = new byte[32];
	int                       m_dwLastClose;
	int                       m_dwAdvStop;
	int                         m_dwDecStop;
	/**
	 * Divisor that turns raw integer prices into real prices; readRecData replaces this 1000
	 * default with the value from the reply.
	 */
	int                         m_dPriceDigit = 1000;
	int                         m_dPriceDiv;
	/**
	 * Divisor for order-book volumes in formatVolume; readRecData replaces this 100 default, and
	 * getAmountStep returns it unchanged.
	 */
	short                       m_nVolUnit = 100;
	byte                        m_nTradeMarket;
	byte                        m_nDecLen;
	int                         m_iinterest;        // 合约持仓量衍生产品：仓差；债券：到期收益率；
	int                         m_dwOpen;
	int                         m_dwHigh;
	int                         m_dwLow;
	int                         m_dwNew;                    //最新
	long m_mVolume;					//总量
	long m_mAmount;					//金额
	long m_mInnerVol;				//内盘
	int                         m_dwTickCount;  //现手
	long  m_ServerTime;
	long  m_DataTime;               // 数据包时间戳
	short                       m_nShift;           // 高位的偏移信息
	
	int[]                     m_dwBuyPrice = new int[5]; //买价
	int []                    m_dwBuyVol = new int[5];   //买量
	int []                    m_dwSellPrice = new int[5];//卖价
	int []                    m_dwSellVol = new int[5];  //卖量
	int                         m_dwOpenInterest;   // 合约持仓量
	int                         m_dwSettlePrice;    // 结算价
	long                    m_AmountTop;            // 涨停板金额
	long                    m_AmountLeft;           // 跌停板金额
	int                         m_RateBuy;          // 买入委托比率
	int                         m_RateSell;         // 卖出委托比率
	
	/**
	 * Built by readRecData with m_nDecLen fraction digits, so formatPrice, getPriceStep and
	 * getPriceFormat all depend on a prior successful read.
	 */
	private DecimalFormat mPriceFormat = null;
	/**
	 * The percent pattern multiplies by 100 before formatting, so getZF passes a plain ratio such
	 * as 0.1 to get "10.00%".
	 */
	private DecimalFormat mZDFormat = new DecimalFormat("0.00%");
	private DecimalFormat mRateFormat = new DecimalFormat("0.00000");
	private DecimalFormat mMoneyFormat = new DecimalFormat("0.000");
	
	public TradeQuotePackage(DataHeadImpl head) {
		super(head);
	}

	@Override
	public void writeReqJsonData(JSONObject jsObj) {
		JSONArray headArr = new JSONArray();
		headArr.put("sec_code");
		headArr.put("market_code");
		
		JSONArray dataArr = new JSONArray();
		JSONArray oneArr = new JSONArray();
		oneArr.put(mGoodsCode);
		oneArr.put(mMarketCode);
		dataArr.put(oneArr);
		
		try {
			jsObj.put("head", headArr);
			jsObj.put("data", dataArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean readRecJsonData(String jsonString) {
		return false;
	}

	@Override
	public boolean readRecData(byte[] byData, int offset, int length) {
		ByteArrayInputStream bais = new ByteArrayInputStream(byData, offset, length);
		DataInputStream dis = new DataInputStream(bais);
		try {
			m_nVersion = dis.readShort();   
			// m_nItemSize is stored but the loop reads the same fixed field sequence whatever its
			// value.
			m_nItemSize = dis.readShort();
			m_ItemCnt = dis.readShort();
			for ( int i = 0; i < m_ItemCnt; i++) 
			 {
				 m_nStkType = dis.readShort();
				 // The code and name fields take their widths, 24 and 32 bytes, from the preset
				 // array sizes.
				 dis.read(m_strCode);
				 dis.read(m_strName);
				 m_dwLastClose = dis.readInt();
				 m_dwAdvStop = dis.readInt();
				 m_dwDecStop = dis.readInt();
				 m_dPriceDigit = dis.readInt();
				 m_dPriceDiv = dis.readInt();
				 m_nVolUnit = dis.readShort();
				 
				 m_nTradeMarket = dis.readByte();
				 m_nDecLen = dis.readByte();
				 m_iinterest = dis.readInt();
				 m_dwOpen = dis.readInt();
				 m_dwHigh = dis.readInt();
				 m_dwLow = dis.readInt();
				 m_dwNew = dis.readInt();
				 m_mVolume = dis.readLong();
				 m_mAmount = dis.readLong();
				 m_mInnerVol = dis.readLong();
				 m_dwTickCount = dis.readInt();
				 m_ServerTime = dis.readLong();
				 m_DataTime = dis.readLong();
				 m_nShift = dis.readShort();
				 
				 // Index 0 is level 1 of the book, as the getBuy1/getSell1 getters read it, up to
				 // index 4 for level 5.
				 m_dwBuyPrice[0] = dis.readInt();
				 m_dwBuyPrice[1] = dis.readInt();
 				 m_dwBuyPrice[2] = dis.readInt();
 				 m_dwBuyPrice[3] = dis.readInt();
 				 m_dwBuyPrice[4] = dis.readInt();
				 
 				 m_dwBuyVol[0] = dis.readInt();
 				 m_dwBuyVol[1] = dis.readInt();
				 m_dwBuyVol[2] = dis.readInt();
				 m_dwBuyVol[3] = dis.readInt();
				 m_dwBuyVol[4] = dis.readInt();
				 
				 m_dwSellPrice[0] = dis.readInt();
				 m_dwSellPrice[1] = dis.readInt();
				 m_dwSellPrice[2] = dis.readInt();
				 m_dwSellPrice[3] = dis.readInt();
				 m_dwSellPrice[4] = dis.readInt();
				 
				 m_dwSellVol[0] = dis.readInt();
				 m_dwSellVol[1] = dis.readInt();
				 m_dwSellVol[2] = dis.readInt();
				 m_dwSellVol[3] = dis.readInt();
				 m_dwSellVol[4] = dis.readInt();
				 
				 m_dwOpenInterest = dis.readInt();
				 m_dwSettlePrice = dis.readInt();
				 
				 m_AmountTop = dis.readLong();
				 m_AmountLeft = dis.readLong();
				 
				 m_RateBuy = dis.readInt();
				 m_RateSell = dis.readInt();
			 }
			dis.close();
			bais.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		// A m_nDecLen of zero or less yields the pattern "0." and prices show no fraction digits.
		StringBuffer priceBuffer = new StringBuffer();
		for(int i = 0; i < m_nDecLen; i++){
			priceBuffer.append("0");
		}
		// For example, m_nDecLen 2 gives the pattern "0.00". Grouping is switched off so large
		// prices have no thousands separators.
		mPriceFormat = new DecimalFormat("0." + priceBuffer.toString());
		mPriceFormat.setGroupingUsed(false);
		return true;
	}
	
	/**
	 * Scales by m_dPriceDigit, then rounds to the read decimals: 12340 with a digit of 1000 and
	 * m_nDecLen 2 gives "12.34".
	 */
	private String formatPrice(int price){
		double p = price;
		p = p / m_dPriceDigit;
		return mPriceFormat.format(p);
	} 
	
	/**
	 * Zero returns "0" without dividing. Otherwise integer division truncates, so 250 with
	 * m_nVolUnit 100 gives "2", and a zero unit would throw ArithmeticException.
	 */
	private String formatVolume(int volume){
		if(volume == 0){
			return String.valueOf(volume);
		}
		return String.valueOf(volume / m_nVolUnit);
	}
	
	/**
	 * Raw integers are compared with no scaling: above the previous close gives the rise colour,
	 * below it the fall colour, and equal the neutral colour.
	 */
	private int getPriceColor(int price){
		return price > m_dwLastClose ? FontUtils.COLOR_RISE : 
		price < m_dwLastClose ? FontUtils.COLOR_FALL : FontUtils.COLOR_EQUAL;
	}
	
	public void setMarketCode(String marketCode){
		mMarketCode = marketCode;
	}
	
	public void setGoodsCode(String goodsCode){
		mGoodsCode = goodsCode;
	}
	
	public String getGoodsName(){
		String s = "";
		try {
			// The bytes are decoded as GB2312, and trim drops the trailing NUL padding and spaces
			// left in the fixed-width array.
			s = new String(m_strName, "GB2312").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public String getGoodsCode(){
		String s = "";
		try {
			s = new String(m_strCode, "GB2312").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public int getGoodsType(){
		return m_nStkType;
	}
	//昨收
	public String getLastPrice(){
		return formatPrice(m_dwLastClose);
	}
	
	public int getLastPriceColor(){
		return FontUtils.COLOR_EQUAL;
	}
	//今开
	public String getOpenPrice(){
		return formatPrice(m_dwOpen);
	}
	
	public int getOpenPriceColor(){
		return getPriceColor(m_dwOpen);
	}
	
	//最高
	public String getHighPrice(){
		return formatPrice(m_dwHigh);
	}
	
	public int getHighPriceColor(){
		return getPriceColor(m_dwHigh);
	}
	
	//最低
	public String getLowPrice(){
		return formatPrice(m_dwLow);
	}
	
	public int getLowPriceColor(){
		return getPriceColor(m_dwLow);
	}
	
	//最新
	public String getCurrPrice(){
		return formatPrice(m_dwNew);
	}
	
	public int getCurrPriceColor(){
		return getPriceColor(m_dwNew);
	}
	//跌停
	public String getDTPrice(){
		return formatPrice(m_dwDecStop);
	}
	
	public int getDTPriceColor(){
		return FontUtils.COLOR_FALL;
	}
	//涨停
	public String getZTPrice(){
		return formatPrice(m_dwAdvStop);
	}
	
	public int getZTPriceColor(){
		return FontUtils.COLOR_TXT_RISE;
	}
	//卖1
	public String getSell1Price(){
		return formatPrice(m_dwSellPrice[0]);
	}
	
	public int getSell1PriceColor(){
		return getPriceColor(m_dwSellPrice[0]);
	}
	
	//卖2
	public String getSell2Price(){
		return formatPrice(m_dwSellPrice[1]);
	}
	
	public int getSell2PriceColor(){
		return getPriceColor(m_dwSellPrice[1]);
	}
	
	//卖3
	public String getSell3Price(){
		return formatPrice(m_dwSellPrice[2]);
	}
	
	public int getSell3PriceColor(){
		return getPriceColor(m_dwSellPrice[2]);
	}
	
	//卖4
	public String getSell4Price(){
		return formatPrice(m_dwSellPrice[3]);
	}
	
	public int getSell4PriceColor(){
		return getPriceColor(m_dwSellPrice[3]);
	}
	
	
	//卖5
	public String getSell5Price(){
		return formatPrice(m_dwSellPrice[4]);
	}
	
	public int getSell5PriceColor(){
		return getPriceColor(m_dwSellPrice[4]);
	}
	
	//买1
	public String getBuy1Price(){
		return formatPrice(m_dwBuyPrice[0]);
	}
	
	public int getBuy1PriceColor(){
		return getPriceColor(m_dwBuyPrice[0]);
	}
	
	//买2
	public String getBuy2Price(){
		return formatPrice(m_dwBuyPrice[1]);
	}
	
	public int getBuy2PriceColor(){
		return getPriceColor(m_dwBuyPrice[1]);
	}
	
	//买3
	public String getBuy3Price(){
		return formatPrice(m_dwBuyPrice[2]);
	}
	
	public int getBuy3PriceColor(){
		return getPriceColor(m_dwBuyPrice[2]);
	}
	
	//买4
	public String getBuy4Price(){
		return formatPrice(m_dwBuyPrice[3]);
	}
	
	public int getBuy4PriceColor(){
		return getPriceColor(m_dwBuyPrice[3]);
	}
	
	//买5
	public String getBuy5Price(){
		return formatPrice(m_dwBuyPrice[4]);
	}
	
	public int getBuy5PriceColor(){
		return getPriceColor(m_dwBuyPrice[4]);
	}
	
	//卖1数量
	public String getSell1Volume(){
		return formatVolume(m_dwSellVol[0]);
	}
	
	public String getSell2Volume(){
		return formatVolume(m_dwSellVol[1]);
	}
	
	public String getSell3Volume(){
		return formatVolume(m_dwSellVol[2]);
	}
	
	public String getSell4Volume(){
		return formatVolume(m_dwSellVol[3]);
	}
	
	public String getSell5Volume(){
		return formatVolume(m_dwSellVol[4]);
	}
	//买1数量
	public String getBuy1Volume(){
		return formatVolume(m_dwBuyVol[0]);
	}
	
	public String getBuy2Volume(){
		return formatVolume(m_dwBuyVol[1]);
	}
	
	public String getBuy3Volume(){
		return formatVolume(m_dwBuyVol[2]);
	}
	
	public String getBuy4Volume(){
		return formatVolume(m_dwBuyVol[3]);
	}
	
	public String getBuy5Volume(){
		return formatVolume(m_dwBuyVol[4]);
	}
	//数量颜色
	public int getVolumeColor(){
		return FontUtils.COLOR_VOLUME;
	}
	
	/**
	 * Maps m_nTradeMarket, together with whether m_nStkType is 16, to a string code. Any market
	 * value not listed falls through to "1".
	 */
	public String getMarketCode(){
		String marketcode="";
		if(m_nTradeMarket==1){
			if(  m_nStkType==16)
				marketcode="2";
			else
				marketcode="0";
		}
	 
		else if(m_nTradeMarket==2){
			if(  m_nStkType==16)
				marketcode="3";
			else
				marketcode="1";
		}
		else if(m_nTradeMarket==14){
			if(  m_nStkType==16)
				marketcode="7";
			else
				marketcode="5";
		}
		else if(m_nTradeMarket==16){
			marketcode="8";
		}
		else
			marketcode="1";
	
		return marketcode;  
	}
	
	/**
	 * Fallback order is sell level 1, latest, previous close, then buy level 1, taking the first
	 * nonzero one. If all are zero it returns the literal "0.0", which does not follow
	 * mPriceFormat.
	 */
	public String getBuyPrice(){
		if(m_dwSellPrice[0]!=0)
			return getSell1Price();
		else if(m_dwNew!=0)
			return getCurrPrice();
		else if(m_dwLastClose!=0)
			return  getLastPrice();
		else if(m_dwBuyPrice[0]!=0)
			return getBuy1Price();
		else
			return "0.0";
	}
	
	public String getSellPrice(){
		
		// Mirror of getBuyPrice, starting from buy level 1 and falling back to sell level 1 last.
		if(m_dwBuyPrice[0]!=0)
			return getBuy1Price();
		else if(m_dwNew!=0)
			return getCurrPrice();
		else if(m_dwLastClose!=0)
			return  getLastPrice();
		else if(m_dwSellPrice[0]!=0)
			return getSell1Price();
		else
			return "0.0";
		
	}
	
	public double getPriceStep(){
		// Formats m_dPriceDiv and parses it back, so the step is rounded to the displayed
		// decimals. If the result is zero, or parsing fails, it returns 0.01f widened to double.
		String strStepPrice = formatPrice(m_dPriceDiv);
		double stepPrice = 0;
		try {
			stepPrice = mPriceFormat.parse(strStepPrice).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return stepPrice == 0 ? 0.01f : stepPrice;
	}
	
	public long getAmountStep(){
		return m_nVolUnit;
	}
	
	public DecimalFormat getPriceFormat(){
		return mPriceFormat;
	}
	
	public String getZD(){
		// The raw difference is scaled like any price, so a drop formats with a leading minus
		// sign.
		return formatPrice(m_dwNew - m_dwLastClose);
	}
	//涨跌
	public int getZDColor(){
		return getCurrPriceColor();
	}
	//涨幅
	public String getZF(){
		String s = "";
		// A zero previous close or a zero latest price shows "0.00%" and avoids dividing by zero.
		// Otherwise, for example, new 1100 and close 1000 give 100/1000 = 0.1, shown as "10.00%".
		if(m_dwLastClose==0){
			s= mZDFormat.format(0);
		}
		else if(m_dwNew == 0)
            s= mZDFormat.format(0);
		else{
			double zd = m_dwNew-m_dwLastClose;
			s= mZDFormat.format(zd / m_dwLastClose);
		}
		return s;
	}
	
	public int getZFColor(){
		return getCurrPriceColor();
	}
	
	//涨停板金额
	public String getAmountTop(){
		return String.valueOf(m_AmountTop);
	}
	
	//跌停板金额
	public String getAmountLeft(){
		String str = "0";
		// Values of at least 10^8 are shown in 亿 and values of at least 10^4 in 万, each with three
		// decimals, so 250000000 gives "2.500亿". Smaller or negative values are printed raw.
		double amount = m_AmountLeft;
		if(amount >= 100000000){
			str = mMoneyFormat.format(amount / 100000000) + "亿";
		}else if(amount < 100000000 && amount >= 10000){
			str = mMoneyFormat.format(amount / 10000) + "万";
		}else{
			str = String.valueOf(m_AmountLeft);
		}
		return str;
	}
	
	//买入委托比率
	public String getBuyRate(){
		// Raw rate scaled by 1/100000 and shown with five decimals, so 12345 gives "0.12345".
		return mRateFormat.format(m_RateBuy / 100000f);
	}
	
	//卖出委托比率
	public String getSellRate(){
		return mRateFormat.format(m_RateSell / 100000f);
	}
	
}
