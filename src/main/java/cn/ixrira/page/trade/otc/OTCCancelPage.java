/*
 * Page that lists OTC entrusts which can still be withdrawn and lets the user cancel one. Every
 * load goes through requestYYEntrustRecords with a start position: requestData clears the list and
 * starts at zero, requestMoreData continues from the number of rows already loaded, and the
 * response replaces or appends rows to match. Tapping a row's cancel text asks for confirmation,
 * then requestYYCancel sends the cancel under a progress dialog and reloads the list once the
 * success alert closes. While a list request runs, the bar menu's refresh switcher shows child 1,
 * and it shows child 0 otherwise.
 */
package cn.ixrira.page.trade.otc;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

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
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class OTCCancelPage extends TradeImpl {
    private RefreshListView mLvRecords = null;
    private Wrapper mRecordsWrapper = null;

    private InfoEmptyHelper mEmptyHelper = null;
    private InfoMoreHelper mMoreHelper = null;

    private ViewSwitcher mRefreshView = null;

    @Override
    protected void initPage() {
        // The empty-state helper is passed to PackageProxyImpl for list requests, and its retry
        // button reloads from the start.
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });

        mLvRecords = (RefreshListView) findViewById(R.id.yycancel_lv);
        mMoreHelper = new InfoMoreHelper(
                findViewById(R.id.more_flipper));
        mLvRecords.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestData();
            }

            @Override
            public void beforeRefresh() {
                // Sets the pull-to-refresh timestamp just before the refresh starts, using the
                // current time formatted with FORMAT_REFRESH.
                mLvRecords.updateRefreshDate("更新时间:"
                        + FORMAT_REFRESH.format(Calendar.getInstance().getTime()));
            }

            @Override
            public void afterRefresh() {

            }
        });
        mLvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Acts as single selection. The tapped row's checked flag is toggled and every
                // other row is cleared, so at most one row is checked at a time.
                List<Map<String, Object>> data = mRecordsWrapper.getData();
                boolean isChecked;
                Map<String, Object> map;
                for (int i = 0; i < data.size(); i++) {
                    map = data.get(i);
                    // Every record map must hold a Boolean under "checked", because unboxing a
                    // missing value fails here.
                    isChecked = (boolean) map.get("checked");
                    // List positions are one ahead of data indexes here, so tapping position 3
                    // toggles data row 2.
                    if (position - 1 == i) {
                        if (!isChecked) {
                            map.put("checked", true);
                        } else {
                            map.put("checked", false);
                        }
                    } else {
                        map.put("checked", false);
                    }
                }
                mRecordsWrapper.notifyDataSetChanged();
            }
        });
        // The row view is bound by the base Wrapper through the super call at the end; this
        // override only adds the cancel click handler and the text colors.
        mRecordsWrapper = new Wrapper(mLvRecords.getAdapter()) {
            public View getView(int position, Map<String, Object> map, int resource, View convertView) {
                final Map<String, Object> map1 = map;
                TextView tv_cancel = (TextView) convertView.findViewById(R.id.item_tv_cancel);
                // A new listener is set each time the row is bound, capturing that row's map. This
                // matters when convertView is recycled, because the cancel then targets the row
                // now shown and not the one previously in that view.
                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String entrustNo = (String) map1.get("entrust_no");
                        showConfirm("是否确定撤销委托号为:" + entrustNo + "的这笔委托?", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestYYCancel(entrustNo);
                            }
                        });
                    }
                });
                // The same color is applied to both the amount and the status-name text of the
                // row.
                int clr = getColor(map);
                TextView avgAmt = (TextView) convertView.findViewWithTag("entrust_amt");
                TextView statusName = (TextView) convertView.findViewWithTag("entrust_status_name");

                avgAmt.setTextColor(clr);
                statusName.setTextColor(clr);
                return super.getView(position, map, resource, convertView);
            }
        };
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onPageResume() {
        // Reloads from the start every time the page resumes, so the list reflects cancels made
        // elsewhere.
        super.onPageResume();
        requestData();
    }

    @Override
    public void requestData() {
        // The list is emptied and redrawn before the request, so stale rows are not shown while it
        // loads.
        mRecordsWrapper.clearData();
        mRecordsWrapper.notifyDataSetChanged();

        requestYYEntrustRecords(0);
    }

    private void requestYYEntrustRecords(final int pos) {
        TradeManager tradeClient = TradeManager.getInstance(getContext());

        tradeClient.sendData((short) 4211,
                new PackageProxyImpl(mEmptyHelper) {

                    @Override
                    public void onSend(TradeDataHelper helper) {
                        helper.set("market_code", "");//市场代码
                        helper.set("product_no", "");//商品代码
                        helper.set("entrust_no", "");//委托号
                        helper.set("withdraw_flag", "1");//(0,全部(默认) 1，可撤 2.不可撤)
                        // Paging offset: 0 for a fresh load, or the current row count when loading
                        // more.
                        helper.setStartPosition(pos);
                    }

                    @Override
                    public void onRequestFail(String msg) {
                        super.onRequestFail(msg);
                        showTip(msg);
                    }

                    @Override
                    public void onReceive(TradeDataHelper helper) {
                        super.onReceive(helper);
                        int ecode = helper.getResponseCode();
                        String emsg = helper.getResponseMsg();

                        // There are two checks. A nonzero response code shows the response
                        // message, and a nonzero result code shows the result message. In both
                        // cases the list is left unchanged.
                        if (ecode != 0) {
                            showTip(emsg);
                            return;
                        }

                        int err = helper.getResultCode();
                        String errmsg = helper.getResultMsg();
                        if (err != 0) {
                            showTip(errmsg);
                            return;
                        }

                        // The start position echoed back in the response decides between replacing
                        // and appending. For example, with 20 rows loaded, requestMoreData sends
                        // 20, so the new rows are appended after them.
                        if (helper.getStartPosition() == 0) {
                            mRecordsWrapper.updateData(helper.getData());
                        } else {
                            mRecordsWrapper.appendData(helper.getData());
                        }
                        mRecordsWrapper.notifyDataSetChanged();
                        // Shows the load-more footer only when the response reports further data.
                        mMoreHelper.showMore(helper.hasMoreData());
                    }

                    @Override
                    public void onRequestStart() {
                        super.onRequestStart();
                        // mRefreshView is set only once the bar menu has been created, so a
                        // request that starts before then skips the switcher.
                        if (mRefreshView != null)
                            mRefreshView.setDisplayedChild(1);
                    }

                    @Override
                    public void onRequestFinish() {
                        super.onRequestFinish();
                        if (mRefreshView != null)
                            mRefreshView.setDisplayedChild(0);
                    }
                });
    }

    protected void requestMoreData() {
        int count = mRecordsWrapper.getDataCount();
        requestYYEntrustRecords(count);
    }

    private void requestYYCancel(final String cancelId) {
        TradeManager tradeClient = TradeManager.getInstance(getContext());
        // Uses a plain IPackageProxy instead of PackageProxyImpl, so this request does not touch
        // the empty-state view; a progress dialog is shown instead.
        tradeClient.sendData((short) 4103, new IPackageProxy() {
            @Override
            public void onSend(TradeDataHelper helper) {
                helper.set("entrust_no", cancelId);
                helper.set("market_code", "");//市场代码
            }

            @Override
            public void onRequestFail(String msg) {
                showTip(msg);
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                int ecode = helper.getResponseCode();
                String emsg = helper.getResponseMsg();

                if (ecode != 0) {
                    showTip(emsg);
                    return;
                }

                int err = helper.getResultCode();
                String errmsg = helper.getResultMsg();
                if (err != 0) {
                    showTip(errmsg);
                    return;
                }

                // On success, the result message is shown as the alert text. Closing the alert
                // reloads the list from position 0, so the cancelled entrust drops out of the
                // withdrawable list.
                showAlert(errmsg, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestData();
                    }
                });
            }

            @Override
            public void onRequestStart() {
                showProgress();
            }

            @Override
            public void onRequestFinish() {
                dismissProgress();
            }
        });
    }

    @Override
    protected void onDataResponse(DataPackageImpl pkg) {

    }

    @Override
    public void onPageBarMenuItemSelected(int menuId,
                                          BarMenuItem menuItem) {
        int id = menuItem.getItemId();
        // item 0 is the back button
        if (id == 0) {
            finish();
            return;
        }
    }

    @Override
    protected void onPageBarMenuCreated(int menuId, BarMenu barMenu) {
        // item 2 is the refresh button
        BarMenuCustomItem item = (BarMenuCustomItem) barMenu.getItemById(2);
        // The custom view must be a ViewSwitcher, because the list requests switch its displayed
        // child.
        mRefreshView = (ViewSwitcher) item.getCustomView();

        // Only child 0, the idle face, gets a click handler, so tapping during a load does not
        // start another request through this button.
        mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestData();
            }
        });
    }
}
