package cn.ixrira.page.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.SiteInfo;
import cn.ixrira.data.UserInfo;

import com.android.haitong.R;
import com.gallenia.libs.module.Module;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;

import standin.server.StandInServer;

/**
 * The quote and trade site choice of the settings page: each site of the server list is timed,
 * the reachable ones first; the one chosen becomes the site in use, and a trade site is changed
 * while logged in only when the user agrees, and then after a log-out.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteChoiceTest {

	/** The settings page where the app opens it. */
	public static class Host extends Module {
		SettingsPage settings;

		@Override
		public void initData() {
		}

		@Override
		public void initModule() {
			setContentView(R.layout.module_securityhome);
			settings = (SettingsPage) PageUri.parseFromXml(this, R.xml.page_settings);
			startPage(R.id.ixrira_frame, new PageIntent(null, settings));
		}
	}

	private StandInServer server;
	private SiteInfo live, dead, liveTrade, deadTrade;
	private ListView funcs;

	/** A server list of a live site (the stand-in) and a dead one (a closed port) of each kind. */
	@Before
	public void sites() throws Exception {
		server = new StandInServer(0, new File(StandInServer.DEFAULT_DIR));
		server.start();
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		ServerInfo info = ServerInfo.getInstance();
		info.parseFrom("{\"version\":\"1\",\"list\":["
				+ "{\"server\":\"127.0.0.1:" + server.getPort() + "\",\"type\":\"quote\",\"name\":\"甲\",\"net\":\"电信\"},"
				+ "{\"server\":\"127.0.0.1:" + port + "\",\"type\":\"quote\",\"name\":\"乙\",\"net\":\"联通\"},"
				+ "{\"server\":\"127.0.0.1:" + server.getPort() + "\",\"type\":\"trade\",\"name\":\"甲交易\",\"net\":\"电信\"},"
				+ "{\"server\":\"127.0.0.1:" + port + "\",\"type\":\"trade\",\"name\":\"乙交易\",\"net\":\"联通\"}]}");
		live = info.getSiteInfos("quote").get(0);
		dead = info.getSiteInfos("quote").get(1);
		liveTrade = info.getSiteInfos("trade").get(0);
		deadTrade = info.getSiteInfos("trade").get(1);
		funcs = (ListView) Robolectric.buildActivity(Host.class).setup().get().settings.findViewById(R.id.settings_listview);
		idle();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * The quote sites are timed: the stand-in in milliseconds and first, the dead site (the one in
	 * use) as not answering; the one chosen is the site in use.
	 */
	@Test
	public void quoteSitesAreTimedReachableFirstAndTheChosenOneIsUsed() throws Exception {
		ServerInfo.SITE_QUOTE = dead;
		ListView sites = open(3);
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
		ServerInfo.SITE_TRADE = liveTrade;
		UserInfo.getInstance().setLogin(1);
		ListView sites = open(4);
		waitFor(() -> !time(sites, 0).startsWith("连接中") && !time(sites, 1).startsWith("连接中"));
		assertEquals("乙交易联通", name(sites, 1));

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

	private static String name(ListView sites, int index) {
		return ((TextView) sites.getAdapter().getView(index, null, sites).findViewById(R.id.item_tv_name)).getText().toString();
	}

	private static String time(ListView sites, int index) {
		return ((TextView) sites.getAdapter().getView(index, null, sites).findViewById(R.id.item_tv_time)).getText().toString();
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
