/*
 * A form for setting a reserved amount for a client account and currency. receiveData builds mMap
 * from the bundle's key_map, or from "人民币" and the current user's client id when that entry is
 * missing. initData then labels the fields, copies mMap into them and sets up the custom keyboard.
 * The account and currency fields are filled only if receiveData has set mMap before initData
 * runs. Submit validates the amount, shows a confirmation dialog, and on OK sends trade request
 * 3315. Dismissing the success alert calls resetData.
 */
package cn.ixrira.page.trade.cashwin;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.SerializableMap;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.utils.CheckInputUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.HashMap;
import java.util.Map;

/**
 * 预留金额设置界面
 */
public class CWMoneySetPage extends TradeImpl
{
	private FormView mFormView = null;
	private FormItem mAccountItem = null;
	private FormItem mCurrencyItem = null;
	private FormItem mMoneyItem = null;
	private EditText mEdtMoney = null;
	private FormItem mBtnsItem = null;
	private FormItem mHintItem = null;
	private Button mBtnSubmit = null;

	private KeyboardHelper mKeyboardHelper = null;
	/**
	 * Holds currency_name and client_id for display; it is null when receiveData was given a null
	 * bundle.
	 */
	private Map<String, Object> mMap = null;

	@Override
	protected void initPage()
	{
		mFormView = (FormView) findViewById(R.id.cwmoneyset_form);
		mHintItem = mFormView.getItem(R.id.cwmoneyset_item_hint);
		mAccountItem = mFormView.getItem(R.id.cwmoneyset_item_account);
		mCurrencyItem = mFormView.getItem(R.id.cwmoneyset_item_currency);
		mMoneyItem = mFormView.getItem(R.id.cwmoneyset_item_money);
		mEdtMoney = ((EditText) mMoneyItem.getView("val"));
		// Returning true consumes the touch, so the EditText's own handling is skipped and only
		// the custom numeric keyboard opens.
		mEdtMoney.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				mKeyboardHelper.showKeyboard(mEdtMoney,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mBtnsItem = mFormView.getItem(R.id.cwmoneyset_item_btns);
		mBtnSubmit = ((Button) mBtnsItem.getView("btn_submit"));
		mBtnSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Captured as final so the OK listener sends exactly the amount shown in the
				// dialog, even if the field changes afterwards.
				final String money = mEdtMoney.getText().toString();
				// checkMoney returns null for acceptable input and otherwise the message to show,
				// which stops the submit.
				String tip = CheckInputUtils.checkMoney("预留金额", money);
				if (tip != null)
				{
					showTip(tip);
					return;
				}
				ConfirmListDialog dlg = new ConfirmListDialog(CWMoneySetPage.this);
				dlg.setTitle("委托提示");
				dlg.addPair(new NameValuePair("客户号", (String) mAccountItem
						.getValue("val")));
				dlg.addPair(new NameValuePair("币种", (String) mCurrencyItem
						.getValue("val")));
				dlg.addPair(new NameValuePair("预留金额", money));
				dlg.setMessage("是否确定提交以上委托?");
				dlg.setOnOkListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						requestMoneySet(money);
					}
				});
				dlg.show();
			}
		});
	}

	@Override
	protected void initData()
	{
		mAccountItem.render("{lbl:客户号}");
		mCurrencyItem.render("{lbl:币种}");
		mMoneyItem.render("{lbl:预留金额}");
		mBtnSubmit.setText("设置");
		mHintItem.setValue("val", getContext().getResources().getString(R.string.txt_cashwin_hint));
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.setPreviewEnabled(false);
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
			@Override
			public void onChange()
			{
				// The change key toggles between the numeric and letter layouts on whichever field
				// currently owns the keyboard.
				if(mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers)
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				else
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
			}
		});
		// Without mMap the account and currency fields stay blank, and the confirmation dialog
		// then shows their empty values.
		if (mMap != null)
		{
			String curName = (String) mMap.get("currency_name");
			String clientId = (String) mMap.get("client_id");
			mCurrencyItem.setValue("val", curName);
			mAccountItem.setValue("val", clientId);
		}
		mKeyboardHelper.showKeyboard(mEdtMoney,
				R.xml.keyboard_stock_numbers);
	}

	@Override
	protected void resetData()
	{
		// Clears only the amount; account and currency stay as received. The numeric keyboard
		// reopens for the next entry.
		mEdtMoney.setText("");
		mKeyboardHelper.showKeyboard(mEdtMoney,
				R.xml.keyboard_stock_numbers);
	}

	@Override
	protected void receiveData(Bundle bundle)
	{
		if (bundle != null)
		{
			// The entry holds a row map wrapped in SerializableMap under key_map.
			if (bundle.containsKey("key_map"))
			{
				SerializableMap m = (SerializableMap) bundle
						.getSerializable("key_map");
				mMap = m.getMap();
			}
			// Reached when the bundle has no key_map or its map is null, provided no earlier call
			// already set mMap. The defaults use user 1's client id and a fixed currency name.
			if (mMap == null)
			{
				mMap = new HashMap<String, Object>();
				AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
				mMap.put("currency_name", "人民币");
				mMap.put("client_id", userInfo.getClientId());
			}
		}
	}

	/**
	 * 预留资金设置
	 */
	private void requestMoneySet(final String money)
	{
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3315, new IPackageProxy()
		{
			@Override
			public void onSend(TradeDataHelper helper)
			{
				// The amount is sent exactly as typed, after checkMoney has accepted it.
				helper.set("reserve_amt", money);
			}

			@Override
			public void onReceive(TradeDataHelper helper)
			{
				// Both the transport response code and the business result code must be 0 before
				// success is reported; otherwise only a tip is shown and the form is kept.
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if(responseCode != 0)
				{
					showTip(responseMsg);
					return;
				}
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if (resultCode != 0)
				{
					showTip(resultMsg);// 错误信息
					return;
				}
				int rowCount = helper.getRowCount();
				String msg = helper.getResultMsg();
				// The server's result message is shown as the success alert. Clearing the form
				// waits until the user dismisses it.
				showAlert(msg, new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						resetData();
					}
				});
				if (rowCount > 0)
				{
					helper.get(0, "entrust_no", "");
				}
			}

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

			// Network-level failures only show the error text, and the entered amount is kept for
			// a retry.
			@Override
			public void onRequestFail(String error)
			{
				showTip(error);
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		switch (menuitem.getItemId())
		{
		case 0:
			finish();
			break;
		}
	}
}
