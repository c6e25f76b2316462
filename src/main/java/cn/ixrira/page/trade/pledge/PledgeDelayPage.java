/*
 * Shows one stock-pledge contract passed in through the page arguments, lets the user pick a new
 * due date and a delay reason, and recalculates the expected repayment whenever the date text
 * changes. It submits the delay as trade request 4307 after a confirmation list. receiveData
 * stores the contract map that initData, calcNewMoney and both requests read, so it must be set
 * before initData for any values to appear. Delay reasons live in static lists on
 * PledgeEntrustPage, shared with that page. requestData fills them through request 4407 only while
 * the delay-id list is empty, and otherwise reuses them. updateDelayReasons and the reason dialog
 * read those lists by matching index.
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
 * 股票质押 -- 延期还款
 *
 */
public class PledgeDelayPage extends TradeImpl {

    /**
     * Form container. Every FormItem field below is looked up from it by resource id in initPage.
     */
    private FormView mFormView = null;

    private FormItem mAgreeNoItem = null;           //协议编号
    private FormItem mLendMoneyItem = null;         //融资金额
    private FormItem mIniPeriodItem = null;         //初始期限
    private FormItem mOldDateItem = null;           //原到期日
    private FormItem mNewDateItem = null;           //新到期日
    private FormItem mReasonItem = null;            //延期原因
    private FormItem mRepayMoneyItem = null;        //预计还款金额

    private FormItem mBtnsItem = null;
    private Button mBtnSubmit = null;   //延期还款

    /**
     * Contract row from the arguments, whose values such as agree_no, ini_bal, repur_date and
     * sec_code are cast to String. It stays null when the arguments lack key_map, and then
     * initData fills only the labels.
     */
    private Map<String, Object> mMap = null;

    private TextView mTvNewDate = null;
    private Calendar mCalendar = null;

    //参数数据/选项数据
    private TextView mTvReason = null;

    /**
     * Id sent as change_reason. It starts empty and is set either from the first cached delay
     * reason or from the dialog choice, always at the same index as the name shown in mTvReason.
     */
    private String mReasonId = "";  //原因编号

    /**
     * Dates are held in the form calcNewMoney parses with Integer.parseInt, so they can be
     * compared numerically. The text views show the dashed form.
     */
    private String mNewDate = "";
    private String mOldDate = "";
    private String mIniDate = "";
    /**
     * Financed amount and rate parsed from ini_bal and repur_price. They stay 0 when either value
     * is missing or unparsable, which makes the computed interest 0.
     */
    private double mIniMoney = 0;
    private float mRate = 0;

