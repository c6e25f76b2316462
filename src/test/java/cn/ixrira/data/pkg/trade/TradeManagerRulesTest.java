/*
 * Runs TradeManager against the StandInServer that the StockTrading rule starts. Before each test,
 * the trade site is pointed at that server, and the manager connects and waits for a new session
 * id. The tests then cover a request before login, an unknown function, an expired session and the
 * idle time-out. The UserInfo and TradeHead singletons carry the login and session state from step
 * to step. The server answers function 3999 as not provided.
 */
package cn.ixrira.data.pkg.trade;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.SiteInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.page.trade.common.StockTrading;

/**
 * The error paths of a trade session that the pages rest on, as TradeManager handles the
 * stand-in's answers: requests kept back before login, an unknown function's message, a lost
 * session that is connected and logged in again, and the online time-out.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeManagerRulesTest {

	@Rule
	public final StockTrading app = new StockTrading();
	private TradeManager manager;

	@Before
	public void connect() throws Exception {
		// The trade site is replaced with one on this server's port before the manager connects.
		ServerInfo.SITE_TRADE = new SiteInfo("本机交易", "127.0.0.1:" + app.startServer().getPort(), "本机", "trade");
		manager = TradeManager.getInstance(RuntimeEnvironment.getApplication());
		manager.initClient(false);
		// Logging out first and saving the old session id lets the wait tell a fresh session from
		// one left by an earlier test. A session id of 0 counts as no session.
		manager.logout();
		long before = TradeHead.getSessionId();
		manager.connect((byte) 1);
		waitFor(() -> TradeHead.getSessionId() != before && TradeHead.getSessionId() != 0);
	}

	private void login() throws InterruptedException {
		// Function 3001 with business type 1. The wait ends once login type 1 counts as logged in.
		UserLoginPackage pkg = new UserLoginPackage(new TradeHead((short) 3001));
		pkg.setBIZType((byte) 1);
		pkg.setAccountType("0");
		pkg.setAccount("A123456789");
		pkg.setAuthPwd("246810");
		pkg.setTradePwd("135790");
		manager.sendPackage(pkg, null);
		waitFor(() -> UserInfo.getInstance().isLogined(1));
	}

	/** Sends funcId as a page does and waits for what its proxy receives. */
	private TradeDataHelper send(int funcId) throws InterruptedException {
		final TradeDataHelper[] got = new TradeDataHelper[1];
		manager.sendData((short) funcId, new IPackageProxy() {
			@Override
			public void onReceive(TradeDataHelper response) {
				got[0] = response;
			}
		});
		waitFor(() -> got[0] != null);
		return got[0];
	}

	@Test
	public void requestBeforeLoginIsKeptBackAndAnUnknownFunctionGetsItsMessage() throws Exception {
		// Before login, the manager answers this request with the toast checked below, which is
		// read once idle() has run the posted work.
		manager.sendData((short) 3999, new IPackageProxy());
		idle();
		assertEquals("您未登录，请先登录!", ShadowToast.getTextOfLatestToast());

		login();
		TradeDataHelper answer = send(3999);
		assertEquals(-1, answer.getResponseCode());
		assertEquals("功能号[3999]暂未开通", answer.getResponseMsg());
		assertTrue(UserInfo.getInstance().isLogined(1));
	}

	@Test
	public void lostSessionIsConnectedAndLoggedInAgain() throws Exception {
		login();
		// The server now drops sessions older than 300 ms, and the 400 ms sleep makes sure this
		// one has expired.
		app.server.trade().setSessionTimeout(300);
		Thread.sleep(400);
		long lost = TradeHead.getSessionId();
		ShadowToast.reset();
		TradeDataHelper answer = send(3999);
		// The first answer reports CODE_NET_LOGIN. The reconnect and the new login follow, ending
		// with the toast, a logged-in user and a new session id.
		assertEquals(TradeInterface.CODE_NET_LOGIN, answer.getResponseCode());
		waitFor(() -> "已恢复登录状态，请点击刷新重试!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(UserInfo.getInstance().isLogined(1));
		assertTrue(TradeHead.getSessionId() != lost);
	}

	@Test
	public void idleLoginTimesOut() throws Exception {
		// Traced with an online time of 5: four idle minutes keep the login. The request at minute
		// 4 restarts the count, so minute 8 (4 minutes after it) still keeps the login, and minute
		// 10 (6 after it) ends it.
		UserInfo.getInstance().setOnlineTime(5);
		login();
		ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
		assertTrue(UserInfo.getInstance().isLogined());
		// a request starts the time again
		send(3999);
		ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
		assertTrue(UserInfo.getInstance().isLogined());
		ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
		assertFalse(UserInfo.getInstance().isLogined());
	}
}
