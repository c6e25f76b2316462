/*
 * Follows one account through a margin day in a single test. Each step opens a page from the
 * margin tab and closes it again before the next. The amounts chain: the buy of 1000 at 44.58
 * makes the 44580.00 debt, and the 20000 cash repayment leaves 24580.00. The assets page, the
 * assets and debts query and the contract row must all show that remainder.
 */
package cn.ixrira.page.trade.margin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.widget.ListView;

import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * Margin trading from the app's start, against the stand-in: a margin function asks for the
 * margin client's login; its financed buy shows as a debt and in the financing limit, a cash
 * repayment reduces the debt, a short sell beyond the short-selling limit is refused, and the
 * query pages show the account as it then is.
 */
@RunWith(RobolectricTestRunner.class)
public class MarginTradingJobTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void financedBuyIsADebtInTheLimitsACashRepaymentReducesItAndAShortSellBeyondTheLimitIsRefused() throws Exception {
		// 融资买入 asks for the phone's registration and the margin login first
		Margin m = Margin.logIn(app);
		Page buy = m.grid(4);
		m.order(buy, "mtrzentrust", "601318", null, "1000");
		// No price is given, so the quoted one is sent, and the notice shows the order filled.
		assertEquals("委托已提交，委托编号：1，已成交", app.notice());
		// its limit: 44.58 x 1000 used of 100000
		m.click(buy, "mtrzentrust_item_btns", "btn_clear");
		// 100000.00 - 44580.00 = 55420.00 available, with nothing frozen because the order filled.
		assertEquals("[融资额度 100000.00, 已用额度 44580.00, 委托冻结 0.00, 可用额度 55420.00, 融资负债 44580.00, 融资年利率 8.35%]",
				StockTrading.rows((ListView) app.top().findViewById(R.id.mtrzlimit_listview)).toString());
		// Two pages close: the limit list and the buy page under it.
		m.back(2);

		// the debt, then repaid in cash in part
		Page debt = m.query(0, 1);
		// The first row of the financing debt list starts with the amount owed.
		assertTrue(StockTrading.rows((ListView) debt.findViewById(R.id.mtrzdebt_listview)).get(0).startsWith("44580.00 "));
		m.back(1);
		// 20000 of the 44580.00 is repaid, so 44580.00 - 20000.00 = 24580.00 is left, which the
		// page then shows as the amount due.
		Page pay = m.payInCash("44580.00", "20000");
		assertEquals("还款成功，归还融资负债20000.00元，尚欠24580.00元", app.notice());
		m.waitForValue(pay, R.id.mtcashpay_item_needpay, "24580.00");
		m.back(1);

		// a short sell of 5000 平安银行 (some 55000 yuan) is beyond the 50000 of the short-selling limit
		Page shortSell = m.grid(5);
		m.order(shortSell, "mtrqentrust", "000001", null, "5000");
		StockTrading.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("融券额度不足"));
		assertEquals("融券额度不足，可用额度50000.00元", ShadowToast.getTextOfLatestToast());
		m.back(1);

		// the money and positions, the assets and debts, the contracts
		Page assets = m.grid(3);
		List<String> positions = StockTrading.rows((ListView) assets.findViewById(R.id.mtassets_listview));
		// There are two rows, of which only the second, the position bought, is checked.
		assertEquals(positions.toString(), 2, positions.size());
		assertTrue(positions.get(1), positions.get(1).startsWith("中国平安 601318 1000 0 "));
		// Page 0 of the assets switcher holds the totals, which are read by item name.
		Page balance = ((PageSwitcher) assets.findViewById(R.id.mtassets_switcher)).getPage(0);
		assertEquals("24580.00", StockTrading.value(balance, "total_debit"));
		m.back(1);
		assertTrue(StockTrading.rows((ListView) m.query(0, 0).findViewById(R.id.mtassetsdebt_listview)).contains("融资负债 24580.00"));
		m.back(1);
		Page contracts = m.query(1, 1);
		List<String> rows = StockTrading.rows((ListView) contracts.findViewById(R.id.recordslist_listview));
		assertEquals(1, rows.size());
		// One contract: 44580.00 borrowed, 20000.00 repaid, 24580.00 left, and still open.
		assertTrue(rows.get(0), rows.get(0).startsWith("中国平安 601318 ") && rows.get(0).contains(" 44580.00 20000.00 24580.00 8.35% 未了结 "));
	}
}
