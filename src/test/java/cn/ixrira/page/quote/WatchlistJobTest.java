/*
 * Runs the watchlist through restarts in one long test. start() either leafs a first start through
 * to the main page or relaunches, then opens the quote section. Adding and removing on a stock
 * page go through toggleOptional, which checks the toolbar label first, so a wrong state fails at
 * once. Persistence is tested through quit(), which accepts the exit dialog, and clearAppData(),
 * which deletes the stored preferences and files and resets DataModule's first-start flags so the
 * next start() takes the first-start path. Rows are read from the adapter as "code price" strings,
 * and assertRows waits until they match.
 */
package cn.ixrira.page.quote;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.UserInfo;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * The watchlist, from SecurityHome against the stand-in: stocks added and removed on their
 * detail pages, the edit page's order kept over a restart, an upload that a download on a fresh
 * install brings back, a removal that the bound account's list follows, and a price alert's page
 * for a stock.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchlistJobTest {

	/**
	 * One StockTrading for the whole test; quit() and start() reuse its app.home across restarts.
	 */
	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void watchlistFromDetailPagesEditedSyncedAndAlerted() throws Exception {
		// The first call takes the first-start path, because DataModule.G_IS_FIRST_START is set on
		// a fresh run.
		start();
		// A first start holds the three indexes, with the stand-in's last prices (market.txt).
		assertRows(Arrays.asList("SZ399006 1935.65", "SZ399001 9584.45", "SH000001 3156.24"));

		// 万科A, first of the Shanghai/Shenzhen gainers, is added on its detail page; 创业板指 is
		// removed on its own.
		PageSwitcher quotes = (PageSwitcher) app.home.findViewById(R.id.quote_pageswitcher);
		// Page 1 of the quote switcher holds the Shanghai/Shenzhen lists; scroll() moves the
		// switcher so that its lists load.
		quotes.setCurrentItem(1, false);
		scroll(quotes);
		ListView gainers = (ListView) app.home.findViewById(R.id.hslist_lv_zf);
		// The first gainer opens its stock page, where toggleOptional adds it.
		gainers.performItemClick(gainers.getChildAt(0), 0, 0);
		toggleOptional("加自选");
		quotes.setCurrentItem(0, false);
		scroll(quotes);
		ListView list = (ListView) app.home.findViewById(R.id.optionallist_lv_goodslist);
		// After the addition the list is SZ000002, SZ399006, SZ399001, SH000001, so the second
		// data row removed here is SZ399006.
		int row = list.getHeaderViewsCount() + 1;
		// getChildAt(row) takes the row as a child index, which holds while the list is scrolled
		// to the top.
		list.performItemClick(list.getChildAt(row), row, 0);
		toggleOptional("删自选");
		assertRows(Arrays.asList("SZ000002 8.71", "SZ399001 9584.45", "SH000001 3156.24"));

		// The edit page moves 上证指数 to the top.
		tapBar(quotePage().findViewById(R.id.main_titlebar), 0);
		Page edit = app.top();
		((ListView) edit.findViewById(R.id.optionaledit_listview)).getChildAt(2).findViewById(R.id.dragdroplistview_iv_top).performClick();
		// Item 2 of the edit page's bar keeps the new order, which the main list must then show.
		tapBar(edit.findViewById(R.id.main_titlebar), 2);
		idle();
		List<String> edited = Arrays.asList("SH000001 3156.24", "SZ000002 8.71", "SZ399001 9584.45");
		assertRows(edited);

		// With the phone registered (the trade part's job), an upload asks for the trade login; the
		// account logged in to is bound, and the list goes up under it.
		UserInfo.getInstance().setClientMobile("13912345678");
		tapBar(quotePage().findViewById(R.id.main_titlebar), 0);
		app.top().findViewById(R.id.btn_upload).performClick();
		logIn();
		// After the login the main page must be back on top before the sync page is opened over
		// it.
		waitFor(() -> app.top() instanceof MainPage);
		openPage(R.xml.page_optionalsync);
		assertEquals("资金账号:10001234", ((TextView) app.home.findViewById(R.id.optionalsync_tv_account)).getText().toString());
		// Item 0 of the sync page's bar closes it again.
		tapBar(app.top().findViewById(R.id.optionalsync_titlebar), 0);

		// After a quit and a restart the edited list stays.
		quit();
		// G_IS_FIRST_START is no longer set, so start() relaunches instead of going through the
		// first-start pages.
		start();
		assertRows(edited);

		// A fresh install starts from the indexes; a download, after the trade login it asks for,
		// brings back the upload.
		quit();
		// After quitting, stored data is cleared and the next start() takes the first-start path
		// again.
		clearAppData();
		start();
		assertRows(Arrays.asList("SZ399006 1935.65", "SZ399001 9584.45", "SH000001 3156.24"));
		UserInfo.getInstance().setClientMobile("13912345678");
		tapBar(quotePage().findViewById(R.id.main_titlebar), 0);
		app.top().findViewById(R.id.btn_download).performClick();
		logIn();
		// The download keeps the fresh install's three indexes and adds SZ000002 after them.
		assertRows(Arrays.asList("SZ399006 1935.65", "SZ399001 9584.45", "SH000001 3156.24", "SZ000002 8.71"));

		// Sorted by the price column, highest first; the settings page's four columns bring back
		// the change column.
		quotePage().findViewById(R.id.header_tv_price).performClick();
		assertRows(Arrays.asList("SZ399001 9584.45", "SH000001 3156.24", "SZ399006 1935.65", "SZ000002 8.71"));
		// The change column area stays hidden under the column setting in force until the settings
		// page changes it.
		assertEquals(View.GONE, quotePage().findViewById(R.id.header_ll_zdarea).getVisibility());
		openPage(R.xml.page_optionalset);
		((RadioGroup) app.top().findViewById(R.id.optionalset_rg)).check(R.id.optionalset_rb_rank4);
		// Item 0 of the settings page's bar closes it, after which the quote page shows the change
		// area.
		tapBar(app.top().findViewById(R.id.optionalset_titlebar), 0);
		assertEquals(View.VISIBLE, quotePage().findViewById(R.id.header_ll_zdarea).getVisibility());

		// With the account bound, 上证指数 removed on its detail page leaves the account's list too: a
		// download does not bring it back.
		list = (ListView) app.home.findViewById(R.id.optionallist_lv_goodslist);
		// With the list sorted by price the second data row is SH000001.
		row = list.getHeaderViewsCount() + 1;
		// Subtracting getFirstVisiblePosition() turns the adapter position into a child index,
		// since getChildAt counts only visible children.
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
		toggleOptional("删自选");
		tapBar(quotePage().findViewById(R.id.main_titlebar), 0);
		app.top().findViewById(R.id.btn_download).performClick();
		// Waits for the download flag, so the rows below are those after the download.
		waitFor(() -> DataModule.getInstance().getOptionalInfo().hasDownload());
		// SH000001 does not come back, because its removal was also carried to the bound account's
		// list.
		assertRows(Arrays.asList("SZ399001 9584.45", "SZ399006 1935.65", "SZ000002 8.71"));
		tapBar(app.top().findViewById(R.id.main_titlebar), 2);

		// The price alert of 万科A shows its quote; a submit with no condition is refused.
		Bundle args = new Bundle();
		// The key_goodscode argument tells the alert page which stock to show.
		args.putString("key_goodscode", "SZ000002");
		PageIntent alert = new PageIntent(null, PageUri.parseFromXml(app.home, R.xml.page_warningadd));
		alert.setArguments(args);
		// Started in the ixrira_stock container, unlike openPage, which starts pages in
		// ixrira_frame.
		app.home.getPageManager().startPage(R.id.ixrira_stock, alert);
		idle();
		// The new page is read from the page manager's top intent rather than from app.top().
		Page warning = app.home.getPageManager().getTopIntent().getTargetInstance();
		assertEquals("万科A(SZ000002)", ((TextView) warning.findViewByTag("namecode")).getText().toString());
		assertEquals("8.71", ((TextView) warning.findViewByTag("price")).getText().toString());
		// All three condition fields are emptied so that the submit has no condition at all.
		for (int id : new int[] { R.id.warningadd_edt_zf, R.id.warningadd_edt_df, R.id.warningadd_edt_hsl }) {
			((EditText) warning.findViewById(id)).setText("");
		}
		tapBar(warning.findViewById(R.id.main_titlebar), 2);
		assertEquals("您尚未设置任何条件，请设置后再提交!", ShadowToast.getTextOfLatestToast());
	}

	/** Starts the app; a first start is agreed to and leafed through to the main screen. Opens the watchlist. */
	private void start() throws Exception {
		// The static flag decides the path; clearAppData sets it back to true.
		if (DataModule.G_IS_FIRST_START) {
			app.firstStartToMain();
		} else {
			app.launch();
			idle();
		}
		((ToolBar) app.home.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_QUOTE).getItemView().performClick();
		// Scrolls the main switcher to the quote page so that its watchlist loads.
		scroll((PageSwitcher) app.home.findViewById(R.id.main_pageswitcher));
	}

	/** Back on the main screen, and OK to "quit?": the app saves its data and ends. */
	private void quit() {
		((MainPage) app.top()).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key on the main page brings up the quit dialog; idle() lets it appear before
		// getLatestDialog reads it.
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_tv_ok).performClick();
		idle();
	}

	/** What the system's "clear data" leaves: no stored settings or files, and a first start. */
	private void clearAppData() {
		// list() gives file names such as "x.xml", while deleteSharedPreferences takes the name
		// without the extension.
		for (String prefs : new File(app.home.getDataDir(), "shared_prefs").list()) {
			app.home.deleteSharedPreferences(prefs.replace(".xml", ""));
		}
		// Deletes each entry directly under the files directory.
		for (File f : app.home.getFilesDir().listFiles()) {
			f.delete();
		}
		// Both flags are static and live on across quit() within the same test, so they are reset
		// here together with the guide version code.
		DataModule.G_IS_FIRST_START = true;
		DataModule.G_GUIDE_VERSIONCODE = 0;
	}

	/** On the trade login page on top, a log-in to an account of trade_accounts.txt. */
	private void logIn() throws Exception {
		idle();
		// Logs in on the trade login page, which must already be on top, with the trade login
		// type.
		app.logIn("10001234", UserInfo.LOGIN_TRADE);
		idle();
	}

	/** On the stock page in view, the tool bar's watchlist item (with the label given), then back. */
	private void toggleOptional(String label) {
		idle();
		Bar tools = (Bar) app.home.findViewById(R.id.stock_toolbar);
		TextView item = (TextView) tools.getBarMenu().getItem(0).getItemView();
		// The label shows whether the stock is already on the watchlist; checking it first makes a
		// wrong state fail before the click.
		assertEquals(label, item.getText().toString());
		item.performClick();
		// Item 0 of the stock page's title bar leaves it, back to the watchlist.
		tapBar(app.home.findViewById(R.id.stock_titlebar), 0);
	}

	private void openPage(int xml) {
		app.home.getPageManager().startPage(R.id.ixrira_frame, new PageIntent(null, PageUri.parseFromXml(app.home, xml)));
		idle();
	}

	private Page quotePage() {
		// The quote page is taken from the main switcher at MainPage.ID_QUOTE, whichever page is
		// currently shown.
		return ((PageSwitcher) app.home.findViewById(R.id.main_pageswitcher)).getPage(MainPage.ID_QUOTE);
	}

	/** The code and price of each watchlist row, once the stand-in's answers are in. */
	private void assertRows(List<String> expected) throws InterruptedException {
		// Waits until the rows match; assertEquals then repeats the comparison so that a mismatch
		// fails with both lists in its message.
		waitFor(() -> expected.equals(rows()));
		assertEquals(expected, rows());
	}

	@SuppressWarnings("unchecked")
	private List<String> rows() {
		ListView lv = (ListView) app.home.findViewById(R.id.optionallist_lv_goodslist);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Only map items count as rows; other adapter items are skipped.
			if (lv.getAdapter().getItem(i) instanceof Map) {
				Map<String, Object> row = (Map<String, Object>) lv.getAdapter().getItem(i);
				// For example "SZ000002 8.71".
				rows.add(row.get("goodscode") + " " + row.get("price"));
			}
		}
		return rows;
	}
}
