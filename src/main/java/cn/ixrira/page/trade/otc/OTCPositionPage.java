/*
 * Shows the user's OTC product holdings in a pull-to-refresh list, with cash balances above it. A
 * holdings request (function 4215) fills or extends the list. When it finishes, it starts an
 * account request (4217) that fills the four balance fields, so each refresh runs the two calls in
 * that order. The request callbacks share the title-bar switcher and the column pairs cached from
 * the first reply. Rows open a detail page, or a redeem page whose arguments come from
 * `gotoRedeem`.
 */
package cn.ixrira.page.trade.otc;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.pkg.trade.IPackageProxy;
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
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageContext;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/*
 * OTC产品持仓页面
 */
public class OTCPositionPage extends TradeImpl {

	/**
	 * The four balance fields are written only by the 4217 reply, from row 0: current, fetchable,
	 * frozen and available balance.
	 */
	private TextView mTvZCYE = null;
	private TextView mTvKQJE = null;
	private TextView mTvDJJE = null;
	private TextView mTvKYJE = null;

	/**
	 * `RefreshListView` gets its rows through `mPositionWrapper`.
	 */
	private RefreshListView mLvPosition = null; //持仓
	private Wrapper mPositionWrapper = null;

	private Calendar mCalendar = null;

	private InfoMoreHelper mMoreHelper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	/**
	 * This is null until `onPageBarMenuCreated` runs, so every request callback checks it before
	 * switching. Child 1 is shown while a request runs and child 0 when it is idle.
	 */
	private ViewSwitcher mRefreshView = null;
	
