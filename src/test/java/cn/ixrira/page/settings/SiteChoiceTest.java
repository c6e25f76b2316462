/*
 * Checks the site-choice dialogs of the settings page against one port with a listener and one
 * port with none. The setup parses a four-site server list into the ServerInfo singleton and keeps
 * the parsed SiteInfo objects, so the tests can compare them with ServerInfo.SITE_QUOTE and
 * SITE_TRADE by assertSame. Each test taps a settings row to open a dialog and polls the adapter
 * until every row's timing has left its connecting state. It then taps a row and checks the site
 * in use, the login state and the toast.
 */
package cn.ixrira.page.settings;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.SiteInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;

import standin.server.StandInServer;

/**
 * The quote and trade site choice of the settings page: each site of the server list is timed,
 * the reachable ones first; the one chosen becomes the site in use, and a trade site is changed
 * while logged in only when the user agrees, and then after a log-out.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteChoiceTest {

	/**
	 * JUnit rule that the server start, page hosting and the static idle and waitFor helpers below
	 * all go through.
	 */
	@Rule
	public final StockTrading app = new StockTrading();
	private SiteInfo live, dead, liveTrade, deadTrade;
	private ListView funcs;

	/** A server list of a live site (the stand-in) and a dead one (a closed port) of each kind. */
	@Before
	public void sites() throws Exception {
		// The live sites' port is the one this server listens on.
		StandInServer server = app.startServer();
		// Port 0 lets the system pick a free port. Closing the socket at once leaves that port
		// with no listener, so a connection to it fails and the site counts as not answering.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		ServerInfo info = ServerInfo.getInstance();
		info.parseFrom("{\"version\":\"1\",\"list\":["
				+ "{\"server\":\"127.0.0.1:" + server.getPort() + "\",\"type\":\"quote\",\"name\":\"甲\",\"net\":\"电信\"},"
				+ "{\"server\":\"127.0.0.1:" + port + "\",\"type\":\"quote\",\"name\":\"乙\",\"net\":\"联通\"},"
				+ "{\"server\":\"127.0.0.1:" + server.getPort() + "\",\"type\":\"trade\",\"name\":\"甲交易\",\"net\":\"电信\"},"
				+ "{\"server\":\"127.0.0.1:" + port + "\",\"type\":\"trade\",\"name\":\"乙交易\",\"net\":\"联通\"}]}");
		// Taken by index, 0 is expected to be the live entry and 1 the dead one of each type; the
		// tests later check these same objects with assertSame.
		live = info.getSiteInfos("quote").get(0);
		dead = info.getSiteInfos("quote").get(1);
		liveTrade = info.getSiteInfos("trade").get(0);
		deadTrade = info.getSiteInfos("trade").get(1);
		// the settings page where the app opens it
		funcs = (ListView) host(R.xml.page_settings).page.findViewById(R.id.settings_listview);
		// Lets the opened page's pending work run before any row is tapped.
		idle();
	}

	/**
	 * The quote sites are timed: the stand-in in milliseconds and first, the dead site (the one in
	 * use) as not answering; the one chosen is the site in use.
	 */
	@Test
	public void quoteSitesAreTimedReachableFirstAndTheChosenOneIsUsed() throws Exception {
		// Making the dead site current puts the (当前) mark on row 1, and it makes the tap on row 0
		// a real change.
		ServerInfo.SITE_QUOTE = dead;
		// Row 3 of the settings list opens the quote-site choice, and row 4 opens the trade-site
		// choice.
		ListView sites = open(3);
		// Each row's text is final only once it no longer starts with 连接中: the live site then
		// shows a time and the dead site the no-answer text.
		waitFor(() -> !time(sites, 0).startsWith("连接中") && !time(sites, 1).startsWith("连接中"));
		assertEquals("甲电信", name(sites, 0));
		assertTrue(time(sites, 0), time(sites, 0).matches("\\d+ms"));
		assertEquals("乙联通(当前)", name(sites, 1));
		assertEquals("主站未响应", time(sites, 1));

		sites.performItemClick(null, 0, 0);
		idle();
		assertSame(live, ServerInfo.SITE_QUOTE);
		assertEquals("行情站点已切换至甲(电信)", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Logged in, another trade site is taken only when the user agrees to be logged out; without
	 * a login it is taken at once.
	 */
	@Test
	public void tradeSiteChangesWhileLoggedInOnlyWithALogout() throws Exception {
		// With the live trade site current, row 1 (the dead one) is the other site.
		ServerInfo.SITE_TRADE = liveTrade;
		UserInfo.getInstance().setLogin(1);
		ListView sites = open(4);
		waitFor(() -> !time(sites, 0).startsWith("连接中") && !time(sites, 1).startsWith("连接中"));
		assertEquals("乙交易联通", name(sites, 1));

		// The user first declines the confirm dialog, which must leave both the site and the login
		// unchanged. The same tap is then repeated and accepted.
		sites.performItemClick(null, 1, 1);
		idle();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertSame(liveTrade, ServerInfo.SITE_TRADE);
		assertTrue(UserInfo.getInstance().isLogined());

		sites.performItemClick(null, 1, 1);
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertSame(deadTrade, ServerInfo.SITE_TRADE);
		assertFalse(UserInfo.getInstance().isLogined());

		// With no login left, a tap in a reopened list takes effect at once, with no dialog and no
		// wait for the timings.
		ListView again = open(4);
		again.performItemClick(null, 0, 0);
		idle();
		assertSame(liveTrade, ServerInfo.SITE_TRADE);
	}

	/** Taps settings row index and gives the site list of the dialog it shows. */
	private ListView open(int index) {
		funcs.performItemClick(null, index, index);
		idle();
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_listview);
	}

	/**
	 * Builds the row view through the adapter's getView with no view to reuse, so each poll in
	 * waitFor reads the adapter's current text.
	 */
	private static String name(ListView sites, int index) {
		return ((TextView) sites.getAdapter().getView(index, null, sites).findViewById(R.id.item_tv_name)).getText().toString();
	}

	private static String time(ListView sites, int index) {
		return ((TextView) sites.getAdapter().getView(index, null, sites).findViewById(R.id.item_tv_time)).getText().toString();
	}
}
