/*
 * Shows an intraday chart for one goods code: a price line with an average line and volume bars,
 * an optional second panel that switches among three series, and a side panel that switches
 * between ten bid/ask levels and recent trade ticks. receiveData picks the current code and goods
 * and sets the time-axis count. requestData sends quote packages, and onDataResponse parses each
 * reply with StructResponse, stores the result in the Goods object or in chart layers, then resets
 * axis ranges and redraws. Touch callbacks move a check position across the layers and rewrite the
 * text atoms for the touched index. Most methods dereference the layers that initPage looks up by
 * tag, so initPage has to run first.
 */
package cn.ixrira.page.quote.stock;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cn.ixrira.data.Goods;
import cn.ixrira.data.MinuteData;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.TradeDetailData;
import cn.ixrira.data.pkg.quote.IndexZDNumDataPackage;
import cn.ixrira.data.pkg.quote.IndexZDNumPackage;
import cn.ixrira.data.pkg.quote.MinuteDDXPackage;
import cn.ixrira.data.pkg.quote.MinuteMinePackage;
import cn.ixrira.data.pkg.quote.MinutePackage;
import cn.ixrira.data.pkg.quote.MinuteTradeOffsetPackage;
import cn.ixrira.data.pkg.quote.MinuteTradeVolPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.TradeDetailPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.custom.MMPLayer;
import cn.ixrira.page.custom.MinuteLayer;
import cn.ixrira.utils.DateUtils;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.QuoteUtils;

import com.android.haitong.R;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.ChartLayer;
import com.gallenia.libs.chart.layers.ColumnarLayer;
import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.chart.layers.LineLayer;
import com.gallenia.libs.chart.layers.StackLayer;
import com.gallenia.libs.chart.layers.TeamLayer;
import com.gallenia.libs.chart.layers.TextLayer;
import com.gallenia.libs.chart.layers.ToolLayer;
import com.gallenia.libs.chart.layers.XAxisLayer;
import com.gallenia.libs.chart.layers.YAxisLayer;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.tangram.helper.DataRenderHelper;
import com.gallenia.libs.utils.MetricsUtils;

import java.text.DecimalFormat;

/**
 * 分时走势
 */
public class MinutePage extends PageImpl implements ChartLayer.OnScrollListener, ChartLayer.OnActionListener {
	/**
	 * Pattern "0" prints no decimals; getVolume uses this shared static for its 亿 and 万 outputs.
	 */
	private static DecimalFormat VOLUME_FORMATER = new DecimalFormat("0");

	/** 成交量图层 */
	private ColumnarLayer mVolumeLine = null;
	/** 分时图层 */
	private StackLayer mStackLayer = null;
	/** 分时价格图层 */
	private MinuteLayer mMinuteLine = null;
	/** 均价图层 */
	private LineLayer mAverageLine = null;
	/** 走势视图 */
	private ChartView mCvChart = null;
	/** 买卖盘/分笔成交图 */
	private ChartView mCvMMP = null;
	private DataRenderHelper mBaseRenderHelper = new DataRenderHelper();

	/** 买卖盘信息，用于显示买卖盘信息 */
	private MMPLayer mTradeInfo = null;

	/** 买卖盘信息，用于显示分笔数据 */
	private KVTextLayer mFenBiInfo = null;
	/**
	 * The length (12) sets both how many atoms, fenbi_0 to fenbi_11, initPage looks up and the
	 * page count that requestTradeDetail asks for, so changing it changes both.
	 */
	private KVTextLayer.KVTextAtom[] mFenBiTexts = new KVTextLayer.KVTextAtom[12];

	/** 点击买卖盘使用的堆叠图层 */
	private StackLayer mMMPStackLayer = null;

	/** 买卖盘和分笔选择工具 */
	private ToolLayer mToolLayer = null;

	/** 买卖盘的5档信息 */
	private KVTextLayer.KVTextAtom[] mTradeTexts = new KVTextLayer.KVTextAtom[10];

	/** 行情走势Y坐标 */
	private YAxisLayer mYAxisLayer = null;

	/** 成交量走势Y坐标 */
	private YAxisLayer mYAxisLayerVol = null;

	/** 当前显示的商品代码 */
	private String mCurrGoodsCode = "";

	/** 当前显示的商品 */
	private Goods mCurrGoods = null;

	/** 均价 */
	private TextLayer.TextAtom mTAAvg = null;

	private TextLayer mVolLayer = null;
	/** 成交手 */
	private TextLayer.TextAtom mTAVol = null;

	/**
	 * The current team id picks the second-panel series: 0 is trade offset, 1 is DDX, 2 is
	 * buy/sell totals. requestLevel2, updateLevel2 and the level-2 axis formatter all branch on
	 * it.
	 */
	private TeamLayer mLevel2TeamLayer = null;

	/**
	 * Holds the step-by-step differences of the received DDX series; the text and axis show these
	 * values divided by 1000.
	 */
	private ColumnarLayer mDDXLayer = null;

	private ColumnarLayer mTradeOffsetLayer = null;

	/**
	 * One axis shared by the three second-panel series; every level-2 reply resets its range from
	 * mLevel2TeamLayer.
	 */
	private YAxisLayer mYaxisLevel2 = null;

	private TextLayer mLevel2TextLayer = null;

	/**
	 * Filled in step with mTradeSellLayer from the same reply, so index i in both refers to the
	 * same record.
	 */
	private LineLayer mTradeBuyLayer = null;

	private LineLayer mTradeSellLayer = null;

	private StackLayer mLevel2GroupLayer = null;

	/**
	 * Its start and end labels are rewritten in updateGoods according to the kind of goods.
	 */
	private XAxisLayer mTimeLayer = null;

	/**
	 * Kept as fields so requestLevel2 can swap them into mLevel2TextLayer and updateLevel2 can
	 * rewrite their text in place.
	 */
	private TextLayer.TextAtom mTAMainTrend = new TextLayer.TextAtom("主力动向", FontUtils.COLOR_EQUAL);
	private TextLayer.TextAtom mTATotalBuy = new TextLayer.TextAtom("总买:--", FontUtils.COLOR_RISE);
	private TextLayer.TextAtom mTATotalSell = new TextLayer.TextAtom("总卖:--", FontUtils.COLOR_FALL);
	private TextLayer.TextAtom mTADDX = new TextLayer.TextAtom("DDX:--", FontUtils.COLOR_EQUAL);
	private TextLayer.TextAtom mTATotal = new TextLayer.TextAtom("累积:--", FontUtils.COLOR_VOLUME);

	/**
	 * Three decimals after dividing by 1000; for example, 1234 prints as "1.234".
	 */
	private DecimalFormat mDDXFormat = new DecimalFormat("0.000");

	/** 大盘涨跌家数 */
	private ColumnarLayer mIndexZDNumLayer = null;

	/** 右侧Tab图层集合 */
	private ChartLayer[] mMMPLayers = null;

	/** 右侧Tab当前显示的图层索引 */
	private int mMMPLayerShowIndex = 0;

	/**
	 * These hold the same numbers that requestLevel2, updateLevel2 and the axis formatter compare
	 * against as literals.
	 */
	private final int ID_LEVEL2_TRADEOFFSET = 0;
	private final int ID_LEVEL2_DDX = 1;
	private final int ID_LEVEL2_BUYSELL = 2;

	/** 共有的数量,时间轴上 */
	private int COUNT_MINUTE = 240;

