/*
 * Shows an early-repayment form for one pledge agreement, estimates the repayment from the chosen
 * new maturity date, and submits the request to the trade server. The agreement row arrives as a
 * serialized map in receiveData and is read by initData, requestData and the submit path. Each
 * resume calls requestData, which fetches reason lists with request 4407 or reuses the static
 * lists on PledgeEntrustPage. Editing the new-date text reruns calcNewMoney. The submit button
 * opens a confirmation list whose OK sends request 4305 through requestAhead.
 */
package cn.ixrira.page.trade.pledge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.ixrira.data.SerializableMap;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.utils.DataUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * 质押业务>提前还款
 */
public class PledgeAheadPage extends TradeImpl{
	
	private FormView mFormView = null;
	private FormItem mAgreeNoItem = null;
	private FormItem mLendMoneyItem = null;
	private FormItem mIniPeriodItem = null;
	private FormItem mOldDateItem = null;
	private FormItem mNewDateItem = null;
	private FormItem mReasonItem = null;
	private FormItem mRepayMoneyItem = null;
	private FormItem mBtnsItem = null;
	
	private Button mBtnSubmit = null;

	/**
	 * Agreement row keyed by server field names; stays null unless the bundle holds "key_map", in
	 * which case initData leaves values blank and requestData does nothing.
	 */
	private Map<String, Object> mMap = null;
	private TextView mTvNewDate = null;
	private Calendar mCalendar = null;
	private TextView mTvReason = null;

	/**
	 * Id of the chosen reason, sent as change_reason; remains empty when no reason list has been
	 * loaded.
	 */
	private String mReasonId = "";
	/**
	 * Dates are kept as yyyyMMdd strings so calcNewMoney can compare them as integers, e.g.
	 * 20240315 < 20240401.
	 */
	private String mNewDate = "";
	private String mOldDate = "";
	private String mIniDate = "";
	/**
	 * Stay at zero when parsing fails, so the estimate degrades to zero interest rather than
	 * failing.
	 */
	private double mIniMoney = 0.0;
	private float mRate = 0.0f;
	
