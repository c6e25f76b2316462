/*
 * Shows fund bargain records fetched with trade request 3403, either for the current day or for a
 * chosen date range, as chosen by a flag in the page's bundle. The flag hides or shows the date
 * bar, picks the title text, and decides whether the request carries empty dates or the dates
 * shown in the two date views. Paging works by start position: position 0 replaces the list, and
 * the more button appends after the rows already held. A refresh switcher in the bar menu reloads
 * the list and shows its other child while a request runs.
 */
package cn.ixrira.page.trade.openfund;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class OFBargainRecordsPage extends TradeImpl {
	/**
	 * Bundle key read by receiveData; a true value selects the current-day view.
	 */
	public static final String EXTRA_KEY_IS_TODAY = "key_is_today";
	private ListView mLvBargainRecords = null;
	private Wrapper mBargainRecordsWrapper = null;
	private LinearLayout mDateBar = null;
	/**
	 * It defaults to false, so a page opened without the key shows history together with the date
	 * bar.
	 */
	private boolean mIsToday = false;		// 是否是当日成交还是历史成交
	private Calendar mStartCalendar = null;
	private Calendar mEndCalendar = null;
	private TextView mTvStartDate = null;
	private TextView mTvEndDate = null;
	private TextView mTvQuery = null;	// 查询按钮
	private String mStartDate = "";		// yyyy-MM-dd
	private String mEndDate = "";		// yyyy-MM-dd
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();
	
	public OFBargainRecordsPage() {
		// NONE
	}
	
	@Override
	protected void initPage() {
		// 按钮
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start after the rows already loaded so the next page is appended; with 15 rows
				// held, the request starts at 15.
				requestBargainRecords(mBargainRecordsWrapper.getDataCount(), mMoreHelper);
			}
		});
		
		mDateBar = (LinearLayout) findViewById(R.id.ofbargainrecords_datebar);
		mLvBargainRecords = (ListView) findViewById(R.id.ofbargainrecords_listview);
		mLvBargainRecords.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gotoRecordDetail("基金成交详情", mLstPairs, 
						mBargainRecordsWrapper.getItem(position));
			}
		});
		// The row view override colours the entrust_name text by the keyword in that row's value.
		// It relies on convertView being non-null and holding a view tagged entrust_name.
		mBargainRecordsWrapper = new Wrapper(mLvBargainRecords.getAdapter()) {
			@Override
			public View getView(int position, Map<String,Object> map, int layout_rowitem, View convertView) {
				TextView tvEntrustName = (TextView) convertView.findViewWithTag("entrust_name");
				tvEntrustName.setTextColor(getColorByKeywords((String) map.get("entrust_name")));
				return convertView;
			}
		};
		
		// 日历栏
		mStartCalendar = Calendar.getInstance();
		mEndCalendar = Calendar.getInstance();
		mTvStartDate = (TextView) findViewById(R.id.datebar_tv_startdate);
		int date = mStartCalendar.get(Calendar.DAY_OF_MONTH);
		// Calendar is lenient by default, so a zero or negative day rolls back into the previous
		// month. On the 3rd, for example, 3 - 7 = -4 resolves to the date seven days earlier in
		// the prior month.
		mStartCalendar.set(Calendar.DAY_OF_MONTH, date-7);
		mStartDate = FORMAT_DASH.format(mStartCalendar.getTime());	// 默认7天之前
		mTvStartDate.setText(mStartDate);
		mTvStartDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog edits the calendar and the text view. The request later reads the
				// text view, not mStartDate, which only seeds the initial text.
				showDateChooseDlg("yyyy-MM-dd", mStartCalendar, mTvStartDate);
			}
		});
		
		mTvEndDate = (TextView) findViewById(R.id.datebar_tv_enddate);
		mEndDate = FORMAT_DASH.format(mEndCalendar.getTime());	// 默认当日
		mTvEndDate.setText(mEndDate);
		mTvEndDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateChooseDlg("yyyy-MM-dd", mEndCalendar, mTvEndDate);
			}
		});
		mTvQuery = (TextView) findViewById(R.id.datebar_tv_query);
		mTvQuery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}
	
	@Override
	protected void initData() {
		// Reads mIsToday as receiveData left it; only history queries need the date range.
		mDateBar.setVisibility(mIsToday ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected void receiveData(Bundle data) {
		// A missing bundle or key keeps the default of false, which means history.
		if (data != null) {
			if (data.containsKey(EXTRA_KEY_IS_TODAY)) {
				mIsToday = data.getBoolean(EXTRA_KEY_IS_TODAY);
			}
		}
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		requestData();
	}
	
	@Override
	public void requestData() {
		requestBargainRecords(0, mEmptyHelper);
	}
	
	/**
	 * A startPos of 0 replaces the list and any other value appends. The helper chooses which
	 * loading view the proxy drives.
	 */
	private void requestBargainRecords(final int startPos, AbstractNetworkHelper helper) {
		TradeManager manager = TradeManager.getInstance(getContext());
		manager.sendData((short) 3403, 
				new PackageProxyImpl(helper){
					@Override
					public void onSend(TradeDataHelper dataHelper) {
						dataHelper.setStartPosition(startPos);
						// In the today branch the date views are ignored even though they still
						// hold their values.
						if (mIsToday) {
							dataHelper.set("start_date", "");	//日期为空查当日
							dataHelper.set("end_date", "");		//日期为空查当日
						} else {
							// The text views show yyyy-MM-dd, and formatDateNoDash converts each
							// date before it is sent.
							String startDate = mTvStartDate.getText().toString();
							String endDate = mTvEndDate.getText().toString();
							dataHelper.set("start_date", formatDateNoDash(startDate));
							dataHelper.set("end_date", formatDateNoDash(endDate));
						}
					}
					
					@Override
					public void onReceive(TradeDataHelper dataHelper) {
						super.onReceive(dataHelper);
						int errorno = dataHelper.getResponseCode();
						String errormsg = dataHelper.getResponseMsg();
						// A non-zero response code fails the request before the result code is
						// looked at. Either failure only shows its message and leaves the list
						// unchanged.
						if (errorno != 0) {
							showTip(errormsg);
						} else {
							int respcode = dataHelper.getResultCode();
							String respmsg = dataHelper.getResultMsg();
							if (respcode != 0) {
								showTip(respmsg);
							} else {
								// The key/value pairs come from the first successful reply only
								// and are reused for every detail page opened from this list.
								if (mLstPairs.size() == 0) {
									mLstPairs.addAll(dataHelper.getKVPairs());
								}
								if (dataHelper.getStartPosition() == 0) {
									mBargainRecordsWrapper.updateData(dataHelper.getData());
								} else {
									mBargainRecordsWrapper.appendData(dataHelper.getData());
								}
								mBargainRecordsWrapper.notifyDataSetChanged();
								mMoreHelper.showMore(dataHelper.hasMoreData());
							}
						}
					}
					
					@Override
					public void onRequestStart() {
						super.onRequestStart();
						// mRefreshView is assigned only in onPageBarMenuCreated, so this check
						// skips the toggle if a request runs before the menu exists. Child 1 is
						// shown while busy, and child 0 is the refresh button.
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
	public void onPageBarMenuItemSelected(int menuid, BarMenuItem item) {
		int iid = item.getItemId();
		if (iid == 0) {		// Back
			finish();
		}
	}
	
	@Override
	protected void onPageBarMenuCreated(int menuid, BarMenu menu) {
		// The title is item id 1 and the refresh control is custom item id 2. Both casts assume
		// those ids hold those item types.
		BarMenuTextItem menuTitle = (BarMenuTextItem) menu.getItemById(1);
		if (mIsToday) {
			menuTitle.getItemView().setText("当日成交");
		} else {
			menuTitle.getItemView().setText("历史成交");
		}
		
		BarMenuCustomItem menuItem = (BarMenuCustomItem) menu.getItemById(2);
		mRefreshView = (ViewSwitcher) menuItem.getCustomView();
		// Only child 0 reloads on click. Child 1, shown during requests, gets no listener here.
		mRefreshView.getChildAt(0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}
}
