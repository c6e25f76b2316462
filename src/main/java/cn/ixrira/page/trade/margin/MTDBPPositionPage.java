/*
 * Lists collateral positions in a ListView filled by paged trade requests sent through
 * TradeManager. Each page resume reloads from position 0 using the empty-state helper, while the
 * load-more helper requests further rows starting at the current row count. A reply must pass a
 * communication check and then a result check before its rows replace the list (start 0) or are
 * appended to it. The first successful reply's key-value pairs are kept for the detail page. Each
 * row has a transfer link that opens the transfer page with that row's code, and the bottom bar
 * shows only when rows exist.
 */
package cn.ixrira.page.trade.margin;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 普通担保持仓
 * */
public class MTDBPPositionPage extends TradeImpl {

    // 持仓列表
    private ListView mLvDBPPosition = null;
    // 列表适配器
    private Wrapper mDBPPosition = null;
    /**
     * Drives the loading and empty state for first-page loads; its retry action reruns
     * requestData.
     */
    private InfoEmptyHelper mEmptyHelper = null;
    // 加载更多帮助类
    private InfoMoreHelper mMoreHelper = null;

    private LinearLayout mBottomArea = null;

    // 首次返回的键值对，详情页使用
    private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

    @Override
    protected void initPage() {

        mLvDBPPosition = (ListView)findViewById(R.id.mtdbpposition_listview);
        mLvDBPPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Passes the shared pairs from the first successful reply together with this row's
                // data; if no reply has succeeded yet, the shared list is empty.
                gotoRecordDetail("\u62c5\u4fdd\u54c1\u6301\u4ed3\u8be6\u60c5", mLstPairs, mDBPPosition.getItem(position));
            }
        });
        // Wraps the ListView's existing adapter. getView only decorates the convertView it is
        // given, so that view must already hold the row layout.
        mDBPPosition = new Wrapper(mLvDBPPosition.getAdapter()) {

            @Override
            public View getView(int position, Map<String, Object> data,
                    int layoutId, View convertView) {
                // 商品代码
                final String goodsCode = (String)data.get("sec_code");
                // A new listener is set on every call, so a recycled row always opens the transfer
                // page with its current row's code.
                TextView tvTransfer = (TextView)convertView.findViewById(R.id.item_tv_transfer);
                tvTransfer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PageIntent intent = new PageIntent(MTDBPPositionPage.this, PageUri.parseFromXml(MTDBPPositionPage.this.getContext(), R.xml.trade_mtdbptransfer));
                        Bundle data = new Bundle();
                        // goodsCode is passed as found in the row, even if the row has no
                        // sec_code.
                        data.putString("key_goodscode", goodsCode);
                        intent.setArguments(data);
                        MTDBPPositionPage.this.startPage(R.id.ixrira_frame, intent);
                    }
                });

                // 按盈亏设置颜色
                final TextView tvProfit = (TextView)convertView.findViewWithTag("profit");
                // The text colour comes from the row's profit string through getColorByProfit.
                tvProfit.setTextColor(MTDBPPositionPage.this.getColorByProfit((String)data.get("profit")));
                return convertView;
            }
        };
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });

        // 加载更多帮助类
        mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 继续请求数据
                requestDBPPosition(mDBPPosition.getDataCount(), mMoreHelper);
            }
        });
        TextView tvNoData = (TextView)findViewById(R.id.load_tv_nodata);
        tvNoData.setOnClickListener(new View.OnClickListener() { // 无数据事件
            @Override
            public void onClick(View v) {
                final FunctionFactory functionFactory = FunctionFactory.getInstance();
                // The no-data text and the bottom button both open the same function id.
                functionFactory.openFunction(getContext(), MTDBPPositionPage.this, "21065");
            }
        });

        // 底部操作条，有数据时才显示
        mBottomArea = (LinearLayout)findViewById(R.id.mtdbpposition_ll_bottomarea);
        // Stays hidden until a successful reply brings at least one row.
        mBottomArea.setVisibility(View.GONE);

        // 底部操作条文本
        TextView tvHint = (TextView)findViewById(R.id.bottomarea_tv_hint);
        tvHint.setText("\u5176\u4ed6\u62c5\u4fdd\u54c1\u5212\u8f6c\uff0c\u8bf7\u70b9\u51fb\u6309\u94ae");
        TextView tvTransfer = (TextView)findViewById(R.id.bottomarea_tv_btn);
        tvTransfer.setText("\u62c5\u4fdd\u54c1\u5212\u8f6c");
        tvTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FunctionFactory functionFactory = FunctionFactory.getInstance();
                functionFactory.openFunction(getContext(), MTDBPPositionPage.this, "21065");
            }
        });

        // 绑定标题栏
        bindBar(R.id.ofhome_titlebar);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        // Reloads on every resume, so returning from the transfer page refreshes the list.
        requestData();
    }

    @Override
    public void requestData() {
        // 请求数据 普通担保品持仓查询
        requestDBPPosition(0, mEmptyHelper);
    }

    // 普通担保品持仓查询
    private void requestDBPPosition(final int startPos, final AbstractNetworkHelper helper) {
        final TradeManager mgr = TradeManager.getInstance(getContext());
        mgr.sendData((byte)9, (short)3605, new PackageProxyImpl(helper) {
            /**
             * 打包请求参数
             */
            @Override
            public void onSend(TradeDataHelper helper) {
                helper.setStartPosition(startPos);
                helper.set("market_code", "");
                helper.set("sec_code", "");
            }

            /**
             * 请求失败
             */
            @Override
            public void onRequestFail(String msg) {
                super.onRequestFail(msg);
                showTip(msg);
            }

            /**
             * 请求成功
             */
            @Override
            public void onReceive(TradeDataHelper helper) {
                super.onReceive(helper);
                // 通信错误代码
                final int icode = helper.getResponseCode();
                // 通信错误消息
                final String strmsg = helper.getResponseMsg();
                // On either a communication or a result failure, only a tip is shown; the rows,
                // bottom bar and more footer keep their previous state.
                if (icode != 0) {
                    showTip(strmsg);
                    return;
                }
                // 返回错误代码
                final int rcode = helper.getResultCode();
                // 返回错误消息
                final String rmsg = helper.getResultMsg();
                if (rcode != 0) {
                    showTip(rmsg);
                    return;
                }
                // 保存公共数据
                if (mLstPairs.size() == 0) {
                    mLstPairs.addAll(helper.getKVPairs());
                }
                // 保存数据
                if (helper.getStartPosition() == 0) {
                    mDBPPosition.updateData(helper.getData());
                } else {
                    mDBPPosition.appendData(helper.getData());
                }
                mDBPPosition.notifyDataSetChanged();
                // 是否显示划转功能
                if (mBottomArea != null) {
                    // The bar's visibility follows the total row count after the update, not just
                    // this reply's rows.
                    mBottomArea.setVisibility(mDBPPosition.getDataCount() > 0 ? View.VISIBLE : View.GONE);
                }
                // 是否还有更多数据
                mMoreHelper.showMore(helper.hasMoreData());
                // 设置更多提示文字
                mMoreHelper.setLoadMoreHint(helper.getTotalCount(), mDBPPosition.getDataCount());
            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        final int itemId = menuitem.getItemId();
        // 后退
        if (itemId == 0) {
            // As on the home page, only item id 0 closes this page.
            finish();
        }
    }
}
