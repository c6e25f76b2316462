/*
 * Shows a trading user's holdings in five lists (ordinary, fund, OTC, HGT and margin positions),
 * two asset summary areas and a pie chart of each kind's share of market value. A refresh is one
 * chain of requests. requestData starts it, and each first-page request (start position 0) starts
 * the next from its onRequestFinish. The chain ends in the balance queries, which set the five
 * float balances and redraw the pie through updatePie. Each list has a Wrapper, a "more" helper,
 * an empty-state helper and a key/value list for detail pages, and mRefreshListener hears every
 * request start and end.
 */
package cn.ixrira.page.trade.common;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.hgt.HGTAssetsPage;
import cn.ixrira.page.trade.margin.MTAssetsPage;
import cn.ixrira.page.trade.otc.OTCPositionPage;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.PieLayer;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.tangram.helper.DataRenderHelper;
import com.gallenia.libs.utils.MetricsUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Overrides the base page hooks initPage, initData, onPageResume and requestData to build the
 * views once and then reload all data each time the page resumes.
 */
public class TotalPositionPage extends TradeImpl {

    // 普通持仓
    private ListView							mLvCommon			= null;
    /**
     * Each position kind keeps the same pieces: a Wrapper around the list adapter that holds the
     * rows, an InfoMoreHelper on the list's more_flipper view for paging, an InfoEmptyHelper on a
     * separate empty view whose retry reloads from position 0, and a key/value list.
     */
    private Wrapper								mCommonWrapper		= null;
    private InfoMoreHelper						mCommonMoreHelper	= null;
    private InfoEmptyHelper						mCommonEmptyHelper	= null;
    /**
     * Filled only while still empty, from the first successful response, and then kept for the
     * page's life; gotoRecordDetail receives it with each tapped row. Later refreshes never
     * replace it. The other four lists work the same way.
     */
    private List<BasicNameValuePair>			mCommonLstPairs		= new ArrayList<BasicNameValuePair>();
    // 场外基金持仓
    private ListView							mLvOFPosition		= null;
    private Wrapper								mOFPositionWrapper	= null;
    private InfoMoreHelper						mOFPositionMoreHelper	= null;
    private InfoEmptyHelper						mOFPositionEmptyHelper	= null;
    private List<BasicNameValuePair>			mOFPositionLstPairs	= new ArrayList<BasicNameValuePair>();
    // OTC持仓
    private ListView							mLvOTCPosition		= null;
    private Wrapper								mOTCPositionWrapper	= null;
    private InfoMoreHelper						mOTCPositionMoreHelper	= null;
    private InfoEmptyHelper						mOTCPositionEmptyHelper	= null;
    private List<BasicNameValuePair>			mOTCPositionLstPairs	= new ArrayList<BasicNameValuePair>();
    // 港股通持仓
    private ListView							mLvHGTPosition		= null;
    private Wrapper								mHGTPositionWrapper	= null;
    private InfoMoreHelper						mHGTPositionMoreHelper	= null;
    private InfoEmptyHelper						mHGTPositionEmptyHelper	= null;
    private List<BasicNameValuePair>			mHGTPositionLstPairs	= new ArrayList<BasicNameValuePair>();
    // 融资融券持仓
    private ListView							mLvMTPosition		= null;
    private Wrapper								mMTPositionWrapper	= null;
    private InfoMoreHelper						mMTPositionMoreHelper	= null;
    private InfoEmptyHelper						mMTPositionEmptyHelper	= null;
    private List<BasicNameValuePair>			mMTPositionLstPairs	= new ArrayList<BasicNameValuePair>();
    // 资产区域
    private LinearLayout						mCommonArea			= null;
    private LinearLayout						mMarginArea			= null;
    /**
     * Writes the first row of a balance response into mCommonArea or mMarginArea.
     */
    private DataRenderHelper					mRenderHelper		= new DataRenderHelper();

