/*
 * Walks the app from its first start to a stock's detail page and checks the two info switchers
 * there. `info` holds the news, notices, research and data plane tabs, and `info2` holds the
 * basics tab. Loads finish asynchronously, so every check goes through `list`, which polls until
 * the expected first row shows. `assertDetail` checks the opened detail page and then finishes it,
 * and each "more" or data detail page is finished before the next tab is clicked. This keeps the
 * stock page on top whenever `tabs` and `info` are used again.
 */
package cn.ixrira.page.quote.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.ixrira.SecurityHome;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.info.InfoDetailPage;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * A stock's F10 and news from the app's start against the content stand-in: the info tabs of a
 * stock's detail list its news, notices, research and data plane, their rows and "more" lists
 * open the detail of the row, the basics tab shows its latest report, and a stock the stand-in
 * holds nothing for shows the empty view (its basics an empty report).
 */
@RunWith(RobolectricTestRunner.class)
public class StockF10JobTest {

	/**
	 * Prefix of the "key_url" argument that a row hands to its detail page. `assertDetail`
	 * compares the whole URL, so the ids appended to it must match the served content exactly.
	 */
	private static final String BASE = "http://stocknews.broker.example:9081/api/";

	/**
	 * Owns the activity and its page stack. `app.top()` and `app.home` read the current state from
	 * it, both in the test and in the helpers.
	 */
	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void stockTabsShowItsF10AndNewsOpenDetailsAndAStockWithoutDataShowsEmpty() throws Exception {
		// At first start a guide page is on top, and the back key sent to it dismisses it so that
		// the main page switcher is reached.
		SecurityHome home = app.firstStart();
		((SecurityHome.HomeGuidePage) app.top()).onKeyDown(KeyEvent.KEYCODE_BACK, null);
		StockTrading.idle();
		// The page currently shown in the main switcher; `gotoQuote` is called on it for every
		// stock visited.
		PageImpl main = (PageImpl) ((PageSwitcher) home.findViewById(R.id.main_pageswitcher)).getCurrentPage();

		// 贵州茅台's basics, then a stock the stand-in holds nothing for: its news show the empty
		// view, its basics an empty report (a blank sector row, no figures), not 贵州茅台's.
		main.gotoQuote("SH600519");
		StockTrading.idle();
		// The stock page has two bar/switcher pairs. Clicks on `tabs` change what `info` shows,
		// and clicks on `tabs2` change what `info2` shows.
		ToolBar tabs = (ToolBar) home.findViewById(R.id.stockhome_nb_info);
		PageSwitcher info = (PageSwitcher) home.findViewById(R.id.stockhome_ps_info);
		ToolBar tabs2 = (ToolBar) home.findViewById(R.id.stockhome_nb_info2);
		PageSwitcher info2 = (PageSwitcher) home.findViewById(R.id.stockhome_ps_info2);
		// Item 2 of the lower bar opens the basics list. It is opened while the first stock is
		// shown so that the next stock's basics can be told apart from a stale report.
		tabs2.getBarMenu().getItem(2).getItemView().performClick();
		StockTrading.idle();
		list(info2, R.id.stockjbm_listview, "白酒、消费龙头、贵州本地");
		main.gotoQuote("SZ300750");
		StockTrading.idle();
		// The news tab is still current in `info`, so this reads the news list of a stock with no
		// data.
		assertEmpty((ListView) info.getCurrentPage().findViewById(R.id.stocknews_listview));
		// An empty first title matches a basics list whose only row has a blank title. This is the
		// stock's own empty report, not the previous stock's sectors.
		ListView none = list(info2, R.id.stockjbm_listview, "");
		assertEquals(1, rows(none));
		assertEquals("【概念题材】", text(none, 0, "keyName"));

		// No idle follows here, because `list` settles the looper while it polls for the new
		// stock's rows.
		main.gotoQuote("SH600000");

		// News: the five newest of the stock's seven; a row opens its detail.
		ListView news = list(info, R.id.stocknews_listview, "浦发银行发布科技金融专项服务方案");
		// `rows` leaves out header and footer views, so 5 counts only news items and not the
		// "more" entry.
		assertEquals(5, rows(news));
		news.performItemClick(null, 0, 0);
		assertDetail(BASE + "PersonalNewsById?id=110001", "浦发银行发布科技金融专项服务方案", "2026-12-12 09:12  证券时报");

		// Notices: "more" opens the whole list (six), whose rows open their detail.
		tabs.getBarMenu().getItem(1).getItemView().performClick();
		ListView notices = list(info, R.id.stocknotice_listview, "浦发银行关于金融债券发行完毕的公告");
		((ViewFlipper) notices.findViewById(R.id.more_flipper)).getChildAt(0).performClick();
		ListView all = list((PageImpl) app.top(), R.id.stockinfolist_listview, "浦发银行关于金融债券发行完毕的公告");
		assertEquals(6, rows(all));
		// Item positions include header views, so the sixth row is the header count plus 5.
		all.performItemClick(null, all.getHeaderViewsCount() + 5, 0);
		assertDetail(BASE + "PersonalAnnouncementById?id=210006", "浦发银行关于召开临时股东大会的通知", "2026-10-15 18:00  上海证券交易所");
		// Closes the full notice list so the stock page and its bars are on top again.
		app.top().finish();
		StockTrading.idle();

		// Research.
		tabs.getBarMenu().getItem(2).getItemView().performClick();
		// Position 1 opens the second research row, whose detail title differs from the first row
		// checked by `list`.
		list(info, R.id.stockresearch_listview, "浦发银行：资产质量改善，息差降幅收窄").performItemClick(null, 1, 1);
		assertDetail(BASE + "PersonalResearchById?id=310002", "浦发银行三季报点评：营收降幅收窄", "2026-11-05 08:30  研究所");

		// Data plane: five of seven, "more" lists all; the top list's detail shows its desks.
		tabs.getBarMenu().getItem(3).getItemView().performClick();
		ListView data = list(info, R.id.stocksjm_listview, "融资余额57.82亿元，融券余量512.30万股");
		assertEquals(5, rows(data));
		((ViewFlipper) data.findViewById(R.id.more_flipper)).getChildAt(0).performClick();
		ListView allData = list((PageImpl) app.top(), R.id.stocksjmlist_listview, "融资余额57.82亿元，融券余量512.30万股");
		assertEquals(7, rows(allData));
		// Opens the detail of the full list's second row, which then becomes the top page.
		allData.performItemClick(null, 1, 1);
		DataDetailPage detail = (DataDetailPage) app.top();
		// The detail's rows are matched by their "key" tag, because `firstText` falls through to
		// that tag when a row has no "title" or "content" view.
		ListView desks = list(detail, R.id.datadetail_listview, "机构专用");
		assertEquals("日涨幅偏离值达7%，机构净买入1.21亿元", ((TextView) detail.findViewById(R.id.datadetail_tv_title)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.datadetail_headerarea).getVisibility());
		assertEquals(3, rows(desks));
		assertEquals("15230.50", text(desks, 0, "value"));
		assertEquals("3120.00", text(desks, 0, "value1"));
		// Two pages are open here, the data detail and the full list, and both must close before
		// the basics check reads `info2`.
		detail.finish();
		StockTrading.idle();
		app.top().finish();
		StockTrading.idle();

		// Company basics: the concept sectors and the latest report's figures.
		ListView basics = list(info2, R.id.stockjbm_listview, "银行、上海国资、长三角一体化");
		assertEquals("【最新指标】", text(basics, 1, "keyName"));
		// The actual text is passed as the failure message, so a mismatch shows the report's real
		// figures.
		assertTrue(text(basics, 1, "title"), text(basics, 1, "title").startsWith("每股收益(元):1.2150\n"));
		assertTrue(text(basics, 1, "title"), text(basics, 1, "title").endsWith("时期:2026年1-9月"));
	}

