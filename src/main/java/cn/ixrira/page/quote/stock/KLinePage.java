/*
 * Shows one instrument's candlestick chart with moving averages and optional BOLL bands on a main
 * chart view, and one switchable indicator (volume, MACD, KDJ, RSI, BIAS, CCI, WR, DMA, or the
 * level-2 DDX/DDY/DDZ/fund-flow/BS series) on a second chart view. receiveData fixes the goods
 * code, period and indicator list, requestData sends the quote packets, and onDataResponse parses
 * each binary reply into the goods cache or straight into a layer. updateKLine then applies any
 * ex-right table, rebuilds every price and indicator series from a private copy of the bars, and
 * restores the scroll position. Zoom, arrow-navigation and touch handlers share mStartPos and a
 * relative check position across both views, recompute axis ranges for the visible window and
 * rewrite the value texts. initPage must run first, because every other method uses the layer
 * fields it looks up.
 */
package cn.ixrira.page.quote.stock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.Goods;
import cn.ixrira.data.KLineData;
import cn.ixrira.data.SettingsInfo;
import cn.ixrira.data.pkg.quote.KLineBSPackage;
import cn.ixrira.data.pkg.quote.KLineDDXPackage;
import cn.ixrira.data.pkg.quote.KLineDDYPackage;
import cn.ixrira.data.pkg.quote.KLineDDZPackage;
import cn.ixrira.data.pkg.quote.KLineExRightPackage;
import cn.ixrira.data.pkg.quote.KLinePackage;
import cn.ixrira.data.pkg.quote.KLineSUPLPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.dlg.KLineSettingsDialog;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.custom.BtnTextLayer;
import cn.ixrira.page.custom.BtnTextLayer.OnBtnClickListener;
import cn.ixrira.page.custom.KLineLayer;
import cn.ixrira.page.custom.KLineLayer.OnNaviKLineListener;
import cn.ixrira.page.custom.KLineLayer.OnZoomKLineListener;
import cn.ixrira.page.quote.layer.KLineBSTextLayer;
import cn.ixrira.page.quote.layer.KLineSUPLLayer;
import cn.ixrira.utils.QuoteUtils;
import cn.ixrira.utils.TechUtils;

import com.android.haitong.R;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.ChartView.OnZoomActionListener;
import com.gallenia.libs.chart.layers.ChartLayer;
import com.gallenia.libs.chart.layers.ChartLayer.OnActionListener;
import com.gallenia.libs.chart.layers.ChartLayer.OnDrawingListener;
import com.gallenia.libs.chart.layers.ChartLayer.OnSingleTapListener;
import com.gallenia.libs.chart.layers.ColumnarLayer;
import com.gallenia.libs.chart.layers.ColumnarLayer.ColumnarAtom;
import com.gallenia.libs.chart.layers.LineLayer;
import com.gallenia.libs.chart.layers.StackLayer;
import com.gallenia.libs.chart.layers.SwitchLayer;
import com.gallenia.libs.chart.layers.TextLayer.TextAtom;
import com.gallenia.libs.chart.layers.YAxisLayer;
import com.gallenia.libs.chart.layers.YAxisLayer.OnFormatDataListener;
import com.gallenia.libs.guide.GuideShowingSequence.OnFinishedListener;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.utils.MetricsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * 行情走势图页面，用于显示单品种的K线
 */
