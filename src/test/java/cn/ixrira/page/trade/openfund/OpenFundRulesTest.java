/*
 * Runs one fund account through the purchase and redemption rules in a single test. Each step
 * opens pages from the fund home and closes them with back before the next. Fund 200001 is refused
 * for lack of an account, then its account is opened. A purchase over the 180000.00 available is
 * refused and 1000 goes through, a redemption over the 5000.00 shares held is refused, and the
 * purchase is cancelled. The helpers find the purchase form, type the money and wait for the
 * balance, while pages reports what a button's press brought back.
 */
package cn.ixrira.page.trade.openfund;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import cn.ixrira.page.trade.FundPages;
import cn.ixrira.dlg.ConfirmDialog;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.tangram.form.FormView;

/**
 * The rules of an open fund's purchase and redemption: a purchase needs an account with the
 * fund's company (opened after the risk notice) and the money, a redemption the shares; a cancel
 * gives the purchase's money back and takes its shares.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenFundRulesTest {

	@Rule
	public final StockTrading app = new StockTrading();
	/**
	 * Fields initialise in declaration order, so app already exists when FundPages receives it.
	 */
	private final FundPages pages = new FundPages(app);

	@Test
	public void purchaseNeedsTheAccountAndMoneyRedemptionTheSharesAndACancelUndoesIt() throws Exception {
		app.startAndLogIn();
		Page home = app.business("基金交易");

		// no account with the money fund's company yet
		FormView form = purchase(home, "200001");
		money(form, "1000");
		assertEquals("您尚未开立稳健基金管理有限公司的基金账户，请先开户", pages.refused(form.getItem(R.id.ofentrust_item_btns).getView("btn_submit")));
		// Two pages close: the purchase form and the fund list under it.
		back(2);

		// opened from the companies without an account, after the risk notice
		Page companies = pages.click(home, R.id.ofhome_lv_others, 3);
		pages.clickIn((ListView) companies.findViewById(R.id.ofcompanylist_listview), "稳健基金管理有限公司", R.id.item_tv_open);
		AlertDialog risk = ShadowAlertDialog.getLatestAlertDialog();
		// The alert's message must be the app's fund risk text.
		assertEquals(app.home.getString(R.string.txt_fund_risk), String.valueOf(((ShadowAlertDialog) Shadow.extract(risk)).getMessage()));
		risk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StockTrading.idle();
		FormView open = (FormView) app.top().findViewById(R.id.ofopen_form);
		assertEquals("开户成功，基金账号：990000100001", pages.submit(open.getItem(R.id.ofopen_item_btn).getView("btn")));
		// Closes the opening form and the company list.
		back(2);

		// more than the money available is refused; then bought, the balance shown less the money
		form = purchase(home, "200001");
		money(form, "200000");
		assertEquals("可用资金不足，可用180000.00元", pages.refused(form.getItem(R.id.ofentrust_item_btns).getView("btn_submit")));
		money(form, "1000");
		// Here 1000 yuan buys 1000.00 shares, as the notice shows.
		assertEquals("申购委托已提交，委托编号：1，份额：1000.00", pages.submit(form.getItem(R.id.ofentrust_item_btns).getView("btn_submit")));
		// 180000.00 - 1000.00 = 179000.00.
		balance(form, "179000.00");
		back(2);

		// more shares than held are not redeemed
		Page shares = pages.click(home, R.id.ofhome_gv_common, 3);
		ListView held = (ListView) shares.findViewById(R.id.ofshare_listview);
		FormView redeem = (FormView) pages.clickIn(held, "100002", R.id.item_tv_redeem).findViewById(R.id.ofredeem_form);
		// The redemption is tried only after the held balance of 5000.00 has loaded, so 5000.01 is
		// one hundredth of a share too many.
		StockTrading.waitFor(() -> "5000.00".equals(redeem.getItem(R.id.ofredeem_item_balance).getValue("val")));
		((EditText) redeem.getItem(R.id.ofredeem_item_share).getView("val")).setText("5000.01");
		assertEquals("可赎份额不足，可赎5000.00份", pages.refused(redeem.getItem(R.id.ofredeem_item_btns).getView("btn_submit")));
		back(1);
		// Back on the shares list, the purchase shows as 1000.00 shares of 200001.
		StockTrading.waitFor(() -> StockTrading.rows(held).toString().contains("稳健货币A 200001 1000.00"));
		back(1);

		// the purchase cancelled: its shares gone, its money back
		Page cancel = pages.click(home, R.id.ofhome_gv_common, 2);
		ListView cancellable = (ListView) cancel.findViewById(R.id.ofcancelrecords_listview);
		// The purchase is the only cancellable order, so row 0 is the one clicked.
		StockTrading.waitFor(() -> StockTrading.rows(cancellable).size() == 1);
		cancellable.performItemClick(null, 0, 0);
		StockTrading.idle();
		app.ok(ConfirmDialog.class);
		assertEquals("撤单成功，委托编号：1", app.notice());
		StockTrading.waitFor(() -> StockTrading.rows(cancellable).isEmpty());
		back(1);
		shares = pages.click(home, R.id.ofhome_gv_common, 3);
		ListView left = (ListView) shares.findViewById(R.id.ofshare_listview);
		// Once the purchase's shares are gone, only the other fund is left.
		StockTrading.waitFor(() -> StockTrading.rows(left).size() == 1 && StockTrading.rows(left).get(0).startsWith("蓝筹成长股票"));
		back(1);
		// The money comes back: 179000.00 + 1000.00 = 180000.00.
		balance(purchase(home, "200001"), "180000.00");
	}

	/** The purchase page of a fund of the purchase list. */
	private FormView purchase(Page home, String code) throws InterruptedException {
		Page list = pages.click(home, R.id.ofhome_gv_common, 1);
		// Picks the fund's row by its code and clicks its purchase button. The form comes from the
		// page that the click opens.
		FormView form = (FormView) pages.clickIn((ListView) list.findViewById(R.id.fundlist_listview), code, R.id.item_tv_entrust)
				.findViewById(R.id.ofentrust_form);
		// Waits for the name item, so the form is loaded before any money is typed.
		StockTrading.waitFor(() -> String.valueOf(form.getItem(R.id.ofentrust_item_name).getValue("val")).length() > 0);
		return form;
	}

	private static void money(FormView form, String money) {
		((EditText) form.getItem(R.id.ofentrust_item_money).getView("val")).setText(money);
	}

	private static void balance(FormView form, String balance) throws InterruptedException {
		StockTrading.waitFor(() -> balance.equals(String.valueOf(form.getItem(R.id.ofentrust_item_balance).getValue("val"))));
	}

	/** Closes the pages on top. */
	private void back(int pages) throws InterruptedException {
		// Each pass finishes the page on top and idles, as Margin.back does.
		for (int i = 0; i < pages; i++) {
			app.top().finish();
			StockTrading.idle();
		}
	}
}
