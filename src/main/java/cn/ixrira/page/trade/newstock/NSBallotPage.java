/*
 * Lists new-stock ballot records for a date range inside a multi-tab trade page. initPage wires
 * the retry helper, the "more" helper, the list wrapper and the date bar, whose start date
 * defaults to seven days before today and whose end date defaults to today. Every fetch goes
 * through requestBallot, which sends trade request 3223 with the dates currently shown in the two
 * text views. A reply at start position 0 replaces the list and any later reply is appended.
 * Fetches start on resume, retry, query and "more".
 */
package cn.ixrira.page.trade.newstock;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeMultiImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.FixedListView;

import java.util.Calendar;

public class NSBallotPage extends TradeMultiImpl {

    // 列表控件及其数据包装对象
    private FixedListView mLvBallot = null;
    /**
     * Holds the rows shown in the list; its data count is the offset used when the next page is
     * asked for.
     */
    private Wrapper mBallotWrapper = null;

    /**
     * 时间栏定义
     */
    // 时间栏对象
    private LinearLayout mDateBar = null;
    // 开始日历对象 & 结束日历对象
    private Calendar mStartCalendar = null;
    /**
     * The two calendars are handed to the date dialog together with the text view each one feeds.
     */
    private Calendar mEndCalendar = null;
    // 日期设置对象
    private TextView mTvStartDate = null;
    private TextView mTvEndDate = null;
    private TextView mTvQuery = null;
    // 日期变量
    private String mStartDate = "";
    /**
     * Only used to fill the date text views at setup; requests read the text views, not these
     * fields.
     */
    private String mEndDate = "";

    /**
     * 空数据处理对象
     */
    private InfoEmptyHelper mEmptyHelper = null;

    /**
     * 更多加载对象
     */
    private InfoMoreHelper mMoreHelper = null;

    @Override
    protected void initPage() {

        // 初始化无数据处理对象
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
            public void onClick(View v) {
                // The next page starts after the rows already loaded, e.g. with 20 rows shown the
                // request asks from position 20, so the reply is appended.
                requestBallot(mBallotWrapper.getDataCount(), mMoreHelper);
            }
        });

        // 时间栏视图对象
        mDateBar = (LinearLayout) findViewById(R.id.nsballot_datebar);
        // 列表控件
        mLvBallot = (FixedListView) findViewById(R.id.nsballot_listview);
        mBallotWrapper = new Wrapper(mLvBallot.getAdapter());

        // 初始化时间列
        mStartCalendar = Calendar.getInstance();
        mEndCalendar = Calendar.getInstance();

        mTvStartDate = (TextView) findViewById(R.id.datebar_tv_startdate);
        int date = mStartCalendar.get(Calendar.DATE);
        // Calendar is lenient here, so a negative day rolls into the previous month, e.g. on March
        // 3 (non-leap year) day -4 becomes February 24.
        mStartCalendar.set(Calendar.DATE, date - 7);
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
            public void onClick(View view) {
                // Querying restarts at position 0 so results for the new range replace the old
                // list.
                requestBallot(0, mEmptyHelper);
            }
        });

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        // Reloads the first page every time the page comes back to the front.
        requestData();
    }

    @Override
    public void requestData() {
        requestBallot(0, mEmptyHelper);
    }

    /**
     * startPos 0 means a fresh load; helper is the view that shows loading or error state for this
     * request.
     */
    private void requestBallot(final int startPos, AbstractNetworkHelper helper) {

        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData(getBizType(), (short) 3223, new PackageProxyImpl(helper) {
            @Override
            public void onSend(TradeDataHelper helper) {
                helper.setStartPosition(startPos);

                // Dates are read at send time so a value picked in the dialog is used.
                String startDate = mTvStartDate.getText().toString();
                String endDate = mTvEndDate.getText().toString();
                // The dashed display form is converted before sending.
                helper.set("start_date", formatDateNoDash(startDate));
                helper.set("end_date", formatDateNoDash(endDate));

            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                super.onReceive(helper);
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                // A non-zero response code or a non-zero result code shows its message and leaves
                // the list and "more" button unchanged.
                if (0 != responseCode) {
                    showTip(responseMsg);
                } else {
                    int resultCode = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    if (0 != resultCode) {
                        showTip(resultMsg);
                    } else {

                        // 更新表单数据
                        if (helper.getStartPosition() == 0) {
                            mBallotWrapper.updateData(helper.getData());
                        } else {
                            mBallotWrapper.appendData(helper.getData());
                        }
                        mBallotWrapper.notifyDataSetChanged();
                        // 更新更多按钮
                        mMoreHelper.showMore(helper.hasMoreData());

                    }
                }
            }
        });

    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        int itemId = menuitem.getItemId();
        switch (itemId) {
        // Item 0 closes the page.
        case 0:
            finish();
            break;
        }
    }

}
