/*
 * Runs a margin-trading order page in one of two modes chosen by mFuncId: "21013" shows buy labels
 * (买券还券) and entrust type "63", and "21014" shows sell labels (卖券还款) and entrust type "62".
 * Entering a six-character code requests a quote, and onUpdateQuote fills the price, the step
 * sizes, the market code, the matching account and the ten-level order book. Focusing the amount
 * field, or stepping the price in type "63", calls requestMaxCount, whose finish chains
 * requestNeedPayCount; together they fill the two values of the need-pay row. Submit validates the
 * code, price and amount, confirms in a dialog, and requestEntrust sends the order; dismissing the
 * success alert resets the page. initPage must run before initData, because initData renders the
 * items that initPage looks up, while the touch listeners set in initPage use the mKeyboardHelper
 * that initData creates.
 */
package cn.ixrira.page.trade.margin;

import android.content.DialogInterface;
import android.os.Handler;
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
 * 买券还券 / 卖券还款页面
 */
public class MTHKHQPage extends TradeImpl implements TextWatcher {

    /**
     * Form rows looked up in initPage from the mthkhq_form view; initData renders their labels
     * according to mFuncId.
     */
    private FormItem mAccountItem = null;
    private FormItem mCodeItem = null;
    private FormItem mNameItem = null;
    private FormItem mPriceItem = null;
    private FormItem mAmountItem = null;
    private FormItem mBtnsItem = null;
    private FormItem mNeedPayBalanceItem = null;
    private FormItem mPriceInfoItem = null;
    /**
     * Value views of the price-info row, showing the latest price and the change;
     * resetDataWithoutCode sets both to "--".
     */
    private TextView mTvPrice = null;
    private TextView mTvZF = null;


    private FormView mFormView = null;
    private KeyboardHelper mKeyboardHelper = null;
    private EditText mEdtCode = null;
    private EditText mEdtPrice = null;
    private EditText mEdtAmount = null;

    private Button mBtnClear = null;
    private Button mBtnSubmit = null;
    /**
     * Order-book atoms in display order: indices 0 to 4 hold sell5 down to sell1, and 5 to 9 hold
     * buy1 to buy5; onUpdateQuote fills them by the same index, with the price as the label and
     * the volume as the text.
     */
    private KVTextLayer.KVTextAtom[] mTradeTexts = new KVTextLayer.KVTextAtom[10];

    private ChartView mCvMMP = null;
    private KVTextLayer mKVMMPLayer = null;

    private KVTextLayer mKVBaseInfoLayer = null;
    private KVTextLayer.KVTextAtom mKVZT = null;
    private KVTextLayer.KVTextAtom mKVDT = null;
    private TextView mTvName = null;

    /**
     * Credit securities accounts of the user loaded in initData; the integer value of mAccountItem
     * is an index into this list.
     */
    private List<SecAccountInfo> mAccountInfos = null;

    /**
     * Market code of the quoted security, set on the first quote and cleared on reset; requests
     * use it whenever no account supplies a market code.
     */
    private String mMarketCode = "";

    private BalanceHelper mBalanceHelper = null;
    private BalanceHelper mNeedPayHelper = null;
    /**
     * Defaults that stay in use until the first quote for a code replaces them with the security's
     * own price step, amount step and price format.
     */
    private double mPriceStep = 0.01f;
    private long mAmountStep = 100;
    private DecimalFormat mPriceFormat = new DecimalFormat("0.00");
    /**
     * Set once in initData, to "63" for 21013 and "62" for 21014; for any other func id it stays
     * empty and is sent empty as entrust_type on submit.
     */
    private String mEntrustType = "";
    /**
     * Last price written by the plus and minus buttons; mMaxCountTask reads it when it runs, so
     * the delayed request uses the newest step.
     */
    private String mNewPrice = "";

    /**
     * Handler and task that debounce max-count requests; see startQuoteTask's counterpart
     * startQueryMaxCountTask.
     */
    private Handler mMaxCountHandler = new Handler();
    private Runnable mMaxCountTask = new Runnable() {
        public void run() {
            MTHKHQPage.this.requestMaxCount(MTHKHQPage.this.mGoodsCode, mNewPrice);
        }
    };


