/*
 * Shows the account's bank/securities transfer records for a chosen date range and lets the user
 * page through them and open one record's details. initPage wires the two date fields, the query
 * and back buttons, the record list with its "more" footer, and the paging helper. Every query
 * goes through requestTransferFlow, which sends the date text of the two fields to TradeManager
 * and turns the reply rows into maps in mLstData. That one list is shared by the row adapter, the
 * paging position (its size) and the detail dialog. A position of 0 starts a fresh result, and any
 * other position appends.
 */
package cn.ixrira.page.trade;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferFlow extends TradePageImpl {
	
	//日期格式-日期之间有杠
	public static final String G_DATEFORMAT_DASH="yyyy-MM-dd";	
	//日期格式-华丽的样子
	public static final String G_DATEFORMAT_CN="yyyy年MM月dd日";
	//日期格式-连在一起,通信格式
	public static final String G_DATEFORMAT_SIMPLE="yyyyMMdd";
	/**
	 * 默认差7天
	 */
	public static final int G_DATE_OFFSET=7;
	
	/**
	 * Reused both to parse the dashed text shown in the date fields and to format dates for
	 * display; FORMAT_NORMAL produces the compact form sent with each request.
	 */
	private SimpleDateFormat FORMAT_DASH = new SimpleDateFormat(G_DATEFORMAT_DASH);
	private SimpleDateFormat FORMAT_NORMAL = new SimpleDateFormat(G_DATEFORMAT_SIMPLE);
	
	private ImageView mIvBack=null;
	
	/**显示流水的列表*/
	private ListView mLvRecords=null;
	/**流水的适配器*/
	private SimpleAdapter mRecordsAdapter=null;
	/**流水的data数组*/
	private List<Map<String, String>> mLstData=new ArrayList<Map<String, String>>();
	
	/**-----列表项的显示数据key-------*/
	private final String ITEM_DATE="item_date";
	private final String ITEM_TIME="item_time";
	private final String ITEM_TYPE="item_type";
	private final String ITEM_BALANCE="item_balance";
	private final String ITEM_NOTE="item_note";
	private final String ITEM_BANK_NAME="item_bank_name";
	private final String ITEM_BANK_CODE="item_bank_code";
	private final String ITEM_SERIAL_NO="item_serial_no";
	private final String ITEM_CURRENCY_NAME="item_currency_name";
	
	/**起始时间的输入*/
	private Calendar mStartCalendar=null;
	/**截止时间的输入*/
	private Calendar mEndCalendar=null;
	/**起始时间*/
	private TextView mTvStartDate=null;
	/**截止时间*/
	private TextView mTvEndDate=null;
	/**查询按钮*/
	private Button mBtnQuery=null;
	
	/**起始时间*/
	private String mStartDate="";
	/**截止时间*/
	private String mEndDate="";
	
	//转入颜色
	private int COLOR_IN=0xFFF47474;
	//转出颜色
	private int COLOR_OUT=0xFFFF9900;
	//查询及其他颜色
	private int COLOR_QUERY=0XFF888888;
	//更多助理类
	private TradeMoreHelper mMoreHelper=null;

	@Override
	protected void initPage() {
		//设置内容布局
		setContentView(getResourceId("layout", "layout_transferflow"));
		// Both calendars start at the current moment; the start one is then moved back below, and
		// each keeps whatever the user later picks in the date dialog.
		mStartCalendar=Calendar.getInstance();
		mEndCalendar=Calendar.getInstance();
		
		/**-----1.datebar部分-------*/
		mTvStartDate=(TextView) findViewById(getResourceId("id", "datebar_tv_startdate"));
		int date=mStartCalendar.get(Calendar.DATE);
		// Calendar is lenient, so a negative day rolls into the previous month: on the 3rd, 3-7 =
		// -4, which gives the 27th of a previous month that has 31 days.
		mStartCalendar.set(Calendar.DATE,date-TransferFlow.G_DATE_OFFSET);
		// Requests read the date text views rather than this field, so it only supplies the
		// initial text.
		mStartDate=FORMAT_DASH.format(mStartCalendar.getTime());
		mTvStartDate.setText(mStartDate);
		mTvStartDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The calendar is passed in and changed in place, so the picker reopens on the
				// last chosen date.
				showDateChooseDlg(G_DATEFORMAT_DASH,mStartCalendar,mTvStartDate);
			}
		});
		
		mTvEndDate=(TextView) findViewById(getResourceId("id", "datebar_tv_enddate"));
		mEndDate=FORMAT_DASH.format(mEndCalendar.getTime());
		mTvEndDate.setText(mEndDate);
		mTvEndDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDateChooseDlg(G_DATEFORMAT_DASH,mEndCalendar,mTvEndDate);
				
			}
		});
	

		/**-----1.datebar部分--结束-------*/
		
		mBtnQuery=(Button) findViewById(getResourceId("id", "datebar_btn_query"));
		// If the layout has no query button, date changes start a query by themselves (see
		// showDateChooseDlg).
		if(mBtnQuery!=null)
		{
			mBtnQuery.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					requestData();
				}
			});
		}
		/**----返回按钮--------- -*/
		mIvBack=(ImageView) findViewById(getResourceId("id", "transferflow_iv_back"));
		mIvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});

		/**-----2.列表栏部分-------*/
		mRecordsAdapter=new SimpleAdapter(getContext(), mLstData, getResourceId("layout", "layout_transferflow_listitem"), new String[]{
				ITEM_TIME					
				,ITEM_DATE					
				,ITEM_TYPE
				,ITEM_BALANCE
				,ITEM_BANK_NAME
				,ITEM_CURRENCY_NAME
				,ITEM_SERIAL_NO
		}, new int[]{
				getResourceId("id", "item_tv_time")
				,getResourceId("id", "item_tv_date")			
				,getResourceId("id", "item_tv_type")
				,getResourceId("id", "item_tv_balance")
				,getResourceId("id", "item_tv_bankname")
				,getResourceId("id", "item_tv_currencyname")
				,getResourceId("id", "item_tv_serialno")
		}){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View v=super.getView(position, convertView, parent);
				// The type text comes from business_name, which falls back to "--" rather than
				// null, so contains() below is always called on a string.
				String type=mLstData.get(position).get(ITEM_TYPE);
				TextView tvType=(TextView) v.findViewById(getResourceId("id", "item_tv_type"));
				// This label is not one of the adapter's bound views, so it is set here for every
				// row. Each branch sets both the colour and the label, so a recycled row never
				// keeps the previous row's look.
				TextView tvMoneyType=(TextView) v.findViewById(getResourceId("id", "item_tv_moneytype"));
				// Keywords are checked in order: a type containing "入" counts as incoming even if
				// it also matches a later rule. "查询" rows show the bank balance, and anything else
				// shows a neutral colour.
				if(type.contains("入")||type.contains("银行转证券"))
				{
					tvType.setBackgroundColor(COLOR_IN);
					tvMoneyType.setText("转账金额");
				}
				else if(type.contains("出")||type.contains("证券转银行"))
				{
					tvType.setBackgroundColor(COLOR_OUT);
					tvMoneyType.setText("转账金额");
				}
				else if(type.contains("查询"))
				{
					tvType.setBackgroundColor(COLOR_QUERY);
					tvMoneyType.setText("银行余额");
				}
				else
				{
					tvType.setBackgroundColor(COLOR_QUERY);
					tvMoneyType.setText("发生金额");
				}
				return v;
			}
		};
		mLvRecords=(ListView) findViewById(getResourceId("id", "transferflow_lv_records"));
		View emptyView=findViewById(getResourceId("id", "transferflow_emptyview"));
		mLvRecords.setEmptyView(emptyView);
		
		
		/*配置listview的foot view*/
		mLvRecords.addFooterView(View.inflate(getContext(), getResourceId("layout", "layout_moreview"),null));
		mLvRecords.setAdapter(mRecordsAdapter);
		mLvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				
				// Clicking the footer gives an index equal to mLstData.size(), which mLstData.get
				// would reject, so it is ignored here.
				if(index<0||index>=mLstData.size())
					return;
				showDetailDlg(index);
			}

			
		});
		
		//更多助理类
		mMoreHelper=new TradeMoreHelper(findViewById(getResourceId("id", "more_flipper")));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next page starts at the number of rows already loaded, so pages are appended
				// in order; retry uses the same position after a failure.
				requestTransferFlow(mLstData.size());
			}
		});
		mMoreHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestTransferFlow(mLstData.size());
			}
		});
	}

	@Override
	protected void initData() {

	}
	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Every resume reloads from the first row, so the list reflects the current date fields
		// after returning from another page.
		requestData();
	}
	
	private void requestData()
	{
		// The list is cleared and redrawn before the request, so the old rows disappear (and the
		// empty view shows) while the new query runs.
		mLstData.clear();
		mRecordsAdapter.notifyDataSetChanged();
		requestTransferFlow(0);
	}
	
	private boolean checkDate()
	{
		String startDate=mTvStartDate.getText().toString();
		String endDate=mTvEndDate.getText().toString();
		try {
			Date d1=FORMAT_DASH.parse(startDate);
			Date d2=FORMAT_DASH.parse(endDate);
			long l1=d1.getTime();
			long l2=d2.getTime();
			// The whole-day difference comes from integer division of milliseconds: start on the
			// 1st and end on the 8th gives 7 (allowed), and end on the 9th gives 8 (rejected). If
			// either date cannot be parsed, both checks are skipped and the method returns true.
			int offset=(int) ((l2-l1)/86400000L);
			//校验日期
			if(offset<0)
			{
				showTip("截止日期不能小于开始日期!");
				return false;
			}
		
			else if(offset>G_DATE_OFFSET)
			{
				showTip("查询日期之差不能大于7天!");
				return false;
			}
		} catch (ParseException e) {
			
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * 请求转账流水
	 * @param startPos 起始位置
	 */
	private void requestTransferFlow(final int startPos)
	{
		// Request 3221 goes out under this page's business type; TradeManager calls back onSend to
		// fill the request and onReceive with the reply, around onRequestStart and
		// onRequestFinish.
		TradeManager.getInstance(getContext()).sendData(getBizType(), (short) 3221,new IPackageProxy() {
			
			@Override
			public void onSend(TradeDataHelper helper) {
				
				helper.setStartPosition(startPos);
				// The dates are read from the text views when the request is built and turned from
				// yyyy-MM-dd into yyyyMMdd.
				String startDate=formatDateNoDash(mTvStartDate.getText().toString());
				String endDate=formatDateNoDash(mTvEndDate.getText().toString());
				helper.set("start_date", startDate);
				helper.set("end_date", endDate);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				
				int responseCode=helper.getResponseCode();
				// A reply is checked at two levels: a non-zero response code is a transport-level
				// error, and a non-zero result code is a business error. In both cases only the
				// message is shown and the rows are left as they were.
				if(responseCode!=0)
				{
					showTip(helper.getResponseMsg());
				}
				else
				{
					int resultCode=helper.getResultCode();
					if(resultCode==0)
					{
						int rowCount=helper.getRowCount();
						//起始位置为o,初始化队列
				        if(helper.getStartPosition()==0)
				        {
				            mLstData.clear();
				        }
						for(int i=0;i<rowCount;i++)
						{
							Map<String, String> map=new HashMap<String, String>();
							// Each field is read with "--" as the fallback value, so the row and
							// the detail dialog show "--" instead of an empty or null value.
							String date=helper.get(i, "occur_date", "--");
							String time=helper.get(i, "occur_time", "--");
							map.put(ITEM_DATE, date);
							map.put(ITEM_TIME, time);
							// The note is not bound to a list row; it only appears in the detail
							// dialog.
							map.put(ITEM_NOTE, helper.get(i, "note", "--"));
							map.put(ITEM_TYPE, helper.get(i, "business_name", "--"));
							map.put(ITEM_BALANCE, helper.get(i, "transfer_balance", "--"));
							map.put(ITEM_BANK_NAME, helper.get(i, "bank_name", "--"));
							map.put(ITEM_BANK_CODE, helper.get(i, "bank_code", "--"));
							map.put(ITEM_SERIAL_NO, helper.get(i, "serial_no", "--"));
							map.put(ITEM_CURRENCY_NAME, helper.get(i, "currency_name", "--"));
							mLstData.add(map);
						}
						mRecordsAdapter.notifyDataSetChanged();
						//表明获取成功
						mMoreHelper.requestSuccess();
						// The footer's "more" control is shown only while the reply reports more
						// data.
						mMoreHelper.showMore(helper.hasMoreData());
					}
					else
					{
						showTip(helper.getResultMsg());
					}
				}
			}
			
			@Override
			public void onRequestStart() {
				// onRequestStart and onRequestFinish bracket every request, so the progress
				// indicator and the footer's loading state are always undone, even on failure.
				showProgress();
				//开始请求
				mMoreHelper.requestStart();
			}
			
			@Override
			public void onRequestFinish() {
				dismissProgress();
				//请求完成(无论成功还是失败)
				mMoreHelper.requestFinish();
			}
			
			@Override
			public void onRequestFail(String errorMsg) {
				//请求失败
				mMoreHelper.requestFailure();
			}
		});
	}
	/**
	 * 显示转账单详情
	 * @param index 流水在列表中的位置
	 */
	private void showDetailDlg(int index)
	{
		// The index has already been range-checked by the click listener, so it always points into
		// mLstData.
		Map<String, String> map=mLstData.get(index);
		AlertDialog.Builder buidler=new AlertDialog.Builder(getContext());
		buidler.setTitle("转账流水详情");
		buidler.setPositiveButton("确定", null);
		
		ListView lv=new ListView(getContext());
		List<Map<String, String>> lstData=new ArrayList<Map<String,String>>();
		
		Map<String, String> m=new HashMap<String, String>();
		m.put("name", "时间:");
		m.put("value", (map.get(ITEM_DATE)+" "+map.get(ITEM_TIME)));
		lstData.add(m);
		
		Map<String, String> m1=new HashMap<String, String>();
	
		String type=map.get(ITEM_TYPE);
		m1.put("name", "类型:");
		m1.put("value", type);
		lstData.add(m1);
		
		Map<String, String> m2=new HashMap<String, String>();
		
		// This uses the same keyword order as the list rows, so the amount's label in the dialog
		// matches the row's colour and label.
		if(type.contains("入")||type.contains("银行转证券"))
			m2.put("name", "转账金额:");
		else if(type.contains("出")||type.contains("证券转银行"))
			m2.put("name", "转账金额:");
		else if(type.contains("查询"))
			m2.put("name", "银行余额:");
		else 
			m2.put("name", "发生金额:");
		m2.put("value", map.get(ITEM_BALANCE));
		lstData.add(m2);
		
		Map<String, String> m3=new HashMap<String, String>();
		m3.put("name", "银行:");
		m3.put("value", map.get(ITEM_BANK_NAME));
		lstData.add(m3);
		
		Map<String, String> m4=new HashMap<String, String>();
		m4.put("name", "币种:");
		m4.put("value", map.get(ITEM_CURRENCY_NAME));
		lstData.add(m4);
		
		Map<String, String> m5=new HashMap<String, String>();
		m5.put("name", "流水号:");
		m5.put("value", map.get(ITEM_SERIAL_NO));
		lstData.add(m5);
		
		// m2 is reused for a new map here; the amount row was already added, so it is not changed.
		m2=new HashMap<String, String>();
		m2.put("name", "备注:");
		m2.put("value", map.get(ITEM_NOTE));
		lstData.add(m2);
		
		SimpleAdapter adapter=new SimpleAdapter(getContext(), lstData, getResourceId("layout", "layout_transferflow_dlgitem"), new String[]{"name","value"}, new int[]{getResourceId("id", "item_tv_name"),getResourceId("id", "item_tv_value")});
		lv.setAdapter(adapter);
		buidler.setView(lv);
	
		AlertDialog dlg=buidler.create();
		dlg.show();
	
	}
	/**
	 * 日期选择框
	 * @param format 日期格式
	 * @param calendar 选择框初始日期,并保存所选日期
	 * @param tv 显示所选日期的控件
	 */
	protected void showDateChooseDlg(final String format,final Calendar calendar,final TextView tv)
	{
		DatePickerDialog dialog=new DatePickerDialog(getContext(),new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
				// DatePicker months are zero-based, the same as Calendar, so they can be passed
				// straight through.
				calendar.set(year, month, dayOfMonth);
				SimpleDateFormat sdf=new SimpleDateFormat(format);
				String date=sdf.format(calendar.getTime());
				// With no query button, a new query starts only when the picked date differs from
				// the shown one and the range passes checkDate. With a button, only the text
				// changes and the query waits for a tap.
				if(mBtnQuery==null)
				{
					String lastDate=tv.getText().toString();
					if(!lastDate.equals(date))
					{
						tv.setText(date);
						if(checkDate())
							requestData();
					}
				}
				else
				{
					tv.setText(date);
				}
			}
		}
		, calendar.get(Calendar.YEAR)
		, calendar.get(Calendar.MONTH)
		, calendar.get(Calendar.DATE));
		dialog.show();
	}
	/**
	 * Turns yyyy-MM-dd text into yyyyMMdd. Text that does not parse is returned unchanged after
	 * the stack trace is printed.
	 */
	public String formatDateNoDash(String rawDate)
	{
		try {
			Date dDate=FORMAT_DASH.parse(rawDate);
			rawDate=FORMAT_NORMAL.format(dDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return rawDate;
	}
}
