package cn.ixrira.page.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.SearchPage;
import cn.ixrira.page.SearchPageTest;
import cn.ixrira.page.trade.TradeRegistPage;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.widget.PageSwitcher;

import com.sun.net.httpserver.HttpServer;

import standin.server.StandInServer;

/**
 * The settings job from the app's start, against the stand-in: the side menu's settings and the
 * pages they open.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	private StandInServer server;
	private HttpServer relay;
	private final AtomicInteger relayed = new AtomicInteger();
	private SecurityHome home;

	@After
	public void stop() {
		GuideShowingFactory.getInstance(null).cancelAll();
		if (server != null) {
			server.stop();
		}
		if (relay != null) {
			relay.stop(0);
		}
		System.setOut(out);
		System.out.print(log);
	}

	@Test
	public void settingsPagesFromTheSideMenu() throws Exception {
		System.setOut(new PrintStream(log, true, "UTF-8"));
		server = new StandInServer(0, new File(StandInServer.DEFAULT_DIR));
		server.start();
		server.useAsProxy();
		ConfigInfo.G_SERVERLIST = new String[] { "http://127.0.0.1:" + server.getPort() + "/" };
		DataModule.G_IS_FIRST_START = false;
		DataModule.G_GUIDE_VERSIONCODE = ConfigInfo.getVersionCode();
		ActivityController<SecurityHome> first = Robolectric.buildActivity(SecurityHome.class).setup();
		home = first.get();
		waitFor(() -> ServerInfo.SITE_QUOTE != null && ServerInfo.SITE_QUOTE.mSiteAddress.endsWith(":" + server.getPort()));
		waitFor(() -> top() instanceof MainPage);

		// the side menu's settings
		home.findViewById(R.id.menuitem_ll_settings).performClick();
		idle();
		SettingsPage settings = (SettingsPage) top();
		ListView funcs = (ListView) settings.findViewById(R.id.settings_listview);

		// phone registration by the SMS code in the stand-in's log
		row(funcs, 0);
		TradeRegistPage regist = (TradeRegistPage) top();
		text(regist, "regist_edt_mobile", "13912345678");
		click(regist, "regist_btn_getcode");
		waitFor(() -> log.toString().contains("SMS code for 13912345678"));
		Matcher m = Pattern.compile("13912345678: (\\d{6})").matcher(log.toString("UTF-8"));
		assertTrue(m.find());
		text(regist, "regist_edt_code", m.group(1));
		click(regist, "regist_btn_check");
		waitFor(() -> top() == settings);
		assertTrue(UserInfo.getInstance().isRegisted());
		assertEquals("已注册139****5678", cell(funcs, 0, "func_subname"));

		// function settings: the custom refresh mode with a longer list interval
		row(funcs, 1);
		FuncSettingsPage func = (FuncSettingsPage) top();
		func.findViewById(R.id.funcsettings_ll_refreshsettings).performClick();
		idle();
		RefreshSettingsPage refresh = (RefreshSettingsPage) top();
		((RadioButton) refresh.findViewById(R.id.refreshsettings_rb_diymode)).performClick();
		SeekBar rank = (SeekBar) refresh.findViewById(R.id.refreshsettings_sb_rank);
		rank.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		int interval = QuoteConfig.G_REFRESHTIME_RANK;
		assertTrue(interval > QuoteConfig.G_REFRESHTIME_RANK_MIN);
		assertEquals(String.valueOf(interval), ((TextView) refresh.findViewById(R.id.refreshsettings_tv_rank)).getText().toString());
		refresh.finish();
		func.finish();
		idle();

		// data clearing
		row(funcs, 2);
		assertEquals(6, ((ListView) top().findViewById(R.id.cleardata_listview)).getAdapter().getCount());
		top().finish();
		idle();

		// a quote site added by hand on the site settings (five taps on the menu's logo): an empty
		// port is refused, then it shows among the sites
		relay = relay(server.getPort());
		for (int i = 0; i < 5; i++) {
			home.findViewById(R.id.slidemenu_iv_logo).performClick();
		}
		idle();
		IPSettingsPage ips = (IPSettingsPage) top();
		barItem(ips, R.id.ipsettings_titlebar, 2);
		idle();
		AddIPPage add = (AddIPPage) top();
		((Spinner) add.findViewById(R.id.addip_sp_sitetype)).setSelection(1);
		text(add, "addip_edt_sitename", "中继行情");
		text(add, "addip_edt_ip", "127.0.0.1");
		click(add, "addip_btn_add");
		assertEquals("站点地址端口不能为空!", ShadowToast.getTextOfLatestToast());
		text(add, "addip_edt_port", String.valueOf(relay.getAddress().getPort()));
		click(add, "addip_btn_add");
		idle();
		dialogView(R.id.dlg_tv_ok).performClick();
		idle();
		add.finish();
		idle();
		ListView sites = (ListView) ips.findViewById(R.id.ipsettings_listview);
		assertEquals(5, sites.getAdapter().getCount());
		ips.finish();
		idle();

		// the quote site dialog times both sites; the one chosen takes the next quote request
		row(funcs, 3);
		ListView quoteSites = (ListView) dialogView(R.id.dlg_listview);
		waitFor(() -> cellById(quoteSites, 0, R.id.item_tv_time).endsWith("ms") && cellById(quoteSites, 1, R.id.item_tv_time).endsWith("ms"));
		int chosen = cellById(quoteSites, 0, R.id.item_tv_name).startsWith("中继行情") ? 0 : 1;
		assertEquals(0, relayed.get());
		quoteSites.performItemClick(null, chosen, chosen);
		idle();
		assertEquals("127.0.0.1:" + relay.getAddress().getPort(), ServerInfo.SITE_QUOTE.mSiteAddress);
		settings.finish();
		idle();
		MainPage main = (MainPage) top();
		((ToolBar) main.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_QUOTE).getItemView().performClick();
		SearchPageTest.settle((PageSwitcher) main.findViewById(R.id.main_pageswitcher));
		SearchPage search = SearchPageTest.openSearch(home);
		int before = relayed.get();
		SearchPageTest.type(search, "6", "0", "0");
		assertTrue(relayed.get() > before);
		assertEquals(2, ((ListView) search.findViewById(R.id.search_listview)).getAdapter().getCount());
		// the system info page (24680 typed in the search) names it as the quote site
		SearchPageTest.type(search, "删除", "删除", "删除", "2", "4", "6", "8", "0");
		String info = ((TextView) top().findViewById(R.id.systeminfo_tv_deviceinfo)).getText().toString();
		assertTrue(info, info.contains("行情地址\n127.0.0.1:" + relay.getAddress().getPort() + "\n"));
		top().finish();
		search.finish();
		idle();
	}

	/** A site of its own that hands each request on to the stand-in, counting them. */
	private HttpServer relay(final int to) throws IOException {
		HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/", ex -> {
			relayed.incrementAndGet();
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + to + "/").openConnection(Proxy.NO_PROXY);
			c.setDoOutput(true);
			c.getOutputStream().write(ex.getRequestBody().readAllBytes());
			byte[] answer = c.getInputStream().readAllBytes();
			ex.getResponseHeaders().set("Content-Type", c.getContentType());
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		relay.start();
		return relay;
	}

	/** Taps the item of that id on the page's title bar. */
	private static void barItem(Page page, int bar, int item) {
		((Bar) page.findViewById(bar)).getItem(item).getItemView().performClick();
		idle();
	}

	private static View dialogView(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	private static String cellById(ListView list, int index, int id) {
		return ((TextView) list.getAdapter().getView(index, null, list).findViewById(id)).getText().toString();
	}

	private Page top() {
		return home.getPageManager().getTopIntent().getTargetInstance();
	}

	/** Taps row index of the list and lets the page it opens start. */
	private static void row(ListView list, int index) {
		list.performItemClick(null, index, index);
		idle();
	}

	private static String cell(ListView list, int index, String tag) {
		return ((TextView) list.getAdapter().getView(index, null, list).findViewWithTag(tag)).getText().toString();
	}

	private static void text(Page page, String id, String text) {
		((EditText) page.findViewById(page.getResources().getIdentifier(id, "id", page.getContext().getPackageName()))).setText(text);
	}

	private static void click(Page page, String id) {
		page.findViewById(page.getResources().getIdentifier(id, "id", page.getContext().getPackageName())).performClick();
	}

	private static void idle() {
		for (int i = 0; i < 5; i++) {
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
