/*
 * Shows OTC products in a PageSwitcher, with a toolbar whose menu items 2, 3 and 4 open one shared
 * drop-down grid for choosing a purchase status, a risk level or a sort order. Choosing a value in
 * one category sets the other two stored ids to -1, passes all three ids to the current
 * OTCProductsPage and asks it to request data. The popup, grid and adapter are built on first use
 * and reused after that, and mLstTypes is refilled before each showing. receiveData selects the
 * first or second switcher page from the incoming product type.
 */
package cn.ixrira.page.trade.otc;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.ixrira.page.PageImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.utils.MetricsUtils;
import com.gallenia.libs.widget.PageSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 场外理财
 */
public class OTCHome2Page extends TradeImpl {

	/**
	 * Bundle key read by receiveData: TYPE_PRESELL selects switcher page 1, and any other value
	 * selects page 0.
	 */
	public static final String EXTRA_KEY_PRODUCT_TYPE = "key_product_type";
	public static final int TYPE_ONSELL = 0;
	public static final int TYPE_PRESELL = 1;
	private ToolBar mToolBar = null;
	private PageSwitcher mPageSwitcher = null;
	private PopupWindow mPopWinTypes = null ;
	private List<Map<String, Object>> mLstTypes = new ArrayList<Map<String,Object>>();
	private SimpleAdapter mTypesAdapter = null ;
	/**
	 * Filter state: status starts at the first status id, while risk and sort start at -1; the
	 * click handler keeps a non -1 value in only the category picked last.
	 */
	private int mStatusId = OTCTypesPage.STATUS_IDS[0] ;
	private int mRiskId = -1 ;
	private int mSortId = -1 ;
	private GridView mGvTypes = null ;
	/**
	 * Column count of the popup grid; getView shows the divider only at even positions, which are
	 * the left cells of each two-column row.
	 */
	private final int S_COLUMNS = 2 ;
	private int mColorNormal = Color.BLACK;
	private int mColorSelected = Color.RED;
	/**
	 * 初始化page中包含的控件
	 */
	@Override
	protected void initPage() {
		mToolBar = (ToolBar) findViewById(R.id.otchome_toolbar);
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
			
			@Override
			public void onItemSelected(int id, BarMenuItem barItem) {
				int menuId = barItem.getItemId();
				// Menu ids 2 to 4 decide which name and id arrays fill the popup and which stored
				// id is highlighted; any other id does nothing here.
				if (menuId == 2) {
					//购买状态
					showTypesPopMenu(mToolBar , OTCTypesPage.STATUS_NAMES , OTCTypesPage.STATUS_IDS , mStatusId) ;
				}else if (menuId == 3) {
					//风险等级
					showTypesPopMenu(mToolBar , OTCTypesPage.RISK_NAMES , OTCTypesPage.RISK_IDS , mRiskId) ;
				}else if (menuId == 4) {
					//排序
					showTypesPopMenu(mToolBar , OTCTypesPage.SORT_NAMES , OTCTypesPage.SORT_IDS , mSortId) ;
				}
			}
		});
		mPageSwitcher = (PageSwitcher) findViewById(R.id.otchome_pageswitcher);
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		}) ;
		//为OTCProductsPage设置当前的筛选条件
		for(int i = 0 ; i<mPageSwitcher.getPageCount() ; i++) {
			Page page = mPageSwitcher.getPage(i) ;
			if (page instanceof OTCProductsPage) {
				((OTCProductsPage) page).setStatusType(mStatusId) ;
				((OTCProductsPage) page).setRiskType(mRiskId) ;
				((OTCProductsPage) page).setSortType(mSortId) ;
			}
		}
	}

	/**
	 * 初始化数据相关变量
	 */
	@Override
	protected void initData() {

	}
	
	/**
	 * On calls made while the popup is hidden, the click listener is rebound and the rows are
	 * rebuilt from typeNames and typeIds, so the listener closes over the category of this call;
	 * while the popup is showing, the call does nothing.
	 */
	private void showTypesPopMenu(View clickTarget , final String[] typeNames , final int[] typeIds , final int currId) {
		if (null == mPopWinTypes) {
			mPopWinTypes = new PopupWindow(getContext()) ;
			PageImpl.fixPopupWindow(mPopWinTypes);
			// The width comes from clickTarget's last measure, so the toolbar must already be laid
			// out on the first call; later calls keep this width.
			int width = clickTarget.getMeasuredWidth() ;
			int height = WindowManager.LayoutParams.WRAP_CONTENT ;
			mPopWinTypes.setWidth(width);
			mPopWinTypes.setHeight(height);
			mPopWinTypes.setOutsideTouchable(true);
			mPopWinTypes.setFocusable(true);
			mPopWinTypes.setTouchable(true);
			mPopWinTypes.setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.bg_page))) ;
			mGvTypes = new GridView(getContext());
			mGvTypes.setCacheColorHint(Color.TRANSPARENT);
			mGvTypes.setNumColumns(S_COLUMNS);
			int padding = MetricsUtils.dip2px(getContext(), 8);
			mGvTypes.setVerticalSpacing(padding);
			mGvTypes.setHorizontalSpacing(padding);
			mTypesAdapter = new SimpleAdapter(getContext(), mLstTypes, R.layout.trade_otchome2_poplistitem, 
					new String[]{"name"}, new int[]{R.id.item_tv_name}){

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					Map<String, Object> map = mLstTypes.get(position);
					TextView tvName = (TextView) view.findViewById(R.id.item_tv_name) ;
					// Every row carries the currId of the call that built it, so a row is drawn
					// selected and red only when its own id equals it; for example, currId 3
					// highlights the row whose id is 3.
					int currId = (Integer) map.get("currId") ;	//当前选中ID
					int id = (Integer) map.get("id") ; //下拉列表中ID
					tvName.setSelected(id == currId) ; //列表中ID和当前选中类型一致, 选中状态
					if (id == currId) {
						tvName.setTextColor(mColorSelected);
					}else {
						tvName.setTextColor(mColorNormal);
					}
					View divider = view.findViewById(R.id.item_divider);//item中的竖线
					if (position%2 == 0) {
						divider.setVisibility(View.VISIBLE);
					} else {
						divider.setVisibility(View.INVISIBLE);
					}
					return view;
				}
				
			};
			mGvTypes.setAdapter(mTypesAdapter);
			mGvTypes.setBackgroundResource(R.drawable.shape_border_gray_fill); //背景 灰色
			//for padding between border and list
			int bwidthPadding = MetricsUtils.dip2px(getContext(), 2) ;
			mGvTypes.setPadding(bwidthPadding, bwidthPadding, bwidthPadding, bwidthPadding);
			int cellPadding = MetricsUtils.dip2px(getContext(), 1) ;
			mPopWinTypes.setContentView(mGvTypes);
			// After the popup closes, the toolbar highlight moves to item 0, 1 or 2, checking
			// status, risk and sort in that order for the first id that is not -1.
			mPopWinTypes.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					//根据当前筛选类型选中toolbar对应的item
					if (mStatusId != -1) {
						mToolBar.setCurrentItem(0);
					} else if (mRiskId != -1) {
						mToolBar.setCurrentItem(1);
					} else if (mSortId != -1) {
						mToolBar.setCurrentItem(2);
					}
				}
			}); 
		}
		if (!mPopWinTypes.isShowing()) {
			// Set again on each showing so that typeNames inside the handler refers to the
			// category opened by this call.
			mGvTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Map<String, Object> map = mLstTypes.get(position) ;
					Page page = mPageSwitcher.getCurrentPage();
					OTCProductsPage otcProductPage = null;
					if (page instanceof OTCProductsPage) {
						otcProductPage = (OTCProductsPage)page;
					}

					// Compared by reference, which matches because the toolbar handler passes
					// these same OTCTypesPage array objects.
					if (typeNames == OTCTypesPage.STATUS_NAMES) {
						// For example, picking a status stores its id and sets risk and sort to
						// -1, so only one filter is active at a time.
						mStatusId = (Integer) map.get("id") ;
						mRiskId = -1;
						mSortId = -1;
						otcProductPage.setStatusType(mStatusId);
						otcProductPage.setRiskType(mRiskId);
						otcProductPage.setSortType(mSortId);
					}else if (typeNames == OTCTypesPage.RISK_NAMES) {
						mRiskId = (Integer) map.get("id") ;
						mStatusId = -1;
						mSortId = -1;
						otcProductPage.setRiskType(mRiskId);
						otcProductPage.setStatusType(mStatusId);
						otcProductPage.setSortType(mSortId);
					}else if (typeNames == OTCTypesPage.SORT_NAMES) {
						mSortId = (Integer) map.get("id") ;
						mRiskId = -1;
						mStatusId = -1;
						otcProductPage.setSortType(mSortId);
						otcProductPage.setStatusType(mStatusId);
						otcProductPage.setRiskType(mRiskId);
					}
					// Reloads the product page with the new filter ids before the popup is closed.
					if (otcProductPage != null) {
						otcProductPage.requestData();
					}
					mPopWinTypes.dismiss() ;

				}
			});
			//更新data
			mLstTypes.clear() ;
			// Pairs names and ids by index, so typeIds must be at least as long as typeNames.
			for(int i = 0 ; i<typeNames.length ; i++) {
				Map<String, Object> map = new HashMap<String, Object>() ;
				map.put("name", typeNames[i]) ;
				map.put("id", typeIds[i]) ;
				map.put("currId", currId) ;
				mLstTypes.add(map) ;
			}
			// The adapter is notified before the popup is shown, so the grid draws the new rows
			// rather than the previous category's.
			mTypesAdapter.notifyDataSetChanged() ;
			mPopWinTypes.showAsDropDown(clickTarget);
		}
	}
	
	@Override
	public void onPageBarMenuItemSelected(int menutype, BarMenuItem menuitem) {
		int menuid = menuitem.getItemId() ;
		// Menu item 0 closes the page.
		if (menuid == 0) {
			finish() ;
		}
	}

	@Override
	protected void onPageBarMenuCreated(int menutype, BarMenu menu) {
		
	}

	@Override
	protected void receiveData(Bundle bundle) {
		if (null != bundle && bundle.containsKey(EXTRA_KEY_PRODUCT_TYPE)) {
			int type = bundle.getInt(EXTRA_KEY_PRODUCT_TYPE) ;
			// The type has an effect only after initPage has set mPageSwitcher; before that, it is
			// ignored.
			if (null != mPageSwitcher) {
				if (type == TYPE_PRESELL) {
					mPageSwitcher.setCurrentItem(1) ;
				}else {
					mPageSwitcher.setCurrentItem(0) ;
				}
			}
		}
	}

}
