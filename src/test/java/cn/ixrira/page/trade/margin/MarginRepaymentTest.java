/*
 * Runs two repayments in one test after a margin login. The first is a filled financed buy of 1000
 * shares of 601318, repaid in cash. The second is a short sell of 1000 shares of 600000, repaid
 * with shares bought to return. Each check reads the notice, the toast or a query list after its
 * step.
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

/**
 * Repayments from the margin tab: cash beyond the debt pays only the debt and the contract is
 * done; shares bought to return pay the short sale of their security, at most the shares owed.
 */
@RunWith(RobolectricTestRunner.class)
public class MarginRepaymentTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void cashPaysAtMostTheDebtAndSharesBoughtReturnAtMostTheSharesOwed() throws Exception {
		Margin m = Margin.logIn(app);
		Page buy = m.grid(4);
		m.order(buy, "mtrzentrust", "601318", null, "1000");
		app.notice();
		m.back(1);

		// 50000 in cash pays the 44580 owed, no more
		Page pay = m.payInCash("44580.00", "50000");
		assertEquals("还款成功，归还融资负债44580.00元，尚欠0.00元", app.notice());
		m.waitForValue(pay, R.id.mtcashpay_item_balance, "255420.00");
		m.back(1);
		// Row 1, column 1 of the query group opens the financing contracts.
		List<String> contracts = StockTrading.rows((ListView) m.query(1, 1).findViewById(R.id.recordslist_listview));
		// The columns read borrowed, repaid, left: 44580.00 borrowed, 44580.00 repaid, 0.00 left
		// at 8.35%, and the contract closed.
		assertTrue(contracts.get(0), contracts.get(0).contains(" 44580.00 44580.00 0.00 8.35% 已了结 "));
		m.back(1);

		// 1000 浦发银行 sold short; buying 1200 to return is more than is owed, 400 are returned
		Page sell = m.grid(5);
		m.order(sell, "mtrqentrust", "600000", null, "1000");
		app.notice();
		m.back(1);
		Page back = m.more(0);
		m.order(back, "mthkhq", "600000", null, "1200");
		StockTrading.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("买券数量"));
		// The refusal names the 1000 shares owed, so 1200 is 200 too many.
		assertEquals("买券数量超过需还数量1000股", ShadowToast.getTextOfLatestToast());
		m.order(back, "mthkhq", "600000", null, "400");
		app.notice();
		m.back(1);
		// Row 0, column 2 opens the short-selling debts.
		List<String> owed = StockTrading.rows((ListView) m.query(0, 2).findViewById(R.id.mtrqdebt_listview));
		// The 1000 shares owed less the 400 returned leaves 600.
		assertTrue(owed.toString(), owed.get(0).startsWith("浦发银行 600000 600 "));
	}
}
