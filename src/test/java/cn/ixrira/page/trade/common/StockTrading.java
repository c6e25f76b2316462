/*
 * Runs the app under Robolectric against a local StandInServer and gives the tests the steps they
 * take on its pages, lists and dialogs. A test calls a start method, which launches SecurityHome,
 * waits until it points at the server, and logs in from the trade tab. It then opens grid
 * functions and waits with idle and waitFor until the server's answers are handled. The rule's
 * after() restores System.out, clears the proxy properties and stops the server, so no JVM-wide
 * state carries over into the next test.
 */
package cn.ixrira.page.trade.common;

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

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.dlg.ConfirmDialog;
import cn.ixrira.dlg.ConfirmListDialog;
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
import com.gallenia.libs.module.Module;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;
import com.gallenia.libs.widget.PageSwitcher;

import standin.server.StandInServer;

/**
 * The app as the tests drive it (a rule: what it started stops after each test): started against a
 * stand-in on its own port (also the content hosts' proxy) as a first, second or later start, the
 * phone registered by the SMS code of the stand-in's log and a client of trade_accounts.txt logged
 * in from the trade tab, whose function grid then opens the trading pages; and the steps the tests
 * take on the pages, lists and dialogs; or a page alone in a Host. The margin tests
 * (cn.ixrira.page.trade.margin) start it and log in a margin client the same way.
 */
public class StockTrading extends ExternalResource {

	/**
	 * Collects everything printed to System.out from startServer on, the server's output included.
	 * smsCode reads the SMS codes from it, and stop prints it to the real console.
	 */
	public final ByteArrayOutputStream log = new ByteArrayOutputStream();
	/**
	 * The console stream as it was when this rule was created, put back by stop.
	 */
	private final PrintStream out = System.out;
	public StandInServer server;
	public ActivityController<SecurityHome> controller;
	public SecurityHome home;
	/**
	 * Set by start. open and business need it, so they fail with a NullPointerException before
	 * start has run.
	 */
	public Trade2Page trade;

	@Override
	protected void after() {
		stop();
	}

	/** Starts the stand-in on its own port, as the content hosts' proxy too, its log kept, and points the app's server list at it. */
	public StandInServer startServer() throws Exception {
		// Output is redirected before the server is built, so that all of its output lands in log.
		// Autoflush makes each line visible to smsCode straight away.
		System.setOut(new PrintStream(log, true, "UTF-8"));
		// Port 0 lets the system pick a free port, and getPort gives the port actually bound. This
		// is why the server list and laterStart ask the server for its port.
		server = new StandInServer(0, new File(StandInServer.DEFAULT_DIR));
		server.start();
		server.useAsProxy();
		// Replaces the app's static server list, so any start after this reaches only this server.
		ConfigInfo.G_SERVERLIST = new String[] { "http://127.0.0.1:" + server.getPort() + "/" };
		return server;
	}

	/** Starts SecurityHome as setup() does, the stand-in first if there is none. */
	public SecurityHome launch() throws Exception {
		if (server == null) {
			startServer();
		}
		// setup() takes the activity through create, start and resume in one call.
		controller = Robolectric.buildActivity(SecurityHome.class).setup();
		home = controller.get();
		return home;
	}

	/** A first start with the risk notice agreed to: the guide is on show. */
	public SecurityHome firstStart() throws Exception {
		// These statics are set before launch so that the start sees a first run whose guide has
		// not been seen yet.
		DataModule.G_IS_FIRST_START = true;
		DataModule.G_GUIDE_VERSIONCODE = 0;
		launch();
		idle();
		agree();
		return home;
	}

	/** A first start that leafs through the guide to its last page and enters the main screen. */
	public SecurityHome firstStartToMain() throws Exception {
		firstStart();
		ViewPager guide = find(home.findViewById(R.id.ixrira_frame), ViewPager.class);
		// Passing false jumps straight to the last page without a scroll animation, so the enter
		// button is on show at once.
		guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
		idle();
		home.findViewById(R.id.guide_tv_enter).performClick();
		idle();
		return home;
	}

	/** The first start's risk notice agreed to, that SecurityHome closed, and the app started again. */
	public SecurityHome secondStart() throws Exception {
		firstStart();
		// Takes the first activity through the rest of its lifecycle in order. launch then builds
		// a new one and keeps the same server, because server is no longer null.
		controller.pause().stop().destroy();
		return launch();
	}

