/*
 * Queries settlement records for a chosen currency and date range, one page at a time. A spinner
 * offers three currencies, and choosing one clears the list and reloads it; the date bar starts at
 * seven days before today through today, and its query button reloads too. Nothing loads on
 * resume, so every request comes from the spinner, the query button, the retry button or the more
 * footer. The int overload turns the spinner index into a currency code, and the string overload
 * sends it with both dates read from the date text views.
 */
package cn.ixrira.page.trade.common;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;
import com.gallenia.libs.widget.FixedListView;

import java.util.Calendar;

/**
 * 交割单查询
 */
public class DeliveryOrderPage extends TradeImpl {
	private FixedListView mLvDeliveryOrder = null;
	/**
	 * Holds the rows; its row count is the start position for the next page.
	 */
	private Wrapper mDeliveryOrderWrapper = null;
	
	private LinearLayout mDateBar = null;
	private Calendar mStartCalendar = null;
	private Calendar mEndCalendar = null;
	private TextView mTvStartDate = null;
	private TextView mTvEndDate = null;
	private TextView mTvQuery = null;

	/**
	 * Used only for the first texts of the date views; every query reads the text views, so dates
	 * picked later are the ones sent.
	 */
	private String mStartDate = "";
	private String mEndDate = "";
	
	private FormView mFormView = null;
	private FormItem mCurrencyItem = null;
	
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
				requestDeliveryOrder(
						mDeliveryOrderWrapper.getDataCount(), 
						mMoreHelper);
			}
		});
		
		//币别切换按钮
		mFormView = (FormView) findViewById(R.id.deliveryorder_form);
		mCurrencyItem = mFormView.getItem("deliveryorder_currency");
		// Renders the label and the three options, whose spinner indexes 0, 1 and 2 the request
		// code below maps to currency codes.
		mCurrencyItem.render("{lbl:币种,val:[人民币,港币,美元]}");
		Spinner spCurrency = (Spinner) mCurrencyItem.getView("val");
		spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The old currency's rows are cleared at once, so they do not stay visible while
				// the new query runs.
				mDeliveryOrderWrapper.clearData();
				mDeliveryOrderWrapper.notifyDataSetChanged();

				requestData();	// 切换了币别以后，刷新数据
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		mDateBar = (LinearLayout) findViewById(R.id.deliveryorder_datebar);
		mLvDeliveryOrder = (FixedListView)findViewById(R.id.deliveryorder_listview);
		mDeliveryOrderWrapper = new Wrapper(mLvDeliveryOrder.getAdapter());
		mStartCalendar = Calendar.getInstance();
		mEndCalendar = Calendar.getInstance();
		
		mTvStartDate = (TextView)findViewById(R.id.datebar_tv_startdate);
		int day = mStartCalendar.get(Calendar.DAY_OF_MONTH);
		// Calendar is lenient by default, so a day below 1 rolls back into the previous month; for
		// example, the 3rd minus 7 becomes -4, which is the 24th of a 28-day previous month.
		mStartCalendar.set(Calendar.DAY_OF_MONTH, day - 7);
		mStartDate = FORMAT_DASH.format(mStartCalendar.getTime());
		mTvStartDate.setText(mStartDate);
		mTvStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The query reads the date back from this text view, not from the calendar.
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
		// Unlike the other record pages, resuming does not reload.
		super.onPageResume();
	}

	/**
	 * 发送请求
	 */
	private void requestDeliveryOrder(final int startPos, AbstractNetworkHelper helper) {

		// The selected spinner index; an index other than 0, 1 or 2 sends no request at all.
		int currency = (Integer) mCurrencyItem.getValue("val");
		if(currency == 0){	//人民币
			requestDeliveryOrder("0", startPos, helper);
		}else if(currency == 1){	//港币
			requestDeliveryOrder("1", startPos, helper);
		}else if(currency == 2){	//美元
			requestDeliveryOrder("2", startPos, helper);
		}
	}
	
	@Override
	public void requestData() {
		requestDeliveryOrder(0, mEmptyHelper);
	}
	
	/**
	 * 查询交割单
	 * @param currency_group
	 * 		0:人民币		1:港币		2:美元
	 */
	private void requestDeliveryOrder(final String currency_group, 
				final int startPos, AbstractNetworkHelper helper) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3211, new PackageProxyImpl(helper) {
			@Override
			public void onSend(TradeDataHelper helper) {
				// The dates are taken from the text views and have their dashes removed before
				// they are sent, together with the currency code and the start position.
				helper.setStartPosition(startPos);
				String startDate = mTvStartDate.getText().toString();
				String endDate = mTvEndDate.getText().toString();
				helper.set("currency", currency_group);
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
						// Position 0 replaces the list; any other position appends a page to it.
						if (helper.getStartPosition() == 0) {
							mDeliveryOrderWrapper.updateData(helper.getData());
						} else {
							mDeliveryOrderWrapper.appendData(helper.getData());
						}
						mDeliveryOrderWrapper.notifyDataSetChanged();
						// The more footer shows only while the server reports further rows.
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