	/**
	 * Fetches layers by tag from the two ChartViews and attaches colour, format, tap and touch
	 * listeners. It orders the ten level atoms, grays the trade-tick rows and leaves the tick
	 * panel hidden.
	 */
	@Override
	protected void initPage() {
		mCvChart = (ChartView) findViewById(R.id.minute_cv_chart);
		mIndexZDNumLayer = (ColumnarLayer) mCvChart.getLayerByTag("indexZDNumLayer");
		mIndexZDNumLayer.setIgnore(true);
		mIndexZDNumLayer.setOnDrawingListener(new ChartLayer.OnDrawingListener() {
			@Override
			public void onDrawing(Paint paint, int pos) {
				ColumnarLayer.ColumnarAtom atom = mIndexZDNumLayer.getValue(pos);
				// Colours each up/down count bar by the sign of its value: negative bars get the
				// fall colour, zero and positive get the rise colour.
				if (atom.mClose < 0) {
					paint.setColor(FontUtils.COLOR_FALL);
				} else {
					paint.setColor(FontUtils.COLOR_RISE);
				}
			}
		});
		// 产生行情走势Y坐标
		mYAxisLayer = (YAxisLayer) mCvChart.getLayerByTag("yaxis");
		mYAxisLayer.setOnFormatDataListener(new YAxisLayer.OnFormatDataListener() {
			@Override
			public String onFormatData(Paint paint, final float val) {
				String price;
				// Before receiveData sets a goods, the raw float is shown with no colour change.
				if (mCurrGoods != null) {
					paint.setColor(mCurrGoods.getPriceColor(val));
					price = mCurrGoods.getPrice(val);
				} else {
					price = String.valueOf(val);
				}
				return price;
			}
		});
		// 产生成交量走势Y坐标
		mYAxisLayerVol = (YAxisLayer) mCvChart.getLayerByTag("yaxis1");
		mYAxisLayerVol.setOnFormatDataListener(new YAxisLayer.OnFormatDataListener() {
			@Override
			public String onFormatData(Paint paint, float val) {
				return mCurrGoods != null ? mCurrGoods.getVolume(val) : String.valueOf(val);
			}
		});
		// 分时线
		mMinuteLine = (MinuteLayer) mCvChart.getLayerByTag("minuteLine");
		mMinuteLine.setFloorValue(0, false);
		// 均价线
		mAverageLine = (LineLayer) mCvChart.getLayerByTag("averageLine");
		// 点击图层
		mStackLayer = (StackLayer) mCvChart.getLayerByTag("stackLayer");
		// 显示网格线
		mMinuteLine.showHGrid(3);
		mMinuteLine.showVGrid(3);
		mMinuteLine.setGridLineColor(getContext().getResources().getColor(R.color.grid_linecolor));
		mMinuteLine.setGridLineWidth(MetricsUtils.dip2px(getContext(), 0.3f));
		mMinuteLine.showEmptyString(true);
		mMinuteLine.setEmptyTextSize(MetricsUtils.dip2px(getContext(), 16));

		// 设置触屏滑动监听器
		mStackLayer.setOnActionListener(this);
		// 成交量图层
		mVolumeLine = (ColumnarLayer) mCvChart.getLayerByTag("kline");
		mVolumeLine.setOnActionListener(this);
		// The first volume bar is always drawn in the equal colour. Every later bar compares the
		// price at the same index with the previous one, so 10.00 then 10.05 gives rise, and an
		// equal price also counts as rise.
		mVolumeLine.setOnDrawingListener(new ChartLayer.OnDrawingListener() {
			@Override
			public void onDrawing(Paint paint, final int index) {
				if (index == 0) {
					paint.setColor(FontUtils.COLOR_EQUAL);
				} else {
					if (index > 0) {
						// For an index beyond the price data, the paint keeps whatever colour it
						// already had.
						if (mMinuteLine.getValueCount() > 0 && index <= mMinuteLine.getValueCount() - 1) {
							int lastIndex = index - 1;
							float lastVal = mMinuteLine.getValue(lastIndex);
							float val = mMinuteLine.getValue(index);
							if (val >= lastVal) {
								paint.setColor(FontUtils.COLOR_RISE);
							} else {
								paint.setColor(FontUtils.COLOR_FALL);
							}
						}
					}
				}
			}
		});
		// 成交量信息
		mVolLayer = (TextLayer) mCvChart.getLayerByTag("volLayer");
		mTAVol = mVolLayer.getTextAtom("vol");
		mTAAvg = mVolLayer.getTextAtom("avg");

		// 主力动向
		mLevel2TeamLayer = (TeamLayer) mCvChart.getLayerByTag("level2TeamLayer");
		mLevel2TeamLayer.setOnActionListener(this);

		// DDX
		mDDXLayer = (ColumnarLayer) mCvChart.getLayerByTag("ddxLayer");
		mDDXLayer.setOnDrawingListener(new ChartLayer.OnDrawingListener() {
			@Override
			public void onDrawing(Paint paint, final int pos) {
				ColumnarLayer.ColumnarAtom atom = mDDXLayer.getValue(pos);
				// A DDX bar is red only when its close is below its open; every other bar,
				// including close equal to open, gets the rise colour.
				if (atom.mClose < atom.mOpen) {
					paint.setColor(FontUtils.COLOR_FALL);
				} else {
					paint.setColor(FontUtils.COLOR_RISE);
				}
			}
		});
		// 趋势
		mTradeOffsetLayer = (ColumnarLayer) mCvChart.getLayerByTag("tradeOffsetLayer");
		mTradeOffsetLayer.setOnDrawingListener(new ChartLayer.OnDrawingListener() {
			@Override
			public void onDrawing(Paint paint, final int pos) {
				ColumnarLayer.ColumnarAtom atom = mTradeOffsetLayer.getValue(pos);
				if (atom.mClose < atom.mOpen) {
					paint.setColor(FontUtils.COLOR_FALL);
				} else {
					paint.setColor(FontUtils.COLOR_RISE);
				}
			}
		});
		// 买
		mTradeBuyLayer = (LineLayer) mCvChart.getLayerByTag("tradeBuyLayer");

		// 卖
		mTradeSellLayer = (LineLayer) mCvChart.getLayerByTag("tradeSellLayer");

		// DDX坐标
		mYaxisLevel2 = (YAxisLayer) mCvChart.getLayerByTag("yaxisLevel2");
		mYaxisLevel2.setOnFormatDataListener(new YAxisLayer.OnFormatDataListener() {
			@Override
			public String onFormatData(Paint paint, final float val) {
				String volume;
				// In DDX mode (team 1), the value is divided by 1000, so 2500 reads "2.500". The
				// other two modes use the goods volume format.
				if (mLevel2TeamLayer.getCurrentTeamId() == 1) {
					volume = mDDXFormat.format(val / 1000.0f);
				} else {
					// 主力动向趋势 成交量
					volume = mCurrGoods != null ? mCurrGoods.getVolume(val) : String.valueOf(val);
				}
				return volume;
			}
		});
		// 主力动向信息
		mLevel2TextLayer = (TextLayer) mCvChart.getLayerByTag("level2TextLayer");

		// 主力动向堆叠图
		mLevel2GroupLayer = (StackLayer) mCvChart.getLayerByTag("level2GroupLayer");
		// A single tap on the level-2 panel moves to the next series and requests its data at
		// once, so the panel never shows a series without asking for it.
		mLevel2GroupLayer.setOnSingleTapListener(new ChartLayer.OnSingleTapListener() {
			@Override
			public void onSingleTap(MotionEvent e) {
				int currIndex = mLevel2TeamLayer.getCurrentTeamId();
				int count = mLevel2TeamLayer.getTeamCount();
				// The pre-increment wraps around; with three teams, current 2 becomes 3, which is
				// at least the count, so it returns to 0.
				currIndex = ++currIndex >= count ? 0 : currIndex;
				mLevel2TeamLayer.showLayers(currIndex);
				requestLevel2(currIndex, mCurrGoodsCode);
			}
		});
		mTimeLayer = (XAxisLayer) mCvChart.getLayerByTag("minuteLine_xaxis");

		mCvMMP = (ChartView) findViewById(R.id.minute_cv_mmp);
		// 买卖盘/分笔堆叠图
		mMMPStackLayer = (StackLayer) mCvMMP.getLayerByTag("mmpStackLayer");
		// Tapping anywhere on the side panel toggles between bid/ask levels and trade ticks.
		mMMPStackLayer.setOnSingleTapListener(new ChartLayer.OnSingleTapListener() {
			@Override
			public void onSingleTap(MotionEvent e) {
				// 切换买卖盘和分笔显示界面
				toggleMMP();
			}
		});
		mTradeInfo = (MMPLayer) mCvMMP.getLayerByTag("layer_tradeinfo");
		mTradeInfo.show(true);
		// The order runs from sell5 down to sell1, then buy1 up to buy5. onUpdateData relies on
		// index 4 being sell1 and index 5 being buy1.
		mTradeTexts[0] = mTradeInfo.getKVTextAtom("sell5");
		mTradeTexts[0].setExLabelFilled(false);
		mTradeTexts[1] = mTradeInfo.getKVTextAtom("sell4");
		mTradeTexts[1].setExLabelFilled(false);
		mTradeTexts[2] = mTradeInfo.getKVTextAtom("sell3");
		mTradeTexts[2].setExLabelFilled(false);
		mTradeTexts[3] = mTradeInfo.getKVTextAtom("sell2");
		mTradeTexts[3].setExLabelFilled(false);
		mTradeTexts[4] = mTradeInfo.getKVTextAtom("sell1");
		mTradeTexts[4].setExLabelFilled(false);
		mTradeTexts[5] = mTradeInfo.getKVTextAtom("buy1");
		mTradeTexts[5].setExLabelFilled(false);
		mTradeTexts[6] = mTradeInfo.getKVTextAtom("buy2");
		mTradeTexts[6].setExLabelFilled(false);
		mTradeTexts[7] = mTradeInfo.getKVTextAtom("buy3");
		mTradeTexts[7].setExLabelFilled(false);
		mTradeTexts[8] = mTradeInfo.getKVTextAtom("buy4");
		mTradeTexts[8].setExLabelFilled(false);
		mTradeTexts[9] = mTradeInfo.getKVTextAtom("buy5");
		mTradeTexts[9].setExLabelFilled(false);

		// 买卖盘和分笔切换工具
		mToolLayer = (ToolLayer) mCvMMP.getLayerByTag("toolLayer");
		mToolLayer.setItemTextSize(MetricsUtils.dip2px(getContext(), 14));
		// Colour int 0 has zero alpha, so unselected tabs have no visible background.
		mToolLayer.setItemBackgroundColor(0);
		mToolLayer.setOnItemClickListener(new ToolLayer.OnItemClickListener() {
			@Override
			public void onItemClick(final int arg0) {
				// The clicked index is ignored; with two tabs, advancing by one always reaches the
				// tab that was not showing.
				toggleMMP();
			}
		});

		/*
		 * 分笔成交
		 */
		mFenBiInfo = (KVTextLayer) mCvMMP.getLayerByTag("layer_fenbiinfo");
		int colorGray = getContext().getResources().getColor(R.color.txt_gray);
		// The header atom is optional here, but every fenbi_i atom in the loop below must exist,
		// because each one is used without a null check.
		KVTextLayer.KVTextAtom t = mFenBiInfo.getKVTextAtom("fenbi");
		if (t != null) {
			t.setExLabelColor(colorGray);
			t.setLabelColor(colorGray);
			t.setTextColor(colorGray);
		}
		// Declared final so the listener can compare the clicked atom against it by identity.
		final KVTextLayer.KVTextAtom kvMore = mFenBiInfo.getKVTextAtom("more");
		mFenBiInfo.setOnTextClickListener(new KVTextLayer.OnTextClickListener() {
			@Override
			public void onTextClick(KVTextLayer.KVTextAtom atom) {
				if (atom == kvMore) {
					StockHome home = (StockHome) getParent();
					// If the requested orientation is not portrait, the parent, which must be a
					// StockHome for the cast to work, switches to portrait before the trade-detail
					// page opens.
					if (getModule().getRequestedOrientation() != Configuration.ORIENTATION_PORTRAIT) {
						home.doSwitch2Port();
					}
					gotoFenBi(mCurrGoodsCode);
				}
			}
		});
		for (int i = 0; i < mFenBiTexts.length; i++) {
			KVTextLayer.KVTextAtom kvTextAtom = mFenBiInfo.getKVTextAtom("fenbi_" + i);
			mFenBiTexts[i] = kvTextAtom;
			mFenBiTexts[i].setExLabelColor(colorGray);
		}
		// The tick panel starts hidden, which matches mMMPLayerShowIndex 0 pointing at the bid/ask
		// levels.
		mFenBiInfo.show(false);
	}

