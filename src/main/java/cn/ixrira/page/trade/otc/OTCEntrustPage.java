/*
 * Runs an order-entry screen for one over-the-counter product. receiveData reads the order type,
 * product code, name, price and the minimum and step limits from a Bundle, then relabels the form.
 * initPage and initData wire the widgets, the agreement link and the custom keyboard. On resume,
 * or when the bar refresh button is tapped, requestMaxCount sends request 4219 and shows the
 * returned maximum. Pressing OK validates the typed amount and shows a confirmation list; once
 * that is confirmed, requestEntrust sends request 4101. mEntrustType, mProductCode, mProductPrice
 * and mKeyWords are shared by every path, and receiveData writes to views that initPage looks up,
 * so initPage has to run before receiveData.
 */
package cn.ixrira.page.trade.otc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.utils.BusinessConfigUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * OTC委托页面
 */
public class OTCEntrustPage extends TradeImpl {

   // 接收参数
    public static final String EXTRA_KEY_ENTRUSTTYPE = "key_entrusttype";
    public static final String EXTRA_KEY_PRODUCTNAME = "key_productname";
    public static final String EXTRA_KEY_PRODUCTCODE = "key_productcode";
    public static final String EXTRA_KEY_PRODUCTPRICE = "key_productprice";
    /**
     * The minimum and step keys come in RG and SG pairs: receiveData reads the SG pair only for
     * type 0 and the RG pair for types 1 and 2, while every other type hides both rows.
     */
    public static final String EXTRA_KEY_MINAMOUNT_RG = "key_minamount_rg";
    public static final String EXTRA_KEY_MINAMOUNT_SG = "key_minamount_sg";
    public static final String EXTRA_KEY_STEP_RG = "key_step_rg";
    public static final String EXTRA_KEY_STEP_SG = "key_step_sg";

    /**
     * The agreement click appends the product code and a trailing slash to this base, so a code of
     * 123 yields the base followed by "123/".
     */
    public static final String URL_AGREEMENTS = "http://www.securities.example/html/otc1/details/productAttachment/";
    
    /**
     * The OK button, whose click runs the input checks and then the confirmation dialog.
     */
    private TextView mTvOk = null;

    // 委托类型
    private int mEntrustType = -1;
    // 产品名称
    private String mProductName = null;
    // 产品代码
    private String mProductCode = "";
    // 产品单价
    private String mProductPrice = "";
    // 最大可申购
    private TextView mTvMaxBuyLbl = null;
    /**
     * Holds max_num from the first row of the 4219 reply, or "--" when that column is absent; a
     * reply with no rows leaves the previous text.
     */
    private TextView mTvMaxBuyVal = null;
    // 申购
    private TextView mTvBuyLbl = null;
    /**
     * Filled only through the custom keyboard; its raw text is the amount sent with 4101, and
     * resetData clears it after a successful order.
     */
    private EditText mEdtBuyVal = null;
    // 页面标题
    private TextView mTvTitle = null;
    // 申购关键字
    private String mKeyWords = null;
    // 进度
    private ProgressBar mProgressBar = null;
    // 是否已阅读协议
    private CheckBox mCbHasRead = null;
    
    // 认申购要求查看
    private LinearLayout mLlMinAmountArea = null;
    private TextView mTvMinAmount = null;
    private TextView mTvMinAmountLbl = null;
    private LinearLayout mLlStepArea = null;
    private TextView mTvStep = null;
    private TextView mTvStepLbl = null;

    // 刷新
    private ViewSwitcher mRefreshView = null;

    // 产品协议
    private TextView mTvAgreements = null;
    // 键盘
    private KeyboardHelper mKeyboardHelper = null;

