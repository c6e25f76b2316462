/*
 * Hosts two record-list pages in a page switcher kept in step with a toolbar: picking toolbar item
 * i shows page i, and switching to page i highlights toolbar item i. Page 0 is set to function
 * 21099 and page 1 to 21100, both with their own title bars hidden.
 */
package cn.ixrira.page.trade.hgt;

import cn.ixrira.page.trade.RecordsListPage;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.widget.PageSwitcher;

public class HGTResultHomePage extends TradeImpl {
	private PageSwitcher mPageSwitcher = null;
	private ToolBar mToolBar = null;

	@Override
	protected void initPage() {
		mToolBar = (ToolBar)findViewById(R.id.hgtresulthome_toolbar);
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
			@Override
			public void onItemSelected(int index, BarMenuItem item) {
				mPageSwitcher.setCurrentItem(index);
			}
		});
		mPageSwitcher = (PageSwitcher)findViewById(R.id.hgtresulthome_pageswitcher);
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
			
			@Override
			public void onPageSelected(int index) {
				mToolBar.setCurrentItem(index);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		// The casts require the switcher's first two pages to be RecordsListPage instances;
		// anything else throws ClassCastException here.
		RecordsListPage page = (RecordsListPage)mPageSwitcher.getPage(0);
		page.setFuncId("21099");
		page.setShowTitleBar(false);
		page = (RecordsListPage)mPageSwitcher.getPage(1);
		page.setFuncId("21100");
		page.setShowTitleBar(false);
	}

	@Override
	protected void initData() {
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		switch (itemId) {
		case 0:
			finish();
			break;
		}
	}
}
