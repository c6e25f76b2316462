/*
 * Shows the live quote of one security: a price layer, two key-value chart views, a swipeable
 * trend area of minute and K-line pages with a period toolbar, and two tabbed info areas whose
 * pages depend on the kind of goods. receiveData stores the goods code and clears the static flag.
 * requestData then sends a static request, and its response refreshes the parent StockPage, the
 * child pages and the tabs, then starts dynamic requests. Dynamic responses repaint the charts
 * through updateData, while updateMinute and updateData(pos, period) show the values at one minute
 * or bar position. doSwitch2Land and doSwitch2Port set the requested orientation and hand off to
 * the parent StockPage; switch2Land and switch2Port relayout the layers and rebuild the period
 * bar.
 */
package cn.ixrira.page.quote.stock;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.ixrira.data.Goods;
import cn.ixrira.data.KLineData;
import cn.ixrira.data.MinuteData;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.quote.DynamicPackage;
import cn.ixrira.data.pkg.quote.IndexZDNumDataPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.StaticPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.custom.PriceLayer;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.MMPUtils;
import cn.ixrira.utils.QuoteUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.guide.GuideShowingSequence;
import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.helper.DataRenderHelper;
import com.gallenia.libs.utils.MetricsUtils;
import com.gallenia.libs.widget.PageSwitcher;
import com.gallenia.libs.widget.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Overrides PageImpl hooks: initPage wires views and listeners, initData builds the period bar,
 * onPageResume pushes the goods to the child pages, and the onData* callbacks handle network
 * replies.
 */
public class StockHome extends PageImpl {

    /**
     * The same key is read in receiveData and written into the bundle that updateGoods dispatches
     * to every child page.
     */
    public static final String EXTRA_KEY_GOODSCODE = "key_goodscode"; //商品Code的Key,用于传递参数

    private String mCurrGoodsCode = null; //当前的股票代码
    private Goods mCurrGoods = null; //当前的商品数据

    /**
     * Tab names of the second info bar, paired by index with ID2_PAGES1; updateUI installs them
     * only when the market code is 0 or 1 and the goods type is 1 or 16.
     */
    private String[] ITEM2_NAMES1 = { "　大单　", " 技术面 ", " 基本面 " };
    private int[] ID2_PAGES1 = { R.xml.page_stockdadan, R.xml.page_stocktech, R.xml.page_stockjbm };

    /**
     * Five tab names matched by index to five page layouts, used by the first info bar in the same
     * market and type case as ITEM2_NAMES1.
     */
    private String[] ITEM_NAMES1 = { "　新闻　", "　公告　", "　研究　", " 数据面 ", "　盘口　" };
    private int[] ID_PAGES1 = { R.xml.page_stocknews, R.xml.page_stocknotice, R.xml.page_stockresearch,
            R.xml.page_stocksjm, R.xml.page_stockpankou };

    /**
     * Used when QuoteUtils.isHSIndex accepts the code. The three pages share one layout and differ
     * only by the rank type at the same index in ID_PAGES2_RANK.
     */
    private String[] ITEM_NAMES2 = { "沪深涨跌股", "5分钟涨跌", "涨跌板块" };
    private int[] ID_PAGES2 = { R.xml.page_simplerank, R.xml.page_simplerank, R.xml.page_simplerank };
    private String[] ID_PAGES2_RANK = { "zd", "zd_5min", "zd_bk" };

    /**
     * ID_PAGES3 and ID_PAGES4 hold the same layout but are different arrays, so updateUI, which
     * compares by reference, still rebuilds pages when moving between the BK case and the fallback
     * case.
     */
    private int[] ID_PAGES3 = { R.xml.page_stockinfonone };
    private int[] ID_PAGES4 = { R.xml.page_stockinfonone };

    /**
     * Which name or page array is installed right now. updateUI compares these by reference, not
     * content, so bars and switchers are rebuilt only when the chosen set changes; null means
     * nothing installed.
     */
    private String[] mLastItems = null; //上一次的items
    private String[] mLastItems2 = null; //上一次的items
    private int[] mLastPageIds = null; //上一次的pages
    private int[] mLastPageIds2 = null; //上一次的pages

    private ToolBar mTbTrend = null;

    private PageSwitcher mQuoteSwitcher = null; //分时和K线Switcher

    private PageSwitcher mInfoSwitcher = null;
    private ToolBar mNbInfo = null;

    private PageSwitcher mInfoSwitcher2 = null;
    private ToolBar mNbInfo2 = null;

    /**
     * Cleared by receiveData when a goods code arrives and set after the first static reply, so
     * requestData sends one static request per goods and dynamic requests after that.
     */
    private boolean mHasStaticData = false; //是否已经获取过静态数据

    //图表控件
    private ChartView mCvCurrentInfo = null; //行情数据
    private ChartView mCvPankouInfo = null;

    //各层
    private PriceLayer mPriceLayer = null; //价格

    private KVTextLayer mCurrentInfoLayer = null;
    private DataRenderHelper mCurrentInfoHelper = new DataRenderHelper();

    private KVTextLayer mPanKouLayer = null;
    private DataRenderHelper mPanKouHelper = new DataRenderHelper();

    //当前的Atom
    private KVTextLayer.KVTextAtom mKVLastPrice = null; //昨收
    private KVTextLayer.KVTextAtom mKVOpenPrice = null; //开盘
    private KVTextLayer.KVTextAtom mKVVolume = null; //成交量
    private KVTextLayer.KVTextAtom mKVAmount = null; //成交额
    private KVTextLayer.KVTextAtom mKVHigh = null; //最高
    private KVTextLayer.KVTextAtom mKVLow = null; //最低

    //盘口的Atom
    private KVTextLayer.KVTextAtom mKVPanKouHigh = null; //最高
    private KVTextLayer.KVTextAtom mKVPanKouLow = null; //最低

    /**
     * One period id per portrait trend tab. The last tab opens the popup instead of switching
     * pages; its value equals PERIOD_KLINE_LAND[4], and the first five entries match
     * PERIOD_KLINE_LAND.
     */
    private final int[] PERIOD_KLINE = { -1, 7, 8, 9, 5 };
    /**
     * Index i is both the mQuoteSwitcher page index and the period that updateGoods sends to page
     * i, so the switcher may hold at most these nine pages or the lookup goes out of range.
     */
    private final int[] PERIOD_KLINE_LAND = { -1, 7, 8, 9, 5, 4, 3, 2, 1 };
    private final String[] PERIOD_KLINE_NAMES = { "分时", "日K", "周K", "月K", "其他" };
    private final String[] PERIOD_KLINE_NAMES_LAND = { "分时", "日K", "周K", "月K", "60分", "30分", "15分", "5分", "1分" };
    /**
     * Popup entry i stands for landscape index 4 + i: picking "15分" (entry 2) gives index 6, whose
     * PERIOD_KLINE_LAND value 3 matches this array's entry 2.
     */
    private final int[] PERIOD_KLINE_OTHERS = { 5, 4, 3, 2, 1 };
    private final String[] PERIOD_KLINE_NAMES_OTHERS = { "60分", "30分", "15分", "5分", "1分" };

    private ScrollView mScrollView = null;

    /**
     * The last portrait tab's text view, captured in the trend bar listener just before the popup
     * opens; the popup relabels it and its adapter compares names against it.
     */
    private TextView mTvPeriodName = null;

