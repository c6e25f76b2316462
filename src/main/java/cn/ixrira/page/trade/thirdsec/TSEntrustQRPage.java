/*
 * Drives a buy or sell order form for trades between two parties with a contract number and
 * counterparty seat, chosen by mFuncId "21144" (buy labels, entrust type "86") or "21145" (sell
 * labels, type "87"). Typing a six-character code asks for a quote, and onUpdateQuote fills the
 * name, base prices and ten-level ladder and, on the first quote, the price, steps, market code
 * and matching account. The amount field, price steps and a retry button request the tradable
 * count (5009), which the fraction buttons split into amounts. Submit checks five inputs, shows a
 * confirm dialog and sends the order (5901), re-sending with extend data when the server asks for
 * an interaction.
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
 * The page also registers itself as the click listener for the five fraction buttons, and its own
 * onTextClick is empty; the two chart layers use separate listeners instead.
 */
public class TSEntrustQRPage extends TradeImpl implements KVTextLayer.OnTextClickListener, View.OnClickListener {

    private FormView mFormView = null;

    private FormItem mAccountItem = null;
    private FormItem mCodeItem = null;
    private FormItem mAmountItem = null;
    private FormItem mPriceItem = null;
    private FormItem mMaxCountItem = null;
    private FormItem mPositionItem = null;
    private FormItem mContractNoItem = null;
    private FormItem mSeatNoItem = null;
    private FormItem mBtnsItem = null;

    private EditText mEdtPrice = null;
    private TextView mTvName = null;
    private EditText mEdtCode = null;
    private EditText mEdtAmount = null;
    private Button mBtnSubmit = null;
    private EditText mEdtContractNo = null;
    private EditText mEdtSeatNo = null;

    //市场代码
    private String mMarketCode = "";

    private KeyboardHelper mKeyboardHelper = null;
    private BalanceHelper mBalanceHelper = null;
    /**
     * Defaults used until the first quote; onUpdateQuote replaces all three with the quoted
     * security's price step, amount step and price format.
     */
    private double mPriceStep = 0.01f;
    private long mAmountStep = 100;
    private DecimalFormat mPriceFormat = new DecimalFormat("0.00");

    /**
     * Ladder cells in display order: indexes 0 to 4 hold sell5 down to sell1 and 5 to 9 hold buy1
     * to buy5, the same order onUpdateQuote fills them in.
     */
    private KVTextLayer.KVTextAtom[] mTradeTexts = new KVTextLayer.KVTextAtom[10];
    private ChartView mCvMMP = null;
    private KVTextLayer mKVMMPLayer = null;


    //缔约交易行情
    private KVTextLayer mKVBaseInfoLayer = null;
    /**
     * Current, upper-limit ("zt") and lower-limit ("dt") price cells of the base-info layer,
     * refreshed on every quote.
     */
    private KVTextLayer.KVTextAtom mKVPrice = null;
    private KVTextLayer.KVTextAtom mKVZT = null;
    private KVTextLayer.KVTextAtom mKVDT = null;

    //委托类型，买入：86，卖出：87
    private String mEntrustType = "";

    //股东账号数据
    private List<SecAccountInfo> mAccountInfos = null;

