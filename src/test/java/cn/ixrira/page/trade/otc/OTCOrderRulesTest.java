/*
 * Drives the OTC pages as a user would, in one test whose steps depend on their order: each step
 * leaves money, shares or an open booking on the server, and the next step's assertions read that
 * state. Pages are opened from the OTC home grid by index (0 products on sale, 3 positions, 2
 * cancellation), and each page is finished before the next one is opened so that app.top() returns
 * the right page. Refusals are read from the latest toast through refused(), and successes from
 * app.notice().
 */
package cn.ixrira.page.trade.otc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * The OTC orders' rules as the stand-in keeps them and the pages show them: an amount off the
 * product's step or beyond the money is refused; a redemption beyond the shares is refused, one
 * within them gives the money back; a booked redemption freezes its shares until it is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class OTCOrderRulesTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void ordersOffTheRulesAreRefusedRedemptionsPayBackAndABookingFreezesItsSharesUntilCancelled() throws Exception {
		app.startAndLogIn();
		// The test reaches the grid's items by index (0, 3 and 2 below), so it depends on their
		// order.
		AdapterView<?> grid = (AdapterView<?>) ((OTCHomePage) app.business("OTC期权")).findViewById(R.id.otchome_gv_common);

		// 稳健收益1号 takes 50000 yuan and up by 1000: 55500 is off the step, 190000 beyond the money
		Page onSale = app.click(grid, 0);
		ListView products = (ListView) ((PageSwitcher) onSale.findViewById(R.id.otchome_pageswitcher)).getPage(0).findViewById(R.id.otcproducts_lv_products);
		// The product list is on the switcher's first page. Waiting for two rows makes sure the
		// list's answer has arrived before row 0 is clicked.
		StockTrading.waitFor(() -> StockTrading.rows(products).size() == 2);
		StockTrading.row(products, 0).findViewById(R.id.home_tv_entrust).performClick();
		// The click only queues the new page; idle() runs the looper so that top() returns the
		// entrust page.
		StockTrading.idle();
		OTCEntrustPage entrust = (OTCEntrustPage) app.top();
		((CheckBox) entrust.findViewById(R.id.dlg_cb)).setChecked(true);
		// The same page is used for both refusals. refused() resets the toasts first, so the
		// second assertion cannot read the first message.
		assertEquals("认购金额须按1000.00元递增", refused(entrust, R.id.dlg_edt_buyval, R.id.dlg_tv_ok, "55500"));
		assertEquals("可用资金不足，最多可用180000.00元", refused(entrust, R.id.dlg_edt_buyval, R.id.dlg_tv_ok, "190000"));
		// Finishing both pages returns to the OTC home, so the next grid click opens on top of it.
		entrust.finish();
		onSale.finish();

		// 安心理财2号's 20000 shares: 25000 are refused, 5000 redeemed for their money
		Page positions = app.click(grid, 3);
		ListView held = (ListView) positions.findViewById(R.id.mine_lv_position);
		StockTrading.waitFor(() -> StockTrading.rows(held).size() == 1);
		StockTrading.row(held, 0).findViewById(R.id.item_tv_redeem).performClick();
		StockTrading.idle();
		Page redeem = app.top();
		assertEquals("可用份额不足，可用20000.00份", refused(redeem, R.id.otcredeem_edt_amount, R.id.otcredeem_tv_ok, "25000"));
		StockTrading.text(redeem, R.id.otcredeem_edt_amount, "5000");
		redeem.findViewById(R.id.otcredeem_tv_ok).performClick();
		// The order is only sent once the confirm list dialog is accepted, which app.ok does.
		app.ok(ConfirmListDialog.class);
		assertEquals("委托已提交，委托编号：1，已成交", app.notice());
		redeem.finish();
		TextView available = (TextView) positions.findViewById(R.id.item_tv_kyje);
		// Worked number: the 180000.00 available before the redemption, plus the 5000.00 from
		// redeeming 5000 shares, gives 185000.00.
		StockTrading.waitFor(() -> "185000.00".equals(available.getText().toString()));

		// 10000 of the 15000 left booked for redemption from the position's detail: 5000 stay available
		held.performItemClick(null, 1, 1);
		StockTrading.idle();
		Page detail = app.top();
		detail.findViewById(R.id.recorddetail_btn_other).performClick();
		StockTrading.idle();
		Page book = app.top();
		StockTrading.text(book, R.id.otcyyredeem_edt_amount, "10000");
		book.findViewById(R.id.otcyyredeem_tv_ok).performClick();
		app.ok(ConfirmListDialog.class);
		assertEquals("预约已提交，委托编号：2", app.notice());
		book.finish();
		detail.finish();
		// The row reads name, code, shares held, then available shares: 20000 - 5000 redeemed
		// leaves 15000 held, and booking 10000 of them leaves 5000 available.
		StockTrading.waitFor(() -> StockTrading.rows(held).get(0).startsWith("安心理财2号 SA0002 15000.00 5000.00 "));
		positions.finish();

		// cancelled from the cancel page, the booking leaves the list and its shares are free
		Page cancel = app.click(grid, 2);
		ListView open = (ListView) cancel.findViewById(R.id.yycancel_lv);
		StockTrading.waitFor(() -> StockTrading.rows(open).size() == 1);
		// Only the shape of the two eight-digit fields is checked. The message argument prints the
		// actual row when the match fails.
		assertTrue(StockTrading.rows(open).get(0), StockTrading.rows(open).get(0).matches("安心理财2号 \\d{8} 预约赎回 10000.00 \\d{8} 已报 撤单"));
		assertEquals("撤单成功，委托编号：2", app.cancelFirst(open));
		StockTrading.waitFor(() -> StockTrading.rows(open).isEmpty());
		cancel.finish();
		// A new positions page is opened so that its list is loaded after the cancellation; all
		// 15000 shares show as available again.
		ListView after = (ListView) app.click(grid, 3).findViewById(R.id.mine_lv_position);
		StockTrading.waitFor(() -> Arrays.asList("安心理财2号 SA0002 15000.00 15000.00 15000.00 300.00 赎回").equals(StockTrading.rows(after)));
	}

	/** Enters the amount on an order page, submits and confirms it, and gives the tip it is refused with. */
	private String refused(Page page, int amount, int ok, String value) throws InterruptedException {
		// Clearing the toasts first makes the wait below stop only on a toast raised by this
		// submission.
		ShadowToast.reset();
		StockTrading.text(page, amount, value);
		page.findViewById(ok).performClick();
		app.ok(ConfirmListDialog.class);
		// The refusal arrives after the click, so the toast is polled instead of being read
		// straight away.
		StockTrading.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
