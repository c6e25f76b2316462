/*
 * Runs a fixed-price stock order form that acts as either a buy or a sell page, chosen by mFuncId
 * in initData, onPageBarMenuCreated and onClick. initPage wires the form items, the quote panel
 * and a custom keyboard. Typing a six-character code requests a quote. onUpdateQuote sets the
 * price, steps, market code and account on the first update, and refreshes the ten-level panel on
 * every update. An enable-amount request fills the max-count item, which the fraction shortcuts
 * divide up, and submit validates, confirms and sends the order through requestEntrust.
 */
package cn.ixrira.page.trade.thirdsec;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import cn.ixrira.page.trade.utils.CheckInputUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.chart.layers.KVTextLayer.KVTextAtom;
import com.gallenia.libs.chart.layers.KVTextLayer.OnTextClickListener;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.helper.KeyboardHelper.OnKeyActionListener;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 定价委托
 */
public class TSEntrustDJPage extends TradeImpl implements OnTextClickListener, OnClickListener {
	private FormView mFormView = null;
	private FormItem mAccountItem = null;
	private FormItem mCodeItem = null;
	private FormItem mAmountItem = null;
	private FormItem mPriceItem = null;
	private FormItem mMaxCountItem = null;
	private FormItem mPositionItem = null;
	private FormItem mBtnsItem = null;

	private EditText mEdtPrice = null;
	private TextView mTvName = null;
	private EditText mEdtCode = null;
	private EditText mEdtAmount = null;

	private Button mBtnSubmit = null;

	/**
	 * Comes from the first quote and is cleared by resetDataExceptCode; requests use it as the
	 * market code when no account supplies one.
	 */
	private String mMarketCode = "";
	private KeyboardHelper mKeyboardHelper = null;
	private BalanceHelper mBalanceHelper = null;

	/**
	 * Default step for the price buttons, used until the first quote replaces it with the stock's
	 * own step.
	 */
	private double mPriceStep = 0.01f;
	/**
	 * Default step for the amount buttons, used until the first quote replaces it; an empty amount
	 * field starts at one step.
	 */
	private long mAmountStep = 100L;
	/**
	 * Two-decimal default, replaced by the quote's own format on the first update, so prices typed
	 * by the buttons match the quote's precision.
	 */
	private DecimalFormat mPriceFormat = new DecimalFormat("0.00");

	/**
	 * Slots 0 to 4 hold sell5 down to sell1 and slots 5 to 9 hold buy1 to buy5; onUpdateQuote
	 * fills them by index in this same order.
	 */
	private KVTextLayer.KVTextAtom[] mTradeTexts = new KVTextLayer.KVTextAtom[10];

	private ChartView mCvMMP = null;
	private KVTextLayer mKVMMPLayer = null;
	private KVTextLayer mKVBaseInfoLayer = null;
	private KVTextLayer.KVTextAtom mKVPrice = null;
	private KVTextLayer.KVTextAtom mKVZT = null;
	private KVTextLayer.KVTextAtom mKVDT = null;

	/** 委托类型 */
	private String mEntrustType = "";
	/** 申报类型 */
	private String mDeclareType = "";
	/** 所有股东账号 */
	private List<SecAccountInfo> mAccountInfos = null;

