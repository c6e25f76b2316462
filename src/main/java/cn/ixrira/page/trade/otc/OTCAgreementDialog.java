/*
 * Dialog that loads the agreement page found at the "key_url" bundle entry into a WebView. The OK
 * button closes it. receiveData stores the address, then initData loads it into the view that
 * initDialog found, so the view must exist before initData runs.
 */
package cn.ixrira.page.trade.otc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.android.haitong.R;

/**
 * OTC产品协议: the product's contract, prospectus and risk disclosure, the page at the address
 * given under "key_url", with a button that closes it.
 */
public class OTCAgreementDialog extends DialogImpl
{
    /** 协议地址 */
    private String mUrl = null;

    private WebView mWvAgreements = null;

    public OTCAgreementDialog(Fragment fmParent)
    {
        super(fmParent);
    }

    @Override
    protected void initDialog()
    {
        setContentView(R.layout.trade_otcagreementsdlg);

        mWvAgreements = (WebView) findViewById(R.id.dlg_wv_agreements);
        findViewById(R.id.dlg_tv_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    protected void receiveData(Bundle bundle)
    {
        // When the key is absent or the bundle is null, mUrl stays null and initData loads
        // nothing.
        if (bundle != null && bundle.containsKey("key_url"))
        {
            mUrl = bundle.getString("key_url");
        }
    }

    @Override
    protected void initData()
    {
        // With no address, the WebView is left blank; there is no fallback page.
        if (mUrl != null)
        {
            mWvAgreements.loadUrl(mUrl);
        }
    }
}
