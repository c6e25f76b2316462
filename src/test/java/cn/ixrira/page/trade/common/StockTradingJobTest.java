/*
 * Goes through a whole day of stock trading in one test, in order. First a buy that fills, checked
 * in the positions, money, deals and money flow. Then a sell that stays open and is cancelled,
 * followed by today's orders and the three history lists, each queried by date. The state builds
 * up from step to step, so the expected rows depend on the earlier steps. The last step, run with
 * a German locale, checks that the quote still fills in the buy page.
 */
package cn.ixrira.page.trade.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.haitong.R;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.tangram.form.FormView;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * Stock trading from the app's start after a login, against the stand-in: a buy that crosses the
 * current price fills and shows in the positions, the deals and the money; a sell above it stays
 * open and is cancelled; the history lists show each record by the dates asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class StockTradingJobTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void buyFillsSellStaysOpenAndIsCancelledAndTheListsShowThemByDate() throws Exception {
		app.startAndLogIn();

		// buy 100 浦发银行 at the price the quote puts in (the best ask): it fills at the current price
		Page buy = app.open(0);
		// A null price keeps the price the quote fills in, so the expected cost is computed
		// afterwards from the price the page shows.
		app.order(buy, "600000", null, "100");
		// val1 of the price info is read after the order goes through but before the page is
		// finished, while its views still exist.
		String last = ((TextView) ((FormView) buy.findViewById(R.id.commonentrust_form)).getItem(R.id.commonentrust_item_priceinfo).getView("val1")).getText().toString();
		assertTrue(app.notice().endsWith("，已成交"));
		buy.finish();
		// The cost is derived from the shown price. For example, "10.50" × 100 gives "1050.00",
		// and the balance then reads 180000 - 1050.00 = 178950.00.
		String cost = String.format("%.2f", Double.parseDouble(last) * 100);

		Page assets = app.open(3);
		// The expected position counts are 1100 and 1000 after the 100 just bought.
		assertTrue(StockTrading.rows((ListView) assets.findViewById(R.id.assets_listview)).get(0).startsWith("浦发银行 600000 1100 1000 "));
		Page balance = ((PageSwitcher) assets.findViewById(R.id.assets_switcher)).getPage(0);
		assertEquals(String.format("%.2f", 180000 - Double.parseDouble(cost)), StockTrading.value(balance, "enable_balance"));
		assets.finish();
		Page deals = app.open(5);
		List<String> rows = StockTrading.rows((ListView) deals.findViewById(R.id.recordslist_listview));
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("浦发银行 买入 " + last + " 100 " + cost + " "));
		deals.finish();
		Page flow = app.open(6);
		assertTrue(StockTrading.rows((ListView) flow.findViewById(R.id.recordslist_listview)).get(0).startsWith("证券买入 -" + cost + " "));
		flow.finish();

		// sell 500 平安银行 above the current price: it stays open until it is cancelled
		Page sell = app.open(1);
		app.order(sell, "000001", "99.00", "500");
		assertFalse(app.notice().contains("已成交"));
		sell.finish();
		Page cancel = app.open(2);
		ListView open = (ListView) cancel.findViewById(R.id.cancelrecords_listview);
		rows = StockTrading.rows(open);
		assertEquals(1, rows.size());
		// The second column is matched with \S+, so any single word can stand there. The row ends
		// with the cancel button's text, because buttons count as texts.
		assertTrue(rows.get(0), rows.get(0).matches("平安银行 \\S+ 99.00 500 0 已报 撤单"));
		assertTrue(app.cancelFirst(open).startsWith("撤单成功"));
		// The same ListView is read again after cancelFirst, so the open list must have refreshed.
		assertEquals(0, StockTrading.rows(open).size());
		cancel.finish();
		Page orders = app.open(4);
		rows = StockTrading.rows((ListView) orders.findViewById(R.id.recordslist_listview));
		// Both the buy and the sell show up, in this order: the sell first, then the buy.
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("平安银行 卖出 99.00 500 0 已撤 "));
		assertTrue(rows.get(1), rows.get(1).startsWith("浦发银行 买入 "));
		orders.finish();

		// the history lists: the last week by default (today's and the past deals of trade_stock.txt
		// since), then from 2000 up to yesterday (the older deal in, today's out)
		String yesterday = LocalDate.now().minusDays(1).toString();
		for (String name : new String[] { "历史成交", "历史委托", "交割单" }) {
			Page history = app.openMore(name);
			ListView lv = (ListView) history.findViewById(R.id.recordslist_listview);
			rows = StockTrading.rows(lv);
			assertTrue(name + rows, rows.get(0).startsWith(name.equals("历史委托") ? "平安银行 卖出 99.00" : "浦发银行 买入 " + last));
			assertFalse(name + rows, rows.toString().contains("中国平安"));
			((TextView) history.findViewById(R.id.datebar_tv_startdate)).setText("2000-01-01");
			((TextView) history.findViewById(R.id.datebar_tv_enddate)).setText(yesterday);
			history.findViewById(R.id.datebar_tv_query).performClick();
			StockTrading.idle();
			rows = StockTrading.rows(lv);
			// Three rows from 2000 up to yesterday, with the older deal last. Per the section's
			// note, today's deals fall outside this range.
			assertEquals(name + rows, 3, rows.size());
			assertTrue(name + rows, rows.get(2).startsWith("中国平安 买入 45.00 500 "));
			history.finish();
		}

		// where the phone's language writes a decimal comma, the buy page still takes the quote
		Locale locale = Locale.getDefault();
		// The String.format calls above ran under the original locale. Formatted here they would
		// write a comma, for example "1050,00", and no longer match the app's rows.
		Locale.setDefault(Locale.GERMANY);
		try {
			buy = app.open(0);
			FormView form = (FormView) buy.findViewById(R.id.commonentrust_form);
			TextView name = (TextView) form.getItem(R.id.commonentrust_item_name).getView("val");
			((EditText) form.getItem("commonentrust_codeitem").getView("val")).setText("600000");
			StockTrading.waitFor(() -> name.getText().length() > 0);
			assertEquals("浦发银行", name.getText().toString());
			buy.finish();
		} finally {
			// Restoring the locale keeps the German one from leaking into other tests in the same
			// JVM.
			Locale.setDefault(locale);
		}
	}
}
