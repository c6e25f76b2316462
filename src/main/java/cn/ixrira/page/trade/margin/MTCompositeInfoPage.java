/*
 * Shows the credit composite-info screen as tabs by keeping a toolbar and a page switcher in step.
 * Picking a toolbar item moves the switcher to the same index, and a page selected by swiping
 * highlights the same toolbar item. Both sides therefore need their entries in matching order. The
 * page loads no data itself, and bar menu item 0 closes it.
 */
package cn.ixrira.page.trade.margin;

import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * 交易-信用交易-信用综合详情
 */
public class MTCompositeInfoPage extends TradeImpl {
	private ToolBar mToolBar = null;
	private PageSwitcher mPageSwitcher = null;
	
	@Override
	protected void initPage() {
		mToolBar = (ToolBar) findViewById(R.id.mtcompositeinfo_toolbar);
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
			@Override
			public void onItemSelected(int index, BarMenuItem item) {
				mPageSwitcher.setCurrentItem(index);
			}
		});
		
		mPageSwitcher = (PageSwitcher) findViewById(R.id.mtcompositeinfo_pageswitcher);
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
			@Override
			public void onPageSelected(int position) {
				// Only the final selected position is mirrored; scroll progress and scroll-state
				// callbacks are ignored.
				mToolBar.setCurrentItem(position);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	@Override
	protected void initData() {
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		final int itemId = menuitem.getItemId();
		if (itemId == 0) {
			finish();
		}
	}

}
