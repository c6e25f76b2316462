package cn.ixrira.page.trade;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.UserInfo;
import cn.ixrira.dlg.ConfirmDialog;
import cn.ixrira.dlg.NoticeDialog;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.tangram.form.FormItem;

/**
 * The trade login job from the app's start, against the stand-in: the trade tab's "log in" asks
 * for the phone's registration by SMS code, then logs in to an account of trade_accounts.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeLoginJobTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void registersLogsInChangesThePasswordAndLogsOut() throws Exception {
		// a later start (the risk notice agreed to and the guide seen), on the trade tab: its grid
		// of common functions named by funclist_20001
		app.start();
		Trade2Page trade = app.trade;
		AdapterView<?> grid = (AdapterView<?>) trade.findViewById(R.id.trade_gv_common);
		assertEquals("买入", ((TextView) grid.getAdapter().getView(0, null, grid).findViewWithTag("funname")).getText().toString());
		// and the margin page's group of queries (funclist_20101)
		ExpandableListView groups = (ExpandableListView) trade.findViewById(R.id.trademarin_lv);
		assertEquals("信用查询", ((Function) groups.getExpandableListAdapter().getGroup(0)).getFuncName());
		assertEquals(4, groups.getExpandableListAdapter().getChildrenCount(0));

		// log in: not registered yet, so the registration by SMS code first
		tapBar(trade.findViewById(R.id.main_titlebar), 1);
		TradeRegistPage regist = (TradeRegistPage) app.top();
		String code = app.smsCode(regist, "13912345678");
		text(regist, "regist_edt_code", code.equals("000000") ? "111111" : "000000");
		click(regist, "regist_btn_check");
		waitForTip("验证码错误");
		assertFalse(UserInfo.getInstance().isRegisted());
		text(regist, "regist_edt_code", code);
		click(regist, "regist_btn_check");
		waitFor(() -> app.top() instanceof TradeLoginPage);
		assertTrue(UserInfo.getInstance().isRegisted());

		TradeLoginPage login = (TradeLoginPage) app.top();
		logInOn(login, "10001234", "000000", "246810");
		assertEquals("交易密码错误", alertMessage());
		assertFalse(UserInfo.getInstance().isLogined());
		logInOn(login, "10001234", "135790", "246810");
		waitFor(() -> UserInfo.getInstance().isLogined(1));
		assertEquals("王小明", UserInfo.getInstance().getUser(1).getClientName());
		waitFor(() -> app.top() == regist);
		regist.finish();
		idle();
		assertEquals("退出", rightItem(trade));

		// the trade home's password group (funclist_20009): the trade password changed, from the account's tab
		ListView lefts = (ListView) trade.findViewById(R.id.trade_lv_lefts);
		assertEquals("密码修改", ((TextView) lefts.getAdapter().getView(1, null, lefts).findViewWithTag("funname")).getText().toString());
		TradeListPage list = (TradeListPage) app.click(lefts, 1);
		ListView funcs = (ListView) list.findViewById(R.id.item_lv_list);
		assertEquals(3, funcs.getAdapter().getCount());
		cn.ixrira.page.trade.others.ChangePwdPage change = (cn.ixrira.page.trade.others.ChangePwdPage) app.click(funcs, 0);
		pwd(change, R.id.changepwd_item_oldpwd, "135790");
		pwd(change, R.id.changepwd_item_newpwd, "112358");
		pwd(change, R.id.changepwd_item_confirmpwd, "112358");
		((FormItem) change.findViewById(R.id.changepwd_item_btns)).getView("btn_submit").performClick();
		idle();
		app.ok(ConfirmDialog.class);
		waitFor(() -> app.dialog(NoticeDialog.class) != null);
		assertEquals("密码修改成功", ((TextView) app.dialog(NoticeDialog.class).findViewById(R.id.dlg_tv_notice)).getText().toString());
		change.finish();
		list.finish();
		idle();

		// log out from the side menu; the old password is then refused, the new one logs in
		app.home.findViewById(R.id.menuitem_tv_login).performClick();
		idle();
		app.ok(ConfirmDialog.class);
		assertFalse(UserInfo.getInstance().isLogined());
		assertEquals("登录", rightItem(trade));
		app.home.findViewById(R.id.menuitem_tv_login).performClick();
		idle();
		login = (TradeLoginPage) app.top();
		logInOn(login, "10001234", "135790", "246810");
		assertEquals("交易密码错误", alertMessage());
		logInOn(login, "10001234", "112358", "246810");
		waitFor(() -> UserInfo.getInstance().isLogined(1));
		waitFor(() -> rightItem(trade).equals("退出"));
	}

	@Test
	public void aListOfGroupsForwardsTheLoginTypeItWasOpenedWith() throws Exception {
		// the common trade list (funclist_20001, three groups) opened for the margin account: its
		// 账户管理 is asked for with that account too, not with the hidden toolbar's tab
		StockTrading.Host host = host(R.xml.page_settings);
		Bundle args = new Bundle();
		args.putInt("key_logintype", 2);
		FunctionFactory.getInstance().openFunction(host, host.page, "20001", args);
		idle();
		TradeListPage list = (TradeListPage) top(host);
		ListView accounts = (ListView) ((ViewGroup) list.findViewById(R.id.tradelist_content)).getChildAt(2).findViewById(R.id.item_lv_list);
		assertEquals("账户管理", rows(accounts).get(0));
		accounts.performItemClick(null, 0, 0);
		idle();
		assertEquals(2, host.getPageManager().getTopIntent().getArguments().getInt("key_logintype"));
	}

	/** The trade tab's right title item as it reads. */
	private static String rightItem(Trade2Page trade) {
		return ((TextView) ((Bar) trade.findViewById(R.id.main_titlebar)).getItem(1).getItemView()).getText().toString().trim();
	}

	private static void pwd(Page page, int item, String pwd) {
		((EditText) ((FormItem) page.findViewById(item)).getView("val")).setText(pwd);
	}
}
