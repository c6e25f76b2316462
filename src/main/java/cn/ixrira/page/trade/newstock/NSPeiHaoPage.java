/*
 * Queries new-stock number-allocation records over a date range and shows them in a paged list.
 * The start date defaults to seven days before today and the end date to today; tapping either one
 * opens a date picker bound to its calendar and text view. Resume, retry and the query button
 * fetch from position 0 and replace the rows. The "more" footer fetches from the current row count
 * and appends, and each reply's hasMoreData decides whether that footer stays visible.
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

/**
 * 新股配号
 */
public class NSPeiHaoPage extends TradeMultiImpl
{
	/** List配号列表 */
	private FixedListView mLvPeiHao = null;
	/** Wrapper */
	private Wrapper mPeiHaoWrapper = null;

	/** 查询条日期选择栏 */
	private LinearLayout mDateBar = null;

	private Calendar mStartCalendar = null;
	private Calendar mEndCalendar = null;

	/** 查询条开始日期 */
	private TextView mTvStartDate = null;
	/** 查询条结束日期 */
	private TextView mTvEndDate = null;
	/** 查询按钮 */
	private TextView mTvQuery = null;

	/**
	 * Only the initial formatted dates are kept here; later picks change the text views, and
	 * requestPeiHao reads those.
	 */
	private String mStartDate = "";
	private String mEndDate = "";

	/** InfoEmptyHelper帮助类 */
	private InfoEmptyHelper mEmptyHelper = null;
	/** InfoMoreHelper帮助类 */
	private InfoMoreHelper mMoreHelper = null;

	@Override
	protected void initPage()
	{
		// InfoEmptyHelper
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestData();
			}
		});

		// InfoMoreHelper
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The next page starts at the number of rows already loaded (20 rows gives start
				// position 20), and the more footer tracks that request.
				requestPeiHao(mPeiHaoWrapper.getDataCount(), mMoreHelper);
			}
		});

		mDateBar = (LinearLayout) findViewById(R.id.nspeihao_datebar);
		mLvPeiHao = (FixedListView) findViewById(R.id.nspeihao_listview);
		mPeiHaoWrapper = new Wrapper(mLvPeiHao.getAdapter());

		// 日期选择栏
		mStartCalendar = Calendar.getInstance();
		mEndCalendar = Calendar.getInstance();

		mTvStartDate = (TextView) findViewById(R.id.datebar_tv_startdate);
		int date = mStartCalendar.get(Calendar.DAY_OF_MONTH);
		// Calendar is lenient by default, so a day below 1 rolls back into the previous month
		// rather than failing.
		mStartCalendar.set(Calendar.DAY_OF_MONTH, date - 7);
		mStartDate = FORMAT_DASH.format(mStartCalendar.getTime());
		mTvStartDate.setText(mStartDate);
		mTvStartDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDateChooseDlg("yyyy-MM-dd", mStartCalendar,
						mTvStartDate);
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
				showDateChooseDlg("yyyy-MM-dd", mEndCalendar,
						mTvEndDate);
			}
		});

		mTvQuery = (TextView) findViewById(R.id.datebar_tv_query);
		mTvQuery.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestPeiHao(0, mEmptyHelper);
			}
		});
	}

	@Override
	protected void initData()
	{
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
		requestPeiHao(0, mEmptyHelper);
	}

	/** 查询配号 */
	private void requestPeiHao(final int startPos,
			final AbstractNetworkHelper helper)
	{
		TradeManager tradeManager = TradeManager.getInstance(getContext());

		PackageProxyImpl packageProxy = new PackageProxyImpl(helper)
		{
			@Override
			public void onSend(TradeDataHelper sendHelper)
			{
				// The start position selects the page. The dates are read from the text views when
				// the request is sent and passed through formatDateNoDash.
				sendHelper.setStartPosition(startPos);

				String startDate = mTvStartDate.getText().toString();
				String endDate = mTvEndDate.getText().toString();

				sendHelper.set("start_date", formatDateNoDash(startDate)); // 业务开始日期
				sendHelper.set("end_date", formatDateNoDash(endDate)); // 业务结束日期
			}

			@Override
			public void onReceive(TradeDataHelper recvHelper)
			{
				super.onReceive(recvHelper);

				int packageCode = recvHelper.getResponseCode();
				String packageMsg = recvHelper.getResponseMsg();
				if (packageCode != 0)
				{
					showTip(packageMsg);
				}
				else
				{
					int entrustCode = recvHelper.getResultCode();
					String entrustMsg = recvHelper.getResultMsg();
					if (entrustCode != 0)
					{
						showTip(entrustMsg);
					}
					else
					{
						// A reply for position 0 replaces the list and any other position appends,
						// so a new query after paging starts the list over.
						if (recvHelper.getStartPosition() == 0)
						{
							mPeiHaoWrapper.updateData(recvHelper.getData());
						}
						else
						{
							mPeiHaoWrapper.appendData(recvHelper.getData());
						}

						mPeiHaoWrapper.notifyDataSetChanged();
						// The footer shows only while the reply reports more data.
						mMoreHelper.showMore(recvHelper.hasMoreData());
					}
				}
			}
		};

		// Sent with the page's business type.
		tradeManager.sendData(getBizType(), (short) 3213,
				packageProxy);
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
}