	@Override
	protected void initData() {
	}

	/**
	 * On resume, the text colours are applied first, then the page redraws from the data already
	 * cached in Goods, without waiting for the network.
	 */
	@Override
	protected void onPageResume() {
		super.onPageResume();

		if (mTAMainTrend != null) {
			mTAMainTrend.setTextColor(mTextColor);
		}
		if (mTADDX != null) {
			mTADDX.setTextColor(mTextColor);
		}
		// The four refresh steps share one catch that discards the exception, so a throw in an
		// early step skips the later ones.
		try {
			updateGoods();
			// 更新
			onUpdateData();
			updateMMP();
			updateMinute();
		} catch (Exception e) {
		}
	}

	/**
	 * The minute timer only repeats requestData; each reply redraws itself in onDataResponse.
	 */
	@Override
	protected void onMinuteRefresh() {
		requestData();
	}

	@Override
	public void requestData() {
		// Without a goods code, nothing is requested at all.
		if (mCurrGoodsCode == null || mCurrGoodsCode.length() == 0) {
			return;
		}
		requestMinute(mCurrGoodsCode);
		// Level-2 data is requested only when both level-2 layers exist, the goods is a normal
		// stock, and the code does not pass isHH.
		if (mLevel2GroupLayer != null && mLevel2TextLayer != null) {
			// 仅普通股票请求Level2数据
			Goods g = getGoodsManager().getGoods(mCurrGoodsCode);
			if (QuoteUtils.isNormalStock(g)) {
				if (!QuoteUtils.isHH(mCurrGoodsCode)) {
					requestLevel2(mLevel2TeamLayer.getCurrentTeamId(), mCurrGoodsCode);
				}
			}
		}
		// mMMPLayers stays null until updateGoods builds it for a normal stock. Trade ticks are
		// fetched only while their tab is showing.
		if (mMMPLayers != null && (mMMPLayers[mMMPLayerShowIndex] == mFenBiInfo)) {
			requestTradeDetail(mCurrGoodsCode);
		}
	}

	/**
	 * Every request helper builds its package with a frame head of 0, sets the code and hands it
	 * to requestQuote; the replies come back through onDataResponse.
	 */
	private void requestIndexZDNum(String goodsCode) {
		IndexZDNumPackage pkg = new IndexZDNumPackage(
				new QuoteFrameHead((short) 0));
		pkg.setGoodsCode(goodsCode);
		requestQuote(pkg, null);
	}

	/**
	 * Rebuilds the level-2 text row for the chosen team, then requests that team's series. Team 2
	 * lists sell before buy, and ids other than 0, 1 and 2 change nothing.
	 */
	private void requestLevel2(int index, String goodsCode) {
		if (index == 1) {
			mLevel2TextLayer.clearTexts();
			mLevel2TextLayer.addText(mTADDX);
			mLevel2TextLayer.addText(mTATotal);
			// DDX
			requestDDX(mCurrGoodsCode);
		} else if (index == 0) {
			// 趋势
			mLevel2TextLayer.clearTexts();
			mLevel2TextLayer.addText(mTAMainTrend);
			requestTradeOffset(mCurrGoodsCode);
		} else if (index == 2) {
			// Buy和Sell
			mLevel2TextLayer.clearTexts();
			mLevel2TextLayer.addText(mTATotalSell);
			mLevel2TextLayer.addText(mTATotalBuy);
			requestTradeVol(mCurrGoodsCode);
		}
	}

	/**
	 * 请求DDX
	 *
	 * @param goodsCode
	 */
	private void requestDDX(String goodsCode) {
		MinuteDDXPackage pkg = new MinuteDDXPackage(new QuoteFrameHead((short) 0));
		pkg.setGoodsCode(goodsCode);
		requestQuote(pkg, null);
	}

	/**
	 * 请求趋势
	 *
	 * @param goodsCode
	 */
	private void requestTradeOffset(String goodsCode) {
		MinuteTradeOffsetPackage pkg = new MinuteTradeOffsetPackage(new QuoteFrameHead((short) 0));
		pkg.setGoodsCode(goodsCode);
		requestQuote(pkg, null);
	}

