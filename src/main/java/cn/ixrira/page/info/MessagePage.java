/*
 * Hosts a swipeable set of column pages under a matching segmented toolbar, for either the info
 * group or the message group. receiveData runs on arrival or re-entry and picks the group's ID
 * array and the start index from the bundle. initData then rebuilds the pages and toolbar items
 * from mCurrGroup in the same order, so toolbar index i and page index i always refer to the same
 * column. The two widgets stay in step both ways: a toolbar selection moves the switcher, and
 * switcher scrolling moves the toolbar slider.
 */
package cn.ixrira.page.info;

import android.graphics.Color;
import android.os.Bundle;

import cn.ixrira.page.PageImpl;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.widget.PageSwitcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询消息页面：包括咨询/消息
 */
public class MessagePage extends PageImpl {
	/** 页面跳转参数key_group：栏目组 */
	public static final String            EXTRA_KEY_GROUP   = "key_group";
	/** 页面跳转参数key_type：栏目类型 */
	public static final String            EXTRA_KEY_TYPE    = "key_type";
	/** 栏目组：信息 */
	public static final int               GROUP_INFO        = 0;
	/** 栏目组：消息 */
	public static final int               GROUP_MESSAGE     = 1;

	/** 选择类型：自选股 */
	public static final int               TYPE_ZXG          = 0;
	/** 选择类型：海通观点 */
	public static final int               TYPE_HTVIEWPOINT  = 1;
	/** 选择类型：头条 */
	public static final int               TYPE_HEADLINE     = 2;
	/** 选择类型：公告 */
	public static final int               TYPE_NOTICE       = 3;
	/** 选择类型：研报 */
	public static final int               TYPE_RESEARCH     = 4;
	/** 选择类型：通知公告 */
	public static final int               TYPE_MESSAGE      = 5;
	/** 选择类型：到价提醒 */
	public static final int               TYPE_WARNING      = 6;
	/** 选择类型：我的收藏 */
	public static final int               TYPE_COLLECTINFO  = 7;

	/** 按钮标签optional：自选按钮 */
	public static final String            TAG_OPTIONAL      = "optional";
	/** 按钮标签warning：到价提醒按钮 */
	public static final String            TAG_WARNING       = "warning";

	/** 全部咨询栏目类型 */
	private final String[] INFO_TITLES   = { "自选股", "海通观点", "头条", "公告", "研报", "通知公告", "到价提醒", "我的收藏" };

	/** 全部咨询栏目ID */
	private final int[]    INFO_IDS      = { 0, 1, 2, 3, 4, 5, 6, 7 };

	/** 信息组栏目ID */
	private final int[]    GROUP_INFO_IDS    = { 0, 1, 2, 3, 4 };
	/** 消息组栏目ID */
	private final int[]    GROUP_MESSAGE_IDS = { 5, 7 };

	/** 当前显示的分组（信息组、消息组） */
	private int[]          mCurrGroup        = GROUP_INFO_IDS;

	/** 分页控件 */
	private PageSwitcher   mPageSwitcher     = null;
	/** 栏目按钮控件 */
	private ToolBar        mToolBar          = null;

	/** 当前栏目号 */
	private int            mCurrIndex        = 0;

