/*
 * Sends one buy that costs more than the account's money and one sell of more shares than it
 * holds, each through the app's own page. Each test then waits for the refusal toast and checks
 * its full text. Last, the test checks that today's orders list is empty. StockTrading starts the
 * app and the local server and stops them after the test.
 */
package cn.ixrira.page.trade.common;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.widget.ListView;

import com.android.haitong.R;
import com.gallenia.libs.page.Page;

/**
 * From the trade tab after a login: an order beyond the money or the shares available is refused
 * with the reason and leaves no order behind.
 */
@RunWith(RobolectricTestRunner.class)
public class StockOrderRefusalTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void orderBeyondTheMoneyOrTheSharesIsRefused() throws Exception {
		app.startAndLogIn();
		Page buy = app.open(0);
		// A null price keeps the price that the quote fills in, and 200 shares at that price come
		// to more than the 180000.00 available.
		app.order(buy, "600519", null, "200");
		// String.valueOf turns a missing toast into "null", so the check stays false instead of
		// throwing. The exact text is asserted on the next line, so a failure shows the whole
		// message.
		StockTrading.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("可用资金不足"));
		assertEquals("可用资金不足，最多可用180000.00元", ShadowToast.getTextOfLatestToast());
		buy.finish();
		Page sell = app.open(1);
		// 1600 shares is 100 more than the 1500 the account can sell.
		app.order(sell, "000001", null, "1600");
		StockTrading.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("可卖数量不足"));
		assertEquals("可卖数量不足，可卖1500股", ShadowToast.getTextOfLatestToast());
		sell.finish();
		Page orders = app.open(4);
		// A refused order must not appear among today's orders.
		assertEquals(0, StockTrading.rows((ListView) orders.findViewById(R.id.recordslist_listview)).size());
	}
}
