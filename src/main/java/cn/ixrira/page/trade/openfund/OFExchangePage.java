/*
 * Runs the form for exchanging shares of one open fund into another, from the outgoing fund code
 * and share amount to a submitted order. Typing a six-character outgoing code triggers a share
 * query, which fills the fund name, company, available shares and the ta_code/ta_account pair. The
 * query then moves the keyboard to the incoming code field. A six-character incoming code triggers
 * a fund query, which fills that fund's name and moves the keyboard to the share field. Submit
 * validates the three inputs, asks for confirmation, then sends the exchange with the stored ta
 * pair. A successful reply clears the form once its alert is dismissed.
 */
package cn.ixrira.page.trade.openfund;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

/**
 * 类名: {@link OFExchangePage}<br/>
 * 功能: 开放式基金转换<br/>
 */
public class OFExchangePage extends TradeImpl {
    /**
     * Bundle key a caller uses to pass a fund code that receiveData stores and initData writes
     * into the outgoing code field.
     */
    public static final String EXTRA_KEY_FUND_CODE = "key_fund_code";

    private FormView mFormView = null;

    private FormItem mInCodeItem = null;
    private EditText mEdtInCode = null;

    private FormItem mOutCodeItem = null;
    private EditText mEdtOutCode = null;

    private FormItem mTaNameItem = null;
    private FormItem mBalanceItem = null;

    private FormItem mShareItem = null;
    private EditText mEdtShare = null;

    private FormItem mBtnsItem = null;
    private Button mBtnClear = null;
    private Button mBtnSubmit = null;

    /**
     * Outgoing fund's ta_code and ta_account from the share query; requestExchange reads them when
     * building the order, and "" means no query has succeeded for the current outgoing code.
     */
    private String mTaCode = "";
    private String mTaAccount = "";

    private KeyboardHelper mKeyboardHelper = null;

    /**
     * Preset outgoing code from the bundle; it stays "" when no bundle or key was given.
     */
    private String mFundCode = "";

