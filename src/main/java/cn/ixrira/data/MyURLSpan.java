/*
 * A clickable text span that keeps a URL and a page; on click it does nothing for a null URL and
 * otherwise looks for the first '=' in it.
 */
package cn.ixrira.data;

import android.text.style.ClickableSpan;
import android.view.View;

import cn.ixrira.data.pkg.quote.QuoteInterface;
import cn.ixrira.page.PageImpl;

public class MyURLSpan extends ClickableSpan  implements QuoteInterface {

	private String mUrl;

	private PageImpl mPage = null;

	public MyURLSpan(String url, PageImpl page) {
		mUrl = url;
		mPage = page;
	}

	@Override
	public void onClick(View widget) {
		if (mUrl == null)
			return;

		int index = mUrl.indexOf("=");
		if (index >= 0) {
			mUrl.substring(index + 1);
		}
	}
}
