/*
 * Exposes two methods to page JavaScript: one closes the hosting page, and the other loads a URL
 * in it, adding the business account only when the URL's host is the broker domain.
 */
package cn.ixrira.page.hall;

import android.webkit.JavascriptInterface;

import java.net.URI;
import java.net.URISyntaxException;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.page.WebBrowserPage;

public class ChargeJsInterface {
    /** 本券商网站所在的域（UrlConstant中的各地址），业务账号只随这些网站的地址送出 */
    private static final String BROKER_DOMAIN = "broker.example";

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
        if (optionalInfo.hasBusinessAccount() && isBrokerUrl(url)) {
            mPage.loadUrl(url+"/&appId=402&custNo="+ optionalInfo.getBusinessAccount());
        } else {
            mPage.loadUrl(url);
        }
    }

    public static boolean isBrokerUrl(String url) {
        try {
            // A null url, or a relative URI with no host, gives a null host and so returns false,
            // while unparsable text returns false through the catch.
            String host = url == null ? null : new URI(url).getHost();
            // The leading dot lets "m.broker.example" match but not "otherbroker.example".
            return host != null && (host.equals(BROKER_DOMAIN) || host.endsWith("." + BROKER_DOMAIN));
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
