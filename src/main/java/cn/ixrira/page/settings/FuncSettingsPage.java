/*
 * Shows the feature-settings list and applies each choice immediately. Two switches change the
 * theme and the keep-screen-on flag, three rows open sub-pages, and two rows open dialogs for
 * moving-average periods and text sizes. Each change goes both to a static field in DataModule and
 * to the page's database helper under a string key. changeTheme restyles every row from the
 * inherited selector and text color, on each resume and after a theme switch. showKlineSetDlg is
 * static and takes an optional listener, so other pages can open the same dialog and be told after
 * it saves.
 */
package cn.ixrira.page.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.SettingsInfo;
import cn.ixrira.dlg.InteractDialog;
import cn.ixrira.dlg.InteractDialog.OnCreateDialogListener;
import cn.ixrira.page.PageImpl;
import cn.ixrira.widget.SwitchButton;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;

public class FuncSettingsPage extends PageImpl implements OnClickListener{
	/**
	 * Inclusive bounds that checkAvgNumber enforces on every moving-average period.
	 */
	private static final int PERIOD_MIN = 1;
	private static final int PERIOD_MAX = 120;
	
	private LinearLayout 	mLlRefreshSettings	= null;	// 刷新设置
	private LinearLayout	mLlHomeSet			= null;	// 首页设置
	private LinearLayout	mLlOptionalSet		= null;	// 自选股设置
	private LinearLayout	mLlKlineSet			= null;	// k线设置
	private LinearLayout	mLlScreenArea		= null;	// 屏幕常亮
	private LinearLayout	mLlThemeArea		= null;	// 主题
	private LinearLayout	mLlTextSizeSet      = null; // 字体大小设置

	private SwitchButton	mSbTheme			= null;	// 主题选择
	private SwitchButton	mSbScreen			= null;	// 屏幕常亮
	
	/**
	 * Radio button ids for the three choices in each text-size group. Index i of each array pairs
	 * with index i of the matching DataModule size array, both when saving and when preselecting.
	 */
	private final int[] IDS_INFOLIST = new int[]{R.id.infolist_rb1, R.id.infolist_rb2, R.id.infolist_rb3};
	private final int[] IDS_INFODETAIL = new int[]{R.id.infodetail_rb1, R.id.infodetail_rb2, R.id.infodetail_rb3};
	private final int[] IDS_QUOTELIST = new int[]{R.id.quotelist_rb1, R.id.quotelist_rb2, R.id.quotelist_rb3};
	
