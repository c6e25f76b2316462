/*
 * Lists order records page by page and lets the user cancel one. requestCancelRecords replaces the
 * rows when it starts at 0 and appends them otherwise, and the more-helper asks for the next page
 * starting from the current row count. Tapping a row's cancel view asks for confirmation and then
 * sends requestCancel with that row's fields. A successful cancel shows an alert, and dismissing
 * it reloads the list from the start. Tapping elsewhere on a row opens a detail view built from
 * the field pairs captured on the first successful list reply.
 */
package cn.ixrira.page.trade.margin;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MTCancelPage extends TradeImpl {

    public static final String EXTRA_KEY_IS_TODAY = "key_is_today";

    private ListView mLvCancelRecords = null;
    private Wrapper mCancelRecordsWrapper = null;
    private InfoEmptyHelper mEmptyHelper = null;
    private InfoMoreHelper mMoreHelper = null;
    private ViewSwitcher mRefreshView = null;

    @Override
    protected void initPage() {
        mLvCancelRecords = (ListView) findViewById(R.id.mtcancel_listview);
        mLvCancelRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // ListView positions include header views, so those are subtracted. Taps on
                // headers or footers fall outside 0..count-1 and are ignored. With one header,
                // position 3 maps to row 2.
                int i = index - mLvCancelRecords.getHeaderViewsCount();
                if (i >= 0 && i < mCancelRecordsWrapper.getDataCount()) {
                    // mLstPairs holds the field list from the first successful list reply and
                    // stays empty until one arrives.
                    gotoRecordDetail("融资融券撤单详情", mLstPairs, mCancelRecordsWrapper.getItem(i));
                }
            }
        });
        // Overrides getView to wire the cancel action and colours onto each row before the base
        // wrapper binds it.
        mCancelRecordsWrapper = new Wrapper(mLvCancelRecords.getAdapter()) {

            @Override
            public View getView(int position, final Map<String, Object> map, int layoutId, View view) {
                TextView tvCancel = (TextView) view.findViewById(R.id.item_tv_cancel);
                // The listener is set on every getView call, so a recycled row view always acts on
                // the map of the row it now shows, because setOnClickListener replaces the
                // previous listener.
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If the row has no entrust_no, string concatenation puts the text "null"
                        // into the prompt.
                        String entrustNo = (String) map.get("entrust_no");
                        showConfirm("是否确定撤销委托号为:" + entrustNo + "的这笔委托?", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestCancel(map);
                            }
                        });
                    }
                });

                // One colour from getColor(map) is applied to four tagged fields. A row layout
                // without one of these tags returns null for it, hence the checks.
                int color = getColor(map);
                TextView tvAmt = (TextView) view.findViewWithTag("entrust_amt");
                TextView tvStatus = (TextView) view.findViewWithTag("entrust_status_name");
                TextView tvBusinessAmt = (TextView) view.findViewWithTag("business_amt");
                TextView tvEntrustTime = (TextView) view.findViewWithTag("entrust_time");
                if (tvAmt != null) {
                    tvAmt.setTextColor(color);
                }
                if (tvStatus != null) {
                    tvStatus.setTextColor(color);
                }
                if (tvBusinessAmt != null) {
                    tvBusinessAmt.setTextColor(color);
                }
                if (tvEntrustTime != null) {
                    tvEntrustTime.setTextColor(color);
                }
                return super.getView(position, map, layoutId, view);
            }
        };
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestData();
            }
        });
        mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next page starts at the number of rows already loaded, and its rows are
                // appended. After 20 rows the request asks from position 20. Loading state shows
                // on the more-helper instead of the empty helper.
                requestCancelRecords(mCancelRecordsWrapper.getDataCount(), mMoreHelper);
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void receiveData(Bundle bundle) {

    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        // Reloads from position 0 on each resume.
        requestData();
    }

    @Override
    public void requestData() {
        requestCancelRecords(0, mEmptyHelper);
    }

    private void requestCancel(final Map<String, Object> map) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // No network helper is given to the base proxy, so this request drives its own progress
        // dialog through onRequestStart and onRequestFinish.
        tradeManager.sendData((byte) 9, (short) 3509, new PackageProxyImpl(null) {

            @Override
            public void onRequestStart() {
                showProgress();
            }

            @Override
            public void onRequestFinish() {
                dismissProgress();
            }

            @Override
            public void onRequestFail(String message) {
                showTip(message);
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                } else {
                    int resultCode = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    if (resultCode != 0) {
                        showTip(resultMsg);
                    } else {
                        // The list is reloaded only when this success alert is dismissed, not at
                        // once, so it stays as it was while the alert is open.
                        showAlert(resultMsg, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                requestData();
                            }
                        });
                        int rowCount = helper.getRowCount();
                        if (rowCount > 0) {
                            String strRetCode = helper.get(0, "ret_code", "");
                            String strRetMsg = helper.get(0, "ret_msg", "");
                            String strEntrustNo = helper.get(0, "entrust_no", "");
                        }
                    }
                }
            }

            @Override
            public void onSend(TradeDataHelper helper) {
                // Each field is copied from the selected row map. String.valueOf turns a missing
                // key into the text "null".
                helper.set("market_code", String.valueOf(map.get("market_code")));//市场代码
                helper.set("sec_account", String.valueOf(map.get("sec_account")));//股东编号
                helper.set("entrust_no", String.valueOf(map.get("entrust_no")));//委托编号
                helper.set("entrust_date", String.valueOf(map.get("entrust_date")));//委托日期
                helper.set("withdraw_cate", String.valueOf(map.get("withdraw_cate")));
            }
        });
    }

    /**
     * Filled once, from the first successful list reply, and never cleared in the shown code, so
     * later replies do not change it.
     */
    private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

    private void requestCancelRecords(final int startPos, AbstractNetworkHelper helper) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((byte) 9, (short) 3609, new PackageProxyImpl(helper) {

            @Override
            public void onSend(TradeDataHelper helper) {
                // startPos is 0 for a refresh, resume, retry or post-cancel reload, and the
                // current row count for a more request.
                helper.setStartPosition(startPos);
                helper.set("market_code", "");
                helper.set("sec_code", "");
                helper.set("entrust_no", "");
                helper.set("start_date", "");
                helper.set("end_date", "");
                // Every other filter is sent empty, and only withdraw_flag is set, to "1".
                helper.set("withdraw_flag", "1");
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                super.onReceive(helper);
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                } else {
                    int resultCode = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    if (resultCode != 0) {
                        showTip(resultMsg);
                    } else {
                        if (mLstPairs.size() == 0) {
                            mLstPairs.addAll(helper.getKVPairs());
                        }
                        // A reply for position 0 replaces all rows, and any other position appends
                        // a page, so more-requests never drop rows already shown.
                        if (helper.getStartPosition() == 0) {
                            mCancelRecordsWrapper.updateData(helper.getData());
                        } else {
                            mCancelRecordsWrapper.appendData(helper.getData());
                        }
                        mCancelRecordsWrapper.notifyDataSetChanged();
                        // The more row is shown only while the reply reports more data, and its
                        // hint gets the total count and the loaded count.
                        mMoreHelper.showMore(helper.hasMoreData());
                        mMoreHelper.setLoadMoreHint(helper.getTotalCount(), mCancelRecordsWrapper.getDataCount());
                    }
                }
            }

            @Override
            public void onRequestStart() {
                super.onRequestStart();
                // mRefreshView exists only after onPageBarMenuCreated, so a request made before
                // then skips the indicator. Child 1 shows during the request, and child 0 shows
                // again after it.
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
        // Expects the bar menu to hold a custom item with id 2 whose view is a ViewSwitcher. That
        // item is placed on the right, and its child 0 acts as the refresh button.
        BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
        refreshItem.setItemPosition("right");
        mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
        mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestData();
            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // Item 0 closes the page, and other ids are ignored.
        if (itemId == 0) {
            finish();
        }
    }
}
