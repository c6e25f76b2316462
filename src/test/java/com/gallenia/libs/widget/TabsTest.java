package com.gallenia.libs.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.module.Module;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A tab bar over a page switcher, wired as the main page wires them: a tap on a tab switches the
 * page, a switch of the page moves the tab, and only the page in view is resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	private static final String[] TABS = { "首页", "行情", "交易" };

	public static class TabPage extends Page {
		@Override
		protected void initPage() {
			setContentView(new View(getContext()));
		}

		@Override
		protected void initData() {
		}
	}

	public static class TabsPage extends Page {
		ToolBar toolBar;
		PageSwitcher switcher;

		@Override
		protected void initPage() {
			LinearLayout root = new LinearLayout(getContext());
			root.setOrientation(LinearLayout.VERTICAL);
			switcher = new PageSwitcher(getContext());
			toolBar = new ToolBar(getContext());
			root.addView(switcher, new LinearLayout.LayoutParams(480, 700));
			root.addView(toolBar, new LinearLayout.LayoutParams(480, 100));
			setContentView(root);
			for (int i = 0; i < TABS.length; i++) {
				switcher.addPage(new TabPage());
				toolBar.addMenuItem(new BarMenuTextItem(i, TABS[i]));
			}
			toolBar.notifyBarSetChanged();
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
			registViewWithPage(switcher);
		}

		@Override
		protected void initData() {
		}
	}

	public static class HostModule extends Module {
		final TabsPage tabs = new TabsPage();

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
