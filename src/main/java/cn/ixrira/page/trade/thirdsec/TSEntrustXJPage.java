/*
 * Runs a limit-price stock order form, either buying or selling, and the function id read in
 * initData sets the labels, the button text and the entrust type sent with each request. initPage
 * binds the form items and the five-level bid/ask chart. A six-character code triggers a quote
 * request, and onUpdateQuote fills in the name, the price and amount steps, a default price, a
 * matching shareholder account and the depth ladder. Focusing the amount field, tapping retry, or
 * on the buy side stepping the price, requests the maximum tradable count, and the position
 * shortcut buttons split that count into fractions. Submit validates the inputs, asks for
 * confirmation and sends the order, and a rejection that carries extend data can resend the order
 * with it.
 */
package cn.ixrira.page.trade.thirdsec;

import android.content.DialogInterface;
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
import cn.ixrira.page.trade.utils.CheckInputUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Implements View.OnClickListener only for the five position shortcut views. Its own onTextClick
 * is empty because each chart layer gets its own anonymous listener in initPage.
 */
public class TSEntrustXJPage extends TradeImpl implements KVTextLayer.OnTextClickListener, View.OnClickListener {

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
     * Cleared by resetDataExceptCode and filled from the first quote of a security. Requests fall
     * back to it when no shareholder account is available.
     */
    private String mMarketCode = "";        // 市场代码 设置条件:当买入代码改变时

    private KeyboardHelper mKeyboardHelper = null;
    private BalanceHelper mBalanceHelper = null;

    /**
     * Default tick used by the price minus and plus buttons until the first quote replaces it with
     * the security's own step.
     */
    private double mPriceStep = 0.01f;
    /**
     * Amount increment for the minus and plus buttons, replaced by the quote's amount step on the
     * first quote.
     */
    private long mAmountStep = 100;
    /**
     * Formats prices produced by the price buttons, and is replaced by the quote's own format on
     * the first quote.
     */
    private DecimalFormat mPriceFormat = new DecimalFormat("0.00");

    /**
     * Ladder atoms in display order: index 0 to 4 hold sell5 down to sell1, and index 5 to 9 hold
     * buy1 to buy5. The branches in onUpdateQuote rely on this order.
     */
    private KVTextLayer.KVTextAtom[] mTradeTexts = new KVTextLayer.KVTextAtom[10];
    private ChartView mCvMMP = null;
    private KVTextLayer mKVMMPLayer = null;

    private KVTextLayer mKVBaseInfoLayer = null;
    private KVTextLayer.KVTextAtom mKVPrice = null;
    private KVTextLayer.KVTextAtom mKVZT = null;
    private KVTextLayer.KVTextAtom mKVDT = null;

    /**
     * Set in initData to "86" on the buy page or "87" on the sell page, and left empty if the
     * function id matches neither. It is sent as entrust_type in both the max-count request and
     * the order request.
     */
    private String mEntrustType = "";
    /**
     * Shareholder accounts for stock trading. The Integer held in the account item's "val" is an
     * index into this list.
     */
    private List<SecAccountInfo> mAccountInfos = null;

