/*
 * Shows the buyback products as a paged list and lets each row open the entrust page for that
 * product. initPage builds the list, an adapter wrapper whose buy button passes the row's code and
 * name, and the empty and more helpers. onPageResume calls requestData, which loads from position
 * zero, and the more button loads from the current row count. Tapping a row opens a detail page
 * labelled by mLstPairs.
 */
package cn.ixrira.page.trade.buyback;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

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
 * 回购产品页面
 * 
 */
public class BBProductPage extends TradeImpl {
    private ListView mLvProduct = null; // 产品列表ListView
    private Wrapper mProductWrapper = null; // 封装产品列表
    private InfoEmptyHelper mEmptyHelper = null; // 空信息帮助类
    private InfoMoreHelper mMoreHelper = null; // 更多帮助类

    /**
     * Filled only from the first successful reply, while empty, and never cleared. Until then, a
     * tapped row's detail page gets an empty label list.
     */
    private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>(); // 信息类键值对

    protected void initPage() {
        // 产品-列表
        mLvProduct = (ListView) findViewById(R.id.bbproduct_listview);
        // 设置项击事件
        mLvProduct.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                // 跳转到产品详情页面, 产品信息键值对, 产品数据
                gotoRecordDetail("\u4ea7\u54c1\u8be6\u60c5", mLstPairs, mProductWrapper.getItem(index));
            }
        });

        // Only the buy button is bound per row. Its listener is replaced on every getView call, so
        // a recycled view always carries the current row's code and name.
        mProductWrapper = new Wrapper(mLvProduct.getAdapter()) {

            @SuppressWarnings("unchecked")
            @Override
            public View getView(int position, Map<String, Object> map, int layoutId, View view) {
                // 取证券代码和名称
                final String secCode = (String) map.get("sec_code");
                final String secName = (String) map.get("sec_name");

                // 设置点击事件: 购买
                TextView tvBuy = (TextView) view.findViewById(R.id.item_tv_buy);
                tvBuy.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // 跳转到回购委托页面
                        PageIntent intent = new PageIntent(BBProductPage.this, PageUri.parseFromXml(getContext(),
                                R.xml.trade_bbentrust));
                        Bundle bundle = new Bundle();
                        // Same bundle keys the position page uses for its own buy button.
                        bundle.putString("key_goodscode", secCode);
                        bundle.putString("key_goodsname", secName);
                        intent.setArguments(bundle);
                        startPage(intent);
                    }
                });

                return view;
            }
        };

        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                requestData();
            }
        });
        mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The offset equals the rows already loaded, e.g. 30 rows shown sends 30, and the
                // reply is appended after them.
                requestBBProduct(mProductWrapper.getDataCount(), mMoreHelper);
            }
        });
    }

    protected void initData() {

    }

    /**
     * Reloads from zero each time the page resumes, replacing any pages loaded before.
     */
    protected void onPageResume() {
        super.onPageResume();
        // 刷新数据
        requestData();
    }

    @Override
    public void requestData() {
        // 产品查询
        requestBBProduct(0, mEmptyHelper);
    }

    /**
     * 请求查询回购产品
     * 
     * @param startPos
     */
    private void requestBBProduct(final int startPos, AbstractNetworkHelper helper) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 3851, new PackageProxyImpl(helper) {

            @Override
            public void onSend(TradeDataHelper helper) {
                helper.setStartPosition(startPos);
                // Only sec_code is sent, always as an empty string.
                helper.set("sec_code", "");
            }

            @Override
            public void onRequestFail(String msg) {
                super.onRequestFail(msg);
                showTip(msg);
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                super.onReceive(helper);

                // 检查响应代码
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                // Response code first, then result code; a nonzero value in either shows its
                // message and leaves the list unchanged.
                if (responseCode != 0) {
                    showTip(responseMsg);
                    return;
                }
                // 响应码处理成功则进行具体业务解析
                int resultCode = helper.getResultCode();
                String resultMsg = helper.getResultMsg();
                if (resultCode != 0) {
                    showTip(resultMsg);
                    return;
                }

                if (mLstPairs.size() == 0) {
                    mLstPairs.addAll(helper.getKVPairs());
                }

                // 取回数据，更新显示
                if (helper.getStartPosition() == 0) {
                    mProductWrapper.updateData(helper.getData());
                } else {
                    mProductWrapper.appendData(helper.getData());
                }
                mProductWrapper.notifyDataSetChanged();

                // The more button and its hint follow each successful reply, using the reported
                // total against the rows now held.
                mMoreHelper.showMore(helper.hasMoreData());
                mMoreHelper.setLoadMoreHint(helper.getTotalCount(), mProductWrapper.getDataCount());

            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // Only item id 0 is handled, and it finishes the page.
        switch (itemId) {
        case 0:
            finish();
            break;
        }
    }
}
