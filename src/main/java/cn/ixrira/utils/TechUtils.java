/*
 * Computes stock-chart indicators from integer price and volume series, one value per bar, and
 * formats stored indicator values as text. Each calc method walks its input arrays from index 0
 * upward and returns one row per bar with a fixed column per indicator line. The values are kept
 * as scaled integers, and the scale is noted above each method. The get...Val methods divide that
 * scale back out and format the result with two or three decimals through shared static
 * DecimalFormat instances; several of them reset the pattern before formatting. getBSTexts turns
 * precomputed tag and bs arrays for one bar into three status strings, with prices rendered
 * through Goods.
 */
package cn.ixrira.utils;

import cn.ixrira.data.Goods;
import cn.ixrira.data.GoodsManager;

import java.text.DecimalFormat;

public class TechUtils
{
	/**
	 * Window lengths for calcAvgVols, one output column per entry, in this order.
	 */
	private static int[] S_MA_VOLS = { 5, 10, 20, 30 };
	
	/**
	 * Shared two-decimal formatter; most getters reapply "0.00" before use, so getSUPLVal sees the
	 * same pattern.
	 */
	private static DecimalFormat mFormatter = new DecimalFormat("0.00");
	private static DecimalFormat mDDXFormatter = new DecimalFormat("0.000");
	private static DecimalFormat mDDYFormatter = new DecimalFormat("0.000");
	private static DecimalFormat mDDZFormatter = new DecimalFormat("0.000");

	/**
	 * Keeps a rolling sum per period: each step adds the new close and, once the window is full,
	 * subtracts the one that fell out. Rows before periods[m]-1 stay 0. Example with period 3 and
	 * closes 10, 11, 11: the sum is 32, 320/3 gives 106, and format56 rounds the trailing 6 up to
	 * 11.
	 */
	public static int[][] calcAvgPrices(int[] closeData, int[] periods)
	{
		int[][] avgPrice = new int[closeData.length][periods.length];
		for (int m = 0; m < periods.length; m++)
		{
			int sum = 0;
			for (int i = 0; i < closeData.length; i++)
			{
				if (i >= periods[m])
				{
					sum -= closeData[i - periods[m]];
				}
				sum += closeData[i];
				if (i >= periods[m] - 1)
				{
					// Because i >= periods[m]-1 here, Math.min always yields periods[m]; the
					// times-10 step keeps one extra digit for format56 to round.
					avgPrice[i][m] = format56((sum * 10) / Math.min(i + 1, periods[m]));

				}
			}
		}
		return avgPrice;
	}

	/**
	 * Same rolling-sum scheme as calcAvgPrices over S_MA_VOLS, using long sums and plain
	 * truncating division with no rounding.
	 */
	public static long[][] calcAvgVols(long[] volData)
	{
		long[][] avgVol = new long[volData.length][S_MA_VOLS.length];
		for (int m = 0; m < S_MA_VOLS.length; m++)
		{
			long sum = 0;
			for (int i = 0; i < volData.length; i++)
			{
				if (i >= S_MA_VOLS[m])
				{
					sum -= volData[i - S_MA_VOLS[m]];
				}
				sum += volData[i];
				if (i >= S_MA_VOLS[m] - 1)
				{
					avgVol[i][m] = sum / Math.min(i + 1, S_MA_VOLS[m]);
				}
			}
		}
		return avgVol;
	}

	// macd一维是时间序列，二维5个指标值依次为（乘了10）：
	// EMA(C,12)、EMA(C,26)、DIFF、DEA(DIFF,9)、2（DIFF-DEA）
	public static int[][] calcMACD(int[] closeData)
	{
		// Row 0 seeds both EMAs with the first close times 10, so DIFF, DEA and the histogram all
		// start at 0; closeData must not be empty.
		int macd[][] = new int[closeData.length][5];
		macd[0][0] = closeData[0] * 10;
		macd[0][1] = closeData[0] * 10;
		macd[0][2] = macd[0][0] - macd[0][1];
		macd[0][3] = macd[0][2] * 10;
		macd[0][4] = macd[0][2] - macd[0][3];
		for (int i = 1; i < closeData.length; i++)
		{
			int EMA = 0, EMA2 = 0, DIFF = 0, DEA = 0, OFF = 0;
			// Each EMA weights the old value by (N-1)/(N+1) and the new close by 2/(N+1),
			// truncated: 11/13 and 2/13 for 12 bars, 25/27 and 2/27 for 26 bars, 8/10 and 2/10 for
			// DEA. For example, a previous EMA of 1000 and a close of 103 give 13060/13 = 1004.
			EMA = (macd[i - 1][0] * 11 + closeData[i] * 10 * 2) / 13;
			EMA2 = (macd[i - 1][1] * 25 + closeData[i] * 10 * 2) / 27;
			DIFF = EMA - EMA2;
			DEA = (macd[i - 1][3] * 8 + DIFF * 2) / 10;
			OFF = DIFF - DEA;
			macd[i][0] = EMA;
			macd[i][1] = EMA2;
			macd[i][2] = DIFF;
			macd[i][3] = DEA;
			macd[i][4] = OFF * 2;
		}
		return macd;

	}

