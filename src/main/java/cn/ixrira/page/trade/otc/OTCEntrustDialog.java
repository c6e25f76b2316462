/*
 * Collects and checks one OTC order entry in a dialog. The flow is: receiveData reads the entrust
 * type, the product fields and the minimum and step values from a Bundle, then relabels the rows
 * for that type. onDialogResume calls requestMaxCount, which sends a trade request and shows
 * max_num from the reply. The OK click checks the entered value and the read-agreement box, closes
 * the dialog and passes the order rows to OnOkListener. receiveData writes to views bound in
 * initDialog. mEntrustType and mKeyWords, set there, are read again by the request and the OK
 * handler.
 */
package cn.ixrira.page.trade.otc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.data.pkg.trade.TradePackageImpl;
import cn.ixrira.dlg.NameValuePair;

import com.android.haitong.R;

import java.util.ArrayList;
import java.util.List;

/**
 * OTC，委托确认Dialog
 */
public class OTCEntrustDialog extends DialogImpl
{
    /**
     * Button for the OK checks and the hand-off to mOkListener; the cancel button below closes the
     * dialog without calling the listener.
     */
    private TextView                      mTvOk           = null;
    private TextView                      mTvCancel       = null;

    /** 存放委托类型的索引值 */
    private int                           mEntrustType    = -1;

    /** 产品名称 */
    private String                        mProductName    = null;

    /** 产品代号 */
    private String                        mProductCode    = null;

    /** 产品的产品价格 */
    private String                        mProductPrice   = "";

    /** 最大可买等最大可操作余额 */
    private TextView                      mTvMaxBuyLbl    = null;
    /**
     * Written only by a successful reply to requestMaxCount with at least one row; on an error or
     * an empty reply it keeps its previous text.
     */
    private TextView                      mTvMaxBuyVal    = null;

    /** 申购金额等委托输入相关值 */
    private TextView                      mTvBuyLbl       = null;
    /**
     * The OK handler reads the raw text and rejects it only when it is empty, cannot be parsed by
     * Double.parseDouble, or equals zero.
     */
    private EditText                      mEdtBuyVal      = null;

    /** 产品代号-产品名称标题 */
    private TextView                      mTvTitle        = null;

    /** 当前选中操作的关键信息 */
    private String                        mKeyWords       = null;

    /** 加载进度条 */
    private ProgressBar                   mProgressBar    = null;

    /**
     * OK goes ahead only when this box is checked; otherwise a reminder tip appears and the dialog
     * stays open.
     */
    private CheckBox                      mCbHasRead      = null;

    /** 最小申购金额、步长区域，有可能需要隐藏不显示 */
    private LinearLayout                  mLlMinAmountArea = null;                      // 申购相关
    private TextView                      mTvMinAmount     = null;
    private TextView                      mTvMinAmountLbl  = null;
    /**
     * The step row is shown, together with the minimum-amount row, only for types 0, 1 and 2; type
     * 0 reads the _SG keys and types 1 and 2 read the _RG keys.
     */
    private LinearLayout                  mLlStepArea      = null;
    private TextView                      mTvStep          = null;
    private TextView                      mTvStepLbl       = null;

    /** 相关委托的协议显示 */
    private TextView   mTvAgreements                =  null;

    /**
     * Bundle keys read by receiveData. Each one is optional: a missing key leaves the field at its
     * default, which is -1 for the type, null for name and code, and an empty string for the
     * price, minimum and step.
     */
    public static final String EXTRA_KEY_ENTRUSTTYPE = "key_entrusttype";
    public static final String EXTRA_KEY_PRODUCTNAME = "key_productname";
    public static final String EXTRA_KEY_PRODUCTCODE = "key_productcode";
    public static final String EXTRA_KEY_PRODUCTPRICE = "key_productprice";
    /**
     * The SG pair feeds type 0 only; the RG pair is shared by types 1 and 2, which differ only in
     * the unit suffix, '元' or '份'.
     */
    public static final String EXTRA_KEY_MINAMOUNT_SG = "key_minamount_sg";
    public static final String EXTRA_KEY_STEP_SG = "key_step_sg";
    public static final String EXTRA_KEY_MINAMOUNT_RG = "key_minamount_rg";
    public static final String EXTRA_KEY_STEP_RG = "key_step_rg";

    /** 电子合同的在线查询地址 */
    public static final String URL_AGREEMENTS = "http://www.securities.example/html/otc1/details/productAttachment/";

    /**
     * 委托确认的回调接口
     */
    public static interface OnOkListener
    {
        /**
         * Receives the label/value rows, a title built from the type's trade name, a warning
         * message and the entered text exactly as typed.
         */
        void onOk(ArrayList<NameValuePair> lstNameValue, String title, String msg, String text);
    }

