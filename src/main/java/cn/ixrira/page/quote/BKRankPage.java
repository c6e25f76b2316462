/*
 * Shows a ranked list of sector quotes sorted by change percentage, fetched in pages from the
 * quote server. initPage wires the sort header, the pull-to-refresh list, the retry and load-more
 * helpers, and a list adapter wrapper. Every request goes through requestBKList. onDataStart and
 * onDataFinish toggle the title-bar refresh indicator around it, and onDataResponse decodes the
 * binary reply into row maps. The list holds a window of rows: mStartPosition is the server offset
 * of the first shown row, and requestDataMore, onRefresh and the sort listener shift or reset it
 * before requesting.
 */
package cn.ixrira.page.quote;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.Goods;
import cn.ixrira.data.pkg.quote.BKListPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.QuoteListPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.SortHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 板块排行行情（栏目页）
 */
public class BKRankPage extends PageImpl {
    /**
     * 入参 - 排行类型
     *
     * @see #mRankType
     */
    public static final String EXTRA_KEY_RANK_TYPE = "key_rank_type";

    /**
     * 入参 - 默认排序：0 - 下跌 1 - 上涨
     *
     * @see #mSortType
     */
    public static final String EXTRA_KEY_SORT_TYPE = "key_sort_type";

    private Wrapper mQuoteWrapper = null;

    private InfoEmptyHelper mEmptyHelper = null;

    private InfoMoreHelper mMoreHelper = null;

    private RefreshListView mLvQuote = null;

    /**
     * DecimalFormat's percent pattern multiplies by 100, so 0.0253 formats as "2.53%".
     */
    private DecimalFormat mZFFormater = new DecimalFormat("0.00%");

    /**
     * 默认 - 降序
     */
    private int mSortType = 0;

    /**
     * 默认设置为 “涨幅”
     */
    private int mRankType = 1;

    private SortHelper mSortHelper = null;

    /**
     * 涨幅排序
     */
    private TextView mTvZf = null;

    /**
     * 刷新控件
     */
    private ViewSwitcher mRefreshView = null;

    /**
     * 请求板块列表的起始位置
     */
    private int mStartPosition = 0;
    /** 加载更多请求的起始编号 */
    private int mMoreStartPosition = 0;

