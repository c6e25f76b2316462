/*
 * A debt-detail screen that shows two record lists on a page switcher and keeps the toolbar in
 * step with it: a toolbar tap switches the page, and a selected page highlights the matching
 * toolbar item.
 */
package cn.ixrira.page.trade.margin;

import cn.ixrira.page.trade.RecordsListPage;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * 负债明细页面：两个记录列表分页显示
 */
public class MTDebtDetailPage extends TradeImpl {
	private PageSwitcher mPageSwitcher = null;
	private ToolBar mToolBar = null;

	@Override
	protected void initPage() {

		mToolBar = (ToolBar) findViewById(R.id.mtdebtdetail_toolbar);
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {

			@Override
			public void onItemSelected(int itemIndex, BarMenuItem item) {
				mPageSwitcher.setCurrentItem(itemIndex);
			}
		});

		mPageSwitcher = (PageSwitcher) findViewById(R.id.mtdebtdetail_pageswitcher);
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {

			@Override
			public void onPageSelected(int position) {
				mToolBar.setCurrentItem(position);
			}

			@Override
			public void onPageScrolled(int position, float offset,
					int offsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Pages 0 and 1 must be RecordsListPage instances; each gets its own function id, and its
		// title bar is hidden because this page's toolbar sits above them.
		RecordsListPage page = (RecordsListPage) mPageSwitcher.getPage(0);
		page.setFuncId("21110");
		page.setShowTitleBar(false);

		page = (RecordsListPage) mPageSwitcher.getPage(1);
		page.setFuncId("21111");
		page.setShowTitleBar(false);
	}

	@Override
	protected void initData() {

	}

	@Override
	public void onPageBarMenuItemSelected(int barsn, BarMenuItem menuitem) {
		// Menu item id 0 closes the page; other ids are ignored.
		int btnSN = menuitem.getItemId();
		switch (btnSN) {
		case 0:
			finish();
			break;
		}
	}
}
