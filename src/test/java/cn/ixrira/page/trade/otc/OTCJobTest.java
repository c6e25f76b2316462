package cn.ixrira.page.trade.otc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NoticeDialog;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.trade.Trade2Page;
import cn.ixrira.page.trade.TradeRegistPage;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.dialog.CustomDialog;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.widget.PageSwitcher;

import standin.server.StandInServer;

/**
 * OTC products from the app's start after a login, against the stand-in (trade_otc.txt,
 * content/otc_presell.txt): the OTC home's functions; the products on sale, filtered by the risk
 * level and status menus; a product subscribed once its agreements are read shows in the positions
 * with the money it took; the products open for booking.
 */
@RunWith(RobolectricTestRunner.class)
public class OTCJobTest {

	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	private StandInServer server;
	private SecurityHome home;

	@After
	public void stop() {
		GuideShowingFactory.getInstance(null).cancelAll();
		if (server != null) {
			server.stop();
		}
		System.setOut(out);
		System.out.print(log);
	}

	@Test
	public void productsFilterSubscribeAfterTheAgreementsShowInThePositionsAndThePresellListShows() throws Exception {
		Trade2Page trade = startAndLogIn();
		OTCHomePage otc = (OTCHomePage) click(trade.findViewById(R.id.trade_lv_others), 3);
		AdapterView<?> grid = (AdapterView<?>) otc.findViewById(R.id.otchome_gv_common);
		assertEquals(Arrays.asList("产品购买", "产品预约", "撤单", "持仓"), rows(grid));

		// on sale: those open to subscription first; then risk level 中风险 (a quote buy), then 认购 again
		Page onSale = click(grid, 0);
		ListView products = (ListView) ((PageSwitcher) onSale.findViewById(R.id.otchome_pageswitcher)).getPage(0).findViewById(R.id.otcproducts_lv_products);
		waitFor(() -> rows(products).size() == 2);
		assertTrue(rows(products).get(0), rows(products).get(0).matches("稳健收益1号 SA0001 中低风险 4.50% 预期年化收益率 5万元 认购起点 金额认购 认购到期日期: \\d{8}"));
		assertTrue(rows(products).get(1), rows(products).get(1).startsWith("进取增强3号 SA0003 中高风险 7.20% 预期年化收益率 100份 认购起点 份额认购 "));
		ToolBar filters = (ToolBar) onSale.findViewById(R.id.otchome_toolbar);
		choose(filters, 1, "中风险");
		waitFor(() -> rows(products).size() == 1 && rows(products).get(0).startsWith("收益凭证4号"));
		assertTrue(rows(products).get(0), rows(products).get(0).contains(" 1000元 买入起点 报价买入 "));
		assertTrue(row(products, 0).findViewById(R.id.home_tv_entrust).isEnabled());
		choose(filters, 0, "认购");
		waitFor(() -> rows(products).size() == 2 && rows(products).get(0).startsWith("稳健收益1号"));

		// subscribe 60000 yuan of 稳健收益1号: refused until the agreements are marked read
		row(products, 0).findViewById(R.id.home_tv_entrust).performClick();
		idle();
		OTCEntrustPage entrust = (OTCEntrustPage) top();
		TextView max = (TextView) entrust.findViewById(R.id.dlg_tv_maxbuyval);
		waitFor(() -> "180000.00".equals(max.getText().toString()));
		assertEquals("SA0001-稳健收益1号", ((TextView) entrust.findViewById(R.id.dlg_tv_title)).getText().toString());
		entrust.findViewById(R.id.item_tv_agreements).performClick();
		idle();
		CustomDialog agreements = dialog(OTCAgreementDialog.class);
		assertEquals(OTCEntrustPage.URL_AGREEMENTS + "SA0001/", ((WebView) agreements.findViewById(R.id.dlg_wv_agreements)).getUrl());
		agreements.findViewById(R.id.dlg_tv_ok).performClick();
		idle();
		((EditText) entrust.findViewById(R.id.dlg_edt_buyval)).setText("60000");
		entrust.findViewById(R.id.dlg_tv_ok).performClick();
		idle();
		assertEquals("请确认您已经阅读以上产品合同、产品说明书、产品风险揭示书!", ShadowToast.getTextOfLatestToast());
		((CheckBox) entrust.findViewById(R.id.dlg_cb)).setChecked(true);
		entrust.findViewById(R.id.dlg_tv_ok).performClick();
		idle();
		dialog(ConfirmListDialog.class).findViewById(R.id.dlg_tv_ok).performClick();
		waitFor(() -> dialog(NoticeDialog.class) != null);
		assertEquals("委托已提交，委托编号：1，已成交", ((TextView) dialog(NoticeDialog.class).findViewById(R.id.dlg_tv_notice)).getText().toString());
		dialog(NoticeDialog.class).findViewById(R.id.dlg_tv_ok).performClick();
		entrust.finish();
		onSale.finish();
		idle();

		// the positions: the holding of trade_otc.txt and the new one; the money it took
		Page positions = click(grid, 3);
		ListView held = (ListView) positions.findViewById(R.id.mine_lv_position);
		waitFor(() -> rows(held).size() == 2);
		assertEquals(Arrays.asList("安心理财2号 SA0002 20000.00 20000.00 20000.00 400.00 赎回", "稳健收益1号 SA0001 60000.00 60000.00 60000.00 0.00 赎回"), rows(held));
		assertTrue(row(held, 0).findViewById(R.id.item_tv_redeem).isEnabled());
		assertTrue(!row(held, 1).findViewById(R.id.item_tv_redeem).isEnabled());
		TextView available = (TextView) positions.findViewById(R.id.item_tv_kyje);
		waitFor(() -> "120000.00".equals(available.getText().toString()));
		assertEquals("140000.00", ((TextView) positions.findViewById(R.id.item_tv_zcye)).getText().toString());
		positions.finish();
		idle();

		// open for booking: the products of the presell feed whose booking has not closed
		Page presell = click(grid, 1);
		ListView booking = (ListView) presell.findViewById(R.id.otcpresell_lv_products);
		waitFor(() -> rows(booking).size() == 3);
		assertTrue(rows(booking).get(0), rows(booking).get(0).startsWith("稳健收益6号 SB0101 4.60% 期限180天 5万元起 预约期:"));
	}