	@Override
	protected void initPage() {
		mFormView = (FormView)findViewById(R.id.pledgeahead_form);
		
		//提前还款原因
		mReasonItem = mFormView.getItem(R.id.pledgeahead_item_reason);
		// Tapping the underlined reason opens the reason chooser.
		mTvReason = (TextView) mReasonItem.getView("val");
		mTvReason.getPaint().setUnderlineText(true);
		mTvReason.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showChooseReasonDlg();
			}
		});
		
		mAgreeNoItem = mFormView.getItem(R.id.pledgeahead_item_agreeno);
		mLendMoneyItem = mFormView.getItem(R.id.pledgeahead_item_lendmoney);
		mIniPeriodItem = mFormView.getItem(R.id.pledgeahead_item_ini_period);
		mOldDateItem = mFormView.getItem(R.id.pledgeahead_item_old_date);
		
		//新的委托日期
		mNewDateItem = mFormView.getItem(R.id.pledgeahead_item_new_date);
		mTvNewDate = (TextView)mNewDateItem.getView("val");
		mTvNewDate.getPaint().setUnderlineText(true);
		// Fires on every text change, including the programmatic setText in initData and the date
		// picker's update, so the estimate always follows the shown date.
		mTvNewDate.addTextChangedListener(new TextWatcher() {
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
				mNewDate = formatDateNoDash(mTvNewDate.getText().toString());
				calcNewMoney();
			}
		});
		//点击日期下划线区域
		mTvNewDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateChooseDlg("yyyy-MM-dd", mCalendar, mTvNewDate);
			}
		});

		//预计还款金额
		mRepayMoneyItem = mFormView.getItem(R.id.pledgeahead_item_repaymoney);
		
		mBtnsItem = mFormView.getItem(R.id.pledgeahead_item_btns);
		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The date is read as displayed (with dashes) and converted only when OK is
				// pressed; the reason id is read from mReasonId at that moment too.
				final String newDate = mTvNewDate.getText().toString();
				String reason = mTvReason.getText().toString();
				
				ConfirmListDialog dlg = new ConfirmListDialog(PledgeAheadPage.this);
				ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new NameValuePair("协议编号", (String)mMap.get("agree_no")));
				pairs.add(new NameValuePair("原到期日", (String)mMap.get("repur_date")));
				pairs.add(new NameValuePair("新到期日", newDate));
				pairs.add(new NameValuePair("提前还款原因", reason));
				pairs.add(new NameValuePair("预计还款金额", (String)mRepayMoneyItem.getValue("val")));
				dlg.setPairs(pairs);
				dlg.setTitle("提前还款确认");
				dlg.setMessage("是否确定提交以上提前还款委托?");
				dlg.setOnOkListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						requestAhead(mReasonId, formatDateNoDash(newDate));
					}
				});
				dlg.show();
			}
		});
	}

	@Override
	protected void initData() {
		// Labels are rendered first so the form shows even when mMap is null.
		mAgreeNoItem.render("{lbl:协议编号}");
		mLendMoneyItem.render("{lbl:融资金额}");
		mIniPeriodItem.render("{lbl:初始期限}");
		mOldDateItem.render("{lbl:原到期日}");
		mNewDateItem.render("{lbl:新到期日}");
		mReasonItem.render("{lbl:提前原因}");
		mRepayMoneyItem.render("{lbl:预计还款金额}");
		mBtnSubmit.setText("提前还款");
		
		if(mMap != null){
			mAgreeNoItem.setValue("val", (String)mMap.get("agree_no"));
			String money = (String)mMap.get("ini_bal");
			mLendMoneyItem.setValue("val", money);
			mIniPeriodItem.setValue("val", (String)mMap.get("ple_period"));
			// A null or malformed string throws here and the catch keeps the previous value (0.0
			// initially).
			try{
				mIniMoney = Double.parseDouble(money);
			}catch(Exception e){}
			String rate = (String)mMap.get("repur_price");
			try{
				mRate = Float.parseFloat(rate);
			}catch(Exception e){}
			mIniDate = (String)mMap.get("ini_date");
			mOldDate = (String)mMap.get("repur_date");
			mOldDateItem.setValue("val", formatDateDash(mOldDate));
		}
		
		mCalendar = Calendar.getInstance();
		// The new date starts at the original maturity date, so the first estimate covers the full
		// term.
		mNewDate = mOldDate;
		mTvNewDate.setText(formatDateDash(mNewDate));
	}
	
	/**
	 * 计算预计还款金额
	 */
	private void calcNewMoney(){
		// Any unparseable date becomes 0, which then fails the range checks below.
		int newDate = 0;
		try{
			newDate = Integer.parseInt(mNewDate);
		}catch(Exception e){}
		int oldDate = 0;
		try{
			oldDate = Integer.parseInt(mOldDate);
		}catch(Exception e){}
		int iniDate = 0;
		try{
			iniDate = Integer.parseInt(mIniDate);
		}catch(Exception e){}
		
		// These tips only warn; the estimate is still computed and both tips can appear for one
		// date.
		if(newDate > oldDate){
			showTip("委托日期不能大于最新购回日期!");
		}
		if(newDate < iniDate){
			showTip("委托日期不能小于初始交易日期!");
		}
		
		int offsetDay = getDayOffset(newDate, iniDate);
		// 年利率按百分比、一年按360天计息
		double interest = mIniMoney * offsetDay * mRate / 36000.0;
		double newMoney = interest + mIniMoney;
		// Clamps the total to zero when a negative day offset or rate would make it negative.
		if(newMoney < 0){
			newMoney = 0;
		}
		mRepayMoneyItem.setValue("val", DataUtils.formatMoney(newMoney));
	}
	
	/**
	 * 发送提前还款委托请求
	 * @param reason 提前还款原因编号
	 * @param newDate 新到期日(yyyyMMdd)
	 */
	private void requestAhead(final String reason, final String newDate){
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// Request 4305 carries the agreement fields copied from mMap plus the chosen reason id and
		// new date.
		tradeManager.sendData((short) 4305, new IPackageProxy() {
			
			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("market_code", (String)mMap.get("market_code"));
				helper.set("sec_account", "");
				helper.set("sec_code", (String)mMap.get("sec_code"));
				helper.set("entrust_amt", (String)mMap.get("ple_amt"));
				helper.set("ini_bal", (String)mMap.get("ini_bal"));
				helper.set("ini_date", (String)mMap.get("ini_date"));
				helper.set("org_repur_date", (String)mMap.get("org_repur_date"));
				helper.set("repur_balance", (String)mMap.get("repur_balance"));
				helper.set("change_reason", reason);
				helper.set("agree_no", (String)mMap.get("agree_no"));
				helper.set("repur_date", (String)mMap.get("repur_date"));
				helper.set("est_repur_date", newDate);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				// A nonzero response code reports a transport-level failure; a nonzero result code
				// below reports a business rejection, each only as a tip.
				if(responseCode != 0){
					showTip(responseMsg);
					return;
				}
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if(resultCode != 0){
					showTip(resultMsg);
					return;
				}
				// On success the server's message is shown; the empty dismiss listener leaves the
				// page open.
				showAlert(resultMsg, new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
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
	 * 发送资金用途及期限请求
	 * @param goodsCode 证券代码
	 */
	private void requestMoneyUse(final String goodsCode){
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// Request 4407 returns, in row 0, the fund-use list and both reason lists for the given
		// security code.
		tradeManager.sendData((short) 4407, new IPackageProxy() {
			
			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("sec_code", goodsCode);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if(responseCode != 0){
					showTip(responseMsg);
					return;
				}
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if(resultCode != 0){
					showTip(resultMsg);
					return;
				}
				int rowCount = helper.getRowCount();
				// With no rows the shared lists are left untouched and no default reason is set.
				if(rowCount > 0){
					// These lists are static on PledgeEntrustPage, so filling them here also
					// serves that page; each is cleared first to avoid duplicates.
					PledgeEntrustPage.mLstUseNames.clear();
					PledgeEntrustPage.mLstUseValues.clear();
					String uses = helper.get(0, "cap_uses", "");
					helper.get(0, "ple_period", "");
					helper.get(0, "contract_no", "");
					helper.get(0, "open_ple_right", "");
					// Entries are pipe-separated "id*name" pairs: "1*A|2*B" yields ids [1, 2] and
					// names [A, B]; empty parts or parts without '*' are skipped.
					String[] usesArr = uses.split("\\|");
					String[] nameValue = null;
					for(int i=0;i<usesArr.length;i++){
						String oneArr = usesArr[i];
						if(oneArr.length() > 0 && oneArr.contains("*")){
							nameValue = oneArr.split("\\*");
							PledgeEntrustPage.mLstUseNames.add(nameValue[1]);
							PledgeEntrustPage.mLstUseValues.add(nameValue[0]);
						}
					}

					// Ids and names are appended in pairs so both lists keep the same length and
					// index.
					PledgeEntrustPage.S_AHEAD_REASON_IDS.clear();
					PledgeEntrustPage.S_AHEAD_REASON_NAMES.clear();
					String aheadReason =  helper.get(0, "ahead_reason", "");
					String[] aheadReasonArr =  aheadReason.split("\\|");
					for(int i=0;i<aheadReasonArr.length;i++){
						String oneArr = aheadReasonArr[i];
						if(oneArr.length() > 0 && oneArr.contains("*")){
							nameValue = oneArr.split("\\*");
							PledgeEntrustPage.S_AHEAD_REASON_NAMES.add(nameValue[1]);
							PledgeEntrustPage.S_AHEAD_REASON_IDS.add(nameValue[0]);
						}
					}

					PledgeEntrustPage.S_DELAY_REASON_IDS.clear();
					PledgeEntrustPage.S_DELAY_REASON_NAMES.clear();
					String delayReason = helper.get(0, "delay_reason", "");
					String[] delayReasonArr = delayReason.split("\\|");
					for(int i=0;i<delayReasonArr.length;i++){
						String oneArr = delayReasonArr[i];
						if(oneArr.length() > 0 && oneArr.contains("*")){
							nameValue = oneArr.split("\\*");
							PledgeEntrustPage.S_DELAY_REASON_NAMES.add(nameValue[1]);
							PledgeEntrustPage.S_DELAY_REASON_IDS.add(nameValue[0]);
						}
					}
					updateAheadReasons();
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
	
	@Override
	protected void receiveData(Bundle bundle) {
		super.receiveData(bundle);
		// Without "key_map" mMap keeps its prior value.
		if(bundle != null && bundle.containsKey("key_map")){
			SerializableMap sMap = (SerializableMap) bundle.getSerializable("key_map");  
			mMap = sMap.getMap();
		}
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		requestData();
	}

	@Override
	protected void requestData() {
		// The reason lists are fetched only while the shared cache is empty; otherwise the cached
		// lists are reused.
		if (mMap != null) {
			String secCode = (String) mMap.get("sec_code");
			if (PledgeEntrustPage.S_AHEAD_REASON_IDS.size() == 0 ){
				requestMoneyUse(secCode);
			}else {
				// Because this runs on every resume, returning to the page resets the selected
				// reason to the first entry.
				updateAheadReasons();
			}
		}
	}

	private void updateAheadReasons(){
		// Defaults to the first reason; with no reasons the text and mReasonId stay unchanged.
		if (PledgeEntrustPage.S_AHEAD_REASON_NAMES.size() > 0){
			mTvReason.setText(PledgeEntrustPage.S_AHEAD_REASON_NAMES.get(0));
			mReasonId = PledgeEntrustPage.S_AHEAD_REASON_IDS.get(0);
		}
	}

	/**
	 * 弹出选择原因提示框
	 */
	private void showChooseReasonDlg(){
		// Sized from the id list but filled from the name list, relying on both being filled
		// pairwise.
		final String[] reasons = new String[PledgeEntrustPage.S_AHEAD_REASON_IDS.size()];
		for(int i=0; i<reasons.length; i++){
			reasons[i] = PledgeEntrustPage.S_AHEAD_REASON_NAMES.get(i);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setItems(reasons, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int index) {
				mTvReason.setText(reasons[index]);
				// The tapped index maps to the id at the same position in the shared list.
				mReasonId = PledgeEntrustPage.S_AHEAD_REASON_IDS.get(index);
			}
		});
		builder.setTitle("提前还款原因");
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Only menu item 0 closes the page; any other item is ignored.
		if(itemId == 0){
			finish();
		}
	}
}