	/** OK to the risk notice on show. */
	public static void agree() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A later start (the risk notice agreed to, the guide seen) up to the main screen, the stand-in's sites in use. */
	public SecurityHome laterStart() throws Exception {
		DataModule.G_IS_FIRST_START = false;
		// Marking the current version's guide as seen skips the guide, so this start goes straight
		// to the main screen.
		DataModule.G_GUIDE_VERSIONCODE = ConfigInfo.getVersionCode();
		launch();
		// The trade site must end with this server's port, so a start that still uses an earlier
		// address does not count as ready.
		waitFor(() -> ServerInfo.SITE_TRADE != null && ServerInfo.SITE_TRADE.mSiteAddress.endsWith(":" + server.getPort()));
		waitFor(() -> top() instanceof MainPage);
		return home;
	}

	/** A later start, on the trade tab. */
	public void start() throws Exception {
		laterStart();
		MainPage main = (MainPage) top();
		((ToolBar) main.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_TRADE).getItemView().performClick();
		idle();
		// The trade tab's page comes from the switcher only after the tap has made it current.
		trade = (Trade2Page) ((PageSwitcher) main.findViewById(R.id.main_pageswitcher)).getPage(MainPage.ID_TRADE);
	}

	/** A later start that logs client 10001234 in on the trade tab. */
	public void startAndLogIn() throws Exception {
		startAndLogIn("10001234", "135790", "246810");
	}

	/** A later start that logs the account in on the trade tab, the phone registered first. */
	public void startAndLogIn(String account, String tradePwd, String commPwd) throws Exception {
		start();
		// Title bar item 1 leads to registration or login. logIn handles either one.
		tapBar(trade.findViewById(R.id.main_titlebar), 1);
		logIn(account, tradePwd, commPwd, 1);
		// Pages the login leaves on top are closed one by one until the main page shows again.
		while (!(top() instanceof MainPage)) {
			top().finish();
			idle();
		}
	}

	public void logIn(String account, int loginType) throws Exception {
		logIn(account, "135790", "246810", loginType);
	}

	/** Registers the phone if the app asks for it, then logs in an account of the login type (picked on the login page if it offers the choice) on the login page that follows. */
	public void logIn(String account, String tradePwd, String commPwd, int loginType) throws Exception {
		if (top() instanceof TradeRegistPage) {
			register(top(), "13912345678");
			waitFor(() -> top() instanceof TradeLoginPage);
		}
		Page login = top();
		if (view(login, "tradelogin_ll_switcharea").getVisibility() == View.VISIBLE) {
			// The choice is made only when the switch area is visible. Login type 2 picks margin,
			// and any other value picks common.
			click(login, loginType == 2 ? "tradelogin_tv_margin" : "tradelogin_tv_common");
		}
		logInOn(login, account, tradePwd, commPwd);
		// Returns only when the user is logged in with this type, and fails after waitFor's limit
		// otherwise.
		waitFor(() -> UserInfo.getInstance().isLogined(loginType));
	}

	/** Fills in the login page and taps its button. */
	public static void logInOn(Page login, String account, String tradePwd, String commPwd) {
		text(login, "tradelogin_edt_account", account);
		text(login, "tradelogin_edt_tradepwd", tradePwd);
		text(login, "tradelogin_edt_commpwd", commPwd);
		click(login, "tradelogin_btn_login");
	}

	/** On the registration page, the mobile entered and a code asked for: the code the stand-in's log shows for it. */
	public String smsCode(Page regist, String mobile) throws Exception {
		text(regist, "regist_edt_mobile", mobile);
		click(regist, "regist_btn_getcode");
		waitFor(() -> log.toString().contains("SMS code for " + mobile));
		// find() takes the first six-digit code that follows the mobile in the log. If the same
		// mobile were asked for twice in one test, the older code would be returned.
		Matcher m = Pattern.compile(mobile + ": (\\d{6})").matcher(log.toString("UTF-8"));
		assertTrue(m.find());
		return m.group(1);
	}

	/** Registers the mobile on the registration page with the code sent to it. */
	public void register(Page regist, String mobile) throws Exception {
		text(regist, "regist_edt_code", smsCode(regist, mobile));
		click(regist, "regist_btn_check");
	}

	public void stop() {
		// Passing null is enough to reach the factory's existing instance. Pending guides are
		// cancelled so none of them fires after the test.
		GuideShowingFactory.getInstance(null).cancelAll();
		if (server != null) {
			server.stop();
		}
		// The http proxy properties are JVM-wide. Clearing them keeps a later test from sending
		// requests through this test's stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.setOut(out);
		// Printing the captured log once the test is over keeps the server's output apart from the
		// test's own.
		System.out.print(log);
	}

	/** A module that shows the page of a page document where the app opens its pages. */
	public static class Host extends Module {
		/**
		 * The page parsed in initModule, so that a test can reach it after host() returns.
		 */
		public Page page;

		@Override
		public void initData() {
		}

		@Override
		public void initModule() {
			setContentView(R.layout.module_securityhome);
			// The page document's resource id comes from the "xml" extra, and a missing extra
			// reads as 0.
			page = PageUri.parseFromXml(this, getIntent().getIntExtra("xml", 0));
			startPage(R.id.ixrira_frame, new PageIntent(null, page));
		}
	}

