/*
 * Hosts the trade area: a PageSwitcher of two account-type pages with a segmented NavigateBar
 * centred in the title bar, plus a right-hand login/logout item. The switcher and the bar drive
 * each other: a swipe selects the bar item and a bar tap switches the page. onCreatePageBarMenu
 * builds a new NavigateBar every time it runs and reselects mCurrIndex, so a rebuilt bar opens on
 * the page last shown. The right item's label and its click action both follow UserInfo's login
 * state, and dispatchUpdateBars is called on resume and after logout to refresh them.
 */
package cn.ixrira.page.trade;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.NavigateBar;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.utils.MetricsUtils;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * 交易页面
 */
public class Trade2Page extends PageImpl {

	/**
	 * Tab labels in page order; each index doubles as the NavigateBar item id and the PageSwitcher
	 * index.
	 */
	private final String[] ACCOUNT_TYPE_NAMES = { "普通交易","融资融券" };

	private PageSwitcher mPageSwitcher = null;
	private NavigateBar mNavigateBar = null;
	/**
	 * Last page selected in the switcher, kept so a freshly built NavigateBar selects the same
	 * tab.
	 */
	private int mCurrIndex = 0;
	@Override
	protected void initPage() {
		mPageSwitcher = (PageSwitcher) findViewById(R.id.trade_pageswitcher);
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
			@Override
			public void onPageSelected(int index) {
				mCurrIndex = index;
				// The bar can still be null if the switcher reports a page before
				// onCreatePageBarMenu has run.
				if (mNavigateBar != null) {
					mNavigateBar.setCurrentItem(index);
				}
			}

			@Override
			public void onPageScrolled(int position, float percent,
					int offset) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		bindBar(R.id.main_titlebar);
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// a login or logout on another page (the side menu, a trade function) changed the right item's label
		dispatchUpdateBars();
	}

	@Override
	public boolean onCreatePageBarMenu(int barId, BarMenu menu) {
		mNavigateBar = new NavigateBar(getContext());
		mNavigateBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
			@Override
			public void onItemSelected(int index, BarMenuItem item) {
				// The switcher can still be null if the bar fires before initPage has found it.
				if (mPageSwitcher != null) {
					mPageSwitcher.setCurrentItem(index);
				}
			}
		});
		// Sizes are given in dip and converted to pixels for this screen; the padding variable is
		// reused, 2dip for the content and then 3dip per item.
		int textSize = MetricsUtils.dip2px(getContext(), 16.0F);
		int paddings = MetricsUtils.dip2px(getContext(), 2.0F);
		mNavigateBar.setContentBackgroundResource(R.drawable.shape_bg_titletabbar);
		mNavigateBar.setContentPadding(paddings, paddings, paddings, paddings);
		paddings = MetricsUtils.dip2px(getContext(), 3.0F);
		mNavigateBar.setItemPaddings(paddings, paddings, paddings, paddings);
		mNavigateBar.setItemSelectedTextColor(Color.BLACK);
		mNavigateBar.setItemTextColor(Color.WHITE);

		// 1 为深色主题
		if (mCurrTheme == 1) {
			// With two labels, index 0 gets the left-edge background and index 1 the right-edge
			// one, so the middle background only applies with three or more labels.
			for (int i = 0; i < ACCOUNT_TYPE_NAMES.length; i++) {
				BarMenuTextItem item = new BarMenuTextItem(i, ACCOUNT_TYPE_NAMES[i]);
				if (i == 0) {
					item.setItemBackgroundResource(R.drawable.btn_item_titletab_left_dark);
				} else if (i == (ACCOUNT_TYPE_NAMES.length - 1)) {
					item.setItemBackgroundResource(R.drawable.btn_item_titletab_right_dark);
				} else {
					item.setItemBackgroundResource(R.drawable.btn_item_titletab_dark);
				}
				item.setTextSize(textSize);
				mNavigateBar.addMenuItem(item);
			}
		} else {
			for (int i = 0; i < ACCOUNT_TYPE_NAMES.length; i++) {
				BarMenuTextItem item = new BarMenuTextItem(i, ACCOUNT_TYPE_NAMES[i]);
				if (i == 0) {
					item.setItemBackgroundResource(R.drawable.btn_item_titletab_left);
				} else if (i == (ACCOUNT_TYPE_NAMES.length - 1)) {
					item.setItemBackgroundResource(R.drawable.btn_item_titletab_right);
				} else {
					item.setItemBackgroundResource(R.drawable.btn_item_titletab);
				}
				item.setTextSize(textSize);
				mNavigateBar.addMenuItem(item);
			}
		}

		mNavigateBar.notifyBarSetChanged();
		// The selection is applied after all items are added and the bar is notified.
		mNavigateBar.setCurrentItem(mCurrIndex);

		BarMenuCustomItem itemTitle = new BarMenuCustomItem(0, mNavigateBar);
		itemTitle.setItemPosition("center");
		menu.addItem(itemTitle);

		// The right item, id 1, reads 退出 when logged in and 登录 otherwise;
		// onPageBarMenuItemSelected checks the same state when it is tapped.
		UserInfo userInfo = UserInfo.getInstance();
		BarMenuTextItem rightItem;
		if(userInfo.isLogined()){
			rightItem = new BarMenuTextItem(1, " 退出 ");

		}else{
			rightItem = new BarMenuTextItem(1, " 登录 ");
		}
		rightItem.setTextColor(0xffffff00);
		rightItem.setItemPosition("right");
		menu.addItem(rightItem);

		return true;
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuItem) {
		final int mrbItemId = menuItem.getItemId();

		switch (mrbItemId) {
			// Id 1 is the right-hand item; the centre NavigateBar item has id 0, and other ids
			// fall through.
			case 1:
				UserInfo userInfo = UserInfo.getInstance();
				if(userInfo.isLogined()){
					showConfirm("提示", "是否退出当前交易账号?", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// After confirmation, the trade connection is disconnected before the
							// user is logged out, then the bars are refreshed so the right item
							// reads 登录 again.
							TradeManager tradeManager = TradeManager.getInstance(getContext());
							tradeManager.disconnect();
							UserInfo userInfo = UserInfo.getInstance();
							userInfo.logout();

							dispatchUpdateBars();
						}
					});
				}else{
					// An unregistered user goes to registration; a registered one goes to login,
					// started for result with request code 1000. Both pages receive key_funcid
					// "0".
					if(!userInfo.isRegisted()){
						PageIntent intent = new PageIntent(Trade2Page.this,TradeRegistPage.class);
						intent.setFlags(3);
						Bundle bundle = new Bundle();
						bundle.putString("key_funcid","0");
						intent.setArguments(bundle);
						intent.setSupportAnimation(false);
						startPage(R.id.ixrira_frame,intent);
					}else if(!userInfo.isLogined()){
						PageIntent intent = new PageIntent(Trade2Page.this,TradeLoginPage.class);
						Bundle bundle = new Bundle();
						bundle.putString("key_funcid","0");
						OptionalInfo sysInfo = DataModule.getInstance().getOptionalInfo();
						// key_logintype is sent only for a non-zero login type, so a zero type is
						// simply left out of the bundle.
						if(sysInfo.getLoginType()!=0){
							bundle.putInt("key_logintype",sysInfo.getLoginType());
						}
						intent.setArguments(bundle);
						intent.setFlags(3);
						intent.setSupportAnimation(false);
						startPageForResult(R.id.ixrira_frame,intent,1000);
					}
				}
				break;
		}
	}

	@Override
	public void onChangeTheme(int theme) {
	}
}
