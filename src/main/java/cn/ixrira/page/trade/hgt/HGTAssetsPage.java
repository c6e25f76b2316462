/*
 * Lists the account's holdings page by page and keeps an embedded balance page refreshed alongside
 * them. Resuming the page, or tapping the refresh control in the bar menu, calls requestPosition
 * from offset 0, while the more footer asks from the current row count. Each successful reply
 * either replaces or extends the rows held by the wrapper that createHgtWrapper builds, and the
 * first successful reply also fills mLstPairs with the header pairs used by the detail view. When
 * a position request finishes, the refresh control is switched back and requestBalance makes the
 * switcher's current page reload its funds. Each row carries buy, sell and quote buttons, and its
 * profit fields are tinted by that row's profit.
 */
package cn.ixrira.page.trade.hgt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.NameValueGroup;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.PageSwitcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 沪港通交易主页
 */
public class HGTAssetsPage extends TradeImpl
{

    /**页面切换器*/
    private PageSwitcher mPageSwitcher = null;
    /**持仓列表视图*/
    private ListView mLvPosition = null;
    /**持仓列表包装*/
    private Wrapper mPositionWrapper = null;
    /**数据为空信息帮助器*/
    private InfoEmptyHelper mEmptyHelper = null;
    /**更多数据信息帮助器*/
    private InfoMoreHelper mMoreHelper = null;
    /**隐藏在菜单中刷新控件*/
    private ViewSwitcher mRefreshView = null;

    /**表头数据组*/
    private List<NameValueGroup> mLstGroups = new ArrayList<NameValueGroup>();
    /**布局填充器*/
    private LayoutInflater mLayoutInflater = null;

