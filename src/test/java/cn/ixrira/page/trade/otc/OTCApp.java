package cn.ixrira.page.trade.otc;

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
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NoticeDialog;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.trade.Trade2Page;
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
 * The app as the OTC tests drive it: started against a stand-in on its own port (also the content
 * hosts' proxy), client 100001 of trade_accounts.txt logged in on the trade tab, whose list opens
 * the OTC home.
 */
class OTCApp {

	final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	private StandInServer server;
	private SecurityHome home;
	private Trade2Page trade;

	void stop() {
		GuideShowingFactory.getInstance(null).cancelAll();
		if (server != null) {
			server.stop();
		}
		System.setOut(out);
		System.out.print(log);
	}

	/** The OTC home (20012), from the trade tab's list. */
	OTCHomePage openHome() throws InterruptedException {
		return (OTCHomePage) click(trade.findViewById(R.id.trade_lv_others), 3);
	}

	/** The order page of the product at row i of the on-sale list, from its button. */
	OTCEntrustPage entrust(ListView products, int i) throws InterruptedException {
		row(products, i).findViewById(R.id.home_tv_entrust).performClick();
		idle();
		return (OTCEntrustPage) top();
	}

	/** Confirms the order's list dialog, once it shows. */
	void confirm() throws InterruptedException {
		idle();
		dialog(ConfirmListDialog.class).findViewById(R.id.dlg_tv_ok).performClick();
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

	/** Starts the app and logs client 100001 in on the trade tab. */
	void startAndLogIn() throws Exception {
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
		if (top() instanceof TradeRegistPage) {
			text(top(), R.id.regist_edt_mobile, "13912345678");
			top().findViewById(R.id.regist_btn_getcode).performClick();
			waitFor(() -> log.toString().contains("SMS code for 13912345678"));
			Matcher m = Pattern.compile("13912345678: (\\d{6})").matcher(log.toString("UTF-8"));
			assertTrue(m.find());
			text(top(), R.id.regist_edt_code, m.group(1));
			top().findViewById(R.id.regist_btn_check).performClick();
			waitFor(() -> !(top() instanceof TradeRegistPage));
		}
		text(top(), R.id.tradelogin_edt_account, "10001234");
		text(top(), R.id.tradelogin_edt_tradepwd, "135790");
		text(top(), R.id.tradelogin_edt_commpwd, "246810");
		top().findViewById(R.id.tradelogin_btn_login).performClick();
		waitFor(() -> UserInfo.getInstance().isLogined(1));
		while (!(top() instanceof MainPage)) {
			top().finish();
			idle();
		}
	}

	Page top() {
		return home.getPageManager().getTopIntent().getTargetInstance();
	}

	static void text(Page page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	Page click(View list, int position) throws InterruptedException {
		((AdapterView<?>) list).performItemClick(null, position, position);
		idle();
		return top();
	}

	/** The dialog of that class on screen, or null. */
	CustomDialog dialog(Class<? extends CustomDialog> c) {
		for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f) && ((CustomDialog) f).getDialog() != null && ((CustomDialog) f).getDialog().isShowing()) {
				return (CustomDialog) f;
			}
		}
		return null;
	}

	static View row(ListView lv, int i) {
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	/** The shown texts of each row of a list or grid, joined with " ", header and footer rows left out. */
	static List<String> rows(AdapterView<?> v) {
		int first = v instanceof ListView ? ((ListView) v).getHeaderViewsCount() : 0;
		int last = v.getAdapter().getCount() - (v instanceof ListView ? ((ListView) v).getFooterViewsCount() : 0);
		List<String> r = new ArrayList<String>();
		for (int i = first; i < last; i++) {
			StringBuilder sb = new StringBuilder();
			texts(v.getAdapter().getView(i, null, v), sb);
			r.add(sb.toString().trim());
		}
		return r;
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			if (((TextView) v).getText().length() > 0) {
				sb.append(((TextView) v).getText()).append(' ');
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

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
