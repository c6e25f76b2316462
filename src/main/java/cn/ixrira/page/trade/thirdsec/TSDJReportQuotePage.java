/*
 * Shows a pageable list of trade records fetched with request 5001, and lets the user look up one
 * security code with request 3633, which opens a detail page for the first row returned. Whichever
 * response succeeds first fills mLstPairs (and, for the list request, mLstGroups). createHeader
 * and the row renderer built in initPage both read these two lists, so the header and the rows
 * share one column layout. initData writes to mEdtInput, which initPage finds, while the touch
 * listener set in initPage needs the mKeyboardHelper created in initData. mRefreshView stays null
 * until the bar menu is created, so the request callbacks check it before use.
 */
package cn.ixrira.page.trade.thirdsec;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.NameValueGroup;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.utils.CheckInputUtils;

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

public class TSDJReportQuotePage extends TradeImpl {

    private ListView mLvRecords = null;
    private Wrapper mRecordsWrapper = null;
    private InfoEmptyHelper mEmptyHelper = null;
    private InfoMoreHelper mMoreHelper = null;

    /**
     * Column definitions from the first successful response: each pair's name is the header label,
     * and its value is the key looked up in every record map. The list is filled only while empty,
     * so later responses never change the columns.
     */
    private List<BasicNameValuePair> mLstPairs = new ArrayList<>();
    /**
     * Optional column groups, each showing two record keys (value1, value2) under one group name.
     * When non-empty, they switch both the header and the rows to the grouped layout, and any pair
     * whose key belongs to a group is not shown on its own.
     */
    private List<NameValueGroup> mLstGroups = new ArrayList<>();

    /**
     * Refresh button from the bar menu: child 0 is the clickable idle view, and child 1 is shown
     * while a list request runs.
     */
    private ViewSwitcher mRefreshView = null;
 
    private EditText mEdtInput = null;
    private TextView mTvSearch = null;
    private KeyboardHelper mKeyboardHelper = null;