	/**
	 * The listeners attached here run only on user input after initPage returns, so fields such as
	 * mEdtAmount and mEdtPrice that are assigned further down are already set when they fire.
	 */
	@Override
	protected void initPage() {
		mFormView = (FormView) findViewById(R.id.tsentrustdj_form);

		mCvMMP = (ChartView) findViewById(R.id.tsentrustdj_chartview);

		mKVBaseInfoLayer = (KVTextLayer) mCvMMP.getLayerByTag("layer_baseinfo");
		// The base-info atoms show a price in their text, so tapping one copies that price into
		// the price field.
		mKVBaseInfoLayer.setOnTextClickListener(new OnTextClickListener() {
			@Override
			public void onTextClick(KVTextAtom atom) {
				mEdtPrice.setText(atom.getText());
			}
		});
		mKVPrice = mKVBaseInfoLayer.getKVTextAtom("price");
		mKVZT = mKVBaseInfoLayer.getKVTextAtom("zt");
		mKVDT = mKVBaseInfoLayer.getKVTextAtom("dt");

		mKVMMPLayer = (KVTextLayer) mCvMMP.getLayerByTag("layer_mmp");
		// onUpdateQuote puts each level's price in the label and its volume in the text, so the
		// label is what goes into the price field.
		mKVMMPLayer.setOnTextClickListener(new OnTextClickListener() {
			@Override
			public void onTextClick(KVTextAtom atom) {
				mEdtPrice.setText(atom.getLabel());
			}
		});
		mTradeTexts[0] = mKVMMPLayer.getKVTextAtom("sell5");
		mTradeTexts[1] = mKVMMPLayer.getKVTextAtom("sell4");
		mTradeTexts[2] = mKVMMPLayer.getKVTextAtom("sell3");
		mTradeTexts[3] = mKVMMPLayer.getKVTextAtom("sell2");
		mTradeTexts[4] = mKVMMPLayer.getKVTextAtom("sell1");
		mTradeTexts[5] = mKVMMPLayer.getKVTextAtom("buy1");
		mTradeTexts[6] = mKVMMPLayer.getKVTextAtom("buy2");
		mTradeTexts[7] = mKVMMPLayer.getKVTextAtom("buy3");
		mTradeTexts[8] = mKVMMPLayer.getKVTextAtom("buy4");
		mTradeTexts[9] = mKVMMPLayer.getKVTextAtom("buy5");

		mAccountItem = mFormView.getItem(R.id.tsentrustdj_item_account);

		mCodeItem = mFormView.getItem(R.id.tsentrustdj_item_code);
		TextView mTvPosition = (TextView) mCodeItem.getView("val_position");
		mTvPosition.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showPosition(view, mEdtCode, (short) 5007, (byte) 1);
			}
		});
		mTvName = (TextView) mCodeItem.getView("val_name");
		mEdtCode = (EditText) mCodeItem.getView("val_code");
		mEdtCode.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so the field's own touch handling does not
				// run and the custom stock keyboard is shown instead.
				mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);

				return true;
			}
		});
		mEdtCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// mGoodsCode is shared with the refresh button and the price buttons, which reuse
				// it for later requests.
				mGoodsCode = mEdtCode.getText().toString();

				// Exactly six characters starts a quote; any other length, for example after
				// deleting one digit, clears amount, price, name and market code and cancels the
				// quote task.
				if (mGoodsCode.length() == 6) {
					requestQuote(mGoodsCode, "", true);
				} else {
					resetDataExceptCode();
				}
			}
		});

		mAmountItem = mFormView.getItem(R.id.tsentrustdj_item_amount);
		ImageView ivAmountSub = (ImageView) mAmountItem.getView(R.id.inputamount_iv_sub);
		// Example with step 100: "300" becomes "200", while "100" would become 0, which is not
		// above zero, so the field keeps "100"; text that does not parse is ignored.
		ivAmountSub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String amount = mEdtAmount.getText().toString();
				if (amount.length() > 0) {
					try {
						long lAmount = Long.parseLong(amount);
						lAmount -= mAmountStep;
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
		ImageView ivAmountPlus = (ImageView) mAmountItem.getView(R.id.inputamount_iv_plus);
		// There is no upper bound here; an empty field is set to exactly one step, for example
		// "100" with the default step.
		ivAmountPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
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
		mEdtAmount.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);

				return true;
			}
		});
		// Fetches the max count when the amount field gains focus, but only with a six-character
		// code and a price above zero; a price that fails to parse stays 0 and skips the request.
		mEdtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean focused) {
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

		mPriceItem = mFormView.getItem(R.id.tsentrustdj_item_price);
		ImageView ivSub = (ImageView) mPriceItem.getView(R.id.inputprice_iv_sub);
		// Example with step 0.01: "10.00" becomes "9.99"; "0.01" would become 0.00, which is below
		// one step, so the price is left as is and never drops under one step.
		ivSub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String price = mEdtPrice.getText().toString();
				if (price.length() > 0) {
					try {
						double dblPrice = Double.parseDouble(price);
						dblPrice -= mPriceStep;

						if (dblPrice >= mPriceStep) {
							String newPrice = mPriceFormat.format(dblPrice);
							mEdtPrice.setText(newPrice);
							mEdtPrice.setSelection(newPrice.length());

							// Only the buy branch set in initData uses type "86", so only the buy
							// page refreshes the max count after a price step.
							if(mEntrustType == "86"){
								requestMaxCount(mGoodsCode, newPrice);
							}
						}
					} catch (Exception e) {
					}
				}
			}
		});
		ImageView ivPlus = (ImageView) mPriceItem.getView(R.id.inputprice_iv_plus);
		// Unlike the minus button there is no bound check; "9.99" with step 0.01 becomes "10.00"
		// through mPriceFormat.
		ivPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String price = mEdtPrice.getText().toString();
				if (price.length() > 0) {
					try {
						double dblPrice = Double.parseDouble(price);
						dblPrice += mPriceStep;

						String newPrice = mPriceFormat.format(dblPrice);
						mEdtPrice.setText(newPrice);
						mEdtPrice.setSelection(newPrice.length());

						if(mEntrustType == "86"){
							requestMaxCount(mGoodsCode, newPrice);
						}
					} catch (Exception e) {
					}
				}
			}
		});

		mEdtPrice = (EditText) mPriceItem.getView("val");
		mEdtPrice.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);

				return true;
			}
		});

		mMaxCountItem = mFormView.getItem(R.id.tsentrustdj_item_maxcount);
		mBalanceHelper = new BalanceHelper(mMaxCountItem.findViewById(R.id.balance_viewflipper));
		// Retry repeats the same code and positive-price check as the amount focus handler before
		// asking for the max count again.
		mBalanceHelper.setOnRetryListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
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
		});

		mPositionItem = mFormView.getItem(R.id.tsentrustdj_item_position);
		// The five shortcut labels all go to this page's onClick, which splits the max count by
		// the label's id.
		TextView tv41 = (TextView) mPositionItem.getView(R.id.item_tv_41);
		tv41.setOnClickListener(this);
		TextView tv31 = (TextView) mPositionItem.getView(R.id.item_tv_31);
		tv31.setOnClickListener(this);
		TextView tv32 = (TextView) mPositionItem.getView(R.id.item_tv_32);
		tv32.setOnClickListener(this);
		TextView tv21 = (TextView) mPositionItem.getView(R.id.item_tv_21);
		tv21.setOnClickListener(this);
		TextView tv1 = (TextView) mPositionItem.getView(R.id.item_tv_1);
		tv1.setOnClickListener(this);

		mBtnsItem = mFormView.getItem(R.id.tsentrustdj_item_btns);
		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order code, price, amount; the first non-null message from
				// CheckInputUtils is shown and the later checks are skipped.
				final String code = mEdtCode.getText().toString();
				String name = mTvName.getText().toString();
				String checkCode = CheckInputUtils.checkCode("证券代码", code, 6);
				if (checkCode != null) {
					showTip(checkCode);
				} else {
					final String price = mEdtPrice.getText().toString();
					String checkPrice = CheckInputUtils.checkPrice("委托价格", price);
					if (checkPrice != null) {
						showTip(checkPrice);
					} else {
						final String amount = mEdtAmount.getText().toString();

						String checkAmount = CheckInputUtils.checkAmount("委托数量", amount);
						if (checkAmount != null) {
							showTip(checkAmount);
						} else {
							ConfirmListDialog dlg = new ConfirmListDialog(TSEntrustDJPage.this);

							SecAccountInfo account = null;
							// With an empty account list the account stays null and the dialog
							// shows an empty account; otherwise the item's selected value is used
							// as an index into mAccountInfos.
							if (mAccountInfos.size() > 0) {
								int secAccountIndex = (Integer) mAccountItem.getValue("val");
								account = mAccountInfos.get(secAccountIndex);
							}
							final SecAccountInfo fAccount = account;
							String strAccount = "";
							if (fAccount != null) {
								strAccount = fAccount.getAccount();
							}

							dlg.setTitle("委托提示");
							dlg.addPair(new NameValuePair("证券名称", name));
							dlg.addPair(new NameValuePair("证券代码", code));
							dlg.addPair(new NameValuePair("委托价格", price));
							dlg.addPair(new NameValuePair("委托数量", amount));
							dlg.addPair(new NameValuePair("股东账号", strAccount));
							dlg.setMessage("是否确定提交以上委托?");
							// The order is sent only from the dialog's OK button, with the values
							// captured when submit was pressed.
							dlg.setOnOkListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									requestEntrust(code, price, amount, fAccount);
								}
							});
							dlg.show();
						}
					}
				}
			}
		});
	}

	@Override
	protected void initData() {
		// The keyboard helper built here is the one every field's touch listener and onUpdateQuote
		// use to show the stock keyboard.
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
				// The change key toggles the current field between the number and letter stock
				// layouts.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});

		String strAccountLabel = "{lbl:股东账号}";
		mAccountItem.render(strAccountLabel);
		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
		// This list is what the account item's selected index refers to in submit, requestMaxCount
		// and onUpdateQuote.
		mAccountInfos = userInfo.getSecAccountsForStock();
		mAccountItem.setValue("val", mAccountInfos);

		mCodeItem.render("{lbl:证券代码}");

		// "21142" sets buy labels and type "86", "21143" sets sell labels and type "87"; any other
		// id leaves the labels unrendered and mEntrustType empty.
		if ("21142".equals(mFuncId)) {
			mAmountItem.render("{lbl:买入数量}");
			mMaxCountItem.render("{lbl:可买数量}");
			mPriceItem.render("{lbl:买入价格}");
			mBtnSubmit.setText("买入");
			mEntrustType = "86";
		} else if ("21143".equals(mFuncId)) {
			mAmountItem.render("{lbl:卖出数量}");
			mMaxCountItem.render("{lbl:可卖数量}");
			mPriceItem.render("{lbl:卖出价格}");
			mBtnSubmit.setText("卖出");
			mEntrustType = "87";
		}

		// The code field gets the keyboard first, since a quote needs a code before price and
		// amount make sense.
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}

	/**
	 * Keeps the code text, cancels the quote task so no later update refills the cleared fields,
	 * and drops the market code taken from the old quote.
	 */
	private void resetDataExceptCode() {
		cancelQuoteTask();

		mEdtAmount.setText("");
		mEdtPrice.setText("");
		mTvName.setText("");
		mMarketCode = "";
	}

	private void requestEntrust(final String code, final String price, final String amount, SecAccountInfo account) {
		requestEntrust("", code, price, amount, account);
	}

	/**
	 * Called first with an empty extendData; if the server asks for an interactive check, it is
	 * called again with helper.getExtendUsable() and the same order values.
	 */
	private void requestEntrust(String extendData, final String code, final String price, final String amount, SecAccountInfo account) {
		final SecAccountInfo fAccount = account;
		final String fExtendData = extendData;
		final TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 5901, new IPackageProxy() {
			@Override
			public void onSend(TradeDataHelper helper) {
				// A chosen account's market code overrides the one from the quote; without an
				// account the quote's market code and an empty account are sent.
				String marketCode = mMarketCode;
				String strAccount = "";
				if (fAccount != null) {
					strAccount = fAccount.getAccount();
					marketCode = fAccount.getMarketCode();
				}
				helper.set("market_code", marketCode);
				helper.set("entrust_type", mEntrustType);
				helper.set("sec_account", strAccount);
				helper.set("sec_code", code);
				helper.set("entrust_price", price);
				helper.set("entrust_amt", amount);
				helper.set("declare_type", "1");

				helper.set("extend_data", fExtendData);
			}

			@Override
			public void onReceive(final TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				// A non-zero response code means the request failed; with extend data it shows an
				// interactive dialog whose confirm resends the order, otherwise a tip.
				if (responseCode != 0) {
					if (helper.hasExtendData()) {
						// 校验是否能够委托
						showInteractDlg(helper.getExtendJSONObject(), new OnClickListener() {
							@Override
							public void onClick(View v) {
								requestEntrust(helper.getExtendUsable(), code, price, amount, fAccount);
							}
						});
					} else {
						showTip(responseMsg);
					}
				} else {
					// A zero response code with a non-zero result code is a rejected order and
					// shows the result message; zero for both shows an alert whose dismissal
					// resets the page.
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						int rowCount = helper.getRowCount();

						String msg = helper.getResultMsg();
						showAlert(msg, new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								resetData();
							}
						});

						if (rowCount > 0) {
							String entrustNo = helper.get(0, "entrust_no", "");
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

			@Override
			public void onRequestFail(String msg) {
				showTip(msg);
			}
		});
	}

	/**
	 * Returns without sending for a code that is null or not six characters, or for an empty
	 * price; price itself must be non-null.
	 */
	private void requestMaxCount(final String stockCode, final String price) {
		if (stockCode == null || stockCode.length() != 6) {
			return;
		}
		if (price.length() == 0) {
			return;
		}

		final TradeManager tradeManager = TradeManager.getInstance(getContext());
		// PackageProxyImpl receives mBalanceHelper, and onReceive calls super first so that base
		// handling runs before the result is parsed.
		tradeManager.sendData((short) 5009, new PackageProxyImpl(mBalanceHelper) {
			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("sec_code", stockCode);
				helper.set("entrust_price", price);
				helper.set("entrust_type", mEntrustType);
				String account = "";
				String marketCode = mMarketCode;
				// The account index is read when the request is sent; a negative index leaves the
				// account empty and keeps the quote's market code.
				if (mAccountInfos.size() > 0) {
					int accountIndex = (Integer) mAccountItem.getValue("val");
					if (accountIndex >= 0) {
						account = mAccountInfos.get(accountIndex).getAccount();
						marketCode = mAccountInfos.get(accountIndex).getMarketCode();
					}
				}
				helper.set("sec_account", account);
				helper.set("market_code", marketCode);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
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
						if (rowCount > 0) {
							// A missing field yields "--", which onClick later fails to parse and
							// treats as a max count of 0.
							String enableAmt = helper.get(0, "enable_amt", "--");
							mMaxCountItem.setValue("val", enableAmt);
						}
					}
				}
			}
		});
	}

	@Override
	protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean isFirst) {
		String goodsName = quotePkg.getGoodsName();
		String goodsCode = quotePkg.getGoodsCode();

		if (isFirst) {
			mPriceFormat = quotePkg.getPriceFormat();
			mPriceStep = quotePkg.getPriceStep();
			mAmountStep = quotePkg.getAmountStep();
			mMarketCode = quotePkg.getMarketCode();
			// The buy page starts from the quote's buy price, the sell page from its sell price.
			if ("21142".equals(mFuncId)) {
				mPriceItem.setValue("val", quotePkg.getBuyPrice());
			} else if ("21143".equals(mFuncId)) {
				mPriceItem.setValue("val", quotePkg.getSellPrice());
			}

			// Picks the first account whose market code equals the quote's; if none matches, the
			// index stays 0.
			int accountIndex = 0;
			for (int i = 0; i < mAccountInfos.size(); i++) {
				SecAccountInfo accountInfo = mAccountInfos.get(i);
				if (accountInfo.getMarketCode().equals(mMarketCode)) {
					accountIndex = i;
					break;
				}
			}
			mAccountItem.setValue("val", accountIndex);
			// After the first quote, the keyboard moves to the amount field.
			mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
		}

		mTvName.setText(goodsName);

		mKVPrice.setText(quotePkg.getCurrPrice());
		mKVPrice.setTextColor(quotePkg.getCurrPriceColor());

		mKVZT.setText(quotePkg.getZTPrice());
		mKVZT.setTextColor(quotePkg.getZTPriceColor());

		mKVDT.setText(quotePkg.getDTPrice());
		mKVDT.setTextColor(quotePkg.getDTPriceColor());

		// Each pass fills slot i with the matching level: price and price color in the label,
		// volume in the text, and one shared volume color for all ten.
		for (int i = 0; i < 10; i++) {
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
		// postInvalidate requests a redraw of the chart and may be called from any thread.
		mCvMMP.postInvalidate();

		// Starts the quote task again after each update; resetDataExceptCode is what cancels it.
		startQuoteTask();
	}

	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		BarMenuTextItem titleItem = (BarMenuTextItem) menu.getItemById(1);
		// The title follows the same function ids as initData, "定价买入" for buy and "定价卖出" for sell.
		if ("21142".equals(mFuncId)) {
			titleItem.getItemView().setText("定价买入");
		} else if ("21143".equals(mFuncId)) {
			titleItem.getItemView().setText("定价卖出");
		}

		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();

		// The first child of the refresh switcher re-requests the quote, but only while the code
		// field holds six characters.
		mRefreshView.getChildAt(0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGoodsCode.length() == 6) {
					requestQuote(mGoodsCode, false);
				}
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Item id 0 closes the page.
		if (itemId == 0) {
			finish();
		}
	}

	@Override
	public void onTextClick(KVTextAtom atom) {
	}

	/**
	 * Splits the max count by the tapped shortcut and rounds down to a multiple of 100; a value
	 * that does not parse, such as "--", gives 0 and fills the field with "0".
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();

		String strMaxCount = (String) mMaxCountItem.getValue("val");
		int maxCount = 0;
		try {
			maxCount = Integer.parseInt(strMaxCount);
		} catch (Exception e) {
		}

		if ("21142".equals(mFuncId)) {
			if (id == R.id.item_tv_41) {
				// Example with max count 1050: 1050 / 4 = 262, then 262 / 100 * 100 = 200.
				String strText = String.valueOf((maxCount / 4) / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_31) {
				String strText = String.valueOf((maxCount / 3) / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_32) {
				// Multiplying before dividing keeps the two-thirds exact for whole numbers; 1050 *
				// 2 / 3 = 700, which rounds to 700.
				String strText = String.valueOf((maxCount * 2 / 3) / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_21) {
				String strText = String.valueOf((maxCount / 2) / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_1) {
				// On the buy page the full amount is still rounded down; 1050 gives 1000.
				String strText = String.valueOf(maxCount / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			}
		} else if ("21143".equals(mFuncId)) {
			if (id == R.id.item_tv_41) {
				String strText = String.valueOf((maxCount / 4) / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_31) {
				String strText = String.valueOf((maxCount / 3) / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_32) {
				String strText = String.valueOf((maxCount * 2 / 3) / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_21) {
				String strText = String.valueOf((maxCount / 2) / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_1) {
				// On the sell page the full amount is used as is, with no rounding to 100; 1050
				// gives 1050.
				String strText = String.valueOf(maxCount);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			}
		}
	}

}
