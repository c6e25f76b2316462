/*
 * Runs a single-stock sell order form for credit accounts, with the type code "64" and the submit
 * button labelled 融券卖出. Typing a 6-character code fetches a quote, and onUpdateQuote fills the
 * name, price, limit prices and a ten-level order book. The first quote also seeds the price,
 * steps and account. Focusing the amount field with a valid code and price asks the server for the
 * sellable amount. Submit checks the inputs, shows a confirmation list and sends the order. A
 * success alert clears the form. A second button looks up the borrowing limit for the code or
 * opens a separate limit page.
 */
package cn.ixrira.page.trade.margin;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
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
import com.gallenia.libs.chart.layers.KVTextLayer.KVTextAtom;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for the fraction shortcuts in the position row, and as the
 * TextWatcher shared by the price and amount fields.
 */
public class MTRQEntrustPage extends TradeImpl implements View.OnClickListener, TextWatcher {

	private FormItem mCodeItem = null;
	private FormItem mNameItem = null;
	private FormItem mPriceItem = null;
	private FormItem mAccountItem = null;
	private FormItem mAmountItem = null;
	private FormItem mPositionItem = null;
	private FormItem mMaxCountBalanceItem = null;// 最大申购当前余额一行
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

	/**
	 * Slots 0 to 4 hold sell levels 5 down to 1, and slots 5 to 9 hold buy levels 1 to 5;
	 * onUpdateQuote writes them in this same order.
	 */
	private KVTextAtom[] mTradeTexts = new KVTextAtom[10];
	private ChartView mCvMMP = null;
	private KVTextLayer mKVMMPLayer = null;
	private KVTextLayer mKVBaseInfoLayer = null;
	private KVTextAtom mKVZT = null;// 涨停
	private KVTextAtom mKVDT = null;// 跌停

	/**
	 * Set once in initData and sent in both the max-count request and the order request, so both
	 * queries use the same type.
	 */
	private String mEntrustType = "";
	/**
	 * Credit securities accounts of the current user, loaded in initData; form account indexes
	 * point into this list.
	 */
	private List<SecAccountInfo> mAccountInfos = null;

	private KeyboardHelper mKeyboardHelper = null;// 键盘助手

	/**
	 * Market of the current quote; used only when no account supplies its own market code, and
	 * cleared by resetDataWithoutCode.
	 */
	private String mMarketCode = "";

	private BalanceHelper mBalanceHelper = null;

	/**
	 * The price and amount steps are only defaults until the first quote replaces them with the
	 * instrument's own steps.
	 */
	private double mPriceStep = 0.01f;// 价格步长
	private long mAmountStep = 100;// 数量步长
	/**
	 * Formats stepped prices; swapped for the quote's own format on the first update, so the
	 * decimals follow the instrument.
	 */
	private DecimalFormat mPriceFormat = new DecimalFormat("0.00");

	public MTRQEntrustPage() {

	}

