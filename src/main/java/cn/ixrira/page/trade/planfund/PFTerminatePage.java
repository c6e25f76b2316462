/*
 * Lets the user end a fund auto-investment plan by typing a fund code and confirming. When the
 * code field reaches six characters, requestPFPosition loads the plan's amount, expiry and fund
 * name, and stores the agreement number, TA code and the raw cycle, day and priority keys.
 * updateData turns those keys into display names using the static lists that requestPFParam fills.
 * The submit button checks the code and shows a confirmation dialog. On OK, requestPFTerminate
 * sends the stored TA code and agreement number with the code, and dismissing its success alert
 * resets the form.
 */
package cn.ixrira.page.trade.planfund;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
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
import java.util.List;

public class PFTerminatePage extends TradeImpl {

	/**
	 * Static, so every instance of the page shares these lists and they outlive any one page.
	 * requestPFParam fills them and updateData reads them. requestPFPosition treats an empty
	 * mLstCycles as "not loaded yet" and fetches the parameters again.
	 */
	private static List<ParamAtom> mLstCycles = new ArrayList<ParamAtom>();
	private static List<ParamAtom> mLstDays = new ArrayList<ParamAtom>();
	private static List<ParamAtom> mLstPrioris = new ArrayList<ParamAtom>();

	// UI控件
	// 代码项
	private FormItem mCodeItem = null;

	// 定投周期
	private FormItem mPeriodItem = null;

	// 定投日期
	private FormItem mDayItem = null;

	// 定投金额
	private FormItem mMoneyItem = null;

	// 按钮栏
	private FormItem mBtnsItem = null;

	// 到期方式
	private FormItem mExpireTypeItem = null;

	// 终止日期
	private FormItem mExpireDateItem = null;

	// 日期显示
	private TextView mTvExpireDate = null;

	// 累计投入
	private FormItem mTotalMoneyItem = null;

	// 定投优先级
	private FormItem mPriorityItem = null;

	private FormView mFormView = null;
	private Button mBtnSubmit = null;
	private EditText mEdtCode = null;

	// 基金名称
	private TextView mTvName = null;

	// 键盘
	private KeyboardHelper mKeyboardHelper = null;

	// 基金代码
	private String mFundCode = "";
	// 销售户代码
	private String mTaCode = "";
	// 协议号
	private String mAgreeNo = "";

	// 定投周期参数
	private String mAutoInveCycle = "";
	// 定投日期
	private String mAutoInveDate = "";
	// 定投优先级
	private String mAutoInvePriori = "";

	/** 到期类型名称列表 */
	private String[] EXPIRE_TYPE_NAMES = new String[] { "总额到期", "日期到期" };
	/** 到期类型编码列表 */
	private String[] EXPIRE_TYPE_IDS = new String[] { "1", "2" };

