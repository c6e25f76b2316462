/*
 * Lists plan funds page by page through trade request 3419, and looks up one fund from a
 * six-character code typed on a custom keyboard. requestData loads the first page on each resume,
 * on retry and from the refresh button. The more button asks for the next page starting at the
 * loaded row count, and each successful response replaces or extends the wrapper's rows. Row taps
 * open function "21120" with the field pairs saved from the first successful list response. The
 * per-row entrust view opens "21123" with that row's fund code.
 */
package cn.ixrira.page.trade.planfund;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.FunctionFactory;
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
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/** 定投基金查询 */
public class PFFundListPage extends TradeImpl {

	private ListView mLvPFFundList = null;
	private Wrapper mPFFundListWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	/**
	 * Set only in onPageBarMenuCreated, so it stays null until the bar menu exists; the request
	 * callbacks check for null before switching it.
	 */
	private ViewSwitcher mRefreshView = null;
	
	// 记录详情的字段键值对
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();
	
	// 输入法
	private KeyboardHelper mKeyboardHelper = null;
	
	private EditText mEdtSearch = null;
	private TextView mTvSearch = null;

	@Override
	protected void initPage() {
		mEdtSearch = (EditText) findViewById(R.id.ofsearch_edt_search);
		// Returning true consumes the touch, so the custom keyboard is shown instead of the
		// default input; this needs initData to have created mKeyboardHelper before the first
		// touch.
		mEdtSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtSearch, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mTvSearch = (TextView) findViewById(R.id.ofsearch_tv_search);
		mTvSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fundCode = mEdtSearch.getText().toString();
				// Only the length is checked: five characters gives the six-digit tip, and six
				// characters of any kind go to requestPFFund.
				if (fundCode.length() == 0)
				{
					showTip("请输入基金代码!");
				}
				else if (fundCode.length() != 6)
				{
					showTip("请输入6位基金代码!");
				}
				else
				{
					requestPFFund(fundCode);
				}
			}
		});

		
		mLvPFFundList = (ListView) findViewById(R.id.pffundlist_listview);
		mLvPFFundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gotoRecordDetail("基金详情", mLstPairs, mPFFundListWrapper.getItem(position),"21120");
			}
		});
		mPFFundListWrapper = new Wrapper(mLvPFFundList.getAdapter()){
			public View getView(int position, Map<String, Object> item, int templateID, View convertView) {
				TextView tvEntrust = (TextView) convertView.findViewById(R.id.item_tv_entrust);
				final String fundCode = (String) item.get("fund_code");
				// The listener is set again on every bind because list rows are recycled; without
				// it a reused row would open the fund code of the row it last showed.
				tvEntrust.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle data = new Bundle();
						data.putString("key_fund_code", fundCode);
						FunctionFactory.getInstance().openFunction(getContext(),PFFundListPage.this, "21123",data);
					}
				});
				return super.getView(position, item, templateID, convertView);
			}
		};
		// The empty helper drives the first-page load and its retry, while the more helper below
		// drives later pages.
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
				// The loaded row count is the next start position: with 20 rows shown the request
				// starts at 20, and the response is appended.
				requestPFFundList(mPFFundListWrapper.getDataCount(), mMoreHelper);
			}
		});
	}

	/** 初始化数据 */
	protected void initData() {
		
		//输入法
		mKeyboardHelper = new KeyboardHelper(getContext(),getKeyboardView());
		mKeyboardHelper.setPreviewEnabled(false);
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {

			@Override
			public void onShift() {
			}

			@Override
			public void onDone() {
			}

			@Override
			public void onChange() {
				// The change key toggles between the number and letter layouts on whichever field
				// the keyboard is attached to.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(),R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(),R.xml.keyboard_stock_numbers);
				}
			}
		});
	}

	/** 处理外部数据 */
	protected void receiveData(Bundle data) {
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();

		requestData();
	}

	/** 请求数据 */
	public void requestData() {
		requestPFFundList(0, mEmptyHelper);
	}

	/**
	 * 请求定投基金列表
	 */
	private void requestPFFundList(final int startPos, AbstractNetworkHelper helper) {
		TradeManager mgr = TradeManager.getInstance(getContext());
		mgr.sendData((short) 3419, new PackageProxyImpl(helper) {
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
				// Two checks must pass: the response code, then the result code. Either being
				// nonzero shows its message and leaves the list unchanged.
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
						// Field pairs are captured once from the first successful response and
						// reused for every later row tap.
						if(mLstPairs.size() == 0)
							mLstPairs.addAll(data.getKVPairs());
						
						// A start position of 0 replaces the rows and any other appends them, so a
						// resume after paging shows only the first page again.
						if (data.getStartPosition() == 0) {
							mPFFundListWrapper.updateData(data.getData());
						} else {
							mPFFundListWrapper.appendData(data.getData());
						}
						mPFFundListWrapper.notifyDataSetChanged();
						mMoreHelper.showMore(data.hasMoreData());
						// The hint is given the reported total and the rows now held, e.g. 40 of
						// 55.
						mMoreHelper.setLoadMoreHint(data.getTotalCount(),mPFFundListWrapper.getDataCount());
					}
				}
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();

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
	
	/**
	 * Looks up one fund with the same request 3419 but a filled fund code, and opens its detail
	 * directly instead of changing the list.
	 */
	private void requestPFFund(final String fundCode)
	{
		TradeManager mgr = TradeManager.getInstance(getContext());
		mgr.sendData((short) 3419, new IPackageProxy() {
			@Override
			public void onSend(TradeDataHelper data) {
				data.set("ta_code", "");
				data.set("fund_code", fundCode);
			}

			@Override
			public void onReceive(TradeDataHelper data) {
				super.onReceive(data);
				int rspCode = data.getResponseCode();
				String rspMsg = data.getResponseMsg();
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
						int recNum = data.getRowCount();
						// No rows gives an alert naming the text now in the search field;
						// otherwise only the first row is used.
						if (recNum == 0)
						{
							showAlert("没有查询到" + mEdtSearch.getText().toString() + "的基金信息!");
						}
						else
						{
							@SuppressWarnings("unchecked")
							Map<String, Object> map = data.getData().get(0);
							// Uses this response's own field pairs rather than mLstPairs, so the
							// detail opens even before the list has loaded.
							gotoRecordDetail("基金详情", data.getKVPairs(), map,"21120");
						}
					}
				}
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();

				// This request has no network helper, so a progress dialog covers its duration
				// instead of the refresh switcher.
				showProgress();
			}

			@Override
			public void onRequestFinish() {
				super.onRequestFinish();

				dismissProgress();
			}
		});
	}

	@Override
	protected void onPageBarMenuCreated(int menuId, BarMenu menu) {
		// The custom item with id 2 is placed on the right and its switcher becomes mRefreshView:
		// child 0 is the tappable refresh, and child 1 shows while a list request runs.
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
		// Item id 0 closes the page; other ids are ignored.
		switch (item.getItemId()) {
		case 0:
			finish();
			break;
		}
	}

	@Override
	public boolean needPauseAndResumeWhenSwitch() {
		return false;
	}
}
