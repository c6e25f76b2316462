/*
 * Shows a filter page for OTC products with three single-choice groups (status, risk level and
 * sort order), each drawn as a header row followed by a grid of buttons three to a row. Selections
 * live in the static *_CHECKED arrays, so they are shared by every instance and survive between
 * visits until clearFilters resets them. A click in a grid updates that array and the matching
 * m*Type field, then redraws the list. finish, reached from the OK button or menu item 0, reads
 * the arrays back into ids and returns them in a Bundle under result code RESULT_CHOOSETYPE, with
 * -1 meaning nothing chosen in that group.
 */
package cn.ixrira.page.trade.otc;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OTC产品列表(过滤)页.
 * 
 */
public class OTCTypesPage extends TradeImpl {

	/**
	 * 分类标志
	 */
	public final static int SORTTYPE_STATUS = 0;
	/**
	 * These values are stored under "type" in each grid row so the click handler knows which
	 * m*Type field to update.
	 */
	public final static int SORTTYPE_RISK = 1;
	public final static int SORTTYPE_SORT = 2;

	/**
	 * 认购/申购
	 */
	public final static String[] STATUS_NAMES = { "认购", "申购" };
	/**
	 * Parallel to STATUS_NAMES, as RISK_IDS and SORT_IDS are to their names: the id at index k is
	 * what is returned when the k-th name is selected.
	 */
	public final static int[] STATUS_IDS = { 1, 2 };
	/**
	 * 选中状态
	 */
	public final static boolean[] STATUS_CHECKED = new boolean[3];

	/**
	 * OTC产品风险等级
	 */
	public final static String[] RISK_NAMES = { "低风险", "中低风险", "中风险", "中高风险",
			"高风险" };
	public final static int[] RISK_IDS = { 1, 2, 3, 4, 5 };
	/**
	 * 选中状态
	 */
	public final static boolean[] RISK_CHECKED = new boolean[RISK_NAMES.length];

	/**
	 * OTC产品排序
	 */
	public final static String[] SORT_NAMES = { "年收益率从高到底", "年收益率从低到高",
			"到期日期从近到远", "到期日期从远到近" };
	public final static int[] SORT_IDS = { 1, 2, 3, 4 };
	/**
	 * 选中状态
	 */
	public final static boolean[] SORT_CHECKED = new boolean[SORT_NAMES.length];

	private ListView mLvProducts = null;
	private Wrapper mProductWrapper = null;
	/**
	 * -1 means no choice; finish rebuilds all three from the static arrays before returning them.
	 */
	private int mStatusType = -1;
	private int mRiskType = -1;
	private int mSortType = -1;
	private TextView mTvOk = null;
	/**
	 * Buttons per grid row; it also drives the row count and the flat index of each cell.
	 */
	private int COUNT_COLUMNS = 3; // 将网格分割为3列

	/**
	 * 本页面返回结果中的参数键
	 */
	public static final String EXTRA_KEY_STATUSTYPE = "key_statustype";
	public static final String EXTRA_KEY_RISKTYPE = "key_risktype";
	public static final String EXTRA_KEY_SORTTYPE = "key_sorttype";

	/**
	 * 从本页面返回的结果类型值
	 */
	public static final int RESULT_CHOOSETYPE = 1000;

