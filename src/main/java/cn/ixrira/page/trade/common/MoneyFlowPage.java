/*
 * Queries fund movements for a date range, one page at a time. The date bar starts at seven days
 * before today through today, and the dates are read from its text views at send time. Each
 * resume, query tap or retry loads from position 0 through the empty helper; the more footer loads
 * from the current row count and appends. The response goes through the transport and business
 * result checks before the rows replace or extend the list.
 */
package cn.ixrira.page.trade.common;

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
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.FixedListView;

import java.util.Calendar;

/**
 * 资金流水
 */
public class MoneyFlowPage  extends TradeImpl {
	private FixedListView mLvMoneyFlow = null;
	/**
	 * Holds the rows; its row count is the start position for the next page.
	 */
	private Wrapper mMoneyFlowWrapper = null;
	
	private LinearLayout mDateBar = null;
	private Calendar mStartCalendar = null;
	private Calendar mEndCalendar = null;
	private TextView mTvStartDate = null;
	private TextView mTvEndDate = null;
	private TextView mTvQuery = null;

	/**
	 * Used only for the first texts of the date views; queries read the text views, so dates
	 * picked later are the ones sent.
	 */
	private String mStartDate = "";
	private String mEndDate = "";
	
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;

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
				// Continues from the rows already shown; for example, 20 loaded rows give a start
				// of 20, and the results are appended.
				requestMoneyFlow(
						mMoneyFlowWrapper.getDataCount(), 
						mMoreHelper);
			}
		});

		mDateBar = (LinearLayout) findViewById(R.id.moneyflow_datebar);
		mLvMoneyFlow = (FixedListView)findViewById(R.id.moneyflow_listview);
		mMoneyFlowWrapper = new Wrapper(mLvMoneyFlow.getAdapter());
		mStartCalendar = Calendar.getInstance();
		mEndCalendar = Calendar.getInstance();

		mTvStartDate = (TextView)findViewById(R.id.datebar_tv_startdate);
		int day = mStartCalendar.get(Calendar.DAY_OF_MONTH);
		// Calendar is lenient by default, so a day below 1 rolls back into the previous month; for
		// example, the 5th minus 7 is -2, which is the 26th of a 28-day month.
		mStartCalendar.set(Calendar.DAY_OF_MONTH, day - 7);
		mStartDate = FORMAT_DASH.format(mStartCalendar.getTime());
		mTvStartDate.setText(mStartDate);
		mTvStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateChooseDlg("yyyy-MM-dd", mStartCalendar, mTvStartDate);
			}
		});

		mTvEndDate = (TextView)findViewById(R.id.datebar_tv_enddate);
		mEndDate = FORMAT_DASH.format(mEndCalendar.getTime());
		mTvEndDate.setText(mEndDate);
		mTvEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateChooseDlg("yyyy-MM-dd", mEndCalendar, mTvEndDate);
			}
		});
		
		mTvQuery = (TextView)findViewById(R.id.datebar_tv_query);
		mTvQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		
		// Reloads every time the page returns, so the list starts from position 0 again and any
		// pages loaded earlier are dropped.
		requestData();
	}

	/**
	 * 请求数据
	 */
	@Override
	public void requestData() {
		requestMoneyFlow(0, mEmptyHelper);
	}

	/**
	 * 查询资金流水
	 */
	private void requestMoneyFlow(final int startPos, AbstractNetworkHelper helper) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3209, new PackageProxyImpl(helper) {
			@Override
			public void onSend(TradeDataHelper helper) {
				// Sends the start position and both dates with their dashes removed; there are no
				// other filters.
				helper.setStartPosition(startPos);
				String startDate = mTvStartDate.getText().toString();
				String endDate = mTvEndDate.getText().toString();
				helper.set("start_date", formatDateNoDash(startDate));
				helper.set("end_date", formatDateNoDash(endDate));
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int bizcode = helper.getResultCode();
					String bizmsg = helper.getResultMsg();
					if (bizcode != 0) {
						showTip(bizmsg);
					} else {
						// Position 0 replaces the list; any other position appends a page.
						if (helper.getStartPosition() == 0) {
							mMoneyFlowWrapper.updateData(helper.getData());
						} else {
							mMoneyFlowWrapper.appendData(helper.getData());
						}
						mMoneyFlowWrapper.notifyDataSetChanged();
						// The more footer stays visible only while the server reports further
						// rows.
						mMoreHelper.showMore(helper.hasMoreData());
					}
				}
			}
		});
	}
	
	@Override
	public void onPageBarMenuItemSelected(int menuId, BarMenuItem menuitem) {
		int id = menuitem.getItemId();
		// Bar item 0 closes the page.
		if (id == 0) {
			finish();
		}
	}
	
}
