/*
 * Lets the user move funds between two fund accounts of the same currency. On each resume the page
 * loads every bank and fund account row with trade function 3229 into mLstBanks. updateAccounts
 * then filters those rows by the selected currency into mLstCurrBanks and renders that list into
 * both the out-account and in-account items, so spinner positions index straight into
 * mLstCurrBanks. The submit button validates the amount, shows a confirmation built from the
 * selected rows and, on OK, sends function 3025. A successful reply shows an alert whose dismissal
 * clears the amount and reloads the accounts.
 */
package cn.ixrira.page.trade.transfer;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.TradeMultiImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: InnerTransferPage
 * @Description: 内转界面
 */
public class InnerTransferPage extends TradeMultiImpl
{
	private FormView mFormView = null;
	
	private FormItem mCurrencyItem = null;
	private Spinner mSpCurrency = null;
	private FormItem mOutAccountItem = null;
	private Spinner mSpOutAccount = null;
	private FormItem mInAccountItem = null;
	private FormItem mBalanceItem = null;
	private FormItem mMoneyItem = null;
	private EditText mEdtMoney = null;
	private FormItem mBtnsItem = null;
	private Button mBtnClear = null;
	private Button mBtnSubmit = null;

    /**
     * Keys of the per-account maps built from each row of the bank-list reply.
     */
    private final String ITEM_BANKNAME = "item_bankname";
    private final String ITEM_BANKCODE = "item_bankcode";
    private final String ITEM_BANKACCOUNT = "item_bankaccount";
    private final String ITEM_FUNDACCOUNT = "item_fundaccount";
    private final String ITEM_CHECK_BANKPWD = "item_check_bankpwd";
    private final String ITEM_CHECK_FUNDPWD = "item_check_fundpwd";
    private final String ITEM_CURRENCY = "item_currency";
    private final String ITEM_INNER_TRANSABLE = "item_inner_transable";

    /**
     * Holds all account rows from the last bank-list reply and is refilled from scratch on every
     * load.
     */
    private List<Map<String, Object>> mLstBanks = new ArrayList<Map<String, Object>>();
    /**
     * Holds the rows of mLstBanks that match the selected currency, in the same order; both
     * account items are rendered from it, so their positions are its indices.
     */
    private List<Map<String, Object>> mLstCurrBanks = new ArrayList<Map<String, Object>>();
	/**
	 * Created in initData; the amount field's touch listener and resetData both call it, so it
	 * must exist before either runs.
	 */
	private KeyboardHelper mKeyboardHelper = null;

