/*
 * Runs an order-entry form that works in buy or sell mode, chosen from mFuncId in initData.
 * initPage binds the form rows and wires their listeners, so it must run before initData, which
 * reads those rows. Typing a five-character code requests a quote. The first quote sets the price
 * and amount steps, the market code, a default price and the account. Later quotes refresh the
 * name, the change and the order book. The price and amount fields feed the max-count query, and
 * the price band table loaded on resume replaces mPriceStep. Submit validates the input, shows a
 * confirm dialog and sends the order.
 */
package cn.ixrira.page.trade.hgt;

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
import cn.ixrira.data.Goods;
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
import cn.ixrira.utils.MMPUtils;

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
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the click listener for the fraction buttons that fill the amount from the max
 * count. Its own book-text callback does nothing; book taps go to a separate listener set in
 * initPage.
 */
public class HGTEntrustPage extends TradeImpl implements KVTextLayer.OnTextClickListener, View.OnClickListener {
    private FormItem mPriceItem = null;
    private FormItem mAccountItem = null;
    private FormItem mAmountItem = null;
    private FormItem mMaxCountItem = null;
    private FormItem mPriceInfoItem = null;
    private TextView mTvPrice = null;
    private TextView mTvZF = null;
    private FormView mFormView = null;

    private EditText mEdtCode = null;
    private EditText mEdtPrice = null;
    private TextView mTvName = null;
    private EditText mEdtAmount = null;
    private Button mBtnSubmit = null;
    private Button mBtnClear = null;
    private TextView mTvMaxAmount = null;

    /**
     * Stays empty until initData sets "78" for buy or "79" for sell. It is sent in the order and
     * max-count requests, and the +/- price buttons compare it with "78".
     */
    private String mEntrustType = "";
    /**
     * Parallel to the name array below. The dialog's selected index picks the id at the same
     * position, so the two arrays must keep the same length and order.
     */
    private final String[] S_ID_ORDERTYPES_BUY = {"2", "1"};
    private final String[] S_NAME_ORDERTYPES_BUY = {"增强限价", "竞价限价"};

    /**
     * Sell mode has a third type that the buy arrays lack.
     */
    private final String[] S_ID_ORDERTYPES_SELL = {"2", "1", "3"};
    private final String[] S_NAME_ORDERTYPES_SELL = {"增强限价", "竞价限价", "零股交易"};

    /**
     * Defaults to the sell lists; initData swaps in the buy lists when the page is in buy mode.
     */
    private String[] mOrderTypes = S_ID_ORDERTYPES_SELL;
    private String[] mOrderTypeNames = S_NAME_ORDERTYPES_SELL;

    /**
     * Filled in initData. The hidden account row stores an index into this list, not the account
     * itself.
     */
    private List<SecAccountInfo> mAccountInfos = null;
    /**
     * Set from the first quote and cleared on reset. Order and max-count requests use it only when
     * no account supplies its own market code.
     */
    private String mMarketCode = "";
    private KeyboardHelper mKeyboardHelper = null;
    private BalanceHelper mBalanceHelper = null;

    private FormItem mCodeItem = null;
    private FormItem mNameItem = null;

    /**
     * Starts at one cent. The first quote replaces it, and updatePriceOffset replaces it again
     * whenever the price falls inside a loaded band; the +/- price buttons step by it.
     */
    private double mPriceStep = 0.01f;//最小变动价位
    /**
     * Step for the +/- amount buttons. The first quote replaces it.
     */
    private long mAmountStep = 100;//最小交易单位

    /**
     * Replaced by the quote's format on first update, so button-stepped prices show the quote's
     * decimal places.
     */
    private DecimalFormat mPriceFormat = new DecimalFormat("0.00");
    /**
     * Price bands from requestPriceOffset. Each band maps an inclusive price range to a tick size.
     */
    private List<PriceAtom> mLstPriceOffsets = new ArrayList<PriceAtom>();

    public HGTEntrustPage() {
    }

