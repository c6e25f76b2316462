/*
 * Hosts the reverse-repo product tabs. A ToolBar and a PageSwitcher are kept on the same index
 * through their two listeners. At setup each RBBProductPage in the switcher gets the market id at
 * its own index. The bar's refresh button reloads only the current page, and child pages call
 * requestStart and requestFinish to toggle the refresh spinner.
 */
package cn.ixrira.page.trade.reversebuyback;

import android.view.View;
import android.widget.ViewSwitcher;

import cn.ixrira.data.pkg.quote.QuoteInterface;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.widget.PageSwitcher;

public class RBBHomePage extends TradeImpl implements QuoteInterface {

    // UI
    private PageSwitcher mPageSwitcher = null;
    private ToolBar mToolBar = null;
    /**
     * Indexed by page position: page 0 gets 52 and page 1 gets 54, so any RBBProductPage must sit
     * at index 0 or 1.
     */
    private int[] MARKET_IDS = new int[] { 52, 54 };
    private ViewSwitcher mRefreshView = null;
    

    @Override
    protected void initPage() {
        mToolBar = (ToolBar) findViewById(R.id.rbbhome_toolbar);
        mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
            @Override
            public void onItemSelected(int position, BarMenuItem item) {
                // Tapping a toolbar item moves the switcher, and the listener below moves the
                // toolbar back when swiping, keeping both on one index.
                mPageSwitcher.setCurrentItem(position);
            }
        });

        mPageSwitcher = (PageSwitcher) findViewById(R.id.rbbhome_pageswitcher);
        mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
            @Override
            public void onPageSelected(int pos) {
                mToolBar.setCurrentItem(pos);
            }
            
            @Override
            public void onPageScrollStateChanged(int arg0) {
                
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                
            }
        });

        Page page = null;
        RBBProductPage rbbPage = null;
        // Only RBBProductPage instances get a market id; other pages are skipped, but their index
        // still counts into MARKET_IDS.
        for (int i = 0; i < mPageSwitcher.getPageCount(); i++) {
            page = mPageSwitcher.getPage(i);
            if (page instanceof RBBProductPage) {
                rbbPage = (RBBProductPage) page;
                rbbPage.setMarketId(MARKET_IDS[i]);
            }
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void requestData() {
        // The cast requires the current page to be an RBBProductPage.
        RBBProductPage page = (RBBProductPage) mPageSwitcher.getCurrentPage();
        page.requestData();
    }

    /**
     * Called by the child page's onDataStart; child 1 of the switcher is shown while a request
     * runs.
     */
    public void requestStart() {
        if (mRefreshView != null) {
            mRefreshView.setDisplayedChild(1);
        }
    }

    /**
     * Called by the child page's onDataFinish to show the refresh button again.
     */
    public void requestFinish() {
        if (mRefreshView != null) {
            mRefreshView.setDisplayedChild(0);
        }
    }

    @Override
    protected void onPageBarMenuCreated(int barId, BarMenu menu) {
        BarMenuCustomItem itemRefresh = (BarMenuCustomItem) menu.getItemById(2);
        // Child 0 of this switcher is the clickable refresh button.
        mRefreshView = (ViewSwitcher) itemRefresh.getCustomView();
        mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // Item id 0 closes the page.
        if (itemId == 0) {
            finish();
        }
    }
}
