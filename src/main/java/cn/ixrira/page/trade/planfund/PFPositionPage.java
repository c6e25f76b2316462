/*
 * Lists the user's plan positions page by page through trade request 3423, reloading the first
 * page on each resume, on retry and from the bar's refresh button. The more button requests the
 * next page starting at the loaded row count, and each successful response replaces or extends the
 * wrapper's rows. Tapping a row opens function "21121" with the field pairs saved from the first
 * successful response. Each row's terminate view opens "21122" with that row's fund code.
 */
package cn.ixrira.page.trade.planfund;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.FunctionFactory;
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

/** 定投持仓查询 */
public class PFPositionPage extends TradeImpl {

	private ListView mLvPFPosition = null;
	private Wrapper mPFPositionWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	/**
	 * Null until onPageBarMenuCreated runs; the request callbacks switch it only when it is set.
	 */
	private ViewSwitcher mRefreshView = null;
	
	// 记录详情的字段键值对
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	@Override
	protected void initPage() {
		mLvPFPosition = (ListView) findViewById(R.id.pfposition_listview);
		mLvPFPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row can only appear after a successful response, and that response fills
				// mLstPairs first.
				gotoRecordDetail("定投详情", mLstPairs, mPFPositionWrapper.getItem(position),"21121");
			}
		});
		mPFPositionWrapper = new Wrapper(mLvPFPosition.getAdapter()){
			public View getView(int position, Map<String, Object> item, int templateID, View convertView) {
				final String fundCode = (String) item.get("fund_code");
				TextView tvModify = (TextView) convertView.findViewById(R.id.item_tv_terminate);
				// Rebound on every call because rows are recycled; this keeps each button tied to
				// the fund code of the row it now shows.
				tvModify.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle data = new Bundle();
						data.putString("key_fund_code", fundCode);
						FunctionFactory.getInstance().openFunction(getContext(),PFPositionPage.this, "21122",data);
					}
				});
				return super.getView(position, item, templateID, convertView);
			}
		};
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
				// The next page starts at the loaded count, e.g. 20 rows loaded gives start 20,
				// which onReceive appends.
				requestPFPosition(mPFPositionWrapper.getDataCount(), mMoreHelper);
			}
		});
	}

	/** 初始化数据 */
	protected void initData() {
		
	}

	/** 处理外部数据 */
	protected void receiveData(Bundle data) {
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();

		// Every resume reloads from position 0, dropping pages loaded earlier.
		requestData();
	}

	/** 请求数据 */
	public void requestData() {
		requestPFPosition(0, mEmptyHelper);
	}

	/**
	 * 请求定投持仓列表
	 */
	private void requestPFPosition(final int startPos, AbstractNetworkHelper helper) {
		TradeManager mgr = TradeManager.getInstance(getContext());
		mgr.sendData((short) 3423, new PackageProxyImpl(helper) {
			@Override
			public void onSend(TradeDataHelper data) {
				data.setStartPosition(startPos);
				data.set("ta_code", "");
				data.set("fund_code", "");
			}

			@Override
			public void onReceive(TradeDataHelper data) {
				super.onReceive(data);
				int rspCode = data.getResponseCode();
				String rspMsg = data.getResponseMsg();
				// The response code is checked first, then the result code. Either being nonzero
				// shows its message and leaves the rows as they were.
				if (rspCode != 0)
				{
					showTip(rspMsg);
				}
				else
				{
					int resultCode = data.getResultCode();
					String resultMsg = data.getResultMsg();
					if (resultCode != 0)
					{
						showTip(resultMsg);
					}
					else
					{
						// Only the first successful response sets the field pairs; later pages
						// keep them.
						if(mLstPairs.size() == 0)
							mLstPairs.addAll(data.getKVPairs());
						
						// Start 0 replaces the rows, so a refresh after paging shows the first
						// page alone; any other start appends.
						if (data.getStartPosition() == 0) {
							mPFPositionWrapper.updateData(data.getData());
						} else {
							mPFPositionWrapper.appendData(data.getData());
						}
						mPFPositionWrapper.notifyDataSetChanged();
						mMoreHelper.showMore(data.hasMoreData());
						// The hint takes the reported total and the rows held, e.g. 40 of 55.
						mMoreHelper.setLoadMoreHint(data.getTotalCount(),mPFPositionWrapper.getDataCount());
					}
				}
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();

				// Child 1 shows while loading, and child 0, the refresh button, is restored when
				// the request finishes.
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
	protected void onPageBarMenuCreated(int menuId, BarMenu menu) {
		// Custom item id 2 is put on the right and its switcher kept as mRefreshView, with child 0
		// wired to reload.
		BarMenuCustomItem customItem = (BarMenuCustomItem) menu.getItemById(2);
		customItem.setItemPosition("right");

		mRefreshView = (ViewSwitcher) customItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int menuId, BarMenuItem item) {
		switch (item.getItemId()) {
		// Item id 0 closes the page.
		case 0:
			finish();
			break;
		}
	}
}
