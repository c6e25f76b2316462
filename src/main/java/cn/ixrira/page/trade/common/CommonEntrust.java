/*
 * Drives a stock order-entry page that works as a buy form when mFuncId is "21001" and as a sell
 * form when it is "21002". initPage looks up the form rows, the depth chart and the buttons and
 * wires their listeners, and initData then builds the on-screen keyboard, labels, default order
 * types and account list, so initData must run after initPage. Entering a six-character code
 * requests a quote, and each onUpdateQuote call fills the name, the latest price and the ten depth
 * rows. The first quote also sets the price step, amount step, market code, default price and
 * default account. Submitting validates the inputs, shows a confirmation dialog and sends the
 * order, and a successful order clears the form once its alert is dismissed.
 */
package cn.ixrira.page.trade.common;

import android.content.DialogInterface;
import android.os.Handler;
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
import cn.ixrira.data.utils.OrderTypeUtils;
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
import com.gallenia.libs.chart.layers.KVTextLayer.KVTextAtom;
import com.gallenia.libs.chart.layers.KVTextLayer.OnTextClickListener;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.text.DecimalFormat;
import java.util.List;

/**
 *  通用委托界面，支持买入和卖出
 */
public class CommonEntrust extends TradeImpl
    implements OnTextClickListener, OnClickListener, TextWatcher{
	//输入数据-价格
    private FormItem mPriceItem = null;
    //输入数据-账户
    private FormItem mAccountItem = null;
    //输入数据-数量
    private FormItem mAmountItem = null;
    //输入数据-可委托数量
    private FormItem mMaxCountItem = null;
    //显示数据-名称
    private FormItem mNameItem = null;
    //显示数据-代码
    private FormItem mCodeItem = null;
    //显示数据-最新
    private FormItem mPriceInfoItem = null;
    //最新价格
    private TextView mTvPrice = null;
    //涨幅
    private TextView mTvZF = null;
    /**
     * Container of every form row; the rows below are looked up from it by id or by tag.
     */
    private FormView mFormView = null;
    //代码
    private EditText mEdtCode = null;
    /**
     * Price input; the depth chart, the limit-price atoms and the plus and minus buttons all write
     * into it, and each change reaches this page's afterTextChanged.
     */
    private EditText mEdtPrice = null;
    //名称
    private TextView mTvName = null;
    //数量修改框
    private EditText mEdtAmount = null;
    /**
     * Submit button; initData sets its caption to the buy or the sell wording.
     */
    private Button mBtnSubmit = null;
    /**
     * Clears the whole form through resetData.
     */
    private Button mBtnClear = null;
    /**
     * Value view of the max-count row; resetDataExceptCode puts "--" back in it.
     */
    private TextView mTvMaxAmount = null;
    //买卖档数据
    private KVTextAtom[] mTradeTexts = new KVTextAtom[5 * 2];
    //买卖档图表
    private ChartView mCvMMP = null;
    //买卖档图表
    private KVTextLayer mKVMMPLayer = null;
    //股票基本行情图层
    private KVTextLayer mKVBaseInfoLayer = null;
    //涨停价
    private KVTextAtom    mKVZT = null;
    //跌停价
    private KVTextAtom    mKVDT = null;
    //委托类型
    private String  mEntrustType = "";
    //扩展-委托类型
    private String[]  mOrderTypes = null;
    //扩展-委托类型显示名称
    private String[]  mOrderTypeNames = null;
    //扩展-账户列表
    private List<SecAccountInfo> mAccountInfos = null;
    //扩展-市场代码
    private String mMarketCode = "";
    //键盘辅助类
    private KeyboardHelper mKeyboardHelper = null;
    //余额辅助类
    private BalanceHelper  mBalanceHelper = null;
    //扩展-价格变动单元
    private double  mPriceStep = 0.01f;
    //扩展-数量变动单元
    private long    mAmountStep = 100;
    //价格格式
    private DecimalFormat mPriceFormat = new DecimalFormat("0.00");
    //保存新的价格
    private String  mNewPrice = "";
    //延迟查询可委托数量的Handler
    private Handler mMaxCountHandler = new Handler();
    //查询可委托数量的任务
    private Runnable mMaxCountTask = new Runnable() {
        // Debounced body posted by startQueryMaxCountTask; it queries with mNewPrice, the price
        // the plus or minus button last wrote, not with a fresh read of the price field.
        @Override
        public void run() {
            requestMaxCount(mGoodsCode, mNewPrice);
        }
    };

    /**
     * Binds every view and installs listeners only, sending no request; the touch listeners call
     * mKeyboardHelper, which initData creates, so they need initData to have run before a field is
     * touched.
     */
    @Override
    protected void initPage() {
		//获得买卖档数据绘制图表
        mCvMMP = (ChartView)findViewById(R.id.commonentrust_chartview);
        //设置买卖档关联基本行情图层
        mKVBaseInfoLayer = (KVTextLayer)mCvMMP.getLayerByTag("layer_baseinfo");
        // Tapping an atom in the base-info layer, such as the limit-up or limit-down price, copies
        // its text into the price field.
        mKVBaseInfoLayer.setOnTextClickListener(new OnTextClickListener() {
            @Override
            public void onTextClick(KVTextAtom atom) {
                mEdtPrice.setText(atom.getText());
            }
        });
        // These handles let onUpdateQuote write the limit-up and limit-down prices on every quote.
        mKVZT = mKVBaseInfoLayer.getKVTextAtom("zt");
        mKVDT = mKVBaseInfoLayer.getKVTextAtom("dt");
        //设置买卖五档图层文本点击监听
        mKVMMPLayer = (KVTextLayer)mCvMMP.getLayerByTag("layer_mmp");
        // In the depth layer the label holds the price and the text holds the volume (see
        // onUpdateQuote), so tapping a row copies that row's price.
        mKVMMPLayer.setOnTextClickListener(new OnTextClickListener() {
            @Override
            public void onTextClick(KVTextAtom atom) {
                mEdtPrice.setText(atom.getLabel());
            }
        });
        //获得买卖图层数据
        mTradeTexts[0] = mKVMMPLayer.getKVTextAtom("sell5");
        // Slots 0 to 4 hold sell5 down to sell1 and slots 5 to 9 hold buy1 to buy5; the loop in
        // onUpdateQuote assumes this order, so reordering here means changing that loop too.
        mTradeTexts[1] = mKVMMPLayer.getKVTextAtom("sell4");
        mTradeTexts[2] = mKVMMPLayer.getKVTextAtom("sell3");
        mTradeTexts[3] = mKVMMPLayer.getKVTextAtom("sell2");
        mTradeTexts[4] = mKVMMPLayer.getKVTextAtom("sell1");
        mTradeTexts[5] = mKVMMPLayer.getKVTextAtom("buy1");
        mTradeTexts[6] = mKVMMPLayer.getKVTextAtom("buy2");
        mTradeTexts[7] = mKVMMPLayer.getKVTextAtom("buy3");
        mTradeTexts[8] = mKVMMPLayer.getKVTextAtom("buy4");
        mTradeTexts[9] = mKVMMPLayer.getKVTextAtom("buy5");

        // The form rows below are reached through this view by resource id or by tag string.
        mFormView = (FormView) findViewById(R.id.commonentrust_form);

        //最新价格
        mPriceInfoItem = mFormView.getItem(R.id.commonentrust_item_priceinfo);
        //最新价
        mTvPrice = (TextView)mPriceInfoItem.getView("val1");
        //涨幅
        mTvZF = (TextView)mPriceInfoItem.getView("val2");

        //可买数量
        mMaxCountItem = mFormView.getItem(R.id.commonentrust_item_maxcount);
        //查询可买数量
        mBalanceHelper = new BalanceHelper(mMaxCountItem.findViewById(R.id.balance_viewflipper));
        //重试按钮点击监听
        mBalanceHelper.setOnRetryListener(new OnClickListener() {
            // Retry re-queries the max count only for a six-character code and a price that parses
            // to a positive number; "abc" fails to parse, leaves dblPrice at 0 and sends nothing,
            // while "10.50" sends a request.
            @Override
            public void onClick(View v) {
                String stockCode = mEdtCode.getText().toString();
                String price = mEdtPrice.getText().toString();
                if(stockCode.length() == 6 && price.length() > 0){
                    double  dblPrice = 0;
                    try{
                        dblPrice = Double.parseDouble(price);
                    }catch(Exception ex){

                    }
                    if(dblPrice > 0) {
                        //可委托数量
                        requestMaxCount(stockCode, price);
                    }
                }
            }
        });
        // Same value view that resetDataExceptCode resets to "--".
        mTvMaxAmount = (TextView)mMaxCountItem.getView("val");

        //委托数量
        mAmountItem = mFormView.getItem(R.id.commonentrust_item_amount);

        // Minus lowers the amount by one mAmountStep but keeps the result only if it stays above
        // zero; with step 100, 300 becomes 200, while 100 would give 0 and is left unchanged.
        ImageView ivAmountSub = (ImageView)mAmountItem.getView(R.id.inputamount_iv_sub);
        ivAmountSub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = mEdtAmount.getText().toString();
                if(amount.length() > 0){
                    try{
                        long lAmount = Long.parseLong(amount);
                        lAmount -= mAmountStep;
                        if(lAmount > 0) {
                            String newAmount = String.valueOf(lAmount);
                            mEdtAmount.setText(newAmount);
                            // Moves the cursor to the end of the new text so further typing
                            // appends.
                            mEdtAmount.setSelection(newAmount.length());
                        }
                    }catch(Exception ex){

                    }
                }
            }
        });
        ImageView ivAmountPlus = (ImageView)mAmountItem.getView(R.id.inputamount_iv_plus);
        // Plus adds one mAmountStep; an empty field starts at one step, so with step 100 ""
        // becomes "100" and "200" becomes "300". Text that does not parse as a long is left as it
        // is.
        ivAmountPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = mEdtAmount.getText().toString();
                if(amount.length() > 0){
                    try{
                        long lAmount = Long.parseLong(amount);
                        String newAmount = String.valueOf(lAmount + mAmountStep);
                        mEdtAmount.setText(newAmount);
                        mEdtAmount.setSelection(newAmount.length());
                    }catch(Exception ex){

                    }
                }else{
                    String newAmount = String.valueOf(mAmountStep);
                    mEdtAmount.setText(newAmount);
                    mEdtAmount.setSelection(newAmount.length());
                }
            }
        });
        // The plus and minus listeners read mEdtAmount only when clicked, so assigning it after
        // they are created still works.
        mEdtAmount = (EditText)mAmountItem.getView("val");

        // Returning true consumes the touch so the field's own touch handling does not run and the
        // custom trading keyboard opens in its place.
        mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_trade);
                return true;
            }
        });
        // Gaining focus triggers a max-count query under the same code and positive-price checks
        // as the retry button.
        mEdtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    String stockCode = mEdtCode.getText().toString();
                    String price = mEdtPrice.getText().toString();
                    if (stockCode.length() == 6 && price.length() > 0) {
                        double dblPrice = 0;
                        try {
                            dblPrice = Double.parseDouble(price);
                        } catch (Exception ex) {

                        }
                        if (dblPrice > 0) {
                            //可委托数量
                            requestMaxCount(stockCode, price);
                        }
                    }
                }
            }
        });
        // This page's watcher recalculates the order-money display whenever the amount changes;
        // the price field registers the same watcher.
        mEdtAmount.addTextChangedListener(this);

        //委托价格
        mPriceItem = mFormView.getItem("commonentrust_priceitem");
        //减号
        ImageView ivSub = (ImageView)mPriceItem.getView(R.id.inputprice_iv_sub);
        //设置监听
        ivSub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //获得价格，然后减法
                String price = mEdtPrice.getText().toString();
                if(price.length() > 0){
                    try{
                        double  dblPrice = Double.parseDouble(price);
                        dblPrice -= mPriceStep;
                        if(dblPrice >= mPriceStep) {
                            mNewPrice = mPriceFormat.format(dblPrice);
                            mEdtPrice.setText(mNewPrice);
                            mEdtPrice.setSelection(mNewPrice.length());
                            // Only in buy mode, where initData set mEntrustType to "1", does a
                            // price change schedule the debounced max-count query; mNewPrice, set
                            // just above, is the price that query uses.
                            if(mEntrustType == "1")
                                startQueryMaxCountTask();
                        }
                    }catch(Exception ex){

                    }
                }
            }
        });
        ImageView ivPlus = (ImageView)mPriceItem.getView(R.id.inputprice_iv_plus);
        // Plus raises the price by one mPriceStep with no upper bound, stores the formatted value
        // in mNewPrice for the debounced query and, in buy mode, schedules that query.
        ivPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //获得价格，然后加法
                String price = mEdtPrice.getText().toString();
                if(price.length() > 0){
                    try{
                        double  dblPrice = Double.parseDouble(price);
                        dblPrice += mPriceStep;
                        mNewPrice = mPriceFormat.format(dblPrice);
                        mEdtPrice.setText(mNewPrice);
                        mEdtPrice.setSelection(mNewPrice.length());
                        if(mEntrustType == "1")
                            startQueryMaxCountTask();
                    }catch(Exception ex){

                    }
                }
            }
        });


        // Assigned after the plus and minus listeners, which read it only when clicked.
        mEdtPrice = (EditText)mPriceItem.getView("val");
        mEdtPrice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        // Price edits go to the same watcher as amount edits, so either field refreshes the
        // order-money display.
        mEdtPrice.addTextChangedListener(this);


        //股东账户
        mAccountItem = mFormView.getItem("commonentrust_accountitem");
        // The account row stays hidden, but submit and the max-count query still read its selected
        // index.
        mAccountItem.setVisibility(View.GONE);

        //证券名称
        mNameItem = mFormView.getItem(R.id.commonentrust_item_name);
        // Filled with the security name from each quote and cleared by resetDataExceptCode.
        mTvName = (TextView)mNameItem.getView("val");

        //代码
        mCodeItem = mFormView.getItem("commonentrust_codeitem");
        // Code input; its watcher below is what starts quote requests.
        mEdtCode = (EditText)mCodeItem.getView("val");
        mEdtCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        // Every edit stores the text in mGoodsCode; that field is the code the debounced max-count
        // task and the refresh button use.
        mEdtCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // A sixth character requests a quote with the third argument true, and any other
            // length clears everything but the code; typing "60000" clears, and the next digit
            // sends the request.
            @Override
            public void afterTextChanged(Editable editable) {
                mGoodsCode = mEdtCode.getText().toString();
                if(mGoodsCode.length() == 6){
                    requestQuote(mGoodsCode, "", true);
                }else{
                    resetDataExceptCode();
                }
            }
        });

        //提交按钮
        mBtnSubmit = (Button)mFormView.getItem("commonentrust_btnsitem").getView("btn_submit");
        // Validates the code, then the price, then the amount, and stops at the first failure with
        // a tip; only inputs that pass all three reach the confirmation dialog.
        mBtnSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示委托确认对话框
                final String code= mEdtCode.getText().toString();
                String name = mTvName.getText().toString();
                // Requires exactly six characters for the code, matching the length that triggers
                // a quote.
                String result = CheckInputUtils.checkCode("证券代码", code, 6);
                if(result != null){
                    showTip(result);
                    return;
                }
                //委托类型
                int orderTypeIndex = 0;
                final String price          = mEdtPrice.getText().toString();
                // orderTypeIndex is fixed at 0 just above, so the price is always validated here
                // and always listed in the dialog.
                if(orderTypeIndex == 0) {
                    result = CheckInputUtils.checkPrice("委托价格", price);
                    if (result != null) {
                        showTip(result);
                        return;
                    }
                }
                //数量
                final String amount         = mEdtAmount.getText().toString();
                result = CheckInputUtils.checkAmount("委托数量", amount);
                if(result != null){
                    showTip(result);
                    return;
                }
                //显示提示框
                final ConfirmListDialog dlg = new ConfirmListDialog(CommonEntrust.this);
                int  secAccountIndex = 0;
                SecAccountInfo account = null;
                // With accounts present, the index comes from the hidden account row, which
                // onUpdateQuote set to the first account of the quoted market; an empty list
                // leaves account null and sends an empty account string in the dialog.
                if(mAccountInfos.size() > 0) {
                    secAccountIndex = (int)mAccountItem.getValue("val");
                    account = mAccountInfos.get(secAccountIndex);
                }
                String strAccount = "";
                if(account != null)
                    strAccount = account.getAccount();
                // The full account list and order-type names go to the dialog so the user's choice
                // there, not this preselection, decides what is sent.
                dlg.setAccountList(mAccountInfos, secAccountIndex);
                dlg.setOrderTypeNames(mOrderTypeNames, orderTypeIndex);
                dlg.setTitle("委托提示");
                // Needs mOrderTypeNames to hold at least one entry, since index 0 is read
                // unconditionally.
                dlg.addPair(new NameValuePair("委托方式", mOrderTypeNames[orderTypeIndex]));
                dlg.addPair(new NameValuePair("股东账号", strAccount));
                dlg.addPair(new NameValuePair("证券名称", name));
                dlg.addPair(new NameValuePair("证券代码", code));
                if(orderTypeIndex == 0) {
                    dlg.addPair(new NameValuePair("委托价格", price));
                }
                dlg.addPair(new NameValuePair("委托数量", amount));
                dlg.setMessage("是否确定提交以上委托?");
                dlg.setOnOkListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //提交委托
                        String orderType = mOrderTypes[dlg.getOrderTypeNameIndex()];
                        requestEntrust(code, price, amount, orderType, dlg.getAccount());

                    }
                });
                dlg.show();
            }
        });
        //清空按钮
        mBtnClear = (Button)mFormView.getItem("commonentrust_btnsitem").getView("btn_clear");
        // Clear runs resetData, which also clears the code and reopens the keyboard on the code
        // field.
        mBtnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetData();
            }
        });
    }

    /**
     * Builds the keyboard helper, applies the buy or sell wording, loads default order types for
     * market "0" until a quote supplies the real market, loads the stock accounts of user 1, and
     * then either fills a preset code or focuses the empty code field.
     */
    @Override
    protected void initData() {
		//初始化键盘辅助类
        mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
        mKeyboardHelper.setPreviewEnabled(false);
        // Only onChange does anything here: it switches the keyboard for the field being edited
        // between the number and letter layouts.
        mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {

            @Override
            public void onShift() {

            }

            @Override
            public void onDone() {

            }

            @Override
            public void onChange() {
                //切换数字和字母
                if(mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers){
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
                }else{
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
                }

            }
        });
        // The last argument is true only in buy mode.
        initKeyboardHelper(mKeyboardHelper, (TextView)mMaxCountItem.getView("val"), "21001".equals(mFuncId));
        //更新交易类型-买入还是卖出
        mAccountItem.render("{lbl:股东账号}");
        mNameItem.render("{lbl:证券名称}");
        // Only "21001" and "21002" set labels and mEntrustType; any other mFuncId leaves
        // mEntrustType empty, and that empty value is sent as entrust_type.
        if("21001".equals(mFuncId)) {
            mPriceItem.render("{lbl:买入价格}");
            mAmountItem.render("{lbl:买入数量}");
            mMaxCountItem.render("{lbl:可买数量}");
            mBtnSubmit.setText("买入");
            // "1" is sent as entrust_type and also gates the debounced max-count query on price
            // changes; sell mode uses "2".
            mEntrustType = "1";
            mMaxCountItem.render("{lbl:最大可买}");
        }else if("21002".equals(mFuncId)) {
            mPriceItem.render("{lbl:卖出价格}");
            mAmountItem.render("{lbl:卖出数量}");
            mMaxCountItem.render("{lbl:可卖数量}");
            mBtnSubmit.setText("卖出");
            mEntrustType = "2";
            mMaxCountItem.render("{lbl:最大可卖}");
        }
        //更新顶部价格信息数据显示
        mPriceInfoItem.render("{lbl1:最新,lbl2:涨幅}");
        //获得默认委托类型
        mOrderTypes = OrderTypeUtils.getOrderTypes("0", mEntrustType);
        // Names are fetched with the same arguments as the types so that index i in both arrays
        // describes the same order type.
        mOrderTypeNames = OrderTypeUtils.getOrderTypeNames("0", mEntrustType);
        //获得默认账户
        AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
        // Accounts come from the user at index 1; an empty list makes submit fall back to an empty
        // account.
        mAccountInfos = userInfo.getSecAccountsForStock();
        mAccountItem.setValue("val", mAccountInfos);
        // A code already held in mGoodsCode is put in the field, and that setText fires the code
        // watcher, so a six-character code requests its quote at once while the keyboard opens on
        // the price field.
        if(mGoodsCode != null && mGoodsCode.length() > 0) {
            //请求行情数据
            mEdtCode.setText(mGoodsCode);
            mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
        }else{
            mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
        }
    }

    /**
     * 开始启动请求最大数量的
     */
    private void startQueryMaxCountTask(){
        // Removing the pending task before reposting debounces the query: three plus clicks 200 ms
        // apart send one query, 500 ms after the last click.
        mMaxCountHandler.removeCallbacks(mMaxCountTask);
        mMaxCountHandler.postDelayed(mMaxCountTask, 500);
    }

    /**
     * Clearing the code fires the code watcher, which already calls resetDataExceptCode, so the
     * explicit call below runs that reset a second time without side effects of note.
     */
    @Override
    protected void resetData() {
        mEdtCode.setText("");
        resetDataExceptCode();
        mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
    }

    /**
     * Cancels quote polling first so a late quote cannot refill the fields just cleared; the price
     * and amount setText calls fire this page's watcher. Price step, amount step, price format and
     * order types stay as the last quote left them.
     */
    private void resetDataExceptCode(){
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
     * 请求委托，不带扩展数据
     */
    private void requestEntrust(final String code, final String price , final String amount, final String orderType, final SecAccountInfo account){
        // An empty extendData marks a first submission; only the interactive dialog's confirm
        // resends with a value.
        requestEntrust("", code,  price,  amount, orderType, account);
    }
    /**
     * 请求委托
     * extendData 扩展数据
     */
    private void requestEntrust(final String extendData, final String code, final String price , final String amount, final String orderType, final SecAccountInfo account){
        // onSend copies the order fields into the request, onReceive handles the two levels of
        // status codes, and the progress callbacks bracket the request.
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 3007,  new IPackageProxy(){

            @Override
            public void onSend(TradeDataHelper helper) {
                //市场代码和账户
                String marketCode = mMarketCode;
                String strAccount = "";

                // A chosen account supplies both the account string and its own market code,
                // overriding mMarketCode; with no account, the quote's market code and an empty
                // account are sent.
                if(account != null){
                    strAccount  = account.getAccount();
                    marketCode  = account.getMarketCode();
                }
                //设置委托数量和价格
                helper.set("market_code",   marketCode);
                helper.set("entrust_type",  mEntrustType);
                helper.set("sec_account",   strAccount);
                helper.set("sec_code",      code);
                helper.set("entrust_price", price);
                helper.set("entrust_amt",   amount);
                helper.set("market_order_type", orderType);
                helper.set("extend_data",       extendData);
            }

            @Override
            public void onReceive(final TradeDataHelper helper) {
                //响应异常
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                // A non-zero response code is a transport-level failure, checked before the result
                // code.
                if(responseCode != 0){
                    // When the reply carries extended data, an interactive dialog is shown, and
                    // confirming it resends the same order with helper.getExtendUsable() as
                    // extendData.
                    if(helper.hasExtendData()) {
                        showInteractDlg(helper.getExtendJSONObject(), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestEntrust(helper.getExtendUsable(), code, price, amount, orderType, account);
                            }
                        });
                    }else{
                        showTip(responseMsg);
                    }
                }else{
                    // The result code is the outcome of the order itself; non-zero shows its
                    // message as a tip.
                    int resultCode = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    if(resultCode != 0) {
                        //委托失败
                        showTip(resultMsg);
                    }else{
                        //委托成功
                        int rowCount = helper.getRowCount();
                        String msg = helper.getResultMsg();
                        // The form is reset only when the success alert is dismissed, so the user
                        // can still read the submitted values while it is open.
                        showAlert(msg, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                resetData();
                            }
                        });
                        if(rowCount > 0){
                            //读取委托编号
                            helper.get(0, "entrust_no", "");
                        }
                    }
                }
            }

            @Override
            public void onRequestStart() {
                // Progress is shown for the life of the request and dismissed in onRequestFinish.
                showProgress();
            }

            @Override
            public void onRequestFinish() {
                dismissProgress();
            }

            @Override
            public void onRequestFail(String msg) {
                //请求失败的提示
                showTip(msg);
            }
        });
    }
    /**
     * The firstFlag branch runs once per newly requested code and sets per-security state; the
     * rest runs on every quote, and the final startQuoteTask call keeps the quote refresh going.
     */
    @Override
    protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean firstFlag) {
        String goodsName = quotePkg.getGoodsName();
        quotePkg.getGoodsCode();

        if(firstFlag){
            // Price format, steps and market code come from the security, so the plus and minus
            // buttons step by that security's tick and lot after the first quote.
            mPriceFormat = quotePkg.getPriceFormat();
            mPriceStep = quotePkg.getPriceStep();
            mAmountStep = quotePkg.getAmountStep();
            mMarketCode = quotePkg.getMarketCode();
            //设置价格
            if("21001".equals(mFuncId)) {
                // Buy mode prefills the price with the quote's buy price and sell mode with its
                // sell price.
                mPriceItem.setValue("val", quotePkg.getBuyPrice());
            } else if("21002".equals(mFuncId)) {
                mPriceItem.setValue("val", quotePkg.getSellPrice());
            }
            //固化交易类型
            mOrderTypes = OrderTypeUtils.getOrderTypes(mMarketCode, mEntrustType);
            mOrderTypeNames = OrderTypeUtils.getOrderTypeNames(mMarketCode, mEntrustType);
            int accountIndex = 0;
            //获得市场默认账户
            for(int i = 0;i < mAccountInfos.size();i++){
                SecAccountInfo accountInfo = mAccountInfos.get(i);
                if(accountInfo.getMarketCode().equals(mMarketCode)){
                    accountIndex = i;
                    break;
                }
            }
            //更新账户
            mAccountItem.setValue("val", accountIndex);
            //获得默认焦点，填充数量
            mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_trade);
        }
        //更新数据
        mTvName.setText(goodsName);
        //更新行情
        mTvPrice.setText(quotePkg.getCurrPrice());
        mTvPrice.setTextColor(quotePkg.getCurrPriceColor());
        mTvZF.setText(quotePkg.getZF());
        mTvZF.setTextColor(quotePkg.getZFColor());
        //更新涨跌停数据
        mKVZT.setText(quotePkg.getZTPrice());
        mKVZT.setTextColor(quotePkg.getZTPriceColor());
        mKVDT.setText(quotePkg.getDTPrice());
        mKVDT.setTextColor(quotePkg.getDTPriceColor());
        //行情数据
        for(int i = 0;i < 10;i++){
            if(i == 0){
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
        // The atoms were only updated in memory; this asks the chart to redraw them.
        mCvMMP.postInvalidate();

        startQuoteTask();
    }

    /**
     * 获取可委托数量
     */

    private void requestMaxCount(final String stockCode, final String price){
        // A code that is null or not six characters sends nothing, so the max-count row keeps its
        // previous value.
        if(stockCode == null || stockCode.length() != 6)
            return;

        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // The proxy is built with mBalanceHelper, and onReceive calls super first so that shared
        // handling runs before this page reads the reply.
        tradeManager.sendData((short) 3015,  new PackageProxyImpl(mBalanceHelper){

            @Override
            public void onSend(TradeDataHelper helper) {
                helper.set("sec_code",      stockCode);
                helper.set("entrust_price", price);
                helper.set("entrust_type",  mEntrustType);
                String account = "";
                String marketCode = mMarketCode;
                // A negative index from the account row means no selection, so the empty account
                // and mMarketCode are sent.
                if(mAccountInfos.size() > 0){
                    int accountIndex = (int)mAccountItem.getValue("val");
                    if(accountIndex >= 0){
                        account     = mAccountInfos.get(accountIndex).getAccount();
                        marketCode  = mAccountInfos.get(accountIndex).getMarketCode();
                    }
                }
                helper.set("sec_account", account);
                helper.set("market_code", marketCode);
                // The query always uses the first order type, while submit uses the one picked in
                // the dialog; before any order types are loaded an empty string is sent.
                if(mOrderTypes != null){
                    int orderTypeIndex = 0;
                    helper.set("market_order_type", mOrderTypes[orderTypeIndex]);
                }else{
                    helper.set("market_order_type", "");
                }
            }

            @Override
            public void onReceive(TradeDataHelper helper){
                super.onReceive(helper);
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                if(responseCode != 0){
                    showTip(responseMsg);
                }else{
                    int resultCode = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    if(resultCode != 0) {
                        //查询失败
                        showTip(resultMsg);
                    }else {
                        //查询成功，更新可委托数量
                        int rowCount = helper.getRowCount();
                        if(rowCount > 0) {
                            // enable_amt defaults to "--" when missing; this stored string is what
                            // onClick later parses for the fraction buttons.
                            String enableAmt = helper.get(0, "enable_amt", "--");
                            mMaxCountItem.setValue("val", enableAmt);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onPageBarMenuCreated(int barId, final BarMenu menu) {
        // Item 1 is the title and item 2 the refresh control; their casts assume those ids carry
        // those item types.
        BarMenuTextItem titleItem = (BarMenuTextItem)menu.getItemById(1);
        if("21001".equals(mFuncId)) {
            //设置标题
            titleItem.getItemView().setText("买入");
        }else if("21002".equals(mFuncId)) {
            titleItem.getItemView().setText("卖出");
        }
        BarMenuCustomItem refreshItem = (BarMenuCustomItem)menu.getItemById(2);
        // The first child of the refresh switcher re-requests the quote for the current code, and
        // only when that code has six characters.
        mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
        mRefreshView.getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //启动请求
                if(mGoodsCode.length() == 6) {
                    requestQuote(mGoodsCode, false);
                }
            }
        });
    }

    /* 菜单点击监听 */
    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        // Item 0 closes the page.
        int itemId = menuitem.getItemId();
        if(itemId == 0){
            //关闭当前页面
            finish();
        }
    }

    /* 点击监听 */
    @Override
    public void onTextClick(KVTextAtom atom) {

    }

    /**
     * Fraction buttons fill the amount with a share of the max count, rounded down to a multiple
     * of 100 by integer division.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        //点击数字，设置对于的数量
        String strMaxCount = (String)mMaxCountItem.getValue("val");
        //计算
        int  maxCount = 0;
        // A max count of "--" or other non-numeric text fails to parse and leaves 0, so every
        // button then writes "0".
        try{
            maxCount = Integer.parseInt(strMaxCount);
        }catch (Exception ex){

        }
        if("21001".equals(mFuncId)) {
            if (viewId == R.id.item_tv_41) {
                // With a max count of 1250: one quarter gives 1250 / 4 = 312, and 312 / 100 * 100
                // = 300; two thirds gives 2500 / 3 = 833, rounded to 800; the full button gives
                // 1200.
                String strText = String.valueOf(maxCount / 4 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (viewId == R.id.item_tv_31) {
                String strText = String.valueOf(maxCount / 3 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (viewId == R.id.item_tv_32) {
                String strText = String.valueOf(maxCount * 2 / 3 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (viewId == R.id.item_tv_21) {
                String strText = String.valueOf(maxCount / 2 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (viewId == R.id.item_tv_1) {
                String strText = String.valueOf(maxCount / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            }
        }else if("21002".equals(mFuncId)) {
            if (viewId == R.id.item_tv_41) {
                String strText = String.valueOf(maxCount / 4 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (viewId == R.id.item_tv_31) {
                String strText = String.valueOf(maxCount / 3 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (viewId == R.id.item_tv_32) {
                String strText = String.valueOf(maxCount * 2 / 3 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (viewId == R.id.item_tv_21) {
                String strText = String.valueOf(maxCount / 2 / 100 * 100);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            } else if (viewId == R.id.item_tv_1) {
                // Unlike buy mode, the full sell button uses the max count unrounded, so 1250
                // stays 1250 and a sellable odd lot can be sold in one order.
                String strText = String.valueOf(maxCount);
                mEdtAmount.setText(strText);
                mEdtAmount.setSelection(strText.length());
            }
        }
    }


    @Override
    public void afterTextChanged(Editable editable) {
        // Runs for edits to both the price and the amount fields, since both register this
        // watcher.
        showEntrustMoneyDlg(mEdtAmount, mEdtPrice);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    protected void onLayoutReady() {
        showLearn();
    }

    private void showLearn(){
    }

}
