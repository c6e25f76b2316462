/*
 * Drives the app from its first start through three shares and checks what reaches
 * WXAPIFactory.SENT, a static list whose order gives each share's index, and the event lists of
 * both statistics libraries. The second test sets standin.wx.installed before the app starts, and
 * @After clears it so later tests see the default again. NATIVE graphics and the fixed screen of
 * the qualifiers give real bitmap and view sizes for the size checks. Taps are followed by settle
 * so the pages and popups they start are in place before checks.
 */
package cn.ixrira;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import cn.ixrira.page.MainPage;
import cn.ixrira.page.ShareJsInterface;
import cn.ixrira.page.info.InfoDetailPage;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.baidu.mobstat.StatService;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.widget.PageSwitcher;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

/**
 * From the app's start: a news detail, a stock and a web page share to chat friends
 * through the chat SDK's stand-in; without the chat app the share goes to the system chooser; the
 * tabs' statistics events reach both statistics stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareJobTest {
	@Rule
	public final StockTrading app = new StockTrading();

	@After
	public void stop() {
		System.clearProperty("standin.wx.installed");
	}

	@Test
	public void newsStockAndWebPageAreSharedToChatFriends() throws Exception {
		app.firstStartToMain();
		// Cleared after the start so indices count from here: news is 0, the stock picture 1, the
		// web page 2.
		WXAPIFactory.SENT.clear();
		// a viewpoint of the info tab, its detail's share
		((ToolBar) app.home.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_INFO).getItemView().performClick();
		settle();
		// One tab tap records the event in both libraries, in StatService with a label added.
		assertTrue(TCAgent.EVENTS.toString(), TCAgent.EVENTS.contains("CNews"));
		assertTrue(StatService.EVENTS.toString(), StatService.EVENTS.contains("CNews 无"));
		PageSwitcher info = (PageSwitcher) app.home.findViewById(R.id.info_pageswitcher);
		// false switches without animation, so the second page is current at once.
		info.setCurrentItem(1, false);
		settle();
		ListView list = (ListView) info.getCurrentPage().findViewById(R.id.imageinfolist_listview);
		// A position equal to the header count hits the first data row whatever the number of
		// headers.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		settle();
		Page detail = app.top();
		assertTrue(String.valueOf(detail), detail instanceof InfoDetailPage);
		Bar bar = (Bar) detail.findViewById(R.id.main_titlebar);
		// Title bar item 2 opens the share menu; its row 0 sends to a chat session.
		bar.getBarMenu().getItemById(2).getItemView().performClick();
		shareTo(0);
		SendMessageToWX.Req news = WXAPIFactory.SENT.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneSession, news.scene);
		assertEquals("年末流动性展望：资金面总体平稳", news.message.title);
		assertEquals("http://news.broker.example:9080/api/HtNews?id=1001", ((WXWebpageObject) news.message.mediaObject).webpageUrl);
		Bitmap logo = BitmapFactory.decodeResource(app.home.getResources(), R.drawable.app_logo);
		// Only the size is compared: the thumbnail must match the app logo as decoded from
		// resources.
		assertEquals(logo.getWidth() + "x" + logo.getHeight(), size(news.message.thumbData));
		bar.getBarMenu().getItemById(0).getItemView().performClick();
		settle();

		// the watchlist's first stock, "share the stock" of its more menu: a picture of its page
		((ToolBar) app.home.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_QUOTE).getItemView().performClick();
		scroll((PageSwitcher) app.home.findViewById(R.id.main_pageswitcher));
		settle();
		ListView watchlist = (ListView) app.home.findViewById(R.id.optionallist_lv_goodslist);
		watchlist.performItemClick(null, watchlist.getHeaderViewsCount(), 0);
		settle();
		ToolBar tools = (ToolBar) app.home.findViewById(R.id.stock_toolbar);
		tools.getBarMenu().getItem(tools.getItemCount() - 1).getItemView().performClick();
		settle();
		ListView contributors = (ListView) shown(app.home.getWindow().getDecorView(), R.id.indexcontribute_listview);
		// The row view is built straight from the adapter for the second data row and its left
		// part is tapped; the stock toolbar is then found again among the shown views.
		contributors.getAdapter().getView(contributors.getHeaderViewsCount() + 1, null, contributors).findViewById(R.id.item_leftpart).performClick();
		settle();
		tools = (ToolBar) shown(app.home.getWindow().getDecorView(), R.id.stock_toolbar);
		tools.getBarMenu().getItem(tools.getItemCount() - 1).getItemView().performClick();
		settle();
		((GridView) shadowOf(app.home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		shareTo(0);
		SendMessageToWX.Req stock = WXAPIFactory.SENT.get(1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, stock.scene);
		byte[] png = ((WXImageObject) stock.message.mediaObject).imageData;
		View page = app.top().getContentView();
		// The image is a capture of the page on top, so its size must equal that page's laid-out
		// content view; the thumbnail alone is 150x150.
		assertEquals(page.getWidth() + "x" + page.getHeight(), size(png));
		assertEquals("150x150", size(stock.message.thumbData));

		// a web page's share (its script calls ShareJsInterface) with a picture the home showed
		app.home.findViewById(R.id.menuitem_ll_hotline).performClick();
		settle();
		// The web view's share interface is called directly below, as the page's script would call
		// it under the name share.
		WebView web = (WebView) app.top().findViewById(R.id.webbrowser_webview);
		((ShareJsInterface) shadowOf(web).getJavascriptInterface("share")).setShareData("客服热线", "随时为您服务",
				"http://service.example/contactus/callus.html", "http://news.broker.example:9080/Upload/Ads/home_fund.png");
		shareTo(0);
		SendMessageToWX.Req webpage = WXAPIFactory.SENT.get(2);
		assertEquals("客服热线", webpage.message.title);
		assertEquals("随时为您服务", webpage.message.description);
		assertEquals("http://service.example/contactus/callus.html", ((WXWebpageObject) webpage.message.mediaObject).webpageUrl);
		// As with the other thumbnails, only the size of the home's picture is checked.
		assertEquals("320x110", size(webpage.message.thumbData));
		assertEquals(3, WXAPIFactory.SENT.size());
	}

	@Test
	public void withoutTheChatAppTheShareGoesToTheSystemChooser() throws Exception {
		// Set before the start so the chat SDK already reports the app missing.
		System.setProperty("standin.wx.installed", "false");
		app.firstStartToMain();
		WXAPIFactory.SENT.clear();
		app.home.findViewById(R.id.menuitem_ll_share).performClick();
		settle();
		ListView types = (ListView) shadowOf(app.home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_lv_types);
		// The menu keeps both share types even without the chat app.
		assertEquals(2, types.getAdapter().getCount());
		shareTo(0);
		// Row 0 shows a toast and sends nothing to the SDK.
		assertEquals("您尚未安装微信客户端!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, WXAPIFactory.SENT.size());

		app.home.findViewById(R.id.menuitem_ll_share).performClick();
		shareTo(1);
		// Row 1 starts a chooser wrapping an ACTION_SEND intent, whose subject and closing
		// download line are checked.
		Intent chooser = shadowOf(app.home.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("e金汇", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("下载地址:https://share.example/apk/scan.html"));
	}

	/** The size of a picture. */
	private static String size(byte[] picture) {
		// Decodes the bytes and gives the size as width x height, the form all size checks
		// compare.
		Bitmap bmp = BitmapFactory.decodeByteArray(picture, 0, picture.length);
		return bmp.getWidth() + "x" + bmp.getHeight();
	}

	/** Taps the share type at that row of the share menu that shows. */
	private void shareTo(int row) {
		// Settling first makes the menu opened by the last tap the latest popup.
		settle();
		ListView types = (ListView) shadowOf(app.home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_lv_types);
		// The item id is taken from the adapter, as a real tap would report it.
		types.performItemClick(null, row, types.getAdapter().getItemId(row));
		settle();
	}

}