    @Override
    protected void initPage() {
        mFormView = (FormView) findViewById(R.id.ofexchange_form);

        mInCodeItem = mFormView.getItem(R.id.ofexchange_item_incode);
        mEdtInCode = (EditText) mInCodeItem.getView("val_code");
        // Returning true consumes the touch, so the EditText's own touch handling does not run and
        // input comes through the custom keyboard; mKeyboardHelper is created in initData, so
        // these listeners rely on it having run.
        mEdtInCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtInCode, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        mEdtInCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                String fundCode = mEdtInCode.getText().toString();

                // A query is sent only when exactly six characters are present, so partial codes
                // and codes of other lengths send nothing.
                if (fundCode.length() == 6) {
                    requestFundInfo(fundCode);
                }
            }
        });

        mOutCodeItem = mFormView.getItem(R.id.ofexchange_item_outcode);
        mEdtOutCode = (EditText) mOutCodeItem.getView("val_code");
        mEdtOutCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtOutCode, R.xml.keyboard_stock_numbers);
                return true;
            }
        });
        mEdtOutCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                String fundCode = mEdtOutCode.getText().toString();
                // Any edit to the outgoing code drops the ta pair first, so a pair from a
                // previously queried fund cannot be sent with a different code.
                mTaCode = "";
                mTaAccount = "";

                // The share query fires each time the text reaches six characters, including the
                // setText calls in initData.
                if (fundCode.length() == 6) {
                    requestShareInfo(fundCode);
                }
            }
        });
        
        mBalanceItem = mFormView.getItem(R.id.ofexchange_item_balance);
        mTaNameItem = mFormView.getItem(R.id.ofexchange_item_taname);

        mShareItem = mFormView.getItem(R.id.ofexchange_item_share);
        // The share field shows the numeric keyboard on touch, like the code fields, but has no
        // text watcher, so it triggers no query.
        mEdtShare = (EditText) mShareItem.getView("val");
        mEdtShare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mKeyboardHelper.showKeyboard(mEdtShare, R.xml.keyboard_stock_numbers);
                return true;
            }
        });

        mBtnsItem = mFormView.getItem(R.id.ofexchange_item_btns);
        mBtnClear = (Button) mBtnsItem.getView("btn_clear");
        mBtnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing reuses resetData, the same reset run after a successful exchange.
                resetData();
            }
        });
        mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run outgoing code, incoming code, then share; the first failure shows a
                // tip and returns, so at most one tip appears per tap.
                final String outCode = mEdtOutCode.getText().toString();
                String outName = (String) mOutCodeItem.getValue("val_name");
                if (outCode.length() == 0) {
                	showTip("请输入转出基金代码!");
                	return;
                } else if (outCode.length() != 6) {
                	showTip("转出基金代码输入不正确!");
                	return;
                }

                final String inCode = mEdtInCode.getText().toString();
                String inName = (String) mInCodeItem.getValue("val_name");
                if (inCode.length() == 0) {
                	showTip("请输入转入基金代码!");
                	return;
                } else if (inCode.length() != 6) {
                	showTip("转入基金代码输入不正确!");
                	return;
                }

                // The share must parse as a double and be non-zero; for example "0.00" parses to 0
                // and is rejected, "abc" throws and is rejected, and "12.5" passes and is sent as
                // typed.
                final String share = mEdtShare.getText().toString();
                if (share.length() == 0) {
                	showTip("请输入转换份额!");
                	return;
                } else {
                    try {
                        double val = Double.parseDouble(share);
                        if (val == 0) {
                        	showTip("转换份额不能为0!");
                        	return;
                        }
                    } catch (Exception e) {
                    	showTip("转换份额输入不正确!");
                    	return;
                    }
                }

                String taName = (String) mTaNameItem.getValue("val");

                // Displayed names and the company name are read back from the form items, so the
                // dialog shows whatever the last successful queries wrote there.
                ConfirmListDialog dlg = new ConfirmListDialog(OFExchangePage.this);
                dlg.setTitle("委托提示");
                dlg.setMessage("是否确认提交以上基金转换委托?");
                dlg.addPair(new NameValuePair("基金公司", taName));
                dlg.addPair(new NameValuePair("转出基金代码", outCode));
                dlg.addPair(new NameValuePair("转出基金名称", outName));
                dlg.addPair(new NameValuePair("转入基金代码", inCode));
                dlg.addPair(new NameValuePair("转入基金名称", inName));
                dlg.addPair(new NameValuePair("转换份额", share));
                // The order is sent only from the dialog's OK button, using the code and share
                // strings captured when Submit was tapped.
                dlg.setOnOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestExchange(inCode, outCode, share);
                    }
                });
                dlg.show();
            }
        });
    }

    @Override
    protected void initData() {
        // The keyboard helper must exist before the first showKeyboard call below and before any
        // of the touch listeners from initPage fire.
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
                // The change key toggles the keyboard attached to the current field between the
                // numeric and letter layouts.
                if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(),
                            R.xml.keyboard_stock_letters);
                } else {
                    mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(),
                            R.xml.keyboard_stock_numbers);
                }
            }
        });

        // These render calls set the labels and button captions on the items fetched in initPage,
        // so initPage must have run first.
        mInCodeItem.render("{lbl:转入基金}");
        mOutCodeItem.render("{lbl:转出基金}");
        mBalanceItem.render("{lbl:可转份额}");
        mShareItem.render("{lbl:转换份额}");
        mBtnsItem.render("{btn_clear:清空,btn_submit:转换}");
        mTaNameItem.render("{lbl:基金公司}");

        // Setting the outgoing code last runs its text watcher: a six-character preset starts the
        // share query at once, while the default "" only clears the ta pair.
        mKeyboardHelper.showKeyboard(mEdtOutCode, R.xml.keyboard_stock_numbers);

        mEdtOutCode.setText(mFundCode);
    }

    @Override
    protected void resetData() {
        // Each setText("") below also runs that field's watcher with length 0, which sends no
        // query.
        mTaCode = "";
        mTaAccount = "";

        mEdtInCode.setText("");
        mEdtOutCode.setText("");
        mOutCodeItem.setValue("val_name", "");
        mInCodeItem.setValue("val_name", "");
        mEdtShare.setText("");
        mTaNameItem.setValue("val", "");
        mBalanceItem.setValue("val", "");

        // After a reset, input starts again at the outgoing code, matching initData.
        mKeyboardHelper.showKeyboard(mEdtOutCode, R.xml.keyboard_stock_numbers);
    }

    @Override
    protected void receiveData(Bundle bundle) {
        // Without a bundle or the key, mFundCode keeps its previous value, which starts as "".
        if (bundle != null) {
            if (bundle.containsKey(EXTRA_KEY_FUND_CODE)) {
                mFundCode = bundle.getString(EXTRA_KEY_FUND_CODE);
            }
        }
    }

    private void requestFundInfo(final String code) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // Sends request function 3407 with fund_code; onRequestStart and onRequestFinish wrap the
        // call in the progress indicator.
        tradeManager.sendData((short) 3407, new IPackageProxy() {
            @Override
            public void onSend(TradeDataHelper tradeDataHelper) {
                tradeDataHelper.set("fund_code", code);
            }

            @Override
            public void onRequestFail(String msg) {
                showTip(msg);
            }

            @Override
            public void onReceive(TradeDataHelper tradeDataHelper) {
                // Replies are checked at two levels: a non-zero response code, then a non-zero
                // result code, shows its message, and only when both are zero are the rows read.
                int responseCode = tradeDataHelper.getResponseCode();
                String responseMsg = tradeDataHelper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                } else {
                	responseCode = tradeDataHelper.getResultCode();
                    responseMsg = tradeDataHelper.getResultMsg();
                    if (responseCode != 0) {
                        showTip(responseMsg);
                    } else {
                    	// Only the first row is read, and an empty result changes nothing on the
                    	// form.
                    	int count = tradeDataHelper.getRowCount();
                        if (count > 0) {
                            String fNav = tradeDataHelper.get(0, "fund_nav", "");
                            String fStatusName = tradeDataHelper.get(0, "fund_status_name", "");
                            String chargeName = tradeDataHelper.get(0, "charge_name", "");
                            String fundName = tradeDataHelper.get(0, "fund_name", "");

                            // The first row's fund_name becomes the incoming fund's displayed
                            // name, which the confirmation dialog later shows.
                            mInCodeItem.setValue("val_name", fundName);

                            // With the incoming fund resolved, the keyboard moves to the share
                            // field, the last input in the flow.
                            mKeyboardHelper.showKeyboard(mEdtShare, R.xml.keyboard_stock_numbers);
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
        });
    }

    private void requestShareInfo(final String code) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // Sends request function 3401 for the outgoing fund; replies use the same two-level check
        // as requestFundInfo.
        tradeManager.sendData((short) 3401, new IPackageProxy() {
            @Override
            public void onSend(TradeDataHelper tradeDataHelper) {
                tradeDataHelper.set("fund_code", code);
            }

            @Override
            public void onRequestFail(String msg) {
                showTip(msg);
            }

            @Override
            public void onReceive(TradeDataHelper tradeDataHelper) {
                int responseCode = tradeDataHelper.getResponseCode();
                String responseMsg = tradeDataHelper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                } else {
                	responseCode = tradeDataHelper.getResultCode();
                    responseMsg = tradeDataHelper.getResultMsg();
                    if (responseCode != 0) {
                        showTip(responseMsg);
                    } else {
                    	int count = tradeDataHelper.getRowCount();
                        if (count > 0) {
                            // From the first row, the name, company, ta pair and enable_amt (shown
                            // as the available shares) are copied onto the form and fields.
                            String fundName = tradeDataHelper
                                    .get(0, "fund_name", "");
                            String taName = tradeDataHelper.get(0, "ta_name", "");
                            String taCode = tradeDataHelper.get(0, "ta_code", "");
                            String taAccount = tradeDataHelper.get(0, "ta_account",
                                    "");
                            String balance = tradeDataHelper.get(0, "enable_amt",
                                    "");

                            mOutCodeItem.setValue("val_name", fundName);
                            // These are the only places mTaCode and mTaAccount are set, apart from
                            // resetData and the outgoing code watcher, which clear them.
                            mTaCode = taCode;
                            mTaAccount = taAccount;
                            mBalanceItem.setValue("val", balance);
                            mTaNameItem.setValue("val", taName);
                        
                            // The keyboard then moves to the incoming code, the next input in the
                            // flow.
                            mKeyboardHelper.showKeyboard(mEdtInCode, R.xml.keyboard_stock_numbers);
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
        });
    }

    /**
     * First submission of an order, with empty extend data.
     */
    private void requestExchange(final String inCode, final String outCode,
                                 final String share) {
        requestExchange("", inCode, outCode, share);
    }
    
    /**
     * Sends request function 3309 with the ta pair from the share query, outCode as fund_code,
     * inCode as fund_trans_code and share as entrust_amt. extendData is "" on the first try and
     * the value from the server's reply on a retry.
     */
    private void requestExchange(final String extendData, final String inCode, final String outCode,
                                 final String share) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 3309, new IPackageProxy() {
            @Override
            public void onSend(TradeDataHelper tradeDataHelper) {
                tradeDataHelper.set("ta_code", mTaCode);
                tradeDataHelper.set("ta_account", mTaAccount);
                tradeDataHelper.set("fund_code", outCode);
                tradeDataHelper.set("fund_trans_code", inCode);
                tradeDataHelper.set("entrust_amt", share);
                tradeDataHelper.set("charge_type", "");
                tradeDataHelper.set("div_method", "");
                tradeDataHelper.set("is_chk_risk", "");
                // charge_type, div_method and is_chk_risk are always sent as empty strings from
                // this page.
                tradeDataHelper.set("extend_data", extendData);
            }

            @Override
            public void onRequestFail(String msg) {
                showTip(msg);
            }

            @Override
            public void onReceive(final TradeDataHelper tradeDataHelper) {
                int responseCode = tradeDataHelper.getResponseCode();
                String responseMsg = tradeDataHelper.getResponseMsg();
                if (responseCode != 0) {    
                	// A non-zero response that carries extend data opens an interactive dialog
                	// instead of a plain tip; without extend data only the message is shown.
                	if(tradeDataHelper.hasExtendData()) {                		
                		showInteractDlg(tradeDataHelper.getExtendJSONObject(), new View.OnClickListener() {
                			@Override
                			public void onClick(View v) {
                				// Confirming resends the same order with the reply's usable extend
                				// data; each reply with extend data can lead to a further dialog
                				// and resend.
                				requestExchange(tradeDataHelper.getExtendUsable(), inCode, outCode, share);
                			}
                		});
                	} else {
                		showTip(responseMsg);
                	}
                } else {
                	// With the response code zero, a non-zero result code shows its message, and
                	// the form keeps its input.
                	responseCode = tradeDataHelper.getResultCode();
                    responseMsg = tradeDataHelper.getResultMsg();
                    if (responseCode != 0) {
                        showTip(responseMsg);
                    } else {
                    	String msg = tradeDataHelper.getResultMsg();
                    	// On success the result message is shown, and dismissing the alert clears
                    	// the form for the next order.
                    	showAlert(msg, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								resetData();
							}
						});

                        int count = tradeDataHelper.getRowCount();
                        if (count > 0) {
                            String entrustNo = tradeDataHelper.get(0, "entrust_no", "");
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
        });
    }

    @Override
    public void onPageBarMenuItemSelected(final int barId, final BarMenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // Item id 0 closes the page; other ids are ignored.
        if (itemId == 0) {
            finish();
        }
    }
    
}
