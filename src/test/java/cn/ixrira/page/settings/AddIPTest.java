/*
 * Checks the form page that adds a site to the stored server list. Before each test a list of one
 * site per type is parsed from JSON and saved, and the add page is opened from the site settings
 * title bar. Both tests share `host` and `add`. One test submits the form step by step to see each
 * refusal, and the other adds a site, reads the store back and deletes the site from the settings
 * list.
 */
package cn.ixrira.page.settings;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.SiteInfo;

import com.android.haitong.R;

/**
 * A site added by hand on the site settings: a form with an empty field is refused with its tip,
 * and the port takes digits only; an added site joins the list of its type, and stays in the
 * stored server list until it is deleted there.
 */
@RunWith(RobolectricTestRunner.class)
public class AddIPTest {

	/**
	 * Set in `open` before each test and used by the `text` and `click` helpers.
	 */
	private Host host;
	private AddIPPage add;

	/** A stored server list of one site of each kind; the add page opened from the site settings. */
	@Before
	public void open() {
		// Version 7 is checked again after the store is read back, which shows the version is kept
		// with the list.
		ServerInfo.getInstance().parseFrom("{\"version\":\"7\",\"list\":["
				+ "{\"server\":\"127.0.0.1:18091\",\"type\":\"quote\",\"name\":\"行情\",\"net\":\"电信\"},"
				+ "{\"server\":\"127.0.0.1:18091\",\"type\":\"trade\",\"name\":\"交易\",\"net\":\"电信\"},"
				+ "{\"server\":\"127.0.0.1:18091\",\"type\":\"zxg\",\"name\":\"自选\",\"net\":\"电信\"},"
				+ "{\"server\":\"127.0.0.1:18091\",\"type\":\"sms\",\"name\":\"短信\",\"net\":\"电信\"}]}");
		// the site settings where the app opens them
		host = host(R.xml.page_ipsettings);
		// Writes the parsed list to storage through the host, so a later `load` reads back what
		// was saved.
		ServerInfo.getInstance().save(host);
		idle();
		// Item 2 of the settings title bar opens the add page, which then sits on top of the host.
		tapBar(host.page.findViewById(R.id.ipsettings_titlebar), 2);
		add = (AddIPPage) top(host);
	}

	@Test
	public void emptyFieldsAreRefusedWithTheirTipsAndThePortTakesDigitsOnly() {
		// With every field empty, the site name is the first one refused.
		click();
		assertEquals("站点名称不能为空!", ShadowToast.getTextOfLatestToast());
		text(R.id.addip_edt_sitename, "备用");
		click();
		// The name alone is not enough; the address field is checked next.
		assertEquals("IP地址或者域名填写不正确!", ShadowToast.getTextOfLatestToast());
		text(R.id.addip_edt_ip, "127.0.0.1");
		EditText port = (EditText) add.findViewById(R.id.addip_edt_port);
		// The port takes digits only, so these two keys leave it empty and the tip is the
		// empty-port one.
		for (int key : new int[] { KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_SEMICOLON }) {
			port.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		click();
		assertEquals("站点地址端口不能为空!", ShadowToast.getTextOfLatestToast());
		// The refused submits added nothing: each type still holds only its one site.
		for (String type : AddIPPage.S_SITETYPE_IDS) {
			assertEquals(1, ServerInfo.getInstance().getSiteInfos(type).size());
		}
	}

	@Test
	public void anAddedSiteJoinsItsTypeAndIsStoredUntilDeleted() {
		((Spinner) add.findViewById(R.id.addip_sp_sitetype)).setSelection(2);
		((Spinner) add.findViewById(R.id.addip_sp_siteline)).setSelection(1);
		text(R.id.addip_edt_sitename, "备用自选");
		text(R.id.addip_edt_ip, "127.0.0.1");
		EditText port = (EditText) add.findViewById(R.id.addip_edt_port);
		for (int key : new int[] { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_2 }) {
			port.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		click();
		// Adding asks for confirmation in a dialog, and the site is stored only after OK.
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_tv_ok).performClick();
		idle();
		// The name field is cleared after a site is added.
		assertEquals("", ((EditText) add.findViewById(R.id.addip_edt_sitename)).getText().toString());
		List<SiteInfo> zxg = ServerInfo.getInstance().getSiteInfos("zxg");
		assertEquals(2, zxg.size());
		// The new site is appended after the type's stored site, so it sits at index 1.
		assertEquals("127.0.0.1:18092", zxg.get(1).mSiteAddress);
		assertEquals("电信", zxg.get(1).mSiteLine);

		// as stored: read back at a later start, the version kept
		ServerInfo.getInstance().parseFrom("{\"version\":\"1\",\"list\":[]}");
		// The parse just before emptied the list in memory and set version 1. The version 7 and
		// the added site can then come only from storage.
		ServerInfo.getInstance().load(host);
		assertEquals(7, ServerInfo.getInstance().getVersion());
		assertEquals("备用自选", ServerInfo.getInstance().getSiteInfos("zxg").get(1).mSiteName);
		assertEquals(1, ServerInfo.getInstance().getSiteInfos("quote").size());

		// the site settings list it with the others; a long press deletes it, from the store too
		add.finish();
		idle();
		ListView sites = (ListView) host.page.findViewById(R.id.ipsettings_listview);
		// Four stored sites plus the added one.
		assertEquals(5, sites.getAdapter().getCount());
		// The long press listener is called directly on position 3, which holds the added site, as
		// the later zxg count shows.
		sites.getOnItemLongClickListener().onItemLongClick(sites, null, 3, 3);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_tv_ok).performClick();
		idle();
		assertEquals(4, sites.getAdapter().getCount());
		// Reading storage again shows the delete reached the store and not only the list.
		ServerInfo.getInstance().load(host);
		assertEquals(1, ServerInfo.getInstance().getSiteInfos("zxg").size());
	}

	private void text(int id, String text) {
		((EditText) add.findViewById(id)).setText(text);
	}

	/**
	 * Submits the form, then idles so the resulting toast or dialog has been posted before it is
	 * checked.
	 */
	private void click() {
		add.findViewById(R.id.addip_btn_add).performClick();
		idle();
	}
}
