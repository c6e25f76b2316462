/*
 * Runs a full Shanghai-HK connect session from the trade tab's 港股通 entry, step by step. It covers
 * a buy that fills, checked in the money and positions; a sell that stays open and is cancelled;
 * then a vote on a proposal, checked in the proposals list and the report results. The private
 * order helper fills the connect's own entrust form and returns the last price it showed. That
 * price is then the basis for the expected positions and balance.
 */
package cn.ixrira.page.trade.hgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.tangram.form.FormView;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * Shanghai-HK connect trading from the app's start after a login, against the stand-in: the trade
 * tab's 港股通 opens its home; a Hong Kong stock bought in Hong Kong dollars, its page showing the
 * exchange rate and the ten levels of its bid/ask, fills and shows in the connect's money and positions; a sell above the price stays open and is cancelled; a vote on a
 * proposal of the stock's meeting is cast and shows in the proposals and the report results.
 */
@RunWith(RobolectricTestRunner.class)
public class HGTTradingJobTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void buysShowsInAssetsCancelsAnOpenSellAndVotes() throws Exception {
		app.startAndLogIn();
		// business finds the entry by its row text, and the cast fails if the page on top is not
		// the connect's home.
		HGTHomePage home = (HGTHomePage) app.business("港股通");

		// buy 100 腾讯控股 above its price: it fills at the current price, in Hong Kong dollars
		Page buy = app.click(home.findViewById(R.id.hgthome_gv_common), 0);
		// The stock is at position 0 of the connect's grid. The order goes in above the price, and
		// the price it fills at is the last price returned here, not the 310.000 typed in.
		String last = order(buy, "00700", "310.000", "100");
		KVTextLayer mmp = (KVTextLayer) ((ChartView) buy.findViewById(R.id.hgtentrust_cv_mmp)).getLayerByTag("layer_mmp");
		assertEquals("0.86120", mmp.getKVTextAtom("exchangerate").getText());
		// the bid/ask of the HGT market's 00700 fills all ten levels, in its three decimals, around the price
		StockTrading.waitFor(() -> mmp.getKVTextAtom("sell5").getLabel().matches("\\d+\\.\\d{3}"));
		// Asks must rise from level 1 to level 5 and bids must fall, so the book lies around the
		// price.
		assertTrue(Double.parseDouble(mmp.getKVTextAtom("sell5").getLabel()) > Double.parseDouble(mmp.getKVTextAtom("sell1").getLabel()));
		assertTrue(Double.parseDouble(mmp.getKVTextAtom("buy5").getLabel()) < Double.parseDouble(mmp.getKVTextAtom("buy1").getLabel()));
		assertTrue(app.notice().endsWith("，已成交"));
		buy.finish();
		Page assets = app.click(home.findViewById(R.id.hgthome_gv_common), 3);
		List<String> rows = StockTrading.rows((ListView) assets.findViewById(R.id.hgtassets_listview));
		assertEquals(1, rows.size());
		// The row is built from the returned last price, so it works whatever price the server
		// quotes.
		assertTrue(rows.get(0), rows.get(0).startsWith("腾讯控股 00700 100 100 " + last + " " + last + " "));
		Page balance = ((PageSwitcher) assets.findViewById(R.id.hgtassets_switcher)).getPage(0);
		// The start balance is 50000. With a last price of 300.000, for example, the balance shows
		// 50000 - 300.000 × 100 = 20000.00.
		assertEquals(String.format("%.2f", 50000 - Double.parseDouble(last) * 100), ((TextView) balance.getView().findViewWithTag("enable_balance")).getText().toString());
		assets.finish();

		// sell them above the price: the order stays open until it is cancelled
		Page sell = app.click(home.findViewById(R.id.hgthome_gv_common), 1);
		// A sell at 320.000, above the price, does not fill, so the cancel list below has exactly
		// one row.
		order(sell, "00700", "320.000", "100");
		assertFalse(app.notice().contains("已成交"));
		sell.finish();
		Page cancel = app.click(home.findViewById(R.id.hgthome_gv_common), 2);
		ListView open = (ListView) cancel.findViewById(R.id.hgtcancel_listview);
		rows = StockTrading.rows(open);
		assertEquals(1, rows.size());
		// The row ends with the cancel button's text, and \S+ allows any single word in the second
		// column.
		assertTrue(rows.get(0), rows.get(0).matches("腾讯控股 \\S+ 320.000 100 0 已报 撤单"));
		assertTrue(app.cancelFirst(open).startsWith("撤单成功"));
		assertEquals(0, StockTrading.rows(open).size());
		cancel.finish();

