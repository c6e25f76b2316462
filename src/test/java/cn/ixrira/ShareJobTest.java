package cn.ixrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.ShareJsInterface;
import cn.ixrira.page.info.InfoDetailPage;

import com.android.haitong.R;
import com.baidu.mobstat.StatService;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.widget.PageSwitcher;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

import standin.server.StandInServer;

/**
 * Job 22 from the app's start: a news detail, a stock and a web page share to chat friends
 * through the chat SDK's stand-in; without the chat app the share goes to the system chooser; the
 * tabs' statistics events reach both statistics stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareJobTest {
	private StandInServer mServer;
	private SecurityHome mHome;

	@After
	public void stop() {
		System.clearProperty("standin.wx.installed");
		GuideShowingFactory.getInstance(null).cancelAll();
		mServer.stop();
	}

	@Test
	public void newsStockAndWebPageAreSharedToChatFriends() throws Exception {
		start();
		WXAPIFactory.SENT.clear();
		// a viewpoint of the info tab, its detail's share
		((ToolBar) mHome.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_INFO).getItemView().performClick();
		settle();
		assertTrue(TCAgent.EVENTS.toString(), TCAgent.EVENTS.contains("CNews"));
		assertTrue(StatService.EVENTS.toString(), StatService.EVENTS.contains("CNews 无"));
		PageSwitcher info = (PageSwitcher) mHome.findViewById(R.id.info_pageswitcher);
		info.setCurrentItem(1, false);
		settle();
		ListView list = (ListView) info.getCurrentPage().findViewById(R.id.imageinfolist_listview);
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		settle();
		Page detail = top();
		assertTrue(String.valueOf(detail), detail instanceof InfoDetailPage);
		Bar bar = (Bar) detail.findViewById(R.id.main_titlebar);
		bar.getBarMenu().getItemById(2).getItemView().performClick();
		shareTo(0);
		SendMessageToWX.Req news = WXAPIFactory.SENT.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneSession, news.scene);
		assertEquals("年末流动性展望：资金面总体平稳", news.message.title);
		assertEquals("http://news.broker.example:9080/api/HtNews?id=1001", ((WXWebpageObject) news.message.mediaObject).webpageUrl);
		Bitmap logo = BitmapFactory.decodeResource(mHome.getResources(), R.drawable.app_logo);
		assertEquals(logo.getWidth() + "x" + logo.getHeight(), size(news.message.thumbData));
		bar.getBarMenu().getItemById(0).getItemView().performClick();
		settle();

		// the watchlist's first stock, "share the stock" of its more menu: a picture of its page
		((ToolBar) mHome.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_QUOTE).getItemView().performClick();
		PageSwitcher tabs = (PageSwitcher) mHome.findViewById(R.id.main_pageswitcher);
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			tabs.computeScroll();
		}
		settle();
		ListView watchlist = (ListView) mHome.findViewById(R.id.optionallist_lv_goodslist);
		watchlist.performItemClick(null, watchlist.getHeaderViewsCount(), 0);
		settle();
		ToolBar tools = (ToolBar) mHome.findViewById(R.id.stock_toolbar);
		tools.getBarMenu().getItem(tools.getItemCount() - 1).getItemView().performClick();
		settle();
		ListView contributors = (ListView) shown(mHome.getWindow().getDecorView(), R.id.indexcontribute_listview);
		contributors.getAdapter().getView(contributors.getHeaderViewsCount() + 1, null, contributors).findViewById(R.id.item_leftpart).performClick();
		settle();
		tools = (ToolBar) shown(mHome.getWindow().getDecorView(), R.id.stock_toolbar);
		tools.getBarMenu().getItem(tools.getItemCount() - 1).getItemView().performClick();
		settle();
		((GridView) shadowOf(mHome.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		shareTo(0);
		SendMessageToWX.Req stock = WXAPIFactory.SENT.get(1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, stock.scene);
		byte[] png = ((WXImageObject) stock.message.mediaObject).imageData;
		View page = top().getContentView();
		assertEquals(page.getWidth() + "x" + page.getHeight(), size(png));
		assertEquals("150x150", size(stock.message.thumbData));

		// a web page's share (its script calls ShareJsInterface) with a picture the home showed
		mHome.findViewById(R.id.menuitem_ll_hotline).performClick();
		settle();
		WebView web = (WebView) top().findViewById(R.id.webbrowser_webview);
		((ShareJsInterface) shadowOf(web).getJavascriptInterface("share")).setShareData("客服热线", "随时为您服务",
				"http://service.example/contactus/callus.html", "http://news.broker.example:9080/Upload/Ads/home_fund.png");
		shareTo(0);
		SendMessageToWX.Req webpage = WXAPIFactory.SENT.get(2);
		assertEquals("客服热线", webpage.message.title);
		assertEquals("随时为您服务", webpage.message.description);
		assertEquals("http://service.example/contactus/callus.html", ((WXWebpageObject) webpage.message.mediaObject).webpageUrl);
		assertEquals("320x110", size(webpage.message.thumbData));
		assertEquals(3, WXAPIFactory.SENT.size());
	}

	@Test
	public void withoutTheChatAppTheShareGoesToTheSystemChooser() throws Exception {
		System.setProperty("standin.wx.installed", "false");
		start();
		WXAPIFactory.SENT.clear();
		mHome.findViewById(R.id.menuitem_ll_share).performClick();
		settle();
		ListView types = (ListView) shadowOf(mHome.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_lv_types);
		assertEquals(2, types.getAdapter().getCount());
		shareTo(0);
		assertEquals("您尚未安装微信客户端!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, WXAPIFactory.SENT.size());

		mHome.findViewById(R.id.menuitem_ll_share).performClick();
		shareTo(1);
		Intent chooser = shadowOf(mHome.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("e金汇", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("下载地址:https://share.example/apk/scan.html"));
	}

	/** The size of a picture. */
	private static String size(byte[] picture) {
		Bitmap bmp = BitmapFactory.decodeByteArray(picture, 0, picture.length);
		return bmp.getWidth() + "x" + bmp.getHeight();
	}

	/** Taps the share type at that row of the share menu that shows. */
	private void shareTo(int row) throws InterruptedException {
		settle();
		ListView types = (ListView) shadowOf(mHome.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_lv_types);
		types.performItemClick(null, row, types.getAdapter().getItemId(row));
		settle();
	}

	/** A first start against the stand-in: the risk notice agreed to, the guide left for the main screen. */
	private void start() throws Exception {
		DataModule.G_IS_FIRST_START = true;
		DataModule.G_GUIDE_VERSIONCODE = 0;
		mServer = new StandInServer(0, new File(StandInServer.DEFAULT_DIR));
		mServer.start();
		mServer.useAsProxy();
		ConfigInfo.G_SERVERLIST = new String[] { "http://127.0.0.1:" + mServer.getPort() + "/" };
		mHome = Robolectric.buildActivity(SecurityHome.class).setup().get();
		settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		ViewPager guide = (ViewPager) find(mHome.findViewById(R.id.ixrira_frame), ViewPager.class);
		guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
		settle();
		mHome.findViewById(R.id.guide_tv_enter).performClick();
		settle();
	}

	private Page top() {
		return mHome.getPageManager().getTopIntent().getTargetInstance();
	}

	/** The view with that id that is on the screen (pages of other stocks keep theirs). */
	private static View shown(View v, int id) {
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

	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lets the stand-in's answers arrive and be handled. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Thread.sleep(200);
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}
}