	/** The list of that id in the page in view, once its first row is the title given. */
	private ListView list(Object where, int id, String firstTitle) throws InterruptedException {
		// Polls up to 40 times. Each round runs the main looper for about 300 ms of looper time
		// and then sleeps 50 ms of real time, so the wait ends within a few seconds before it
		// fails.
		ListView list = null;
		for (int i = 0; i < 40; i++) {
			// `settle` runs the work posted to the main looper, including list updates from
			// finished loads.
			settle();
			// Finishes any pending switcher scroll so `getCurrentPage` returns the page that was
			// switched to, not the one being left.
			if (where instanceof PageSwitcher) {
				((PageSwitcher) where).computeScroll();
			}
			// `where` is either a switcher, whose current page is searched, or a page searched
			// directly.
			Object page = where instanceof PageSwitcher ? ((PageSwitcher) where).getCurrentPage() : where;
			list = (ListView) ((Page) page).findViewById(id);
			// A missing list, an empty list or a different first row all mean the load has not
			// arrived yet, so polling goes on.
			if (list != null && rows(list) > 0 && firstTitle.equals(firstText(list))) {
				return list;
			}
			// The real sleep gives work running off the main looper time to post its results.
			Thread.sleep(50);
		}
		// The failure names what was seen last: no list, or the row count and first text.
		throw new AssertionError("no '" + firstTitle + "' in " + (list == null ? "no list" : rows(list) + " rows: " + firstText(list)));
	}

