/*
 * Builds a tabbed news screen: a tool bar of text tabs sits above a page switcher that holds one
 * child page per entry of INFO_IDS, under a title bar with a centre caption and a search button.
 * initPage finds the views and links them both ways, so swiping pages moves the tab slider and
 * tapping a tab switches the page. initData must run after initPage; it rebuilds tabs and pages in
 * the same order so tab index i always matches page index i, then selects tab mCurrIndex. Later
 * intents can pick a tab by position, and theme changes reach the tab colours and the visible
 * child page.
 */
package cn.ixrira.page.info;

import android.graphics.Color;
import android.os.Bundle;

import cn.ixrira.page.PageImpl;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuImgItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.TitleBar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * 资讯
 *
 */
public class Info3Page extends PageImpl {

    // 资讯分类标题
    private final String[] INFO_TITLES = {"新闻直播", "鸿远观点", "编辑推荐", "自选资讯"};
    // 资讯分类id，对应 INFO_TITLES
    private final int[] INFO_IDS = {TYPE_LIVENEWS, TYPE_HTVIEWPOINT, TYPE_FOLK_MASTER, TYPE_ZXG};

    // 资讯页扩展数据
    public static final String EXTRA_KEY_INFO_TYPE = "key_info_type";

    /**
     * 资讯列表请求标记
     */
    public static final String TAG_WARNING = "warning";
    /**
     * InfoList2Page stores these tags in its URL variable in place of an address: the optional tag
     * sends a quote-package request instead of a JSON fetch, and the warning tag sends no list
     * request at all.
     */
    public static final String TAG_OPTIONAL = "optional";

    /**
     * 资讯类型
     */
    public static final int TYPE_HTVIEWPOINT = 0x00;
    /**
     * Only the four values listed in INFO_IDS get a tab here; the other types are mapped to
     * sources by InfoList2Page's URL switch.
     */
    public static final int TYPE_HEADLINE = 0x01;
    public static final int TYPE_ZXG = 0x02;
    public static final int TYPE_NOTICE = 0x03;
    public static final int TYPE_RESEARCH = 0x04;
    public static final int TYPE_MESSAGE = 0x05;
    public static final int TYPE_WARNING = 0x06;
    public static final int TYPE_FOLK_MASTER = 0x08;
    public static final int TYPE_LIVENEWS = 0x07;


    public static final String KEY_ID = "Id";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_IMAGEURL = "ImageUrl";
    public static final String KEY_TYPECODE = "TypeCode";
    public static final String KEY_ADSTYPECODE = "AdsTypeCode";
    public static final String KEY_CREATEDDATE = "CreatedDate";
    public static final String KEY_CREATEDDATE_NEW = "CreatedDate_New";
    public static final String KEY_SUMMARY = "Summary";
    public static final String KEY_LINKURL = "LinkUrl";
    public static final String KEY_FRONTCOVER = "FrontCover";


    private PageSwitcher mPageSwitcher = null;

    private ToolBar mToolBar = null;
    private TitleBar mTitleBar = null;

    /**
     * Tab position selected at the end of initData; at its initial value 0 the first tab, live
     * news, opens.
     */
    private int mCurrIndex = 0;

    /**
     * 资讯首页
     */
    public Info3Page() {
    }

