/*
 * Shows a dialog where the user picks an ex-right type and a sub-indicator for the K-line chart,
 * and can open the moving-average settings. The caller passes the goods, period, page and starting
 * ids through the setters. initData reads the goods and period, so they must be set before it
 * runs. Each grid click stores the chosen id and redraws its grid, and the adapter highlights the
 * cell whose id matches. After the dialog closes, the caller reads the ids and the hasChange
 * methods, which compare the current ids with the ones passed in.
 */
package cn.ixrira.dlg;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ixrira.data.Goods;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.quote.stock.KLinePage;
import cn.ixrira.page.settings.FuncSettingsPage;
import cn.ixrira.utils.QuoteUtils;

import com.android.haitong.R;
import com.gallenia.libs.dialog.CustomDialog;
import com.gallenia.libs.widget.OptimizedGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KLineSettingsDialog extends CustomDialog {

	// 取消按钮
	private TextView mTvCancel = null;

	// 确定按钮
	private TextView mTvOk = null;
	
	// 均线设置按钮
	private TextView mTvAvglineSet = null;
	
	// 除权类型按钮标题栏
	private TextView mTvExRight = null; 

	// 除权类型表格
	private OptimizedGridView mGvExRight = null;

	// 除权类型数据
	private List<Map<String, Object>> mLstExRightData = new ArrayList<Map<String, Object>>();

	// 除权类型适配器
	private ExRightAdapter mExRightAdapter = null;

	// 分项指标表格
	private OptimizedGridView mGvTechIndex = null;

	// 分项指标数据
	private List<Map<String, Object>> mLstTechIndexData = new ArrayList<Map<String, Object>>();

	// 分项指标适配器
	private TechIndexAdapter mTechIndexAdapter = null;
	
	/**
	 * Goods the settings apply to; initData passes it to QuoteUtils to pick the indicator list and
	 * to decide whether the ex-right section is shown.
	 */
	private Goods mCurrGoods = null;

	// 数据项名称键
	private final String ITEM_NAME = "item_name";
	
	// 数据项id键
	private final String ITEM_ID = "item_id";
	
	// 除权类型id
	private int mExRightId = 0;

	// 上次的除权类型id
	private int mLastExRightId = 0;
	
	// 分项指标id
	private int mTechIndexId = 0;
	
	// 上次的分项指标id
	private int mLastTechIndexId = 0;
	
	// 选中文字颜色
	private int mSelectedTextColor = Color.WHITE;
	
	// 普通文字颜色
	private int mTextColor = Color.BLACK;
	
	// 所属页面
	private PageImpl mPage = null;
	
	// 当前周期
	private int mCurrPeriod = 7;
	
	// 均线设置是否已修改
	private boolean mHasChangeAvglineSet = false;
	
	public KLineSettingsDialog() {
	}

	public KLineSettingsDialog(Fragment fragment) {
		super(fragment);
	}

	public KLineSettingsDialog(FragmentActivity fragmentActivity) {
		super(fragmentActivity);
	}
	
	/**
	 * Finds the views in the dialog layout and attaches the handlers; initData later sets adapters
	 * on the two grids found here, so it depends on these lookups.
	 */
	@Override
	protected void initDialog() {
		setContentView(R.layout.layout_dlg_klinesettings);

		mTvCancel = (TextView) findViewById(R.id.dlg_tv_cancel);
		mTvCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cancel restores the selections passed in by the caller; callers reading the getters
				// after cancel see the starting values.
				mExRightId = mLastExRightId;
				mTechIndexId = mLastTechIndexId;
				finish();
			}
		});

		mTvOk = (TextView) findViewById(R.id.dlg_tv_ok);
		mTvOk.setOnClickListener(new View.OnClickListener() {

			// OK leaves the ids as the grids set them, so hasChangeExRight and hasChangeTechIndex
			// report whether the choices differ from the starting ones.
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mTvAvglineSet = (TextView) findViewById(R.id.dlg_tv_avglineset);
		mTvAvglineSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the moving-average settings owned by FuncSettingsPage; its callback only
				// raises mHasChangeAvglineSet, which nothing here resets, so it stays true even if
				// cancel is pressed afterwards.
				FuncSettingsPage.showKlineSetDlg(mPage, getContext(), new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						mHasChangeAvglineSet = true;
					}
				});
			}
		});
		
		mGvExRight = (OptimizedGridView) findViewById(R.id.dlg_gv_exright);
		mGvExRight.setScroll(false);
		mGvExRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// Takes the id stored under ITEM_ID rather than the position, because ex-right ids
				// come from IDS_EXRIGHT and need not equal indexes; the redraw then moves the
				// highlight to the matching cell.
				@SuppressWarnings("unchecked") 
				final Map<String, Object> item = (Map<String, Object>) mExRightAdapter.getItem(index);
				mExRightId = ((Integer) item.get(ITEM_ID)).intValue();
				mExRightAdapter.notifyDataSetChanged();
			}
		});
		
		mGvTechIndex = (OptimizedGridView) findViewById(R.id.dlg_gv_techindex);
		mGvTechIndex.setScroll(false);
		mGvTechIndex.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// Indicator ids equal their list positions (set in initData), so here the id and
				// the index agree.
				@SuppressWarnings("unchecked") 
				final Map<String, Object> item = (Map<String, Object>) mTechIndexAdapter.getItem(index);
				mTechIndexId = ((Integer) item.get(ITEM_ID)).intValue();
				mTechIndexAdapter.notifyDataSetChanged();
			}
		});
		
		mTvExRight = (TextView) findViewById(R.id.dlg_tv_exright);
	}

	/**
	 * Rebuilds both grid lists from the KLinePage arrays; clearing first keeps a repeated call
	 * from adding duplicate rows.
	 */
	@Override
	protected void initData() {
		mLstExRightData.clear();
		for (int i = 0; i < KLinePage.NAMES_EXRIGHT.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(ITEM_NAME, KLinePage.NAMES_EXRIGHT[i]);
			// NAMES_EXRIGHT and IDS_EXRIGHT are read with the same index, so IDS_EXRIGHT must be
			// at least as long as NAMES_EXRIGHT.
			map.put(ITEM_ID, KLinePage.IDS_EXRIGHT[i]);
			mLstExRightData.add(map);
		}
		
		mExRightAdapter = new ExRightAdapter();
		mGvExRight.setAdapter(mExRightAdapter);
		
		mLstTechIndexData.clear();
		// Level-2 stocks get the full indicator list and others the short one; in both lists the
		// id is the position, so if the short list has 5 names, the ids run 0 to 4 and a starting
		// id of 7 highlights no cell.
		if (QuoteUtils.isLevel2Stock(mCurrGoods)) {
			for (int i = 0; i < KLinePage.NAMES_TECH_FULL.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(ITEM_NAME, KLinePage.NAMES_TECH_FULL[i]);
				map.put(ITEM_ID, i);
				mLstTechIndexData.add(map);
			}
		}
		else {
			for (int i = 0; i < KLinePage.NAMES_TECH_SHORT.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(ITEM_NAME, KLinePage.NAMES_TECH_SHORT[i]);
				map.put(ITEM_ID, i);
				mLstTechIndexData.add(map);
			}
		}
		
		mTechIndexAdapter = new TechIndexAdapter();
		mGvTechIndex.setAdapter(mTechIndexAdapter);
		
		// Resource colors replace the white/black defaults; the adapters read these fields each
		// time they draw a cell.
		mSelectedTextColor = getResources().getColor(R.color.txt_btn);
		mTextColor = getResources().getColor(R.color.txt_normal);
		
		// 支持除权的品种在周期为7时才显示除权类型
		if (QuoteUtils.hasExRightStock(mCurrGoods) && mCurrPeriod == 7) {
			mTvExRight.setVisibility(View.VISIBLE);
			mGvExRight.setVisibility(View.VISIBLE);
		}
		else {
			mTvExRight.setVisibility(View.GONE);
			mGvExRight.setVisibility(View.GONE);
		}
	}

	public void setGoods(Goods g) {
		mCurrGoods = g;
	}
	
	/**
	 * Sets both the current and the starting id, which is the baseline for hasChangeExRight;
	 * calling it again after the user picks moves the baseline, and the method returns false.
	 */
	public void setExRightId(int id) {
		mExRightId = id;
		mLastExRightId = id;
	}
	
	public int getExRightId() {
		return mExRightId;
	}
	
	/**
	 * Same as setExRightId, but sets the baseline for hasChangeTechIndex.
	 */
	public void setTechIndexId(int id) {
		mTechIndexId = id;
		mLastTechIndexId = id;
	}
	
	public int getTechIndexId() {
		return mTechIndexId;
	}
	
	public void setPage(PageImpl page) {
		mPage = page;
	}
	
	public void setPeriod(int period) {
		mCurrPeriod = period;
	}
	
	public boolean hasChangeAvglineSet() {
		return mHasChangeAvglineSet;
	}
	
	/**
	 * True when the grid choice differs from the id passed to setExRightId; for example, starting
	 * at 0 and picking 1 then OK gives true, while cancel restores 0 and gives false.
	 */
	public boolean hasChangeExRight() {
		return mLastExRightId != mExRightId;
	}
	
	public boolean hasChangeTechIndex() {
		return mLastTechIndexId != mTechIndexId;
	}
	
	/**
	 * Draws the ex-right cells from mLstExRightData and highlights the one whose id equals
	 * mExRightId.
	 */
	private class ExRightAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mLstExRightData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mLstExRightData.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View arg1, ViewGroup arg2) {
			// Inflates a new cell on each call instead of reusing arg1, so every redraw after a
			// click rebuilds all cells.
			final View view = View.inflate(getContext(), R.layout.layout_dlg_klinesettings_griditem, null);
			final TextView tvName = (TextView) view.findViewById(R.id.item_tv_name);
			@SuppressWarnings("unchecked") 
			final Map<String, Object> item = (Map<String, Object>) getItem(position);
			tvName.setText((String) item.get(ITEM_NAME));
			final int id = ((Integer) item.get(ITEM_ID)).intValue();
			// The selected state and the text color both follow the id match, so with distinct ids
			// at most one cell looks chosen.
			tvName.setSelected(id == mExRightId);
			if (id == mExRightId) {
				tvName.setTextColor(mSelectedTextColor);
			}
			else {
				tvName.setTextColor(mTextColor);
			}
			return view;
		}
	}
	
	/**
	 * Draws the indicator cells the same way as ExRightAdapter, but reads mLstTechIndexData and
	 * compares against mTechIndexId.
	 */
	private class TechIndexAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mLstTechIndexData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mLstTechIndexData.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View arg1, ViewGroup arg2) {
			final View view = View.inflate(getContext(), R.layout.layout_dlg_klinesettings_griditem, null);
			final TextView tvName = (TextView) view.findViewById(R.id.item_tv_name);
			@SuppressWarnings("unchecked") 
			final Map<String, Object> item = (Map<String, Object>) getItem(position);
			tvName.setText((String) item.get(ITEM_NAME));
			final int id = ((Integer) item.get(ITEM_ID)).intValue();
			tvName.setSelected(id == mTechIndexId);
			if (id == mTechIndexId) {
				tvName.setTextColor(mSelectedTextColor);
			}
			else {
				tvName.setTextColor(mTextColor);
			}
			return view;
		}
	}

}