	/** The top page is the item's detail, read from its URL: its title, time and source. */
	private void assertDetail(String url, String title, String timeAndSource) throws InterruptedException {
		StockTrading.idle();
		InfoDetailPage detail = (InfoDetailPage) app.top();
		// The URL is read from the arguments of the top page intent, so it can be checked before
		// the page's content loads.
		assertEquals(url, app.home.getPageManager().getTopIntent().getArguments().getString("key_url"));
		TextView time = (TextView) detail.findViewById(R.id.infodetail_tv_time);
		// Polls until the time and source line matches, or 40 rounds pass. The assert after it
		// then reports the actual text.
		for (int i = 0; i < 40 && !timeAndSource.equals(time.getText().toString()); i++) {
			Thread.sleep(50);
			settle();
		}
		assertEquals(timeAndSource, time.getText().toString());
		// The title is checked only after the time has shown, since both come from the same load.
		assertEquals(title, ((TextView) detail.findViewById(R.id.infodetail_tv_title)).getText().toString());
		// Finishing the detail returns to the page it was opened from, which later steps rely on.
		detail.finish();
		StockTrading.idle();
	}

	/** The list has no rows and its empty view says so (not loading, not failed). */
	private static void assertEmpty(ListView list) throws InterruptedException {
		// The load flipper sits beside the list in the same parent, not inside the list.
		ViewFlipper empty = (ViewFlipper) ((View) list.getParent()).findViewById(R.id.load_flipper);
		// Waits until the list has no rows and the flipper shows child 1, which the last assert
		// checks for the no-data text.
		for (int i = 0; i < 40 && (rows(list) > 0 || empty.getDisplayedChild() != 1); i++) {
			Thread.sleep(50);
			settle();
		}
		assertEquals(0, rows(list));
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("暂无数据", ((TextView) empty.getCurrentView()).getText().toString());
	}

	private static int rows(ListView list) {
		// The adapter count includes header and footer views. For example, 5 rows plus a "more"
		// footer and no header gives a count of 6, and this returns 5.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The first row's title (a news row, the basics), content (the data plane) or key (a detail). */
	private static String firstText(ListView list) {
		// Tags are tried in order and the first one the row holds wins. News and basics rows carry
		// "title", data plane rows "content" and detail rows "key".
		for (String tag : new String[] { "title", "content", "key" }) {
			// A list with no rows gives null for every tag, so null is returned.
			String t = rows(list) == 0 ? null : text(list, 0, tag);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private static String text(ListView list, int row, String tag) {
		// Builds a fresh view for the row through the adapter, with no view to reuse, so reading
		// it does not depend on what is laid out on screen. The header count is added so that row
		// 0 is the first data row.
		View view = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
		TextView tv = (TextView) view.findViewWithTag(tag);
		// Null when the row has no view with that tag, which lets `firstText` try the next tag.
		return tv == null ? null : tv.getText().toString();
	}

	private static void settle() {
		// Each call advances the looper clock by 100 ms, so tasks posted with delays up to about
		// 300 ms run.
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}
}
