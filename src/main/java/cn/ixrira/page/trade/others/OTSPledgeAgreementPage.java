/*
 * Shows a paged list of agreement records within a date range, fetched with trade function 4417,
 * and lets the user open a record's details or go to the signing page for signable rows. initPage
 * sets up the list, the load and "more" indicators, and a date bar that starts at seven days ago
 * and ends today. Every resume, retry or query calls requestData, which loads from position 0. The
 * more footer continues from the current row count. The response handler replaces or appends rows
 * and captures the detail labels once. initPage has to run first, since the request reads its date
 * text views and the response writes into its wrapper.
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

public class OTSPledgeAgreementPage extends TradeImpl {
    /**
     * Calendars the date pickers start from; each is passed to showDateChooseDlg with its matching
     * text view.
     */
    private Calendar mStartCalendar = null;
    private Calendar mEndCalendar = null;
    private TextView mTvStartDate = null, mTvEndDate = null, mTvQuery = null;

    /**
     * Assigned only in initPage; requests read the text views, so a later pick does not update
     * these strings.
     */
    private String mStartDate = "";
    private String mEndDate = "";

    private InfoEmptyHelper mEmptyHelper = null;
    private InfoMoreHelper mMoreHelper = null;

    private ListView mLvAgreements = null;
    private Wrapper mAgreementsWrapper = null;
    /**
     * Labels for the detail page, taken from the first successful response only (while empty) and
     * reused for every record after.
     */
    private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

    @Override
    protected void initPage() {
        mLvAgreements = (ListView) findViewById(R.id.agreementlist_listview);
        mLvAgreements.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the wrapper's rows directly; that row's map and the shared
                // labels go to the detail page.
                gotoRecordDetail("协议详情", mLstPairs, mAgreementsWrapper.getData().get(position));
            }
        });

        mAgreementsWrapper = new Wrapper(mLvAgreements.getAdapter()) {
            @Override
            public View getView(int i, Map<String, Object> data, int colorPos, View convert) {
                // convert is a recycled row view, so both branches reset the enabled flag and the
                // listener; skipping either would leave an old row's sign action on a new row.
                final TextView tvSign = (TextView) convert.findViewById(R.id.item_tv_sign);

                // 状态为1的协议可签署
                String agrStatus = (String) data.get("agr_status");
                // With the literal first, a null agr_status just disables the button.
                if("1".equals(agrStatus)) {
                    tvSign.setEnabled(true);
                    tvSign.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PageIntent intent = new PageIntent(OTSPledgeAgreementPage.this,
                                    PageUri.parseFromXml(getContext(), R.xml.trade_otssignpledgeagreement));

                            // Taken from this row's map when clicked and passed to the signing
                            // page under the key_ names.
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

        // Reports the first load; retry reloads from position 0.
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
                // Continues after the loaded rows: with 15 rows shown the request starts at 15 and
                // the page is appended.
                requestAgreementList(mAgreementsWrapper.getDataCount(), mMoreHelper);
            }
        });

        // 日期选择
        mStartCalendar = Calendar.getInstance();
        mEndCalendar = Calendar.getInstance();

        mTvStartDate = (TextView) findViewById(R.id.datebar_tv_startdate);
        int startDay = mStartCalendar.get(Calendar.DAY_OF_MONTH);
        // Calendar is lenient by default, so a day below 1 rolls into the previous month: day 5
        // becomes day -2, seven days back.
        mStartCalendar.set(Calendar.DAY_OF_MONTH, startDay - 7);
        // Stored in the text view, which requests read at send time.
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
                // Reloads from position 0 using the current text of both date views.
                requestData();
            }
        });
    }

    /**
     * Left empty; data is fetched in onPageResume.
     */
    @Override
    protected void initData() {
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        // Runs on every resume, so coming back from the signing page refetches the list from the
        // start.
        requestData();
    }

    @Override
    protected void requestData() {
        // Position 0 makes the response replace the list; the empty helper reports the load.
        requestAgreementList(0, mEmptyHelper);
    }

    private void requestAgreementList(final int startPos, final AbstractNetworkHelper helper) {
        // PackageProxyImpl receives the given helper, so first loads report through the empty view
        // and paging through the more footer.
        TradeManager manager = TradeManager.getInstance(getContext());

        // 查询协议列表
        manager.sendData((short) 4417, new PackageProxyImpl(helper) {
            @Override
            public void onSend(TradeDataHelper helper) {
                // Read when the request is built, so the latest picked dates are used after
                // passing through formatDateNoDash.
                String startDate = mTvStartDate.getText().toString();
                String endDate = mTvEndDate.getText().toString();

                helper.setStartPosition(startPos);
                helper.set("agree_no", "");
                helper.set("start_date", formatDateNoDash(startDate));
                helper.set("end_date", formatDateNoDash(endDate));
                helper.set("agr_status", "");
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                super.onReceive(helper);

                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();

                // A nonzero response code, or else a nonzero result code, shows that message and
                // leaves the list as it is.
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

                        // The echoed start position picks the action: 0 replaces the rows,
                        // otherwise the page is appended; the list is refreshed and the footer
                        // shown only if hasMoreData.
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
