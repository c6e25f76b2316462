/*
 * Shows a pageable list of fund order records, either for today only or for a start-to-end date
 * range chosen in a date bar. receiveData sets the today flag from the page arguments. That flag
 * then decides whether the date bar is shown, which bar title is used and whether the request
 * carries dates. Every load goes through requestOrderRecords, which sends request 3405 with a
 * start position: a response at position 0 replaces the list and any other position appends to it.
 * Resume, retry, the query button and the refresh button reload from position 0, while the more
 * button continues from the current row count.
 */
package cn.ixrira.page.trade.openfund;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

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
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class OFOrderRecordsPage extends TradeImpl {
	
	/**
	 * Boolean argument key read by receiveData; true selects today's orders and hides the date
	 * range.
	 */
	public static final String EXTRA_KEY_IS_TODAY			= "key_is_today";
	
	private ListView		mLvOrderRecords					= null;
	private Wrapper			mOrderRecordsWrapper			= null;
	
	private LinearLayout	mDateBar						= null;
	
	/** 是否当日委托查询标志 */
	private boolean			mIsToday						= false;
	
	private Calendar		mStartCalendar						= null;
	private Calendar		mEndCalendar						= null;
	private TextView		mTvStartDate						= null;
	private TextView		mTvEndDate							= null;
	private TextView		mTvQuery							= null;
	
	private String			mStartDate						= "";
	private String			mEndDate						= "";
	
	private InfoEmptyHelper	mEmptyHelper					= null;
	private InfoMoreHelper	mMoreHelper						= null;
	
	/**
	 * Key/label pairs handed to gotoRecordDetail for the detail page; filled from the first
	 * successful response only and never cleared.
	 */
	private List<BasicNameValuePair>		mLstPairs				= new ArrayList<BasicNameValuePair>();
	
	@Override
	protected void initPage() {
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestData();
			}
		});
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the number of rows already loaded as the start position, e.g. 20 rows shown
				// gives startPos 20, and the response is then appended after them.
				requestOrderRecords(mOrderRecordsWrapper.getDataCount(), mMoreHelper);
			}
		});

		mDateBar = (LinearLayout) findViewById(R.id.oforderrecords_datebar);
		mLvOrderRecords = (ListView) findViewById(R.id.oforderrecords_listview);
		mLvOrderRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is passed to getItem as it is, without subtracting any list header
				// views.
				gotoRecordDetail("基金委托详情", mLstPairs, mOrderRecordsWrapper.getItem(position));
			}
		});
		
		// Wraps the list view's existing adapter; the override only recolours the entrust_name
		// cell according to its text via getColorByKeywords.
		mOrderRecordsWrapper = new Wrapper(mLvOrderRecords.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> data, int dataLayout, View inflaterView) {
				TextView tvEntrustName = (TextView) inflaterView.findViewWithTag("entrust_name");
				tvEntrustName.setTextColor(getColorByKeywords((String) data.get("entrust_name")));
				return inflaterView;
			}
		};
		
		mStartCalendar = Calendar.getInstance();
		mEndCalendar = Calendar.getInstance();
		mTvStartDate = (TextView) findViewById(R.id.datebar_tv_startdate);

		//初始化时间，起始日期为7天前
		int startDay = mStartCalendar.get(Calendar.DAY_OF_MONTH);
		// Lenient Calendar moves a day below 1 into the previous month, e.g. on the 3rd the day
		// becomes -4, which after a 30-day month lands on the 26th, seven days earlier.
		mStartCalendar.set(Calendar.DAY_OF_MONTH, startDay-7);
		mStartDate = FORMAT_DASH.format(mStartCalendar.getTime());
		mTvStartDate.setText(mStartDate);
		
		mTvStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateChooseDlg("yyyy-MM-dd", mStartCalendar, mTvStartDate);
			}
		});
		mTvEndDate = (TextView) findViewById(R.id.datebar_tv_enddate);

		// The end date defaults to today, so the default range covers the last seven days.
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
				// Reloads from position 0 with the full-screen empty/retry helper driving the
				// loading state.
				requestOrderRecords(0, mEmptyHelper);
			}
		});
	}

	/**
	 * Reads mIsToday, so the bar visibility reflects the arguments only if receiveData ran first.
	 */
	@Override
	protected void initData() {
		//当日委托查询时隐藏日期栏
		mDateBar.setVisibility(mIsToday ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void receiveData(Bundle arguments) {
		// mIsToday stays false when the arguments are null or lack the key, which selects the
		// date-range query.
		if (arguments != null && arguments.containsKey(EXTRA_KEY_IS_TODAY)) {
			mIsToday = arguments.getBoolean(EXTRA_KEY_IS_TODAY);
		}
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Each resume reloads from position 0, replacing every row loaded so far, including pages
		// fetched with the more button.
		requestData();
	}
	
	@Override
	public void requestData() {
		requestOrderRecords(0, mEmptyHelper);
	}
	
	private void requestOrderRecords(final int startPos, AbstractNetworkHelper networkHelper) {
		TradeManager tm = TradeManager.getInstance(getContext());
		// startPos is captured by the anonymous proxy so that onSend can write it into the
		// request.
		tm.sendData((short) 3405, new PackageProxyImpl(networkHelper) {
			
			@Override
			public void onSend(TradeDataHelper requestHelper) {
				requestHelper.setStartPosition(startPos);
				//请求当日委托时，起始日期和结束日期为空
				//请求历史委托信息时，填起始日期和结束日期
				if (mIsToday) {
					requestHelper.set("start_date", "");
					requestHelper.set("end_date", "");
				} else {
					// Reads the dates from the text views, not from mStartDate/mEndDate, so the
					// request uses whatever the date bar shows at send time.
					String sd = mTvStartDate.getText().toString();
					String ed = mTvEndDate.getText().toString();
					
					requestHelper.set("start_date", formatDateNoDash(sd));
					requestHelper.set("end_date", formatDateNoDash(ed));
				}
			}
			
			@Override
			public void onReceive(TradeDataHelper responseHelper) {
				super.onReceive(responseHelper);
				
				// Two checks run in order: a non-zero response code and then a non-zero result
				// code each show their message and return, leaving the list, the more button and
				// mLstPairs unchanged.
				int responseCode = responseHelper.getResponseCode();
				String responseMsg = responseHelper.getResponseMsg();
				
				//响应码非0时，弹框提示
				if(responseCode != 0){
					showTip(responseMsg);
					return;
				}
				int resultCode = responseHelper.getResultCode();
				String resultMsg = responseHelper.getResultMsg();
				
				//返回码非0时，弹框提示
				if(resultCode != 0){
					showTip(resultMsg);
					return;
				}
									
				//KV对只保存一次
				if (mLstPairs.size() == 0) {
					mLstPairs.addAll(responseHelper.getKVPairs());
				}
				
				// The position echoed by the response decides the mode: 0 replaces all rows, as on
				// refresh or query, and anything else appends a further page.
				if (responseHelper.getStartPosition() == 0) {
					mOrderRecordsWrapper.updateData(responseHelper.getData());
				} else {
					mOrderRecordsWrapper.appendData(responseHelper.getData());
				}
				mOrderRecordsWrapper.notifyDataSetChanged();
				// The more button is shown only while the response reports further data.
				mMoreHelper.showMore(responseHelper.hasMoreData());
			}
			
			@Override
			public void onRequestStart() {
				super.onRequestStart();
				// mRefreshView is assigned in onPageBarMenuCreated, so a request sent before the
				// bar menu exists skips the indicator. Child 1 is shown while loading and child 0,
				// the refresh button, once the request ends.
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
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		// Item id 0 closes the page; other ids are ignored.
		int itemId = menuitem.getItemId();
		switch (itemId) {
		
		case 0:
			finish();
			break;
		}
	}
	
	@Override
	protected void onPageBarMenuCreated(int barId, final BarMenu menu) {
		BarMenuTextItem barTitle = (BarMenuTextItem) menu.getItemById(1);
		// The title depends on mIsToday, so receiveData must have run before the bar menu is
		// built.
		if (mIsToday) {
			barTitle.getItemView().setText("当日委托");
		} else {
			barTitle.getItemView().setText("委托查询");
		}
		
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
		// Keeps the switcher so the request callbacks can toggle it; its first child is the
		// refresh trigger.
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestData();
			}
		});
	}
}
