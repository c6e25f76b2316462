/*
 * Drives the fund pages through the StockTrading rule. It opens an entry of a grid or list, clicks
 * a button inside a list row once that row has loaded, and submits a form through its confirm
 * dialog, returning either the notice or the refusal toast. Every click is followed by an idle, so
 * the next page or dialog exists before anything reads it.
 */
package cn.ixrira.page.trade;

import java.util.List;

import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.ListView;

import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.page.trade.common.StockTrading;

import com.gallenia.libs.page.Page;

/** The fund pages as the fund tests drive them, in the app that StockTrading starts and logs in. */
public class FundPages {

	private final StockTrading app;

	public FundPages(StockTrading app) {
		this.app = app;
	}

	/** Clicks the item of a page's grid or list. */
	public Page click(Page page, int id, int index) throws InterruptedException {
		return app.click(page.findViewById(id), index);
	}

	/** Clicks the view of the list's row that shows the text. */
	public Page clickIn(ListView lv, String text, int viewId) throws InterruptedException {
		// The loop below runs only after some row shows the text, and it uses the first row that
		// matches.
		StockTrading.waitFor(() -> StockTrading.rows(lv).toString().contains(text));
		List<String> rows = StockTrading.rows(lv);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				lv.getAdapter().getView(i, null, lv).findViewById(viewId).performClick();
				StockTrading.idle();
				return app.top();
			}
		}
		throw new AssertionError(text + " in " + rows);
	}

	/** Submits a form and confirms it: the notice of the answer. */
	public String submit(View button) throws InterruptedException {
		confirmed(button);
		return app.notice();
	}

	/** Submits a form and confirms it: the tip of the refusal. */
	public String refused(View button) throws InterruptedException {
		confirmed(button);
		StockTrading.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		String tip = ShadowToast.getTextOfLatestToast().toString();
		// Clearing the toast keeps a later refused call from returning this tip before its own tip
		// arrives.
		ShadowToast.reset();
		return tip;
	}

	private void confirmed(View button) throws InterruptedException {
		button.performClick();
		StockTrading.idle();
		app.ok(ConfirmListDialog.class);
	}
}