    @Override
    protected void initPage() {
        mFormView = (FormView) findViewById(R.id.pledgedelay_form);

        mReasonItem = mFormView.getItem(R.id.pledgedelay_item_reason);

        mTvReason = (TextView) mReasonItem.getView("val");
        // The underline marks the value as tappable, and a tap opens the reason picker.
        mTvReason.getPaint().setUnderlineText(true);
        mTvReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseReasonDlg();
            }
        });

        mAgreeNoItem = mFormView.getItem(R.id.pledgedelay_item_agreeno);
        mLendMoneyItem = mFormView.getItem(R.id.pledgedelay_item_lendmoney);
        mIniPeriodItem = mFormView.getItem(R.id.pledgedelay_item_ini_period);
        mOldDateItem = mFormView.getItem(R.id.pledgedelay_item_old_date);

        mNewDateItem = mFormView.getItem(R.id.pledgedelay_item_new_date);
        mTvNewDate = (TextView) mNewDateItem.getView("val");
        mTvNewDate.getPaint().setUnderlineText(true);
        // Every text change, including the one initData makes, stores the dashless date and
        // recalculates the repayment, so the amount always follows the date on screen.
        mTvNewDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mNewDate = formatDateNoDash(mTvNewDate.getText().toString());
                calcNewMoney();
            }
        });
        mTvNewDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCalendar is assigned in initData, and the picked date is written back into
                // mTvNewDate, which triggers the watcher above.
                showDateChooseDlg("yyyy-MM-dd", mCalendar, mTvNewDate);
            }
        });

        mRepayMoneyItem = mFormView.getItem(R.id.pledgedelay_item_repaymoney);

        mBtnsItem = mFormView.getItem(R.id.pledgedelay_item_btns);

        mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date is captured once here, so the OK handler submits the same date the
                // confirmation list shows. The reason id is read from mReasonId only when OK is
                // pressed.
                final String newDate = mTvNewDate.getText().toString();
                String reason = mTvReason.getText().toString();

                ConfirmListDialog dlg = new ConfirmListDialog(PledgeDelayPage.this);
                ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
                // These rows read mMap directly, so this path assumes contract data was received.
                // The repayment row shows whatever amount calcNewMoney last wrote.
                pairs.add(new NameValuePair("协议编号", (String) mMap.get("agree_no")));
                pairs.add(new NameValuePair("原到期日", (String) mMap.get("repur_date")));
                pairs.add(new NameValuePair("新到期日", newDate));
                pairs.add(new NameValuePair("延期还款原因", reason));
                pairs.add(new NameValuePair("预计还款金额", (String) mRepayMoneyItem.getValue("val")));
                dlg.setPairs(pairs);
                dlg.setTitle("延期还款确认");
                dlg.setMessage("是否确定提交以上延期还款委托?");
                dlg.setOnOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the OK button sends the request. The shown date is converted back
                        // to the dashless form before it goes out as est_repur_date.
                        requestDelay(mReasonId, formatDateNoDash(newDate));
                    }
                });
                dlg.show();
            }
        });
    }

    @Override
    protected void initData() {
        mAgreeNoItem.render("{lbl:协议编号}");
        mLendMoneyItem.render("{lbl:融资金额}");
        mIniPeriodItem.render("{lbl:初始期限}");
        mOldDateItem.render("{lbl:原到期日}");
        mNewDateItem.render("{lbl:新到期日}");
        mReasonItem.render("{lbl:延期原因}");
        mRepayMoneyItem.render("{lbl:预计还款金额}");

        mBtnSubmit.setText("延期还款");

        // Without contract data the items keep only their labels, and mOldDate and mIniDate stay
        // empty.
        if (mMap != null) {
            mAgreeNoItem.setValue("val", (String) mMap.get("agree_no"));

            String money = (String) mMap.get("ini_bal");   //融资金额
            mLendMoneyItem.setValue("val", money);

            mIniPeriodItem.setValue("val", (String) mMap.get("ple_period"));

            // A missing or non-numeric amount leaves mIniMoney at 0 instead of stopping the page.
            try {
                mIniMoney = Double.parseDouble(money);
            } catch (Exception e) {
            }

            String rate = (String) mMap.get("repur_price");
            try {
                mRate = Float.parseFloat(rate);
            } catch (Exception e) {
            }
            mIniDate = (String) mMap.get("ini_date");
            mOldDate = (String) mMap.get("repur_date");
            mOldDateItem.setValue("val", formatDateDash(mOldDate));
        }

        mCalendar = Calendar.getInstance();

        // The new date starts at the old due date. setText fires the watcher, which fills the
        // repayment amount once on load. With no mMap both dates are empty, and calcNewMoney
        // parses them as 0.
        mNewDate = mOldDate;
        mTvNewDate.setText(formatDateDash(mNewDate));
    }

    /**
     * Parses the three stored dates, falling back to 0 for any that fail. It warns when the new
     * date is before the old due date, then writes principal plus interest to the repayment item.
     */
    private void calcNewMoney() {
        int newDate = 0;
        try {
            newDate = Integer.parseInt(mNewDate);
        } catch (Exception e) {
        }

        int oldDate = 0;
        try {
            oldDate = Integer.parseInt(mOldDate);
        } catch (Exception e) {
        }
        int iniDate = 0;
        try {
            iniDate = Integer.parseInt(mIniDate);
        } catch (Exception e) {
        }

        // This is only a tip: the amount is still computed, and submission is not blocked here.
        if (newDate < oldDate) {
            showTip("委托日期不能小于最新购回日期!");
        }

        // 融资利息
        int offsetDay = getDayOffset(newDate, iniDate);
        // Interest is principal × day offset × rate / 36000, using getDayOffset between the new
        // date and the initial date. Example: mIniMoney 100000, offsetDay 30 and mRate 6 give
        // 100000·30·6/36000 = 500, so 100500 is shown.
        double interest = (mIniMoney) * offsetDay * mRate / 36000;

        double newMoney = interest + mIniMoney;

        // Negative totals, for example from a negative day offset or a negative amount, are shown
        // as 0.
        if (newMoney < 0) {
            newMoney = 0;
        }

        mRepayMoneyItem.setValue("val", DataUtils.formatMoney(newMoney));
    }

    /**
     * Sends request 4307 with fields copied from mMap plus the chosen reason id and the new date.
     * A progress indicator is shown from request start to finish, and failures are shown as a tip.
     */
    private void requestDelay(final String reason, final String newDate) {
        final TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 4307, new IPackageProxy() {
            @Override
            public void onRequestFail(String msg) {
                showTip(msg);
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
            public void onSend(TradeDataHelper helper) {
                // Contract fields are copied from mMap as they are. sec_account is sent as an
                // empty string.
                helper.set("market_code", (String) mMap.get("market_code"));
                helper.set("sec_account", "");
                helper.set("sec_code", (String) mMap.get("sec_code"));

                helper.set("entrust_amt", (String) mMap.get("ple_amt"));
                helper.set("ini_bal", (String) mMap.get("ini_bal"));
                helper.set("ini_date", (String) mMap.get("ini_date"));
                helper.set("org_repur_date", (String) mMap.get("org_repur_date"));
                helper.set("repur_balance", (String) mMap.get("repur_balance"));

                helper.set("change_reason", reason);
                helper.set("agree_no", (String) mMap.get("agree_no"));
                helper.set("repur_date", (String) mMap.get("repur_date"));
                helper.set("est_repur_date", newDate);
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                // The response code is checked first. Only when it is 0 is the result code
                // checked, and only when both are 0 does the request count as success. Success
                // shows resultMsg in an alert whose dismissal does nothing.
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
                        showAlert(resultMsg, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Sends request 4407 for the given security. From the first row of a successful reply, it
     * rebuilds the three static option lists on PledgeEntrustPage and then shows the first delay
     * reason.
     */
    private void requestMoneyUse(final String goodsCode) {
        final TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 4407, new IPackageProxy() {
            @Override
            public void onSend(TradeDataHelper helper) {
                helper.set("sec_code", goodsCode);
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

                            // The lists are cleared only after a row has arrived, so a failed or
                            // empty reply leaves the cached options as they were.
                            PledgeEntrustPage.mLstUseNames.clear();
                            PledgeEntrustPage.mLstUseValues.clear();
                            String cap_uses = helper.get(0, "cap_uses", "");        //资金用途
                            helper.get(0, "ple_period", "");     // 质押期限
                            helper.get(0, "contract_no", "");   // 合同号
                            helper.get(0, "open_ple_right", "");

                            // Each field holds "id*name" pieces joined by "|". Example:
                            // "01*Home|02*Car" gives values [01, 02] and names [Home, Car]. Empty
                            // pieces and pieces without "*" are skipped.
                            String[] use0s = cap_uses.split("\\|");
                            for (int i = 0; i < use0s.length; i++) {
                                String one0 = use0s[i];
                                if (one0.length() <= 0) {
                                    continue;
                                }
                                if (!one0.contains("*")) {
                                    continue;
                                }

                                String[] dats = one0.split("\\*");
                                PledgeEntrustPage.mLstUseNames.add(dats[1]);
                                PledgeEntrustPage.mLstUseValues.add(dats[0]);
                            }


                            // Early-withdrawal and top-up reasons are parsed the same way into
                            // lists kept on PledgeEntrustPage. This page never displays them.
                            PledgeEntrustPage.S_AHEAD_REASON_IDS.clear();
                            PledgeEntrustPage.S_AHEAD_REASON_NAMES.clear();
                            String ahead_reason = helper.get(0, "ahead_reason", "");   // 提前支取/补仓 原因
                            String[] ahead_reasons = ahead_reason.split("\\|");
                            for (int i = 0; i < ahead_reasons.length; i++) {
                                String one0 = ahead_reasons[i];
                                if (one0.length() <= 0) {
                                    continue;
                                }
                                if (!one0.contains("*")) {
                                    continue;
                                }

                                String[] dats = one0.split("\\*");
                                PledgeEntrustPage.S_AHEAD_REASON_NAMES.add(dats[1]);
                                PledgeEntrustPage.S_AHEAD_REASON_IDS.add(dats[0]);
                            }

                            // Each delay reason is added to the id list and the name list in the
                            // same step, so both lists stay the same length with matching indexes.
                            PledgeEntrustPage.S_DELAY_REASON_IDS.clear();
                            PledgeEntrustPage.S_DELAY_REASON_NAMES.clear();
                            String delay_reason = helper.get(0, "delay_reason", "");   // 延期还款原因
                            String[] delay_reasons = delay_reason.split("\\|");
                            for (int i = 0; i < delay_reasons.length; i++) {
                                String one0 = delay_reasons[i];
                                if (one0.length() <= 0) {
                                    continue;
                                }
                                if (!one0.contains("*")) {
                                    continue;
                                }

                                String[] dats = one0.split("\\*");
                                PledgeEntrustPage.S_DELAY_REASON_NAMES.add(dats[1]);
                                PledgeEntrustPage.S_DELAY_REASON_IDS.add(dats[0]);
                            }

                            // Makes the first parsed delay reason the default selection.
                            updateDelayReasons();
                        }
                    }
                }
            }
        });
    }

    /********
     * 加载参数
     *******/

    @Override
    protected void receiveData(Bundle arguments) {
        super.receiveData(arguments);
        // The contract arrives as a SerializableMap under key_map. In any other case mMap keeps
        // its current value.
        if (arguments != null && arguments.containsKey("key_map")) {
            SerializableMap sMap = (SerializableMap) arguments.getSerializable("key_map");
            mMap = sMap.getMap();    //合约信息
        }
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();

        // Runs on every resume, so the reason lists are checked again each time the page comes
        // back.
        requestData();
    }

    @Override
    protected void requestData() {
        if (mMap != null) {
            String secCode = (String) mMap.get("sec_code");

            // The delay-id list works as a cache flag: when empty, the reasons are fetched;
            // otherwise whatever PledgeEntrustPage or an earlier load stored is reused.
            if (PledgeEntrustPage.S_DELAY_REASON_IDS.size() == 0) {
                requestMoneyUse(secCode);           //请求数据
            } else {
                updateDelayReasons();
            }
        }
    }

    private void updateDelayReasons() {
        // The first reason is set only when one exists; otherwise the label and mReasonId keep
        // their values. Because this runs on each resume, it puts the first reason back even if
        // another one was chosen.
        if (PledgeEntrustPage.S_DELAY_REASON_NAMES.size() > 0) {
            mTvReason.setText(PledgeEntrustPage.S_DELAY_REASON_NAMES.get(0));
            mReasonId = PledgeEntrustPage.S_DELAY_REASON_IDS.get(0);
        }
    }

    private void showChooseReasonDlg() {
        // The array length comes from the id list and the names from the name list. These lists
        // are filled together, so the index "which" maps a tapped name back to its id.
        final String[] reasons = new String[PledgeEntrustPage.S_DELAY_REASON_IDS.size()];
        for (int i = 0; i < reasons.length; i++) {
            reasons[i] = PledgeEntrustPage.S_DELAY_REASON_NAMES.get(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(reasons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTvReason.setText(reasons[which]);
                mReasonId = PledgeEntrustPage.S_DELAY_REASON_IDS.get(which);
            }
        });
        builder.setTitle("延期还款原因");
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // Menu item id 0 closes the page, and any other item is ignored.
        if (itemId == 0) {
            finish();
        }
    }

}
