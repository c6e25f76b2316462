package cn.ixrira.page.home;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.ShareJsInterface;
import cn.ixrira.page.WebBrowserPage;
import cn.ixrira.page.hall.ChargeJsInterface;
import cn.ixrira.page.hall.Hall3Page;
import cn.ixrira.page.trade.common.StockTrading;
import cn.ixrira.page.trade.hgt.HGTHomePage;

import com.android.haitong.R;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.widget.PageSwitcher;

import standin.server.StandInServer;

/**
 * The home job from the app's start against the stand-in (its content part reached through the
 * HTTP proxy setting): the home tab shows the stand-in's ads and notices rather than the bundled
 * copy, a tile opens the page FunctionFactory names, and the first screen chosen on HomeSetPage
 * is the one a later start shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

	@Rule
	public final StockTrading app = new StockTrading();

	/** Each test is a fresh install: the settings SecurityHome loads start from their defaults. */
	@Before
	public void freshInstall() {
		DataModule.G_IS_FIRST_START = true;
		DataModule.G_GUIDE_VERSIONCODE = 0;
		DataModule.G_HOME_FIRST_SHOWID = 0;
	}

	@Test
	public void homeShowsStandInFeedTilesOpenTheirPagesAndHomeSetChoiceHolds() throws Exception {
		SecurityHome home = app.firstStart();
		// the back key leaves the guide for the main screen
		((SecurityHome.HomeGuidePage) top(home)).onKeyDown(KeyEvent.KEYCODE_BACK, null);
		idle();
		PageSwitcher tabs = (PageSwitcher) home.findViewById(R.id.main_pageswitcher);
		Home3Page page = (Home3Page) tabs.getCurrentPage();

		// The stand-in's notices (five, newest first) and its three home ads replace the asset's.
		ListView notices = (ListView) page.findViewById(R.id.home_lv_htinfo);
		for (int i = 0; i < 100 && !"关于开展年度投资者教育活动的通知".equals(title(notices, 0)); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals("关于开展年度投资者教育活动的通知", title(notices, 0));
		assertEquals(5, notices.getAdapter().getCount());
		assertEquals(3, ((ViewPager) page.findViewById(R.id.home_vp_ads)).getAdapter().getCount());
		assertTrue(DataModule.G_IS_NEWNEWSTOCK_ENABLED);

		// The connect tile (20011) opens the page FunctionFactory names for it.
		GridView grid = (GridView) page.findViewById(R.id.home_gv_functions);
		grid.performItemClick(null, 6, 6);
		idle();
		assertTrue(String.valueOf(top(home)), top(home) instanceof HGTHomePage);
		top(home).finish();
		idle();

		// A web tile's page takes the hall's charge calls: an address with the business account, and close.
		grid.performItemClick(null, 0, 0);
		idle();
		WebBrowserPage web = (WebBrowserPage) top(home);
		ShadowWebView webView = Shadows.shadowOf((WebView) web.findViewById(R.id.webbrowser_webview));
		DataModule.getInstance().getOptionalInfo().setBusinessAccount("880001");
		((ChargeJsInterface) webView.getJavascriptInterface("charge")).xfzf("http://pay.broker.example/charge");
		idle();
		assertEquals("http://pay.broker.example/charge/&appId=402&custNo=880001", webView.getLastLoadedUrl());
		((ChargeJsInterface) webView.getJavascriptInterface("charge")).callbackAppEhtc();
		idle();
		assertTrue(String.valueOf(top(home)), top(home) instanceof MainPage);

		// HomeSetPage, as the function settings open it: the hall first; a later start opens on it.
		page.startPage(R.id.ixrira_frame, new PageIntent(page, PageUri.parseFromXml(home, R.xml.page_homeset)));
		idle();
		((RadioButton) home.findViewById(R.id.homeset_rb_apphome_hall)).performClick();
		idle();
		app.controller.pause().stop().destroy();
		DataModule.G_HOME_FIRST_SHOWID = 0;

		SecurityHome later = app.launch();
		idle();
		tabs = (PageSwitcher) later.findViewById(R.id.main_pageswitcher);
		assertEquals(MainPage.ID_HALL, tabs.getCurrentItem());
		Hall3Page hall = (Hall3Page) tabs.getCurrentPage();
		assertEquals(Hall3Page.IDS_BUSINESSES.length, ((ListView) hall.findViewById(R.id.hall_lv_businesses)).getAdapter().getCount());
	}

	/**
	 * The home JSON's fallbacks: with the content hosts out of reach a first run shows the copy in
	 * assets; once the stand-in has answered, a later start out of reach shows that stored answer.
	 */
	@Test
	public void homeFallsBackToAssetCopyThenToStoredAnswer() throws Exception {
		StandInServer server = new StandInServer(0, new File(StandInServer.DEFAULT_DIR));
		server.useAsProxy();
		ConfigInfo.G_SERVERLIST = new String[] { "http://127.0.0.1:" + server.getPort() + "/" };
		server.stop();
		assertEquals("关于系统升级维护的公告", firstNotice(startMain(true)));

		server = app.server = new StandInServer(0, new File(StandInServer.DEFAULT_DIR));
		server.start();
		server.useAsProxy();
		assertEquals("关于开展年度投资者教育活动的通知", firstNotice(startMain(false)));

		server.stop();
		assertEquals("关于开展年度投资者教育活动的通知", firstNotice(startMain(false)));
	}

	/** Starts SecurityHome (a first start agrees to the notice and leaves the guide) up to the main screen. */
	private static SecurityHome startMain(boolean firstStart) {
		SecurityHome home = Robolectric.buildActivity(SecurityHome.class).setup().get();
		idle();
		if (firstStart) {
			agree();
			((SecurityHome.HomeGuidePage) top(home)).onKeyDown(KeyEvent.KEYCODE_BACK, null);
			idle();
		}
		return home;
	}

	/** The home tab's first notice once the home JSON's request is done. */
	private static String firstNotice(SecurityHome home) throws InterruptedException {
		Home3Page page = (Home3Page) ((PageSwitcher) home.findViewById(R.id.main_pageswitcher)).getCurrentPage();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			idle();
		}
		return title((ListView) page.findViewById(R.id.home_lv_htinfo), 0);
	}

	private static String title(ListView list, int index) {
		if (list.getAdapter().getCount() <= index) {
			return null;
		}
		TextView tv = (TextView) list.getAdapter().getView(index, null, list).findViewWithTag("Title");
		return tv.getText().toString();
	}

	/** The charge and login calls send the business account only with the broker's own addresses. */
	@Test
	public void chargeCallAddsTheBusinessAccountOnlyToBrokerAddresses() throws Exception {
		WebBrowserPage web = (WebBrowserPage) host(R.xml.page_webbrowser).page;
		ShadowWebView webView = Shadows.shadowOf((WebView) web.findViewById(R.id.webbrowser_webview));
		DataModule.getInstance().getOptionalInfo().setBusinessAccount("880001");
		ChargeJsInterface charge = (ChargeJsInterface) webView.getJavascriptInterface("charge");
		charge.xfzf("http://www.other.example/charge");
		idle();
		assertEquals("http://www.other.example/charge", webView.getLastLoadedUrl());
		charge.xfzf("https://broker.example/charge");
		idle();
		assertEquals("https://broker.example/charge/&appId=402&custNo=880001", webView.getLastLoadedUrl());
		((ShareJsInterface) webView.getJavascriptInterface("share")).login("http://www.other.example/act?htauth=account");
		idle();
		assertEquals("http://www.other.example/act?htauth=account", webView.getLastLoadedUrl());
	}
}
