/*
 * Moves money both ways after a login and checks each balance afterwards. The fund account's
 * movable money goes from 180000.00 to 181000.00 and then to 180500.00, and the bank ends at
 * 499500.00. The flow check then builds TradeModule as a separate activity with the transfer page
 * type. It reaches the flow through that host's own TransferHomePage, which is this package's
 * class and not the imported one from the transfer package. The flow's rows are read from the
 * adapter's item maps, newest first.
 */
package cn.ixrira.page.trade;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ixrira.TradeModule;
import cn.ixrira.page.trade.transfer.TransferHomePage;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;

/**
 * The transfer job from the app's start, after a login: money from the bank to the fund account
 * and back changes both balances, the bank balance query shows it, and the transfer flow (the
 * transfer page that a host opens through TradeModule) lists both transfers.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferJobTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void movesMoneyInAndOutQueriesTheBankAndListsTheFlows() throws Exception {
		app.startAndLogIn();
		TransferHomePage transfers = (TransferHomePage) app.business("转账业务");
		AdapterView<?> grid = (AdapterView<?>) transfers.findViewById(R.id.transferhome_gv_common);

		// bank to securities: 1000 from 工商银行, which asks for its bank password
		TransferInPage in = (TransferInPage) app.open(grid, "银行转证券");
		Spinner banks = (Spinner) view(in, "transferin_sp_bank");
		// The spinner is filled after a load, so the selected bank is read only once all three
		// entries are there.
		waitFor(() -> banks.getCount() == 3);
		assertEquals("工商银行(10001234)", banks.getSelectedItem());
		// The selected bank needs its bank password, so the password area is shown.
		assertEquals(View.VISIBLE, view(in, "transferin_ll_bankpwdarea").getVisibility());
		text(in, "transferin_edt_bankpwd", "111111");
		text(in, "transferin_edt_money", "1000");
		submit(in, "transferin_btn_transfer");
		assertTrue(alertMessage().startsWith("银行转证券成功"));
		in.finish();
		idle();

		// securities to bank: the fund account's money that can move has the 1000; 500 go back
		TransferOutPage out = (TransferOutPage) app.open(grid, "证券转银行");
		TextView transable = (TextView) view(out, "transferout_tv_balance");
		// 180000.00 at the start plus the 1000 moved in gives 181000.00, shown once the page has
		// loaded.
		waitFor(() -> "181000.00".equals(transable.getText().toString()));
		text(out, "transferout_edt_fundpwd", "975310");
		text(out, "transferout_edt_money", "500");
		submit(out, "transferout_btn_transfer");
		assertTrue(alertMessage().startsWith("证券转银行成功"));
		// 181000.00 - 500 = 180500.00, and the balance refreshes on the same page after the
		// transfer.
		waitFor(() -> "180500.00".equals(transable.getText().toString()));
		out.finish();
		idle();

		// the bank's balance: 500000 - 1000 + 500
		BankBalancePage query = (BankBalancePage) app.open((AdapterView<?>) transfers.findViewById(R.id.transferhome_lv_others), "银行余额");
		waitFor(() -> ((Spinner) view(query, "bankbalance_sp_bank")).getCount() == 3);
		text(query, "bankbalance_edt_bankpwd", "111111");
		click(query, "bankbalance_btn_query");
		assertEquals("工商银行余额：499500.00元", alertMessage());

		// the flow, on the transfer page of a host's TradeModule: the query and both transfers, newest first
		Intent intent = new Intent(app.home, TradeModule.class);
		intent.putExtra(TradeModule.EXTRA_KEY_PAGETYPE, TradeModule.PAGETYPE_TRANSFER);
		// setup() takes the activity through create, start and resume, so its first page is built
		// before it is read.
		TradeModule module = Robolectric.buildActivity(TradeModule.class, intent).setup().get();
		idle();
		cn.ixrira.page.trade.TransferHomePage hostHome = (cn.ixrira.page.trade.TransferHomePage) module.getPageManager().getTopIntent().getTargetInstance();
		((ListView) hostHome.findViewById(R.id.home_lv_funclist)).performItemClick(null, 3, 3);
		idle();
		TransferFlow flow = (TransferFlow) module.getPageManager().getTopIntent().getTargetInstance();
		ListView records = (ListView) view(flow, "transferflow_lv_records");
		// Three records plus the footer make four rows.
		waitFor(() -> records.getAdapter().getCount() == 4);
		String[][] expected = { { "查询银行余额", "499500.00" }, { "证券转银行", "500.00" }, { "银行转证券", "1000.00" } };
		for (int i = 0; i < expected.length; i++) {
			Map<?, ?> row = (Map<?, ?>) records.getAdapter().getItem(i);
			assertEquals(expected[i][0], row.get("item_type"));
			assertEquals(expected[i][1], row.get("item_balance"));
			assertEquals("工商银行", row.get("item_bank_name"));
		}

		// a tap on the list's footer (the row that loads more) opens no record
		records.performItemClick(null, 3, 3);
		idle();
		assertEquals(4, records.getAdapter().getCount());
	}
}
