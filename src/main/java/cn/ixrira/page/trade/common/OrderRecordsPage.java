/*
 * Shows a trade page that lists order records, either for today or for a date range, chosen by a
 * boolean in the incoming bundle. receiveData sets the mode, initPage wires the views and sets the
 * default range to the last seven days, and initData hides the date bar in today mode. Each
 * resume, retry and query click loads from row 0 through the empty helper. The more button loads
 * from the current row count through the more helper. Replies to function 3207 either replace or
 * extend the list, depending on the start position the reply echoes back.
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
 * 当日委托及历史委托
 */
public class OrderRecordsPage extends TradeImpl
{
	/** 当日委托还是历史委托, Boolean */
	public static final String EXTRA_KEY_IS_TODAY = "key_is_today";
	
	private FixedListView mLvOrderRecords = null;
	private Wrapper mOrderRecordsWrapper = null;
	
	private LinearLayout mDateBar = null;
	
	/**
	 * Defaults to true, so a null bundle or a bundle without the key gives the today list.
	 */
	private boolean mIsToday = true;
	
	private Calendar mStartCalendar = null;
	private Calendar mEndCalendar = null;
	private TextView mTvStartDate = null;
	private TextView mTvEndDate = null;
	private TextView mTvQuery = null;
	
	private String mStartDate = "";
	private String mEndDate = "";
	
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	
	@Override
	protected void initPage()
	{
		mEmptyHelper = new InfoEmptyHelper( findViewById(R.id.load_flipper) );
		// A retry always reloads the first page, through the same path as requestData.
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
		
		mMoreHelper = new InfoMoreHelper( findViewById(R.id.more_flipper) );
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Using the number of rows already held as the start position makes onReceive
				// append; with 20 rows loaded, the next request starts at 20.
				requestOrderRecords(mOrderRecordsWrapper.getDataCount(), mMoreHelper);
			}
		});
		
		mDateBar = (LinearLayout) findViewById(R.id.orderrecords_datebar);
		
		mLvOrderRecords = (FixedListView) findViewById(R.id.orderrecords_listview);
		mOrderRecordsWrapper = new Wrapper( mLvOrderRecords.getAdapter() );
		
		mStartCalendar = Calendar.getInstance();
		mEndCalendar = Calendar.getInstance(); 
		
		mTvStartDate = (TextView) findViewById(R.id.datebar_tv_startdate);
		int day = mStartCalendar.get(Calendar.DAY_OF_MONTH);
		// Calendar from getInstance is lenient, so a day below 1 rolls back into the previous
		// month; on 3 March of a non-leap year, day -4 becomes 24 February.
		mStartCalendar.set(Calendar.DAY_OF_MONTH, day - 7);
		mStartDate = FORMAT_DASH.format( mStartCalendar.getTime() );
		mTvStartDate.setText(mStartDate);
		mTvStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request reads the date text views at send time, not mStartDate or mEndDate,
				// so the text shown here is what gets sent.
				showDateChooseDlg("yyyy-MM-dd", mStartCalendar, mTvStartDate);
			}
		});
		
		mTvEndDate = (TextView) findViewById(R.id.datebar_tv_enddate);
		mEndDate = FORMAT_DASH.format( mEndCalendar.getTime() );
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
				requestOrderRecords(0, mEmptyHelper);
			}
		});
	}

	@Override
	protected void initData()
	{
		// The date bar is shown only in history mode, where its dates are sent with the request.
		mDateBar.setVisibility(mIsToday ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected void receiveData(Bundle bundle)
	{
		if (bundle != null)
		{
			if ( bundle.containsKey(EXTRA_KEY_IS_TODAY) )
			{
				mIsToday = bundle.getBoolean(EXTRA_KEY_IS_TODAY);
			}
		}
		
	}
	
	@Override
	protected void onPageResume()
	{
		super.onPageResume();
		
		requestData();
	}

	@Override
	public void requestData()
	{
		// Always starts from row 0, so the reply replaces the list instead of appending to it.
		requestOrderRecords(0, mEmptyHelper);
	}
	
	private void requestOrderRecords(final int startPos, final AbstractNetworkHelper theAlertor)
	{
		TradeManager tm = TradeManager.getInstance(getContext());
		// The proxy receives the helper passed in, so first-page loads and paging requests report
		// through different helpers.
		tm.sendData((short) 3207, new PackageProxyImpl(theAlertor) {
			
			@Override
			public void onSend(TradeDataHelper helper)
			{
				helper.setStartPosition(startPos);
				
				if (mIsToday)
				{
					// In today mode, both dates are sent as empty strings and the date text views
					// are ignored.
					helper.set("start_date", "");
					helper.set("end_date", "");
				}
				else
				{
					String startDate = mTvStartDate.getText().toString();
					String endDate = mTvEndDate.getText().toString();
					// The dashed dates shown on screen are passed through formatDateNoDash before
					// they are sent.
					helper.set("start_date", formatDateNoDash(startDate));
					helper.set("end_date", formatDateNoDash(endDate));
				}
			}
			
			@Override
			public void onReceive(TradeDataHelper helper)
			{
				super.onReceive(helper);
				
				int requestRet = helper.getResponseCode();
				String requestMsg = helper.getResponseMsg();
				// A nonzero response code or a nonzero result code shows its message as a tip and
				// leaves the list as it was.
				if (requestRet != 0)
				{
					showTip(requestMsg);
				}
				else
				{
					int ret = helper.getResultCode();
					String msg = helper.getResultMsg();
					
					if (ret != 0)
					{
						showTip(msg);
					}
					else
					{
						// The start position echoed by the helper decides the update: 0 replaces
						// the data, anything else appends to it.
						if (helper.getStartPosition() == 0)
						{
							mOrderRecordsWrapper.updateData( helper.getData() );
						}
						else
						{
							mOrderRecordsWrapper.appendData( helper.getData() );
						}
						mOrderRecordsWrapper.notifyDataSetChanged();
						
						// The more button appears only while the reply reports more data.
						mMoreHelper.showMore(helper.hasMoreData());
					}
				}
			}
		});
	}
	
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		int itemId = menuitem.getItemId();
		if (itemId == 0)
		{
			finish();
		}
	}
	
	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu)
	{
		BarMenuTextItem itemTitle = (BarMenuTextItem) menu.getItemById(1);
		// Menu item 1 is the title text item, and its label follows the mode.
		if (mIsToday)
		{
			itemTitle.getItemView().setText("当日委托");
		}
		else
		{
			itemTitle.getItemView().setText("历史委托");
		}
	}

}