	// 依次为K值，D值，J值，实际值乘了10000
	public static int[][] calcKDJ(int[] highData, int[] lowData, int[] closeData)
	{
		int NL = 0, NH = 0;
		int kdj[][] = new int[highData.length][3];
		// K, D and J all start at 5000, which is 50 at this scale; row 0 is not computed from
		// data.
		kdj[0][0] = 10000 * 1 / 2;
		kdj[0][1] = 10000 * 1 / 2;
		kdj[0][2] = 10000 * 1 / 2;
		for (int i = 1; i < highData.length; i++)
		{
			// Finds the lowest low and highest high over the last 9 bars, or fewer near the start.
			// The j == 0 step seeds NL and NH from bar i, and the i-j >= 0 check skips indexes
			// below 0.
			for (int j = 0; j < 9; j++)
			{
				if (j == 0)
				{
					NL = lowData[i - j];
					NH = highData[i - j];
				}
				if (i - j >= 0)
				{
					if (NL > lowData[i - j])
						NL = lowData[i - j];
					if (NH < highData[i - j])
						NH = highData[i - j];
				}
			}
			int AX = closeData[i] - NL;
			int BX = NH - NL;
			// A flat window (high equals low) would divide by zero; with BX set to 1, RSV becomes
			// AX*10000.
			if (BX == 0)
				BX = 1;
			int RSV = AX * 10000 / BX;
			// K and D each take 2/3 of the previous value plus 1/3 of the new one, truncated, and
			// J = 3K - 2D. Example: a previous K of 5000 and an RSV of 8000 give 3333 + 2666 =
			// 5999.
			int K = kdj[i - 1][0] * 2 / 3 + RSV / 3;
			int D = kdj[i - 1][1] * 2 / 3 + K / 3;
			int J = K * 3 - D * 2;
			kdj[i][0] = K;
			kdj[i][1] = D;
			kdj[i][2] = J;
		}
		return kdj;
	}

	// 依次为6日RSI、12日RSI、24日RSI 乘了1000
	public static int[][] calcRSI(int[] closeData)
	{
		int A1 = 0, A2 = 0, A3 = 0, B1 = 0, B2 = 0, B3 = 0;
		int rsi[][] = new int[closeData.length][3];
		rsi[0][0] = 0;
		rsi[0][1] = 0;
		rsi[0][2] = 0;
		for (int i = 1; i < closeData.length; i++)
		{
			int A = 0;
			int B = 0;
			// One pass over up to 24 bar-to-bar changes: A sums rises and B sums falls as
			// negatives. While j is still inside the 6-, 12- or 24-bar window, that window's
			// totals are copied, so each ends with its own window's sums, or with every change
			// back to bar 0 when i is smaller.
			for (int j = 0; j < 24; j++)
			{
				if (i - j > 0)
				{
					int tmp = closeData[i - j] - closeData[i - j - 1];
					if (tmp > 0)
						A += tmp;
					else
						B += tmp;
					if (j < 6)
					{
						A1 = A;
						B1 = Math.abs(B);
					}
					if (j < 12)
					{
						A2 = A;
						B2 = Math.abs(B);
					}
					if (j < 24)
					{
						A3 = A;
						B3 = Math.abs(B);
					}
				}
			}
			// RSI is rises*1000/(rises+falls), and a window with no movement gives 0. Example:
			// rises of 30 and falls of 10 give 750.
			if (A1 + B1 == 0)
				rsi[i][0] = 0;
			else
				rsi[i][0] = A1 * 1000 / (A1 + B1);
			if (A2 + B2 == 0)
				rsi[i][1] = 0;
			else
				rsi[i][1] = A2 * 1000 / (A2 + B2);
			if (A3 + B3 == 0)
				rsi[i][2] = 0;
			else
				rsi[i][2] = A3 * 1000 / (A3 + B3);
		}
		return rsi;
	}

