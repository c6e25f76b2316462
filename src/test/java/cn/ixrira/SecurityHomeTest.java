/*
 * Runs SecurityHome under Robolectric with the StockTrading rule. One test goes from a first start
 * through the risk notice to a second start, waits for the server list from the rule's
 * StandInServer and reads the system info page; the other drives the side menu's share and the
 * logo's five-tap entry. Static state in DataModule, ServerInfo and WXAPIFactory outlives each
 * test, so flags and lists are reset before use.
 */
package cn.ixrira;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.settings.IPSettingsPage;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SecurityHomeTest {

	@Rule
	public final StockTrading app = new StockTrading();

	/** Each test is a fresh install in a fresh process: the settings SecurityHome loads start from their defaults. */
	@Before
	public void freshProcess() {
		// These are static, so without the reset one test's first start would leave the next one
		// starting as a later start.
		DataModule.G_IS_FIRST_START = true;
		DataModule.G_GUIDE_VERSIONCODE = 0;
	}

	/**
	 * A first start fills the default watchlist and shows the risk notice; once it is agreed to, a
	 * later start opens the main page, and the system info page shows the sites of the server list
	 * that the stand-in answered.
	 */
	@Test
	public void firstStartShowsRiskNoticeAndLaterStartOpensMain() throws Exception {
		// Started before the activity, so the server list request that onCreate sends can reach
		// it.
		StandInServer server = app.startServer();
		ActivityController<SecurityHome> first = start();
		idle();
		// The newest dialog after the first start must be the risk notice, told apart by its
		// title.
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dlg);
		assertTrue(dlg.isShowing());
		assertEquals(first.get().getString(R.string.txt_risk_title), ((ShadowAlertDialog) Shadow.extract(dlg)).getTitle().toString());
		// The default watchlist is already filled before the notice is agreed to.
		assertTrue(DataModule.getInstance().getOptionalInfo().hasGoods("SZ399006"));
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		first.pause().stop().destroy();

		ActivityController<SecurityHome> later = start();
		idle();
		Fragment page = later.get().getSupportFragmentManager().findFragmentById(R.id.ixrira_frame);
		assertTrue(String.valueOf(page), page instanceof MainPage);

		String site = "127.0.0.1:" + server.getPort();
		// Waits at most 100 times 50 ms, about 5 s, for the server list answer to set the SMS site
		// to this server, idling the main looper each turn so that answer gets handled.
		for (int i = 0; i < 100 && (ServerInfo.SITE_SMS == null || !site.equals(ServerInfo.SITE_SMS.mSiteAddress)); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// Stopped before the info page opens, so what the page shows was stored before it opened.
		server.stop();
		later.get().getPageManager().startPage(R.id.ixrira_frame, new PageIntent(null, PageUri.parseFromXml(later.get(), R.xml.page_systeminfo)));
		idle();
		String info = ((TextView) later.get().findViewById(R.id.systeminfo_tv_deviceinfo)).getText().toString();
		for (String label : new String[] { "行情地址", "交易地址", "短信验证地址", "自选股地址" }) {
			// Each label must be followed by a line holding the site, so all four addresses come
			// from the answered list.
			assertTrue(info, info.contains(label + "\n" + site + "\n"));
		}
	}

	/** Side menu: "share" hands the app's download page to the chat app; five taps on the logo open the site settings. */
	@Test
	public void sideMenuSharesTheAppAndFiveLogoTapsOpenSiteSettings() throws Exception {
		SecurityHome home = app.secondStart();
		idle();

		// Cleared so that index 0 is this test's first share.
		WXAPIFactory.SENT.clear();
		home.findViewById(R.id.menuitem_ll_share).performClick();
		idle();
		ListView types = (ListView) Shadows.shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_lv_types);
		// Row 1 of the share types must send one request to the timeline scene.
		types.performItemClick(null, 1, types.getAdapter().getItemId(1));
		assertEquals(1, WXAPIFactory.SENT.size());
		SendMessageToWX.Req req = WXAPIFactory.SENT.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("https://share.example/apk/scan.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);

		View logo = home.findViewById(R.id.slidemenu_iv_logo);
		// Five taps in a row, then one idle, must leave IPSettingsPage on top.
		for (int i = 0; i < 5; i++) {
			logo.performClick();
		}
		idle();
		assertTrue(top(home) instanceof IPSettingsPage);
	}

	/**
	 * Starts SecurityHome as setup() does, but lets the stand-in's answer to the server list request
	 * of onCreate arrive, and a collection run, before the main looper gets to the answer.
	 */
	private static ActivityController<SecurityHome> start() throws InterruptedException {
		ActivityController<SecurityHome> controller = Robolectric.buildActivity(SecurityHome.class).create();
		Thread.sleep(500);
		System.gc();
		return controller.start().postCreate(null).resume().visible();
	}
}
