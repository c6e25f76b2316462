/*
 * Starts TradeModule the way a host activity does, with a page type and a connection type in the
 * intent. It walks one account through registration, an HTTP login, the password page and a socket
 * login. The StockTrading rule supplies the running app and its server. Each step waits for the
 * module to finish, then checks its result code and the login state in the shared UserInfo
 * singleton. The @After hook disconnects TradeManager so the next test does not find this
 * connection open.
 */
package cn.ixrira;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.TradeHead;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.trade.TradeLoginPage;
import cn.ixrira.page.trade.TradeRegistPage;
import cn.ixrira.page.trade.common.StockTrading;

/**
 * TradeModule as a host starts it, with an intent of its page type and connection type, in the
 * app's process (the app started, so the server list is the stand-in's): registration, login over
 * HTTP, the change of password, login over the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeModuleTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@After
	public void disconnect() {
		TradeManager.getInstance(null).disconnect();
	}

	@Test
	public void registersThenLogsInOverHttpAndOverTheSocket() throws Exception {
		SecurityHome home = app.laterStart();

		TradeModule module = start(home, TradeModule.PAGETYPE_REGIST, TradeModule.CONNECTTYPE_HTTP);
		app.register((TradeRegistPage) top(module), "13812345678");
		// Registration ends by finishing the module, and waitFor polls until then, so the result
		// code read next is the final one.
		waitFor(() -> module.isFinishing());
		assertEquals(TradeModule.CODE_RESULT, shadowOf(module).getResultCode());
		assertTrue(UserInfo.getInstance().isRegisted());

		TradeModule http = start(home, TradeModule.PAGETYPE_LOGIN, TradeModule.CONNECTTYPE_HTTP);
		logInOn((TradeLoginPage) top(http), "10001234", "135790", "246810");
		waitFor(() -> http.isFinishing());
		assertEquals(TradeModule.CODE_RESULT, shadowOf(http).getResultCode());
		assertTrue(UserInfo.getInstance().isLogined(1));

		// logged in, the change of password opens its own home, its pages showing the account hidden
		TradeModule pwd = start(home, TradeModule.PAGETYPE_CHANGEPWD, TradeModule.CONNECTTYPE_HTTP);
		((ListView) view(top(pwd), "home_lv_funclist")).performItemClick(null, 2, 2);
		idle();
		assertEquals("10****34", ((TextView) view(top(pwd), "changepwd_tv_account")).getText().toString());

		TradeManager.getInstance(home).logout();
		// The HTTP login's session id is kept so that the wait below can tell when the socket
		// connection has been given a new one.
		long httpSession = TradeHead.getSessionId();
		TradeModule socket = start(home, TradeModule.PAGETYPE_LOGIN, TradeModule.CONNECTTYPE_SOCKET);
		waitFor(() -> TradeHead.getSessionId() != httpSession);
		// The server's log line shows that this connection came over the socket rather than HTTP.
		assertTrue(app.log.toString().contains("trade socket from"));
		logInOn((TradeLoginPage) top(socket), "10001234", "135790", "246810");
		waitFor(() -> socket.isFinishing());
		assertEquals(TradeModule.CODE_RESULT, shadowOf(socket).getResultCode());
		assertTrue(UserInfo.getInstance().isLogined(1));
	}

	private static TradeModule start(SecurityHome host, String pageType, int connectType) {
		Intent intent = new Intent(host, TradeModule.class);
		intent.putExtra(TradeModule.EXTRA_KEY_PAGETYPE, pageType);
		intent.putExtra(TradeModule.EXTRA_KEY_CONNECTTYPE, connectType);
		// setup() takes the activity from onCreate to onResume, and idle() lets the work posted
		// during the start run before a page is read.
		TradeModule module = Robolectric.buildActivity(TradeModule.class, intent).setup().get();
		idle();
		return module;
	}
}