    /**
     * Runs once when the page is built; every listener here reads fields that are only assigned in
     * this method, so it must run before any request.
     */
    @Override
    protected void initPage() {
        mTvZf = (TextView) findViewById(R.id.item_tv_zf);

        // Registers the change-percentage header as sort item 3. Default sort state 2 (descending)
        // matches the initial mSortType of 0.
        mSortHelper = new SortHelper();
        mSortHelper.setImageFall(R.drawable.icon_sort_fall);
        mSortHelper.setImageRise(R.drawable.icon_sort_rise);
        mSortHelper.addSortItem(mTvZf, 3);
        mSortHelper.setItemTextColor(getContext().getResources().getColor(R.color.txt_gray));
        mSortHelper.setItemSelectedTextColor(getContext().getResources().getColor(R.color.txt_gray));
        mSortHelper.setDefaultSort(mTvZf, 2);

        mSortHelper.setOnSortListener(new SortHelper.OnSortListener() {

            @Override
            public void onSort(TextView tv, int sortType) {
                // Maps the helper's states onto the request flag: 2 becomes 0 and 1 becomes 1. Any
                // other state leaves mSortType unchanged.
                if (sortType == 2) {
                    // 降序
                    mSortType = 0;
                } else if (sortType == 1) {
                    // 升序
                    mSortType = 1;
                }

                if (tv == mTvZf) {
                    mRankType = 1;

                }

                // 排序时，默认显示第一条数据
                mStartPosition = 0;
                // A new sort order invalidates the current window, so the offset and scroll
                // position both go back to the top before the request.
                mLvQuote.setSelection(0);

                requestData();
            }

        });

        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestData();
            }
        });

        mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestDataMore();
            }
        });

        mLvQuote = (RefreshListView) findViewById(R.id.bkrank_lv_quote);
        mLvQuote.setOnAutoloadListener(new RefreshListView.OnAutoloadListener() {

            @Override
            public void onAutoload() {
                // Auto-loading only fires when the footer helper allows it, so repeated scroll-end
                // events do not stack requests.
                if (mMoreHelper.canLoading()) {
                    requestDataMore();
                }
            }
        });
        mLvQuote.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // 当下拉刷新时，刷新当前屏幕上面的15条数据
                mStartPosition = mStartPosition - 15;
                if (mStartPosition < 0) {
                    mStartPosition = 0;
                }

                requestData();
            }

            @Override
            public void beforeRefresh() {
                mLvQuote.updateRefreshDate("更新时间:" + getCurrRefreshTime());
            }

            @Override
            public void afterRefresh() {
            }
        });
        mLvQuote.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // List positions are one ahead of data indices, so position 1 maps to data item 0.
                // Positions past the data count, such as a footer row, are ignored.
                if (position <= mQuoteWrapper.getDataCount()) {
                    String bkCode = (String) mQuoteWrapper.getItem(position - 1).get("goodscode");
                    gotoBKDetail(R.id.ixrira_frame, bkCode);
                }
            }
        });

        // Wraps the list's existing adapter. getView decorates each row from its map, using keys
        // written by onDataResponse.
        mQuoteWrapper = new Wrapper(mLvQuote.getAdapter()) {
            @Override
            public View getView(int position, Map<String, Object> map, int layoutId, View convertView) {
                View view = super.getView(position, map, layoutId, convertView);
                // 背景选择器
                view.setBackgroundResource(SecurityHome.mItemSelector);

                TextView tvGoodsName = (TextView) view.findViewWithTag("goodsname");
                if (tvGoodsName != null) {
                    tvGoodsName.setTextColor(BKRankPage.mTextColor);
                    tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
                }

                // 设置子板块的背景颜色
                LinearLayout subArea = (LinearLayout) view.findViewById(R.id.item_ll_subarea);
                // Unboxing requires every row map to carry an Integer under "bg_color";
                // onDataResponse always puts one.
                int color = (Integer) map.get("bg_color");
                subArea.setBackgroundColor(color);

                // 涨幅字体设为大号
                TextView tvZF = (TextView) view.findViewWithTag("zf");
                // Unlike the name view, the "zf" view has no null check, so the row layout must
                // contain a view tagged "zf".
                tvZF.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);

                return view;
            }
        };
    }


    @Override
    protected void initData() {
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();

        // Starts the rank task on every resume, not just the first.
        startRankTask();
    }

    @Override
    protected void receiveData(Bundle data) {
        // Only keys that are present override the field defaults; a null bundle keeps rank type 1
        // and descending order.
        if (data != null) {
            if (data.containsKey(EXTRA_KEY_RANK_TYPE)) {
                mRankType = data.getInt(EXTRA_KEY_RANK_TYPE);
            }

            if (data.containsKey(EXTRA_KEY_SORT_TYPE)) {
                mSortType = data.getInt(EXTRA_KEY_SORT_TYPE);
            }
        }
    }

    @Override
    public void requestData() {
        // Reloads the current window from mStartPosition without shifting it.
        requestBKList(mStartPosition, false);
    }

    public void requestDataMore() {
        // 要加载更多的话，直接把加载的条数累加在起始位置
        mMoreStartPosition = mStartPosition + mQuoteWrapper.getDataCount() - 15;

        requestBKList(mMoreStartPosition, true);
    }

    @Override
    protected void onRankRefresh() {
        // A periodic refresh is skipped while a load-more request is running, because both
        // responses replace the same list contents.
        if (mMoreHelper == null || !mMoreHelper.isStarted()) {
            requestData();
        }
    }

    /**
     * 请求板块列表
     *
     * @param startPos 起始位置
     * @param isMore   是否加载更多
     */
    private void requestBKList(int startPos, boolean isMore) {
        // Each call builds a fresh package carrying the current sort flag, the paging offset and
        // the load-more marker. onDataResponse later reads that marker back.
        BKListPackage pkg = new BKListPackage(new QuoteFrameHead((short) 0));
        pkg.setBKSortType(mSortType);
        // 固定按涨幅排行
        pkg.setRankType(1);
        pkg.setRequestMore(isMore);
        pkg.setStartPage(startPos);

        // Load-more requests report through the footer helper; normal ones report through the
        // empty-state helper that owns the retry button.
        requestQuote(pkg, isMore ? mMoreHelper : mEmptyHelper);
    }

    @Override
    protected void onDataFinish(DataPackageImpl dataBase) {
        // Ends the pull-to-refresh animation and switches the title-bar item back to the refresh
        // icon. mRefreshView stays null until the bar menu has been created.
        mLvQuote.onRefreshFinished();
        if (mRefreshView != null) {
            mRefreshView.setDisplayedChild(0);
        }
    }

    @Override
    protected void onDataStart(DataPackageImpl dataBase) {
        // Child 1 of the title-bar switcher is shown while a request is in flight.
        if (mRefreshView != null) {
            mRefreshView.setDisplayedChild(1);
        }
    }

    @Override
    protected void onDataResponse(DataPackageImpl dataBase) {
        if (dataBase instanceof BKListPackage) {
            // 静态板块信息
            BKListPackage bkDetailPkg = (BKListPackage) dataBase;
            // Reads the reply block under this id. A missing block leaves the list untouched.
            byte[] tmp = bkDetailPkg.getResponseData(2984);
            if (tmp != null) {
                StructResponse in = new StructResponse(tmp);
                // Reads total, the server-side row count, and count, the number of records in this
                // reply.
                int total = in.readShort();// 总条数
                int count = in.readShort();

                int currPrice;
                List<Map<String, Object>> goodsLst = new ArrayList<Map<String, Object>>();
                Map<String, Object> map;
                // Runs once per record. Fields are read sequentially from the stream, so each
                // record is decoded in stream order and the index itself is unused.
                for (int i = count - 1; i >= 0; i--) {
                    int color = FontUtils.COLOR_EQUAL;
                    map = new HashMap<String, Object>();
                    String code = in.readString();
                    // Updates the shared Goods object for this code, so other holders of that
                    // object see the new name and price.
                    Goods bkGoods = getGoodsManager().getGoods(code);

                    bkGoods.setGoodsName(in.readString());
                    bkGoods.mPriceDecimLen = in.readByte();// 小数位数
                    bkGoods.mCurrPrice = (currPrice = in.readInt());// 最新价
                    // Change is an integer in hundredths of a percent: 253 becomes 0.0253 after
                    // dividing by 10000, and is shown as "+2.53%".
                    float zf = in.readInt();// 涨幅
                    bkGoods.mBkId = (int) in.readShort();// 所属模块代码
                    if (zf > 0) {
                        color = FontUtils.COLOR_RISE;
                    } else if (zf < 0) {
                        color = FontUtils.COLOR_FALL;
                    }

                    // 备用行情业务
                    // 时间戳
                    in.readString();

                    // 子板块数据
                    String cfg_name = in.readString();// 备用行情名称
                    int cfg_decLen = in.readByte();// 备用行情小数位数
                    int cfg_lp = in.readInt();// 备用行情最新价
                    float cfg_zf = in.readInt();// 备用行情涨幅

                    map.put("goodscode", bkGoods.getGoodsCode());
                    map.put("goodsname", bkGoods.getGoodsName());
                    // Positive values get an explicit "+", negative values keep the formatter's
                    // minus sign, and zero is shown as "--%".
                    if (zf > 0) {
                        map.put("zf", "+" + mZFFormater.format(zf / 10000));
                    } else if (zf < 0) {
                        map.put("zf", mZFFormater.format(zf / 10000));
                    } else {
                        map.put("zf", "--%");
                    }

                    // 存储到行情数据中
                    map.put("zf_color", color);
                    map.put("price", Goods.getPrice(currPrice, bkGoods.mPriceDecimLen));
                    map.put("price_color", color);

                    // 子板块信息
                    map.put("sub_goodsname", cfg_name);
                    map.put("sub_price", Goods.getPrice(cfg_lp, cfg_decLen));
                    // The sub-sector's rise, fall or flat state picks a background colour rather
                    // than a text colour; getView applies it to the sub-area.
                    int subColor = FontUtils.COLOR_BG_EQUAL;
                    if (cfg_zf > 0) {
                        subColor = FontUtils.COLOR_BG_RISE;
                        map.put("sub_zf", "+" + mZFFormater.format(cfg_zf / 10000));
                    } else if (cfg_zf < 0) {
                        subColor = FontUtils.COLOR_BG_FALL;
                        map.put("sub_zf", mZFFormater.format(cfg_zf / 10000));
                    } else {
                        map.put("sub_zf", "--%");
                    }
                    map.put("bg_color", subColor);
                    goodsLst.add(map);
                }
                // Commits the offset computed by requestDataMore, so the window now starts where
                // that request began.
                if (bkDetailPkg.isRequestMore()) {
                    mStartPosition = mMoreStartPosition;
                }
                // Replaces the rows rather than appending them, so the list only ever holds the
                // latest window.
                mQuoteWrapper.updateData(goodsLst);
                mQuoteWrapper.notifyDataSetChanged();

                // Shows the load-more footer while rows remain past the window. With total 50,
                // start 15 and 30 rows, 45 is less than 50, so the footer stays visible.
                mMoreHelper.showMore(total > mQuoteWrapper.getDataCount() + mStartPosition);
                mMoreHelper.setLoadMoreHint(total, mQuoteWrapper.getDataCount() + mStartPosition);

                if (bkDetailPkg.isRequestMore()) {
                    // After a load-more, the list scrolls back 15 rows to compensate for the
                    // 15-row overlap the window moved by.
                    mLvQuote.setSelection(mLvQuote.getFirstVisiblePosition() - 15);
                }

            }
        } else if (dataBase instanceof QuoteListPackage)
        {
            QuoteListPackage quoteListPkg = (QuoteListPackage) dataBase;
            // Decodes a general quote-list reply into the shared Goods objects.
            byte[] data = quoteListPkg.getResponseData(2955);
            if (data != null) {
                StructResponse response = new StructResponse(data);
                int listType = response.readShort();
                // Each bit of flag marks an optional field group in every record. The groups are
                // read in ascending bit order, which must match the stream layout.
                int flag = response.readShort();// 字段标志
                response.readShort();
                int count = response.readShort();
                List<Map<String, Object>> rankList = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < count; i++) {
                    String goodsCode = response.readString();
                    Goods g = getGoodsManager().getGoods(goodsCode);
                    String goodsName = response.readString();
                    g.setGoodsName(goodsName);
                    g.mPriceDecimLen = response.readByte();
                    g.mGoodsType = response.readByte();
                    g.mLastPrice = response.readInt();
                    g.mOpen = response.readInt();
                    g.mCurrPrice = response.readInt();
                    g.mHigh = response.readInt();
                    g.mLow = response.readInt();
                    g.mAmount = response.readInt();
                    // List type 105 carries an extra short per record, which is skipped so the
                    // stream stays aligned.
                    if (listType == 105)
                    {
                        response.readShort();//模块代码读到但是没做处理
                    }
                    if (((flag >>> 0) & 1) != 0) {
                        g.mVolUnit = response.readShort();
                        g.mVolume = response.readInt();
                    }
                    if (((flag >>> 1) & 1) != 0) {
                        g.mNP = response.readInt();
                    }
                    if (((flag >>> 2) & 1) != 0) {
                        g.mCurrVolume = response.readInt();
                    }
                    if (((flag >>> 3) & 1) != 0) {
                        g.mLB = response.readShort();
                    }
                    if (((flag >>> 4) & 1) != 0) {
                        g.mHSL = response.readShort();
                    }
                    if (((flag >>> 5) & 1) != 0) {
                        g.mZhangSu = response.readShortWithSign();
                    }
                    if (((flag >>> 6) & 1) != 0) {
                        g.mWB = response.readShortWithSign();
                    }
                    if (((flag >>> 7) & 1) != 0) {
                        g.mMineNum = response.readByte();
                    }
                    if (((flag >>> 8) & 1) != 0) {
                        g.mSYL = response.readIntWithSign();
                        g.mSJL = response.readIntWithSign();
                    }

                    // 增加结算价和今结算
                    if (((flag >>> 13) & 1) != 0) {
                        // Bit 13 adds the previous and current settlement and close prices.
                        g.mLastCC = response.readInt();// 昨结
                        g.mLastClosePrice = response.readInt();
                        g.mCC = response.readInt();// 今结
                        g.mClosePrice = response.readInt();
                    }

                    if (((flag >>> 15) & 1) != 0) {
                        int marginFlag = response.readByte();
                        g.mMarginFlag = marginFlag;// 保证金交易标识
                    }
                    // Position change is computed on every record from whatever mCC and mLastCC
                    // hold, and those are only refreshed when bit 13 is set.
                    g.mZC = (g.mCC - g.mLastCC);      //增仓
                    rankList.add(g.toMap());
                }
            }
        }
    }

    @Override
    protected void onPageBarMenuCreated(int barId, BarMenu menu) {
        // Bar item 3 hosts the refresh switcher that onDataStart and onDataFinish toggle. Its icon
        // triggers a reload of the current window.
        BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(3);
        mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
        ImageView ivRefresh = (ImageView) mRefreshView.findViewById(R.id.titleitem_iv_refresh);
        ivRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestData();
            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        // Item 0 closes the page and item 2 opens search; other items are ignored here.
        switch (menuitem.getItemId()) {
            case 0:
                finish();
                break;
            case 2:
                gotoSearch(R.id.ixrira_frame);
                break;
        }
    }

    @Override
    public void onChangeTheme(int theme) {
        // Rebinding the rows makes getView reapply the theme-dependent colours and selector.
        if (mQuoteWrapper != null) {
            mQuoteWrapper.notifyDataSetChanged();
        }
    }
}
