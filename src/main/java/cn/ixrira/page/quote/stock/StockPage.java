/*
 * Shows one security's quote page: a title bar with its name, code and arrows for stepping through
 * a list of codes, an embedded StockHome child that draws the quote data, and a bottom toolbar
 * whose buttons depend on the security's type, market and code prefix. receiveData fixes the code
 * list and current index. updateGoods then pushes the current code to StockHome, records it as
 * recently viewed, refreshes the title views and rebuilds the toolbar and the two popup-menu
 * adapters. Toolbar and popup clicks look the current code up again through the goods manager and
 * open trade, browser or detail pages keyed on it.
 */
package cn.ixrira.page.quote.stock;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.Goods;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.RecentlyInfo;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.adapter.PopupGridAdpater;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.QuoteUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuIconItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.TitleBar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.utils.MetricsUtils;
import com.gallenia.libs.widget.RefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements OnRefreshListener so StockHome can report the start and end of a refresh back to the
 * title bar's refresh switcher.
 */
public class StockPage extends PageImpl implements RefreshListView.OnRefreshListener {
	
	public static final String EXTRA_KEY_GOODSLIST = "key_goodslist";
	public static final String EXTRA_KEY_LISTINDEX = "key_listindex";
	/**
	 * Codes the arrows cycle through. mCurrIndex points into this list and mCurrGoodsCode holds
	 * the code at that index. receiveData and the two navi methods keep the three in step, and
	 * every other method looks goods up only through mCurrGoodsCode.
	 */
	private List<String> mLstGoodsCode = new ArrayList<String>();
	private String mCurrGoodsCode = null;
	private int mCurrIndex = 0;
	
	/**
	 * Icons for the margin popup, in the same order as the stock_popwin_margin names. The popup's
	 * click handler maps positions 0 to 4 to trade function codes, so reordering this array
	 * changes which screen each icon opens.
	 */
	public static final int[] DRAWABLE_MARGIN = new int[] {R.drawable.popmenu_rzbuy, R.drawable.popmenu_rqsell, R.drawable.popmenu_buy, R.drawable.popmenu_sell, R.drawable.popmenu_repeal};
	/**
	 * Icons for the more popup, paired by position with NAMES_MOREMENU. Positions 0 to 5 are the
	 * cases in showMoreMenu's click handler.
	 */
	public static final int[] ICONS_MOREMENU = new int[] {R.drawable.popmenu_share, R.drawable.popmenu_diagnose, R.drawable.popmenu_link, R.drawable.popmenu_f10, R.drawable.popmenu_repeal, R.drawable.popmenu_add2desk};

	private TitleBar mTitleBar = null;
	private StockHome mStockHome = null;

	private TextView mTvGoodsName = null;
	private TextView mTvGoodsCode = null;
	private TextView mTvMarginFlag = null;
	private ImageView mIvNaviLeft = null;
	private ImageView mIvNaviRight = null;

	private ToolBar mToolBar = null;
	/**
	 * Item ids for toolbar buttons. updateMenus tags each BarMenuIconItem with one of these and
	 * the toolbar listener in initPage switches on the same values, so they must stay distinct.
	 */
	private final int MENUID_TRADE_BUY = 0;
	private final int MENUID_TRADE_SELL = 1;
	private final int MENUID_WARNING = 2;
	private final int MENUID_DIAGNOSE = 3;
	private final int MENUID_MORE = 4;
	private final int MENUID_ZSGX = 5;
	private final int MENUID_F10 = 6;
	private final int MENUID_PANKOU = 7;
	private final int MENUID_CANCEL = 8;
	private final int MENUID_MARGIN = 9;
	private final int MENUID_OPTIONAL = 10;

	private PopupWindow mMoreMenuDlg = null;
	private GridView mGvMoreMenu = null;
	private PopupGridAdpater mMoreMenuAdapter = null;

	private PopupWindow mMarginMenuDlg = null;
	private GridView mGvMarginMenu = null;
	private PopupGridAdpater mMarginMenuAdapter = null;

	private ViewSwitcher mRefreshView = null;

	/**
	 * The add/remove-optional toolbar item. Every updateMenus call recreates it, so updateOptional
	 * can relabel it in place.
	 */
	private BarMenuIconItem mOptionalMenuItem = null;

	/**
	 * Static switch read by gotoF10: 0 picks the trader-index page for ordinary securities, and
	 * any other value picks the plain index page.
	 */
	public static int isTableF10 = 0;
	