	@Override
	protected void initPage()
	{
		mFormView = (FormView)findViewById(R.id.innertransfer_form);

		mCurrencyItem = mFormView.getItem(R.id.innertransfer_item_currency);
		mSpCurrency = (Spinner)mCurrencyItem.getView("val");
		mSpCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // Changing the currency refilters the accounts and re-renders both account items.
                updateAccounts();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
		
		mOutAccountItem = mFormView.getItem(R.id.innertransfer_item_outaccount);
		mSpOutAccount = (Spinner)mOutAccountItem.getView("val");
		mSpOutAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
			    // With no account for the currency there is no row to read, so the balance shows
			    // "--"; otherwise the position picks the row, so position 1 shows the transferable
			    // amount of the second matching account.
			    if (mLstCurrBanks.size() > 0)
			    {
                    Map<String,Object> map = mLstCurrBanks.get(position);
                    String currBalance = (String)map.get(ITEM_INNER_TRANSABLE);
                    mBalanceItem.setValue("val", currBalance);
			    }
			    else
			    {
                    mBalanceItem.setValue("val", "--");
			    }
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
            {
            }
		});
		
		mInAccountItem = mFormView.getItem(R.id.innertransfer_item_inaccount);
		
		mBalanceItem =  mFormView.getItem(R.id.innertransfer_item_balance);

		mMoneyItem = mFormView.getItem(R.id.innertransfer_item_money);
		mEdtMoney = (EditText)mMoneyItem.getView("val");
		mEdtMoney.setOnTouchListener(new View.OnTouchListener()
		{
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1)
            {
                // Returning true consumes the touch, so the field's own touch handling is skipped
                // and only the custom number keyboard appears.
                mKeyboardHelper.showKeyboard(mEdtMoney, R.xml.keyboard_stock_numbers);
                return true;
            }
        });

		mBtnsItem = mFormView.getItem(R.id.innertransfer_btns_item);		
        mBtnClear = (Button)mBtnsItem.getView("btn_clear");
        mBtnClear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				resetData();
			}
		});
        mBtnSubmit = (Button)mBtnsItem.getView("btn_submit");
        mBtnSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Without any account for the currency there is nothing to select, so submission
                // stops at a tip.
                if (mLstCurrBanks.size() == 0)
                {
                    showTip("没有可用账户!");
                }
                else
                {
                    // 金额校验
                    final String money = mEdtMoney.getText().toString();
                    // An empty amount, or one that parses to zero such as "0.00", stops here with
                    // a tip.
                    if (money.length() == 0)
                    {
                        showTip("请输入转账金额!");
                        return;
                    }
                    try
                    {
                        if (Double.parseDouble(money) == 0)
                        {
                            showTip("转账金额不能为0!");
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                    
                    // 弹出确认对话框
                    final int currencyIndex = (Integer)mCurrencyItem.getValue("val");
                    // The currency spinner position is used directly as an index into
                    // CURRENCYS_VALUES and CURRENCYS_NAMES, so those arrays must follow the order
                    // of the three options rendered in initData.
                    final String currency = CURRENCYS_VALUES[currencyIndex];
                    // The in and out positions index into mLstCurrBanks because both items were
                    // rendered from that list.
                    final Map<String,Object> inmap = mLstCurrBanks.get((Integer)mInAccountItem.getValue("val"));
                    final Map<String,Object> outmap = mLstCurrBanks.get((Integer)mOutAccountItem.getValue("val"));
                    final String inFundAccount = (String)inmap.get(ITEM_FUNDACCOUNT);
                    final String outFundAccount = (String)outmap.get(ITEM_FUNDACCOUNT);
                    final String inBankName = (String)inmap.get(ITEM_BANKNAME);
                    final String outBankName = (String)outmap.get(ITEM_BANKNAME);
                    final ConfirmListDialog dlg = new ConfirmListDialog(InnerTransferPage.this);
                    dlg.setTitle("提示");
                    dlg.setMessage("是否提交内转委托?");
                    dlg.addPair(new NameValuePair("币种", CURRENCYS_NAMES[currencyIndex]));
                    dlg.addPair(new NameValuePair("转入账户", inBankName + "(" + inFundAccount + ")"));
                    dlg.addPair(new NameValuePair("转出账户", outBankName + "(" + outFundAccount + ")"));
                    dlg.addPair(new NameValuePair("转账金额", money));
                    // The request goes out only after OK, using the values captured when the
                    // dialog was built, so edits made to the form while the dialog is open do not
                    // change what is sent.
                    dlg.setOnOkListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            requestInnerTransfer(currency, money, inFundAccount, outFundAccount);
                        }
                    });
                    dlg.show();
                }
            }
        });
	}

	@Override
	protected void initData()
	{
	    // 构造键盘辅助类
	    mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
	    mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
	    mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener()
        {
            @Override
            public void onShift()
            {
            }

            @Override
            public void onDone()
            {
            }

            // The change key toggles whichever edit text is currently attached between the number
            // and letter keyboard layouts.
            @Override
            public void onChange()
            {
                // 切换键盘
                if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers)
                {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
                }
                else
                {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
                }
            }
	    });
	    
		// 渲染表单项
		mCurrencyItem.render("{lbl:币种类别,val:[人民币,港币,美元]}");
		// The account items get only their labels here; their entries come from updateAccounts
		// once the bank list arrives.
		mOutAccountItem.render("{lbl:转出账户}");
		mInAccountItem.render("{lbl:转入账户}");
		mBalanceItem.render("{lbl:可转金额}");
		mMoneyItem.render("{lbl:转账金额}");
		mBtnsItem.render("{btn_submit:转账}");
		
		// 显示键盘
        mKeyboardHelper.showKeyboard(mEdtMoney, R.xml.keyboard_stock_numbers);
	}

	/**
	 * Clears only the amount and brings back the number keyboard; the selected currency and
	 * accounts stay as they are. The clear button calls it, and so does the dismissal of a
	 * successful transfer alert.
	 */
	@Override
	protected void resetData()
	{
        mEdtMoney.setText("");
        mKeyboardHelper.showKeyboard(mEdtMoney, R.xml.keyboard_stock_numbers);
    }
	
    @Override
    protected void onPageResume()
    {
        super.onPageResume();

        // 发起数据请求
        requestData();
    }
    
    @Override
    public void requestData()
    {
        // Each refresh reloads the full account list, which in turn re-renders the account items.
        requestBankList();
    }
	
	/**
	 * 查询银行列表
	 */
    private void requestBankList()
    {
        TradeManager mange = TradeManager.getInstance(getContext());
        // Function 3229 is sent with no fields; a progress indicator is shown for the life of the
        // request, and a failure only shows a tip.
        mange.sendData(getBizType(), (short) 3229, new IPackageProxy()
        {
            @Override
            public void onRequestStart()
            {
                showProgress();
            }

            @Override
            public void onRequestFinish()
            {
                dismissProgress();
            }

            @Override
            public void onRequestFail(String msg)
            {
                showTip(msg);
            }

            @Override
            public void onSend(TradeDataHelper helper)
            {
            }

            @Override
            public void onReceive(TradeDataHelper helper)
            {
                // 大的应答码和提示信息
                int code = helper.getResponseCode();
                // A non-zero response code is a transport failure and a non-zero result code is a
                // business failure; both return before mLstBanks is touched, so the previous list
                // and items remain.
                if (0 != code)
                {
                    showTip(helper.getResponseMsg());
                    return;
                }

                // 服务器返回的成功/失败
                int resultCode = helper.getResultCode();
                if (0 != resultCode)
                {
                    showTip(helper.getResultMsg());
                    return;
                }

                // 成功则添加数据
                int count = helper.getRowCount();
                // Clearing before the refill keeps repeated resumes from duplicating rows.
                mLstBanks.clear();
                for (int i = 0; i < count; i++)
                {
                    Map<String,Object> map = new HashMap<String,Object>();
                    String bankName = helper.get(i,"bank_name","--");
                    String currencyName = helper.get(i,"currency_name","--");
                    map.put(ITEM_BANKNAME, bankName);
                    map.put(ITEM_BANKCODE, helper.get(i,"bank_code",""));
                    map.put(ITEM_BANKACCOUNT, helper.get(i,"bank_account",""));
                    map.put(ITEM_FUNDACCOUNT, helper.get(i,"fund_account",""));
                    map.put(ITEM_CURRENCY, helper.get(i,"currency",""));
                    map.put(ITEM_INNER_TRANSABLE, helper.get(i,"inner_transable",""));
                    String bkpwd = helper.get(i,"chk_bkpwd_out","");
                    // The password-check flags become booleans: "1" gives true, and any other
                    // value, including the empty fallback, gives false.
                    map.put(ITEM_CHECK_BANKPWD, "1".equals(bkpwd)?true:false);
                    String fdpwd = helper.get(i,"chk_fundpwd_out","");
                    map.put(ITEM_CHECK_FUNDPWD, "1".equals(fdpwd)?true:false);
                    
                    mLstBanks.add(map);
                }
                
                // 更新账号列表
                updateAccounts();
            }
        });
    }
    
    /**
     * 发起内转请求
     * @param amount transfer amount
     */
    private void requestInnerTransfer(final String currency,
                                      final String amount,
                                      final String inFundAccount,
                                      final String outFundAccount)
    {
        TradeManager mange = TradeManager.getInstance(getContext());
        // Function 3025 carries both fund accounts, the currency code and the amount text exactly
        // as typed.
        mange.sendData(getBizType(), (short) 3025, new IPackageProxy()
        {
            @Override
            public void onRequestStart()
            {
                showProgress();
            }

            @Override
            public void onRequestFinish()
            {
                dismissProgress();
            }

            @Override
            public void onRequestFail(String msg)
            {
                showTip(msg);
            }

            @Override
            public void onSend(TradeDataHelper helper)
            {
                // 发送数据
                helper.set("fund_account_in", inFundAccount);
                helper.set("fund_account_out", outFundAccount);
                helper.set("fund_pwd", "");
                helper.set("currency", currency);
                helper.set("transfer_balance", amount);
            }

            @Override
            public void onReceive(TradeDataHelper helper)
            {
                // 大的应答码和提示信息
                int code = helper.getResponseCode();
                if (0 != code)
                {
                    showTip(helper.getResponseMsg());
                    return;
                }

                // 服务器返回的成功/失败
                int resultCode = helper.getResultCode();
                if (0 != resultCode)
                {
                    showTip(helper.getResultMsg());
                    return;
                }
                
                // 提示消息
                String msg = helper.getResultMsg();
                // The alert appears only on success; dismissing it clears the amount and reloads
                // the account list, so the transferable amounts are refreshed.
                showAlert(msg, new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface arg0)
                    {
                        // 重设界面
                        resetData();
                        // 刷新列表数据
                        requestData();
                    }
                });
                
                // 读取首行委托结果
                int count = helper.getRowCount();
                if (count > 0)
                {
                    String ret_code = helper.get(0,"ret_code","");
                    String ret_msg = helper.get(0,"ret_msg","");
                    String serial_no = helper.get(0,"serial_no","");
                }
            }
        });
    }

    
    /**
     * 更新货币账号列表
     */
    private void updateAccounts()
    {
        // 清空已输入的可用金额
        mBalanceItem.setValue("val","--");
        // The balance display and the filtered list are reset first, so a currency with no
        // accounts leaves the balance at "--" and renders an empty entry list.
        mLstCurrBanks.clear();
        int count = mLstBanks.size();
        
        // 筛选对应币种账号
        int index = (Integer)mCurrencyItem.getValue("val");
        // The spinner position selects the currency code; for example, position 1 picks the second
        // entry of CURRENCYS_VALUES and keeps only the rows whose currency field equals it.
        String currentCurrency = CURRENCYS_VALUES[index];
        for (int i = 0; i < count; i++)
        {
            Map<String,Object> map = mLstBanks.get(i);
            String currency = (String)map.get(ITEM_CURRENCY);
            if (currentCurrency.equals(currency))
            {
                mLstCurrBanks.add(map);
            }
        }

        // 更新列表及默认选项
        JSONArray jsArr = new JSONArray();
        for (int i = 0; i < mLstCurrBanks.size(); i++)
        {
            Map<String,Object> map = mLstCurrBanks.get(i);
            String bankName = (String)map.get(ITEM_BANKNAME);
            String fundAccount = (String)map.get(ITEM_FUNDACCOUNT);
            // Each entry reads as the bank name followed by the fund account in parentheses, the
            // same text the confirmation dialog shows.
            jsArr.put(bankName + "(" + fundAccount + ")");
        }
        JSONObject jsObj1 = new JSONObject();
        try
        {
            jsObj1.put("val", jsArr);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // The same JSON object is rendered into both items, so their positions stay aligned with
        // mLstCurrBanks.
        mOutAccountItem.render(jsObj1);
        mInAccountItem.render(jsObj1);
    }
	
    @Override
    public void onPageBarMenuItemSelected(int menuId, BarMenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        
        switch (itemId)
        {
        // Item 0 closes the page.
        case 0:
        {
            finish();
            break;
        }
        }
    }
}
