/*
 * Keeps a tab toolbar and a page switcher in step with each other. Choosing a toolbar item
 * switches to the page at the same index, and selecting a page highlights the matching toolbar
 * item. The third page is set up as a records list with its own function id and no title bar.
 */
package cn.ixrira.page.trade.margin;

import cn.ixrira.page.trade.RecordsListPage;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * 两融担保品主页
 *
 */
public class MTDBPHomePage extends TradeImpl {

    // 切页组件
    private PageSwitcher mPageSwitcher = null;
    // 子页面标签
    private ToolBar mToolBar = null;

    @Override
    protected void initPage() {
        mToolBar = (ToolBar)findViewById(R.id.mtdbphome_toolbar);
        mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
            @Override
            public void onItemSelected(int index, BarMenuItem item) {
                // The toolbar index is used directly as the page index, so toolbar items and
                // switcher pages must share the same order and count.
                mPageSwitcher.setCurrentItem(index);
            }
        });

        mPageSwitcher = (PageSwitcher)findViewById(R.id.mtdbphome_pageswitcher);
        mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
            @Override
            public void onPageSelected(int index) {
                mToolBar.setCurrentItem(index);
            }

            @Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
            @Override public void onPageScrollStateChanged(int arg0) {}
        });

        // 第三页为流水列表，不显示标题栏
        RecordsListPage retTransferPage = (RecordsListPage)mPageSwitcher.getPage(2);
        // The switcher's third page (index 2) must be a RecordsListPage, or the cast fails.
        retTransferPage.setFuncId("21066");
        retTransferPage.setShowTitleBar(false);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        final int itemId = menuitem.getItemId();
        // 后退
        if (itemId == 0) {
            // Only item id 0 closes the page; other ids are ignored.
            finish();
        }
    }
}
