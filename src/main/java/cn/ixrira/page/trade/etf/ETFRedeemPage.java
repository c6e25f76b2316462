/*
 * Runs an ETF fund redemption order form. A six-digit code typed into the code field triggers a
 * fund-info request, which fills the name and lower limit and asks for a quote. onUpdateQuote then
 * stores the market code, selects the matching shareholder account and requests the maximum
 * redeemable amount. Submit validates the code and amount, shows a confirmation list and sends the
 * redemption only on OK, then shows the result and resets the form. mMarketCode is shared state:
 * quotes set it, resetDataExceptCode clears it, and both requests fall back to it when no account
 * supplies a market code. initData uses the items that initPage looks up, so initPage must run
 * first.
 */
package cn.ixrira.page.trade.etf;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.List;

public class ETFRedeemPage extends TradeImpl {

    private FormView mFormView = null;
    private FormItem mAccountItem = null;
    private FormItem mAmountItem = null;
    private FormItem mCodeItem = null;
    private FormItem mLimitUpItem = null;
    private FormItem mLimitDownItem = null;
    private FormItem mPriceItem = null;
    private FormItem mBtnsItem = null;
    /**
     * Shareholder accounts loaded in initData; the account item's "val" value is an index into
     * this list.
     */
    private List<SecAccountInfo> mAccountInfos = null;

    private Button mBtnClear = null;
    private Button mBtnSubmit = null;
    private EditText mEdtCode = null;
    private TextView mTvName = null;
    private EditText mEdtAmount = null;
    private TextView mTvPosition = null;
    /**
     * Used only by the submit check; the other code checks in this page compare against a literal
     * 6.
     */
    private int GOODSCODE_LENGTH = 6;
    private KeyboardHelper mKeyboardHelper = null;

    private BalanceHelper mBalanceHelper = null;

    /**
     * Market code of the last quote, or empty after a reset; used when no selected account
     * provides one.
     */
    private String mMarketCode = "";

