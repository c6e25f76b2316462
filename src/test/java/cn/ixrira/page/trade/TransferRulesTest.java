/*
 * Tries each bank-transfer refusal once, changing one input at a time from a valid set so that
 * only one rule can fail per submit. Transfer refusals show as tips and the balance query's
 * refusal as an alert. The final query's 500000.00 shows that no refused transfer moved any money.
 */
package cn.ixrira.page.trade;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ixrira.page.trade.transfer.TransferHomePage;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;

/**
 * The bank transfers' refusals, each with the page's message and nothing moved: an amount beyond
 * the bank's balance or beyond the fund account's money that can move, a wrong bank or fund
 * password (a transfer's as a tip, the balance query's as an alert).
 */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void refusesAmountsBeyondTheMoneyAndWrongPasswords() throws Exception {
		app.startAndLogIn();
		TransferHomePage transfers = (TransferHomePage) app.business("转账业务");
		AdapterView<?> grid = (AdapterView<?>) transfers.findViewById(R.id.transferhome_gv_common);

		TransferInPage in = (TransferInPage) app.open(grid, "银行转证券");
		// The form is filled only once the bank spinner has its three entries.
		waitFor(() -> ((Spinner) view(in, "transferin_sp_bank")).getCount() == 3);
		text(in, "transferin_edt_bankpwd", "000000");
		text(in, "transferin_edt_money", "1000");
		submit(in, "transferin_btn_transfer");
		waitForTip("银行密码错误");
		text(in, "transferin_edt_bankpwd", "111111");
		// 500000.01 is one cent above the bank's 500000.00.
		text(in, "transferin_edt_money", "500000.01");
		submit(in, "transferin_btn_transfer");
		waitForTip("银行余额不足");
		in.finish();
		idle();

		TransferOutPage out = (TransferOutPage) app.open(grid, "证券转银行");
		TextView transable = (TextView) view(out, "transferout_tv_balance");
		waitFor(() -> "180000.00".equals(transable.getText().toString()));
		text(out, "transferout_edt_fundpwd", "975310");
		// 180000.01 is one cent above the 180000.00 shown, and the fund password is right, so only
		// the amount can fail.
		text(out, "transferout_edt_money", "180000.01");
		submit(out, "transferout_btn_transfer");
		waitForTip("可转金额不足，可转金额为180000.00元");
		text(out, "transferout_edt_fundpwd", "000000");
		// A small amount with a wrong fund password leaves only the password rule to fail.
		text(out, "transferout_edt_money", "100");
		submit(out, "transferout_btn_transfer");
		waitForTip("资金密码错误");
		out.finish();
		idle();

		BankBalancePage query = (BankBalancePage) app.open((AdapterView<?>) transfers.findViewById(R.id.transferhome_lv_others), "银行余额");
		waitFor(() -> ((Spinner) view(query, "bankbalance_sp_bank")).getCount() == 3);
		text(query, "bankbalance_edt_bankpwd", "123456");
		click(query, "bankbalance_btn_query");
		assertEquals("银行密码错误", alertMessage());
		text(query, "bankbalance_edt_bankpwd", "111111");
		click(query, "bankbalance_btn_query");
		// The balance is still 500000.00, so neither refused bank transfer took money.
		assertEquals("工商银行余额：500000.00元", alertMessage());
	}
}
