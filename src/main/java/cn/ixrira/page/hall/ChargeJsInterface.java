/*
 * Lets JavaScript running in a WebBrowserPage close that page, or load a URL into it that carries
 * the business account from the shared OptionalInfo when one is set.
 */
package cn.ixrira.page.hall;

import android.webkit.JavascriptInterface;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.page.WebBrowserPage;

public class ChargeJsInterface {
    private WebBrowserPage mPage = null;

    public ChargeJsInterface(WebBrowserPage page) {
        mPage = page;
    }

    @JavascriptInterface
    public void callbackAppEhtc() {
        if (mPage != null) {
            mPage.finish();
        }
    }

    @JavascriptInterface
    public void xfzf(String url) {
        OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
        if (optionalInfo.hasBusinessAccount()) {
            // For url "x" and account "A1" this loads "x/&appId=402&custNo=A1".
            mPage.loadUrl(url+"/&appId=402&custNo="+ optionalInfo.getBusinessAccount());
        } else {
            mPage.loadUrl(url);
        }
    }
}
