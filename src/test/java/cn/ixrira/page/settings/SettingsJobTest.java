/*
 * Runs the side menu's settings from a later app start against the app's server, one settings row
 * after another in a single test. Most steps open a page, check it and finish it, so that the
 * settings list is on top for the next `app.click`. A relay server started mid-test counts the
 * requests sent to the quote site chosen in the site dialog, which shows that the choice takes
 * effect on later quote requests. The test ends by relaunching the activity to check that the
 * refresh settings are kept across starts.
 */
package cn.ixrira.page.settings;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.UserInfo;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.SearchPage;
import cn.ixrira.page.SearchPageTest;
import cn.ixrira.page.trade.TradeRegistPage;
import cn.ixrira.page.trade.common.StockTrading;
import cn.ixrira.utils.DataUtils;
import cn.ixrira.utils.DateUtils;
import cn.ixrira.widget.SwitchButton;

import com.android.haitong.R;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.ColumnarLayer;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.widget.PageSwitcher;

import com.sun.net.httpserver.HttpServer;

/**
 * The settings job from the app's start, against the stand-in: the side menu's settings and the
 * pages they open.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	@Rule
	public final StockTrading app = new StockTrading();
	/**
	 * Started partway through the test and stopped in `stop`, which runs after the test even if it
	 * fails.
	 */
	private HttpServer relay;
	/**
	 * Incremented by the relay's handler for each request it passes on. Asserts compare it before
	 * and after a request.
	 */
	private final AtomicInteger relayed = new AtomicInteger();

	@After
	public void stop() {
		if (relay != null) {
			relay.stop(0);
		}
	}

	@Test
	public void settingsPagesFromTheSideMenu() throws Exception {
		SecurityHome home = app.laterStart();

		// the side menu's settings
		home.findViewById(R.id.menuitem_ll_settings).performClick();
		idle();
		SettingsPage settings = (SettingsPage) app.top();
		ListView funcs = (ListView) settings.findViewById(R.id.settings_listview);

		// phone registration by the SMS code in the stand-in's log
		app.click(funcs, 0);
		// Registration sends an SMS code, and `register` completes it for this phone number.
		app.register((TradeRegistPage) app.top(), "13912345678");
		waitFor(() -> app.top() == settings);
		assertTrue(UserInfo.getInstance().isRegisted());
		// The registered number shows with its middle four digits masked: 13912345678 becomes
		// 139****5678.
		assertEquals("已注册139****5678", cell(funcs, 0, "func_subname"));

		// function settings: the custom refresh mode with a longer list interval
		app.click(funcs, 1);
		FuncSettingsPage func = (FuncSettingsPage) app.top();
		func.findViewById(R.id.funcsettings_ll_refreshsettings).performClick();
		idle();
		RefreshSettingsPage refresh = (RefreshSettingsPage) app.top();
		((RadioButton) refresh.findViewById(R.id.refreshsettings_rb_diymode)).performClick();
		SeekBar rank = (SeekBar) refresh.findViewById(R.id.refreshsettings_sb_rank);
		// One D-pad right step raises the seek bar, and the rank interval read just after must be
		// above its minimum.
		rank.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Kept for the relaunch at the end, where the restored interval must equal it.
		int interval = QuoteConfig.G_REFRESHTIME_RANK;
		assertTrue(interval > QuoteConfig.G_REFRESHTIME_RANK_MIN);
		assertEquals(String.valueOf(interval), ((TextView) refresh.findViewById(R.id.refreshsettings_tv_rank)).getText().toString());
		refresh.finish();
		func.finish();
		idle();

		// data clearing
		app.click(funcs, 2);
		assertEquals(6, ((ListView) app.top().findViewById(R.id.cleardata_listview)).getAdapter().getCount());
		app.top().finish();
		idle();

		// a quote site added by hand on the site settings (five taps on the menu's logo) shows
		// among the sites
		relay = relay(app.server.getPort());
		// Five taps on the menu logo open the site settings.
		for (int i = 0; i < 5; i++) {
			home.findViewById(R.id.slidemenu_iv_logo).performClick();
		}
		idle();
		IPSettingsPage ips = (IPSettingsPage) app.top();
		tapBar(ips.findViewById(R.id.ipsettings_titlebar), 2);
		AddIPPage add = (AddIPPage) app.top();
		((Spinner) add.findViewById(R.id.addip_sp_sitetype)).setSelection(1);
		text(add, R.id.addip_edt_sitename, "中继行情");
		text(add, R.id.addip_edt_ip, "127.0.0.1");
		// The relay's own bound port, which makes it the added site's address.
		text(add, R.id.addip_edt_port, String.valueOf(relay.getAddress().getPort()));
		add.findViewById(R.id.addip_btn_add).performClick();
		idle();
		// OK on the confirmation dialog stores the site.
		dialogView(R.id.dlg_tv_ok).performClick();
		idle();
		add.finish();
		idle();
		ListView sites = (ListView) ips.findViewById(R.id.ipsettings_listview);
		assertEquals(5, sites.getAdapter().getCount());
		ips.finish();
		idle();

		// the quote site dialog times both sites; the one chosen takes the next quote request
		app.click(funcs, 3);
		ListView quoteSites = (ListView) dialogView(R.id.dlg_listview);
		// A row's time ends in "ms" once that site has been measured, so this waits for both rows.
		waitFor(() -> cellById(quoteSites, 0, R.id.item_tv_time).endsWith("ms") && cellById(quoteSites, 1, R.id.item_tv_time).endsWith("ms"));
		// Row order is not fixed, so the relay's row is picked by its name.
		int chosen = cellById(quoteSites, 0, R.id.item_tv_name).startsWith("中继行情") ? 0 : 1;
		// Measuring the sites sent no request through the relay's handler.
		assertEquals(0, relayed.get());
		quoteSites.performItemClick(null, chosen, chosen);
		idle();
		// Choosing a row makes its address the current quote site.
		assertEquals("127.0.0.1:" + relay.getAddress().getPort(), ServerInfo.SITE_QUOTE.mSiteAddress);

		// nearby branches: the stand-in's branches of the located city, nearest first, with their phones
		app.click(funcs, 5);
		ListView branches = (ListView) app.top().findViewById(R.id.branchlist_listview);
		waitFor(() -> branches.getAdapter().getCount() == 5);
		String[] nearest = { "上海人民广场营业部", "上海陆家嘴营业部", "上海徐家汇营业部", "上海张江营业部", "上海虹桥营业部" };
		for (int i = 0; i < nearest.length; i++) {
			assertEquals(nearest[i], cell(branches, i, "Name"));
		}
		// The nearest branch comes first, with its distance from the located position.
		assertEquals("距离我的位置290米", cell(branches, 0, "distanceDesc"));
		branches.getAdapter().getView(0, null, branches).findViewById(R.id.branchlist_ll_callbranch).performClick();
		idle();
		ListView numbers = (ListView) dialogView(R.id.phonenumberselection_lv_numbers);
		assertEquals(2, numbers.getAdapter().getCount());
		// The second of the branch's two numbers is chosen. Its tel: URI is what the activity
		// starts next.
		numbers.performItemClick(null, 1, 1);
		assertEquals("tel:021-63505678", shadowOf(home).getNextStartedActivity().getDataString());
		app.top().finish();
		idle();

		// the version history, newest first
		app.click(funcs, 7);
		ListView versions = (ListView) app.top().findViewById(R.id.versionhistory_listview);
		assertEquals(3, versions.getAdapter().getCount());
		assertEquals("本次更新", cell(versions, 0, "title"));
		assertTrue(cell(versions, 0, "changes").startsWith("1. "));
		app.top().finish();
		settings.finish();
		idle();

		// the next quote request goes to the site chosen
		MainPage main = (MainPage) app.top();
		((ToolBar) main.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_QUOTE).getItemView().performClick();
		// Finishes the switcher's change to the quote tab before search is opened from it.
		scroll((PageSwitcher) main.findViewById(R.id.main_pageswitcher));
		SearchPage search = SearchPageTest.openSearch(home);
		int before = relayed.get();
		// Typing 600 sends a quote search to the chosen site, so the relay's count must rise.
		SearchPageTest.type(search, "6", "0", "0");
		assertTrue(relayed.get() > before);
		assertEquals(2, ((ListView) search.findViewById(R.id.search_listview)).getAdapter().getCount());
		// the system info page (24680 typed in the search) names it as the quote site
		SearchPageTest.type(search, "删除", "删除", "删除", "2", "4", "6", "8", "0");
		String info = ((TextView) app.top().findViewById(R.id.systeminfo_tv_deviceinfo)).getText().toString();
		// The actual text is the failure message, so a mismatch shows the whole device info.
		assertTrue(info, info.contains("行情地址\n127.0.0.1:" + relay.getAddress().getPort() + "\n"));
		app.top().finish();
		search.finish();
		idle();

		// the risk questionnaire of the home tab: an unanswered question is pointed out, then the
		// answers are handed in and the stand-in scores them
		PageSwitcher tabs = (PageSwitcher) main.findViewById(R.id.main_pageswitcher);
		tabs.setCurrentItem(MainPage.ID_HOME, false);
		scroll(tabs);
		tabs.getCurrentPage().findViewById(R.id.home3_ll_questionnaire).performClick();
		idle();
		QuestionnairePage questionnaire = (QuestionnairePage) app.top();
		ListView questions = (ListView) questionnaire.findViewById(R.id.questionnaire_listview);
		waitFor(() -> questions.getAdapter().getCount() == 5);
		// Only question 0 is answered, so the hand-in that follows points at question 1 with its
		// warning.
		option(questions, 0, 1).performClick();
		tapBar(questionnaire.findViewById(R.id.main_titlebar), 2);
		assertEquals(View.VISIBLE, questions.getAdapter().getView(1, null, questions).findViewById(R.id.questionnaire_tv_warning).getVisibility());
		option(questions, 1, 3).performClick();
		option(questions, 2, 2).performClick();
		option(questions, 3, 0).performClick();
		// Question 3 takes two options, 0 and 2, so its options view is more than a single choice.
		option(questions, 3, 2).performClick();
		((EditText) options(questions, 4)).setText("希望多些投资者教育");
		tapBar(questionnaire.findViewById(R.id.main_titlebar), 2);
		waitFor(() -> dialogView(R.id.dlg_tv_notice) != null);
		assertEquals("问卷提交成功，感谢您参与本次调查！", ((TextView) dialogView(R.id.dlg_tv_notice)).getText().toString());
		dialogView(R.id.dlg_tv_ok).performClick();
		idle();
		// Asks the server directly for this device's stored questionnaire result, with an empty
		// first format argument. The body is read as UTF-8 JSON.
		HttpURLConnection asked = (HttpURLConnection) new URL(String.format(UrlConstant.URL_QUESTIONNAIRE_REQUEST, "", ConfigInfo.getInstance().getDeviceId())).openConnection();
		JSONObject scored = new JSONObject(new String(asked.getInputStream().readAllBytes(), "UTF-8"));
		// The score is 6 + 9 + 8 + 1 + 3 = 27, and the server grades it with the level below.
		assertEquals(6 + 9 + 8 + 1 + 3, scored.getInt("Score"));
		assertEquals("积极型", scored.getString("Level"));

		// push settings (no page of the app opens them): a type switched off stays off
		ListView types = pushTypes(main);
		assertEquals(3, types.getAdapter().getCount());
		((SwitchButton) types.getAdapter().getView(1, null, types).findViewById(R.id.item_sb_toggle)).setChecked(false);
		// Closing and reopening the push page makes the switches show their stored state instead
		// of the views just toggled.
		app.top().finish();
		idle();
		types = pushTypes(main);
		assertTrue(((SwitchButton) types.getAdapter().getView(0, null, types).findViewById(R.id.item_sb_toggle)).isChecked());
		assertFalse(((SwitchButton) types.getAdapter().getView(1, null, types).findViewById(R.id.item_sb_toggle)).isChecked());
		app.top().finish();
		idle();

		// traffic: the bytes the app's requests took so far
		home.findViewById(R.id.menuitem_ll_settings).performClick();
		idle();
		app.click((ListView) app.top().findViewById(R.id.settings_listview), 6);
		// A network type of 1 selects the wifi key, total and chart; any other value selects the
		// mobile ones.
		boolean wifi = SecurityHome.S_NETWORK_TYPE == 1;
		// Bytes are stored per day, under the current date plus the network suffix.
		long bytes = ((TrafficPage) app.top()).getDBHelper().getLong(DateUtils.getCurrentDate() + (wifi ? "_wifi" : "_mobile"), 0L);
		assertTrue(bytes > 0);
		TextView total = (TextView) app.top().findViewById(wifi ? R.id.traffic_ll_wifitotal : R.id.traffic_ll_mobiletotal).findViewById(R.id.traffic_tv_total);
		assertEquals("本月累计消耗:" + DataUtils.formatTraffic(bytes), total.getText().toString());
		ChartView chart = (ChartView) app.top().findViewById(wifi ? R.id.traffic_cv_wifi : R.id.traffic_cv_mobile);
		ColumnarLayer days = (ColumnarLayer) chart.getLayerByTag("trendLayer");
		// The chart has one column per day of the month so far, and the last column holds today's
		// bytes.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), days.getValueCount());
		assertEquals(bytes, (long) days.getLastValue().mClose);

		// a later start keeps the custom refresh mode and its interval
		app.controller.pause().stop().destroy();
		// Other values are set in the statics before the relaunch, so the values expected
		// afterwards must come from what was stored.
		DataModule.G_REFRESHMODE = 1;
		QuoteConfig.G_REFRESHTIME_RANK = QuoteConfig.G_REFRESHTIME_RANK_MIN;
		app.launch();
		waitFor(() -> app.top() instanceof MainPage);
		assertEquals(0, DataModule.G_REFRESHMODE);
		assertEquals(interval, QuoteConfig.G_REFRESHTIME_RANK);
	}

	/** Opens the push settings as the app opens a page of a document, and gives its list of push types. */
	private ListView pushTypes(MainPage main) {
		// Starts the push settings page in the main frame, as a page named in an XML document is
		// opened.
		main.startPage(R.id.ixrira_frame, new PageIntent(main, PageUri.parseFromXml(app.home, R.xml.page_pushset)));
		idle();
		return (ListView) app.top().findViewById(R.id.pushset_listview);
	}

	/** The options view (radio group, check boxes or text field) of question index. */
	private static View options(ListView questions, int index) {
		// Child 0 of the options frame is the question's radio group, check boxes or text field.
		return ((ViewGroup) questions.getAdapter().getView(index, null, questions).findViewById(R.id.questionnaire_fl_options)).getChildAt(0);
	}

	private static View option(ListView questions, int index, int option) {
		// The option at that index within the question's options view.
		return ((ViewGroup) options(questions, index)).getChildAt(option);
	}

	/** A site of its own that hands each request on to the stand-in, counting them. */
	private HttpServer relay(final int to) throws IOException {
		// Port 0 picks a free port on the loopback address, and the backlog of 0 leaves its size
		// to the system.
		HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/", ex -> {
			relayed.incrementAndGet();
			// `NO_PROXY` sends the forwarded request straight to the app's server, not through the
			// proxy that properties may set.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + to + "/").openConnection(Proxy.NO_PROXY);
			c.setDoOutput(true);
			// The request body is written as is, so the relay adds nothing to the request.
			c.getOutputStream().write(ex.getRequestBody().readAllBytes());
			byte[] answer = c.getInputStream().readAllBytes();
			// The response is sent with the server's content type and its exact length, and
			// closing the exchange ends it.
			ex.getResponseHeaders().set("Content-Type", c.getContentType());
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		relay.start();
		return relay;
	}

	private static View dialogView(int id) {
		// The most recently created dialog, which each caller expects to be the one just opened.
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	private static String cellById(ListView list, int index, int id) {
		// Builds a fresh view for the row and reads the text view with that id.
		return ((TextView) list.getAdapter().getView(index, null, list).findViewById(id)).getText().toString();
	}

	private static String cell(ListView list, int index, String tag) {
		// Like `cellById`, but finds the text view by tag.
		return ((TextView) list.getAdapter().getView(index, null, list).findViewWithTag(tag)).getText().toString();
	}

}
