/*
 * Builds a trade menu page from fixed function ids and bundled function-list assets. It fills two
 * grids, a plain list and an expandable list. initPage must run before initData: it finds the
 * views and creates the Wrapper adapters that initData later fills with maps whose keys match the
 * item layouts. initData turns each id into a Function through FunctionFactory; for the expandable
 * section it reads one JSON asset per group, drops ids in IDS_EXCLUDE and packs the rest three to
 * a row. Every item click logs a statistics event and then asks the function factory to open that
 * id, while onChangeTheme recolors the dividers and refreshes all adapters so item views pick up
 * the current colors.
 */
package cn.ixrira.page.trade;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.page.PageImpl;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.utils.BitmapUtils;
import com.gallenia.libs.widget.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeMarginPage extends PageImpl {

	/**
	 * Ids skipped when initData packs sub-function rows, matched with equals against each id read
	 * from the group's asset lists.
	 */
	public static final String[]	IDS_EXCLUDE		= {"21028","21029","21030","21031"};
	private GridView	mGvTradeCommon		= null;
	private Wrapper		mTradeCommonWrapper	= null;
	private GridView	mGvCommonList		= null;
	private Wrapper		mCommonListWrapper	= null;
	/**
	 * Ids shown in the common grid, in this order. initData appends one more tile after them, so
	 * the grid holds length plus one items and the last index is the toggle tile.
	 */
	private String[]	IDS_MARGIN			= {"21009","21010","21017","21018","21011","21012","21014"};
	/**
	 * Ids for the second grid, which starts hidden and is shown or hidden by the last common tile.
	 */
	private String[]	IDS_MARGIN_OTHERS	= {"21013","21016","21015"};
	/**
	 * Group ids for the expandable list; each one names its own funclist asset, which loadFuncList
	 * reads to get that group's rows.
	 */
	private String[]					IDS_FUNCTIONS		= {
			"20101"																										};
	private AnimatedExpandableListView	mLvFunctions		= null;
	private MyExpandableAdapter			mFunctionsAdapter	= null;
	/**
	 * Groups of the expandable list. Index i here must line up with index i of mLstSubFunctions,
	 * because the adapter reads both lists with the same group position.
	 */
	private List<Function>				mLstFunctions		= new ArrayList<Function>();
	private List<List<OneLine>>			mLstSubFunctions	= new ArrayList<List<OneLine>>();
	private String[]					IDS_OTHERS			= {
			"20006","20102","20005","20009"													};
	private ListView					mLvTradeOthers		= null;
	private Wrapper						mTradeOthersWrapper	= null;
	/**
	 * Group last expanded by a click, or -1 when none is recorded; the click listener uses it to
	 * collapse that group before another one opens.
	 */
	private int									mLastExpandPosition	= -1;
	private View						mDivider1			= null;
	private View						mDivider2			= null;

	/**
	 * One child row of the expandable list, holding up to three functions; unused slots stay null
	 * and are bound as empty labels.
	 */
	class OneLine {
		public Function	mFunction1	= null;
		public Function	mFunction2	= null;
		public Function	mFunction3	= null;
	}

	@Override
	protected void initPage() {
		mGvTradeCommon = (GridView) findViewById(R.id.trade_gv_common);
		mGvTradeCommon.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The last position is the appended "more" tile, whose map has no funid key, so
				// this check must come before the lookup below or toString would run on a null.
				// With the seven margin ids the grid holds eight items and position 7 toggles.
				if (position == mTradeCommonWrapper.getDataCount() - 1) {
					if (mGvCommonList.getVisibility() == View.VISIBLE) {
						mGvCommonList.setVisibility(View.GONE);
					} else {
						mGvCommonList.setVisibility(View.VISIBLE);
					}
					// Refreshing rebinds the tiles so getView redraws the last tile's arrow for
					// the new visibility.
					mTradeCommonWrapper.notifyDataSetChanged();
				} else {
					String funcId = mTradeCommonWrapper.getItem(position).get("funid").toString();
					StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
					// Opens with this page as host and no bundle, unlike the others list and the
					// sub-function rows, which use the parent page and a login-type bundle.
					getFunctionFactory().openFunction(getContext(), TradeMarginPage.this, funcId);
				}
			}
		});
		mTradeCommonWrapper = new Wrapper(mGvTradeCommon.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View view) {
				view.setBackgroundResource(SecurityHome.mItemSelector);
				// The arrow on the last tile is shown only while the second grid is visible;
				// INVISIBLE keeps its space so the tile does not change size.
				if (position == mTradeCommonWrapper.getDataCount() - 1) {
					ImageView ivArrow = (ImageView) view.findViewById(R.id.item_iv_arrow);
					if (mCurrTheme == 1) {
						ivArrow.setImageResource(R.drawable.img_arrowtop_dark);
					} else {
						ivArrow.setImageResource(R.drawable.img_arrowtop);
					}
					ivArrow.setVisibility(mGvCommonList.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
				}
				return super.getView(position, map, layoutId, view);
			}
		};
		mGvCommonList = (GridView) findViewById(R.id.trade_gv_commonlist);
		// The second grid starts hidden; only the last common tile reveals it.
		mGvCommonList.setVisibility(View.GONE);
		mGvCommonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This grid's maps use the func_id and func_name keys rather than funid and
				// funname, matching the tags its item layout is searched by.
				String funcId = (String) mCommonListWrapper.getItem(position).get("func_id");
				StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
				getFunctionFactory().openFunction(getContext(), TradeMarginPage.this, funcId);
			}
		});
		mCommonListWrapper = new Wrapper(mGvCommonList.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View view) {
				TextView tvName = (TextView) view.findViewWithTag("func_name");
				tvName.setTextColor(mTextColor);
				return super.getView(position, map, layoutId, view);
			}
		};
		mFunctionsAdapter = new MyExpandableAdapter();
		mLvFunctions = (AnimatedExpandableListView) findViewById(R.id.trademarin_lv);
		mLvFunctions.setAdapter(mFunctionsAdapter);
		mLvFunctions.setGroupIndicator(null);
		mLvFunctions.setDivider(null);
		mLvFunctions.setScroll(false);
		mLvFunctions.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int pos) {
			}
		});
		mLvFunctions.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int pos) {
			}
		});
		// Group clicks go through MyOnGroupClickListener, which performs the expand and collapse
		// itself.
		mLvFunctions.setOnGroupClickListener(new MyOnGroupClickListener());
		mLvTradeOthers = (ListView) findViewById(R.id.trade_lv_others);
		mLvTradeOthers.setFooterDividersEnabled(true);
		mLvTradeOthers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String funcId = mTradeOthersWrapper.getItem(position).get("funid").toString();
				StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
				Bundle bundle = new Bundle();
				bundle.putInt("key_logintype", 2);
				// Items here open relative to the parent page and carry key_logintype 2 in a
				// bundle.
				getFunctionFactory()
						.openFunction(getContext(), TradeMarginPage.this.getParent(), funcId, bundle);
			}
		});
		mTradeOthersWrapper = new Wrapper(mLvTradeOthers.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View view) {
				// Only the standard list item layout is searched for a funname label, and the null
				// check skips items whose layout lacks that tag.
				if (layoutId == R.layout.layout_trade_listitem) {
					TextView tvFuncName = (TextView) view.findViewWithTag("funname");
					if (tvFuncName != null) {
						tvFuncName.setTextColor(mTextColor);
					}
				}
				view.setBackgroundResource(SecurityHome.mItemSelector);
				return super.getView(position, map, layoutId, view);
			}
		};
		mDivider1 = findViewById(R.id.trade_divider1);
		mDivider2 = findViewById(R.id.trade_divider2);
	}

	@Override
	protected void initData() {
		loadFuncList("20002");
		List<Map<String, Object>> lstCommons = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < IDS_MARGIN.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			String funcId = IDS_MARGIN[i];
			Function function = FunctionFactory.getInstance().createFunction(funcId);
			map.put("funname", function.getFuncName());
			map.put("funid", function.getFuncId());
			map.put("func_img", function.getFuncDefaultImg(getContext()));
			lstCommons.add(map);
		}
		// The trailing tile has a label and icon but no funid; the click listener recognises it by
		// position and uses it as the toggle.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("funname", "\u66f4\u591a");
		map.put("func_img", R.drawable.icon_func_more);
		lstCommons.add(map);
		mTradeCommonWrapper.updateData(lstCommons);
		List<Map<String, Object>> lstCommonOthers = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < IDS_MARGIN_OTHERS.length; i++) {
			Map<String, Object> map1 = new HashMap<String, Object>();
			String funcId = IDS_MARGIN_OTHERS[i];
			Function function = FunctionFactory.getInstance().createFunction(funcId);
			map1.put("func_name", function.getFuncName());
			map1.put("func_id", function.getFuncId());
			lstCommonOthers.add(map1);
		}
		mCommonListWrapper.updateData(lstCommonOthers);
		// Both lists are cleared before rebuilding, so a second call to initData does not append
		// duplicate groups.
		mLstFunctions.clear();
		mLstSubFunctions.clear();
		loadModuleList();
		List<Map<String, Object>> lstFunctions = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < IDS_FUNCTIONS.length; i++) {
			Map<String, Object> map1 = new HashMap<String, Object>();
			String funcId = IDS_FUNCTIONS[i];
			Function function = FunctionFactory.getInstance().createFunction(funcId);
			map1.put("func_name", function.getFuncName());
			map1.put("func_id", function.getFuncId());
			map1.put("func_img", function.getFuncDefaultImg(getContext()));
			lstFunctions.add(map1);
			mLstFunctions.add(function);
			// The map keeps the asset's list order, so rows follow that order. On a parse error
			// loadFuncList returns whatever it built before the error, possibly nothing, which
			// yields a group with no rows.
			LinkedHashMap<String, BasicNameValuePair[]> mMapFuncs = loadFuncList(funcId);
			List<OneLine> subLines = new ArrayList<OneLine>();
			// count runs across all lists of this group, not per list, so a row can mix functions
			// from adjacent lists. Example: five kept ids in the first list and two in the second
			// give count 0 to 6 and rows [1,2,3], [4,5,6], [7,null,null].
			int count = 0;
			OneLine oneLine = null;
			for (Map.Entry<String, BasicNameValuePair[]> entry : mMapFuncs.entrySet()) {
				String key = entry.getKey();
				BasicNameValuePair[] lstFuncs = entry.getValue();
				for (int j = 0; j < lstFuncs.length; j++) {
					BasicNameValuePair pair = lstFuncs[j];
					String subFunId = pair.getValue();
					boolean isExclude = false;
					for (int k = 0; k < IDS_EXCLUDE.length; k++) {
						if (IDS_EXCLUDE[k].equals(subFunId)) {
							isExclude = true;
							break;
						}
					}
					// Excluded ids do not advance count, so they leave no empty slot in a row.
					if (isExclude) {
						continue;
					}
					Function subFunction = FunctionFactory.getInstance().createFunction(subFunId);
					// three functions per row
					if (count % 3 == 0) {
						oneLine = new OneLine();
						oneLine.mFunction1 = subFunction;
						subLines.add(oneLine);
					} else if (count % 3 == 1) {
						oneLine.mFunction2 = subFunction;
					} else if (count % 3 == 2) {
						oneLine.mFunction3 = subFunction;
					}
					count++;
				}
			}
			// A row list is added once per group even when it is empty, keeping mLstSubFunctions
			// the same length as mLstFunctions.
			mLstSubFunctions.add(subLines);
		}
		mFunctionsAdapter.notifyDataSetChanged();
		List<Map<String, Object>> lstOthers = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < IDS_OTHERS.length; i++) {
			String funcId = IDS_OTHERS[i];
			Function function = FunctionFactory.getInstance().createFunction(funcId);
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("funname", function.getFuncName());
			// The raw id from IDS_OTHERS is stored under funid, and the list's click listener
			// reads it back from there.
			map1.put("funid", funcId);
			map1.put("ftitle", function.getFuncTitle());
			map1.put("func_img", function.getFuncDefaultImg(getContext()));
			lstOthers.add(map1);
		}
		mTradeOthersWrapper.updateData(lstOthers);
	}

	/**
	 * Reads the asset funclist_<id>.txt, expecting an object with an alllist array whose entries
	 * hold a listname and a listfuncs array of funname and funid objects. It returns list name
	 * mapped to (name, id) pairs in asset order. Two lists with the same name keep only the later
	 * array, at the position where that name was first inserted.
	 */
	protected LinkedHashMap<String, BasicNameValuePair[]> loadFuncList(String funcId) {
		String funclistName = "funclist_" + funcId + ".txt";
		LinkedHashMap<String, BasicNameValuePair[]> lstData = new LinkedHashMap<String, BasicNameValuePair[]>();
		try {
			String jsString = loadJsonDataFromAssets(funclistName);
			JSONObject jsObj = new JSONObject(jsString);
			jsObj.getString("funname");
			JSONArray allList = jsObj.getJSONArray("alllist");
			int size = allList.length();
			for (int i = 0; i < size; i++) {
				JSONObject oneList = allList.getJSONObject(i);
				String listName = oneList.getString("listname");
				JSONArray listFuncs = oneList.getJSONArray("listfuncs");
				int funcNum = listFuncs.length();
				BasicNameValuePair[] funcNames = new BasicNameValuePair[funcNum];
				for (int j = 0; j < funcNum; j++) {
					JSONObject oneFunc = listFuncs.getJSONObject(j);
					String oneFuncName = oneFunc.getString("funname");
					String oneFuncId = oneFunc.getString("funid");
					// The name from the asset is written onto the Function the factory returns for
					// that id.
					Function function = FunctionFactory.getInstance().createFunction(oneFuncId);
					function.setFuncName(oneFuncName);
					BasicNameValuePair pair = new BasicNameValuePair(oneFuncName, oneFuncId);
					funcNames[j] = pair;
				}
				lstData.put(listName, funcNames);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lstData;
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// requestData runs on every resume, after the base class has handled the resume.
		requestData();
	}

	@Override
	public void requestData() {
	}

	@Override
	public void onChangeTheme(int theme) {
		// Theme 1 uses the dark spacing color; any other value falls back to the light one.
		if (theme == 1) {
			// These fields stay null until initPage assigns them, hence each check.
			if (mDivider1 != null) {
				mDivider1.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
			}
			if (mDivider2 != null) {
				mDivider2.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
			}
			if (mGvCommonList != null) {
				mGvCommonList.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
			}
		} else {
			if (mDivider1 != null) {
				mDivider1.setBackgroundColor(FontUtils.COLOR_SPACE);
			}
			if (mDivider2 != null) {
				mDivider2.setBackgroundColor(FontUtils.COLOR_SPACE);
			}
			if (mGvCommonList != null) {
				mGvCommonList.setBackgroundColor(FontUtils.COLOR_SPACE);
			}
		}
		// Refreshing rebinds the visible items so their getView code reapplies the current text
		// color, selector and arrow images.
		if (mTradeCommonWrapper != null) {
			mTradeCommonWrapper.notifyDataSetChanged();
		}
		if (mCommonListWrapper != null) {
			mCommonListWrapper.notifyDataSetChanged();
		}
		if (mTradeOthersWrapper != null) {
			mTradeOthersWrapper.notifyDataSetChanged();
		}
		if (mFunctionsAdapter != null) {
			mFunctionsAdapter.notifyDataSetChanged();
		}
	}

	class GroupHolder {

		public TextView	mTvName		= null;
		public ImageView	mIvIcon		= null;
		public View		mToggleView	= null;
	}

	/**
	 * Cached views of one child row: three labels and two dividers, with no divider for the third
	 * slot.
	 */
	class ChildHolder {

		public TextView	mTvName1		= null;
		public TextView	mTvName2		= null;
		public TextView	mTvName3		= null;
		public View		mDividerView1	= null;
		public View		mDividerView2	= null;
	}

	/**
	 * Serves groups from mLstFunctions and rows of OneLine from mLstSubFunctions by the same group
	 * index. The animated base class calls getRealChildView and getRealChildrenCount for the row
	 * views and counts.
	 */
	class MyExpandableAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

		@Override
		public Object getChild(int groupPos, int childPos) {
			return mLstSubFunctions.get(groupPos).get(childPos);
		}

		@Override
		public long getChildId(int groupPos, int childPos) {
			// Ids are the child positions, so an id names a slot within its group rather than a
			// function.
			return childPos;
		}

		@Override
		public View getRealChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder childHolder = null;
			// A row is inflated only when no recycled view is passed in; its views are found once
			// and kept in a ChildHolder set as the tag.
			if (convertView == null) {
				childHolder = new ChildHolder();
				convertView = View.inflate(getContext(), R.layout.layout_trade2_childitem, null);
				childHolder.mTvName1 = (TextView) convertView.findViewById(R.id.item_tv_name1);
				childHolder.mTvName2 = (TextView) convertView.findViewById(R.id.item_tv_name2);
				childHolder.mTvName3 = (TextView) convertView.findViewById(R.id.item_tv_name3);
				childHolder.mDividerView1 = convertView.findViewById(R.id.item_view_divider1);
				childHolder.mDividerView2 = convertView.findViewById(R.id.item_view_divider2);
				convertView.setTag(childHolder);
			} else {
				childHolder = (ChildHolder) convertView.getTag();
			}
			// Colors, texts and listeners are set on every bind, empty slots included, because a
			// recycled view still carries the previous row's labels and click handlers.
			convertView.setBackgroundColor(mSpaceColor);
			// oneLine is final so the click listeners below capture this row's functions.
			final OneLine oneLine = (OneLine) getChild(groupPos, childPos);
			childHolder.mTvName1.setTextColor(mTextColor);
			childHolder.mTvName2.setTextColor(mTextColor);
			childHolder.mTvName3.setTextColor(mTextColor);
			if (oneLine.mFunction1 != null) {
				// The first divider is shown only when a first function exists and the second only
				// when a second exists. Example: a row [g,null,null] shows one label, keeps
				// divider 1 and hides divider 2.
				childHolder.mDividerView1.setVisibility(View.VISIBLE);
				childHolder.mTvName1.setText(oneLine.mFunction1.getFuncName());
				childHolder.mTvName1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						String funcId = oneLine.mFunction1.getFuncId();
						StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
						Bundle bundle = new Bundle();
						bundle.putInt("key_logintype", 2);
						// Opens relative to the parent page with key_logintype 2, the same as the
						// others list.
						getFunctionFactory()
								.openFunction(getContext(), getParent(), funcId, bundle);
					}
				});
			} else {
				childHolder.mDividerView1.setVisibility(View.GONE);
				childHolder.mTvName1.setText("");
				childHolder.mTvName1.setOnClickListener(null);
			}
			if (oneLine.mFunction2 != null) {
				childHolder.mDividerView2.setVisibility(View.VISIBLE);
				childHolder.mTvName2.setText(oneLine.mFunction2.getFuncName());
				childHolder.mTvName2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						String funcId = oneLine.mFunction2.getFuncId();
						StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
						Bundle bundle = new Bundle();
						bundle.putInt("key_logintype", 2);
						getFunctionFactory()
								.openFunction(getContext(), getParent(), funcId, bundle);
					}
				});
			} else {
				childHolder.mDividerView2.setVisibility(View.GONE);
				childHolder.mTvName2.setText("");
				childHolder.mTvName2.setOnClickListener(null);
			}
			if (oneLine.mFunction3 != null) {
				childHolder.mTvName3.setText(oneLine.mFunction3.getFuncName());
				childHolder.mTvName3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						String funcId = oneLine.mFunction3.getFuncId();
						StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
						Bundle bundle = new Bundle();
						bundle.putInt("key_logintype", 2);
						getFunctionFactory()
								.openFunction(getContext(), getParent(), funcId, bundle);
					}
				});
			} else {
				childHolder.mTvName3.setText("");
				childHolder.mTvName3.setOnClickListener(null);
			}
			return convertView;
		}

		@Override
		public int getRealChildrenCount(int groupPos) {
			return mLstSubFunctions.get(groupPos).size();
		}

		@Override
		public Object getGroup(int groupPos) {
			return mLstFunctions.get(groupPos);
		}

		@Override
		public int getGroupCount() {
			return mLstFunctions.size();
		}

		@Override
		public long getGroupId(int groupPos) {
			return groupPos;
		}

		@Override
		public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
			// Group views are inflated once and reuse their cached GroupHolder afterwards, as the
			// child rows do.
			GroupHolder groupHolder = null;
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.layout_trade2_groupitem, null);
				groupHolder = new GroupHolder();
				groupHolder.mToggleView = convertView.findViewById(R.id.item_toggle);
				groupHolder.mIvIcon = (ImageView) convertView.findViewWithTag("func_img");
				groupHolder.mTvName = (TextView) convertView.findViewWithTag("func_name");
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			// The selector, name, color and icon are reapplied on each bind so theme changes and
			// recycled views show current values.
			groupHolder.mToggleView.setBackgroundResource(mItemSelector);
			Function function = (Function) getGroup(groupPos);
			groupHolder.mTvName.setText(function.getFuncName());
			groupHolder.mTvName.setTextColor(mTextColor);
			int resId = function.getFuncDefaultImg(getContext());
			// If setImageResource runs out of memory, the icon is decoded again through
			// BitmapUtils.readBitmapFromResource and set as a bitmap.
			try {
				groupHolder.mIvIcon.setImageResource(resId);
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
				Bitmap bmp = BitmapUtils.readBitmapFromResource(getContext(), resId);
				groupHolder.mIvIcon.setImageBitmap(bmp);
			}
			// The arrow on the name points up for an expanded group and down otherwise, read from
			// the list's current state at bind time.
			if (mLvFunctions.isGroupExpanded(groupPos)) {
				groupHolder.mTvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_arrowup, 0);
			} else {
				groupHolder.mTvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_arrowdown, 0);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPos, int childPos) {
			return true;
		}
	}

	class MyOnGroupClickListener implements ExpandableListView.OnGroupClickListener {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			// only one group stays expanded at a time
			if (mLastExpandPosition != -1 &&
					mLastExpandPosition != groupPosition && mLvFunctions.isGroupExpanded(mLastExpandPosition)) {
				mLvFunctions.collapseGroup(mLastExpandPosition);
			}
			// From API 14 the animated calls of AnimatedExpandableListView are used; older
			// versions fall back to the plain ExpandableListView calls.
			if (Build.VERSION.SDK_INT >= 14) {
				// Clicking the open group collapses it and resets the record to -1. Example: group
				// 0 open, click 1 collapses 0 above and opens 1 here; clicking 1 again collapses
				// it and stores -1.
				if (mLvFunctions.isGroupExpanded(groupPosition)) {
					mLastExpandPosition = -1;
					mLvFunctions.collapseGroupWithAnimation(groupPosition);
				} else {
					mLastExpandPosition = groupPosition;
					mLvFunctions.expandGroupWithAnimation(groupPosition);
				}
			} else {
				if (mLvFunctions.isGroupExpanded(groupPosition)) {
					mLastExpandPosition = -1;
					mLvFunctions.collapseGroup(groupPosition);
				} else {
					mLastExpandPosition = groupPosition;
					mLvFunctions.expandGroup(groupPosition);
				}
			}
			// Returning true tells ExpandableListView the click is handled, so it does not toggle
			// the group a second time and undo the change above.
			return true;
		}
	}
}