    /**
     * Looks up the form items and chart layers and wires all listeners; no request is sent here.
     * The listeners use mKeyboardHelper, which is created in initData, so they rely on initData
     * having run before the first touch or click.
     */
    @Override
    protected void initPage() {
        mFormView = (FormView) findViewById(R.id.tsentrustqr_form);
        mCvMMP = (ChartView) findViewById(R.id.tsentrustqr_chartview);

        //基础行情KV设置
        mKVBaseInfoLayer = (KVTextLayer) mCvMMP.getLayerByTag("layer_baseinfo");
        // Tapping a base-info cell copies its text, which holds a price, into the price field.
        mKVBaseInfoLayer.setOnTextClickListener(new KVTextLayer.OnTextClickListener() {
            @Override
            public void onTextClick(KVTextLayer.KVTextAtom atom) {
                mEdtPrice.setText(atom.getText());
            }
        });
        mKVPrice = mKVBaseInfoLayer.getKVTextAtom("price");
        mKVZT = mKVBaseInfoLayer.getKVTextAtom("zt");
        mKVDT = mKVBaseInfoLayer.getKVTextAtom("dt");


        //五档行情KV设置
        mKVMMPLayer = (KVTextLayer) mCvMMP.getLayerByTag("layer_mmp");
        // In the ladder the label holds the price and the text holds the volume (see
        // onUpdateQuote), so tapping a level copies its label into the price field.
        mKVMMPLayer.setOnTextClickListener(new KVTextLayer.OnTextClickListener() {
            @Override
            public void onTextClick(KVTextLayer.KVTextAtom atom) {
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

        // Item
        mAccountItem = mFormView.getItem(R.id.tsentrustqr_item_account);
        mCodeItem = mFormView.getItem(R.id.tsentrustqr_item_code);
        // The position link next to the code opens a holdings picker that writes the chosen code
        // into mEdtCode, which in turn fires the code watcher below.
        TextView mTvPosition = (TextView) mCodeItem.getView("val_position");
        mTvPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPosition(view, mEdtCode, (short) 5007, (byte) 1);
            }
        });
        mTvName = (TextView) mCodeItem.getView("val_name");
        mEdtCode = (EditText) mCodeItem.getView("val_code");
        // Returning true consumes the touch, so the field's own touch handling does not run and
        // only the custom stock keyboard appears; the same pattern is used on every input of this
        // form.
        mEdtCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        //设置监听，并主动查询行情
        mEdtCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // mGoodsCode is the inherited code that the refresh button in the title bar also
                // reads.
                mGoodsCode = mEdtCode.getText().toString();
                // Only a full six-character code asks for a quote; any other length, including a
                // cleared field, drops name, price, amount, market code and max count so stale
                // data from the previous code is not shown.
                if (mGoodsCode.length() == 6) {
                    requestQuote(mGoodsCode, "", true);
                } else {
                    resetDataExceptCode();
                }
            }
        });


        mAmountItem = mFormView.getItem(R.id.tsentrustqr_item_amount);
        // mEdtAmount is assigned further down, which works because the click handlers only read it
        // when tapped.
        ImageView ivAmountSub = (ImageView) mAmountItem.getView(R.id.inputamount_iv_sub);
        ivAmountSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String amount = mEdtAmount.getText().toString();
                if (amount.length() > 0) {
                    try {
                        long lAmount = Long.parseLong(amount);
                        // Example with step 100: 300 becomes 200, but 100 becomes 0, which fails
                        // the positive check, so the amount never goes below one step. Text that
                        // does not parse is left as it is.
                        lAmount -= mAmountStep;
                        if (lAmount > 0) {
                            amount = String.valueOf(lAmount);
                            mEdtAmount.setText(amount);
                            mEdtAmount.setSelection(amount.length());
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
                // An empty field starts at one step, e.g. "100"; otherwise one step is added, 300
                // becoming 400.
                String amount = mEdtAmount.getText().toString();
                if (amount.length() > 0) {
                    try {
                        long lAmount = Long.parseLong(amount);
                        lAmount += mAmountStep;
                        amount = String.valueOf(lAmount);
                        mEdtAmount.setText(amount);
                        mEdtAmount.setSelection(amount.length());
                    } catch (Exception e) {

                    }
                } else {
                    amount = String.valueOf(mAmountStep);
                    mEdtAmount.setText(amount);
                    mEdtAmount.setSelection(amount.length());
                }
            }
        });
        mEdtAmount = (EditText) mAmountItem.getView("val");
        mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        mEdtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus on the amount refreshes the tradable count, but only when the code
                // has six characters and the price parses to a value above zero; a price that does
                // not parse counts as 0 and sends nothing.
                if (hasFocus) {
                    String goodsCode = mEdtCode.getText().toString();
                    String price = mEdtPrice.getText().toString();

                    if (goodsCode.length() == 6 && price.length() > 0) {
                        double dblPrice = 0.0f;
                        try {
                            dblPrice = Double.parseDouble(price);
                        } catch (Exception e) {
                            dblPrice = 0;
                        }
                        if (dblPrice > 0) {
                            requestMaxCount(goodsCode, price);
                        }
                    }
                }
            }
        });


        mPriceItem = mFormView.getItem(R.id.tsentrustqr_item_price);
        ImageView ivSub = (ImageView) mPriceItem.getView(R.id.inputprice_iv_sub);
        ivSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String price = mEdtPrice.getText().toString();
                if (price.length() > 0) {
                    try {
                        double dblPrice = Double.parseDouble(price);
                        dblPrice -= mPriceStep;
                        // Example with step 0.01: 10.00 becomes 9.99, but 0.01 becomes 0.00, below
                        // one step, so the price is left unchanged and never drops to zero.
                        if (dblPrice >= mPriceStep) {
                            price = mPriceFormat.format(dblPrice);
                            mEdtPrice.setText(price);
                            mEdtPrice.setSelection(price.length());
                            // The max-count request carries the price, so on the buy side it is
                            // re-sent with each stepped price; the sell side skips the request.
                            if (mEntrustType == "86") {
                                requestMaxCount(mGoodsCode, price);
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
                String price = mEdtPrice.getText().toString();
                if (price.length() > 0) {
                    try {
                        double dblPrice = Double.parseDouble(price);
                        dblPrice += mPriceStep;
                        // Stepping up has no upper bound check; the new value is formatted with
                        // the quote's price format before being shown.
                        price = mPriceFormat.format(dblPrice);
                        mEdtPrice.setText(price);
                        mEdtPrice.setSelection(price.length());
                        if (mEntrustType == "86") {
                            requestMaxCount(mGoodsCode, price);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
        // Assigned after the listeners above that read it; they only run on later user actions, so
        // they see this field set.
        mEdtPrice = (EditText) mPriceItem.getView("val");
        mEdtPrice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
                return true;
            }
        });


        mMaxCountItem = mFormView.getItem(R.id.tsentrustqr_item_maxcount);
        // BalanceHelper wraps the max-count view flipper and is handed to the 5009 request proxy;
        // its retry button re-runs the same code and positive-price checks as the amount focus
        // handler.
        mBalanceHelper = new BalanceHelper(mMaxCountItem.findViewById(R.id.balance_viewflipper));
        mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String goodsCode = mEdtCode.getText().toString();
                String price = mEdtPrice.getText().toString();

                if (goodsCode.length() == 6 && price.length() > 0) {
                    double dblPrice = 0.0f;
                    try {
                        dblPrice = Double.parseDouble(price);
                    } catch (Exception e) {
                        dblPrice = 0;
                    }

                    if (dblPrice > 0) {
                        requestMaxCount(goodsCode, price);
                    }
                }
            }
        });


        // All five fraction buttons share this page's onClick, which tells them apart by view id.
        mPositionItem = mFormView.getItem(R.id.tsentrustqr_item_position);
        TextView tv41Start = (TextView) mPositionItem.getView(R.id.item_tv_41);
        tv41Start.setOnClickListener(this);
        TextView tv31Start = (TextView) mPositionItem.getView(R.id.item_tv_31);
        tv31Start.setOnClickListener(this);
        TextView tv32Start = (TextView) mPositionItem.getView(R.id.item_tv_32);
        tv32Start.setOnClickListener(this);
        TextView tv21Start = (TextView) mPositionItem.getView(R.id.item_tv_21);
        tv21Start.setOnClickListener(this);
        TextView tv1Start = (TextView) mPositionItem.getView(R.id.item_tv_1);
        tv1Start.setOnClickListener(this);


        mContractNoItem = mFormView.getItem(R.id.tsentrustqr_item_contractno);
        mEdtContractNo = (EditText) mContractNoItem.getView("val");
        mEdtContractNo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtContractNo, R.xml.keyboard_stock_numbers);
                return true;
            }
        });


        mSeatNoItem = mFormView.getItem(R.id.tsentrustqr_item_seatno);
        mEdtSeatNo = (EditText) mSeatNoItem.getView("val");
        mEdtSeatNo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtSeatNo, R.xml.keyboard_stock_numbers);
                return true;
            }
        });


        mBtnsItem = mFormView.getItem(R.id.tsentrustqr_item_btns);
        mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
        // Checks run in a fixed order of code, price, amount, contract number and seat; the first
        // failure is shown as a tip and nothing else is checked or sent.
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            String code = mEdtCode.getText().toString();
            final String name = mTvName.getText().toString();

            // checkCode is given the required length of 6; each check returns null when the input
            // passes and an error text otherwise.
            String strCheck = CheckInputUtils.checkCode("证券代码", code,6);
            if (strCheck != null) {
                showTip(strCheck);
                return;
            }

            String price = mEdtPrice.getText().toString();
            strCheck = CheckInputUtils.checkPrice("委托价格", price);
            if (strCheck != null) {
                showTip(strCheck);
                return;
            }

            String amount = mEdtAmount.getText().toString();
            strCheck = CheckInputUtils.checkAmount("委托数量", amount);
            if (strCheck != null) {
                showTip(strCheck);
                return;
            }


            String contractNo = mEdtContractNo.getText().toString();
            strCheck = CheckInputUtils.checkNo("约定号", contractNo);
            if (strCheck != null) {
                showTip(strCheck);
                return;
            }

            String seatNo = mEdtSeatNo.getText().toString();
            strCheck = CheckInputUtils.checkNo("对方席位", seatNo);
            if (strCheck != null) {
                showTip(strCheck);
                return;
            }

            ConfirmListDialog dlg = new ConfirmListDialog(TSEntrustQRPage.this);
            SecAccountInfo account = null;
            // With no accounts the confirm dialog shows an empty account and the order falls back
            // to the quoted market code.
            if (mAccountInfos.size() > 0) {
                // The account item's "val" is read as an Integer index into mAccountInfos, the
                // index that onUpdateQuote sets to the account matching the market.
                int secAccountIndex = (Integer) mAccountItem.getValue("val");
                account = mAccountInfos.get(secAccountIndex);
            }//end if
            // Copied into a final local so the OK handler below can pass the account chosen at
            // submit time.
            final SecAccountInfo fAccount = account;
            String strAccount = "";
            if (account != null) {
                strAccount = account.getAccount();
            }//end if
            dlg.setTitle("委托提示");
            dlg.addPair(new NameValuePair("股东账号", strAccount));
            dlg.addPair(new NameValuePair("证券名称", name));
            dlg.addPair(new NameValuePair("证券代码", code));
            dlg.addPair(new NameValuePair("委托价格", price));
            dlg.addPair(new NameValuePair("委托数量", amount));
            dlg.addPair(new NameValuePair("约定号", contractNo));
            dlg.addPair(new NameValuePair("对方席位", seatNo));
            dlg.setMessage("是否确定提交以上委托?");
            // Nothing is sent until the user confirms; the values captured here are the ones
            // validated above, even if the fields change while the dialog is open.
            dlg.setOnOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestEntrust(code, price, amount, fAccount,contractNo,seatNo);
                }
            });
            dlg.show();
            }
        });
    }

    /**
     * Creates the custom keyboard, loads the stock accounts and sets the labels, button text and
     * entrust type from mFuncId, then opens the keyboard on the code field.
     */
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
                // The keyboard's change key toggles between the number and letter layouts on
                // whichever field currently owns the keyboard.
                if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
                } else {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
                }
            }
        });


        mAccountItem.render("{lbl:股东账号}");

        //获取股东账户信息
        AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
        // The account item receives the whole list here; later setValue calls on the same key
        // store the selected index.
        mAccountInfos = userInfo.getSecAccountsForStock();
        mAccountItem.setValue("val", mAccountInfos);//此时的值是SecAccountInfo的List对象

        mCodeItem.render("{lbl:证券代码}");

        mContractNoItem.render("{lbl:约定号}");
        mSeatNoItem.render("{lbl:对方席位}");

        // A mFuncId other than the two handled values leaves the labels unrendered and
        // mEntrustType empty, so requests would carry an empty entrust type.
        if ("21144".equals(mFuncId)) {
            mAmountItem.render("{lbl:买入数量}");
            mMaxCountItem.render("{lbl:可买数量}");
            mPriceItem.render("{lbl:买入价格}");
            mBtnSubmit.setText("买入");

            mEntrustType = "86";
        } else if ("21145".equals(mFuncId)) {
            mAmountItem.render("{lbl:卖出数量}");
            mMaxCountItem.render("{lbl:可卖数量}");
            mPriceItem.render("{lbl:卖出价格}");
            mBtnSubmit.setText("卖出");

            mEntrustType = "87";
        }

        // The code field gets the keyboard first; after the first quote onUpdateQuote moves it to
        // the amount field.
        mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
    }

    /**
     * Cancels quote polling first so a pending quote for the old code cannot refill the fields
     * after they are cleared; the code field itself is kept.
     */
    private void resetDataExceptCode() {
        cancelQuoteTask();

        mEdtAmount.setText("");
        mEdtPrice.setText("");

        mTvName.setText("");
        mMarketCode = "";
        mMaxCountItem.setValue("val", "--");
    }

    //请求委托
    private void requestEntrust(String code, String price, String amount,SecAccountInfo account,String contractNo, String seatNo) {
        // A first submission carries empty extend data; only the server's interaction reply
        // supplies a value for it.
        requestEntrust("", code, price, amount,account,contractNo,seatNo);
    }

    //请求委托
    private void requestEntrust(final String extendData, final String code, final String price, final String amount,final SecAccountInfo account,final String contractNo, final String seatNo) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 5901, new IPackageProxy() {
            @Override
            public void onSend(TradeDataHelper helper) {
                // The market code comes from the selected account when one exists, otherwise from
                // the last quote; the same fallback is used by requestMaxCount.
                String marketCode = mMarketCode;
                String strAccount = "";
                if (account != null) {
                    strAccount = account.getAccount();
                    marketCode = account.getMarketCode();
                }//end if

                helper.set("market_code", marketCode);
                helper.set("entrust_type", mEntrustType);
                helper.set("sec_account", strAccount);
                helper.set("sec_code", code);
                helper.set("entrust_price", price);
                helper.set("entrust_amt", amount);
                helper.set("declare_type", "2");

                helper.set("extend_data", extendData);
                helper.set("confer_no",contractNo);
                helper.set("seat_no",seatNo);
                // contractNo and seatNo go out as "confer_no" and "seat_no", while the other
                // party's account is always sent empty.
                helper.set("other_sec_acc","");
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();

                // A nonzero response code with extend data means the server wants the user to
                // confirm something; the same order is sent again with the extend value returned
                // by the server, and this can repeat for as many rounds as the server asks.
                if (responseCode != 0) {
                    if (helper.hasExtendData()) {
                        //需要交互提示信息再提交委托消息
                        showInteractDlg(helper.getExtendJSONObject(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestEntrust(helper.getExtendUsable(), code, price, amount,account,contractNo,seatNo);
                            }
                        });
                    } else {
                        showTip(responseMsg);
                    }
                } else {
                    int resultCode = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    // A good response can still carry a failing result code, which is shown as a
                    // tip and leaves the form as it is.
                    if (resultCode != 0) {
                        showTip(resultMsg);
                    } else {
                        int rowCount = helper.getRowCount();
                        final String msg = helper.getResultMsg();

                        //弹出框
                        showAlert(msg, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                resetData();                    //重置界面数据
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
            public void onRequestFail(String info) {
                showTip(info);
            }
        });
    }

    //请求可委托数量
    private void requestMaxCount(final String stockCode, final String price) {
        // Guards against a missing or partial code and an empty price; callers other than the
        // amount focus and retry handlers do not check the price themselves.
        if (stockCode == null || stockCode.length() != 6 || price.length() == 0) {
            return;
        }//end if

        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // Passing mBalanceHelper to PackageProxyImpl lets the base proxy handle the balance view,
        // which is why onReceive calls super before reading the result.
        tradeManager.sendData((short) 5009, new PackageProxyImpl(mBalanceHelper) {
            @Override
            public void onSend(TradeDataHelper helper) {
                helper.set("sec_code", stockCode);
                helper.set("entrust_price", price);
                helper.set("entrust_type", mEntrustType);
                String account = "";
                String marketCode = mMarketCode;

                // The account index is checked for being non-negative before use; with no accounts
                // the account is sent empty and the quoted market code is used.
                if (mAccountInfos.size() > 0) {
                    int accountIndex = (Integer) mAccountItem.getValue("val");
                    if (accountIndex >= 0) {
                        account = mAccountInfos.get(accountIndex).getAccount();
                        marketCode = mAccountInfos.get(accountIndex).getMarketCode();
                    }
                }//end if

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
                            // Only the first row is read; "--" is stored when enable_amt is
                            // absent, and the fraction buttons then treat the count as 0.
                            String enableAmt = helper.get(0, "enable_amt", "--");
                            mMaxCountItem.setValue("val", enableAmt);
                        }//end if
                    }//end if
                }//end if
            }
        });
    }

    //更新交易行情
    @Override
    protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean isInit) {
        // Called for each quote; isInit marks the first quote for a code, which alone sets the
        // steps, format, default price and account.
        String goodsName = quotePkg.getGoodsName();
        String goodsCode = quotePkg.getGoodsCode();
        // The default price is the quoted buy price on the buy page and the sell price on the sell
        // page.
        if (isInit) {
            mPriceFormat = quotePkg.getPriceFormat();
            mPriceStep = quotePkg.getPriceStep();
            mAmountStep = quotePkg.getAmountStep();
            mMarketCode = quotePkg.getMarketCode();

            if ("21144".equals(mFuncId)) {
                mPriceItem.setValue("val", quotePkg.getBuyPrice());
            } else if ("21145".equals(mFuncId)) {
                mPriceItem.setValue("val", quotePkg.getSellPrice());
            }

            // Picks the first account whose market code matches the quote, e.g. with accounts in
            // markets A and B and a quote for B the index is 1; with no match the index stays 0.
            int accountIndex = 0;
            SecAccountInfo accountInfo = null;
            for (int i = 0; i < mAccountInfos.size(); i++) {
                accountInfo = mAccountInfos.get(i);
                if (accountInfo.getMarketCode().equals(mMarketCode)) {
                    accountIndex = i;
                    break;
                }//end if
            }//end for

            mAccountItem.setValue("val", accountIndex);
            // Moving the keyboard to the amount field lets the user type the amount right after
            // the code resolves.
            mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
        }//end if

        mTvName.setText(goodsName);

        mKVPrice.setText(quotePkg.getCurrPrice());
        mKVPrice.setTextColor(quotePkg.getCurrPriceColor());
        mKVZT.setText(quotePkg.getZTPrice());
        mKVZT.setTextColor(quotePkg.getZTPriceColor());
        mKVDT.setText(quotePkg.getDTPrice());
        mKVDT.setTextColor(quotePkg.getDTPriceColor());

        // Fills the ten ladder cells in the order set up in initPage: index 0 gets sell5 and index
        // 9 gets buy5, each with its price as label and its volume as text.
        for(int i = 0;i <10;i++){
            if(i == 0) {
                mTradeTexts[i].setLabel(quotePkg.getSell5Price());
                mTradeTexts[i].setLabelColor(quotePkg.getSell5PriceColor());
                mTradeTexts[i].setText(quotePkg.getSell5Volume());
                mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
            }else if(i == 1){
                mTradeTexts[i].setLabel(quotePkg.getSell4Price());
                mTradeTexts[i].setLabelColor(quotePkg.getSell4PriceColor());
                mTradeTexts[i].setText(quotePkg.getSell4Volume());
                mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
            }else if(i == 2){
                mTradeTexts[i].setLabel(quotePkg.getSell3Price());
                mTradeTexts[i].setLabelColor(quotePkg.getSell3PriceColor());
                mTradeTexts[i].setText(quotePkg.getSell3Volume());
                mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
            }else if(i == 3){
                mTradeTexts[i].setLabel(quotePkg.getSell2Price());
                mTradeTexts[i].setLabelColor(quotePkg.getSell2PriceColor());
                mTradeTexts[i].setText(quotePkg.getSell2Volume());
                mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
            }else if(i == 4){
                mTradeTexts[i].setLabel(quotePkg.getSell1Price());
                mTradeTexts[i].setLabelColor(quotePkg.getSell1PriceColor());
                mTradeTexts[i].setText(quotePkg.getSell1Volume());
                mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
            }else if(i == 5){
                mTradeTexts[i].setLabel(quotePkg.getBuy1Price());
                mTradeTexts[i].setLabelColor(quotePkg.getBuy1PriceColor());
                mTradeTexts[i].setText(quotePkg.getBuy1Volume());
                mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
            }else if(i == 6){
                mTradeTexts[i].setLabel(quotePkg.getBuy2Price());
                mTradeTexts[i].setLabelColor(quotePkg.getBuy2PriceColor());
                mTradeTexts[i].setText(quotePkg.getBuy2Volume());
                mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
            }else if(i == 7){
                mTradeTexts[i].setLabel(quotePkg.getBuy3Price());
                mTradeTexts[i].setLabelColor(quotePkg.getBuy3PriceColor());
                mTradeTexts[i].setText(quotePkg.getBuy3Volume());
                mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
            }else if(i == 8){
                mTradeTexts[i].setLabel(quotePkg.getBuy4Price());
                mTradeTexts[i].setLabelColor(quotePkg.getBuy4PriceColor());
                mTradeTexts[i].setText(quotePkg.getBuy4Volume());
                mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
            }else if(i == 9){
                mTradeTexts[i].setLabel(quotePkg.getBuy5Price());
                mTradeTexts[i].setLabelColor(quotePkg.getBuy5PriceColor());
                mTradeTexts[i].setText(quotePkg.getBuy5Volume());
                mTradeTexts[i].setTextColor(quotePkg.getVolumeColor());
            }
        }

        //主动重绘五档行情
        mCvMMP.postInvalidate();

        //启动行情获取队列
        startQuoteTask();
    }

    /**
     * Sets the title from mFuncId and makes the first child of the refresh switcher re-request the
     * quote when the code has six characters.
     */
    @Override
    protected void onPageBarMenuCreated(int id, BarMenu menu) {
        BarMenuTextItem titleItem = (BarMenuTextItem) menu.getItemById(1);                // 设置标题
        if ("21144".equals(mFuncId)) {
            titleItem.getItemView().setText("成交确认买入");
        } else if ("21145".equals(mFuncId)) {
            titleItem.getItemView().setText("成交确认卖出");
        }

        // 刷新按钮
        BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);    // 刷新图标
        mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
        mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refresh uses the two-argument requestQuote overload, unlike the
                // three-argument call made when the code is typed.
                if (mGoodsCode.length() == 6) {
                    requestQuote(mGoodsCode, false);
                }//end if
            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int id, BarMenuItem menuitem) {
        // Item id 0 closes the page; other items are ignored.
        int itemId = menuitem.getItemId();
        if (itemId == 0) {
            this.finish();
        }
    }

    /**
     * Empty because both chart layers are given their own click listeners in initPage.
     */
    @Override
    public void onTextClick(KVTextLayer.KVTextAtom atom) {
    }

    @Override
    public void onClick(View v) {
        //将仓位数量转化为委托数量
        int id = v.getId();

        // The max count is stored as text; "--" or any text that does not parse leaves nMaxCount
        // at 0, so every fraction button writes "0".
        String strMaxCount = (String) mMaxCountItem.getValue("val");
        int nMaxCount = 0;
        try {
            nMaxCount = Integer.parseInt(strMaxCount);
        } catch (Exception e) {
        }

        if ("21144".equals(mFuncId)) {
            if (id == R.id.item_tv_41) {
                // Fractions round down to a multiple of 100 with integer division: a count of 1250
                // gives 1250/4=312, then 3 lots, so "300"; one third gives 400, two thirds 833 and
                // so 800, one half 600.
                String strText = String.valueOf((nMaxCount / 4 / 100) * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_31) {
                String strText = String.valueOf((nMaxCount / 3 / 100) * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_32) {
                String strText = String.valueOf(((nMaxCount * 2 / 3) / 100) * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_21) {
                String strText = String.valueOf((nMaxCount / 2 / 100) * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_1) {
                // The full button on the buy side also rounds down, so 1250 gives "1200".
                String strText = String.valueOf((nMaxCount / 100) * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            }
        } else if ("21145".equals(mFuncId)) {
            if (id == R.id.item_tv_41) {
                String strText = String.valueOf((nMaxCount / 4 / 100) * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_31) {
                String strText = String.valueOf((nMaxCount / 3 / 100) * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_32) {
                String strText = String.valueOf(((nMaxCount * 2 / 3) / 100) * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_21) {
                String strText = String.valueOf((nMaxCount / 2 / 100) * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_1) {
                // On the sell side the full button uses the count as is, so 1250 gives "1250",
                // while the other fractions still round down to 100.
                String strText = String.valueOf(nMaxCount);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            }
        }
    }

}
