/*
 * Drives the margin tab through a single object, which only logIn creates and which holds the app
 * and the tab's page. The openers grid, more and query click an entry and return the page the app
 * then has on top. quote, order and payInCash fill that page's form items by their id prefix and
 * accept the confirm list dialog, and back closes the opened pages again. Every click is followed
 * by StockTrading.idle or a waitFor, so each step sees what the step before it did.
 */
package cn.ixrira.page.trade.margin;

import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * The margin tab of the trade tab as the margin tests drive it (the app started by StockTrading):
 * its grid, its "more" grid and its group of credit queries open the margin pages, whose forms
 * are filled, submitted and confirmed.
 */
class Margin {

	/**
	 * The app rule, through which clicks, dialogs and the page stack are reached.
	 */
	private final StockTrading app;
	private final Page page;

	private Margin(StockTrading app) throws InterruptedException {
		this.app = app;
		// Index 1 of the trade switcher is the margin tab. The page is taken only after the switch
		// and an idle, so it is the page just shown.
		PageSwitcher tabs = (PageSwitcher) app.trade.findViewById(R.id.trade_pageswitcher);
		tabs.setCurrentItem(1);
		StockTrading.idle();
		page = tabs.getPage(1);
	}

	/** A later start on the margin tab, whose financed buy asks for the phone's registration and the margin client's login first. */
	static Margin logIn(StockTrading app) throws Exception {
		app.start();
		Margin m = new Margin(app);
		m.grid(4);
		// Opening the financed buy (grid 4) is what brings up the login. back(1) then closes that
		// buy page, so the caller starts from the tab itself.
		app.logIn("20001234", 2);
		m.back(1);
		return m;
	}

	/** Opens the function at index of the margin grid (0 collateral buy, 1 sell, 2 cancel, 3 money and positions, 4 financed buy, 5 short sell, 6 sell to repay). */
	Page grid(int index) throws InterruptedException {
		return app.click(page.findViewById(R.id.trade_gv_common), index);
	}

	/** Opens the function at index of the "more" grid (0 buy to return shares, 1 repay in cash, 2 return shares). */
	Page more(int index) throws InterruptedException {
		return app.click(page.findViewById(R.id.trade_gv_commonlist), index);
	}

	/** Opens the credit query of the group's row and column (three a row: 负债合约 融资负债 融券负债 / 负债明细 融资合约 融券合约 / 保证金可用 账户信息 融券限额 / 券源查询 融券标的). */
	Page query(int row, int column) throws InterruptedException {
		ExpandableListView lv = (ExpandableListView) page.findViewById(R.id.trademarin_lv);
		int[] names = { R.id.item_tv_name1, R.id.item_tv_name2, R.id.item_tv_name3 };
		// The adapter builds a fresh child view of group 0 for the row, and the click goes to the
		// name at the column. column must be 0 to 2, as names has three entries.
		lv.getExpandableListAdapter().getChildView(0, row, false, null, lv).findViewById(names[column]).performClick();
		StockTrading.idle();
		return app.top();
	}

	/** On an order page (its ids start with prefix): the code (a code before it cleared), then the page asks for its quote and puts in the name and a price. */
	void quote(Page p, String prefix, String code) throws InterruptedException {
		TextView name = (TextView) item(p, prefix + "_item_name").getView("val"), price = (TextView) item(p, prefix + "_item_price").getView("val");
		EditText edt = (EditText) item(p, prefix + "_item_code").getView("val");
		edt.setText("");
		edt.setText(code);
		// Waits until both name and price are non-empty, so an order sent next carries the quoted
		// name and price.
		StockTrading.waitFor(() -> name.getText().length() > 0 && price.getText().length() > 0);
	}

	/** The code, the price if not null (else the one the quote puts in) and the amount, submitted and confirmed. */
	void order(Page p, String prefix, String code, String price, String amount) throws InterruptedException {
		quote(p, prefix, code);
		// With null, the price the quote filled in is the one submitted.
		if (price != null) {
			((EditText) item(p, prefix + "_item_price").getView("val")).setText(price);
		}
		((EditText) item(p, prefix + "_item_amount").getView("val")).setText(amount);
		click(p, prefix + "_item_btns", "btn_submit");
		confirmList();
	}

	/** The cash repayment of the "more" grid, once it shows the debt: the money repaid, submitted and confirmed. */
	Page payInCash(String debt, String money) throws InterruptedException {
		Page pay = more(1);
		// The money is typed only once the amount due equals debt, so the repayment is made on a
		// loaded page.
		waitForValue(pay, R.id.mtcashpay_item_needpay, debt);
		text(pay, R.id.mtcashpay_item_money, money);
		click(pay, "mtcashpay_item_btns", "btn_submit");
		confirmList();
		return pay;
	}

	void confirmList() throws InterruptedException {
		app.ok(ConfirmListDialog.class);
	}

	static FormItem item(Page p, String id) {
		return (FormItem) StockTrading.view(p, id);
	}

	void click(Page p, String item, String tag) throws InterruptedException {
		item(p, item).getView(tag).performClick();
		StockTrading.idle();
	}

	void text(Page p, int item, String text) {
		((EditText) ((FormItem) p.findViewById(item)).getView("val")).setText(text);
	}

	void waitForValue(Page p, int item, String value) throws InterruptedException {
		FormItem f = (FormItem) p.findViewById(item);
		// value.equals makes the check false, not a failure, while the item still reads null;
		// value itself must not be null.
		StockTrading.waitFor(() -> value.equals(StockTrading.value(f)));
	}

	/** Closes the pages on top, count of them. */
	void back(int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			// Each pass finishes the page on top and idles, so the next pass sees the page beneath
			// it.
			app.top().finish();
			StockTrading.idle();
		}
	}
}
