/*
 * Places one order of each third-board type through order(), then checks that their effects show
 * together in the quote report and on the assets page. The orders must therefore run first and in
 * this order: the expected numbers 4 and 2002 to 2004, the positions and the balances all follow
 * from them. function() finds a function by name in every ListView under the business page.
 * order() looks up each form's view ids from names built on a per-type prefix, which lets one
 * method fill four different forms.
 */
package cn.ixrira.page.trade.thirdsec;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.page.trade.FundPages;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.tangram.form.FormView;

/**
 * Third-board trading from the app's start after a login, against the stand-in: from the trade
 * tab's third-board list a limit buy fills, a fixed-price buy declaration holds its money and is
 * listed in the quote report, a deal confirmation takes another member's declaration and a mutual
 * report confirmation fills the other member's report; the positions and the money show them. The
 * quote report's 查询 (a margin request) tells the ordinary login it is not logged in to margin and
 * leaves it logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdBoardJobTest {

	@Rule
	public final StockTrading app = new StockTrading();
	/**
	 * Submits a form's button and returns the notice it gives; it is built on the same app rule.
	 */
	private final FundPages pages = new FundPages(app);

	@Test
	public void eachOrderTypeGoesThroughAndShowsInTheAssetsAndTheQuoteReport() throws Exception {
		app.startAndLogIn();
		Page list = app.business("三板交易");

		// 星网科技 at the best ask the quote puts in: it fills at the last price, 8.60
		assertEquals("委托已提交，委托编号：4，已成交", order(function(list, "限价买入"), "tsentrustxj", "430517", null, "1000"));
		// 2000 青禾农业 declared at 3.00: 6000 held
		assertEquals("定价申报已提交，约定号：2002", order(function(list, "定价买入"), "tsentrustdj", "831266", "3.00", "2000"));
		// 1000 of another member's declaration 1001 (seat 390088) at its price
		assertEquals("成交确认已成交，委托编号：2003", order(function(list, "成交确认买入"), "tsentrustqr", "430517", "8.80", "1000", "1001", "390088"));
		// the other member's mutual report 2001 naming the client's account
		assertEquals("互报成交确认已成交，委托编号：2004",
				order(function(list, "互报成交确认买入"), "tsentrustqrhb", "870388", "15.50", "5000", "2001", "390077", "0800000003"));

		// the quote report: the client's declaration (seat 390001) first, then the other members', 1001 with 19000 left
		Page report = function(list, "挂牌报价");
		ListView rows = (ListView) report.findViewById(R.id.tsdjreportquote_listview);
		// Four rows come back: the client's own declaration with seat 390001, then three from
		// other members.
		StockTrading.waitFor(() -> StockTrading.rows(rows).size() == 4);
		assertEquals(Arrays.asList("青禾农业 831266 买入 3.00 2000 2002 390001", "海川医疗 870388 卖出 15.80 8000 1003 390077",
				"青禾农业 831266 买入 3.10 50000 1002 390066", "星网科技 430517 卖出 8.80 19000 1001 390088"), StockTrading.rows(rows));
		// 查询 asks for the short-selling limit as margin (3633): the ordinary login is told so and stays, as the assets show
		StockTrading.text(report, "tsdjreportquote_edt_input", "430517");
		StockTrading.click(report, "tsdjreportquote_tv_search");
		// The margin refusal arrives as a tip, and the test goes on only once that text is shown.
		StockTrading.waitForTip("您的账号未登录融资融券业务");
		report.finish();
		// idle() lets the report page close before the next function is opened from the list.
		StockTrading.idle();

		Page assets = function(list, "资金股份");
		ListView lv = (ListView) assets.findViewById(R.id.tsassets_listview);
		StockTrading.waitFor(() -> StockTrading.rows(lv).size() == 2);
		// Worked numbers for the first row: 1000 bought at 8.60 plus 1000 at 8.80 gives 2000
		// shares at a cost of 8.70; 2000 × 8.60 = 17200.00; (8.60 − 8.70) × 2000 = −200.00. For
		// the second row, 5000 × 15.66 = 78300.00 and (15.66 − 15.50) × 5000 = 800.00.
		assertEquals(Arrays.asList("星网科技 430517 2000 0 8.70 8.60 17200.00 -200.00 委托", "海川医疗 870388 5000 0 15.50 15.66 78300.00 800.00 委托"),
				StockTrading.rows(lv));
		// The balance chart is on a sub-page of the assets page, reached through
		// TradeImpl.findPageById.
		KVTextLayer balance = (KVTextLayer) ((ChartView) ((cn.ixrira.page.trade.TradeImpl) assets).findPageById(R.id.tsassets_balance)
				.findViewById(R.id.tsbalance_chartview)).getLayerByTag("layer_balance");
		// 200000 less 8600, 8800 and 77500 paid; 6000 more held for the declaration
		StockTrading.waitFor(() -> "105100.00".equals(balance.getKVTextAtom("current_balance").getText()));
		// The available figure is the current balance less the hold: 105100.00 − 6000.00 =
		// 79100.00.
		assertEquals("79100.00", balance.getKVTextAtom("enable_balance").getText());
		assets.finish();
	}

	/** Opens the function of the third-board list named so. */
	private Page function(Page list, String name) throws InterruptedException {
		// Items are read from each adapter, not from the rows on screen, and the first item whose
		// map has that name is clicked.
		for (ListView lv : lists(list.getView())) {
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				if (name.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("name"))) {
					lv.performItemClick(null, i, i);
					// The page opened by the click only exists after the looper has run.
					StockTrading.idle();
					return app.top();
				}
			}
		}
		// A name found in no list fails the test, with the name as the message.
		throw new AssertionError(name);
	}

	/**
	 * Collects ListViews depth first without looking inside a ListView, so lists nested in list
	 * rows are not searched.
	 */
	private static java.util.List<ListView> lists(View v) {
		java.util.List<ListView> r = new java.util.ArrayList<ListView>();
		if (v instanceof ListView) {
			r.add((ListView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				r.addAll(lists(((ViewGroup) v).getChildAt(i)));
			}
		}
		return r;
	}

	/**
	 * On an order page (its ids starting with prefix): the code (the page then asks for its quote),
	 * the price if not null, the amount, then agreement number, seat and the other party's account
	 * as the page has them; submitted and confirmed, the page closed: the notice of the answer.
	 */
	private String order(Page page, String prefix, String code, String price, String amount, String... agreement) throws InterruptedException {
		// Ids are looked up by name, so every order page must use the same suffixes after its
		// prefix.
		FormView form = (FormView) page.findViewById(id(page, prefix + "_form"));
		((EditText) form.getItem(id(page, prefix + "_item_code")).getView("val_code")).setText(code);
		TextView name = (TextView) form.getItem(id(page, prefix + "_item_code")).getView("val_name");
		// Typing the code makes the page fetch the quote, which can put in a price (the limit buy
		// relies on this). Waiting for the name keeps the price and amount from being typed before
		// that answer fills the form.
		StockTrading.waitFor(() -> name.getText().length() > 0);
		if (price != null) {
			((EditText) form.getItem(id(page, prefix + "_item_price")).getView("val")).setText(price);
		}
		((EditText) form.getItem(id(page, prefix + "_item_amount")).getView("val")).setText(amount);
		// The agreement values fill these fields in this order, so at most three can be given.
		String[] items = { "_item_contractno", "_item_seatno", "_item_otheraccount" };
		for (int i = 0; i < agreement.length; i++) {
			((EditText) form.getItem(id(page, prefix + items[i])).getView("val")).setText(agreement[i]);
		}
		// The answer is read before the page is finished.
		String msg = pages.submit(form.getItem(id(page, prefix + "_item_btns")).getView("btn_submit"));
		page.finish();
		StockTrading.idle();
		return msg;
	}

	private static int id(Page page, String name) {
		// getIdentifier returns 0 when no id has that name.
		return page.getResources().getIdentifier(name, "id", page.getContext().getPackageName());
	}
}
