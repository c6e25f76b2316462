/*
 * Runs the app through StockTrading against the local StandInServer. startToQuoteTab goes through
 * a first start, waits until ServerInfo's quote site points at that server, and switches to the
 * quote tab. openSearch taps the title bar's search button and returns the page on top. type
 * presses keys on the page's own KeyboardView by label and then waits for answers; codes reads the
 * result list from the adapter. Together they check digit and letter searches, adding and opening
 * a found stock, the recently viewed list, and an empty result kept across a pause and resume.
 */
package cn.ixrira.page;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * Stock search: the quote tab's search button opens the search page, whose own keyboard types
 * codes and pinyin initials that the stand-in's search package answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {

	/**
	 * The rule owns the app controller and the server that the searches go to.
	 */
	@Rule
	public final StockTrading app = new StockTrading();

	/**
	 * A code and a pinyin prefix typed on the app's keyboard list the matching stocks; a stock
	 * found is added to the watchlist and opens, and then shows among the recently viewed; an input
	 * that matches nothing leaves the list empty.
	 */
	@Test
	public void codeAndPinyinPrefixListStocksThatOpen() throws Exception {
		SecurityHome home = startToQuoteTab(app);
		SearchPage search = openSearch(home);
		TextView hint = (TextView) search.findViewById(R.id.search_tv_hint);

		type(search, "6", "0", "0");
		assertEquals("查询结果", hint.getText().toString());
		// Both codes starting with 600 match the three digits typed.
		assertEquals(Arrays.asList("SH600000", "SH600519"), codes(search));

		// Three taps on the 删除 key take back the three digits, then ABC is tapped before the
		// letters T, X and K.
		type(search, "删除", "删除", "删除", "ABC", "T", "X", "K");
		assertEquals(Arrays.asList("HK00700"), codes(search));
		ListView list = (ListView) search.findViewById(R.id.search_listview);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("腾讯控股", ((TextView) row.findViewById(R.id.item_tv_goodsname)).getText().toString());
		assertEquals("港股", ((TextView) row.findViewById(R.id.item_tv_goodstype)).getText().toString());
		row.findViewById(R.id.item_iv_addordel).performClick();
		assertTrue(DataModule.getInstance().getOptionalInfo().hasGoods("HK00700"));

		// Opening a result makes it the recently viewed stock that the next search page lists
		// first.
		list.performItemClick(row, 0, 0);
		idle();
		assertTrue(SecurityHome.mPageStock.isVisible());
		assertEquals("腾讯控股", ((TextView) SecurityHome.mPageStock.getView().findViewById(R.id.item_tv_goodsname)).getText().toString());

		// A fresh search page with nothing typed shows the recently viewed stocks instead of
		// results.
		search = openSearch(home);
		hint = (TextView) search.findViewById(R.id.search_tv_hint);
		assertEquals("最近浏览", hint.getText().toString());
		assertEquals("HK00700", codes(search).get(0));

		type(search, "9", "9", "9");
		assertEquals("查询结果", hint.getText().toString());
		assertTrue(codes(search).isEmpty());

		// leaving the app and coming back keeps the result, the recently viewed not put in its place
		app.controller.pause().resume();
		// Waits as long as type does, so any answer sent on resume has time to replace the list.
		awaitAnswers();
		assertTrue(codes(search).isEmpty());
	}

	/**
	 * Starts the app against the stand-in as a first start does (the risk notice agreed to, the
	 * guide leafed through), waits for the stand-in's server list, and shows the quote tab.
	 */
	public static SecurityHome startToQuoteTab(StockTrading app) throws Exception {
		SecurityHome home = app.firstStartToMain();
		String site = "127.0.0.1:" + app.server.getPort();
		// Polls up to 100 times at 50 ms, about 5 seconds, and idles the main looper each turn so
		// posted work can run; SITE_QUOTE may still be null early on.
		for (int i = 0; i < 100 && (ServerInfo.SITE_QUOTE == null || !site.equals(ServerInfo.SITE_QUOTE.mSiteAddress)); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// Repeated after the loop so that a timeout fails with both addresses in the message.
		assertEquals(site, ServerInfo.SITE_QUOTE.mSiteAddress);
		// MainPage is the fragment in the activity's ixrira_frame container.
		MainPage main = (MainPage) home.getSupportFragmentManager().findFragmentById(R.id.ixrira_frame);
		((Bar) main.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_QUOTE).getItemView().performClick();
		scroll((PageSwitcher) main.findViewById(R.id.main_pageswitcher));
		return home;
	}

	/** Taps the search button of the quote tab's title bar. */
	public static SearchPage openSearch(SecurityHome home) {
		MainPage main = (MainPage) home.getSupportFragmentManager().findFragmentById(R.id.ixrira_frame);
		View quote = ((PageSwitcher) main.findViewById(R.id.main_pageswitcher)).getCurrentPage().getView();
		((Bar) quote.findViewById(R.id.main_titlebar)).getItem(2).getItemView().performClick();
		idle();
		return (SearchPage) top(home);
	}

	/** Taps the keys of the search page's keyboard labelled so, one after another, and lets the answers come. */
	public static void type(SearchPage page, String... labels) throws InterruptedException {
		KeyboardView keyboard = (KeyboardView) page.findViewById(R.id.search_keyboard);
		for (String label : labels) {
			for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
				// String.valueOf turns a key with no label into "null", so such keys never match a
				// real label; a label with no key is skipped without failing.
				if (label.equals(String.valueOf(key.label))) {
					// A down and an up at the key's centre make one press, and break stops at the
					// first key with that label.
					float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
					long t = SystemClock.uptimeMillis();
					keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
					break;
				}
			}
		}
		awaitAnswers();
	}

	@SuppressWarnings("unchecked")
	private static List<String> codes(SearchPage page) {
		ListView list = (ListView) page.findViewById(R.id.search_listview);
		List<String> codes = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Adapter items are maps, and each result's code is stored under goodscode.
			codes.add((String) ((Map<String, Object>) list.getAdapter().getItem(i)).get("goodscode"));
		}
		return codes;
	}

	public static void awaitAnswers() throws InterruptedException {
		// Sleeps 20 times for 50 ms, about 1 second of real time, idling the main looper between
		// sleeps; a final idle then runs whatever that posted.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		idle();
	}
}
