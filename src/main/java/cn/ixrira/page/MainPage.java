/*
 * Runs the app's main screen, where a PageSwitcher of tab pages and a ToolBar are kept in step.
 * Choosing a toolbar item moves the switcher, and selecting a page highlights its toolbar item and
 * logs a statistics event. Incoming bundles and intents can pick a tab by index and forward
 * themselves to that tab's page, open a quote, open an info detail URL or open the trade login
 * page. receiveData and receiveNewData use mToolBar and mPageSwitcher without null checks, so they
 * depend on initPage having run. The back key either dismisses guides or asks to quit, and theme
 * changes recolor the toolbar and reach the visible tab page.
 */
package cn.ixrira.page;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.dlg.ConfirmDialog;
import cn.ixrira.page.trade.TradeLoginPage;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.widget.PageSwitcher;

public class MainPage extends PageImpl {
	
	/**
	 * These are the keys read by receiveData and receiveNewData; the value under EXTRA_KEY_ID is a
	 * tab index checked against the toolbar's item count.
	 */
	public static final String EXTRA_KEY_ID="key_id";
	public static final String EXTRA_KEY_GOODSCODE="key_goodscode";
	public static final String EXTRA_KEY_INFO_ID = "key_info_id";	
	public static final String EXTRA_KEY_GOTO_TRADE="key_goto_trade"; //是否直接跳到交易登录页面
	
	/**
	 * The tab indices double as switcher positions and toolbar item ids, and onPageSelected maps
	 * each one to an event name.
	 */
	public static final int ID_HOME=0x0000;					//首页
	public static final int ID_QUOTE=0x0001;				//行情
	public static final int ID_TRADE=0x0002;				//交易
	public static final int ID_INFO=0x0003;					//资讯
	public static final int ID_HALL=0x0004;					//百会
	
	private PageSwitcher mPageSwitcher=null;
	private ToolBar  mToolBar=null;
	
	private long mCurrTime=0;
	
	@Override
	protected void initPage() {
		
		mPageSwitcher=(PageSwitcher)findViewById(R.id.main_pageswitcher);
		// Switching is turned on only when SDK_INT is 14 or higher.
		if(Build.VERSION.SDK_INT >= 14){
			mPageSwitcher.setSwitchable(true);
		}else{
			mPageSwitcher.setSwitchable(false);
		}
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				// mToolBar is assigned further down in initPage, after this listener is
				// registered.
				mToolBar.setCurrentItem(position);
				
		        switch (position) {
				case ID_HOME:
					StatisticsUtils.onEvent(getContext(), "CMain");
					break;
				case ID_QUOTE:
					StatisticsUtils.onEvent(getContext(), "CQuote");
					
					break;
				case ID_TRADE:
					StatisticsUtils.onEvent(getContext(), "CTrade");
					break;
				case ID_INFO:
					StatisticsUtils.onEvent(getContext(), "CNews");
					break;
				case ID_HALL:
					StatisticsUtils.onEvent(getContext(), "CBH");
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		mToolBar=(ToolBar)findViewById(R.id.main_toolbar);
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
			
			@Override
			public void onItemSelected(int itemid, BarMenuItem item) {
				// The toolbar item id is used directly as the switcher position, so item ids and
				// page positions must match.
				mPageSwitcher.setCurrentItem(itemid);
			}
		});
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void receiveNewData(PageIntent pageIntent) {
		if(pageIntent!=null){
			Bundle arguments=pageIntent.getArguments();
			if(arguments!=null){
				if(arguments.containsKey(EXTRA_KEY_ID)){
					int id=arguments.getInt(EXTRA_KEY_ID);
					// With 5 items, ids 0 to 4 pass and others are ignored. performItemClick moves
					// the switcher through the toolbar listener, and then the whole intent goes to
					// that page.
					if(id>=0&&id<=mToolBar.getItemCount()-1){
						mToolBar.performItemClick(id);
						Page page=mPageSwitcher.getPage(id);
						page.dispatchNewIntent(pageIntent);
					}
				}
				if(arguments.containsKey(EXTRA_KEY_GOTO_TRADE)){
					boolean isGoto=arguments.getBoolean(EXTRA_KEY_GOTO_TRADE);
					if(isGoto){
						//直接跳转到交易的登录页面
						try {
							// The stock page is hidden only when it is visible and is the fragment
							// in that container. Any exception is swallowed, so the trade login
							// still opens.
							if( SecurityHome.mPageStock != null && !SecurityHome.mPageStock.isHidden()){
								Page page = (Page)getFragmentManager().findFragmentById(R.id.ixrira_stock);
								if(page == SecurityHome.mPageStock){
									getFragmentManager().beginTransaction().hide(page).commitAllowingStateLoss();
								}
							}
						} catch (Exception e) {
							
						}
						
						// This opens the login page in ixrira_frame with no animation.
						PageIntent pi = new PageIntent(this, TradeLoginPage.class);
						Bundle bd = new Bundle();
						bd.putString("key_funcid", "0");
						pi.setArguments(bd);
						pi.setFlags(3);
						pi.setSupportAnimation(false);
						startPage(R.id.ixrira_frame, pi);
					}	
			}
			}
		}
	}
	
