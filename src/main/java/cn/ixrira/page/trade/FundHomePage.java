/*
 * Hosts two CommonHomePage children in a PageSwitcher, one per fund account type, and uses a
 * two-tab NavigateBar in the title bar to switch between them. initData gives each child its
 * function id arrays and function id. onCreatePageBarMenu builds a back button plus the tab bar.
 * Swiping and tapping keep each other in step: a page change updates mCurrIndex and the selected
 * tab, and a tab tap sets the switcher's current page.
 */
package cn.ixrira.page.trade;

import android.graphics.Color;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuImgItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.NavigateBar;
import com.gallenia.libs.utils.MetricsUtils;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * 基金主页
 */
public class FundHomePage extends TradeImpl {

	private final String[] ACCOUNT_TYPE_NAMES = { "场内基金", "ETF基金" };

	private PageSwitcher mPageSwitcher = null;	
	private NavigateBar mNavigateBar = null;
	/**
	 * Read when the tab bar is built, so the bar selects the page last shown.
	 */
	private int mCurrIndex = 0;

	private final String ID_CN = "20010"; // 场内基金
	private final String ID_ETF = "20017"; // ETF基金

	@Override
	protected void initPage() {
		mPageSwitcher = (PageSwitcher) findViewById(R.id.fundhome_pageswitcher);
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
			
			@Override
			public void onPageSelected(int position) {
				mCurrIndex = position;
				if (mNavigateBar != null) {
					mNavigateBar.setCurrentItem(position);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	@Override
	protected void initData() {
		int count = mPageSwitcher.getPageCount();
		for (int i = 0; i < count; i++) {
			// Every page is cast to CommonHomePage, so the switcher must hold only that type.
			// Index 0 gets both id lists; index 1 gets common ids only, so its other list stays
			// null unless extras supply one. Any later page is left unchanged.
			CommonHomePage page = (CommonHomePage) mPageSwitcher.getPage(i);
			if (i == 0) {
				page.setCommonIds(new String[] { "21036", "21037", "21038", "21003","21154","21155","21156"});
				page.setOtherIds(new String[] { "21021", "21005" });
				page.setFuncId(ID_CN);
			} else if (i == 1) {
				page.setCommonIds(new String[] { "21130", "21131", "10010" });
				page.setFuncId(ID_ETF);
			}
		}
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
	}
	
	@Override
	public boolean onCreatePageBarMenu(int barId, BarMenu menu) {	
		// 创建左侧按钮
		BarMenuImgItem itemLeft = new BarMenuImgItem(0, R.drawable.btn_back);
		itemLeft.setItemPosition("left");
		menu.addItem(itemLeft);
		
		mNavigateBar = new NavigateBar(getContext());
		mNavigateBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
			
			@Override
			public void onItemSelected(int index, BarMenuItem item) {
				if (mPageSwitcher != null) {
					mPageSwitcher.setCurrentItem(index);
				}
			}
		});
		int textSize = MetricsUtils.dip2px(getContext(), 16.0F);
		int paddings = MetricsUtils.dip2px(getContext(), 2.0F);
		mNavigateBar.setContentBackgroundResource(R.drawable.shape_bg_titletabbar);
		mNavigateBar.setContentPadding(paddings, paddings, paddings, paddings);
		paddings = MetricsUtils.dip2px(getContext(), 3.0F);
		mNavigateBar.setItemPaddings(paddings, paddings, paddings, paddings);
		mNavigateBar.setItemSelectedTextColor(Color.BLACK);
		mNavigateBar.setItemTextColor(Color.WHITE);
		mNavigateBar.setDividerEnabled(true); // 显示间隔线
		mNavigateBar.setDividerColor(Color.WHITE); // 设置间隔线颜色
		int dividerWidth = MetricsUtils.dip2px(getContext(), 1.0F);
		mNavigateBar.setDividerWidth(dividerWidth);
		
		// Each tab's index equals its page index, which the selection listener relies on. The
		// first tab gets the left-end background and the last the right-end one; with two names,
		// no tab uses the middle background.
		for (int i = 0; i < ACCOUNT_TYPE_NAMES.length; i++) {
			BarMenuTextItem item = new BarMenuTextItem(i, ACCOUNT_TYPE_NAMES[i]);			
			if (i == 0) {
				item.setItemBackgroundResource(R.drawable.btn_item_titletab_left);
			} else if (i == ACCOUNT_TYPE_NAMES.length - 1) {
				item.setItemBackgroundResource(R.drawable.btn_item_titletab_right);
			} else {
				item.setItemBackgroundResource(R.drawable.btn_item_titletab);
			}
			item.setTextSize(textSize);
			mNavigateBar.addMenuItem(item);
		}
		// All tabs are added before the change is announced and the saved index is applied, so the
		// selection refers to tabs that already exist.
		mNavigateBar.notifyBarSetChanged();
		mNavigateBar.setCurrentItem(mCurrIndex);
		
		BarMenuCustomItem itemTitle = new BarMenuCustomItem(0, mNavigateBar);
		itemTitle.setItemPosition("center");
		menu.addItem(itemTitle);
		
		return true;
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuItem) {
		int itemId = menuItem.getItemId();
		switch (itemId) {		
		// Id 0, which the back button was given, closes the page; other ids do nothing.
		case 0: // 返回
			finish();
			break;
		}
	}
}
