package cn.ixrira.page.trade.newstock;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.dlg.NoticeDialog;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.trade.Trade2Page;
import cn.ixrira.page.trade.TradeLoginPage;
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
 * The app as the new-stock tests drive it: started against a stand-in on its own port (its proxy
 * too, for today's new stocks and the home's switches), the phone registered and a client of
 * trade_accounts.txt logged in from the trade tab, whose "新股申购" opens the new-stock home.
 */
class NewStocks {

	final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	StandInServer server;
	SecurityHome home;
	private Trade2Page trade;

	/** A later start (the risk notice agreed to, the guide seen) that logs in on the trade tab. */
	void startAndLogIn(String account, String tradePwd, String commPwd) throws Exception {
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
		trade = (Trade2Page) ((PageSwitcher) main.findViewById(R.id.main_pageswitcher)).getPage(MainPage.ID_TRADE);
		((Bar) trade.findViewById(R.id.main_titlebar)).getItem(1).getItemView().performClick();
		idle();
		Page regist = top();
		text(regist, "regist_edt_mobile", "13912345678");
		click(regist, "regist_btn_getcode");
		waitFor(() -> log.toString().contains("SMS code for 13912345678"));
		Matcher m = Pattern.compile("13912345678: (\\d{6})").matcher(log.toString("UTF-8"));
		assertTrue(m.find());
		text(regist, "regist_edt_code", m.group(1));
		click(regist, "regist_btn_check");
		waitFor(() -> top() instanceof TradeLoginPage);
		Page login = top();
		text(login, "tradelogin_edt_account", account);
		text(login, "tradelogin_edt_tradepwd", tradePwd);
		text(login, "tradelogin_edt_commpwd", commPwd);
		click(login, "tradelogin_btn_login");
		waitFor(() -> UserInfo.getInstance().isLogined(1));
		while (!(top() instanceof MainPage)) {
			top().finish();
			idle();
		}
	}

	void stop() {
		GuideShowingFactory.getInstance(null).cancelAll();
		if (server != null) {
			server.stop();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.setOut(out);
		System.out.print(log);
	}

	/** The trade tab's "新股申购" (its list of other businesses): the new-stock home. */
	NSHomePage openHome() throws InterruptedException {
		click(trade.findViewById(R.id.trade_lv_others), 1);
		return (NSHomePage) top();
	}

	/** Clicks the item of a list or grid at position and gives the page that is then on top. */
	Page click(View adapterView, int position) throws InterruptedException {
		((AdapterView<?>) adapterView).performItemClick(null, position, position);
		idle();
		return top();
	}

	/** Clicks OK of the dialog of that class on screen. */
	void ok(Class<? extends CustomDialog> c) throws InterruptedException {
		waitFor(() -> dialog(c) != null);
		dialog(c).findViewById(R.id.dlg_tv_ok).performClick();
		idle();
	}

	/** The message of the notice on screen, which is then closed. */
	String notice() throws InterruptedException {
		waitFor(() -> dialog(NoticeDialog.class) != null);
		CustomDialog dlg = dialog(NoticeDialog.class);
		String msg = ((TextView) dlg.findViewById(R.id.dlg_tv_notice)).getText().toString();
		dlg.findViewById(R.id.dlg_tv_ok).performClick();
		idle();
		return msg;
	}

	CustomDialog dialog(Class<? extends CustomDialog> c) {
		for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f) && ((CustomDialog) f).getDialog() != null && ((CustomDialog) f).getDialog().isShowing()) {
				return (CustomDialog) f;
			}
		}
		return null;
	}

	/** The texts of each row of a list (of its adapter, header and footer rows left out), joined with " ". */
	static List<String> rows(AdapterView<?> lv) {
		int headers = lv instanceof android.widget.ListView ? ((android.widget.ListView) lv).getHeaderViewsCount() : 0;
		int footers = lv instanceof android.widget.ListView ? ((android.widget.ListView) lv).getFooterViewsCount() : 0;
		List<String> r = new ArrayList<String>();
		for (int i = headers; i < lv.getAdapter().getCount() - footers; i++) {
			r.add(texts(lv.getAdapter().getView(i, null, (ViewGroup) lv)));
		}
		return r;
	}

	/** The texts of a view's visible text views, joined with " ". */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, sb);
		return sb.toString().trim();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	Page top() {
		return home.getPageManager().getTopIntent().getTargetInstance();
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

	/** Lets the requests of the page on screen come back. */
	static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			Thread.sleep(40);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}
}
