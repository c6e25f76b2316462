/*
 * Builds the margin financing buy order screen: a ten-level quote ladder and price info in a chart
 * view, above a form for code, price, amount and purchasable quantity. Typing a six-character code
 * requests a quote. The first quote callback loads the price step, amount step, market code,
 * default price and account; later callbacks only refresh the shown quote and restart the quote
 * task. Price and amount edits, amount focus and retry request the purchasable quantity, which the
 * fraction buttons split into whole hundreds. Submitting validates the fields, shows a confirm
 * dialog and sends the order. initData uses the form items that initPage looks up, so initPage has
 * to run first.
 */
package cn.ixrira.page.trade.margin;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.data.pkg.trade.TradeQuotePackage;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.helper.BalanceHelper;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.text.DecimalFormat;
import java.util.List;

// 融资买入
public class MTRZEntrustPage extends TradeImpl implements android.view.View.OnClickListener,
		android.text.TextWatcher {
	private FormItem mCodeItem = null;
	private FormItem mNameItem = null;
	private FormItem mPriceItem = null;
	private FormItem mAccountItem = null;
	private FormItem mAmountItem = null;
	private FormItem mMaxCountItem = null;
	private FormItem mPriceInfoItem = null;
	private TextView mTvPrice = null;
	private TextView mTvZF = null;
	private FormItem mBtnsItem = null;
	private FormView mFormView = null;
	private EditText mEdtCode = null;
	private EditText mEdtPrice = null;
	private TextView mTvName = null;
	private EditText mEdtAmount = null;
	private Button mBtnSubmit = null;
	private Button mBtnClear = null;
	private TextView mTvMaxAmount = null;
	/**
	 * Ladder atoms in display order: indices 0 to 4 hold sell5 down to sell1, and 5 to 9 hold buy1
	 * up to buy5; onUpdateQuote fills them by the same index.
	 */
	private KVTextLayer.KVTextAtom mTradeTexts[] = new KVTextLayer.KVTextAtom[10];

	private ChartView mCvMMP = null;
	private KVTextLayer mKVMMPLayer = null;
	private KVTextLayer mKVBaseInfoLayer = null;
	private KVTextLayer.KVTextAtom mKVZT = null;
	private KVTextLayer.KVTextAtom mKVDT = null;
	/**
	 * Set to "61" in initData and sent as entrust_type in both the order request and the
	 * purchasable quantity request.
	 */
	private String mEntrustType = "";

	private List<SecAccountInfo> mAccountInfos = null;
	private KeyboardHelper mKeyboardHelper = null;
	/**
	 * Market code from the first quote; the requests fall back to it when no account is chosen.
	 */
	private String mMarketCode = "";
	private BalanceHelper mBalanceHelper = null;
	/**
	 * Default tick for the price buttons; the first quote replaces it with the package's own step.
	 */
	private double mPriceStep = 0.01f;
	/**
	 * Default step for the amount buttons; the first quote replaces it.
	 */
	private long mAmountStep = 100;
	private DecimalFormat mPriceFormat = new DecimalFormat("0.00");
	private BalanceHelper mRZRQBalanceHelper = null;
	/**
	 * Last price produced by the price buttons. The delayed max count task reads this value rather
	 * than the text field, so typed prices are not seen by it.
	 */
	private String mNewPrice = "";

	/**
	 * Created with the page, so the posted task runs on that thread's looper, which is where the
	 * views are touched.
	 */
	private Handler mMaxCountHandler = new Handler();
	/**
	 * Reads mGoodsCode and mNewPrice when it runs, not when it was posted, so the newest values
	 * are used.
	 */
	private Runnable mMaxCountTask = new Runnable() {
		@Override
		public void run() {
			requestMaxCount(mGoodsCode, mNewPrice);
		}
	};

	@Override
	protected void initPage() {
		mCvMMP = (ChartView) findViewById(R.id.mtrzentrust_chartview);

		// A tap on a base info atom copies its text into the price field; a tap on a ladder atom
		// copies its label, because the ladder keeps the price in the label and the volume in the
		// text.
		mKVBaseInfoLayer = (KVTextLayer) mCvMMP
				.getLayerByTag("layer_baseinfo");
		mKVBaseInfoLayer
				.setOnTextClickListener(new KVTextLayer.OnTextClickListener() {
					@Override
					public void onTextClick(KVTextLayer.KVTextAtom atom) {
						mEdtPrice.setText(atom.getText());
					}
				});
		mKVZT = mKVBaseInfoLayer.getKVTextAtom("zt");
		mKVDT = mKVBaseInfoLayer.getKVTextAtom("dt");

		mKVMMPLayer = (KVTextLayer) mCvMMP
				.getLayerByTag("layer_mmp");

		mKVMMPLayer
				.setOnTextClickListener(new KVTextLayer.OnTextClickListener() {
					@Override
					public void onTextClick(KVTextLayer.KVTextAtom atom) {
						mEdtPrice.setText(atom.getLabel());
					}
				});

		// The tags are fetched in ladder order so that index i matches the branch for i in
		// onUpdateQuote.
		mTradeTexts[0] = mKVMMPLayer
				.getKVTextAtom("sell5");
		mTradeTexts[1] = mKVMMPLayer
				.getKVTextAtom("sell4");
		mTradeTexts[2] = mKVMMPLayer
				.getKVTextAtom("sell3");
		mTradeTexts[3] = mKVMMPLayer
				.getKVTextAtom("sell2");
		mTradeTexts[4] = mKVMMPLayer
				.getKVTextAtom("sell1");

		mTradeTexts[5] = mKVMMPLayer
				.getKVTextAtom("buy1");
		mTradeTexts[6] = mKVMMPLayer
				.getKVTextAtom("buy2");
		mTradeTexts[7] = mKVMMPLayer
				.getKVTextAtom("buy3");
		mTradeTexts[8] = mKVMMPLayer
				.getKVTextAtom("buy4");
		mTradeTexts[9] = mKVMMPLayer
				.getKVTextAtom("buy5");

		mFormView = (FormView) findViewById(R.id.mtrzentrust_form);

		mPriceInfoItem = mFormView.getItem(R.id.mtrzentrust_item_priceinfo);
		mTvPrice = (TextView) mPriceInfoItem
				.getView("val1");
		mTvZF = (TextView) mPriceInfoItem.getView("val2");

		mMaxCountItem = mFormView.getItem(R.id.mtrzentrust_item_maxcount);
		// Owns the flipper inside the max count item; the same helper is passed to
		// PackageProxyImpl in requestMaxCount.
		mBalanceHelper = new BalanceHelper(mMaxCountItem
				.getView(R.id.balance_viewflipper));
		// Retry repeats the max count request under the same checks as the amount focus listener.
		mBalanceHelper.setOnRetryListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String stockCode = mEdtCode.getText().toString();
				String price = mEdtPrice.getText().toString();
				// Needs a six-character code and a price that parses above zero; an unparsable
				// price leaves dblPrice at 0 and nothing is sent.
				if (stockCode.length() == 6 && price.length() > 0) {
					double dblPrice = 0;
					try {
						dblPrice = Double.parseDouble(price);
					} catch (Exception e) {
					}
					if (dblPrice > 0) {
						requestMaxCount(stockCode, price);
					}
				}
			}
		});
		mTvMaxAmount = (TextView) mMaxCountItem
				.getView("val");

		mAmountItem = mFormView.getItem(R.id.mtrzentrust_item_amount);
		ImageView ivAmountSub = (ImageView) mAmountItem
				.getView(R.id.inputamount_iv_sub);
		// The listeners below read mEdtAmount only when clicked, so it being assigned after them
		// is fine.
		ivAmountSub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String amount = mEdtAmount.getText().toString();
				if (amount.length() > 0) {
					try {
						long lAmount = Long.parseLong(amount);
						lAmount -= mAmountStep;
						// Only values above zero are applied: 100 minus a step of 100 gives 0, so
						// the field stays at 100. Unparsable text is ignored.
						if (lAmount > 0) {
							String newAmount = String.valueOf(lAmount);
							mEdtAmount.setText(newAmount);
							mEdtAmount.setSelection(newAmount.length());
						}
					} catch (Exception e) {
					}
				}
			}
		});

		ImageView ivAmountPlus = (ImageView) mAmountItem
				.getView(R.id.inputamount_iv_plus);
		// Adds one step; an empty field starts at one step, for example "100".
		ivAmountPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String amount = mEdtAmount.getText().toString();
				if (amount.length() > 0) {
					try {
						long lAmount = Long.parseLong(amount);
						String newAmount = String.valueOf(lAmount + mAmountStep);
						mEdtAmount.setText(newAmount);
						mEdtAmount.setSelection(newAmount.length());
					} catch (Exception e) {
					}
				} else {
					String newAmount = String.valueOf(mAmountStep);
					mEdtAmount.setText(newAmount);
					mEdtAmount.setSelection(newAmount.length());
				}
			}
		});
		mEdtAmount = (EditText) mAmountItem.getView("val");
		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// the custom trade keyboard is shown instead.
		mEdtAmount.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtAmount,
						R.xml.keyboard_stock_trade);
				return true;
			}
		});
		// Gaining focus refreshes the purchasable quantity for the current code and price.
		mEdtAmount.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean focused) {
				if (focused) {
					String stockCode = mEdtCode.getText().toString();
					String price = mEdtPrice.getText().toString();
					if (stockCode.length() == 6 && price.length() > 0) {
						double dblPrice = 0;
						try {
							dblPrice = Double.parseDouble(price);
						} catch (Exception e) {
						}
						if (dblPrice > 0) {
							requestMaxCount(stockCode, price);
						}
					}
				}
			}
		});
		// The page itself watches amount and price, so any change in either ends in
		// afterTextChanged.
		mEdtAmount.addTextChangedListener(this);

		mPriceItem = mFormView.getItem(R.id.mtrzentrust_item_price);
		ImageView ivSub = (ImageView) mPriceItem
				.getView(R.id.inputprice_iv_sub);
		// Steps the price down one tick, but never below one tick: 10.00 minus 0.01 gives "9.99",
		// while 0.01 minus 0.01 gives 0, which fails the check and leaves the field alone.
		ivSub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String price = mEdtPrice.getText().toString();
				if (price.length() > 0) {
					try {
						double dblPrice = Double.parseDouble(price);
						dblPrice -= mPriceStep;
						if (dblPrice >= mPriceStep) {
							mNewPrice = mPriceFormat.format(dblPrice);
							mEdtPrice.setText(mNewPrice);
							mEdtPrice.setSelection(mNewPrice.length());
							// Debounced, so several quick taps send a single max count request
							// using the last price.
							startQueryMaxCountTask();
						}
					} catch (Exception e) {
					}
				}
			}
		});
		ImageView ivPlus = (ImageView) mPriceItem
				.getView(R.id.inputprice_iv_plus);
		ivPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String price = mEdtPrice.getText().toString();
				if (price.length() > 0) {
					try {
						double dblPrice = Double.parseDouble(price);
						// No lower bound is needed going up; the result is formatted with the
						// quote's price format before display.
						dblPrice += mPriceStep;
						mNewPrice = mPriceFormat.format(dblPrice);
						mEdtPrice.setText(mNewPrice);
						mEdtPrice.setSelection(mNewPrice.length());
						startQueryMaxCountTask();
					} catch (Exception e) {
					}
				}
			}
		});

		mEdtPrice = (EditText) mPriceItem.getView("val");
		mEdtPrice.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtPrice,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mEdtPrice.addTextChangedListener(this);

		mAccountItem = mFormView.getItem(R.id.mtrzentrust_item_account);
		// The account row is hidden, but its value still holds the index used for the dialog and
		// for the max count account.
		mAccountItem.setVisibility(View.GONE);

		mNameItem = mFormView.getItem(R.id.mtrzentrust_item_name);
		mTvName = (TextView) mNameItem.getView("val");

		mCodeItem = mFormView.getItem(R.id.mtrzentrust_item_code);
		mEdtCode = (EditText) mCodeItem.getView("val");
		mEdtCode.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtCode,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		// Every edit of the code field stores it in the inherited mGoodsCode. Six characters
		// trigger a quote; any other length clears the dependent fields but leaves the code.
		mEdtCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				mGoodsCode = mEdtCode.getText().toString();
				if (mGoodsCode.length() == 6) {
					requestQuote(mGoodsCode, true);
				} else {
					resetDataWithoutCode();
				}
			}
		});

		mBtnsItem = mFormView.getItem(R.id.mtrzentrust_item_btns);
		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		// Checks run in a fixed order, and the first failing one shows its tip and stops: empty
		// code, code not six characters, empty price, price zero or unparsable, empty amount,
		// amount zero or unparsable.
		mBtnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final String code = mEdtCode.getText().toString();
				final String name = mTvName.getText().toString();
				if (code.length() == 0) {
					showTip("请输入证券代码!");
				} else if (code.length() != 6) {
					showTip("证券代码输入不正确!");
				} else {
					final String price = mEdtPrice.getText().toString();
					if (price.length() == 0) {
						showTip("请输入委托价格!");
					} else {
						try {
							if (Double.parseDouble(price) == 0) {
								showTip("委托价格不能为0!");
								return;
							}
						} catch (Exception e) {
							showTip("委托价格输入错误，请重新输入!");
							return;
						}
						final String amount = mEdtAmount.getText().toString();
						if (amount.length() == 0) {
							showTip("请输入委托数量!");
						} else {
							try {
								if (Long.parseLong(amount) == 0) {
									showTip("委托数量不能为0!");
									return;
								}
							} catch (Exception e) {
								showTip("委托数量输入错误，请重新输入!");
								return;
							}
							final ConfirmListDialog dlg = new ConfirmListDialog(
									MTRZEntrustPage.this);

							// With no credit accounts, index 0 and an empty account string are
							// shown; otherwise the hidden account item's value selects the entry.
							int secAccountIndex = 0;
							SecAccountInfo account = null;
							if (mAccountInfos.size() > 0) {
								secAccountIndex = (Integer) mAccountItem
										.getValue("val");
								account = mAccountInfos.get(secAccountIndex);
							}
							String strAccount = "";
							if (account != null) {
								strAccount = account.getAccount();
							}
							dlg.setTitle("委托提示");
							dlg.setAccountList(mAccountInfos, secAccountIndex);
							dlg.addPair(new NameValuePair("股东账号", strAccount));
							dlg.addPair(new NameValuePair("证券名称", name));
							dlg.addPair(new NameValuePair("证券代码", code));
							dlg.addPair(new NameValuePair("委托价格", price));
							dlg.addPair(new NameValuePair("委托数量", amount));

							dlg.setMessage("是否确定提交以上委托?");
							// The order uses the account picked in the dialog, which may differ
							// from the index passed in.
							dlg.setOnOkListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									requestEntrust(code, price, amount,
											dlg.getAccount());
								}
							});
							dlg.show();
						}
					}
				}
			}
		});

		mBtnClear = (Button) mBtnsItem.getView("btn_clear");
		// The second button is repurposed in initData to open the financing limit page.
		mBtnClear.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initData() {
		// The key action listener only reacts to onChange, toggling between the numbers and
		// letters layouts for the current field.
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		mKeyboardHelper
				.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
					@Override
					public void onShift() {
					}

					@Override
					public void onDone() {
					}

					@Override
					public void onChange() {
						if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
							mKeyboardHelper.showKeyboard(
									mKeyboardHelper.getEditText(),
									R.xml.keyboard_stock_letters);
						} else {
							mKeyboardHelper.showKeyboard(
									mKeyboardHelper.getEditText(),
									R.xml.keyboard_stock_numbers);
						}
					}
				});
		// Hands the helper the max count value view; what the base class does with it is decided
		// there.
		initKeyboardHelper(mKeyboardHelper,
				(TextView) mMaxCountItem.getView("val"),
				true);

		mPriceInfoItem.render("{lbl1:最新,lbl2:涨幅}");
		mNameItem.render("{lbl:证券名称}");
		mAccountItem.render("{lbl:股东账号}");
		mPriceItem.render("{lbl:买入价格}");
		mAmountItem.render("{lbl:买入数量}");
		mMaxCountItem.render("{lbl:可买数量}");

		mBtnSubmit.setText("融资买入");
		mEntrustType = "61";
		mBtnClear.setText("融资额度");
		mBtnClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PageIntent intent = new PageIntent(MTRZEntrustPage.this,
						PageUri.parseFromXml(getContext(),
								R.xml.trade_mtrzlimit));
				startPage(intent);
			}
		});

		// Credit accounts come from the user entry with index 2; the list is set on the hidden
		// account item.
		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(2);
		mAccountInfos = userInfo.getSecAccountsForCredit();
		mAccountItem.setValue("val", mAccountInfos);

		// A preset six-character code is placed in the field, which fires the code watcher and so
		// requests the quote; the keyboard then opens on price. Otherwise it opens on code.
		if (mGoodsCode != null && mGoodsCode.length() == 6) {
			mEdtCode.setText(mGoodsCode);
			mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
		} else {
			mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
		}

	}

	/**
	 * Cancels any pending task before posting, so only the latest request within 500 ms fires.
	 */
	private void startQueryMaxCountTask() {
		mMaxCountHandler.removeCallbacks(mMaxCountTask);
		mMaxCountHandler.postDelayed(mMaxCountTask, 500);
	}

	@Override
	protected void resetData() {
		// Clearing the code also fires the code watcher, which calls resetDataWithoutCode a second
		// time; both calls only clear fields.
		mEdtCode.setText("");
		resetDataWithoutCode();
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}

	/**
	 * Stops quote polling and clears every field except the code; the market code is cleared too,
	 * until the next first quote sets it again.
	 */
	protected void resetDataWithoutCode() {
		cancelQuoteTask();
		mEdtAmount.setText("");
		mEdtPrice.setText("");
		mTvName.setText("");
		mTvMaxAmount.setText("--");
		mMarketCode = "";
		mTvPrice.setText("--");
		mTvZF.setText("--");
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
	}

	/**
	 * 请求委托
	 * 
	 * @param code
	 *            股票代码
	 * @param price
	 *            委托价格
	 * @param amount
	 *            股票数量
	 * @param account
	 *            股东账号
	 */
	private void requestEntrust(final String code, final String price,
			final String amount, final SecAccountInfo account) {
		// Sends the order with the code, price and amount checked by the submit handler.
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((byte) 9,
				(short) 3501,
				new IPackageProxy() {
					@Override
					public void onSend(TradeDataHelper helper) {
						// A selected account supplies both the account number and its market code;
						// without one, the quote's market code and an empty account are sent.
						String marketCode = mMarketCode;
						String strAccount = "";
						if (account != null) {
							strAccount = account.getAccount();
							marketCode = account.getMarketCode();
						}
						helper.set("market_code",
								marketCode);
						helper.set("entrust_type",
								mEntrustType);
						helper.set("sec_account",
								strAccount);
						helper.set("sec_code", code);
						helper.set("entrust_price", price);
						helper.set("entrust_amt", amount);
						helper.set("market_order_type", "");
						helper.set("serial_no", "");
					}

					@Override
					public void onRequestStart() {
						showProgress();
					}

					@Override
					public void onRequestFinish() {
						dismissProgress();
					}

					@Override
					public void onRequestFail(String errorMsg) {
						showTip(errorMsg);
					}

					@Override
					public void onReceive(TradeDataHelper dataHelper) {
						// Two levels of status: a nonzero response code shows the response
						// message, and a nonzero result code shows the result message. Only when
						// both are 0 is the order taken as accepted.
						int responseCode = dataHelper.getResponseCode();
						String responseMsg = dataHelper.getResponseMsg();
						if (responseCode != 0) {
							showTip(responseMsg);
						} else {
							int resultCode = dataHelper.getResultCode();
							String resultMsg = dataHelper.getResultMsg();
							if (resultCode != 0) {
								showTip(resultMsg);
							} else {
								int rowCount = dataHelper.getRowCount();
								String msg = dataHelper.getResultMsg();
								// The success alert shows the result message, and closing it
								// resets the whole form, code included.
								showAlert(msg, new OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface arg0) {
										resetData();
									}
								});
								if (rowCount > 0) {
									String entrustNO = dataHelper.get(0,
											"entrust_no",
											"");
								}
							}
						}
					}
				});
	}

	/**
	 * 请求融资买入可买数量
	 * 
	 * @param stockCode
	 *            股票代码
	 * @param price
	 *            委托价格
	 */
	private void requestMaxCount(final String stockCode, final String price) {
		// Silently skips the request unless the code has six characters and the price is
		// non-empty.
		if (stockCode != null && stockCode.length() == 6
				&& price.length() != 0) {
			TradeManager tradeManager = TradeManager.getInstance(getContext());
			tradeManager.sendData((byte) 9,
					(short) 3515,
					new PackageProxyImpl(mBalanceHelper) {
						@Override
						public void onSend(TradeDataHelper helper) {
							helper.set("sec_code",
									stockCode);
							helper.set("entrust_price",
									price);
							helper.set("entrust_type",
									mEntrustType);
							String account = "";
							String marketCode = mMarketCode;
							// A negative index from the account item leaves the account empty and
							// the market code from the quote.
							if (mAccountInfos.size() > 0) {
								int accountIndex = (Integer) mAccountItem
										.getValue("val");
								if (accountIndex >= 0) {
									account = mAccountInfos.get(accountIndex)
											.getAccount();
									marketCode = mAccountInfos.get(accountIndex)
											.getMarketCode();
								}
							}
							helper.set("market_code",
									marketCode);
							helper.set("sec_account",
									account);
							helper.set("market_order_type",
									"");
						}

						@Override
						public void onReceive(TradeDataHelper helper) {
							// The parent handler runs first, then the status checks as in
							// requestEntrust.
							super.onReceive(helper);
							int responseCode = helper.getResponseCode();
							String responseMsg = helper.getResponseMsg();
							if (responseCode != 0) {
								showTip(responseMsg);
							} else {
								int resultCode = helper.getResultCode();
								String resultMsg = helper.getResultMsg();
								if (resultCode != 0) {
									showTip(resultMsg);
								} else {
									int rowCount = helper.getRowCount();
									// The first row's enable_amt, or "--" if absent, goes into the
									// max count item; onClick later parses it, and "--" counts as
									// 0.
									if (rowCount > 0) {
										String enableAmt = helper
												.get(0,
														"enable_amt",
														"--");
										mMaxCountItem
												.setValue(
														"val",
														enableAmt);
									}
								}
							}
						}
					});
		}
	}

	@Override
	protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean isFirst) {
		String goodsName = quotePkg.getGoodsName();
		String goodsCode = quotePkg.getGoodsCode();

		// Only the first quote sets the tick, amount step, price format and market code. It also
		// prefills the price, picks the account and moves the keyboard to amount.
		if (isFirst) {
			mPriceFormat = quotePkg.getPriceFormat();
			mPriceStep = quotePkg.getPriceStep();
			mAmountStep = quotePkg.getAmountStep();
			mMarketCode = quotePkg.getMarketCode();
			mPriceItem.setValue("val",
					quotePkg.getBuyPrice());
			// Picks the first credit account whose market code matches the quote, or index 0 when
			// none matches.
			int accountIndex = 0;
			for (int i = 0; i < mAccountInfos.size(); i++) {
				SecAccountInfo accountInfo = mAccountInfos.get(i);
				if (accountInfo.getMarketCode().equals(mMarketCode)) {
					accountIndex = i;
					break;
				}
			}
			mAccountItem.setValue("val", accountIndex);
			mKeyboardHelper
					.showKeyboard(mEdtAmount, R.xml.keyboard_stock_trade);
		}

		mTvName.setText(goodsName);
		mTvPrice.setText(quotePkg.getCurrPrice());
		mTvPrice.setTextColor(quotePkg.getCurrPriceColor());
		mTvZF.setText(quotePkg.getZF());
		mTvZF.setTextColor(quotePkg.getZFColor());

		mKVZT.setText(quotePkg.getZTPrice());
		mKVZT.setTextColor(quotePkg.getZTPriceColor());
		mKVDT.setText(quotePkg.getDTPrice());
		mKVDT.setTextColor(quotePkg.getDTPriceColor());

		// Labels carry prices and texts carry volumes, each with its own color; the branches
		// follow the ladder order set up in initPage.
		for (int i = 0; i < mTradeTexts.length; i++) {
			if (i == 0) {
				mTradeTexts[i].setLabel(quotePkg.getSell5Price());
				mTradeTexts[i].setLabelColor(quotePkg.getSell5PriceColor());
				mTradeTexts[i].setText(quotePkg.getSell5Volume());
				mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
			} else if (i == 1) {
				mTradeTexts[i].setLabel(quotePkg.getSell4Price());
				mTradeTexts[i].setLabelColor(quotePkg.getSell4PriceColor());
				mTradeTexts[i].setText(quotePkg.getSell4Volume());
				mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
			} else if (i == 2) {
				mTradeTexts[i].setLabel(quotePkg.getSell3Price());
				mTradeTexts[i].setLabelColor(quotePkg.getSell3PriceColor());
				mTradeTexts[i].setText(quotePkg.getSell3Volume());
				mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
			} else if (i == 3) {
				mTradeTexts[i].setLabel(quotePkg.getSell2Price());
				mTradeTexts[i].setLabelColor(quotePkg.getSell2PriceColor());
				mTradeTexts[i].setText(quotePkg.getSell2Volume());
				mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
			} else if (i == 4) {
				mTradeTexts[i].setLabel(quotePkg.getSell1Price());
				mTradeTexts[i].setLabelColor(quotePkg.getSell1PriceColor());
				mTradeTexts[i].setText(quotePkg.getSell1Volume());
				mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
			} else if (i == 5) {
				mTradeTexts[i].setLabel(quotePkg.getBuy1Price());
				mTradeTexts[i].setLabelColor(quotePkg.getBuy1PriceColor());
				mTradeTexts[i].setText(quotePkg.getBuy1Volume());
				mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
			} else if (i == 6) {
				mTradeTexts[i].setLabel(quotePkg.getBuy2Price());
				mTradeTexts[i].setLabelColor(quotePkg.getBuy2PriceColor());
				mTradeTexts[i].setText(quotePkg.getBuy2Volume());
				mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
			} else if (i == 7) {
				mTradeTexts[i].setLabel(quotePkg.getBuy3Price());
				mTradeTexts[i].setLabelColor(quotePkg.getBuy3PriceColor());
				mTradeTexts[i].setText(quotePkg.getBuy3Volume());
				mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
			} else if (i == 8) {
				mTradeTexts[i].setLabel(quotePkg.getBuy4Price());
				mTradeTexts[i].setLabelColor(quotePkg.getBuy4PriceColor());
				mTradeTexts[i].setText(quotePkg.getBuy4Volume());
				mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
			} else if (i == 9) {
				mTradeTexts[i].setLabel(quotePkg.getBuy5Price());
				mTradeTexts[i].setLabelColor(quotePkg.getBuy5PriceColor());
				mTradeTexts[i].setText(quotePkg.getBuy5Volume());
				mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
			}
		}
		// Redraws the chart from a non-UI-safe call site as well, since postInvalidate queues the
		// redraw.
		mCvMMP.postInvalidate();
		// Restarts the quote task after each update, so the quote keeps refreshing until
		// cancelQuoteTask stops it.
		startQuoteTask();
	}

	public void setFuncId(String funcId) {
		// Stores the id in the inherited mFuncId.
		mFuncId = funcId;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The purchasable quantity is read back from the form item; an unparsable value, such as
		// "--", leaves maxCount at 0.
		String strMaxCount = (String) mMaxCountItem
				.getValue("val");
		int maxCount = 0;
		try {
			maxCount = Integer.parseInt(strMaxCount);
		} catch (Exception e) {
		}
		if (id == R.id.item_tv_41) {
			// Each button takes a fraction of the quantity and rounds down to a whole hundred:
			// with 1250, a quarter gives 312 and then 300, and a third gives 416 and then 400.
			String strText = String.valueOf((maxCount / 4) / 100 * 100);
			mEdtAmount.setText(strText);
			mEdtAmount.setSelection(strText.length());
		} else if (id == R.id.item_tv_31) {
			String strText = String.valueOf((maxCount / 3) / 100 * 100);
			mEdtAmount.setText(strText);
			mEdtAmount.setSelection(strText.length());
		} else if (id == R.id.item_tv_32) {
			// Multiplies before dividing to keep precision: with 1250, 2500 / 3 gives 833, and
			// that rounds down to 800.
			int max = (maxCount * 2) / 3;
			String strText = String.valueOf((max / 100) * 100);
			mEdtAmount.setText(strText);
			mEdtAmount.setSelection(strText.length());
		} else if (id == R.id.item_tv_21) {
			String strText = String.valueOf((maxCount / 2) / 100 * 100);
			mEdtAmount.setText(strText);
			mEdtAmount.setSelection(strText.length());
		} else if (id == R.id.item_tv_1) {
			String strText = String.valueOf((maxCount / 100) * 100);
			mEdtAmount.setText(strText);
			mEdtAmount.setSelection(strText.length());
		}
	}

	/**
	 * 页面选项菜单创建
	 */
	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// Menu item 2 is a custom item whose ViewSwitcher becomes the inherited refresh view; its
		// first child re-requests the quote.
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu
				.getItemById(2);
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A refresh is only sent for a six-character code, and it passes false where the
				// code watcher passes true.
				if (mGoodsCode.length() == 6) {
					requestQuote(mGoodsCode, false);
				}
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Item 0 closes the page.
		if (itemId == 0) {
			finish();
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		// Fires for both the amount and the price fields, since the page is registered on each of
		// them.
		showEntrustMoneyDlg(mEdtAmount, mEdtPrice);
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}

}