	/**
	 * 初始化本页面.
	 */
	@Override
	protected void initPage() {

		mTvOk = (TextView) findViewById(R.id.otctypes_tv_ok);
		// The OK button only calls finish, whose override sets the result.
		mTvOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mLvProducts = (ListView) findViewById(R.id.otctypes_lv);
		// Wraps the ListView's existing adapter; only rows whose layout is trade_otctypes_listitem
		// get a grid, and other rows keep the default view.
		mProductWrapper = new Wrapper(mLvProducts.getAdapter()) {
			@Override
			public View getView(final int position,
					Map<String, Object> dataMap, int resId, View contentView) {
				View itemView = super.getView(position, dataMap, resId,
						contentView);
				if (resId == R.layout.trade_otctypes_listitem) {
					LinearLayout ll_names = (LinearLayout) itemView
							.findViewById(R.id.item_ll_typearea);
					// A recycled item view still holds the grid built last time, so it is cleared
					// before the rows are rebuilt.
					ll_names.removeAllViews();
					ll_names.removeAllViewsInLayout();
					final String[] list = (String[]) dataMap.get("list");
					final int[] ids = (int[]) dataMap.get("ids");
					final int type = ((Integer) dataMap.get("type"))
							.intValue();
					final boolean[] checked = (boolean[]) dataMap
							.get("checked");

					// Rounds up: the 5 risk names give 2 rows, the 2 status names give 1.
					int rows = (list.length % COUNT_COLUMNS == 0) ? list.length
							/ COUNT_COLUMNS
							: list.length / COUNT_COLUMNS + 1;
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Every cell gets weight 1 so the three cells in a row share its width
					// equally.
					lp.weight = 1;
					for (int i = 0; i < rows; i++) {
						LinearLayout ll = new LinearLayout(OTCTypesPage.this.getContext());
						ll.setOrientation(LinearLayout.HORIZONTAL);
						for (int j = 0; j < COUNT_COLUMNS; j++) {
							// Flat index into list, ids and checked; row 1, column 1 gives 1 * 3 +
							// 1 = 4.
							final int k = i * COUNT_COLUMNS + j;
							View view = View.inflate(OTCTypesPage.this.getContext(),
									R.layout.trade_otctypes_griditem, null);
							TextView tv = (TextView) view
									.findViewById(R.id.item_tv_name);
							// Cells past the end of list are made INVISIBLE rather than GONE so
							// they keep their share of the width and the last row lines up with
							// the rows above; the 5 risk names leave k = 5 as a blank sixth cell.
							if (k < list.length) {
								tv.setSelected(checked[k]);
								if (checked[k]) {
									tv.setTextColor(OTCTypesPage.this.getResources().getColor(
											R.color.txt_btn));
								} else {
									tv.setTextColor(OTCTypesPage.this.getResources().getColor(
											R.color.txt_normal));
								}
								tv.setText(list[k]);
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Single choice per group: every other slot is cleared and
										// this one toggled, so clicking the selected button leaves
										// the group with no selection.
										for (int l = 0; l < checked.length; l++) {
											if (l != k) {
												checked[l] = false;
											}
										}
										checked[k] = !checked[k];
										// 同一分类内单选, 记录当前选中项
										if (type == 0) { // 状态(0)
											if (checked[k]) {
												mStatusType = ids[k];
											} else {
												mStatusType = -1; // 取消时选项.
											}
										} else if (type == 1) { // 风险(1)
											if (checked[k]) {
												mRiskType = ids[k];
											} else {
												mRiskType = -1; // 取消时选项.
											}
										} else if (type == 2) { // 排序(2)
											if (checked[k]) {
												mSortType = ids[k];
											} else {
												mSortType = -1; // 取消时选项.
											}
										}
										// Redraws the list so each button's selected state and
										// text colour follow the updated array.
										notifyDataSetChanged();
									}
								});
							} else {
								view.setVisibility(View.INVISIBLE);
							}
							ll.addView(view, lp);
						}
						ll_names.addView(ll);
					}
				}
				return itemView;
			}
		};
	}

	/**
	 * 初始化为本页面填充数据
	 */
	@Override
	protected void initData() {
		// Builds six rows: a header (group 0, name only) followed by a grid row (group 1) for each
		// group; grid rows hold the static arrays themselves, so clicks write straight into the
		// shared state.
		List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
		Map<String, Object> map0_1 = new HashMap<String, Object>(), map0_2 = new HashMap<String, Object>();
		Map<String, Object> map1_1 = new HashMap<String, Object>(), map1_2 = new HashMap<String, Object>();
		Map<String, Object> map2_1 = new HashMap<String, Object>(), map2_2 = new HashMap<String, Object>();

		map0_1.put("name", "OTC产品状态");
		map0_1.put("CommonAdapter_group", 0);
		listData.add(map0_1);
		map0_2.put("CommonAdapter_group", 1);
		map0_2.put("list", STATUS_NAMES);
		map0_2.put("ids", STATUS_IDS);
		map0_2.put("type", SORTTYPE_STATUS);
		map0_2.put("checked", STATUS_CHECKED);
		listData.add(map0_2);

		map1_1.put("name", "OTC产品风险等级");
		map1_1.put("CommonAdapter_group", 0);
		listData.add(map1_1);
		map1_2.put("CommonAdapter_group", 1);
		map1_2.put("list", RISK_NAMES);
		map1_2.put("ids", RISK_IDS);
		map1_2.put("type", SORTTYPE_RISK);
		map1_2.put("checked", RISK_CHECKED);
		listData.add(map1_2);

		map2_1.put("name", "OTC产品排序");
		map2_1.put("CommonAdapter_group", 0);
		listData.add(map2_1);
		map2_2.put("CommonAdapter_group", 1);
		map2_2.put("list", SORT_NAMES);
		map2_2.put("ids", SORT_IDS);
		map2_2.put("type", SORTTYPE_SORT);
		map2_2.put("checked", SORT_CHECKED);
		listData.add(map2_2);

		mProductWrapper.updateData(listData);
		mProductWrapper.notifyDataSetChanged();
	}

	@Override
	protected void onPageResume() {
		// Only delegates to the base class.
		super.onPageResume();
	}

	/**
	 * 动画效果
	 */
	@Override
	public int enterAnimation() {
		// The page slides in from the top and back out, both when it opens and when it is popped.
		return R.anim.slide_in_top;
	}

	@Override
	public int exitAnimation() {
		return R.anim.slide_out_top;
	}

	@Override
	public int popEnterAnimation() {
		return R.anim.slide_in_top;
	}

	@Override
	public int popExitAnimation() {
		return R.anim.slide_out_top;
	}

	@Override
	public void finish() {
		// 返回选中的项.
		Bundle bundle = new Bundle();
		// 标题是没有选中的,从boolean数组中取出.
		mSortType = -1;
		// The fields are re-derived from the static arrays because a new instance starts at -1
		// even when an earlier visit left a choice checked; with single choice at most one slot
		// per array is true.
		for (int i = 0; i < OTCTypesPage.SORT_CHECKED.length; i++) {
			if (OTCTypesPage.SORT_CHECKED[i]) {
				mSortType = OTCTypesPage.SORT_IDS[i];
			}
		}
		mStatusType = -1;
		for (int i = 0; i < OTCTypesPage.STATUS_CHECKED.length; i++) {
			if (OTCTypesPage.STATUS_CHECKED[i]) {
				mStatusType = OTCTypesPage.STATUS_IDS[i];
			}
		}
		mRiskType = -1;
		for (int i = 0; i < OTCTypesPage.RISK_CHECKED.length; i++) {
			if (OTCTypesPage.RISK_CHECKED[i]) {
				mRiskType = OTCTypesPage.RISK_IDS[i];
			}
		}
		bundle.putInt(EXTRA_KEY_SORTTYPE, mSortType);
		bundle.putInt(EXTRA_KEY_RISKTYPE, mRiskType);
		bundle.putInt(EXTRA_KEY_STATUSTYPE, mStatusType);
		// The result is set before super.finish so the caller receives it, whether the page was
		// closed by OK or by menu item 0.
		setResult(RESULT_CHOOSETYPE, bundle);
		super.finish();
	}

	@Override
	public void onPageBarMenuItemSelected(int groupId, BarMenuItem menuBarItem) {
		int itemId = menuBarItem.getItemId();
		// Item id 0 closes the page through the overridden finish, so it also returns the current
		// choices.
		if (itemId == 0) {
			finish();
		}
	}

	/**
	 * 清除所有过滤选中状态
	 */
	public static void clearFilters() {
		// Resets the shared arrays for every instance; an open page's m*Type fields are left
		// alone, but finish re-derives them from these arrays anyway.
		int i = 0;
		for (i = 0; i < STATUS_CHECKED.length; i++) {
			STATUS_CHECKED[i] = false;
		}
		for (i = 0; i < RISK_CHECKED.length; i++) {
			RISK_CHECKED[i] = false;
		}
		for (i = 0; i < SORT_CHECKED.length; i++) {
			SORT_CHECKED[i] = false;
		}
	}
}
