/*
 * Walks the new-stock home from a logged-in start in one test. It uses the day's two issues, with
 * limits of 8000 and 6500 shares, and 180000.00 available. The static
 * DataModule.G_IS_NEWNEWSTOCK_ENABLED decides what grid entry 0 opens. Waited for as true, it
 * opens the full-limit list; set false before the home is opened again, it opens the
 * money-averaged one. The combined page's amount fields are reached through amount, by the row's
 * position.
 */
package cn.ixrira.page.trade.newstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.dlg.InteractDialog;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.page.Page;

/**
 * New-stock subscription from the app's start after a login, against the stand-in: the trade
 * tab's new-stock home lists the day's new stocks with the account's limit; a combined
 * subscription above the limit is refused, within it goes through and shows with its ballot
 * numbers; the money-averaged subscription splits the money as the page computes.
 */
@RunWith(RobolectricTestRunner.class)
public class NewStockJobTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void theDaysNewStocksAreSubscribedWithinTheLimitAndShowTheirNumbers() throws Exception {
		app.startAndLogIn();
		// the home's switches (content/switches.txt) turn the full-limit subscription on
		StockTrading.waitFor(() -> DataModule.G_IS_NEWNEWSTOCK_ENABLED);
		NSHomePage ns = (NSHomePage) app.business("新股申购");
		AdapterView<?> grid = (AdapterView<?>) ns.findViewById(R.id.nshome_gv_common);
		assertEquals(Arrays.asList("顶格申购", "组合申购", "单只申购", "撤单"), StockTrading.rows(grid));

		// today's two new stocks, each at the most the account's limit in its market (8000 and 6500 shares)
		Page full = app.click(grid, 0);
		ListView stocks = (ListView) full.findViewById(R.id.nsfulllimit_listview);
		TextView hint = (TextView) full.findViewById(R.id.nsfulllimit_tv_hint);
		StockTrading.waitFor(() -> hint.getText().length() > 0);
		assertEquals(Arrays.asList("远航物流 732357 9.65 8000 77200.00", "绿源环保 300977 21.10 6500 137150.00"), StockTrading.rows(stocks));
		// 8000 x 9.65 = 77200.00 and 6500 x 21.10 = 137150.00 make 214350.00, which is more than
		// the 180000.00 available, hence the warning.
		assertTrue(hint.getText().toString(), hint.getText().toString().endsWith("如果全部中签，您的可用资金不足，请注意预留足够资金。"));
		full.finish();

		// combined: 7000 shares above the limit is warned of and refused, 6000 goes through
		Page combine = app.click(grid, 1);
		LinearLayout rows = (LinearLayout) combine.findViewById(R.id.nscombine_ll_content);
		// The second row's hint is filled only after the rows exist, so both the row count and the
		// hint are waited for.
		StockTrading.waitFor(() -> rows.getChildCount() == 2 && amount(rows, 1).getHint() != null);
		assertEquals("上限8000股", amount(rows, 0).getHint().toString());
		assertEquals("上限6500股", amount(rows, 1).getHint().toString());
		rows.getChildAt(0).performClick();
		rows.getChildAt(1).performClick();
		amount(rows, 0).setText("3000");
		amount(rows, 1).setText("7000");
		// Typing 7000, above the 6500 limit, already brings the warning notice, before any submit.
		assertEquals("申购份额大于最大可申购份额，委托可能不成功!", app.notice());
		combine.findViewById(R.id.nscombine_btn_submit).performClick();
		app.ok(InteractDialog.class);
		// The submit then passes the dialog, but it is refused by a toast naming the 6500-share
		// limit.
		assertEquals("绿源环保的申购数量超过您的申购额度6500股", ShadowToast.getTextOfLatestToast());
		amount(rows, 1).setText("6000");
		// 3000 x 9.65 = 28950.00 and 6000 x 21.10 = 126600.00, the money of each row.
		assertEquals("28950.00 126600.00", StockTrading.texts(rows.getChildAt(0).findViewById(R.id.item_tv_money)) + " "
				+ StockTrading.texts(rows.getChildAt(1).findViewById(R.id.item_tv_money)));
		combine.findViewById(R.id.nscombine_btn_submit).performClick();
		app.ok(InteractDialog.class);
		assertTrue(app.notice().startsWith("申购委托已提交"));
		combine.finish();

		// the ballot numbers: one for each 1000 shares in Shanghai, each 500 in Shenzhen
		Page numbers = app.click(ns.findViewById(R.id.nshome_lv_others), 3);
		List<String> lines = StockTrading.rows((ListView) numbers.findViewById(R.id.recordslist_listview));
		// The 3000 shares in Shanghai give 3 numbers and the 6000 in Shenzhen give 6000 / 500 =
		// 12. The 300977 issue is listed first.
		assertTrue(lines.toString(), lines.get(0).startsWith("绿源环保 000000001 12 ") && lines.get(1).startsWith("远航物流 100000001 3 "));
		numbers.finish();
		ns.finish();

		// money averaged (the switch off): 180000 yuan split evenly, each part in whole lots within the limit
		DataModule.G_IS_NEWNEWSTOCK_ENABLED = false;
		ns = (NSHomePage) app.business("新股申购");
		Page avg = app.click(ns.findViewById(R.id.nshome_gv_common), 0);
		TextView left = (TextView) avg.findViewById(R.id.nsmoneyavg_tv_hint);
		StockTrading.waitFor(() -> left.getText().length() > 0);
		// 180000 / 2 = 90000 each. 90000 / 9.65 is about 9326 shares, capped at the 8000 limit.
		// 90000 / 21.10 is about 4265, rounded down to 4000 (84400.00).
		assertEquals(Arrays.asList("远航物流 732357 9.65 8000 77200.00", "绿源环保 300977 21.10 4000 84400.00"),
				StockTrading.rows((ListView) avg.findViewById(R.id.nsmoneyavg_listview)));
		// 77200.00 + 84400.00 = 161600.00 is spent and 180000.00 - 161600.00 = 18400.00 is left.
		// What the first stock's cap leaves of its half is not moved to the second stock.
		assertEquals("您申购新股的总金额为161600.00元, 剩余可用金额为18400.00元.", left.getText().toString());
	}

	private static EditText amount(LinearLayout rows, int i) {
		// i is the row's position in the combined page's content layout, 0 for the first issue.
		View row = rows.getChildAt(i);
		return (EditText) row.findViewById(R.id.item_edt_amount);
	}
}
