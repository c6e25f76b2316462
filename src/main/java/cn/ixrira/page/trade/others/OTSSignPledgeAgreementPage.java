/*
 * Shows one pending agreement and signs it. Every resume sends a content query using
 * getContentFuncId, then puts the first row's agree_content into the WebView. The sign button
 * works only while the read box is ticked. It then sends ID_OTS_SIGN_AGREEMENT with the same
 * agree_no and entrust_type. After a successful sign, the server's message is shown in an alert,
 * and closing the alert finishes the page.
 */
package cn.ixrira.page.trade.others;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;

/**
 * 协议签署：OTSPledgeAgreementPage列出的待签署协议（key_agree_no、key_entrust_type），显示协议内容，
 * 勾选已阅读后签署
 */
public class OTSSignPledgeAgreementPage extends TradeImpl {

	private WebView mWebView = null;
	private CheckBox mCbRead = null;

	/**
	 * Empty rather than null, so the request fields are always set even when the bundle lacks the
	 * keys.
	 */
	private String mAgreeNo = "";
	private String mEntrustType = "";

	@Override
	protected void initPage() {
		mWebView = (WebView) findViewById(R.id.otssignagreement_webview);
		mCbRead = (CheckBox) findViewById(R.id.otssignagreement_checkbox);
		findViewById(R.id.otssignagreement_tv_sign).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Signing is blocked until the read box is ticked; no request is sent otherwise.
				if (!mCbRead.isChecked()) {
					showTip("请阅读并同意协议后再签署!");
					return;
				}
				requestSign();
			}
		});
	}

	@Override
	protected void receiveData(Bundle bundle) {
		super.receiveData(bundle);
		if (bundle != null) {
			mAgreeNo = bundle.getString("key_agree_no", "");
			mEntrustType = bundle.getString("key_entrust_type", "");
		}
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Queries the content again on every resume.
		requestData();
	}

	/**
	 * 协议内容查询的功能号：质押协议
	 */
	protected short getContentFuncId() {
		return ID_OTS_QUERY_PLEDGE_AGREEMENT_CONTENT;
	}

	@Override
	protected void requestData() {
		TradeManager.getInstance(getContext()).sendData(getContentFuncId(), new IPackageProxy() {
			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("agree_no", mAgreeNo);
				helper.set("entrust_type", mEntrustType);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				// A transport-level response code is checked first; the business result code is
				// checked only after it is 0.
				if (helper.getResponseCode() != 0) {
					showTip(helper.getResponseMsg());
				} else if (helper.getResultCode() != 0) {
					showTip(helper.getResultMsg());
				} else if (helper.getRowCount() > 0) {
					// Only row 0 is shown; a missing column gives an empty page.
					mWebView.loadDataWithBaseURL(null, helper.get(0, "agree_content", ""), "text/html", "utf-8", null);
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
	 * 签署协议，成功后返回协议列表
	 */
	private void requestSign() {
		TradeManager.getInstance(getContext()).sendData(ID_OTS_SIGN_AGREEMENT, new IPackageProxy() {
			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("agree_no", mAgreeNo);
				helper.set("entrust_type", mEntrustType);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				if (helper.getResponseCode() != 0) {
					showTip(helper.getResponseMsg());
				} else if (helper.getResultCode() != 0) {
					showTip(helper.getResultMsg());
				} else {
					// Success is shown in a blocking alert, and finishing the page waits until it
					// is dismissed.
					showAlert(helper.getResultMsg(), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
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
			public void onRequestFail(String msg) {
				// A failed request only shows a tip, so the page stays open for another try.
				showTip(msg);
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		// Item 0 is the back button; other items are ignored.
		if (menuitem.getItemId() == 0) {
			finish();
		}
	}
}