    /**
     * Looks up every form row, chart layer and text atom and attaches all listeners; it makes no
     * requests itself.
     */
    @Override
    protected void initPage() {

        mFormView = (FormView) findViewById(R.id.mthkhq_form);
        mNeedPayBalanceItem = mFormView.getItem(R.id.mthkhq_item_needpaybalance);
        mPriceInfoItem = mFormView.getItem(R.id.mthkhq_item_priceinfo);
        mTvPrice = (TextView) mPriceInfoItem.getView("val1");
        mTvZF = (TextView) mPriceInfoItem.getView("val2");
        mAccountItem = mFormView.getItem(R.id.mthkhq_item_account);
        // The account row is hidden; the account is picked automatically from the quote's market
        // and can be changed in the confirm dialog.
        mAccountItem.setVisibility(View.GONE);
        mNameItem = mFormView.getItem(R.id.mthkhq_item_name);
        mTvName = (TextView) mNameItem.getView("val");
        mCodeItem = mFormView.getItem(R.id.mthkhq_item_code);
        mEdtCode = (EditText) mCodeItem.getView("val");
        // Returning true consumes the touch, so the field's own touch handling does not run and
        // the custom stock keyboard is shown instead.
        mEdtCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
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
            public void afterTextChanged(Editable editable) {
                // Each edit copies the text into mGoodsCode; exactly six characters requests a
                // quote with isFirst true, and any other length blanks the dependent fields and
                // empties mGoodsCode.
                mGoodsCode = mEdtCode.getText().toString();
                if (mGoodsCode.length() == 6) {
                    requestQuote(mGoodsCode, true);
                } else {
                    resetDataWithoutCode();
                }
            }
        });
        mPriceItem = mFormView.getItem(R.id.mthkhq_item_price);
        ImageView ivSub = (ImageView) mPriceItem.getView(R.id.inputprice_iv_sub);
        ivSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String price = mEdtPrice.getText().toString();
                if (price.length() > 0) {
                    try {
                        // The step is applied only if the result is still at least one step, so
                        // the price cannot reach zero; with step 0.01, 10.00 becomes 9.99, but
                        // 0.01 would give 0.00 and is left unchanged. Parse errors are ignored.
                        double dblPrice = Double.parseDouble(price);
                        dblPrice -= mPriceStep;
                        if (dblPrice >= mPriceStep) {
                            mNewPrice = mPriceFormat.format(dblPrice);
                            mEdtPrice.setText(mNewPrice);
                            mEdtPrice.setSelection(mNewPrice.length());
                            // Only in entrust type "63" does a price step restart the debounced
                            // max-count query.
                            if (mEntrustType == "63") {
                                startQueryMaxCountTask();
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
                        // Unlike the minus button, plus has no upper bound.
                        dblPrice += mPriceStep;
                        mNewPrice = mPriceFormat.format(dblPrice);
                        mEdtPrice.setText(mNewPrice);
                        mEdtPrice.setSelection(mNewPrice.length());
                        if (mEntrustType == "63") {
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
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        // Price and amount share this page's TextWatcher, so an edit to either one runs
        // afterTextChanged below.
        mEdtPrice.addTextChangedListener(this);

        // Two helpers on the two flippers of the need-pay row: this one (flipper2) serves the
        // max-count request that fills "val2", and mNeedPayHelper (flipper1) serves the need-pay
        // request that fills "val1". Each is handed to a PackageProxyImpl, and its retry listener
        // repeats the matching request.
        mBalanceHelper = new BalanceHelper(mNeedPayBalanceItem.getView(R.id.balance_viewflipper2));
        mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String stockCode = mEdtCode.getText().toString();
                String price = mEdtPrice.getText().toString();


                // Retry only with a six-character code and a price that parses above zero; an
                // unparsable price stays 0, so no request is sent.
                if (stockCode.length() == 6 && price.length() > 0) {
                    double dblPrice = 0;
                    try {
                        dblPrice = Double.parseDouble(price);
                    } catch (Exception e) {

                    }
                    if (dblPrice > 0) {
                        MTHKHQPage.this.requestMaxCount(stockCode, price);
                    }
                }
            }
        });

        mNeedPayHelper = new BalanceHelper(mNeedPayBalanceItem.getView(R.id.balance_viewflipper1));
        mNeedPayHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String stockCode = mEdtCode.getText().toString();
                if (stockCode.length() == 6) {
                    MTHKHQPage.this.requestNeedPayCount(stockCode);
                }
            }
        });

        mAmountItem = mFormView.getItem(R.id.mthkhq_item_amount);

        mEdtAmount = (EditText) mAmountItem.getView("val");
        mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        // Only gaining focus triggers the query, with the same code and price checks as the retry
        // listener; losing focus does nothing.
        mEdtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    String stockCode = mEdtCode.getText().toString();
                    String price = mEdtPrice.getText().toString();


                    if (stockCode.length() == 6 && price.length() > 0) {
                        double dblPrice = 0;
                        try {
                            dblPrice = Double.parseDouble(price);
                        } catch (Exception e) {

                        }
                        if (dblPrice > 0) {
                            MTHKHQPage.this.requestMaxCount(stockCode, price);
                        }
                    }
                }
            }
        });
        mEdtAmount.addTextChangedListener(this);

        mBtnsItem = mFormView.getItem(R.id.mthkhq_item_btns);


        mBtnClear = (Button) mBtnsItem.getView("btn_clear");
        mBtnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetData();
            }
        });
        mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String code = mEdtCode.getText().toString();
                final String name = mTvName.getText().toString();
                // Checks run in order: code, then price, then amount. The first failure shows its
                // tip and stops; for the amount the checker's message is replaced by a fixed
                // prompt.
                String msg = CheckInputUtils.checkCode("证券代码", code, 6);
                if (msg != null) {
                    showTip(msg);
                } else {
                    final String price = mEdtPrice.getText().toString();
                    msg = CheckInputUtils.checkPrice("委托价格", price);
                    if (msg != null) {
                        showTip(msg);
                    } else {

                        final String amount = mEdtAmount.getText().toString();
                        msg = CheckInputUtils.checkAmount("委托数量", amount);
                        if (msg != null) {
                            msg = "请输入委托数量!";
                            showTip(msg);
                        } else {


                            final ConfirmListDialog dlg = new ConfirmListDialog(MTHKHQPage.this);
                            SecAccountInfo account = null;
                            int secAccountIndex = 0;
                            // With an empty account list, account stays null, the dialog shows an
                            // empty account, and index 0 is passed as the selection.
                            if (mAccountInfos.size() > 0) {
                                secAccountIndex = (Integer) mAccountItem.getValue("val");
                                account = mAccountInfos.get(secAccountIndex);
                            }
                            String strAccount = "";
                            if (account != null) {
                                strAccount = account.getAccount();
                            }
                            dlg.setTitle("委托提示");
                            dlg.setAccountList(mAccountInfos, secAccountIndex);
                            dlg.addPair(new NameValuePair("股东账号", strAccount));
                            dlg.addPair(new NameValuePair("证券名称", name));
                            dlg.addPair(new NameValuePair("证券代码", code));
                            dlg.addPair(new NameValuePair("委托价格", price));
                            dlg.addPair(new NameValuePair("委托数量", amount));
                            dlg.setMessage("是否确定提交以上委托?");
                            dlg.setOnOkListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The order uses the account chosen in the dialog, not the
                                    // local account variable computed above.
                                    requestEntrust(code, price, amount, dlg.getAccount());
                                }
                            });
                            dlg.show();
                        }
                    }
                }
            }
        });

        //快照
        mCvMMP = (ChartView) findViewById(R.id.mthkhq_chartview);
        // Tapping a base-info atom, such as the zt or dt price, copies its text into the price
        // field; tapping an order-book atom copies its label, which onUpdateQuote sets to that
        // level's price.
        mKVBaseInfoLayer = (KVTextLayer) mCvMMP.getLayerByTag("layer_baseinfo");
        mKVBaseInfoLayer.setOnTextClickListener(new KVTextLayer.OnTextClickListener() {
            @Override
            public void onTextClick(KVTextLayer.KVTextAtom atom) {
                mEdtPrice.setText(atom.getText());
            }
        });
        mKVZT = mKVBaseInfoLayer.getKVTextAtom("zt");
        mKVDT = mKVBaseInfoLayer.getKVTextAtom("dt");
        mKVMMPLayer = (KVTextLayer) mCvMMP.getLayerByTag("layer_mmp");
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


    }

    @Override
    protected void initData() {
        // Creates the keyboard helper that all the touch listeners depend on, renders labels by
        // mFuncId, loads accounts, and chooses the first focused field.
        mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
        mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
        mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
            @Override
            public void onShift() {

            }

            @Override
            public void onDone() {

            }

            @Override
            public void onChange() {


                // The change key toggles the current field between the number and letter stock
                // keyboards.
                if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
                } else {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
                }
            }
        });

        mPriceInfoItem.render("{lbl1:最新,lbl2:涨幅}");
        mNameItem.render("{lbl:证券名称}");
        if ("21013".equals(mFuncId)) {


            mAccountItem.render("{lbl:股东账号}");
            mCodeItem.render("{lbl:证券代码}");
            mPriceItem.render("{lbl:买入价格}");
            mNeedPayBalanceItem.render("{lbl1:需还,lbl2:可买}");
            mAmountItem.render("{lbl:买入数量}");
            mBtnsItem.render("{btn_clear:清空,btn_submit:买入}");
            mEntrustType = "63";
        } else if ("21014".equals(mFuncId)) {

            mAccountItem.render("{lbl:股东账号}");
            mCodeItem.render("{lbl:证券代码}");
            mPriceItem.render("{lbl:卖出价格}");
            mNeedPayBalanceItem.render("{lbl1:需还,lbl2:可卖}");
            mAmountItem.render("{lbl:卖出数量}");
            mBtnsItem.render("{btn_clear:清空,btn_submit:卖出}");
            mEntrustType = "62";
        }
        // Accounts come from user slot 2 via getSecAccountsForCredit, and the list is handed to
        // the account row.
        AbstractUserInfo userInfo = UserInfo.getInstance().getUser(2);
        mAccountInfos = userInfo.getSecAccountsForCredit();
        mAccountItem.setValue("val", mAccountInfos);
        // Setting a preset six-character code fires the code watcher, which requests the quote;
        // the keyboard then opens on the price field instead of the code field.
        if (mGoodsCode != null && mGoodsCode.length() == 6) {
            mEdtCode.setText(mGoodsCode);
            mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
        } else {
            mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
        }
    }

    @Override
    protected void resetData() {
        mEdtCode.setText("");
        this.resetDataWithoutCode();
        mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
    }

    /**
     * Each call cancels any pending run and schedules a new one 500 ms later, so three taps within
     * 500 ms send a single request with the last mNewPrice.
     */
    private void startQueryMaxCountTask() {
        mMaxCountHandler.removeCallbacks(mMaxCountTask);
        mMaxCountHandler.postDelayed(mMaxCountTask, 500);
    }

    protected void resetDataWithoutCode() {
        // Quote updates are cancelled before the fields are blanked. Clearing the amount and price
        // also fires this page's TextWatcher.
        this.cancelQuoteTask();
        mEdtAmount.setText("");
        mEdtPrice.setText("");
        mTvName.setText("");
        mMarketCode = "";
        mGoodsCode = "";
        mTvPrice.setText("--");
        mTvZF.setText("--");
        mNeedPayBalanceItem.setValue("val1", "--");
        mNeedPayBalanceItem.setValue("val2", "--");
    }

    @Override
    protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean isFirst) {


        String goodsName = quotePkg.getGoodsName();
        quotePkg.getGoodsCode();

        if (isFirst) {
            mPriceFormat = quotePkg.getPriceFormat();
            mPriceStep = quotePkg.getPriceStep();
            mAmountStep = quotePkg.getAmountStep();
            mMarketCode = quotePkg.getMarketCode();

            // The default order price is the quote's buy price in 21013 mode and its sell price in
            // 21014 mode.
            if ("21013".equals(mFuncId)) {
                mPriceItem.setValue("val", quotePkg.getBuyPrice());
            } else if ("21014".equals(mFuncId)) {
                mPriceItem.setValue("val", quotePkg.getSellPrice());
            }
            int accountIndex = 0;
            // Selects the first account whose market code equals the quote's market; if none
            // matches, index 0 is kept.
            for (int i = 0; i < mAccountInfos.size(); i++) {
                SecAccountInfo accountInfo = mAccountInfos.get(i);
                if (accountInfo.getMarketCode().equals(mMarketCode)) {
                    accountIndex = i;
                    break;
                }
            }
            mAccountItem.setValue("val", accountIndex);
            mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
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
        // Each index maps to one level: 0 to 4 are sell5 to sell1, and 5 to 9 are buy1 to buy5,
        // matching the atoms set up in initPage.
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
        // Redraws the chart from this thread, then calls startQuoteTask after every update, first
        // or refresh.
        mCvMMP.postInvalidate();
        this.startQuoteTask();
    }

    /**
     * Sends the order with TradeManager. onSend fills the fields, and onReceive shows the message
     * of the first non-zero response code or result code. On success it shows the result message
     * in an alert whose dismissal resets the page.
     */
    private void requestEntrust(final String code, final String price, final String amount, final SecAccountInfo account) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((byte) 9, (short) 3501, new IPackageProxy() {
            @Override
            public void onReceive(TradeDataHelper dataHelper) {

                final int responseCode = dataHelper.getResponseCode();
                final String responseMsg = dataHelper.getResponseMsg();
                if (responseCode != 0) {
                    MTHKHQPage.this.showTip(responseMsg);
                } else {
                    final int resultCode = dataHelper.getResultCode();
                    final String resultMsg = dataHelper.getResultMsg();
                    if (resultCode != 0) {
                        MTHKHQPage.this.showTip(resultMsg);
                    } else {
                        final int rowCount = dataHelper.getRowCount();
                        final String msg = dataHelper.getResultMsg();
                        MTHKHQPage.this.showAlert(msg, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                MTHKHQPage.this.resetData();
                            }
                        });
                        if (rowCount > 0) {

                            dataHelper.get(0, "entrust_no", "");
                        }
                    }
                }
            }

            @Override
            public void onSend(TradeDataHelper dataHelper) {
                // When the dialog returned an account, its market code replaces mMarketCode;
                // otherwise mMarketCode and an empty account are sent.
                String marketCode = mMarketCode;
                String strAccount = "";
                if (account != null) {
                    strAccount = account.getAccount();
                    marketCode = account.getMarketCode();
                }
                dataHelper.set("market_code", marketCode);
                dataHelper.set("entrust_type", mEntrustType);
                dataHelper.set("sec_account", strAccount);
                dataHelper.set("sec_code", code);
                dataHelper.set("entrust_price", price);
                dataHelper.set("entrust_amt", amount);
                dataHelper.set("market_order_type", "");
                dataHelper.set("serial_no", "");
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
     * Sends nothing unless the code has six characters and the price is non-empty. The
     * entrust_type here is derived from mFuncId with the same mapping as mEntrustType.
     */
    private void requestMaxCount(final String stockCode, final String price) {
        if (stockCode != null && stockCode.length() == 6 && price.length() != 0) {
            TradeManager tradeManager = TradeManager.getInstance(getContext());
            tradeManager.sendData((byte) 9, (short) 3515, new PackageProxyImpl(mBalanceHelper) {
                @Override
                public void onSend(TradeDataHelper dataHelper) {
                    dataHelper.set("sec_code", stockCode);
                    dataHelper.set("entrust_price", price);
                    if ("21013".equals(mFuncId)) {
                        dataHelper.set("entrust_type", "63");
                    } else if ("21014".equals(mFuncId)) {
                        dataHelper.set("entrust_type", "62");
                    }
                    String account = "";
                    String marketCode = mMarketCode;
                    if (mAccountInfos.size() > 0) {
                        int accountIndex = (Integer) mAccountItem.getValue("val");
                        // The account is used only for a non-negative index; otherwise the empty
                        // account and mMarketCode are sent.
                        if (accountIndex >= 0) {
                            account = mAccountInfos.get(accountIndex).getAccount();
                            marketCode = mAccountInfos.get(accountIndex).getMarketCode();
                        }
                    }
                    dataHelper.set("market_code", marketCode); // 市场代码
                    dataHelper.set("sec_account", account); // 股东账号
                    dataHelper.set("market_order_type", "");
                }

                @Override
                public void onReceive(TradeDataHelper dataHelper) {
                    super.onReceive(dataHelper);
                    final int responseCode = dataHelper.getResponseCode();
                    final String responseMsg = dataHelper.getResponseMsg();
                    if (responseCode != 0) {
                        showTip(responseMsg);
                    } else {
                        final int resultCode = dataHelper.getResultCode();
                        final String resultMsg = dataHelper.getResultMsg();
                        if (resultCode != 0) {
                            showTip(resultMsg);
                        } else {
                            final int rowCount = dataHelper.getRowCount();

                            if (rowCount > 0) {
                                // Writes the first row's enable_amt into "val2" of the need-pay
                                // row, or "--" when that field is absent.
                                String enableAmt = dataHelper.get(0, "enable_amt", "--");
                                mNeedPayBalanceItem.setValue("val2", enableAmt);

                            }
                        }
                    }
                }

                // Every max-count request is chained with a need-pay request for the code
                // currently in the field, which may differ from stockCode if it was edited
                // meanwhile.
                @Override
                public void onRequestFinish() {
                    super.onRequestFinish();


                    String code = mEdtCode.getText().toString();
                    MTHKHQPage.this.requestNeedPayCount(code);
                }
            });
        }

    }

    /**
     * Has no code-length check of its own; its retry listener checks for six characters, but the
     * chain from requestMaxCount passes the field text as is.
     */
    private void requestNeedPayCount(final String stockCode) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((byte) 9, (short) 3637, new PackageProxyImpl(mNeedPayHelper) {
            @Override
            public void onSend(TradeDataHelper dataHelper) {
                dataHelper.set("sec_code", stockCode);
                dataHelper.set("market_code", mMarketCode);
            }

            @Override
            public void onReceive(TradeDataHelper dataHelper) {
                super.onReceive(dataHelper);
                final int responseCode = dataHelper.getResponseCode();
                final String responseMsg = dataHelper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                } else {
                    final int resultCode = dataHelper.getResultCode();
                    final String resultMsg = dataHelper.getResultMsg();
                    if (resultCode != 0) {
                        showTip(resultMsg);
                    } else {
                        final int rowCount = dataHelper.getRowCount();

                        if (rowCount > 0) {
                            // Writes the first row's repaying_amt into "val1", or "--" when that
                            // field is absent.
                            String enableAmt = dataHelper.get(0, "repaying_amt", "--");
                            mNeedPayBalanceItem.setValue("val1", enableAmt);

                        }
                    }
                }
            }
        });
    }

    /**
     * Menu item 1 is the title, set by mode; item 2 holds the refresh switcher, whose first child
     * re-requests the quote with isFirst false and does so only while mGoodsCode has six
     * characters.
     */
    @Override
    protected void onPageBarMenuCreated(int barType, BarMenu menu) {
        BarMenuTextItem titleItem = (BarMenuTextItem) menu.getItemById(1);
        if ("21013".equals(mFuncId)) {
            titleItem.getItemView().setText("买券还券");
        } else if ("21014".equals(mFuncId)) {
            titleItem.getItemView().setText("卖券还款");
        }
        BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
        mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
        mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGoodsCode.length() == 6) {
                    requestQuote(mGoodsCode, false);
                }
            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int barType, BarMenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // Item id 0 closes the page; other items are ignored.
        if (itemId == 0) {
            finish();
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Fires for edits to both the price and the amount fields, always passing the amount field
        // first and the price field second.
        showEntrustMoneyDlg(mEdtAmount, mEdtPrice);

    }
}