    private PopupWindow mPopWinMarkets = null; //K线周期弹出菜单
    private SimpleAdapter mMarketAdapter = null;
    /**
     * Backing list of mMarketAdapter, filled once when the popup is first built, each map holding
     * "name" and "period".
     */
    private List<Map<String, Object>> mLstPeriods = new ArrayList<Map<String, Object>>();
    /**
     * Index into PERIOD_KLINE_LAND and into the mQuoteSwitcher pages. In portrait, values 4 to 8
     * all select the last tab, which is relabelled with the matching landscape name.
     */
    private int mLastPeriodIndex = 0;

    private int mItemNormalColor = 0;

    private int mItemSelectedColor = 0;

    private Button mBtnSwitch = null;

    private LinearLayout mLlSwitchArea = null;

    private Handler mUIHandler = new Handler();

    /**
     * Set by setOnRefreshListener; onDataStart and onDataFinish call it around each request.
     */
    private RefreshListView.OnRefreshListener mRefreshListener = null;

    @Override
    protected void initPage() {
        // Views and layers are found by id and by tag, so the layout must define these ids and the
        // chart views these tags; every later method uses these fields without null checks.
        mLlSwitchArea = (LinearLayout) findViewById(R.id.stockhome_ll_switcharea);
        mItemNormalColor = getContext().getResources().getColor(R.color.txt_normal);
        mItemSelectedColor = getContext().getResources().getColor(R.color.txt_column);

        mScrollView = (ScrollView) findViewById(R.id.stockhome_scrollview);

        mCvCurrentInfo = (ChartView) findViewById(R.id.stockhome_cv_currentinfo);
        mCvPankouInfo = (ChartView) findViewById(R.id.stockhome_cv_pankouinfo);

        mCurrentInfoLayer = (KVTextLayer) mCvCurrentInfo.getLayerByTag("layer_currentinfo");
        mPanKouLayer = (KVTextLayer) mCvPankouInfo.getLayerByTag("kvtext_pankou");

        // The atoms are cached for updateData(pos, period). switch2Port and switch2Land load new
        // data into the layer and look them up again.
        mKVLastPrice = mCurrentInfoLayer.getKVTextAtom("lastPrice");
        mKVOpenPrice = mCurrentInfoLayer.getKVTextAtom("open");
        mKVVolume = mCurrentInfoLayer.getKVTextAtom("volume");
        mKVAmount = mCurrentInfoLayer.getKVTextAtom("amount");
        mKVHigh = mCurrentInfoLayer.getKVTextAtom("high");
        mKVLow = mCurrentInfoLayer.getKVTextAtom("low");

        mPriceLayer = (PriceLayer) mCvCurrentInfo.getLayerByTag("layer_priceinfo");
        // These sizes match the ones switch2Port sets, so the first layout and a return to
        // portrait look the same.
        mPriceLayer.setPriceTextSize(MetricsUtils.dip2px(getContext(), 32f)); //设置现价字号
        mPriceLayer.setZDTextSize(MetricsUtils.dip2px(getContext(), 18f)); //设置涨跌字号
        mPriceLayer.setZFTextSize(MetricsUtils.dip2px(getContext(), 18f)); //设置涨幅字号
        mPriceLayer.setRowSpace(MetricsUtils.dip2px(getContext(), 6f)); //设置上下行间距
        mPriceLayer.setPadding(MetricsUtils.dip2px(getContext(), 6f)); //设置边距
        // The arrows forward to the parent only when it is a StockPage; any other parent ignores
        // them.
        mPriceLayer.setOnNaviListener(new PriceLayer.OnNaviListener() {

            @Override
            public void onNaviRight() {
                Page page = getParent();
                if (page instanceof StockPage) {
                    StockPage p = (StockPage) page;
                    p.naviRight();
                }
            }

            @Override
            public void onNaviLeft() {
                Page page = getParent();
                if (page instanceof StockPage) {
                    StockPage p = (StockPage) page;
                    p.naviLeft();
                }
            }
        });

        mInfoSwitcher = (PageSwitcher) findViewById(R.id.stockhome_ps_info);
        // Together with the mNbInfo listener this links the two both ways: a swipe selects the tab
        // and a tab tap selects the page.
        mInfoSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {

            @Override
            public void onPageSelected(int index) {
                mNbInfo.setCurrentItem(index);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mNbInfo = (ToolBar) findViewById(R.id.stockhome_nb_info);
        mNbInfo.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {

            @Override
            public void onItemSelected(int index, BarMenuItem item) {
                mInfoSwitcher.setCurrentItem(index);

                // Scrolls down to two fifths of the display height, but never back up. On a 1920
                // px tall display the target is 768 px; if the view is scrolled 500 px it glides
                // to 768, at 900 px it stays.
                WindowManager wm = ((Activity) getContext()).getWindowManager();
                int height = wm.getDefaultDisplay().getHeight() * 2 / 5;
                if (mScrollView.getScrollY() <= height) { //当前滚动的位置不超过该高度时，平滑滚动到该高度
                    mScrollView.smoothScrollTo(0, height);
                }
            }
        });

        mInfoSwitcher2 = (PageSwitcher) findViewById(R.id.stockhome_ps_info2);
        mInfoSwitcher2.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {

            @Override
            public void onPageSelected(int index) {
                mNbInfo2.setCurrentItem(index);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mNbInfo2 = (ToolBar) findViewById(R.id.stockhome_nb_info2);
        mNbInfo2.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {

            @Override
            public void onItemSelected(int index, BarMenuItem item) {
                mInfoSwitcher2.setCurrentItem(index);
                // Selecting a tab here jumps the scroll view to its bottom, where this second info
                // area sits.
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        mTbTrend = (ToolBar) findViewById(R.id.stockhome_tb_trend);
        mTbTrend.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {

            @Override
            public void onItemSelected(int index, BarMenuItem item) {
                // In landscape every tab maps straight to a page. In portrait the last tab opens
                // the period popup and leaves the page unchanged until an entry is picked.
                if (getModule().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    mLastPeriodIndex = index;
                    mQuoteSwitcher.setCurrentItem(index, false);
                } else {
                    if (index == PERIOD_KLINE.length - 1) {
                        mTvPeriodName = (TextView) item.getItemView();
                        showPeriodPopMenu(item.getItemView());
                    } else {
                        mLastPeriodIndex = index;
                        mQuoteSwitcher.setCurrentItem(index, false);
                    }
                }
                // titleView is null here, so showLearn never starts the guide from this call.
                showLearn(null);
            }
        });
        mTbTrend.setDividerWidth(MetricsUtils.dip2px(getContext(), 1f));

        mQuoteSwitcher = (PageSwitcher) findViewById(R.id.stockhome_ps_trend);
        mQuoteSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {

            @Override
            public void onPageSelected(int index) {
                // Keeps the toolbar in step with swipes. In portrait, pages 4 to 8 all select the
                // last tab and give it the landscape name: swiping to page 7 selects tab 4 and
                // labels it "5分".
                mLastPeriodIndex = index;

                if (getModule().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    if (mLastPeriodIndex >= PERIOD_KLINE.length - 1) {
                        mTbTrend.setCurrentItem(PERIOD_KLINE.length - 1);
                        // A failed cast of the item view is swallowed and the label stays
                        // unchanged.
                        try {
                            BarMenuItem item = mTbTrend.getBarMenu().getItem(PERIOD_KLINE.length - 1);
                            if (item != null) {
                                ((TextView) item.getItemView()).setText(PERIOD_KLINE_NAMES_LAND[mLastPeriodIndex]);
                            }
                        } catch (Exception e) {
                            //我们就这样不管了
                        }
                    } else {
                        mTbTrend.setCurrentItem(mLastPeriodIndex);
                    }

                } else {
                    mTbTrend.setCurrentItem(mLastPeriodIndex);
                }

                // Each page change asks the newly shown chart page for its data.
                requestKLineOrMinute();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mBtnSwitch = (Button) findViewById(R.id.stockhome_btn_switch);
        mBtnSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button toggles on the requested orientation, not on the current screen size.
                if (getModule().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    doSwitch2Land();
                } else {
                    doSwitch2Port();
                }
            }
        });
    }

    @Override
    protected void initData() {
        // The goods code may be unknown here, so only the period bar is built.
        updateTrendBar();
    }

    /**
     * Rebuilds every tab from scratch for the current orientation, with the period value as item
     * id. After rotating to portrait with mLastPeriodIndex 7, tab 4 is selected and labelled "5分".
     */
    private void updateTrendBar() {
        int tabItemBg = R.drawable.btn_item_quote;
        // Theme 1 picks the dark tab background; any other theme the normal one.
        if (mCurrTheme == 1) {
            tabItemBg = R.drawable.btn_item_quote_dark;
        }

        Activity acti = (Activity) getContext();
        if (acti.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {

            mTbTrend.clearBarMenu();
            for (int i = 0; i < PERIOD_KLINE_LAND.length; i++) {
                BarMenuTextItem item = new BarMenuTextItem(PERIOD_KLINE_LAND[i], PERIOD_KLINE_NAMES_LAND[i]);
                item.setItemBackgroundResource(tabItemBg);
                mTbTrend.addMenuItem(item);
            }
            mTbTrend.notifyBarSetChanged();
            mTbTrend.setCurrentItem(mLastPeriodIndex);

        } else {

            mTbTrend.clearBarMenu();
            for (int i = 0; i < PERIOD_KLINE.length; i++) {
                BarMenuTextItem item = new BarMenuTextItem(PERIOD_KLINE[i], PERIOD_KLINE_NAMES[i]);
                item.setItemBackgroundResource(tabItemBg);
                mTbTrend.addMenuItem(item);
            }
            mTbTrend.notifyBarSetChanged();

            if (mLastPeriodIndex >= PERIOD_KLINE.length - 1) {
                mTbTrend.setCurrentItem(PERIOD_KLINE.length - 1);
                // A failed cast or lookup is swallowed; the tab keeps its name.
                try {
                    BarMenuItem item = mTbTrend.getBarMenu().getItem(PERIOD_KLINE.length - 1);
                    if (item != null) {
                        ((TextView) item.getItemView()).setText(PERIOD_KLINE_NAMES_LAND[mLastPeriodIndex]);
                    }
                } catch (Exception e) {
                    //我们就这样不管了
                }
            } else {
                mTbTrend.setCurrentItem(mLastPeriodIndex);
            }
        }
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        // The goods is pushed to the child pages before the quote task starts, so the first
        // refresh already has a code to request.
        updateGoods();
        startQuoteTask(); //开启刷新任务
    }

    @Override
    public void onChangeTheme(int theme) {
        // Views are only assigned in initPage, so each group is guarded.
        if (mTbTrend != null) {
            BarMenu barMenu = mTbTrend.getBarMenu();
            List<BarMenuItem> lstItems = barMenu.getItems();

            final int size = lstItems.size();
            if (theme == 1) {
                // In theme 1 selected and normal tab text share mTextColor, leaving selection
                // visible only through the item background.
                mTbTrend.setItemTextColor(mTextColor);
                mTbTrend.setItemSelectedTextColor(mTextColor);
                mTbTrend.setBackgroundColor(FontUtils.COLOR_DIVIDER_QUOTE_DARY);

                for (int i = 0; i < size; i++) {
                    BarMenuItem item = lstItems.get(i);
                    item.setItemBackgroundResource(R.drawable.btn_item_quote_dark);
                }

            } else {
                mTbTrend.setItemTextColor(mTextColor);
                mTbTrend.setItemSelectedTextColor(mSelectedTextColor);
                mTbTrend.setBackgroundColor(FontUtils.COLOR_DIVIDER_QUOTE);
                for (int i = 0; i < size; i++) {
                    BarMenuItem item = lstItems.get(i);
                    item.setItemBackgroundResource(R.drawable.btn_item_quote);
                }
            }

            mTbTrend.notifyItemSetChanged();
        }

        // mCvPankouInfo is not checked on its own; both are assigned together in initPage.
        if (mCvCurrentInfo != null) {
            if (theme == 1) {
                mCvCurrentInfo.setBackgroundColor(getContext().getResources().getColor(R.color.bg_pankou_dark));
                mCvPankouInfo.setBackgroundColor(getContext().getResources().getColor(R.color.bg_pankou_dark));
            } else {
                mCvCurrentInfo.setBackgroundColor(getContext().getResources().getColor(R.color.bg_pankou));
                mCvPankouInfo.setBackgroundColor(getContext().getResources().getColor(R.color.bg_pankou));
            }
        }
    }

    @Override
    protected void onQuoteRefresh() {
        // The base class refresh hook reuses requestData, so each refresh follows the
        // static-then-dynamic rule.
        requestData();
    }

    /**
     * 重置滚动条位置到最左上方
     */
    public void resetScroll() {
        if (mScrollView != null) {
            mScrollView.scrollTo(0, 0);
        }
    }

    /**
     * The popup and its list are built once, on the first tap; its width is the anchor's measured
     * width at that moment, and later taps reuse it, showing it only when it isn't already open.
     */
    private void showPeriodPopMenu(View view) {
        if (mPopWinMarkets == null) {
            mPopWinMarkets = new PopupWindow(getContext());
            fixPopupWindow(mPopWinMarkets);

            int width = view.getMeasuredWidth(); //版面的宽度
            int height = ViewGroup.LayoutParams.WRAP_CONTENT; //版面的高度
            mPopWinMarkets.setWidth(width);
            mPopWinMarkets.setHeight(height);
            mPopWinMarkets.setOutsideTouchable(true);
            mPopWinMarkets.setFocusable(true);
            mPopWinMarkets.setTouchable(true);
            mPopWinMarkets.setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.bg_page)));

            ListView lv = new ListView(getContext());
            lv.setCacheColorHint(0x00000000);

            mLstPeriods.clear();

            for (int i = 0; i < PERIOD_KLINE_OTHERS.length; i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", PERIOD_KLINE_NAMES_OTHERS[i]);
                map.put("period", PERIOD_KLINE_OTHERS[i]);
                mLstPeriods.add(map);
            }

            mMarketAdapter = new SimpleAdapter(getContext()//
                    , mLstPeriods//
                    , R.layout.layout_stockhome_poplistitem//
                    , new String[] { "name" }//
                    , new int[] { R.id.item_tv_name })//
            {

                // Highlights the entry whose name equals the last tab's current text, so the
                // active sub-period stands out.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    TextView tvName = (TextView) view.findViewById(R.id.item_tv_name);
                    String name = (String) mLstPeriods.get(position).get("name");
                    if (name.equals(mTvPeriodName.getText().toString())) {
                        tvName.setTextColor(mItemSelectedColor);
                    } else {
                        tvName.setTextColor(mItemNormalColor);
                    }

                    return view;
                }

            };
            lv.setAdapter(mMarketAdapter);
            lv.setBackgroundColor(getContext().getResources().getColor(R.color.bg_page));
            int paddings = MetricsUtils.dip2px(getContext(), 2f);
            lv.setPadding(paddings, paddings, paddings, paddings);
            int dividerHeight = MetricsUtils.dip2px(getContext(), 1f);
            lv.setDividerHeight(dividerHeight);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    String name = (String) mLstPeriods.get(index).get("name");
                    mTvPeriodName.setText(name);

                    // Entry index maps onto the landscape list after the first four periods: entry
                    // 0 ("60分") becomes 4, entry 4 ("1分") becomes 8.
                    int currIndex = PERIOD_KLINE.length - 1 + index;
                    // The page only changes when the choice differs; dismissing afterwards resyncs
                    // the bar either way.
                    if (mLastPeriodIndex != (currIndex)) {
                        mLastPeriodIndex = (currIndex);
                        mQuoteSwitcher.setCurrentItem(currIndex, false);
                    }

                    mPopWinMarkets.dismiss();
                }
            });

            mPopWinMarkets.setContentView(lv); //把listView变成要弹出的菜单内容
            mPopWinMarkets.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Tapping the last tab selects it even if the user closes the popup without a
                    // choice. This restores the real period: from 日K (index 1), opening and
                    // dismissing reselects tab 1 and page 1.
                    if (mLastPeriodIndex >= PERIOD_KLINE.length - 1) {
                        mTbTrend.setCurrentItem(PERIOD_KLINE.length - 1);
                    } else {
                        mTbTrend.setCurrentItem(mLastPeriodIndex);
                    }
                    mQuoteSwitcher.setCurrentItem(mLastPeriodIndex, false);
                }
            });
        }

        if (!mPopWinMarkets.isShowing()) {
            mPopWinMarkets.showAsDropDown(view);
        }
    }

    private void updateGoods() {
        // Without a goods code nothing is dispatched.
        if (mCurrGoodsCode != null) {

            updateData(mCurrGoods);

            if (mQuoteSwitcher != null) {
                for (int i = 0; i < mQuoteSwitcher.getPageCount(); i++) {
                    PageImpl page = (PageImpl) mQuoteSwitcher.getPage(i);
                    PageIntent newIntent = new PageIntent();
                    Bundle b = new Bundle();
                    // Each chart page gets the period at its own index in PERIOD_KLINE_LAND
                    // together with the goods code.
                    b.putInt("key_kline_period", PERIOD_KLINE_LAND[i]); //设置K线周期
                    b.putString(EXTRA_KEY_GOODSCODE, mCurrGoodsCode);
                    newIntent.setArguments(b);

                    page.dispatchData(b);
                }
            }

            // updateUI may replace the info switchers' pages, so it must run before the code is
            // dispatched to them, or fresh pages would miss it.
            updateUI();

            if (mInfoSwitcher != null) {
                for (int i = 0; i < mInfoSwitcher.getPageCount(); i++) {
                    PageImpl page = (PageImpl) mInfoSwitcher.getPage(i);
                    PageIntent newIntent = new PageIntent();
                    Bundle b = new Bundle();
                    b.putString(EXTRA_KEY_GOODSCODE, mCurrGoodsCode);
                    newIntent.setArguments(b);

                    page.dispatchData(b);
                }

                // All pages receive the code, but only the visible one requests data now.
                Page page = mInfoSwitcher.getCurrentPage();
                if (page instanceof PageImpl) {
                    PageImpl p = (PageImpl) page;
                    p.requestData();
                }
            }

            if (mInfoSwitcher2 != null) {
                for (int i = 0; i < mInfoSwitcher2.getPageCount(); i++) {
                    PageImpl page = (PageImpl) mInfoSwitcher2.getPage(i);
                    PageIntent newIntent = new PageIntent();
                    Bundle b = new Bundle();
                    b.putString(EXTRA_KEY_GOODSCODE, mCurrGoodsCode);
                    newIntent.setArguments(b);

                    page.dispatchData(b);
                }

                Page page = mInfoSwitcher2.getCurrentPage();
                if (page instanceof PageImpl) {
                    PageImpl p = (PageImpl) page;
                    p.requestData();
                }
            }
        }
    }

    private void requestKLineOrMinute() {
        // Assumes mLastPeriodIndex is below the page count of mQuoteSwitcher; the page is cast to
        // PageImpl without a check.
        PageImpl page = (PageImpl) mQuoteSwitcher.getPage(mLastPeriodIndex);
        page.requestData();
    }

    @Override
    public void requestData() {
        if (mCurrGoodsCode != null) {
            Tracer.V("ZYL", "请求:" + mCurrGoodsCode);

            // The first call after receiveData fetches static data; its reply sets the flag and
            // chains a dynamic request.
            if (mHasStaticData) {
                requestDynamic(mCurrGoodsCode);
            } else {
                requestStatic(mCurrGoodsCode);
            }

            Goods g = mCurrGoods;
            if (g != null) {
                // Rise/fall counts are only asked for when isHS holds with goods type 0, or for
                // isBK goods.
                if ((g.isHS() && g.getGoodsType() == 0) || g.isBK()) { //沪深指数或板块
                    requestZDNumData(g.getGoodsCode());
                }

                // The chart page is asked on every refresh, but only once the goods object is
                // resolved.
                requestKLineOrMinute();
            }
        }
    }

    /**
     * 请求动态数据
     */
    public void requestDynamic(String goodsCode) {
        // The static and rise/fall builders below follow the same pattern; every reply comes back
        // through onDataResponse, told apart by package class.
        DynamicPackage pkg = new DynamicPackage(new QuoteFrameHead((short) 0));
        pkg.setGoodsCode(goodsCode);
        requestQuote(pkg, null);
    }

    /**
     * 请求静态数据
     */
    public void requestStatic(String goodsCode) {
        StaticPackage pkg = new StaticPackage(new QuoteFrameHead((short) 0));
        pkg.setGoodsCode(goodsCode);
        requestQuote(pkg, null);
    }

    /**
     * 请求涨跌数量数据,沪深指数和板块行情使用
     */
    private void requestZDNumData(String goodsCode) {
        IndexZDNumDataPackage pkg = new IndexZDNumDataPackage(new QuoteFrameHead((short) 0));
        pkg.setGoodsCode(goodsCode);
        requestQuote(pkg, null);
    }

    /**
     * 更新图表数据
     */
    public void updateData(Goods g) {
        // Returns early for a missing goods or when the page is not added.
        if (g == null) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        Tracer.V("ZYL", "刷新盘口:" + g.getGoodsCode());

        mPriceLayer.setPriceText(g.getCurrPrice());
        mPriceLayer.setZDText(g.getZD());
        mPriceLayer.setZFText(g.getZF());
        mPriceLayer.setGoodsName(g.getGoodsName());
        mPriceLayer.setGoodsCode(g.getGoodsCode());
        mPriceLayer.setIsMargin(g.isMargin());

        mPriceLayer.setNameColor(mTextColor);

        // The text colour comes from the sign of getZD(): "0.35" gives the rise colour, "-0.35"
        // the fall colour, zero or text that Float.parseFloat rejects keeps the equal colour.
        int bgColor = mTxtEqualColor;
        try {
            float zdValue = Float.parseFloat(g.getZD());
            if (zdValue > 0) {
                bgColor = mTxtRiseColor;
            } else if (zdValue < 0) {
                bgColor = mTxtFallColor;
            }
        } catch (Exception e) {
        }

        mPriceLayer.setPriceTextColor(bgColor);
        mPriceLayer.setZDTextColor(bgColor);
        mPriceLayer.setZFTextColor(bgColor);

        // Both layers are filled from the same map of the goods' fields.
        Map<String, Object> map = g.toMap();
        mCurrentInfoHelper.renderTo(map, mCurrentInfoLayer);
        List<KVTextLayer.KVTextAtom> textAtoms = mCurrentInfoLayer.getKVTextAtoms();
        for (int i = 0; i < textAtoms.size(); i++) {
            textAtoms.get(i).setLabelColor(mLabelColor);
        }

        // Order matters: isBK wins over type, type 0 splits into isHK, isHS or the global layout,
        // listed types come next, isHK covers the remaining types, and the rest choose between
        // isHH and the plain stock layout.
        if (g.isBK()) { //如果是板块,画板块信息
            mPanKouLayer.setData(R.xml.data_base_bk);
        } else if (g.getGoodsType() == 0) { //否则,画指数的部分
            if (g.isHK()) { //如果是港指
                mPanKouLayer.setData(R.xml.data_base_index_hk);
            } else if (g.isHS()) { //如果是沪深指数
                mPanKouLayer.setData(R.xml.data_base_index);
            } else { //否则走环球指数
                mPanKouLayer.setData(R.xml.data_base_index_global);
            }
        } else if (g.getGoodsType() == 2) { //基金
            mPanKouLayer.setData(R.xml.data_base_fund);
        } else if (g.getGoodsType() == 7 || g.getGoodsType() == 8 || g.getGoodsType() == 17) {//融资融券
            mPanKouLayer.setData(R.xml.data_base_margin);
        } else if (g.getGoodsType() == 6) { //外汇
            mPanKouLayer.setData(R.xml.data_base_wh);
        } else if (g.getGoodsType() == 15) {
            mPanKouLayer.setData(R.xml.data_base_hg);
        } else if (g.getGoodsType() == 12 || g.getGoodsType() == 3 || g.getGoodsType() == 18) { //债券
            mPanKouLayer.setData(R.xml.data_base_zq);
        } else if (g.isHK()) {
            mPanKouLayer.setData(R.xml.data_base_hk);
        } else {
            if (g.isHH()) { //如果是沪港通
                mPanKouLayer.setData(R.xml.data_base_hh);
            } else {
                mPanKouLayer.setData(R.xml.data_base_stock);
            }

        }

        // setData loads a new layout, so the high and low atoms are looked up again after it, and
        // the row count is set before rendering.
        mKVPanKouHigh = mPanKouLayer.getKVTextAtom("high");
        mKVPanKouLow = mPanKouLayer.getKVTextAtom("low");
        mPanKouLayer.setRow(2);
        mPanKouHelper.renderTo(map, mPanKouLayer);

        textAtoms = mPanKouLayer.getKVTextAtoms();
        for (int i = 0; i < textAtoms.size(); i++) {
            textAtoms.get(i).setLabelColor(mLabelColor);
        }

        // postInvalidate schedules a redraw and may be called from any thread.
        mCvCurrentInfo.postInvalidate();
        mCvPankouInfo.postInvalidate();
    }

    /**
     * Shows the price at one minute point. With a previous value of 1000 and a minute price of
     * 990.5, the change text gets -9.5 and the rate compares 990.5 with 1000, all in
     * getPriceColor's colour.
     */
    public void updateMinute(int pos) {
        if (mCurrGoods == null) {
            return;
        }

        // Positions below 1 and goods with no minute data leave the layer as it is.
        if (pos - 1 < 0) {
            return;
        }

        if (mCurrGoods.getMinuteDataCount() == 0) {
            return;
        }

        MinuteData minuteData = mCurrGoods.getMinuteData(pos);
        if (minuteData != null) {
            float price = minuteData.mPrice;
            int color = mCurrGoods.getPriceColor(price);

            mPriceLayer.setPriceText(mCurrGoods.getPrice(price));
            mPriceLayer.setPriceTextColor(color);

            int lastPrice = mCurrGoods.getLastVal();
            float zd = price - lastPrice;
            mPriceLayer.setZDText(mCurrGoods.getZD(zd));
            mPriceLayer.setZDTextColor(color);
            mPriceLayer.setZFText(mCurrGoods.getZF(price, lastPrice));
            mPriceLayer.setZFTextColor(color);

            mCvCurrentInfo.postInvalidate();
        }
    }

    /**
     * 更新盘口行情数据
     */
    public void updateData(int pos, int period) {
        // Shows bar pos of the given period in the price layer and the key-value atoms. Negative
        // positions skip straight to the redraw; any exception inside is caught and printed.
        try {
            if (pos >= 0) {

                List<KLineData> klineDatas = mCurrGoods.getKLineDatas(period);
                // Empty lists and positions past the end change nothing.
                if (klineDatas.size() == 0 || pos > klineDatas.size() - 1) {
                    return;
                }

                KLineData klineData = klineDatas.get(pos);
                // The reference price is the previous bar's close, or for the first bar its own
                // open.
                int open = klineData.mOpen;
                int last = klineData.mOpen;
                if (pos - 1 >= 0 && pos - 1 <= klineDatas.size() - 1) {
                    KLineData lastKlineData = klineDatas.get(pos - 1);
                    open = lastKlineData.mClose;
                    last = lastKlineData.mClose;
                }

                mPriceLayer.setPriceText(mCurrGoods.getPrice(klineData.mClose));
                // Previous close 1000 and this close 1050 give a change of 50, the rise colour,
                // and a rate from getZF(1050, 1000).
                int zd = klineData.mClose - open;
                mPriceLayer.setZDText(mCurrGoods.getZD(zd));
                mPriceLayer.setZFText(mCurrGoods.getZF(klineData.mClose, open));
                int bgColor = mTxtEqualColor;
                if (zd > 0) {
                    bgColor = mTxtRiseColor;
                } else if (zd < 0) {
                    bgColor = mTxtFallColor;
                }
                mPriceLayer.setPriceTextColor(bgColor);
                mPriceLayer.setZDTextColor(bgColor);
                mPriceLayer.setZFTextColor(bgColor);

                // The "lastPrice" atom shows the reference price used above, not a stored previous
                // close.
                mKVVolume.setText(mCurrGoods.getVolume(klineData.mVolume));
                mKVAmount.setText(mCurrGoods.getAmount(klineData.mAmount));
                mKVLastPrice.setText(mCurrGoods.getPrice(open));

                int openColor = mCurrGoods.getColor(last, klineData.mOpen);
                openColor = mTextColor;
                mKVOpenPrice.setTextColor(openColor);
                mKVOpenPrice.setText(mCurrGoods.getPrice(klineData.mOpen));

                // The pankou atoms are only set after updateData(Goods) has loaded a layout, hence
                // the null checks.
                if (mKVPanKouHigh != null) {
                    int i = klineData.mHigh - open;
                    int color = mTxtEqualColor;
                    color = mTextColor;

                    mKVPanKouHigh.setText(mCurrGoods.getPrice(klineData.mHigh));
                    mKVPanKouHigh.setTextColor(color);
                    if (mKVHigh != null) {
                        mKVHigh.setText(mCurrGoods.getPrice(klineData.mHigh));
                        mKVHigh.setTextColor(color);
                    }
                }

                if (mKVPanKouLow != null) {
                    int i = klineData.mLow - open;
                    int color = mTxtEqualColor;
                    color = mTextColor;

                    mKVPanKouLow.setText(mCurrGoods.getPrice(klineData.mLow));
                    mKVPanKouLow.setTextColor(color);
                    if (mKVLow != null) {
                        mKVLow.setText(mCurrGoods.getPrice(klineData.mLow));
                        mKVLow.setTextColor(color);
                    }
                }
            }

            mCvCurrentInfo.postInvalidate();
            mCvPankouInfo.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDataStart(DataPackageImpl pkg) {
        // Lets an outer pull-to-refresh list track the request; nothing happens when no listener
        // is set.
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh();
        }
    }

    @Override
    protected void onDataFinish(DataPackageImpl pkg) {
        if (mRefreshListener != null) {
            mRefreshListener.afterRefresh();
        }
    }

    @Override
    protected void onDataResponse(DataPackageImpl pkg) {
        // Replies are told apart by package class; any other class is ignored.
        if (pkg instanceof DynamicPackage) {
            //收到动态数据
            final Goods g = getGoodsManager().getGoods(((DynamicPackage) pkg).getGoodsCode());
            // Only a reply for the current code repaints the charts, but the visible minute page
            // is refreshed in either case.
            if (mCurrGoodsCode != null && mCurrGoodsCode.equals(g.getGoodsCode())) {
                updateData(g);
            }

            Page page = mQuoteSwitcher.getCurrentPage();
            if (page instanceof MinutePage) {
                final MinutePage minutePage = (MinutePage) page;
                UserInfo userInfo = UserInfo.getInstance();
                // For isHH goods after today's login the order book is fetched first and the
                // minute page refreshed in its callback; otherwise it refreshes at once.
                if (g.isHH() && userInfo.hasLoginedToday()) { //今天已登录时,再请求一下买卖盘数据
                    MMPUtils.requestMMP(g, new MMPUtils.OnUpdateHKMMPListener() {

                        @Override
                        public void onUpdate() {
                            minutePage.onUpdateData();
                        }
                    });
                } else {
                    minutePage.onUpdateData();
                }
            }
        } else if (pkg instanceof StaticPackage) {
            //收到静态数据
            StaticPackage staticPkg = (StaticPackage) pkg;
            Goods g = getGoodsManager().getGoods(staticPkg.getGoodsCode());

            // The parent and the visible minute page are refreshed first so they use the newly
            // loaded static fields.
            Page page = getParent();
            if (page instanceof StockPage) {
                StockPage stockPage = (StockPage) page;
                stockPage.updateNameCode();
                stockPage.updateGoods();
            }

            page = mQuoteSwitcher.getCurrentPage();
            if (page instanceof MinutePage) {
                MinutePage minutePage = (MinutePage) page;
                minutePage.updateGoods();
            }

            // updateGoods pushes the code to all child pages and rebuilds the tabs for this kind
            // of goods.
            updateGoods();

            // The flag is set and a dynamic request follows right away, so live values arrive
            // without waiting for the next refresh.
            mHasStaticData = true;
            requestDynamic(g.getGoodsCode());
        } else if (pkg instanceof IndexZDNumDataPackage) {
            //收到涨跌数量数据
            IndexZDNumDataPackage zdNumPkg = (IndexZDNumDataPackage) pkg;
            // The block is read in a fixed order, three shorts then four ints, straight into the
            // shared goods object; a missing block changes nothing.
            byte[] data = zdNumPkg.getResponseData(2206);
            if (data != null) {
                StructResponse response = new StructResponse(data);
                Goods g = getGoodsManager().getGoods(zdNumPkg.getGoodsCode());
                g.mRiseNum = response.readShort();
                g.mEqualNum = response.readShort();
                g.mFallNum = response.readShort();
                g.mIndexAvgPrice = response.readInt();
                g.mWeightAvgPrice = response.readInt();
                g.mLTP = response.readInt();
                g.mZGB = response.readInt();

                mCvCurrentInfo.postInvalidate();
                mCvPankouInfo.postInvalidate();
            }
        }
    }

    @Override
    protected void receiveData(Bundle bundle) {
        // Only a bundle carrying the code changes the goods; the static flag is cleared so the
        // next request fetches static data again.
        if (bundle != null) {
            if (bundle.containsKey(EXTRA_KEY_GOODSCODE)) {
                mCurrGoodsCode = bundle.getString(EXTRA_KEY_GOODSCODE);
                mCurrGoods = getGoodsManager().getGoods(mCurrGoodsCode);
                mHasStaticData = false;
            }
        }
    }

    /**
     * Installs the tab names and page sets that fit the current goods and restyles both bars. It
     * does nothing in landscape or without goods, and an exception from the orientation check is
     * ignored.
     */
    private void updateUI() {
        if (mCurrGoods == null) {
            return;
        }

        try {
            if (getModule().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                //如果是横屏的话，就不要搞了
                return;
            }
        } catch (Exception e) {
        }

        // Index detection uses the code string, while the other cases use the goods' market and
        // type.
        boolean isIndex = QuoteUtils.isHSIndex(mCurrGoodsCode);

        int stockMarket = mCurrGoods.getMarketCode();
        int stockType = mCurrGoods.getGoodsType();

        if (mInfoSwitcher != null) {
            if (isIndex) {
                // Pages are rebuilt only when a different set is chosen, so repeated calls for the
                // same goods keep the current page.
                if (mLastPageIds != ID_PAGES2) {
                    mInfoSwitcher.clearPages();
                    SimpleRankPage page;
                    String rankType;
                    for (int i = 0; i < ID_PAGES2.length; i++) {
                        page = (SimpleRankPage) PageUri.parseFromXml(getContext(), ID_PAGES2[i]);
                        rankType = ID_PAGES2_RANK[i];
                        page.setRankType(rankType);
                        mInfoSwitcher.addPage(page);
                    }
                    mInfoSwitcher.notifyPageSetChanged();
                    mInfoSwitcher.setCurrentItem(0);
                    mLastPageIds = ID_PAGES2;
                }
            } else if ((stockMarket == 0 || stockMarket == 1) && (stockType == 1 || stockType == 16)) {
                if (mLastPageIds != ID_PAGES1) {
                    mInfoSwitcher.clearPages();
                    for (int i = 0; i < ID_PAGES1.length; i++) {
                        mInfoSwitcher.addPage(PageUri.parseFromXml(getContext(), ID_PAGES1[i]));
                    }
                    mInfoSwitcher.notifyPageSetChanged();
                    mInfoSwitcher.setCurrentItem(0);
                    mLastPageIds = ID_PAGES1;
                }
            } else if (QuoteUtils.isBK(mCurrGoodsCode)) {
                // Unlike the index and stock cases, these single-page sets do not reset the
                // current item.
                if (mLastPageIds != ID_PAGES3) {
                    mInfoSwitcher.clearPages();
                    for (int i = 0; i < ID_PAGES3.length; i++) {
                        mInfoSwitcher.addPage(PageUri.parseFromXml(getContext(), ID_PAGES3[i]));
                    }
                    mInfoSwitcher.notifyPageSetChanged();
                    mLastPageIds = ID_PAGES3;
                }
            } else {
                if (mLastPageIds != ID_PAGES4) {
                    mInfoSwitcher.clearPages();
                    for (int i = 0; i < ID_PAGES4.length; i++) {
                        mInfoSwitcher.addPage(PageUri.parseFromXml(getContext(), ID_PAGES4[i]));
                    }
                    mInfoSwitcher.notifyPageSetChanged();
                    mLastPageIds = ID_PAGES4;
                }
            }
        }

        if (mInfoSwitcher2 != null) {
            // Any other goods leaves the second switcher's pages as they were; its bar is hidden
            // further below.
            if ((stockMarket == 0 || stockMarket == 1) && (stockType == 1 || stockType == 16)) {
                if (mLastPageIds2 != ID2_PAGES1) {
                    mInfoSwitcher2.clearPages();
                    for (int i = 0; i < ID2_PAGES1.length; i++) {
                        mInfoSwitcher2.addPage(PageUri.parseFromXml(getContext(), ID2_PAGES1[i]));
                    }
                    mInfoSwitcher2.notifyPageSetChanged();
                    mInfoSwitcher2.setCurrentItem(0);
                    mLastPageIds2 = ID2_PAGES1;
                }
            }
        }

        // Both bars share the theme rule: theme 1 uses dark drawables and one text colour for all
        // states.
        if (mNbInfo != null) {

            int textColor;
            int selectedTextColor;
            int tabBg;
            int tabItemBg;
            if (mCurrTheme == 1) {
                textColor = mTextColor;
                selectedTextColor = mTextColor;
                tabBg = R.drawable.bg_quotetabbar_dark;
                tabItemBg = R.drawable.btn_item_quote_dark;
            } else {
                textColor = mTextColor;
                selectedTextColor = mSelectedTextColor;
                tabBg = R.drawable.bg_quotetabbar;
                tabItemBg = R.drawable.btn_item_quote;
            }
            mNbInfo.setItemTextColor(textColor);
            mNbInfo.setItemSelectedTextColor(selectedTextColor);
            mNbInfo.setBackgroundResource(tabBg);

            // Made visible first, then hidden again by the fallback branch.
            mInfoSwitcher.setVisibility(View.VISIBLE);
            mNbInfo.setVisibility(View.VISIBLE);

            if (isIndex) {
                if (mLastItems != ITEM_NAMES2) {
                    mNbInfo.clearBarMenu();
                    for (int i = 0; i < ITEM_NAMES2.length; i++) {
                        BarMenuTextItem item = new BarMenuTextItem(i, ITEM_NAMES2[i]);
                        mNbInfo.addMenuItem(item);
                    }
                    mNbInfo.notifyBarSetChanged();
                    mNbInfo.setCurrentItem(0);
                    mLastItems = ITEM_NAMES2;
                }
            } else if ((stockMarket == 0 || stockMarket == 1) && (stockType == 1 || stockType == 16)) {
                if (mLastItems != ITEM_NAMES1) {
                    mNbInfo.clearBarMenu();
                    for (int i = 0; i < ITEM_NAMES1.length; i++) {
                        BarMenuTextItem item = new BarMenuTextItem(i, ITEM_NAMES1[i]);
                        mNbInfo.addMenuItem(item);
                    }
                    mNbInfo.notifyBarSetChanged();
                    mNbInfo.setCurrentItem(0);
                    mLastItems = ITEM_NAMES1;
                }
            } else {
                //默认只显示盘口
                mInfoSwitcher.setVisibility(View.GONE);
                mNbInfo.setVisibility(View.GONE);
                // Emptying the menu makes switch2Port's item count check keep this area hidden.
                if (mLastItems != null) {
                    mNbInfo.clearBarMenu();
                    mNbInfo.notifyBarSetChanged();
                    mLastItems = null;
                }
            }

            // Item backgrounds are applied after any rebuild, so new items get the theme's
            // drawable too.
            List<BarMenuItem> lstItems = mNbInfo.getBarMenu().getItems();
            final int size = lstItems.size();
            for (int i = 0; i < size; i++) {
                BarMenuItem item = lstItems.get(i);
                item.setItemBackgroundResource(tabItemBg);
            }

            mNbInfo.notifyItemSetChanged();

        }

        if (mNbInfo2 != null) {
            int textColor;
            int selectedTextColor;
            int tabBg;
            int tabItemBg;
            if (mCurrTheme == 1) {
                textColor = mTextColor;
                selectedTextColor = mTextColor;
                tabBg = R.drawable.bg_quotetabbar_dark;
                tabItemBg = R.drawable.btn_item_quote_dark;
            } else {
                textColor = mTextColor;
                selectedTextColor = mSelectedTextColor;
                tabBg = R.drawable.bg_quotetabbar;
                tabItemBg = R.drawable.btn_item_quote;
            }
            mNbInfo2.setItemTextColor(textColor);
            mNbInfo2.setItemSelectedTextColor(selectedTextColor);
            mNbInfo2.setBackgroundResource(tabBg);

            mInfoSwitcher2.setVisibility(View.VISIBLE);
            mNbInfo2.setVisibility(View.VISIBLE);
            if ((stockMarket == 0 || stockMarket == 1) && (stockType == 1 || stockType == 16)) {
                if (mLastItems2 != ITEM2_NAMES1) {
                    mNbInfo2.clearBarMenu();
                    for (int i = 0; i < ITEM2_NAMES1.length; i++) {
                        BarMenuTextItem item = new BarMenuTextItem(i, ITEM2_NAMES1[i]);
                        mNbInfo2.addMenuItem(item);
                    }
                    mNbInfo2.notifyBarSetChanged();
                    mNbInfo2.setCurrentItem(0);
                    mLastItems2 = ITEM2_NAMES1;
                }
            } else {
                // Its tabs are not cleared here, so switch2Port may show this area again; the
                // updateUI at the end of switch2Port hides it once more.
                mInfoSwitcher2.setVisibility(View.GONE);
                mNbInfo2.setVisibility(View.GONE);
            }

            List<BarMenuItem> lstItems = mNbInfo2.getBarMenu().getItems();
            final int size = lstItems.size();
            for (int i = 0; i < size; i++) {
                BarMenuItem item = lstItems.get(i);
                item.setItemBackgroundResource(tabItemBg);
            }

            mNbInfo2.notifyItemSetChanged();
        }
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {

        // Item id 0 closes the page; every other id is ignored.
        int itemId = menuitem.getItemId();
        switch (itemId) {
        case 0: {
            finish();
            break;
        }
        default:
            break;
        }

    }

    public void setOnRefreshListener(RefreshListView.OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void switch2Port() {
        for (int i = 0; i < mQuoteSwitcher.getPageCount(); i++) {
            PageImpl page = (PageImpl) mQuoteSwitcher.getPage(i);
            if (page instanceof KLinePage) {
                KLinePage klinePage = (KLinePage) page;
                klinePage.setFirst();
            }
        }

        // Info areas only come back when their bar still has tabs; updateUI empties the first bar
        // for goods that show pankou only.
        if (mNbInfo.getItemCount() > 0) {
            mInfoSwitcher.setVisibility(View.VISIBLE);
            mNbInfo.setVisibility(View.VISIBLE);
        }

        if (mNbInfo2.getItemCount() > 0) {
            mInfoSwitcher2.setVisibility(View.VISIBLE);
            mNbInfo2.setVisibility(View.VISIBLE);
        }

        mCvPankouInfo.setVisibility(View.VISIBLE);

        mBtnSwitch.setText("横屏放大");

        mPriceLayer.setHasNameCode(false);

        // Portrait lays the current info out 3 rows by 2 columns across the full width.
        mCurrentInfoLayer.setItemVertical(false); //是否垂直排列
        mCurrentInfoLayer.setWidthPercent(1f); //占的百分比
        mCurrentInfoLayer.setRow(3); //默认3行
        mCurrentInfoLayer.setCol(2);
        mCurrentInfoLayer.setData(R.xml.data_currentinfo);
        mKVLastPrice = mCurrentInfoLayer.getKVTextAtom("lastPrice");
        mKVOpenPrice = mCurrentInfoLayer.getKVTextAtom("open");
        mKVVolume = mCurrentInfoLayer.getKVTextAtom("volume");
        mKVAmount = mCurrentInfoLayer.getKVTextAtom("amount");
        mKVHigh = mCurrentInfoLayer.getKVTextAtom("high");
        mKVLow = mCurrentInfoLayer.getKVTextAtom("low");

        mPriceLayer.setWidthPercent(1f);
        mPriceLayer.setPriceTextSize(MetricsUtils.dip2px(getContext(), 32f)); //设置现价字号
        mPriceLayer.setZDTextSize(MetricsUtils.dip2px(getContext(), 18f)); //设置涨跌字号
        mPriceLayer.setZFTextSize(MetricsUtils.dip2px(getContext(), 18f)); //设置涨幅字号

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCvCurrentInfo.getLayoutParams();
        // 64 dp in portrait against 50 dp in landscape.
        params.height = MetricsUtils.dip2px(getContext(), 64f);
        mCvCurrentInfo.setLayoutParams(params);

        // Reloading the layer's data empties its values, so the current goods is rendered again
        // when known.
        if (mCurrGoods != null) {
            mCurrentInfoHelper.renderTo(mCurrGoods.toMap(), mCurrentInfoLayer);
        }

        // Called after the layout changes; it reads the bars' measured heights, which still
        // reflect the last layout pass.
        calcMinuteAndKlineHeight(true);

        updateTrendBar();

        mCvCurrentInfo.postInvalidate();

        // Restores the info tabs for the current goods.
        updateUI();
    }

    public void switch2Land() {
        for (int i = 0; i < mQuoteSwitcher.getPageCount(); i++) {
            PageImpl page = (PageImpl) mQuoteSwitcher.getPage(i);
            if (page instanceof KLinePage) {
                KLinePage klinePage = (KLinePage) page;
                klinePage.setFirst();
            }
        }
        // Landscape hides every info area and the pankou chart, leaving the price row and the
        // trend area.
        mInfoSwitcher.setVisibility(View.GONE);
        mNbInfo.setVisibility(View.GONE);
        mInfoSwitcher2.setVisibility(View.GONE);
        mNbInfo2.setVisibility(View.GONE);
        mCvPankouInfo.setVisibility(View.GONE);

        mBtnSwitch.setText("恢复竖屏");

        Page parent = getParent();

        mPriceLayer.setHasNameCode(true);
        if (parent instanceof StockPage) {
            StockPage page = (StockPage) parent;
            // Navigation arrows only appear when the parent StockPage reports it has them.
            mPriceLayer.setHasNaviArrows(page.hasNaviArrows());
        } else {
            mPriceLayer.setHasNaviArrows(false);
        }

        mCurrentInfoLayer.setItemVertical(false); //是否垂直排列
        // The two layers share the row: 60% current info, 40% price.
        mCurrentInfoLayer.setWidthPercent(0.6f); //占的百分比
        mCurrentInfoLayer.setRow(2); //默认2行
        mCurrentInfoLayer.setCol(3);
        mCurrentInfoLayer.setData(R.xml.data_currentinfo_land);
        mKVLastPrice = mCurrentInfoLayer.getKVTextAtom("lastPrice");
        mKVOpenPrice = mCurrentInfoLayer.getKVTextAtom("open");
        mKVVolume = mCurrentInfoLayer.getKVTextAtom("volume");
        mKVAmount = mCurrentInfoLayer.getKVTextAtom("amount");
        mKVHigh = mCurrentInfoLayer.getKVTextAtom("high");
        mKVLow = mCurrentInfoLayer.getKVTextAtom("low");

        mPriceLayer.setWidthPercent(0.4f);
        mPriceLayer.setPriceTextSize(MetricsUtils.dip2px(getContext(), 24f)); //设置现价字号
        mPriceLayer.setZDTextSize(MetricsUtils.dip2px(getContext(), 14f)); //设置涨跌字号
        mPriceLayer.setZFTextSize(MetricsUtils.dip2px(getContext(), 14f)); //设置涨幅字号

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCvCurrentInfo.getLayoutParams();
        params.height = MetricsUtils.dip2px(getContext(), 50f);
        mCvCurrentInfo.setLayoutParams(params);

        if (mCurrGoods != null) {
            mCurrentInfoHelper.renderTo(mCurrGoods.toMap(), mCurrentInfoLayer);
        }

        calcMinuteAndKlineHeight(false);

        updateTrendBar();

        mCvCurrentInfo.postInvalidate();
    }

    /**
     * In portrait the trend area gets a fixed height: the visible frame minus the info, pankou,
     * title and menu bar dimensions, the trend bar, the first info bar when visible, and the
     * switch area, never below 250 dp. A leftover of 600 px at density 3 becomes 750 px.
     */
    public void calcMinuteAndKlineHeight(boolean isPort) {
        if (isPort) {
            Rect frame = new Rect();
            ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

            int height = frame.height(); //可见区域高度
            float currentInfo = getContext().getResources().getDimension(R.dimen.height_currentinfo);
            float pankouInfo = getContext().getResources().getDimension(R.dimen.height_pankouinfo);
            float titleBarHeight = getContext().getResources().getDimension(R.dimen.titlebar_height);
            float menuBarHeight = getContext().getResources().getDimension(R.dimen.menubar_height);

            height = (int) (height - currentInfo);
            height -= pankouInfo;
            height -= titleBarHeight;
            height -= menuBarHeight;

            height -= mTbTrend.getMeasuredHeight();

            if (mNbInfo.getVisibility() == View.VISIBLE) {
                height -= mNbInfo.getMeasuredHeight();
            }

            height -= mLlSwitchArea.getMeasuredHeight();

            int minHeight = MetricsUtils.dip2px(getContext(), 250f);
            if (height < minHeight) {
                height = minHeight;
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mQuoteSwitcher.getLayoutParams();
            params.height = height;
            // A zero weight keeps the fixed height; in landscape weight 1 with MATCH_PARENT fills
            // the space left.
            params.weight = 0;
            mQuoteSwitcher.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mQuoteSwitcher.getLayoutParams();
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            params.weight = 1f;
            mQuoteSwitcher.setLayoutParams(params);
        }
    }

    /**
     * Starts the three-step guide once, only when the first trend tab is selected, the
     * "LEARN_MINUTE" flag is unset and a title view is given.
     */
    public void showLearn(View titleView) {
        if (mTbTrend == null) {
            return;
        }

        if (mTbTrend.getCurrentItem() == (0)) {
            if (!getDBHelper().getBoolean("LEARN_MINUTE", false)) {
                if (titleView != null) {
                    // The flag is stored before the guide starts, so it never shows twice even if
                    // cancelled.
                    getDBHelper().setBoolean("LEARN_MINUTE", true);

                    GuideShowingSequence s = GuideShowingFactory.getInstance(getContext()).createSequence();
                    s.addSequenceItem(titleView, R.layout.layout_learn_stocktitle, 3, 0);
                    s.addSequenceItem(mQuoteSwitcher, R.layout.layout_learn_switch2kline, 0, 2);
                    s.addSequenceItem(mBtnSwitch, R.layout.layout_learn_switch2land, 3, 1);
                    s.start();
                }
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes a showing guide and consumes the key; otherwise normal handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            GuideShowingFactory factory = GuideShowingFactory.getInstance(getContext());
            if (factory.isShowing()) {
                factory.cancelAll();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void doSwitch2Port() {
        // Requires the parent to be a StockPage; the cast is unchecked. The orientation is
        // requested before the parent relayouts.
        getModule().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StockPage page = (StockPage) getParent();
        page.switch2Port();
    }

    public void doSwitch2Land() {
        getModule().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        StockPage page = (StockPage) getParent();
        page.switch2Land();
    }

}
