/*
 * Walks the OTC home from a logged-in start in one test, finishing each page before the next
 * section. choose filters the product list through the toolbar's menus. A subscription of 60000 to
 * SA0001 goes through only once its agreements box is checked. The positions, the orders and the
 * booking list are read afterwards. The money chains: 180000.00 is available before the
 * subscription and 180000.00 - 60000.00 = 120000.00 after it.
 */
package cn.ixrira.page.trade.otc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.dialog.CustomDialog;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * OTC products from the app's start after a login, against the stand-in (trade_otc.txt,
 * content/otc_presell.txt): the OTC home's functions; the products on sale, filtered by the risk
 * level and status menus; a product subscribed once its agreements are read shows in the positions
 * with the money it took, and in the orders; the products open for booking.
 */
@RunWith(RobolectricTestRunner.class)
public class OTCJobTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void productsFilterSubscribeAfterTheAgreementsShowInThePositionsAndThePresellListShows() throws Exception {
		app.startAndLogIn();
		OTCHomePage otc = (OTCHomePage) app.business("OTC期权");
		AdapterView<?> grid = (AdapterView<?>) otc.findViewById(R.id.otchome_gv_common);
		assertEquals(Arrays.asList("产品购买", "产品预约", "撤单", "持仓"), StockTrading.rows(grid));

		// on sale: those open to subscription first; then risk level 中风险 (a quote buy), then 认购 again
		Page onSale = app.click(grid, 0);
		// Page 0 of the on-sale switcher holds the product list.
		ListView products = (ListView) ((PageSwitcher) onSale.findViewById(R.id.otchome_pageswitcher)).getPage(0).findViewById(R.id.otcproducts_lv_products);
		StockTrading.waitFor(() -> StockTrading.rows(products).size() == 2);
		List<String> rows = StockTrading.rows(products);
		// The expiry date is matched as any eight digits, so the row does not depend on the day.
		assertTrue(rows.get(0), rows.get(0).matches("稳健收益1号 SA0001 中低风险 4.50% 预期年化收益率 5万元 认购起点 金额认购 认购到期日期: \\d{8}"));
		assertTrue(rows.get(1), rows.get(1).startsWith("进取增强3号 SA0003 中高风险 7.20% 预期年化收益率 100份 认购起点 份额认购 "));
		ToolBar filters = (ToolBar) onSale.findViewById(R.id.otchome_toolbar);
		// Position 1 of the toolbar is the risk level menu and position 0 the status menu.
		choose(filters, 1, "中风险");
		StockTrading.waitFor(() -> StockTrading.rows(products).size() == 1 && StockTrading.rows(products).get(0).startsWith("收益凭证4号"));
		assertTrue(StockTrading.rows(products).get(0), StockTrading.rows(products).get(0).contains(" 1000元 买入起点 报价买入 "));
		// A product bought at a quote still has its order button enabled.
		assertTrue(StockTrading.row(products, 0).findViewById(R.id.home_tv_entrust).isEnabled());
		// Choosing 認购 again is written 认购 in code; it restores the two-row list with SA0001 first,
		// which the next step's row 0 relies on.
		choose(filters, 0, "认购");
		StockTrading.waitFor(() -> StockTrading.rows(products).size() == 2 && StockTrading.rows(products).get(0).startsWith("稳健收益1号"));

