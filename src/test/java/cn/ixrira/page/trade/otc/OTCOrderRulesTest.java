package cn.ixrira.page.trade.otc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.dlg.ConfirmDialog;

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

	private final OTCApp app = new OTCApp();

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void ordersOffTheRulesAreRefusedRedemptionsPayBackAndABookingFreezesItsSharesUntilCancelled() throws Exception {
		app.startAndLogIn();
		AdapterView<?> grid = (AdapterView<?>) app.openHome().findViewById(R.id.otchome_gv_common);

		// 稳健收益1号 takes 50000 yuan and up by 1000: 55500 is off the step, 190000 beyond the money
		Page onSale = app.click(grid, 0);
		ListView products = (ListView) ((PageSwitcher) onSale.findViewById(R.id.otchome_pageswitcher)).getPage(0).findViewById(R.id.otcproducts_lv_products);
		OTCApp.waitFor(() -> OTCApp.rows(products).size() == 2);
		OTCEntrustPage entrust = app.entrust(products, 0);
		((CheckBox) entrust.findViewById(R.id.dlg_cb)).setChecked(true);
		assertEquals("认购金额须按1000.00元递增", refused(entrust, R.id.dlg_edt_buyval, R.id.dlg_tv_ok, "55500"));
		assertEquals("可用资金不足，最多可用180000.00元", refused(entrust, R.id.dlg_edt_buyval, R.id.dlg_tv_ok, "190000"));
		entrust.finish();
		onSale.finish();

		// 安心理财2号's 20000 shares: 25000 are refused, 5000 redeemed for their money
		Page positions = app.click(grid, 3);
		ListView held = (ListView) positions.findViewById(R.id.mine_lv_position);
		OTCApp.waitFor(() -> OTCApp.rows(held).size() == 1);
		OTCApp.row(held, 0).findViewById(R.id.item_tv_redeem).performClick();
		OTCApp.idle();
		Page redeem = app.top();
		assertEquals("可用份额不足，可用20000.00份", refused(redeem, R.id.otcredeem_edt_amount, R.id.otcredeem_tv_ok, "25000"));
		OTCApp.text(redeem, R.id.otcredeem_edt_amount, "5000");
		redeem.findViewById(R.id.otcredeem_tv_ok).performClick();
		app.confirm();
		assertEquals("委托已提交，委托编号：1，已成交", app.notice());
		redeem.finish();
		TextView available = (TextView) positions.findViewById(R.id.item_tv_kyje);
		OTCApp.waitFor(() -> "185000.00".equals(available.getText().toString()));

		// 10000 of the 15000 left booked for redemption from the position's detail: 5000 stay available
		held.performItemClick(null, 1, 1);
		OTCApp.idle();
		Page detail = app.top();
		detail.findViewById(R.id.recorddetail_btn_other).performClick();
		OTCApp.idle();
		Page book = app.top();
		OTCApp.text(book, R.id.otcyyredeem_edt_amount, "10000");
		book.findViewById(R.id.otcyyredeem_tv_ok).performClick();
		app.confirm();
		assertEquals("预约已提交，委托编号：2", app.notice());
		book.finish();
		detail.finish();
		OTCApp.waitFor(() -> OTCApp.rows(held).get(0).startsWith("安心理财2号 SA0002 15000.00 5000.00 "));
		positions.finish();

		// cancelled from the cancel page, the booking leaves the list and its shares are free
		Page cancel = app.click(grid, 2);
		ListView open = (ListView) cancel.findViewById(R.id.yycancel_lv);
		OTCApp.waitFor(() -> OTCApp.rows(open).size() == 1);
		assertTrue(OTCApp.rows(open).get(0), OTCApp.rows(open).get(0).matches("安心理财2号 \\d{8} 预约赎回 10000.00 \\d{8} 已报 撤单"));
		OTCApp.row(open, 0).findViewById(R.id.item_tv_cancel).performClick();
		OTCApp.idle();
		app.dialog(ConfirmDialog.class).findViewById(R.id.dlg_tv_ok).performClick();
		assertEquals("撤单成功，委托编号：2", app.notice());
		OTCApp.waitFor(() -> OTCApp.rows(open).isEmpty());
		cancel.finish();
		ListView after = (ListView) app.click(grid, 3).findViewById(R.id.mine_lv_position);
		OTCApp.waitFor(() -> Arrays.asList("安心理财2号 SA0002 15000.00 15000.00 15000.00 300.00 赎回").equals(OTCApp.rows(after)));
	}

	/** Enters the amount on an order page, submits and confirms it, and gives the tip it is refused with. */
	private String refused(Page page, int amount, int ok, String value) throws InterruptedException {
		ShadowToast.reset();
		OTCApp.text(page, amount, value);
		page.findViewById(ok).performClick();
		app.confirm();
		OTCApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