    // 饼图
    private ChartView							mCvPie				= null;
    private PieLayer							mPieLayer			= null;
    /**
     * Each slice starts at rate 0 with a bare label. initData adds these same objects to the pie
     * once, and updatePie then changes them in place, so no slice is ever re-added.
     */
    private PieLayer.PieAtom					mPACommon			= new PieLayer.PieAtom(0, "股票", 0xFF3399FF);
    private PieLayer.PieAtom					mPAFund				= new PieLayer.PieAtom(0, "基金", 0xFFFF9330);
    private PieLayer.PieAtom					mPAOTC				= new PieLayer.PieAtom(0, "OTC", 0xFF129BD5);
    private PieLayer.PieAtom					mPAHGT				= new PieLayer.PieAtom(0, "沪港通", 0xFF58B387);
    private PieLayer.PieAtom					mPAMargin			= new PieLayer.PieAtom(0, "融资融券", 0xFF8F78D1);
    /**
     * The percent pattern multiplies by 100 and keeps two decimals, e.g. 0.6 becomes "60.00%".
     */
    private DecimalFormat						mRateFormater		= new DecimalFormat("0.00%");

    // 市值
    private float								mCommonBalance		= 0;
    private float								mFundBalance		= 0;
    private float								mOTCBalance			= 0;
    private float								mHGTBalance			= 0;
    private float								mMarginBalance		= 0;

    /**
     * Optional; while null, loading is reported to no one.
     */
    private OnRefreshListener					mRefreshListener	= null;

