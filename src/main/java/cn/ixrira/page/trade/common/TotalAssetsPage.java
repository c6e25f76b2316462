/*
 * Hosts two swipeable child pages, positions at index 0 and money at index 1, with the toolbar and
 * the page switcher kept on the same index. It acts as refresh listener for both children and
 * flips the refresh button's ViewSwitcher while a child is loading. On each resume it shows a
 * login prompt for whichever account type is not logged in, checking type 2 before type 1. A login
 * result of 999 makes the current child resume again.
 */
package cn.ixrira.page.trade.common;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.UserInfo;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.TradeLoginPage;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * 总资产页面
 */
public class TotalAssetsPage extends TradeImpl implements OnRefreshListener
{
	private PageSwitcher mPageSwitcher = null;
	private ToolBar mToolBar = null;
	
	private TotalMoneyPage mTotalMoneyPage = null;
	private TotalPositionPage mTotalPositionPage = null;
	
	private View mLoginArea = null;
	private TextView mTvLoginHint = null;
	private TextView mTvLogin = null;
	
	
	@Override
	protected void initPage()
	{
		mToolBar = (ToolBar) findViewById(R.id.totalassets_toolbar);
		// Toolbar clicks move the switcher, and onPageSelected below moves the toolbar back; this
		// two-way link keeps both on the same index.
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
			@Override
			public void onItemSelected(int index, BarMenuItem item)
			{
				mPageSwitcher.setCurrentItem(index);
			}
		});
		
		mPageSwitcher = (PageSwitcher) findViewById(R.id.totalassets_pageswitcher);
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
			@Override
			public void onPageSelected(int index)
			{
				mToolBar.setCurrentItem(index);
			}
			@Override
			public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) { }
			@Override
			public void onPageScrollStateChanged(int paramInt) { }
		});
		
		// The casts depend on the switcher holding the money page at index 1 and the position page
		// at index 0.
		mTotalMoneyPage = (TotalMoneyPage) mPageSwitcher.getPage(1);
		mTotalMoneyPage.setOnRefreshListener(this);
		mTotalPositionPage = (TotalPositionPage) mPageSwitcher.getPage(0);
		mTotalPositionPage.setOnRefreshListener(this);
		
		mLoginArea = findViewById(R.id.totalassets_ll_loginarea);
		mTvLoginHint = (TextView) findViewById(R.id.bottomarea_tv_hint);
		mTvLogin = (TextView) findViewById(R.id.bottomarea_tv_btn);
	}

	@Override
	protected void initData()
	{
		
	}
	
	@Override
	protected void onPageResume()
	{
		super.onPageResume();
		
		UserInfo ui = UserInfo.getInstance();
		// Type 2 is checked first, so when neither type is logged in the prompt offers 融资融券; the
		// 普通交易 prompt appears only once type 2 is logged in.
		if ( !ui.isLogined(2) )
		{
			mLoginArea.setVisibility(View.VISIBLE);
			mTvLoginHint.setText("点击按钮登录查看融资融券的资产信息");
			mTvLogin.setText("融资融券");
			// The click listener is replaced on every resume, so the button always logs in the
			// type the prompt currently names.
			mTvLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// 融资融券登录
					PageIntent login = new PageIntent(TotalAssetsPage.this, TradeLoginPage.class);
					Bundle b = new Bundle();
					b.putInt("key_logintype", 2);
					login.setArguments(b);
					login.setFlags(3);
					login.setSupportAnimation(false);
					// Request code 1000 is what onPageResult checks for.
					startPageForResult(R.id.ixrira_frame, login, 1000);
				}
			});
		}
		else if ( !ui.isLogined(1) )
		{
			mTvLoginHint.setText("点击按钮登录查看普通交易的资产信息");
			mTvLogin.setText("普通交易");
			mLoginArea.setVisibility(View.VISIBLE);
			mTvLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// 普通交易登录
					PageIntent login = new PageIntent(TotalAssetsPage.this, TradeLoginPage.class);
					Bundle b = new Bundle();
					b.putInt("key_logintype", 1);
					login.setArguments(b);
					login.setFlags(3);
					login.setSupportAnimation(false);
					startPageForResult(R.id.ixrira_frame, login, 1000);
				}
			});
		}
		else
		{
			mLoginArea.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void requestData()
	{
		// Only the child that is currently visible is asked to reload; the other child is not
		// requested.
		Page page = mPageSwitcher.getCurrentPage();
		if (page == mTotalMoneyPage)
		{
			mTotalMoneyPage.requestData();
		}
		else if (page == mTotalPositionPage)
		{
			mTotalPositionPage.requestData();
		}
	}
	
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		int itemId = menuitem.getItemId();
		if (itemId == 0)
		{
			finish();
		}
	}
	
	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu)
	{
		// 菜单栏自定义View（刷新按钮）
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
		// Kept so that onRefreshStart and onRefreshEnd can flip it: child 0 is the tappable
		// refresh button, and child 1 is shown while loading.
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				requestData();
			}
		});
	}
	
	@Override
	public void onRefreshStart()
	{
		// Refresh callbacks can arrive before the menu is created and mRefreshView is set, hence
		// the null check.
		if (mRefreshView != null)
		{
			mRefreshView.setDisplayedChild(1);
		}
	}
	@Override
	public void onRefreshEnd()
	{
		if (mRefreshView != null)
		{
			mRefreshView.setDisplayedChild(0);
		}
	}
	
	@Override
	protected void onPageResult(int requestCode, int resultCode, Bundle data)
	{
		if (requestCode == 1000)
		{
			// Only result 999 from the login page triggers dispatchPageResume(false) on the child
			// that is shown.
			if (resultCode == 999)
			{
				Page currentPage = mPageSwitcher.getCurrentPage();
				currentPage.dispatchPageResume(false);
			}
		}
	}

}