	/**
	 * These are the key/value pairs from the first successful holdings reply, kept for the rest of
	 * the page's life and passed to every detail page.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	@Override
	protected void initPage() {

		// 没有数据的提示
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});

		mCalendar = Calendar.getInstance();

		mTvZCYE = (TextView)findViewById(R.id.item_tv_zcye);
		mTvKQJE = (TextView)findViewById(R.id.item_tv_kqje);
		mTvDJJE = (TextView)findViewById(R.id.item_tv_djje);
		mTvKYJE = (TextView)findViewById(R.id.item_tv_kyje);

		mLvPosition = (RefreshListView)findViewById(R.id.mine_lv_position);
		mLvPosition.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestOTCPosition(0);
			}

			@Override
			public void beforeRefresh() {
				mLvPosition.updateRefreshDate("更新时间:" + FORMAT_REFRESH.format(Calendar.getInstance().getTime()));
			}

			@Override
			public void afterRefresh() {

			}
		});

		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));

		mLvPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracting one turns the clicked list position into a data index, so position 1
				// opens the first holding.
				List<Map<String, Object>> array = mPositionWrapper.getData();

				Map<String, Object> map = array.get(position - 1);
				gotoRecordDetail("OTC持仓详情", mLstPairs, map, "21075");
			}
		});

		// 持仓数据适配
		mPositionWrapper = new Wrapper(mLvPosition.getAdapter()) {
			@Override
			public View getView(int position, final Map<String, Object> map, int layout, View convertView) {

				// Only the fourth character of `allow_trade_category` enables redeem, so "0001"
				// enables it and "0000" disables it. The value must be a string of at least four
				// characters, or `charAt` throws.
				String strFlag = String.valueOf(((String)map.get("allow_trade_category")).charAt(3));
				TextView tvRedeem = (TextView)convertView.findViewById(R.id.item_tv_redeem);
				tvRedeem.setEnabled("1".equals(strFlag));
				tvRedeem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click captures this row's final map, so each recycled view redeems
						// the row it was last bound to.
						gotoRedeem(getContext(), OTCPositionPage.this, map);
					}
				});

				// 收益率涨跌标记
				String profit = (String)map.get("profit");
				// The row's profit text is coloured by its sign, as `getColorByProfit` decides,
				// before the base binding fills the fields.
				int color = getColorByProfit(profit);
				TextView tvProfit = (TextView)convertView.findViewWithTag("profit");
				tvProfit.setTextColor(color);

				return super.getView(position, map, layout, convertView);
			}
		};
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void onPageResume() {
		super.onPageResume();

		// Every resume reloads from offset 0, so returning from a redeem page shows fresh
		// holdings.
		requestData();
	}

	public static void gotoRedeem(Context context, PageContext page, Map<String, Object> map) {

		// Each value is copied from the row map under a `key_` name, and the redeem page reads its
		// product, price, limits and amount from these. A field missing from the map is stored as
		// null.
		PageIntent intent = new PageIntent(page, PageUri.parseFromXml(context, R.xml.trade_otcredeem));
		Bundle args = new Bundle();
		args.putString("key_productname", (String)map.get("product_name"));
		args.putString("key_productno", (String)map.get("product_no"));
		args.putString("key_productprice", (String)map.get("each_denomination"));
		args.putString("key_redeem_min", (String)map.get("p_sh_min"));
		args.putString("key_redeem_unit", (String)map.get("p_sh_unit"));
		args.putString("key_enable_amt", (String)map.get("enable_amt"));
		intent.setArguments(args);
		page.startPage(intent);
	}

	
	private void showRedeemDlg(final Map<String, Object> map) {
	}

	// 跳转到预约赎回页面
	public static void gotoYYRedeem(Context context, PageContext page, Map<String, Object> map) {

		PageIntent intent = new PageIntent(page, PageUri.parseFromXml(context, R.xml.trade_otcyyredeem));
		Bundle args = new Bundle();
		args.putString("key_productname", (String)map.get("product_name"));
		args.putString("key_productno", (String)map.get("product_no"));
		args.putString("key_productprice", (String)map.get("each_denomination"));
		args.putString("key_redeem_min", (String)map.get("p_sh_min"));
		args.putString("key_redeem_unit", (String)map.get("p_sh_unit"));
		args.putString("key_enable_amt", (String)map.get("enable_amt"));
		// Unlike `gotoRedeem`, this also passes the holding's `expire_date` as `key_date`.
		args.putString("key_date", (String)map.get("expire_date"));
		intent.setArguments(args);
		page.startPage(intent);
	}

	private void showYYRedeemDlg(final Map<String, Object> map) {
	}

	@Override
	public void requestData() {
		// Offset 0 makes the reply replace the list instead of being appended to it.
		requestOTCPosition(0);
	}

	// 请求OTC账户信息
	private void requestOTCAssets() {

		TradeManager trademgr = TradeManager.getInstance(getContext());
		trademgr.sendData((short) 4217, new IPackageProxy() {
			@Override
			public void onReceive(TradeDataHelper response) {
				int code = response.getResponseCode();
				String msg = response.getResponseMsg();
				// Two checks run in turn: first the transport response code, then the business
				// result code. Either failure shows its message and leaves the balances unchanged.
				if (code != 0) {
					showTip(msg);
					return;
				}

				code = response.getResultCode();
				msg = response.getResultMsg();
				if (code != 0) {
					showTip(msg);
					return;
				}

				int nCount = response.getRowCount();
				// An empty result leaves the previous balances on screen. Missing fields show
				// "--".
				if (nCount > 0) {
					// 总资金
					String strZJYE = response.get(0, "current_balance", "--");
					// 可取资金
					String strKQZJ = response.get(0, "fetch_balance", "--");
					// 冻结资金
					String strDJZJ = response.get(0, "post_exception_balance", "--");
					// 可用资金
					String strKYZJ = response.get(0, "enable_balance", "--");

					mTvZCYE.setText(strZJYE);
					mTvKQJE.setText(strKQZJ);
					mTvDJJE.setText(strDJZJ);
					mTvKYJE.setText(strKYZJ);
				}
			}

			@Override
			public void onSend(TradeDataHelper request) {
				request.set("market_code", "");
			}

			@Override
			public void onRequestStart() {
				if (mRefreshView != null) mRefreshView.setDisplayedChild(1);
			}

			@Override
			public void onRequestFinish() {
				if (mRefreshView != null) mRefreshView.setDisplayedChild(0);
			}
		});
	}

	// 请求OTC持仓
	private void requestOTCPosition(final int start) {

		TradeManager trademgr = TradeManager.getInstance(getContext());
		trademgr.sendData((short) 4215, new PackageProxyImpl(mEmptyHelper) {
			@Override
			public void onReceive(TradeDataHelper response) {
				// The superclass handles the reply first, with `mEmptyHelper` passed to it at
				// construction.
				super.onReceive(response);

				int code = response.getResponseCode();
				String msg = response.getResponseMsg();
				if (code != 0) {
					showTip(msg);
					return;
				}

				code = response.getResultCode();
				msg = response.getResultMsg();
				if (code != 0) {
					showTip(msg);
					return;
				}

				response.getRowCount();
				// The column pairs are captured once, from the first successful reply, and later
				// replies do not change them.
				if (mLstPairs.size() == 0) {
					mLstPairs.addAll(response.getKVPairs());
				}
				// The reply's own start position picks replace or append. With 20 rows shown, a
				// more-request sends 20 and the new rows are appended after them.
				if (response.getStartPosition() == 0) mPositionWrapper.updateData(response.getData());
				else mPositionWrapper.appendData(response.getData());
				mPositionWrapper.notifyDataSetChanged();

				mLvPosition.onRefreshFinished();
				mMoreHelper.showMore(response.hasMoreData());
			}

			@Override
			public void onSend(TradeDataHelper request) {
				request.set("product_no", "");
				request.set("market_code", "");
				request.set("sec_account", "");
				request.setStartPosition(start);
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();

				if (mRefreshView != null) mRefreshView.setDisplayedChild(1);
			}

			@Override
			public void onRequestFinish() {
				super.onRequestFinish();

				if (mRefreshView != null) mRefreshView.setDisplayedChild(0);

				// The balances are requested only after the holdings request finishes, on both
				// success and failure, so the two calls never overlap.
				requestOTCAssets();
			}
		});
	}

	protected void requestMoreData() {
		// The current row count is the next offset. With 15 rows loaded, it requests from row 15.
		requestOTCPosition(mPositionWrapper.getDataCount());
	}
	
	@Override
	protected void onDataResponse(DataPackageImpl net) {
	}

	@Override
	public void onPageBarMenuItemSelected(int barIndex, BarMenuItem item) {

		int itemId = item.getItemId();

		// Bar item 0 closes the page. All other items are ignored here.
		if (itemId == 0) finish();
	}
	
	@Override
	public void onPageBarMenuCreated(int barIndex, BarMenu menu) {

		// Item 2 must be a custom item holding a `ViewSwitcher`. Its first child acts as a manual
		// refresh button.
		BarMenuCustomItem item = (BarMenuCustomItem)menu.getItemById(2);
		mRefreshView = (ViewSwitcher)item.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}
}