		// subscribe 60000 yuan of 稳健收益1号: refused until the agreements are marked read
		StockTrading.row(products, 0).findViewById(R.id.home_tv_entrust).performClick();
		StockTrading.idle();
		OTCEntrustPage entrust = (OTCEntrustPage) app.top();
		TextView max = (TextView) entrust.findViewById(R.id.dlg_tv_maxbuyval);
		// The entrust page is taken as ready once it shows 180000.00 as the most that can be
		// bought.
		StockTrading.waitFor(() -> "180000.00".equals(max.getText().toString()));
		assertEquals("SA0001-稳健收益1号", ((TextView) entrust.findViewById(R.id.dlg_tv_title)).getText().toString());
		entrust.findViewById(R.id.item_tv_agreements).performClick();
		StockTrading.idle();
		CustomDialog agreements = app.dialog(OTCAgreementDialog.class);
		// The dialog loads URL_AGREEMENTS followed by the product code and a slash.
		assertEquals(OTCEntrustPage.URL_AGREEMENTS + "SA0001/", ((WebView) agreements.findViewById(R.id.dlg_wv_agreements)).getUrl());
		agreements.findViewById(R.id.dlg_tv_ok).performClick();
		StockTrading.idle();
		((EditText) entrust.findViewById(R.id.dlg_edt_buyval)).setText("60000");
		entrust.findViewById(R.id.dlg_tv_ok).performClick();
		StockTrading.idle();
		// Opening the agreements is not enough: with the box unchecked, the order is refused by
		// this toast.
		assertEquals("请确认您已经阅读以上产品合同、产品说明书、产品风险揭示书!", ShadowToast.getTextOfLatestToast());
		((CheckBox) entrust.findViewById(R.id.dlg_cb)).setChecked(true);
		entrust.findViewById(R.id.dlg_tv_ok).performClick();
		StockTrading.idle();
		// With the box checked, the order reaches the confirm list dialog and, once accepted,
		// fills at once.
		app.ok(ConfirmListDialog.class);
		assertEquals("委托已提交，委托编号：1，已成交", app.notice());
		entrust.finish();
		onSale.finish();
		StockTrading.idle();

		// the positions: the holding of trade_otc.txt and the new one; the money it took
		Page positions = app.click(grid, 3);
		ListView held = (ListView) positions.findViewById(R.id.mine_lv_position);
		StockTrading.waitFor(() -> StockTrading.rows(held).size() == 2);
		assertEquals(Arrays.asList("安心理财2号 SA0002 20000.00 20000.00 20000.00 400.00 赎回", "稳健收益1号 SA0001 60000.00 60000.00 60000.00 0.00 赎回"),
				StockTrading.rows(held));
		assertTrue(StockTrading.row(held, 0).findViewById(R.id.item_tv_redeem).isEnabled());
		assertFalse(StockTrading.row(held, 1).findViewById(R.id.item_tv_redeem).isEnabled());
		TextView available = (TextView) positions.findViewById(R.id.item_tv_kyje);
		// 180000.00 - 60000.00 = 120000.00 is available after the subscription.
		StockTrading.waitFor(() -> "120000.00".equals(available.getText().toString()));
		assertEquals("140000.00", ((TextView) positions.findViewById(R.id.item_tv_zcye)).getText().toString());
		positions.finish();
		Page orders = app.click(otc.findViewById(R.id.otchome_lv_others), 0);
		ListView today = (ListView) orders.findViewById(R.id.recordslist_listview);
		StockTrading.waitFor(() -> StockTrading.rows(today).size() == 1);
		// The day's one order: a money subscription of 60000.00, filled.
		assertTrue(StockTrading.rows(today).get(0), StockTrading.rows(today).get(0).startsWith("稳健收益1号 金额认购 60000.00 60000.00 已成交 "));
		orders.finish();
		StockTrading.idle();

		// open for booking: the products of the presell feed whose booking has not closed
		ListView booking = (ListView) app.click(grid, 1).findViewById(R.id.otcpresell_lv_products);
		StockTrading.waitFor(() -> StockTrading.rows(booking).size() == 3);
		// Three products are open for booking, and only the first row is checked.
		assertTrue(StockTrading.rows(booking).get(0), StockTrading.rows(booking).get(0).startsWith("稳健收益6号 SB0101 4.60% 期限180天 5万元起 预约期:"));
	}

	/** Chooses the choice of that name in the filter menu at a position of the toolbar. */
	private static void choose(ToolBar filters, int position, String name) throws InterruptedException {
		// Clicking the menu item opens a popup whose content view is the list of choices.
		filters.getBarMenu().getItem(position).getItemView().performClick();
		StockTrading.idle();
		AdapterView<?> choices = (AdapterView<?>) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// indexOf compares whole row texts, so name must equal a choice exactly.
		int i = StockTrading.rows(choices).indexOf(name);
		// Both the position and the id are i, and no view is passed.
		choices.performItemClick(null, i, i);
		StockTrading.idle();
	}
}
