/*
 * Hosts the contract-management tabs by pairing a toolbar with a page switcher. Selecting a
 * toolbar item moves the switcher to the same index, and a page reached by swiping highlights the
 * matching toolbar item, so both must list their entries in the same order. No data is requested
 * here, and bar menu item 0 finishes the page.
 */
package cn.ixrira.page.trade.margin;

import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * 交易-信用交易-合约管理
 */
public class MTContractPage extends TradeImpl {
	private PageSwitcher mPageSwitcher = null;
	private ToolBar mToolBar = null;
	
	@Override
	protected void initPage() {
		mToolBar = (ToolBar) findViewById(R.id.mtcontract_toolbar);
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
			@Override
			public void onItemSelected(int index, BarMenuItem item) {
				mPageSwitcher.setCurrentItem(index);
			}
		});
		
		mPageSwitcher = (PageSwitcher) findViewById(R.id.mtcontract_pageswitcher);
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
			@Override
			public void onPageSelected(int position) {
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
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		final int itemId = menuitem.getItemId();
		if (itemId == 0) {
			finish();
		}
	}

}
