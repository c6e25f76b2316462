/*
 * Hosts the quote screen: a PageSwitcher of sub-pages kept in step with a ToolBar of tabs, plus a
 * title bar with edit, refresh and search items. Tab taps move the switcher, and switcher scrolls
 * move the toolbar slider back, so both track the same index. Tab 0 doubles as a drop-down:
 * tapping it again while selected opens a popup that picks the list type shown by an
 * OptionalListPage. The title bar items are created in onCreatePageBarMenu, so code touching
 * mOptionalEditMenuItem or mRefreshView checks for null until that has run.
 */
package cn.ixrira.page.quote;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.page.PageImpl;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuImgItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.utils.MetricsUtils;
import com.gallenia.libs.widget.PageSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Quote Page
 */
public class QuotePage extends PageImpl {
	/**
	 * 行情类型Key(int类型)
	 */
	public static final String EXTRA_KEY_QUOTE_TYPE = "key_quote_type";
	
	/**
	 * Tab indexes that can be passed under EXTRA_KEY_QUOTE_TYPE; receiveNewData clicks the toolbar
	 * item at that index.
	 */
	public static final int TYPE_OPTIONAL = 0;
	public static final int TYPE_HS = 1;
	public static final int TYPE_BK = 2;
	public static final int TYPE_HGT = 3;
	public static final int TYPE_GLOBAL = 4;
	public static final int TYPE_ALL = 5;

	private PageSwitcher mPageSwitcher = null;
	/**
	 * 分页菜单栏
	 */
	private ToolBar mToolBar = null;
	/**
	 * 自选编辑菜单项
	 */
	private BarMenuTextItem mOptionalEditMenuItem = null;
	/**
	 * 刷新
	 */
	private ViewSwitcher mRefreshView = null;

	/**
	 * Paired by index with OPTIONAL_NAMES: entry i of each describes the same popup choice, so
	 * both arrays must keep the same length and order.
	 */
	private final int[] OPTIONAL_IDS = new int[] {
			0,
			1 };

	private final String[] OPTIONAL_NAMES = new String[] {
			"自选",
			"持仓" };
	/**
	 * 选择框
	 */
	private TextView mTvPeriodName = null;
	/**
	 * 分类列表框
	 */
	private PopupWindow mPopWinOptional = null;

	/**
	 * 分类列表Adapter
	 */
	private SimpleAdapter mOptionalAdapter = null;
	/**
	 * Backing rows for the popup adapter; row position equals index into OPTIONAL_IDS, which the
	 * click listener relies on to read the id.
	 */
	private List<Map<String, Object>> mLstOptionals = new ArrayList<Map<String, Object>>();

	/**
	 * Colors for popup rows, loaded in initData; the selected color marks the row whose name
	 * matches the tab-0 label.
	 */
	private int mItemNormalColor = 0;
	private int mItemSelectedColor = 0;

	public QuotePage() {
	}

	@Override
	protected void initPage() {
		mPageSwitcher = (PageSwitcher) findViewById(R.id.quote_pageswitcher);
		mPageSwitcher
				.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {

					// Index values match the tab order, so each case reports a statistics event
					// for one tab; other indexes report nothing.
					@Override
					public void onPageSelected(int index) {
						// 统计分页切换事件
						switch (index) {
						case 0:
							StatisticsUtils.onEvent(getContext(), "COptional", "F10001");
							break;
						case 1:
							StatisticsUtils.onEvent(getContext(), "CQuote", "F10002");
							break;
						case 2:
							StatisticsUtils.onEvent(getContext(), "CQuote", "F10009");
							break;
						case 3:
							StatisticsUtils.onEvent(getContext(), "CQuote", "F10007");
							break;
						case 4:
							StatisticsUtils.onEvent(getContext(), "CQuote", "F10003");
							break;
						case 5:
							StatisticsUtils.onEvent(getContext(), "CQuote", "F10004");
							break;
						}
					}
					// Forwards the scroll offset so the toolbar slider follows the swipe rather
					// than jumping at the end.
					@Override
					public void onPageScrolled(int i, float v, int i2) {
						mToolBar.setCurrentItem(i, v);
					}

					// Re-evaluates title bar visibility whenever scrolling starts or settles,
					// since the active tab may have changed.
					@Override
					public void onPageScrollStateChanged(int i) {
						updateOptionalEditMenuItem();
					}
				});

