package com.gallenia.libs.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.module.Module;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.tangram.TangramPage;
import com.gallenia.libs.tangram.parser.TangramParser;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A page switcher over a tab bar, built from a Tangram document and wired as the main page wires
 * them: a tap on a tab switches the page, a switch of the page moves the tab, and only the page in
 * view is resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	private static final String[] TABS = { "首页", "行情", "交易" };
	private static final String TAB_PAGE = "<PageItem class=\"" + TabPage.class.getName() + "\" />";
	private static final String DOCUMENT = "<Tangram direction=\"V\">"
			+ "<PageSwitcher id=\"@+id/main_pageswitcher\" width=\"100%\" height=\"700px\">"
			+ TAB_PAGE + TAB_PAGE + TAB_PAGE + "</PageSwitcher>"
			+ "<Bar id=\"@+id/main_toolbar\" width=\"100%\" height=\"100px\">"
			+ "<BarItem itemId=\"0\" type=\"text\" name=\"" + TABS[0] + "\" />"
			+ "<BarItem itemId=\"1\" type=\"text\" name=\"" + TABS[1] + "\" />"
			+ "<BarItem itemId=\"2\" type=\"text\" name=\"" + TABS[2] + "\" />"
			+ "</Bar></Tangram>";

	public static class TabPage extends Page {
		@Override
		protected void initPage() {
			setContentView(new View(getContext()));
		}

		@Override
		protected void initData() {
		}
	}

	/**
	 * The main page's wiring of its tab bar and page switcher.
	 */
	public static class TabsPage extends TangramPage {
		ToolBar toolBar;
		PageSwitcher switcher;

		@Override
		protected void initPage() {
			switcher = (PageSwitcher) findViewById(R.id.main_pageswitcher);
			toolBar = (ToolBar) findViewById(R.id.main_toolbar);
			switcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
				public void onPageSelected(int position) {
					toolBar.setCurrentItem(position);
				}

				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				public void onPageScrollStateChanged(int state) {
				}
			});
			toolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
				public void onItemSelected(int index, BarMenuItem item) {
					switcher.setCurrentItem(index);
				}
			});
		}

		@Override
		protected void initData() {
		}
	}

	public static class HostModule extends Module {
		final TabsPage tabs = new TabsPage();

		@Override
		protected void beforeCreate(Bundle savedInstanceState) {
			TangramParser.getInstance().parseString("tabs", DOCUMENT);
			tabs.setPageDescriber(TangramParser.getInstance().getNode("tabs"));
		}

		@Override
		public void initData() {
		}

		@Override
		public void initModule() {
			FrameLayout frame = new FrameLayout(this);
			frame.setId(android.R.id.custom);
			setContentView(frame);
			startPage(android.R.id.custom, new PageIntent(null, tabs));
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets a page switch scroll to its end, as the frames of a screen would.
	 */
	private static void settle(PageSwitcher switcher) {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			switcher.computeScroll();
		}
		idle();
	}

	private static void assertInStep(TabsPage tabs, int index) {
		assertEquals(index, tabs.switcher.getCurrentItem());
		assertEquals(index, tabs.toolBar.getCurrentItem());
		for (int i = 0; i < TABS.length; i++) {
			assertEquals(i == index, tabs.toolBar.getBarMenu().getItem(i).getItemView().isSelected());
		}
		assertSame(tabs.switcher.getPage(index), tabs.switcher.getCurrentPage());
		assertTrue(tabs.switcher.getCurrentPage().isPageResumed());
	}

	@Test
	public void tabBarAndPageSwitcherStayInStep() {
		HostModule module = Robolectric.buildActivity(HostModule.class).setup().get();
		idle();
		TabsPage tabs = module.tabs;
		assertInStep(tabs, 0);

		// A tap on the third tab shows the third page; the first one is paused.
		tabs.toolBar.getBarMenu().getItem(2).getItemView().performClick();
		settle(tabs.switcher);
		assertInStep(tabs, 2);
		assertFalse(tabs.switcher.getPage(0).isPageResumed());

		// A switch of the pages (as a swipe ends) moves the tab.
		tabs.switcher.setCurrentItem(1, false);
		settle(tabs.switcher);
		assertInStep(tabs, 1);
		assertFalse(tabs.switcher.getPage(2).isPageResumed());

		// Opening a tab by its index, as the main page does for an intent.
		tabs.toolBar.performItemClick(0);
		settle(tabs.switcher);
		assertInStep(tabs, 0);
	}
}
