/*
 * Lets the user look up securities by typing on a custom on-screen keyboard. While the input is
 * empty it shows recently viewed codes; from three characters on it shows server search results.
 * One ListView and its Wrapper carry both lists, and updateRecently and the search branch of
 * onDataResponse both fill it with maps that have the same five keys getView reads. Text changes
 * drive searchGoods, whose SearchStockPackage reply replaces the rows. On resume, requestRecently
 * asks for quotes of the recent codes, and the QuoteListPackage reply updates the shared Goods
 * objects before the recent list is rebuilt.
 */
package cn.ixrira.page;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.Goods;
import cn.ixrira.data.GoodsManager;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.RecentlyInfo;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.QuoteListPackage;
import cn.ixrira.data.pkg.quote.SearchStockPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.utils.QuoteUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchPage extends PageImpl {
	private ListView mLvSearch = null;
	/**
	 * Shared by the recent list and the search results; it is created near the end of initPage,
	 * which is why updateRecently checks it for null.
	 */
	private Wrapper mSearchWrapper = null;
	private EditText mEdtInput = null;
	private KeyboardHelper mKeyboardHelper = null;
	private TextView mTvHint = null;
	/**
	 * Extra row keys placed next to goodsname, goodscode and goodstype; getView unboxes
	 * ITEM_IN_ZXG as a Boolean, so every row map must hold it.
	 */
	private final String ITEM_REALCODE = "item_realCode";
	private final String ITEM_IN_ZXG = "item_in_zxg";
	private ProgressBar mProgressBar = null;
	/**
	 * Shown only when the recent list has rows and the input is empty.
	 */
	private TextView mTvClear = null;

	@Override
	protected void initPage() {
		mTvHint = (TextView) findViewById(R.id.search_tv_hint);
		mTvHint.setText("最近浏览");
		// The custom KeyboardView replaces the system input method for this page, and key previews
		// are turned off.
		mKeyboardHelper = new KeyboardHelper(getContext(), (KeyboardView) findViewById(R.id.search_keyboard));
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
			@Override
			public void onShift() {

			}

			@Override
			public void onDone() {

			}

			@Override
			public void onChange() {
				// Toggles the layout: from the numbers layout it goes to letters, and from any
				// other layout, letters included, it goes back to numbers.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mEdtInput, R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mEdtInput, R.xml.keyboard_stock_numbers);
				}
			}
		});

		mEdtInput = (EditText) findViewById(R.id.search_edt_input);
		// Returning true consumes the touch, so the EditText never handles it and the custom
		// keyboard opens in place of the system one.
		mEdtInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showKeyboard();
				return true;
			}
		});
		mEdtInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = mEdtInput.getText().toString();

				// Any text hides the clear view; emptying the box restores the recent list, and
				// updateRecently then decides whether the clear view comes back.
				if (text.length() > 0) {
					mTvHint.setText("查询结果");
					if (mTvClear != null) {
						mTvClear.setVisibility(View.GONE);
					}
				}
				else {
					mTvHint.setText("最近浏览");
					updateRecently();
				}

				// One or two characters only change the hint. From three on, each change either
				// opens the system info page when the lower-cased text equals SystemInfoPage.KEY,
				// or searches with the upper-cased text, so "abc" is sent as "ABC".
				if (text.length() > 2) {
					if (text.toLowerCase().equals(SystemInfoPage.KEY)) {
						PageIntent intent = new PageIntent(SearchPage.this, PageUri.parseFromXml(getContext(), R.xml.page_systeminfo));
						startPage(intent);
					} else {
						searchGoods(text.toUpperCase());
					}
				}
			}
		});
		mLvSearch = (ListView) findViewById(R.id.search_listview);
		mLvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions outside the wrapper's data count are ignored.
				if (position >= 0 && position < mSearchWrapper.getDataCount()) {
					String code = (String) mSearchWrapper.getItem(position).get("goodscode");
					// Fund codes hide the stock page if it is visible and open the fund quote
					// without finishing; any other code finishes this page first, then opens its
					// quote.
					if (QuoteUtils.isFund(code)) {
						if (!SecurityHome.mPageStock.isHidden()) {
							getFragmentManager().beginTransaction().hide(SecurityHome.mPageStock).commitAllowingStateLoss();
						}
						gotoFundQuote(code, false);
					} else {
						finish();
						gotoQuote(code);
					}
				}
			}
		});
		mLvSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					hideSysKeyboard();
					mKeyboardHelper.hideKeyboard();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		mSearchWrapper = new Wrapper(mLvSearch.getAdapter()) {
			@Override
			public View getView(int position, final Map<String, Object> map, int layout, View convertView) {
				final String name = (String) map.get("goodsname");
				final String code = (String) map.get("goodscode");
				// These unboxing casts need goodstype and ITEM_IN_ZXG in every map, or they throw.
				final int type = (Integer) map.get("goodstype");
				final boolean isInZXG = (Boolean) map.get(ITEM_IN_ZXG);
				final String realCode = (String) map.get(ITEM_REALCODE);

				TextView tvType = (TextView) convertView.findViewById(R.id.item_tv_goodstype);
				TextView tvHint = (TextView) convertView.findViewById(R.id.item_tv_hint);
				if (isInZXG) {
					tvHint.setVisibility(View.VISIBLE);
				} else {
					tvHint.setVisibility(View.INVISIBLE);
				}
				// The market label is shown only for an all-digit real code with type 0, 1, 2 or
				// 13; for example, a numeric code with type 5 hides the label.
				if (isNumeric(realCode)) {
					tvType.setVisibility(View.VISIBLE);
					if (type == 0) {
						tvType.setText("沪A");
					} else if (type == 1) {
						tvType.setText("深A");
					} else if (type == 2) {
						tvType.setText("港股");
					} else if (type == 13) {
						tvType.setText("港股通");
					} else {
						tvType.setVisibility(View.GONE);
					}
				} else {
					tvType.setVisibility(View.GONE);
				}
				TextView tvGoodsName = (TextView) convertView.findViewById(R.id.item_tv_goodsname);
				tvGoodsName.setText(name);
				tvGoodsName.setTextColor(mTextColor);

				TextView tvGoodsCode = (TextView) convertView.findViewById(R.id.item_tv_goodscode);
				tvGoodsCode.setText(code);

				final ImageView ivAddOrDel = (ImageView) convertView.findViewById(R.id.item_iv_addordel);
				// Fund rows get no add or delete icon, which keeps the invisible view's space in
				// the row.
				if (QuoteUtils.isFund(code)) {
					ivAddOrDel.setVisibility(View.INVISIBLE);
				} else {
					ivAddOrDel.setVisibility(View.VISIBLE);
					ivAddOrDel.setImageResource((isInZXG) ? R.drawable.img_del : R.drawable.img_add);
					ivAddOrDel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							OptionalInfo info = DataModule.getInstance().getOptionalInfo();
							// isInZXG is captured at bind time, so the map is updated and the list
							// rebound to give the next click the new state.
							if (!isInZXG) {
								// The OptionalInfo list changes first; the server request is sent
								// only when that change reports success.
								boolean flag = info.addGoods(0, code, name);
								if (flag) {
									map.put(ITEM_IN_ZXG, true);
									notifyDataSetChanged();
									requestAddOptional(code);
								}
							} else {
								boolean flag = info.delGoods(code);
								if (flag) {
									map.put(ITEM_IN_ZXG, false);
									notifyDataSetChanged();
									requestDeleteOptional(code);
								}
							}
						}
					});
				}
				convertView.setBackgroundResource(SecurityHome.mItemSelector);

				// The base getView runs last, after this row's views are filled.
				return super.getView(position, map, layout, convertView);
			}
		};

		mProgressBar = (ProgressBar) findViewById(R.id.search_progressbar);
		mTvClear = (TextView) findViewById(R.id.search_tv_clear);
		mTvClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the recent list, saves it through the DB helper, then rebuilds the now
				// empty list, which also hides this view.
				RecentlyInfo r = DataModule.getInstance().getRecentlyInfo();
				r.clear();
				r.save(getDBHelper());
				updateRecently();
			}
		});
	}

	/**
	 * Walks from the last character back and returns true once every character is a digit, so the
	 * empty string counts as numeric. For example, "12A4" checks '4', then stops at 'A' and
	 * returns false.
	 */
	public boolean isNumeric(String keyword) {
		int i = keyword.length();
		do {
			if (--i < 0)
				return true;
		} while (keyword.charAt(i) >= '0' && keyword.charAt(i) <= '9');
		return false;
	}

	private void updateRecently() {
		GoodsManager manager = GoodsManager.getInstance();
		RecentlyInfo recently = DataModule.getInstance().getRecentlyInfo();
		List<String> goodsCodes = recently.getGoodsCodeList();
		List<Map<String, Object>> datas = new ArrayList<>();
		Map<String, Object> item = null;
		OptionalInfo zxg = DataModule.getInstance().getOptionalInfo();
		Goods goods = null;
		String code;
		for (int i = 0; i < goodsCodes.size(); i++) {
			goods = manager.getGoods(goodsCodes.get(i));
			code = goods.getGoodsCode();
			// Keeps the two name stores in sync: a name the Goods already has overwrites the
			// recent entry, and otherwise the name stored with the recent entry fills the Goods.
			if (goods.hasGoodsName()) {
				recently.setGoodsName(code, goods.getGoodsName());
			} else {
				goods.setGoodsName(recently.getGoodsName(code));
			}
			item = new HashMap<>();
			item.put("goodsname", goods.getGoodsName());
			item.put("goodscode", code);
			// The row type is derived from the code through QuoteUtils, not from any stored goods
			// type.
			item.put("goodstype", QuoteUtils.getMarketCode(code));
			item.put(ITEM_REALCODE, QuoteUtils.getRealCode(code));
			item.put(ITEM_IN_ZXG, zxg.hasGoods(code));
			datas.add(item);
		}

		if (mTvClear != null) {
			mTvClear.setVisibility((datas.size() > 0) ? View.VISIBLE : View.GONE);
		}

		if (mSearchWrapper != null) {
			mSearchWrapper.updateData(datas);
			mSearchWrapper.notifyDataSetChanged();
		}
	}

	@Override
	protected void initData() {
		// Opens the custom keyboard on the numbers layout and fills the list with recent codes
		// before any quote reply arrives.
		showKeyboard();
		updateRecently();
	}

	@Override
	protected void onPagePause() {
		super.onPagePause();
		hideKeyboard();
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Each resume refreshes quotes for the recent codes. The response's QuoteListPackage
		// branch then rebuilds the list through updateRecently while the box is empty.
		requestRecently();
	}

	@Override
	protected void showProgress() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void dismissProgress() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	private void requestRecently() {
		RecentlyInfo r = DataModule.getInstance().getRecentlyInfo();
		List<String> ls = r.getGoodsCodeList();
		// An empty recent list sends no request, so no progress bar is shown.
		if (ls.size() > 0) {
			QuoteListPackage listPkg = new QuoteListPackage(new QuoteFrameHead((short) 0));
			// The list type and bit flag are sent as they are; the reply's own flag word decides
			// which fields are parsed in onDataResponse.
			listPkg.setListType(106);
			String[] codes = new String[ls.size()];
			for (int i = 0; i < codes.length; i++) {
				codes[i] = ls.get(i);
			}
			listPkg.setGoodsCodes(codes);
			listPkg.setBitFlag(0x81FF);
			requestQuote(listPkg, new AbstractNetworkHelper(null) {
				@Override
				public void onRequestSuccess(View v) {

				}

				@Override
				public void onRequestStart(View v) {
					showProgress();
				}

				@Override
				public void onRequestFinish(View v) {
					dismissProgress();
				}

				@Override
				public void onRequestFailure(View v) {

				}

				@Override
				public void onDecodeFailure(View v) {

				}

			});
		}
	}

	private void searchGoods(String keywords) {
		// Outstanding requests are cancelled before each search, since every change past two
		// characters starts a new one.
		cancelRequests();
		SearchStockPackage pkg = new SearchStockPackage(new QuoteFrameHead((short) 0));
		pkg.setKeyWords(keywords);
		requestQuote(pkg, new AbstractNetworkHelper(null) {
			@Override
			public void onRequestSuccess(View v) {

			}

			@Override
			public void onRequestStart(View v) {
				showProgress();
			}

			@Override
			public void onRequestFinish(View v) {
				dismissProgress();
			}

			@Override
			public void onRequestFailure(View v) {

			}

			@Override
			public void onDecodeFailure(View v) {

			}
		});
	}

	private void showKeyboard() {
		// The system input method is hidden first so only the custom keyboard is on screen.
		hideSysKeyboard();
		mKeyboardHelper.showKeyboard(mEdtInput, R.xml.keyboard_stock_numbers);
	}

	private void hideKeyboard() {
		hideSysKeyboard();
		mKeyboardHelper.hideKeyboard();
	}

	private void hideSysKeyboard() {
		// The null guard covers calls made before initPage has found the input.
		if (mEdtInput != null) {
			mEdtInput.clearFocus();
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEdtInput.getWindowToken(), 0); //强制隐藏键盘
		}
	}

	@Override
	protected void onDataResponse(DataPackageImpl respPkg) {
		super.onDataResponse(respPkg);
		if (respPkg instanceof SearchStockPackage) {
			SearchStockPackage pkg = (SearchStockPackage) respPkg;
			byte[] bytes = pkg.getResponseData(0xB7F);
			// Old rows are cleared before parsing, so a reply without data leaves the list empty.
			mSearchWrapper.clearData();
			OptionalInfo zxg = DataModule.getInstance().getOptionalInfo();
			if (bytes != null) {
				StructResponse response = new StructResponse(bytes);
				// The reply starts with a row count, followed by rows of code string, name string
				// and type byte, read in that order.
				int rows = response.readShort();
				GoodsManager manager = GoodsManager.getInstance();
				Goods goods;
				String code, name;
				int type;
				List<Map<String, Object>> datas = new ArrayList<>();
				Map<String, Object> item;
				for (int i = 0; i < rows; i++) {
					code = response.readString();
					goods = manager.getGoods(code);
					name = response.readString();
					goods.setGoodsName(name);
					// The read type is stored on the shared Goods, but the row's goodstype still
					// comes from the code.
					type = response.readByte();
					goods.setGoodsType(type);

					item = new HashMap<>();
					item.put("goodsname", name);
					item.put("goodscode", code);
					item.put("goodstype", QuoteUtils.getMarketCode(code));
					item.put(ITEM_REALCODE, QuoteUtils.getRealCode(code));
					item.put(ITEM_IN_ZXG, zxg.hasGoods(code));
					datas.add(item);
				}
				mSearchWrapper.updateData(datas);
			}
			// The list is notified even when there is no data, so the cleared list is shown.
			mSearchWrapper.notifyDataSetChanged();
		} else if (respPkg instanceof QuoteListPackage) {
			QuoteListPackage pkg = (QuoteListPackage) respPkg;
			byte[] bytes = pkg.getResponseData(0xB8B);

			if (bytes != null) {
				try {
					StructResponse response = new StructResponse(bytes);
					// The header is four shorts: list type, field flag word, one skipped value and
					// the row count.
					int type = response.readShort();
					int flag = response.readShort();
					response.readShort();
					int rows = response.readShort();
					// Each name is a bit position in the flag word; bits 9 to 12 and 14 read
					// nothing, and bit 13 is tested directly further down.
					int flagVol = 0, flagNP = 1, flagCurrVol = 2, flagLB = 3, flagHSL = 4, flagZhangSu = 5, flagWB = 6;
					int flagMineNum = 7, flagSYLSJL = 8, flagMarginFlag = 15;
					Goods goods;
					for (int i = 0; i < rows; i++) {
						String code = response.readString();
						goods = getGoodsManager().getGoods(code);
						String name = response.readString();
						goods.setGoodsName(name);
						goods.mPriceDecimLen = response.readByte();
						goods.mGoodsType = response.readByte();
						goods.mLastPrice = response.readInt();
						goods.mOpen = response.readInt();
						goods.mCurrPrice = response.readInt();
						goods.mHigh = response.readInt();
						goods.mLow = response.readInt();
						goods.mAmount = response.readInt();
						// Type 105 rows carry one extra short after the amount, which is skipped.
						if (type == 105) {
							response.readShort();
						}
						// Reads must follow the stream order. For example, a flag of 0x0003 reads
						// the volume unit, the volume and NP, then nothing more for that row.
						if ((flag >>> flagVol & 1) != 0) {
							goods.mVolUnit = response.readShort();
							goods.mVolume = response.readInt();
						}
						if ((flag >>> flagNP & 1) != 0) {
							goods.mNP = response.readInt();
						}
						if ((flag >>> flagCurrVol & 1) != 0) {
							goods.mCurrVolume = response.readInt();
						}
						if ((flag >>> flagLB & 1) != 0) {
							goods.mLB = response.readShort();
						}
						if ((flag >>> flagHSL & 1) != 0) {
							goods.mHSL = response.readShort();
						}
						if ((flag >>> flagZhangSu & 1) != 0) {
							goods.mZhangSu = response.readShortWithSign();
						}
						if ((flag >>> flagWB & 1) != 0) {
							goods.mWB = response.readShortWithSign();
						}
						if ((flag >>> flagMineNum & 1) != 0) {
							goods.mMineNum = response.readByte();
						}
						if ((flag >>> flagSYLSJL & 1) != 0) {
							goods.mSYL = response.readIntWithSign();
							goods.mSJL = response.readIntWithSign();
						}
						if ((flag >>> 13 & 1) != 0) {
							goods.mLastCC = response.readInt();
							goods.mLastClosePrice = response.readInt();
							goods.mCC = response.readInt();
							goods.mClosePrice = response.readInt();
						}
						if ((flag >>> flagMarginFlag & 1) != 0) {
							int marginFlag = response.readByte();
							goods.mMarginFlag = marginFlag;
						}
						// mZC is derived from the current and previous values; when bit 13 is
						// clear, both come from whatever the Goods held before.
						goods.mZC = goods.mCC - goods.mLastCC;
					}
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				// The recent list is rebuilt from the refreshed Goods only while the input is
				// empty, so search results on screen stay as they are.
				if (mEdtInput.getText().length() == 0) {
					updateRecently();
				}
			}
		}
	}

	@Override
	public void onPageBarMenuItemSelected(int barid, BarMenuItem menuItem) {
		int menuid = menuItem.getItemId();
		// Menu item 0 closes the page.
		if (menuid == 0) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the custom keyboard is up, back closes only the keyboard and consumes the key;
		// otherwise the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && mKeyboardHelper != null && mKeyboardHelper.isShowing()) {
			mKeyboardHelper.hideKeyboard();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
