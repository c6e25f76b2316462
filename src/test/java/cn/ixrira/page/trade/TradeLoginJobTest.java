package cn.ixrira.page.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.Function;
import cn.ixrira.data.UserInfo;
import cn.ixrira.dlg.ConfirmDialog;
import cn.ixrira.dlg.NoticeDialog;
import cn.ixrira.page.MainPage;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.dialog.CustomDialog;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.widget.PageSwitcher;

import standin.server.StandInServer;

/**
 * The trade login job from the app's start, against the stand-in: the trade tab's "log in" asks
 * for the phone's registration by SMS code, then logs in to an account of trade_accounts.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeLoginJobTest {

	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	private StandInServer server;
	private SecurityHome home;

	@After
	public void stop() {
		GuideShowingFactory.getInstance(null).cancelAll();
		if (server != null) {
			server.stop();
		}
		System.setOut(out);
		System.out.print(log);
	}

	@Test
	public void registersLogsInChangesThePasswordAndLogsOut() throws Exception {
		System.setOut(new PrintStream(log, true, "UTF-8"));
		server = new StandInServer(0, new File(StandInServer.DEFAULT_DIR));
		server.start();
		ConfigInfo.G_SERVERLIST = new String[] { "http://127.0.0.1:" + server.getPort() + "/" };
		// a later start: the risk notice agreed to and the guide seen
		DataModule.G_IS_FIRST_START = false;
		DataModule.G_GUIDE_VERSIONCODE = ConfigInfo.getVersionCode();
		home = Robolectric.buildActivity(SecurityHome.class).setup().get();
		waitFor(() -> cn.ixrira.data.ServerInfo.SITE_TRADE != null && cn.ixrira.data.ServerInfo.SITE_TRADE.mSiteAddress.endsWith(":" + server.getPort()));

		// the trade tab: its grid of common functions named by funclist_20001
		waitFor(() -> top() instanceof MainPage);
		MainPage main = (MainPage) top();
		((ToolBar) main.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_TRADE).getItemView().performClick();
		idle();
		Trade2Page trade = (Trade2Page) ((PageSwitcher) main.findViewById(R.id.main_pageswitcher)).getPage(MainPage.ID_TRADE);
		AdapterView<?> grid = (AdapterView<?>) trade.findViewById(R.id.trade_gv_common);
		assertEquals("买入", ((TextView) grid.getAdapter().getView(0, null, grid).findViewWithTag("funname")).getText().toString());
		// and the margin page's group of queries (funclist_20101)
		ExpandableListView groups = (ExpandableListView) trade.findViewById(R.id.trademarin_lv);
		assertEquals("信用查询", ((Function) groups.getExpandableListAdapter().getGroup(0)).getFuncName());
		assertEquals(4, groups.getExpandableListAdapter().getChildrenCount(0));

		// log in: not registered yet, so the registration by SMS code first
		((Bar) trade.findViewById(R.id.main_titlebar)).getItem(1).getItemView().performClick();
		idle();
		TradeRegistPage regist = (TradeRegistPage) top();
		text(regist, "regist_edt_mobile", "13912345678");
		click(regist, "regist_btn_getcode");
		waitFor(() -> log.toString().contains("SMS code for 13912345678"));
		Matcher m = Pattern.compile("13912345678: (\\d{6})").matcher(log.toString("UTF-8"));
		assertTrue(m.find());
		text(regist, "regist_edt_code", m.group(1).equals("000000") ? "111111" : "000000");
		click(regist, "regist_btn_check");
		waitFor(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(UserInfo.getInstance().isRegisted());
		text(regist, "regist_edt_code", m.group(1));
		click(regist, "regist_btn_check");
		waitFor(() -> top() instanceof TradeLoginPage);
		assertTrue(UserInfo.getInstance().isRegisted());

		TradeLoginPage login = (TradeLoginPage) top();
		login(login, "10001234", "000000");
		waitFor(() -> alert() != null);
		assertEquals("交易密码错误", message(alert()));
		alert().dismiss();
		assertFalse(UserInfo.getInstance().isLogined());
		login(login, "10001234", "135790");
		waitFor(() -> UserInfo.getInstance().isLogined(1));
		assertEquals("王小明", UserInfo.getInstance().getUser(1).getClientName());
		waitFor(() -> top() == regist);
		regist.finish();
		idle();

		// the trade home's password group (funclist_20009): the trade password changed, from the account's tab
		ListView lefts = (ListView) trade.findViewById(R.id.trade_lv_lefts);
		assertEquals("密码修改", ((TextView) lefts.getAdapter().getView(1, null, lefts).findViewWithTag("funname")).getText().toString());
		lefts.performItemClick(null, 1, 1);
		idle();
		TradeListPage list = (TradeListPage) top();
		ListView funcs = (ListView) list.findViewById(R.id.item_lv_list);
		assertEquals(3, funcs.getAdapter().getCount());
		funcs.performItemClick(null, 0, 0);
		idle();
		cn.ixrira.page.trade.others.ChangePwdPage change = (cn.ixrira.page.trade.others.ChangePwdPage) top();
		pwd(change, R.id.changepwd_item_oldpwd, "135790");
		pwd(change, R.id.changepwd_item_newpwd, "112358");
		pwd(change, R.id.changepwd_item_confirmpwd, "112358");
		((FormItem) change.findViewById(R.id.changepwd_item_btns)).getView("btn_submit").performClick();
		idle();
		dialog(ConfirmDialog.class).findViewById(R.id.dlg_tv_ok).performClick();
		waitFor(() -> dialog(NoticeDialog.class) != null);
		assertEquals("密码修改成功", ((TextView) dialog(NoticeDialog.class).findViewById(R.id.dlg_tv_notice)).getText().toString());
		change.finish();
		list.finish();
		idle();

		// log out from the side menu; the old password is then refused, the new one logs in
		home.findViewById(R.id.menuitem_tv_login).performClick();
		idle();
		dialog(ConfirmDialog.class).findViewById(R.id.dlg_tv_ok).performClick();
		idle();
		assertFalse(UserInfo.getInstance().isLogined());
		home.findViewById(R.id.menuitem_tv_login).performClick();
		idle();
		login = (TradeLoginPage) top();
		login(login, "10001234", "135790");
		waitFor(() -> alert() != null);
		assertEquals("交易密码错误", message(alert()));
		alert().dismiss();
		login(login, "10001234", "112358");
		waitFor(() -> UserInfo.getInstance().isLogined(1));
	}

	private static void pwd(Page page, int item, String pwd) {
		((EditText) ((FormItem) page.findViewById(item)).getView("val")).setText(pwd);
	}

	/** The dialog of that class on screen, or null. */
	private CustomDialog dialog(Class<? extends CustomDialog> c) {
		for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f) && ((CustomDialog) f).getDialog() != null && ((CustomDialog) f).getDialog().isShowing()) {
				return (CustomDialog) f;
			}
		}
		return null;
	}

	/** The alert the app shows (not a progress dialog), or null. */
	private static AlertDialog alert() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static String message(AlertDialog dlg) {
		return String.valueOf(((ShadowAlertDialog) Shadow.extract(dlg)).getMessage());
	}

	private void login(Page login, String account, String pwd) {
		text(login, "tradelogin_edt_account", account);
		text(login, "tradelogin_edt_tradepwd", pwd);
		text(login, "tradelogin_edt_commpwd", "246810");
		click(login, "tradelogin_btn_login");
	}

	private Page top() {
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
