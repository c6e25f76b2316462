/*
 * Charts a fund's trend for one goods code. receiveNewData sets the code, the matching Goods and a
 * currency flag. requestData loads a text layout that fits the flag, and requestFundTrend sends
 * the flag with the request. onDataResponse refills the line layers, the parallel date list and
 * the x-axis end labels, recomputes the y range, and shows the last point's text. Touch callbacks
 * from the stack layer move the check position and refresh the text from the same index.
 */
package cn.ixrira.page.quote.fund;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.ixrira.data.Goods;
import cn.ixrira.data.pkg.quote.FundTrendPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.ChartLayer;
import com.gallenia.libs.chart.layers.LineLayer;
import com.gallenia.libs.chart.layers.StackLayer;
import com.gallenia.libs.chart.layers.TextLayer;
import com.gallenia.libs.chart.layers.XAxisLayer;
import com.gallenia.libs.chart.layers.YAxisLayer;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * 基金走势
 */
public class FundTrendPage extends PageImpl implements ChartLayer.OnScrollListener, ChartLayer.OnActionListener {

    /**
     * Owns the y range calculation and is the only layer given this page as its action listener.
     */
    private StackLayer mStackLayer = null;

    /**
     * Holds one value per date: the currency yield in currency mode, otherwise the current value.
     */
    private LineLayer mMinuteLine = null;

    /**
     * Filled only in non-currency mode. Its start position is the offset used when placing the
     * minute line's check mark.
     */
    private LineLayer mAverageLine = null;

    private ChartView chartView = null;

    private YAxisLayer mYAxisLayer = null;

    private XAxisLayer mXAxisLayer = null;

    /**
     * Starts empty rather than null, so requestData's null check does not hold back a request
     * before any code arrives.
     */
    private String mCurrGoodsCode = "";

    private Goods mCurrGoods = null;

    private TextLayer mTextLayer = null;

    /**
     * Chooses the text layout, the request flag and whether the cumulative line and text are used.
     */
    private boolean mIsCurrency = false;

    private TextLayer.TextAtom mTADate = null;

    private TextLayer.TextAtom mTAValue = null;

    /**
     * Set only when the non-currency layout is loaded and written only in that mode.
     */
    private TextLayer.TextAtom mTATotalValue = null;

    /**
     * Index-aligned with mMinuteLine's values, so updatePriceArea can read a date with the same
     * pos.
     */
    private List<String> mLstDates = new ArrayList<String>();

    @Override
    protected void initPage() {
        chartView = (ChartView) findViewById(R.id.fundtrend_chartview);
        // Each layer is found by a tag that must exist in the chart layout, and is cast to the
        // expected layer type.
        mYAxisLayer = (YAxisLayer) chartView.getLayerByTag("yaxis");
        mYAxisLayer.setOnFormatDataListener(new YAxisLayer.OnFormatDataListener() {
            @Override
            public String onFormatData(Paint paint, float val) {
                // Before any Goods is known, labels show the raw float; afterwards Goods.getProfit
                // formats them.
                if (null == mCurrGoods) {
                    return String.valueOf(val);
                } else {
                    return mCurrGoods.getProfit(val);
                }
            }
        });
        mXAxisLayer = (XAxisLayer) chartView.getLayerByTag("minuteLine_xaxis");
        mMinuteLine = (LineLayer) chartView.getLayerByTag("minuteLine");
        mMinuteLine.setFloorValue(0.0F, false);
        mAverageLine = (LineLayer) chartView.getLayerByTag("averageLine");
        mStackLayer = (StackLayer) chartView.getLayerByTag("stackLayer");
        mMinuteLine.showHGrid(3);
        mMinuteLine.showVGrid(3);
        mStackLayer.setOnActionListener(this);
        mTextLayer = (TextLayer) chartView.getLayerByTag("textLayer");

    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        if (mYAxisLayer != null) {
            mYAxisLayer.setColor(mTextColor);
        }
        if (mMinuteLine != null) {
            mMinuteLine.setLineColor(mTextColor);
        }
        requestData();
    }

    /**
     * 请求数据
     */
    @Override
    public void requestData() {
        if (getUserVisibleHint() && mCurrGoodsCode != null) {
            if (mTextLayer != null) {
                // The text layer is reloaded on every request, so a flag change from
                // receiveNewData takes effect next time. The atoms are fetched again because
                // setData replaces them.
                if (mIsCurrency) {
                    mTextLayer.setData(R.xml.data_fundtrend_value_currency);
                    mTADate = mTextLayer.getTextAtom("date");
                    mTADate.setTextColor(mTextColor);
                    mTAValue = mTextLayer.getTextAtom("value");
                    mTAValue.setTextColor(mTextColor);
                } else {
                    mTextLayer.setData(R.xml.data_fundtrend_value);
                    mTADate = mTextLayer.getTextAtom("date");
                    mTADate.setTextColor(mTextColor);
                    mTATotalValue = mTextLayer.getTextAtom("totalValue");
                    mTAValue = mTextLayer.getTextAtom("value");
                    mTAValue.setTextColor(mTextColor);
                }
            }
            requestFundTrend(mCurrGoodsCode);
        }
    }

    /**
     * 请求基金走势
     * 
     * @param goodsCode
     */
    private void requestFundTrend(String goodsCode) {
        // 提示正在加载
        showProgress();

        // 通知服务器查询数据
        FundTrendPackage fmPkg = new FundTrendPackage(new QuoteFrameHead((short) 0));
        fmPkg.setGoodsCode(goodsCode);
        fmPkg.setCurrency(mIsCurrency);
        // No empty helper is passed; the loading state comes from showProgress here and
        // dismissProgress in onDataResponse.
        requestQuote(fmPkg, null);
    }