	/** The page of the page document in a Host of its own. */
	public static Host host(int xml) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Host.class).putExtra("xml", xml);
		return Robolectric.buildActivity(Host.class, intent).setup().get();
	}

	/** Opens the function of the trade tab's grid at index (0 buy, 1 sell, 2 cancel, 3 money and positions, 4 today's orders, 5 today's deals, 6 money flow), or of its "more" grid (history deals, orders, delivery) by name. */
	Page open(int index) throws InterruptedException {
		// The index is the item's position in the grid, so the numbers in open's comment follow
		// the grid's order.
		return click(trade.findViewById(R.id.trade_gv_common), index);
	}

	Page openMore(String name) throws InterruptedException {
		return open((GridView) trade.findViewById(R.id.trade_gv_commonlist), name);
	}

	/** Opens the business of the trade tab's list (转账业务, 新股申购, 港股通, ...) of that name. */
	public Page business(String name) throws InterruptedException {
		return open((ListView) trade.findViewById(R.id.trade_lv_others), name);
	}

	/** Taps the row of a list or the cell of a grid whose texts start with name, and gives the page then on top. */
	public Page open(AdapterView<?> list, String name) throws InterruptedException {
		List<String> names = rows(list);
		for (int i = 0; i < names.size(); i++) {
			// Rows are the texts of their views joined with spaces, so a name matches either a
			// whole row or the row's first words. For example, "AB" matches "AB 12" but not "ABC
			// 12".
			if (names.get(i).equals(name) || names.get(i).startsWith(name + " ")) {
				return click(list, i);
			}
		}
		throw new AssertionError(name + " not in " + names);
	}

	/** Clicks the item of a list or grid at position and gives the page that is then on top. */
	public Page click(View adapterView, int position) throws InterruptedException {
		((AdapterView<?>) adapterView).performItemClick(null, position, position);
		idle();
		return top();
	}

	/**
	 * On the buy or sell page: the code (the page then asks for its quote), the price if not null
	 * (else the one the quote puts in), the amount; submitted and confirmed.
	 */
	void order(Page page, String code, String price, String amount) throws InterruptedException {
		FormView form = (FormView) page.findViewById(R.id.commonentrust_form);
		TextView name = (TextView) form.getItem(R.id.commonentrust_item_name).getView("val");
		((EditText) form.getItem("commonentrust_codeitem").getView("val")).setText(code);
		// A name appears once the quote has come back. Waiting for it keeps the price typed next
		// from being overwritten by the quote's price.
		waitFor(() -> name.getText().length() > 0);
		if (price != null) {
			((EditText) form.getItem("commonentrust_priceitem").getView("val")).setText(price);
		}
		((EditText) form.getItem(R.id.commonentrust_item_amount).getView("val")).setText(amount);
		form.getItem("commonentrust_btnsitem").getView("btn_submit").performClick();
		idle();
		ok(ConfirmListDialog.class);
	}

	/** Cancels the first order of a list of open orders from its button, confirmed: the notice of the answer. */
	public String cancelFirst(ListView open) throws InterruptedException {
		// row builds a view from the adapter rather than taking the one drawn on screen. Its
		// cancel button is tapped on that built view.
		row(open, 0).findViewById(R.id.item_tv_cancel).performClick();
		idle();
		ok(ConfirmDialog.class);
		return notice();
	}

	/** The message of the notice on screen, which is then closed. */
	public String notice() throws InterruptedException {
		waitFor(() -> dialog(NoticeDialog.class) != null);
		CustomDialog dlg = dialog(NoticeDialog.class);
		String msg = ((TextView) dlg.findViewById(R.id.dlg_tv_notice)).getText().toString();
		dlg.findViewById(R.id.dlg_tv_ok).performClick();
		idle();
		return msg;
	}

	/** OK of the dialog of that class, once it shows. */
	public void ok(Class<? extends CustomDialog> c) throws InterruptedException {
		waitFor(() -> dialog(c) != null);
		dialog(c).findViewById(R.id.dlg_tv_ok).performClick();
		idle();
	}

	/** The dialog of that class on screen, or null. */
	public CustomDialog dialog(Class<? extends CustomDialog> c) {
		// Only the fragments of home are searched, so dialogs shown in a Host are never found
		// here.
		for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f) && ((CustomDialog) f).getDialog() != null && ((CustomDialog) f).getDialog().isShowing()) {
				return (CustomDialog) f;
			}
		}
		return null;
	}

	/** The alert on show (not a progress dialog), or null. */
	public static AlertDialog alert() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is a subclass of AlertDialog, so without this test a loading spinner
			// would be taken for the alert.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** Waits for the alert the page shows, dismisses it and gives its message. */
	public static String alertMessage() throws InterruptedException {
		waitFor(() -> alert() != null);
		AlertDialog dlg = alert();
		// The shadow keeps the message that was set on the dialog, and String.valueOf turns a
		// missing message into "null".
		String msg = String.valueOf(((ShadowAlertDialog) Shadow.extract(dlg)).getMessage());
		dlg.dismiss();
		idle();
		return msg;
	}

	/** Taps the page's button and the OK of the alert it asks to confirm. */
	public static void submit(Page page, String button) throws InterruptedException {
		click(page, button);
		waitFor(() -> alert() != null);
		// The alert is looked up again, so it must still be showing when the button is pressed.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits for the latest toast to say text. */
	public static void waitForTip(String text) throws InterruptedException {
		waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	/** The texts of each row of a list or grid, joined with " ", header and footer rows left out. */
	public static List<String> rows(AdapterView<?> lv) {
		// A ListView with headers or footers reports its counts through a wrapping adapter. For
		// example, 1 header, 3 rows and 1 footer give a count of 5, and the loop reads items 1 to
		// 3.
		int headers = lv instanceof ListView ? ((ListView) lv).getHeaderViewsCount() : 0;
		int footers = lv instanceof ListView ? ((ListView) lv).getFooterViewsCount() : 0;
		List<String> r = new ArrayList<String>();
		for (int i = headers; i < lv.getAdapter().getCount() - footers; i++) {
			// Every row view is built afresh with a null convertView, so rows that are off screen
			// are read too.
			r.add(texts(lv.getAdapter().getView(i, null, lv)));
		}
		return r;
	}

	/** The view of the list's row i, header rows left out. */
	public static View row(ListView lv, int i) {
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	/** The texts of a view's visible text views, joined with " ". */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, sb);
		return sb.toString().trim();
	}

	private static void texts(View v, StringBuilder sb) {
		// A GONE or INVISIBLE view adds nothing, and neither do any of its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			// Buttons and edit fields are TextViews too, so their texts become columns of the row.
			sb.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The first view of the type in a view's tree, or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The view with that id that is on the screen (pages of other stocks keep theirs). */
	public static View shown(View v, int id) {
		// A view that has never been laid out has width 0, so only a view actually drawn on screen
		// is returned.
		if (v.getId() == id && v.isShown() && v.getWidth() > 0) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The text of a form item's value, or of a tagged view of the page. */
	public static String value(Page page, String tag) {
		return ((TextView) page.getView().findViewWithTag(tag)).getText().toString();
	}

	public static String value(FormItem item) {
		// String.valueOf makes a null value read as "null".
		return String.valueOf(item.getValue("val"));
	}

	public Page top() {
		return top(home);
	}

	/** The page on top of a module's pages. */
	public static Page top(Module module) {
		return module.getPageManager().getTopIntent().getTargetInstance();
	}

	public static View view(Page page, String id) {
		// The id is looked up by name in the app's package. A name with no matching id gives 0 and
		// no view.
		return page.findViewById(page.getResources().getIdentifier(id, "id", page.getContext().getPackageName()));
	}

	public static void text(Page page, String id, String text) {
		((EditText) view(page, id)).setText(text);
	}

	public static void text(Page page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	public static void click(Page page, String id) {
		view(page, id).performClick();
	}

	/** Taps the item of that id on a title or tool bar. */
	public static void tapBar(View bar, int itemId) {
		((Bar) bar).getItem(itemId).getItemView().performClick();
		idle();
	}

	/** Lets a page switch scroll to its end, as the frames of a screen would. */
	public static void scroll(PageSwitcher switcher) {
		// Ten rounds of 100 ms advance the looper's clock by 1 second in all, with computeScroll
		// moving the switcher on each round.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			switcher.computeScroll();
		}
		idle();
	}

	/** Lets the requests of the page on screen come back. */
	public static void idle() {
		for (int i = 0; i < 5; i++) {
			// The real sleep gives the server's threads time to answer. Each round then runs the
			// main looper 1 second ahead, so the five rounds take about 200 ms of wall time.
			sleep(40);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	/** Lets the stand-in's answers arrive and be handled, those that pages ask for on others' answers too. */
	public static void settle() {
		// Each of the three rounds gives one chain of answers time to come back, so a request sent
		// on the back of an answer is handled too.
		for (int i = 0; i < 3; i++) {
			idle();
			sleep(300);
		}
		idle();
	}

	/**
	 * Polls up to 200 times, running the looper 100 ms ahead and sleeping 25 ms each time, so
	 * about 5 seconds of wall time. After that it fails through assertTrue if the condition is
	 * still false.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Turns the interruption into a test failure, so that idle and settle need no throws
			// clause.
			throw new AssertionError(e);
		}
	}
}
