/*
 * Lists the user's pledge agreements that are still open and lets them start one follow-up action
 * on a chosen row. initPage wires the list, its Wrapper and the empty and "more" helpers, and
 * initData sets the action button label from mFuncId. Each resume calls requestData, which sends
 * trade request 4401 from position 0. The "more" footer sends the same request from the current
 * row count. onReceive replaces or appends rows depending on the start position the request
 * carried. mLstPairs is filled from the first successful response and passed to the detail page
 * whenever a row is tapped.
 */
package cn.ixrira.page.trade.pledge;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.SerializableMap;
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
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 未了结记录
 *
 */
public class PledgeUndonePage extends TradeImpl {

    public static final String EXTRA_KEY_IS_TODAY = "key_is_today";

    // UI
    private ListView mLvPledgeUndone = null;
    private Wrapper mPledgeUndoneWrapper = null;
    private InfoEmptyHelper mEmptyHelper = null;
    private InfoMoreHelper mMoreHelper = null;
    private ViewSwitcher mRefreshView = null;

    // 数据
    private List<BasicNameValuePair>  mLstPairs = new ArrayList<BasicNameValuePair>() ;
    /**
     * Set only by initData for function ids 21081, 21082 and 21084; for any other id it stays
     * empty, so the row button and bar title show no text and tapping the button opens nothing.
     */
    private String mBtnName = "" ;

