/*
 * Runs a form page for entering a confirmed-trade buy or sell order, with the direction chosen by
 * mFuncId. Typing a six-character code requests a quote. The first quote update sets the price
 * format, the price and amount steps and the market code, prefills the price and selects a
 * matching shareholder account. Focusing the amount field, pressing a price step button (buy side
 * only) or tapping retry requests the maximum orderable amount, and the position shortcuts turn
 * that amount into a fraction for the amount field. Submitting validates every field, shows a
 * confirmation dialog and only then sends the order together with the agreement number,
 * counterparty seat and counterparty account. The code, price and amount fields share the
 * inherited mGoodsCode and mMarketCode state with the quote and request callbacks.
 */
package cn.ixrira.page.trade.thirdsec;

import android.content.DialogInterface;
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
import cn.ixrira.page.trade.utils.CheckInputUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.chart.layers.KVTextLayer.KVTextAtom;
import com.gallenia.libs.chart.layers.KVTextLayer.OnTextClickListener;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 成交确认申报页面
 */
public class TSEntrustQRHBPage extends TradeImpl implements OnTextClickListener, OnClickListener {
    
    /** 表单 */
    private FormView mFormView = null;
    /** 帐户条目 */
    private FormItem mAccountItem = null;
    /** 股票代码条目 */
    private FormItem mCodeItem = null;
    /** 委托数量条目 */
    private FormItem mAmountItem = null;
    /** 委托价格条目 */
    private FormItem mPriceItem = null;
    /** 可委托数量条目 */
    private FormItem mMaxCountItem = null;
    
    /** 仓位条目 */
    private FormItem mPositionItem = null;
    /** 约定号条目 */
    private FormItem mContractNoItem = null;
    /** 对方席位条目 */
    private FormItem mSeatNoItem = null;
    /** 对方账号条目 */
    private FormItem mOtherAccountItem = null;
    /** 按钮条目 */
    private FormItem mBtnsItem = null;
    
    /** 价格输入框 */
    private EditText mEdtPrice = null;
    /** 股票名称显示框 */
    private TextView mTvName = null;
    /** 股票代码输入框 */
    private EditText mEdtCode = null;
    /** 委托数量输入框 */
    private EditText mEdtAmount = null;
    /** 委托按钮 */
    private Button mBtnSubmit = null;
    
    /** 约定号输入框 */
    private EditText mEdtContractNo = null;
    /** 对方席位 */
    private EditText mEdtSeatNo = null;
    /** 对方账号输入框 */
    private EditText mEdtOtherAccount = null;
    
    /** 交易市场代码 */
    private String mMarketCode = "";
    
    /** 键盘辅助器 */
    private KeyboardHelper mKeyboardHelper = null;
    /** 余额UI辅助器 */
    private BalanceHelper mBalanceHelper = null;
    /** 委托价格步长 */
    private double mPriceStep = 0.01f;
    /** 委托数量步长 */
    private long mAmountStep = 100;
    /** 委托价格格式 */
    private DecimalFormat mPriceFormat = new DecimalFormat("0.00");
    
    /** 委托业务类型 */
    private String mEntrustType = "";
    /** 股东账户列表 */
    private List<SecAccountInfo> mAccountInfos = null;
    