    @Override
    protected void receiveNewData(PageIntent intent) {
        if (intent != null && intent.getArguments() != null) {
            Bundle bundle = intent.getArguments();
            if (bundle.containsKey("key_goodscode")) {
                mCurrGoodsCode = bundle.getString("key_goodscode");
                // mCurrGoods is looked up only when a code is delivered. updatePriceArea
                // falls back to the raw value while it is null.
                mCurrGoods = getGoodsManager().getGoods(mCurrGoodsCode);
            }
            // The flag is read on its own, independent of whether a code was sent.
            if (bundle.containsKey("key_is_currency")) {
                mIsCurrency = bundle.getBoolean("key_is_currency");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onScrolling(int startPos) {
        // Y轴
        mStackLayer.setStartPos(startPos);
        // The y range is recomputed from the stack layer after its start position moves, so the
        // axis follows the visible window.
        float[] minAndMaxVal = mStackLayer.calMinAndMaxValue();
        mYAxisLayer.setMinValue(minAndMaxVal[0]);
        mYAxisLayer.setMaxValue(minAndMaxVal[1]);
        chartView.postInvalidate();
    }

    @Override
    public void onActionMove(ChartLayer layer, int pos) {
        // 重画分时点击框
        mMinuteLine.setCheckPos(pos - mAverageLine.getStartPos());
        // 更新价格数据
        updatePriceArea(pos);
        chartView.postInvalidate();
    }

    @Override
    public void onActionUp(ChartLayer layer) {
        // 重画分时点击框
        mMinuteLine.setCheckPos(-1);
        // 更新价格数据
        updatePriceArea(mMinuteLine.getValueCount() - 1);
        chartView.postInvalidate();
    }

    @Override
    public void onActionDown(ChartLayer layer, int pos) {
        // 重画分时点击框
        mMinuteLine.setCheckPos(pos - mAverageLine.getStartPos());
        // 更新价格数据
        updatePriceArea(pos);
        chartView.postInvalidate();
    }

    @Override
    public void onScrollFinished() {
    }

    @Override
    public void onScrollStarted(int startPos) {
    }

    /**
     * 更新价格信息
     * 
     * @param pos
     */
    private void updatePriceArea(int pos) {
        // Out-of-range positions leave the text unchanged. With 30 values, pos 30 is ignored and
        // pos 29 shows the last point.
        if (pos >= 0 && pos < mMinuteLine.getValueCount() && mMinuteLine.getValueCount() > 0) {
            if (mIsCurrency) {
                mTAValue.setText("累计收益率:" + (null == mCurrGoods ? String.valueOf(mMinuteLine.getValue(pos)) : mCurrGoods.getProfit(mMinuteLine.getValue(pos))));
            } else {
                mTAValue.setText("净值:" + (null == mCurrGoods ? String.valueOf(mMinuteLine.getValue(pos)) : mCurrGoods.getProfit(mMinuteLine.getValue(pos))));
            }
            mTADate.setText("日期:" + mLstDates.get(pos));
        }

        // In currency mode the average line stays empty, so this block is skipped.
        if (pos >= 0 && pos < mAverageLine.getValueCount() && mAverageLine.getValueCount() > 0) {
            if (!mIsCurrency) {
                mTATotalValue.setText("累计:" + (null == mCurrGoods ? String.valueOf(mAverageLine.getValue(pos)) : mCurrGoods.getProfit(mAverageLine.getValue(pos))));
            }
        }
    }

    @Override
    protected void onDataResponse(DataPackageImpl pkg) {
        if (pkg instanceof FundTrendPackage) {
            // 关闭等待动画
            dismissProgress();
            FundTrendPackage fundTrend = (FundTrendPackage) pkg;
            // Two block ids are tried in turn, and the first non-null block is decoded.
            byte[] data = fundTrend.getResponseData(0x0907);
            if (data == null) {
                data = fundTrend.getResponseData(0x090c);
            }
            if (data != null) {
                StructResponse in = new StructResponse(data);
                int num = in.readShort();
                // All series and axis labels are cleared first, so old points do not mix with the
                // new ones.
                mMinuteLine.clear();
                mAverageLine.clear();
                mLstDates.clear();
                mXAxisLayer.clearData();
                for (int i = 0; i < num; i++) {
                    int date = in.readInt();
                    // Branches on the package's own flag, not the page field, so the layout
                    // matches how this response was requested. Currency rows hold two ints; other
                    // rows hold three.
                    if (fundTrend.isCurrency()) {
                        int m7DProfitRate = in.readInt();
                        mMinuteLine.addValue(m7DProfitRate);
                        mLstDates.add(String.valueOf(date));
                    } else {
                        int currValue = in.readInt();
                        int totalValue = in.readInt();
                        mMinuteLine.addValue(currValue);
                        mAverageLine.addValue(totalValue);
                        mLstDates.add(String.valueOf(date));
                    }

                    // Only the first and last dates label the x axis. With num 1 only the i == 0
                    // branch runs, so a single label is added.
                    if (i == 0) {

                        mXAxisLayer.addValue(String.valueOf(date));

                    } else if (i == num - 1) {
                        mXAxisLayer.addValue(String.valueOf(date));

                    }
                }
                // 重新计算Y轴最小和最大值
                float[] minAndMaxVal = mStackLayer.calMinAndMaxValue();
                mYAxisLayer.setMinValue(minAndMaxVal[0]);
                mYAxisLayer.setMaxValue(minAndMaxVal[1]);

                // 将点击条移动至最后
                updatePriceArea(mMinuteLine.getValueCount() - 1);

                // Layers are readjusted after their data and y range change, then redrawn off the
                // UI call.
                chartView.forceAdjustLayers();
                chartView.postInvalidate();

            }
        }
    }
}
