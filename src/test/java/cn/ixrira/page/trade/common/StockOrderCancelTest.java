/*
 * Drives one buy and its cancellation through the app's own pages and checks the money available
 * before and after. Each check reads the balance from a money and positions page opened fresh for
 * that check. StockTrading starts the app and the local StandInServer, and as a JUnit rule it
 * stops both after the test.
 */
package cn.ixrira.page.trade.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.ListView;

import com.android.haitong.R;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * From the trade tab after a login: cancelling a buy that did not cross the price frees the money
 * it held, and the order stays in the list as cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class StockOrderCancelTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void cancellingAnOpenBuyFreesItsMoney() throws Exception {
		app.startAndLogIn();
		Page buy = app.open(0);
		// A price of 1.00 for 1000 shares holds 1.00 × 1000 = 1000.00 of the 180000.00 the account
		// starts with, which is where the 179000.00 below comes from.
		app.order(buy, "600000", "1.00", "1000");
		// The order's answer comes as a notice, and this waits for it and closes it before the buy
		// page is finished.
		app.notice();
		buy.finish();
		assertEquals("179000.00", available());
		Page cancel = app.open(2);
		ListView open = (ListView) cancel.findViewById(R.id.cancelrecords_listview);
		// The list of open orders holds only this buy, so the first row is the order to cancel.
		app.cancelFirst(open);
		cancel.finish();
		assertEquals("180000.00", available());
		Page orders = app.open(4);
		List<String> rows = StockTrading.rows((ListView) orders.findViewById(R.id.recordslist_listview));
		assertEquals(1, rows.size());
		// The trailing space after the state ends the match there, so the columns that follow may
		// hold anything.
		assertTrue(rows.get(0), rows.get(0).startsWith("浦发银行 买入 1.00 1000 0 已撤 "));
	}

	/** The yuan available, as the money and positions page shows it. */
	private String available() throws InterruptedException {
		Page assets = app.open(3);
		String r = StockTrading.value(((PageSwitcher) assets.findViewById(R.id.assets_switcher)).getPage(0), "enable_balance");
		assets.finish();
		// Lets the looper run the work left by the finished page before the next page is opened.
		StockTrading.idle();
		return r;
	}
}
