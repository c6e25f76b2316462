/*
 * Shows a pageable list of margin short-selling limit records and lets the user look up one
 * security code to open its detail page directly. Both flows send the same request through
 * TradeManager: the list request sends empty filters and a start position, and the search request
 * sends only the entered code. The first successful response fills mLstPairs (column label and map
 * key) and, for the list request, mLstGroups (two-key columns); createHeader builds the header row
 * from these once, and the row adapter lays out each row the same way. A later page is appended
 * after the rows already loaded, while a request from position 0 replaces them.
 */
package cn.ixrira.page.trade.margin;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.NameValueGroup;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.utils.CheckInputUtils;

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

public class MTRQLimitPage extends TradeImpl {
	/**
	 * Each record is a Map keyed by the value side of the entries in mLstPairs and mLstGroups.
	 */
	private ListView mLvRecords = null;
	private Wrapper mRecordsWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	/**
	 * Column metadata. Each pair holds a display label (name) and the map key of that column in a
	 * record (value). It is filled only while empty, so it keeps the first response's columns.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();
	/**
	 * Columns that show two record keys stacked in one cell. Group 0 fills the fixed name and
	 * subname views, and the other groups become extra cells.
	 */
	private List<NameValueGroup> mLstGroups = new ArrayList<NameValueGroup>();
	/**
	 * Stays null until onPageBarMenuCreated runs, which is why the request callbacks check it
	 * before switching children.
	 */
	private ViewSwitcher mRefreshView = null;
	private EditText mEdtInput = null;
	private TextView mTvSearch = null;
	private KeyboardHelper mKeyboardHelper = null;