	/** Chooses the choice of that name in the filter menu at a position of the toolbar. */
	private static void choose(ToolBar filters, int position, String name) throws InterruptedException {
		filters.getBarMenu().getItem(position).getItemView().performClick();
		idle();
		AdapterView<?> choices = (AdapterView<?>) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		int i = rows(choices).indexOf(name);
		choices.performItemClick(null, i, i);
		idle();
	}

	/** Starts the app against a stand-in on its own port (also the content hosts' proxy) and logs client 100001 in on the trade tab. */
	private Trade2Page startAndLogIn() throws Exception {
		System.setOut(new PrintStream(log, true, "UTF-8"));
		server = new StandInServer(0, new File(StandInServer.DEFAULT_DIR));
		server.start();
		server.useAsProxy();
		ConfigInfo.G_SERVERLIST = new String[] { "http://127.0.0.1:" + server.getPort() + "/" };
		DataModule.G_IS_FIRST_START = false;
		DataModule.G_GUIDE_VERSIONCODE = ConfigInfo.getVersionCode();
		home = Robolectric.buildActivity(SecurityHome.class).setup().get();
		waitFor(() -> ServerInfo.SITE_TRADE != null && ServerInfo.SITE_TRADE.mSiteAddress.endsWith(":" + server.getPort()));
		waitFor(() -> top() instanceof MainPage);
		MainPage main = (MainPage) top();
		((ToolBar) main.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_TRADE).getItemView().performClick();
		idle();
		Trade2Page trade = (Trade2Page) ((PageSwitcher) main.findViewById(R.id.main_pageswitcher)).getPage(MainPage.ID_TRADE);
		((Bar) trade.findViewById(R.id.main_titlebar)).getItem(1).getItemView().performClick();
		idle();
		if (top() instanceof TradeRegistPage) {
			text(top(), R.id.regist_edt_mobile, "13912345678");
			top().findViewById(R.id.regist_btn_getcode).performClick();
			waitFor(() -> log.toString().contains("SMS code for 13912345678"));
			Matcher m = Pattern.compile("13912345678: (\\d{6})").matcher(log.toString("UTF-8"));
			assertTrue(m.find());
			text(top(), R.id.regist_edt_code, m.group(1));
			top().findViewById(R.id.regist_btn_check).performClick();
			waitFor(() -> !(top() instanceof TradeRegistPage));
		}
		text(top(), R.id.tradelogin_edt_account, "10001234");
		text(top(), R.id.tradelogin_edt_tradepwd, "135790");
		text(top(), R.id.tradelogin_edt_commpwd, "246810");
		top().findViewById(R.id.tradelogin_btn_login).performClick();
		waitFor(() -> UserInfo.getInstance().isLogined(1));
		while (!(top() instanceof MainPage)) {
			top().finish();
			idle();
		}
		return trade;
	}

	private Page top() {
		return home.getPageManager().getTopIntent().getTargetInstance();
	}

	private static void text(Page page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	private Page click(View list, int position) throws InterruptedException {
		((AdapterView<?>) list).performItemClick(null, position, position);
		idle();
		return top();
	}

	/** The dialog of that class on screen, or null. */
	private CustomDialog dialog(Class<? extends CustomDialog> c) {
		for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f) && ((CustomDialog) f).getDialog() != null && ((CustomDialog) f).getDialog().isShowing()) {
				return (CustomDialog) f;
			}
		}
		return null;
	}

	private static View row(ListView lv, int i) {
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	/** The shown texts of each row of a list or grid, joined with " ", header and footer rows left out. */
	private static List<String> rows(AdapterView<?> v) {
		int first = v instanceof ListView ? ((ListView) v).getHeaderViewsCount() : 0;
		int last = v.getAdapter().getCount() - (v instanceof ListView ? ((ListView) v).getFooterViewsCount() : 0);
		List<String> r = new ArrayList<String>();
		for (int i = first; i < last; i++) {
			StringBuilder sb = new StringBuilder();
			texts(v.getAdapter().getView(i, null, v), sb);
			r.add(sb.toString().trim());
		}
		return r;
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			if (((TextView) v).getText().length() > 0) {
				sb.append(((TextView) v).getText()).append(' ');
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			Thread.sleep(40);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}
}
