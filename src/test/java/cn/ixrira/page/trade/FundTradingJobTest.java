/*
 * Runs one long fund session after a login. Each step finishes its pages and idles before the next
 * step opens a page from a home page. Each submit's notice is compared whole, so the request
 * numbers, shares and money must all match. The numbers 1, 2 and 3 rise through the session, so
 * reordering or removing a step changes them. The last check adds up every buy and redeem of the
 * session.
 */
package cn.ixrira.page.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.tangram.form.FormView;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * The fund trading job from the app's start, after a login on the trade tab: an open fund bought
 * and redeemed shows in the shares and the requests, a plan is set up and listed, a LOF and an
 * ETF are bought and a held LOF redeemed from the fund home, and cash management's setting is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class FundTradingJobTest {

	@Rule
	public final StockTrading app = new StockTrading();
	/**
	 * FundPages wraps this same rule instance, so its clicks and waits act on this test's app.
	 */
	private final FundPages pages = new FundPages(app);

	@Test
	public void openFundPlanEtfLofAndCashManagement() throws Exception {
		app.startAndLogIn();

		// open funds: the purchase list's fund bought for 10000 yuan at its net value 1.2345
		Page home = app.business("基金交易");
		// Grid entry 1 of the fund-trading home opens the purchase fund list. Entry 3 below opens
		// the shares, and entries 4 and 5 open the plan pages.
		Page list = pages.click(home, R.id.ofhome_gv_common, 1);
		Page entrust = pages.clickIn((ListView) list.findViewById(R.id.fundlist_listview), "100001", R.id.item_tv_entrust);
		FormView form = (FormView) entrust.findViewById(R.id.ofentrust_form);
		// Waiting for the name makes sure the form has loaded fund 100001 before the money is
		// typed.
		StockTrading.waitFor(() -> "蓝筹精选混合".equals(form.getItem(R.id.ofentrust_item_name).getValue("val")));
		((EditText) form.getItem(R.id.ofentrust_item_money).getView("val")).setText("10000");
		// 10000 / 1.2345 = 8100.4455, which shows as 8100.45 shares.
		assertEquals("申购委托已提交，委托编号：1，份额：8100.45", pages.submit(form.getItem(R.id.ofentrust_item_btns).getView("btn_submit")));
		entrust.finish();
		list.finish();
		StockTrading.idle();

		// its shares: 1000 of them redeemed from the row's redeem button
		Page shares = pages.click(home, R.id.ofhome_gv_common, 3);
		ListView lv = (ListView) shares.findViewById(R.id.ofshare_listview);
		Page redeem = pages.clickIn(lv, "100001", R.id.item_tv_redeem);
		FormView rf = (FormView) redeem.findViewById(R.id.ofredeem_form);
		// A balance of 8100.45 shows that the purchase reached the shares before the redeem.
		StockTrading.waitFor(() -> "8100.45".equals(rf.getItem(R.id.ofredeem_item_balance).getValue("val")));
		((EditText) rf.getItem(R.id.ofredeem_item_share).getView("val")).setText("1000");
		// 1000 shares × 1.2345 = 1234.50 yuan.
		assertEquals("赎回委托已提交，委托编号：2，金额：1234.50", pages.submit(rf.getItem(R.id.ofredeem_item_btns).getView("btn_submit")));
		redeem.finish();
		StockTrading.idle();
		// After the redeem, the shares row drops to 8100.45 - 1000 = 7100.45.
		StockTrading.waitFor(() -> StockTrading.rows(lv).toString().contains("蓝筹精选混合 100001 7100.45 1.2345"));
		shares.finish();
		StockTrading.idle();

		// both requests in the request query
		Page orders = pages.click(home, R.id.ofhome_lv_others, 0);
		ListView ol = (ListView) orders.findViewById(R.id.oforderrecords_listview);
		// Waits for more than two rows before reading the first two. The newest request, the
		// redeem, is row 0.
		StockTrading.waitFor(() -> ol.getAdapter().getCount() > 2);
		List<String> rows = StockTrading.rows(ol);
		// The eight-digit field is matched by pattern rather than by value, and the trailing .*
		// ignores the rest of the row.
		assertTrue(rows.get(0), rows.get(0).matches("蓝筹精选混合 \\d{8} 赎回 2 1234.50 1000.00 已受理 .*"));
		assertTrue(rows.get(1), rows.get(1).matches("蓝筹精选混合 \\d{8} 申购 1 10000.00 8100.45 已受理 .*"));
		orders.finish();
		StockTrading.idle();

		// a plan of the fund set up from the plan funds' list, then listed
		Page planFunds = pages.click(home, R.id.ofhome_gv_common, 4);
		Page plan = pages.clickIn((ListView) planFunds.findViewById(R.id.pffundlist_listview), "100001", R.id.item_tv_entrust);
		FormView pf = (FormView) plan.findViewById(R.id.pfentrust_form);
		// Both waits make sure the plan form has its minimum money and its three period choices
		// before any value is typed.
		StockTrading.waitFor(() -> "100.00".equals(pf.getItem(R.id.pfentrust_item_min_money).getValue("val")));
		StockTrading.waitFor(() -> ((Spinner) pf.getItem(R.id.pfentrust_item_period).getView("val")).getCount() == 3);
		((EditText) pf.getItem(R.id.pfentrust_item_allmoney).getView("val")).setText("6000");
		((EditText) pf.getItem(R.id.pfentrust_item_money).getView("val")).setText("500");
		// A total of 6000 at 500 a payment covers twelve payments. The agreement takes the next
		// number, 3.
		assertEquals("定投协议已签订，协议号：3", pages.submit(pf.getItem(R.id.pfentrust_item_btns).getView("btn_submit")));
		plan.finish();
		planFunds.finish();
		StockTrading.idle();
		Page plans = pages.click(home, R.id.ofhome_gv_common, 5);
		ListView ppl = (ListView) plans.findViewById(R.id.pfposition_listview);
		StockTrading.waitFor(() -> ppl.getAdapter().getCount() > 1);
		assertEquals("蓝筹精选混合 100001 500.00 每月 总额到期 1日 终止", StockTrading.rows(ppl).get(0));
		plans.finish();
		home.finish();
		StockTrading.idle();

		// fund home: a Shanghai LOF bought with money, at its net value 1.05
		Page fundHome = app.business("基金理财");
		PageSwitcher tabs = (PageSwitcher) fundHome.findViewById(R.id.fundhome_pageswitcher);
		// Entry 5 of the first tab's grid opens the LOF purchase form, and entry 2 below opens the
		// redeem form.
		Page lof = pages.click(tabs.getPage(0), R.id.commonhome_gv_common, 5);
		FormView lf = (FormView) lof.findViewById(R.id.lofentrust_form);
		((EditText) lf.getItem("lofentrust_codeitem").getView("val")).setText("501018");
		// The name appears only after the code has been looked up, so the money is typed after it.
		StockTrading.waitFor(() -> "稳健原油LOF".equals(lf.getItem("lofentrust_nameitem").getValue("val")));
		((EditText) lf.getItem("lofentrust_moneyitem").getView("val")).setText("10500");
		// 10500 / 1.05 = 10000 shares.
		assertEquals("申购委托已提交，份额：10000，金额：10500.00", pages.submit(lf.getItem("lofentrust_btnsitem").getView("btn_submit")));
		lof.finish();
		StockTrading.idle();

		// a Shenzhen LOF held from before today: 1000 of its 5000 redeemed at its net value 1.86
		Page ifRedeem = pages.click(tabs.getPage(0), R.id.commonhome_gv_common, 2);
		FormView rr = (FormView) ifRedeem.findViewById(R.id.ifredeem_form);
		((EditText) rr.getItem("ifredeem_codeitem").getView("val")).setText("161005");
		// The share field reads 5000 once the holding of 161005 has loaded.
		StockTrading.waitFor(() -> "5000".equals(String.valueOf(rr.getItem(R.id.ifredeem_item_share).getValue("val"))));
		((EditText) rr.getItem("ifredeem_amountitem").getView("val")).setText("1000");
		// 1000 × 1.86 = 1860.00.
		assertEquals("赎回委托已提交，份额：1000，金额：1860.00", pages.submit(rr.getItem("ifredeem_btnsitem").getView("btn_submit")));
		ifRedeem.finish();
		StockTrading.idle();

		// and an ETF's unit bought at its price
		tabs.setCurrentItem(1);
		// The ETF entry sits on the second tab, so the tab is switched and idled before its page
		// is used.
		StockTrading.idle();
		Page etf = pages.click(tabs.getPage(1), R.id.commonhome_gv_common, 0);
		FormView ef = (FormView) etf.findViewById(R.id.etfentrust_form);
		((EditText) ef.getItem(R.id.etfentrust_item_code).getView("val_code")).setText("510050");
		// Both limits must be loaded before the amount is typed.
		StockTrading.waitFor(() -> "10000".equals(String.valueOf(ef.getItem(R.id.etfentrust_item_limitdown).getValue("val"))));
		StockTrading.waitFor(() -> "60000".equals(String.valueOf(ef.getItem(R.id.etfentrust_item_limitup).getValue("val"))));
		((EditText) ef.getItem(R.id.etfentrust_item_amount).getView("val")).setText("10000");
		// 24090.00 for 10000 units is 2.409 a unit.
		assertEquals("ETF申购委托已提交，份额：10000，金额：24090.00", pages.submit(ef.getItem(R.id.etfentrust_item_btns).getView("btn_submit")));
		etf.finish();
		fundHome.finish();
		StockTrading.idle();

		// cash management: the money kept back set to 20000
		Page cash = app.business("现金宝");
		ListView cl = (ListView) cash.findViewById(R.id.cwaccountlist_listview);
		Page set = pages.clickIn(cl, "5000.00", R.id.item_tv_set);
		FormView sf = (FormView) set.findViewById(R.id.cwmoneyset_form);
		((EditText) sf.getItem(R.id.cwmoneyset_item_money).getView("val")).setText("20000");
		assertEquals("预留金额已设置为20000.00元", pages.submit(sf.getItem(R.id.cwmoneyset_item_btns).getView("btn_submit")));
		set.finish();
		// The expected row below pairs the new 20000.00 reserve with the available money, and the
		// reserve does not reduce that money.
		StockTrading.idle();
		// what is left of the 180000 available: 180000 - 10000 + 1234.50 - 10500 + 1860 - 24090
		StockTrading.waitFor(() -> StockTrading.rows(cl).toString().contains("100001 人民币 20000.00 138504.50"));
	}
}
