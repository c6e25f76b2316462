/*
 * Drives the stock pledge order screen: it loads the chosen position, the funding uses and the
 * guarantee ratios through a chain of trade requests, keeps the money field and the hint in step
 * with what the user types, and submits the order after a confirmation dialog. Loading starts in
 * onPageResume through requestData and requestPosition, or in onPageResult after a position is
 * picked. Either path calls requestMoneyUse only while the static use lists are empty, and both
 * end in requestPledgeAgreement, whose reply refreshes the hint. The instance fields those replies
 * fill (code, market, account, period, rate, price) are read later by updateHint, the text
 * watchers and requestLend. Submitting runs showConfirmDlg, then requestLend, and on success
 * clears the inputs through resetData.
 */
package cn.ixrira.page.trade.pledge;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.utils.DataUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.helper.DataRenderHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 股票质押式委托下单
 * 
 */
public class PledgeEntrustPage extends TradeImpl {

	/**
	 * Use names and use codes are parallel lists: index i of each comes from the same cap_uses
	 * entry. Because they are static, all instances of this page share them, so once they are
	 * filled, later loads skip requestMoneyUse.
	 */
	public static List<String> mLstUseNames = new ArrayList<String>();
	public static List<String> mLstUseValues = new ArrayList<String>();
	/**
	 * Filled by requestMoneyUse from the same reply as the use lists, in the same id*name form,
	 * with ids and names at matching indexes.
	 */
	public static List<String> S_AHEAD_REASON_IDS = new ArrayList<String>();
	public static List<String> S_AHEAD_REASON_NAMES = new ArrayList<String>();
	public static List<String> S_DELAY_REASON_IDS = new ArrayList<String>();
	public static List<String> S_DELAY_REASON_NAMES = new ArrayList<String>();
	
	class ObjectInfo {
		public String mConvertRate = null;
		public String mInterestRate = null;
		public int mPeriod = 0;
		public String mPrice = null;
	};
	/**
	 * Two-decimal pattern, used only for the ratio that gotoAgreement passes on.
	 */
	private static DecimalFormat FORMATER = new DecimalFormat("0.00");

	

	private LinearLayout mLlMoreProducts = null;
	private TextView mTvOk = null;
	private Spinner mSpPeriod = null;
	private ArrayAdapter<String> mPeriodAdapter = null;
	private Spinner mSpUse = null;
	private ArrayAdapter<String> mUseAdapter = null;
	private EditText mEdtMoney = null;
	private EditText mEdtAmount = null;

	/**
	 * Request code for the position picker; onPageResult acts only on this code.
	 */
	private final int REQUEST_POSITION = 1;

	private TextView mTvGoodsName = null;
	private TextView mTvGoodsCode = null;
	private TextView mTvAvailAmount = null;
	private TextView mTvTotalAmount = null;
	private TextView mTvMaxMoney = null;
	private TextView mTvRate = null;
	private CheckBox mCbAgreement = null;
	private TextView mTvAgreement = null;
	/**
	 * Holds at most one entry: the period of the latest position with the day suffix, so "90"
	 * becomes "90天". showConfirmDlg reads it by the period spinner's selected index.
	 */
	private List<String> mLstPeriods = new ArrayList<String>();

	private String mGoodsCode = "";
	private String mMarketCode = "";
	private String mGoodsName = "";
	private String mAccount = "";
	private String mAccountType = "";
	private TextView mTvHint = null;

	/**
	 * mPrice stays empty until a position arrives, and that keeps mAmountWatcher and the ratio in
	 * gotoAgreement idle.
	 */
	private String mPrice = "";
	private int mPeriod = 0;
	private String mInterestRate = "";
	private String mConvertRate = "";
	/**
	 * Interest from the last updateHint run; requestLend adds it to the money for repur_balance.
	 */
	private double mInterest = 0;

	private KeyboardHelper mKeyboardHelper = null;
	/**
	 * Ratios from requestPledgeAgreement. "--" marks a ratio that is not loaded yet; it appears
	 * as-is in the hint, and the ratios go back to it when a new position is picked.
	 */
	private String mLowBZJRate = "--";
	private String mWarnBZJRate = "--";
	/**
	 * The href is not a web address. initPage swaps its span for a MyURLSpan, which maps
	 * "agreement" to gotoAgreement.
	 */
	private String mAgreement = "并同意签署<a href=\"agreement\">《股票质押式回购交易协议》</a>";

