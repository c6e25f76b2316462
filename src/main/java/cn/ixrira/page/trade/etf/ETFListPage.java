/*
 * Shows a paged list of ETF funds fetched with trade request 4801, and lets the user look up one
 * fund by a six-character code with request 3419. initPage wires the search box, list, empty-state
 * helper and load-more helper. initData builds the keyboard helper that the search box's touch
 * handler calls. Resuming the page, the bar refresh button and the empty-state retry all reload
 * from position 0, while the more button appends from the current row count. The key-value pairs
 * from the first successful list response are kept and reused for every detail page opened from
 * the list.
 */
package cn.ixrira.page.trade.etf;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.pkg.trade.IPackageProxy;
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
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 产品列表页面
 */
public class ETFListPage extends TradeImpl {

    private ListView mLvPFFundList = null; // 列表控件
    private Wrapper mPFFundListWrapper = null; // 列表控件AdapterWrapper
    private InfoEmptyHelper mEmptyHelper = null; // 没有数据时帮助类
    private InfoMoreHelper mMoreHelper = null; // 更多数据帮助类
    /**
     * Stays null until onPageBarMenuCreated assigns it, which is why the list request callbacks
     * check it before switching children.
     */
    private ViewSwitcher mRefreshView = null; // 刷新控件容器（标题栏右侧）
    /**
     * Filled only from the first successful list response and never cleared, so later pages and
     * reloads reuse the same labels.
     */
    private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>(); // 列表返回的键值对，用于详情页显示
    private KeyboardHelper mKeyboardHelper = null; // 键盘帮助类
    private EditText mEdtSearch = null; // 基金代码输入框
    private TextView mTvSearch = null; // 查询按钮

