/*
 * Opens a fund from the quote tab's search with SearchPageTest's helpers, then checks its quote
 * page: the name and code at the top, the trend chart's value text and Y-axis range, the profile
 * text, and three info tabs. The tab loop pairs each tab index with a list id and with a row of
 * expected cells. Each row's first entry is the view tag to read; the remaining entries are the
 * expected texts, one for each adapter row.
 */
package cn.ixrira.page.quote.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.page.SearchPage;
import cn.ixrira.page.SearchPageTest;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.TextLayer;
import com.gallenia.libs.chart.layers.YAxisLayer;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * Fund quotes: a fund found from the quote tab's search opens its quote page, whose trend chart and
 * info tabs show what the stand-in's fund packages compute from its market file.
 */
@RunWith(RobolectricTestRunner.class)
public class FundHomeTest {

	/**
	 * One StockTrading per test, passed to SearchPageTest's helpers to reach the quote tab.
	 */
	@Rule
	public final StockTrading app = new StockTrading();

	/**
	 * The fund's name and code head the page, the trend chart ends at its net value and the profile
	 * is shown; the holdings, shares and structure tabs list the fund's members and reports, with
	 * the closing shares and the institutions' part worked out by the pages.
	 */
	@Test
	public void fundOpensWithItsTrendAndInfoTabs() throws Exception {
		SecurityHome home = SearchPageTest.startToQuoteTab(app);
		SearchPage search = SearchPageTest.openSearch(home);
		// Types "1", "0", "0" one key at a time, so the search matches "100" and lists the fund
		// first.
		SearchPageTest.type(search, "1", "0", "0");
		ListView found = (ListView) search.findViewById(R.id.search_listview);
		// The first row's view is built straight from the adapter rather than taken from the
		// list's children, so it exists without a layout pass.
		View row = found.getAdapter().getView(0, null, found);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.item_iv_addordel).getVisibility());
		found.performItemClick(row, 0, 0);
		// Waits for the fund page's answers before it is read from app.top().
		SearchPageTest.awaitAnswers();

		FundHome fund = (FundHome) app.top();
		assertEquals("蓝筹精选混合", text(fund.getView(), R.id.item_tv_goodsname));
		assertEquals("OF100001", text(fund.getView(), R.id.item_tv_goodscode));
		TextLayer values = (TextLayer) ((ChartView) fund.findViewById(R.id.fundtrend_chartview)).getLayerByTag("textLayer");
		assertEquals("净值:1.2345", values.getTextAtom("value").getText());
		// on its first open the Y axis spans the trend's lowest and highest net value (1.2180 to 1.2345)
		YAxisLayer yaxis = (YAxisLayer) ((ChartView) fund.findViewById(R.id.fundtrend_chartview)).getLayerByTag("yaxis");
		// The axis holds net values times 10000: 1.2180 gives 12180 and 1.2345 gives 12345,
		// compared with a delta of 0.
		assertEquals(12180f, yaxis.getMinValue(), 0);
		assertEquals(12345f, yaxis.getMaxValue(), 0);
		assertTrue(text(fund.getView(), R.id.fundinfo_tv_info).startsWith("蓝筹精选混合（OF100001）\n份额：800000000"));

		ToolBar tabs = (ToolBar) fund.findViewById(R.id.fundhome_navigatebar);
		PageSwitcher pages = (PageSwitcher) fund.findViewById(R.id.fundhome_pageswitcher_info);
		int[] lists = { R.id.fundposition_lv_position, R.id.fundshare_lv_share, R.id.fundstrcuture_lv_strcuture };
		// For example, the holdings tab reads the view tagged "GoodsName" in each of its three
		// rows.
		String[][] cells = { { "GoodsName", "贵州茅台", "中国平安", "平安银行" }, { "qmfe", "82000", "80000" }, { "jgRate", "37.20%", "36.25%" } };
		// Tabs 1 to 3; index tab - 1 picks the matching list id and row of cells.
		for (int tab = 1; tab <= 3; tab++) {
			tabs.getBarMenu().getItem(tab).getItemView().performClick();
			// Scrolls the info switcher to the chosen tab so that its page loads before
			// awaitAnswers.
			StockTrading.scroll(pages);
			SearchPageTest.awaitAnswers();
			ListView list = (ListView) pages.getCurrentPage().getView().findViewById(lists[tab - 1]);
			// The row's length minus one, because its first entry is the tag, not a cell.
			assertEquals(cells[tab - 1].length - 1, list.getAdapter().getCount());
			for (int i = 1; i < cells[tab - 1].length; i++) {
				// Cell i belongs to adapter row i - 1, since cells[tab - 1][0] is the tag.
				View item = list.getAdapter().getView(i - 1, null, list);
				assertEquals(cells[tab - 1][i], ((TextView) item.findViewWithTag(cells[tab - 1][0])).getText().toString());
			}
		}
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