	@Override
	protected void initPage() {
		mTvHint = (TextView) findViewById(R.id.home_tv_hint);
		mCbAgreement = (CheckBox) findViewById(R.id.home_cb_agreement);
		mTvAgreement = (TextView) findViewById(R.id.home_tv_agreement);
		mTvAgreement.setText(Html.fromHtml(mAgreement));
		mTvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
		// Html.fromHtml produced URLSpans. Each one is replaced over the same range by a
		// MyURLSpan, so a tap runs in-page navigation instead of opening a URL. clearSpans removes
		// every span from the copy, so only the replacements remain.
		CharSequence text = mTvAgreement.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) mTvAgreement.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();
			for (URLSpan url : urls) {
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url),
						sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mTvAgreement.setText(style);
		}
		mTvAgreement.getPaint().setAntiAlias(true);
		mTvGoodsName = (TextView) findViewByTag("sec_name");
		mTvGoodsCode = (TextView) findViewByTag("sec_code");
		mTvAvailAmount = (TextView) findViewByTag("enable_amt");
		mTvTotalAmount = (TextView) findViewByTag("current_amt");
		mTvMaxMoney = (TextView) findViewByTag("market_value");
		mTvRate = (TextView) findViewByTag("convert_ratio");

		// The adapter is backed by mLstPeriods itself, so after that list changes,
		// notifyDataSetChanged is enough to refresh the spinner.
		mPeriodAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, android.R.id.text1,
				mLstPeriods);
		mPeriodAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpUse = (Spinner) findViewById(R.id.home_sp_use);
		// Backed by the static use-name list, which requestMoneyUse fills later before it calls
		// notifyDataSetChanged.
		mUseAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, android.R.id.text1,
				mLstUseNames);
		mUseAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpUse.setAdapter(mUseAdapter);

		mSpPeriod = (Spinner) findViewById(R.id.home_sp_period);
		mSpPeriod.setAdapter(mPeriodAdapter);
		// Picking a period only refreshes the hint; mPeriod comes from the reply, not from the
		// selection.
		mSpPeriod
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						updateHint();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		mEdtMoney = (EditText) findViewById(R.id.home_edt_money);
		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// only the custom keyboard appears.
		mEdtMoney.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtMoney,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		// Every money edit reruns updateHint, whether the user typed it or mAmountWatcher wrote
		// it.
		mEdtMoney.addTextChangedListener(mMoneyWatcher);

		mEdtAmount = (EditText) findViewById(R.id.home_edt_amount);
		mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtAmount,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mEdtAmount.addTextChangedListener(mAmountWatcher);

		mTvOk = (TextView) findViewById(R.id.home_tv_ok);
		mTvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmDlg();
			}
		});

		// Opens the position picker with the current code, if any; the choice comes back through
		// onPageResult.
		mLlMoreProducts = (LinearLayout) findViewById(R.id.home_ll_more);
		mLlMoreProducts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(PledgeEntrustPage.this,
						PageUri.parseFromXml(getContext(),
								R.xml.trade_pledgeposition));
				if (mGoodsCode != null) {
					Bundle bundle = new Bundle();
					bundle.putString("key_goodscode", mGoodsCode);
					intent.setArguments(bundle);
				}
				startPageForResult(intent, REQUEST_POSITION);
			}
		});
	}

	@Override
	protected void initData() {
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.setPreviewEnabled(false);
		// onChange switches the focused field between the numeric and the letter layout; shift and
		// done do nothing.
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

		mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Reloads the position on every resume, using the code last set, which is empty at first.
		requestData();
	}

	@Override
	public void requestData() {
		requestPosition(mGoodsCode);
	}

	@Override
	protected void resetData() {
		// Order matters. Clearing the amount after the money fires mAmountWatcher, which rewrites
		// the money as "0" once a price is loaded, because an empty amount parses to 0.
		mEdtMoney.setText("");
		mEdtAmount.setText("");
		mEdtAmount.requestFocus();
	}

	@Override
	protected void onDataResponse(DataPackageImpl pkg) {

	}

	private void updateHint() {
		// Does nothing until an interest rate is known; numbers that fail to parse count as 0.
		if (mInterestRate.length() != 0) {
			double interestRate = 0;
			try {
				interestRate = Double.parseDouble(mInterestRate);
			} catch (Exception e) {
			}
			String strAmount = mEdtAmount.getText().toString();
			String strMoney = mEdtMoney.getText().toString();
			// With no money entered the hint is hidden, and mInterest keeps its old value.
			if (strMoney.length() == 0) {
				mTvHint.setVisibility(View.GONE);
			} else {
				mTvHint.setVisibility(View.VISIBLE);
				double money = 0;
				try {
					money = Double.parseDouble(strMoney);
				} catch (Exception e) {
				}
				long amount = 0;
				try {
					amount = Long.parseLong(strAmount);
				} catch (Exception e) {
				}
				// Simple interest on a 360-day year: money 100000, rate "6" and period 180 give
				// 100000 × 6 × 0.01 × 180 / 360 = 3000.
				mInterest = (money * interestRate * 0.01 * mPeriod) / 360;
				// The hint shows the strings as typed, not the parsed numbers.
				String hint = "您的融资金额为<font color=red>" + strMoney
						+ "</font>元,需要质押<font color=red>" + strAmount
						+ "</font>股<font color=red>" + mGoodsName
						+ "</font>,融资利率为<font color=red>" + mInterestRate
						+ "%</font>.预警履约保障比例为<font color=red>" + mWarnBZJRate
						+ "%</font>,最低履约保障比例为<font color=red>" + mLowBZJRate
						+ "%</font>.融资合约到期预计利息<font color=red>"
						+ DataUtils.formatMoney(mInterest) + "</font>元.";
				mTvHint.setText(Html.fromHtml(hint));
			}
		}
	}

	private void showConfirmDlg() {

		// Checks run in this order, and the first failure shows a tip and stops: a position is
		// chosen, a period exists, a use exists, the share count is a non-zero whole number, the
		// money is non-zero, and the agreement box is ticked.
		if (mGoodsCode == null || mGoodsCode.length() == 0) {
			showTip("请选择需要质押的目标持仓个股!");
			return;
		}

		if (mLstPeriods.size() == 0) {
			showTip("没有可选择的融资周期!");
			return;
		}

		if (mLstUseNames.size() == 0) {

			showTip("没有可选择的融资用途!");
			return;
		}

		String strAmount = mEdtAmount.getText().toString();
		long amount = 0;
		if (strAmount.length() == 0) {
			showTip("请输入质押股份!");
			return;
		} else {
			try {
				amount = Long.parseLong(strAmount);

			} catch (Exception e) {

				showTip("质押股份输入不正确!");
				return;
			}
			if (amount == 0) {
				showTip("质押股份不能为0!");
				return;
			}
		}

		String strMoney = mEdtMoney.getText().toString();
		double money = 0;
		if (strMoney.length() == 0) {
			showTip("请输入融资金额!");
			return;
		} else {
			try {
				money = Double.parseDouble(strMoney);
			} catch (Exception e) {
				showTip("融资金额输入不正确!");
				return;
			}

			if (money == 0) {
				showTip("融资金额不能为0!");
				return;
			}
		}

		if (!mCbAgreement.isChecked()) {
			showTip("请认真阅读《股票质押业务须知》并同意签署《股票质押式回购交易协议》!");
			return;
		}

		final String goodsName = mTvGoodsName.getText().toString();
		final String goodsCode = mTvGoodsCode.getText().toString();
		final double dblMoney = money;

		// Both lookups use the spinners' selected positions. Use values run parallel to use names,
		// so the same index gives the code that is sent as cap_uses.
		final String total = mLstPeriods.get(mSpPeriod
				.getSelectedItemPosition());
		final String strMoneyUseVal = mLstUseValues.get(mSpUse
				.getSelectedItemPosition());
		ConfirmListDialog dlg = new ConfirmListDialog(this);
		ArrayList<NameValuePair> lstPairs = new ArrayList<NameValuePair>();
		lstPairs.add(new NameValuePair("质押股票", goodsName + "(" + goodsCode + ")"));
		lstPairs.add(new NameValuePair("质押份额", strAmount));
		lstPairs.add(new NameValuePair("质押周期", total));
		lstPairs.add(new NameValuePair("融资金额", strMoney));
		dlg.setPairs(lstPairs);

		// Market code "1" adds a warning that the order cannot be cancelled.
		if ("1".equals(mMarketCode)) {
			dlg.setMessage("温馨提示：您的股票质押通过审核后，下一个交易日融资获得的资金才可以使用，请留意您的融资情况.\n　　您质押的是深圳市场的股票，质押委托后不能撤单，确认要质押吗？");
		} else {
			dlg.setMessage("温馨提示：您的股票质押通过审核后，下一个交易日融资获得的资金才可以使用，请留意您的融资情况.");
		}
		dlg.setMessageColor(Color.RED);

		dlg.setTitle("初始交易确认");
		dlg.setOnOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the amount string as typed and the parsed money.
				requestLend(goodsCode, strAmount, dblMoney, strMoneyUseVal);
			}
		});
		dlg.show();
	}

	/**
	 * Fetches the position for goodsCode and loads its first row into this page's fields, then
	 * continues the load chain.
	 */
	private void requestPosition(final String goodsCode) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 4413,
				new IPackageProxy() {
					@Override
					public void onRequestStart() {
						super.onRequestStart();

						showProgress();
					}

					@Override
					public void onRequestFinish() {
						super.onRequestFinish();
						dismissProgress();
					}

					@Override
					public void onReceive(TradeDataHelper helper) {
						super.onReceive(helper);
						int responseCode = helper.getResponseCode();
						String responseMsg = helper.getResponseMsg();
						// There are two levels of error: a response code, then a result code. If
						// either is non-zero, its message is shown and the chain ends.
						if (responseCode != 0) {
							showTip(responseMsg);
							return;
						}

						int resultCode = helper.getResultCode();
						String resultMsg = helper.getResultMsg();
						if (resultCode != 0) {
							showTip(resultMsg);
							return;
						}

						int rowCount = helper.getRowCount();
						// An empty result ends the chain quietly and keeps the previous values.
						if (rowCount <= 0) {
							return;
						}
						DataRenderHelper dataHelper = new DataRenderHelper();
						Map<String, Object> map = (Map) helper.getData().get(0);
						mLstPeriods.clear();

						mGoodsCode = (String) map.get("sec_code");
						mGoodsName = (String) map.get("sec_name");
						mMarketCode = (String) map.get("market_code");
						mAccount = (String) map.get("sec_account");

						mConvertRate = (String) map.get("convert_ratio");
						String strPeriod = (String) map.get("ple_period");
						mPeriod = Integer.parseInt(strPeriod);
						mInterestRate = (String) map.get("repur_price");
						mPrice = (String) map.get("trd_prc");

						// Replaces the single period entry, so "90" becomes "90天".
						mLstPeriods.add(strPeriod + "天");
						mPeriodAdapter.notifyDataSetChanged();
						dataHelper.renderTo(map, mLlMoreProducts);

						// The use lists are static, so they are fetched once; later loads go
						// straight to the ratios.
						if (mLstUseNames.size() > 0) {
							requestPledgeAgreement();
						} else {
							requestMoneyUse(mGoodsCode);
						}

					}

					@Override
					public void onSend(TradeDataHelper helper) {
						helper.set("product_no", "");
						helper.set("sec_code", goodsCode);
					}
				});
	}

	/**
	 * Fetches the funding uses and the early and delay reason lists for goodsCode. When the reply
	 * has rows it goes on to requestPledgeAgreement.
	 */
	private void requestMoneyUse(final String goodsCode) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 4407,
				new IPackageProxy() {
					@Override
					public void onRequestStart() {
						super.onRequestStart();

						showProgress();
					}

					@Override
					public void onRequestFinish() {
						super.onRequestFinish();
						dismissProgress();
					}

					@Override
					public void onReceive(TradeDataHelper helper) {
						super.onReceive(helper);
						int responseCode = helper.getResponseCode();
						String responseMsg = helper.getResponseMsg();
						if (responseCode != 0) {
							showTip(responseMsg);
							return;
						}

						int resultCode = helper.getResultCode();
						String resultMsg = helper.getResultMsg();
						if (resultCode != 0) {
							showTip(resultMsg);
							return;
						}

						int rowCount = helper.getRowCount();
						if (rowCount <= 0) {
							return;
						}

						mLstUseNames.clear();
						mLstUseValues.clear();

						String uses = helper.get(0, "cap_uses", "");
						String period = helper.get(0, "ple_period", "");
						String contractNo = helper.get(0, "contract_no", "");
						String rightNo = helper.get(0, "open_ple_right", "");

						// cap_uses holds entries split by '|', each in the form code*name. For
						// "A*x|B*y", names become [x, y] and values become [A, B]. Empty entries
						// and entries without '*' are skipped.
						String[] strs = uses.split("\\|");
						for (int i = 0; i < strs.length; ++i) {
							String one = strs[i];
							if (one.length() > 0 && one.contains("*")) {
								String strs2[] = one.split("\\*");
								mLstUseNames.add(strs2[1]);
								mLstUseValues.add(strs2[0]);
							}
						}

						mUseAdapter.notifyDataSetChanged();

						S_AHEAD_REASON_IDS.clear();
						S_AHEAD_REASON_NAMES.clear();
						String aheadReason = helper.get(0, "ahead_reason", "");
						strs = aheadReason.split("\\|");
						for (String aStrs : strs) {
							if (aStrs.length() > 0 && aStrs.contains("*")) {
								String strs2[] = aStrs.split("\\*");
								S_AHEAD_REASON_NAMES.add(strs2[1]);
								S_AHEAD_REASON_IDS.add(strs2[0]);
							}
						}

						S_DELAY_REASON_IDS.clear();
						S_DELAY_REASON_NAMES.clear();
						String delayReason = helper.get(0, "delay_reason", "");
						strs = delayReason.split("\\|");
						for (String aStrs : strs) {
							if (aStrs.length() > 0 && aStrs.contains("*")) {
								String strs2[] = aStrs.split("\\*");
								S_DELAY_REASON_NAMES.add(strs2[1]);
								S_DELAY_REASON_IDS.add(strs2[0]);
							}
						}

						requestPledgeAgreement();
					}

					@Override
					public void onSend(TradeDataHelper helper) {
						helper.set("sec_code", goodsCode);
					}
				});
	}

	/**
	 * Loads the guarantee ratios for the current code and account, and does nothing while no code
	 * is set.
	 */
	private void requestPledgeAgreement() {
		if (mGoodsCode != null && mGoodsCode.length() != 0) {
			TradeManager tradeManager = TradeManager.getInstance(getContext());
			tradeManager.sendData((short) 4409,
					new IPackageProxy() {
						@Override
						public void onRequestStart() {
							super.onRequestStart();

							showProgress();
						}

						@Override
						public void onRequestFinish() {
							super.onRequestFinish();
							dismissProgress();
						}

						@Override
						public void onSend(TradeDataHelper helper) {
							// Only the code and the account are filled; every other field goes out
							// as an empty string.
							helper.set("market_code", "");
							helper.set("sec_code", mGoodsCode);
							helper.set("sec_account", mAccount);
							helper.set("agree_no", "");
							helper.set("ple_period", "");
							helper.set("ini_date", "");
							helper.set("repur_date", "");
							helper.set("ple_amt", "");
							helper.set("ini_bal", "");
							helper.set("repur_balance", "");
						}

						@Override
						public void onReceive(TradeDataHelper helper) {
							super.onReceive(helper);
							int responseCode = helper.getResponseCode();
							String responseMsg = helper.getResponseMsg();
							if (responseCode != 0) {
								showTip(responseMsg);
								return;
							}

							int resultCode = helper.getResultCode();
							String resultMsg = helper.getResultMsg();
							if (resultCode != 0) {
								showTip(resultMsg);
								return;
							}

							int rowCount = helper.getRowCount();
							if (rowCount <= 0) {
								return;
							}
							// A missing field falls back to "--", the same marker used before
							// loading.
							mWarnBZJRate = helper.get(0, "warn_ratio", "--");
							mLowBZJRate = helper.get(0, "min_ratio", "--");
							updateHint();
						}
					});
		}
	}

	private TextWatcher mMoneyWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			updateHint();
		}
	};

	/**
	 * Pattern "0" keeps no decimals, so 5000.6 becomes "5001".
	 */
	private DecimalFormat mMoneyFormat = new DecimalFormat("0");
	private TextWatcher mAmountWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Does nothing until a position price is loaded; a price, ratio or amount that fails
			// to parse counts as 0.
			if (mPrice.length() != 0) {
				float price = 0;
				try {
					price = Float.parseFloat(mPrice);
				} catch (Exception e) {
				}
				float convertRate = 0;
				try {
					convertRate = Float.parseFloat(mConvertRate);
				} catch (Exception e) {
				}
				String strAmount = mEdtAmount.getText().toString();
				long amount = 0;
				try {
					amount = Long.parseLong(strAmount);
				} catch (Exception e) {
				}

				// Money = amount × price × convert ratio / 100. For price "10", ratio "50" and
				// 1000 shares: 10 × 50 / 100 = 5, and 5 × 1000 = 5000, shown as "5000". Writing
				// the money field fires mMoneyWatcher, so any money typed earlier is overwritten
				// and the hint refreshes.
				double tmp = price * convertRate / 100;
				double money = amount * tmp;
				String strMoney = mMoneyFormat.format(money);
				mEdtMoney.setText(strMoney);
			}
		}
	};

	/**
	 * Submits the pledge order from the page's current position fields plus the confirmed amount,
	 * money and use. On success the server message is shown, and dismissing it clears the inputs.
	 */
	private void requestLend(final String goodsCode, final String amount,
			final double money, final String moneyUse) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 4301,
				new IPackageProxy() {
					@Override
					public void onRequestStart() {
						super.onRequestStart();

						showProgress();
					}

					@Override
					public void onRequestFinish() {
						super.onRequestFinish();
						dismissProgress();
					}

					@Override
					public void onReceive(TradeDataHelper helper) {
						super.onReceive(helper);
						int responseCode = helper.getResponseCode();
						String responseMsg = helper.getResponseMsg();
						if (responseCode != 0) {
							showTip(responseMsg);
							return;
						}

						int resultCode = helper.getResultCode();
						String resultMsg = helper.getResultMsg();
						if (resultCode != 0) {
							showTip(resultMsg);
							return;
						}

						helper.getRowCount();

						showAlert(resultMsg,
								new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										resetData();
									}
								});
					}

					@Override
					public void onSend(TradeDataHelper helper) {
						// The start date is today as yyyyMMdd. The end date adds mPeriod to the
						// day of month and relies on Calendar's lenient rollover, so day 28 of a
						// 30-day month plus 7 gives the 5th of the next month.
						SimpleDateFormat formater = new SimpleDateFormat(
								"yyyyMMdd");
						Calendar calendar = Calendar.getInstance();
						String startDate = formater.format(calendar.getTime());
						int oldDate = calendar.get(Calendar.DAY_OF_MONTH);

						calendar.set(Calendar.DAY_OF_MONTH,
								oldDate + mPeriod);
						String endDate = formater.format(calendar.getTime());

						helper.set("market_code", mMarketCode);
						helper.set("sec_account", mAccount);
						helper.set("sec_code", mGoodsCode);
						helper.set("entrust_amt", amount);
						helper.set("ini_bal", money);
						helper.set("ini_date", startDate);
						helper.set("repur_date", endDate);
						helper.set("repur_price", mInterestRate);
						// Money plus the interest last computed by updateHint, for example 100000
						// + 3000, passed through DataUtils.formatMoney.
						helper.set("repur_balance",
								DataUtils.formatMoney(money + mInterest));
						helper.set("convert_ratio", mConvertRate);
						helper.set("cap_uses", moneyUse);
						helper.set("ple_period", mPeriod);
						helper.set("trd_prc", mPrice);
						helper.set("is_chk_risk", "0");
					}
				});
	}

	@Override
	protected void onPageResult(int requestCode, int resultCode, Bundle data) {
		super.onPageResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_POSITION) {
			// Only result code 1000 that carries data changes the page; anything else keeps the
			// current position.
			if (resultCode == 1000) {

				if (data != null) {
					mGoodsCode = data.getString("sec_code");
					mMarketCode = data.getString("market_code");
					mGoodsName = data.getString("sec_name");
					String availAmount = data.getString("enable_amt");
					String totalAmount = data.getString("current_amt");
					String maxPledgeMoney = data.getString("market_value");
					mConvertRate = data.getString("convert_ratio");
					mAccount = data.getString("sec_account");
					mAccountType = data.getString("sec_account_type");

					mTvGoodsCode.setText(mGoodsCode);
					mTvGoodsName.setText(mGoodsName);
					mTvAvailAmount.setText(availAmount); 
					mTvTotalAmount.setText(totalAmount);
					mTvMaxMoney.setText(maxPledgeMoney);
					mTvRate.setText(mConvertRate); 

					String strPeriod = data.getString("ple_period");
					mPeriod = Integer.parseInt(strPeriod);
					mInterestRate = data.getString("repur_price");
					mPrice = data.getString("trd_prc");
					mEdtAmount.setHint("请输入您的质押股份");
					mEdtMoney.setHint("请输入您的融资金额");

					// The ratios belong to the previous position, so they go back to "--" until
					// requestPledgeAgreement answers.
					mLowBZJRate = "--";
					mWarnBZJRate = "--";

					mLstPeriods.clear();
					mLstPeriods.add(strPeriod + "天");
					mPeriodAdapter.notifyDataSetChanged();
					
					// The same branch as in requestPosition: fetch the uses once, otherwise go
					// straight to the ratios.
					if(mLstUseNames.size()>0){
						requestPledgeAgreement();
					}else{
						requestMoneyUse(mGoodsCode);
					}
				}
			}
		}
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Menu item 0 closes the page; other items are ignored.
		if (itemId == 0) {
			finish();
		}
	}

	/**
	 * Opens the bundled notice document in the trade browser page.
	 */
	private void gotoNotice() {
		PageIntent intent = new PageIntent(this,
				PageUri.parseFromXml(getContext(), R.xml.trade_browserfortrade));
		Bundle bundle = new Bundle();
		bundle.putString("key_url", "file:///android_asset/pledge_notice.html");
		bundle.putString("key_title", "股票质押业务须知");

		intent.setArguments(bundle);
		startPage(intent);
	}

	/**
	 * Opens the bundled agreement document, passing the current position, account and typed
	 * values.
	 */
	private void gotoAgreement() {
		PageIntent intent = new PageIntent(this,
				PageUri.parseFromXml(getContext(), R.xml.trade_browserfortrade));
		Bundle bundle = new Bundle();
		bundle.putString("key_url",
				"file:///android_asset/pledge_agreement.html");
		bundle.putString("key_title", "股票质押式回购交易协议书");
		bundle.putString("key_agreement_goodscode", mGoodsCode);
		bundle.putString("key_agreement_marketcode", mMarketCode);
		bundle.putString("key_agreement_account", mAccount);
		bundle.putString("key_agreement_account_type", mAccountType);
		String strAmount = mEdtAmount.getText().toString();
		String strMoney = mEdtMoney.getText().toString();
		bundle.putString("key_agreement_amount", strAmount);
		bundle.putString("key_agreement_money", strMoney);

		// The ratio is added only once a position price is loaded: 150 × price × amount / money,
		// or 0 when money is 0. For price 10, 1000 shares and money 5000: 150 × 10 × 1000 / 5000 =
		// 300, sent as "300.00".
		if (mPrice.length() > 0) {
			bundle.putInt("key_agreement_period", mPeriod);
			double money = 0;
			try {
				money = Double.parseDouble(strMoney);
			} catch (Exception e) {
			}
			long amount = 0;
			try {
				amount = Long.parseLong(strAmount);
			} catch (Exception e) {
			}
			double price = Double.parseDouble(mPrice);
			double rate = 0;
			if (money != 0) {
				rate = (150 * price * amount) / money;
			}
			bundle.putString("key_agreement_ly_rate", FORMATER.format(rate));
		}

		intent.setArguments(bundle);
		startPage(intent);
	}

	@Override
	public boolean needPauseAndResumeWhenSwitch() {
		return false;
	}

	/**
	 * Routes a tap on the agreement text by its href: "notice" opens the notice page, "agreement"
	 * opens the agreement page, and any other value does nothing.
	 */
	class MyURLSpan extends ClickableSpan {
		private String mUrl;

		MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			if ("notice".equals(mUrl)) {
				gotoNotice();
			} else if ("agreement".equals(mUrl)) {
				gotoAgreement();
			}
		}
	}
}
