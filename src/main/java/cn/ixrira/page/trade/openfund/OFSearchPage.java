/*
 * Shows either the list of fund companies or two fixed fund-type entries, chosen by the search
 * type passed in the page arguments, and looks up a single fund by its six-digit code. receiveData
 * sets mSearchType, initPage builds the views and the list wrapper, and initData creates the
 * custom keyboard that the search box's touch listener needs. Each resume calls requestData, which
 * either builds the fund-type rows locally or fetches the company list with request 3409 when the
 * list is empty. Company rows get a pinyin index letter, are sorted, and have group header rows
 * placed between them. Tapping an item row opens the quote list page; the search button sends
 * request 3407 and shows the first returned row as a detail record.
 */
package cn.ixrira.page.trade.openfund;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixrira.data.TaComparator;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.utils.SortUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.helper.KeyboardHelper.OnKeyActionListener;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.utils.PinyinUtils;
import com.gallenia.libs.widget.IndexableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OFSearchPage extends TradeImpl {

	/**
	 * Bundle key that receiveData reads to pick the list mode.
	 */
	public static final String EXTRA_KEY_SEARCHTYPE = "key_searchtype";

	public static final int SEARCHTYPE_FUND = 0; // 基金
	public static final int SEARCHTYPE_COMPANY = 1; // 公司

	private KeyboardHelper mKeyboardHelper = null;
	private EditText mEdtSearch = null;
	private TextView mTvSearch = null;

	/**
	 * Used when no search type is passed; requestData and the item click handler treat any value
	 * other than SEARCHTYPE_COMPANY as fund-type mode.
	 */
	private int mSearchType = SEARCHTYPE_COMPANY;
	private IndexableListView mGvRecords = null;
	private Wrapper mRecordsWrapper = null;

	/**
	 * Parallel to FUND_TYPE_NAMES: index i of each array forms one row in requestData, which loops
	 * over this array's length, so both arrays must stay the same length.
	 */
	private final String[] FUND_TYPE_IDS = { "41", "42" };
	private final String[] FUND_TYPE_NAMES = { "可认购基金", "可申购基金" };

	private InfoEmptyHelper mEmptyHelper = null;

	@Override
	protected void initPage() {
		// Retry simply runs requestData again, so in company mode it refetches only while the list
		// is still empty.
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});

		mEdtSearch = (EditText) findViewById(R.id.ofsearch_edt_search);
		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// the custom numeric keyboard is shown instead; mKeyboardHelper must already have been
		// created by initData.
		mEdtSearch.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtSearch, R.xml.keyboard_stock_numbers);
				return true;
			}
		});

		mTvSearch = (TextView) findViewById(R.id.ofsearch_tv_search);
		mTvSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String fundCode = mEdtSearch.getText().toString();
				// Only the length is checked: "12345" gets the six-digit tip, while any six
				// characters, letters included, are sent.
				if (fundCode.length() == 0) {
					showTip("请输入基金代码!");
				} else if (fundCode.length() != 6) {
					showTip("请输入6位基金代码!");
				} else {
					requestFundList(fundCode);
				}
			}
		});

		mGvRecords = (IndexableListView) findViewById(R.id.ofsearch_gridview);
		mGvRecords.setFastScrollEnabled(true);
		int linkColor = getContext().getResources().getColor(R.color.txt_link);
		mGvRecords.setPreviewTextColor(linkColor);
		// The start of a finger drag hides both the system keyboard and the custom one.
		mGvRecords.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					hideSysKeyboard();
					mKeyboardHelper.hideKeyboard();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		mGvRecords.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position counts header rows and item rows together, as they sit in the wrapper's
				// list.
				Map<String, Object> data = mRecordsWrapper.getItem(position);
				// Every row the list shows must carry this key as an Integer, or the unboxing cast
				// fails; requestData's fund-type rows set it to 1.
				int group = (Integer) data.get("CommonAdapter_group");
				// only item rows open the quote list, group header rows are ignored
				if (group == 1) {
					// Company rows pass their ta_code and fund-type rows pass entrust_type ("41"
					// or "42"); both open the same quote list page titled with ta_name.
					if (mSearchType == SEARCHTYPE_COMPANY) {
						String taCode = (String) data.get("ta_code"); // 公司代码
						String taName = (String) data.get("ta_name"); // 公司名称
						PageIntent intent = new PageIntent(OFSearchPage.this,
								PageUri.parseFromXml(getContext(), R.xml.trade_ofquotelist));
						Bundle bundle = new Bundle();
						bundle.putString("key_ta_code", taCode);
						bundle.putString("key_title", taName);
						intent.setArguments(bundle);
						startPage(intent);
					} else {
						String entrustType = (String) data.get("entrust_type"); // 委托类型
						String taName = (String) data.get("ta_name"); // 委托类型名称
						PageIntent intent = new PageIntent(OFSearchPage.this,
								PageUri.parseFromXml(getContext(), R.xml.trade_ofquotelist));
						Bundle bundle = new Bundle();
						bundle.putString("key_entrust_type", entrustType);
						bundle.putString("key_title", taName);
						intent.setArguments(bundle);
						startPage(intent);
					}
				}
			}
		});
		// The wrapper over the list's adapter is the only data holder; requestData and
		// requestCompanyList fill it through updateData and appendData.
		mRecordsWrapper = new Wrapper(mGvRecords.getAdapter());
	}

	@Override
	protected void receiveData(Bundle args) {
		// Without the key, the current mode is kept.
		if (args != null && args.containsKey(EXTRA_KEY_SEARCHTYPE)) {
			mSearchType = args.getInt(EXTRA_KEY_SEARCHTYPE);
		}
	}

	@Override
	protected void initData() {
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.setPreviewEnabled(false);
		mKeyboardHelper.setOnKeyActionListener(new OnKeyActionListener() {
			@Override
			public void onShift() {

			}

			@Override
			public void onDone() {

			}

			@Override
			public void onChange() {
				// The change key toggles between the numeric and letter layouts for the same
				// EditText.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});
	}

	/** 请求基金列表信息 */
	private void requestFundList(final String fundCode) {
		// Both result codes are checked in order: a nonzero transport response code or a nonzero
		// service result code shows that message, and an empty result shows an alert.
		TradeManager dataMngr = TradeManager.getInstance(getContext());
		dataMngr.sendData((short) 3407, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper dataHelper) {
				dataHelper.set("fund_code", fundCode);
			}

			@Override
			public void onRequestFail(String msg) {
				super.onRequestFail(msg);
				showTip(msg);
			}

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void onReceive(TradeDataHelper dataHelper) {
				super.onReceive(dataHelper);
				int requestResult = dataHelper.getResponseCode();
				String requestMsg = dataHelper.getResponseMsg();
				if (requestResult != 0) {
					showTip(requestMsg);
				} else {
					int serviceResult = dataHelper.getResultCode();
					String serviceMsg = dataHelper.getResultMsg();
					if (serviceResult != 0) {
						showTip(serviceMsg);
					} else {
						int rows = dataHelper.getRowCount();
						if (rows == 0) {
							String errorfundcode = mEdtSearch.getText().toString();
							showAlert("没有查询到" + errorfundcode + "的基金信息!");
						} else {
							// Only the first row is shown, labelled with the response's key/value
							// pairs.
							Map<String, Object> data = (Map) dataHelper.getData().get(0);
							gotoRecordDetail("基金详情", dataHelper.getKVPairs(), data, "21039");
						}
					}
				}
			}

			@Override
			public void onRequestStart() {
				showProgress();
			}

			@Override
			public void onRequestFinish() {
				dismissProgress();
			}
		});
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Reloads on every resume: fund-type rows are rebuilt each time, while the company list is
		// fetched only when empty.
		requestData();
	}

	@Override
	protected void requestData() {
		// Fund-type mode needs no request: it writes the two fixed rows, each marked as an item
		// row.
		if (mSearchType != SEARCHTYPE_COMPANY) {
			List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < FUND_TYPE_IDS.length; i++) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("ta_name", FUND_TYPE_NAMES[i]);
				data.put("entrust_type", FUND_TYPE_IDS[i]);
				data.put("CommonAdapter_group", 1);
				lstData.add(data);
			}
			mRecordsWrapper.updateData(lstData);
			mRecordsWrapper.notifyDataSetChanged();
		} else {
			// A non-empty list skips the request, so returning to the page keeps the companies
			// already loaded.
			if (mRecordsWrapper.getDataCount() == 0) {
				requestCompanyList(0);
			}
		}
	}

	/** 基金公司列表查询 */
	private void requestCompanyList(final int startPos) {
		// mEmptyHelper goes to PackageProxyImpl along with the request, so the empty and retry
		// view follows this request.
		TradeManager dataMngr = TradeManager.getInstance(getContext());
		dataMngr.sendData((short) 3409, new PackageProxyImpl(mEmptyHelper) {

			@Override
			public void onSend(TradeDataHelper dataHelper) {
				dataHelper.setStartPosition(startPos);
			}

			@Override
			public void onRequestFail(String msg) {
				super.onRequestFail(msg);
				showTip(msg);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(TradeDataHelper dataHelper) {
				super.onReceive(dataHelper);
				int requestResult = dataHelper.getResponseCode();
				String requestMsg = dataHelper.getResponseMsg();
				if (requestResult != 0) {
					showTip(requestMsg);
				} else {
					int serviceResult = dataHelper.getResultCode();
					String serviceMsg = dataHelper.getResultMsg();
					if (serviceResult == 0) {
						List<Map<String, Object>> dataList = dataHelper.getData();
						for (int i = 0; i < dataList.size(); i++) {
							Map<String, Object> data = dataList.get(i);
							String taName = (String) data.get("ta_name");
							// The index key is the upper-cased first pinyin letter of the name;
							// names starting with "长" are filed under "C" whatever PinyinUtils
							// returns.
							String key = PinyinUtils.GetFirstPinyin(taName).toUpperCase();
							if (taName.startsWith("长")) {
								key = "C";
							}
							data.put("key_index", key);
						}
						TaComparator taComparator = new TaComparator();
						// Sorting comes before grouping because the loop below adds a header each
						// time the key differs from the previous row's, so rows with the same key
						// share one header only when they sit next to each other.
						SortUtils.sort(dataList, taComparator);

						// insert a group header row before each new index letter
						String lastKey = "";
						List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
						// Example: keys A, A, B give header A, row, row, header B, row, five
						// entries in all.
						for (int i = 0; i < dataList.size(); i++) {
							Map<String, Object> data = dataList.get(i);
							String key = (String) data.get("key_index");
							if (!key.equals(lastKey)) {
								lastKey = key;
								Map<String, Object> dataGroup = new HashMap<String, Object>();
								dataGroup.put("CommonAdapter_group", 0);
								dataGroup.put("key_index", key);
								listData.add(dataGroup);
							}
							data.put("CommonAdapter_group", 1);
							listData.add(data);
						}
						// Start position 0 replaces the list; any other position appends the new
						// rows after it.
						if (dataHelper.getStartPosition() == 0) {
							mRecordsWrapper.updateData(listData);
						} else {
							mRecordsWrapper.appendData(listData);
						}
						mRecordsWrapper.notifyDataSetChanged();
					} else {
						showTip(serviceMsg);
					}
				}
			}
		});
	}

	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {

	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Menu item 0 closes the page.
		if (itemId == 0) {
			finish();
		}
	}
}