	/**
	 * Formats the rounded time used as the keytime query value in the F10 links.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");

	@Override
	protected void initPage() {
		mTitleBar = (TitleBar) findViewById(R.id.stock_titlebar);
		mToolBar = (ToolBar) findViewById(R.id.stock_toolbar);
		

		// Toolbar clicks are dispatched by item id, not position, because the set of buttons
		// varies per security.
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
			@Override
			public void onItemSelected(int index, BarMenuItem item) {
				int itemId = item.getItemId();
				// g comes from the current code. The trade cases return when it is null; the
				// optional case dereferences it, relying on the toolbar being built only when
				// updateMenus had a non-null Goods.
				Goods g = getGoodsManager().getGoods(mCurrGoodsCode);
				if (g == null && (itemId == MENUID_TRADE_BUY || itemId == MENUID_TRADE_SELL || itemId == MENUID_CANCEL))
					return;
				switch (itemId) {
				// Trade buttons open the trade screen with a function code chosen by isHH, passing
				// the security's trade code rather than its quote code.
				case MENUID_TRADE_BUY: {
					if (g.isHH())
						gotoTrade(R.id.ixrira_stock, "21088", g.getTradeCode());
					else
						gotoTrade(R.id.ixrira_stock, "21001", g.getTradeCode());
					break;
				}
				case MENUID_TRADE_SELL: {
					if (g.isHH())
						gotoTrade(R.id.ixrira_stock, "21089", g.getTradeCode());
					else
						gotoTrade(R.id.ixrira_stock, "21002", g.getTradeCode());
					break;
				}
				case MENUID_CANCEL: {
					if (g.isHH())
						gotoTrade(R.id.ixrira_stock, "21090", g.getTradeCode());
					else
						gotoTrade(R.id.ixrira_stock, "21003", g.getTradeCode());
					break;
				}

				// Popup menus anchor to the clicked item's own view, so they appear above that
				// button.
				case MENUID_MORE: {
					showMoreMenu(item.getItemView());
					break;
				}
				case MENUID_WARNING: {
					gotoWarningAdd();
					break;
				}
				case MENUID_DIAGNOSE: {
					gotoDiagnose();
					break;
				}
				case MENUID_ZSGX: {
					gotoIndexContribute();
					break;
				}
				case MENUID_F10: {
					gotoF10();
					break;
				}
				case MENUID_PANKOU: {
					gotoPanKou();
					break;
				}
				case MENUID_MARGIN: {
					showMarginMenu(item.getItemView());
					break;
				}
				// Toggles membership. A successful add or delete relabels the toolbar item through
				// updateOptional; a false return leaves it unchanged.
				case MENUID_OPTIONAL: {
					OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
					if (!optionalInfo.hasGoods(g)) {
						if (addOptional(mCurrGoodsCode))
							updateOptional();
					} else {
						if (deleteOptional(mCurrGoodsCode))
							updateOptional();
					}
					break;
				}
				default:
					break;
				}
			}
		});

		// StockHome reports refresh progress here, which drives onRefresh and afterRefresh.
		mStockHome = (StockHome) findPageById(R.id.stock_home);
		mStockHome.setOnRefreshListener(this);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void onPageResume() {
		super.onPageResume();

		// Reapplies the current code so StockHome and the bars reflect the current state when the
		// page resumes.
		updateGoods();
	}

	@Override
	public void requestData() {
		if (mStockHome != null)
			mStockHome.requestData();
	}

	@Override
	protected void onPageShow() {
		// Cancels outstanding requests first; updateGoods below then makes StockHome resume with
		// the current code.
		cancelRequests();

		// Theme 1 uses the dark colour resources for both bars, and any other value uses the
		// default ones.
		if (DataModule.G_THEME == 1) {
			mToolBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_toolbar_dark));
			mTitleBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_titlebar_dark));
		} else {
			mToolBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_toolbar));
			mTitleBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_titlebar));
		}
		
		updateGoods();

		// Posted rather than run inline, so the height calculation and the hint anchored to the
		// name/code item run on a later turn of the UI thread's message loop, after this show
		// handling returns.
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mStockHome != null) {
					mStockHome.calcMinuteAndKlineHeight(true);

					if (mNameCodeItem != null)
						mStockHome.showLearn(mNameCodeItem.getItemView());
				}
			}
		});
	}

	@Override
	protected void onPageHide() {
		// Pauses StockHome before cancelling requests.
		if (mStockHome != null)
			mStockHome.dispatchPagePause(false);

		cancelRequests();
	}

	/**
	 * Relabels the existing optional item only. It does nothing if the current code has no Goods
	 * or updateMenus has not yet built the item. notifyItemSetChanged redraws the toolbar without
	 * rebuilding it.
	 */
	private void updateOptional() {
		Goods g = getGoodsManager().getGoods(mCurrGoodsCode);
		if (g != null) {
			OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
			if (mOptionalMenuItem != null) {
				if (optionalInfo.hasGoods(g)) {
					mOptionalMenuItem.setItemName("删自选");
					mOptionalMenuItem.setIcon("top", R.drawable.icon_optional_del);
				} else {
					mOptionalMenuItem.setItemName("加自选");
					mOptionalMenuItem.setIcon("top", R.drawable.icon_optional_add);
				}

				mToolBar.notifyItemSetChanged();
			}
		}
	}

