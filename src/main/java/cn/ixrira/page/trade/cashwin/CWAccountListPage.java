/*
 * Shows a paged list of account records fetched with trade request 3415. It reloads from position
 * zero on every resume, empty-state retry or refresh tap, and appends the next page when the
 * "more" footer is clicked. requestSettingsList is the single fetch path: startPos decides between
 * replace and append, and the helper passed in (empty helper or more helper) is handed to
 * PackageProxyImpl. mLstPairs is filled from the first successful response and reused as labels
 * when a row is tapped. Each row's set text and the no-data text open function 21116; the row
 * version passes its map under key_map.
 */
package cn.ixrira.page.trade.cashwin;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.SerializableMap;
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
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 账户列表界面
 */
public class CWAccountListPage extends TradeImpl
{
	private ListView mLvCWAccountList = null;
	private Wrapper mCWAccountListWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	private ViewSwitcher mRefreshView = null;
	/**
	 * Label pairs copied once from the first successful response; until then it is empty, so a row
	 * tapped earlier is sent to the detail view with no labels.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	@Override
	protected void initPage()
	{
		mLvCWAccountList = (ListView) findViewById(R.id.cwaccountlist_listview);
		mLvCWAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				gotoRecordDetail("账号详情", mLstPairs,
						mCWAccountListWrapper.getItem(position));
			}
		});
		// Wraps the ListView's current adapter and only adds the set-click listener before
		// delegating, so row layout and binding stay with the superclass.
		mCWAccountListWrapper = new Wrapper(mLvCWAccountList.getAdapter())
		{
			@Override
			public View getView(int position, final Map<String, Object> map,
					int layoutId, View convertView)
			{
				TextView tvSet = (TextView) convertView
						.findViewById(R.id.item_tv_set);
				// The listener is set again on every getView call, so a recycled row view always
				// opens the map of the row it now shows.
				tvSet.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						SerializableMap m = new SerializableMap();
						m.setMap(map);
						Bundle bundle = new Bundle();
						// The row map is wrapped in SerializableMap because a Bundle only takes
						// Serializable or Parcelable values.
						bundle.putSerializable("key_map", m);
						FunctionFactory.getInstance().openFunction(CWAccountListPage.this.getContext(),
								CWAccountListPage.this, "21116",
								bundle);
					}
				});
				return super.getView(position, map, layoutId, convertView);
			}
		};

		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestData();
			}
		});
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The next page starts at the number of rows already held, e.g. 20 loaded rows
				// request from 20; a nonzero start makes onReceive append.
				requestSettingsList(mCWAccountListWrapper.getDataCount(),
						mMoreHelper);
			}
		});

		TextView tvNoData = (TextView) findViewById(R.id.load_tv_nodata);
		tvNoData.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FunctionFactory.getInstance().openFunction(getContext(),
						CWAccountListPage.this, "21116");
			}
		});
	}

	@Override
	protected void initData()
	{
	}

	@Override
	protected void receiveData(Bundle bundle)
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
		// Starting at 0 makes onReceive replace the list, and failures go to the empty-state
		// helper rather than the more footer.
		requestSettingsList(0, mEmptyHelper);
	}

	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu)
	{
		// Bar item 2 is assumed to be a custom item whose view is a ViewSwitcher: child 0 is the
		// refresh button, child 1 is shown while a request runs.
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu
				.getItemById(2);
		refreshItem.setItemPosition("right");
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestData();
			}
		});
	}

	private void requestSettingsList(final int startPos,
			final AbstractNetworkHelper helper)
	{
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3415,
				new PackageProxyImpl(helper)
				{
					@Override
					public void onSend(TradeDataHelper helper)
					{
						// The start position is echoed back in the response, and onReceive relies
						// on it to choose replace or append.
						helper.setStartPosition(startPos);
					}

					@Override
					public void onReceive(TradeDataHelper helper)
					{
						super.onReceive(helper);
						int responseCode = helper.getResponseCode();
						String responseMsg = helper.getResponseMsg();
						// Transport-level failure is checked first and the business result second,
						// and both must be 0. Either failure leaves the list untouched.
						if(responseCode != 0)
						{
							showTip(responseMsg);
							return;
						}
						int resultCode = helper.getResultCode();
						String resultMsg = helper.getResultMsg();
						if (resultCode != 0)
						{
							showTip(resultMsg);// 错误信息
							return;
						}
						// Filled only while empty, so later pages and refreshes never duplicate
						// the labels.
						if (mLstPairs.size() == 0)
						{// 列表显示的信息
							mLstPairs.addAll(helper.getKVPairs());
						}
						if (helper.getStartPosition() == 0)
						{// 当起始页为零时,需要更新数据,而非追加
							mCWAccountListWrapper.updateData(helper.getData());
						}
						else
						{
							mCWAccountListWrapper
									.appendData(helper.getData());
						}
						mCWAccountListWrapper.notifyDataSetChanged();
						// The footer shows loaded versus total count, e.g. 20 of 45, after the
						// wrapper holds the new rows.
						mMoreHelper.showMore(helper.hasMoreData());
						mMoreHelper.setLoadMoreHint(
								helper.getTotalCount(),
								mCWAccountListWrapper.getDataCount());
					}

					@Override
					public void onRequestStart()
					{
						super.onRequestStart();
						// mRefreshView is assigned only in onPageBarMenuCreated, so requests made
						// before the bar exists skip the spinner toggle.
						if (mRefreshView != null)
							mRefreshView.setDisplayedChild(1);
					}

					@Override
					public void onRequestFinish()
					{
						super.onRequestFinish();
						if (mRefreshView != null)
							mRefreshView.setDisplayedChild(0);
					}

				});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		switch (menuitem.getItemId())
		{
		// Item 0 closes the page; other ids are ignored.
		case 0:
			finish();
			break;
		}
	}

}