    /**
     * Looks up every view and attaches the listeners; initData and receiveData both use fields
     * assigned here.
     */
    @Override
    protected void initPage() {
        
        // 查看协议界面
        mTvAgreements = (TextView) findViewById(R.id.item_tv_agreements);
        mTvAgreements.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                OTCAgreementDialog dlg = new OTCAgreementDialog(OTCEntrustPage.this);
                Bundle bundle = new Bundle();
                // mProductCode starts as "", so if no code was received the address ends in just
                // "/".
                bundle.putString("key_url", URL_AGREEMENTS + mProductCode + "/");
                dlg.setArguments(bundle);
                dlg.show();
            }
        });
        
        // 最小认、申购要求
        mLlMinAmountArea = (LinearLayout) findViewById(R.id.dlg_ll_minamountarea);
        mTvMinAmount = (TextView) findViewById(R.id.dlg_tv_minamount);
        mTvMinAmountLbl = (TextView) findViewById(R.id.dlg_tv_minamountlbl);
        mLlStepArea = (LinearLayout) findViewById(R.id.dlg_ll_steparea);
        mTvStep = (TextView) findViewById(R.id.dlg_tv_step);
        mTvStepLbl = (TextView) findViewById(R.id.dlg_tv_steplbl);
        
        mCbHasRead = (CheckBox) findViewById(R.id.dlg_cb);
        mProgressBar = (ProgressBar) findViewById(R.id.dlg_pb);

        mTvTitle = (TextView) findViewById(R.id.dlg_tv_title);
        mTvMaxBuyLbl = (TextView) findViewById(R.id.dlg_tv_maxbuylbl);
        mTvMaxBuyVal = (TextView) findViewById(R.id.dlg_tv_maxbuyval);
        mTvBuyLbl = (TextView) findViewById(R.id.dlg_tv_buylbl);
        mEdtBuyVal = (EditText) findViewById(R.id.dlg_edt_buyval);
        // Returning true consumes the touch, so the field's own handling of the touch does not run
        // and only the custom numeric keyboard appears; mKeyboardHelper comes from initData, which
        // must have run before the first touch.
        mEdtBuyVal.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtBuyVal, R.xml.keyboard_stock_numbers);
                return true;
            }
        });

        mTvOk = (TextView) findViewById(R.id.dlg_tv_ok);
        mTvOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The checks run in order: empty text, then unparsable text, then zero, then the
                // unchecked agreement box; each failure shows a tip and stops.
                final String buyVal = mEdtBuyVal.getText().toString();
                if (buyVal.length() == 0) {
                    showTip(mKeyWords + "不能为空!");
                }
                else {
                    try {

                        // Text such as "." or "1.2.3" makes parseDouble throw, and the catch below
                        // turns that into the incorrect-input tip.
                        double d = Double.parseDouble(buyVal);
                        // A value that parses to zero, such as "0" or "0.00", is rejected here.
                        if (d == 0) {
                            showTip(mKeyWords + "不能为0!");
                        }
                        else if(!mCbHasRead.isChecked()) {
                            showTip("请确认您已经阅读以上产品合同、产品说明书、产品风险揭示书!");
                        }
                        else {

                            final ArrayList<NameValuePair> lstPairs = new ArrayList<NameValuePair>();
                            NameValuePair pair1 = new NameValuePair("产品代码:", mProductCode);
                            lstPairs.add(pair1);
                            NameValuePair pair2 = new NameValuePair("产品名称:", mProductName);
                            lstPairs.add(pair2);
                            NameValuePair pair3 = new NameValuePair(mKeyWords + ":", buyVal);
                            lstPairs.add(pair3);

                            // The page type indexes the inherited FLAG_TRADENAMES; if no type was
                            // received, mEntrustType stays -1, this index throws, and the catch
                            // below shows the incorrect-input tip.
                            String title = FLAG_TRADENAMES[mEntrustType];
                            String tip = title + "委托确认";
                            String msg = "注意：代销产品委托即时成交，且不可撤单！\n"
                                       + "您是否确认以上OTC" + title + "委托？";
                            ConfirmListDialog dlg = new ConfirmListDialog(OTCEntrustPage.this);
                            dlg.setPairs(lstPairs);
                            dlg.setTitle(tip);
                            dlg.setMessage(msg);
                            dlg.setOnOkListener("确定", new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    // buyVal is sent as typed, not as the parsed double, so
                                    // "100.50" goes out as "100.50".
                                    requestEntrust(buyVal, mEntrustType, mProductCode, mProductPrice);
                                }

                            });
                            dlg.show();

                        }

                    }
                    catch (Exception e){
                        showTip(mKeyWords + "输入不正确，请确认后重新输入！");
                    }
                    
                }

            }
        });

        // The guide area may be absent from the layout, hence the null check; its visibility
        // follows BusinessConfigUtils.isSupportOTC().
        View guideView = findViewById(R.id.trade_ll_guidearea);
        if(guideView != null) {
            if(BusinessConfigUtils.isSupportOTC()) {
                guideView.setVisibility(View.VISIBLE);
                
                TextView tvTitle = (TextView) findViewById(R.id.trade_tv_open);
                if(tvTitle != null) {
                    tvTitle.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // Passes the fixed business identifier "6" to gotoBusiness.
                            BusinessConfigUtils.getInstance(getContext()).gotoBusiness("6", getContext());
                        }
                    });
                }
                
            }
            else {
                guideView.setVisibility(View.GONE);
            }

        }
        
    }

    /**
     * OTC委托
     */
    private void requestEntrust(final String entrustAmt,  final int entrustType, final String product_no, final String entrustPrice) {
        // A negative type sends nothing and gives the user no tip.
        if (entrustType >= 0) {

            final TradeManager tradeManager = TradeManager.getInstance(getContext());
            // Sends request 4101 through the TradeManager instance; onRequestStart and
            // onRequestFinish bracket the request with the page's progress display.
            tradeManager.sendData((short) 4101, new IPackageProxy() {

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

                    // FLAG_ENTRUST maps the page's type index to the value sent in entrust_type;
                    // it is indexed by the same number as FLAG_TRADENAMES.
                    helper.set("entrust_type", FLAG_ENTRUST[entrustType]);
                    helper.set("entrust_price", entrustPrice);
                    helper.set("entrust_amt", entrustAmt);
                    helper.set("product_no", product_no);
                    
                    // Uses the OTC securities accounts of user 1 and takes the first one; an empty
                    // list sends an empty sec_account instead.
                    AbstractUserInfo accountInfo = UserInfo.getInstance().getUser(1);
                    List<SecAccountInfo> lst = accountInfo.getSecAccountsForOTC();
                    if (lst.size() > 0) {
                        SecAccountInfo info = lst.get(0);
                        helper.set("sec_account", info.getAccount());
                    }
                    else {
                        helper.set("sec_account", "");
                    }
                    // These four fields are always sent empty.
                    helper.set("market_code", "");
                    helper.set("contract_number", "");
                    helper.set("attn_name", "");
                    helper.set("contact", "");
                }

                @Override
                public void onRequestFail(String msg) {
                    showTip(msg);
                }

                @Override
                public void onReceive(TradeDataHelper helper) {

                    int resCode = helper.getResponseCode();
                    final String resMsg = helper.getResponseMsg();

                    // The status has two levels: a non-zero response code shows the response
                    // message, then a non-zero result code shows the result message; only when
                    // both codes are 0 does the order count as accepted.
                    if (resCode != 0) {
                        showTip(resMsg);
                    }
                    else {
                        int errorCode = helper.getResultCode();
                        String errorMsg = helper.getResultMsg();
                        if (errorCode != 0) {
                            showTip(errorMsg);
                        }
                        else {

                            final String resultMsg = helper.getResultMsg();
                            // After success the result message is shown, and resetData runs only
                            // when that alert is dismissed, clearing the amount for the next
                            // order.
                            showAlert(resultMsg, new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    resetData();
                                }
                            });
                        }
                    }
                }

            });

        }

    }
    
    /**
     * Builds the custom keyboard on the page's keyboard view, with key previews turned off.
     */
    @Override
    protected void initData() {
        mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
        mKeyboardHelper.setPreviewEnabled(false);
        mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
            
            @Override
            public void onShift() {}
            
            @Override
            public void onDone() {}
            
            @Override
            public void onChange() {
                // The change key toggles the layout: numbers switch to letters, and any other
                // layout switches back to numbers, always on the field the helper currently edits.
                if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
                }
                else {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
                }
                
            }
        });
        // Opens the numeric keyboard on the amount field right away; mEdtBuyVal comes from
        // initPage, so that must run first.
        mKeyboardHelper.showKeyboard(mEdtBuyVal, R.xml.keyboard_stock_numbers);
    }

    @Override
    protected void resetData() {
        // Only the amount is cleared; the maximum label and the agreement checkbox keep their
        // state.
        mEdtBuyVal.setText("");
    }

    /**
     * Each key is optional, and an absent key keeps the field's earlier value (-1, null, "" and ""
     * by default); a null bundle changes nothing, not even the labels.
     */
    @Override
    protected void receiveData(Bundle bundle) {
        if (bundle != null) {

            if (bundle.containsKey(EXTRA_KEY_ENTRUSTTYPE)) {
                mEntrustType = bundle.getInt(EXTRA_KEY_ENTRUSTTYPE);
            }
            if (bundle.containsKey(EXTRA_KEY_PRODUCTNAME)) {
                mProductName = bundle.getString(EXTRA_KEY_PRODUCTNAME);
            }
            if (bundle.containsKey(EXTRA_KEY_PRODUCTCODE)) {
                mProductCode = bundle.getString(EXTRA_KEY_PRODUCTCODE);
            }
            if (bundle.containsKey(EXTRA_KEY_PRODUCTPRICE)) {
                mProductPrice = bundle.getString(EXTRA_KEY_PRODUCTPRICE);
            }

            // Without a product name, string concatenation gives, for example, "123-null".
            mTvTitle.setText(mProductCode + "-" + mProductName);
            // Both limit rows are hidden first, and only types 0, 1 and 2 show them again, so the
            // remaining types never display stale limits.
            mLlMinAmountArea.setVisibility(View.GONE);
            mLlStepArea.setVisibility(View.GONE);
            // Type 0 reads the SG pair and shows both values with the 元 unit.
            if (mEntrustType == 0) {
                // 申购金额
                mTvMaxBuyLbl.setText("　最大可申购:");
                mTvBuyLbl.setText("　　申购金额:");
                mEdtBuyVal.setHint("请输入申购金额!");
                mKeyWords = "申购金额";
                
                mLlMinAmountArea.setVisibility(View.VISIBLE);
                mLlStepArea.setVisibility(View.VISIBLE);
                String minNum = "";
                if(bundle.containsKey(EXTRA_KEY_MINAMOUNT_SG)) {
                    minNum = bundle.getString(EXTRA_KEY_MINAMOUNT_SG);
                }
                // If the key is absent, minNum stays "", so the row shows only the unit.
                mTvMinAmount.setText(minNum + "元");
                mTvMinAmountLbl.setText("最小申购金额:");
                String step = "";
                if(bundle.containsKey(EXTRA_KEY_STEP_SG)) {
                    step = bundle.getString(EXTRA_KEY_STEP_SG);
                }
                mTvStepLbl.setText("申购金额步长:");
                mTvStep.setText(step + "元");
                
            }
            else if (1 == mEntrustType) {
                // 认购金额
                mTvMaxBuyLbl.setText("　最大可认购:");
                // Type 1 reads the RG pair, also with the 元 unit.
                mTvBuyLbl.setText("　　认购金额:");
                mEdtBuyVal.setHint("请输入认购金额!");
                mKeyWords = "认购金额";
                
                mLlMinAmountArea.setVisibility(View.VISIBLE);
                mLlStepArea.setVisibility(View.VISIBLE);
                String minNum = "";
                if(bundle.containsKey(EXTRA_KEY_MINAMOUNT_RG)) {
                    minNum = bundle.getString(EXTRA_KEY_MINAMOUNT_RG);
                }
                mTvMinAmount.setText(minNum + "元");
                mTvMinAmountLbl.setText("最小认购金额:");
                String step = "";
                if(bundle.containsKey(EXTRA_KEY_STEP_RG)) {
                    step = bundle.getString(EXTRA_KEY_STEP_RG);
                }

                mTvStepLbl.setText("认购金额步长:");
                mTvStep.setText(step + "元");
            }
            else if(2 == mEntrustType){
                // 认购份额
                mTvMaxBuyLbl.setText("　最大可认购:");
                // Type 2 shares the RG keys with type 1 but shows the values with the 份 unit.
                mTvBuyLbl.setText("　　认购份额:");
                mEdtBuyVal.setHint("请输入认购份额!");
                mKeyWords = "认购份额";
                
                mLlMinAmountArea.setVisibility(View.VISIBLE);
                mLlStepArea.setVisibility(View.VISIBLE);
                String minNum = "";
                if(bundle.containsKey(EXTRA_KEY_MINAMOUNT_RG)) {
                    minNum = bundle.getString(EXTRA_KEY_MINAMOUNT_RG);
                }
                mTvMinAmount.setText(minNum + "份");
                mTvMinAmountLbl.setText("最小认购份额:");
                String step = "";
                if(bundle.containsKey(EXTRA_KEY_STEP_RG)) {
                    step = bundle.getString(EXTRA_KEY_STEP_RG);
                }

                mTvStepLbl.setText("认购份额步长:");
                mTvStep.setText(step + "份");
            }
            else if(3 == mEntrustType){
                // 赎回
                mTvMaxBuyLbl.setText("　最大可赎回:");
                // Type 3 sets only the labels and leaves both limit rows hidden.
                mTvBuyLbl.setText("　　赎回份额:");
                mEdtBuyVal.setHint("请输入赎回份额!");
                mKeyWords = "赎回份额";
            }
            else if(mEntrustType == 4 
                    || mEntrustType == 10 
                    || mEntrustType == 8 
                    || mEntrustType == 6) {
                // 买入
                mTvMaxBuyLbl.setText("最大可买:");
                // Types 4, 6, 8 and 10 all get the same buy labels.
                mTvBuyLbl.setText("买入数量:");
                mEdtBuyVal.setHint("请输入买入数量!");
                mKeyWords = "买入数量";
            }
            else if(mEntrustType == 5 
                    || mEntrustType == 11 
                    || mEntrustType == 9 
                    || mEntrustType == 7){
                // 卖出
                mTvMaxBuyLbl.setText("最大可卖:");
                // Types 5, 7, 9 and 11 all get the same sell labels.
                mTvBuyLbl.setText("卖出数量:");
                mEdtBuyVal.setHint("请输入卖出数量!");
                mKeyWords = "卖出数量";
            }
            else {
                // Any other type, including the default -1, gets generic trade labels.
                mTvMaxBuyLbl.setText("最大可交易:");
                mTvBuyLbl.setText("　交易数量:");
                mEdtBuyVal.setHint("请输入交易数量!");
                mKeyWords = "交易数量";
            }

        }
    }

    /**
     * Queries the maximum amount the current type allows and writes it into mTvMaxBuyVal; nothing
     * is sent while mEntrustType is negative.
     */
    private void requestMaxCount() {
        if (mEntrustType >= 0) {

            TradeManager tradeManager = TradeManager.getInstance(getContext());
            tradeManager.sendData((short) 4219, new IPackageProxy() {

                @Override
                public void onRequestStart() {
                    // Both views are null-checked because mRefreshView is assigned only once the
                    // bar menu is created, which may happen after the first request.
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mRefreshView != null) {
                        // The switcher shows child 1 while the request is running, and
                        // onRequestFinish restores child 0.
                        mRefreshView.setDisplayedChild(1);
                    }
                }

                @Override
                public void onRequestFinish() {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    if (mRefreshView != null) {
                        mRefreshView.setDisplayedChild(0);
                    }
                }

                @Override
                public void onSend(TradeDataHelper helper) {

                    helper.set("entrust_price", mProductPrice);
                    // FLAG_QUERYMAXCOUNT is indexed by the same type number; unlike 4101, this
                    // request carries no contract or contact fields.
                    helper.set("entrust_type", FLAG_QUERYMAXCOUNT[mEntrustType]);
                    helper.set("product_no", mProductCode);
                    
                    AbstractUserInfo accountInfo = UserInfo.getInstance().getUser(1);
                    List<SecAccountInfo> lst = accountInfo.getSecAccountsForOTC();
                    if (lst.size() > 0) {
                        SecAccountInfo info = lst.get(0);
                        helper.set("sec_account", info.getAccount());
                    }
                    else {
                        helper.set("sec_account", "");
                    }
                    helper.set("market_code", "");
                }

                @Override
                public void onRequestFail(String msg) {
                    showTip(msg);
                }

                @Override
                public void onReceive(TradeDataHelper helper) {
                    // Calls the proxy's base onReceive first, which the handler in requestEntrust
                    // does not do.
                    super.onReceive(helper);

                    int resCode = helper.getResponseCode();
                    String resMsg = helper.getResponseMsg();

                    if (resCode != 0) {
                        showTip(resMsg);
                    }
                    else {
                        int errorCode = helper.getResultCode();
                        String errorMsg = helper.getResultMsg();
                        if (errorCode != 0) {
                            showTip(errorMsg);
                        }
                        else {

                            // Only row 0 is read; with zero rows the label keeps whatever it
                            // showed before.
                            int count = helper.getRowCount();
                            if (count > 0) {
                                String maxNum = helper.get(0, "max_num", "--");
                                mTvMaxBuyVal.setText(maxNum);
                            }
                        }
                    }
                }

            });

        }
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        // Every resume repeats the maximum query, so the value is refreshed after returning from
        // any other screen.
        requestData();
    }

    @Override
    protected void requestData() {
        // Refreshing means only the maximum query; the typed amount is left alone.
        requestMaxCount();
    }
    
    @Override
    public void onPageBarMenuItemSelected(int tag, BarMenuItem menuitem) {
        // Only item id 0, the back item, is handled; it closes the page.
        int itemId = menuitem.getItemId();
        // 返回
        if (itemId == 0) {
            finish();
        }
    }

    @Override
    public void onPageBarMenuCreated(int tag, BarMenu barMenu) {
        // 刷新按钮
        BarMenuCustomItem item = (BarMenuCustomItem) barMenu.getItemById(2);
        // Bar item 2 holds a ViewSwitcher whose child 0 is the tappable refresh control and whose
        // child 1 requestMaxCount shows while loading.
        mRefreshView = (ViewSwitcher) item.getCustomView();
        mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestData();
            }
        });
    }

}