	/**
	 * Central refresh for the current code, called on resume, show, new intent and arrow
	 * navigation. StockHome gets the code first, then the Goods lookup drives the recent list,
	 * title views, optional label, toolbar and popup adapters. A null Goods still dispatches the
	 * code to StockHome but leaves the title views, toolbar and adapters as they were.
	 */
	public void updateGoods() {
		Bundle bundle = new Bundle();
		bundle.putString("key_goodscode", mCurrGoodsCode);
		if (mStockHome != null) {
			//切换个股的时候mStockHome可能没有attach到Activity
			mStockHome.dispatchData(bundle);
			
			// Only an attached StockHome is reset and resumed; a detached one just keeps the
			// bundle from dispatchData.
			if (mStockHome.isAdded()) {
				mStockHome.resetScroll();
				mStockHome.dispatchPageResume(false);
			}
		}

		Goods g = getGoodsManager().getGoods(mCurrGoodsCode);
		if (g != null) {
			RecentlyInfo recentlyInfo = DataModule.getInstance().getRecentlyInfo();
			// Each viewed security is added to the recent list and persisted straight away through
			// the DB helper.
			recentlyInfo.addGoods(g);
			recentlyInfo.save(getDBHelper());

			// Title views stay null until onPageBarMenuCreated has run, hence each null check.
			if (mTvGoodsName != null) {
				mTvGoodsName.setText(g.getGoodsName());

				// The name takes the optional colour when the code is in the optional list and
				// white otherwise. The same rule appears in updateNameCode and
				// onPageBarMenuCreated.
				if (DataModule.getInstance().getOptionalInfo().hasGoods(mCurrGoodsCode))
					mTvGoodsName.setTextColor(FontUtils.COLOR_TXT_OPTIONAL);
				else
					mTvGoodsName.setTextColor(Color.WHITE);
			}

			if (mTvGoodsCode != null) {
				mTvGoodsCode.setText(g.getGoodsCode());
			}

			if (mTvMarginFlag != null) {
				mTvMarginFlag.setVisibility(g.isMargin() ? View.VISIBLE : View.GONE);
			}
		}

		updateOptional();

		updateMenus(g);

		initMoreMenuAdapter(g);

		initMarginMenuAdapter(g);
	}

	/**
	 * Takes the code list and starting index from the bundle. The index is read even without a
	 * list, so a bundle carrying only EXTRA_KEY_LISTINDEX moves within the list already held. A
	 * null list value keeps the old list. mCurrIndex must fall within the list, or get throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	protected void receiveData(Bundle bundle) {
		if (bundle != null) {
			if (bundle.containsKey(EXTRA_KEY_LISTINDEX))
				mCurrIndex = bundle.getInt(EXTRA_KEY_LISTINDEX);
			if (bundle.containsKey(EXTRA_KEY_GOODSLIST)) {
				List<String> lstGoodsCode = bundle.getStringArrayList(EXTRA_KEY_GOODSLIST);
				if (lstGoodsCode != null) {
					mLstGoodsCode.clear();
					mLstGoodsCode.addAll(lstGoodsCode);
				}
			}

			mCurrGoodsCode = mLstGoodsCode.get(mCurrIndex);

			// Arrows appear only when there are two or more codes. The views are null before the
			// title bar is built, and onPageBarMenuCreated applies the same rule then.
			if (hasNaviArrows()) {
				if (mIvNaviLeft != null)
					mIvNaviLeft.setVisibility(View.VISIBLE);

				if (mIvNaviRight != null)
					mIvNaviRight.setVisibility(View.VISIBLE);
			} else {
				if (mIvNaviLeft != null)
					mIvNaviLeft.setVisibility(View.GONE);

				if (mIvNaviRight != null)
					mIvNaviRight.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles a new intent to an existing page: receiveData swaps the list and index, then
	 * updateGoods redraws for the new code. A null intent or bundle changes nothing.
	 */
	@Override
	protected void receiveNewData(PageIntent intent) {
		if (intent != null) {
			Bundle bundle = intent.getArguments();
			if (bundle != null) {
				receiveData(bundle);

				updateGoods();
			}
		}
	}
	