    @Override
    protected void initPage() {


        mFormView = (FormView) findViewById(R.id.hgtentrust_form);

        //最新价格
        mPriceInfoItem = mFormView.getItem(R.id.hgtentrust_item_priceinfo);
        mTvPrice = (TextView) mPriceInfoItem.getView("val1");
        mTvZF = (TextView) mPriceInfoItem.getView("val2");

        //可买/可卖数量
        mMaxCountItem = mFormView.getItem(R.id.hgtentrust_item_maxcount);
        mBalanceHelper = new BalanceHelper(mMaxCountItem.findViewById(R.id.balance_viewflipper));
        // Retry re-runs the max-count query only when the code has exactly five characters and the
        // price parses to a positive number.
        mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String stockCode = mEdtCode.getText().toString();
                String price = mEdtPrice.getText().toString();

                if (stockCode.length() != 5 || price.length() <= 0) {
                    return;
                }

                // An unparseable price leaves 0 here, so the positivity check below ends the retry
                // quietly.
                double dblPrice = 0;
                try {
                    dblPrice = Double.parseDouble(price);
                } catch (Exception e) {

                }

                if (dblPrice <= 0) {
                    return;
                }
                requestMaxCount(stockCode, price);
            }
        });

        mTvMaxAmount = (TextView) mMaxCountItem.getView("val");

        //委托数量
        mAmountItem = mFormView.getItem(R.id.hgtentrust_item_amount);
        ImageView ivAmountSub = (ImageView) mAmountItem.getView(R.id.inputamount_iv_sub);
        // Minus lowers the amount by one step and refuses to reach zero. For example, 300 with
        // step 100 gives 200, while 100 would give 0 and is ignored. Empty or non-numeric text is
        // left alone.
        ivAmountSub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String amount = mEdtAmount.getText().toString();
                if (amount.length() <= 0) {
                    return;
                }
                try {
                    long lAmount = Long.parseLong(amount);
                    lAmount -= mAmountStep;
                    if (lAmount <= 0)
                        return;
                    String newAmount = String.valueOf(lAmount);
                    mEdtAmount.setText(newAmount);
                    mEdtAmount.setSelection(newAmount.length());
                } catch (Exception e) {
                    return;
                }
            }
        });

        ImageView ivAmountPlus = (ImageView) mAmountItem.getView(R.id.inputamount_iv_plus);
        // Plus starts an empty field at one step, for example 100, and otherwise adds one step, so
        // 200 becomes 300. Non-numeric text is left unchanged.
        ivAmountPlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String amount = mEdtAmount.getText().toString();
                if (amount.length() <= 0) {
                    String newAmount = String.valueOf(mAmountStep);
                    mEdtAmount.setText(newAmount);
                    mEdtAmount.setSelection(newAmount.length());
                } else {
                    try {
                        long lAmount = Long.parseLong(amount);
                        String newAmount = String.valueOf(lAmount + mAmountStep);
                        mEdtAmount.setText(newAmount);
                        mEdtAmount.setSelection(newAmount.length());
                    } catch (Exception e) {

                    }
                }
            }
        });

        // Assigned after the +/- listeners above are attached. Those listeners read the field only
        // when clicked, by which time it is set.
        mEdtAmount = (EditText) mAmountItem.getView("val");
        // Returning true consumes the touch so the field's own touch handling does not run, and
        // the page's trade keyboard layout opens instead.
        mEdtAmount.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_trade);
                return true;
            }
        });
        // Gaining focus refreshes the max count with the same guards as the retry listener: a
        // five-character code and a positive price.
        mEdtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String stockCode = mEdtCode.getText().toString();
                    String price = mEdtPrice.getText().toString();

                    if (stockCode.length() != 5 || price.length() <= 0) {
                        return;
                    }

                    double dblPrice = 0;
                    try {
                        dblPrice = Double.parseDouble(price);
                    } catch (Exception e) {

                    }

                    if (dblPrice <= 0) {
                        return;
                    }
                    requestMaxCount(stockCode, price);
                }
            }
        });
        // Every amount edit hands both fields to showEntrustMoneyDlg, so the shown money tracks
        // amount and price together.
        mEdtAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                showEntrustMoneyDlg(mEdtAmount, mEdtPrice);
            }
        });

        //委托价格
        mPriceItem = mFormView.getItem("hgtentrust_priceitem");
        ImageView ivSub = (ImageView) mPriceItem.getView(R.id.inputprice_iv_sub);
        // Minus lowers the price by one tick and stops before going below one tick. For example,
        // 10.00 with tick 0.01 becomes "9.99", while 0.01 would fall below 0.01 and is ignored.
        // The new text is kept in mNewPrice for the delayed max-count task.
        ivSub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String price = mEdtPrice.getText().toString();
                if (price.length() <= 0) {
                    return;
                }
                try {
                    double dblPrice = Double.parseDouble(price);
                    dblPrice -= mPriceStep;
                    if (dblPrice < mPriceStep) {
                        return;
                    }
                    mNewPrice = mPriceFormat.format(dblPrice);
                    mEdtPrice.setText(mNewPrice);
                    mEdtPrice.setSelection(mNewPrice.length());
                    // Only buy mode re-queries the max count after a button press, through the 500
                    // ms debounce.
                    if (mEntrustType == "78") {
                        startQueryMaxCountTask();
                    }
                } catch (Exception e) {
                    return;
                }
                updatePriceOffset();
            }
        });

        // Plus has no upper bound; it adds one tick and reformats, so 9.99 becomes "10.00".
        ImageView ivPlus = (ImageView) mPriceItem.getView(R.id.inputprice_iv_plus);
        ivPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String price = mEdtPrice.getText().toString();
                if (price.length() <= 0) {
                    return;
                }
                try {
                    double dblPrice = Double.parseDouble(price);
                    dblPrice += mPriceStep;
                    mNewPrice = mPriceFormat.format(dblPrice);
                    mEdtPrice.setText(mNewPrice);
                    mEdtPrice.setSelection(mNewPrice.length());
                    if (mEntrustType == "78") {
                        startQueryMaxCountTask();
                    }
                } catch (Exception e) {
                    return;
                }
                updatePriceOffset();
            }
        });

        mEdtPrice = (EditText) mPriceItem.getView("val");
        mEdtPrice.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        // The band lookup runs before the money display, so the tick used by the +/- buttons
        // matches the price just typed.
        mEdtPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updatePriceOffset();
                showEntrustMoneyDlg(mEdtAmount, mEdtPrice);
            }
        });

        //股东帐号
        mAccountItem = mFormView.getItem("hgtentrust_accountitem");
        // The account row stays hidden. The account is picked from the market code on the first
        // quote and can be changed in the confirm dialog.
        mAccountItem.setVisibility(View.GONE);

        //证券名称
        mNameItem = mFormView.getItem(R.id.hgtentrust_item_name);
        mTvName = (TextView) mNameItem.getView("val");

        //证券代码
        mCodeItem = mFormView.getItem(R.id.hgtentrust_item_code);
        mEdtCode = (EditText) mCodeItem.getView("val");
        mEdtCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        // Exactly five characters triggers a quote request. Any other length clears the name,
        // price, amount and quote fields but keeps the partly typed code.
        mEdtCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mGoodsCode = mEdtCode.getText().toString();
                if (mGoodsCode.length() == 5) {
                    requestQuote(mGoodsCode, "", true);
                } else {
                    resetDataExceptCode();
                }
            }
        });

        //提交按钮和清空按钮
        mBtnSubmit = (Button) mFormView.getItem("hgtentrust_btnsitem").getView("btn_submit");
        // Checks code, price and amount in that order. The first failing check shows its tip and
        // stops before any dialog opens.
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String code = mEdtCode.getText().toString();
                final String name = mTvName.getText().toString();

                //检查证券代码输入
                String tip = CheckInputUtils.checkCode("证券代码", code, 5);
                if (tip != null) {
                    showTip(tip);
                    return;
                }

                //检查委托价格输入
                final String price = mEdtPrice.getText().toString();
                tip = CheckInputUtils.checkPrice("委托价格", price);
                if (tip != null) {
                    showTip(tip);
                    return;
                }

                //检查委托数量输入
                final String amount = mEdtAmount.getText().toString();
                tip = CheckInputUtils.checkAmount("委托数量", amount);
                if (tip != null) {
                    showTip(tip);
                    return;
                }

                // The dialog always opens on the first order type; the type actually sent is read
                // back from the dialog when OK is pressed.
                final int orderTypeIndex = 0;


                final ConfirmListDialog dlg = new ConfirmListDialog(HGTEntrustPage.this);

                SecAccountInfo account = null;
                int secAccountIndex = 0;
                // The preselected index comes from the hidden account row. With no accounts,
                // account stays null and the dialog shows an empty account.
                if (mAccountInfos.size() > 0) {
                    secAccountIndex = (Integer) mAccountItem.getValue("val");
                    account = mAccountInfos.get(secAccountIndex);
                }
                String strAccount = "";
                if (account != null) {
                    strAccount = account.getAccount();
                }
                dlg.setHgt(true);
                dlg.setTitle("委托提示");
                dlg.setAccountList(mAccountInfos, secAccountIndex);
                dlg.setOrderTypeNames(mOrderTypeNames, orderTypeIndex);
                dlg.addPair(new NameValuePair("委托方式", mOrderTypeNames[orderTypeIndex]));
                dlg.addPair(new NameValuePair("股东账号", strAccount));
                dlg.addPair(new NameValuePair("证券名称", name));
                dlg.addPair(new NameValuePair("证券代码", code));
                dlg.addPair(new NameValuePair("委托价格", price));
                dlg.addPair(new NameValuePair("委托数量", amount));
                dlg.setMessage("是否确定提交以上委托?");
                // On OK, the dialog's current order-type index and account are used, so changes
                // made in the dialog override the preselection above.
                dlg.setOnOkListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final String orderType = mOrderTypes[dlg.getOrderTypeNameIndex()];
                        requestEntrust(code, price, amount, orderType, dlg.getAccount());
                    }
                });
                dlg.show();

            }
        });

        mBtnClear = (Button) mFormView.getItem("hgtentrust_btnsitem").getView("btn_clear");
        mBtnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetData();
            }
        });

        // Tapping any of the ten book levels copies its label, the level price, into the price
        // field, which fires the price watcher.
        mCvMMP = (ChartView) findViewById(R.id.hgtentrust_cv_mmp);
        mKVMMPLayer = (KVTextLayer) mCvMMP.getLayerByTag("layer_mmp");
        mKVMMPLayer.setOnTextClickListener(new KVTextLayer.OnTextClickListener() {
            @Override
            public void onTextClick(KVTextLayer.KVTextAtom atom) {
                for (int i = 0; i < mTradeTexts.length; i++) {
                    if (mTradeTexts[i] == atom) {
                        mEdtPrice.setText(atom.getLabel());
                    }
                }
            }
        });

        // Index 0 to 4 hold sell5 down to sell1 and index 5 to 9 hold buy1 to buy5. requestMMP and
        // onUpdateQuote rely on this order.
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

        mKVTAmountStep = mKVMMPLayer.getKVTextAtom("amountstep");
        mKVTBalanceLeft = mKVMMPLayer.getKVTextAtom("balanceleft");
        mKVTExchangeRate = mKVMMPLayer.getKVTextAtom("exchangerate");
        mKVTPriceOffset = mKVMMPLayer.getKVTextAtom("priceoffset");
    }


    private ChartView mCvMMP = null;
    private KVTextLayer mKVMMPLayer = null;
    private KVTextLayer.KVTextAtom mKVTAmountStep = null;
    private KVTextLayer.KVTextAtom mKVTBalanceLeft = null;
    private KVTextLayer.KVTextAtom mKVTExchangeRate = null;
    private KVTextLayer.KVTextAtom mKVTPriceOffset = null;
    /**
     * Ten slots, one per book level, filled in initPage.
     */
    private KVTextLayer.KVTextAtom[] mTradeTexts = new KVTextLayer.KVTextAtom[10];

    @Override
    protected void initData() {
        mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
        mKeyboardHelper.setPreviewEnabled(false);
        // Change flips the current field between the numeric and letter stock layouts; any other
        // layout switches to numeric.
        mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
            @Override
            public void onShift() {
            }

            @Override
            public void onDone() {
            }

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
        mNameItem.render("{lbl:证券名称}");


        // Also gives the keyboard helper the max-count view and whether the page is in buy mode.
        initKeyboardHelper(mKeyboardHelper, (TextView) mMaxCountItem.getView("val"), "21088".equals(mFuncId));

        // "21088" sets buy labels, entrust type "78" and the two buy order types. "21089" sets
        // sell labels, "79" and the three sell types. Any other id leaves the type empty and keeps
        // the sell lists.
        if ("21088".equals(mFuncId)) {
            mPriceItem.render("{lbl:买入价格}");
            mAmountItem.render("{lbl:买入数量}");
            mMaxCountItem.render("{lbl:可买数量}");

            mBtnSubmit.setText("买入");
            mEntrustType = "78";
            mOrderTypes = S_ID_ORDERTYPES_BUY;
            mOrderTypeNames = S_NAME_ORDERTYPES_BUY;
        } else if ("21089".equals(mFuncId)) {
            mPriceItem.render("{lbl:卖出价格}");
            mAmountItem.render("{lbl:卖出数量}");
            mMaxCountItem.render("{lbl:可卖数量}");

            mBtnSubmit.setText("卖出");
            mEntrustType = "79";
            mOrderTypes = S_ID_ORDERTYPES_SELL;
            mOrderTypeNames = S_NAME_ORDERTYPES_SELL;
        }
        mPriceInfoItem.render("{lbl1:最新,lbl2:涨幅}");

        // Loads the accounts of user slot 1 and gives the whole list to the account row before any
        // index is set.
        AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
        mAccountInfos = userInfo.getSecAccountsForHGT();
        mAccountItem.setValue("val", mAccountInfos);

        // A preset five-character code is written into the field, which fires the code watcher and
        // requests a quote, and the keyboard goes to price. Otherwise the keyboard starts on the
        // code field.
        if (mGoodsCode != null && mGoodsCode.length() == 5) {
            mEdtCode.setText(mGoodsCode);
            mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
        } else {
            mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
        }

    }

    /**
     * Last price set by the +/- price buttons; the delayed max-count task sends it.
     */
    private String mNewPrice = "";
    private Handler mMaxCountHandler = new Handler();
    /**
     * Runs on the page's handler and uses the current mGoodsCode with mNewPrice at the moment it
     * fires.
     */
    private Runnable mMaxCountTask = new Runnable() {
        @Override
        public void run() {
            requestMaxCount(mGoodsCode, mNewPrice);
        }
    };

    /**
     * Debounces the max-count query. Removing the pending task before posting means, for example,
     * three clicks 100 ms apart send one request 500 ms after the last click, using the last
     * price.
     */
    private void startQueryMaxCountTask() {
        mMaxCountHandler.removeCallbacks(mMaxCountTask);
        mMaxCountHandler.postDelayed(mMaxCountTask, 500);
    }

    /**
     * Clears the code as well, then puts the keyboard back on the code field.
     */
    @Override
    protected void resetData() {
        mEdtCode.setText("");
        resetDataExceptCode();
        mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
    }

    /**
     * Stops the quote refresh started in onUpdateQuote, then blanks the inputs and shows "--" in
     * the quote fields. The steps, format and band table keep their values until the next first
     * quote.
     */
    private void resetDataExceptCode() {
        cancelQuoteTask();

        mEdtAmount.setText("");
        mEdtPrice.setText("");
        mTvName.setText("");
        mTvMaxAmount.setText("--");
        mMarketCode = "";
        mTvPrice.setText("--");
        mTvZF.setText("--");
    }

    /**
     * Reloads the price band table each time the page resumes.
     */
    @Override
    protected void onPageResume() {
        super.onPageResume();
        requestData();
    }

    @Override
    protected void requestData() {
        requestPriceOffset();
    }

    /**
     * Builds the book item by prefixing "HH" to the five-character code, and does nothing for any
     * other length.
     */
    private void requestMMP() {
        final String code = mEdtCode.getText().toString();
        if (code == null || code.length() != 5) {
            return;
        }
        final Goods g = getGoodsManager().getGoods("HH" + code);
        MMPUtils.requestMMP(g, new MMPUtils.OnUpdateHKMMPListener() {

            @Override
            public void onUpdate() {
                // Copies all ten levels from the goods object into the slots in the index order
                // set in initPage. Every level uses the same volume colour, and one redraw
                // follows.
                for (int i = 0; i < mTradeTexts.length; i++) {
                    if (i == 0) {
                        mTradeTexts[i].setLabel(g.getSell5Price());
                        mTradeTexts[i].setLabelColor(g.getSell5PriceColor());
                        mTradeTexts[i].setText(g.getSell5Volume());
                        mTradeTexts[i].setTextColor(g.getVolumeColor());
                    } else if (i == 1) {
                        mTradeTexts[i].setLabel(g.getSell4Price());
                        mTradeTexts[i].setLabelColor(g.getSell4PriceColor());
                        mTradeTexts[i].setText(g.getSell4Volume());
                        mTradeTexts[i].setTextColor(g.getVolumeColor());
                    } else if (i == 2) {
                        mTradeTexts[i].setLabel(g.getSell3Price());
                        mTradeTexts[i].setLabelColor(g.getSell3PriceColor());
                        mTradeTexts[i].setText(g.getSell3Volume());
                        mTradeTexts[i].setTextColor(g.getVolumeColor());
                    } else if (i == 3) {
                        mTradeTexts[i].setLabel(g.getSell2Price());
                        mTradeTexts[i].setLabelColor(g.getSell2PriceColor());
                        mTradeTexts[i].setText(g.getSell2Volume());
                        mTradeTexts[i].setTextColor(g.getVolumeColor());
                    } else if (i == 4) {
                        mTradeTexts[i].setLabel(g.getSell1Price());
                        mTradeTexts[i].setLabelColor(g.getSell1PriceColor());
                        mTradeTexts[i].setText(g.getSell1Volume());
                        mTradeTexts[i].setTextColor(g.getVolumeColor());
                    } else if (i == 5) {
                        mTradeTexts[i].setLabel(g.getBuy1Price());
                        mTradeTexts[i].setLabelColor(g.getBuy1PriceColor());
                        mTradeTexts[i].setText(g.getBuy1Volume());
                        mTradeTexts[i].setTextColor(g.getVolumeColor());
                    } else if (i == 6) {
                        mTradeTexts[i].setLabel(g.getBuy2Price());
                        mTradeTexts[i].setLabelColor(g.getBuy2PriceColor());
                        mTradeTexts[i].setText(g.getBuy2Volume());
                        mTradeTexts[i].setTextColor(g.getVolumeColor());
                    } else if (i == 7) {
                        mTradeTexts[i].setLabel(g.getBuy3Price());
                        mTradeTexts[i].setLabelColor(g.getBuy3PriceColor());
                        mTradeTexts[i].setText(g.getBuy3Volume());
                        mTradeTexts[i].setTextColor(g.getVolumeColor());
                    } else if (i == 8) {
                        mTradeTexts[i].setLabel(g.getBuy4Price());
                        mTradeTexts[i].setLabelColor(g.getBuy4PriceColor());
                        mTradeTexts[i].setText(g.getBuy4Volume());
                        mTradeTexts[i].setTextColor(g.getVolumeColor());
                    } else if (i == 9) {
                        mTradeTexts[i].setLabel(g.getBuy5Price());
                        mTradeTexts[i].setLabelColor(g.getBuy5PriceColor());
                        mTradeTexts[i].setText(g.getBuy5Volume());
                        mTradeTexts[i].setTextColor(g.getVolumeColor());
                    }
                }
                mCvMMP.postInvalidate();
            }

        });
    }

    /**
     * Sends an order with the code, price, amount and order-type id as given, plus the page's
     * entrust type.
     */
    private void requestEntrust(String code, String price, String amount, String orderType, SecAccountInfo account) {
        TradeManager tradeManager 
                = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 4501, new IPackageProxy() {

            @Override
            public void onReceive(TradeDataHelper dataHelper) {
                // A non-zero response code and a non-zero result code are both shown as a tip,
                // with no reset, so the user can correct and resend.
                int responseCode = dataHelper.getResponseCode();
                String responseMsg = dataHelper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                    return;
                }
                int resultCode = dataHelper.getResultCode();
                String resultMsg = dataHelper.getResultMsg();
                if (resultCode != 0) {
                    showTip(resultMsg);
                    return;
                }


                int rowCount = dataHelper.getRowCount();
                String msg = dataHelper.getResultMsg();
                // On success the result message is shown, and the form resets only when that alert
                // is dismissed.
                showAlert(msg, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        resetData();
                    }
                });
                if (rowCount > 0) {
                    String entrust_no = dataHelper.get( 0, "entrust_no", "");
                }
            }

            @Override
            public void onSend(TradeDataHelper dataHelper) {
                // The chosen account's market code wins over the quote's. Without an account,
                // sec_account is empty and the quote's market code is sent.
                String marketCode = mMarketCode;
                String sec_account = "";
                if (account != null) {
                    sec_account = account.getAccount();
                    marketCode = account.getMarketCode();
                }
                dataHelper.set("market_code", marketCode);
                dataHelper.set("entrust_type", mEntrustType);
                dataHelper.set("sec_account", sec_account);
                dataHelper.set("sec_code", code);
                dataHelper.set("entrust_price", price);
                dataHelper.set("entrust_amt", amount);
                dataHelper.set("order_type", orderType);
            }

            // The progress indicator spans the request and is closed in onRequestFinish.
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
        });
    }

    /**
     * Applies each quote push. The first update after a code sets the steps, format, market code,
     * default price and account; every update refreshes the display, restarts the quote task and
     * re-requests the full book.
     */
    @Override
    protected void onUpdateQuote(TradeQuotePackage tqp, boolean firstUpdate) {

        String goodsName = tqp.getGoodsName();
        String goodsCode = tqp.getGoodsCode();

        // The default price takes the opposite side of the quote: buy mode uses its sell price and
        // sell mode its buy price.
        if (firstUpdate) {
            mPriceFormat = tqp.getPriceFormat();
            mPriceStep = tqp.getPriceStep();
            mAmountStep = tqp.getAmountStep();
            mMarketCode = tqp.getMarketCode();
            if ("21088".equals(mFuncId)) {
                mPriceItem.setValue("val", tqp.getSellPrice());
            } else if ("21089".equals(mFuncId)) {
                mPriceItem.setValue("val", tqp.getBuyPrice());
            }

            // Picks the first account whose market code equals the quote's, falling back to index
            // 0 when none matches.
            int accountIndex = 0;
            for (int i = 0; i < mAccountInfos.size(); i++) {
                SecAccountInfo accountInfo = mAccountInfos.get(i);
                if (accountInfo.getMarketCode().equals(mMarketCode)) {
                    accountIndex = i;
                    break;
                }
            }
            mAccountItem.setValue("val", accountIndex);

            // After the first quote the keyboard moves to the amount field, since code and price
            // are filled.
            mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_trade);

        }
        // The exchange rate follows the mode: buy shows the quote's sell rate and sell shows its
        // buy rate.
        if ("21088".equals(mFuncId)) {
            mKVTExchangeRate.setText(tqp.getSellRate());
        } else if ("21089".equals(mFuncId)) {
            mKVTExchangeRate.setText(tqp.getBuyRate());
        }


        mTvName.setText(goodsName);
        mKVTBalanceLeft.setText(tqp.getAmountLeft());
        mTvPrice.setText(tqp.getCurrPrice());
        mTvPrice.setTextColor(tqp.getCurrPriceColor());
        mTvZF.setText(tqp.getZF());
        mTvZF.setTextColor(tqp.getZFColor());

        // Only level one, slots 4 and 5, is filled from the quote; requestMMP below replaces all
        // ten levels when it answers.
        mKVTAmountStep.setText(String.valueOf(tqp.getAmountStep()));
        mTradeTexts[4].setLabel(tqp.getSell1Price());
        mTradeTexts[4].setLabelColor(tqp.getSell1PriceColor());
        mTradeTexts[4].setText(tqp.getSell1Volume());
        mTradeTexts[4].setTextColor(tqp.getVolumeColor());

        mTradeTexts[5].setLabel(tqp.getBuy1Price());
        mTradeTexts[5].setLabelColor(tqp.getBuy1PriceColor());
        mTradeTexts[5].setText(tqp.getBuy1Volume());
        mTradeTexts[5].setTextColor(tqp.getVolumeColor());

        mCvMMP.postInvalidate();

        startQuoteTask();
        requestMMP();
    }

    /**
     * Queries how much can be traded at the given price. It returns early unless the code has five
     * characters and the price is non-empty.
     */
    private void requestMaxCount(final String stockCode, final String price) {
        if (stockCode == null || stockCode.length() != 5 || price.length() == 0) {
            return;
        }
        TradeManager tradeManager
                = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 4621, new PackageProxyImpl(mBalanceHelper) {
            @Override
            public void onSend(TradeDataHelper tdh) {
                tdh.set("sec_code", stockCode);
                tdh.set("entrust_price", price);
                tdh.set("entrust_type", mEntrustType);
                String account = "";
                String marketCode = mMarketCode;
                if (mAccountInfos.size() > 0) {
                    // Uses the hidden row's account index; a negative index keeps the empty
                    // account and the quote's market code.
                    int accountIndex = (Integer) mAccountItem.getValue("val");

                    if (accountIndex >= 0) {
                        account = mAccountInfos.get(accountIndex).getAccount();
                        marketCode = mAccountInfos.get(accountIndex).getMarketCode();
                    }
                }
                tdh.set("market_code", marketCode);
                tdh.set("sec_account", account);
            }

            @Override
            public void onReceive(TradeDataHelper tdh) {
                // The base class, built with the balance helper, handles the reply first; the
                // checks below then add tips.
                super.onReceive(tdh);
                int responseCode = tdh.getResponseCode();
                String responseMsg = tdh.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                    return;
                }
                int resultCode = tdh.getResultCode();
                String resultMsg = tdh.getResultMsg();
                if (resultCode != 0) {
                    showTip(resultMsg);
                    return;
                }

                int rowCount = tdh.getRowCount();
                if (rowCount > 0) {
                    // Only the first row's enable_amt is shown, and "--" is used when the field is
                    // absent. onClick later parses this value.
                    String enableAmt = tdh.get( 0, "enable_amt", "--");
                    mMaxCountItem.setValue("val", enableAmt);
                }
            }
        });
    }

    /**
     * Loads the price band table, sending no fields.
     */
    private void requestPriceOffset() {
        TradeManager tradeManager
                = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 4607, new IPackageProxy() {

            @Override
            public void onSend(TradeDataHelper dataHelper) {
            }

            @Override
            public void onReceive(TradeDataHelper dataHelper) {
                super.onReceive(dataHelper);
                int responseCode = dataHelper.getResponseCode();
                String responseMsg = dataHelper.getResponseMsg();
                // Failures return before clearing, so the previous table stays in use.
                if (responseCode != 0) {
                    showTip(responseMsg);
                    return;
                }
                int resultCode = dataHelper.getResultCode();
                String resultMsg = dataHelper.getResultMsg();
                if (resultCode != 0) {
                    showTip(resultMsg);
                    return;
                }

                int rowCount = dataHelper.getRowCount();
                // Clears the table on success even when no rows come back, leaving no band to
                // match. Missing fields default to "0", which gives a zero-width band at 0.
                mLstPriceOffsets.clear();
                if (rowCount > 0) {
                    for (int i = 0; i < rowCount; i++) {
                        String limitDown  = dataHelper.get( i, "lowest_min_price", "0");
                        String limitUp = dataHelper.get(i, "upper_limit_price", "0");
                        String priceOffset = dataHelper.get(i, "price_gap", "0");
                        mLstPriceOffsets.add(new PriceAtom(limitUp, limitDown, priceOffset));

                    }
                }
                // Re-applies the new table to whatever price is already typed.
                updatePriceOffset();
            }

        });
    }

    /**
     * Sends a request with no fields. It shows a tip on a failed response or result; on success it
     * reads the row count and does nothing further.
     */
    private void requestExchangeRate() {
        TradeManager tradeManager 
                = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 4611, new IPackageProxy() {

            @Override
            public void onSend(TradeDataHelper dataHelper) {
            }

            @Override
            public void onReceive(TradeDataHelper dataHelper) {
                super.onReceive(dataHelper);
                int responseCode = dataHelper.getResponseCode();
                String responseMsg = dataHelper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                    return;
                }
                int resultCode = dataHelper.getResultCode();
                String resultMsg = dataHelper.getResultMsg();
                if (resultCode != 0) {
                    showTip(resultMsg);
                    return;
                }

                dataHelper.getRowCount();
            }

        });
    }

    /**
     * Same pattern as the exchange-rate request: no fields, a tip on failure, and only a row count
     * read on success.
     */
    private void requestLimit() {
        TradeManager tradeManager
                = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 4609, new IPackageProxy() {

            @Override
            public void onSend(TradeDataHelper dataHelper) {
            }

            @Override
            public void onReceive(TradeDataHelper dataHelper) {
                super.onReceive(dataHelper);
                int responseCode = dataHelper.getResponseCode();
                String responseMsg = dataHelper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                    return;
                }
                int resultCode = dataHelper.getResultCode();
                String resultMsg = dataHelper.getResultMsg();
                if (resultCode != 0) {
                    showTip(resultMsg);
                    return;
                }

                dataHelper.getRowCount();
            }

        });
    }

    @Override
    protected void onPageBarMenuCreated(int id, BarMenu barMenu) {
        // Item 1 is the title, set to the mode's word; item 2 holds the refresh switcher.
        BarMenuTextItem titleItem = (BarMenuTextItem) barMenu.getItemById(1);
        if ("21089".equals(mFuncId)) {
            titleItem.getItemView().setText("卖出");
        } else if ("21088".equals(mFuncId)) {
            titleItem.getItemView().setText("买入");
        }


        BarMenuCustomItem refreshItem = (BarMenuCustomItem) barMenu.getItemById(2);
        mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
        // The switcher's first child re-requests the quote only when the current code has five
        // characters.
        mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mGoodsCode.length() == 5) {
                    requestQuote(mGoodsCode, false);
                }
            }
        });
    }

    /**
     * Item 0 closes the page; other items are ignored.
     */
    @Override
    public void onPageBarMenuItemSelected(int id, BarMenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case 0:
                finish();
                return;
        }
    }

    /**
     * Book taps are handled by the listener set in initPage; this callback does nothing.
     */
    @Override
    public void onTextClick(KVTextLayer.KVTextAtom atom) {
    }

    /**
     * Fills the amount with a fraction of the shown max count, rounded down to a multiple of 100.
     * A non-numeric max count such as "--" parses as 0 and fills "0".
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
        if ("21088".equals(mFuncId)) {
            if (id == R.id.item_tv_41) {
                // For example, a max of 1050: a quarter gives 262 and becomes 200, a third gives
                // 350 and becomes 300, two thirds gives 700, a half gives 525 and becomes 500, and
                // all gives 1000.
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
                String strText = String.valueOf((maxCount / 100) * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            }
        } else if ("21089".equals(mFuncId)) {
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
                // In sell mode "all" uses the max count unrounded, so 1050 fills 1050 and the odd
                // 50 shares are kept.
                String strText = String.valueOf(maxCount);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            }
        }
    }

    /**
     * Sets mPriceStep from the first band whose inclusive range holds the typed price, shows it
     * and redraws. With bands 0 to 10 at 0.01 and 10 to 20 at 0.02, a price of "10" matches the
     * first band. With no match or an empty table, the step and shown text stay unchanged.
     */
    private void updatePriceOffset() {
        String price = mEdtPrice.getText().toString();
        if (price.length() == 0) {
            return;
        }

        for (int i = 0; i < mLstPriceOffsets.size(); i++) {
            PriceAtom atom = mLstPriceOffsets.get(i);
            if (atom.checkPrice(price)) {
                mKVTPriceOffset.setText(String.valueOf(atom.getPriceOffset()));
                mPriceStep = atom.getPriceOffset();
                mCvMMP.postInvalidate();
                return;
            }
        }
    }

    /**
     * One price band: an inclusive lower and upper limit and the tick size used inside it.
     */
    class PriceAtom {
        private float mPriceLimitUp = 0;
        private float mPriceLimitDown = 0;
        private float mPriceOffset = 0;

        /**
         * Each limit is parsed on its own; any value that fails to parse stays 0.
         */
        public PriceAtom(String priceLimitUp, String priceLimitDown, String priceOffset) {
            try {
                mPriceLimitUp = Float.parseFloat(priceLimitUp);
            } catch (Exception e) {

            }
            try {
                mPriceLimitDown = Float.parseFloat(priceLimitDown);
            } catch (Exception e) {

            }
            try {
                mPriceOffset = Float.parseFloat(priceOffset);
            } catch (Exception e) {

            }
        }

        public float getPriceOffset() {
            return mPriceOffset;
        }

        /**
         * An unparseable price counts as 0, so it falls only in a band whose lower limit is 0.
         * Both limits are inclusive.
         */
        public boolean checkPrice(String price) {
            float priceFloat = 0;
            try {
                priceFloat = Float.parseFloat(price);
            } catch (Exception e) {

            }
            return priceFloat >= mPriceLimitDown && priceFloat <= mPriceLimitUp;
        }
    }


}