		// the proposals of 腾讯控股's meetings: vote on the first one
		Page proposals = app.click(home.findViewById(R.id.hgthome_lv_others), 4);
		ListView lv = (ListView) proposals.findViewById(R.id.hgtvoteinfo_listview);
		assertTrue(StockTrading.rows(lv).get(0), StockTrading.rows(lv).get(0).startsWith("腾讯控股 00700 未投票 审议及批准年度经审核财务报表 公告编号 2024001 议案编号 1"));
		// The vote button is tapped on a row view built from the adapter, not on the one drawn on
		// screen.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.item_tv_vote).performClick();
		StockTrading.idle();
		Page vote = app.top();
		FormView form = (FormView) vote.findViewById(R.id.hgtvote_form);
		// The stock's name in the form shows that the proposal's data has loaded, so the values
		// typed next are not overwritten.
		StockTrading.waitFor(() -> ((TextView) form.getItem(R.id.hgtvote_item_codeitem).getView("val_name")).getText().length() > 0);
		// The counts are 80 for, 10 against and 10 abstaining, which add up to 100, the number of
		// shares bought above.
		String[] values = { "2024001", "1", "80", "10", "10" };
		int[] items = { R.id.hgtvote_item_noticeno, R.id.hgtvote_item_billno, R.id.hgtvote_item_agreeamount, R.id.hgtvote_item_disagreeamount, R.id.hgtvote_item_giveupmount };
		for (int i = 0; i < items.length; i++) {
			((EditText) form.getItem(items[i]).getView("val")).setText(values[i]);
		}
		form.getItem(R.id.hgtvote_item_btns).getView("btn_submit").performClick();
		StockTrading.idle();
		app.ok(ConfirmListDialog.class);
		assertEquals("投票已申报，申报编号：1", app.notice());
		vote.finish();
		// Lets the proposals page refresh after the vote page closes, before its first row is read
		// again.
		StockTrading.idle();
		assertTrue(StockTrading.rows(lv).get(0), StockTrading.rows(lv).get(0).startsWith("腾讯控股 00700 已投票 "));
		proposals.finish();
		Page results = app.click(home.findViewById(R.id.hgthome_lv_others), 6);
		// The report results open on switcher page 0, whose list must hold exactly the vote just
		// cast.
		Page votes = ((PageSwitcher) results.findViewById(R.id.hgtresulthome_pageswitcher)).getPage(0);
		rows = StockTrading.rows((ListView) votes.findViewById(R.id.recordslist_listview));
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("腾讯控股 00700 2024001 1 80 10 10 "));
	}

	/** On the buy or sell page: the code, the price, the amount, submitted and confirmed; gives the last price the page showed. */
	private String order(Page page, String code, String price, String amount) throws InterruptedException {
		// Unlike StockTrading.order, the price here is always typed in, so it must not be null.
		FormView form = (FormView) page.findViewById(R.id.hgtentrust_form);
		TextView name = (TextView) form.getItem(R.id.hgtentrust_item_name).getView("val");
		((EditText) form.getItem(R.id.hgtentrust_item_code).getView("val")).setText(code);
		StockTrading.waitFor(() -> name.getText().length() > 0);
		((EditText) form.getItem("hgtentrust_priceitem").getView("val")).setText(price);
		((EditText) form.getItem(R.id.hgtentrust_item_amount).getView("val")).setText(amount);
		// Read before the submit, while the form still holds the price info of this quote.
		String last = ((TextView) form.getItem(R.id.hgtentrust_item_priceinfo).getView("val1")).getText().toString();
		form.getItem("hgtentrust_btnsitem").getView("btn_submit").performClick();
		StockTrading.idle();
		app.ok(ConfirmListDialog.class);
		return last;
	}
}