	/**
	 * 请求买卖
	 *
	 * @param goodsCode
	 */
	private void requestTradeVol(String goodsCode) {
		MinuteTradeVolPackage pkg = new MinuteTradeVolPackage(new QuoteFrameHead((short) 0));
		pkg.setGoodsCode(goodsCode);
		requestQuote(pkg, null);
	}

	/** 请求分时走势 */
	private void requestMinute(String goodsCode) {
		MinutePackage min = new MinutePackage(new QuoteFrameHead((short) 0));
		min.setGoodsCode(goodsCode);
		requestQuote(min, null);
	}

	/**
	 * Sent after every minute reply; its answer adds one time point to the minute line.
	 */
	private void requestMinuteMine(String goodsCode) {
		MinuteMinePackage mine = new MinuteMinePackage(new QuoteFrameHead((short) 0));
		mine.setGoodsCode(goodsCode);
		requestQuote(mine, null);
	}

	/**
	 * 请求分笔成交明细
	 *
	 * @param goodsCode
	 */
	public void requestTradeDetail(String goodsCode) {
		// Asks for exactly as many ticks as there are tick rows on screen.
		TradeDetailPackage tradeDetail = new TradeDetailPackage(new QuoteFrameHead((short) 0));
		tradeDetail.setGoodsCode(goodsCode);
		tradeDetail.setPageCount(mFenBiTexts.length);
		requestQuote(tradeDetail, null);
	}

	/**
	 * 请求涨跌家数
	 */
	private void requestZDNumData(String goodsCode) {
		IndexZDNumDataPackage pkg = new IndexZDNumDataPackage(new QuoteFrameHead((short) 0));
		pkg.setGoodsCode(goodsCode);
		requestQuote(pkg, null);
	}

	// 响应事件处理
	@Override
	protected void receiveNewData(PageIntent intent) {
		// A missing intent or missing arguments leaves the page unchanged and sends no request.
		if (intent == null || intent.getArguments() == null) {
			return;
		}
		Bundle bundle = intent.getArguments();
		// 接收数据
		receiveData(bundle);
		// 请求数据
		requestData();
	}

	@Override
	protected void receiveData(Bundle bundle) {
		// A bundle without key_goodscode keeps the current code and goods.
		if (bundle == null || !bundle.containsKey("key_goodscode"))
			return;
		// 取得商品代码及商品
		mCurrGoodsCode = bundle.getString("key_goodscode");
		// The goods manager must know this code, because isHK is called on the result without a
		// null check.
		mCurrGoods = getGoodsManager().getGoods(mCurrGoodsCode);

		// The checks run in order, so a goods that passes isHK gets 331 even if it would also pass
		// a later check.
		if (mCurrGoods.isHK()) {
			COUNT_MINUTE = 331;
		} else if (mCurrGoods.isHH()) {
			COUNT_MINUTE = 166;
		} else if (mCurrGoods.isGZQH()) {
			// 股指期货
			COUNT_MINUTE = 271;
		} else {
			COUNT_MINUTE = 241;
		}

		// 更新商品
		updateGoods();
	}