    /**表头数据项*/
    private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initPage()
    {
        // Shown when the list is empty or loading failed; retry restarts from offset 0, so the
        // reply replaces the rows instead of extending them.
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                requestPosition(0, mEmptyHelper);
            }
        });
        // Paging footer: the next request starts at the number of rows already held, e.g. with 20
        // rows loaded it asks from position 20 and the reply is appended.
        mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                requestPosition(mPositionWrapper.getDataCount(), mMoreHelper);
            }
        });

        mPageSwitcher = (PageSwitcher) findViewById(R.id.hgtassets_switcher);
        // All three callbacks are empty, so switching pages starts no request here.
        mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener()
        {
            @Override
            public void onPageSelected(int index)
            {
            }

            @Override
            public void onPageScrolled(int i, float v, int j)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        mLvPosition = (ListView) findViewById(R.id.hgtassets_listview);
        mLvPosition.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id)
            {
                // Opens the detail view with the header pairs captured from the first successful
                // reply and the clicked row's map; before any reply has arrived, mLstPairs is
                // still empty.
                gotoRecordDetail("持仓详情", mLstPairs, mPositionWrapper.getItem(position), "21091");
            }
        });
        // Built only after the list view is found, because the wrapper is created from
        // lv.getAdapter(); this page passes itself so the row buttons navigate from it.
        mPositionWrapper = createHgtWrapper(mLvPosition, getContext(), this);
    }

    /**
     * 创建沪港通交易持仓列表包装器
     * 
     * @param lv 列表视图
     * @param context 上下文
     * @param page 所属交易页面,用于跳转买卖及行情
     * @return 包装器
     */
    public static Wrapper createHgtWrapper(ListView lv, final Context context, final TradeImpl page)
    {
        // Static so any TradeImpl page can build the same holdings rows; context and page are
        // captured by every button listener created below.
        Wrapper wp = new Wrapper(lv.getAdapter())
        {
            @Override
            public View getView(final int position, final Map<String, Object> map, int layoutid, View convertview)
            {
                // super.getView may hand back a recycled convertview, so each visibility and color
                // below is set on every call rather than once.
                View item = super.getView(position, map, layoutid, convertview);
                String groupValue = (String) map.get("sec_code");
                View layout_btnarea = item.findViewById(R.id.item_ll_btnarea);
                if (null != layout_btnarea)
                {
                    // Rows whose sec_code is SHXGED or SZXGED get no buttons; the else branch must
                    // make the area visible again because a recycled view may have been hidden.
                    if ("SHXGED".equals(groupValue) || "SZXGED".equals(groupValue))
                    {
                        layout_btnarea.setVisibility(View.GONE);
                    }
                    else
                    {
                        layout_btnarea.setVisibility(View.VISIBLE);
                        TextView btn_buy = (TextView) item.findViewById(R.id.item_tv_buy);
                        btn_buy.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View arg0)
                            {
                                String secCode = (String) map.get("sec_code");
                                String secName = (String) map.get("sec_name");
                                Bundle bundle = new Bundle();
                                bundle.putString("key_goodscode", secCode);
                                // Buy and sell differ only in the function id; both pass the row's
                                // sec_code under key_goodscode.
                                FunctionFactory.getInstance().openFunction(context, page, "21088", bundle);
                            }
                        });

                        TextView btn_sell = (TextView) item.findViewById(R.id.item_tv_sell);
                        btn_sell.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View arg0)
                            {
                                String secCode = (String) map.get("sec_code");
                                String secName = (String) map.get("sec_name");
                                Bundle bundle = new Bundle();
                                bundle.putString("key_goodscode", secCode);
                                FunctionFactory.getInstance().openFunction(context, page, "21089", bundle);
                            }
                        });

                        TextView btn_track = (TextView) item.findViewById(R.id.item_tv_quote);
                        btn_track.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View arg0)
                            {
                                // Quote gets codes for every row the wrapper holds, in list order,
                                // plus the tapped position as the start index, e.g. tapping the
                                // third of five rows passes five codes and index 2.
                                List<Map<String, Object>> lstData = getData();
                                int length = lstData.size();
                                String[] goodsCodes = new String[length];
                                String secCode = null;
                                String marketCode = null;
                                for (int idx = 0; idx < length; idx++)
                                {
                                    Map<String, Object> mapData = lstData.get(idx);
                                    secCode = (String) mapData.get("sec_code");
                                    marketCode = (String) mapData.get("market_code");
                                    // Each code is derived by the page from the row's sec_code and
                                    // market_code.
                                    goodsCodes[idx] = page.secCode2GoodsCode(secCode, marketCode);
                                }

                                page.gotoQuote(goodsCodes, position);
                            }
                        });
                    }
                }

                // A single color from the row's profit tints every profit-related field; fields
                // whose tag is absent from the row layout are skipped by the null checks.
                String profit = (String) map.get("profit");
                int color = page.getColorByProfit(profit);
                TextView tv_balance = (TextView) item.findViewWithTag("enable_amt");
                if (null != tv_balance)
                {
                    tv_balance.setTextColor(color);
                }
                TextView tv_profit = (TextView) item.findViewWithTag("profit");
                if (null != tv_profit)
                {
                    tv_profit.setTextColor(color);
                }
                TextView tv_profitrate = (TextView) item.findViewWithTag("profit_ratio");
                if (null != tv_profitrate)
                {
                    tv_profitrate.setTextColor(color);
                }
                TextView tv_currentamt = (TextView) item.findViewWithTag("current_amt");
                if (null != tv_currentamt)
                {
                    tv_currentamt.setTextColor(color);
                }
                TextView tv_marketvalue = (TextView) item.findViewWithTag("market_value");
                if (null != tv_marketvalue)
                {
                    tv_marketvalue.setTextColor(color);
                }
                TextView tv_lastprice = (TextView) item.findViewWithTag("last_price");
                if (null != tv_lastprice)
                {
                    tv_lastprice.setTextColor(color);
                }
                TextView tv_costprice = (TextView) item.findViewWithTag("cost_price");
                if (null != tv_costprice)
                {
                    tv_costprice.setTextColor(color);
                }
                TextView tv_rateflag = (TextView) item.findViewById(R.id.item_tv_rateflag);
                if (null != tv_rateflag)
                {
                    tv_rateflag.setTextColor(color);
                }
                return item;
            }
        };
        return wp;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initData()
    {
        // The inflater is used only by createHeader to build header cells.
        mLayoutInflater = LayoutInflater.from(getContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPageResume()
    {
        super.onPageResume();
        // Each resume reloads from offset 0, which replaces the list and, when the request
        // finishes, also reloads the balance page.
        requestData();
    }

    @Override
    protected void requestData()
    {
        requestPosition(0, mEmptyHelper);
    }

    /**
     * 请求资金信息
     */
    private void requestBalance()
    {
        // Precondition: the switcher's current page must be an HGTBalancePage, otherwise the cast
        // throws; this runs from onRequestFinish of each position request.
        HGTBalancePage page = (HGTBalancePage) mPageSwitcher.getCurrentPage();
        page.requestData();
    }

    /**
     * 请求持仓信息
     * 
     * @param startPos 起始偏移量
     * @param helper 网络帮助器
     */
    private void requestPosition(final int startPos, AbstractNetworkHelper helper)
    {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // The helper passed in goes to PackageProxyImpl, whose super calls in the callbacks below
        // run before this page's own handling.
        tradeManager.sendData((short) 4605, new PackageProxyImpl(helper)
        {
            @Override
            public void onSend(TradeDataHelper helper)
            {
                helper.setStartPosition(startPos);
                // Empty sec_code and market_code are sent along with the start position.
                helper.set("sec_code", "");
                helper.set("market_code", "");
            }

            @Override
            public void onReceive(TradeDataHelper helper)
            {
                super.onReceive(helper);
                // Two-level check: a non-zero response code stops handling, and a non-zero result
                // code only shows its message; the list changes only when both are 0.
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                if (responseCode != 0)
                {
                    showTip(responseMsg);
                    return;
                }

                int resultCode = helper.getResultCode();
                String resultMsg = helper.getResultMsg();
                if (resultCode != 0)
                {
                    showTip(resultMsg);
                }
                else
                {
                    // Header pairs are captured once, from the first successful reply; later pages
                    // leave them unchanged.
                    if (mLstPairs.size() == 0)
                    {
                        mLstPairs.addAll(helper.getKVPairs());
                    }
                    // Offset 0 replaces the rows and any other offset appends, e.g. a retry or
                    // resume resets the list while the more footer extends it.
                    if (helper.getStartPosition() == 0)
                    {
                        mPositionWrapper.updateData(helper.getData());
                    }
                    else
                    {
                        mPositionWrapper.appendData(helper.getData());
                    }
                    mPositionWrapper.notifyDataSetChanged();
                    // The more control is shown only when the reply reports further rows.
                    mMoreHelper.showMore(helper.hasMoreData());
                }
            }

            @Override
            public void onRequestStart()
            {
                super.onRequestStart();
                // mRefreshView stays null until the bar menu has been created, so earlier requests
                // skip the switch.
                if (null != mRefreshView)
                {
                    // Child 1 is displayed while a request runs; child 0, the clickable one, is
                    // restored on finish.
                    mRefreshView.setDisplayedChild(1);
                }
            }

            @Override
            public void onRequestFinish()
            {
                super.onRequestFinish();

                if (null != mRefreshView)
                {
                    mRefreshView.setDisplayedChild(0);
                }

                // The balance reload is chained here so it follows each position request.
                requestBalance();
            }
        });
    }

    /**
     * 创建表头
     */
    private void createHeader()
    {
        // Header cells are added to this container after the fixed name cell.
        LinearLayout headerScroll = (LinearLayout) findViewById(R.id.item_scrollcontent);
        if (mLstPairs.size() > 0)
        {
            if (mLstGroups.size() == 0)
            {
                // The first pair labels the fixed name column; the remaining pairs become
                // scrolling cells.
                BasicNameValuePair pair0 = mLstPairs.get(0);
                TextView tvView = (TextView) findViewById(R.id.item_tv_name);
                tvView.setText(pair0.getName());

                for (int idx = 1; idx < mLstPairs.size(); idx++)
                {
                    BasicNameValuePair pair = mLstPairs.get(idx);
                    String groupName = pair.getName();
                    TextView itemText;
                    // Names longer than 4 characters use the second header layout, e.g. a
                    // 5-character name gets headeritem2 and a 4-character one headeritem1.
                    if (groupName.length() > 4)
                    {
                        itemText = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem2,
                                headerScroll, false);
                    }
                    else
                    {
                        itemText = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem1,
                                headerScroll, false);
                    }
                    itemText.setText(groupName);
                    headerScroll.addView(itemText);
                }
            }
            else
            {
                // With groups present, the group names form the cells first; then each pair whose
                // value matches neither value1 nor value2 of any group is added as its own cell.
                NameValueGroup group0 = mLstGroups.get(0);
                TextView tv_hgtcode = (TextView) findViewById(R.id.item_tv_name);
                tv_hgtcode.setText(group0.getGroupName());
                for (int idx = 1; idx < mLstGroups.size(); idx++)
                {
                    NameValueGroup group = mLstGroups.get(idx);
                    String groupName = group.getGroupName();
                    TextView itemText;
                    if (groupName.length() > 4)
                    {
                        itemText = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem2,
                                headerScroll, false);
                    }
                    else
                    {
                        itemText = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem1,
                                headerScroll, false);
                    }
                    itemText.setText(groupName);
                    headerScroll.addView(itemText);
                }

                for (int idx = 0; idx < mLstPairs.size(); idx++)
                {
                    BasicNameValuePair pair = mLstPairs.get(idx);
                    String pairName = pair.getName();
                    String pairValue = pair.getValue();

                    boolean bIsGroupValue = false;
                    for (int idx2 = 0; idx2 < mLstGroups.size(); idx2++)
                    {
                        NameValueGroup group = mLstGroups.get(idx2);
                        // A match with any group skips the pair, and the search stops at the first
                        // match.
                        if (group.getValue1().equals(pairValue) || group.getValue2().equals(pairValue))
                        {
                            bIsGroupValue = true;
                            break;
                        }
                    }

                    if (!bIsGroupValue)
                    {
                        TextView itemText;
                        if (pairName.length() > 4)
                        {
                            itemText = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem2,
                                    headerScroll, false);
                        }
                        else
                        {
                            itemText = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem1,
                                    headerScroll, false);
                        }
                        itemText.setText(pairName);
                        headerScroll.addView(itemText);
                    }
                }
            }
        }

        // The operation header cell is appended last in every case, even when mLstPairs is empty.
        View opteItem = mLayoutInflater.inflate(R.layout.trade_recordlist_operateheader, headerScroll, false);
        headerScroll.addView(opteItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        switch (itemId)
        {
            // Item 0 closes the page; other item ids are ignored.
            case 0:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean needPauseAndResumeWhenSwitch()
    {
        return false;
    }

    @Override
    protected void onPageBarMenuCreated(int barId, BarMenu menu)
    {
        // Assumes menu item 2 is a custom item whose view is a ViewSwitcher; any other type fails
        // the cast.
        BarMenuCustomItem menuRefresh = (BarMenuCustomItem) menu.getItemById(2);
        mRefreshView = (ViewSwitcher) menuRefresh.getCustomView();
        // Only child 0 gets the refresh listener, so child 1, shown during a request, does not
        // start another one.
        mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                requestData();
            }
        });
    }
    
}
