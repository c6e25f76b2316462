/*
 * Shows one fund's detail screen and lets the user step through a list of fund codes. receiveData
 * picks the current code from the list and index in the start bundle and looks up its Goods.
 * onPageBarMenuCreated binds the header name, code and arrow views; the arrows move the index
 * around the list with wrap-around. On resume and on each arrow click, dispatchGoods2Children
 * rebuilds the tab pages and tab menu when the fund type changes, sends the code and currency flag
 * to every child page, and fills in the price figures. requestData then forwards to the visible
 * child of each switcher. initPage must run first, because the other methods use the two switchers
 * and the toolbar it binds.
 */
package cn.ixrira.page.quote.fund;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixrira.data.Goods;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.widget.PageSwitcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Four fields move together and must stay in step: mLstGoodsCode and mCurrIndex pick the code, and
 * mCurrGoodsCode and mCurrGoods hold that code and its looked-up Goods. Every place that changes
 * the index also reloads both. mLastPageIds and mLastItems record which array was last installed,
 * so that pages and tabs are rebuilt only when the currency flag switches between the two sets.
 */
public class FundHome extends PageImpl {

    // Extra参数，商品代码
    public static final String EXTRA_KEY_GOODSCODE = "key_goodscode";
    // Extra参数，商品代码列表
    public static final String EXTRA_KEY_GOODSLIST = "key_goodslist";
    // Extra参数，是否是货币型基金
    public static final String EXTRA_KEY_IS_CURRENCY = "key_is_currency";
    // Extra参数，列表索引
    public static final String EXTRA_KEY_LISTINDEX = "key_listindex";

    // 当前商品代码
    private String mCurrGoodsCode = null;
    // 当前商品
    private Goods mCurrGoods = null;
    // 是否是货币型基金
    private boolean mIsCurrency = false;
    // 商品代码列表
    private List<String> mLstGoodsCode = new ArrayList<>();
    // 当前索引位置
    private int mCurrIndex = 0;

    // 标题栏菜单名称
    private String[] ITEM_NAMES1 = { "概况", "持股", "份额", "结构"};
    // 标题栏菜单对应Page
    private int[] ID_PAGES1 = { R.xml.page_fundinfo, R.xml.page_fundposition, R.xml.page_fundshare, R.xml.page_fundstructure};

    // 标题栏菜单名称
    private String[] ITEM_NAMES2 = {"概况"};
    // 标题栏菜单对应Page
    private int[] ID_PAGES2 = {R.xml.page_fundinfo};

    // 当前标题栏菜单
    private String[] mLastItems = null;
    // 当前Pagers
    private int[] mLastPageIds = null;

    // Pager占位符
    private PageSwitcher mInfoSwitcher = null;
    // 走势图Pager占位符
    private PageSwitcher mTrendSwitcher = null;

    // 标题栏和菜单栏
    private ToolBar mNavigateBar = null;
    // 商品名称
    private TextView mTvGoodsName = null;
    // 商品代码
    private TextView mTvGoodsCode = null;
    // 向左翻屏按钮
    private ImageView mIvNaviLeft = null;
    // 向右翻屏按钮
    private ImageView mIvNaviRight = null;

    // 商品最新价格
    private TextView mTvPrice = null;
    // 商品涨幅
    private TextView mTvZDF = null;
    // 关注项1
    private TextView mTvKey1 = null;
    // 关注值1
    private TextView mTvVal1 = null;
    // 关注项2
    private TextView mTvKey2 = null;
    // 关注值2
    private TextView mTvVal2 = null;