    /** 确定委托之后的响应事件 */
    private OnOkListener mOkListener = null;

    /**
     * Passes the parent fragment straight to DialogImpl.
     */
    public OTCEntrustDialog(Fragment fmParent)
    {
        super(fmParent);
    }

    protected void initDialog()
    {
        // The layout must be set first, because every findViewById below looks its view up in it.
        setContentView(R.layout.trade_otcentrustdlg);

        mTvAgreements = (TextView) findViewById(R.id.item_tv_agreements);
        // Opens an agreement dialog. Its key_url is URL_AGREEMENTS plus mProductCode plus '/', so
        // a code of 'A1' gives the base followed by 'A1/', and a missing code gives 'null/'.
        mTvAgreements.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View paramView)
            {
                OTCAgreementDialog dlgXieyi = new OTCAgreementDialog(OTCEntrustDialog.this);
                Bundle bundle = new Bundle();
                bundle.putString("key_url", URL_AGREEMENTS + mProductCode + "/");
                dlgXieyi.setArguments(bundle);
                dlgXieyi.show();
            }
        });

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

        mTvOk = (TextView) findViewById(R.id.dlg_tv_ok);
        mTvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // An empty entry is reported before any parsing. Each tip starts with mKeyWords,
                // which reads 'null' if receiveData never set it.
                String buyVal = mEdtBuyVal.getText().toString();
                if (buyVal.length() == 0)
                {
                    showTip(mKeyWords + "不能为空!");
                }
                else
                {
                    // 校验交易值:
                    try
                    {
                        // Text such as 'abc' or '1.2.3' throws and ends in the catch below. '0',
                        // '0.0' and '-0' all compare equal to zero and get the zero tip.
                        double d = Double.parseDouble(buyVal);
                        if(d == 0)
                        {
                            showTip(mKeyWords + "不能为0!");
                        }
                        else
                        {
                            // The agreement box is checked only after the value passes, so a bad
                            // value is reported ahead of an unchecked box.
                            if(mCbHasRead.isChecked())
                            {
                                // The dialog closes before the listener runs; with no listener
                                // set, OK only closes it.
                                dismiss();

                                if (mOkListener != null)
                                {
                                    // Rows in display order: code, name, then the entered value
                                    // under a label made from mKeyWords, e.g. ('申购金额:', '1000').
                                    ArrayList<NameValuePair> lstPairs = new ArrayList<NameValuePair>();
                                    lstPairs.add(new NameValuePair("产品代码:", mProductCode));
                                    lstPairs.add(new NameValuePair("产品名称:", mProductName));
                                    lstPairs.add(new NameValuePair(mKeyWords + ":", buyVal));

                                    // FLAG_TRADENAMES is indexed by mEntrustType, so the received
                                    // type must be a valid index into it.
                                    String titleName = FLAG_TRADENAMES[mEntrustType];
                                    // The raw text, not the parsed double, is passed on, so
                                    // '1000.50' arrives unchanged.
                                    mOkListener.onOk(lstPairs, titleName + "委托确认", "注意：代销产品委托即时成交，且不可撤单！\n您是否确认以上OTC" + titleName + "委托？", buyVal);
                                }
                            }
                            else
                            {
                                showTip("请确认您已经阅读以上产品合同、产品说明书、产品风险揭示书!");
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Any exception thrown inside the try, not only one from parsing, ends
                        // here with the same input tip.
                        showTip(mKeyWords + "输入不正确，请确认后重新输入！");
                    }
                }
            }
        });
        mTvCancel = (TextView) findViewById(R.id.dlg_tv_cancel);
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Closes through finish(); mOkListener is never called on this path.
                finish();
            }
        });
    }

    /** 设置监听器 */
    public void setOnOkListener(OnOkListener listener)
    {
        // Replaces any earlier listener; null makes OK just close the dialog.
        mOkListener = listener;
    }

    /**
     * No work here; the dialog's state is filled by receiveData.
     */
    protected void initData()
    {
    }

    /**
     * Reads the extras, sets the title, then relabels the max and input rows by mEntrustType. A
     * null bundle leaves every view and field as it was.
     */
    protected void receiveData(Bundle aBundle)
    {
        if (aBundle != null)
        {
            if (aBundle.containsKey(EXTRA_KEY_ENTRUSTTYPE))
            {
                mEntrustType = aBundle.getInt(EXTRA_KEY_ENTRUSTTYPE);
            }

            if (aBundle.containsKey(EXTRA_KEY_PRODUCTNAME))
            {
                mProductName = aBundle.getString(EXTRA_KEY_PRODUCTNAME);
            }

            if (aBundle.containsKey(EXTRA_KEY_PRODUCTCODE))
            {
                mProductCode = aBundle.getString(EXTRA_KEY_PRODUCTCODE);
            }

            if (aBundle.containsKey(EXTRA_KEY_PRODUCTPRICE))
            {
                mProductPrice = aBundle.getString(EXTRA_KEY_PRODUCTPRICE);
            }

            // String concatenation turns missing parts into 'null': a code of 'A1' with no name
            // shows 'A1-null'.
            mTvTitle.setText(mProductCode + "-" + mProductName);

            // 申购相关特殊处理
            mLlMinAmountArea.setVisibility(View.GONE);
            // Both optional rows start hidden here, and only types 0, 1 and 2 show them again.
            mLlStepArea.setVisibility(View.GONE);

            // Type 0 shows amounts in yuan and takes the minimum and step from the _SG keys. A
            // missing key leaves just the unit, e.g. '元'.
            if (mEntrustType == 0)
            {
                mTvMaxBuyLbl.setText("　最大可申购:");
                mTvBuyLbl.setText("　　申购金额:");
                mEdtBuyVal.setHint("请输入申购金额!");
                mKeyWords = "申购金额";
                
                mLlMinAmountArea.setVisibility(View.VISIBLE);
                mLlStepArea.setVisibility(View.VISIBLE);
                
                // 显示*最小申购金额*
                String minAmount = "";
                if (aBundle.containsKey(EXTRA_KEY_MINAMOUNT_SG))
                {
                    minAmount = aBundle.getString(EXTRA_KEY_MINAMOUNT_SG);
                }
                mTvMinAmount.setText(minAmount + "元");
                mTvMinAmountLbl.setText("最小申购金额:");
                
                // 显示*申购金额步长*
                String step = "";
                if (aBundle.containsKey(EXTRA_KEY_STEP_SG))
                {
                    step = aBundle.getString(EXTRA_KEY_STEP_SG);
                }
                mTvStepLbl.setText("申购金额步长:");
                mTvStep.setText(step + "元");
            }
            else if (1 == mEntrustType)
            {
                // Type 1 takes the _RG minimum and step and shows them in yuan.
                mTvMaxBuyLbl.setText("　最大可认购:");
                mTvBuyLbl.setText("　　认购金额:");
                mEdtBuyVal.setHint("请输入认购金额!");
                mKeyWords = "认购金额";
                
                mLlMinAmountArea.setVisibility(View.VISIBLE);
                mLlStepArea.setVisibility(View.VISIBLE);
                
                String minAmount = "";
                if (aBundle.containsKey(EXTRA_KEY_MINAMOUNT_RG))
                {
                    minAmount = aBundle.getString(EXTRA_KEY_MINAMOUNT_RG);
                }
                mTvMinAmount.setText(minAmount + "元");
                mTvMinAmountLbl.setText("最小认购金额:");
                
                // 显示*认购金额步长*
                String step = "";
                if (aBundle.containsKey(EXTRA_KEY_STEP_RG))
                {
                    step = aBundle.getString(EXTRA_KEY_STEP_RG);
                }
                mTvStepLbl.setText("认购金额步长:");
                mTvStep.setText(step + "元");
            }
            else if (2 == mEntrustType)
            {
                // Type 2 reads the same _RG keys as type 1 and has the same max label, but shows
                // shares ('份').
                mTvMaxBuyLbl.setText("　最大可认购:");
                mTvBuyLbl.setText("　　认购份额:");
                mEdtBuyVal.setHint("请输入认购份额!");
                mKeyWords = "认购份额";
                
                mLlMinAmountArea.setVisibility(View.VISIBLE);
                mLlStepArea.setVisibility(View.VISIBLE);
                
                String minAmount = "";
                if (aBundle.containsKey(EXTRA_KEY_MINAMOUNT_RG))
                {
                    minAmount = aBundle.getString(EXTRA_KEY_MINAMOUNT_RG);
                }
                mTvMinAmount.setText(minAmount + "份");
                mTvMinAmountLbl.setText("最小认购份额:");
                
                // 显示*认购份额步长*
                String step = "";
                if (aBundle.containsKey(EXTRA_KEY_STEP_RG))
                {
                    step = aBundle.getString(EXTRA_KEY_STEP_RG);
                }
                mTvStepLbl.setText("认购份额步长:");
                mTvStep.setText(step + "份");
            }
            else if (3 == mEntrustType)
            {
                // Type 3 only relabels the rows; the minimum and step rows stay hidden.
                mTvMaxBuyLbl.setText("　最大可赎回:");
                mTvBuyLbl.setText("　　赎回份额:");
                mEdtBuyVal.setHint("请输入赎回份额!");
                mKeyWords = "赎回份额";
            }
            else if (mEntrustType == 4 || mEntrustType == 10 || mEntrustType == 8 || mEntrustType == 6)
            {
                // Types 4, 6, 8 and 10 share the buy labels, and types 5, 7, 9 and 11 share the
                // sell labels in the next branch.
                mTvMaxBuyLbl.setText("最大可买:");
                mTvBuyLbl.setText("买入数量:");
                mEdtBuyVal.setHint("请输入买入数量!");
                mKeyWords = "买入数量";
            }
            else if (mEntrustType == 5 || mEntrustType == 11 || mEntrustType == 9 || mEntrustType == 7)
            {
                mTvMaxBuyLbl.setText("最大可卖:");
                mTvBuyLbl.setText("卖出数量:");
                mEdtBuyVal.setHint("请输入卖出数量!");
                mKeyWords = "卖出数量";
            }
            else
            {
                // Any other value falls here, including the default -1 when no type key was
                // received.
                mTvMaxBuyLbl.setText("最大可交易:");
                mTvBuyLbl.setText("　交易数量:");
                mEdtBuyVal.setHint("请输入交易数量!");
                mKeyWords = "交易数量";
            }
        }
    }
    
    /**
     * 请求最大值的校验。
     */
    private void requestMaxCount()
    {
        // Skips the request while the type is still -1. Any value of 0 or more is used directly as
        // an index into FLAG_QUERYMAXCOUNT.
        if (mEntrustType >= 0)
        {
            TradeManager tradeManager = TradeManager.getInstance(getContext());
            // Sends request 4219 through an anonymous proxy. onSend fills the fields, the start
            // and finish callbacks show and hide the progress bar, and onReceive or onRequestFail
            // report the outcome.
            tradeManager.sendData((short) 4219, new IPackageProxy()
            {
                @Override
                public void onSend(TradeDataHelper sender)
                {
                    // The price is sent exactly as received: an empty string when no price extra
                    // was given.
                    sender.set("entrust_price", mProductPrice);
                    sender.set("entrust_type", FLAG_QUERYMAXCOUNT[mEntrustType]);
                    sender.set("product_no", mProductCode);
                    UserInfo userInfo = UserInfo.getInstance();
                    AbstractUserInfo user = userInfo.getUser(1);
                    // Uses the first OTC securities account of the user from getUser(1), or an
                    // empty account string when that list is empty.
                    List<SecAccountInfo> accounts = user.getSecAccountsForOTC();
                    if (accounts.size() > 0)
                    {
                        sender.set("sec_account", accounts.get(0).getAccount());
                    }
                    else
                    {
                        sender.set("sec_account", "");
                    }
                }

                @Override
                public void onReceive(TradeDataHelper receiver)
                {
                    super.onReceive(receiver);

                    // 获取返回码
                    int iResponse = receiver.getResponseCode();
                    // 获取返回信息
                    String strMsg = receiver.getResponseMsg();
                    // Errors are checked in two steps. A nonzero response code shows the response
                    // message; otherwise a nonzero result code shows the result message. Rows are
                    // read only when both codes are 0.
                    if (iResponse != 0)
                    {
                    	showTip(strMsg);
                    }
                    else
                    {
                        int iResult = receiver.getResultCode();
                        strMsg = receiver.getResultMsg();

                        // 请求失败
                        if (iResult != 0)
                        { 
                        	showTip(strMsg);
                        }
                        // 请求成功
                        else
                        {
                            // 获取返回行数
                            int iRow = receiver.getRowCount();
                            // A reply with no rows leaves the max value text unchanged.
                            if(iRow > 0)
                            {
                                // Only row 0 is read, even when more rows come back; '--' is given
                                // to get as its third argument.
                                String enableAmt = receiver.get(0, "max_num", "--");
                                mTvMaxBuyVal.setText(enableAmt);
                            }
                        }
                    }
                }

                @Override
                public void onRequestStart()
                {
                    // The progress bar stays visible for the life of the request; onRequestFinish
                    // hides it again.
                    if (mProgressBar != null)
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onRequestFinish()
                {
                    if (mProgressBar != null)
                    {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onRequestFail(String msg)
                {
                    // The failure message passed in is shown as it is.
                    showTip(msg);
                }
            });
        }
    }
    
    @Override
    protected void onDialogResume()
    {
        super.onDialogResume();
        // Each call to onDialogResume sends the max query again, so the max figure is refreshed
        // every time.
        requestMaxCount();
    }

    /**
     * No work here; the max value arrives through the proxy's onReceive.
     */
    @Override
    protected void updateFromTrade(TradePackageImpl pkg)
    {
    }
};