	// 依次为6日乖离、12日乖离、24日乖离 乘了1000
	public static int[][] calcBIAS(int[] closeData)
	{
		int B1 = 0, B2 = 0, B3 = 0;
		int bias[][] = new int[closeData.length][3];
		bias[0][0] = 0;
		bias[0][1] = 0;
		bias[0][2] = 0;
		for (int i = 1; i < closeData.length; i++)
		{
			int A = closeData[i];
			int B = 0;
			// Uses the same single-pass window copying as calcRSI, but over closes, so each Bk
			// becomes the mean of the last 6, 12 or 24 closes, counting from bar 1 at most.
			for (int j = 0; j < 24; j++)
			{
				if (i - j > 0)
				{
					B += closeData[i - j];
					if (j < 6)
					{
						B1 = B / (j + 1);
					}
					if (j < 12)
					{
						B2 = B / (j + 1);
					}
					if (j < 24)
					{
						B3 = B / (j + 1);
					}
				}
			}
			// BIAS is (close - mean)*1000/mean. Example: a close of 105 against a mean of 100
			// gives 50, shown as "5.00" by getBIASVal.
			if (B1 != 0)
				bias[i][0] = (A - B1) * 1000 / B1;
			else
				bias[i][0] = 0;
			if (B2 != 0)
				bias[i][1] = (A - B2) * 1000 / B2;
			else
				bias[i][1] = 0;
			if (B3 != 0)
				bias[i][2] = (A - B3) * 1000 / B3;
			else
				bias[i][2] = 0;
		}
		return bias;
	}

	// 14日CCI 乘了10
	public static int[] calcCCI(int[] highData, int[] lowData, int[] closeData)
	{
		int MA = 0, MAT = 0, MDT = 0, MD = 0;
		int cci[] = new int[highData.length];
		// MA is the mean close over the last 14 bars (fewer near the start), and MD is the mean
		// absolute deviation of those closes from MA.
		for (int i = 0; i < highData.length; i++)
		{
			MAT = 0;
			MDT = 0;
			MA = MD = 0;
			for (int j = 0; j < 14; j++)
			{
				if (i - j >= 0)
				{
					MAT += closeData[i - j];
					MA = MAT / (j + 1);
				}
			}
			for (int j = 0; j < 14; j++)
			{
				if (i - j >= 0)
				{
					MDT += Math.abs(MA - closeData[i - j]);
					MD = MDT / (j + 1);
				}
			}
			int TP = (highData[i] + lowData[i] + closeData[i]) / 3;
			cci[i] = 0;
			if (MD != 0)
				cci[i] = (TP - MA) * 2000 / 3 / MD;
		}
		return cci;
	}

	// 依次为14日WR、28日WR 乘了10000
	public static int[][] calcWR(int[] highData, int[] lowData, int[] closeData)
	{
		int N = 14;
		int N1 = 28;
		int wr[][] = new int[highData.length][2];
		for (int i = 0; i < highData.length; i++)
		{
			// Rows with i below 14 for the first column, or below 28 for the second, are 0.
			if (i >= N)
			{
				int HIV = 0, LIV = 100000;
				for (int j = i - N + 1; j <= i; j++)
				{
					if (HIV < highData[j])
						HIV = highData[j];
					if (LIV > lowData[j])
						LIV = lowData[j];
				}
				// WR is (highest - close)*10000/(highest - lowest) over the window, and a flat
				// window leaves the default 0. Example: high 120, low 100 and close 105 give 7500.
				if ((HIV - LIV) != 0)
					wr[i][0] = (HIV - closeData[i]) * 10000 / (HIV - LIV);
			}
			else
				wr[i][0] = 0;
			if (i >= N1)
			{
				int HIV = 0, LIV = 100000;
				for (int j = i - N1 + 1; j <= i; j++)
				{
					if (HIV < highData[j])
						HIV = highData[j];
					if (LIV > lowData[j])
						LIV = lowData[j];
				}
				if ((HIV - LIV) != 0)
					wr[i][1] = (HIV - closeData[i]) * 10000 / (HIV - LIV);
			}
			else
				wr[i][1] = 0;
		}
		return wr;
	}