    @Override
    protected void initPage() {
        mLvPledgeUndone = (ListView) findViewById(R.id.pledgeundone_listview);
        mLvPledgeUndone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The detail page gets the key/label pairs saved from the first response together
                // with the tapped row's map.
                gotoRecordDetail("未了结记录详情", mLstPairs, mPledgeUndoneWrapper.getItem(position));
            }
        });

        // getView runs each time a row is rendered, so the button listener is rebound to the
        // current row's map even when convertView is recycled.
        mPledgeUndoneWrapper = new Wrapper(mLvPledgeUndone.getAdapter()) {
            @SuppressWarnings("unchecked")
            @Override
            public View getView(final int position, final Map<String, Object> map, int layoutId,
                    View convertView) {
                TextView tvOperate = (TextView)convertView.findViewById(R.id.item_tv_operate);
                tvOperate.setText(mBtnName) ;
                tvOperate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row map is wrapped in a SerializableMap so it can travel in the
                        // Bundle under "key_map" to the target page.
                        SerializableMap serMap = new SerializableMap() ;
                        serMap.setMap(map) ;
                        Bundle extras = new Bundle() ;
                        extras.putSerializable("key_map", serMap) ;

                        // Uses the same three function ids as initData, so the page opened always
                        // matches the button label.
                        if("21081".equals(mFuncId)){
                            //提前还款
                            PageIntent intent = new PageIntent(PledgeUndonePage.this,PageUri.parseFromXml(getContext(), R.xml.trade_pledgeahead));
                            intent.setArguments(extras);
                            startPage(intent);
                        }else if("21082".equals(mFuncId)){
                            //延期还款
                            PageIntent intent = new PageIntent(PledgeUndonePage.this,PageUri.parseFromXml(getContext(), R.xml.trade_pledgedelay));
                            intent.setArguments(extras);
                            startPage(intent);
                        }else if("21084".equals(mFuncId)){
                            //补充质押
                            PageIntent intent = new PageIntent(PledgeUndonePage.this,PageUri.parseFromXml(getContext(), R.xml.trade_pledgesupply));
                            intent.setArguments(extras);
                            startPage(intent);
                        }
                    }
                });
                // The base Wrapper still renders the row's other fields; only the operate button
                // is customised here.
                return super.getView(position, map, layoutId, convertView);
            }
        };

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
                // Starts from the rows already held, so after 20 rows the next request asks from
                // position 20 and its result is appended.
                requestPledgeUndone(mPledgeUndoneWrapper.getDataCount(), mMoreHelper);
            }
        });
    }

    @Override
    protected void initData() {
        //根据功能号来显示BtnName
        if("21081".equals(mFuncId)){
            mBtnName = "提前还款" ;
        }else if("21082".equals(mFuncId)){
            mBtnName = "延期还款" ;
        }else if("21084".equals(mFuncId)){
            mBtnName = "补充质押" ;
        }
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        // Reloads on every resume, so returning from a repayment or supply page shows the list
        // from position 0 again.
        requestData();
    }

    @Override
    public void requestData() {
        // Position 0 makes onReceive replace the list; errors and progress for this request go to
        // the empty helper.
        requestPledgeUndone(0, mEmptyHelper);
    }

    private void requestPledgeUndone(int pos, AbstractNetworkHelper helper) {
        TradeManager manager = TradeManager.getInstance(getContext());
        manager.sendData((short) 4401, new PackageProxyImpl(helper) {
            @Override
            public void onSend(TradeDataHelper dataHelper) {
                // The position travels with the request and comes back through getStartPosition in
                // onReceive, which decides replace or append.
                dataHelper.setStartPosition(pos);
                dataHelper.set("market_code", "");
                dataHelper.set("sec_account", "");
                dataHelper.set("sec_code", "");
                dataHelper.set("agree_no", "");
                dataHelper.set("start_date", "");
                dataHelper.set("end_date", "");
                // agr_status "4" is the only non-empty filter; every other field is sent empty.
                dataHelper.set("agr_status", "4");
                dataHelper.set("entrust_type","");
                dataHelper.set("withdraw_flag", "");
            }

            @Override
            public void onReceive(TradeDataHelper dataHelper) {
                super.onReceive(dataHelper);

                int netCode = dataHelper.getResponseCode();
                String netMsg = dataHelper.getResponseMsg();
                // There are two error levels, the transport code first and then the business
                // result code; either non-zero shows its message as a tip and leaves the list as
                // it was.
                if (netCode != 0) {
                    showTip(netMsg);
                } else {
                    int fundCode = dataHelper.getResultCode();
                    String fundMsg = dataHelper.getResultMsg();
                    if (fundCode != 0) {
                        showTip(fundMsg);
                    } else {
                        // Only the first successful response supplies the pairs; later pages or
                        // refreshes do not change them.
                        if(mLstPairs.size() == 0){
                            mLstPairs.addAll(dataHelper.getKVPairs()) ;
                        }

                        if (dataHelper.getStartPosition() == 0) {
                            mPledgeUndoneWrapper.updateData(dataHelper.getData());
                        } else {
                            mPledgeUndoneWrapper.appendData(dataHelper.getData());
                        }
                        mPledgeUndoneWrapper.notifyDataSetChanged();
                        mMoreHelper.showMore(dataHelper.hasMoreData());
                        // The hint takes the server's total and the rows now held, so it is
                        // updated after appending.
                        mMoreHelper.setLoadMoreHint(dataHelper.getTotalCount(), mPledgeUndoneWrapper.getDataCount());

                    }
                }
            }

            @Override
            public void onRequestStart() {
                super.onRequestStart();
                // mRefreshView stays null until onPageBarMenuCreated runs, so a request started
                // earlier shows no spinner.
                if (mRefreshView != null) {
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

    @Override
    protected void onPageBarMenuCreated(int barId, BarMenu menu) {
        // title
        BarMenuTextItem itemTitle = (BarMenuTextItem)menu.getItemById(1);
        // Relies on initData having set mBtnName before the bar menu is created.
        itemTitle.getItemView().setText(mBtnName);

        BarMenuCustomItem itemRefresh = (BarMenuCustomItem)menu.getItemById(2);
        itemRefresh.setItemPosition("right");
        mRefreshView = (ViewSwitcher)itemRefresh.getCustomView();
        // Child 0 is the refresh button; the request callbacks switch to child 1 while loading and
        // back to 0 when done.
        mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });
    }

    @Override
    public boolean needPauseAndResumeWhenSwitch() {
        return false;
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // Item id 0 closes the page; other items are ignored.
        if (itemId == 0) {
            finish();
        }
    }

}