	/**
	 * 切换商品
	 */
	public void updateGoods() {
		// Does nothing until initPage has set mCvMMP. On every goods switch it resets the side
		// panel to its first tab.
		if (mCvMMP != null) {
			// The up/down count bars are shown only for codes that pass isHSIndex.
			if (QuoteUtils.isHSIndex(mCurrGoodsCode)) {
				mIndexZDNumLayer.show(true);
			} else {
				mIndexZDNumLayer.show(false);
			}

			mToolLayer.clearTexts();
			mMMPLayerShowIndex = 0;
			Goods g = getGoodsManager().getGoods(mCurrGoodsCode);

			// 屏蔽level2以外的商品
			if (QuoteUtils.isNormalStock(g)) {
				// Among normal stocks, only level-2 stocks show the second panel, but every normal
				// stock gets both side tabs.
				if (QuoteUtils.isLevel2Stock(g)) {
					mLevel2GroupLayer.show(true);
					mLevel2TextLayer.show(true);
				} else {
					mLevel2GroupLayer.show(false);
					mLevel2TextLayer.show(false);
				}
				mToolLayer.addText(new TextLayer.TextAtom("五档", Color.BLACK));
				mToolLayer.addText(new TextLayer.TextAtom("分笔", Color.BLACK));
				mToolLayer.show(true);
				// Rebuilt on each switch, so toggleMMP cycles over exactly these two layers.
				mMMPLayers = new ChartLayer[] { mTradeInfo, mFenBiInfo };
				mTradeInfo.show(true);
				mFenBiInfo.show(false);
				mCvMMP.setVisibility(View.VISIBLE);
			} else {
				mLevel2GroupLayer.show(false);
				mLevel2TextLayer.show(false);
				mToolLayer.show(false);
				mTradeInfo.show(false);
				mFenBiInfo.show(false);
				// GONE removes the side panel from layout, so the chart can take its width.
				mCvMMP.setVisibility(View.GONE);
			}
			// isHH and isHK goods share the same start and end labels, HS goods get a different
			// pair, and any other goods gets no time labels.
			if (g.isHH() || g.isHK()) {
				mTimeLayer.clearData();
				mTimeLayer.addValue("9:30");
				mTimeLayer.addValue("16:00");
			} else if (g.isHS()) {
				mTimeLayer.clearData();
				mTimeLayer.addValue("9:30");
				mTimeLayer.addValue("15:00");
			} else if (g.isGZQH()) {
				mTimeLayer.clearData();
				mTimeLayer.addValue("9:15");
				mTimeLayer.addValue("15:15");
			} else {
				mTimeLayer.clearData();
			}
			mToolLayer.setCurrentItem(mMMPLayerShowIndex);
			mMinuteLine.setGoodsCode(mCurrGoodsCode);
			// Layout is recalculated first so the redraw uses the new visibility; postInvalidate
			// can be called off the UI thread.
			mCvMMP.forceAdjustLayers();
			mCvMMP.postInvalidate();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onScrollStarted(final int startPos) {
	}

	@Override
	public void onScrolling(final int startPos) {
		// 更新分时数据信息
		mStackLayer.setStartPos(startPos);
		// The price range is computed over the visible window once the stack layer has moved to
		// the new start position.
		float[] minAndMaxVal = mStackLayer.calMinAndMaxValue();
		// 更新成交量
		mVolumeLine.setStartPos(startPos);

		mYAxisLayer.setMinValue(minAndMaxVal[0]);
		mYAxisLayer.setMaxValue(minAndMaxVal[1]);

		// The volume range is computed after the volume line has moved, so both axes describe the
		// same window.
		minAndMaxVal = mVolumeLine.calMinAndMaxValue();

		mYAxisLayerVol.setMinValue(minAndMaxVal[0]);
		mYAxisLayerVol.setMaxValue(minAndMaxVal[1]);
		// 更新视图
		mCvChart.postInvalidate();
	}

	@Override
	public void onScrollFinished() {
	}

	// /////////////////////////////////////////////////////////////////////////
	// = OnActionListener
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public void onActionDown(final ChartLayer layer, final int pos) {
		// 点击开始时，显示设置点击点位置
		mVolumeLine.setCheckPos(pos - mVolumeLine.getStartPos());
		// The touch position is absolute, but check positions are relative to each layer's start;
		// with pos 130 and start 100, the crosshair sits at 30. The text updates below still take
		// the absolute pos.
		mMinuteLine.setCheckPos(pos - mAverageLine.getStartPos());
		mLevel2TeamLayer.setCheckPos(pos - mAverageLine.getStartPos());
		mCvChart.postInvalidate();

		// 更新价格
		updatePriceAndAvg(pos);
		updateVolume(pos);
		updateLevel2(pos);
	}

	/**
	 * Repeats the down handling on every move, so the crosshair and the text follow the finger.
	 */
	@Override
	public void onActionMove(final ChartLayer layer, final int pos) {
		// 滑动时，显示设置点击点位置
		mVolumeLine.setCheckPos(pos - mVolumeLine.getStartPos());
		mMinuteLine.setCheckPos(pos - mAverageLine.getStartPos());
		mLevel2TeamLayer.setCheckPos(pos - mAverageLine.getStartPos());
		mCvChart.postInvalidate();

		// 更新价格
		updatePriceAndAvg(pos);
		updateVolume(pos);
		updateLevel2(pos);
	}

	/**
	 * -1 removes the crosshair; the text then falls back to the last point.
	 */
	@Override
	public void onActionUp(final ChartLayer layer) {
		// 抬起时，取消点击点位置
		mVolumeLine.setCheckPos(-1);
		// With 120 minute values, the price, volume and level-2 texts are reset to index 119.
		mMinuteLine.setCheckPos(-1);
		mLevel2TeamLayer.setCheckPos(-1);
		// 更新价格
		updatePriceAndAvg(mMinuteLine.getValueCount() - 1);
		updateVolume(mVolumeLine.getValueCount() - 1);
		updateLevel2(mMinuteLine.getValueCount() - 1);

		mCvChart.postInvalidate();
	}

	/**
	 * Any non-negative pos is forwarded to the parent, which must be a StockHome. The average text
	 * changes only for an index that exists, and mCurrGoods must be set by then.
	 */
	private void updatePriceAndAvg(int pos) {
		if (pos >= 0) {
			StockHome stockHome = (StockHome) getParent();
			stockHome.updateMinute(pos);
		}

		// An index past the end leaves the previous average text on screen.
		if (pos >= 0 && pos < mAverageLine.getValueCount() && mAverageLine.getValueCount() > 0) {
			mTAAvg.setText("均价:" + mCurrGoods.getPrice(mAverageLine.getValue(pos)));
		}
	}

	private void updateVolume(int pos) {
		if (pos >= 0 && pos < mVolumeLine.getValueCount() && mVolumeLine.getValueCount() > 0) {
			// Shows the bar's raw close value, not the volume formatted by Goods or getVolume.
			mTAVol.setText("现量:" + mVolumeLine.getValue(pos).mClose);
		}
	}

	/**
	 * Works only while the level-2 text is shown. A pos past the end of the data means the latest
	 * values are used.
	 */
	private void updateLevel2(int pos) {
		if (mLevel2TextLayer.isShow() && pos >= 0) {
			int index = mLevel2TeamLayer.getCurrentTeamId();
			if (index == 1) {
				// DDX数据格式处理
				float ddx = 0;
				if (mDDXLayer.getValueCount() > 0) {
					// With DDX closes 1200, -300 and 500 and pos 1, the text reads DDX:-0.300, and
					// the loop below totals 1200 - 300 = 900, shown as 累积:0.900. With no data,
					// both texts show 0.000.
					if (pos >= mDDXLayer.getValueCount()) {
						ddx = mDDXLayer.getLastValue().mClose;
					} else {
						ddx = mDDXLayer.getValue(pos).mClose;
					}
				}

				mTADDX.setText("DDX:" + mDDXFormat.format(ddx / 1000.0f));
				// 累计
				float total = 0;
				// A pos past the end sums every value instead of stopping at pos.
				if (pos >= mDDXLayer.getValueCount()) {
					for (int i = 0; i < mDDXLayer.getValueCount(); i++) {
						total += mDDXLayer.getValue(i).mClose;
					}
				} else {
					for (int i = 0; i <= pos; i++) {
						total += mDDXLayer.getValue(i).mClose;
					}
				}
				mTATotal.setText("累积:" + mDDXFormat.format(total / 1000.0f));

			} else if (index == 0) {
				// 趋势显示无需更新文字
			} else if (index == 2) {
				// 主力买卖显示
				mLevel2TextLayer.clearTexts();
				// The atoms are added again on each call, so this row shows the buy/sell pair even
				// if the previous mode had left other atoms in it.
				mLevel2TextLayer.addText(mTATotalSell);
				mLevel2TextLayer.addText(mTATotalBuy);
				// An index without data shows "--" instead of a number.
				if (pos < mTradeBuyLayer.getValueCount()) {
					mTATotalBuy.setText("总买:" + mTradeBuyLayer.getValue(pos));
				} else {
					mTATotalBuy.setText("总买:--");
				}
				if (pos < mTradeSellLayer.getValueCount()) {
					mTATotalSell.setText("总卖:" + mTradeSellLayer.getValue(pos));
				} else {
					mTATotalSell.setText("总卖:--");
				}
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// = 数据刷新
	// /////////////////////////////////////////////////////////////////////////
	/**
	 * 数据刷新
	 */
	public void onUpdateData() {
		// Copies the cached bid/ask levels from Goods into the ten atoms, then redraws the side
		// panel; any exception is printed and the update stops.
		if (mCurrGoods != null) {
			try {
				// 更新买卖盘和当前价格
				Goods g = mCurrGoods;
				// When mTradeNum is 2, only sell1 (index 4) and buy1 (index 5) get data, and the
				// other eight rows show "--" in the equal colour.
				if (g.mTradeNum == 2) {
					for (int i = 0; i < mTradeTexts.length; i++) {
						if (i == 4) {
							mTradeTexts[i].setLabel(g.getSell1Price());
							mTradeTexts[i].setLabelColor(g.getSell1PriceColor());
							mTradeTexts[i].setText(g.getSell1Volume());
							mTradeTexts[i].setTextColor(g.getVolumeColor());
						} else if (i == 5) {
							mTradeTexts[i].setLabel(g.getBuy1Price());
							mTradeTexts[i].setLabelColor(g.getBuy1PriceColor());
							mTradeTexts[i].setText(g.getBuy1Volume());
							mTradeTexts[i].setTextColor(g.getVolumeColor());
						} else {
							mTradeTexts[i].setLabel("--");
							mTradeTexts[i].setText("--");
							mTradeTexts[i].setLabelColor(mTxtEqualColor);
							mTradeTexts[i].setTextColor(mTxtEqualColor);
						}
						mTradeTexts[i].setExLabelColor(mTextColor);
					}
				} else {
					// Otherwise only the first mTradeNum rows are rewritten; rows past that count
					// keep whatever they showed before.
					for (int i = 0; i < g.mTradeNum; i++) {
						if (i == 0) {
							mTradeTexts[i].setLabel(g.getSell5Price());
							mTradeTexts[i].setLabelColor(g.getSell5PriceColor());
							mTradeTexts[i].setText(g.getSell5Volume());
							mTradeTexts[i].setTextColor(g.getVolumeColor());
						} else if (i == 1) {
							mTradeTexts[i].setLabel(g.getSell4Price());
							mTradeTexts[i].setLabelColor(g.getSell4PriceColor());
							mTradeTexts[i].setText(g.getSell4Volume());
							mTradeTexts[i].setTextColor(g.getVolumeColor());
						} else if (i == 2) {
							mTradeTexts[i].setLabel(g.getSell3Price());
							mTradeTexts[i].setLabelColor(g.getSell3PriceColor());
							mTradeTexts[i].setText(g.getSell3Volume());
							mTradeTexts[i].setTextColor(g.getVolumeColor());
						} else if (i == 3) {
							mTradeTexts[i].setLabel(g.getSell2Price());
							mTradeTexts[i].setLabelColor(g.getSell2PriceColor());
							mTradeTexts[i].setText(g.getSell2Volume());
							mTradeTexts[i].setTextColor(g.getVolumeColor());
						} else if (i == 4) {
							mTradeTexts[i].setLabel(g.getSell1Price());
							mTradeTexts[i].setLabelColor(g.getSell1PriceColor());
							mTradeTexts[i].setText(g.getSell1Volume());
							mTradeTexts[i].setTextColor(g.getVolumeColor());
						} else if (i == 5) {
							mTradeTexts[i].setLabel(g.getBuy1Price());
							mTradeTexts[i].setLabelColor(g.getBuy1PriceColor());
							mTradeTexts[i].setText(g.getBuy1Volume());
							mTradeTexts[i].setTextColor(g.getVolumeColor());
						} else if (i == 6) {
							mTradeTexts[i].setLabel(g.getBuy2Price());
							mTradeTexts[i].setLabelColor(g.getBuy2PriceColor());
							mTradeTexts[i].setText(g.getBuy2Volume());
							mTradeTexts[i].setTextColor(g.getVolumeColor());
						} else if (i == 7) {
							mTradeTexts[i].setLabel(g.getBuy3Price());
							mTradeTexts[i].setLabelColor(g.getBuy3PriceColor());
							mTradeTexts[i].setText(g.getBuy3Volume());
							mTradeTexts[i].setTextColor(g.getVolumeColor());
						} else if (i == 8) {
							mTradeTexts[i].setLabel(g.getBuy4Price());
							mTradeTexts[i].setLabelColor(g.getBuy4PriceColor());
							mTradeTexts[i].setText(g.getBuy4Volume());
							mTradeTexts[i].setTextColor(g.getVolumeColor());
						} else if (i == 9) {
							mTradeTexts[i].setLabel(g.getBuy5Price());
							mTradeTexts[i].setLabelColor(g.getBuy5PriceColor());
							mTradeTexts[i].setText(g.getBuy5Volume());
							mTradeTexts[i].setTextColor(g.getVolumeColor());
						}
						mTradeTexts[i].setExLabelColor(mTextColor);
					}
				}
				// Layout is recalculated because the widths of the new labels may change how the
				// layer is arranged.
				mCvMMP.forceAdjustLayers();
				mCvMMP.postInvalidate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears all twelve tick rows to "--", then fills them from the trade details cached in Goods,
	 * so fewer ticks leave the bottom rows blank.
	 */
	private void updateMMP() {
		if (mCurrGoods != null) {
			int color = FontUtils.COLOR_EQUAL;
			for (int i = 0; i < mFenBiTexts.length; i++) {
				mFenBiTexts[i].setExLabel("--");
				mFenBiTexts[i].setLabel("--");
				mFenBiTexts[i].setLabelColor(color);
				mFenBiTexts[i].setText("--");
				mFenBiTexts[i].setTextColor(color);
			}
			int marketCode = mCurrGoods.getMarketCode();
			// Every cached tick is formatted, but only the first twelve reach a row.
			for (int i = 0; i < mCurrGoods.getTradeDetailDataCount(); i++) {
				TradeDetailData tradeDetailData = mCurrGoods.getTradeDetailData(i);
				String time;
				// Market codes 7 and 8 use the hhmmss pattern; every other market uses hhmm.
				if (marketCode == 7 || marketCode == 8) {
					time = DateUtils.formatTime(tradeDetailData.mTime, "hhmmss");
				} else {
					time = DateUtils.formatTime(tradeDetailData.mTime, "hhmm");
				}
				String price = mCurrGoods.getPrice(tradeDetailData.mPrice);
				int priceColor = mCurrGoods.getPriceColor(tradeDetailData.mPrice);
				String vol;
				int volColor = FontUtils.COLOR_EQUAL;
				// A zero volume shows "--" in the equal colour. Otherwise trade flag 0 gives the
				// fall colour and any other flag gives the rise colour.
				if (tradeDetailData.mVolume == 0) {
					vol = "--";
					volColor = FontUtils.COLOR_EQUAL;
				} else {
					vol = String.valueOf(getVolume(tradeDetailData.mVolume));
					if (tradeDetailData.mTradeFlag == 0) {
						volColor = FontUtils.COLOR_FALL;
					} else {
						volColor = FontUtils.COLOR_RISE;
					}
				}

				if (i <= mFenBiTexts.length - 1) {
					mFenBiTexts[i].setExLabel(time);
					mFenBiTexts[i].setLabel(price);
					mFenBiTexts[i].setLabelColor(priceColor);
					mFenBiTexts[i].setText(vol);
					mFenBiTexts[i].setTextColor(volColor);
				}
			}
			// A postInvalidate alone is enough here, because only the text changes, not the
			// layout.
			mCvMMP.postInvalidate();
		}
	}

	/**
	 * DecimalFormat rounds half to even by default, so 125000 becomes 12.5 and prints "12万".
	 * Exactly 100000 is not above the threshold and prints "100000".
	 */
	public String getVolume(float volume) {
		String flag = "";
		if (volume < 0) {
			flag = "-";
			volume = -volume;
		}
		// Values above 100,000,000 show in units of 亿 with no decimals, and values above 100,000
		// show in units of 万. For example, 250000 shows as 25万. Smaller values are cut to an int.
		// A sign is added back when the input is negative.
		return volume > 100000000 ? flag + VOLUME_FORMATER.format(volume / 100000000) + "亿"
				: volume > 100000 ? flag + VOLUME_FORMATER.format(volume / 10000) + "万" : flag + Float.valueOf(volume).intValue();
	}

	/**
	 * 分时走势
	 */
	private void updateMinute() {
		// Rebuilds the price, average and volume layers from the minute data cached in Goods. The
		// level-2 layers are not cleared here, but their max count is kept in line with the
		// others.
		mMinuteLine.clear();
		mAverageLine.clear();
		mVolumeLine.clear();

		mMinuteLine.setMaxCount(COUNT_MINUTE);
		mAverageLine.setMaxCount(COUNT_MINUTE);
		mVolumeLine.setMaxCount(COUNT_MINUTE);

		mDDXLayer.setMaxCount(COUNT_MINUTE);
		mTradeOffsetLayer.setMaxCount(COUNT_MINUTE);
		mTradeBuyLayer.setMaxCount(COUNT_MINUTE);
		mTradeSellLayer.setMaxCount(COUNT_MINUTE);

		// 由累计成交量计算每分钟成交量
		MinuteData mLastMinuteData = null;
		// Turns cumulative volume into per-point volume by subtracting the latest earlier entry
		// whose cumulative volume is positive. For example, 100, 250, 0, 400 gives bars 100, 150,
		// 0, 150, since 400 - 250 = 150.
		for (int i = 0; i < mCurrGoods.getMinuteDataCount(); i++) {
			MinuteData miuteData = mCurrGoods.getMinuteData(i);
			int vol = 0;
			if (i == 0) {
				vol = miuteData.mVolume;
			} else {
				MinuteData lastMinuteData = mCurrGoods.getMinuteData(i - 1);
				if (lastMinuteData.mVolume > 0) {
					mLastMinuteData = lastMinuteData;
				}
				// A zero cumulative entry gives a zero bar, and it is never used as the base for
				// later differences.
				if (miuteData.mVolume == 0) {
					vol = 0;
				} else if (mLastMinuteData == null) {
					vol = miuteData.mVolume;
				} else {
					vol = miuteData.mVolume - mLastMinuteData.mVolume;
				}
			}

			mVolumeLine.addValue(new ColumnarLayer.ColumnarAtom(vol));
			mMinuteLine.addValue(miuteData.mPrice);
			mAverageLine.addValue(miuteData.mAvgPrice);
		}

		// 价格Y坐标
		// 取得最大最小值
		float[] minAndMaxVal = mStackLayer.calMinAndMaxValue();

		// 实际中间值
		int lastPrice = mCurrGoods.getLastVal();

		// Widens the range so the previous close sits in the middle. With a close of 1000, min 980
		// and max 1030, the offsets are 20 and 30, so min becomes 970 and max stays 1030.
		float min = minAndMaxVal[0];
		float max = minAndMaxVal[1];
		// 取得绝对值大的一方的差额，确定最终最大值和最小值
		float minOffset = Math.abs(min - lastPrice);
		float maxOffset = Math.abs(max - lastPrice);
		// When both offsets are equal, min and max are set to the values they already had, so the
		// range stays centred.
		if (minOffset > maxOffset) {
			max = lastPrice + minOffset;
		} else if (minOffset < maxOffset) {
			min = lastPrice - maxOffset;
		} else {
			min = lastPrice - maxOffset;
			max = lastPrice + maxOffset;
		}
		minAndMaxVal = new float[] { min, max };

		mStackLayer.setExtMinValue(minAndMaxVal[0]);
		mStackLayer.setExtMaxValue(minAndMaxVal[1]);

		mYAxisLayer.setMinValue(minAndMaxVal[0]);
		mYAxisLayer.setMaxValue(minAndMaxVal[1]);

		// The volume axis keeps its old range if the volume line returns no range.
		minAndMaxVal = mVolumeLine.calMinAndMaxValue();
		if (minAndMaxVal != null) {
			mYAxisLayerVol.setMinValue(minAndMaxVal[0]);
			mYAxisLayerVol.setMaxValue(minAndMaxVal[1]);
		}

		// 更新一次价格和均价
		updatePriceAndAvg(mMinuteLine.getValueCount() - 1);
		// Resets the price, average and volume texts to the newest point after each rebuild.
		updateVolume(mVolumeLine.getValueCount() - 1);
		// 更新视图
		mCvChart.forceAdjustLayers();
		mCvChart.postInvalidate();
	}

	// /////////////////////////////////////////////////////////////////////////
	// = DataReceiver
	// /////////////////////////////////////////////////////////////////////////

	@Override
	protected void onDataFinish(DataPackageImpl dataPkg) {
		// The up/down count request for HS index codes is sent only after a minute package
		// finishes. Its scaling reads the minute line's range, which must be filled first.
		if (dataPkg instanceof MinutePackage) {
			if (QuoteUtils.isHSIndex(mCurrGoodsCode)) {
				requestIndexZDNum(mCurrGoodsCode);
			}
		}
	}

	@Override
	protected void onDataResponse(DataPackageImpl dataPkg) {
		// Sends each reply to its parser by package type; each branch reads only its own response
		// block and does nothing when that block is absent.
		super.onDataResponse(dataPkg);
		// 判断数据类型
		if (dataPkg instanceof MinutePackage) {
			MinutePackage minutePkg = ((MinutePackage) dataPkg);
			byte[] data = minutePkg.getResponseData(2942);
			if (data != null) {
				// The goods is looked up from the package's own code, but updateMinute below draws
				// mCurrGoods.
				Goods g = getGoodsManager().getGoods(minutePkg.getGoodsCode());

				try {
					// The header is read in this order: tag byte, mine count byte, star count
					// byte, end index short, record count short. Every read must keep this order.
					StructResponse response = new StructResponse(data);

					// 数据标示
					int tag = response.readByte();

					// 设置矿工
					g.mMineNum = response.readByte();

					// 设置五星
					g.mStarNum = response.readByte();

					// 设置分钟索引
					int index = response.readShort();
					// 数据长度
					int readNum = response.readShort();

					// 当朝变昨时此处为数据的时间集合
					if (QuoteConfig.G_ZIPSIGN == 2) {
						// When G_ZIPSIGN is 2, a status byte, a count and that many pairs of
						// shorts are read and discarded, so the records after them start at the
						// right offset.
						response.readByte(); // 压缩状态1满足TimeSYarray与Yarray关联；0不满足关联
						int timeSYarray = response.readShort();

						for (int i = 0; i < timeSYarray; i++) {
							response.readShort();
							response.readShort();
						}
					}

					// A zero price or zero average repeats the last non-zero value, starting from
					// the goods' previous close. With a close of 1000, prices 0, 1010, 0 become
					// 1000, 1010, 1010.
					int lastCurrPrice = g.getLastVal();
					int lastAvgPrice = lastCurrPrice;
					// Each record is four ints, plus a fifth when tag is not 0. The records fill
					// the slots that end just before index, so with index 240 and 3 records they
					// go into 237, 238 and 239.
					for (int i = 0; i < readNum; i++) {
						// 取得时间
						int time = response.readInt();
						// 取得当前价
						int currPrice = response.readInt();
						if (currPrice == 0)
							currPrice = lastCurrPrice;
						else
							lastCurrPrice = currPrice;
						// 当前总量
						int allVol = response.readInt();
						// 取得均价
						int avgPrice = response.readInt();
						if (avgPrice == 0)
							avgPrice = lastAvgPrice;
						else
							lastAvgPrice = avgPrice;
						// 暂时不用
						if (tag != 0)
							response.readInt();

						// 更新分时数据
						g.updateOrAddMinuteData(index - readNum + i, currPrice, avgPrice, allVol, time);
					}
					// 更新分时显示数据
					updateMinute();
				} catch (Exception e) {
					// A parse failure is printed, and the minute-mine request below still goes
					// out.
					e.printStackTrace();
				}
				// 取得当时的我的画线点
				requestMinuteMine(g.getGoodsCode());
			}

		} else if (dataPkg instanceof MinuteDDXPackage) {
			MinuteDDXPackage level2Pkg = ((MinuteDDXPackage) dataPkg);

			// The layer is cleared before parsing, so the reply fully replaces the previous DDX
			// series.
			byte[] data = level2Pkg.getResponseData(2922);
			if (data != null) {
				StructResponse in = new StructResponse(data);
				// A negative count is clamped to 0, which leaves the DDX layer empty.
				int num = Math.max(0, in.readShort());
				mDDXLayer.clear();
				// Each signed short is stored in column 0 of its row; the loop below turns
				// neighbouring values into bars.
				int[][] temp = new int[num][2];
				for (int i = 0; i < num; i++) {
					temp[i][0] = in.readShortWithSign();
				}
				// 计算
				if (num > 0) {
					int[][] dataDDE = new int[Math.max(241, num)][2];
					System.arraycopy(temp, 0, dataDDE, 0, num);
					// Bars start at index 1, so n values give n - 1 bars. For example, 100, 160,
					// 130 gives bars 60 and -30.
					for (int i = 1; i < temp.length; i++) {
						dataDDE[i][1] = temp[i][0] - temp[i - 1][0];

						ColumnarLayer.ColumnarAtom atom = new ColumnarLayer.ColumnarAtom(dataDDE[i][1]);
						mDDXLayer.addValue(atom);
					}
				}

				// The level-2 axis takes the range of the team layer; the text is then refreshed
				// for the last minute index.
				float[] minAndMax = mLevel2TeamLayer.calMinAndMaxValue();
				mYaxisLevel2.setMinValue(minAndMax[0]);
				mYaxisLevel2.setMaxValue(minAndMax[1]);
				updateLevel2(mMinuteLine.getValueCount() - 1);
				mCvChart.forceAdjustLayers();
				mCvChart.postInvalidate();
			}
		} else if (dataPkg instanceof MinuteTradeOffsetPackage) {
			MinuteTradeOffsetPackage level2Pkg = ((MinuteTradeOffsetPackage) dataPkg);

			// Each value read becomes one trend bar, replacing the old series.
			byte[] data = level2Pkg.getResponseData(2923);
			if (data != null) {
				StructResponse in = new StructResponse(data);
				// This count is not clamped, but a negative count just skips the loop and leaves
				// the layer empty.
				int num = in.readShort();
				mTradeOffsetLayer.clear();
				for (int i = 0; i < num; i++) {
					int offset = in.readSpecialSignInt();
					ColumnarLayer.ColumnarAtom atom = new ColumnarLayer.ColumnarAtom(offset);
					mTradeOffsetLayer.addValue(atom);
				}

				float[] minAndMax = mLevel2TeamLayer.calMinAndMaxValue();
				mYaxisLevel2.setMinValue(minAndMax[0]);
				mYaxisLevel2.setMaxValue(minAndMax[1]);
				updateLevel2(mMinuteLine.getValueCount() - 1);
				mCvChart.forceAdjustLayers();
				mCvChart.postInvalidate();
			}
		} else if (dataPkg instanceof MinuteTradeVolPackage) {
			MinuteTradeVolPackage level2Pkg = ((MinuteTradeVolPackage) dataPkg);

			// Reads a count, then one buy int and one sell int per record; both lines are cleared
			// first so they stay the same length.
			byte[] data = level2Pkg.getResponseData(2924);
			if (data != null) {
				StructResponse in = new StructResponse(data);
				int num = in.readShort();
				mTradeBuyLayer.clear();
				mTradeSellLayer.clear();
				for (int i = 0; i < num; i++) {
					int buy = in.readInt();
					int sell = in.readInt();
					mTradeBuyLayer.addValue(buy);
					mTradeSellLayer.addValue(sell);
				}

				float[] minAndMax = mLevel2TeamLayer.calMinAndMaxValue();
				mYaxisLevel2.setMinValue(minAndMax[0]);
				mYaxisLevel2.setMaxValue(minAndMax[1]);
				// 累计信息
				mTATotalBuy.setText(String.valueOf(mTradeBuyLayer.getLastValue()));
				mTATotalSell.setText(String.valueOf(mTradeSellLayer.getLastValue()));

				updateLevel2(mMinuteLine.getValueCount() - 1);
				mCvChart.forceAdjustLayers();
				mCvChart.postInvalidate();
			}
		} else if (dataPkg instanceof IndexZDNumPackage) {
			IndexZDNumPackage indexZDNumPkg = ((IndexZDNumPackage) dataPkg);

			// Draws the up/down counts as bars in price units around the previous close, so they
			// share the minute line's scale.
			byte[] data = indexZDNumPkg.getResponseData(2965);
			if (data != null) {
				try {
					StructResponse in = new StructResponse(data);

					int count = in.readShort();

					mIndexZDNumLayer.clear();

					// mCurrGoods must be set, and the minute line must already hold data, or the
					// range used for scaling is not valid.
					float lastPrice = mCurrGoods.getLastVal();

					// The extreme values are taken relative to the previous close, which becomes
					// the bar base value.
					mIndexZDNumLayer.setExtMaxValue(mMinuteLine.getMaxValue() - lastPrice);
					mIndexZDNumLayer.setExtMinValue(mMinuteLine.getMinValue() - lastPrice);
					mIndexZDNumLayer.setBaseValue(lastPrice);

					// One percent of a quarter of the price range. With max 3050 and min 2950,
					// rate is 100 / 4 / 100 = 0.25, so a byte of 40 gives a bar of 10.
					float rate = (mMinuteLine.getMaxValue() - mMinuteLine.getMinValue()) / 4 / 100;
					for (int i = 0; i < count; i++) {
						// The int cast drops the fraction, so -3 × 0.25 = -0.75 gives 0.
						int vol = (int) (in.readByte() * rate);

						ColumnarLayer.ColumnarAtom atom = new ColumnarLayer.ColumnarAtom(vol);
						mIndexZDNumLayer.addValue(atom);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (mCvChart != null) {
					mCvChart.forceAdjustLayers();
					mCvChart.postInvalidate();
				}
			}
		} else if (dataPkg instanceof TradeDetailPackage) {
			TradeDetailPackage tradeDetailPkg = (TradeDetailPackage) dataPkg;
			// The header is a mark byte, a date int that is read but not used, and a record count
			// short. Each record has time, price with flag, and volume, plus one extra int when
			// the mark is 1.
			byte[] data = tradeDetailPkg.getResponseData(2941);
			if (data != null) {
				StructResponse response = new StructResponse(data);
				Goods g = getGoodsManager().getGoods(tradeDetailPkg.getGoodsCode());
				if (g != null) {
					try {
						int dataMark = response.readByte();
						int systemDate = response.readInt();
						int readNum = response.readShort();
						// Old ticks are cleared before the new ones are added, so the reply
						// replaces the list instead of adding to it.
						g.clearTradeDetailData();
						// The counter runs downward, but the records are still read in stream
						// order, and each one is added in the order it arrives.
						for (int i = readNum - 1; i >= 0; i--) {
							int timeOfDay = response.readInt();
							int priceAndFlag = response.readInt();
							int tradeVolumes = response.readInt();
							if (dataMark == 1)
								response.readInt();
							// The arithmetic shift copies the top bit, so the flag is -1 when that
							// bit is set and 0 when it is not. The mask keeps the low 31 bits as
							// the price, so 0x800003E8 gives flag -1 and price 1000.
							int tradeFlag = priceAndFlag >> 31;
							int price = priceAndFlag & 0x7FFFFFFF;
							// 更新
							g.addTradeDetailData(price, tradeVolumes, timeOfDay, tradeFlag);
						}
					} catch (Exception e) {
					}
				}
				// Runs even if parsing threw partway through, showing whatever ticks were added
				// before the failure.
				updateMMP();
			}
		} else if (dataPkg instanceof IndexZDNumDataPackage) {
			IndexZDNumDataPackage zdNumPkg = (IndexZDNumDataPackage) dataPkg;
			// Stores the up/equal/down counts and the related fields in the goods, then repaints
			// the side panel; the goods must exist, because there is no null check.
			byte[] data = zdNumPkg.getResponseData(2206);
			if (data != null) {
				StructResponse response = new StructResponse(data);
				Goods g = getGoodsManager().getGoods(zdNumPkg.getGoodsCode());
				g.mRiseNum = response.readShort();
				g.mEqualNum = response.readShort();
				g.mFallNum = response.readShort();
				g.mAvgPrice = response.readInt();
				g.mWeightAvgPrice = response.readInt();
				g.mLTP = response.readInt();
				g.mZGB = response.readInt();

				mCvMMP.postInvalidate();
			}
		} else if (dataPkg instanceof MinuteMinePackage) {
			MinuteMinePackage minuteMinePkg = (MinuteMinePackage) dataPkg;
			// The reply carries a single time int, which is added to the minute line as a mark.
			byte[] data = minuteMinePkg.getResponseData(2957);
			if (data != null) {
				int time = new StructResponse(data).readInt();
				if (mMinuteLine != null) {
					mMinuteLine.addTime(time);
					mCvChart.postInvalidate();
				}
			}
		}
	}

	/**
	 * 选择主题
	 * @param theme 1为深色主题
	 */
	@Override
	public void onChangeTheme(int theme) {
		// Theme 1 uses the dark colours for the bid/ask text and the price and average lines; any
		// other value uses the light colours.
		if (theme == 1) {
			mTradeInfo.setTextColor(FontUtils.COLOR_TXT_MM_DARK);
			mMinuteLine.setLineColor(FontUtils.COLOR_LINE_MINUTE_DARK);
			mAverageLine.setLineColor(FontUtils.COLOR_LINE_AVERAGE_DARK);
		} else {
			mTradeInfo.setTextColor(FontUtils.COLOR_TXT_MM);
			mMinuteLine.setLineColor(FontUtils.COLOR_LINE_MINUTE);
			mAverageLine.setLineColor(FontUtils.COLOR_LINE_AVERAGE);
		}

		if (mToolLayer != null) {
			mToolLayer.setItemSelectedBackgroundColor(mTabItemBgColor);
			// In theme 1, the selected tab text uses the same colour as unselected text; otherwise
			// it uses mSelectedTextColor.
			if( theme == 1 ) {
				mToolLayer.setItemTextColor( mTextColor );
				mToolLayer.setItemSelectedTextColor( mTextColor );
			} else {
				mToolLayer.setItemTextColor( mTextColor );
				mToolLayer.setItemSelectedTextColor( mSelectedTextColor );
			}
			if(mCvMMP != null) {
				mCvMMP.postInvalidate();
			}
		}

		if( mYaxisLevel2 != null ) {
			mYaxisLevel2.setColor(mTextColor);
		}
		if( mYAxisLayerVol != null ) {
			mYAxisLayerVol.setColor(mTextColor);
		}
		if(mCvChart != null) {
			mCvChart.postInvalidate();
		}
	}

	/**
	 * 把五档行情和分笔进行切换
	 */
	private void toggleMMP() {
		// Moves to the next side layer and wraps at the end. This relies on mMMPLayers having been
		// built by updateGoods.
		mMMPLayerShowIndex++;
		if (mMMPLayerShowIndex >= mMMPLayers.length) {
			mMMPLayerShowIndex = 0;
		}
		// Only the selected layer is shown, so the two panels never draw on top of each other.
		for (int i = 0; i < mMMPLayers.length; i++) {
			mMMPLayers[i].show(mMMPLayerShowIndex == i);
		}
		// Trade ticks are fetched again each time their tab appears, so the list is fresh when
		// shown.
		if (mMMPLayers[mMMPLayerShowIndex] == mFenBiInfo) {
			requestTradeDetail(mCurrGoodsCode);
		}
		mToolLayer.setCurrentItem(mMMPLayerShowIndex);
		mCvMMP.postInvalidate();
	}

}
