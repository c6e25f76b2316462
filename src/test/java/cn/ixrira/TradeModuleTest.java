package cn.ixrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.TradeHead;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.trade.TradeLoginPage;
import cn.ixrira.page.trade.TradeRegistPage;

import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.page.Page;

import standin.server.StandInServer;

/**
 * TradeModule as a host starts it, with an intent of its page type and connection type, in the
 * app's process (the app started, so the server list is the stand-in's): registration, login over
 * HTTP, the change of password, login over the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeModuleTest {

	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	private StandInServer server;

	@After
	public void stop() {
		GuideShowingFactory.getInstance(null).cancelAll();
		TradeManager.getInstance(null).disconnect();
		if (server != null) {
			server.stop();
		}
		System.setOut(out);
		System.out.print(log);
	}

	@Test
	public void registersThenLogsInOverHttpAndOverTheSocket() throws Exception {
		System.setOut(new PrintStream(log, true, "UTF-8"));
		server = new StandInServer(0, new File(StandInServer.DEFAULT_DIR));
		server.start();
		ConfigInfo.G_SERVERLIST = new String[] { "http://127.0.0.1:" + server.getPort() + "/" };
		DataModule.G_IS_FIRST_START = false;
		DataModule.G_GUIDE_VERSIONCODE = ConfigInfo.getVersionCode();
		SecurityHome home = Robolectric.buildActivity(SecurityHome.class).setup().get();
		waitFor(() -> ServerInfo.SITE_TRADE != null && ServerInfo.SITE_TRADE.mSiteAddress.endsWith(":" + server.getPort()));

		TradeModule module = start(home, TradeModule.PAGETYPE_REGIST, TradeModule.CONNECTTYPE_HTTP);
		TradeRegistPage regist = (TradeRegistPage) top(module);
		text(regist, "regist_edt_mobile", "13812345678");
		click(regist, "regist_btn_getcode");
		waitFor(() -> log.toString().contains("SMS code for 13812345678"));
		Matcher m = Pattern.compile("13812345678: (\\d{6})").matcher(log.toString("UTF-8"));
		assertTrue(m.find());
		text(regist, "regist_edt_code", m.group(1));
		click(regist, "regist_btn_check");
		waitFor(() -> module.isFinishing());
		assertEquals(TradeModule.CODE_RESULT, shadowOf(module).getResultCode());
		assertTrue(UserInfo.getInstance().isRegisted());

		TradeModule http = start(home, TradeModule.PAGETYPE_LOGIN, TradeModule.CONNECTTYPE_HTTP);
		login(http);
		waitFor(() -> http.isFinishing());
		assertEquals(TradeModule.CODE_RESULT, shadowOf(http).getResultCode());
		assertTrue(UserInfo.getInstance().isLogined(1));

		// logged in, the change of password opens its own home, its pages showing the account hidden
		TradeModule pwd = start(home, TradeModule.PAGETYPE_CHANGEPWD, TradeModule.CONNECTTYPE_HTTP);
		((ListView) view(top(pwd), "home_lv_funclist")).performItemClick(null, 2, 2);
		idle();
		assertEquals("10****34", ((TextView) view(top(pwd), "changepwd_tv_account")).getText().toString());

		TradeManager.getInstance(home).logout();
		long httpSession = TradeHead.getSessionId();
		TradeModule socket = start(home, TradeModule.PAGETYPE_LOGIN, TradeModule.CONNECTTYPE_SOCKET);
		waitFor(() -> TradeHead.getSessionId() != httpSession);
		assertTrue(log.toString().contains("trade socket from"));
		login(socket);
		waitFor(() -> socket.isFinishing());
		assertEquals(TradeModule.CODE_RESULT, shadowOf(socket).getResultCode());
		assertTrue(UserInfo.getInstance().isLogined(1));
	}

	private static TradeModule start(SecurityHome host, String pageType, int connectType) {
		Intent intent = new Intent(host, TradeModule.class);
		intent.putExtra(TradeModule.EXTRA_KEY_PAGETYPE, pageType);
		intent.putExtra(TradeModule.EXTRA_KEY_CONNECTTYPE, connectType);
		TradeModule module = Robolectric.buildActivity(TradeModule.class, intent).setup().get();
		idle();
		return module;
	}

	private static void login(TradeModule module) {
		TradeLoginPage login = (TradeLoginPage) top(module);
		text(login, "tradelogin_edt_account", "10001234");
		text(login, "tradelogin_edt_tradepwd", "135790");
		text(login, "tradelogin_edt_commpwd", "246810");
		click(login, "tradelogin_btn_login");
	}

	private static Page top(TradeModule module) {
		return module.getPageManager().getTopIntent().getTargetInstance();
	}

	private static View view(Page page, String id) {
		return page.findViewById(page.getResources().getIdentifier(id, "id", page.getContext().getPackageName()));
	}

	private static void text(Page page, String id, String text) {
		((EditText) view(page, id)).setText(text);
	}

	private static void click(Page page, String id) {
		view(page, id).performClick();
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
