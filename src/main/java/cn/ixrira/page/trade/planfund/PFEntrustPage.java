/*
 * Runs a form for placing a periodic fund investment order: the user enters a six-character fund
 * code, picks cycle, day, expiry type and priority, enters amounts, confirms in a dialog, and the
 * order is sent to the trade server. Typing a six-character code sends request 3419 for the fund's
 * details. On success that fills the name, net value and minimum, then either sends request 3421
 * to load the option lists (if they are still empty) or refills the spinners from them. Submitting
 * sends request 3317, and a reply carrying extend data lets the user resend the same order with
 * that data attached. Input fields open a custom keyboard held in mKeyboardHelper, which initData
 * creates, so the touch listeners set in initPage rely on initData having run first.
 */
package cn.ixrira.page.trade.planfund;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.utils.CheckInputUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PFEntrustPage extends TradeImpl {
	private FormItem mCodeItem = null;
	private FormItem mPeriodItem = null;
	private FormItem mDayItem = null;
	private FormItem mMoneyItem = null;
	private FormItem mAllMoneyItem = null;
	private FormItem mBtnsItem = null;

	private FormItem mMinMoney = null;
	private FormItem mFundValue = null;

	private FormItem mExpireTypeItem = null;
	private FormItem mExpireDateItem = null;
	private TextView mTvExpireDate = null;
	private FormItem mPriorityItem = null;

	private Calendar mCalendar = null;

	private FormView mFormView = null;
	private Button mBtnSubmit = null;

	private EditText mEdtCode = null;
	private TextView mTvName = null;
	private EditText mEdtMoney = null;
	private EditText mEdtAllMoney = null;
	private Spinner mSpPlanType = null;
	private KeyboardHelper mKeyboardHelper = null;

	/**
	 * Holds the code field's latest text. receiveData can preset it from the bundle key
	 * key_fund_code, and initData writes it into the field.
	 */
	private String mFundCode = "";
	/**
	 * Filled from the ta_code column of the fund lookup and sent with the order. It is cleared
	 * whenever the code field stops holding exactly six characters.
	 */
	private String mTaCode = "";

	/**
	 * These three lists are static, so every instance of the page shares them and they outlive the
	 * page. Each one is refilled only by requestPFParam.
	 */
	private static List<ParamAtom> mLstCycles = new ArrayList<ParamAtom>();// 周期
	private static List<ParamAtom> mLstDays = new ArrayList<ParamAtom>(); // 日期
	private static List<ParamAtom> mLstPrioris = new ArrayList<ParamAtom>(); // 申报优先级
	/**
	 * Parallel to EXPIRE_TYPE_IDS: a spinner position picks both the shown name and the id sent.
	 * For example, position 1 sends "2".
	 */
	private String[] EXPIRE_TYPE_NAMES = { "总额到期", "日期到期" };
	private String[] EXPIRE_TYPE_IDS = { "1", "2" };

	@Override
	protected void initPage() {
		mCalendar = Calendar.getInstance();

		mFormView = (FormView) findViewById(R.id.pfentrust_form);
		mPriorityItem = mFormView.getItem(R.id.pfentrust_item_priority);

		mExpireTypeItem = mFormView.getItem(R.id.pfentrust_item_expiretype);
		mSpPlanType = (Spinner) mExpireTypeItem.getView("val");
		// Position 0 (total-amount expiry) shows the total field and hides the end date. Any other
		// position does the reverse.
		mSpPlanType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if (arg2 == 0) {
					mAllMoneyItem.setVisibility(View.VISIBLE);
					mExpireDateItem.setVisibility(View.GONE);
				} else {
					mAllMoneyItem.setVisibility(View.GONE);
					mExpireDateItem.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		mExpireDateItem = mFormView.getItem(R.id.pfentrust_item_expiredate);
		mTvExpireDate = (TextView) mExpireDateItem.getView("val");
		mTvExpireDate.getPaint().setUnderlineText(true);
		mTvExpireDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text view is passed as the target, and its yyyy-MM-dd text is what the
				// submit handler later reads as the end date.
				showDateChooseDlg("yyyy-MM-dd", mCalendar, mTvExpireDate);
			}
		});

		mMinMoney = mFormView.getItem(R.id.pfentrust_item_min_money);
		mFundValue = mFormView.getItem(R.id.pfentrust_item_fundvalue);

		mAllMoneyItem = mFormView.getItem(R.id.pfentrust_item_allmoney);
		mEdtAllMoney = (EditText) mAllMoneyItem.getView("val");
		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// only the custom number keyboard opens.
		mEdtAllMoney.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtAllMoney,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});

		mCodeItem = mFormView.getItem(R.id.pfentrust_item_code);

		mEdtCode = (EditText) mCodeItem.getView("val_code");
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtCode,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mEdtCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Only a code of exactly six characters triggers a lookup; any other length blanks
				// the fund details. For example, typing "00000" keeps the form blank, the sixth
				// character sends the lookup, and deleting one character blanks it again.
				mFundCode = mEdtCode.getText().toString();
				if (mFundCode.length() == 6) {
					requestFundInfo(mFundCode);
				} else {
					resetDataExceptCode();
				}
			}
		});

		mTvName = (TextView) mCodeItem.getView("val_name");

		mPeriodItem = mFormView.getItem(R.id.pfentrust_item_period);
		mDayItem = mFormView.getItem(R.id.pfentrust_item_day);

		mMoneyItem = mFormView.getItem(R.id.pfentrust_item_money);
		mEdtMoney = (EditText) mMoneyItem.getView("val");
		mEdtMoney.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtMoney,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});

		mBtnsItem = mFormView.getItem(R.id.pfentrust_item_btns);
		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final String code = mEdtCode.getText().toString();
				final String name = mTvName.getText().toString();
				// Checks run in order: code, then total amount (only for total-amount expiry),
				// then the per-period amount. The first failure shows a tip and stops the submit.
				String errorMsg = CheckInputUtils.checkCode("定投基金", code, 6);
				if (errorMsg != null) {
					showTip(errorMsg);
					return;
				}

				int planTypeIndex = mSpPlanType.getSelectedItemPosition();
				final String allMoney = mEdtAllMoney.getText().toString();
				if (planTypeIndex == 0) {
					errorMsg = CheckInputUtils.checkMoney("定投总额", allMoney);
					if (errorMsg != null) {
						showTip(errorMsg);
						return;
					}
				}

				final String money = mEdtMoney.getText().toString();
				errorMsg = CheckInputUtils.checkMoney("定投金额", money);
				if (errorMsg != null) {
					showTip(errorMsg);
					return;
				}

				// Each spinner position is read as an Integer and used as an index into the list
				// that updateData built the spinner from. A negative position leaves both the key
				// sent and the name shown empty.
				int index = -1;
				String period = "", periodName = "";
				index = (Integer) mPeriodItem.getValue("val");
				if (index >= 0) {
					period = mLstCycles.get(index).mKey;
					periodName = mLstCycles.get(index).mValue;
				}

				String date = "", dateName = "";
				index = (Integer) mDayItem.getValue("val");
				if (index >= 0) {
					date = mLstDays.get(index).mKey;
					dateName = mLstDays.get(index).mValue;
				}

				String expireType = "", expireTypeName = "";
				index = (Integer) mExpireTypeItem.getValue("val");
				if (index >= 0) {
					expireType = EXPIRE_TYPE_IDS[index];
					expireTypeName = EXPIRE_TYPE_NAMES[index];
				}

				String priority = "", priorityName = "";
				index = (Integer) mPriorityItem.getValue("val");
				if (index >= 0) {
					priority = mLstPrioris.get(index).mKey;
					priorityName = mLstPrioris.get(index).mValue;
				}

				// Final copies are needed so the OK listener below can capture these values.
				final String fPeriod = period;
				final String fDay = date;
				final String fExpireType = expireType;
				final String expireDate = mTvExpireDate.getText().toString();
				final String fPriority = priority;

				ConfirmListDialog dlg = new ConfirmListDialog(PFEntrustPage.this);
				dlg.setTitle("委托提示");
				dlg.addPair(new NameValuePair("证券名称", name));
				dlg.addPair(new NameValuePair("证券代码", code));
				dlg.addPair(new NameValuePair("定投周期", periodName));
				dlg.addPair(new NameValuePair("定投日期", dateName));
				dlg.addPair(new NameValuePair("期满类型", expireTypeName));
				dlg.addPair(new NameValuePair("定投优先级", priorityName));
				// The dialog shows either the total or the end date, depending on the expiry type,
				// but both values are passed to the request.
				if (planTypeIndex == 0) {
					dlg.addPair(new NameValuePair("定投总额", allMoney));
				} else {
					dlg.addPair(new NameValuePair("终止日期", expireDate));
				}
				dlg.addPair(new NameValuePair("定投金额", money));
				dlg.setMessage("是否确定提交以上定投委托?");
				dlg.setOnOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The order is sent only when the user presses OK; the end date is
						// converted with formatDateNoDash first.
						requestPFEntrust(code, money, fPeriod, fDay,
								fExpireType, formatDateNoDash(expireDate),
								fPriority, allMoney);
					}
				});
				dlg.show();
			}
		});
	}

	@Override
	protected void initData() {
		// Created here rather than in initPage, so the touch listeners installed earlier must not
		// fire before this runs.
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.setPreviewEnabled(false);
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
			@Override
			public void onShift() {}
			@Override
			public void onDone() {}
			@Override
			public void onChange() { // 切换数字与字母键盘
				// Toggles between the numeric and letter layouts on the field that currently owns
				// the keyboard.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});

		// The end date defaults to the current date taken when initPage ran.
		mTvExpireDate.setText(FORMAT_DASH.format(mCalendar.getTime()));

		mCodeItem.render("{lbl:定投基金}");
		mPeriodItem.render("{lbl:定投周期}");

		mDayItem.render("{lbl:定投日期}");

		mMoneyItem.render("{lbl:定投金额}");
		mBtnsItem.render("{btn_submit:确定}");

		mMinMoney.render("{lbl:最低金额}");
		mFundValue.render("{lbl:基金净值}");

		mExpireTypeItem.render("{lbl:期满类型}");
		// Sets the spinner entries from EXPIRE_TYPE_NAMES, which keeps spinner positions aligned
		// with EXPIRE_TYPE_IDS.
		mExpireTypeItem.setValue("val", EXPIRE_TYPE_NAMES);
		mPriorityItem.render("{lbl:申报顺序}");
		mExpireDateItem.render("{lbl:终止日期}");
		mAllMoneyItem.render("{lbl:定投总额}");

		// Setting the text fires the code watcher, so a preset six-character code starts the fund
		// lookup at once.
		mEdtCode.setText(mFundCode);
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
	}

	@Override
	protected void requestData() {
		requestPFParam();
	}

	/**
	 * Leaves the code field untouched, so calling this from the code watcher cannot retrigger it.
	 * Clearing mTaCode means an order never carries the TA code of a previous fund.
	 */
	protected void resetDataExceptCode() {
		mFundValue.setValue("val", "--");
		mMinMoney.setValue("val", "--");
		mTvName.setText("--");
		mEdtAllMoney.setText("");
		mEdtMoney.setText("");
		mTaCode = "";
	}

	@Override
	protected void resetData() {
		resetDataExceptCode();
		// Clearing the code fires the watcher, which runs resetDataExceptCode a second time with
		// the same effect.
		mEdtCode.setText("");
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}

	private void requestFundInfo(final String fundCode) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// Sends an empty ta_code with the fund code. The progress indicator wraps the request
		// through onRequestStart and onRequestFinish.
		tradeManager.sendData((short) 3419, new PackageProxyImpl(null) {
			@Override
			public void onSend(TradeDataHelper tdh) {
				tdh.set("ta_code", "");
				tdh.set("fund_code", fundCode);
			}

			@Override
			public void onReceive(TradeDataHelper tdh) {
				// The reply is checked in two steps: a non-zero response code or a non-zero result
				// code shows that level's message, and only when both are zero are the rows read.
				super.onReceive(tdh);
				int respCode = tdh.getResponseCode();
				String respMsg = tdh.getResponseMsg();
				if (respCode != 0) {
					showTip(respMsg);
				} else {
					int resultCode = tdh.getResultCode();
					String message = tdh.getResultMsg();
					if (resultCode != 0) {
						showTip(message);
					} else {
						int rowCount = tdh.getRowCount();
						if (rowCount > 0) {
							String name = tdh.get(0, "fund_name", "--");
							mTvName.setText(name);
							String value = tdh.get(0, "fund_nav", "--");
							mFundValue.setValue("val", value);
							String minMoney = tdh.get(0, "auto_balance_min",
									"--");
							mMinMoney.setValue("val", minMoney);
							mTaCode = tdh.get(0, "ta_code", "");

							// Moves the keyboard to the next amount field to fill: the total for
							// total-amount expiry, otherwise the per-period amount.
							int planTypeIndex = mSpPlanType
									.getSelectedItemPosition();
							if (planTypeIndex == 0) {
								mKeyboardHelper.showKeyboard(mEdtAllMoney,
										R.xml.keyboard_stock_numbers);
							} else {
								mKeyboardHelper.showKeyboard(mEdtMoney,
										R.xml.keyboard_stock_numbers);
							}

							// The option lists are loaded lazily. If requestData's load has not
							// filled them yet, this requests them; otherwise it just refills the
							// spinners.
							if (mLstCycles.size() == 0) {
								requestPFParam();
							} else {
								updateData();
							}
						} else {
							// No rows means no fund matched the code, so an alert naming the code
							// is shown and the fields stay as they were.
							showAlert("没有查到基金[" + fundCode + "]的信息!");
						}
					}
				}
			}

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
		});
	}

	/**
	 * Builds each spinner's entries from mValue in list order, so a spinner position equals the
	 * list index the submit handler reads mKey from.
	 */
	private void updateData() {
		String[] cycles = new String[mLstCycles.size()];
		for (int i = 0; i < mLstCycles.size(); i++) {
			cycles[i] = mLstCycles.get(i).mValue;
		}
		mPeriodItem.setValue("val", cycles);

		String[] days = new String[mLstDays.size()];
		for (int i = 0; i < mLstDays.size(); i++) {
			days[i] = mLstDays.get(i).mValue;
		}
		mDayItem.setValue("val", days);

		String[] prioris = new String[mLstPrioris.size()];
		for (int i = 0; i < mLstPrioris.size(); i++) {
			prioris[i] = mLstPrioris.get(i).mValue;
		}
		mPriorityItem.setValue("val", prioris);
	}

	private void requestPFEntrust(final String code, final String amt,
			final String period, final String day, final String expireType,
			final String expireDate, final String priority,
			final String allAmt){
		// The first attempt at an order always carries empty extend data.
		requestPFEntrust("", code, amt, period, day, expireType, expireDate, priority, allAmt);
	}
	
	private void requestPFEntrust(final String extendData,
			final String code, final String amt, final String period,
			final String day, final String expireType,
			final String expireDate, final String priority,
			final String allAmt) {
		TradeManager tradeManager = TradeManager.getInstance(this.getContext());

		IPackageProxy proxy = new IPackageProxy() {
			@Override
			public void onReceive(final TradeDataHelper tdh) {
				int respCode = tdh.getResponseCode();
				String respMsg = tdh.getResponseMsg();
				if (respCode != 0) {
					// A failed response with extend data opens an interactive dialog instead of a
					// tip. Confirming it resends the same order with getExtendUsable as the extend
					// data.
					if (tdh.hasExtendData()) {
						showInteractDlg(tdh.getExtendJSONObject(), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								requestPFEntrust(tdh.getExtendUsable(), code, amt, period,
										day, expireType,
										formatDateNoDash(expireDate), priority,
										allAmt);
							}
						});
						return;
					}

					showTip(respMsg);
				} else {
					int resultCode = tdh.getResultCode();
					String message = tdh.getResultMsg();
					if (resultCode != 0) {
						showTip(message);
					} else {
						tdh.getRowCount();
						String errMsg = tdh.getResultMsg();
						// Success shows the result message. Dismissing it resets the whole form
						// and puts the keyboard back on the code field.
						showAlert(errMsg, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								resetData();
							}
						});
					}
				}
			}

			@Override
			public void onSend(TradeDataHelper tdh) {
				// mTaCode is read when the package is built, so it reflects the most recent fund
				// lookup at send time.
				tdh.set("ta_code", mTaCode);
				tdh.set("fund_code", code);
				tdh.set("auto_inve_cycle", period);
				tdh.set("auto_inve_date", day);
				tdh.set("auto_inve_amt", amt);
				tdh.set("expire_type", expireType);
				tdh.set("end_date", expireDate);
				tdh.set("auto_inve_total", allAmt);
				tdh.set("auto_inve_priori", priority);
				tdh.set("postpone_flag", "1");
				tdh.set("extend_data", extendData);
			}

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
			public void onRequestFail(String errMsg) {
				showTip(errMsg);
			}
		};

		tradeManager.sendData((short) 3317, proxy);
	}

	private void requestPFParam() {
		TradeManager tradeManager = TradeManager.getInstance(this.getContext());

		IPackageProxy proxy = new IPackageProxy() {
			@Override
			public void onReceive(TradeDataHelper tdh) {
				int respCode = tdh.getResponseCode();
				String respMsg = tdh.getResponseMsg();
				if (respCode != 0) {
					showTip(respMsg);
				} else {
					int resultCode = tdh.getResultCode();
					String message = tdh.getResultMsg();
					if (resultCode != 0) {
						showTip(message);
					} else {
						int rowCount = tdh.getRowCount();
						String[] arrs = null, arr = null;
						if (rowCount > 0) {
							String items = tdh.get(0, "auto_inve_cycle", "");
							// Each parameter field has the form key*value|key*value, e.g.
							// "1*Monthly|2*Weekly" gives keys 1 and 2. An entry with no '*' is
							// skipped.
							arrs = items.split("\\|");
							// An empty field splits into one empty entry, which clears the list
							// and adds nothing. A field of only separators such as "|" splits into
							// an empty array, so the old list is kept.
							if (arrs != null && arrs.length > 0) {
								mLstCycles.clear();
								for (int i = 0; i < arrs.length; i++) {
									arr = arrs[i].split("\\*");
									if (arr.length > 1) mLstCycles.add(new ParamAtom(arr[0],
											arr[1]));
								}
							}

							items = tdh.get(0, "auto_inve_date", "");
							arrs = items.split("\\|");
							if (arrs != null && arrs.length > 0) {
								mLstDays.clear();
								for (int i = 0; i < arrs.length; i++) {
									arr = arrs[i].split("\\*");
									if (arr.length > 1) mLstDays.add(new ParamAtom(arr[0], arr[1]));
								}
							}

							items = tdh.get(0, "auto_inve_priori", "");
							arrs = items.split("\\|");
							if (arrs != null && arrs.length > 0) {
								mLstPrioris.clear();
								for (int i = 0; i < arrs.length; i++) {
									arr = arrs[i].split("\\*");
									if (arr.length > 1) mLstPrioris.add(new ParamAtom(arr[0],
											arr[1]));
								}
							}

							// Runs only when the reply has at least one row; otherwise the
							// spinners keep their previous entries.
							updateData();
						}
					}
				}
			}

			@Override
			public void onSend(TradeDataHelper tdh) {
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
			public void onRequestFail(String errMsg) {
				showTip(errMsg);
			}
		};

		tradeManager.sendData((short) 3421, proxy);
	}

	@Override
	protected void receiveData(Bundle bundle) {
		super.receiveData(bundle);

		// Without a bundle or the key, mFundCode keeps its current value.
		if (bundle == null)
			return;

		if (bundle.containsKey("key_fund_code")) {
			mFundCode = bundle.getString("key_fund_code");
		}
	}

	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// The custom item with id 2 is placed on the right. The first child of its switcher
		// re-runs the fund lookup, but only for a six-character code.
		BarMenuCustomItem customItem = (BarMenuCustomItem) menu
				.getItemById(2);
		customItem.setItemPosition("right");
		mRefreshView = (ViewSwitcher) customItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = mEdtCode.getText().toString();
				if (code.length() == 6) {
					requestFundInfo(code);
				}
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem barItem) {
		int itemId = barItem.getItemId();
		// Item id 0 closes the page; every other id is ignored.
		if (itemId == 0) {
			finish();
		}
	}

	/**
	 * Holds one option parsed from a key*value entry: mKey is sent in the order and mValue is
	 * shown in the spinner and the confirm dialog.
	 */
	class ParamAtom {
		public String mKey = null;
		public String mValue = null;

		public ParamAtom(String key, String value) {
			mKey = key;
			mValue = value;
		}
	}
}
