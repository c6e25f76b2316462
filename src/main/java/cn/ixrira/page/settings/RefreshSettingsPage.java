/*
 * Lets the user choose how often quote screens refresh, either through one of three preset modes
 * or through three sliders for the rank, minute and K-line intervals. The interval values live in
 * static fields of QuoteConfig and the mode code lives in DataModule.G_REFRESHMODE, so a change
 * made here reaches other code as soon as it is assigned. Each change is also written through
 * getDBHelper() under a "key_refresh..." key. initPage must run before initData, because initData
 * fills in the views that initPage looks up. Slider positions are stored as offsets from each
 * interval's minimum, and the code itself keeps the three mode buttons mutually exclusive.
 */
package cn.ixrira.page.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.page.PageImpl;
import cn.ixrira.utils.NetworkUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;

/**
 * A single instance listens to all three sliders and all three mode buttons, telling them apart by
 * reference or by view id.
 */
public class RefreshSettingsPage extends PageImpl implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	private SeekBar mSbRank = null;
	private TextView mTvRank = null;
	private SeekBar mSbMinute = null;
	private TextView mTvMinute = null;
	private SeekBar mSbKLine = null;
	private TextView mTvKLine = null;
	private LinearLayout mLlListArea = null;
	private LinearLayout mLlMinuteArea = null;
	private LinearLayout mLlKLineArea = null;
	private RadioButton mRbFastMode = null;
	private RadioButton mRbIntelligentMode = null;
	private RadioButton mRbDiyMode = null;
	/**
	 * This area is shown only while DIY mode is selected, and the mode handlers switch its
	 * visibility.
	 */
	private LinearLayout mLlDiyModeArea = null;
	
	@Override
	protected void initPage() {
		mLlListArea = (LinearLayout) findViewById(R.id.refreshsettings_ll_list);
		mLlMinuteArea = (LinearLayout) findViewById(R.id.refreshsettings_ll_minute);
		mLlKLineArea = (LinearLayout) findViewById(R.id.refreshsettings_ll_kline);
		
		mSbRank = (SeekBar) findViewById(R.id.refreshsettings_sb_rank);
		mSbRank.setOnSeekBarChangeListener(this);
		mTvRank = (TextView) findViewById(R.id.refreshsettings_tv_rank);
		
		mSbMinute = (SeekBar) findViewById(R.id.refreshsettings_sb_minute);
		mSbMinute.setOnSeekBarChangeListener(this);
		mTvMinute = (TextView) findViewById(R.id.refreshsettings_tv_minute);
		
		mSbKLine = (SeekBar) findViewById(R.id.refreshsettings_sb_kline);
		mSbKLine.setOnSeekBarChangeListener(this);
		mTvKLine = (TextView) findViewById(R.id.refreshsettings_tv_kline);
		
		mRbFastMode = (RadioButton) findViewById(R.id.refreshsettings_rb_fastmode); mRbFastMode.setOnCheckedChangeListener(this);
		mRbIntelligentMode = (RadioButton) findViewById(R.id.refreshsettings_rb_intelligentmode); mRbIntelligentMode.setOnCheckedChangeListener(this);
		mRbDiyMode = (RadioButton) findViewById(R.id.refreshsettings_rb_diymode); mRbDiyMode.setOnCheckedChangeListener(this);
		
		mLlDiyModeArea = (LinearLayout) findViewById(R.id.refreshsettings_ll_diymodearea);
	}
	
	@Override
	protected void initData() {
		// A slider's progress is the interval minus its minimum, so with a minimum of 3 and a
		// stored interval of 5 the thumb sits at 2; onProgressChanged adds the minimum back.
		int interval_rank = QuoteConfig.G_REFRESHTIME_RANK;
		
		mSbRank.setProgress(interval_rank - QuoteConfig.G_REFRESHTIME_RANK_MIN);
		mTvRank.setText(String.valueOf(interval_rank));
		
		int interval_minute = QuoteConfig.G_REFRESHTIME_MINUTE;
		
		mSbMinute.setProgress(interval_minute - QuoteConfig.G_REFRESHTIME_MINUTE_MIN);
		mTvMinute.setText(String.valueOf(interval_minute));
		
		int interval_kline = QuoteConfig.G_REFRESHTIME_KLINE;
		
		mSbKLine.setProgress(interval_kline - QuoteConfig.G_REFRESHTIME_KLINE_MIN);
		mTvKLine.setText(String.valueOf(interval_kline));
		
		// Mode 1 is fast, mode 2 is intelligent, and any other value, including 0, falls through
		// to DIY. Checking a button that was unchecked fires onCheckedChanged, which then applies
		// that mode's intervals again.
		if (DataModule.G_REFRESHMODE == 1) {
			mRbFastMode.setChecked(true);
			mLlDiyModeArea.setVisibility(View.GONE);
		}else if (DataModule.G_REFRESHMODE == 2) {
			mRbIntelligentMode.setChecked(true);
			mLlDiyModeArea.setVisibility(View.GONE);
		}else {
			mRbDiyMode.setChecked(true);
			mLlDiyModeArea.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageBarMenuItemSelected(int id, BarMenuItem menuitem) {
		// Only item id 0 is handled, and it closes the page; other ids do nothing.
		int menuid = menuitem.getItemId();

		switch (menuid) {
		case 0:
			this.finish();
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Changes made by setProgress in initData and onCheckedChanged are ignored here, so
		// restoring a slider position never writes back to storage.
		if (!fromUser) return;
		
		if (seekbar == mSbRank) {
			// Adds the minimum back to the progress, e.g. a minimum of 3 plus progress 4 gives an
			// interval of 7, which is then assigned globally, saved and shown.
			QuoteConfig.G_REFRESHTIME_RANK = QuoteConfig.G_REFRESHTIME_RANK_MIN + progress;
			
			getDBHelper().setInt("key_refreshtime_rank", QuoteConfig.G_REFRESHTIME_RANK);
			
			mTvRank.setText(String.valueOf(QuoteConfig.G_REFRESHTIME_RANK));
		}else if (seekbar == mSbKLine) {
			QuoteConfig.G_REFRESHTIME_KLINE = QuoteConfig.G_REFRESHTIME_KLINE_MIN + progress;
			
			getDBHelper().setInt("key_refreshtime_kline", QuoteConfig.G_REFRESHTIME_KLINE);
			
			mTvKLine.setText(String.valueOf(QuoteConfig.G_REFRESHTIME_KLINE));
		}else if (seekbar == mSbMinute) {
			QuoteConfig.G_REFRESHTIME_MINUTE = QuoteConfig.G_REFRESHTIME_MINUTE_MIN + progress;
			
			getDBHelper().setInt("key_refreshtime_minute", QuoteConfig.G_REFRESHTIME_MINUTE);
			
			mTvMinute.setText(String.valueOf(QuoteConfig.G_REFRESHTIME_MINUTE));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		
	}
	
	@Override
	protected void onPageResume() {
		// Runs on every resume so that inherited values changed while the page was hidden reach
		// the views. Children 0, 2 and 3 of each row area are cast to TextView, so the layouts
		// must keep text views at those positions; child 1 is left as it is.
		super.onPageResume();
		
		((TextView)mLlListArea.getChildAt(0)).setTextColor(mTextColor);
		((TextView)mLlListArea.getChildAt(2)).setTextColor(mTextColor);
		((TextView)mLlListArea.getChildAt(3)).setTextColor(mTextColor);
		
		((TextView)mLlMinuteArea.getChildAt(0)).setTextColor(mTextColor);
		((TextView)mLlMinuteArea.getChildAt(2)).setTextColor(mTextColor);
		((TextView)mLlMinuteArea.getChildAt(3)).setTextColor(mTextColor);
		
		((TextView)mLlKLineArea.getChildAt(0)).setTextColor(mTextColor);
		((TextView)mLlKLineArea.getChildAt(2)).setTextColor(mTextColor);
		((TextView)mLlKLineArea.getChildAt(3)).setTextColor(mTextColor);
		
		// The mode buttons get the same selector background and text color as the rows.
		mRbFastMode.setBackgroundResource(mItemSelector); 
		mRbFastMode.setTextColor(mTextColor);
		mRbIntelligentMode.setBackgroundResource(mItemSelector); 
		mRbIntelligentMode.setTextColor(mTextColor);
		mRbDiyMode.setBackgroundResource(mItemSelector); 
		mRbDiyMode.setTextColor(mTextColor);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking a button also calls this listener, including the setChecked(false) calls
		// below; returning early here stops those calls from re-entering mode handling.
		if (!isChecked) return;
		
		int id = buttonView.getId();
		
		if (id == R.id.refreshsettings_rb_fastmode) {
			// Clearing the other two buttons by hand leaves one mode checked. Calling
			// setChecked(true) on the button that is already checked fires no second callback.
			mRbFastMode.setChecked(true);
			mRbIntelligentMode.setChecked(false);
			mRbDiyMode.setChecked(false);
			// 设置刷新频率
			QuoteConfig.G_REFRESHTIME_RANK = 5;
			// Fast mode fixes rank at 5 and minute at 3 without writing them to the interval keys,
			// so the saved DIY values survive; only the mode code is stored. None of the three
			// modes changes the K-line interval.
			QuoteConfig.G_REFRESHTIME_MINUTE = 3;
			DataModule.G_REFRESHMODE = 1;
			getDBHelper().setInt("key_refreshmode", 1);
			// 隐藏非快速模式界面
			mLlDiyModeArea.setVisibility(View.GONE);
		}else if (id == R.id.refreshsettings_rb_intelligentmode) {
			mRbFastMode.setChecked(false);
			mRbIntelligentMode.setChecked(true);
			mRbDiyMode.setChecked(false);
			// Network type 1 and 3G/4G connections both get a minute interval of 3; any other
			// connection gets 5 for both rank and minute.
			if (SecurityHome.S_NETWORK_TYPE == 1) {
				QuoteConfig.G_REFRESHTIME_RANK = 5;
				QuoteConfig.G_REFRESHTIME_MINUTE = 3;
			}else if (NetworkUtils.is3G(getContext()) || NetworkUtils.is4G(getContext())) {
				QuoteConfig.G_REFRESHTIME_RANK = 5;
				QuoteConfig.G_REFRESHTIME_MINUTE = 3;
			}else {
				QuoteConfig.G_REFRESHTIME_RANK = 5;
				QuoteConfig.G_REFRESHTIME_MINUTE = 5;
			}
			DataModule.G_REFRESHMODE = 2;
			getDBHelper().setInt("key_refreshmode", 2);
			// 隐藏非快速模式界面
			mLlDiyModeArea.setVisibility(View.GONE);
		}else if (id == R.id.refreshsettings_rb_diymode) {
			mRbFastMode.setChecked(false);
			mRbIntelligentMode.setChecked(false);
			mRbDiyMode.setChecked(true);
			// 设置刷新频率
			QuoteConfig.G_REFRESHTIME_RANK = getDBHelper().getInt("key_refreshtime_rank", QuoteConfig.G_REFRESHTIME_RANK);
			QuoteConfig.G_REFRESHTIME_MINUTE = getDBHelper().getInt("key_refreshtime_minute", QuoteConfig.G_REFRESHTIME_MINUTE);
			int interval_rank = QuoteConfig.G_REFRESHTIME_RANK;
			mSbRank.setProgress(interval_rank - QuoteConfig.G_REFRESHTIME_RANK_MIN);
			mTvRank.setText(String.valueOf(interval_rank));
			int interval_minute = QuoteConfig.G_REFRESHTIME_MINUTE;
			mSbMinute.setProgress(interval_minute - QuoteConfig.G_REFRESHTIME_MINUTE_MIN);
			mTvMinute.setText(String.valueOf(interval_minute));
			// DIY is stored as code 0, which initData handles in its else branch.
			DataModule.G_REFRESHMODE = 0;
			getDBHelper().setInt("key_refreshmode", 0);
			// 显示非快速模式界面
			mLlDiyModeArea.setVisibility(View.VISIBLE);
		}
	}
}