	@Override
	protected void initPage() {
		mEdtInput = (EditText) findViewById(R.id.mtrqlimit_edt_input);
		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// only the custom keyboard appears. This relies on mKeyboardHelper, which initData
		// creates.
		mEdtInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtInput, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mTvSearch = (TextView) findViewById(R.id.mtrqlimit_tv_search);
		mTvSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = mEdtInput.getText().toString();

				// A non-null result is the error text to show. A null result means the code passed
				// the six-character check.
				String errorInfo = CheckInputUtils.checkCode("证券代码", code, 6);
				if (errorInfo != null) {
					showTip(errorInfo);
					return;
				}

				requestRQLimitSearch(code);
			}
		});

		mLvRecords = (ListView) findViewById(R.id.mtrqlimit_listview);
		mLvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = mRecordsWrapper.getItem(position);
				gotoRecordDetail("融券额度详情", mLstPairs, map);
			}
		});
		// Rows are built dynamically, so a recycled convertView must have its scroll content
		// cleared first. Otherwise cells from an earlier row would pile up.
		mRecordsWrapper = new Wrapper(mLvRecords.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> map, int layoutResourceId, View convertView) {
				View v = super.getView(position, map, layoutResourceId, convertView);
				LinearLayout llContent = (LinearLayout) v.findViewById(R.id.item_scrollcontent);
				llContent.removeAllViews();
				llContent.removeAllViewsInLayout();

				// Until the first response has supplied columns, the row is returned with its
				// content cleared.
				if (mLstPairs.size() > 0) {
					TextView tvName = (TextView) v.findViewById(R.id.item_tv_name);
					TextView tvSubName = (TextView) v.findViewById(R.id.item_tv_subname);

					if (mLstGroups.size() == 0) {
						// Without groups, the first pair is the row title and every other pair
						// becomes one cell, coloured by getColor for the record.
						tvName.setText(String.valueOf(map.get(mLstPairs.get(0).getValue())));
						tvSubName.setVisibility(View.GONE);

						int color = getColor(map);
						for (int i = 1; i < mLstPairs.size(); i++) {
							BasicNameValuePair pair = mLstPairs.get(i);

							TextView tv = null;
							// This uses the same label-length test as createHeader, so a header
							// cell and its data cells pick the same variant. For example, a
							// five-character label uses subitem2 and headeritem2, while a
							// four-character label uses subitem1 and headeritem1.
							if (pair.getName().length() > 4)
								tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem2, llContent, false);
							else
								tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem1, llContent, false);

							tv.setTextColor(color);
							tv.setText(String.valueOf(map.get(pair.getValue())));
							llContent.addView(tv);
						}

						return v;
					}

					NameValueGroup group0 = mLstGroups.get(0);
					tvName.setText((String) map.get(group0.getValue1()));
					tvSubName.setText((String) map.get(group0.getValue2()));

					for (int i = 1; i < mLstGroups.size(); i++) {
						NameValueGroup group = mLstGroups.get(i);

						View groupView = LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem3, llContent, false);
						TextView tv1 = (TextView) groupView.findViewById(R.id.item_tv_val1);
						tv1.setText((String) map.get(group.getValue1()));
						TextView tv2 = (TextView) groupView.findViewById(R.id.item_tv_val2);
						tv2.setText((String) map.get(group.getValue2()));
						llContent.addView(groupView);
					}

					int color = getColor(map);
					// Pairs whose key already appears as value1 or value2 of any group are
					// skipped, so no record field is shown twice. For example, with a group on
					// keys a and b and pairs a, b and c, only c gets its own cell.
					for (int i = 0; i < mLstPairs.size(); i++) {
						BasicNameValuePair pair = mLstPairs.get(i);
						final String name = pair.getName();
						final String value = pair.getValue();

						boolean bExistsFlag = false;
						for (int j = 0; j < mLstGroups.size(); j++) {
							NameValueGroup group = mLstGroups.get(j);
							if (group.getValue1().equals(value) || group.getValue2().equals(value)) {
								bExistsFlag = true;
								break;
							}
						}

						if (!bExistsFlag) {
							TextView tv = null;
							if (name.length() > 4)
								tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem2, llContent, false);
							else
								tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem1, llContent, false);

							tv.setTextColor(color);
							tv.setText(String.valueOf(map.get(pair.getValue())));
							llContent.addView(tv);
						}
					}
				}

				return v;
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
				// The next page starts at the number of rows already held. With 20 rows loaded,
				// the request asks for position 20 and the reply is appended.
				requestRQLimit(mRecordsWrapper.getDataCount(), mMoreHelper);
			}
		});
	}

	@Override
	protected void initData() {
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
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
				// The change key toggles between the numeric and letter layouts, keeping the
				// EditText the keyboard is already attached to.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});

		// A code handed in as mGoodsCode is searched right away only if it has six characters, the
		// same length the search button enforces.
		if (mGoodsCode != null && mGoodsCode.length() == 6) {
			mEdtInput.setText(mGoodsCode);
			requestRQLimitSearch(mGoodsCode);
		}
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// The list is reloaded from position 0 on every resume, which replaces any pages appended
		// earlier.
		requestData();
	}

	@Override
	public void requestData() {
		requestRQLimit(0, mEmptyHelper);
	}

	private void requestRQLimit(final int startPos, AbstractNetworkHelper helper) {
		TradeManager tm = TradeManager.getInstance(getContext());
		// The empty strings leave every filter unset, so the reply covers all records from
		// startPos on.
		tm.sendData((byte) 9, (short) 3633,
				new PackageProxyImpl(helper) {
					@Override
					public void onSend(TradeDataHelper packageHelper) {
						packageHelper.setStartPosition(startPos);
						packageHelper.set("start_date", "");
						packageHelper.set("end_date", "");
						packageHelper.set("sec_code", "");
						packageHelper.set("market_code", "");
					}

					@Override
					public void onRequestFail(String tipInfo) {
						super.onRequestFail(tipInfo);
						showTip(tipInfo);
					}

					@Override
					public void onReceive(TradeDataHelper packageHelper) {
						super.onReceive(packageHelper);

						int code = packageHelper.getResponseCode();
						String info = packageHelper.getResponseMsg();

						if (code == 0) {
							int resultCode = packageHelper.getResultCode();
							String resultInfo = packageHelper.getResultMsg();
							if (resultCode == 0) {
								packageHelper.getRowCount();

								// Metadata and the header are set up once. createHeader appends
								// views without clearing them, so calling it again would duplicate
								// the header cells.
								if (mLstPairs.size() == 0) {
									mLstPairs.addAll(packageHelper.getKVPairs());
									if (mLstGroups.size() == 0) {
										mLstGroups.addAll(packageHelper.getKVGroups());
									}
									createHeader();
								}

								// The start position echoed in the reply decides whether to
								// replace or append. The retry path and resume always send 0, and
								// the more button sends the current row count.
								if (packageHelper.getStartPosition() == 0) {
									mRecordsWrapper.updateData(packageHelper.getData());
								} else {
									mRecordsWrapper.appendData(packageHelper.getData());
								}
								mRecordsWrapper.notifyDataSetChanged();
								mMoreHelper.showMore(packageHelper.hasMoreData());
							} else {
								showTip(resultInfo);
							}
						} else {
							showTip(info);
						}
					}

					@Override
					public void onRequestStart() {
						super.onRequestStart();

						if (mRefreshView != null) {
							// Child 1 is shown while a request is running and child 0 once it
							// finishes. Child 0 also carries the manual refresh click set in
							// onPageBarMenuCreated.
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
	 * This uses a plain IPackageProxy with a progress dialog instead of a network helper, so the
	 * list, the empty view and the more view are left untouched.
	 */
	private void requestRQLimitSearch(final String secCode) {
		TradeManager tm = TradeManager.getInstance(getContext());
		tm.sendData((byte) 9, (short) 3633,
				new IPackageProxy() {
					@Override
					public void onSend(TradeDataHelper packageHelper) {
						packageHelper.setStartPosition(0);
						packageHelper.set("start_date", "");
						packageHelper.set("end_date", "");
						packageHelper.set("sec_code", secCode);
						packageHelper.set("market_code", "");
					}

					@Override
					public void onRequestFail(String tipInfo) {
						showTip(tipInfo);
					}

					@Override
					public void onReceive(TradeDataHelper packageHelper) {
						int code = packageHelper.getResponseCode();
						String info = packageHelper.getResponseMsg();

						if (code == 0) {
							int resultCode = packageHelper.getResultCode();
							String resultInfo = packageHelper.getResultMsg();
							if (resultCode == 0) {
								// Only the pairs are captured here, not the groups. The header is
								// built if this reply comes before any list reply.
								if (mLstPairs.size() == 0) {
									mLstPairs.addAll(packageHelper.getKVPairs());
									createHeader();
								}

								int rowCount = packageHelper.getRowCount();
								// Only the first returned row is opened as a detail page. With
								// zero rows, nothing is shown.
								if (rowCount > 0) {
									Map<String, Object> map = packageHelper.getData().get(0);
									gotoRecordDetail("融券额度详情", mLstPairs, map);
								}
							} else {
								showTip(resultInfo);
							}
						} else {
							showTip(info);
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

	/**
	 * This fills the page's header row, which uses the same view ids as a list row. The column
	 * labels are laid out in the same order and with the same skip rule as the row adapter, so
	 * each header cell sits over its data.
	 */
	private void createHeader() {
		LinearLayout llContent = (LinearLayout) findViewById(R.id.item_scrollcontent);

		if (mLstPairs.size() > 0) {
			if (mLstGroups.size() == 0) {
				TextView tvName = (TextView) findViewById(R.id.item_tv_name);
				tvName.setText(mLstPairs.get(0).getName());

				for (int i = 1; i < mLstPairs.size(); i++) {
					BasicNameValuePair pair = mLstPairs.get(i);
					final String name = pair.getName();

					TextView tv = null;
					if (name.length() > 4)
						tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem2, llContent, false);
					else
						tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem1, llContent, false);

					tv.setText(name);
					llContent.addView(tv);
				}

				return;
			}

			NameValueGroup group0 = mLstGroups.get(0);
			TextView tvName = (TextView) findViewById(R.id.item_tv_name);
			tvName.setText(group0.getGroupName());

			for (int i = 1; i < mLstGroups.size(); i++) {
				NameValueGroup group = mLstGroups.get(i);
				final String groupName = group.getGroupName();

				TextView tv = null;
				if (groupName.length() > 4)
					tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem2, llContent, false);
				else
					tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem1, llContent, false);

				tv.setText(groupName);
				llContent.addView(tv);
			}

			for (int i = 0; i < mLstPairs.size(); i++) {
				BasicNameValuePair pair = mLstPairs.get(i);
				final String name = pair.getName();
				final String value = pair.getValue();

				boolean bExistsFlag = false;
				for (int j = 0; j < mLstGroups.size(); j++) {
					NameValueGroup group = mLstGroups.get(j);
					if (group.getValue1().equals(value) || group.getValue2().equals(value)) {
						bExistsFlag = true;
						break;
					}
				}

				if (!bExistsFlag) {
					TextView tv = null;
					if (name.length() > 4)
						tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem2, llContent, false);
					else
						tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem1, llContent, false);

					tv.setText(name);
					llContent.addView(tv);
				}
			}
		}

	}

	@Override
	public void onPageBarMenuItemSelected(int id, BarMenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Menu item 0 closes the page, and other ids are ignored.
		switch (itemId) {
		case 0:
			finish();
			break;
		}
	}

	@Override
	protected void onPageBarMenuCreated(int id, BarMenu barMenu) {
		// The bar item with id 2 is expected to hold a ViewSwitcher as its custom view.
		BarMenuCustomItem customItem = (BarMenuCustomItem) barMenu.getItemById(2);
		mRefreshView = (ViewSwitcher) customItem.getCustomView(); 
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}

	@Override
	public boolean needPauseAndResumeWhenSwitch() {
		return false;
	}
}