    @Override
    protected void initPage() {
        // initData renders and fills the items looked up here, so this method has to run before
        // it.
        mFormView = (FormView) findViewById(R.id.tsentrustxj_form);
        mCvMMP = (ChartView) findViewById(R.id.tsentrustxj_chartview);

        mKVBaseInfoLayer = (KVTextLayer) mCvMMP.getLayerByTag("layer_baseinfo");
        // Tapping the current, upper-limit or lower-limit price atom copies its text, which holds
        // the price, into the price field.
        mKVBaseInfoLayer.setOnTextClickListener(new KVTextLayer.OnTextClickListener() {
            @Override
            public void onTextClick(KVTextLayer.KVTextAtom theAtom) {
                mEdtPrice.setText(theAtom.getText());
            }
        });
        mKVPrice = mKVBaseInfoLayer.getKVTextAtom("price");
        mKVZT = mKVBaseInfoLayer.getKVTextAtom("zt");
        mKVDT = mKVBaseInfoLayer.getKVTextAtom("dt");

        mKVMMPLayer = (KVTextLayer) mCvMMP.getLayerByTag("layer_mmp");
        // In the depth ladder the price sits in the label and the volume in the text, so the label
        // is what gets copied.
        mKVMMPLayer.setOnTextClickListener(new KVTextLayer.OnTextClickListener() {
            @Override
            public void onTextClick(KVTextLayer.KVTextAtom theAtom) {
                mEdtPrice.setText(theAtom.getLabel());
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

        mAccountItem = mFormView.getItem(R.id.tsentrustxj_item_account);
        mCodeItem = mFormView.getItem(R.id.tsentrustxj_item_code);
        TextView mTvPosition = (TextView) mCodeItem.getView("val_position");
        mTvPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the position picker tied to the code field. The numeric arguments are
                // passed through as they stand.
                showPosition(view, mEdtCode, (short) 5007, (byte) 1);
            }
        });
        mTvName = (TextView) mCodeItem.getView("val_name");
        mEdtCode = (EditText) mCodeItem.getView("val_code");
        // Returning true consumes the touch, so only the custom stock keyboard from
        // mKeyboardHelper is shown. The same pattern is used for the amount and price fields.
        mEdtCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        mEdtCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // mGoodsCode is shared with the refresh button in the bar menu, which re-requests
                // a quote only while it holds six characters.
                mGoodsCode = mEdtCode.getText().toString();

                // Only an exact six-character code asks for a quote. Any other length cancels
                // quoting and clears the amount, price, name and market code, so no stale quote
                // stays next to a partial code.
                if (mGoodsCode.length() == 6) {
                    requestQuote(mGoodsCode, "", true);
                } else {
                    resetDataExceptCode();
                }
            }
        });

        // 委托数量
        mAmountItem = mFormView.getItem(R.id.tsentrustxj_item_amount);

        ImageView ivAmountSub = (ImageView) mAmountItem.getView(R.id.inputamount_iv_sub);
        ivAmountSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subtracts one amount step and writes the result only if it stays positive. With
                // step 100, "300" becomes "200", but "100" would give 0 and is left unchanged.
                // Non-numeric text is ignored.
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
        ivAmountPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds one amount step, for example "300" becomes "400" with step 100. An empty
                // field starts at one step.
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
        mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        // When the amount field gains focus, the max count is fetched only if the code has six
        // characters and the price parses to more than 0. An unparseable price leaves dblPrice at
        // 0, so no request is sent.
        mEdtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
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

        // 委托价格
        mPriceItem = mFormView.getItem(R.id.tsentrustxj_item_price);
        ImageView ivSub = (ImageView) mPriceItem.getView(R.id.inputprice_iv_sub);
        ivSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps the price down by one tick and applies it only while the result is still
                // at least one tick. For example 10.00 becomes 9.99, but a price already at one
                // tick stays unchanged.
                String price = mEdtPrice.getText().toString();
                if (price.length() > 0) {
                    try {
                        double dblPrice = Double.parseDouble(price);
                        dblPrice -= mPriceStep;
                        if (dblPrice >= mPriceStep) {
                            String newPrice = mPriceFormat.format(dblPrice);
                            mEdtPrice.setText(newPrice);
                            mEdtPrice.setSelection(newPrice.length());

                            // Only the buy entrust type refreshes the maximum count after a price
                            // step, and it uses the newly formatted price.
                            if (mEntrustType == "86") {
                                requestMaxCount(mGoodsCode, newPrice);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });

        ImageView ivPlus = (ImageView) mPriceItem.getView(R.id.inputprice_iv_plus);
        ivPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps the price up by one tick with no upper bound. An empty field is left as
                // is, unlike the amount plus button.
                String price = mEdtPrice.getText().toString();
                if (price.length() > 0) {
                    try {
                        double dblPrice = Double.parseDouble(price);
                        dblPrice += mPriceStep;
                        String newPrice = mPriceFormat.format(dblPrice);
                        mEdtPrice.setText(newPrice);
                        mEdtPrice.setSelection(newPrice.length());

                        if (mEntrustType == "86") {
                            requestMaxCount(mGoodsCode, newPrice);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });

        mEdtPrice = (EditText) mPriceItem.getView("val");
        mEdtPrice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
                return true;
            }
        });

        // 可买/可卖数量
        mMaxCountItem = mFormView.getItem(R.id.tsentrustxj_item_maxcount);
        // The balance helper wraps the flipper inside the max-count item and is handed to
        // PackageProxyImpl in requestMaxCount. Its retry applies the same code and price checks as
        // the amount focus handler.
        mBalanceHelper = new BalanceHelper(mMaxCountItem.findViewById(R.id.balance_viewflipper));
        mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        // 仓位快捷按钮(1/4, 1/3, 2/3, 1/2, 全部)
        mPositionItem = mFormView.getItem(R.id.tsentrustxj_item_position);
        // All five shortcut views share this page as their listener, and onClick tells them apart
        // by view id.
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

        mBtnsItem = mFormView.getItem(R.id.tsentrustxj_item_btns);
        mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: code, then price, then amount. Each check returns null when
                // the input passes, and the first non-null message is shown and stops the submit.
                final String code = mEdtCode.getText().toString();
                final String name = mTvName.getText().toString();
                String checkCode = CheckInputUtils.checkCode("证券代码", code, 6);
                if (checkCode != null) {
                    showTip(checkCode);
                    return;
                }

                final String price = mEdtPrice.getText().toString();
                String checkPrice = CheckInputUtils.checkPrice("委托价格", price);
                if (checkPrice != null) {
                    showTip(checkPrice);
                    return;
                }

                final String amount = mEdtAmount.getText().toString();
                String checkAmount = CheckInputUtils.checkAmount("委托数量", amount);
                if (checkAmount != null) {
                    showTip(checkAmount);
                    return;
                }

                ConfirmListDialog dlg = new ConfirmListDialog(TSEntrustXJPage.this);
                SecAccountInfo account = null;
                // With no accounts, account stays null, the confirmation shows an empty account,
                // and the order falls back to mMarketCode. Otherwise the Integer index stored in
                // the account item picks the account.
                if (mAccountInfos.size() > 0) {
                    int secAccountIndex = (Integer) mAccountItem.getValue("val");
                    account = mAccountInfos.get(secAccountIndex);
                }

                // Copied into a final local so the OK listener below can capture it.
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
                // The order is sent only when the user confirms, using the values captured at
                // validation time.
                dlg.setOnOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestEntrust(code, price, amount, fAccount);
                    }
                });
                dlg.show();
            }
        });
    }

    @Override
    protected void initData() {
        // Every touch handler set in initPage calls mKeyboardHelper, so it has to exist before the
        // user touches any field.
        mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
        mKeyboardHelper.setPreviewEnabled(false);
        mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
            @Override
            public void onShift() {

            }

            @Override
            public void onDone() {

            }

            // The change key toggles between the numeric and letter stock layouts on whichever
            // field the keyboard is currently attached to.
            @Override
            public void onChange() {
                if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
                } else {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
                }
            }
        });

        mAccountItem.render("{lbl:股东账号}");
        AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
        mAccountInfos = userInfo.getSecAccountsForStock();
        // The account item takes the whole list, and its "val" is later read back as an Integer
        // index into mAccountInfos.
        mAccountItem.setValue("val", mAccountInfos);

        mCodeItem.render("{lbl:证券代码}");

        // The function id sets the labels, the button text and mEntrustType. Any other id leaves
        // the default labels and an empty entrust type.
        if ("21140".equals(mFuncId)) {
            mAmountItem.render("{lbl:买入数量}");
            mMaxCountItem.render("{lbl:可买数量}");
            mPriceItem.render("{lbl:买入价格}");

            mBtnSubmit.setText("买入");
            mEntrustType = "86";
        } else if ("21141".equals(mFuncId)) {
            mAmountItem.render("{lbl:卖出数量}");
            mMaxCountItem.render("{lbl:可卖数量}");
            mPriceItem.render("{lbl:卖出价格}");

            mBtnSubmit.setText("卖出");
            mEntrustType = "87";
        }

        // Opens the keyboard on the code field first, since a code is needed before anything else
        // can be requested.
        mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
    }

    /**
     * Clears everything that depends on a quote but leaves the code field as typed. It runs
     * whenever the code is not exactly six characters long.
     */
    private void resetDataExceptCode() {
        cancelQuoteTask();

        mEdtAmount.setText("");
        mEdtPrice.setText("");
        mTvName.setText("");
        mMarketCode = "";
    }

    /**
     * Entry point used by the confirmation dialog. It starts an order with empty extend data.
     */
    private void requestEntrust(final String code, final String price, final String amount, SecAccountInfo account) {
        requestEntrust("", code, price, amount, account);
    }

    /**
     * Sends the order request. When an account is given, its account number and market code are
     * used, otherwise the account is empty and the market code comes from the quote.
     */
    private void requestEntrust(final String extendData, final String code, final String price, final String amount, final SecAccountInfo account) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 5901, new IPackageProxy() {
            @Override
            public void onSend(TradeDataHelper helper) {
                String marketCode = mMarketCode;
                String strAccount = "";
                if (account != null) {
                    strAccount = account.getAccount();
                    marketCode = account.getMarketCode();
                }
                helper.set("market_code", marketCode);

                helper.set("entrust_type", mEntrustType);
                helper.set("sec_account", strAccount);
                helper.set("sec_code", code);
                helper.set("entrust_price", price);
                helper.set("entrust_amt", amount);
                helper.set("declare_type", "");
                helper.set("extend_data", extendData);
            }

            @Override
            public void onReceive(final TradeDataHelper helper) {
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();

                // A non-zero response code is a request-level failure. If it carries extend data,
                // an interactive dialog is shown whose confirm button resends the same order with
                // helper.getExtendUsable() as extend data. Otherwise only the message is shown.
                if (responseCode != 0) {
                    if (helper.hasExtendData()) {
                        showInteractDlg(helper.getExtendJSONObject(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestEntrust(helper.getExtendUsable(), code, price, amount, account);
                            }
                        });
                    } else {
                        showTip(responseMsg);
                    }
                } else {
                    // The response passed, so the result code decides between showing the error
                    // message and showing the success alert.
                    int resultCode = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    if (resultCode != 0) {
                        showTip(resultMsg);
                    } else {
                        int rowCount = helper.getRowCount();

                        String msg = helper.getResultMsg();
                        // Dismissing the success alert calls resetData, which clears the form for
                        // the next order.
                        showAlert(msg, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                resetData();
                            }
                        });

                        if (rowCount > 0) {
                            helper.get(0, "entrust_no", "");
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
            public void onRequestFail(String reason) {
                showTip(reason);
            }
        });
    }

    /**
     * Returns without a request unless the code has exactly six characters and the price is
     * non-empty. Callers check that the price is positive before calling.
     */
    private void requestMaxCount(final String stockCode, final String price) {
        if (stockCode == null || stockCode.length() != 6) {
            return;
        }

        if (price.length() == 0) {
            return;
        }

        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // The proxy wraps mBalanceHelper, and super.onReceive is called before this page reads the
        // result.
        tradeManager.sendData((short) 5009, new PackageProxyImpl(mBalanceHelper) {
            @Override
            public void onSend(TradeDataHelper helper) {
                helper.set("sec_code", stockCode);
                helper.set("entrust_price", price);
                helper.set("entrust_type", mEntrustType);

                String account = "";
                String marketCode = mMarketCode;
                // If accounts exist and the stored index is non-negative, that account's number
                // and market code are used. Otherwise an empty account and mMarketCode are sent.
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
                            // Defaults to "--" when the field is absent. onClick cannot parse that
                            // value, so maxCount stays 0 and every shortcut fills in "0".
                            String enableAmt = helper.get(0, "enable_amt", "--");
                            mMaxCountItem.setValue("val", enableAmt);
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles every quote update. Security-wide settings are applied only when isFirst is true,
     * while the name, prices and ladder refresh on every call.
     */
    @Override
    protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean isFirst) {
        String goodsName = quotePkg.getGoodsName();
        quotePkg.getGoodsCode();

        if (isFirst) {  // 第一次刷新
            // Steps and format come from the quote, so the price and amount buttons match the
            // security's tick and lot size.
            mPriceFormat = quotePkg.getPriceFormat();
            mPriceStep = quotePkg.getPriceStep();
            mAmountStep = quotePkg.getAmountStep();
            mMarketCode = quotePkg.getMarketCode();

            // The default price is the quote's buy price on the buy page and its sell price on the
            // sell page.
            if ("21140".equals(mFuncId)) {
                mPriceItem.setValue("val", quotePkg.getBuyPrice());
            } else if ("21141".equals(mFuncId)) {
                mPriceItem.setValue("val", quotePkg.getSellPrice());
            }

            // Selects the first account whose market code equals the quote's market code, and
            // falls back to index 0 if none matches.
            int accountIndex = 0;

            for (int i = 0; i < mAccountInfos.size(); i++) {
                SecAccountInfo accountInfo = mAccountInfos.get(i);
                if (accountInfo.getMarketCode().equals(mMarketCode)) {
                    accountIndex = i;
                    break;
                }
            }

            mAccountItem.setValue("val", accountIndex);
            // Moves the keyboard to the amount field now that a code and price are in place.
            mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
        }

        mTvName.setText(goodsName);

        mKVPrice.setText(quotePkg.getCurrPrice());
        mKVPrice.setTextColor(quotePkg.getCurrPriceColor());
        mKVZT.setText(quotePkg.getZTPrice());
        mKVZT.setTextColor(quotePkg.getZTPriceColor());
        mKVDT.setText(quotePkg.getDTPrice());
        mKVDT.setTextColor(quotePkg.getDTPriceColor());

        // The index follows mTradeTexts' order: 0 to 4 map to sell5 through sell1 and 5 to 9 map
        // to buy1 through buy5. Every level uses the same volume color.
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

        // Asks the chart to redraw with the updated atoms.
        mCvMMP.postInvalidate();

        startQuoteTask();
    }

    /**
     * Sets the title by function id and wires the first child of the refresh switcher to
     * re-request the quote, but only for a six-character code.
     */
    @Override
    protected void onPageBarMenuCreated(int barId, BarMenu menu) {
        BarMenuTextItem titleItem = (BarMenuTextItem) menu.getItemById(1);
        if ("21140".equals(mFuncId)) {
            titleItem.getItemView().setText("限价买入");
        } else if ("21141".equals(mFuncId)) {
            titleItem.getItemView().setText("限价卖出");
        }

        BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
        mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
        mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGoodsCode.length() == 6) {
                    requestQuote(mGoodsCode, false);
                }
            }
        });
    }

    /**
     * Item 0 closes the page.
     */
    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        int itemId = menuitem.getItemId();

        if (itemId == 0) {
            finish();
        }
    }

    @Override
    public void onTextClick(KVTextLayer.KVTextAtom theAtom) {

    }

    /**
     * Fills the amount from the last max count, rounded down to a multiple of 100 by integer
     * division. For example, with 1250 the 1/4 button gives 312, then 300, and the 2/3 button
     * gives 2500/3 = 833, then 800. An unparseable max count gives 0.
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

        if ("21140".equals(mFuncId)) {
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
                // The buy-side "all" button also rounds down, so 1250 gives 1200.
                String strText = String.valueOf((maxCount) / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            }
        } else if ("21141".equals(mFuncId)) {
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
                // The sell-side "all" button uses the exact count without rounding, so 1250 stays
                // 1250.
                String strText = String.valueOf((maxCount));
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            }
        }
    }
}