    @Override
    protected void initPage() {

        mPageSwitcher = (PageSwitcher) findViewById(R.id.info_pageswitcher);
        mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Passing the fractional offset lets the slider follow the finger mid-swipe, e.g.
                // halfway from page 1 to page 2 arrives as position 1 with offset 0.5.
                mToolBar.setCurrentItem(position, positionOffset);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });



        mTitleBar = (TitleBar) findViewById(R.id.info_titlebar);
        mToolBar = (ToolBar) findViewById(R.id.info_toolbar);
        mToolBar.setSliderBackgroundResource(R.drawable.bg_slide);
        mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {

            @Override
            public void onItemSelected(int position, BarMenuItem item) {
                // Together with the scroll callback above, this keeps the tab selection and the
                // visible page in step whichever one the user touches.
                mPageSwitcher.setCurrentItem(position);
            }
        });

        bindBar(R.id.main_titlebar);

    }

    @Override
    protected void initData() {

        // Both lists are emptied first so that calling initData again rebuilds the tabs and pages
        // instead of adding a second set.
        mPageSwitcher.clearPages();
        mToolBar.clearBarMenu();

        // With INFO_IDS as {live news, viewpoint, folk master, ZXG} this builds, in order, the
        // news-live page, the image list, the folk master page and a generic list set to TYPE_ZXG.
        for (int i = 0; i < INFO_IDS.length; i++) {

            if (INFO_IDS[i] == TYPE_HTVIEWPOINT) {

                ImageInfoListPage page = (ImageInfoListPage) PageUri.parseFromXml(getContext(), R.xml.page_imageinfolist);
                mPageSwitcher.addPage(page);

            } else if (INFO_IDS[i] == TYPE_LIVENEWS) {

                Page page = PageUri.parseFromXml(getContext(), R.xml.page_info_newslive);
                mPageSwitcher.addPage(page);

            }else if (INFO_IDS[i] == TYPE_ZXG) {

                InfoList2Page page = (InfoList2Page) PageUri.parseFromXml(getContext(), R.xml.page_infolist2);
                page.setInfoType(TYPE_ZXG);
                mPageSwitcher.addPage(page);

            }
            else if (INFO_IDS[i] == TYPE_FOLK_MASTER)
            {
                FolkMasterPage page=(FolkMasterPage) PageUri.parseFromXml(getContext(),R.xml.page_folkmaster);
                mPageSwitcher.addPage(page);
            }
            else {

                // Any other type placed in INFO_IDS gets the generic list page configured with
                // that type, which then chooses its own data source.
                InfoList2Page page = (InfoList2Page) PageUri.parseFromXml(getContext(), R.xml.page_infolist2);
                page.setInfoType(INFO_IDS[i]);
                mPageSwitcher.addPage(page);

            }

            // With the ids all distinct, this inner loop matches only j == i, so exactly one tab
            // titled INFO_TITLES[i] is added right after its page, keeping positions aligned.
            for (int j = 0 ; j < INFO_IDS.length; ++j) {
                if (INFO_IDS[i] == INFO_IDS[j]) {
                    BarMenuTextItem item = new BarMenuTextItem(INFO_IDS[j], INFO_TITLES[j]);
                    mToolBar.addMenuItem(item);
                }
            }

        }

        // Both views are notified once after all items are in; performItemClick then fires the tab
        // listener, which also moves the page switcher to the same position.
        mToolBar.notifyBarSetChanged();
        mPageSwitcher.notifyPageSetChanged();
        mToolBar.performItemClick(mCurrIndex);

        // 统计
        StatisticsUtils.onEvent(getContext(), "CNews");
    }

    @Override
    protected void receiveData(Bundle bundle) {

    }

    @Override
    protected void receiveNewData(PageIntent pageIntent) {

        if(pageIntent!=null) {
            receiveData(pageIntent.getArguments());
            Bundle bundle=pageIntent.getArguments();
            if(bundle!=null&&bundle.containsKey(EXTRA_KEY_INFO_TYPE)){
                int type=bundle.getInt(EXTRA_KEY_INFO_TYPE);
                // The extra is used as a tab position, not looked up in INFO_IDS; with four tabs,
                // values 0 to 3 select a tab and anything else, such as -1 or 4, is ignored.
                if (type >= 0 && type <= mToolBar.getItemCount() - 1) {
                    mToolBar.performItemClick(type);
                }
            }
        }

    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
    }

    @Override
    public boolean onCreatePageBarMenu(int barId, BarMenu menu) {

        // Title item id 0 is a plain caption; the search image uses id 1, the only id
        // onPageBarMenuItemSelected reacts to.
        BarMenuTextItem itemTitle = new BarMenuTextItem(0, "资讯");
        itemTitle.setItemPosition("center");
        menu.addItem(itemTitle);

        BarMenuImgItem itemRight = new BarMenuImgItem(1, R.drawable.btn_search);
        itemRight.setItemPosition("right");
        menu.addItem(itemRight);

        return true;
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuItem) {
        if (menuItem.getItemId() == 1) {
            gotoSearch(R.id.ixrira_frame);
        }
    }

    @Override
    public void onChangeTheme(int theme) {

        if (mToolBar != null) {
            // The selected colour stays the same in every theme; the normal tab text is white for
            // theme 1 and black for any other value.
            mToolBar.setItemSelectedTextColor(FontUtils.COLOR_TXT_COLUMN);
            if (theme == 1) {
                mToolBar.setItemTextColor(Color.WHITE);
            } else {
                mToolBar.setItemTextColor(Color.BLACK);
            }
            mToolBar.notifyItemSetChanged();
        }


        if (mPageSwitcher != null) {

            // Only the page currently shown receives the theme change, and the cast requires every
            // child page to extend PageImpl.
            Page page = mPageSwitcher.getCurrentPage();
            if(page!=null){
                PageImpl p=(PageImpl)page;
                p.onChangeTheme(theme);
            }

        }

    }
}