	@Override
	protected void initPage() {
		mLlRefreshSettings	= (LinearLayout)findViewById(R.id.funcsettings_ll_refreshsettings);
		mLlRefreshSettings.setOnClickListener(this);
		
		mLlKlineSet			= (LinearLayout)findViewById(R.id.funcsettings_ll_klineset);
		mLlKlineSet.setOnClickListener(this);
		
		mLlHomeSet			= (LinearLayout)findViewById(R.id.funcsettings_ll_homeset);
		mLlHomeSet.setOnClickListener(this);
		
		mLlOptionalSet		= (LinearLayout)findViewById(R.id.funcsettings_ll_optionalset);
		mLlOptionalSet.setOnClickListener(this);
		
		// The screen and theme rows get no click listener because their switches below take the
		// input. These rows are looked up so that changeTheme can restyle them.
		mLlScreenArea		= (LinearLayout)findViewById(R.id.funcsettings_ll_screensettings);
		mLlThemeArea		= (LinearLayout)findViewById(R.id.funcsettings_ll_themesettings);
		
		mLlTextSizeSet		= (LinearLayout)findViewById(R.id.funcsettings_ll_textsizeset);
		mLlTextSizeSet.setOnClickListener(this);
		
		mSbTheme			= (SwitchButton)findViewById(R.id.funcsettings_sb_theme);
		mSbTheme.setTextOn("白色");
		mSbTheme.setTextOff("黑色");
		// On means white: G_THEME 0 is the white theme and 1 the dark one, so the switch starts on
		// when the current theme is 0.
		mSbTheme.setChecked(DataModule.G_THEME == 0);
		mSbTheme.setOnSwitchListener(new SwitchButton.OnSwitchListener() {
			
			@Override
			public void onSwitch(SwitchButton sb, boolean islighton) {
				if (islighton) {
					DataModule.G_THEME = 0;
					
					// Both this page's selector and the shared one in SecurityHome are updated, so
					// restyling here and wherever SecurityHome's value is read uses the new
					// background.
					mItemSelector = R.drawable.selector_listitem;
					SecurityHome.mItemSelector = R.drawable.selector_listitem;
				} else {
					DataModule.G_THEME = 1;
					
					mItemSelector = R.drawable.selector_listitem_dark;
					SecurityHome.mItemSelector = R.drawable.selector_listitem_dark;
				}
				// The code is stored under key_theme before changeTheme restyles the rows.
				getDBHelper().setInt("key_theme", DataModule.G_THEME);
		
				changeTheme();				
			}
		});
		
		mSbScreen			= (SwitchButton)findViewById(R.id.funcsettings_sb_screen);
		mSbScreen.setTextOn("开启");
		mSbScreen.setTextOff("关闭");
		mSbScreen.setChecked(DataModule.G_KEEP_SCREEN_ON);
		mSbScreen.setOnSwitchListener(new SwitchButton.OnSwitchListener() {
			
			@Override
			public void onSwitch(SwitchButton sb, boolean islighton) {
				DataModule.G_KEEP_SCREEN_ON = islighton;
				FuncSettingsPage.this.getDBHelper().setBoolean("key_keep_screen_on", islighton);
				
				// The window flag takes effect immediately. getContext() must be an Activity for
				// this cast to hold.
				if (DataModule.G_KEEP_SCREEN_ON) {
					((Activity)FuncSettingsPage.this.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					((Activity)FuncSettingsPage.this.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}
	
	@Override
	protected void initData() {
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		
		// Restyled on every resume, so a theme changed while another page was showing is applied
		// when this page returns.
		changeTheme();
	}

	private void changeTheme() {
		// onUpdateTheme runs first, before mItemSelector and mTextColor are read for each row
		// below.
		onUpdateTheme();
		
		// Each row's first child must be a TextView. Its label gets the theme text color while the
		// row gets the selector background.
		mLlRefreshSettings.setBackgroundResource(mItemSelector);
		((TextView)mLlRefreshSettings.getChildAt(0)).setTextColor(mTextColor);
		
		mLlScreenArea.setBackgroundResource(mItemSelector);
		((TextView)mLlScreenArea.getChildAt(0)).setTextColor(mTextColor);
		
		mLlThemeArea.setBackgroundResource(mItemSelector);
		((TextView)mLlThemeArea.getChildAt(0)).setTextColor(mTextColor);
		
		mLlKlineSet.setBackgroundResource(mItemSelector);
		((TextView)mLlKlineSet.getChildAt(0)).setTextColor(mTextColor);
		
		mLlHomeSet.setBackgroundResource(mItemSelector);
		((TextView)mLlHomeSet.getChildAt(0)).setTextColor(mTextColor);
		
		mLlOptionalSet.setBackgroundResource(mItemSelector);
		((TextView)mLlOptionalSet.getChildAt(0)).setTextColor(mTextColor);
		
		mLlTextSizeSet.setBackgroundResource(mItemSelector);
		((TextView)mLlTextSizeSet.getChildAt(0)).setTextColor(mTextColor);
	}
	
	@Override
	public void onClick(View v) {
		// Rows are matched by identity with the clicked view. Sub-pages open in the ixrira_frame
		// container, and the K-line and text-size rows open dialogs instead.
		if (mLlRefreshSettings == v) {
			PageIntent intent = new PageIntent(this, PageUri.parseFromXml(this.getContext(), R.xml.page_refreshsettings));
			startPage(R.id.ixrira_frame, intent);
		} else if (mLlKlineSet == v) {
			// Passing null skips the post-save callback.
			showKlineSetDlg(this, getContext(), null);
		} else if (mLlTextSizeSet == v) {
			showTextSizeSetDlg();
		} else if (mLlHomeSet == v) {
			PageIntent intent = new PageIntent(this, PageUri.parseFromXml(this.getContext(), R.xml.page_homeset));
			startPage(R.id.ixrira_frame, intent);
		} else if (mLlOptionalSet == v) {
			PageIntent intent = new PageIntent(this, PageUri.parseFromXml(this.getContext(), R.xml.page_optionalset));
			startPage(R.id.ixrira_frame, intent);
		}
	}
	
	/**
	 * Builds a dialog with six period fields and six on/off switches, prefilled from the shared
	 * SettingsInfo. On OK it validates all six fields and stores the periods and switch states in
	 * SettingsInfo. It then saves with context and finally calls listener, if given, with the OK
	 * button view.
	 */
	public static void showKlineSetDlg(final PageImpl page, final Context context, final OnClickListener listener) {
		final InteractDialog dlg = new InteractDialog(page);
		dlg.setCustomView(R.layout.layout_funcsettings_klineset);
		dlg.setTitle("K线均线设置");
		dlg.setOnOkListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View view = dlg.getContentView();
				EditText edtPeriod1 = (EditText)view.findViewById(R.id.klineset_edt_period1);
				EditText edtPeriod2 = (EditText)view.findViewById(R.id.klineset_edt_period2);
				EditText edtPeriod3 = (EditText)view.findViewById(R.id.klineset_edt_period3);
				EditText edtPeriod4 = (EditText)view.findViewById(R.id.klineset_edt_period4);
				EditText edtPeriod5 = (EditText)view.findViewById(R.id.klineset_edt_period5);
				EditText edtPeriod6 = (EditText)view.findViewById(R.id.klineset_edt_period6);
				
				String strPeriod1 = edtPeriod1.getText().toString();
				String strPeriod2 = edtPeriod2.getText().toString();
				String strPeriod3 = edtPeriod3.getText().toString();
				String strPeriod4 = edtPeriod4.getText().toString();
				String strPeriod5 = edtPeriod5.getText().toString();
				String strPeriod6 = edtPeriod6.getText().toString();
				
				// Empty fields are reported before any range check. The return keeps the dialog
				// open so the user can correct the input.
				if (strPeriod1.length() == 0 || strPeriod2.length() == 0
						|| strPeriod3.length() == 0 || strPeriod4.length() == 0
						|| strPeriod5.length() == 0 || strPeriod6.length() == 0) {
					page.showTip("K线均线周期不能为空!");
					return;
				}
				
				// Each field must parse to 1..120. For example "0", "121", "abc" or a number too
				// large for int all fail, while "5" passes.
				if (!checkAvgNumber(strPeriod1) || !checkAvgNumber(strPeriod2) 
						|| !checkAvgNumber(strPeriod3) || !checkAvgNumber(strPeriod4) 
						|| !checkAvgNumber(strPeriod5) || !checkAvgNumber(strPeriod6)) {
					page.showTip("K线均线周期必须在1~120之间!");
					return;
				}
				
				// The dialog is dismissed only after both checks pass, so the parses below cannot
				// fail and their 0 fallbacks are never stored.
				dlg.dismiss();
				
				int period1 = 0;
				try {
					period1 = Integer.parseInt(strPeriod1);
				} catch (Exception e) { }
				
				int period2 = 0;
				try {
					period2 = Integer.parseInt(strPeriod2);
				} catch (Exception e) { }
				
				int period3 = 0;
				try {
					period3 = Integer.parseInt(strPeriod3);
				} catch (Exception e) { }
				
				int period4 = 0;
				try {
					period4 = Integer.parseInt(strPeriod4);
				} catch (Exception e) { }
				
				int period5 = 0;
				try {
					period5 = Integer.parseInt(strPeriod5);
				} catch (Exception e) { }
				
				int period6 = 0;
				try {
					period6 = Integer.parseInt(strPeriod6);
				} catch (Exception e) { }
				
				
				// This is the shared instance from DataModule, so its other readers see the new
				// values as soon as the setters run.
				SettingsInfo settingsInfo = DataModule.getInstance().getSettingsInfo();
				
				settingsInfo.setPeriod1Days(period1);
				settingsInfo.setPeriod2Days(period2);
				settingsInfo.setPeriod3Days(period3);
				settingsInfo.setPeriod4Days(period4);
				settingsInfo.setPeriod5Days(period5);
				settingsInfo.setPeriod6Days(period6);

				SwitchButton sbPeriod1 = (SwitchButton)view.findViewById(R.id.klineset_sb_period1);
				SwitchButton sbPeriod2 = (SwitchButton)view.findViewById(R.id.klineset_sb_period2);
				SwitchButton sbPeriod3 = (SwitchButton)view.findViewById(R.id.klineset_sb_period3);
				SwitchButton sbPeriod4 = (SwitchButton)view.findViewById(R.id.klineset_sb_period4);
				SwitchButton sbPeriod5 = (SwitchButton)view.findViewById(R.id.klineset_sb_period5);
				SwitchButton sbPeriod6 = (SwitchButton)view.findViewById(R.id.klineset_sb_period6);

				settingsInfo.setPeriod1Open(sbPeriod1.isChecked());
				settingsInfo.setPeriod2Open(sbPeriod2.isChecked());
				settingsInfo.setPeriod3Open(sbPeriod3.isChecked());
				settingsInfo.setPeriod4Open(sbPeriod4.isChecked());
				settingsInfo.setPeriod5Open(sbPeriod5.isChecked());
				settingsInfo.setPeriod6Open(sbPeriod6.isChecked());
				
				// save runs only after all six periods and all six switch states have been set.
				settingsInfo.save(context);
				
				// Called last, so the caller reacts after the settings have been saved.
				if (listener != null)
					listener.onClick(v);
			}
			
		});
		dlg.setOnCreateDialogListener(new OnCreateDialogListener() {
			
			@Override
			public void onCreateDialog(View view) {
				// A new dialog is built on each call, and its form is filled from the current
				// settings every time.
				SettingsInfo settingsInfo = DataModule.getInstance().getSettingsInfo();
				EditText edtPeriod1 = (EditText)view.findViewById(R.id.klineset_edt_period1);
				edtPeriod1.setText(String.valueOf(settingsInfo.getPeriod1Days()));
				
				EditText edtPeriod2 = (EditText)view.findViewById(R.id.klineset_edt_period2);
				edtPeriod2.setText(String.valueOf(settingsInfo.getPeriod2Days()));
				
				EditText edtPeriod3 = (EditText)view.findViewById(R.id.klineset_edt_period3);
				edtPeriod3.setText(String.valueOf(settingsInfo.getPeriod3Days()));
				
				EditText edtPeriod4 = (EditText)view.findViewById(R.id.klineset_edt_period4);
				edtPeriod4.setText(String.valueOf(settingsInfo.getPeriod4Days()));
				
				EditText edtPeriod5 = (EditText)view.findViewById(R.id.klineset_edt_period5);
				edtPeriod5.setText(String.valueOf(settingsInfo.getPeriod5Days()));
				
				EditText edtPeriod6 = (EditText)view.findViewById(R.id.klineset_edt_period6);
				edtPeriod6.setText(String.valueOf(settingsInfo.getPeriod6Days()));
				
				SwitchButton sbPeriod1 = (SwitchButton)view.findViewById(R.id.klineset_sb_period1);
				sbPeriod1.setChecked(settingsInfo.isPeriod1Open());
				
				SwitchButton sbPeriod2 = (SwitchButton)view.findViewById(R.id.klineset_sb_period2);
				sbPeriod2.setChecked(settingsInfo.isPeriod2Open());
				
				SwitchButton sbPeriod3 = (SwitchButton)view.findViewById(R.id.klineset_sb_period3);
				sbPeriod3.setChecked(settingsInfo.isPeriod3Open());
				
				SwitchButton sbPeriod4 = (SwitchButton)view.findViewById(R.id.klineset_sb_period4);
				sbPeriod4.setChecked(settingsInfo.isPeriod4Open());
				
				SwitchButton sbPeriod5 = (SwitchButton)view.findViewById(R.id.klineset_sb_period5);
				sbPeriod5.setChecked(settingsInfo.isPeriod5Open());
				
				SwitchButton sbPeriod6 = (SwitchButton)view.findViewById(R.id.klineset_sb_period6);
				sbPeriod6.setChecked(settingsInfo.isPeriod6Open());
				
				// Labels are set in code after setChecked, using the same on/off text as the
				// keep-screen-on switch.
				initSwitchButton(sbPeriod1);
				initSwitchButton(sbPeriod2);
				initSwitchButton(sbPeriod3);
				initSwitchButton(sbPeriod4);
				initSwitchButton(sbPeriod5);
				initSwitchButton(sbPeriod6);
			}
		});
		dlg.show();
	}
	
	/**
	 * Opens a dialog with three radio groups, for information lists, quote lists and information
	 * details, preselected from the current DataModule sizes. OK stores the chosen sizes and
	 * closes it.
	 */
	private void showTextSizeSetDlg() {
		final InteractDialog dlg = new InteractDialog(this);
		dlg.setCustomView(R.layout.layout_funcsettings_textsizeset);
		dlg.setTitle("字体设置");
		dlg.setOnOkListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				View view = dlg.getContentView();
				RadioGroup rgInfoList = (RadioGroup)view.findViewById(R.id.textsizeset_rg_infolist);
				RadioGroup rgQuoteList = (RadioGroup)view.findViewById(R.id.textsizeset_rg_quotelist);
				RadioGroup rgInfoDetail = (RadioGroup)view.findViewById(R.id.textsizeset_rg_info);
                int checkId;
				int i;

                // The checked id is searched in IDS_INFOLIST. If nothing is checked the id is -1,
                // no index matches, and the old size stays. A match at index 1, for example,
                // stores S_TEXTSIZE_SIZES[1] both in the global and under key_infolist_textsize.
                checkId = rgInfoList.getCheckedRadioButtonId();
                for (i = 0; i < IDS_INFOLIST.length; ++i) {
                    if (checkId == IDS_INFOLIST[i]) {
                        DataModule.G_INFOLIST_TEXTSIZE = DataModule.S_TEXTSIZE_SIZES[i];

                        getDBHelper().setInt("key_infolist_textsize", DataModule.S_TEXTSIZE_SIZES[i]);
                        break;
                    }
                }

                checkId = rgQuoteList.getCheckedRadioButtonId();
                for (i = 0; i < IDS_QUOTELIST.length; ++i) {
                    if (checkId == IDS_QUOTELIST[i]) {
                        DataModule.G_QUOTELIST_TEXTSIZE = DataModule.S_QUOTE_TEXTSIZE_SIZES[i];

                        getDBHelper().setInt("key_quotelist_textsize", DataModule.S_QUOTE_TEXTSIZE_SIZES[i]);
                        break;
                    }
                }

                checkId = rgInfoDetail.getCheckedRadioButtonId();
                for (i = 0; i < IDS_INFODETAIL.length; ++i) {
                    if (checkId == IDS_INFODETAIL[i]) {
                        DataModule.G_INFODETAIL_TEXTSIZE = DataModule.S_INFODETAIL_TEXTSIZE_SIZES[i];

                        getDBHelper().setInt("key_infodetail_textsize", DataModule.S_INFODETAIL_TEXTSIZE_SIZES[i]);
                        break;
                    }
                }

				// OK has no validation, because each group either picks a listed size or leaves
				// the old one in place.
				dlg.dismiss();
			}
		});
		dlg.setOnCreateDialogListener(new OnCreateDialogListener() {

			@Override
			public void onCreateDialog(View v) {
				RadioGroup rgInfoList = (RadioGroup)v.findViewById(R.id.textsizeset_rg_infolist);
				RadioGroup rgQuoteList = (RadioGroup)v.findViewById(R.id.textsizeset_rg_quotelist);

				int i;
                // Checks the button whose size equals the current one. A current size missing from
                // the array leaves the group as the layout defines it.
                for (i = 0; i < DataModule.S_TEXTSIZE_SIZES.length; i++) {
                    if (DataModule.G_INFOLIST_TEXTSIZE == DataModule.S_TEXTSIZE_SIZES[i])
                        rgInfoList.check(IDS_INFOLIST[i]);
                }

				for (i = 0; i < DataModule.S_QUOTE_TEXTSIZE_SIZES.length; i++) {
					if (DataModule.G_QUOTELIST_TEXTSIZE == DataModule.S_QUOTE_TEXTSIZE_SIZES[i])
						rgQuoteList.check(IDS_QUOTELIST[i]);
				}

                RadioGroup rgInfoDetail = (RadioGroup)v.findViewById(R.id.textsizeset_rg_info);
                for (i = 0; i < DataModule.S_INFODETAIL_TEXTSIZE_SIZES.length; ++i) {
                    if (DataModule.G_INFODETAIL_TEXTSIZE == DataModule.S_INFODETAIL_TEXTSIZE_SIZES[i]) {
                        rgInfoDetail.check(IDS_INFODETAIL[i]);
                        break;
                    }
                }
			}
		});
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		dlg.show();
	}

	/**
	 * Returns true only for an integer from PERIOD_MIN to PERIOD_MAX inclusive. Text that does not
	 * parse leaves period at 0, which is below the minimum, so it is rejected.
	 */
	private static boolean checkAvgNumber(String strPeriod) {
		int period = 0;
		try {
			period = Integer.parseInt(strPeriod);
		} catch (Exception e) { }
		
		if (period < PERIOD_MIN || period > PERIOD_MAX)
			return false;
		return true;
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Bar item 0 closes this page.
		if (itemId == 0) {
			finish();
		}
	}
	
	/**
	 * Gives a switch the same on/off labels as the keep-screen-on switch.
	 */
	private static void initSwitchButton(SwitchButton sb) {
		sb.setTextOn("开启");
		sb.setTextOff("关闭");
	}
}