		mToolBar = (ToolBar) findViewById(R.id.quote_toolbar);
		mToolBar.setSliderBackgroundResource(R.drawable.bg_slide);
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {

			@Override
			public void onItemSelected(int i, BarMenuItem barMenuItem) {
				// A second tap on the already-selected tab 0 opens the type popup; a first tap
				// only switches pages.
				if (i == 0) {
					if (mPageSwitcher.getCurrentItem() == i) {
						showPeriodPopMenu(mTvPeriodName);
					}
				}
				mPageSwitcher.setCurrentItem(i);
			}
		});
		bindBar(R.id.main_titlebar);
	}

	@Override
	protected void initData() {
		mItemNormalColor = getContext().getResources().getColor(
				R.color.txt_normal);
		mItemSelectedColor = getContext().getResources().getColor(
				R.color.txt_column);

		// Tab 0's item view is a TextView whose text names the current list type and whose right
		// drawable shows the popup arrow.
		BarMenuItem item = mToolBar.getBarMenu().getItem(0);
		mTvPeriodName = (TextView) item.getItemView();
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
	}

	/**
	 * 更新自选编辑按钮状态(可见\不可见)
	 */
	private void updateOptionalEditMenuItem() {
		// Null until the bar menu exists; mRefreshView is assigned in the same method, so it is
		// set by then too.
		if (mOptionalEditMenuItem != null) {
			int index = mToolBar.getCurrentItem();
			mOptionalEditMenuItem.getItemView().setVisibility(
					index == 0 ? View.VISIBLE : View.GONE);
			// Refresh is hidden on the last tab only, e.g. with six tabs, index 5 hides it and 0
			// to 4 show it.
			mRefreshView.setVisibility(index == mToolBar.getItemCount() - 1 ? View.GONE : View.VISIBLE);

			if (index == 0) {
				Page page = mPageSwitcher.getCurrentPage();
				if (page instanceof OptionalListPage) {
					OptionalListPage p = (OptionalListPage) page;
					p.showLearn(mOptionalEditMenuItem.getItemView());
				}
			}
		}
	}

	@Override
	protected void receiveNewData(PageIntent intent) {
		if (intent != null) {
			Bundle bundle = intent.getArguments();
			if (bundle != null
					&& bundle.containsKey(EXTRA_KEY_QUOTE_TYPE)) {
				int type = bundle.getInt(EXTRA_KEY_QUOTE_TYPE);
				// Out-of-range types are ignored; with six tabs, 5 is accepted and 6 or -1 does
				// nothing.
				if (type >= 0 && type <= mToolBar.getItemCount() - 1) {
					mToolBar.performItemClick(type);
				}
			}
		}
	}

	@Override
	public boolean onCreatePageBarMenu(int barId, BarMenu menu) {
		// Item ids matter: 0 opens the edit page, 2 opens search, and 1 and 3 have no handler in
		// onPageBarMenuItemSelected.
		mOptionalEditMenuItem = new BarMenuTextItem(0, "编辑");
		mOptionalEditMenuItem.setItemPosition("left");
		menu.addItem(mOptionalEditMenuItem);
		BarMenuTextItem item = new BarMenuTextItem(1, "行情");
		item.setItemPosition("center");
		menu.addItem(item);

		mRefreshView = (ViewSwitcher) View.inflate(getContext(),R.layout.layout_titleitem_refresh, null);
		BarMenuCustomItem itemRefresh = new BarMenuCustomItem(3,mRefreshView);
		itemRefresh.setItemPosition("right");
		menu.addItem(itemRefresh);
		ImageView ivRefresh = (ImageView) mRefreshView.findViewById(R.id.titleitem_iv_refresh);
		ivRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Refresh is delegated to whichever sub-page is showing, which is assumed to be a
				// PageImpl.
				Page page = mPageSwitcher.getCurrentPage();
				if (page != null) {
					((PageImpl)page).requestData();
				}
			}
		});

		BarMenuImgItem itemRight = new BarMenuImgItem(2,R.drawable.btn_search);
		itemRight.setItemPosition("right");
		menu.addItem(itemRight);
		return true;
	}

	@Override
	public void onPageBarMenuItemSelected(int barId,
			BarMenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == 0) {
			// 自选编辑
			PageIntent intent = new PageIntent(this,
					PageUri.parseFromXml(getContext(),
							R.xml.page_optionaledit));
			startPage(R.id.ixrira_frame, intent);
		} else if (itemId == 2) {
			gotoSearch(R.id.ixrira_frame);
		}
	}

	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		updateOptionalEditMenuItem();
		
		// Restores the saved list type into the tab-0 label; if the saved type matches no entry in
		// OPTIONAL_IDS, the label keeps its current text.
		if (mTvPeriodName != null) {
			OptionalInfo optionalInfo = DataModule.getInstance()
					.getOptionalInfo();
			int optionalType = optionalInfo.getLastOptionalType();
			for (int i=0;i<OPTIONAL_IDS.length;i++) {
				if (optionalType == OPTIONAL_IDS[i]) {
					mTvPeriodName.setText(OPTIONAL_NAMES[i]);
				}
			}
		}
	}

	/**
	 * Child 1 of the switcher is the in-progress view and child 0 the idle refresh button; both
	 * calls are no-ops before the bar menu is created.
	 */
	public void onRefreshStart() {
		if (mRefreshView != null) {
			mRefreshView.setDisplayedChild(1);
		}
	}

	public void onRefreshFinish() {
		if (mRefreshView != null) {
			mRefreshView.setDisplayedChild(0);
		}
	}

	@Override
	public void onChangeTheme(int theme) {
		if (mToolBar != null) {
			mToolBar.setItemSelectedTextColor(FontUtils.COLOR_TXT_COLUMN);
			// Theme 1 gets one fixed unselected text color and every other theme gets another; the
			// selected color is the same for all.
			if (theme == 1) {
				mToolBar.setItemTextColor(-1);
			} else {
				mToolBar.setItemTextColor(-16777216);
			}
			mToolBar.notifyItemSetChanged();
		}
	}
	/**
	 * 显示自选分类
	 */
	private void showPeriodPopMenu(View v) {
		// The popup is built once and reused, so its width comes from the anchor's measured width
		// at the first call only.
		if (mPopWinOptional == null) {
			mPopWinOptional = new PopupWindow(getContext());
			fixPopupWindow(mPopWinOptional);

			int width = v.getMeasuredWidth();
			int height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
			mPopWinOptional.setWidth(width);
			mPopWinOptional.setHeight(height);

			mPopWinOptional.setOutsideTouchable(true);
			mPopWinOptional.setFocusable(true);
			mPopWinOptional.setTouchable(true);
			mPopWinOptional.setBackgroundDrawable(new ColorDrawable(
					getContext().getResources().getColor(R.color.bg_page)));

			ListView lv = new ListView(getContext());
			lv.setCacheColorHint(Color.TRANSPARENT);
			// Cleared first so the rows are rebuilt from the two arrays without duplicates.
			mLstOptionals.clear();

			for (int i=0;i<OPTIONAL_IDS.length;i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("name", OPTIONAL_NAMES[i]);
				item.put("id", OPTIONAL_IDS[i]);
				mLstOptionals
						.add(item);
			}
			mOptionalAdapter = new SimpleAdapter(
					getContext(),
					mLstOptionals,
					R.layout.layout_stockhome_poplistitem,
					new String[] { "name" },
					new int[] { R.id.item_tv_name }) {
				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView tv_current_mark_text = (TextView) view
							.findViewById(R.id.item_tv_name);

					String period = (String) mLstOptionals.get(position).get(
							"name");
					// Compares by displayed name, so the row matching the tab-0 label is drawn in
					// the selected color.
					if (period.equals(mTvPeriodName.getText().toString())) {
						tv_current_mark_text.setTextColor(mItemSelectedColor);
					} else {
						tv_current_mark_text.setTextColor(mItemNormalColor);
					}
					return view;
				}
			};
			lv.setAdapter(mOptionalAdapter);
			lv.setBackgroundColor(getContext().getResources().getColor(
					R.color.bg_page));
			int paddings = MetricsUtils.dip2px(getContext(), 2);
			lv.setPadding(paddings, paddings, paddings, paddings);
			int dividerHeight = MetricsUtils.dip2px(getContext(), 1);
			lv.setDividerHeight(dividerHeight);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterview, View view,
						int i, long l) {
					// Reads the id from the same row the user tapped and applies it only when the
					// visible sub-page is an OptionalListPage; the label changes either way.
					Map<String,Object> map = mLstOptionals.get(i);
					String name = (String)map.get("name");
					int id  = (Integer)map.get("id");
					mTvPeriodName.setText(name);
					mPopWinOptional.dismiss();
					Page p = mPageSwitcher.getCurrentPage();
					if (p instanceof OptionalListPage) {
						OptionalListPage page = (OptionalListPage) p;
						page.setType(id);
					}
				}
			});

			mPopWinOptional.setContentView(lv);
			mPopWinOptional.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Every dismissal, including an outside touch, swaps the arrow back to
					// pointing down.
					mTvPeriodName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_arrowdown, 0);
				}
			});
		}

		// Guards against showing twice; the arrow points up while the list is open.
		if (!mPopWinOptional.isShowing()) {
			mTvPeriodName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_arrowup, 0);
			mPopWinOptional.showAsDropDown(v);
		}
	}
}
