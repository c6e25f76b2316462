/*
 * Lists trade records for either today or a chosen date range, depending on a boolean from
 * receiveData, and initData hides the date bar in today mode. Every request goes through
 * requestBargainRecords with a start position and the helper that sent it. requestData, the retry
 * and query buttons and each page resume start at 0 through the empty helper. The more button
 * continues from the number of rows already loaded through the more helper. A reply starting at
 * position 0 replaces the list, any other reply appends to it, and the more helper is then shown
 * or hidden.
 */
package cn.ixrira.page.trade.common;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.FixedListView;

import java.util.Calendar;

/**
 * 成交记录
 */
public class BargainRecordsPage extends TradeImpl {
    /**
     * Bundle key; true, the default, means today's records, and false means history within the
     * date bar's range.
     */
    public static final String          EXTRA_KEY_IS_TODAY     = "key_is_today";            // 是当日还是历史

    private                             boolean             mIsToday = true;             // 是当日还是历史

    // UI
    private                             FixedListView       mLvBargainRecords = null;
    /**
     * Wraps the list's adapter and holds the loaded rows; its row count is the next start position
     * for paging.
     */
    private                             Wrapper             mBargainRecordsWrapper = null;
    private                             LinearLayout        mDateBar = null;                 // 日期区
    private                             Calendar            mStartCalendar = null;           // 开始日期
    private                             Calendar            mEndCalendar = null;             // 结束日期
    private                             TextView            mTvStartDate = null;             // 开始日期View
    private                             TextView            mTvEndDate = null;               // 结束日期View
    private                             TextView            mTvQuery = null;                 // 查询按钮View
    /**
     * Used only to set the initial text of the date views; requests read the dates back from the
     * views, not from these fields.
     */
    private                             String              mStartDate = "";                 // 开始日期
    private                             String              mEndDate = "";                   // 结束日期

    // Helper
    private             InfoEmptyHelper mEmptyHelper           = null;
    private             InfoMoreHelper  mMoreHelper            = null;

    @Override
    protected void initPage() {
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
                // With 20 rows loaded, for example, the next request starts at 20, so its reply is
                // appended rather than replacing the list.
                requestBargainRecords(mBargainRecordsWrapper.getDataCount(), mMoreHelper);
            }
        });

        // 界面加载
        mDateBar = (LinearLayout) findViewById(R.id.bargainrecords_datebar);
        mLvBargainRecords = (FixedListView) findViewById(R.id.bargainrecords_listview);
        mBargainRecordsWrapper = new Wrapper(mLvBargainRecords.getAdapter());

        mStartCalendar = Calendar.getInstance();
        mEndCalendar = Calendar.getInstance();

        mTvStartDate = (TextView) findViewById(R.id.datebar_tv_startdate);
        int date = mStartCalendar.get(Calendar.DATE);
        // The default range starts seven days before today. The lenient Calendar rolls a date
        // below 1 into the previous month: on the 3rd, DATE becomes -4, which lands exactly seven
        // days earlier.
        mStartCalendar.set(Calendar.DATE, date - 7);    // 默认为一周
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
                requestData();
            }
        });
    }

    @Override
    protected void initData() {
        // The date bar is used only for history, so it is hidden in today mode.
        mDateBar.setVisibility(mIsToday ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void receiveData(Bundle data) {
        if (data != null) {
            if (data.containsKey(EXTRA_KEY_IS_TODAY)) {
                mIsToday = data.getBoolean(EXTRA_KEY_IS_TODAY);
            }
        }
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();

        // Reloads from position 0 every time the page resumes, so the reply replaces any rows
        // loaded by paging.
        requestData();
    }

    @Override
    public void requestData() {
        requestBargainRecords(0, mEmptyHelper);
    }

    /**
     * 请求成交记录
     */
    private void requestBargainRecords(final int startPos, AbstractNetworkHelper requester) {
        TradeManager manager = TradeManager.getInstance(getContext());
        manager.sendData((short) 3205, new PackageProxyImpl(requester) {

            @Override
            public void onSend(TradeDataHelper packet) {
                // Today mode sends empty start and end dates; history mode sends the current text
                // of the two date views after formatDateNoDash.
                packet.setStartPosition(startPos);
                if (mIsToday) {
                    packet.set("start_date", "");
                    packet.set("end_date", "");
                } else {
                    String startDate = mTvStartDate.getText().toString();
                    String endDate = mTvEndDate.getText().toString();
                    packet.set("start_date", formatDateNoDash(startDate));
                    packet.set("end_date", formatDateNoDash(endDate));
                }
            }

            @Override
            public void onReceive(TradeDataHelper data) {
                // The base proxy, built with the given requester, receives the reply before the
                // page handles it.
                super.onReceive(data);
                int ret = data.getResponseCode();
                String msg = data.getResponseMsg();
                // Same two-level check: a non-zero response code is reported first, then a
                // non-zero result code; the list changes only when both are 0.
                if (ret != 0) {
                    showTip(msg);
                } else {
                    int error = data.getResultCode();
                    msg = data.getResultMsg();
                    if (error != 0) {
                        showTip(msg);
                    } else {
                        // Branches on the start position the reply reports, so a reply for
                        // position 0 replaces the data and any later page is appended.
                        if (data.getStartPosition() == 0) {
                            mBargainRecordsWrapper.updateData(data.getData());
                        } else {
                            mBargainRecordsWrapper.appendData(data.getData());
                        }
                        // The more helper is updated after every successful reply, whichever
                        // helper sent the request.
                        mBargainRecordsWrapper.notifyDataSetChanged();

                        // 是否显示更多
                        mMoreHelper.showMore(data.hasMoreData());
                    }
                }
            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        // Item 0 closes the page; every other item is ignored.
        int itemId = menuitem.getItemId();
        switch (itemId) {
        case 0:
            finish();
            break;
        }
    }

    @Override
    protected void onPageBarMenuCreated(int barId, BarMenu barMenu) {
        // Item 1 is cast to a text item and labelled by mode: "当日成交" for today and "历史成交" for
        // history.
        BarMenuTextItem item = (BarMenuTextItem) barMenu.getItemById(1);
        if (mIsToday) {
            item.getItemView().setText("当日成交");
        } else {
            item.getItemView().setText("历史成交");
        }
    }
}
