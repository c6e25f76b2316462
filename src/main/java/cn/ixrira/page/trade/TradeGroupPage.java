/*
 * Hosts several child pages in a PageSwitcher, with a row of tabs in a ToolBar, configured through
 * setters before the page is built. initPage binds the views and the title bar named by
 * setTitleBarId. initData adds pages from PAGE_IDS, or from PAGE_INSTANCES only when no ids were
 * given, and then one tab per title. Swiping a page selects its tab and selecting a tab switches
 * the page, both by the same index. The title bar holds a back button, the title and a refresh
 * control that forwards requestData to the current child page.
 */
package cn.ixrira.page.trade;

import android.view.View;
import android.widget.ViewSwitcher;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuImgItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.widget.PageSwitcher;

public class TradeGroupPage extends TradeImpl
{
	private PageSwitcher mPageSwitcher = null;
	private String[] PAGE_TITLES = new String[]{};
	private int[] PAGE_IDS = new int[]{};
	private Page[] PAGE_INSTANCES = new Page[]{};
	private int mTitleBarId = 0;
	private ToolBar mToolBar = null;
	private String mTitle = "";
	
	private ViewSwitcher mRefreshView = null;
	
	@Override
	protected void initPage()
	{
		mToolBar = (ToolBar)this.findViewById(R.id.tradegroup_toolbar);
		mPageSwitcher = (PageSwitcher)this.findViewById(R.id.tradegroup_pageswitcher);
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener(){

			@Override
			public void onPageSelected(int position)
			{
				mToolBar.setCurrentItem(position);
			}

			@Override
			public void onPageScrolled(int state, float perc, int offnum)
			{
				
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
				
			}});
		
		bindBar(mTitleBarId);
	}

	@Override
	protected void initData()
	{
		// Ids take priority over instances: if both are set, PAGE_INSTANCES is ignored.
		if(PAGE_IDS.length > 0) {
			for (int i = 0; i < PAGE_IDS.length; i++)
			{
				mPageSwitcher.addPage(PageUri.parseFromXml(this.getContext(), PAGE_IDS[i]));
			}
		}else if(PAGE_INSTANCES.length > 0) {
			for(int i = 0; i < PAGE_INSTANCES.length; i ++) {
				mPageSwitcher.addPage(PAGE_INSTANCES[i]);
			}
		}
		mPageSwitcher.notifyPageSetChanged();
		
		// Tabs come from PAGE_TITLES alone, so its length should match the number of pages added
		// above for the indexes to line up.
		for (int i = 0; i < PAGE_TITLES.length; i++)
		{
			BarMenuTextItem textItem = new BarMenuTextItem(i, PAGE_TITLES[i]);
			// The first tab gets the left-end background, the last the right-end one, and the rest
			// the middle one. With a single title only the first branch applies.
			if(i == 0) {
				textItem.setItemBackgroundResource(R.drawable.btn_item_tab_left);
			}else if(i == PAGE_TITLES.length - 1) {
				textItem.setItemBackgroundResource(R.drawable.btn_item_tab_right);
			}else {
				textItem.setItemBackgroundResource(R.drawable.btn_item_tab);
			}

			mToolBar.addMenuItem(textItem);
		}
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener(){

			@Override
			public void onItemSelected(int index, BarMenuItem menuitem)
			{
				mPageSwitcher.setCurrentItem(index);
			}});
		
		mToolBar.notifyBarSetChanged();
	}

	@Override
	protected void requestData()
	{
		// Every child page must be a TradeImpl, or this cast throws ClassCastException.
		TradeImpl impl = (TradeImpl)mPageSwitcher.getCurrentPage();
		impl.requestData();
	}
	
	
	/**
	 * These setters are read only in initPage, initData and onCreatePageBarMenu, so they must be
	 * called before those run to take effect.
	 */
	public void setPageTitles(String[] titles) {
		PAGE_TITLES = titles;
	}
	
	public void setPageIds(int[] ids) {
		PAGE_IDS = ids;
	}
	
	public void setPageInstances(Page[] pages) {
		PAGE_INSTANCES = pages;
	}
	
	public void setTitleBarId(int barId) {
		mTitleBarId = barId;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		int itemId = menuitem.getItemId();
		// Item id 0 is the back button added in onCreatePageBarMenu.
		if(itemId == 0) {
			this.finish();
		}
	}

	@Override
	public boolean onCreatePageBarMenu(int barId, BarMenu menu)
	{
		// 左侧返回
		BarMenuImgItem back = new BarMenuImgItem(0, R.drawable.btn_back);
		back.setItemPosition("left");
		menu.addItem(back);
		
		// 中间
		BarMenuTextItem title = new BarMenuTextItem(1, mTitle);
		title.setItemPosition("center");
		menu.addItem(title);
		
		// 右侧刷新转圈
		View customView = View.inflate(this.getContext(), R.layout.trade_refreshitem, null);
		BarMenuCustomItem right = new BarMenuCustomItem(2, customView);
		right.setItemPosition("right");
		mRefreshView = (ViewSwitcher)right.getCustomView();
		// Only the ViewSwitcher's first child triggers a refresh of the current child page.
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0)
			{
				requestData();
			}});
		menu.addItem(right);
		
		return true;
	}

	
}