    @Override
    protected void initPage() {
        mEdtInput = (EditText) findViewById(R.id.tsdjreportquote_edt_input);
        // Returning true consumes the touch, so the EditText's own touch handling does not run and
        // the stock keyboard's numbers layout is shown instead.
        mEdtInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtInput, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        mTvSearch = (TextView) findViewById(R.id.tsdjreportquote_tv_search);
        mTvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               String secCode = mEdtInput.getText().toString();
               // A non-null result is taken as the error message for an invalid code, checked
               // against a length of 6; only a code that passes triggers the search request.
               String vrf = CheckInputUtils.checkCode("证券代码", secCode, 6);
                if (vrf != null) {
                    showTip(vrf);
                } else {
                    requestRQLimitSearch(secCode);
                }
            }
        });
        mLvRecords = (ListView) findViewById(R.id.tsdjreportquote_listview);
        mLvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row opens the same detail page that the search result uses, passing
                // all column definitions and that row's map.
                Map<String, Object> stRecord = mRecordsWrapper.getItem(position);
                gotoRecordDetail("融券额度详情", mLstPairs, stRecord);
            }
        });
        // Wraps the list's existing adapter; getView fills each row's scroll area from mLstPairs
        // and mLstGroups with the same rules createHeader uses, so the columns line up with the
        // header cells.
        mRecordsWrapper = new Wrapper(mLvRecords.getAdapter()) {
            @Override
            public View getView(int position, Map<String, Object> stItem, int row_layout_id, View recycledView) {
                View v = super.getView(position, stItem, row_layout_id, recycledView);
                LinearLayout layout = (LinearLayout) v.findViewById(R.id.item_scrollcontent);
                // Recycled rows still hold the column views added the last time, so they are
                // removed before new ones are appended.
                layout.removeAllViews();
                layout.removeAllViewsInLayout();
       
                // Before the first successful response no columns are known, and the row is
                // returned with an empty scroll area.
                if (mLstPairs.size() > 0) {
                    TextView tvname = (TextView) v.findViewById(R.id.item_tv_name);
                    TextView tvsubname = (TextView) v.findViewById(R.id.item_tv_subname);
                    if (mLstGroups.size() == 0) {
                        // Ungrouped layout: the first pair fills the name view, the subname is
                        // hidden, and each remaining pair becomes one text view in the record's
                        // color from getColor.
                        BasicNameValuePair kv = mLstPairs.get(0);
                        tvname.setText(String.valueOf(stItem.get(kv.getValue())));
                        tvsubname.setVisibility(View.GONE);
                        int color = getColor(stItem);
                        for(int i = 1; i < mLstPairs.size(); i++) {
                            TextView tvval = null;
                            BasicNameValuePair kv1 = mLstPairs.get(i);
                            String headername = kv1.getName();
                            // Header names longer than four characters get the wider subitem2
                            // layout, matching the header cell chosen in createHeader. For
                            // example, a 6-character name gets subitem2 and a 4-character name
                            // gets subitem1.
                            if (headername.length() > 4) {
                                tvval = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem2, layout, false);
                            } else {
                                tvval = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem1, layout, false);
                            }
                            tvval.setTextColor(color);
                            tvval.setText(String.valueOf(stItem.get(kv1.getValue())));
                            layout.addView(tvval);
                        }
                    } else {
                        // Grouped layout: group 0 fills the name and subname views, every other
                        // group gets one subitem3 view holding both of its values, and then the
                        // ungrouped pairs follow. Values here are cast to String, so a non-String
                        // value in a record throws ClassCastException.
                        NameValueGroup group = mLstGroups.get(0);
                            tvname.setText((String)stItem.get(group.getValue1()));
                            tvsubname.setText((String)stItem.get(group.getValue2()));
                        for (int i = 1; i < mLstGroups.size(); i++) {
                            NameValueGroup valgroup = mLstGroups.get(i);
                            View valview = LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem3, layout, false);
                            ((TextView) valview.findViewById(R.id.item_tv_val1)).setText((String)stItem.get(valgroup.getValue1()));
                            ((TextView) valview.findViewById(R.id.item_tv_val2)).setText((String)stItem.get(valgroup.getValue2()));
                            layout.addView(valview);
                        }
                        int color = getColor(stItem);
                        // Example: groups [(a,b),(c,d)] with pairs keyed a,b,c,d,e give name=a,
                        // subname=b, one subitem3 showing c and d, then a single view for e, the
                        // only key outside every group.
                        for (int i = 0; i < mLstPairs.size(); i++) {
                            BasicNameValuePair kv = mLstPairs.get(i);
                            String headername = kv.getName();
                            String value = kv.getValue();
                            boolean grouped = false;
                            for (int j = 0; j < mLstGroups.size(); j++) {
                                NameValueGroup val = mLstGroups.get(j);
                                if (val.getValue1().equals(value) || val.getValue2().equals(value)) {
                                    grouped = true;
                                    break;
                                }
                            }
                            if (!grouped) {
                                TextView tvval = null;
                                if (headername.length() > 4) {
                                    tvval = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem2, layout, false);
                                } else {
                                    tvval = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem1, layout, false);
                                }
                                tvval.setTextColor(color);
                                tvval.setText(String.valueOf(stItem.get(kv.getValue())));
                                layout.addView(tvval);
                            }
                        }
                    }
                }
                return v;
            }
        };
        // Drives the first-page load; its retry button reloads the list from position 0.
        mEmptyHelper = new InfoEmptyHelper(this.findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });
        mMoreHelper = new InfoMoreHelper(this.findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next page starts at the number of rows already loaded; for example, 20
                // loaded rows request from position 20. The more helper, not the empty helper, is
                // handed to this request.
                int startPos = mRecordsWrapper.getDataCount();
                requestDJReportQuote(startPos, mMoreHelper);
            }
        });
    }

    @Override
    protected void initData() {
        //数字键盘
        mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
        mKeyboardHelper.setPreviewEnabled(false);
        mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
            @Override
            public void onDone() {

            }

            @Override
            public void onShift() {

            }

            @Override
            public void onChange() {
                // The change key toggles between the numbers and letters stock keyboards on
                // whichever EditText the helper is currently bound to.
                if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
                }
                else {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
                }
            }
        });
        // A preset code of exactly six characters is put in the input and searched at once,
        // without going through the CheckInputUtils check.
        if (mGoodsCode != null && mGoodsCode.length() == 6) {
            mEdtInput.setText(mGoodsCode);
            requestRQLimitSearch(mGoodsCode);
        }
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        // Every resume reloads the list from position 0, which replaces any rows loaded earlier.
        requestData();
    }

    @Override
    public void requestData() {
        requestDJReportQuote(0, mEmptyHelper);
    }

    /**
     * Sends request 5001 starting at startPos, with the sec_code, market_code and entrust_type
     * filters left empty. networkHelper is mEmptyHelper for the first page and mMoreHelper for
     * later pages.
     */
    private void requestDJReportQuote(final int startPos, AbstractNetworkHelper networkHelper) {
        TradeManager dm = TradeManager.getInstance(getContext());
        dm.sendData((short) 5001, new PackageProxyImpl(networkHelper) {

            @Override
            public void onSend(TradeDataHelper dh) {
                dh.setStartPosition(startPos);
                dh.set("sec_code", "");
                dh.set("market_code", "");
                dh.set("entrust_type", "");
            }

            @Override
            public void onRequestStart() {
                super.onRequestStart();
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

            @Override
            public void onRequestFail(String msg) {
                super.onRequestFail(msg);
                showTip(msg);
            }

            @Override
            public void onReceive(TradeDataHelper dh) {
                super.onReceive(dh);
                // Status is checked at two levels: a non-zero response code or a non-zero result
                // code shows its message as a tip and leaves the list unchanged.
                int responseNo= dh.getResponseCode();
                String responseMsg = dh.getResponseMsg();
                if (responseNo != 0) {
                    showTip(responseMsg);
                } else {
                    int resultNo = dh.getResultCode();
                    String resultMessage = dh.getResultMsg();
                    if (resultNo != 0) {
                        showTip(resultMessage);
                    } else {
                        dh.getRowCount();
                        // Columns are taken only once. If a search response already filled
                        // mLstPairs, this block is skipped, so this response's groups are not
                        // read.
                        if (mLstPairs.size() == 0) {
                            mLstPairs.addAll(dh.getKVPairs());
                            if (mLstGroups.size() == 0) {
                                mLstGroups.addAll(dh.getKVGroups());
                            }
                            createHeader();
                        }
                        // The start position echoed in the response decides whether its rows
                        // replace the list (0) or are appended to it (later pages).
                        if (dh.getStartPosition() == 0) {
                            mRecordsWrapper.updateData(dh.getData());
                        } else {
                            mRecordsWrapper.appendData(dh.getData());
                        }
                        mRecordsWrapper.notifyDataSetChanged();
                        // The more button is shown only while the response reports more rows.
                        mMoreHelper.showMore(dh.hasMoreData());
                    }
                }
            }
        });
    }
    
    /**
     * Looks up one security with request 3633. Unlike the list request, it uses a plain
     * IPackageProxy and shows a progress dialog rather than going through a network helper.
     */
    private void requestRQLimitSearch(final String secCode) {
        TradeManager dm = TradeManager.getInstance(getContext());
        dm.sendData((byte) 9, (short) 3633, new IPackageProxy() {

            @Override
            public void onSend(TradeDataHelper dh) {
                dh.setStartPosition(0);
                dh.set("entrust_type", "");
                dh.set("sec_code", secCode);
                dh.set("market_code", "");
            }

            @Override
            public void onRequestStart() {
                showProgress();
            }

            @Override
            public void onRequestFinish() {
                dismissProgress();
            }

            @Override
            public void onRequestFail(String msg) {
                showTip(msg);
            }

            @Override
            public void onReceive(TradeDataHelper dh) {
                int responseNo= dh.getResponseCode();
                String responseMsg = dh.getResponseMsg();
                if (responseNo != 0) {
                    showTip(responseMsg);
                } else {
                    int resultNo = dh.getResultCode();
                    String resultMessage = dh.getResultMsg();
                    if (resultNo != 0) {
                        showTip(resultMessage);
                    } else {
                        // Only pairs are stored here, not groups, so a page whose first successful
                        // response is a search renders its header and rows ungrouped.
                        if (mLstPairs.size() == 0) {
                            mLstPairs.addAll(dh.getKVPairs());
                            createHeader();
                        }
                        int size = dh.getRowCount();
                        // Only the first row is opened; with zero rows nothing happens and no tip
                        // is shown.
                        if (size > 0) {
                            Map<String, Object> stRecord = dh.getData().get(0);
                            gotoRecordDetail("融券额度详情", mLstPairs, stRecord);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the header into the page's own item_scrollcontent with the row renderer's rules: the
     * same length test chooses headeritem2 over headeritem1, and grouped pairs are skipped. Both
     * callers run it only right after mLstPairs was empty, and it adds nothing while mLstPairs is
     * empty, so header cells are added at most once and the layout is not cleared first.
     */
    private void createHeader() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.item_scrollcontent);
        if (this.mLstPairs.size() > 0) {
            if (mLstGroups.size() == 0) {
                TextView tvheaderview = null;
                TextView tvname = (TextView) findViewById(R.id.item_tv_name);
                BasicNameValuePair kv = mLstPairs.get(0);
                tvname.setText(kv.getName());
                for (int i = 1; i < mLstPairs.size(); i++) {
                    BasicNameValuePair kv1 = mLstPairs.get(i);
                    String headername = kv1.getName();
                    if (headername.length() > 4) {
                        tvheaderview = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem2, layout, false);
                    } else {
                        tvheaderview = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem1, layout, false);
                    }
                    tvheaderview.setText(headername);
                    layout.addView(tvheaderview);
                }
            } else {
                // Grouped header: group 0's name goes in the name view, each other group adds one
                // cell with its group name, and then each pair not covered by a group adds a cell.
                NameValueGroup group = mLstGroups.get(0);
                TextView tvname = (TextView) findViewById(R.id.item_tv_name);
                tvname.setText(group.getGroupName());
                for (int i = 1; i < mLstGroups.size(); i++) {
                    NameValueGroup valgroup = mLstGroups.get(i);
                    TextView tvheaderview = null;
                    String headername = valgroup.getGroupName();
                    if (headername.length() > 4) {
                        tvheaderview = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem2, layout, false);
                    } else {
                        tvheaderview = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem1, layout, false);
                    }
                    tvheaderview.setText(headername);
                    layout.addView(tvheaderview);
                }
                for (int i = 0; i < mLstPairs.size(); i++) {
                    BasicNameValuePair kv = mLstPairs.get(i);
                    String headername = kv.getName();
                    String value = kv.getValue();
                    boolean grouped = false;
                    for (int j = 0; j < mLstGroups.size(); j++) {
                        NameValueGroup val = mLstGroups.get(j);
                        if (val.getValue1().equals(value) || val.getValue2().equals(value)) {
                            grouped = true;
                            break;
                        }
                    }
                    if (!grouped) {
                        TextView tvval = null;
                        if (headername.length() > 4) {
                            tvval = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem2, layout, false);
                        } else {
                            tvval = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem1, layout, false);
                        }
                        tvval.setText(headername);
                        layout.addView(tvval);
                    }
                }
            }
        }
    }

    @Override
    public void onPageBarMenuItemSelected(int groupid, BarMenuItem menuitem) {
        final int itemId = menuitem.getItemId();
        // Only item 0 is handled; any other id is ignored.
        switch (itemId) {
            // return button
            case 0:
                finish();
                break;
        }
    }

    @Override
    protected void onPageBarMenuCreated(int groupid, BarMenu menu) {
        // refresh button
        BarMenuCustomItem item = (BarMenuCustomItem) menu.getItemById(2);
        // Item 2 must be a BarMenuCustomItem whose custom view is a ViewSwitcher, or these casts
        // fail. Clicking its first child reloads the list from position 0.
        mRefreshView = (ViewSwitcher) item.getCustomView();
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
}