	@Override
	protected void initPage() {
		// 绑定UI控件标识
		mFormView = (FormView) findViewById(R.id.pfentrust_form);
		mPriorityItem = mFormView.getItem(R.id.pfentrust_item_priority);
		mExpireTypeItem = mFormView.getItem(R.id.pfentrust_item_expiretype);
		mExpireDateItem = mFormView.getItem(R.id.pfentrust_item_expiredate);
		mTvExpireDate = (TextView) mExpireDateItem.getView("val");
		mTotalMoneyItem = mFormView.getItem(R.id.pfentrust_item_totalmoney);
		mCodeItem = mFormView.getItem(R.id.pfentrust_item_code);
		mEdtCode = (EditText) mCodeItem.getView("val_code");
		// Returning true consumes the touch, so only the app's custom numeric keyboard opens for
		// this field. The listener relies on mKeyboardHelper, which initData creates.
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
			public void afterTextChanged(Editable s) {
				// Runs on every edit, including setText calls from code. Exactly six characters
				// starts a position query. Any other length clears the plan fields, so an
				// agreement number and TA code from an earlier fund are never sent with a
				// different code.
				mFundCode = mEdtCode.getText().toString();
				if (mFundCode.length() == 6) {
					requestPFPosition(mFundCode);// 持仓查询
				} else {
					resetDataExceptCode();
				}
			}
		});
		mTvName = (TextView) mCodeItem.getView("val_name");
		mPeriodItem = mFormView.getItem(R.id.pfentrust_item_period);
		mDayItem = mFormView.getItem(R.id.pfentrust_item_day);
		mMoneyItem = mFormView.getItem(R.id.pfentrust_item_money);
		mBtnsItem = mFormView.getItem(R.id.pfentrust_item_btns);
		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String code = mEdtCode.getText().toString();
				String name = mTvName.getText().toString();

				// A non-null result is the message to show, and submission stops there without
				// opening the dialog.
				String checkResult = CheckInputUtils.checkCode("定投基金", code, 6);
				if (checkResult != null) {
					showTip(checkResult);
					return;
				}

				// 定投金额
				String money = (String) mMoneyItem.getValue("val");

				// 定投周期
				String periodName = (String) mPeriodItem.getValue("val");
				// 定投日期
				String dayName = (String) mDayItem.getValue("val");
				
				// 期满类型
				String expireTypeName = (String) mExpireTypeItem.getValue("val");
				// 定投优先级
				String priorityName = (String) mPriorityItem.getValue("val");


				// The dialog lists the values as the form currently shows them, so after a reset
				// or a failed query it shows "--" entries.
				ConfirmListDialog dlg = new ConfirmListDialog(PFTerminatePage.this);
				dlg.setTitle("委托提示");
				dlg.addPair(new NameValuePair("证券名称", name));
				dlg.addPair(new NameValuePair("证券代码", code));
				dlg.addPair(new NameValuePair("定投周期", periodName));
				dlg.addPair(new NameValuePair("定投日期", dayName));
				dlg.addPair(new NameValuePair("期满类型", expireTypeName));
				dlg.addPair(new NameValuePair("定投优先级", priorityName));
				dlg.addPair(new NameValuePair("定投金额", money));
				dlg.setMessage("是否确定提交以上终止定投委托?");

				dlg.setOnOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The code is the one captured when submit was clicked. mTaCode and
						// mAgreeNo are read when the request is built, so they come from the
						// latest position reply.
						requestPFTerminate(code);
					}
				});
				dlg.show();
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
				// Each press of the change key switches between the numeric and letter stock
				// layouts on the field being edited.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					// 键盘切换成字母
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});

		// 初始化数据
		mCodeItem.render("{lbl:定投基金}");
		mPeriodItem.render("{lbl:定投周期}");
		mDayItem.render("{lbl:定投日期}");
		mMoneyItem.render("{lbl:定投金额}");
		mBtnsItem.render("{btn_submit:确定}");

		mExpireTypeItem.render("{lbl:期满类型}");
		mPriorityItem.render("{lbl:定投优先级}");

		mExpireDateItem.render("{lbl:终止日期}");
		mTotalMoneyItem.render("{lbl:累计定投}");

		// Setting the text fires the code watcher. A six-character code from receiveData therefore
		// starts a position query with no user input.
		mEdtCode.setText(mFundCode);
		mBtnSubmit.setText("终止定投");
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Every resume fetches the parameter lists again, and their reply calls updateData.
		requestData();
	}

	@Override
	protected void requestData() {
		requestPFParam();// 参数请求
	}

	/**
	 * Clears the plan state and display but keeps mFundCode and the code text. It is used while
	 * the user is still typing a code.
	 */
	protected void resetDataExceptCode() {
		mAutoInveCycle = "";
		mAutoInveDate = "";
		mAutoInvePriori = "";
		mAgreeNo = "";
		mTaCode = "";

		mPeriodItem.setValue("val", "--");
		mDayItem.setValue("val", "--");
		mPriorityItem.setValue("val", "--");
		mTotalMoneyItem.setValue("val", "--");
		mExpireDateItem.setValue("val", "--");
		mExpireTypeItem.setValue("val", "--");
		mMoneyItem.setValue("val", "--");

		mTvName.setText("--");

	}

	@Override
	protected void resetData() {
		resetDataExceptCode();
		// Clearing the text fires the watcher with length 0, which calls resetDataExceptCode
		// again. The numeric keyboard then opens for the next code.
		mEdtCode.setText("");

		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}
	/**
	 * 定投持仓请求
	 * @param fundCode   基金代码
	 */
	private void requestPFPosition(final String fundCode) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3423, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper helper) {
				// The TA code is sent empty here. The reply supplies the real one, which is kept
				// for the terminate request.
				helper.set("ta_code", "");
				helper.set("fund_code", fundCode);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int iResultCode = -1;
				String strRetmsg = "";

				// The reply is checked twice: first the response code, then the result code. A
				// nonzero value at either level shows its message and ignores the rest of the
				// reply.
				iResultCode = helper.getResponseCode();
				strRetmsg = helper.getResponseMsg();
				if (iResultCode != 0) {
					showTip(strRetmsg);
					return;
				}

				iResultCode = helper.getResultCode();
				strRetmsg = helper.getResultMsg();
				if (iResultCode != 0) {
					showTip(strRetmsg);
					return;
				}

				// 接收到数据
				if (helper.getRowCount() > 0) {
					// 期满类型:=1:总额到期，=2:日期到期
					String expireType = helper.get(0, "expire_type", EXPIRE_TYPE_IDS[0]);
					// 累计定投
					String autoInveTotal = helper.get(0, "auto_inve_total", "--");
					// 终止日期
					String expireDate = helper.get(0, "end_date", "--");
					// 定投金额
					String autoInveMoney = helper.get(0, "auto_inve_amt", "--");
					// 基金名称
					String fundName = helper.get(0, "fund_name", "--");

					// 协议号
					mAgreeNo = helper.get(0, "agree_no", "");
					// 销售商代码
					mTaCode = helper.get(0, "ta_code", "");

					// 定投周期
					mAutoInveCycle = helper.get(0, "auto_inve_cycle", "");
					// 定投日期
					mAutoInveDate = helper.get(0, "auto_inve_date", "");
					// 定投优先级
					mAutoInvePriori = helper.get(0, "auto_inve_priori", "");

					// 界面保存
					mTotalMoneyItem.setValue("val", autoInveTotal);
					mExpireDateItem.setValue("val", expireDate);
					mMoneyItem.setValue("val", autoInveMoney);
					mCodeItem.setValue("val_name", fundName);

					// Only "1" gives total-amount expiry, and it is also the default when the
					// reply has no expire_type. That shows the accumulated total and hides the end
					// date. Any other value, such as "2", does the reverse.
					if (EXPIRE_TYPE_IDS[0].equals(expireType)) {
						// 总额到期
						mTotalMoneyItem.setVisibility(View.VISIBLE);
						mExpireDateItem.setVisibility(View.GONE);
						mExpireTypeItem.setValue("val", EXPIRE_TYPE_NAMES[0]);

					} else {
						// 日期到期
						mTotalMoneyItem.setVisibility(View.GONE);
						mExpireDateItem.setVisibility(View.VISIBLE);
						mExpireTypeItem.setValue("val", EXPIRE_TYPE_NAMES[1]);

					}

					// 定投项目数据刷新
					if(mLstCycles.size() == 0){
						// If no cycles are loaded, the parameter request runs and its reply calls
						// updateData. Otherwise the lists already exist and the stored keys are
						// mapped at once.
						requestPFParam();
					}else{
						updateData();
					}
				} else {
					// An empty reply leaves the current field values and stored keys unchanged.
					showAlert("没有查到基金[" + fundCode + "]的持仓信息!");
				}
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
				// mRefreshView is only set once the bar menu is created, hence the null check.
				// Child 1 is shown while the query runs and child 0 when it ends.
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
	 * 终止定投请求
	 * @param code 基金代码
	 */
	private void requestPFTerminate(String code) {
		
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3323, new IPackageProxy() {

			@Override
			public void onReceive(TradeDataHelper helper) {
				int iResultCode = -1;
				String strRetmsg = "";

				iResultCode = helper.getResponseCode();
				strRetmsg = helper.getResponseMsg();
				if (iResultCode != 0) {
					showTip(strRetmsg);
					return;
				}

				iResultCode = helper.getResultCode();
				strRetmsg = helper.getResultMsg();
				if (iResultCode != 0) {
					showTip(strRetmsg);
					return;
				}

				helper.getRowCount();

				String msg = helper.getResultMsg();
				// The success text is the result message. Closing the alert clears the form and
				// the code, ready for another entry.
				showAlert(msg, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						resetData();
					}
				});
			}
			
			@Override
			public void onSend(TradeDataHelper helper) {
				// If a reset ran after the last position reply, these are empty strings.
				helper.set("ta_code", mTaCode);
				helper.set("fund_code", code);
				helper.set("agree_no", mAgreeNo);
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
			public void onRequestFail(String error) {
				showTip(error);
			}
		});
	}
	/**
	 * 定投参数请求
	 */
	private void requestPFParam() {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3421, new IPackageProxy() {

			@Override
			public void onReceive(TradeDataHelper helper) {
				int iResultCode = -1;
				String strRetmsg = "";

				iResultCode = helper.getResponseCode();
				strRetmsg = helper.getResponseMsg();
				if (iResultCode != 0) {
					showTip(strRetmsg);
					return;
				}

				iResultCode = helper.getResultCode();
				strRetmsg = helper.getResultMsg();
				if (iResultCode != 0) {
					showTip(strRetmsg);
					return;
				}

				// 接收到数据
				if (helper.getRowCount() > 0) {

					// 参数格式: 键*值|键*值
					String cycles = helper.get(0, "auto_inve_cycle", "");
					// For example, "a*X|b*Y" splits into "a*X" and "b*Y", which give the pairs (a,
					// X) and (b, Y). An entry such as "a*X*Z" keeps only a and X.
					String[] aCycles = cycles.split("\\|");
					if (aCycles != null && aCycles.length > 0) {
						// Clearing before refilling means repeated loads replace the list instead
						// of appending duplicates. Whenever the reply has a row, the list is
						// cleared, even if the field is empty.
						mLstCycles.clear();
						for (int i = 0; i < aCycles.length; i++) {
							String[] atom = aCycles[i].split("\\*");
							// An entry without a '*' leaves atom length 1 and is skipped. An empty
							// response field splits to a single "" and is skipped the same way.
							if (atom.length > 1) mLstCycles.add(new ParamAtom(atom[0], atom[1]));
						}
					}

					String days = helper.get(0, "auto_inve_date", "");
					String[] aDays = days.split("\\|");
					if (aDays != null && aDays.length > 0) {
						mLstDays.clear();
						for (int i = 0; i < aDays.length; i++) {
							String[] atom = aDays[i].split("\\*");
							if (atom.length > 1) mLstDays.add(new ParamAtom(atom[0], atom[1]));
						}
					}

					String prioris = helper.get(0, "auto_inve_priori", "");
					String[] aPrioris = prioris.split("\\|");
					if (aPrioris != null && aPrioris.length > 0) {
						mLstPrioris.clear();
						for (int i = 0; i < aPrioris.length; i++) {
							String[] atom = aPrioris[i].split("\\*");
							if (atom.length > 1) mLstPrioris.add(new ParamAtom(atom[0], atom[1]));
						}
					}
				}
				// Called even when the reply had no rows, in which case updateData maps the keys
				// against whatever the lists still hold.
				updateData();
			}
			
			@Override
			public void onSend(TradeDataHelper helper) {
				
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
			public void onRequestFail(String error) {
				showTip(error);
			}
		});
	}

	/**
	 * Each of the three loops scans its list for the first key equal to the stored value and shows
	 * that entry's display name. For example, with mAutoInveDate "b" and mLstDays [(a, X), (b,
	 * Y)], the day field shows Y. If no key matches, the field keeps its current text, such as
	 * "--" after a reset.
	 */
	private void updateData() {
		// 日期
		for (int i = 0; i < mLstDays.size(); i++) {
			ParamAtom atom = mLstDays.get(i);
			if (atom.mKey.equals(mAutoInveDate)) {
				mDayItem.setValue("val", atom.mValue);
				break;
			}
		}
		
		// 周期
		for (int i = 0; i < mLstCycles.size(); i++) {
			ParamAtom atom = mLstCycles.get(i);
			if (atom.mKey.equals(mAutoInveCycle)) {
				mPeriodItem.setValue("val", atom.mValue);
				break;
			}
		}

		// 优先级
		for (int i = 0; i < mLstPrioris.size(); i++) {
			ParamAtom atom = mLstPrioris.get(i);
			if (atom.mKey.equals(mAutoInvePriori)) {
				mPriorityItem.setValue("val", atom.mValue);
				break;
			}
		}
	}

	@Override
	protected void receiveData(Bundle data) {
		super.receiveData(data);
		// A null bundle leaves mFundCode as it was.
		if (data == null) return;

		if (data.containsKey("key_fund_code")) {
			// initData copies mFundCode into the code field, and a six-character value there
			// starts a position query through the watcher.
			mFundCode = data.getString("key_fund_code");
		}
	}

	@Override
	protected void onPageBarMenuCreated(int position, BarMenu menu) {
		// The item with id 2 is cast to a custom item whose view is the ViewSwitcher. Child 0 is
		// the refresh button, and onRequestStart/onRequestFinish toggle it with child 1.
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
		refreshItem.setItemPosition("right");
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fundCode = mEdtCode.getText().toString();
				// Refresh only re-queries when the field holds a full six-character code.
				// Otherwise the click does nothing.
				if (fundCode.length() == 6) {
					requestPFPosition(fundCode);
				}
			}

		});
	}

	@Override
	public void onPageBarMenuItemSelected(int channel, BarMenuItem item) {
		int itemId = item.getItemId();
		// Item 0 closes the page; other item ids are ignored.
		if (itemId == 0) {
			finish();
		}
	}

	/**
	 * Holds one key and display-name pair from a "key*value" parameter entry. updateData matches
	 * mKey against the stored plan keys and shows mValue.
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
