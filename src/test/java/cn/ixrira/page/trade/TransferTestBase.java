package cn.ixrira.page.trade;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.page.MainPage;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.dialog.CustomDialog;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.widget.PageSwitcher;

import standin.server.StandInServer;

/**
 * The transfer tests' start: the app against the stand-in on its own port, the phone registered by
 * SMS code and client 10001234 logged in from the trade tab, as a user does; and the steps on the
 * pages that follow.
 */
public abstract class TransferTestBase {

	protected final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	private StandInServer server;
	protected SecurityHome home;
	protected Trade2Page trade;

	@After
	public void stop() {
		GuideShowingFactory.getInstance(null).cancelAll();
		if (server != null) {
			server.stop();
		}
		System.setOut(out);
		System.out.print(log);
	}

	/** Starts the app, registers and logs in from the trade tab; the trade tab is left shown. */
	protected void startAndLogIn() throws Exception {
		System.setOut(new PrintStream(log, true, "UTF-8"));
		server = new StandInServer(0, new File(StandInServer.DEFAULT_DIR));
		server.start();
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
		text(login, "tradelogin_edt_account", "10001234");
		text(login, "tradelogin_edt_tradepwd", "135790");
		text(login, "tradelogin_edt_commpwd", "246810");
		click(login, "tradelogin_btn_login");
		waitFor(() -> UserInfo.getInstance().isLogined(1));
		waitFor(() -> top() == regist);
		regist.finish();
		idle();
	}

	/** Taps the row of a list or the cell of a grid whose text of tag "funname" is name. */
	protected static void tapFunction(AdapterView<?> list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView tv = v == null ? null : (TextView) v.findViewWithTag("funname");
			if (tv != null && name.equals(tv.getText().toString())) {
				list.performItemClick(v, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no function " + name);
	}

	/** The trade tab's "转账业务" (20006): the transfer home. */
	protected cn.ixrira.page.trade.transfer.TransferHomePage openTransferHome() {
		tapFunction((ListView) trade.findViewById(R.id.trade_lv_others), "转账业务");
		return (cn.ixrira.page.trade.transfer.TransferHomePage) top();
	}

	/** Taps the page's button and the OK of the confirmation it asks. */
	protected static void submit(Page page, String button) throws InterruptedException {
		click(page, button);
		waitFor(() -> alert() != null);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits for the alert the page shows, dismisses it and gives its message. */
	protected static String alertMessage() throws InterruptedException {
		waitFor(() -> alert() != null);
		AlertDialog dlg = alert();
		String msg = String.valueOf(((ShadowAlertDialog) Shadow.extract(dlg)).getMessage());
		dlg.dismiss();
		idle();
		return msg;
	}

	/** The app's dialog of that class on screen, or null. */
	protected CustomDialog dialog(Class<? extends CustomDialog> c) {
		for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f) && ((CustomDialog) f).getDialog() != null && ((CustomDialog) f).getDialog().isShowing()) {
				return (CustomDialog) f;
			}
		}
		return null;
	}

	/** Waits for the latest toast to say text. */
	protected static void waitForTip(String text) throws InterruptedException {
		waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	/** The alert shown (not a progress dialog), or null. */
	protected static AlertDialog alert() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	protected Page top() {
		return home.getPageManager().getTopIntent().getTargetInstance();
	}

	protected static View view(Page page, String id) {
		return page.findViewById(page.getResources().getIdentifier(id, "id", page.getContext().getPackageName()));
	}

	protected static void text(Page page, String id, String text) {
		((EditText) view(page, id)).setText(text);
	}

	protected static void click(Page page, String id) {
		view(page, id).performClick();
	}

	protected static void idle() {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}
}
