package cn.ixrira.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.os.Bundle;

import cn.ixrira.page.home.Home3Page;
import cn.ixrira.page.trade.Trade2Page;

import com.android.haitong.R;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.module.Module;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * The main screen's five tabs: the tab bar and the page switcher stay in step whichever of them
 * moves, and only the tab page in view is resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	/**
	 * The main page in the frame where the app opens it.
	 */
	public static class Host extends Module {
		MainPage main;

		@Override
		public void initData() {
		}

		@Override
		public void initModule() {
			setContentView(R.layout.module_securityhome);
			main = (MainPage) PageUri.parseFromXml(this, R.xml.page_main);
			startPage(R.id.ixrira_frame, new PageIntent(null, main));
		}
	}

	@After
	public void closeGuides() {
		GuideShowingFactory.getInstance(null).cancelAll();
	}

	private static void idle() {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	/**
	 * Lets a page switch scroll to its end, as the frames of a screen would.
	 */
	private static void settle(PageSwitcher switcher) {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			switcher.computeScroll();
		}
		idle();
	}

	private static void assertInStep(ToolBar bar, PageSwitcher switcher, int index, Class<?> pageClass) {
		assertEquals(index, switcher.getCurrentItem());
		assertEquals(index, bar.getCurrentItem());
		for (int i = 0; i < bar.getItemCount(); i++) {
			assertEquals(i == index, bar.getBarMenu().getItem(i).getItemView().isSelected());
		}
		assertTrue(pageClass.isInstance(switcher.getCurrentPage()));
		assertTrue(switcher.getCurrentPage().isPageResumed());
	}

	@Test
	public void tabBarAndPageSwitcherStayInStep() {
		MainPage main = Robolectric.buildActivity(Host.class).setup().get().main;
		idle();
		ToolBar bar = (ToolBar) main.findViewById(R.id.main_toolbar);
		PageSwitcher switcher = (PageSwitcher) main.findViewById(R.id.main_pageswitcher);
		assertEquals(5, bar.getItemCount());

		// A tap on the trade tab shows the trade page; the home page is paused.
		bar.getBarMenu().getItem(MainPage.ID_TRADE).getItemView().performClick();
		settle(switcher);
		assertInStep(bar, switcher, MainPage.ID_TRADE, Trade2Page.class);
		assertFalse(switcher.getPage(MainPage.ID_HOME).isPageResumed());

		// A swipe back to the home page moves the tab.
		switcher.setCurrentItem(MainPage.ID_HOME, false);
		settle(switcher);
		assertInStep(bar, switcher, MainPage.ID_HOME, Home3Page.class);
		assertFalse(switcher.getPage(MainPage.ID_TRADE).isPageResumed());

		// An intent for a tab (a push message, a link) opens it through the tab bar.
		PageIntent intent = new PageIntent(null, MainPage.class);
		Bundle args = new Bundle();
		args.putInt(MainPage.EXTRA_KEY_ID, MainPage.ID_TRADE);
		intent.setArguments(args);
		main.dispatchNewIntent(intent);
		settle(switcher);
		assertInStep(bar, switcher, MainPage.ID_TRADE, Trade2Page.class);
	}
}
