/*
 * Shows a paged list of inner-transfer flow records, either for the current day or for a chosen
 * date range, depending on a boolean passed in the page bundle. initPage wires the views and
 * helpers, receiveData reads that flag and initData hides the date bar in today mode. Each resume,
 * retry or query tap reloads from position 0 through requestInnerTransferFlow. That method sends
 * trade function 3227 and, on a successful reply, replaces the list when the request started at 0
 * or appends to it otherwise. It then lets the more bar decide whether another page can be
 * fetched.
 */
package cn.ixrira.page.trade.transfer;

import android.os.Bundle;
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
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.FixedListView;

import java.util.Calendar;

/**
 * @Description: 显示内转流水列表
 */
public class InnerTransferFlowPage extends TradeMultiImpl
{
    /**
     * Bundle key for a boolean that selects today's records (true) or a date-range history
     * (false); when the key is absent, mIsToday keeps its default of true.
     */
    public static final String EXTRA_KEY_IS_TODAY = "key_is_today";

    // 流水列表
    private FixedListView mLvInnerTransferFlow = null;
    /**
     * Wraps the list view's adapter; its data count doubles as the start position for the next
     * page request.
     */
    private Wrapper mInnerTransferFlowWrapper = null;

    // 日期栏
    private LinearLayout mDateBar = null;

    /**
     * Controls the date bar's visibility, the dates sent with each request and the bar title; only
     * receiveData changes it.
     */
    private boolean mIsToday = true;
    /**
     * The start and end calendars are handed to the date dialogs; initPage moves the start one
     * back seven days from today.
     */
    private Calendar mStartCalendar = null;
    private Calendar mEndCalendar = null;
    private TextView mTvStartDate = null;
    private TextView mTvEndDate = null;
    private TextView mTvQuery = null;

    // 用于存储日期
    private String mStartDate = "";
    private String mEndDate = "";

    /**
     * The empty helper reports first-page loads and offers retry, while the more helper reports
     * later pages, so each request is tied to whichever helper started it.
     */
    private InfoEmptyHelper mEmptyHelper = null;
    private InfoMoreHelper mMoreHelper = null;

