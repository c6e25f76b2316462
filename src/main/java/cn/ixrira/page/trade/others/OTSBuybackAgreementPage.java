/*
 * Shows a paged list of agreement records within a date range, fetched with trade function 4421,
 * and lets the user open a record's details or start signing it. initPage wires the list, the load
 * and "more" indicators, and the date bar, which defaults to the last seven days. Each resume,
 * retry or query runs requestData, which fetches from position 0. The "more" footer fetches from
 * the current row count. onReceive replaces or appends rows and fills the shared field labels on
 * the first success. initPage must run before any fetch, because the request reads its text views
 * and the response writes into its wrapper.
 */
package cn.ixrira.page.trade.others;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class OTSBuybackAgreementPage extends TradeImpl {
    /**
     * Calendars the date pickers start from; each is handed to showDateChooseDlg with its matching
     * text view.
     */
    private Calendar mStartCalendar = null;
    private Calendar mEndCalendar = null;
    private TextView mTvStartDate = null, mTvEndDate = null, mTvQuery = null;

    /**
     * Set only once in initPage; the query reads the text views instead, so later picks never
     * reach these strings.
     */
    private String mStartDate = "";
    private String mEndDate = "";

    private InfoEmptyHelper mEmptyHelper = null;
    private InfoMoreHelper mMoreHelper = null;

    private ListView mLvAgreements = null;
    private Wrapper mAgreementsWrapper = null;
    /**
     * Field labels for the detail page, copied only from the first successful response (while the
     * list is empty) and then reused for every record.
     */
    private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

    @Override
    protected void initPage() {
        mLvAgreements = (ListView) findViewById(R.id.agreementlist_listview);
        mLvAgreements.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes straight into the wrapper's rows, so the detail
                // page gets that row's map plus the shared labels.
                gotoRecordDetail("协议详情", mLstPairs, mAgreementsWrapper.getData().get(position));
            }
        });

        mAgreementsWrapper = new Wrapper(mLvAgreements.getAdapter()) {
            @Override
            public View getView(int i, Map<String, Object> data, int colorPos, View convert) {
                // Rows are recycled through convert, so both branches below must reset the enabled
                // state and the listener; otherwise a reused view could keep a previous row's sign
                // action.
                final TextView tvSign = (TextView) convert.findViewById(R.id.item_tv_sign);

                // 状态为1的协议可签署
                String agrStatus = (String) data.get("agr_status");
                // Comparing from the literal means a missing agr_status counts as not signable
                // instead of throwing.
                if("1".equals(agrStatus)) {
                    tvSign.setEnabled(true);
                    tvSign.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PageIntent intent = new PageIntent(OTSBuybackAgreementPage.this,
                                    PageUri.parseFromXml(getContext(), R.xml.trade_otssignbuybackagreement));

                            // Read when the button is clicked, from the row's map captured for
                            // this bind, and passed to the signing page under the key_ names.
                            String agreeNo = (String) data.get("agree_no");
                            String entrustType = (String) data.get("entrust_type");

                            Bundle bundle = new Bundle();
                            bundle.putString("key_agree_no", agreeNo);
                            bundle.putString("key_entrust_type", entrustType);
                            intent.setArguments(bundle);

                            startPage(intent);
                        }
                    });
                } else {
                    tvSign.setEnabled(false);
                    tvSign.setOnClickListener(null);
                }

                return super.getView(i, data, colorPos, convert);
            }
        };

        // Reports the initial load; its retry starts again from position 0.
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
                // Starts after the rows already shown: with 20 rows loaded, the request starts at
                // 20 and its result is appended.
                requestAgreementList(mAgreementsWrapper.getDataCount(), mMoreHelper);
            }
        });

        // 日期选择
        mStartCalendar = Calendar.getInstance();
        mEndCalendar = Calendar.getInstance();

        mTvStartDate = (TextView) findViewById(R.id.datebar_tv_startdate);
        int startDay = mStartCalendar.get(Calendar.DAY_OF_MONTH);
        // The lenient Calendar default rolls a day below 1 into the previous month: day 3 becomes
        // day -4, which resolves to seven days earlier.
        mStartCalendar.set(Calendar.DAY_OF_MONTH, startDay - 7);
        // Written into the text view, which is what the request later reads.
        mStartDate = FORMAT_DASH.format(mStartCalendar.getTime());
        mTvStartDate.setText(mStartDate);
        mTvStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateChooseDlg("yyyy-MM-dd", mStartCalendar, mTvStartDate);
            }
        });

        mTvEndDate = (TextView) findViewById(R.id.datebar_tv_enddate);
        mEndDate = FORMAT_DASH.format(mEndCalendar.getTime());
        mTvEndDate.setText(mEndDate);
        mTvEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateChooseDlg("yyyy-MM-dd", mEndCalendar, mTvEndDate);
            }
        });

        mTvQuery = (TextView) findViewById(R.id.datebar_tv_query);
        mTvQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-queries from position 0 with whatever dates the text views now show.
                requestData();
            }
        });
    }

    /**
     * Nothing to load here; the list is fetched in onPageResume.
     */
    @Override
    protected void initData() {
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        // Refetches on every resume, including a return from the signing page, so the list never
        // keeps stale rows.
        requestData();
    }

    @Override
    protected void requestData() {
        // Position 0 makes the response replace the list, and the empty helper reports the load.
        requestAgreementList(0, mEmptyHelper);
    }

    private void requestAgreementList(final int startPos, final AbstractNetworkHelper helper) {
        // The helper passed in goes to PackageProxyImpl, so first loads report through the empty
        // view and paging through the more footer.
        TradeManager manager = TradeManager.getInstance(getContext());

        // 查询协议列表
        manager.sendData((short) 4421, new PackageProxyImpl(helper) {
            @Override
            public void onSend(TradeDataHelper helper) {
                // The dates are read at send time, so the latest picker choice is used, then
                // passed through formatDateNoDash.
                String startDate = mTvStartDate.getText().toString();
                String endDate = mTvEndDate.getText().toString();

                helper.setStartPosition(startPos);
                helper.set("start_date", formatDateNoDash(startDate));
                helper.set("end_date", formatDateNoDash(endDate));
                helper.set("agr_status", "");
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                super.onReceive(helper);

                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();

                // Checked in two steps: a nonzero response code, then a nonzero result code, each
                // shows its message and leaves the current rows unchanged.
                if (responseCode != 0) {
                    showTip(responseMsg);
                } else {
                    int resultCode = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();

                    if (resultCode != 0) {
                        showTip(resultMsg);
                    } else {
                        if (mLstPairs.size() == 0)
                            mLstPairs.addAll(helper.getKVPairs());

                        // The start position echoed back decides the action: 0 replaces the rows,
                        // any other value appends a page; then the list refreshes and the footer
                        // follows hasMoreData.
                        if(helper.getStartPosition() == 0) {
                            mAgreementsWrapper.updateData(helper.getData());
                        } else {
                            mAgreementsWrapper.appendData(helper.getData());
                        }
                        mAgreementsWrapper.notifyDataSetChanged();
                        mMoreHelper.showMore(helper.hasMoreData());
                    }
                }
            }
        });
    }
}