public class KLinePage extends PageImpl implements
		OnActionListener, OnDrawingListener {
	/**
	 * Bundle key that receiveData reads to choose the period; when the key is absent the current
	 * period is kept.
	 */
	public static final String EXTRA_KEY_KLINE_PERIOD = "key_kline_period";

	/**
	 * Period codes are sent unchanged by requestKline and compared in onDataResponse. Codes 1 to 6
	 * are the periods whose dates arrive bit-packed and are unpacked on receipt; only PERIOD_DAY
	 * (7) also requests ex-right and level-2 data and merges bars into the cache instead of
	 * replacing them.
	 */
	public static final int PERIOD_1MIN = 1;		// 1分钟K线
	public static final int PERIOD_5MINS = 2;		// 5分钟K线
	public static final int PERIOD_15MINS = 3;		// 15分钟K线
	public static final int PERIOD_30MINS = 4;		// 30分钟K线
	public static final int PERIOD_60MINS = 5;		// 60分钟K线
	public static final int PERIOD_4HOURS = 6;		// 4小时K线
	public static final int PERIOD_DAY = 7;			// 日K线
	public static final int PERIOD_WEEK = 8;		// 周K线
	public static final int PERIOD_MONTH = 9;		// 月K线
	public static final int PERIOD_SEASON = 10;		// 季K线
	public static final int PERIOD_HALF_YEAR = 11;	// 半年K线
	public static final int PERIOD_YEAR = 12;		// 年K线

	/**
	 * Values held in mCurrExRight. doExright changes prices only for EXRIGHT_PREVIOUS and
	 * EXRIGHT_NEXT; with EXRIGHT_NONE the bars stay unadjusted copies of the cached data.
	 */
	public static final int EXRIGHT_NONE = 0;		// 不复权
	public static final int EXRIGHT_PREVIOUS = 1;	// 前复权
	public static final int EXRIGHT_NEXT = 2;		// 后复权

	/**
	 * Parallel to IDS_EXRIGHT: the name at position i labels the id at position i, so 前复权 pairs
	 * with EXRIGHT_PREVIOUS and " 除权 " with EXRIGHT_NONE. Both ex-right dialogs translate between
	 * the id and the list position through this pairing, so the two arrays must keep the same
	 * length and order.
	 */
	public static final String[] NAMES_EXRIGHT = new String[] { "前复权", "后复权", " 除权 " };
	public static final int[] IDS_EXRIGHT = new int[] { EXRIGHT_PREVIOUS, EXRIGHT_NEXT, EXRIGHT_NONE };

	/**
	 * The position in this array is the indicator id used everywhere else (mCurrTechIndex,
	 * changeTech, updateTechText, getTechVal, requestLevel2): 0 is VOL, 7 is BOLL, 8 is DMA, and 9
	 * to 13 are the level-2 series fetched separately.
	 */
	public static final String[] NAMES_TECH_FULL = new String[] { "VOL", "MACD", "KDJ", "RSI", "BIAS", "CCI", "WR", "BOLL", "DMA", "DDX", "DDY", "DDZ", "资金流向", "BS点" };	// 技术指标列表
	/**
	 * These are the first nine entries of the full list, so ids 0 to 8 mean the same indicator in
	 * both lists. It is used when the period is not daily or the stock is not a level-2 stock.
	 */
	public static final String[] NAMES_TECH_SHORT = new String[] { "VOL", "MACD", "KDJ", "RSI", "BIAS", "CCI", "WR", "BOLL", "DMA" };	// 技术指标列表

	/**
	 * Main chart view, holding candles, price moving averages, BOLL bands and the price axis;
	 * mCvTechIndex below is the lower indicator pane, scrolled and zoomed in step with it.
	 */
	private ChartView mCvKline = null;
	private ChartView mCvTechIndex = null;

	private KLineLayer mKlineLayer = null;
	private YAxisLayer mYaxisLayer = null;
	/**
	 * Stack on the main chart that receives the shared start position, check position, rate and
	 * column width, and supplies the min/max used for the price axis.
	 */
	private StackLayer mPriceStackLayer = null;

	private int mCurrPeriod = PERIOD_DAY;							// 当前K线周期

	private String mCurrGoodsCode = null;							// 当前品种代码
	private Goods mCurrGoods = null;								// 当前品种数据

	private LineLayer mPriceMa1Layer = null;						// 收盘价均线（第一条）
	private LineLayer mPriceMa2Layer = null;						// 收盘价均线（第二条）
	private LineLayer mPriceMa3Layer = null;						// 收盘价均线（第三条）
	private LineLayer mPriceMa4Layer = null;						// 收盘价均线（第四条）
	private LineLayer mPriceMa5Layer = null;						// 收盘价均线（第五条）
	private LineLayer mPriceMa6Layer = null;						// 收盘价均线（第六条）
	private BtnTextLayer mPriceTextLayer = null;					// 收盘价均线文字

	private YAxisLayer mYaxisTechLayer = null;						// 技术量轴
	private BtnTextLayer mTechTextLayer = null;						// 技术指标文字

	private StackLayer mVolStackLayer = null;						// VOL技术指标

	private ColumnarLayer mKlineVolLayer = null;					// 成交量K线
	private LineLayer mVolMa5Layer = null;							// 5均线
	private LineLayer mVolMa10Layer = null;							// 10均线
	private LineLayer mVolMa20Layer = null;							// 20均线
	private LineLayer mVolMa30Layer = null;							// 30均线

	private StackLayer mMACDStackLayer = null;						// MACD技术指标
	private LineLayer mMACD_DEALayer = null;						// DEA
	private LineLayer mMACD_DIFLayer = null;						// DIF
	private ColumnarLayer mMACD_MACDLayer = null;					// MACD

	private StackLayer mKDJStackLayer = null;						// KDJ技术指标
	private LineLayer mKDJ_KLayer = null;							// K线
	private LineLayer mKDJ_DLayer = null;							// D线
	private LineLayer mKDJ_JLayer = null;							// J线

	private StackLayer mRSIStackLayer = null;						// RSI技术指标
	private LineLayer mRSI_1Layer = null;							// 1条RSI线
	private LineLayer mRSI_2Layer = null;							// 2条RSI线
	private LineLayer mRSI_3Layer = null;							// 3条RSI线

	private StackLayer mBIASStackLayer = null;						// BIAS技术指标
	private LineLayer mBIAS_1Layer = null;							// 1条BIAS线
	private LineLayer mBIAS_2Layer = null;							// 2条BIAS线
	private LineLayer mBIAS_3Layer = null;							// 3条BIAS线

	private StackLayer mCCIStackLayer = null;						// CCI技术指标
	private LineLayer mCCILayer = null;								// CCI线

	private StackLayer mWRStackLayer = null;						// WR技术指标
	private LineLayer mWR_1Layer = null;							// 1条WR线
	private LineLayer mWR_2Layer = null;							// 2条WR线

	private LineLayer mBOLL_MIDLayer = null;						// 中值线
	private LineLayer mBOLL_UPPERLayer = null;						// 上限线
	private LineLayer mBOLL_LOWERLayer = null;						// 下限线

	private StackLayer mDMAStackLayer = null;						// DMA技术指标
	private LineLayer mDMA_DDDLayer = null;							// DDD线
	private LineLayer mDMA_AMALayer = null;							// AMA线

	private ColumnarLayer mDDXLayer = null;							// DDX大单净量
	private ColumnarLayer mDDYLayer = null;							// DDY大单净量
	private LineLayer mDDZLayer = null;								// DDZ大单净量
	/**
	 * One line width per DDZ value, kept parallel to mDDZLayer's values. The DDZ drawing listener
	 * reads the width at the same position it draws, so both lists are filled and cleared together
	 * in the DDZ response branch.
	 */
	private List<Integer> mLstLineWidths = new ArrayList<Integer>(); // DDZ的线宽数据
	private KLineSUPLLayer mSUPLLayer = null;						// 资金流向

	private SwitchLayer mTechSwitchLayer = null;					// 技术指标切换层
	private KLineBSTextLayer mBSTextLayer = null;					// BS点提示文字层

	/**
	 * Swapped between the short and full lists by receiveData. Its length bounds the tap-to-cycle
	 * in the lower pane and the reset check in onPageResume.
	 */
	private String[] mCurrTechNames = NAMES_TECH_SHORT;				// 当前技术指标名称

	private PopupWindow mPopWinExRights = null;						// 复权菜单

	private List<Map<String, Object>> mLstExRights = new ArrayList<Map<String, Object>>();		// 复权数据
	private int mCurrExRight = EXRIGHT_NONE;						// 当前复权类型

	private int mItemNormalColor = 0;								// 指标菜单中未选中项的颜色
	private int mItemSelectedColor = 0;								// 指标菜单中选中项的颜色

	/**
	 * Working copy of the bars after ex-right adjustment, rebuilt on every updateKLine and fed to
	 * all price and indicator layers. Each entry is a copy, so adjusting it leaves the bars in the
	 * goods cache untouched.
	 */
	private List<KLineData> mLstKLineDatas = new ArrayList<KLineData>();	// K线数据

	/**
	 * Three parallel arrays from the last ex-right response: entry j holds the boundary date,
	 * multiplier and addend used for interval j. updateKLine sets all three back to null whenever
	 * doExright declines to use them.
	 */
	private int[] mExRightTime = null;
	private int[] mExRightMultiply = null;
	private int[] mExRightAdd = null;

	/**
	 * Pixels added to or removed from the column width per zoom-button step; initPage replaces the
	 * default with 4dp converted to pixels.
	 */
	private int mColumnOffset = 3;									// 每次缩放的尺寸

	/**
	 * Indicator id, that is, the index into mCurrTechNames of the indicator shown in the lower
	 * pane.
	 */
	private int mCurrTechIndex = 0;									// 当前的技术指标索引

	/**
	 * Loaded from the settings by updateAvgLines. Up to six periods fill MA layers 1 to 6, and
	 * mPriceMAColors must hold at least as many entries as there are periods.
	 */
	private int[] mPriceMAPeriods = null;							// 收盘价均线的设置参数
	private int[] mPriceMAColors = null;							// 收盘价均线的设置颜色

	/**
	 * One text atom per MA period, in the same order as mPriceMAPeriods; updatePriceText rewrites
	 * their text as the check position moves.
	 */
	private TextAtom[] mPriceMATexts = null;						// 收盘价均线的文本信息

	/**
	 * Index of the first visible bar. It is shared by the price stack and the indicator switch
	 * layer so both panes scroll together, and every zoom, navigation and data refresh either
	 * recomputes or reapplies it.
	 */
	private int mStartPos = 0;										// 当前的起始位置

	/**
	 * Together with mIsFirstCache this drives the start-position choice at the end of updateKLine;
	 * receiveData sets it again when the goods code changes, and setFirst resets both flags.
	 */
	private boolean mIsFirst = true;								// 是否是第一次加载，如果是第一次，使用默认显示条数策略；否则使用原始起始位置
	private boolean mIsFirstCache = true;							// 是否是第一次从缓存加载


	/**
	 * Looks up every layer by its XML tag in the two chart views and attaches the zoom,
	 * navigation, touch, drawing and formatting listeners. All fields start null, so nothing else
	 * may run before this. It ends by showing switch slot 0 (volume), which matches the initial
	 * mCurrTechIndex of 0.
	 */
	@Override
	protected void initPage() {
		mColumnOffset = MetricsUtils.dip2px(getContext(), 4f);
		mItemNormalColor = getContext().getResources().getColor(R.color.txt_normal);
		mItemSelectedColor = getContext().getResources().getColor(R.color.txt_column);
		
		mCvKline = (ChartView) findViewById(R.id.kline_cv_kline);
		// A pinch on the main chart drives both panes. While the pinch lasts, doZoom applies the
		// rate. When it ends, both stacks go back to rate 1 and take the K-line layer's column
		// width, so the lower pane's columns line up with the candles.
		mCvKline.setOnZoomActionListener(new OnZoomActionListener() {
			@Override
			public void onZooming(float rate) {
				doZoom(rate);
			}

			@Override
			public void onStartZoom() {
				mCvTechIndex.postInvalidate();
			}

			@Override
			public void onFinishZoom(float rate) {
				float w = mKlineLayer.getColumnWidth();
				
				mTechSwitchLayer.setRate(1f);
				mTechSwitchLayer.setColumnWidth(w);
				
				mPriceStackLayer.setRate(1f);
				mPriceStackLayer.setColumnWidth(w);
				
				mCvTechIndex.postInvalidate();
			}
		});

		mKlineLayer = (KLineLayer) mCvKline.getLayerByTag("kline");

		mKlineLayer.setOnActionListener(this);
		mKlineLayer.setOnDrawingListener(this);
		mKlineLayer.showEmptyString(true);
		mKlineLayer.setEmptyTextSize(MetricsUtils.dip2px(getContext(), 16f));
		// The zoom buttons change the column width in fixed steps. onZoomOut widens every column
		// by mColumnOffset, capped at the maximum width, so fewer bars fit; at maximum width the
		// handler does nothing.
		mKlineLayer.setOnZoomKLineListener(new OnZoomKLineListener() {
			@Override
			public void onZoomOut() {
				int lastMaxCount = mKlineLayer.getMaxCount();
				if (mKlineLayer.getColumnWidth() < mKlineLayer.getMaxColumnWidth()) {
					float newWidth = mKlineLayer.getColumnWidth() + mColumnOffset;
					if (newWidth > mKlineLayer.getMaxColumnWidth())
						newWidth = mKlineLayer.getMaxColumnWidth();
					
					mTechSwitchLayer.setRate(1f);
					mTechSwitchLayer.setColumnWidth(newWidth);

					mPriceStackLayer.setRate(1f);
					mPriceStackLayer.setColumnWidth(newWidth);

					// Both views must recompute their layout from the new width before getMaxCount
					// below returns the new number of visible bars.
					mCvKline.forceAdjustLayers();
					mCvTechIndex.forceAdjustLayers();

					int maxCount = mKlineLayer.getMaxCount();
					int valueCount = mKlineLayer.getValueCount();
					// The right edge stays anchored. For example, with 200 values, a window of 60
					// shrinking to 50 and a start of 140, the start moves to 150, and the clamp
					// keeps 200 - 150 = 50 bars. If every value fits, the window starts at 0.
					if (maxCount > valueCount) {
						mStartPos = 0;
					} else {
						mStartPos += (lastMaxCount - maxCount);
						if ((valueCount - mStartPos) < maxCount)
							mStartPos = valueCount - maxCount;
					}
					
					mPriceStackLayer.setStartPos(mStartPos);
					mTechSwitchLayer.setStartPos(mStartPos);

					// After the start position changes, both stacks recompute min and max over the
					// newly visible window and push them to their axes; every gesture handler ends
					// with this same sequence.
					mTechSwitchLayer.calMinAndMaxValue();
					mYaxisTechLayer.setMaxValue(mTechSwitchLayer.getMaxValue());
					mYaxisTechLayer.setMinValue(mTechSwitchLayer.getMinValue());
					mYaxisTechLayer.setColor(mTextColor);
					
					mPriceStackLayer.calMinAndMaxValue();
					mYaxisLayer.setMaxValue(mPriceStackLayer.getMaxValue());
					mYaxisLayer.setMinValue(mPriceStackLayer.getMinValue());
					mYaxisLayer.setColor(mTextColor);

					mCvKline.postInvalidate();
					mCvTechIndex.postInvalidate();
				}
			}

			// onZoomIn narrows every column by mColumnOffset, floored at the minimum width, so
			// more bars fit; at minimum width the handler does nothing.
			@Override
			public void onZoomIn() {
				int lastMaxCount = mKlineLayer.getMaxCount();
				if (mKlineLayer.getColumnWidth() > mKlineLayer.getMinColumnWidth()) {
					float newWidth = mKlineLayer.getColumnWidth() - mColumnOffset;
					if (newWidth < mKlineLayer.getMinColumnWidth())
						newWidth = mKlineLayer.getMinColumnWidth();
					
					mTechSwitchLayer.setRate(1f);
					mTechSwitchLayer.setColumnWidth(newWidth);

					mPriceStackLayer.setRate(1f);
					mPriceStackLayer.setColumnWidth(newWidth);

					mCvKline.forceAdjustLayers();
					mCvTechIndex.forceAdjustLayers();

					int maxCount = mKlineLayer.getMaxCount();
					int valueCount = mKlineLayer.getValueCount();
					if (maxCount > valueCount) {
						mStartPos = 0;
					} else {
						// The window grows to the left while keeping its right edge. For example,
						// a start of 150 with the window growing from 50 to 60 moves to 140, and
						// it is clamped at 0 when there are not enough earlier bars.
						mStartPos -= (maxCount - lastMaxCount);
						if (mStartPos < 0)
							mStartPos = 0;
					}
					
					mPriceStackLayer.setStartPos(mStartPos);
					mTechSwitchLayer.setStartPos(mStartPos);

					mTechSwitchLayer.calMinAndMaxValue();
					mYaxisTechLayer.setMaxValue(mTechSwitchLayer.getMaxValue());
					mYaxisTechLayer.setMinValue(mTechSwitchLayer.getMinValue());
					mYaxisTechLayer.setColor(mTextColor);

					mPriceStackLayer.calMinAndMaxValue();
					mYaxisLayer.setMaxValue(mPriceStackLayer.getMaxValue());
					mYaxisLayer.setMinValue(mPriceStackLayer.getMinValue());
					mYaxisLayer.setColor(mTextColor);

					mCvKline.postInvalidate();
					mCvTechIndex.postInvalidate();
				}
			}
		});
		// Arrow navigation moves the window by one bar and puts the crosshair on the visible edge
		// in the direction of travel, so the value texts show that bar.
		mKlineLayer.setOnNaviKLineListener(new OnNaviKLineListener() {
			@Override
			public void onNaviRight() {
				// Starts from the K-line layer's own start position rather than mStartPos, so any
				// scrolling the layer did itself is picked up.
				mStartPos = mKlineLayer.getStartPos();
				mStartPos += 1;
				if (mKlineLayer.getValueCount() >= mKlineLayer.getMaxCount()) {
					// Clamps so the window cannot run past the newest bar. For example, with 100
					// values and 60 visible, a start of 40 stepping to 41 is pulled back to 40.
					// With fewer values than fit, the start is 0.
					if (mStartPos >= (mKlineLayer.getValueCount() - mKlineLayer.getMaxCount())) {
						mStartPos = mKlineLayer.getValueCount() - mKlineLayer.getMaxCount();
					}
				} else {
					mStartPos = 0;
				}

				mPriceStackLayer.setStartPos(mStartPos);
				mTechSwitchLayer.setStartPos(mStartPos);

				// checkPos is relative to the window: the last visible column, or the last value
				// when the data is shorter than the window. updateCheck needs the absolute bar
				// index, hence mStartPos + checkPos.
				int checkPos = mKlineLayer.getMaxCount() - 1;
				if (checkPos >= mKlineLayer.getValueCount()) {
					checkPos = mKlineLayer.getValueCount() - 1;
				}
				mTechSwitchLayer.setCheckPos(checkPos);
				mPriceStackLayer.setCheckPos(checkPos);
				updateCheck(mStartPos + checkPos);

				mTechSwitchLayer.calMinAndMaxValue();
				mYaxisTechLayer.setMaxValue(mTechSwitchLayer.getMaxValue());
				mYaxisTechLayer.setMinValue(mTechSwitchLayer.getMinValue());
				mYaxisTechLayer.setColor(mTextColor);

				mPriceStackLayer.calMinAndMaxValue();
				mYaxisLayer.setMaxValue(mPriceStackLayer.getMaxValue());
				mYaxisLayer.setMinValue(mPriceStackLayer.getMinValue());
				mYaxisLayer.setColor(mTextColor);

				mCvKline.postInvalidate();
				mCvTechIndex.postInvalidate();
			}

			@Override
			public void onNaviLeft() {
				mStartPos = mKlineLayer.getStartPos();
				mStartPos -= 1;
				if (mStartPos < 0) {
					mStartPos = 0;
				}
				mPriceStackLayer.setStartPos(mStartPos);
				mTechSwitchLayer.setStartPos(mStartPos);

				// Moving left puts the crosshair on the leftmost visible column.
				int checkPos = 0;
				mTechSwitchLayer.setCheckPos(checkPos);
				mPriceStackLayer.setCheckPos(checkPos);
				updateCheck(mStartPos + checkPos);

				// calMinAndMaxValue returns min at [0] and max at [1]; the same range is read
				// again through the getters just below.
				float[] minAndMax = mTechSwitchLayer.calMinAndMaxValue();
				mYaxisTechLayer.setMinValue(minAndMax[0]);
				mYaxisTechLayer.setMaxValue(minAndMax[1]);

				mTechSwitchLayer.calMinAndMaxValue();
				mYaxisTechLayer.setMaxValue(mTechSwitchLayer.getMaxValue());
				mYaxisTechLayer.setMinValue(mTechSwitchLayer.getMinValue());
				mYaxisTechLayer.setColor(mTextColor);

				mPriceStackLayer.calMinAndMaxValue();
				mYaxisLayer.setMaxValue(mPriceStackLayer.getMaxValue());
				mYaxisLayer.setMinValue(mPriceStackLayer.getMinValue());
				mYaxisLayer.setColor(mTextColor);

				mCvKline.postInvalidate();
				mCvTechIndex.postInvalidate();
			}
		});
		mKlineLayer.setGridLineColor(getContext().getResources().getColor(R.color.grid_linecolor));
		mKlineLayer.setGridLineWidth(MetricsUtils.dip2px(getContext(), 0.3f));
		
		mKlineLayer.showHGrid(3);

		mYaxisLayer = (YAxisLayer) mCvKline.getLayerByTag("yaxis");
		// Price axis labels use the goods' price formatting and rise/fall color. Before mCurrGoods
		// is known, the raw float is printed with the paint unchanged.
		mYaxisLayer.setOnFormatDataListener(new OnFormatDataListener() {
			@Override
			public String onFormatData(Paint paint, float val) {
				String price;
				if (mCurrGoods != null) {
					paint.setColor(mCurrGoods.getPriceColor(val));
					price = mCurrGoods.getPrice(val);
				} else {
					price = String.valueOf(val);
				}
				return price;
			}
		});

		mPriceMa1Layer = (LineLayer) mCvKline.getLayerByTag("priceMa1Layer");
		mPriceMa2Layer = (LineLayer) mCvKline.getLayerByTag("priceMa2Layer");
		mPriceMa3Layer = (LineLayer) mCvKline.getLayerByTag("priceMa3Layer");
		mPriceMa4Layer = (LineLayer) mCvKline.getLayerByTag("priceMa4Layer");
		mPriceMa5Layer = (LineLayer) mCvKline.getLayerByTag("priceMa5Layer");
		mPriceMa6Layer = (LineLayer) mCvKline.getLayerByTag("priceMa6Layer");
		mPriceStackLayer = (StackLayer) mCvKline.getLayerByTag("priceStackLayer");
		mPriceTextLayer = (BtnTextLayer) mCvKline.getLayerByTag("priceTextLayer");
		mPriceTextLayer.setBtnText("除权");
		// The button on the price text layer opens the ex-right choice list; initData starts it
		// hidden.
		mPriceTextLayer.setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick() {
				showRightList();
			}
		});

		mBOLL_MIDLayer = (LineLayer) mCvKline.getLayerByTag("boll_mid_Layer");
		mBOLL_UPPERLayer = (LineLayer) mCvKline.getLayerByTag("boll_upper_Layer");
		mBOLL_LOWERLayer = (LineLayer) mCvKline.getLayerByTag("boll_lower_Layer");
		// The BOLL bands share the main chart with the moving averages and stay hidden until
		// changeTech selects id 7.
		mBOLL_MIDLayer.show(false);
		mBOLL_UPPERLayer.show(false);
		mBOLL_LOWERLayer.show(false);

		mCvTechIndex = (ChartView) findViewById(R.id.kline_cv_techindex);
		mTechSwitchLayer = (SwitchLayer) mCvTechIndex.getLayerByTag("techSwitchLayer");
		mTechSwitchLayer.setOnActionListener(this);
		// A tap on the lower pane cycles to the next indicator in the current list and wraps
		// around. For example, with the 14-entry full list, id 13 goes to 0; with the 9-entry
		// short list, id 8 goes to 0.
		mTechSwitchLayer.setOnSingleTapListener(new OnSingleTapListener() {
			@Override
			public void onSingleTap(MotionEvent e) {
				mCurrTechIndex++;
				if (mCurrTechIndex >= mCurrTechNames.length) {
					mCurrTechIndex = 0;
				}
				changeTech(mCurrTechIndex);
			}
		});

		mKlineVolLayer = (ColumnarLayer) mCvTechIndex.getLayerByTag("klineVol");
		// Volume columns use this page's onDrawing, which looks up pos in the K-line layer, so
		// each volume bar takes the color of the candle at the same index. updateKLine adds
		// candles and volumes in one loop so the two layers keep equal counts.
		mKlineVolLayer.setOnDrawingListener(this);
		mYaxisTechLayer = (YAxisLayer) mCvTechIndex.getLayerByTag("yaxisTech");
		mYaxisTechLayer.setOnFormatDataListener(new OnFormatDataListener() {
			@Override
			public String onFormatData(Paint paint, float val) {
				return getTechVal(val);
			}
		});

		mVolMa5Layer = (LineLayer) mCvTechIndex.getLayerByTag("volMa5Layer");
		mVolMa10Layer = (LineLayer) mCvTechIndex.getLayerByTag("volMa10Layer");
		mVolMa20Layer = (LineLayer) mCvTechIndex.getLayerByTag("volMa20Layer");
		mVolMa30Layer = (LineLayer) mCvTechIndex.getLayerByTag("volMa30Layer");

		mVolStackLayer = (StackLayer) mCvTechIndex.getLayerByTag("volStackLayer");

		// The indicator text layer is taken from the main chart view, although its texts describe
		// the lower pane's indicator; changeTechText loads its atoms from XML per indicator.
		mTechTextLayer = (BtnTextLayer) mCvKline.getLayerByTag("techTextLayer");
		mTechTextLayer.setBtnText("设置");
		mTechTextLayer.setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick() {
				showTechList();
			}
		});

		mMACDStackLayer = (StackLayer) mCvTechIndex.getLayerByTag("macdStackLayer");
		mMACD_DEALayer = (LineLayer) mCvTechIndex.getLayerByTag("macd_dea_Layer");
		mMACD_DIFLayer = (LineLayer) mCvTechIndex.getLayerByTag("macd_dif_Layer");
		mMACD_MACDLayer = (ColumnarLayer) mCvTechIndex.getLayerByTag("macd_macd_Layer");
		// MACD bars are colored with the rise/fall colors by comparing each atom's close with its
		// open.
		mMACD_MACDLayer.setOnDrawingListener(new OnDrawingListener() {
			@Override
			public void onDrawing(Paint paint, int pos) {
				ColumnarAtom atom = mMACD_MACDLayer.getValue(pos);
				if (atom.mClose < atom.mOpen) {
					paint.setColor(mKLineFallColor);
				} else {
					paint.setColor(mKLineRiseColor);
				}
			}
		});

		mKDJStackLayer = (StackLayer) mCvTechIndex.getLayerByTag("kdjStackLayer");
		mKDJ_KLayer = (LineLayer) mCvTechIndex.getLayerByTag("kdj_k_Layer");
		mKDJ_DLayer = (LineLayer) mCvTechIndex.getLayerByTag("kdj_d_Layer");
		mKDJ_JLayer = (LineLayer) mCvTechIndex.getLayerByTag("kdj_j_Layer");

		mRSIStackLayer = (StackLayer) mCvTechIndex.getLayerByTag("rsiStackLayer");
		mRSI_1Layer = (LineLayer) mCvTechIndex.getLayerByTag("rsi_1_Layer");
		mRSI_2Layer = (LineLayer) mCvTechIndex.getLayerByTag("rsi_2_Layer");
		mRSI_3Layer = (LineLayer) mCvTechIndex.getLayerByTag("rsi_3_Layer");

		mBIASStackLayer = (StackLayer) mCvTechIndex.getLayerByTag("biasStackLayer");
		mBIAS_1Layer = (LineLayer) mCvTechIndex.getLayerByTag("bias_1_Layer");
		mBIAS_2Layer = (LineLayer) mCvTechIndex.getLayerByTag("bias_2_Layer");
		mBIAS_3Layer = (LineLayer) mCvTechIndex.getLayerByTag("bias_3_Layer");

		mCCIStackLayer = (StackLayer) mCvTechIndex.getLayerByTag("cciStackLayer");
		mCCILayer = (LineLayer) mCvTechIndex.getLayerByTag("cci_Layer");

		mWRStackLayer = (StackLayer) mCvTechIndex.getLayerByTag("wrStackLayer");
		mWR_1Layer = (LineLayer) mCvTechIndex.getLayerByTag("wr_1_Layer");
		mWR_2Layer = (LineLayer) mCvTechIndex.getLayerByTag("wr_2_Layer");

		mDMAStackLayer = (StackLayer) mCvTechIndex.getLayerByTag("dmaStackLayer");
		mDMA_DDDLayer = (LineLayer) mCvTechIndex.getLayerByTag("dma_ddd_Layer");
		mDMA_AMALayer = (LineLayer) mCvTechIndex.getLayerByTag("dma_ama_Layer");

		mDDXLayer = (ColumnarLayer) mCvTechIndex.getLayerByTag("ddx_Layer");
		mDDXLayer.showEmptyString(true);
		mDDXLayer.setEmptyTextSize(MetricsUtils.dip2px(getContext(), 16));
		mDDXLayer.setOnDrawingListener(new OnDrawingListener() {
			@Override
			public void onDrawing(Paint paint, int pos) {
				ColumnarAtom atom = mDDXLayer.getValue(pos);
				if (atom.mClose < atom.mOpen) {
					paint.setColor(mKLineFallColor);
				} else {
					paint.setColor(mKLineRiseColor);
				}
			}
		});

		mDDYLayer = (ColumnarLayer) mCvTechIndex.getLayerByTag("ddy_Layer");
		mDDYLayer.showEmptyString(true);
		mDDYLayer.setEmptyTextSize(MetricsUtils.dip2px(getContext(), 16));
		mDDYLayer.setOnDrawingListener(new OnDrawingListener() {
			@Override
			public void onDrawing(Paint paint, int pos) {
				ColumnarAtom atom = mDDYLayer.getValue(pos);
				if (atom.mClose < atom.mOpen) {
					paint.setColor(mKLineFallColor);
				} else {
					paint.setColor(mKLineRiseColor);
				}
			}
		});

		mDDZLayer = (LineLayer) mCvTechIndex.getLayerByTag("ddz_Layer");
		mDDZLayer.showEmptyString(true);
		mDDZLayer.setEmptyTextSize(MetricsUtils.dip2px(getContext(), 16));
		// Each DDZ segment takes its stroke width from mLstLineWidths at the same position and its
		// color from the value's sign: negative values use the fall color, and zero or positive
		// values use the rise color.
		mDDZLayer.setOnDrawingListener(new OnDrawingListener() {
			@Override
			public void onDrawing(Paint paint, int pos) {
				int w = mLstLineWidths.get(pos);
				paint.setStrokeWidth(w);

				if (mDDZLayer.getValue(pos) < 0) {
					paint.setColor(mKLineFallColor);
				} else {
					paint.setColor(mKLineRiseColor);
				}
			}
		});

		// The DDX, DDY, DDZ and fund-flow layers show an empty-state string, which is visible
		// while changeTech has cleared them and the level-2 reply has not arrived.
		mSUPLLayer = (KLineSUPLLayer) mCvTechIndex.getLayerByTag("supl_Layer");
		mSUPLLayer.showEmptyString(true);
		mSUPLLayer.setEmptyTextSize(MetricsUtils.dip2px(getContext(), 16));

		mBSTextLayer = (KLineBSTextLayer) mCvTechIndex.getLayerByTag("bs_Layer");

		mTechSwitchLayer.showLayer(0);
	}

	@Override
	protected void initData() {
		mPriceTextLayer.showBtn(false);
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		
		mIsFirstCache = true;
		updateAvgLines();

		if (mCurrTechIndex > (mCurrTechNames.length - 1)) {
			changeTech(0);
		}
	}

	@Override
	protected void onKLineRefresh() {
		requestData();
	}

	/**
	 * Applies an in-progress pinch rate to both panes and then pins the window to the newest bars.
	 * For example, with 300 values and 80 visible, the start becomes 220; with fewer values than
	 * fit, it becomes 0.
	 */
	private void doZoom(float rate) {
		mTechSwitchLayer.setRate(rate);
		float[] minAndMax = mTechSwitchLayer.calMinAndMaxValue();
		mYaxisTechLayer.setMinValue(minAndMax[0]);
		mYaxisTechLayer.setMaxValue(minAndMax[1]);

		mPriceStackLayer.setRate(rate);

		mCvKline.forceAdjustLayers();
		mCvTechIndex.forceAdjustLayers();

		int maxCount = mKlineLayer.getMaxCount();
		int valueCount = mKlineLayer.getValueCount();
		if (maxCount > valueCount) {
			mStartPos = 0;
		} else {
			mStartPos = valueCount - maxCount;
		}
		
		mPriceStackLayer.setStartPos(mStartPos);
		mTechSwitchLayer.setStartPos(mStartPos);

		mTechSwitchLayer.calMinAndMaxValue();
		mYaxisTechLayer.setMaxValue(mTechSwitchLayer.getMaxValue());
		mYaxisTechLayer.setMinValue(mTechSwitchLayer.getMinValue());
		mYaxisTechLayer.setColor(mTextColor);

		mPriceStackLayer.calMinAndMaxValue();
		mYaxisLayer.setMaxValue(mPriceStackLayer.getMaxValue());
		mYaxisLayer.setMinValue(mPriceStackLayer.getMinValue());
		mYaxisLayer.setColor(mTextColor);

		mCvTechIndex.postInvalidate();
	}

	@Override
	public void requestData() {
		if (mCurrGoodsCode != null) {
			requestKline(mCurrPeriod, mCurrGoodsCode);
			if (mCurrPeriod == PERIOD_DAY) {
				requestExRight(mCurrGoodsCode, mCurrExRight);
				if (QuoteUtils.isLevel2Stock(mCurrGoods)) {
					requestLevel2(mCurrTechIndex, mCurrGoodsCode);
				}
			}
		}
	}

	/**
	 * Maps indicator ids 9 to 13 onto their level-2 requests (DDX, DDY, DDZ, fund flow, BS); any
	 * other id sends nothing. It reads mCurrGoodsCode, the same value every caller passes as
	 * goodsCode.
	 */
	private void requestLevel2(int index, String goodsCode) {
		if (index == 9) {
			requestDDX(mCurrGoodsCode);
		} else if (index == 10) {
			requestDDY(mCurrGoodsCode);
		} else if (index == 11) {
			requestDDZ(mCurrGoodsCode);
		} else if (index == 12) {
			requestSUPL(mCurrGoodsCode);
		} else if (index == 13) {
			requestBS(mCurrGoodsCode);
		}
	}

	/**
	 * 请求K线数据
	 * @param period
	 * @param goodsCode
	 */
	public void requestKline(int period, String goodsCode) {
		// The reply arrives in onDataResponse's KLinePackage branch, which also reads the period
		// and goods code back from this package.
		KLinePackage pkg = new KLinePackage(new QuoteFrameHead((short) 0x0));
		{
			pkg.setPeriod(period);
			pkg.setGoodsCode(goodsCode);
		}

		requestQuote(pkg, null);
	}

	/**
	 * 请求除权信息
	 * @param goodsCode
	 * @param exRight
	 */
	public void requestExRight(String goodsCode, int exRight) {
		// The branch reads mCurrExRight, which both callers pass as exRight. EXRIGHT_NEXT sends 1,
		// while the previous and none types both send 0. For EXRIGHT_NONE the chart is redrawn
		// immediately without waiting, and the later reply redraws again with unadjusted copies,
		// because doExright changes prices only for the other two types.
		if (mCurrExRight == EXRIGHT_NEXT) {
			KLineExRightPackage pkg = new KLineExRightPackage(new QuoteFrameHead((short) 0x0));
			{
				pkg.setGoodsCode(goodsCode);
				pkg.setExRight(1);
			}

			requestQuote(pkg, null);
		} else if (mCurrExRight == EXRIGHT_PREVIOUS) {
			KLineExRightPackage pkg = new KLineExRightPackage(new QuoteFrameHead((short) 0x0));
			{
				pkg.setGoodsCode(goodsCode);
				pkg.setExRight(0);
			}

			requestQuote(pkg, null);
		} else {
			KLineExRightPackage pkg = new KLineExRightPackage(new QuoteFrameHead((short) 0x0));
			{
				pkg.setGoodsCode(goodsCode);
				pkg.setExRight(0);
			}

			requestQuote(pkg, null);
			updateKLine(false);
		}
	}

	/**
	 * 请求DDX大单净量
	 * @param goodsCode
	 */
	public void requestDDX(String goodsCode) {
		// The DDX, DDY, DDZ, fund-flow and BS requests below carry only the goods code; each reply
		// replaces the whole series in its layer.
		KLineDDXPackage pkg = new KLineDDXPackage(new QuoteFrameHead((short) 0x0));
		{
			pkg.setGoodsCode(goodsCode);
		}

		requestQuote(pkg, null);
	}

	/**
	 * 请求DDY大单净量
	 * @param goodsCode
	 */
	public void requestDDY(String goodsCode) {
		KLineDDYPackage pkg = new KLineDDYPackage(new QuoteFrameHead((short) 0x0));
		{
			pkg.setGoodsCode(goodsCode);
		}

		requestQuote(pkg, null);
	}

	/**
	 * 请求DDZ大单净量
	 * @param goodsCode
	 */
	public void requestDDZ(String goodsCode) {
		KLineDDZPackage pkg = new KLineDDZPackage(new QuoteFrameHead((short) 0x0));
		{
			pkg.setGoodsCode(goodsCode);
		}

		requestQuote(pkg, null);
	}

	/**
	 * 请求资金流向数据
	 * @param goodsCode
	 */
	public void requestSUPL(String goodsCode) {
		KLineSUPLPackage pkg = new KLineSUPLPackage(new QuoteFrameHead((short) 0x0));
		{
			pkg.setGoodsCode(goodsCode);
		}

		requestQuote(pkg, null);
	}

	/**
	 * 请求BS点
	 * @param goodsCode
	 */
	public void requestBS(String goodsCode) {
		KLineBSPackage pkg = new KLineBSPackage(new QuoteFrameHead((short) 0x0));
		{
			pkg.setGoodsCode(goodsCode);
		}

		requestQuote(pkg, null);
	}

	@Override
	protected void receiveNewData(PageIntent intent) {
		if (intent == null || intent.getArguments() == null)
			return;
		
		Bundle bundle = intent.getArguments();
		receiveData(bundle);
		
		requestData();
	}
	
	@Override
	protected void receiveData(Bundle bundle) {
		if (bundle == null)
			return;

		// A new goods code sets mIsFirst again, so the next network load picks the layer's default
		// window instead of keeping the previous goods' scroll position.
		if(bundle.containsKey("key_goodscode")) {
			mCurrGoodsCode = bundle.getString("key_goodscode");		// 获取默认品种
			mCurrGoods = getGoodsManager().getGoods(mCurrGoodsCode);
			mIsFirst = true;
		}

		if(bundle.containsKey(EXTRA_KEY_KLINE_PERIOD)) {
			mCurrPeriod = bundle.getInt(EXTRA_KEY_KLINE_PERIOD);
		}

		// The full indicator list, including the level-2 series, applies only to a daily chart of
		// a level-2 stock; every other case uses the nine-entry short list.
		mCurrTechNames = NAMES_TECH_SHORT;
		
		if (mCurrPeriod == PERIOD_DAY) {
			if (QuoteUtils.isLevel2Stock(mCurrGoods)) {
				mCurrTechNames = NAMES_TECH_FULL;
			} else {
				mCurrTechNames = NAMES_TECH_SHORT;
			}
		} else {
			mCurrTechNames = NAMES_TECH_SHORT;
		}
	}

	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		if (pkg instanceof KLinePackage) {
			KLinePackage klinePkg = (KLinePackage) pkg;

			// Each record is a date, open, high, low, close, volume and amount, plus one more int
			// when the header tag is non-zero; the header is the tag byte followed by the record
			// count.
			byte[] data = klinePkg.getResponseData(2944);

			if (data == null)
				return;

			try {
				StructResponse response = new StructResponse(data);
				int tag = response.readByte();
				int num = response.readShort();

				Goods goods = getGoodsManager().getGoods(klinePkg.getGoodsCode());
				int period = klinePkg.getPeriod();
				List<KLineData> klineDatas = goods.getKLineDatas(period);

				// Daily bars are merged one by one through updateOrAddKLineData, so cached history
				// survives a reply that carries only recent bars.
				if (period != PERIOD_DAY) {
					klineDatas.clear();	// 非日K线清空数据，日K线逐条更新
				}
				for (int i = 0; i < num; i++) {
					// Example of the unpacking below: minute 5, hour 9 and day 3 give "03" + "09"
					// + "05" = "030905", which parses to 30905; if parsing fails, the packed value
					// is kept.
					int date = response.readInt();	// 分钟级别的K线的日期按位打包
					if (period == PERIOD_1MIN || period == PERIOD_5MINS
						|| period == PERIOD_15MINS || period == PERIOD_30MINS
						|| period == PERIOD_60MINS || period == PERIOD_4HOURS) {
						int min = (date & 0x3F) >> 0;	// 第0位加6位
						int hour = (date & 0x7C0) >> 6;	// 第6位加5位
						int day = (date & 0xF800) >> 11;// 第11位加5位

						String strMin;
						String strHour;
						String strDay;
						if (min < 10) {
							strMin = "0" + min;
						} else {
							strMin = String.valueOf(min);
						}
						if (hour < 10) {
							strHour = "0" + hour;
						} else {
							strHour = String.valueOf(hour);
						}
						if (day < 10) {
							strDay = "0" + day;
						} else {
							strDay = String.valueOf(day);
						}
						String strResult = strDay + strHour + strMin;
						try {
							date = Integer.parseInt(strResult);
						} catch (Exception e) {
						}
					}

					// The read order is open, high, low, close, but KLineData's constructor takes
					// open, high, close, low, so the close and low arguments appear swapped
					// relative to the reads.
					int open = response.readInt();
					int high = response.readInt();
					int low = response.readInt();
					int close = response.readInt();

					long vol = TechUtils.parseLong(response.readInt());
					long amt = TechUtils.parseLong(response.readInt());

					if (period != PERIOD_DAY) {
						KLineData klineData = new KLineData(open, high, close, low, date, vol, amt);
						klineDatas.add(klineData);
					} else {
						goods.updateOrAddKLineData(period, open, high, close, low, date, vol, amt);
					}

					if (tag != 0) {
						response.readInt();	// 存在标识时附带此数据，未使用
					}
				}

				response.close();
			} catch (Exception e) {
			}

			updateKLine(true);	// 更新K线视图
		} else if (pkg instanceof KLineDDXPackage) {
			KLineDDXPackage ddxPkg = (KLineDDXPackage) pkg;

			// Each DDX record is an int that is skipped and a signed short; the layer is cleared
			// first, so the reply replaces the whole series. The DDY branch below has the same
			// layout.
			byte[] data = ddxPkg.getResponseData(2918);

			if (data == null)
				return;

			StructResponse response = new StructResponse(data);
			int num = response.readShort();

			mDDXLayer.clear();
			for (int i = 0; i < num; i++) {
				response.readInt();	// skip
				int ddx = response.readShortWithSign();	// 大单净量

				mDDXLayer.addValue(new ColumnarAtom(ddx));
			}

			updateTech();
		} else if (pkg instanceof KLineDDYPackage) {
			KLineDDYPackage ddyPkg = (KLineDDYPackage) pkg;

			byte[] data = ddyPkg.getResponseData(2919);

			if (data == null)
				return;

			StructResponse response = new StructResponse(data);
			int num = response.readShort();

			mDDYLayer.clear();
			for (int i = 0; i < num; i++) {
				response.readInt();	// skip
				int ddy = response.readShortWithSign();	// 大单净量增量

				mDDYLayer.addValue(new ColumnarAtom(ddy));
			}

			updateTech();
		} else if (pkg instanceof KLineDDZPackage) {
			KLineDDZPackage ddzPkg = (KLineDDZPackage) pkg;

			byte[] data = ddzPkg.getResponseData(2920);

			if (data == null)
				return;

			StructResponse response = new StructResponse(data);
			int num = response.readShort();

			mDDZLayer.clear();
			mLstLineWidths.clear();
			// Each DDZ record is a skipped int, a 24-bit value and a one-byte line width; width
			// and value are appended in step so the drawing listener finds the matching width for
			// every position.
			for (int i = 0; i < num; i++) {
				response.readInt();	// skip
				int ddz = response.readInt24();	// 大单净量
				int w = response.readByte();

				mLstLineWidths.add(w);
				mDDZLayer.addValue(ddz);
			}

			updateTech();
		} else if (pkg instanceof KLineSUPLPackage) {
			KLineSUPLPackage suplPkg = (KLineSUPLPackage) pkg;

			byte[] data = suplPkg.getResponseData(2928);

			if (data == null)
				return;

			StructResponse response = new StructResponse(data);
			int num = response.readShort();

			mSUPLLayer.clear();
			for (int i = 0; i < num; i++) {
				response.readInt();	// skip
				// Each value is shifted up by 5000 before it is stored, so the axis labels, the
				// value text and the drawing all see the shifted value.
				int val = response.readShortWithSign();
				val += 5000;

				mSUPLLayer.addValue(val);
			}

			updateTech();
		} else if (pkg instanceof KLineExRightPackage) {
			KLineExRightPackage exRightPkg = (KLineExRightPackage) pkg;

			byte[] data = exRightPkg.getResponseData(2958);
			if (data == null)
				return;

			StructResponse response = new StructResponse(data);

			// The table is a count followed, per entry, by a boundary date, a signed multiplier
			// and a signed addend. The three arrays are built locally and assigned together, so
			// their lengths always match.
			int len = response.readShort();
			int[] time = new int[len];
			int[] multiply = new int[len];
			int[] add = new int[len];

			for (int i = 0; i < len; i++) {
				time[i] = response.readInt();
				multiply[i] = response.readIntWithSign();
				add[i] = response.readIntWithSign();
			}

			mExRightTime = time;
			mExRightMultiply = multiply;
			mExRightAdd = add;

			// Redraws with fromNetwork false, so the start-position state in updateKLine is not
			// advanced by this reply.
			updateKLine(false);
		} else if (pkg instanceof KLineBSPackage) {
			KLineBSPackage bsPkg = (KLineBSPackage) pkg;

			byte[] data = bsPkg.getResponseData(2933);
			if (data == null)
				return;

			StructResponse response = new StructResponse(data);

			int count = response.readShort();
			int[][] tag = new int[count][3];
			int[][] bs = new int[count][5];
			// Each BS record is a flag byte whose bits 0, 1 and 2 become 1/0 in tag columns 0 to
			// 2, followed by four ints and a signed short into bs. The tags go both to the K-line
			// layer's markers and to the BS text layer.
			for (int i = 0; i < count; i++) {
				int t = response.readByte();
				tag[i][0] = (t & 0x01) != 0 ? 1 : 0;
				tag[i][1] = (t & 0x02) != 0 ? 1 : 0;
				tag[i][2] = (t & 0x04) != 0 ? 1 : 0;

				bs[i][0] = response.readInt();
				bs[i][1] = response.readInt();
				bs[i][2] = response.readInt();
				bs[i][3] = response.readInt();
				bs[i][4] = response.readShortWithSign();
			}

			mKlineLayer.setBSTag(tag);
			if (mBSTextLayer != null) {
				mBSTextLayer.setBSData(bs, tag, mCurrGoodsCode);
			}
			
			updateTech();
		}
	}

	/**
	 * Rebuilds mLstKLineDatas from the goods cache and adjusts prices by the ex-right table. It
	 * returns false without touching the list when there is no table, the table is empty or the
	 * period is not daily, which tells updateKLine to fall back to plain copies. Otherwise every
	 * bar is copied, and only the copy's open, high, low and close are changed.
	 */
	private boolean doExright(int exRights, int[] exRightsTime, int[] exRightsMulti, int[] exRightsAdd) {
		if (exRightsTime == null || exRightsTime.length == 0 || mCurrPeriod != PERIOD_DAY) {
			return false;
		}

		List<KLineData> mLstRawDatas = getGoodsManager().getGoods(mCurrGoodsCode).getKLineDatas(mCurrPeriod);

		mLstKLineDatas.clear();

		int t;
		for (int i = 0, size = mLstRawDatas.size(); i < size; i++) {
			KLineData rawData = mLstRawDatas.get(i);
			t = rawData.mDate;

			KLineData newData = rawData.copy();
			// With previous adjustment, interval j covers dates before exRightsTime[j] and on or
			// after exRightsTime[j-1]. A bar dated exactly on a boundary joins the later interval.
			if (exRights == EXRIGHT_PREVIOUS) {
				for (int j = 0; j < exRightsTime.length; j++) {
					if (j == 0 && t < exRightsTime[j]) {
						// The prices are scaled fixed-point values. For example, an open of 1234
						// with a multiplier of 5000 and an addend of 10 gives (6,170,000 + 1,000)
						// / 10000 = 617, with integer division truncating the .1. Bars dated on or
						// after the last boundary match no interval and stay unadjusted.
						newData.mOpen = (rawData.mOpen * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
						newData.mHigh = (rawData.mHigh * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
						newData.mLow = (rawData.mLow * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
						newData.mClose = (rawData.mClose * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
					} else if (j > 0 && (t >= exRightsTime[j - 1] && t < exRightsTime[j])) {
						newData.mOpen = (rawData.mOpen * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
						newData.mHigh = (rawData.mHigh * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
						newData.mLow = (rawData.mLow * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
						newData.mClose = (rawData.mClose * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
					}
				}
			} else if (exRights == EXRIGHT_NEXT) {
				// With next adjustment, interval j covers dates from exRightsTime[j] up to but not
				// including exRightsTime[j+1], and the last interval is open-ended. Bars dated
				// before the first boundary stay unadjusted.
				for (int j = 0; j < exRightsTime.length; j++) {
					if (j == exRightsTime.length - 1 && t >= exRightsTime[j]) {
						newData.mOpen = (rawData.mOpen * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
						newData.mHigh = (rawData.mHigh * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
						newData.mLow = (rawData.mLow * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
						newData.mClose = (rawData.mClose * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
					} else if (j < exRightsTime.length - 1 && (t >= exRightsTime[j] && t < exRightsTime[j + 1])) {
						newData.mOpen = (rawData.mOpen * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
						newData.mHigh = (rawData.mHigh * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
						newData.mLow = (rawData.mLow * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
						newData.mClose = (rawData.mClose * exRightsMulti[j] + exRightsAdd[j] * 100) / 10000;
					}
				}
			}

			// Every bar is appended, adjusted or not, so the working list always has as many
			// entries as the raw list.
			mLstKLineDatas.add(newData);
		}

		return true;
	}

	/**
	 * 更新K线位置的品种信息（主图）
	 * @param pos
	 */
	private void updatePriceText(int pos) {
		// For pos >= 0, each MA text shows "period:price" at that bar; a text whose layer has no
		// value at pos keeps its old text. A negative pos, used when there are no bars, sets every
		// text to "period:--". mCurrGoods must be set whenever a value is formatted.
		if (mPriceMATexts != null) {
			if (pos >= 0) {
				for (int i = 0; i < mPriceMATexts.length; i++) {
					TextAtom ta = mPriceMATexts[i];

					if (i == 0) {
						if (pos < mPriceMa1Layer.getValueCount()) {
							ta.setText(mPriceMAPeriods[i] + ":" + mCurrGoods.getPrice(mPriceMa1Layer.getValue(pos)));
						}
					} else if (i == 1) {
						if (pos < mPriceMa2Layer.getValueCount()) {
							ta.setText(mPriceMAPeriods[i] + ":" + mCurrGoods.getPrice(mPriceMa2Layer.getValue(pos)));
						}
					} else if (i == 2) {
						if (pos < mPriceMa3Layer.getValueCount()) {
							ta.setText(mPriceMAPeriods[i] + ":" + mCurrGoods.getPrice(mPriceMa3Layer.getValue(pos)));
						}
					} else if (i == 3) {
						if (pos < mPriceMa4Layer.getValueCount()) {
							ta.setText(mPriceMAPeriods[i] + ":" + mCurrGoods.getPrice(mPriceMa4Layer.getValue(pos)));
						}
					} else if (i == 4) {
						if (pos < mPriceMa5Layer.getValueCount()) {
							ta.setText(mPriceMAPeriods[i] + ":" + mCurrGoods.getPrice(mPriceMa5Layer.getValue(pos)));
						}
					} else if (i == 5) {
						if (pos < mPriceMa6Layer.getValueCount()) {
							ta.setText(mPriceMAPeriods[i] + ":" + mCurrGoods.getPrice(mPriceMa6Layer.getValue(pos)));
						}
					}
				}
			} else {
				for (int i = 0; i < mPriceMATexts.length; i++) {
					TextAtom ta = mPriceMATexts[i];
					ta.setText(mPriceMAPeriods[i] + ":" + "--");
				}
			}
		}
	}

	/**
	 * 更新交互视图
	 * @param pos
	 */
	private void updateBaseInfo(int pos) {
		if (pos >= 0) {	// 如果当前处于选择状态
			// The parent page must be a StockHome, otherwise the cast throws; a negative pos means
			// nothing is selected and the parent is left alone.
			StockHome stockHome = (StockHome) getParent();
			stockHome.updateData(pos, mCurrPeriod);
		}
	}

	private void updateCurrBaseInfo() {
		// Returns the parent's info panel to the goods' current data when the touch ends.
		StockHome stockHome = (StockHome) getParent();
		stockHome.updateData(mCurrGoods);
	}

	/**
	 * Rebuilds every price and indicator series from the current goods' bars. It applies ex-rights
	 * or falls back to raw copies, refills the candles, volumes, MAs, BOLL and the seven indicator
	 * families, resets the value texts to the last bar, chooses the start position and recomputes
	 * both axes. fromNetwork is true only after a bar reply, which is the one case that may finish
	 * the first-load state.
	 */
	private void updateKLine(boolean fromNetwork) {
		try {
			Goods goods = getGoodsManager().getGoods(mCurrGoodsCode);
			if (goods != null) {

				// Without a usable table, the stale ex-right arrays are dropped so setExtRightDate
				// below receives null.
				if (!doExright(mCurrExRight, mExRightTime, mExRightMultiply, mExRightAdd)) {
					mExRightTime = null;
					mExRightMultiply = null;
					mExRightAdd = null;

					List<KLineData> data = goods.getKLineDatas(mCurrPeriod);

					mLstKLineDatas.clear();
					for (int i = 0; i < data.size(); i++) {
						mLstKLineDatas.add(data.get(i).copy());
					}
				}

				// Candles and volumes are cleared and refilled in one loop, which keeps their
				// indices aligned for the shared coloring; each candle carries its bar date in
				// mTag.
				mKlineLayer.setGoods(goods);
				mKlineLayer.clear();
				mKlineVolLayer.clear();

				mKlineLayer.setExtRightDate(mExRightTime);

				int size = mLstKLineDatas.size();
				int[] closeData = new int[size];
				long[] volData = new long[size];
				int[] highData = new int[size];
				int[] lowData = new int[size];

				for (int i = 0; i < size; i++) {
					KLineData klineData = mLstKLineDatas.get(i);

					int high = klineData.mHigh;
					int low = klineData.mLow;
					long vol = klineData.mVolume;
					int close = klineData.mClose;
					int open = klineData.mOpen;

					highData[i] = high;
					lowData[i] = low;
					volData[i] = vol;
					closeData[i] = close;

					ColumnarAtom atom = new ColumnarAtom(open, high, close, low);
					atom.mTag = klineData.mDate;
					mKlineLayer.addValue(atom);
					mKlineVolLayer.addValue(new ColumnarAtom(vol));
				}

				mPriceMa1Layer.clear();
				mPriceMa2Layer.clear();
				mPriceMa3Layer.clear();
				mPriceMa4Layer.clear();
				mPriceMa5Layer.clear();
				mPriceMa6Layer.clear();
				if (mPriceMAPeriods != null) {
					// Each row of avgPrice is one bar, and column k is the average for
					// mPriceMAPeriods[k]; MA layer k+1 is filled only when at least k+1 periods
					// are configured, so the unused layers stay empty.
					int[][] avgPrice = TechUtils.calcAvgPrices(closeData, mPriceMAPeriods);
					for (int i = 0; i < avgPrice.length; i++) {
						mPriceMa1Layer.addValue(avgPrice[i][0]);
						mPriceMa1Layer.setColor(mPriceMAColors[0]);

						if (mPriceMAPeriods.length > 1) {
							mPriceMa2Layer.addValue(avgPrice[i][1]);
							mPriceMa2Layer.setColor(mPriceMAColors[1]);
						}

						if (mPriceMAPeriods.length > 2) {
							mPriceMa3Layer.addValue(avgPrice[i][2]);
							mPriceMa3Layer.setColor(mPriceMAColors[2]);
						}

						if (mPriceMAPeriods.length > 3) {
							mPriceMa4Layer.addValue(avgPrice[i][3]);
							mPriceMa4Layer.setColor(mPriceMAColors[3]);
						}

						if (mPriceMAPeriods.length > 4) {
							mPriceMa5Layer.addValue(avgPrice[i][4]);
							mPriceMa5Layer.setColor(mPriceMAColors[4]);
						}

						if (mPriceMAPeriods.length > 5) {
							mPriceMa6Layer.addValue(avgPrice[i][5]);
							mPriceMa6Layer.setColor(mPriceMAColors[5]);
						}
					}
				}

				mBOLL_MIDLayer.clear();
				mBOLL_UPPERLayer.clear();
				mBOLL_LOWERLayer.clear();
				// Each indicator block runs only when at least one bar exists; with no bars its
				// layers simply stay cleared.
				if (size != 0) {
					int[][] bollData = TechUtils.calcBOLL(closeData);
					for (int i = 0; i < bollData.length; i++) {
						mBOLL_MIDLayer.addValue(bollData[i][0] / 10.0f);
						mBOLL_UPPERLayer.addValue(bollData[i][1] / 10.0f);
						mBOLL_LOWERLayer.addValue(bollData[i][2] / 10.0f);
					}
				}

				mVolMa5Layer.clear();
				mVolMa10Layer.clear();
				mVolMa20Layer.clear();
				mVolMa30Layer.clear();
				if (size != 0) {
					long[][] avgVol = TechUtils.calcAvgVols(volData);
					for (int i = 0; i < avgVol.length; i++) {
						mVolMa5Layer.addValue(avgVol[i][0]);
						mVolMa10Layer.addValue(avgVol[i][1]);
						mVolMa20Layer.addValue(avgVol[i][2]);
						mVolMa30Layer.addValue(avgVol[i][3]);
					}
				}

				mMACD_DIFLayer.clear();
				mMACD_DEALayer.clear();
				mMACD_MACDLayer.clear();
				if (size != 0) {
					// Only columns 2, 3 and 4 of the MACD result are used, as DIF, DEA and the
					// MACD bar.
					int[][] macdData = TechUtils.calcMACD(closeData);
					for (int i = 0; i < macdData.length; i++) {
						mMACD_DIFLayer.addValue(macdData[i][2]);
						mMACD_DEALayer.addValue(macdData[i][3]);
						mMACD_MACDLayer.addValue(new ColumnarAtom(macdData[i][4]));
					}
				}

				mKDJ_KLayer.clear();
				mKDJ_DLayer.clear();
				mKDJ_JLayer.clear();
				if (size != 0) {
					int[][] kdjData = TechUtils.calcKDJ(highData, lowData, closeData);
					for (int i = 0; i < kdjData.length; i++) {
						mKDJ_KLayer.addValue(kdjData[i][0]);
						mKDJ_DLayer.addValue(kdjData[i][1]);
						mKDJ_JLayer.addValue(kdjData[i][2]);
					}
				}

				mRSI_1Layer.clear();
				mRSI_2Layer.clear();
				mRSI_3Layer.clear();
				if (size != 0) {
					int[][] rsiData = TechUtils.calcRSI(closeData);
					for (int i = 0; i < rsiData.length; i++) {
						mRSI_1Layer.addValue(rsiData[i][0]);
						mRSI_2Layer.addValue(rsiData[i][1]);
						mRSI_3Layer.addValue(rsiData[i][2]);
					}
				}

				mBIAS_1Layer.clear();
				mBIAS_2Layer.clear();
				mBIAS_3Layer.clear();
				if (size != 0) {
					int[][] biasData = TechUtils.calcBIAS(closeData);
					for (int i = 0; i < biasData.length; i++) {
						mBIAS_1Layer.addValue(biasData[i][0]);
						mBIAS_2Layer.addValue(biasData[i][1]);
						mBIAS_3Layer.addValue(biasData[i][2]);
					}
				}

				mCCILayer.clear();
				if (size != 0) {
					int[] cciData = TechUtils.calcCCI(highData, lowData, closeData);
					for (int i = 0; i < cciData.length; i++) {
						mCCILayer.addValue(cciData[i]);
					}
				}

				mWR_1Layer.clear();
				mWR_2Layer.clear();
				if (size != 0) {
					int[][] wrData = TechUtils.calcWR(highData, lowData, closeData);
					for (int i = 0; i < wrData.length; i++) {
						mWR_1Layer.addValue(wrData[i][0]);
						mWR_2Layer.addValue(wrData[i][1]);
					}
				}

				mDMA_DDDLayer.clear();
				mDMA_AMALayer.clear();
				if (size != 0) {
					int[][] dmaData = TechUtils.calcDMA(closeData);
					for (int i = 0; i < dmaData.length; i++) {
						mDMA_DDDLayer.addValue(dmaData[i][0]);
						mDMA_AMALayer.addValue(dmaData[i][1]);
					}
				}

				// With no crosshair active, the texts describe the newest bar; with zero bars, pos
				// is -1 and the texts show "--".
				updatePriceText(mKlineLayer.getValueCount() - 1);
				updateTechText(mKlineVolLayer.getValueCount() - 1);

				// The layouts must be refreshed for the new data before the K-line layer's start
				// position is read below.
				mCvKline.forceAdjustLayers();
				mCvTechIndex.forceAdjustLayers();

				// After the first network load, the stored mStartPos is reapplied, so refreshes
				// keep the user's scroll. While still first: the first cache rebuild adopts the
				// layer's own start if there are bars; a later network reply adopts it too and
				// ends the first-load state; other rebuilds in between reapply mStartPos.
				if (!mIsFirst) {
					mPriceStackLayer.setStartPos(mStartPos);
					mTechSwitchLayer.setStartPos(mStartPos);
				} else {	// 是第一次
					if (mIsFirstCache) {
						mIsFirstCache = false;
						if (mKlineLayer.getValueCount() > 0)
							mStartPos = mKlineLayer.getStartPos();
					} else {
						if (fromNetwork) {
							mStartPos = mKlineLayer.getStartPos();
							mIsFirst = false;
						} else {
							mPriceStackLayer.setStartPos(mStartPos);
							mTechSwitchLayer.setStartPos(mStartPos);
						}
					}
				}

				mTechSwitchLayer.calMinAndMaxValue();
				mYaxisTechLayer.setMaxValue(mTechSwitchLayer.getMaxValue());
				mYaxisTechLayer.setMinValue(mTechSwitchLayer.getMinValue());
				mYaxisTechLayer.setColor(mTextColor);

				mPriceStackLayer.calMinAndMaxValue();
				mYaxisLayer.setMaxValue(mPriceStackLayer.getMaxValue());
				mYaxisLayer.setMinValue(mPriceStackLayer.getMinValue());
				mYaxisLayer.setColor(mTextColor);

				mCvKline.postInvalidate();
				mCvTechIndex.postInvalidate();
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, so the layers may be left partly rebuilt.
			e.printStackTrace();
		}
	}

	/**
	 * 处理手指并不抬起时候的品种行情信息
	 * @param layer
	 * @param pos
	 */
	@Override
	public void onActionMove(ChartLayer layer, int pos) {
		// pos is the absolute bar index; the stacks take the crosshair position relative to the
		// visible window, while updateCheck uses the absolute index. onActionDown below does the
		// same on first contact.
		mTechSwitchLayer.setCheckPos(pos - layer.getStartPos());
		mPriceStackLayer.setCheckPos(pos - layer.getStartPos());

		updateCheck(pos);

		mCvKline.postInvalidate();
		mCvTechIndex.postInvalidate();
	}

	/**
	 * 处理手指抬起时候的品种行情信息
	 * @param layer
	 */
	@Override
	public void onActionUp(ChartLayer layer) {
		// A check position of -1 removes the crosshair; the texts go back to the newest bar and
		// the parent shows the goods' current data.
		mTechSwitchLayer.setCheckPos(-1);
		mPriceStackLayer.setCheckPos(-1);

		updatePriceText(mKlineLayer.getValueCount() - 1);
		updateTechText(mKlineLayer.getValueCount() - 1);

		updateCurrBaseInfo();
		
		mCvKline.postInvalidate();
		mCvTechIndex.postInvalidate();
	}

	/**
	 * 处理手指按下时候的品种行情信息
	 * @param layer
	 * @param pos
	 */
	@Override
	public void onActionDown(ChartLayer layer, int pos) {
		mTechSwitchLayer.setCheckPos(pos - layer.getStartPos());
		mPriceStackLayer.setCheckPos(pos - layer.getStartPos());

		updateCheck(pos);
		
		mCvKline.postInvalidate();
		mCvTechIndex.postInvalidate();
	}

	/**
	 * 根据K线的颜色重置画笔的颜色
	 * @param paint
	 * @param pos
	 */
	@Override
	public void onDrawing(Paint paint, int pos) {
		// Rising and falling are decided first by the candle's close against its open. A flat
		// candle compares its close with the previous close: for example, with open = close = 100,
		// a previous close of 101 gives the fall color, and a previous close of 100 gives the rise
		// color. The first bar, when flat, uses the rise color. Positions outside the K-line
		// values leave the paint unchanged.
		if (pos >= 0 && pos < mKlineLayer.getValueCount()) {
			ColumnarAtom atom = mKlineLayer.getValue(pos);
			if (atom.mClose < atom.mOpen) {
				paint.setColor(mKLineFallColor);
			} else if (atom.mClose > atom.mOpen) {
				paint.setColor(mKLineRiseColor);
			} else {
				if ((pos - 1) >= 0 && (pos - 1) < mKlineLayer.getValueCount()) {
					ColumnarAtom lastAtom = mKlineLayer.getValue(pos - 1);
					if (atom.mClose < lastAtom.mClose)
						paint.setColor(mKLineFallColor);
					else
						paint.setColor(mKLineRiseColor);
				} else {
					paint.setColor(mKLineRiseColor);
				}
			}
		}
	}

	/**
	 * The current choice is found by id in IDS_EXRIGHT, defaulting to the first entry. Picking an
	 * item updates the button label and mCurrExRight; only a daily chart re-requests the table,
	 * and other periods just keep the choice for later.
	 */
	private void showRightList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		int currIndex = 0;
		for(int i=0; i<IDS_EXRIGHT.length; i++) {
			if (mCurrExRight == IDS_EXRIGHT[i]) {
				currIndex = i;
				break;
			}
		}
		builder.setSingleChoiceItems(NAMES_EXRIGHT, currIndex, new OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {
				mPriceTextLayer.setBtnText(NAMES_EXRIGHT[index]);
				mCurrExRight = IDS_EXRIGHT[index];

				if (mCurrPeriod == PERIOD_DAY)
					requestExRight(mCurrGoodsCode, mCurrExRight);

				dialog.dismiss();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private void showTechList() {
		showSettingsDlg();
	}

	private void showSettingsDlg() {
		// The settings dialog is seeded with the current period, goods, ex-right and indicator. On
		// dismiss only the parts it reports as changed are applied, in order: ex-right, then
		// indicator, then the moving-average settings.
		final KLineSettingsDialog dlg = new KLineSettingsDialog(this);
		dlg.setPage(this);
		dlg.setPeriod(mCurrPeriod);
		dlg.setGoods(mCurrGoods);

		dlg.setExRightId(mCurrExRight);
		dlg.setTechIndexId(mCurrTechIndex);

		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (dlg.hasChangeExRight()) {
					mCurrExRight = dlg.getExRightId();

					int index = 0;
					// The loop has no break, but the ids are distinct, so the one match is kept;
					// an unknown id leaves index 0.
					for (int i = 0; i < IDS_EXRIGHT.length; i++) {
						if (IDS_EXRIGHT[i] == mCurrExRight) {
							index = i;
						}
					}

					mPriceTextLayer.setBtnText(NAMES_EXRIGHT[index]);

					if (mCurrPeriod == PERIOD_DAY)
						requestExRight(mCurrGoodsCode, mCurrExRight);
				}

				if (dlg.hasChangeTechIndex()) {
					changeTech(dlg.getTechIndexId());
				}

				if (dlg.hasChangeAvglineSet()) {
					updateAvgLines();
				}
			}
		});
		dlg.show();
	}

	private void showExRightPopMenu(View view) {
		
	}

	/**
	 * Refreshes both panes after indicator data or the visible indicator changes. The layout is
	 * adjusted first, then the shared start position is reapplied, the axis ranges are recomputed
	 * and the value texts are set to the newest bar.
	 */
	private void updateTech() {
		mCvTechIndex.forceAdjustLayers();

		mPriceStackLayer.setStartPos(mStartPos);
		mTechSwitchLayer.setStartPos(mStartPos);

		mTechSwitchLayer.calMinAndMaxValue();
		mYaxisTechLayer.setMaxValue(mTechSwitchLayer.getMaxValue());
		mYaxisTechLayer.setMinValue(mTechSwitchLayer.getMinValue());
		mYaxisTechLayer.setColor(mTextColor);
		
		mPriceStackLayer.calMinAndMaxValue();
		mYaxisLayer.setMaxValue(mPriceStackLayer.getMaxValue());
		mYaxisLayer.setMinValue(mPriceStackLayer.getMinValue());
		mYaxisLayer.setColor(mTextColor);
		
		// The volume layer's count is used as the bar count here, since it is filled in step with
		// the candles.
		updateTechText(mKlineVolLayer.getValueCount() - 1);

		mCvKline.postInvalidate();
		mCvTechIndex.postInvalidate();
	}
	
	/**
	 * Reads the MA periods and colors from the shared settings and recreates one text atom per
	 * period with its color, then rebuilds the chart so the new averages are computed. When no
	 * periods are configured, the texts are cleared and the MA layers stay empty.
	 */
	private void updateAvgLines() {
		SettingsInfo settingsInfo = DataModule.getInstance().getSettingsInfo();
		mPriceMAPeriods = settingsInfo.getPeriods();
		mPriceMAColors = settingsInfo.getPeriodsColor();
		mPriceTextLayer.clearTexts();
		if (mPriceMAPeriods != null) {
			mPriceMATexts = new TextAtom[mPriceMAPeriods.length];
			for (int i = 0; i < mPriceMATexts.length; i++) {
				mPriceMATexts[i] = new TextAtom(mPriceMAPeriods[i] + "", mPriceMAColors[i]);
				mPriceTextLayer.addText(mPriceMATexts[i]);
			}
		}
		
		updateKLine(false);
	}

	/**
	 * Writes the current indicator's values at absolute bar pos into the text atoms that
	 * changeTechText loaded. The keys looked up here must exist in that XML set for the same id.
	 * Per value, a position past that layer's data shows "--", and a negative pos shows "--" for
	 * all values.
	 */
	private void updateTechText(int pos) {
		int itemId = mCurrTechIndex;
		// Id 7 (BOLL) draws on the main chart, so the lower pane keeps showing volume and its
		// texts, just as for id 0.
		if (itemId == 0 || itemId == 7) {
			TextAtom mTAVolMa5 = mTechTextLayer.getTextAtom("ma5");
			TextAtom mTAVolMa10 = mTechTextLayer.getTextAtom("ma10");
			TextAtom mTAVolMa20 = mTechTextLayer.getTextAtom("ma20");
			TextAtom mTAVolMa30 = mTechTextLayer.getTextAtom("ma30");
			if (pos >= 0) {
				if (pos <= mVolMa5Layer.getValueCount() - 1) {
					mTAVolMa5.setText("5:" + mCurrGoods.getVolume(mVolMa5Layer.getValue(pos)));
				} else {
					mTAVolMa5.setText("5:--");
				}

				if (pos <= mVolMa10Layer.getValueCount() - 1) {
					mTAVolMa10.setText("10:" + mCurrGoods.getVolume(mVolMa10Layer.getValue(pos)));
				} else {
					mTAVolMa10.setText("10:--");
				}

				if (pos <= mVolMa20Layer.getValueCount() - 1) {
					mTAVolMa20.setText("20:" + mCurrGoods.getVolume(mVolMa20Layer.getValue(pos)));
				} else {
					mTAVolMa20.setText("20:--");
				}

				if (pos <= mVolMa30Layer.getValueCount() - 1) {
					mTAVolMa30.setText("30:" + mCurrGoods.getVolume(mVolMa30Layer.getValue(pos)));
				} else {
					mTAVolMa30.setText("30:--");
				}
			} else {
				mTAVolMa5.setText("5:--");
				mTAVolMa10.setText("10:--");
				mTAVolMa20.setText("20:--");
				mTAVolMa30.setText("30:--");
			}
		} else if (itemId == 1) {
			TextAtom taDIF = mTechTextLayer.getTextAtom("dif");
			TextAtom taDEA = mTechTextLayer.getTextAtom("dea");
			TextAtom taMACD = mTechTextLayer.getTextAtom("macd");
			if (pos >= 0) {
				if (pos <= mMACD_DIFLayer.getValueCount() - 1) {
					taDIF.setText("DIF:" + TechUtils.getMACDVal(mMACD_DIFLayer.getValue(pos), mCurrGoods));
				} else {
					taDIF.setText("DIF:--");
				}

				if (pos <= mMACD_DEALayer.getValueCount() - 1) {
					taDEA.setText("DEA:" + TechUtils.getMACDVal(mMACD_DEALayer.getValue(pos), mCurrGoods));
				} else {
					taDEA.setText("DEA:--");
				}

				if (pos <= mMACD_MACDLayer.getValueCount() - 1) {
					taMACD.setText("MACD:" + TechUtils.getMACDVal(mMACD_MACDLayer.getValue(pos).mClose, mCurrGoods));
				} else {
					taMACD.setText("MACD:--");
				}
			} else {
				taDIF.setText("DIF:--");
				taDEA.setText("DEA:--");
				taMACD.setText("MACD:--");
			}
		} else if (itemId == 2) {
			TextAtom taK = mTechTextLayer.getTextAtom("k");
			TextAtom taD = mTechTextLayer.getTextAtom("d");
			TextAtom taJ = mTechTextLayer.getTextAtom("j");
			if (pos >= 0) {
				if (pos <= mKDJ_KLayer.getValueCount() - 1) {
					taK.setText("K:" + TechUtils.getKDJVal(mKDJ_KLayer.getValue(pos)));
				} else {
					taK.setText("K:--");
				}

				if (pos <= mKDJ_DLayer.getValueCount() - 1) {
					taD.setText("D:" + TechUtils.getKDJVal(mKDJ_DLayer.getValue(pos)));
				} else {
					taD.setText("D:--");
				}

				if (pos <= mKDJ_JLayer.getValueCount() - 1) {
					taJ.setText("J:" + TechUtils.getKDJVal(mKDJ_JLayer.getValue(pos)));
				} else {
					taJ.setText("J:--");
				}
			} else {
				taK.setText("K:--");
				taD.setText("D:--");
				taJ.setText("J:--");
			}
		} else if (itemId == 3) {
			TextAtom ta1 = mTechTextLayer.getTextAtom("1");
			TextAtom ta2 = mTechTextLayer.getTextAtom("2");
			TextAtom ta3 = mTechTextLayer.getTextAtom("3");
			if (pos >= 0) {
				if (pos <= mRSI_1Layer.getValueCount() - 1) {
					ta1.setText("1:" + TechUtils.getRSIVal(mRSI_1Layer.getValue(pos)));
				} else {
					ta1.setText("1:--");
				}

				if (pos <= mRSI_2Layer.getValueCount() - 1) {
					ta2.setText("2:" + TechUtils.getRSIVal(mRSI_2Layer.getValue(pos)));
				} else {
					ta2.setText("2:--");
				}

				if (pos <= mRSI_3Layer.getValueCount() - 1) {
					ta3.setText("3:" + TechUtils.getRSIVal(mRSI_3Layer.getValue(pos)));
				} else {
					ta3.setText("3:--");
				}
			} else {
				ta1.setText("1:--");
				ta2.setText("2:--");
				ta3.setText("3:--");
			}
		} else if (itemId == 4) {
			TextAtom ta1 = mTechTextLayer.getTextAtom("1");
			TextAtom ta2 = mTechTextLayer.getTextAtom("2");
			TextAtom ta3 = mTechTextLayer.getTextAtom("3");
			if (pos >= 0) {
				if (pos <= mBIAS_1Layer.getValueCount() - 1) {
					ta1.setText("1:" + TechUtils.getRSIVal(mBIAS_1Layer.getValue(pos)));
				} else {
					ta1.setText("1:--");
				}

				if (pos <= mBIAS_2Layer.getValueCount() - 1) {
					ta2.setText("2:" + TechUtils.getRSIVal(mBIAS_2Layer.getValue(pos)));
				} else {
					ta2.setText("2:--");
				}

				if (pos <= mBIAS_3Layer.getValueCount() - 1) {
					ta3.setText("3:" + TechUtils.getRSIVal(mBIAS_3Layer.getValue(pos)));
				} else {
					ta3.setText("3:--");
				}
			} else {
				ta1.setText("1:--");
				ta2.setText("2:--");
				ta3.setText("3:--");
			}
		} else if (itemId == 5) {
			TextAtom ta1 = mTechTextLayer.getTextAtom("1");
			if (pos >= 0) {
				if (pos <= mCCILayer.getValueCount() - 1) {
					ta1.setText("1:" + TechUtils.getCCIVal(mCCILayer.getValue(pos)));
				} else {
					ta1.setText("1:--");
				}
			} else {
				ta1.setText("1:--");
			}
		} else if (itemId == 6) {
			TextAtom ta1 = mTechTextLayer.getTextAtom("1");
			TextAtom ta2 = mTechTextLayer.getTextAtom("2");
			if (pos >= 0) {
				if (pos <= mWR_1Layer.getValueCount() - 1) {
					ta1.setText("1:" + TechUtils.getWRVal(mWR_1Layer.getValue(pos)));
				} else {
					ta1.setText("1:--");
				}

				if (pos <= mWR_2Layer.getValueCount() - 1) {
					ta2.setText("2:" + TechUtils.getWRVal(mWR_2Layer.getValue(pos)));
				} else {
					ta2.setText("2:--");
				}
			} else {
				ta1.setText("1:--");
				ta2.setText("2:--");
			}
		} else if (itemId == 8) {
			TextAtom taDDD = mTechTextLayer.getTextAtom("ddd");
			TextAtom taAMA = mTechTextLayer.getTextAtom("ama");
			if (pos >= 0) {
				if (pos <= mDMA_DDDLayer.getValueCount() - 1) {
					taDDD.setText("DDD:" + TechUtils.getDMAVal(mDMA_DDDLayer.getValue(pos)));
				} else {
					taDDD.setText("DDD:--");
				}

				if (pos <= mDMA_AMALayer.getValueCount() - 1) {
					taAMA.setText("AMA:" + TechUtils.getDMAVal(mDMA_AMALayer.getValue(pos)));
				} else {
					taAMA.setText("AMA:--");
				}
			} else {
				taDDD.setText("DDD:--");
				taAMA.setText("AMA:--");
			}
		} else if (itemId == 9) {
			// Each level-2 indicator has a single text atom keyed "1", and its value is shown
			// without a label prefix.
			TextAtom taDDX = mTechTextLayer.getTextAtom("1");
			if (pos >= 0 && pos <= mDDXLayer.getValueCount() - 1) {
				taDDX.setText(TechUtils.getDDXVal(mDDXLayer.getValue(pos).mClose));
			} else {
				taDDX.setText("--");
			}
		} else if (itemId == 10) {
			TextAtom taDDY = mTechTextLayer.getTextAtom("1");
			if (pos >= 0 && pos <= mDDYLayer.getValueCount() - 1) {
				taDDY.setText(TechUtils.getDDYVal(mDDYLayer.getValue(pos).mClose));
			} else {
				taDDY.setText("--");
			}
		} else if (itemId == 11) {
			TextAtom taDDZ = mTechTextLayer.getTextAtom("1");
			if (pos >= 0 && pos <= mDDZLayer.getValueCount() - 1) {
				taDDZ.setText(TechUtils.getDDZVal(mDDZLayer.getValue(pos)));
			} else {
				taDDZ.setText("--");
			}
		} else if (itemId == 12) {
			TextAtom taSUPL = mTechTextLayer.getTextAtom("1");
			if (pos >= 0 && pos <= mSUPLLayer.getValueCount() - 1) {
				taSUPL.setText(TechUtils.getSUPLVal(mSUPLLayer.getValue(pos)));
			} else {
				taSUPL.setText("--");
			}
		} else if (itemId == 13) {
			// The BS indicator has no text atoms; the BS text layer receives the position
			// directly, including -1.
			mBSTextLayer.setCurrIndex(pos);
		}
	}

	/**
	 * Switches the lower pane to indicator id index. It toggles the BOLL bands against the MAs on
	 * the main chart, selects the switch-layer slot, clears and re-requests level-2 data where
	 * needed, copies the main chart's rate and column width, and then loads and fills the matching
	 * texts. BS markers on the candles are cleared on every switch and come back only when a BS
	 * reply arrives.
	 */
	private void changeTech(int index) {
		mCurrTechIndex = index;
		int itemId = index;

		mKlineLayer.setBSTag(null);
		mYaxisTechLayer.show(true);

		if (itemId == 7) {
			mBOLL_MIDLayer.show(true);
			mBOLL_UPPERLayer.show(true);
			mBOLL_LOWERLayer.show(true);

			mPriceMa1Layer.show(false);
			mPriceMa2Layer.show(false);
			mPriceMa3Layer.show(false);
			mPriceMa4Layer.show(false);
			mPriceMa5Layer.show(false);
			mPriceMa6Layer.show(false);
		} else {
			mBOLL_MIDLayer.show(false);
			mBOLL_UPPERLayer.show(false);
			mBOLL_LOWERLayer.show(false);

			mPriceMa1Layer.show(true);
			mPriceMa2Layer.show(true);
			mPriceMa3Layer.show(true);
			mPriceMa4Layer.show(true);
			mPriceMa5Layer.show(true);
			mPriceMa6Layer.show(true);
		}

		// BOLL takes no slot in the switch layer, so ids after 7 map to slot id - 1: for example,
		// DMA (8) uses slot 7, DDX (9) uses slot 8 and BS (13) uses slot 12; BOLL itself shows
		// slot 0, which is volume.
		if (itemId >= 0 && itemId <= 6) {
			mTechSwitchLayer.showLayer(itemId);
		} else if (itemId == 7) {
			mTechSwitchLayer.showLayer(0);
		} else {
			mTechSwitchLayer.showLayer(itemId - 1);

			// The level-2 layer is emptied before its request goes out, so the previous goods'
			// series is not shown while the reply is pending; for BS, the lower axis is hidden
			// instead.
			if (index == 9) {
				mDDXLayer.clear();
			} else if (index == 10) {
				mDDYLayer.clear();
			} else if (index == 11) {
				mDDZLayer.clear();
			} else if (index == 12) {
				mSUPLLayer.clear();
			} else if (index == 13) {
				mYaxisTechLayer.show(false);
			}

			requestLevel2(index, mCurrGoodsCode);
		}

		// The switch layer takes the main chart's current rate and column width so the newly shown
		// indicator lines up with the candles.
		float rate = mKlineLayer.getRate();
		float columnWidth = mKlineLayer.getColumnWidth();

		mTechSwitchLayer.setRate(rate);
		mTechSwitchLayer.setColumnWidth(columnWidth);

		mCvKline.forceAdjustLayers();

		// The texts must be loaded before updateTech writes values into them.
		changeTechText(itemId);

		updateTech();
	}

	private void changeTechText(int itemId) {
		if (itemId == 0 || itemId == 7) {
			mTechTextLayer.setData(R.xml.data_kline_volma);
		} else if (itemId == 1) {
			mTechTextLayer.setData(R.xml.data_kline_macd);
		} else if (itemId == 2) {
			mTechTextLayer.setData(R.xml.data_kline_kdj);
		} else if (itemId == 3) {
			mTechTextLayer.setData(R.xml.data_kline_rsi);
		} else if (itemId == 4) {
			mTechTextLayer.setData(R.xml.data_kline_bias);
		} else if (itemId == 5) {
			mTechTextLayer.setData(R.xml.data_kline_cci);
		} else if (itemId == 6) {
			mTechTextLayer.setData(R.xml.data_kline_wr);
		} else if (itemId == 8) {
			mTechTextLayer.setData(R.xml.data_kline_dma);
		} else if (itemId == 9) {
			mTechTextLayer.setData(R.xml.data_kline_ddx);
		} else if (itemId == 10) {
			mTechTextLayer.setData(R.xml.data_kline_ddy);
		} else if (itemId == 11) {
			mTechTextLayer.setData(R.xml.data_kline_ddz);
		} else if (itemId == 12) {
			mTechTextLayer.setData(R.xml.data_kline_supl);
		} else if (itemId == 13) {
			mTechTextLayer.clearTexts();
		}
	}

	/**
	 * Formats a lower-axis label for the indicator currently shown. Volume and BOLL use the goods'
	 * volume format, or the raw float before the goods is known; BS and any unknown id print the
	 * raw float.
	 */
	private String getTechVal(float val) {
		String result;
		int itemId = mCurrTechIndex;
		if (itemId == 0 || itemId == 7) {
			if (mCurrGoods == null) {
				result = String.valueOf(val);
			} else {
				result = mCurrGoods.getVolume(val);
			}
		} else if (itemId == 1) {
			result = TechUtils.getMACDVal(val, mCurrGoods);
		} else if (itemId == 2) {
			result = TechUtils.getKDJVal(val);
		} else if (itemId == 3) {
			result = TechUtils.getRSIVal(val);
		} else if (itemId == 4) {
			result = TechUtils.getBIASVal(val);
		} else if (itemId == 5) {
			result = TechUtils.getCCIVal(val);
		} else if (itemId == 6) {
			result = TechUtils.getWRVal(val);
		} else if (itemId == 8) {
			result = TechUtils.getDMAVal(val);
		} else if (itemId == 9) {
			result = TechUtils.getDDXVal(val);
		} else if (itemId == 10) {
			result = TechUtils.getDDYVal(val);
		} else if (itemId == 11) {
			result = TechUtils.getDDZVal(val);
		} else if (itemId == 12) {
			result = TechUtils.getSUPLVal(val);
		} else {
			result = String.valueOf(val);
		}
		return result;
	}

	private void updateCheck(int pos) {
		// The crosshair moved to absolute bar pos: the MA texts, the indicator texts and the
		// parent's info panel are all updated for that bar.
		updatePriceText(pos);
		updateTechText(pos);
		updateBaseInfo(pos);
	}

	@Override
	protected void onLayoutReady() {
		showLearn();
	}
	
	/**
	 * Shows the guide sequence only once, gated by the "LEARN_KLINE" flag. The flag is stored
	 * before the guide starts, so an interrupted guide is not shown again. The K-line guide runs
	 * first, and the indicator text guide follows when it finishes.
	 */
	private void showLearn() {
		if (getDBHelper().getBoolean("LEARN_KLINE", false)) {
			return;
		}
		
		if (mKlineLayer == null) {
			return;
		}
		
		getDBHelper().setBoolean("LEARN_KLINE", true);
		
		mKlineLayer.showLearn(new OnFinishedListener() {
			@Override
			public void onFinished() {
				if (mTechTextLayer != null) {
					mTechTextLayer.showLearn();
				}
			}
		});
	}
	
	/**
	 * Resets both first-load flags so the next updateKLine picks the layer's default window again
	 * instead of the stored mStartPos.
	 */
	public void setFirst() {
		mIsFirst = true;
		mIsFirstCache = true;
	}
}
