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

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.view.View;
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
import com.gallenia.libs.dialog.CustomDialog;
import cn.ixrira.dlg.NoticeDialog;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.trade.Trade2Page;
import cn.ixrira.page.trade.TradeLoginPage;
import cn.ixrira.page.trade.TradeRegistPage;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;
import com.gallenia.libs.widget.PageSwitcher;

import standin.server.StandInServer;

/**
 * The app as the stock trading tests drive it: started against a stand-in on its own port, the
 * phone registered and client 100001 of trade_accounts.txt logged in from the trade tab, whose
 * function grid then opens the trading pages.
 */
public class StockTrading {

	final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	StandInServer server;
	public SecurityHome home;
	private Trade2Page trade;

	/** A later start (the risk notice agreed to, the guide seen) that logs in on the trade tab. */
	public void startAndLogIn() throws Exception {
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
		if (top() instanceof TradeRegistPage) {
			Page regist = top();
			text(regist, "regist_edt_mobile", "13912345678");
			click(regist, "regist_btn_getcode");
			waitFor(() -> log.toString().contains("SMS code for 13912345678"));
			Matcher m = Pattern.compile("13912345678: (\\d{6})").matcher(log.toString("UTF-8"));
			assertTrue(m.find());
			text(regist, "regist_edt_code", m.group(1));
			click(regist, "regist_btn_check");
			waitFor(() -> top() instanceof TradeLoginPage);
		}
		Page login = top();
		text(login, "tradelogin_edt_account", "10001234");
		text(login, "tradelogin_edt_tradepwd", "135790");
		text(login, "tradelogin_edt_commpwd", "246810");
		click(login, "tradelogin_btn_login");
		waitFor(() -> UserInfo.getInstance().isLogined(1));
		while (!(top() instanceof MainPage)) {
			top().finish();
			idle();
		}
	}

	public void stop() {
		GuideShowingFactory.getInstance(null).cancelAll();
		if (server != null) {
			server.stop();
		}
		System.setOut(out);
		System.out.print(log);
	}

	/** Opens the function of the trade tab's grid at index (0 buy, 1 sell, 2 cancel, 3 money and positions, 4 today's orders, 5 today's deals, 6 money flow), or of its "more" grid (history deals, orders, delivery) by name. */
	Page open(int index) throws InterruptedException {
		GridView grid = (GridView) trade.findViewById(R.id.trade_gv_common);
		grid.performItemClick(null, index, index);
		idle();
		return top();
	}

	Page openMore(String name) throws InterruptedException {
		GridView grid = (GridView) trade.findViewById(R.id.trade_gv_commonlist);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (name.equals(((TextView) grid.getAdapter().getView(i, null, grid).findViewWithTag("func_name")).getText().toString())) {
				grid.performItemClick(null, i, i);
				idle();
				return top();
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * On the buy or sell page: the code (the page then asks for its quote), the price if not null
	 * (else the one the quote puts in), the amount; submitted and confirmed.
	 */
	void order(Page page, String code, String price, String amount) throws InterruptedException {
		FormView form = (FormView) page.findViewById(R.id.commonentrust_form);
		TextView name = (TextView) form.getItem(R.id.commonentrust_item_name).getView("val");
		((EditText) form.getItem("commonentrust_codeitem").getView("val")).setText(code);
		waitFor(() -> name.getText().length() > 0);
		if (price != null) {
			((EditText) form.getItem("commonentrust_priceitem").getView("val")).setText(price);
		}
		((EditText) form.getItem(R.id.commonentrust_item_amount).getView("val")).setText(amount);
		form.getItem("commonentrust_btnsitem").getView("btn_submit").performClick();
		idle();
		dialog(ConfirmListDialog.class).findViewById(R.id.dlg_tv_ok).performClick();
		idle();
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

	public void confirm() throws InterruptedException {
		dialog(ConfirmDialog.class).findViewById(R.id.dlg_tv_ok).performClick();
		idle();
	}

	/** The dialog of that class on screen, or null. */
	public CustomDialog dialog(Class<? extends CustomDialog> c) {
		for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f) && ((CustomDialog) f).getDialog() != null && ((CustomDialog) f).getDialog().isShowing()) {
				return (CustomDialog) f;
			}
		}
		return null;
	}

	/** The texts of each row of a list, joined with " ", header and footer rows left out. */
	public static List<String> rows(ListView lv) {
		List<String> r = new ArrayList<String>();
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			StringBuilder sb = new StringBuilder();
			texts(lv.getAdapter().getView(i, null, lv), sb);
			r.add(sb.toString().trim());
		}
		return r;
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				texts(((android.view.ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The text of a form item's value, or of a tagged view of the page. */
	static String value(Page page, String tag) {
		return ((TextView) page.getView().findViewWithTag(tag)).getText().toString();
	}

	static String value(FormItem item) {
		return String.valueOf(item.getValue("val"));
	}

	public Page top() {
		return home.getPageManager().getTopIntent().getTargetInstance();
	}

	static View view(Page page, String id) {
		return page.findViewById(page.getResources().getIdentifier(id, "id", page.getContext().getPackageName()));
	}

	static void text(Page page, String id, String text) {
		((EditText) view(page, id)).setText(text);
	}

	static void click(Page page, String id) {
		view(page, id).performClick();
	}

	/** Lets the requests of the page on screen come back. */
	public static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			Thread.sleep(40);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}
}