    /**
     * 页面加载完成后初始化控件事件
     */
    @Override
    protected void initPage() {
        // 基金代码输入框
        mEdtSearch = (EditText) findViewById(R.id.etfsearch_edt_search);
        // The handler always returns true, which consumes the touch, so the EditText's own touch
        // handling is skipped and the custom keyboard from mKeyboardHelper is shown instead.
        mEdtSearch.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtSearch, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        // 查询按钮
        mTvSearch = (TextView) findViewById(R.id.etfsearch_tv_search);
        mTvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fundCode = mEdtSearch.getText().toString();
                // An empty box gets one tip and any other length a second tip; for example,
                // "51030" (5 characters) is rejected. Only a value of exactly 6 characters is
                // sent.
                if (fundCode.length() == 0) {
                    showTip("请输入基金代码!");
                } else if (fundCode.length() != 6) {
                    showTip("请输入6位基金代码!");
                } else {
                    requestPFFund(fundCode);
                }
            }
        });

        // 列表控件
        mLvPFFundList = (ListView) findViewById(R.id.etflist_listview);
        mLvPFFundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row map comes from the wrapper at the clicked position and is shown with the
                // labels saved in mLstPairs under the same detail function id as a code search.
                gotoRecordDetail("基金详情", mLstPairs, mPFFundListWrapper.getItem(position), "21120");
            }
        });
        // ListView包裹类，处理不同类型数据显示
        mPFFundListWrapper = new Wrapper(mLvPFFundList.getAdapter()) {
            @Override
            public View getView(int position, java.util.Map<String, Object> map, int layoutId,
                    View view) {
                TextView tvEntrust = (TextView) view.findViewById(R.id.item_tv_entrust);
                final String fundCode = (String) map.get("fund_code");
                tvEntrust.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        // 需要传递给下个界面的参数：基金代码
                        bundle.putString("key_fund_code", fundCode);
                        // Opens function "21123" and passes the row's fund code in the bundle
                        // under "key_fund_code".
                        FunctionFactory.getInstance().openFunction(getContext(), ETFListPage.this,
                                "21123", bundle);
                    }
                });
                return super.getView(position, map, layoutId, view);
            }
        };
        // 没有数据时帮助类
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        // Retry restarts from position 0 and reports through the empty-state helper, replacing any
        // rows shown.
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });
        // 更多数据帮助类
        mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next page starts at the number of rows already loaded. For example, with 20
                // rows shown the request starts at 20 and its rows are appended.
                requestETFFundList(mPFFundListWrapper.getDataCount(), mMoreHelper);
            }
        });
    }

    /**
     * 初始化键盘帮助类
     */
    @Override
    protected void initData() {
        // Created here rather than in initPage; the search box touch handler and onChange below
        // both depend on this instance.
        mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
        mKeyboardHelper.setPreviewEnabled(false);
        mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
            @Override
            public void onShift() {
            }

            @Override
            public void onDone() {
            }

            @Override
            public void onChange() {
                // The change key toggles between the numeric and letter stock layouts for
                // whichever EditText the keyboard is attached to.
                if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(),
                            R.xml.keyboard_stock_letters);
                } else {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(),
                            R.xml.keyboard_stock_numbers);
                }
            }
        });
    }

    /**
     * 接收从其他界面传递来的数据
     */
    @Override
    protected void receiveData(Bundle bundle) {

    }

    /**
     * 页面显示时初始化页面数据
     */
    @Override
    protected void onPageResume() {
        super.onPageResume();
        // Reloads on every resume. Because the start position is 0, the list is replaced rather
        // than extended.
        requestData();
    }

    @Override
    public void requestData() {
        requestETFFundList(0, mEmptyHelper);
    }

    /**
     * 请求ETF基金列表
     * 
     * @param startPos 起始索引
     * @param helper 网络请求反馈类
     */
    private void requestETFFundList(final int startPos, AbstractNetworkHelper helper) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // The given helper (empty-state or load-more) goes to PackageProxyImpl, and the super
        // calls in the callbacks below keep that class's own handling.
        tradeManager.sendData((short) 4801, new PackageProxyImpl(helper) {
            @Override
            public void onSend(TradeDataHelper helper) {
                // Both filters are left empty, so the request carries no fund code or cash flag
                // restriction.
                helper.setStartPosition(startPos);
                // ETF现金申赎标志
                helper.set("etf_cash_flag", "");
                // 代码
                helper.set("fund_code", "");
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                super.onReceive(helper);
                // Checked in two stages, the response code and then the result code. A nonzero
                // value at either stage shows its message and returns, leaving the list unchanged.
                int code = helper.getResponseCode();
                String msg = helper.getResponseMsg();
                if (code != 0) {
                    showTip(msg);
                    return;
                }

                code = helper.getResultCode();
                msg = helper.getResultMsg();
                if (code != 0) {
                    showTip(msg);
                    return;
                }

                // Only the first successful response supplies labels. Later pages and reloads keep
                // the saved set even if their pairs differ.
                if (mLstPairs.size() == 0) {
                    // 保存返回的键值对
                    mLstPairs.addAll(helper.getKVPairs());
                }

                // Uses the start position echoed in the response: 0 replaces the rows (reload or
                // retry), and anything else appends (load more).
                if (helper.getStartPosition() == 0) {
                    mPFFundListWrapper.updateData(helper.getData());
                } else {
                    mPFFundListWrapper.appendData(helper.getData());
                }
                mPFFundListWrapper.notifyDataSetChanged();

                // 更多
                mMoreHelper.showMore(helper.hasMoreData());
                // The hint gets the server's total count and the rows now loaded, for example 50
                // total with 20 loaded.
                mMoreHelper.setLoadMoreHint(helper.getTotalCount(), mPFFundListWrapper.getDataCount());
            }

            @Override
            public void onRequestStart() {
                super.onRequestStart();
                if (mRefreshView != null) {
                    // Child 1 is shown while a request is running, and child 0, the clickable
                    // refresh view, is restored when it finishes.
                    mRefreshView.setDisplayedChild(1);
                }
            }

            @Override
            public void onRequestFinish() {
                super.onRequestFinish();
                if (mRefreshView != null) {
                    mRefreshView.setDisplayedChild(0);
                }
            }
        });
    }

    /**
     * 根据基金代码查询基金信息
     * 
     * @param fundCode 基金代码
     */
    private void requestPFFund(final String fundCode) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // Code lookups report through a progress dialog instead of the empty-state and load-more
        // helpers.
        tradeManager.sendData((short) 3419, new IPackageProxy() {
            @Override
            public void onSend(TradeDataHelper helper) {
                // TA代码
                helper.set("ta_code", "");
                // 基金代码
                helper.set("fund_code", fundCode);
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                super.onReceive(helper);
                int code = helper.getResponseCode();
                String msg = helper.getResponseMsg();
                if (code != 0) {
                    showTip(msg);
                    return;
                }

                code = helper.getResultCode();
                msg = helper.getResultMsg();
                if (code != 0) {
                    showTip(msg);
                    return;
                }

                // With zero rows, the alert quotes the text currently in the search box, which may
                // differ from the code that was sent. Otherwise only the first row opens, labelled
                // with this response's own pairs rather than mLstPairs.
                int rowCount = helper.getRowCount();
                if (rowCount == 0) {
                    showAlert("没有查询到" + mEdtSearch.getText().toString() + "的基金信息!");
                } else {
                    Map<String, Object> map = helper.getData().get(0);
                    gotoRecordDetail("基金详情", helper.getKVPairs(), map, "21120");
                }
            }

            @Override
            public void onRequestStart() {
                super.onRequestStart();
                showProgress();
            }

            @Override
            public void onRequestFinish() {
                super.onRequestFinish();
                dismissProgress();
            }
        });
    }

    @Override
    protected void onPageBarMenuCreated(int menuId, BarMenu menu) {
        // Menu item 2 holds a ViewSwitcher placed on the right. Its first child is the refresh
        // trigger, and its second is shown during list requests.
        BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
        refreshItem.setItemPosition("right");
        mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
        mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int menuId, BarMenuItem menuitem) {
        int menu_id = menuitem.getItemId();
        // Item 0 closes the page; other item ids are ignored.
        if (menu_id == 0) {
            this.finish();
        }
    }

    @Override
    public boolean needPauseAndResumeWhenSwitch() {
        // 切换页面时不需要pause和resume
        return false;
    }

}