	@Override
	protected void receiveData(Bundle data) {
		if(data!=null){
			if(data.containsKey(EXTRA_KEY_ID)){
				int id=data.getInt(EXTRA_KEY_ID);
				// This uses the same range check as receiveNewData, but failures from the tab page
				// are caught and printed.
				if(id>=0&&id<=mToolBar.getItemCount()-1){
					try {
						mToolBar.performItemClick(id);
						Page page=mPageSwitcher.getPage(id);
						page.dispatchData(data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			
			// The goods code and info id are checked separately from the tab id, so one bundle can
			// trigger several navigations.
			if(data.containsKey(EXTRA_KEY_GOODSCODE)){
				String goodsCode=data.getString(EXTRA_KEY_GOODSCODE);
				gotoQuote(goodsCode);
			}
			
			//跳转到网页
			if(data.containsKey(EXTRA_KEY_INFO_ID)){
				String id=data.getString(EXTRA_KEY_INFO_ID);
				// The id is appended straight to the base URL, so a null id becomes the text
				// "null".
				String url=UrlConstant.URL_INFO_DETAIL+id;
				gotoInfoDetail(R.id.ixrira_frame, url);
			}
		}
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Each resume calls requestData, which starts the login only while mHasLibLogined is
		// false.
		requestData();
	}
	
	@Override
	public void requestData() {
		if(!mHasLibLogined){
			//登录
			requestLbLogin();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always reported as handled; when a guide is showing, it only cancels the
		// guides.
		boolean result = true;
		
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			GuideShowingFactory gsf = GuideShowingFactory.getInstance(getContext());
			if( gsf.isShowing() ){
				gsf.cancelAll();
			}else{
				showQuitDlg();
			}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	private void showQuitDlg() {
		ConfirmDialog dlg = new ConfirmDialog(this);
		dlg.setTitle("提示");
		dlg.setMessage("是否确定退出示例证券?");
		dlg.setOnOkListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SecurityHome.mInstance.quitApp();
			}
		});
		dlg.show();
	}

	@Override
	public boolean onCreatePageBarMenu(int barid, BarMenu menu) {
		// Returning false means no bar menu is built for this page.
		return false;
	}

	@Override
	public void onChangeTheme(int themeId) {
		if(mToolBar!=null){
			// A G_THEME of 1 picks the dark toolbar color, and any other value picks the default.
			if(DataModule.G_THEME==1){//黑色
				mToolBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_toolbar_dark));
			}else{
				mToolBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_toolbar));
			}
		}
		if(mPageSwitcher!=null){
			try {
				// Only the current tab page is told about the theme change; a failed cast or null
				// page is caught and printed.
				PageImpl page=(PageImpl)mPageSwitcher.getCurrentPage();
				page.onChangeTheme(themeId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