	// 依次为BOLL的中轨道、上轨道、下轨道 乘了10
	public static int[][] calcBOLL(int[] closeData)
	{
		// N is the window length and P is the band width in standard deviations.
		int N = 26;
		int P = 2;
		int boll[][] = new int[closeData.length][3];
		// Too few bars returns an array of zeros.
		if (closeData.length < N)
			return boll;
		int j;
		for (int i = 0; i < N; i++)
		{
			boll[i][0] = 0;
			boll[i][1] = 0;
			boll[i][2] = 0;
		}
		for (int i = N; i < closeData.length; i++)
		{
			long sum = 0;
			for (j = i - N + 1; j <= i; j++)
			{
				sum += closeData[j];
			}
			int MID = (int) (sum * 10 / N);
			sum = 0;
			for (j = i - N + 1; j <= i; j++)
			{
				// Deviations are taken at times-10 scale, so sqrt(100*sum/N) is the population
				// standard deviation times 100. That is why P*STD/10 brings the band offset back
				// to the times-10 scale of MID.
				sum += (closeData[j] * 10 - MID) * (closeData[j] * 10 - MID);
			}
			boolean b = (sum > 0);
			sum = Math.abs(sum);
			int STD = (int) Math.sqrt(100 * sum / N);
			if (!b)
				STD *= -1;
			int UPPER = MID + P * STD / 10;
			int LOWER = MID - P * STD / 10;
			boll[i][0] = MID;
			boll[i][1] = UPPER;
			boll[i][2] = LOWER;
		}
		return boll;
	}

	// 依次为DDD、AMA
	public static int[][] calcDMA(int[] closeData)
	{
		// Both moving means start at bar 50 and the AMA column at bar 60, so AMA's 10-row window,
		// rows 51 to 60 and later, only covers rows where DDD is filled.
		int SHORT = 10;
		int LONG = 50;
		int M = 10;
		int dma[][] = new int[closeData.length][2];
		for (int i = 0; i < closeData.length; i++)
		{
			int j, sum;
			int mas = 0, mal = 0, DDD = 0;
			if (i >= LONG)
			{
				sum = 0;
				for (j = i - SHORT + 1; j <= i; j++)
					sum += closeData[j];
				mas = sum / SHORT;
			}
			else
			{
				mas = 0;
			}
			if (i >= LONG)
			{
				sum = 0;
				for (j = i - LONG + 1; j <= i; j++)
					sum += closeData[j];
				mal = sum / LONG;
			}
			else
			{
				mal = 0;
			}
			DDD = mas - mal;
			dma[i][0] = DDD;
			if (i >= 60)
			{
				sum = 0;
				for (j = i - M + 1; j <= i; j++)
					sum += dma[j][0];
				// AMA is the truncated mean of the last 10 DDD values.
				dma[i][1] = sum / M;
			}
			else
			{
				dma[i][1] = 0;
			}
		}
		return dma;
	}

	/**
	 * The top two bits give a shift of v1*4 bits that is applied to the low 30 bits, and top bits
	 * 00 return v unchanged. Example: top bits 01 with low bits 5 give 5 << 4 = 80.
	 */
	public static long parseLong(int v)
	{
		long l;
		int v1 = (v >>> 30) & 0x3;
		if (v1 == 0)
		{
			l = v;
		}
		else
		{
			long v2 = 0x3fffffff & v;
			l = v2 << (v1 * 4);
		}
		return l;
	}

	/**
	 * Drops the last decimal digit and rounds up only when it is 6 or more, so 125 gives 12 and
	 * 126 gives 13. Both % and / truncate toward zero, so -126 gives -12.
	 */
	public static int format56(int v)
	{
		int a = v % 10;
		int b = v / 10;
		if (a > 5)
			return b + 1;
		else
			return b;
	}
	
	/**
	 * Divides by 10^(price decimals + 1); the +1 undoes the times-10 scale of calcMACD. With 2
	 * price decimals, 12340 gives "12.34". Without a Goods, the raw value is returned unformatted.
	 */
	public static String getMACDVal(float val,Goods g)
	{
	  if(g != null)
	  {
	    int decimLen = 2;
	    double times = Math.pow(10,g.getPriceDecimLen()+1);
	    StringBuffer sb = new StringBuffer();
	    sb.append("0.");
	    for(int i = 0; i < decimLen; i++)
	      sb.append("0");
	    mFormatter.applyPattern(sb.toString());
	    return mFormatter.format(val/times);
	  }else
        return String.valueOf(val);
	}
    
    /**
     * Undoes the times-10000 KDJ scale down to two-decimal readings; 5000 gives "50.00".
     */
    public static String getKDJVal(float val)
    {
      int decimLen = 2;
      int times = 100;
      StringBuffer sb = new StringBuffer();
      sb.append("0.");
      for(int i = 0; i < decimLen; i++)
        sb.append("0");
      mFormatter.applyPattern(sb.toString());
      return mFormatter.format(val/times);
    }
    
    /**
     * Turns the times-1000 RSI into a percentage; 750 gives "75.00".
     */
    public static String getRSIVal(float val)
    {
      int decimLen = 2;
      int times = 10;
      StringBuffer sb = new StringBuffer();
      sb.append("0.");
      for(int i = 0; i < decimLen; i++)
        sb.append("0");
      mFormatter.applyPattern(sb.toString());
      return mFormatter.format(val/times);
    }
    
