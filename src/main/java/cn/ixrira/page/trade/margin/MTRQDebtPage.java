/*
 * Lists records from request 3637 with empty sec_code and market_code, and each row can open a
 * detail page or the shared trade_mthkhq page with key_funcid "21013". Unlike the other list
 * pages, it colours each row's profit cell and passes "21103" as an extra argument to
 * gotoRecordDetail. After each reply it also updates the more view's hint from the reply's total
 * count and the rows now held. Resume and retry load from position 0 and the more button appends,
 * with mLstPairs filled once from the first successful reply.
 */
package cn.ixrira.page.trade.margin;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MTRQDebtPage extends TradeImpl {

	//==========================================
	// MEMBERS
	//==========================================

	private ListView mLvRQDebt = null;
	private Wrapper mRQDebtWrapper = null;

	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	
	/**
	 * Kept from the first successful reply and reused for each detail page.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	//==========================================
	// OVERRIDE
	//==========================================

	@Override
	protected void initPage() {

		mLvRQDebt = (ListView) findViewById(R.id.mtrqdebt_listview);
		mLvRQDebt.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

				// Adds "21103" as a fourth argument, which the other margin list pages leave out.
				gotoRecordDetail("融券负债详情", mLstPairs, mRQDebtWrapper.getItem(index), "21103");
			}
		});
		
		// getView sets the button listener and the profit colour, then hands the row to the base
		// getView and returns its result.
		mRQDebtWrapper = new Wrapper(mLvRQDebt.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View convertView) {

				// Captured per call, so the button on a recycled view uses the code of the row it
				// now shows.
				final String secCode = (String) map.get("sec_code");
				TextView tvPayBack = (TextView) convertView.findViewById(R.id.item_tv_payback);
				tvPayBack.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Opens trade_mthkhq in the shared frame with the funcid and the row's
						// code.
						PageIntent intent = new PageIntent(MTRQDebtPage.this, PageUri.parseFromXml(MTRQDebtPage.this.getContext(), R.xml.trade_mthkhq));
						Bundle bundle = new Bundle();
						bundle.putString("key_funcid", "21013");
						bundle.putString("key_goodscode", secCode);
						intent.setArguments(bundle);
						startPage(R.id.ixrira_frame, intent);
					}
				});

				String profit = (String) map.get("profit");
				// getColorByProfit turns the row's profit string into a colour, and the target
				// view is found by its tag "profit" rather than by an id.
				int profitColor = getColorByProfit(profit);
				TextView tvProfit = (TextView)convertView.findViewWithTag("profit");
				tvProfit.setTextColor(profitColor);
				
				return super.getView(position, map, layoutId, convertView);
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

				// With 40 rows held, the next request starts at 40 and its reply is appended.
				requestRQDebt(mRQDebtWrapper.getDataCount(), mMoreHelper);
			}
		});
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void onPageResume() {

		super.onPageResume();
		// Requesting from 0 on resume replaces the rows rather than adding to them.
		requestData();
	}

	@Override
	public void requestData() {

		requestRQDebt(0, mEmptyHelper);
	}

	//==========================================
	// PRIVATE
	//==========================================

	private void requestRQDebt(final int startPos, AbstractNetworkHelper helper) {

		TradeManager manager = TradeManager.getInstance(getContext());
		manager.sendData((byte) 9, (short) 3637, new PackageProxyImpl(helper) {

			@Override
			public void onSend(TradeDataHelper helper) {

				helper.setStartPosition(startPos);
				// Only the start position and two empty filters are sent, and no cont_status is
				// set for this request.
				helper.set("sec_code", "");
				helper.set("market_code", "");
			}

			@Override
			public void onRequestFail(String error) {

				super.onRequestFail(error);
				showTip(error);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {

				super.onReceive(helper);

				int retCode = helper.getResponseCode();
				String retMsg = helper.getResponseMsg();
				// A non-zero response code or result code shows its message and returns before the
				// rows or the more view change.
				if (0 != retCode) {
					showTip(retMsg);
					return;
				}

				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if (0 != resultCode) {
					showTip(resultMsg);
					return;
				}

				// The empty check stops later pages and reloads from adding the pairs again.
				if (mLstPairs.size() == 0) {

					mLstPairs.addAll(helper.getKVPairs());
				}

				// A start position of 0 replaces the rows and any other value appends.
				if (helper.getStartPosition() == 0) {
					mRQDebtWrapper.updateData(helper.getData());
				} else {
					mRQDebtWrapper.appendData(helper.getData());
				}

				mRQDebtWrapper.notifyDataSetChanged();
				mMoreHelper.showMore(helper.hasMoreData());
				// Runs after the merge so the count includes the new rows: with a total of 55 and
				// 40 rows now held, it receives 55 and 40.
				mMoreHelper.setLoadMoreHint(helper.getTotalCount(), mRQDebtWrapper.getDataCount());
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {

		final int itemId = menuitem.getItemId();
		// item 0 is the back button
		if (itemId == 0) {
			
			finish();
		}
	}

}