    /**
     * Only looks up form items and registers listeners; no request is sent until the code field or
     * a button is used.
     */
    @Override
    protected void initPage() {
        mFormView = (FormView) findViewById(R.id.etfredeem_form);

        mLimitUpItem = mFormView.getItem(R.id.etfentrust_item_limitup);
        // The helper wraps the view flipper inside the upper-limit item. The same helper is passed
        // to the proxy in requestMaxCount, and its retry button re-runs that request only when the
        // code field holds exactly six characters.
        mBalanceHelper = new BalanceHelper(mLimitUpItem
                .<View> getView(R.id.balance_viewflipper));
        mBalanceHelper
                .setOnRetryListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String stockCode = mEdtCode.getText().toString();
                        if (stockCode.length() == 6) {
                            requestMaxCount(stockCode);
                        }
                    }
                });

        mLimitDownItem = mFormView.getItem(R.id.etfentrust_item_limitdown);
        mPriceItem = mFormView.getItem(R.id.etfentrust_item_price);

        mAccountItem = mFormView.getItem(R.id.etfredeem_item_account);
        mAmountItem = mFormView.getItem(R.id.etfredeem_item_amount);
        mEdtAmount = (EditText) mAmountItem.getView("val");
        // Returning true consumes the touch, so the field opens the custom numeric keyboard
        // instead of getting the default touch handling.
        mEdtAmount.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtAmount,
                        R.xml.keyboard_stock_numbers);
                return true;
            }
        });

        mCodeItem = mFormView.getItem(R.id.etfredeem_item_code);
        mTvPosition = (TextView) mCodeItem.getView("val_position");
        mTvPosition.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPosition(view, mEdtCode, (short) 3203,
                        (byte) 1);
            }
        });
        mTvName = (TextView) mCodeItem.getView("val_name");
        mEdtCode = (EditText) mCodeItem.getView("val_code");
        mEdtCode.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtCode,
                        R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        // Every edit that leaves exactly six characters queries fund info; any other length clears
        // the name, limits, price and market code but keeps the code and amount. Writing a
        // returned code back into this field in requestETFInfo re-enters this watcher and starts a
        // new query.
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
            public void afterTextChanged(Editable editable) {
                String text = mEdtCode.getText().toString();
                if (text.length() == 6) {
                    requestETFInfo(text);
                } else {
                    resetDataExceptCode();
                }
            }
        });

        mBtnsItem = mFormView.getItem(R.id.etfredeem_item_btns);
        mBtnClear = (Button) mBtnsItem.getView("btn_clear");
        mBtnClear.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetData();
            }
        });
        mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
        mBtnSubmit.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty code, code length other than GOODSCODE_LENGTH, empty
                // amount, then the amount's numeric value. Only the first failing check shows a
                // tip, and nothing is sent.
                final String code = mEdtCode.getText().toString();
                final String name = mTvName.getText().toString();
                if (code.length() == 0) {
                    showTip("请输入基金代码!");
                    return;
                } else if (code.length() != GOODSCODE_LENGTH) {
                    showTip("基金代码输入不正确!");
                    return;
                }

                final String amount = (String) mAmountItem.getValue("val");
                if (amount.length() == 0) {
                    showTip("请输入赎回份额!");
                    return;
                }

                // Parsing catches both cases: "0.00" parses to 0 and gets the zero-amount tip,
                // while "abc" throws and gets the invalid-amount tip.
                try {
                    if (Double.parseDouble(amount) == 0) {
                        showTip("赎回份额不能为0!");
                        return;
                    }
                } catch (Exception e) {
                    showTip("赎回份额输入不正确!");
                    return;
                }

                // If the account list is empty, the account stays null and the dialog shows an
                // empty account; requestRedeem then uses mMarketCode and an empty account.
                SecAccountInfo acount = null;
                if (mAccountInfos.size() > 0) {
                    int secAccountIndex = (Integer) mAccountItem.getValue("val");
                    acount = mAccountInfos.get(secAccountIndex);
                }

                final SecAccountInfo fAccount = acount;

                String strAccount = "";
                if (fAccount != null) {
                    strAccount = fAccount.getAccount();
                }
                final String price = (String) mPriceItem.getValue("val");

                // Code, name, amount and account are captured when the button is clicked, so edits
                // made while the dialog is open do not change the request; the redemption is sent
                // only from the OK listener.
                ConfirmListDialog dlg = new ConfirmListDialog(ETFRedeemPage.this);
                dlg.setTitle("系统提示");
                dlg.addPair(new NameValuePair("基金名称", name));
                dlg.addPair(new NameValuePair("基金代码", code));
                dlg.addPair(new NameValuePair("股东账号", strAccount));
                dlg.addPair(new NameValuePair("赎回价格", price));
                dlg.addPair(new NameValuePair("赎回份额", amount));
                dlg.setMessage("是否确定提交以上委托?");
                dlg.setOnOkListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestRedeem(code, amount, fAccount);
                    }
                });
                dlg.show();
            }
        });
    }

    /**
     * Creates the custom keyboard helper that the touch listeners registered in initPage rely on.
     */
    @Override
    protected void initData() {
        mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
        mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);// 无预览
        mKeyboardHelper
                .setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
                    @Override
                    public void onShift() {
                    }

                    @Override
                    public void onDone() {
                    }

                    // The change key toggles the field currently being edited between the numeric
                    // and letter stock layouts, based on which layout is showing.
                    @Override
                    public void onChange() {
                        if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
                            mKeyboardHelper.showKeyboard(mKeyboardHelper
                                    .getEditText(),
                                    R.xml.keyboard_stock_letters);
                        } else {
                            mKeyboardHelper.showKeyboard(mKeyboardHelper
                                    .getEditText(),
                                    R.xml.keyboard_stock_numbers);
                        }
                    }
                });

        mAmountItem.render("{lbl:赎回份额}");
        mCodeItem.render("{lbl:基金代码}");
        mAccountItem.render("{lbl:股东账号}");

        mLimitUpItem.render("{lbl:赎回上限}");
        mLimitDownItem.render("{lbl:赎回下限}");
        mPriceItem.render("{lbl:赎回价格}");
        mBtnsItem.render("{btn_submit:赎回}");

        // Passing the list to the account item fills its choices; user slot 1 is the one whose
        // stock accounts are listed.
        AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
        mAccountInfos = userInfo.getSecAccountsForStock();
        mAccountItem.setValue("val", mAccountInfos);

        mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
    }

    /**
     * Setting an empty code already fires the text watcher, which calls resetDataExceptCode. The
     * explicit call repeats that reset, and the account selection is left as it was.
     */
    @Override
    protected void resetData() {
        mEdtCode.setText("");
        mAmountItem.setValue("val", "");
        resetDataExceptCode();
        mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
    }

    /**
     * "--" is the placeholder for unknown values. Clearing mMarketCode stops later requests from
     * reusing the previous fund's market.
     */
    private void resetDataExceptCode() {
        mTvName.setText("--");
        mMarketCode = "";
        mLimitDownItem.setValue("val", "--");
        mLimitUpItem.setValue("val", "--");
        mPriceItem.setValue("val", "--");
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
    }

    /**
     * The response is handled in stages: a transport response code, then a business result code;
     * either one being non-zero shows its message and stops.
     */
    private void requestETFInfo(final String fundCode) {
        TradeManager.getInstance(getContext()).sendData(
                (short) 4801, new IPackageProxy() {
                    @Override
                    public void onSend(TradeDataHelper helper) {
                        helper.set("fund_code", fundCode);
                        helper.set("etf_cash_flag", "");
                    }

                    @Override
                    public void onReceive(TradeDataHelper helper) {
                        super.onReceive(helper);

                        int responseCode = helper.getResponseCode();
                        if (responseCode != 0) {
                            showTip(helper.getResponseMsg());
                            return;
                        }

                        int resultCode = helper.getResultCode();
                        if (resultCode != 0) {
                            showTip(helper.getResultMsg());
                            return;
                        }

                        // If the server returns a different code than the one queried, that code
                        // is written into the field, and the watcher queries again with it. Only a
                        // matching code fills the name and lower limit, requests a quote and moves
                        // the keyboard to the amount field.
                        int rowCount = helper.getRowCount();
                        if (rowCount > 0) {
                            // 返回的代码与查询的不一致时，改用返回的代码重新输入
                            String newFundCode = helper.get(0, "fund_code", "");
                            if (fundCode.equals(newFundCode)) {
                                String fundName = helper.get(0, "fund_name", "--");
                                mTvName.setText(fundName);
                                // 赎回下限
                                String limitDown = helper.get(0, "etf_min_unint", "--");
                                mLimitDownItem.setValue("val", limitDown);

                                // 发送行情请求
                                requestQuote(fundCode, true);
                                // 自动弹出输入赎回份额
                                mKeyboardHelper.showKeyboard(mEdtAmount,
                                        R.xml.keyboard_stock_numbers);
                            } else {
                                mEdtCode.setText(newFundCode);
                            }
                        } else {
                            String code = mEdtCode.getText().toString();
                            showAlert("没有查到" + code + "的基金信息!");
                        }
                    }

                    // mRefreshView is assigned only when the bar menu is created, hence the null
                    // checks. Child 1 shows while the request runs, and child 0 shows once it
                    // finishes.
                    @Override
                    public void onRequestFinish() {
                        super.onRequestFinish();
                        if (null != mRefreshView) {
                            mRefreshView.setDisplayedChild(0);
                        }
                    }

                    @Override
                    public void onRequestStart() {
                        super.onRequestStart();
                        if (null != mRefreshView) {
                            mRefreshView.setDisplayedChild(1);
                        }
                    }
                });
    }

    /**
     * Codes that are null or not six characters are ignored, so callers such as onUpdateQuote can
     * pass any quote code.
     */
    private void requestMaxCount(final String stockCode) {
        if (null == stockCode || stockCode.length() != 6) {
            return;
        }

        TradeManager tradeManager = TradeManager.getInstance(getContext());

        tradeManager.sendData((short) 4803, new PackageProxyImpl(
                mBalanceHelper) {

            @Override
            public void onSend(TradeDataHelper helper) {
                helper.set("fund_code", stockCode);
                helper.set("entrust_type", "83");

                // A selected account overrides both the empty account and mMarketCode. A negative
                // index, meaning no selection, or an empty list leaves the fallbacks in place.
                String strAccount = "";
                String marketCode = mMarketCode;
                if (mAccountInfos.size() > 0) {
                    int secAccountIndex = (Integer) mAccountItem.getValue("val");
                    if (secAccountIndex >= 0) {
                        strAccount = mAccountInfos.get(secAccountIndex).getAccount();
                        marketCode = mAccountInfos.get(secAccountIndex).getMarketCode();
                    }
                }

                helper.set("market_code", marketCode);
                helper.set("sec_account", strAccount);
                helper.set("etf_cash_flag", "");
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
                // The first row's enable_amt becomes the upper limit shown; no rows leaves the
                // previous value.
                if (rowCount > 0) {
                    // 设置最大可用余额
                    String enableAmt = helper.get(0, "enable_amt", "--");
                    mLimitUpItem.setValue("val", enableAmt);
                }
            }
        });
    }

    /**
     * Builds the same market, account, code and entrust type fields as requestMaxCount, plus the
     * entered amount, but sends the cash flag as "1" rather than an empty string.
     */
    private void requestRedeem(final String code, final String amount, final SecAccountInfo account) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());

        tradeManager.sendData((short) 4701, new IPackageProxy() {
            @Override
            public void onReceive(TradeDataHelper helper) {
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg); // 响应错误
                    return;
                }

                // Only after both codes are zero is the result message shown as a success alert.
                // Dismissing that alert resets the whole form, including the code and amount.
                int resultCode = helper.getResultCode();
                String resultMsg = helper.getResultMsg();
                if (resultCode != 0) {
                    showTip(resultMsg); // 后台错误
                    return;
                }

                helper.getRowCount();
                {
                    String msg = helper.getResultMsg();
                    showAlert(msg, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            resetData();
                        }
                    });
                }
            }

            @Override
            public void onSend(TradeDataHelper helper) {
                // The account captured at submit time supplies both the account and the market.
                // Without one, the last quote's market code is sent with an empty account.
                String marketCode = mMarketCode;
                String strAccount = "";
                if (null != account) {
                    strAccount = account.getAccount();
                    marketCode = account.getMarketCode();
                }
                helper.set("market_code", marketCode);
                helper.set("sec_account", strAccount);
                helper.set("fund_code", code);
                helper.set("entrust_amt", amount);
                helper.set("entrust_type", "83");
                helper.set("etf_cash_flag", "1");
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
            public void onRequestFail(String tag) {
                showTip(tag); // 请求失败
            }
        });
    }

    /**
     * Stores the quote's market, shows its current price as the redemption price, and selects the
     * first account in that market. Example: with accounts [market X, market Y] and a quote for
     * market Y, index 1 is selected; with no match, index 0 is kept.
     */
    @Override
    protected void onUpdateQuote(TradeQuotePackage quotePackage,
            boolean autoUpdate) {
        mMarketCode = quotePackage.getMarketCode();

        mPriceItem.setValue("val", quotePackage.getCurrPrice());

        int selectedIndex = 0;
        for (int i = 0; i < mAccountInfos.size(); i++) {
            SecAccountInfo info = mAccountInfos.get(i);
            String marketCode = info.getMarketCode();
            if (marketCode.equals(mMarketCode)) {
                selectedIndex = i;
                break;
            }
        }
        // The account is selected before requestMaxCount is called, so the dropdown already holds
        // the matching account when that request reads it.
        mAccountItem.setValue("val", selectedIndex);// 自动选择对应市场的股东账号

        String stockCode = quotePackage.getGoodsCode();
        if (null != stockCode) { // 刷新赎回上限
            requestMaxCount(stockCode);
        }
    }

    /**
     * The custom item with id 2 holds a ViewSwitcher, which becomes mRefreshView for
     * requestETFInfo. Clicking its first child re-queries fund info, but only for a six-character
     * code.
     */
    @Override
    protected void onPageBarMenuCreated(int menuId, BarMenu menu) {
        BarMenuCustomItem menuItem = (BarMenuCustomItem) menu
                .getItemById(2);
        menuItem.setItemPosition("right");

        mRefreshView = (ViewSwitcher) menuItem.getCustomView();
        mRefreshView.getChildAt(0).setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String stockCode = mEdtCode.getText().toString();
                        if (null != stockCode && stockCode.length() == 6) {
                            requestETFInfo(stockCode);
                        }
                    }
                });
    }

    /**
     * Item id 0 closes the page; other ids are ignored.
     */
    @Override
    public void onPageBarMenuItemSelected(int menuId, BarMenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
        case 0:
            finish();
        }
    }
}
