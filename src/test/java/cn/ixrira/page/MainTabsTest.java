/*
 * Moves MainPage's tabs from each side in turn: a tap on a bar item, a direct setCurrentItem on
 * the switcher, and a new intent naming a tab. After each move, assertInStep checks that both
 * widgets report the same index and that exactly that bar item is selected. It also checks that
 * the page in view has the expected class and is resumed. The helpers host, idle and scroll come
 * from StockTrading.
 */
package cn.ixrira.page;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Bundle;

import cn.ixrira.page.home.Home3Page;
import cn.ixrira.page.trade.Trade2Page;

import com.android.haitong.R;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * The main screen's five tabs: the tab bar and the page switcher stay in step whichever of them
 * moves, and only the tab page in view is resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	@After
	public void closeGuides() {
		// GuideShowingFactory hands out one shared instance, so guides the pages opened would
		// otherwise stay showing into the next test.
		GuideShowingFactory.getInstance(null).cancelAll();
	}

	private static void assertInStep(ToolBar bar, PageSwitcher switcher, int index, Class<?> pageClass) {
		assertEquals(index, switcher.getCurrentItem());
		assertEquals(index, bar.getCurrentItem());
		// Every bar item is checked, not only the chosen one, so a tab left selected by the
		// previous move fails here.
		for (int i = 0; i < bar.getItemCount(); i++) {
			assertEquals(i == index, bar.getBarMenu().getItem(i).getItemView().isSelected());
		}
		assertTrue(pageClass.isInstance(switcher.getCurrentPage()));
		assertTrue(switcher.getCurrentPage().isPageResumed());
	}

	@Test
	public void tabBarAndPageSwitcherStayInStep() {
		// the main page in the frame where the app opens it
		MainPage main = (MainPage) host(R.xml.page_main).page;
		idle();
		ToolBar bar = (ToolBar) main.findViewById(R.id.main_toolbar);
		PageSwitcher switcher = (PageSwitcher) main.findViewById(R.id.main_pageswitcher);
		assertEquals(5, bar.getItemCount());

		// A tap on the trade tab shows the trade page; the home page is paused.
		bar.getBarMenu().getItem(MainPage.ID_TRADE).getItemView().performClick();
		// Each move is followed by scroll before the checks, so the assertions see the switcher
		// once the move has run through.
		scroll(switcher);
		assertInStep(bar, switcher, MainPage.ID_TRADE, Trade2Page.class);
		// The page left behind must be paused, not merely out of view.
		assertFalse(switcher.getPage(MainPage.ID_HOME).isPageResumed());

		// A swipe back to the home page moves the tab.
		switcher.setCurrentItem(MainPage.ID_HOME, false);
		scroll(switcher);
		assertInStep(bar, switcher, MainPage.ID_HOME, Home3Page.class);
		assertFalse(switcher.getPage(MainPage.ID_TRADE).isPageResumed());

		// An intent for a tab (a push message, a link) opens it through the tab bar.
		PageIntent intent = new PageIntent(null, MainPage.class);
		Bundle args = new Bundle();
		args.putInt(MainPage.EXTRA_KEY_ID, MainPage.ID_TRADE);
		intent.setArguments(args);
		main.dispatchNewIntent(intent);
		scroll(switcher);
		assertInStep(bar, switcher, MainPage.ID_TRADE, Trade2Page.class);
	}
}
