/*
 * Lets the user choose which screen opens first in the app and in a stock's view, storing each
 * choice at once as an integer code in DataModule and in the page's database helper. initPage
 * attaches listeners that map radio ids to codes and save them. initData checks the button for the
 * current code, and onChangeTheme restyles every radio button with the page's text color and item
 * selector.
 */
package cn.ixrira.page.settings;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.ixrira.data.DataModule;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;

public class HomeSetPage extends PageImpl {
	private RadioGroup mRgAppHome = null;
	private RadioGroup mRgStockHome = null;
	
	@Override
	protected void initPage() {
		mRgAppHome = (RadioGroup)findViewById(R.id.homeset_rg_apphome);
		mRgAppHome.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkId) {
				// App start codes are 1 for quote, 2 for trade, 3 for info and 4 for hall. Any
				// other id, including the home button, is stored as 0.
				switch (checkId) {
				case R.id.homeset_rb_apphome_quote:
					DataModule.G_HOME_FIRST_SHOWID = 1;
					break;
					
				case R.id.homeset_rb_apphome_trade:
					DataModule.G_HOME_FIRST_SHOWID = 2;
					break;
					
				case R.id.homeset_rb_apphome_info:
					DataModule.G_HOME_FIRST_SHOWID = 3;
					break;
					
				case R.id.homeset_rb_apphome_hall:
					DataModule.G_HOME_FIRST_SHOWID = 4;
					break;
					
				default:
					DataModule.G_HOME_FIRST_SHOWID = 0;
					break;
				}
				getDBHelper().setInt("key_home_first_showid", DataModule.G_HOME_FIRST_SHOWID);
			}
		});
		
		mRgStockHome = (RadioGroup)findViewById(R.id.homeset_rg_stockhome);
		mRgStockHome.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkId) {
				// Only the K-line button gives 1; the minute button or any other id gives 0.
				switch (checkId) {
				case R.id.homeset_rb_stockhome_kline:
					DataModule.G_STOCKHOME_FIRST_SHOWID = 1;
					break;
					
				default:
					DataModule.G_STOCKHOME_FIRST_SHOWID = 0;
					break;
				}
				getDBHelper().setInt("key_stockhome_first_showid", DataModule.G_STOCKHOME_FIRST_SHOWID);
			}
		});
	}

	/**
	 * RadioGroup.check notifies the change listener, so once initPage has attached the listeners,
	 * selecting here also writes the same code back. Codes outside 1..4 select the home button.
	 */
	@Override
	protected void initData() {
		// 设置选中项
		switch (DataModule.G_HOME_FIRST_SHOWID) {
		case 1:
			mRgAppHome.check(R.id.homeset_rb_apphome_quote);
			break;
			
		case 2:
			mRgAppHome.check(R.id.homeset_rb_apphome_trade);
			break;
			
		case 3:
			mRgAppHome.check(R.id.homeset_rb_apphome_info);
			break;
			
		case 4:
			mRgAppHome.check(R.id.homeset_rb_apphome_hall);
			break;
			
		default:
			mRgAppHome.check(R.id.homeset_rb_apphome_home);
			break;
		}

		// Any stock code other than 1 selects the minute view.
		switch (DataModule.G_STOCKHOME_FIRST_SHOWID) {
		case 1:
			mRgStockHome.check(R.id.homeset_rb_stockhome_kline);
			break;
			
		default:
			mRgStockHome.check(R.id.homeset_rb_stockhome_minute);
			break;
		}
	}
	
	@Override
	public void onChangeTheme(int theme) {
		// The null checks cover a theme change before initPage has found the groups. Every child
		// of each group is cast to RadioButton, so both layouts must hold only radio buttons.
		if (mRgAppHome != null) {
			int size = mRgAppHome.getChildCount();
			RadioButton rb = null;
			for (int i = 0; i < size; ++i) {
				rb = (RadioButton)mRgAppHome.getChildAt(i);
				rb.setTextColor(mTextColor);
				rb.setBackgroundResource(mItemSelector);
			}
		}
		if (mRgStockHome != null) {
			int size = mRgStockHome.getChildCount();
			RadioButton rb = null;
			for (int i = 0; i < size; ++i) {
				rb = (RadioButton)mRgStockHome.getChildAt(i);
				rb.setTextColor(mTextColor);
				rb.setBackgroundResource(mItemSelector);
			}
		}
	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Bar item 0 closes this page.
		if (itemId == 0) {
			finish();
		}
	}
}
