/*
 * Walks the quote tab in one test: the Shanghai/Shenzhen ranked lists, the money-flow lists across
 * a refresh, the rank pages that each list's "more" icon opens with header sorting, a custom rank
 * opened as a function, and the sector list down to a stock page. Timing comes from settle(n),
 * which alternates short real sleeps with runs of the main looper so that answers from worker
 * threads are taken in. Rows are read as maps of the strings shown; num turns those strings into
 * numbers so that assertFalling can check the order.
 */
package cn.ixrira.page.quote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * From the start: the quote tab's lists rank the stand-in's market, a list's "more" opens
 * its rank page, a header re-sorts the rows by its column, and a row opens the stock.
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteListsTest {

	/**
	 * One StockTrading per test method; the single test builds all its state through it.
	 */
	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void listsRankTheMarketSortByTheirHeadersAndOpenTheStock() throws Exception {
		// a first start agreed to; the later one opens the main page and gets the quote site
		app.secondStart();
		// settle counts rounds of 10 ms sleep plus 100 ms of looper time, so 50 rounds give the
		// main page time to take its quote answers.
		settle(50);
		((ToolBar) app.home.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_QUOTE).getItemView().performClick();
		// showQuoteTab selects the tab, scrolls the quote switcher to it and settles 80 rounds.
		showQuoteTab(QuotePage.TYPE_HS);

		// Shanghai/Shenzhen: the top five by change, falling change down the list
		List<Map<?, ?>> rows = rows(R.id.hslist_lv_zf);
		assertEquals(5, rows.size());
		assertEquals("8.71", rows.get(0).get("price")); // 万科A's last trade in market.txt
		assertFalling(rows, "zf");

		// money inflow and outflow show their net flow, and keep it when a refresh reloads the other lists
		View lists = app.home.findViewById(R.id.hslist_scrollview);
		// The money-flow lists sit lower in the scroll view and are scrolled into view before they
		// are read.
		lists.scrollTo(0, app.home.findViewById(R.id.hslist_header_moneyin).getTop());
		settle(20);
		// zj joins the shown values in list order, so this compares both the order and the
		// formatting; the outflow list runs from the most negative upward.
		assertEquals("[2041万, 841万, 270万, 191万, -93万]", zj(R.id.hslist_lv_moneyin));
		assertEquals("[-8238万, -93万, 191万, 270万, 841万]", zj(R.id.hslist_lv_moneyout));
		// The refresh is pressed while the view is scrolled down to the turnover header, and both
		// money lists are read again afterwards to check they are unchanged.
		lists.scrollTo(0, app.home.findViewById(R.id.hslist_header_hsl).getTop());
		settle(5);
		app.home.findViewById(R.id.titleitem_iv_refresh).performClick();
		settle(40);
		assertEquals("[2041万, 841万, 270万, 191万, -93万]", zj(R.id.hslist_lv_moneyin));
		assertEquals("[-8238万, -93万, 191万, 270万, 841万]", zj(R.id.hslist_lv_moneyout));

		// its "more" opens the rank of all A shares; the price header sorts by price, falling then rising
		app.home.findViewById(R.id.hslist_header_zf).findViewById(R.id.item_iv_more).performClick();
		settle(40);
		assertTrue(app.top() instanceof RankPage);
		// The all-A-share rank shows six rows.
		assertEquals(6, rows(R.id.rank_lv_quote).size());
		assertFalling(rows(R.id.rank_lv_quote), "zf");
		TextView price = (TextView) app.home.findViewById(R.id.rank_headercontainer).findViewById(R.id.item_tv_price);
		price.performClick();
		settle(40);
		assertFalling(rows(R.id.rank_lv_quote), "price");
		// A second click on the same header turns the order round.
		price.performClick();
		settle(40);
		rows = rows(R.id.rank_lv_quote);
		// subList(0, 1) holds a single row, so this only checks that the list is not empty; the
		// next line checks the rising order by comparing the first and the sixth row.
		assertFalling(rows.subList(0, 1), "price");
		assertTrue(num(rows.get(0).get("price")) < num(rows.get(5).get("price")));
		// Finishing the rank page returns to the quote tab so that the next list's "more" can be
		// reached.
		app.top().finish();
		settle(10);

		// money inflow: the money rank by net inflow, and its header turns the order round
		app.home.findViewById(R.id.hslist_header_moneyin).findViewById(R.id.item_iv_more).performClick();
		settle(40);
		assertTrue(app.top() instanceof MoneyRankPage);
		assertFalling(rows(R.id.moneyrank_lv_quote), "zj");
		// The net-flow header of the money rank, found from app.home; its click reverses the
		// order.
		app.home.findViewById(R.id.item_tv_zj).performClick();
		settle(40);
		rows = rows(R.id.moneyrank_lv_quote);
		// Only the first and last rows are compared to show that the order now rises.
		assertTrue(num(rows.get(0).get("zj")) < num(rows.get(rows.size() - 1).get("zj")));
		app.top().finish();
		settle(10);

		// the year's new stocks (function 10016), ranked here by change, then by price
		FunctionFactory.getInstance().openFunction(app.home, app.top(), Function.ID_10016);
		settle(60);
		assertTrue(app.top() instanceof CustomRankPage);
		rows = rows(R.id.customrank_lv_quote);
		assertEquals(3, rows.size());
		assertFalling(rows, "zf");
		app.home.findViewById(R.id.customrank_headercontainer).findViewById(R.id.item_tv_price).performClick();
		settle(60);
		assertFalling(rows(R.id.customrank_lv_quote), "price");
		app.top().finish();
		settle(10);

		// sectors: the rising one first; it opens its stocks, and a stock opens its detail page
		showQuoteTab(QuotePage.TYPE_BK);
		rows = rows(R.id.bklist_lv_quote);
		assertFalling(rows, "zf");
		ListView sectors = (ListView) app.home.findViewById(R.id.bklist_lv_quote);
		// The sector list's item at position 1 is tapped; the next assertions expect it to open a
		// sector detail page.
		sectors.performItemClick(null, 1, 0);
		settle(40);
		Page detail = app.top();
		assertTrue(detail instanceof BKDetailPage);
		ListView stocks = (ListView) detail.getView().findViewById(R.id.quotemain_lv_quote);
		// rows() looks the id up from app.home, which holds the same view tree as
		// detail.getView().
		assertEquals("SZ000002", rows(R.id.quotemain_lv_quote).get(0).get("goodscode"));
		// getHeaderViewsCount() as the position is the first data row, SZ000002.
		stocks.performItemClick(null, stocks.getHeaderViewsCount(), 0);
		// The stock page opened from the sector's list records the sector detail page as its
		// linked context; assertSame checks it is the very instance.
		assertSame(detail, SecurityHome.mPageStock.mLinkedContext);
		assertEquals("SZ000002", ((TextView) SecurityHome.mPageStock.getView().findViewById(R.id.item_tv_goodscode)).getText().toString());
	}

	private void showQuoteTab(int tab) throws InterruptedException {
		((ToolBar) app.home.findViewById(R.id.quote_toolbar)).getBarMenu().getItem(tab).getItemView().performClick();
		StockTrading.scroll((PageSwitcher) app.home.findViewById(R.id.quote_pageswitcher));
		settle(80);
	}

	/** The rows of a list, without its header and footer views. */
	private List<Map<?, ?>> rows(int listId) {
		ListView lv = (ListView) app.home.findViewById(listId);
		List<Map<?, ?>> rows = new ArrayList<Map<?, ?>>();
		// The loop stops before the footer views; a list with headers h, footers f and count c
		// gives c - h - f rows.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			rows.add((Map<?, ?>) lv.getAdapter().getItem(i));
		}
		return rows;
	}

	/** The net money flow column of a list's rows. */
	private String zj(int listId) {
		List<Object> zj = new ArrayList<Object>();
		for (Map<?, ?> row : rows(listId)) {
			zj.add(row.get("zj"));
		}
		return zj.toString();
	}

	private static void assertFalling(List<Map<?, ?>> rows, String key) {
		// Guards against an empty list, for which the loop would check nothing and pass.
		assertTrue(rows.toString(), rows.size() > 0);
		for (int i = 1; i < rows.size(); i++) {
			// The message names the pair that is out of order, for example "8.71 before 9.02".
			assertTrue(rows.get(i - 1).get(key) + " before " + rows.get(i).get(key), num(rows.get(i - 1).get(key)) >= num(rows.get(i).get(key)));
		}
	}

	/** A shown number: "+7.53%", "8.71", "-93万", "1.20亿". */
	private static double num(Object shown) {
		// Signs and percent marks are dropped, so "+7.53%" becomes 7.53.
		String s = String.valueOf(shown).replace("+", "").replace("%", "");
		// Values in 亿 are scaled by 10000 so that they compare in 万 with the others: "1.20亿" gives
		// 12000.0 and "-93万" gives -93.0.
		double unit = s.endsWith("亿") ? 10000 : 1;
		return Double.parseDouble(s.replace("万", "").replace("亿", "")) * unit;
	}

	/** Lets the stand-in answer and the main looper take the answers, n times 100 ms. */
	private static void settle(int n) throws InterruptedException {
		// The real sleep gives worker threads time to answer; idleMainLooper then advances the
		// main looper by 100 ms and runs what falls due, so settle(80) covers 800 ms of looper
		// time.
		for (int i = 0; i < n; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}
}