	/**
	 * Rebuilds the more-menu adapter for g. Only goods types 1 and 16 whose code starts with
	 * neither HK nor HH get one; any other g leaves it null, and showMoreMenu sets that null on
	 * the grid. A null g keeps the previous adapter.
	 */
	private void initMoreMenuAdapter(Goods g) {
		if (g != null) {
			mMoreMenuAdapter = null;
			int mStockType = g.getGoodsType();
			String mStockCode = g.getGoodsCode();

			if (mStockType == 1 || mStockType == 16) {
				if (mStockCode.startsWith("HK"))
					mMoreMenuAdapter = null;
				else if (mStockCode.startsWith("HH")) 
					mMoreMenuAdapter = null;
				else
					mMoreMenuAdapter = new PopupGridAdpater(getContext(), null, ICONS_MOREMENU, NAMES_MOREMENU);
			}
		}
	}
	
	/**
	 * Builds the margin adapter only when hasTrade(g) holds and the code does not start with HH;
	 * otherwise it stays null. The names come from the stock_popwin_margin array and must line up
	 * with DRAWABLE_MARGIN.
	 */
	private void initMarginMenuAdapter(Goods g) {
		if (g != null) {
			mMarginMenuAdapter = null;

			String goodsCode = g.getGoodsCode();
			boolean hasTrade = hasTrade(g);

			if (hasTrade) {
				if (goodsCode.startsWith("HH")) {
					mMarginMenuAdapter = null;
				} else {
					mMarginMenuAdapter = new PopupGridAdpater(getContext(), null, DRAWABLE_MARGIN, getContext().getResources().getStringArray(R.array.stock_popwin_margin));
				}
			} else {
				mMarginMenuAdapter = null;
			}
		}
	}
	
