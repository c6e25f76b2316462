/*
 * Runs a single order form that buys or sells a security from the user's credit securities
 * accounts, with live quotes beside it. initPage wires the form, the quote chart and the stepper
 * buttons. initData reads mFuncId to choose buy mode ("21009", entrust type "1") or sell mode
 * ("21010", type "2"), so the function id has to be set before then. Entering a six-character code
 * requests a quote, and the first onUpdateQuote fixes price format, steps, market code, default
 * price and account. Submit validates the fields, shows a confirmation dialog and sends the order
 * via requestEntrust, while requestMaxCount fills the max-quantity row that the fraction shortcuts
 * in onClick read back.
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
 * 担保品委托页面
 * 
 * 
 */
public class MTDBPEntrustPage extends TradeImpl implements OnClickListener,
		TextWatcher {

	/* 对应xml文件中的表单项目列表 */
	private FormItem mCodeItem = null;
	private FormItem mNameItem = null;
	private FormItem mPriceItem = null;
	private FormItem mAccountItem = null;
	private FormItem mAmountItem = null;
	private FormItem mMaxCountItem = null;
	private FormItem mBtnsItem = null;
	/**
	 * Row with two value views, "val1" and "val2", which hold the latest price and the change
	 * percent shown by mTvPrice and mTvZF.
	 */
	private FormItem mPriceInfoItem = null;

	private TextView mTvPrice = null;
	private TextView mTvZF = null;

	/* 界面表单 */
	private FormView mFormView = null;

	private EditText mEdtCode = null;
	private EditText mEdtPrice = null;
	private TextView mTvName = null;
	private EditText mEdtAmount = null;
	private Button mBtnSubmit = null;
	private Button mBtnClear = null;
	private TextView mTvMaxAmount = null;

	/* 对应xml文件中的五档数据区域内容 */
	private KVTextAtom[] mTradeTexts = new KVTextAtom[10];

	/* 对应xml文件中的五档数据区域 */
	private ChartView mCvMMP = null;
	/**
	 * Ten-level quote layer: onUpdateQuote puts each level's price in an atom's label and its
	 * volume in the atom's text.
	 */
	private KVTextLayer mKVMMPLayer = null;
	/**
	 * Layer holding the limit-up ("zt") and limit-down ("dt") atoms; tapping either copies its
	 * text into the price field.
	 */
	private KVTextLayer mKVBaseInfoLayer = null;

	/* 显示“涨停”和“跌停”价格的区域 */
	private KVTextAtom mKVZT = null;
	private KVTextAtom mKVDT = null;

	/* 委托代码长度 */
	private final int LENGTH_GOODSCODE = 6;

	/* 委托类型 */
	private String mEntrustType = "";

	/* 证券账号列表 */
	private List<SecAccountInfo> mAccountInfos = null;// 证券账号列表

	/* 键盘功能类 */
	private KeyboardHelper mKeyboardHelper = null;

	/* 市场代码 */
	private String mMarketCode = "";// 市场代码

	/**
	 * Wraps the max-count view flipper and is handed to PackageProxyImpl in requestMaxCount, so
	 * that view follows the query's progress; its retry button re-runs the query.
	 */
	private BalanceHelper mBalanceHelper = null;
	/* 表示价格区间 */
	private double mPriceStep = 0.01f;

	/* 表示数量区间 */
	private long mAmountStep = 100;

	/**
	 * Starts at two decimals and is replaced by the quote's own format on the first update; for
	 * example 10.00 minus a 0.01 step is written as "9.99".
	 */
	private DecimalFormat mPriceFormat = new DecimalFormat("0.00");

	/**
	 * Last price written by the price stepper buttons; mMaxCountTask reads it when it fires, so
	 * the query uses the newest stepped price, not the one present when the task was scheduled.
	 */
	private String mNewPrice = "";

	public MTDBPEntrustPage() {
	}

	/**
	 * Debounces max-count queries on the main thread; see startQueryMaxCountTask.
	 */
	private Handler mMaxCountHandler = new Handler();
	private Runnable mMaxCountTask = new Runnable() {
		@Override
		public void run() {
			requestMaxCount(mGoodsCode, mNewPrice);
		}
	};

	@Override
	protected void initPage() {
		mCvMMP = (ChartView) findViewById(R.id.mtdbpentrust_chartview);
		mKVBaseInfoLayer = (KVTextLayer) mCvMMP.getLayerByTag("layer_baseinfo");
		mKVBaseInfoLayer.setOnTextClickListener(new OnTextClickListener() {
			@Override
			public void onTextClick(KVTextAtom item) {
				// Copying into mEdtPrice fires this page's afterTextChanged, so the entrust money
				// dialog updates as well.
				mEdtPrice.setText(item.getText());
			}
		});
		mKVZT = mKVBaseInfoLayer.getKVTextAtom("zt");
		mKVDT = mKVBaseInfoLayer.getKVTextAtom("dt");

		mKVMMPLayer = (KVTextLayer) mCvMMP.getLayerByTag("layer_mmp");
		mKVMMPLayer.setOnTextClickListener(new OnTextClickListener() {
			@Override
			public void onTextClick(KVTextAtom item) {
				// The label holds the price and the text holds the volume, so only the price is
				// copied.
				mEdtPrice.setText(item.getLabel());
			}
		});
		// Index order is sell5 down to sell1, then buy1 up to buy5; the loop in onUpdateQuote
		// fills the atoms by these same indices, so the two must change together.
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

		mFormView = (FormView) findViewById(R.id.mtdbpentrust_form);

		mPriceInfoItem = mFormView
				.getItem(R.id.mtdbpentrust_item_priceinfo);
		mTvPrice = (TextView) mPriceInfoItem.getView("val1");
		mTvZF = (TextView) mPriceInfoItem.getView("val2");

		mMaxCountItem = mFormView
				.getItem(R.id.mtdbpentrust_item_maxcount);
		mBalanceHelper = new BalanceHelper(mMaxCountItem
				.getView(R.id.balance_viewflipper));
		mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String stockCode = mEdtCode.getText().toString();
				String price = mEdtPrice.getText().toString();
				// A retry is sent only for a six-character code and a price that parses above
				// zero; a price that fails to parse stays 0 and nothing is sent.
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
		mTvMaxAmount = (TextView) mMaxCountItem.getView("val");

		mAmountItem = mFormView
				.getItem(R.id.mtdbpentrust_item_amount);
		// Subtracts one amount step and writes the result only while it stays above zero, e.g. 300
		// becomes 200, but 100 stays 100 because 0 is rejected; text that does not parse is
		// ignored.
		ImageView ivAmountSub = (ImageView) mAmountItem
				.getView(R.id.inputamount_iv_sub);
		ivAmountSub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String amount = mEdtAmount.getText().toString();
				if (amount.length() > 0) {
					try {
						long lAmount = Long.parseLong(amount);
						lAmount = lAmount - mAmountStep;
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
		// Adds one amount step, e.g. 300 becomes 400 with a 100 step; an empty field starts at
		// exactly one step.
		ivAmountPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String amount = mEdtAmount.getText().toString();
				if (amount.length() > 0) {
					try {
						long lAmount = Long.parseLong(amount);
						String newAmount = String
								.valueOf(lAmount + mAmountStep);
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
		// The stepper listeners above read mEdtAmount only when tapped, so assigning it after them
		// works.
		mEdtAmount = (EditText) mAmountItem.getView("val");
		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// the helper's number keyboard is shown instead.
		mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtAmount,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		// Gaining focus refreshes the max quantity, with the same code and price checks as the
		// retry listener.
		mEdtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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
		// Amount and price share this page as their watcher, so either edit refreshes the money
		// dialog.
		mEdtAmount.addTextChangedListener(this);

		mPriceItem = mFormView
				.getItem(R.id.mtdbpentrust_item_price);
		ImageView ivSub = (ImageView) mPriceItem
				.getView(R.id.inputprice_iv_sub);
		// Subtracts one price step and writes it only if the result is still at least one step,
		// e.g. 10.00 becomes "9.99", while a price of one step cannot go lower.
		ivSub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String price = mEdtPrice.getText().toString();
				if (price.length() > 0) {
					try {
						double dblPrice = Double.parseDouble(price);
						dblPrice = dblPrice - mPriceStep;
						if (dblPrice >= mPriceStep) {
							mNewPrice = mPriceFormat.format(dblPrice);
							mEdtPrice.setText(mNewPrice);
							mEdtPrice.setSelection(mNewPrice.length());

							// Only buy mode schedules a debounced max-count query after a price
							// step.
							if (mEntrustType == "1") {
								startQueryMaxCountTask();
							}
						}
					} catch (Exception e) {
					}
				}
			}
		});
		ImageView ivPlus = (ImageView) mPriceItem
				.getView(R.id.inputprice_iv_plus);
		// Adds one price step with no upper bound, formatted with mPriceFormat.
		ivPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String price = mEdtPrice.getText().toString();
				if (price.length() > 0) {
					try {
						double dblPrice = Double.parseDouble(price);
						dblPrice = dblPrice + mPriceStep;
						mNewPrice = mPriceFormat.format(dblPrice);
						mEdtPrice.setText(mNewPrice);
						mEdtPrice.setSelection(mNewPrice.length());

						if (mEntrustType == "1") {
							startQueryMaxCountTask();
						}
					} catch (Exception e) {
					}
				}
			}
		});
		mEdtPrice = (EditText) mPriceItem.getView("val");
		mEdtPrice.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtPrice,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mEdtPrice.addTextChangedListener(this);

		mAccountItem = mFormView
				.getItem(R.id.mtdbpentrust_item_account);
		// The account row stays hidden, but its "val" value still holds the selected account
		// index, set in onUpdateQuote and read on submit and in requestMaxCount.
		mAccountItem.setVisibility(View.GONE);

		mNameItem = mFormView.getItem(R.id.mtdbpentrust_item_name);
		mTvName = (TextView) mNameItem.getView("val");

		mCodeItem = mFormView.getItem(R.id.mtdbpentrust_item_code);
		mEdtCode = (EditText) mCodeItem.getView("val");
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtCode,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});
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
				// mGoodsCode is updated on every keystroke; a full-length code requests a fresh
				// quote (isFirst true), and anything shorter clears the dependent fields.
				mGoodsCode = mEdtCode.getText().toString();
				if (mGoodsCode.length() == LENGTH_GOODSCODE) {
					requestQuote(mGoodsCode, true);
				} else {
					resetDataWithoutCode();
				}
			}
		});

		mBtnsItem = mFormView.getItem(R.id.mtdbpentrust_item_btns);
		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final String code = mEdtCode.getText().toString();
				final String name = mTvName.getText().toString();
				// Checks run in order: code present, code length 6, price present, price parses
				// and is not 0, amount present, amount parses and is not 0; each failure shows a
				// tip and stops.
				if (code.length() == 0) {
					showTip("请输入证券代码!");
					return;
				}
				if (code.length() != 6) {
					showTip("证券代码输入不正确!");
					return;
				}
				final String price = mEdtPrice.getText().toString();
				if (price.length() == 0) {
					showTip("请输入委托价格!");
					return;
				}

				try {
					double priceVal = Double.parseDouble(price);
					if (priceVal == 0) {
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
					return;
				}

				try {
					long amountVal = Long.parseLong(amount);
					if (amountVal == 0) {
						showTip("委托数量不能为0!");
						return;
					}
				} catch (Exception e) {
					showTip("委托数量输入错误，请重新输入!");
					return;
				}

				final ConfirmListDialog dlg = new ConfirmListDialog(
						MTDBPEntrustPage.this);
				SecAccountInfo account = null;
				int secAccountIndex = 0;
				// With an empty account list the index stays 0 and account stays null, so the
				// account line in the dialog is empty.
				if (mAccountInfos.size() > 0) {
					secAccountIndex = (Integer) mAccountItem.getValue("val");
					account = mAccountInfos.get(secAccountIndex);
				}
				String strAccount = "";
				if (account != null) {
					strAccount = account.getAccount();
				}
				dlg.setTitle("委托提示");
				// The dialog receives the whole list and the current index, and on OK it sends
				// dlg.getAccount(), the dialog's own selection, which can differ from the hidden
				// row.
				dlg.setAccountList(mAccountInfos, secAccountIndex);
				dlg.addPair(new NameValuePair("股东账号", strAccount));
				dlg.addPair(new NameValuePair("证券名称", name));
				dlg.addPair(new NameValuePair("证券代码", code));
				dlg.addPair(new NameValuePair("委托价格", price));
				dlg.addPair(new NameValuePair("委托数量", amount));
				dlg.setMessage("是否确定提交以上委托?");
				dlg.setOnOkListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						requestEntrust(code, price, amount, dlg.getAccount());
					}
				});
				dlg.show();
			}
		});

		mBtnClear = (Button) mBtnsItem.getView("btn_clear");
		mBtnClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clearing the code goes through the code watcher and resetDataWithoutCode, so
				// quote display and market code are reset as well.
				resetData();
			}
		});
	}

	@Override
	protected void initData() {
		// The touch listeners set in initPage reach mKeyboardHelper only when a field is touched.
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		mKeyboardHelper.setOnKeyActionListener(new OnKeyActionListener() {
			@Override
			public void onShift() {
			}

			@Override
			public void onDone() {
			}

			@Override
			public void onChange() {
				// The change key switches the field being edited between the stock number and
				// letter layouts.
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
		// Passes the max-count view and a flag that is true only in buy mode.
		initKeyboardHelper(mKeyboardHelper, (TextView) mMaxCountItem.getView("val"), "21009".equals(mFuncId));

		mAccountItem.render("{lbl:股东账号}");
		mNameItem.render("{lbl:证券名称}");

		// Any other function id keeps the labels from the layout and leaves mEntrustType empty.
		if ("21009".equals(mFuncId)) {
			mPriceItem.render("{lbl:买入价格}");
			mAmountItem.render("{lbl:买入数量}");
			mMaxCountItem.render("{lbl:可买数量}");
			mBtnSubmit.setText("买入");
			mEntrustType = "1";
		} else if ("21010".equals(mFuncId)) {
			mPriceItem.render("{lbl:卖出价格}");
			mAmountItem.render("{lbl:卖出数量}");
			mMaxCountItem.render("{lbl:可卖数量}");
			mBtnSubmit.setText("卖出");
			mEntrustType = "2";
		}
		mPriceInfoItem.render("{lbl1:最新,lbl2:涨幅}");

		// Credit accounts of getUser(2) feed the account item; the same list is used for the
		// confirm dialog, the max-count request and market matching in onUpdateQuote.
		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(2);
		mAccountInfos = userInfo.getSecAccountsForCredit();
		mAccountItem.setValue("val", mAccountInfos);

		// A preset six-character code, put into the field, triggers the code watcher and its quote
		// request; focus then goes to price, otherwise to the code field.
		if (mGoodsCode != null && mGoodsCode.length() == LENGTH_GOODSCODE) {
			mEdtCode.setText(mGoodsCode);
			mKeyboardHelper.showKeyboard(mEdtPrice,
					R.xml.keyboard_stock_numbers);
		} else {
			mKeyboardHelper.showKeyboard(mEdtCode,
					R.xml.keyboard_stock_numbers);
		}
	}

	/**
	 * 重置界面数据
	 */
	@Override
	protected void resetData() {
		// Emptying the code fires the code watcher, which also runs resetDataWithoutCode.
		mEdtCode.setText("");
		mEdtAmount.setText("");
		mEdtPrice.setText("");
		mTvName.setText("");
		mTvMaxAmount.setText("--");

		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}

	/**
	 * Removing any pending task first means rapid taps produce one query, 500 ms after the last
	 * tap.
	 */
	private void startQueryMaxCountTask() {
		mMaxCountHandler.removeCallbacks(mMaxCountTask);
		mMaxCountHandler.postDelayed(mMaxCountTask, 500);
	}

	/**
	 * 没有证券代码的界面重置
	 */
	protected void resetDataWithoutCode() {
		// Stops the quote task that onUpdateQuote re-arms through startQuoteTask, so an old code's
		// quote stops refreshing the form.
		cancelQuoteTask();

		mEdtAmount.setText("");
		mEdtPrice.setText("");
		mTvName.setText("");
		mTvMaxAmount.setText("--");

		// With no market code, requests fall back to an empty market unless an account supplies
		// one.
		mMarketCode = "";

		mTvPrice.setText("--");
		mTvZF.setText("--");
	}

	/**
	 * 进行证券交易
	 */
	private void requestEntrust(final String code, final String price,
			final String amount, final SecAccountInfo account) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		final short FUNC_ID = (short) 3007;
		// Function id 3007 on channel 9 carries the order; the proxy fills fields on send and
		// handles the reply.
		tradeManager.sendData((byte) 9, FUNC_ID,
				new IPackageProxy() {
					@Override
					public void onSend(TradeDataHelper dh) {
						// A non-null account overrides both the empty account string and
						// mMarketCode with its own values.
						String marketCode = mMarketCode;
						String strAccount = "";
						if (account != null) {
							strAccount = account.getAccount();
							marketCode = account.getMarketCode();
						}

						// 市场类别
						dh.set("market_code", marketCode);
						// 委托类别
						dh.set("entrust_type", mEntrustType);
						// 证券账号
						dh.set("sec_account", strAccount);
						// 证券代码
						dh.set("sec_code", code);
						// 委托价格
						dh.set("entrust_price", price);
						// 委托数量
						dh.set("entrust_amt", amount);
					}

					@Override
					public void onReceive(TradeDataHelper dh) {
						// Success means 0 at two levels: the response code first, then the result
						// code; either nonzero one shows its message as a tip.
						final int succeed = 0;
						int nRet = dh.getResponseCode();
						String szError = dh.getResponseMsg();
						if (nRet != succeed) {
							showTip(szError);
						} else {
							nRet = dh.getResultCode();
							szError = dh.getResultMsg();
							if (nRet != succeed) {
								showTip(szError);
							} else {
								int nRows = dh.getRowCount();

								String strTip = dh.getResultMsg();
								// On success the result message is shown, and dismissing it clears
								// the whole form through resetData.
								showAlert(strTip, new OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface arg0) {
										resetData();
									}
								});

								if (nRows > 0) {
									dh.get(0, "entrust_no", "");
								}
							}
						}
					}

					@Override
					public void onRequestStart() {
						// Progress stays up from request start to finish; a failed request shows
						// its message instead of a reply.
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
	 * 请求最大可买可卖数量
	 * 
	 * @param stockCode
	 * @param price
	 */
	private void requestMaxCount(final String stockCode, final String price) {
		// Returns without sending unless the code has six characters and the price is non-empty.
		if (null == stockCode || stockCode.length() != LENGTH_GOODSCODE) {
			return;
		}
		if (0 == price.length()) {
			return;
		}
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		final short FUNC_ID = (short) 3515;// 3515:可委托数量获取
		tradeManager.sendData((byte) 9, FUNC_ID,
				new PackageProxyImpl(mBalanceHelper) {
					@Override
					public void onSend(TradeDataHelper helper) {
						helper.set("sec_code", stockCode);
						helper.set("entrust_price", price);
						helper.set("entrust_type", mEntrustType); // 委托方向

						String account = "";
						String marketCode = mMarketCode;
						// Account and market come from the hidden account row; a negative index
						// keeps the empty account and mMarketCode.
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

						helper.set("market_code", marketCode);
						helper.set("sec_account", account);
						helper.set("market_order_type", "");
					}

					@Override
					public void onReceive(TradeDataHelper helper) {
						super.onReceive(helper);
						final int succeed = 0;
						int nRet = helper.getResponseCode();
						String szError = helper.getResponseMsg();
						if (nRet != succeed) {
							showTip(szError);
						} else {
							nRet = helper.getResultCode();
							szError = helper.getResultMsg();
							if (nRet != succeed) {
								showTip(szError);
							} else {
								int nRow = helper.getRowCount();
								if (nRow > 0) {
									// Uses enable_amt from the first row, or "--" if it is absent;
									// onClick later parses this value back.
									String enable_amt = helper.get(0,
											"enable_amt", "--");
									mMaxCountItem.setValue("val", enable_amt);
								}
							}
						}
					}
				});
	}

	/**
	 * 设置委托的类别
	 * 
	 * @param funcId
	 */
	public void setFuncId(String funcId) {
		// Read in initData, onUpdateQuote, onClick and the bar menu to choose buy or sell
		// behaviour.
		mFuncId = funcId;
	}

	/**
	 * 刷新界面上的五档行情和涨停、跌停价格
	 * 
	 * @param quotePkg
	 *            行情信息包
	 * @param isFirst
	 *            是否首次刷新，这对某些特殊数据刷新需要在第一次刷新时执行一次
	 */
	@Override
	protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean isFirst) {
		String goodsName = quotePkg.getGoodsName();
		String goodsCode = quotePkg.getGoodsCode();

		// Only the first quote for a code sets format, steps, market, default price and account,
		// so later refreshes do not overwrite the user's edits.
		if (isFirst) {
			mPriceFormat = quotePkg.getPriceFormat();
			mPriceStep = quotePkg.getPriceStep();
			mAmountStep = quotePkg.getAmountStep();
			mMarketCode = quotePkg.getMarketCode();

			if ("21009".equals(mFuncId)) {
				// Buy mode starts from the quote's buy price and sell mode from its sell price.
				mPriceItem.setValue("val", quotePkg.getBuyPrice());
			} else if ("21010".equals(mFuncId)) {
				mPriceItem.setValue("val", quotePkg.getSellPrice());
			}
			// Picks the first account whose market code equals the quote's; if none matches, index
			// 0 is used.
			int accountIndex = 0;
			for (int i = 0; i < mAccountInfos.size(); i++) {
				SecAccountInfo accountInfo = mAccountInfos.get(i);
				if (accountInfo.getMarketCode().equals(mMarketCode)) {
					accountIndex = i;
					break;
				}
			}
			mAccountItem.setValue("val", accountIndex);

			// Moves input to the amount field with the trade keyboard layout.
			mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_trade);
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

		// Index i maps to sell5..sell1, then buy1..buy5, matching initPage; every volume uses the
		// same colour.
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
		// Redraws the chart from any thread and re-arms the quote task for the next refresh.
		mCvMMP.postInvalidate();
		startQuoteTask();
	}

	/**
	 * 点击事件处理。 设置可买和可卖的买入股份数量
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Text such as "--" fails to parse and leaves 0, so every shortcut then fills "0".
		String strMaxCount = (String) mMaxCountItem.getValue("val");
		int maxCount = 0;
		try {
			maxCount = Integer.parseInt(strMaxCount);
		} catch (Exception e) {
		}

		// Buy shortcuts take a fraction and round down to a multiple of 100 by integer division,
		// e.g. 1250 at two thirds: 2500/3 = 833, then 833/100*100 = 800.
		if ("21009".equals(mFuncId)) {
			if (id == R.id.item_tv_41) {
				String strText = String.valueOf(maxCount / 4 / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_31) {
				String strText = String.valueOf(maxCount / 3 / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_32) {
				String strText = String
						.valueOf(maxCount * 2 / 3 / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_21) {
				String strText = String.valueOf(maxCount / 2 / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_1) {
				String strText = String.valueOf(maxCount / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			}
		} else if ("21010".equals(mFuncId)) {
			if (id == R.id.item_tv_41) {
				String strText = String.valueOf(maxCount / 4 / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_31) {
				String strText = String.valueOf(maxCount / 3 / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_32) {
				String strText = String
						.valueOf(maxCount * 2 / 3 / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_21) {
				String strText = String.valueOf(maxCount / 2 / 100 * 100);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			} else if (id == R.id.item_tv_1) {
				// In sell mode the full amount is used without rounding, e.g. 1250 stays "1250",
				// while buy mode gives "1200".
				String strText = String.valueOf(maxCount);
				mEdtAmount.setText(strText);
				mEdtAmount.setSelection(strText.length());
			}
		}
	}

	/**
	 * 创建标题栏菜单， 加入刷新项
	 */
	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// Item 1 is the title, labelled by the buy or sell mode.
		BarMenuTextItem titleItem = (BarMenuTextItem) menu.getItemById(1);
		if ("21009".equals(mFuncId)) {
			titleItem.getItemView().setText("普通买入");
		} else if ("21010".equals(mFuncId)) {
			titleItem.getItemView().setText("普通卖出");
		}

		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu
				.getItemById(2);// 刷新
		// Tapping the switcher's first child re-requests the quote with isFirst false, so price
		// and account are kept.
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mGoodsCode.length() == LENGTH_GOODSCODE) {
					requestQuote(mGoodsCode, false);
				}
			}
		});

	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// 返回
		if (itemId == 0) {
			finish();
		}
	}

	/**
	 * 文本编辑框输入变化处理 当数量或者价格输入时，显示委托金额提示框
	 */
	@Override
	public void afterTextChanged(Editable arg0) {
		// Both amount and price edits route here; the dialog is built from the current contents of
		// the two fields.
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