    /**
     * The info switcher has swiping turned off, so the tab toolbar is the only way to change
     * pages. The two listeners forward selections in both directions, which keeps the selected tab
     * and the shown page matched.
     */
    @Override
    protected void initPage() {
        mTvPrice = (TextView) findViewById(R.id.fundhome_tv_price);
        mTvZDF = (TextView) findViewById(R.id.fundhome_tv_zdf);
        mTvKey1 = (TextView) findViewById(R.id.fundhome_tv_key1);
        mTvKey2 = (TextView) findViewById(R.id.fundhome_tv_key2);
        mTvVal1 = (TextView) findViewById(R.id.fundhome_tv_val1);
        mTvVal2 = (TextView) findViewById(R.id.fundhome_tv_val2);

        mTrendSwitcher = (PageSwitcher) findViewById(R.id.fundhome_ps_trend);

        mInfoSwitcher = (PageSwitcher) findViewById(R.id.fundhome_pageswitcher_info);
        // 不需要滚动翻页
        mInfoSwitcher.setSwitchable(false);

        // 设置翻页监听，负责Pager和菜单之间同步选中
        mInfoSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
            @Override
            public void onPageSelected(int index) {
                // A page index can be used directly as a tab index because dispatchGoods2Children
                // gives each tab an id equal to its position, and tabs and pages are built from
                // arrays of the same length.
                mNavigateBar.setCurrentItem(index);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // 导航菜单
        mNavigateBar = (ToolBar) findViewById(R.id.fundhome_navigatebar);
        // 设置导航菜单选中监听
        mNavigateBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
            @Override
            public void onItemSelected(int itemId, BarMenuItem item) {
                // The tab's item id is its position (0 to 3, or just 0 for currency funds), so it
                // addresses the page at that index.
                mInfoSwitcher.setCurrentItem(itemId);
            }
        });
    }

    @Override
    protected void receiveData(Bundle bundle) {
        if (bundle != null) {
            // 列表索引
            if (bundle.containsKey(EXTRA_KEY_LISTINDEX)) {
                mCurrIndex = bundle.getInt(EXTRA_KEY_LISTINDEX);
            }
            // 商品代码列表
            if (bundle.containsKey(EXTRA_KEY_GOODSLIST)) {
                List<String> lstGoodsCode = bundle.getStringArrayList(EXTRA_KEY_GOODSLIST);
                if (lstGoodsCode != null) {
                    mLstGoodsCode.clear();
                    mLstGoodsCode.addAll(lstGoodsCode);
                }
            }

            // 当前商品
            mCurrGoodsCode = mLstGoodsCode.get(mCurrIndex);
            // The code comes from the list at mCurrIndex, so the bundle, or an earlier call, must
            // have supplied a list with an entry at that index. getGoods may return null for an
            // unknown code; later steps test mCurrGoods before using it.
            mCurrGoods = getGoodsManager().getGoods(mCurrGoodsCode);

            if (bundle.containsKey(EXTRA_KEY_IS_CURRENCY)) {
                // When the key is absent, the earlier currency flag is kept, not reset to false.
                mIsCurrency = bundle.getBoolean(EXTRA_KEY_IS_CURRENCY);
            }

            // 输入来的商品只有1个，无需翻屏按钮
            if (mLstGoodsCode.size() <= 1) {
                // 隐藏左翻屏按钮
                if (mIvNaviLeft != null) {
                    // Zero or one code leaves nothing to step through, so both arrows are hidden.
                    // The null checks mean visibility is applied only if onPageBarMenuCreated has
                    // already bound the arrow views.
                    mIvNaviLeft.setVisibility(View.GONE);
                }

                // 隐藏右翻屏按钮
                if (mIvNaviRight != null) {
                    mIvNaviRight.setVisibility(View.GONE);
                }
            } else {
                // 显示左翻屏按钮
                if (mIvNaviLeft != null) {
                    mIvNaviLeft.setVisibility(View.VISIBLE);
                }

                // 显示右翻屏按钮
                if (mIvNaviRight != null) {
                    mIvNaviRight.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only the currently shown child of each switcher is asked to load. The cast requires every
     * hosted page to be a PageImpl.
     */
    @Override
    public void requestData() {
        // 请求子页面数据
        if (mInfoSwitcher.getCurrentPage() != null) {
            ((PageImpl) mInfoSwitcher.getCurrentPage()).requestData();
        }
        // 请求走势子页面数据
        if (mTrendSwitcher.getCurrentPage() != null) {
            ((PageImpl) mTrendSwitcher.getCurrentPage()).requestData();
        }
    }

    /**
     * Each resume rewrites the header name and code from mCurrGoods and resends the current code
     * to the children, so they match any change made while the page was away.
     */
    @Override
    protected void onPageResume() {
        super.onPageResume();

        // 刷新商品名称和代码
        if (mCurrGoods != null) {
            // 商品名称
            if (mTvGoodsName != null) {
                mTvGoodsName.setText(mCurrGoods.getGoodsName());
            }
            // 商品代码
            if (mTvGoodsCode != null) {
                mTvGoodsCode.setText(mCurrGoods.getGoodsCode());
            }
        }

        // 派发商品代码到所有子页面
        dispatchGoods2Children();
    }

    /**
     * Runs in four steps: rebuild pages if needed and send arguments to each info page, restyle
     * and rebuild the tab menu if needed, send arguments to each trend page, then fill the figure
     * views. Every child gets its own PageIntent and Bundle carrying the code and the currency
     * flag.
     */
    private void dispatchGoods2Children() {
        PageIntent intent = new PageIntent();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_GOODSCODE, mCurrGoodsCode);
        bundle.putBoolean(EXTRA_KEY_IS_CURRENCY, mIsCurrency);
        intent.setArguments(bundle);

        // 标题栏子页面
        if (mInfoSwitcher != null) {
            if (mIsCurrency) {
                // This compares array references, not contents. mLastPageIds starts as null, so
                // the first call always builds. For example, stepping from a non-currency fund to
                // a currency fund swaps four pages for one and selects index 0. Stepping between
                // two funds of the same type keeps the existing pages and the selected tab.
                if (mLastPageIds != ID_PAGES2) {
                    // 清空子页面
                    mInfoSwitcher.clearPages();
                    // 添加子页面
                    for (int i = 0; i < ID_PAGES2.length; i++) {
                        Page page = PageUri.parseFromXml(getContext(), (ID_PAGES2[i]));
                        mInfoSwitcher.addPage(page);
                    }

                    // The switcher is told the page set changed before index 0 is selected, so the
                    // selection refers to the new pages.
                    mInfoSwitcher.notifyPageSetChanged();
                    mInfoSwitcher.setCurrentItem(0);

                    mLastPageIds = ID_PAGES2;
                }
            } else {
                if (mLastPageIds != ID_PAGES1) {
                    // 清空子页面
                    mInfoSwitcher.clearPages();
                    // 添加子页面
                    for (int i = 0; i < ID_PAGES1.length; i++) {
                        mInfoSwitcher.addPage(PageUri.parseFromXml(getContext(), ID_PAGES1[i]));
                    }

                    mInfoSwitcher.notifyPageSetChanged();
                    mInfoSwitcher.setCurrentItem(0);

                    mLastPageIds = ID_PAGES1;
                }
            }

            // 传递数据
            for (int i = 0; i < mInfoSwitcher.getPageCount(); i++) {
                // The new intent and bundle are made inside the loop, so no two pages share one
                // arguments object.
                PageImpl page = (PageImpl) mInfoSwitcher.getPage(i);
                intent = new PageIntent();

                Bundle b = new Bundle();
                b.putString(EXTRA_KEY_GOODSCODE, mCurrGoodsCode);
                b.putBoolean(EXTRA_KEY_IS_CURRENCY, mIsCurrency);
                intent.setArguments(b);

                page.dispatchNewIntent(intent);
            }
        }

        // 导航菜单
        if (mNavigateBar != null) {
            int textColor;
            int selectedTextColor;
            int barBg;
            int itembg;
            // Theme 1 uses the dark bar and item backgrounds and gives selected and unselected
            // tabs the same text color. Any other theme value uses the light backgrounds and
            // mSelectedTextColor for the selected tab.
            if (mCurrTheme == 1) {
                textColor = mTextColor;
                selectedTextColor = mTextColor;
                barBg = R.drawable.bg_quotetabbar_dark;
                itembg = R.drawable.btn_item_quote_dark;
            } else {
                textColor = mTextColor;
                selectedTextColor = mSelectedTextColor;
                barBg = R.drawable.bg_quotetabbar;
                itembg = R.drawable.btn_item_quote;
            }
            // 设置Bar文字色、背景图片
            mNavigateBar.setItemTextColor(textColor);
            mNavigateBar.setItemSelectedTextColor(selectedTextColor);
            mNavigateBar.setBackgroundResource(barBg);

            if (mIsCurrency) {
                // The same reference check runs under the same flag as the page rebuild, so the
                // tab count always matches the page count (1 or 4). Colors and the bar background
                // are reapplied on every call, but item backgrounds are applied only when the
                // items are recreated.
                if (mLastItems != ITEM_NAMES2) {
                    // 清空菜单
                    mNavigateBar.clearBarMenu();
                    // 添加菜单
                    for (int i = 0; i < ITEM_NAMES2.length; i++) {
                        // The item id is set to i, which the toolbar listener in initPage uses as
                        // the page index.
                        BarMenuTextItem item = new BarMenuTextItem(i, ITEM_NAMES2[i]);
                        item.setItemBackgroundResource(itembg);
                        mNavigateBar.addMenuItem(item);
                    }
                    mNavigateBar.notifyBarSetChanged();
                    mNavigateBar.setCurrentItem(0);

                    mLastItems = ITEM_NAMES2;
                }
            } else {
                if (mLastItems != ITEM_NAMES1) {
                    // 清空菜单
                    mNavigateBar.clearBarMenu();
                    // 添加菜单
                    for (int i = 0; i < ITEM_NAMES1.length; i++) {
                        BarMenuTextItem item = new BarMenuTextItem(i, ITEM_NAMES1[i]);
                        item.setItemBackgroundResource(itembg);
                        mNavigateBar.addMenuItem(item);
                    }
                    mNavigateBar.notifyBarSetChanged();
                    mNavigateBar.setCurrentItem(0);

                    mLastItems = ITEM_NAMES1;
                }
            }
        }

        // 走势图子页面
        if (mTrendSwitcher != null) {
            for (int i = 0; i < mTrendSwitcher.getPageCount(); i++) {
                // The trend switcher's page set is never rebuilt here; its existing pages only
                // receive the new code and currency flag.
                PageImpl page = (PageImpl) mTrendSwitcher.getPage(i);
                intent = new PageIntent();

                // 设置当前商品参数
                Bundle b = new Bundle();
                b.putString(EXTRA_KEY_GOODSCODE, mCurrGoodsCode);
                b.putBoolean(EXTRA_KEY_IS_CURRENCY, mIsCurrency);
                intent.setArguments(b);

                page.dispatchNewIntent(intent);
            }
        }

        // Without a Goods for the current code, the figure views keep whatever they showed before.
        if (mCurrGoods == null) {
            return;
        }

        // 设置关注项
        if (mIsCurrency) {
            // Currency funds show yield figures instead of net value. mCurrGoods is non-null
            // here, as checked above.
            mTvPrice.setText(mCurrGoods.getProfit());
            mTvPrice.setTextColor(mCurrGoods.getProfitColor());

            mTvZDF.setText(mCurrGoods.get7DProfitRate());
            mTvZDF.setTextColor(mCurrGoods.get7DProfitRateColor());

            mTvKey1.setText("上期(百)万份收益");
            mTvVal1.setText(mCurrGoods.getLastProfit());

            mTvKey2.setText("上期七日收益率");
            mTvVal2.setText(mCurrGoods.getLast7DProfitRate());
        } else {
            // The key labels are rewritten on every call because the same four views also serve
            // the currency layout above. Each value view takes both its text and its color from
            // Goods.
            mTvPrice.setText(mCurrGoods.getCurrValue());
            mTvPrice.setTextColor(mCurrGoods.getCurrValueColor());

            mTvZDF.setText(mCurrGoods.getZF());
            mTvZDF.setTextColor(mCurrGoods.getZFColor());

            mTvKey1.setText("累计净值");
            mTvVal1.setText(mCurrGoods.getTotalValue());

            mTvKey2.setText("最新日期");
            mTvVal2.setText(mCurrGoods.getDate());
        }
    }

    /**
     * The bar item at position 1 must be a custom item whose view holds the name, code and both
     * arrows. Name and code are filled from a fresh lookup of mCurrGoodsCode, since this may run
     * before onPageResume.
     */
    @Override
    protected void onPageBarMenuCreated(int barId, BarMenu menu) {
        // 找到菜单项，并初始化商品代码、名称
        BarMenuCustomItem mNameCodeItem = (BarMenuCustomItem) menu.getItem(1);
        if (mNameCodeItem != null) {
            View view = mNameCodeItem.getCustomView();

            // 商品名称
            mTvGoodsName = (TextView) view.findViewById(R.id.item_tv_goodsname);
            // 商品代码
            mTvGoodsCode = (TextView) view.findViewById(R.id.item_tv_goodscode);

            Goods g = getGoodsManager().getGoods(mCurrGoodsCode);
            if (g != null) {
                // 商品名称
                mTvGoodsName.setText(g.getGoodsName());
                // 商品代码
                mTvGoodsCode.setText(g.getGoodsCode());
            }

            // 左翻屏按钮
            mIvNaviLeft = (ImageView) view.findViewById(R.id.item_iv_navi_left);
            mIvNaviLeft.setOnClickListener(new View.OnClickListener() {
                // Steps back one code, refreshes the header, then calls dispatchGoods2Children
                // before requestData. That order ensures the child pages already hold the new code
                // when they send their queries.
                @Override
                public void onClick(View v) {
                    // The index wraps: with three codes at index 0, it drops to -1 and is reset to
                    // 2, the last entry.
                    mCurrIndex -= 1;
                    if (mCurrIndex < 0) {
                        mCurrIndex = mLstGoodsCode.size() - 1;
                    }

                    mCurrGoodsCode = mLstGoodsCode.get(mCurrIndex);
                    mCurrGoods = getGoodsManager().getGoods(mCurrGoodsCode);

                    if (mCurrGoods != null) {
                        // 商品名称
                        if (mTvGoodsName != null) {
                            mTvGoodsName.setText(mCurrGoods.getGoodsName());
                        }
                        // 商品代码
                        if (mTvGoodsCode != null) {
                            mTvGoodsCode.setText(mCurrGoods.getGoodsCode());
                        }
                    }

                    // 派发商品代码到所有子页面
                    dispatchGoods2Children();
                    // 请求数据
                    requestData();
                }
            });

            // 右翻屏按钮
            mIvNaviRight = (ImageView) view.findViewById(R.id.item_iv_navi_right);
            mIvNaviRight.setOnClickListener(new View.OnClickListener() {
                // This mirrors the left arrow, stepping forward with the same
                // dispatch-then-request order.
                @Override
                public void onClick(View v) {
                    // The index wraps: with three codes at index 2, it rises to 3, which is past
                    // the last index, so it is reset to 0.
                    mCurrIndex += 1;
                    if (mCurrIndex > mLstGoodsCode.size() - 1) {
                        mCurrIndex = 0;
                    }

                    mCurrGoodsCode = mLstGoodsCode.get(mCurrIndex);
                    mCurrGoods = getGoodsManager().getGoods(mCurrGoodsCode);

                    if (mCurrGoods != null) {
                        // 商品名称
                        if (mTvGoodsName != null) {
                            mTvGoodsName.setText(mCurrGoods.getGoodsName());
                        }
                        // 商品代码
                        if (mTvGoodsCode != null) {
                            mTvGoodsCode.setText(mCurrGoods.getGoodsCode());
                        }
                    }

                    // 派发商品代码到所有子页面
                    dispatchGoods2Children();
                    // 请求数据
                    requestData();
                }
            });
        }
    }

    /**
     * Only item id 0 (back) acts, by finishing the page; any other id does nothing.
     */
    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem item) {
        int action = item.getItemId();
        switch (action) {
        // 当点击返回时，结束页面
        case 0:
            finish();
            break;

        default:
            break;
        }
    }
}