	@Override
	protected void initPage() {
		// 获取分页控件
		mPageSwitcher = (PageSwitcher) this.findViewById(R.id.message_pageswitcher);
		// Only scrolling is handled, so the toolbar slider tracks the finger across a swipe rather
		// than jumping once the page settles.
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The fractional offset places the slider between two items, e.g. position 1 with
				// offset 0.5 puts it halfway between the second and third columns.
				mToolBar.setCurrentItem(position, positionOffset);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// 获取分段栏目（ToolBar）
		mToolBar = (ToolBar) this.findViewById(R.id.message_toolbar);
		mToolBar.setSliderBackgroundResource(R.drawable.bg_slide);
		// This listener is the only path from a toolbar tap to a page change; initData relies on
		// it when it calls performItemClick.
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
			@Override
			public void onItemSelected(int index, BarMenuItem menuitem) {
				// 选中栏目，切换到对应页面
				mPageSwitcher.setCurrentItem(index);
			}
		});

		// 配置按钮列表
		JSONArray arr = new JSONArray();
		try {
			for (int i = 0; i < mCurrGroup.length; i++) {
				for (int j = 0; j < INFO_IDS.length; j++) {
					if (mCurrGroup[i] == INFO_IDS[j]) {
						JSONObject obj = new JSONObject();
						obj.put("name", INFO_TITLES[j]);
						arr.put(obj);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initData() {
		// Both widgets are cleared first so that a repeated initData replaces the pages and items
		// instead of appending duplicates.
		mPageSwitcher.clearPages();
		mToolBar.clearBarMenu();

		for (int i = 0; i < mCurrGroup.length; i++) {
			// The value is a column ID from INFO_IDS, which doubles as the TYPE_* constant, so it
			// can be compared directly with TYPE_MESSAGE and TYPE_COLLECTINFO.
			int group = mCurrGroup[i];
			if(group == TYPE_MESSAGE){
				//消息公告
				NoticeListPage infoList = (NoticeListPage) PageUri.parseFromXml(getContext(), R.xml.page_noticelist);
				mPageSwitcher.addPage(infoList);
			}else if(group == TYPE_COLLECTINFO){
				//我的收藏
				CollectInfoPage infoList = (CollectInfoPage) PageUri.parseFromXml(getContext(), R.xml.page_collectinfo);
				mPageSwitcher.addPage(infoList);
			}else{
				// 创建信息列表页面
				InfoList2Page infoList = (InfoList2Page) PageUri.parseFromXml(getContext(), R.xml.page_infolist2);
				// Every ID that is neither 5 nor 7, i.e. 0 to 4, shares the InfoList2Page layout,
				// and the type passed here tells the page which column to load.
				infoList.setInfoType(group);
				// 将页面添加到分页控件中
				mPageSwitcher.addPage(infoList);
			}
			

			// 添加对应栏目
			for (int j = 0; j < INFO_IDS.length; j++) {
				// The toolbar item is added in the same pass as its page, which keeps toolbar and
				// page indices aligned; the column ID becomes the item ID.
				if (mCurrGroup[i] == INFO_IDS[j]) {
					BarMenuTextItem item = new BarMenuTextItem(INFO_IDS[j], INFO_TITLES[j]);
					mToolBar.addMenuItem(item);
				}
			}
		}

		// 更新顶部栏目数据
		mToolBar.notifyBarSetChanged();
		// Both widgets are notified before the click so the selected index already exists in each.
		mPageSwitcher.notifyPageSetChanged();
		// Selecting the item also moves the switcher through the toolbar listener, so the page
		// chosen in receiveData opens first.
		mToolBar.performItemClick(mCurrIndex);

		// 添加统计
		StatisticsUtils.onEvent(getContext(), "CNews");
	}

	@Override
	protected void receiveData(Bundle bundle) {
		// A null bundle leaves the default info group and index 0 in place.
		if (bundle != null) {
			if (bundle.containsKey(EXTRA_KEY_GROUP)) {
				// Group values other than GROUP_INFO or GROUP_MESSAGE leave mCurrGroup unchanged.
				int group = bundle.getInt(EXTRA_KEY_GROUP);
				if (group == GROUP_INFO) {
					mCurrGroup = GROUP_INFO_IDS;
				} else if (group == GROUP_MESSAGE) {
					mCurrGroup = GROUP_MESSAGE_IDS;
				}
			}
			if (bundle.containsKey(EXTRA_KEY_TYPE)) {
				// The type is converted to a position inside the current group, e.g. group message
				// {5, 7} with type 7 gives mCurrIndex 1; a type outside the group leaves
				// mCurrIndex unchanged.
				int type = bundle.getInt(EXTRA_KEY_TYPE);
				for (int i = 0; i < mCurrGroup.length; i++) {
					if (mCurrGroup[i] == type) {
						mCurrIndex = i;
					}
				}
			}
		}
	}

	@Override
	protected void receiveNewData(PageIntent intent) {
		if (intent != null) {
			// The arguments of a new intent go through the same parsing as the first bundle.
			this.receiveData(intent.getArguments());
		}
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		requestData();
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Item ID 0 closes the page.
		if (itemId == 0) {
			this.finish();
		}
	}

	@Override
	public void onChangeTheme(int theme) {
		// The toolbar is null until initPage runs, so a theme change before then is skipped.
		if (mToolBar != null) {
			mToolBar.setItemSelectedTextColor(FontUtils.COLOR_TXT_COLUMN);
			// Theme 1 gets white unselected text and any other theme black; the selected colour is
			// the same for both.
			if (theme == 1) {
				mToolBar.setItemTextColor(Color.WHITE);
			} else {
				mToolBar.setItemTextColor(Color.BLACK);
			}
			// The notification redraws the items so the new colours appear at once.
			mToolBar.notifyItemSetChanged();
		}
	}
}
