/*
 * Walks four trade functions in one test, and the order matters: the early repayment and the
 * agreement list both look for contract ZY000002, which the first section creates. Each section
 * finishes its pages so that app.top() and the trade tab are back where they started for the next
 * section. Functions are opened from the trade tab's lists by name through open(). Assertions read
 * rendered row text through StockTrading.rows and read WebView loads through Robolectric's
 * shadows. Dates come from LocalDate.now(), so the expected rows are built at run time.
 */
package cn.ixrira.page.trade.pledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.tangram.form.FormView;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * Pledge, buy-back and reverse buy-back from the app's start after a login, against the stand-in:
 * a pledge of shares is made and repaid early, its agreement is signed in the agreement list; a
 * buy-back product bought shows among the contracts and is ended early; the reverse repos of each
 * market are listed.
 */
@RunWith(RobolectricTestRunner.class)
public class PledgeJobTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void aPledgeIsRepaidAndSignedABuybackEndsEarlyAndTheReposAreListed() throws Exception {
		app.startAndLogIn();

		// the pledge home (20013): a pledge of 1000 浦发银行 at 6.74 and 50% raises 3370.00
		Page home = open(R.id.trade_lv_others, "股票质押");
		AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.pledgehome_gv_common);
		Page entrust = app.click(grid, 0);
		// The name field is found by its tag, not an id. It fills when the code's answer arrives,
		// and the wait relies on that before an amount is typed.
		TextView name = (TextView) entrust.getView().findViewWithTag("sec_name");
		StockTrading.waitFor(() -> "浦发银行".equals(name.getText().toString()));
		((EditText) entrust.findViewById(R.id.home_edt_amount)).setText("1000");
		// Worked number: 1000 shares × 6.74 × 50% = 3370. The money is checked straight after the
		// amount is set, with no wait.
		assertEquals("3370", ((EditText) entrust.findViewById(R.id.home_edt_money)).getText().toString());
		// its agreement, filled from the stand-in's facts when the page has loaded
		TextView link = (TextView) entrust.findViewById(R.id.home_tv_agreement);
		((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
		StockTrading.idle();
		// Clicking the agreement link's ClickableSpan directly stands in for a touch and opens the
		// browser page, which is on top after idle().
		WebView page = (WebView) app.top().findViewById(R.id.browserfortrade_webview);
		assertEquals("file:///android_asset/pledge_agreement.html", Shadows.shadowOf(page).getLastLoadedUrl());
		// The WebView's page is not run here, so onPageFinished is called by hand. The app answers
		// by loading a javascript: URL that passes the agreement facts to init_data.
		Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/pledge_agreement.html");
		StockTrading.waitFor(() -> Shadows.shadowOf(page).getLastLoadedUrl().startsWith("javascript:init_data("));
		String facts = Shadows.shadowOf(page).getLastLoadedUrl();
		// The facts are JSON keys inside that URL: the amount and the money match the 1000 shares
		// and the 3370 entered above.
		assertTrue(facts, facts.contains("\"yfmc\":\"示例证券股份有限公司\"") && facts.contains("\"bdqsl\":\"1000\"") && facts.contains("\"csjycjje\":\"3370\""));
		// Closing the agreement returns to the entrust page, whose agreement checkbox is ticked
		// before submitting.
		app.top().finish();
		StockTrading.idle();
		((CheckBox) entrust.findViewById(R.id.home_cb_agreement)).setChecked(true);
		entrust.findViewById(R.id.home_tv_ok).performClick();
		app.ok(ConfirmListDialog.class);
		assertEquals("质押委托已成交，协议编号ZY000002", app.notice());
		entrust.finish();

		// repaid early today: the money lent, no interest; the contract is no longer open
		Page undone = app.click(grid, 1);
		ListView contracts = (ListView) undone.findViewById(R.id.pledgeundone_listview);
		StockTrading.waitFor(() -> StockTrading.rows(contracts).size() == 2);
		// Two open contracts are listed, with the new ZY000002 first, carrying the money and
		// shares entered above.
		assertTrue(StockTrading.rows(contracts).get(0), StockTrading.rows(contracts).get(0).startsWith("浦发银行 ZY000002 3370.00 1000 "));
		StockTrading.row(contracts, 0).findViewById(R.id.item_tv_operate).performClick();
		StockTrading.idle();
		FormView form = (FormView) app.top().findViewById(R.id.pledgeahead_form);
		((TextView) form.getItem(R.id.pledgeahead_item_new_date).getView("val")).setText(LocalDate.now().toString());
		// Setting the new date to today makes this an early repayment on the day of the loan, so
		// the sum due is just the 3370.00 lent.
		assertEquals("3370.00", form.getItem(R.id.pledgeahead_item_repaymoney).getValue("val"));
		form.getItem(R.id.pledgeahead_item_btns).getView("btn_submit").performClick();
		app.ok(ConfirmListDialog.class);
		assertEquals("提前购回已成交，支付3370.00元，协议编号ZY000002", app.notice());
		app.top().finish();
		StockTrading.idle();
		// The list is checked right after idle(), with no wait; the repaid contract has gone and
		// one row remains.
		assertEquals(1, StockTrading.rows(contracts).size());
		undone.finish();
		home.finish();

		// the agreements (21150): the pledge's, to be signed, is signed once
		Page list = open(R.id.trade_lv_lefts, "协议签署");
		Page pledges = ((PageSwitcher) list.findViewById(R.id.otsagreementlist_pageswitcher)).getPage(0);
		ListView agreements = (ListView) pledges.findViewById(R.id.agreementlist_listview);
		// the week's (ZY000001's of a month ago is before the dates)
		StockTrading.waitFor(() -> StockTrading.rows(agreements).size() == 2);
		// Dates in the rows are yyyyMMdd, so the dashes are removed from today's ISO date.
		String today = LocalDate.now().toString().replace("-", "");
		assertEquals(Arrays.asList("股票质押式回购提前购回协议 ZY000002 提前购回 " + today + " 待签署  签署", "股票质押式回购交易协议书 ZY000002 初始交易 " + today + " 待签署  签署"),
				StockTrading.rows(agreements));
		// The repayment agreement is row 0 and the initial trade's agreement is row 1; only row 1
		// is signed.
		StockTrading.row(agreements, 1).findViewById(R.id.item_tv_sign).performClick();
		StockTrading.idle();
		Page sign = app.top();
		WebView text = (WebView) sign.findViewById(R.id.otssignagreement_webview);
		// The agreement text comes through loadDataWithBaseURL once its answer arrives, so the
		// test waits before checking the filled-in terms.
		StockTrading.waitFor(() -> Shadows.shadowOf(text).getLastLoadDataWithBaseURL() != null);
		assertTrue(Shadows.shadowOf(text).getLastLoadDataWithBaseURL().data.contains("甲方以浦发银行（600000）1000股质押，融入资金3370.00元"));
		((CheckBox) sign.findViewById(R.id.otssignagreement_checkbox)).setChecked(true);
		sign.findViewById(R.id.otssignagreement_tv_sign).performClick();
		assertEquals("协议签署成功，协议编号ZY000002", app.notice());
		StockTrading.waitFor(() -> StockTrading.rows(agreements).get(1).contains("已签署"));
		// After signing, only that row's sign button is disabled; the other agreement can still be
		// signed.
		assertFalse(StockTrading.row(agreements, 1).findViewById(R.id.item_tv_sign).isEnabled());
		assertTrue(StockTrading.row(agreements, 0).findViewById(R.id.item_tv_sign).isEnabled());
		list.finish();

		// quoted buy-back (20004): 5000.00 in the 7-day product, then ended early the same day
		home = open(R.id.trade_lv_others, "报价回购");
		// home and grid now point to the buy-back function; the pledge pages were finished above.
		grid = (AdapterView<?>) home.findViewById(R.id.bbhome_gv_common);
		Page products = app.click(grid, 0);
		ListView rows = (ListView) products.findViewById(R.id.bbproduct_listview);
		StockTrading.waitFor(() -> StockTrading.rows(rows).size() == 3);
		StockTrading.row(rows, 0).findViewById(R.id.item_tv_buy).performClick();
		StockTrading.idle();
		FormView buy = (FormView) app.top().findViewById(R.id.bbentrust_form);
		// Waiting for the 2.800 rate makes sure the product's details are filled in before the
		// money is entered.
		StockTrading.waitFor(() -> "2.800".equals(buy.getItem(R.id.bbentrust_item_rate).getValue("val")));
		((EditText) buy.getItem(R.id.bbentrust_item_money).getView("val")).setText("5000");
		buy.getItem(R.id.bbentrust_item_btns).getView("btn_submit").performClick();
		app.ok(ConfirmListDialog.class);
		assertEquals("委托已成交，合约编号HG000002", app.notice());
		app.top().finish();
		products.finish();
		Page held = app.click(grid, 1);
		ListView held2 = (ListView) held.findViewById(R.id.bbposition_listview);
		// Two contracts are listed: the one just bought, first, and HG000001.
		StockTrading.waitFor(() -> StockTrading.rows(held2).size() == 2);
		assertTrue(StockTrading.rows(held2).get(0), StockTrading.rows(held2).get(0).startsWith("报价回购7天 HG000002 本金 5000.00 "));
		StockTrading.row(held2, 0).findViewById(R.id.item_tv_tqgh).performClick();
		app.ok(ConfirmListDialog.class);
		assertEquals("提前购回已成交，返还5000.00元，合约编号HG000002", app.notice());
		StockTrading.waitFor(() -> StockTrading.rows(held2).size() == 1);
		assertTrue(StockTrading.rows(held2).get(0).startsWith("报价回购14天 HG000001 "));
		held.finish();
		home.finish();

		// reverse repos (20014): Shanghai's and Shenzhen's, shortest first; the bond repo RC001
		// listed between Shanghai's GCs is left out, the rows after it read whole
		home = open(R.id.trade_lv_others, "国债逆回购");
		PageSwitcher markets = (PageSwitcher) home.findViewById(R.id.rbbhome_pageswitcher);
		ListView sh = (ListView) markets.getPage(0).findViewById(R.id.rbbproduct_listview);
		StockTrading.waitFor(() -> StockTrading.rows(sh).size() == 3);
		assertEquals("GC001 SH204001 1.950 5.42 借出", StockTrading.rows(sh).get(0));
		assertTrue(StockTrading.rows(sh).toString(), StockTrading.rows(sh).get(2).startsWith("GC014 SH204014 2.430 "));
		// The second argument turns off the animated scroll to the second market's page.
		markets.setCurrentItem(1, false);
		ListView sz = (ListView) markets.getPage(1).findViewById(R.id.rbbproduct_listview);
		StockTrading.waitFor(() -> StockTrading.rows(sz).size() == 2);
		// Only the first five characters of each row are compared, which is enough to check that
		// R-001 comes before R-007.
		assertEquals(Arrays.asList("R-001", "R-007"), Arrays.asList(StockTrading.rows(sz).get(0).substring(0, 5), StockTrading.rows(sz).get(1).substring(0, 5)));
	}

	/** Opens a function of the trade tab's list by its name. */
	private Page open(int list, String name) throws InterruptedException {
		// Runs pending work first, so pages finished just before are gone before the trade tab's
		// list is searched.
		StockTrading.idle();
		return app.open((ListView) app.trade.findViewById(list), name);
	}
}
