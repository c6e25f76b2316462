/*
 * Checks both one-click splits for another client in one test, reading each list only once its
 * hint is written. The switch is first waited for as on, then set off, so that the reopened home's
 * first entry gives the money-averaged split.
 */
package cn.ixrira.page.trade.newstock;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.page.Page;

/**
 * The split of the one-click subscriptions, for a client (100002) with 50000 yuan and limits of
 * 40000 shares in Shanghai, 3000 in Shenzhen: the full limit stops at a stock's own limit
 * (32000) below the account's; the money averaged gives each stock half the money, rounded down
 * to its lot (2590 shares to 2000, 1184 to 1000), and leaves the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class NewStockSplitTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void eachStockTakesTheLeastOfItsLimitsAndItsShareOfTheMoneyInWholeLots() throws Exception {
		app.startAndLogIn("10005678", "112233", "445566");
		StockTrading.waitFor(() -> DataModule.G_IS_NEWNEWSTOCK_ENABLED);
		NSHomePage ns = (NSHomePage) app.business("新股申购");
		// 32000 x 9.65 = 308800.00 and 3000 x 21.10 = 63300.00: each stock is held to its own cap,
		// not the account's.
		assertEquals(Arrays.asList("远航物流 732357 9.65 32000 308800.00", "绿源环保 300977 21.10 3000 63300.00"),
				rows(app.click(ns.findViewById(R.id.nshome_gv_common), 0), R.id.nsfulllimit_listview, R.id.nsfulllimit_tv_hint));
		app.top().finish();
		ns.finish();

		// Set off before the home is opened again, which is what makes entry 0 open the
		// money-averaged page.
		DataModule.G_IS_NEWNEWSTOCK_ENABLED = false;
		ns = (NSHomePage) app.business("新股申购");
		Page avg = app.click(ns.findViewById(R.id.nshome_gv_common), 0);
		assertEquals(Arrays.asList("远航物流 732357 9.65 2000 19300.00", "绿源环保 300977 21.10 1000 21100.00"),
				rows(avg, R.id.nsmoneyavg_listview, R.id.nsmoneyavg_tv_hint));
		// 19300.00 + 21100.00 = 40400.00 is used and 50000.00 - 40400.00 = 9600.00 is left.
		assertEquals("您申购新股的总金额为40400.00元, 剩余可用金额为9600.00元.", StockTrading.texts(avg.findViewById(R.id.nsmoneyavg_tv_hint)));
	}

	/** The rows of the page's list once its hint (written with the amounts) is there. */
	private static java.util.List<String> rows(Page page, int list, int hint) throws InterruptedException {
		View tv = page.findViewById(hint);
		StockTrading.waitFor(() -> ((TextView) tv).getText().length() > 0);
		return StockTrading.rows((ListView) page.findViewById(list));
	}
}
