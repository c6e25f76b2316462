/*
 * Drives the info section through Robolectric: the main toolbar's info item, the top-news and
 * viewpoint lists paging on through their "more" footer, a viewpoint's detail with its collect and
 * share items, the message page's collected list, and a new-stock calendar opened as a function.
 * Each step that starts loading is followed by idle() or a wait helper, because adapters fill only
 * once answers reach the main looper. The two counting helpers count differently: rows subtracts
 * header and footer views, while stocks counts only map items marked as group 1, so date headings
 * are left out.
 */
package cn.ixrira.page.info;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.FunctionFactory;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.widget.PageSwitcher;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The info tab and the pages it leads to, from SecurityHome against the stand-in's content feeds
 * (reached through the HTTP proxy setting).
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTabTest {
	/**
	 * A fresh StockTrading per test; the tests reach the current page through app.top() and the
	 * activity through app.home.
	 */
	@Rule
	public final StockTrading app = new StockTrading();

	/** Each test starts as a fresh install: first start with the risk notice, then the app started again. */
	@Before
	public void startApp() throws Exception {
		// The idle() after the restart lets posted start-up work run before a test casts app.top()
		// to MainPage.
		app.secondStart();
		idle();
	}

	/**
	 * The info tab's live news and viewpoints come from the stand-in and page on; a viewpoint opens
	 * its detail, is collected and shared there, and shows in "my messages" (which no longer fails)
	 * until it is removed.
	 */
	@Test
	public void viewpointOpensIsCollectedAndRemoved() throws Exception {
		// The cast holds only because startApp leaves the main page on top; any other top page
		// fails here with a ClassCastException.
		MainPage main = (MainPage) app.top();
		((ToolBar) main.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_INFO).getItemView().performClick();
		idle();
		// Page 0 of this switcher is the top-news page read next; page 1 is the viewpoints page.
		PageSwitcher info = (PageSwitcher) main.findViewById(R.id.info_pageswitcher);
		ListView topNews = (ListView) info.getCurrentPage().findViewById(R.id.info_lv_topnews);
		// waitForRows recounts after its wait, so asserting equality checks that exactly five rows
		// came in, not merely at least five.
		assertEquals(5, waitForRows(topNews, 5));

		// idle() lets the newly selected page build its views before findViewById looks into them.
		info.setCurrentItem(1, false);
		idle();
		Page viewpoints = info.getCurrentPage();
		ListView list = (ListView) viewpoints.findViewById(R.id.imageinfolist_listview);
		assertEquals(12, waitForRows(list, 12));
		((ViewGroup) viewpoints.findViewById(R.id.more_flipper)).getChildAt(0).performClick();
		assertEquals(14, waitForRows(list, 14));

		// ListView positions count header views first, so getHeaderViewsCount() as the position
		// picks the first data row.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		idle();
		Page detail = app.top();
		assertTrue(String.valueOf(detail), detail instanceof ImageInfoDetailPage);
		// Waits until the detail's WebView has been given its data, so the title and body
		// assertions below do not run before the content arrives.
		waitFor(() -> Shadows.shadowOf((WebView) detail.findViewById(R.id.infodetail_webview)).getLastLoadDataWithBaseURL() != null);
		idle();
		// The title of viewpoint 1001, the same id that the shared link and the collected row
		// carry below.
		assertEquals("年末流动性展望：资金面总体平稳", ((TextView) detail.findViewById(R.id.infodetail_tv_title)).getText().toString());
		assertTrue(Shadows.shadowOf((WebView) detail.findViewById(R.id.infodetail_webview)).getLastLoadDataWithBaseURL().data.contains("本文梳理要点"));
		Bar bar = (Bar) detail.findViewById(R.id.main_titlebar);
		// Item 1 collects the viewpoint; the message page checks it later.
		bar.getBarMenu().getItemById(1).getItemView().performClick();
		// Cleared just before the share so that index 0 of SENT is the message sent by this share.
		WXAPIFactory.SENT.clear();
		bar.getBarMenu().getItemById(2).getItemView().performClick();
		idle();
		ListView types = (ListView) Shadows.shadowOf(app.home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_lv_types);
		// The second share type; its click sends a web page object whose URL ends with the
		// viewpoint's id.
		types.performItemClick(null, 1, types.getAdapter().getItemId(1));
		assertEquals("http://news.broker.example:9080/api/HtNews?id=1001", ((WXWebpageObject) WXAPIFactory.SENT.get(0).message.mediaObject).webpageUrl);
		// Item 0 closes the detail so that home's menu item can be reached.
		bar.getBarMenu().getItemById(0).getItemView().performClick();
		idle();

		app.home.findViewById(R.id.menuitem_ll_msg).performClick();
		idle();
		Page messagePage = app.top();
		PageSwitcher messages = (PageSwitcher) messagePage.findViewById(R.id.message_pageswitcher);
		// The notice list is the message page's first tab and must fill, 20 rows here, before the
		// test switches to the collected tab.
		assertEquals(20, waitForRows((ListView) messages.getCurrentPage().findViewById(R.id.noticelist_listview), 20));
		messages.setCurrentItem(1, false);
		idle();
		ListView collected = (ListView) messages.getCurrentPage().findViewById(R.id.collectinfo_listview);
		// Exactly one collected row: the viewpoint collected above and nothing left from earlier
		// steps.
		assertEquals(1, collected.getAdapter().getCount());
		assertEquals("1001", ((Map<?, ?>) collected.getAdapter().getItem(0)).get("id"));
		// The long-click listener is called directly with a null view; it opens a confirm dialog,
		// whose OK removes the row.
		collected.getOnItemLongClickListener().onItemLongClick(collected, null, 0, 0);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_tv_ok).performClick();
		idle();
		assertEquals(0, collected.getAdapter().getCount());
		// its title bar's back item closes it
		bar = (Bar) messagePage.findViewById(R.id.main_titlebar);
		// Checks that the bar is on screen so that the click below reaches a visible back item.
		assertTrue(bar.isShown());
		bar.getBarMenu().getItemById(0).getItemView().performClick();
		idle();
		// Closed means some other page is now on top, not a particular one.
		assertTrue(app.top() != messagePage);
	}

	/**
	 * The new-stock calendar pages on by stock rows (its date headings are not counted as rows), and
	 * a stock opens its company page and from there its details.
	 */
	@Test
	public void newStockCalendarPagesOnAndOpensAStock() throws Exception {
		// Function "10015" is opened through FunctionFactory with the current top page as its
		// base, which must be a PageImpl for the cast.
		FunctionFactory.getInstance().openFunction(app.home, (PageImpl) app.top(), "10015");
		idle();
		Page calendar = app.top();
		ListView list = (ListView) calendar.findViewById(R.id.newstocklist_listview);
		// waitForStocks, not waitForRows, because the calendar's adapter also holds date headings;
		// 8 stock rows at first, 10 after "more".
		assertEquals(8, waitForStocks(list, 8));
		((ViewGroup) calendar.findViewById(R.id.more_flipper)).getChildAt(0).performClick();
		assertEquals(10, waitForStocks(list, 10));

		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		idle();
		Page company = app.top();
		ListView companyInfo = (ListView) company.findViewById(R.id.newstockcompany_lv_companyinfo);
		// The count is ignored; the call only waits until the company list has at least one row.
		waitForRows(companyInfo, 1);
		assertEquals("华峰精密制造股份有限公司", ((Map<?, ?>) companyInfo.getAdapter().getItem(0)).get("val"));
		((Bar) company.findViewById(R.id.main_titlebar)).getBarMenu().getItemById(2).getItemView().performClick();
		idle();
		ViewGroup lines = (ViewGroup) app.top().findViewById(R.id.newstockdetail_ll_content1);
		waitFor(() -> lines.getChildCount() > 0);
		idle();
		// The third content line holds the value checked here.
		assertEquals("732901", ((TextView) lines.getChildAt(2).findViewById(R.id.item_tv_value)).getText().toString());
	}

	/** The data rows of list (no headers or footers) once there are at least n. */
	private static int waitForRows(ListView list, int n) throws Exception {
		// waitFor polls the condition; the following idle() lets any work still queued run, so the
		// recount can come out above n, which the callers' equality assertions catch.
		waitFor(() -> rows(list) >= n);
		idle();
		return rows(list);
	}

	private static int rows(ListView list) {
		// The adapter's count includes header and footer views; for example 14 items with one
		// header and one footer give 12 data rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The stock rows of the calendar once there are at least n. */
	private static int waitForStocks(ListView list, int n) throws Exception {
		waitFor(() -> stocks(list) >= n);
		idle();
		return stocks(list);
	}

	private static int stocks(ListView list) {
		int count = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Integer.valueOf(1).equals is false for a missing key, so headings without the flag
			// are skipped without a null check.
			if (item instanceof Map && Integer.valueOf(1).equals(((Map<?, ?>) item).get("CommonAdapter_group"))) {
				count++;
			}
		}
		return count;
	}
}
