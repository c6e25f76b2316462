/*
 * Hosts a tab toolbar and a swipeable PageSwitcher and keeps their selected indices in step in
 * both directions, while menu item 0 finishes the page.
 */
package cn.ixrira.page.trade.margin;

import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.widget.PageSwitcher;

public class MTObjectHomePage extends TradeImpl {

	//==========================================
	// MEMBERS
	//==========================================
	
	private PageSwitcher mPageSwitcher = null;
	private ToolBar mToolBar = null;
	
	//==========================================
	// OVERRIDE
	//==========================================
	
	@Override
	protected void initPage() {
		
		// This listener reads mPageSwitcher only when a tab is chosen, so it can be assigned
		// below.
		mToolBar = (ToolBar) findViewById(R.id.mtobjecthome_toolbar);
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {

			@Override
			public void onItemSelected(int index, BarMenuItem item) {

				// The toolbar index is used directly as the page index, so tab 2 shows page 2, and
				// both must list their items in the same order.
				mPageSwitcher.setCurrentItem(index);
			}
		});
		
		mPageSwitcher = (PageSwitcher) findViewById(R.id.mtobjecthome_pageswitcher);
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {

			@Override
			public void onPageSelected(int index) {

				// Swiping to a page moves the toolbar selection to that same index.
				mToolBar.setCurrentItem(index);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				// nothing to do
			}

			@Override
			public void onPageScrollStateChanged(int state) {

				// nothing to do
			}
		});
	}

	@Override
	protected void initData() {

	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {

		final int itemId = menuitem.getItemId();
		// item 0 is the back button
		if (itemId == 0) {
			
			// Closes this page instead of switching tabs.
			finish();
		}
	}

}