    @Override
    protected void initPage() {
        // The item-click listeners are set before their wrappers exist. This works because they
        // read the wrapper fields only when a row is tapped, by which time initPage has finished.
        mCommonArea = (LinearLayout) findViewById(R.id.totalposition_ll_commonarea);
        mMarginArea = (LinearLayout) findViewById(R.id.totalposition_ll_marginarea);
        // 一般持仓
        mLvCommon = (ListView) findViewById(R.id.totalposition_lv_common);
        mLvCommon.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row map comes from the wrapper at the tapped position. The last argument is
                // passed through to gotoRecordDetail as-is; the fund list's call has no such
                // argument.
                gotoRecordDetail("普通持仓详情", mCommonLstPairs, mCommonWrapper.getItem(position), "21004");
            }
        });
        // Built by the static factory in AssetsPage; the HGT and margin lists likewise use
        // factories from HGTAssetsPage and MTAssetsPage.
        mCommonWrapper = AssetsPage.createCommonWrapper(mLvCommon, getContext(), this);
        mCommonMoreHelper = new InfoMoreHelper(mLvCommon.findViewById(R.id.more_flipper));
        mCommonMoreHelper.setOnMoreListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Loading more asks for rows starting at the count already held, e.g. 20 rows
                // shown gives start 20. Because that start is non-zero, its onRequestFinish does
                // not continue the chain.
                requestCommonPosition(mCommonWrapper.getDataCount(), mCommonMoreHelper);
            }
        });
        mCommonEmptyHelper = new InfoEmptyHelper(findViewById(R.id.totalposition_emptyview_common).findViewById(R.id.load_flipper));
        mCommonEmptyHelper.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry reloads from 0, which replaces the list and, once finished, also re-runs
                // every request that follows in the chain.
                requestCommonPosition(0, mCommonEmptyHelper);
            }
        });
        // 基金持仓
        mLvOFPosition = (ListView) findViewById(R.id.totalposition_lv_ofposition);
        mLvOFPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoRecordDetail("基金持仓详情", mOFPositionLstPairs, mOFPositionWrapper.getItem(position));
            }
        });
        // Binds the row through the base getView first and then sets the redeem click on the
        // returned view. The listener is replaced on every bind, so a recycled row always redeems
        // the fund of the item it currently shows.
        mOFPositionWrapper = new Wrapper(mLvOFPosition.getAdapter()) {

            @Override
            public View getView(final int position, final Map<String, Object> item, int layoutId, View convertView) {
                final View rtnView = super.getView(position, item, layoutId, convertView);
                TextView tvRedeem = (TextView) rtnView.findViewById(R.id.item_tv_entrust);
                tvRedeem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The fund code is read at click time from the captured row map and handed
                        // to the redeem page under key_fund_code.
                        String fundCode = (String) item.get("fund_code");
                        // 跳转至公募基金赎回页面
                        PageIntent intent = new PageIntent(TotalPositionPage.this, PageUri.parseFromXml(getContext(), R.xml.trade_ofredeem));
                        Bundle bundle = new Bundle();
                        bundle.putString("key_fund_code", fundCode);
                        intent.setArguments(bundle);
                        startPage(intent);
                    }
                });
                return rtnView;
            }

        };
        mOFPositionMoreHelper = new InfoMoreHelper(mLvOFPosition.findViewById(R.id.more_flipper));
        mOFPositionMoreHelper.setOnMoreListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestOFPostion(mOFPositionWrapper.getDataCount(), mOFPositionMoreHelper);
            }
        });
        mOFPositionEmptyHelper = new InfoEmptyHelper(findViewById(R.id.totalposition_emptyview_ofposition).findViewById(R.id.load_flipper));
        mOFPositionEmptyHelper.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestOFPostion(0, mOFPositionEmptyHelper);
            }
        });
        // OTC持仓
        mLvOTCPosition = (ListView) findViewById(R.id.totalposition_lv_otc);
        mLvOTCPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row straight from the wrapper's data list instead of getItem, which is
                // why the unchecked warning is suppressed.
                gotoRecordDetail("OTC持仓详情", mOTCPositionLstPairs, mOTCPositionWrapper.getData().get(position),
                        "21075");
            }
        });
        mOTCPositionWrapper = new Wrapper(mLvOTCPosition.getAdapter()) {

            @Override
            public View getView(int position, final Map<String, Object> item, int layoutId, View convertView) {
                // 配置赎回按钮
                String allowTradeCategory = (String) item.get("allow_trade_category");
                // The fourth character (index 3) of allow_trade_category is the redeem flag, and
                // only "1" enables the button. For example, "0001" enables it and "0010" disables
                // it, so the value must have at least four characters.
                String redeemAllow = String.valueOf(allowTradeCategory.charAt(3));
                final TextView tvRedeem = (TextView) convertView.findViewById(R.id.item_tv_redeem);
                tvRedeem.setEnabled("1".equals(redeemAllow));
                // The listener captures this row's map, and a rebind replaces it, so a recycled
                // row redeems the item it now shows.
                tvRedeem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        OTCPositionPage.gotoRedeem(getContext(), TotalPositionPage.this, item);
                    }
                });

                // 配置盈亏颜色
                String profitStr = (String) item.get("profit");
                int color = getColorByProfit(profitStr);
                // The profit text view is found by its tag "profit" and coloured from the row's
                // profit string.
                TextView tvProfit = (TextView) convertView.findViewWithTag("profit");
                tvProfit.setTextColor(color);
                return super.getView(position, item, layoutId, convertView);
            }
        };
        mOTCPositionMoreHelper = new InfoMoreHelper(mLvOTCPosition.findViewById(R.id.more_flipper));
        mOTCPositionMoreHelper.setOnMoreListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestOTCPosition(mOTCPositionWrapper.getDataCount(), mOTCPositionMoreHelper);
            }
        });
        mOTCPositionEmptyHelper = new InfoEmptyHelper(findViewById(R.id.totalposition_emptyview_otc).findViewById(R.id.load_flipper));
        mOTCPositionEmptyHelper.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestOTCPosition(0, mOTCPositionEmptyHelper);
            }
        });
        // 港股通持仓
        mLvHGTPosition = (ListView) findViewById(R.id.totalposition_lv_hgtposition);
        mLvHGTPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoRecordDetail("沪港通持仓详情", mHGTPositionLstPairs, mHGTPositionWrapper.getItem(position), "21091");
            }
        });
        // HGT rows use the wrapper built by HGTAssetsPage; paging and retry are wired exactly as
        // for the other lists.
        mHGTPositionWrapper = HGTAssetsPage.createHgtWrapper(mLvHGTPosition, getContext(), this);
        mHGTPositionMoreHelper = new InfoMoreHelper(mLvHGTPosition.findViewById(R.id.more_flipper));
        mHGTPositionMoreHelper.setOnMoreListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestHGTPosition(mHGTPositionWrapper.getDataCount(), mHGTPositionMoreHelper);
            }
        });
        mHGTPositionEmptyHelper = new InfoEmptyHelper(findViewById(R.id.totalposition_emptyview_hgtposition).findViewById(R.id.load_flipper));
        mHGTPositionEmptyHelper.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestHGTPosition(0, mHGTPositionEmptyHelper);
            }
        });
        // 融资融券持仓
        mLvMTPosition = (ListView) findViewById(R.id.totalposition_lv_mtposition);
        mLvMTPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoRecordDetail("融资融券持仓详情", mMTPositionLstPairs, mMTPositionWrapper.getItem(position), "21018");
            }
        });
        // Margin rows use the wrapper built by MTAssetsPage.
        mMTPositionWrapper = MTAssetsPage.createMarginWrapper(mLvMTPosition, getContext(), this);
        mMTPositionMoreHelper = new InfoMoreHelper(mLvMTPosition.findViewById(R.id.more_flipper));
        mMTPositionMoreHelper.setOnMoreListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestMTPosition(mMTPositionWrapper.getDataCount(), mMTPositionMoreHelper);
            }
        });
        mMTPositionEmptyHelper = new InfoEmptyHelper(findViewById(R.id.totalposition_emptyview_mtposition).findViewById(R.id.load_flipper));
        mMTPositionEmptyHelper.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestMTPosition(0, mMTPositionEmptyHelper);
            }
        });
        // 饼图
        mCvPie = (ChartView) findViewById(R.id.totalposition_cv_pie);
        // Finds the pie layer declared with tag layer_pie; initData and updatePie both work
        // through this field.
        mPieLayer = (PieLayer) mCvPie.getLayerByTag("layer_pie");
    }

    @Override
    protected void initData() {
        // Sizes given in dp are converted to pixels, e.g. 12dp text and a 64dp radius. The slice
        // order follows the addPie calls. This method uses mPieLayer from initPage, so it depends
        // on initPage having run first.
        mPieLayer.showHint(true);
        mPieLayer.setTextSize(MetricsUtils.dip2px(getContext(), 12));
        mPieLayer.setRadius(MetricsUtils.dip2px(getContext(), 64));
        mPieLayer.setBorderColor(0);
        mPieLayer.addPie(mPACommon);
        mPieLayer.addPie(mPAFund);
        mPieLayer.addPie(mPAOTC);
        mPieLayer.addPie(mPAHGT);
        mPieLayer.addPie(mPAMargin);
        // The slices are all still at rate 0 here; real shares appear only after a balance
        // response reaches updatePie.
        mCvPie.postInvalidate();
    }

    @Override
    protected void onPageResume() {
        // Every resume runs requestData, so returning to the page reloads all lists and balances
        // from the start of the chain.
        super.onPageResume();
        requestData();
    }

    @Override
    protected void requestData() {
        UserInfo ui = UserInfo.getInstance();
        // Each summary area is hidden when its login state is not set; login state 1 controls the
        // ordinary area and state 2 the margin area.
        mCommonArea.setVisibility(ui.isLogined(1) ? View.VISIBLE : View.GONE);
        mMarginArea.setVisibility(ui.isLogined(2) ? View.VISIBLE : View.GONE);
        // 先请求普通账户持仓，再请求融资融券持仓
        if (ui.isLogined(2) && ui.isLogined(1)) {
            // With both states set, the chain begins with ordinary positions and reaches margin
            // positions after HGT. With only state 2 it starts at margin positions, and with only
            // state 1 it starts at ordinary positions. With neither, nothing is requested and the
            // lists keep their old rows.
            requestCommonPosition(0, mCommonEmptyHelper);
        } else if (ui.isLogined(2)) {
            requestMTPosition(0, mMTPositionEmptyHelper);
        } else if (ui.isLogined(1)) {
            requestCommonPosition(0, mCommonEmptyHelper);
        }
    }

    // 更新饼图
    private void updatePie() {
        // For example, common 6000, fund 2000, OTC 0, HGT 2000 and margin 0 give a total of 10000.
        // That yields common 0.6 as "股票(60.00%)", fund and HGT 0.2 each, and OTC and margin reset
        // to 0 with plain labels.
        float totalBalance = mCommonBalance + mMarginBalance + mFundBalance + mOTCBalance + mHGTBalance;
        // A slice is only given a rate when its balance is non-zero; a zero balance resets it to
        // rate 0 with the plain label. The start values are 0 with the plain label. If every
        // balance is zero, only the resets run and nothing is divided by zero.
        if (mCommonBalance != 0) {
            float rate = mCommonBalance / totalBalance;
            mPACommon.setRate(rate);
            mPACommon.setText("股票(" + mRateFormater.format(rate) + ")");
        } else {
            mPACommon.setRate(0);
            mPACommon.setText("股票");
        }
        if (mFundBalance != 0) {
            float rate = mFundBalance / totalBalance;
            mPAFund.setRate(rate);
            mPAFund.setText("基金(" + mRateFormater.format(rate) + ")");
        } else {
            mPAFund.setRate(0);
            mPAFund.setText("基金");
        }
        if (mOTCBalance != 0) {
            float rate = mOTCBalance / totalBalance;
            mPAOTC.setRate(rate);
            mPAOTC.setText("OTC(" + mRateFormater.format(rate) + ")");
        } else {
            mPAOTC.setRate(0);
            mPAOTC.setText("OTC");
        }
        if (mHGTBalance != 0) {
            float rate = mHGTBalance / totalBalance;
            mPAHGT.setRate(rate);
            mPAHGT.setText("沪港通(" + mRateFormater.format(rate) + ")");
        } else {
            mPAHGT.setRate(0);
            mPAHGT.setText("沪港通");
        }
        if (mMarginBalance != 0) {
            float rate = mMarginBalance / totalBalance;
            mPAMargin.setRate(rate);
            mPAMargin.setText("融资融券(" + mRateFormater.format(rate) + ")");
        } else {
            mPAMargin.setRate(0);
            mPAMargin.setText("融资融券");
        }
        // One redraw is posted after all five slices are updated.
        mCvPie.postInvalidate();
    }

    // 编号：3203
    // 功能描写述：普通持仓
    private void requestCommonPosition(final int startPos, AbstractNetworkHelper annHost) {
        TradeManager tm = TradeManager.getInstance(getContext());
        tm.sendData((short) 3203, new PackageProxyImpl(annHost) {

            @Override
            public void onSend(TradeDataHelper reqHlper) {
                reqHlper.setStartPosition(startPos);
            }

            @Override
            public void onReceive(TradeDataHelper rspHelper) {
                super.onReceive(rspHelper);
                int respID = rspHelper.getResponseCode();
                String respMsg = rspHelper.getResponseMsg();
                // Two levels of status are checked in turn: the response code, then the result
                // code. A non-zero value in either shows its message and leaves the list and the
                // key/value pairs unchanged.
                if (respID != 0) {
                    showTip(respMsg);
                    return;
                }
                int errorID = rspHelper.getResultCode();
                String errorMsg = rspHelper.getResultMsg();
                if (errorID != 0) {
                    showTip(errorMsg);
                    return;
                }
                // 获取KV对
                if (mCommonLstPairs.size() == 0) {
                    mCommonLstPairs.addAll(rspHelper.getKVPairs());
                }
                // 刷新列表
                if (rspHelper.getStartPosition() == 0) {
                    mCommonWrapper.updateData(rspHelper.getData());
                } else {
                    mCommonWrapper.appendData(rspHelper.getData());
                }
                mCommonWrapper.notifyDataSetChanged();
                // 配置更多加载按钮
                mCommonMoreHelper.showMore(rspHelper.hasMoreData());
                mCommonMoreHelper.setLoadMoreHint(rspHelper.getTotalCount(), mCommonWrapper.getDataCount());
            }

            @Override
            public void onRequestStart() {
                super.onRequestStart();
                // Every request in the chain reports its own start and end, so a listener sees
                // several pairs for one refresh.
                if (mRefreshListener != null) {
                    mRefreshListener.onRefreshStart();
                }
            }

            @Override
            public void onRequestFinish() {
                super.onRequestFinish();
                if (mRefreshListener != null) {
                    mRefreshListener.onRefreshEnd();
                }
                // 查询基金持仓
                if (startPos == 0) {
                    requestOFPostion(0, mOFPositionEmptyHelper);
                }
            }
        });
    }

    // 编号：3401
    // 功能描写述：基金持仓查询
    private void requestOFPostion(final int startPos, AbstractNetworkHelper annHost) {
        TradeManager tm = TradeManager.getInstance(getContext());
        tm.sendData((short) 3401, new PackageProxyImpl(annHost) {

            @Override
            public void onSend(TradeDataHelper reqHlper) {
                reqHlper.setStartPosition(startPos);
            }

            @Override
            public void onRequestStart() {
                super.onRequestStart();
                if (mRefreshListener != null) {
                    mRefreshListener.onRefreshStart();
                }
            }

            @Override
            public void onRequestFinish() {
                super.onRequestFinish();
                if (mRefreshListener != null) {
                    mRefreshListener.onRefreshEnd();
                }
                // 查询OTC持仓
                if (startPos == 0) {
                    requestOTCPosition(0, mOTCPositionEmptyHelper);
                }
            }

            @Override
            public void onReceive(TradeDataHelper rspHelper) {
                super.onReceive(rspHelper);
                int respID = rspHelper.getResponseCode();
                String respMsg = rspHelper.getResponseMsg();
                if (respID != 0) {
                    return;
                }
                int errorID = rspHelper.getResultCode();
                String errorMsg = rspHelper.getResultMsg();
                if (errorID != 0) {
                    showTip(errorMsg);
                    return;
                }
                if (mOFPositionLstPairs.size() == 0) {
                    mOFPositionLstPairs.addAll(rspHelper.getKVPairs());
                }
                // 刷新列表
                if (rspHelper.getStartPosition() == 0) {
                    mOFPositionWrapper.updateData(rspHelper.getData());
                } else {
                    mOFPositionWrapper.appendData(rspHelper.getData());
                }
                mOFPositionWrapper.notifyDataSetChanged();
                // 配置更多加载按钮
                mOFPositionMoreHelper.showMore(rspHelper.hasMoreData());
                mOFPositionMoreHelper.setLoadMoreHint(rspHelper.getTotalCount(), mOFPositionWrapper.getDataCount());
            }
        });

    }

    // 编号：4215
    // 功能描写述：OTC基金资产查询
    private void requestOTCPosition(int startPage, AbstractNetworkHelper annHost) {
        TradeManager tm = TradeManager.getInstance(getContext());
        tm.sendData((short) 4215, new PackageProxyImpl(annHost) {

            @Override
            public void onSend(TradeDataHelper reqHlper) {
                reqHlper.set("product_no", "");
                reqHlper.setStartPosition(startPage);
            }

            @Override
            public void onRequestStart() {
                super.onRequestStart();
                if (mRefreshListener != null) {
                    mRefreshListener.onRefreshStart();
                }
            }

            @Override
            public void onRequestFinish() {
                super.onRequestFinish();
                if (mRefreshListener != null) {
                    mRefreshListener.onRefreshEnd();
                }
                // 查询港股通持仓
                if (startPage == 0) {
                    requestHGTPosition(0, mHGTPositionEmptyHelper);
                }
            }

            @Override
            public void onReceive(TradeDataHelper rspHelper) {
                super.onReceive(rspHelper);
                int respID = rspHelper.getResponseCode();
                String respMsg = rspHelper.getResponseMsg();
                if (respID != 0) {
                    showTip(respMsg);
                    return;
                }
                int errorID = rspHelper.getResultCode();
                String errorMsg = rspHelper.getResultMsg();
                if (errorID != 0) {
                    showTip(errorMsg);
                    return;
                }
                int count = rspHelper.getRowCount();
                if (mOTCPositionLstPairs.size() == 0) {
                    mOTCPositionLstPairs.addAll(rspHelper.getKVPairs());
                }
                // 刷新列表
                if (rspHelper.getStartPosition() == 0) {
                    mOTCPositionWrapper.updateData(rspHelper.getData());
                } else {
                    mOTCPositionWrapper.appendData(rspHelper.getData());
                }
                mOTCPositionWrapper.notifyDataSetChanged();
                // 配置更多加载按钮
                mOTCPositionMoreHelper.showMore(rspHelper.hasMoreData());
                mOTCPositionMoreHelper.setLoadMoreHint(rspHelper.getTotalCount(), mOTCPositionWrapper.getDataCount());
            }
        });

    }

    // 编号：4605
    // 功能描写述：港股通查询持仓
    private void requestHGTPosition(int startPos, AbstractNetworkHelper anHost) {
        TradeManager tm = TradeManager.getInstance(getContext());
        tm.sendData((short) 4605, new PackageProxyImpl(anHost) {

            @Override
            public void onSend(TradeDataHelper reqHlper) {
                reqHlper.setStartPosition(startPos);
            }

            @Override
            public void onReceive(TradeDataHelper rspHelper) {
                super.onReceive(rspHelper);
                int respID = rspHelper.getResponseCode();
                String respMsg = rspHelper.getResponseMsg();
                if (respID != 0) {
                    showTip(respMsg);
                    return;
                }
                int errorID = rspHelper.getResultCode();
                String errorMsg = rspHelper.getResultMsg();
                if (errorID != 0) {
                    showTip(errorMsg);
                    return;
                }
                // 获取KV对
                if (mHGTPositionLstPairs.size() == 0) {
                    mHGTPositionLstPairs.addAll(rspHelper.getKVPairs());
                }
                // 刷新列表
                if (rspHelper.getStartPosition() == 0) {
                    mHGTPositionWrapper.updateData(rspHelper.getData());
                } else {
                    mHGTPositionWrapper.appendData(rspHelper.getData());
                }
                mHGTPositionWrapper.notifyDataSetChanged();
                // 配置更多加载按钮
                mHGTPositionMoreHelper.showMore(rspHelper.hasMoreData());
                mHGTPositionMoreHelper.setLoadMoreHint(rspHelper.getTotalCount(), mHGTPositionWrapper.getDataCount());
            }

            @Override
            public void onRequestStart() {
                super.onRequestStart();
                if (mRefreshListener != null) {
                    mRefreshListener.onRefreshStart();
                }
            }

            @Override
            public void onRequestFinish() {
                super.onRequestFinish();
                if (mRefreshListener != null) {
                    mRefreshListener.onRefreshEnd();
                }
                // Paging loads stop here. For a first page, state 2 chooses the next step: margin
                // positions when set, otherwise balance query 3233 directly.
                if (startPos != 0) {
                    return;
                }
                // 未登录融资融券账户时直接查询资金
                if (!UserInfo.getInstance().isLogined(2)) {
                    requestAllBalance();
                } else {
                    requestMTPosition(0, mMTPositionEmptyHelper);
                }
            }
        });
    }

    // 编号：3605
    // 功能描写述：融资融券持仓查询
    private void requestMTPosition(final int startPos, AbstractNetworkHelper annHost) {
        // Does nothing unless login state 2 is set, so callers may invoke it unconditionally. In
        // that case no callback runs and the chain stops here.
        if (UserInfo.getInstance().isLogined(2)) {
            TradeManager tm = TradeManager.getInstance(getContext());
            // Uses the sendData overload with the extra byte argument 9, as requestMTBalance does;
            // the other position queries use the two-argument form.
            tm.sendData((byte) 9, (short) 3605, new PackageProxyImpl(annHost) {

                @Override
                public void onSend(TradeDataHelper reqHlper) {
                    reqHlper.setStartPosition(startPos);
                }

                @Override
                public void onReceive(TradeDataHelper rspHelper) {
                    super.onReceive(rspHelper);
                    int respID = rspHelper.getResponseCode();
                    String respMsg = rspHelper.getResponseMsg();
                    if (respID != 0) {
                        showTip(respMsg);
                        return;
                    }
                    int errorID = rspHelper.getResultCode();
                    String errorMsg = rspHelper.getResultMsg();
                    if (errorID != 0) {
                        showTip(errorMsg);
                        return;
                    }
                    // 获取KV对
                    if (mMTPositionLstPairs.size() == 0) {
                        mMTPositionLstPairs.addAll(rspHelper.getKVPairs());
                    }
                    // 配置返回数据
                    if (rspHelper.getStartPosition() == 0) {
                        mMTPositionWrapper.updateData(rspHelper.getData());
                    } else {
                        mMTPositionWrapper.appendData(rspHelper.getData());
                    }
                    mMTPositionWrapper.notifyDataSetChanged();
                    // 配置更多加载按钮
                    mMTPositionMoreHelper.showMore(rspHelper.hasMoreData());
                    mMTPositionMoreHelper.setLoadMoreHint(rspHelper.getTotalCount(), mMTPositionWrapper.getDataCount());
                }

                @Override
                public void onRequestStart() {
                    super.onRequestStart();
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefreshStart();
                    }
                }

                @Override
                public void onRequestFinish() {
                    super.onRequestFinish();
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefreshEnd();
                    }
                    // Paging loads stop here. For a first page, state 1 chooses between the full
                    // balance query 3233, whose finish itself calls requestMTBalance, and the
                    // margin balance query alone.
                    if (startPos != 0) {
                        return;
                    }
                    // 未登录普通账户时只查询融资融券资产
                    if (!UserInfo.getInstance().isLogined(1)) {
                        requestMTBalance();
                    } else {
                        requestAllBalance();
                    }
                }
            });
        }
    }

    // 编号：3603
    // 功能描述：融资融券资产查询
    private void requestMTBalance() {
        // Returns without sending when state 2 is not set, which lets requestAllBalance call it
        // unconditionally.
        if (UserInfo.getInstance().isLogined(2)) {
            TradeManager tm = TradeManager.getInstance(getContext());
            tm.sendData((byte) 9, (short) 3603, new IPackageProxy() {

                @Override
                public void onSend(TradeDataHelper reqHelper) {
                    reqHelper.set("currency", "0");
                }

                @Override
                public void onRequestStart() {
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefreshStart();
                    }
                }

                @Override
                public void onRequestFinish() {
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefreshEnd();
                    }
                }

                @Override
                public void onRequestFail(String error) {
                    showTip(error);
                }

                @Override
                public void onReceive(TradeDataHelper rspHelper) {
                    int respID = rspHelper.getResponseCode();
                    String respMsg = rspHelper.getResponseMsg();
                    if (respID != 0) {
                        showTip(respMsg);
                        return;
                    }
                    int errorID = rspHelper.getResultCode();
                    String errorMsg = rspHelper.getResultMsg();
                    if (errorID != 0) {
                        showTip(errorMsg);
                        return;
                    }
                    int count = rspHelper.getRowCount();
                    // With no rows, neither the margin area nor the pie is touched.
                    if (count > 0) {
                        // 信用资产
                        mRenderHelper.renderTo(rspHelper.getData().get(0), mMarginArea);
                        // 市值
                        String absetStr = rspHelper.get(0, "market_value", "0");
                        try {
                            // A value that does not parse keeps the previous mMarginBalance, and
                            // the pie is still redrawn.
                            mMarginBalance = Float.parseFloat(absetStr);
                        } catch (Exception e) {
                        }
                        // 更新饼图
                        updatePie();
                    }
                }
            });
        }
    }

    // 编号：3233
    // 功能描述：资金查询
    private void requestAllBalance() {
        TradeManager tm = TradeManager.getInstance(getContext());
        tm.sendData((short) 3233, new IPackageProxy() {

            @Override
            public void onSend(TradeDataHelper reqHelper) {
                reqHelper.set("currency", "0");
            }

            @Override
            public void onRequestStart() {
                if (mRefreshListener != null) {
                    mRefreshListener.onRefreshStart();
                }
            }

            @Override
            public void onRequestFinish() {
                // Unlike the position queries, this finish has no start-position check, because
                // request 3233 is never paged.
                if (mRefreshListener != null) {
                    mRefreshListener.onRefreshEnd();
                }
                // 查询融资融券资产
                requestMTBalance();
            }

            @Override
            public void onRequestFail(String error) {
                showTip(error);
            }

            @Override
            public void onReceive(TradeDataHelper rspHelper) {
                int respID = rspHelper.getResponseCode();
                String respMsg = rspHelper.getResponseMsg();
                if (respID != 0) {
                    showTip(respMsg);
                    return;
                }
                int errorID = rspHelper.getResultCode();
                String errorMsg = rspHelper.getResultMsg();
                if (errorID != 0) {
                    showTip(errorMsg);
                    return;
                }
                int count = rspHelper.getRowCount();
                if (count > 0) {
                    // 普通资产
                    mRenderHelper.renderTo(rspHelper.getData().get(0), mCommonArea);
                    // Each field is parsed on its own, so one unparsable value leaves only that
                    // balance at its previous number.
                    String absetStr = rspHelper.get(0, "sto_mk_value", "0");
                    try {
                        mCommonBalance = Float.parseFloat(absetStr);
                    } catch (Exception e) {
                    }
                    // 基金
                    String fundBalStr = rspHelper.get(0, "fund_mk_value", "0");
                    try {
                        mFundBalance = Float.parseFloat(fundBalStr);
                    } catch (Exception e) {
                    }
                    // OTC
                    String otcBalStr = rspHelper.get(0, "otc_mk_value", "0");
                    try {
                        mOTCBalance = Float.parseFloat(otcBalStr);
                    } catch (Exception e) {
                    }
                    // 港股通
                    String hgtBalStr = rspHelper.get(0, "hk_mk_value", "0");
                    try {
                        mHGTBalance = Float.parseFloat(hgtBalStr);
                    } catch (Exception e) {
                    }
                    // 更新饼图
                    updatePie();
                }
            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, final BarMenuItem menuitem) {
        // Only menu item 0 does anything: it closes the page.
        final int itemId = menuitem.getItemId();
        if (itemId == 0) {
            finish();
        }
    }

    @Override
    public boolean needPauseAndResumeWhenSwitch() {
        return false;
    }

    /**
     * Set by the host. It may stay null, which every request callback checks before use.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }
}