	/**
	 * Looks up every form and chart view and attaches their listeners. Several listeners read
	 * fields such as mEdtAmount or mKeyboardHelper only when they fire, so assigning those fields
	 * later is fine as long as it happens before user input.
	 */
	@Override
	protected void initPage() {
		mCvMMP = (ChartView) findViewById(R.id.mtrqentrust_chartview);
		mKVBaseInfoLayer = (KVTextLayer) mCvMMP.getLayerByTag("layer_baseinfo");
		// In the base-info layer the price sits in the atom's text, so tapping the limit-up or
		// limit-down value copies that text into the price field.
		mKVBaseInfoLayer.setOnTextClickListener(new KVTextLayer.OnTextClickListener() {
			@Override
			public void onTextClick(KVTextAtom atom) {
				mEdtPrice.setText(atom.getText());
			}
		});
		mKVZT = mKVBaseInfoLayer.getKVTextAtom("zt");
		mKVDT = mKVBaseInfoLayer.getKVTextAtom("dt");

		mKVMMPLayer = (KVTextLayer) mCvMMP.getLayerByTag("layer_mmp");
		// In the order-book layer the price is the label and the volume is the text, so tapping a
		// level copies the label.
		mKVMMPLayer.setOnTextClickListener(new KVTextLayer.OnTextClickListener() {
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
		mFormView = (FormView) findViewById(R.id.mtrqentrust_form);
		mPriceInfoItem = mFormView.getItem(R.id.mtrqentrust_item_priceinfo);
		mTvPrice = (TextView) mPriceInfoItem.getView("val1");
		mTvZF = (TextView) mPriceInfoItem.getView("val2");
		mMaxCountBalanceItem = mFormView.getItem(R.id.mtrqentrust_item_maxcount_balance);
		mBalanceHelper = new BalanceHelper(mMaxCountBalanceItem.getView(R.id.balance_viewflipper2));
		// Retrying a failed balance query repeats the amount-focus check: a 6-character code, a
		// non-empty price and a parsed price above zero.
		mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String stockCode = mEdtCode.getText().toString();
				String price = mEdtPrice.getText().toString();
				// A price that fails to parse leaves dblPrice at 0, so the request is skipped
				// rather than sending bad input.
				if (stockCode.length() == 6 && price.length() > 0) {
					double dblPrice = 0;
					try {
						dblPrice = Double.parseDouble(price);
					} catch (Exception ex) {
					}
					if (dblPrice > 0) {
						requestMaxCount(stockCode, price);
					}
				}
			}
		});
		mPositionItem = mFormView.getItem(R.id.mtrqentrust_item_position);
		// The fraction shortcut row starts hidden; its labels are still wired to onClick below.
		mPositionItem.setVisibility(View.GONE);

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
		mAmountItem = mFormView.getItem(R.id.mtrqentrust_item_amount);
		ImageView ivAmountSub = (ImageView) mAmountItem.getView(R.id.inputamount_iv_sub);
		// Decrements by the amount step, but only while the result stays positive. With step 100,
		// 300 becomes 200, while 100 would become 0 and the field keeps 100.
		ivAmountSub.setOnClickListener(new View.OnClickListener() {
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
		// Adds one step, or starts from one step when the field is empty. With step 100, an empty
		// field becomes 100 and 250 becomes 350. Non-numeric text is left unchanged.
		ivAmountPlus.setOnClickListener(new View.OnClickListener() {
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
		// Returning true consumes the touch, so the field's own touch handling does not run and
		// only the helper's keyboard is shown.
		mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_trade);
				return true;
			}
		});
		// Gaining focus on the amount triggers the sellable-amount query, under the same guards as
		// the retry listener.
		mEdtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					String stockCode = mEdtCode.getText().toString();
					String price = mEdtPrice.getText().toString();
					if (stockCode.length() == 6 && price.length() > 0) {
						double dblPrice = 0;
						try {
							dblPrice = Double.parseDouble(price);
						} catch (Exception ex) {
						}
						if (dblPrice > 0) {
							requestMaxCount(stockCode, price);
						}
					}
				}
			}
		});
		// Price and amount share this page's afterTextChanged, so editing either one recomputes
		// the order money view.
		mEdtAmount.addTextChangedListener(this);
		mPriceItem = mFormView.getItem(R.id.mtrqentrust_item_price);
		ImageView ivSub = (ImageView) mPriceItem.getView(R.id.inputprice_iv_sub);
		// Steps the price down, but only if it stays at or above one step. With step 0.01, 10.00
		// becomes 9.99. Results are reformatted with mPriceFormat.
		ivSub.setOnClickListener(new View.OnClickListener() {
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
						}
					} catch (Exception e) {
					}
				}
			}
		});
		ImageView ivPlus = (ImageView) mPriceItem.getView(R.id.inputprice_iv_plus);
		// Steps the price up with no upper bound; an empty or non-numeric field is left as is.
		ivPlus.setOnClickListener(new View.OnClickListener() {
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
					} catch (Exception e) {
					}
				}
			}
		});
		mEdtPrice = (EditText) mPriceItem.getView("val");
		// Uses the numeric keyboard for prices, unlike the amount field, which uses the trade
		// keyboard.
		mEdtPrice.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mEdtPrice.addTextChangedListener(this);
		mAccountItem = mFormView.getItem(R.id.mtrqentrust_item_account);
		mAccountItem.setVisibility(View.GONE);
		mNameItem = mFormView.getItem(R.id.mtrqentrust_item_name);
		mCodeItem = mFormView.getItem(R.id.mtrqentrust_item_code);
		mTvName = (TextView) mNameItem.getView("val");
		mEdtCode = (EditText) mCodeItem.getView("val");
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		// Every edit of the code re-evaluates it: exactly 6 characters start a fresh quote, and
		// any other length clears all code-dependent fields.
		mEdtCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// mGoodsCode is inherited and also read by initData and the bar refresh button, so
				// it always mirrors the code field.
				mGoodsCode = mEdtCode.getText().toString();
				if (mGoodsCode.length() == 6) {
					requestQuote(mGoodsCode, true);
				} else {
					resetDataWithoutCode();
				}
			}
		});
		mBtnsItem = mFormView.getItem(R.id.mtrqentrust_item_btns);
		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		// Checks run in order: the code must be exactly 6 characters, the price must be non-empty,
		// numeric and non-zero, and the amount must be a non-empty, non-zero long. The first
		// failure shows a tip and stops.
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String code = mEdtCode.getText().toString();
				final String name = mTvName.getText().toString();
				if (code.length() == 0) {
					showTip("请输入证券代码!");
					return;
				} else if (code.length() != 6) {
					showTip("证券代码输入不正确!");
					return;
				}
				final String price = mEdtPrice.getText().toString();
				if (price.length() == 0) {
					showTip("请输入委托价格!");
					return;
				} else {
					try {
						double dblPrice = Double.parseDouble(price);
						// Only exactly zero is rejected here; a negative parsed price passes this
						// check.
						if (dblPrice == 0) {
							showTip("委托价格不能为0!");
							return;
						}
					} catch (Exception ex) {
						showTip("委托价格输入错误，请重新输入!");
						return;
					}
				}
				final String amount = mEdtAmount.getText().toString();
				if (amount.length() == 0) {
					showTip("请输入委托数量!");
					return;
				} else {
					try {
						long lAmount = Long.parseLong(amount);
						if (lAmount == 0) {
							showTip("委托数量不能为0!");
							return;
						}
					} catch (Exception ex) {
						showTip("委托数量输入错误，请重新输入!");
						return;
					}
				}
				// confirm dialog
				final ConfirmListDialog dlg = new ConfirmListDialog(MTRQEntrustPage.this);
				// The selected index from the hidden account item picks the preselected account.
				// With an empty list the index stays 0 and the account field shows an empty
				// string.
				SecAccountInfo account = null;
				int secAccountIndex = 0;
				if (mAccountInfos.size() > 0) {
					secAccountIndex = (int) mAccountItem.getValue("val");
					account = mAccountInfos.get(secAccountIndex);
				}
				String strAccount = "";
				if (account != null) {
					strAccount = account.getAccount();
				}
				dlg.setAccountList(mAccountInfos, secAccountIndex);
				dlg.setTitle("委托提示");
				dlg.addPair(new NameValuePair("股东账号", strAccount));
				dlg.addPair(new NameValuePair("证券名称", name));
				dlg.addPair(new NameValuePair("证券代码", code));
				dlg.addPair(new NameValuePair("委托价格", price));
				dlg.addPair(new NameValuePair("委托数量", amount));
				dlg.setMessage("是否确定提交以上委托?");
				// The order uses the dialog's current account, which the user may have changed
				// from the preselected index.
				dlg.setOnOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						requestEntrust(code, price, amount, dlg.getAccount());
					}
				});
				dlg.show();
			}
		});
		mBtnClear = (Button) mBtnsItem.getView("btn_clear");
		mBtnClear.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the keyboard helper and sets the labels, the type code and the limit button. It then
	 * loads the credit accounts and focuses either the code or the price field.
	 */
	@Override
	protected void initData() {
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		// The change key toggles between the numeric and letter stock keyboards on whichever field
		// is being edited.
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
			@Override
			public void onShift() {
			}

			@Override
			public void onDone() {
			}

			@Override
			public void onChange() {
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});
		// Hands the helper the val2 cell of the max-count row, the same cell that later shows the
		// sellable amount.
		initKeyboardHelper(mKeyboardHelper, (TextView) mMaxCountBalanceItem.getView("val2"), false);
		mPriceInfoItem.render("{lbl1:最新,lbl2:涨幅}");
		mNameItem.render("{lbl:证券名称}");
		mAccountItem.render("{lbl:股东账号}");
		mMaxCountBalanceItem.render("{lbl1:可用,lbl2:可卖}");
		mPriceItem.render("{lbl:卖出价格}");
		mAmountItem.render("{lbl:卖出数量}");
		mBtnSubmit.setText("融券卖出");
		// The submit button is relabelled and the type code fixed to "64" together, so this page
		// always sends that type.
		mEntrustType = "64";
		mBtnClear.setText("融券额度");
		// With a 6-character code this queries that code's limit; otherwise it opens the general
		// limit page.
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String goodsCode = mEdtCode.getText().toString();
				if (goodsCode.length() == 6) {
					requestRQLimitSearch(goodsCode);
				} else {
					PageIntent intent = new PageIntent(MTRQEntrustPage.this, PageUri.parseFromXml(getContext(), R.xml.trade_mtrqlimit));
					startPage(intent);
				}
			}
		});
		// 设置数据
		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(2);
		// getUser(2) selects the user whose credit accounts fill the account list.
		mAccountInfos = userInfo.getSecAccountsForCredit();
		mAccountItem.setValue("val", mAccountInfos);
		// If a valid code was passed in, setting the text fires the code watcher, which requests
		// the quote, and the keyboard then moves to the price field.
		if (mGoodsCode == null || mGoodsCode.length() != 6) {
			mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
		} else {
			mEdtCode.setText(mGoodsCode);
			mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
		}
	}

	/**
	 * Clearing the code already fires the watcher's reset; the explicit call after it also makes
	 * sure the rest of the form is cleared before the keyboard returns to the code field.
	 */
	@Override
	protected void resetData() {
		mEdtCode.setText("");
		resetDataWithoutCode();
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}

	/**
	 * Stops quote polling first, so a late quote cannot refill the fields being cleared here.
	 * Prices and balances are reset to "--".
	 */
	protected void resetDataWithoutCode() {
		cancelQuoteTask();
		mEdtAmount.setText("");
		mEdtPrice.setText("");
		mTvName.setText("");
		mMaxCountBalanceItem.setValue("val2", "--");
		mMaxCountBalanceItem.setValue("val1", "--");
		mMarketCode = "";
		mTvPrice.setText("--");
		mTvZF.setText("--");
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
	}

	/**
	 * Sends the order and reports the outcome. On success an alert shows the server message, and
	 * dismissing it resets the whole form.
	 */
	private void requestEntrust(final String code, final String price, final String amount, final SecAccountInfo account) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((byte) 0x09, (short) 0xdad, new IPackageProxy() {
			@Override
			public void onReceive(TradeDataHelper data) {
				int responseCode = data.getResponseCode();
				String responseMsg = data.getResponseMsg();
				// A failure can come at two levels, the response code and then the result code;
				// each shows its own message, and only when both are 0 is the order treated as
				// placed.
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = data.getResultCode();
					String resultMsg = data.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						int rowCount = data.getRowCount();
						String msg = data.getResultMsg();
						showAlert(msg, new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								resetData();
							}
						});
						if (rowCount > 0) {
							data.get(0, "entrust_no", "");
						}
					}
				}
			}

			@Override
			public void onSend(TradeDataHelper data) {
				// An account overrides both the account string and the market code; without one
				// the order falls back to the quote market and an empty account.
				String marketCode = mMarketCode;
				String strAccount = "";
				if (account != null) {
					strAccount = account.getAccount();
					marketCode = account.getMarketCode();
				}
				data.set("market_code", marketCode);
				data.set("entrust_type", mEntrustType);
				data.set("sec_account", strAccount);
				data.set("sec_code", code);
				data.set("entrust_price", price);
				data.set("entrust_amt", amount);
				data.set("market_order_type", "");
				data.set("serial_no", "");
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
	 * Asks the server for the available and sellable amounts at the given price. Null or
	 * wrong-length codes and empty prices are dropped before anything is sent.
	 */
	private void requestMaxCount(final String stockCode, final String price) {
		if (stockCode == null || stockCode.length() != 6 || price.length() == 0) {
			return;
		}
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// PackageProxyImpl wraps mBalanceHelper, which shows the retry control; super.onReceive
		// must run before the fields are filled.
		tradeManager.sendData((byte) 0x09, (short) 0xdbb, new PackageProxyImpl(mBalanceHelper) {
			@Override
			public void onSend(TradeDataHelper data) {
				data.set("sec_code", stockCode);
				data.set("entrust_price", price);
				data.set("entrust_type", mEntrustType);
				String account = "";
				String marketCode = mMarketCode;
				// An empty account list or a negative index keeps the quote market and an empty
				// account.
				if (mAccountInfos.size() > 0) {
					int accountIndex = (int) mAccountItem.getValue("val");
					if (accountIndex >= 0) {
						account = mAccountInfos.get(accountIndex).getAccount();
						marketCode = mAccountInfos.get(accountIndex).getMarketCode();
					}
				}
				data.set("market_code", marketCode);
				data.set("sec_account", account);
				data.set("market_order_type", "");
			}

			@Override
			public void onReceive(TradeDataHelper data) {
				super.onReceive(data);
				int responseCode = data.getResponseCode();
				String responseMsg = data.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = data.getResultCode();
					String resultMsg = data.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						int rowCount = data.getRowCount();
						if (rowCount > 0) {
							// ss_source goes into val1 (可用) and enable_amt into val2 (可卖). onClick
							// later parses val2 as the maximum for the fraction shortcuts.
							String enableAmt = data.get(0, "enable_amt", "--");
							String enableAllAmt = data.get(0, "ss_source", "--");
							mMaxCountBalanceItem.setValue("val1", enableAllAmt);
							mMaxCountBalanceItem.setValue("val2", enableAmt);
						}
					}
				}
			}
		});
	}

	/**
	 * Called on each quote. isFirst marks the first quote after a code was entered: it sets
	 * format, steps, market and price, picks an account and moves the keyboard to the amount
	 * field. Every call then refreshes the name, prices, colours and order book.
	 */
	@Override
	protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean isFirst) {
		String goodsName = quotePkg.getGoodsName();
		quotePkg.getGoodsCode();
		if (isFirst) {
			mPriceFormat = quotePkg.getPriceFormat();
			mPriceStep = quotePkg.getPriceStep();
			mAmountStep = quotePkg.getAmountStep();
			mMarketCode = quotePkg.getMarketCode();
			mPriceItem.setValue("val", quotePkg.getSellPrice());
			// Selects the first account whose market code equals the quote's market, or index 0 if
			// none matches.
			int size = mAccountInfos.size();
			int accountIndex = 0;
			for (int i = 0; i < size; i++) {
				SecAccountInfo accountInfo = mAccountInfos.get(i);
				if (accountInfo.getMarketCode().equals(mMarketCode)) {
					accountIndex = i;
					break;
				}
			}
			mAccountItem.setValue("val", accountIndex);
			mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_trade);
		}
		mTvName.setText(goodsName);
		mTvPrice.setText(quotePkg.getCurrPrice());
		mTvPrice.setTextColor(quotePkg.getCurrPriceColor());
		mTvZF.setText(quotePkg.getZF());
		mTvZF.setTextColor(quotePkg.getZFColor());
		// ------ layer_baseinfo ------
		mKVZT.setText(quotePkg.getZTPrice());
		mKVZT.setTextColor(quotePkg.getZTPriceColor());
		mKVDT.setText(quotePkg.getDTPrice());
		mKVDT.setTextColor(quotePkg.getDTPriceColor());
		// ------ layer_mmp ------
		int size = 10;
		// Indexes 0 to 4 map to sell5 to sell1 and 5 to 9 to buy1 to buy5, the same order initPage
		// used to fill mTradeTexts. Volumes share one colour.
		for (int i = 0; i < size; i++) {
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
		// Redraws the chart, then calls startQuoteTask after every update; resetDataWithoutCode
		// stops it again with cancelQuoteTask.
		mCvMMP.postInvalidate();
		startQuoteTask();
	}

	/**
	 * Stores the function id in the inherited mFuncId field.
	 */
	public void setFuncId(String funcId) {
		mFuncId = funcId;
	}

	/**
	 * Queries the borrowing limit for one code, with empty date range and market, starting at row
	 * 0.
	 */
	private void requestRQLimitSearch(final String secCode) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((byte) 0x09, (short) 0xe31, new IPackageProxy() {
			@Override
			public void onSend(TradeDataHelper data) {
				data.setStartPosition(0);
				data.set("start_date", "");
				data.set("end_date", "");
				data.set("sec_code", secCode);
				data.set("market_code", "");
			}

			@Override
			public void onRequestFail(String msg) {
				showTip(msg);
			}

			@Override
			public void onReceive(TradeDataHelper data) {
				int responseCode = data.getResponseCode();
				String responseMsg = data.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = data.getResultCode();
					String resultMsg = data.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						int rowCount = data.getRowCount();
						// Only the first row is shown in the detail page, with the server's
						// key/value pairs; no rows gives a "not found" alert naming the code.
						if (rowCount > 0) {
							@SuppressWarnings("unchecked")
							Map<String, Object> map = data.getData().get(0);
							gotoRecordDetail("融券额度详情", data.getKVPairs(), map);
						} else {
							showAlert("未查到" + secCode + "融券额度信息!");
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

	/**
	 * Fills the amount with a fraction of the sellable amount in val2, using integer division.
	 * With 1000: quarter 250, third 333, two thirds 666, half 500, all 1000. If val2 is not a
	 * number, such as "--", the maximum is 0 and every shortcut writes "0".
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		String strMaxCount = (String) mMaxCountBalanceItem.getValue("val2");
		int maxCount = 0;
		try {
			maxCount = Integer.parseInt(strMaxCount);
		} catch (Exception ex) {
		}
		if (id == R.id.item_tv_41) {
			String strText = String.valueOf(maxCount / 4);
			mEdtAmount.setText(strText);
			mEdtAmount.setSelection(strText.length());
		} else if (id == R.id.item_tv_31) {
			String strText = String.valueOf(maxCount / 3);
			mEdtAmount.setText(strText);
			mEdtAmount.setSelection(strText.length());
		} else if (id == R.id.item_tv_32) {
			String strText = String.valueOf(maxCount * 2 / 3);
			mEdtAmount.setText(strText);
			mEdtAmount.setSelection(strText.length());
		} else if (id == R.id.item_tv_21) {
			String strText = String.valueOf(maxCount / 2);
			mEdtAmount.setText(strText);
			mEdtAmount.setSelection(strText.length());
		} else if (id == R.id.item_tv_1) {
			String strText = String.valueOf(maxCount);
			mEdtAmount.setText(strText);
			mEdtAmount.setSelection(strText.length());
		}
	}

	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// Item 2 holds a ViewSwitcher; its first child reloads the quote without the first-quote
		// setup, so the entered price and the chosen account stay as they are.
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGoodsCode.length() == 6) {
					requestQuote(mGoodsCode, false);
				}
			}
		});
	}

	/**
	 * Menu item 0 closes the page.
	 */
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		if (itemId == 0) {
			finish();
		}
	}

	/**
	 * Runs after edits to either price or amount, since both fields register this watcher.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		showEntrustMoneyDlg(mEdtAmount, mEdtPrice);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
