/*
 * Runs three transfer pages in order against one server state. The refused transfer changes
 * nothing, the collection then empties both sub accounts, and the account list is checked last
 * because its expected balances depend on that collection. Pages are opened by name through
 * app.open, and after each page is finished, idle() lets it go before the next one opens.
 */
package cn.ixrira.page.trade.transfer;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.tangram.form.FormItem;

/**
 * Money between the client's fund accounts: a transfer beyond the sub account's money is refused
 * with the page's message; the one-key collection moves every sub account's money into the main
 * fund account, which the account list then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class InnerTransferTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void refusesBeyondTheSubAccountAndCollectsEverySubAccount() throws Exception {
		app.startAndLogIn();
		TransferHomePage transfers = (TransferHomePage) app.business("转账业务");
		AdapterView<?> grid = (AdapterView<?>) transfers.findViewById(R.id.transferhome_gv_common);

		// 30000.01 out of 10001235 (linked to 建设银行), which holds 30000
		InnerTransferPage inner = (InnerTransferPage) app.open(grid, "内部转账");
		Spinner outAccounts = (Spinner) ((FormItem) inner.findViewById(R.id.innertransfer_item_outaccount)).getView("val");
		// The three out accounts load after the page opens; index 1 is 10001235, whose balance the
		// page then fetches.
		waitFor(() -> outAccounts.getCount() == 3);
		outAccounts.setSelection(1);
		FormItem balance = (FormItem) inner.findViewById(R.id.innertransfer_item_balance);
		// Waiting for the balance keeps the amount from being entered before the page knows the
		// limit.
		waitFor(() -> "30000.00".equals(balance.getValue("val")));
		((FormItem) inner.findViewById(R.id.innertransfer_item_money)).setValue("val", "30000.01");
		((FormItem) inner.findViewById(R.id.innertransfer_btns_item)).getView("btn_submit").performClick();
		idle();
		app.ok(ConfirmListDialog.class);
		// 30000.01 is one cent over the 30000.00 available, the smallest amount that must be
		// refused.
		waitForTip("资金账户10001235可转金额不足，可转金额为30000.00元");
		inner.finish();
		idle();

		// the collection: 30000 and 12000 of the two sub accounts
		AllTransferPage all = (AllTransferPage) app.open(grid, "一键归集");
		FormItem collectable = (FormItem) all.findViewById(R.id.alltransfer_item_balance);
		// The collectable sum is shown as a plain double, 42000.0 = 30000 + 12000, unlike the
		// two-decimal balances elsewhere.
		waitFor(() -> "42000.0".equals(collectable.getValue("val")));
		((FormItem) all.findViewById(R.id.alltransfer_item_btns)).getView("btn_submit").performClick();
		idle();
		app.ok(ConfirmListDialog.class);
		assertEquals("内部转账成功", app.notice());
		// Once both sub accounts are emptied, the page shows 0.0.
		waitFor(() -> "0.0".equals(collectable.getValue("val")));
		all.finish();
		idle();

		// the account list: the main fund account has the 42000 besides its 180000
		AccountListPage accounts = (AccountListPage) app.open((AdapterView<?>) transfers.findViewById(R.id.transferhome_lv_others), "账户管理");
		ListView list = (ListView) accounts.findViewById(R.id.accountlist_listview);
		// Header and footer rows are left out of the count, so only the three accounts are
		// counted.
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);
		// 222000.00 = 180000 + 42000 collected; the two sub accounts are left with nothing.
		String[][] expected = { { "10001234", "222000.00" }, { "10001235", "0.00" }, { "10001236", "0.00" } };
		for (int i = 0; i < expected.length; i++) {
			// Rows are read from the adapter past the headers, and the raw field values are
			// compared, not the rendered text.
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount() + i);
			assertEquals(expected[i][0], row.get("fund_account"));
			assertEquals(expected[i][1], row.get("3rd_transable"));
		}
	}
}