    public static String getBIASVal(float val)
    {
      int decimLen = 2;
      int times = 10;
      StringBuffer sb = new StringBuffer();
      sb.append("0.");
      for(int i = 0; i < decimLen; i++)
        sb.append("0");
      mFormatter.applyPattern(sb.toString());
      return mFormatter.format(val/times);
    }
    
    /**
     * Takes off the times-10 CCI scale; 1234 gives "123.40".
     */
    public static String getCCIVal(float val)
    {
      int decimLen = 2;
      int times = 10;
      StringBuffer sb = new StringBuffer();
      sb.append("0.");
      for(int i = 0; i < decimLen; i++)
        sb.append("0");
      mFormatter.applyPattern(sb.toString());
      return mFormatter.format(val/times);
    }
    
    /**
     * Turns the times-10000 WR into a percentage; 7500 gives "75.00".
     */
    public static String getWRVal(float val)
    {
      int decimLen = 2;
      int times = 100;
      StringBuffer sb = new StringBuffer();
      sb.append("0.");
      for(int i = 0; i < decimLen; i++)
        sb.append("0");
      mFormatter.applyPattern(sb.toString());
      return mFormatter.format(val/times);
    }
    
    public static String getDMAVal(float val)
    {
      int decimLen = 2;
      int times = 100;
      StringBuffer sb = new StringBuffer();
      sb.append("0.");
      for(int i = 0; i < decimLen; i++)
        sb.append("0");
      mFormatter.applyPattern(sb.toString());
      return mFormatter.format(val/times);
    }
    
    /**
     * Treats the input as thousandths and shows three decimals.
     */
    public static String getDDXVal(float val)
    {
      return mDDXFormatter.format(val/1000f);
    }
    
    public static String getDDYVal(float val)
    {
      return mDDYFormatter.format(val/1000f);
    }
    
    public static String getDDZVal(float val)
    {
      return mDDZFormatter.format(val/1000f);
    }
    
    public static String getSUPLVal(float val)
    {
      return mFormatter.format(val/100f);
    }
    
    /**
     * texts[0] uses tag column 0 with bs columns 0 or 1, texts[1] uses tag column 1 with bs
     * columns 2 or 3, and texts[2] uses bs column 4. A change from the previous bar's tag selects
     * "B点" or "S点", otherwise "持股" or "持币"; at index 0, p1 stays -1, which counts as no change.
     */
    public static String[] getBSTexts(int[][] tag,int[][] bs,int index,String goodsCode)
    {
      String[] texts = new String[3];
      StringBuffer bsText = new StringBuffer("BS点:");
      StringBuffer shortBuy = new StringBuffer("短线:"); 
      StringBuffer energyLevel = new StringBuffer("能量级别:");
      if(tag != null && bs != null)
      {
    	// Any exception, such as an index out of range or a null from getGoods, is swallowed and
    	// leaves whatever text was appended so far; a null tag or bs leaves only the three
    	// prefixes.
    	try{
    	  Goods g = GoodsManager.getInstance().getGoods(goodsCode);
      	  if(tag[index][0] == 1)
          {
            int p1 = -1;
            if(index > 0)
        	  p1 = tag[index-1][0];
            if(p1 == 0)
              bsText.append("B点");
            else
              bsText.append("持股");
            bsText.append(",明日收盘价<");
            bsText.append(g.getPrice(bs[index][0]));
            bsText.append("出现S点");
          }else
          {
        	int p1 = -1;
        	if(index > 0)
        	  p1 = tag[index - 1][0];
            if(p1 == 1)
              bsText.append("S点");
            else
              bsText.append("持币");
            bsText.append(",若明日收盘价>");
            bsText.append(g.getPrice(bs[index][1]));
            bsText.append("出现B点");
          }
          if(tag[index][1] == 1)
          {
            shortBuy.append("向上");
            shortBuy.append(",明日收盘价<");
            shortBuy.append(g.getPrice(bs[index][2]));
            shortBuy.append("出现卖出机会");
          }else
          {
            shortBuy.append("向下");
            shortBuy.append(",明日收盘价>");
            shortBuy.append(g.getPrice(bs[index][3]));
            shortBuy.append("出现买入机会");
          }
          // Uses the static Goods.getPrice with 2 decimals rather than the goods' own precision.
          energyLevel.append((Goods.getPrice(bs[index][4],2))+"级");
    	}catch(Exception e){
    		
    	}
      }
    	  texts[0] = bsText.toString();
          texts[1] = shortBuy.toString();
          texts[2] = energyLevel.toString();
      return texts;
    }
}