    /**
     * 初始化页面视图
     */
    @Override
    protected void initPage() {
        // Some listeners below read mEdtAmount and mEdtPrice before those fields are assigned a
        // few lines further down. This works because a listener reads the field only when its view
        // is clicked or focused, not when the listener is registered.
        mFormView = (FormView)findViewById(R.id.tsentrustqrhb_form);
        
        mAccountItem = mFormView.getItem(R.id.tsentrustqrhb_item_account);
        
        mCodeItem = mFormView.getItem(R.id.tsentrustqrhb_item_code);
        
        // Tapping the position label passes mEdtCode and the fixed arguments shown to the
        // inherited showPosition, so the position view works against the code field.
        TextView mTvPosition = (TextView) mCodeItem.getView("val_position");
        mTvPosition.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                showPosition(view, mEdtCode, (short) 5007, (byte) 1);
            }
        });
        
        mTvName = (TextView)mCodeItem.getView("val_name");
        mEdtCode = (EditText)mCodeItem.getView("val_code");
        // Returning true consumes the touch, so the EditText's own touch handling and the system
        // soft keyboard are skipped, and the in-app stock keyboard is shown instead; the other
        // input fields below use the same pattern.
        mEdtCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        mEdtCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
            
            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
            
            @Override
            public void afterTextChanged(Editable editable) {
                // mGoodsCode is refreshed on every edit. Exactly six characters triggers a quote
                // request, and any other length, shorter or longer, clears the name, price, amount
                // and maximum amount. For example, typing "60000" resets the form, and the sixth
                // digit then fires requestQuote.
                mGoodsCode = mEdtCode.getText().toString();
                if (mGoodsCode.length() == 6) {
                    requestQuote(mGoodsCode, "", true);
                } else {
                    resetDataExceptCode();
                }
            }
        });
        mAmountItem = mFormView.getItem(R.id.tsentrustqrhb_item_amount);
        ImageView ivAmountSub = (ImageView)mAmountItem.getView(R.id.inputamount_iv_sub);
        ivAmountSub.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // An empty field does nothing, and text that fails to parse is swallowed, leaving
                // the field unchanged. The decreased value is written only if it stays above zero,
                // so with a step of 100 an amount of 100 stays at 100 instead of becoming 0.
                String amount = mEdtAmount.getText().toString();
                if (amount.length() > 0) {
                    try {
                        long lAmount = Long.parseLong(amount);
                        lAmount -= mAmountStep;
                        if (lAmount > 0) {
                            String newAmount = String.valueOf(lAmount);
                            mEdtAmount.setText(newAmount);
                            // Moving the cursor to the end keeps the next keyboard input appending
                            // after the new number.
                            mEdtAmount.setSelection(newAmount.length());
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        });
        ImageView ivAmountPlus = (ImageView)mAmountItem.getView(R.id.inputamount_iv_plus);
        ivAmountPlus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // With a step of 100, an empty field becomes "100" and "300" becomes "400". There
                // is no upper limit, and unparsable text is left untouched.
                String amount = mEdtAmount.getText().toString();
                if (amount.length() > 0) {
                    try {
                        long lAmount = Long.parseLong(amount);
                        String newAmount = String.valueOf(lAmount + mAmountStep);
                        mEdtAmount.setText(newAmount);
                        mEdtAmount.setSelection(newAmount.length());
                    } catch (Exception e) {
                        // ignored
                    }
                } else {
                    String newAmount = String.valueOf(mAmountStep);
                    mEdtAmount.setText(newAmount);
                    mEdtAmount.setSelection(newAmount.length());
                }
            }
        });
        mEdtAmount = (EditText)mAmountItem.getView("val");
        mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        // Only focus gain matters here. A maximum-amount request is sent only when the code has
        // six characters and the price parses to a positive number; an unparsable price leaves
        // dblPrice at 0, so no request is made.
        mEdtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    String stockCode = mEdtCode.getText().toString();
                    String price = mEdtPrice.getText().toString();
                    if ((stockCode.length() == 6) && (price.length() > 0)) {
                        double dblPrice = 0;
                        try {
                            dblPrice = Double.parseDouble(price);
                        } catch (Exception e) {
                            // ignored
                        }
                        if (dblPrice > 0) {
                            requestMaxCount(stockCode, price);
                        }
                    }
                }
            }
        });
        
        mPriceItem = mFormView.getItem(R.id.tsentrustqrhb_item_price);
        ImageView ivSub = (ImageView)mPriceItem.getView(R.id.inputprice_iv_sub);
        ivSub.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The lowered price is written only if it is still at least one step, so the
                // button never takes the price to zero. For example, "10.00" with step 0.01
                // becomes "9.99" after mPriceFormat rounds the double.
                String price = mEdtPrice.getText().toString();
                if (price.length() > 0) {
                    try {
                        double dblPrice = Double.parseDouble(price);
                        dblPrice -= mPriceStep;
                        if (dblPrice >= mPriceStep) {
                            String newPrice = mPriceFormat.format(dblPrice);
                            mEdtPrice.setText(newPrice);
                            mEdtPrice.setSelection(newPrice.length());
                            // mEntrustType is set to "86" only on the buy path in initData, so
                            // only buy orders refresh the maximum amount after a price step.
                            if (mEntrustType == "86") {
                                requestMaxCount(mGoodsCode, newPrice);
                            }
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        });
        ImageView ivPlus = (ImageView)mPriceItem.getView(R.id.inputprice_iv_plus);
        ivPlus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String price = mEdtPrice.getText().toString();
                if (price.length() > 0) {
                    try {
                        // Unlike the minus button, this one has no bound, and an empty price field
                        // is left empty rather than started at one step.
                        double dblPrice = Double.parseDouble(price);
                        dblPrice += mPriceStep;
                        String newPrice = mPriceFormat.format(dblPrice);
                        mEdtPrice.setText(newPrice);
                        mEdtPrice.setSelection(newPrice.length());
                        if (mEntrustType == "86") {
                            requestMaxCount(mGoodsCode, newPrice);
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        });
        mEdtPrice = (EditText)mPriceItem.getView("val");
        mEdtPrice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        
        mMaxCountItem = mFormView.getItem(R.id.tsentrustqrhb_item_maxcount);
        // mBalanceHelper wraps the view flipper inside the maximum-amount item and is later handed
        // to the proxy in requestMaxCount. Its retry action repeats the same six-character code
        // and positive-price checks as the amount focus listener.
        mBalanceHelper = new BalanceHelper(mMaxCountItem.findViewById(R.id.balance_viewflipper));
        mBalanceHelper.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String stockCode = mEdtCode.getText().toString();
                String price = mEdtPrice.getText().toString();
                if ((stockCode.length() == 6) && (price.length() > 0)) {
                    double dblPrice = 0;
                    try {
                        dblPrice = Double.parseDouble(price);
                    } catch (Exception e) {
                        // ignored
                    }
                    if (dblPrice > 0) {
                        requestMaxCount(stockCode, price);
                    }
                }
            }
        });
        
        // The five shortcut labels share this page's onClick, which tells them apart by view id
        // and writes a fraction of the maximum amount into mEdtAmount.
        mPositionItem = mFormView.getItem(R.id.tsentrustqrhb_item_position);
        TextView tv41 = (TextView)mPositionItem.getView(R.id.item_tv_41);
        tv41.setOnClickListener(this);
        TextView tv31 = (TextView)mPositionItem.getView(R.id.item_tv_31);
        tv31.setOnClickListener(this);
        TextView tv32 = (TextView)mPositionItem.getView(R.id.item_tv_32);
        tv32.setOnClickListener(this);
        TextView tv21 = (TextView)mPositionItem.getView(R.id.item_tv_21);
        tv21.setOnClickListener(this);
        TextView tv1 = (TextView)mPositionItem.getView(R.id.item_tv_1);
        tv1.setOnClickListener(this);
        
        
        // The agreement number, counterparty seat and counterparty account fields all open on the
        // numeric stock keyboard; the keyboard's change key can switch any of them to letters.
        mContractNoItem = mFormView.getItem(R.id.tsentrustqrhb_item_contractno);
        mEdtContractNo = (EditText)mContractNoItem.getView("val");
        mEdtContractNo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                mKeyboardHelper.showKeyboard(mEdtContractNo, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        
        mSeatNoItem = mFormView.getItem(R.id.tsentrustqrhb_item_seatno);
        mEdtSeatNo = (EditText)mSeatNoItem.getView("val");
        mEdtSeatNo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                mKeyboardHelper.showKeyboard(mEdtSeatNo, R.xml.keyboard_stock_numbers);
                return true;
            }
        });

        mOtherAccountItem = mFormView.getItem(R.id.tsentrustqrhb_item_otheraccount);
        mEdtOtherAccount = (EditText)mOtherAccountItem.getView("val");
        mEdtOtherAccount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                mKeyboardHelper.showKeyboard(mEdtOtherAccount, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        
        mBtnsItem = mFormView.getItem(R.id.tsentrustqrhb_item_btns);
        mBtnSubmit = (Button)mBtnsItem.getView("btn_submit");
        mBtnSubmit.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Fields are checked in a fixed order: code (length 6), price, amount, agreement
                // number, counterparty seat, counterparty account. A non-null result from
                // CheckInputUtils is treated as an error message; the first one is shown, and the
                // remaining fields are not checked.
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
                
                final String contractNo = mEdtContractNo.getText().toString();
                String checkContractNo = CheckInputUtils.checkNo("约定号", contractNo);
                if (checkContractNo != null) {
                    showTip(checkContractNo);
                    return;
                }
                
                final String seatNo = mEdtSeatNo.getText().toString();
                String checkSeatNo = CheckInputUtils.checkNo("对方席位", seatNo);
                if (checkSeatNo != null) {
                    showTip(checkSeatNo);
                    return;
                }
                
                final String otherAccount = mEdtOtherAccount.getText().toString();
                String checkotherAccount = CheckInputUtils.checkNo("对方账号", otherAccount);
                if (checkotherAccount != null) {
                    showTip(checkotherAccount);
                    return;
                }
                
                
                // fAccount exists because account is reassigned and so cannot be captured by the
                // anonymous OK listener, while the final copy can.
                final SecAccountInfo fAccount;
                ConfirmListDialog dlg = new ConfirmListDialog(TSEntrustQRHBPage.this);
                SecAccountInfo account = null;
                // With an empty account list, no account is selected: the dialog shows an empty
                // account string and requestEntrust later falls back to mMarketCode. Otherwise the
                // item's "val" value is cast to Integer and used as an index into mAccountInfos.
                if (mAccountInfos.size() > 0) {
                    int secAccountIndex = (Integer)mAccountItem.getValue("val");
                    account = mAccountInfos.get(secAccountIndex);
                }
                fAccount = account;
                String strAccount = "";
                if (fAccount != null) {
                    strAccount = fAccount.getAccount();
                }
                
                dlg.setTitle("委托提示");
                dlg.addPair(new NameValuePair("股东账号", strAccount));
                dlg.addPair(new NameValuePair("证券名称", name));
                dlg.addPair(new NameValuePair("证券代码", code));
                dlg.addPair(new NameValuePair("委托价格", price));
                dlg.addPair(new NameValuePair("委托数量", amount));
                dlg.addPair(new NameValuePair("约定号", contractNo));
                dlg.addPair(new NameValuePair("对方席位", seatNo));
                dlg.addPair(new NameValuePair("对方账号", otherAccount));
                
                dlg.setMessage("是否确定提交以上委托?");
                // The order is sent only from the OK button; closing the dialog any other way
                // sends nothing.
                dlg.setOnOkListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestEntrust(code, price, amount, fAccount, contractNo, seatNo, otherAccount);
                    }
                });
                dlg.show();
            }
        });
    }
    
    /**
     * 初始化页面数据
     */
    @Override
    protected void initData() {
        // The keyboard helper must exist before any field touch, because every touch listener set
        // up in initPage calls it.
        mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
        mKeyboardHelper.setPreviewEnabled(false);
        mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {

            @Override
            public void onShift() {
                // Nothing to do.
            }

            @Override
            public void onDone() {
                // Nothing to do.
            }

            @Override
            public void onChange() {
                // The change key swaps the numeric and letter stock layouts for whichever EditText
                // the helper is attached to at that moment.
                if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
                } else {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
                }
            }
        });
        
        /** 初始化股东账号选择框 */
        mAccountItem.render("{lbl:股东账号}");
        // The list of stock shareholder accounts for user 1 becomes the account selector's
        // options, and the same list is indexed by later requests and by onUpdateQuote.
        AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
        mAccountInfos = userInfo.getSecAccountsForStock();
        mAccountItem.setValue("val", mAccountInfos);
        
        mCodeItem.render("{lbl:证券代码}");
        mContractNoItem.render("{lbl:约定号}");
        mSeatNoItem.render("{lbl:对方席位}");
        mOtherAccountItem.render("{lbl:对方账号}");
        
        // "21146" makes this a buy page and "87" vs "86" is chosen the same way for selling.
        // Labels, button text and mEntrustType follow this branch. Any other mFuncId leaves the
        // layout labels as they are and mEntrustType empty, and that empty value is then sent in
        // both requests.
        if ("21146".equals(mFuncId)) {
            mAmountItem.render("{lbl:买入数量}");
            mMaxCountItem.render("{lbl:可买数量}");
            mPriceItem.render("{lbl:买入价格}");
            mBtnSubmit.setText("买入");
            mEntrustType = "86";
        } else if ("21147".equals(mFuncId)) {
            mAmountItem.render("{lbl:卖出数量}");
            mMaxCountItem.render("{lbl:可卖数量}");
            mPriceItem.render("{lbl:卖出价格}");
            mBtnSubmit.setText("卖出");
            mEntrustType = "87";
        }
        
        // Input starts on the code field; after the first quote update, onUpdateQuote moves the
        // keyboard to the amount field.
        mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
    }
    
    /**
     * 重置数据, 但不包含股票代码
     */
    private void resetDataExceptCode() {
        // Cancelling the quote task first stops a pending update for the old code from refilling
        // the name and price just cleared. Clearing mMarketCode makes later requests send an empty
        // market code unless a selected account supplies one.
        cancelQuoteTask();
        
        mEdtAmount.setText("");
        mEdtPrice.setText("");
        mTvName.setText("");
        mMarketCode = "";
        
        // "--" cannot be parsed by onClick, so every position shortcut then writes 0.
        mMaxCountItem.setValue("val", "--");
    }
    
    /**
     * 请求交易委托
     * @param code 股票代码
     * @param price 委托价格
     * @param amount 委托数量
     * @param account 股东帐户
     * @param contractNo 约定号
     * @param seatNo 对方席位
     * @param otherAccount 对方帐号
     */
    private void requestEntrust(String code, String price, String amount, SecAccountInfo account, String contractNo, String seatNo, String otherAccount) {
        // The first attempt at an order sends an empty extend_data; only a retry from the
        // interaction dialog supplies a value.
        requestEntrust("", code, price, amount, account, contractNo, seatNo, otherAccount);
    }
    
    /**
     * 请求交易委托
     * @param extendData 扩展数据
     * @param code 股票代码
     * @param price 委托价格
     * @param amount 委托数量
     * @param account 股东帐户
     * @param contractNo 约定号
     * @param seatNo 对方席位
     * @param otherAccount 对方帐号
     */
    private void requestEntrust(final String extendData, final String code, final String price, final String amount, final SecAccountInfo account, final String contractNo, final String seatNo, final String otherAccount) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 5901, new IPackageProxy() {
            @Override
            public void onSend(TradeDataHelper helper) {
                // A selected account overrides both the account string and the market code taken
                // from the quote; without one, an empty account and mMarketCode are sent.
                // declare_type is always "3" on this page.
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
                helper.set("declare_type", "3");
                helper.set("extend_data", extendData);
                
                helper.set("confer_no", contractNo);
                helper.set("seat_no", seatNo);
                helper.set("other_sec_acc", otherAccount);
            }
            
            @Override
            public void onReceive(final TradeDataHelper helper) {
                // The response code is checked before the result code. A nonzero response code
                // that carries extend data opens an interaction dialog whose confirm action
                // re-sends the same order with helper.getExtendUsable() as extend_data, and this
                // can repeat for as long as responses keep carrying extend data.
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                if (responseCode != 0) {
                    if (helper.hasExtendData()) {
                        showInteractDlg(helper.getExtendJSONObject(), new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestEntrust(helper.getExtendUsable(), code, price, amount, account, contractNo, seatNo, otherAccount);
                            }
                        });
                    } else {
                        showTip(responseMsg);
                    }
                    return;
                }
                
                // A zero response code with a nonzero result code only shows the result message;
                // nothing is reset, so the user can correct the input and resubmit.
                int resultCode = helper.getResultCode();
                String resultMsg = helper.getResultMsg();
                if (resultCode != 0) {
                    showTip(resultMsg);
                    return;
                }
                
                int rowCount = helper.getRowCount();
                String entrustNo;
                String msg = helper.getResultMsg();
                // On success the result message is shown, and the form is reset only when that
                // alert is dismissed.
                showAlert(msg, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        resetData();
                    }
                });

                if (rowCount > 0) {
                    entrustNo = helper.get(0, "entrust_no", "");
                }
            }

            @Override
            public void onRequestStart() {
                // The progress indicator covers the whole request, from start to finish, whether
                // it succeeds or fails.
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
     * 请求最大可委托数量
     * @param stockCode 股票代码
     * @param price 委托价格
     */
    private void requestMaxCount(final String stockCode, final String price) {
        // Returns without sending anything unless the code has exactly six characters and the
        // price is non-empty.
        if ((stockCode == null) || (stockCode.length() != 6)) {
            return;
        }
        if (price.length() == 0) {
            return;
        }
        
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // mBalanceHelper is passed to the base proxy. super.onReceive runs before this page's own
        // checks, so the base handling happens even when an error tip follows.
        tradeManager.sendData((short) 5009, new PackageProxyImpl(mBalanceHelper) {
            @Override
            public void onSend(TradeDataHelper helper) {
                helper.set("sec_code", stockCode);
                helper.set("entrust_price", price);
                helper.set("entrust_type", mEntrustType);
                
                String account = "";
                String marketCode = mMarketCode;
                // The account's market code replaces the quote's market code only when the list is
                // non-empty and the selected index is not negative; otherwise an empty account and
                // mMarketCode are sent.
                if (mAccountInfos.size() > 0) {
                    int accountIndex = (Integer)mAccountItem.getValue("val");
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
                    return;
                }
                
                int resultCode = helper.getResultCode();
                String resultMsg = helper.getResultMsg();
                if (resultCode != 0) {
                    showTip(resultMsg);
                    return;
                }
                
                int rowCount = helper.getRowCount();
                // When the response has rows, enable_amt from the first row fills the
                // maximum-amount item, defaulting to "--" if the column is absent. With no rows,
                // the previous value stays.
                if (rowCount > 0) {
                    String enableAmt = helper.get(0, "enable_amt", "--");
                    mMaxCountItem.setValue("val", enableAmt);
                }
            }
            
        });
    }

    @Override
    protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean isFirstUpdate) {
        String goodsName = quotePkg.getGoodsName();
        String goodsCode = quotePkg.getGoodsCode();
        // Only the first update for a code sets the format, the steps, the market code and the
        // price prefill. Later updates refresh only the name, so a price the user has edited is
        // not overwritten.
        if (isFirstUpdate) {
            mPriceFormat = quotePkg.getPriceFormat();
            mPriceStep = quotePkg.getPriceStep();
            mAmountStep = quotePkg.getAmountStep();
            mMarketCode = quotePkg.getMarketCode();
            if ("21146".equals(mFuncId)) {
                mPriceItem.setValue("val", quotePkg.getBuyPrice());
            } else if ("21147".equals(mFuncId)) {
                mPriceItem.setValue("val", quotePkg.getSellPrice());
            }
            
            // The first account whose market code equals the quote's market code is selected, or
            // index 0 if none matches. For example, with accounts in markets x and y and a quote
            // from y, index 1 is selected.
            int accountIndex = 0;
            for (int i = 0; i < mAccountInfos.size(); ++i) {
                SecAccountInfo accountInfo = mAccountInfos.get(i);
                if (accountInfo.getMarketCode().equals(mMarketCode)) {
                    accountIndex = i;
                    break;
                }
            }
            mAccountItem.setValue("val", accountIndex);
            
            // Once the quote is known, input moves on to the amount field.
            mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
        }
        
        mTvName.setText(goodsName);
        
        // Every update calls startQuoteTask again, so quote updates keep arriving until
        // resetDataExceptCode cancels them.
        startQuoteTask();
    }

    @Override
    protected void onPageBarMenuCreated(int id, BarMenu bar) {
        // Bar item 1 is the title and item 2 is the refresh control; the title text follows the
        // same mFuncId split as initData.
        BarMenuTextItem titleItem = (BarMenuTextItem)bar.getItemById(1);
        if ("21146".equals(mFuncId)) {
            titleItem.getItemView().setText("成交确认买入");
        } else if ("21147".equals(mFuncId)) {
            titleItem.getItemView().setText("成交确认卖出");
        }
        
        BarMenuCustomItem refreshItem = (BarMenuCustomItem)bar.getItemById(2);
        mRefreshView = (ViewSwitcher)refreshItem.getCustomView();
        // Refresh re-requests the quote only for a six-character code, using the two-argument
        // requestQuote rather than the three-argument form used by the code field's text watcher.
        mRefreshView.getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGoodsCode.length() == 6) {
                    requestQuote(mGoodsCode, false);
                }
            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int id, BarMenuItem clickItem) {
        // Item id 0 closes the page; every other item is ignored.
        int itemId = clickItem.getItemId();
        if (itemId == 0) {
            finish();
        }
    }
    
    /**
     * Required by OnTextClickListener; text clicks have no effect on this page.
     */
    @Override
    public void onTextClick(KVTextAtom atom) {
    }

    @Override
    public void onClick(View view) {
        
        int id = view.getId();
        // The maximum amount is read back from the form item as text. "--", an empty value or any
        // other unparsable value leaves maxCount at 0, so every shortcut then writes "0".
        String strMaxCount = (String) mMaxCountItem.getValue("val");
        int maxCount = 0;
        try {
            maxCount = Integer.parseInt(strMaxCount);
        } catch (Exception e) {
            // do nothing
        }
        
        // 可买、可卖数量
        if ("21146".equals(mFuncId)) {
            // Each shortcut takes its fraction by integer division and then truncates to a
            // multiple of 100 with "/ 100 * 100". For maxCount 1750: one quarter gives 437, then
            // 400; one third gives 583, then 500; two thirds gives 3500 / 3 = 1166, then 1100; one
            // half gives 875, then 800; all gives 1700.
            if (id == R.id.item_tv_41) {
                String strText = String.valueOf(maxCount / 4 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_31) {
                String strText = String.valueOf(maxCount / 3 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_32) {
                String strText = String.valueOf(maxCount * 2 / 3 / 100 * 100);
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
        } else if ("21147".equals(mFuncId)) {
            // The sell side matches the buy side except for the full-amount shortcut, which writes
            // maxCount exactly; for 1750 it writes 1750 rather than 1700.
            if (id == R.id.item_tv_41) {
                String strText = String.valueOf(maxCount / 4 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_31) {
                String strText = String.valueOf(maxCount / 3 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_32) {
                String strText = String.valueOf(maxCount * 2 / 3 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_21) {
                String strText = String.valueOf(maxCount / 2 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (id == R.id.item_tv_1) {
                String strText = String.valueOf(maxCount);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            }
        }
    }
}