	/**
	 * Labels for the more popup, matched by index to ICONS_MOREMENU and to the click cases below.
	 */
	private String NAMES_MOREMENU[] = { "分享个股", "个股诊断", "板块联动", "个股F10", "普通撤单", "添加到桌面" };
	/**
	 * Creates the popup, its grid and its click handler on first use, then reuses them. Whenever
	 * the popup is not already showing, the theme background and the current adapter are applied
	 * before display, so a security change between openings is picked up.
	 */
	private void showMoreMenu(View view) {
		if (mMoreMenuDlg == null) {
			mMoreMenuView = View.inflate(getContext(), R.layout.layout_popdlg_trade, null);
			mMoreMenuDlg = new PopupWindow(mMoreMenuView, MetricsUtils.dip2px(getActivity(), 128), LayoutParams.WRAP_CONTENT);
			fixPopupWindow(mMoreMenuDlg);
			mMoreMenuDlg.setFocusable(true);
			mMoreMenuDlg.setTouchable(true);
			mMoreMenuDlg.setOutsideTouchable(true);
			mMoreMenuDlg.setAnimationStyle(R.style.popwin_showmenu_style);

			mGvMoreMenu = (GridView) mMoreMenuView.findViewById(R.id.gridview);
			mGvMoreMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
					// Looks the goods up at click time, so the action targets whatever code is
					// current then. Only the cancel case checks for null, and every click closes
					// the popup afterwards.
					Goods g = getGoodsManager().getGoods(mCurrGoodsCode);
					switch (index) {
					case 0:
						gotoShareWithImg(getContentView());
						break;
					case 1:
						gotoDiagnose();
						break;
					case 2:
						gotoBKLink();
						break;
					case 3:
						gotoF10();
						break;
					case 4:
						if (g != null)
							gotoTrade(R.id.ixrira_frame, "21003", g.getTradeCode());
						break;
					case 5:
						SecurityHome.createShortcut(g);
					}

					if (mMoreMenuDlg != null)
						mMoreMenuDlg.dismiss();
				}
			});
			// Transparent background for the popup window; the visible frame comes from
			// mMoreMenuView's own background, set at show time.
			mMoreMenuDlg.setBackgroundDrawable(new ColorDrawable(0));
		}
		
		if (!mMoreMenuDlg.isShowing()) {
			if (DataModule.G_THEME == 1)
				mMoreMenuView.setBackgroundResource(R.drawable.bg_moremenu_dark);
			else
				mMoreMenuView.setBackgroundResource(R.drawable.bg_moremenu);
			
			mGvMoreMenu.setAdapter(mMoreMenuAdapter);
			
			// Positions from the window's bottom-left: x is the anchor's horizontal centre, and y
			// lifts the popup 5dp above the toolbar. Example: anchor left 400px, width 120px gives
			// x = 460.
			int offsetX = view.getLeft() + view.getMeasuredWidth() / 2;
			int offsetY = MetricsUtils.dip2px(getContext(), 5) + mToolBar.getMeasuredHeight();
			mMoreMenuDlg.showAtLocation(view, Gravity.BOTTOM | Gravity.LEFT, offsetX, offsetY);
		}
	}
	
	/**
	 * Same lazy build-and-show flow as showMoreMenu, with its own popup, view and grid.
	 */
	private void showMarginMenu(View view) {
		if (mMarginMenuDlg == null) {
			mMarginMenuView = View.inflate(getContext(), R.layout.layout_popdlg_trade, null);
			mMarginMenuDlg = new PopupWindow(mMarginMenuView, MetricsUtils.dip2px(getActivity(), 128), LayoutParams.WRAP_CONTENT);
			fixPopupWindow(mMarginMenuDlg);
			mMarginMenuDlg.setFocusable(true);
			mMarginMenuDlg.setTouchable(true);
			mMarginMenuDlg.setOutsideTouchable(true);
			mMarginMenuDlg.setAnimationStyle(R.style.popwin_showmenu_style);

			mGvMarginMenu = (GridView) mMarginMenuView.findViewById(R.id.gridview);
			mGvMarginMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
					Goods g = getGoodsManager().getGoods(mCurrGoodsCode);

					// Positions 0 to 4 match DRAWABLE_MARGIN, and each opens the trade screen with
					// a different function code. Without Goods nothing opens, but the popup still
					// closes.
					if (g != null) switch (index) {
					case 0:
						gotoTrade(R.id.ixrira_frame, "21011", g.getTradeCode());
						break;
					case 1:
						gotoTrade(R.id.ixrira_frame, "21012", g.getTradeCode());
						break;
					case 2:
						gotoTrade(R.id.ixrira_frame, "21009", g.getTradeCode());
						break;
					case 3:
						gotoTrade(R.id.ixrira_frame, "21010", g.getTradeCode());
						break;
					case 4:
						gotoTrade(R.id.ixrira_frame, "21017", g.getTradeCode());
						break;
					}

					if (mMarginMenuDlg != null)
						mMarginMenuDlg.dismiss();
				}
			});
			mMarginMenuDlg.setBackgroundDrawable(new ColorDrawable(0));
		}
		
		if (!mMarginMenuDlg.isShowing()) {
			if (DataModule.G_THEME == 1)
				mMarginMenuView.setBackgroundResource(R.drawable.bg_moremenu_dark);
			else
				mMarginMenuView.setBackgroundResource(R.drawable.bg_moremenu);
			
			mGvMarginMenu.setAdapter(mMarginMenuAdapter);
			
			// Shifts the popup left of the anchor by half the anchor's width, plus a fixed 19px.
			// Example: left 400px, width 120px gives x = 400 - 60 + 19 = 359.
			int offsetX = view.getLeft() - view.getMeasuredWidth() / 2 + 19;
			int offsetY = MetricsUtils.dip2px(getContext(), 5) + mToolBar.getMeasuredHeight();
			mMarginMenuDlg.showAtLocation(view, Gravity.BOTTOM | Gravity.LEFT, offsetX, offsetY);
		}
	}

	/**
	 * Refreshes only the title's name, colour, code and margin flag, without touching StockHome,
	 * the recent list or the toolbar.
	 */
	public void updateNameCode() {
		Goods g = getGoodsManager().getGoods(mCurrGoodsCode);

		if (g != null) {
			if (mTvGoodsName != null) {
				mTvGoodsName.setText(g.getGoodsName());
				
				if (DataModule.getInstance().getOptionalInfo().hasGoods(mCurrGoodsCode))
					mTvGoodsName.setTextColor(FontUtils.COLOR_TXT_OPTIONAL);
				else
					mTvGoodsName.setTextColor(Color.WHITE);
			}

			if (mTvGoodsCode != null) {
				mTvGoodsCode.setText(g.getGoodsCode());
			}

			if (mTvMarginFlag != null) {
				mTvMarginFlag.setVisibility(g.isMargin() ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Detail pages all receive the current code under key_goodscode and open in the ixrira_stock
	 * container.
	 */
	private void gotoWarningAdd() {
		PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_warningadd));

		Bundle bundle = new Bundle();
		bundle.putString("key_goodscode", mCurrGoodsCode);
		intent.setArguments(bundle);

		startPage(R.id.ixrira_stock, intent);
	}

	private void gotoDiagnose() {		
		// The query drops the first two characters of the code, so the code needs at least two
		// characters or substring throws.
		gotoWebBrowser(R.id.ixrira_stock, "http://203.0.113.45:8080/gold/mobile_n/m/stock_diagnose.shtml?code=" + mCurrGoodsCode.substring(2), "个股诊断");
	}

	private void gotoIndexContribute() {
		PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_indexcontribute));
		
		Bundle bundle = new Bundle();
		bundle.putString("key_goodscode", mCurrGoodsCode);
		intent.setArguments(bundle);
		
		startPage(R.id.ixrira_stock, intent);
	}

	private void gotoBKLink() {
		PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_stockbklink));

		Bundle bundle = new Bundle();
		bundle.putString("key_goodscode", mCurrGoodsCode);
		intent.setArguments(bundle);
		
		startPage(R.id.ixrira_stock, intent);
	}

	private void gotoPanKou() {
		PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_pankou));
		
		Bundle bundle = new Bundle();
		bundle.putString("key_goodscode", mCurrGoodsCode);
		intent.setArguments(bundle);
		
		startPage(R.id.ixrira_stock, intent);
	}

	/**
	 * Chooses the F10 link by goods type. Types 7, 8 and 17 branch on an FY or YT prefix of the
	 * upper-cased code, and type 0 gets a fixed page. Every other type splits the code after two
	 * characters into path segments, e.g. AB123456 becomes AB/123456, with isTableF10 picking the
	 * page. Each link carries the five-minute keytime, and nothing opens when the code has no
	 * Goods.
	 */
	private void gotoF10() {
		Goods g = getGoodsManager().getGoods(mCurrGoodsCode);
		if (g != null) {
			String mStockCode = g.getGoodsCode();
			int mStockType = g.getGoodsType();
			String code = mStockCode.toUpperCase();
			String mInfoUrl = null;
			
			if (mStockType == 7 || mStockType == 8 || mStockType == 17) {
				if (code.startsWith("FY"))
					mInfoUrl = "http://dwhz.gw.com.cn/wap/data/fy/f10/"+code+"/bzhy_Index.html?keytime="+getTimeMill();
				else if (code.startsWith("YT"))
					mInfoUrl = "http://dwhz.gw.com.cn/wap/data/yt/f10/"+code+"/bzhy_Index.html?keytime="+getTimeMill();
				else
					mInfoUrl = "http://mnews.gw.com.cn/wap/html/1/spsc/" + code + "/1.html?keytime="+getTimeMill();
			} else {
				if (mStockType == 0) {
					mInfoUrl = "http://mnews.gw.com.cn/wap/news/news/gaoduan/index.html?keytime="+getTimeMill();
				} else {
					if (isTableF10 == 0) 
						mInfoUrl = "http://mnews.gw.com.cn/wap/news/stock/" + mStockCode.substring(0, 2) + "/" + mStockCode.substring(2, mStockCode.length()) + "/trader-index.html?keytime="+getTimeMill();
					else
						mInfoUrl = "http://mnews.gw.com.cn/wap/html/1/stock/" + mStockCode.substring(0, 2) + "/" + mStockCode.substring(2, mStockCode.length()) + "/index.html?keytime="+getTimeMill();
				}
			}
			gotoWebBrowser(R.id.ixrira_stock, mInfoUrl,  "F10");
		}
	}
	
	/**
	 * Rounds the current time down to a multiple of 300000 ms (five minutes) by integer division
	 * and multiplication, so links built within the same window carry the same value; e.g.
	 * 10:07:42 is formatted as 10:05. Any exception leaves the initial value in place.
	 */
	public static  String getTimeMill(){
		String time = "";
		try {
    		long mtime = System.currentTimeMillis();
    		long mill = 300000;
    		time = format.format(new Date(mtime/mill*mill));
    	} catch (Exception e) {
    		
    	}
    	return time;
	}
	
	/**
	 * Decides whether trade buttons appear, and a null g gives false. Types 0, 6, 7, 8, 17 and 18
	 * give false. Types 1, 2, 3, 10, 11, 12, 15 and 16 give true unless the code starts with HK,
	 * and any other type stays true.
	 */
	private boolean hasTrade(Goods g) {
		boolean bTrade = false;

		if (g != null) {
			String goodsCode = g.getGoodsCode();
			int stockType = g.getGoodsType();
			QuoteUtils.getMarketCode(goodsCode);

			bTrade = true;
			switch (stockType) {
			case 0: {
				bTrade = false;
			}
				break;

			case 1:
			case 2:
			case 3:
			case 10:
			case 11:
			case 12:
			case 15:
			case 16:
				if (goodsCode.startsWith("HK"))
					bTrade = false;
				else
					bTrade = true;
				break;

			case 6: {
				bTrade = false;
			}
				break;

			case 7:
			case 8:
			case 17: {
				bTrade = false;
			}
				break;
			case 18:
				bTrade = false;
				break;

			default:
				break;
			}
		}

		return bTrade;
	}

	/**
	 * Rebuilds the toolbar from empty in a fixed order: the optional toggle, then buy, sell and
	 * either cancel or the margin button when hasTrade holds, then at most one type-specific
	 * group. HK and HH prefixes skip that last group entirely. notifyBarSetChanged applies the new
	 * set; a null g leaves the toolbar as it was.
	 */
	private void updateMenus(Goods g) {
		if (g != null) {
			String goodsCode = g.getGoodsCode();
			int stockType = g.getGoodsType();
			int stockMarket = QuoteUtils.getMarketCode(goodsCode);
			
			boolean hasTrade = hasTrade(g);

			mToolBar.clearBarMenu();

			OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
			if (optionalInfo.hasGoods(g)) {
				mOptionalMenuItem = new BarMenuIconItem(MENUID_OPTIONAL, "删自选");
				mOptionalMenuItem.setIcon("top", R.drawable.icon_optional_del);
				mToolBar.addMenuItem(mOptionalMenuItem);
			} else {
				mOptionalMenuItem = new BarMenuIconItem(MENUID_OPTIONAL, "加自选");
				mOptionalMenuItem.setIcon("top", R.drawable.icon_optional_add);
				mToolBar.addMenuItem(mOptionalMenuItem);
			}

			if (hasTrade) {
				BarMenuIconItem item0 = new BarMenuIconItem(MENUID_TRADE_BUY, "买入");
				item0.setIcon("top", R.drawable.popmenu_buy);
				mToolBar.addMenuItem(item0);

				BarMenuIconItem item1 = new BarMenuIconItem(MENUID_TRADE_SELL, "卖出");
				item1.setIcon("top", R.drawable.popmenu_sell);
				mToolBar.addMenuItem(item1);

				// HH codes and the listed types get a cancel button; other tradable securities get
				// the margin-menu button instead.
				if (goodsCode.startsWith("HH")) {
					BarMenuIconItem item4 = new BarMenuIconItem(MENUID_CANCEL, "撤单");
					item4.setIcon("top", R.drawable.popmenu_repeal);
					mToolBar.addMenuItem(item4);
				} else if (stockType == 6 || stockType == 3 || stockType == 12
						|| stockType == 18 || stockType == 15 || stockType == 2
						|| stockType == 10 || stockType == 11) {
					BarMenuIconItem item4 = new BarMenuIconItem(MENUID_CANCEL, "撤单");
					item4.setIcon("top", R.drawable.popmenu_repeal);
					mToolBar.addMenuItem(item4);
				} else {
					BarMenuIconItem item4 = new BarMenuIconItem(MENUID_MARGIN, "融");
					item4.setIcon("top", R.drawable.popmenu_margin);
					mToolBar.addMenuItem(item4);
				}
			}
			
			DataModule.getInstance().getUserInfo();
			if (!(goodsCode.startsWith("HK") || goodsCode.startsWith("HH"))) {
				// Branches are checked in order and the first match wins. For example, type 1 adds
				// More, type 0 in market 0 or 1 adds the quote-board and index-contribution pair,
				// and type 7 adds F10.
				if (stockType == 1 || stockType == 16) {
					BarMenuIconItem item4 = new BarMenuIconItem(MENUID_MORE, "更多");
					item4.setIcon("top", R.drawable.popmenu_more);
					mToolBar.addMenuItem(item4);
				} else if (stockType == 0 && (stockMarket == 0 || stockMarket == 1)) {
					BarMenuIconItem item4 = new BarMenuIconItem(MENUID_PANKOU, "大盘报价");
					item4.setIcon("top", R.drawable.popmenu_dpbj);
					mToolBar.addMenuItem(item4);
					
					BarMenuIconItem item5 = new BarMenuIconItem(MENUID_ZSGX, "指数贡献");
					item5.setIcon("top", R.drawable.popmenu_zsgx);
					mToolBar.addMenuItem(item5);
				} else if (stockType == 7 || stockType == 8 || stockType == 17 || stockMarket == 8
						|| stockMarket == 7 || stockMarket == 9 || stockMarket == 10) {
					BarMenuIconItem item4 = new BarMenuIconItem(MENUID_F10, "F10");
					item4.setIcon("top", R.drawable.popmenu_f10);
					mToolBar.addMenuItem(item4);
				} else if (stockType == 6 || stockType == 3 || stockType == 12 || stockType == 18
						|| stockType == 15 || stockType == 2 || stockType == 10 || stockType == 11) {
					BarMenuIconItem item4 = new BarMenuIconItem(MENUID_PANKOU, "盘口");
					item4.setIcon("top", R.drawable.popmenu_pankou);
					mToolBar.addMenuItem(item4);
				}
			}
			
			mToolBar.notifyBarSetChanged();
		}
	}

	/**
	 * Title bar clicks: item id 0 hides this page with a commit allowed even after state has been
	 * saved, and id 2 opens search. Other ids are ignored.
	 */
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();

		if (itemId == 0) {
			if (!isHidden())
				getFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
		} else if (itemId == 2) {
			gotoSearch(R.id.ixrira_stock);
		}
	}
	
	private BarMenuCustomItem mNameCodeItem = null;
	/**
	 * Captures the title views once the bar menu exists: position 1 holds the name/code custom
	 * view and id 3 holds the refresh switcher. The name, colour, code and margin flag are filled
	 * here too, because updateGoods skips these views while they are null.
	 */
	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		mNameCodeItem = (BarMenuCustomItem) menu.getItem(1);
		if (mNameCodeItem != null) {
			View view = mNameCodeItem.getCustomView();
			mTvGoodsName = (TextView) view.findViewById(R.id.item_tv_goodsname);
			mTvGoodsCode = (TextView) view.findViewById(R.id.item_tv_goodscode);
			mTvMarginFlag = (TextView) view.findViewById(R.id.item_tv_marginflag);

			Goods g = getGoodsManager().getGoods(mCurrGoodsCode);

			if (g != null) {
				mTvGoodsName.setText(g.getGoodsName());
				
				if (DataModule.getInstance().getOptionalInfo().hasGoods(mCurrGoodsCode))
					mTvGoodsName.setTextColor(FontUtils.COLOR_TXT_OPTIONAL);
				else
					mTvGoodsName.setTextColor(Color.WHITE);
				
				mTvGoodsCode.setText(g.getGoodsCode());
				mTvMarginFlag.setVisibility(g.isMargin() ? View.VISIBLE : View.GONE);
			}

			mIvNaviLeft = (ImageView) view.findViewById(R.id.item_iv_navi_left);
			mIvNaviLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					naviLeft();
				}
			});
			mIvNaviRight = (ImageView) view.findViewById(R.id.item_iv_navi_right);
			mIvNaviRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					naviRight();
				}
			});

			if (hasNaviArrows()) {
				mIvNaviLeft.setVisibility(View.VISIBLE);
				mIvNaviRight.setVisibility(View.VISIBLE);
			} else {
				mIvNaviLeft.setVisibility(View.GONE);
				mIvNaviRight.setVisibility(View.GONE);
			}
		}

		// The refresh icon calls requestData, which forwards to StockHome.
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(3);
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();

		ImageView ivRefresh = (ImageView) mRefreshView.findViewById(R.id.titleitem_iv_refresh);
		ivRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				requestData();
			}
		});
	}

	/**
	 * Child 1 of the switcher is shown while StockHome refreshes, and afterRefresh returns it to
	 * child 0.
	 */
	@Override
	public void onRefresh() {
		if (mRefreshView != null) {
			mRefreshView.setDisplayedChild(1);
		}
	}
	
	@Override
	public void beforeRefresh() {
		
	}

	@Override
	public void afterRefresh() {
		if (mRefreshView != null) {
			mRefreshView.setDisplayedChild(0);
		}
	}
	
	/**
	 * Portrait shows both bars and switch2Land hides them; each also tells StockHome to change
	 * layout.
	 */
	public void switch2Port() {
		mTitleBar.setVisibility(View.VISIBLE);
		mToolBar.setVisibility(View.VISIBLE);
		if (mStockHome != null)
			mStockHome.switch2Port();
	}

	public void switch2Land() {
		mTitleBar.setVisibility(View.GONE);
		mToolBar.setVisibility(View.GONE);
		if (mStockHome != null)
			mStockHome.switch2Land();
	}

	@Override
	public void onChangeTheme(int theme) {
	}
	
	/**
	 * Steps back through the list, wrapping from the first code to the last: with three codes,
	 * index 0 becomes 2. The new code then goes through updateGoods.
	 */
	public void naviLeft() {
		mCurrIndex--;
		if (mCurrIndex < 0)
			mCurrIndex = mLstGoodsCode.size() - 1;

		mCurrGoodsCode = mLstGoodsCode.get(mCurrIndex);

		updateGoods();
	}

	/**
	 * Steps forward with wraparound: with three codes, index 2 becomes 0.
	 */
	public void naviRight() {
		mCurrIndex++;
		if (mCurrIndex > mLstGoodsCode.size() - 1)
			mCurrIndex = 0;

		mCurrGoodsCode = mLstGoodsCode.get(mCurrIndex);

		updateGoods();
	}

	public boolean hasNaviArrows() {
		return mLstGoodsCode.size() > 1;
	}
	
	/**
	 * Root views of the two popups, kept so their theme background can be reset before each show.
	 */
	private View mMoreMenuView = null;
	
	private View mMarginMenuView = null;
}