    @Override
    protected void initPage()
    {
        // 信息提示条
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                requestData();
            }
        });
        mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Fetching from the current row count asks for the rows after those already shown;
                // for example, with 20 rows loaded the request starts at 20 and its reply is
                // appended.
                requestInnerTransferFlow(mInnerTransferFlowWrapper.getDataCount(), mMoreHelper);
            }
        });

        // 日期栏
        mDateBar = (LinearLayout) findViewById(R.id.innertransferflow_datebar);

        // 流水列表
        mLvInnerTransferFlow = (FixedListView) findViewById(R.id.innertransferflow_listview);
        mInnerTransferFlowWrapper = new Wrapper(mLvInnerTransferFlow.getAdapter());

        mStartCalendar = Calendar.getInstance();
        mEndCalendar = Calendar.getInstance();

        mTvStartDate = (TextView) findViewById(R.id.datebar_tv_startdate);
        int date = mStartCalendar.get(Calendar.DATE);
        // Calendar is lenient here, so a negative day rolls back into the previous month: on day 3
        // the field becomes -4, which normalizes to the date seven days earlier.
        mStartCalendar.set(Calendar.DATE, date - 7);
        mStartDate = FORMAT_DASH.format(mStartCalendar.getTime());
        mTvStartDate.setText(mStartDate);
        mTvStartDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDateChooseDlg("yyyy-MM-dd", mStartCalendar, mTvStartDate);
            }
        });
        mTvEndDate = (TextView) findViewById(R.id.datebar_tv_enddate);
        mEndDate = FORMAT_DASH.format(mEndCalendar.getTime());
        mTvEndDate.setText(mEndDate);
        mTvEndDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDateChooseDlg("yyyy-MM-dd", mEndCalendar, mTvEndDate);
            }
        });
        mTvQuery = (TextView) findViewById(R.id.datebar_tv_query);
        mTvQuery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                requestData();
            }
        });
    }

    /**
     * In today mode the date bar is hidden because the request sends no dates at all.
     */
    @Override
    protected void initData()
    {
        // 显示隐藏布局
        mDateBar.setVisibility(mIsToday ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void receiveData(Bundle bundle)
    {
        super.receiveData(bundle);

        // 装载数据
        if (bundle != null)
        {
            // Only an explicit key overrides the default, so a bundle without it still gives the
            // today view.
            if (bundle.containsKey(EXTRA_KEY_IS_TODAY))
                mIsToday = bundle.getBoolean(EXTRA_KEY_IS_TODAY);
        }
    }

    @Override
    protected void onPageResume()
    {
        super.onPageResume();

        // 发起数据请求
        requestData();
    }

    @Override
    public void requestData()
    {
        // Position 0 together with the empty helper marks a fresh load that replaces the whole
        // list.
        requestInnerTransferFlow(0, mEmptyHelper);
    }

    /**
     * 查询内转流水
     */
    private void requestInnerTransferFlow(final int startPos, final AbstractNetworkHelper helper)
    {
        TradeManager mange = TradeManager.getInstance(getContext());
        mange.sendData(getBizType(), (short) 3227, new PackageProxyImpl(helper)
        {
            @Override
            public void onSend(TradeDataHelper helper)
            {
                // 起始位置
                helper.setStartPosition(startPos);

                // 发送数据
                helper.set("fund_account", "");
                // Today mode sends empty start and end dates, while history mode sends the range
                // shown in the date bar.
                if (mIsToday)
                {
                    helper.set("start_date", "");
                    helper.set("end_date", "");
                }
                else
                {
                    // The dates are read from the text views at send time rather than from
                    // mStartDate or mEndDate, which are set only once in initPage; each is passed
                    // through formatDateNoDash before sending.
                    String start_date = mTvStartDate.getText().toString();
                    String end_date = mTvEndDate.getText().toString();

                    helper.set("start_date", formatDateNoDash(start_date));
                    helper.set("end_date", formatDateNoDash(end_date));
                }
            }

            @Override
            public void onReceive(TradeDataHelper helper)
            {
                super.onReceive(helper);

                int code = helper.getResponseCode();
                String msg = helper.getResponseMsg();

                // A non-zero response code is a transport-level failure and a non-zero result code
                // is a business failure; either one only shows its message and leaves the list
                // untouched.
                if (0 != code)
                {
                    showTip(msg);
                }
                else
                {
                    int resultCode = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();

                    if (0 != resultCode)
                    {
                        showTip(resultMsg);
                    }
                    else
                    {
                        // The start position set in onSend comes back on the helper, so 0 means a
                        // fresh load that replaces the rows, and any other value means a further
                        // page that is appended.
                        if (helper.getStartPosition() == 0)
                        {
                            mInnerTransferFlowWrapper.updateData(helper.getData());
                        }
                        else
                        {
                            mInnerTransferFlowWrapper.appendData(helper.getData());
                        }
                        mInnerTransferFlowWrapper.notifyDataSetChanged();

                        // The more bar is shown or hidden from hasMoreData after every successful
                        // page, including the first.
                        mMoreHelper.showMore(helper.hasMoreData());
                    }
                }
            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int menuId, BarMenuItem menuitem)
    {
        int itemId = menuitem.getItemId();

        switch (itemId)
        {
        // Item 0 closes the page.
        case 0:
        {
            finish();
            break;
        }
        }
    }

    @Override
    protected void onPageBarMenuCreated(int menuId, BarMenu menu)
    {
        // Item 1 is the title text, which reflects the today flag.
        BarMenuTextItem menuTitle = (BarMenuTextItem) menu.getItemById(1);
        if (mIsToday)
            menuTitle.getItemView().setText("当日内转流水");
        else
            menuTitle.getItemView().setText("历史内转流水");
    }
}
