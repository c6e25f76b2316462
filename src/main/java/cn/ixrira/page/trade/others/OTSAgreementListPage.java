/*
 * Shows a paged list with a toolbar of tabs, keeping the selected tab and the visible page in step
 * in both directions.
 */
package cn.ixrira.page.trade.others;

import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.widget.PageSwitcher;

public class OTSAgreementListPage extends TradeImpl {

	private ToolBar mToolBar=null;
	private PageSwitcher mPageSwitcher=null;
	
	@Override
	protected void initPage() {
		mToolBar=(ToolBar)findViewById(R.id.otsagreementlist_toolbar);
		// Tapping a tab moves the switcher to the same position; mPageSwitcher is read at tap
		// time, so assigning it after this call still works.
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
			
			@Override
			public void onItemSelected(int pos, BarMenuItem menuitem) {
				mPageSwitcher.setCurrentItem(pos);
			}
		});
		mPageSwitcher=(PageSwitcher)findViewById(R.id.otsagreementlist_pageswitcher);
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
			
			@Override
			public void onPageSelected(int pos) {
				// Showing a page selects the tab at the same index, so tabs and pages must share
				// one order.
				mToolBar.setCurrentItem(pos);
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
	public void onPageBarMenuItemSelected(int menuId,BarMenuItem menuItem) {
		// Bar item id 0 closes the page; other ids are ignored.
		int iItemId=menuItem.getItemId();
		switch(iItemId){
		case 0:
			finish();
			break;
		}
	}

}
