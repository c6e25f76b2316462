/*
 * Checks the financing limit of 100000.00 through the financed buy page: its quoted maximum, a
 * refusal by toast, the amount frozen while an order is open, and the amount freed by a cancel.
 * The limit rows are read through limits, which opens the limit list with the buy page's clear
 * button and closes it again.
 */
package cn.ixrira.page.trade.margin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * The financing limit from the margin tab: a financed buy beyond what is left of it is refused,
 * the most a buy can take is the limit over the price, and a buy that does not fill holds its
 * part of the limit until it is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class MarginLimitTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void aBuyBeyondTheLimitIsRefusedAndAnOpenOneHoldsTheLimitUntilCancelled() throws Exception {
		Margin m = Margin.logIn(app);

		// 中国平安 at the best ask (44.59): the limit buys 2200 shares in whole lots
		Page buy = m.grid(4);
		m.quote(buy, "mtrzentrust", "601318");
		// 100000 / 44.59 is about 2242.6 shares, which rounded down to whole lots of 100 gives
		// 2200.
		m.waitForValue(buy, R.id.mtrzentrust_item_maxcount, "2200");
		// 100 贵州茅台 (some 161000 yuan) are beyond the limit; 1000 中国平安 at 40.00 stay open
		m.order(buy, "mtrzentrust", "600519", null, "100");
		StockTrading.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("融资额度不足"));
		assertEquals("融资额度不足，可用额度100000.00元", ShadowToast.getTextOfLatestToast());
		m.order(buy, "mtrzentrust", "601318", "40.00", "1000");
		// The open order freezes 1000 x 40.00 = 40000.00 of the limit.
		assertEquals("委托已提交，委托编号：1", app.notice());
		assertTrue(limits(m, buy).contains("委托冻结 40000.00"));

		// cancelled, it frees the limit
		m.back(1);
		Page cancel = m.grid(2);
		ListView open = (ListView) cancel.findViewById(R.id.mtcancel_listview);
		assertEquals("撤单成功，委托编号：1", app.cancelFirst(open));
		m.back(1);
		// With the one order cancelled, the whole 100000.00 is available again.
		assertTrue(limits(m, m.grid(4)).contains("可用额度 100000.00"));
	}

	/** The financing limit's rows, from the financed buy page's button. */
	private String limits(Margin m, Page buy) throws InterruptedException {
		m.click(buy, "mtrzentrust_item_btns", "btn_clear");
		// The rows are read from the page on top, which is the limit list that the button opened.
		String r = StockTrading.rows((ListView) app.top().findViewById(R.id.mtrzlimit_listview)).toString();
		m.back(1);
		return r;
	}
}
