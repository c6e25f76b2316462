/*
 * Shows a two-column key/value list built from one trade reply. The list reloads from position 0
 * whenever the page resumes or the empty-state retry is tapped. On a reply with zero response and
 * result codes and at least one row, every key/value pair of the reply becomes one list row that
 * the wrapper then shows. A non-zero code shows a tip, and an empty result leaves the list as it
 * was.
 */
package cn.ixrira.page.trade.margin;

import android.view.View;
import android.widget.ListView;

import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MTBZJPage extends TradeImpl {

    private ListView mLvBZJ = null;

    private Wrapper mBZJWrapper = null;

    private InfoEmptyHelper mEmptyHelper = null;

    @Override
    protected void initPage() {
        mLvBZJ = (ListView) findViewById(R.id.mtbzj_listview);
        // Wraps whatever adapter the layout already attached to the list, and all later data
        // changes go through this wrapper rather than through the ListView.
        mBZJWrapper = new Wrapper(mLvBZJ.getAdapter());
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestData();
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        // Reloads on every resume, so the list is fetched again each time the page comes back to
        // the front.
        requestData();
    }

    @Override
    public void requestData() {
        // Always starts at position 0, and reports loading and failure state through the
        // empty-state helper, which is also the one wired to retry.
        requestBZJ(0, mEmptyHelper);
    }

    /**
     * The helper is handed to PackageProxyImpl, and onRequestFail and onReceive call the base
     * versions before doing this page's own handling.
     */
    private void requestBZJ(final int startPos, AbstractNetworkHelper helper) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((byte) 9, (short) 3639, new PackageProxyImpl(helper) {

            @Override
            public void onSend(TradeDataHelper helper) {
                helper.set("fund_account", "");
            }

            @Override
            public void onRequestFail(String message) {
                super.onRequestFail(message);
                showTip(message);
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                super.onReceive(helper);
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                // Failure is checked at two levels in order: a non-zero response code first, then
                // a non-zero result code. Either one shows its message as a tip and leaves the
                // list unchanged.
                if (responseCode != 0) {
                    showTip(responseMsg);
                } else {
                    int resultCode = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    if (resultCode != 0) {
                        showTip(resultMsg);
                    } else {
                        int rowCount = helper.getRowCount();
                        if (rowCount > 0) {
                            List<BasicNameValuePair> lstPairs = helper.getKVPairs();
                            List<Map<String, Object>> lstData = new ArrayList();
                            // Builds one row per pair: the pair's name becomes "key", and its
                            // value is used as a field name looked up in row 0 of the reply, with
                            // "--" if that field is absent. A pair (X, f) gives {key: X, val:
                            // row0[f] or "--"}.
                            for (int i = 0; i < lstPairs.size(); i++) {
                                Map<String, Object> map = new HashMap();
                                BasicNameValuePair pair = lstPairs.get(i);
                                map.put("key", pair.getName());
                                map.put("val", helper.get(0, pair.getValue(), "--"));
                                lstData.add(map);
                            }
                            // Replaces all rows rather than appending, then notifies so the
                            // ListView redraws.
                            mBZJWrapper.updateData(lstData);
                            mBZJWrapper.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // Item 0 closes the page, and any other id is ignored.
        if (itemId == 0) {
            finish();
        }
    }
}
