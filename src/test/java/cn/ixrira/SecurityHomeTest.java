package cn.ixrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import cn.ixrira.data.DataModule;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.settings.IPSettingsPage;

import com.android.haitong.R;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

@RunWith(RobolectricTestRunner.class)
public class SecurityHomeTest {

	/** Each test is a fresh install in a fresh process: the settings SecurityHome loads start from their defaults. */
	@Before
	public void freshProcess() {
		DataModule.G_IS_FIRST_START = true;
		DataModule.G_GUIDE_VERSIONCODE = 0;
	}

	/** A first start fills the default watchlist and shows the risk notice; once it is agreed to, a later start opens the main page. */
	@Test
	public void firstStartShowsRiskNoticeAndLaterStartOpensMain() {
		ActivityController<SecurityHome> first = Robolectric.buildActivity(SecurityHome.class).setup();
		idle();
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dlg);
		assertTrue(dlg.isShowing());
		assertEquals(first.get().getString(R.string.txt_risk_title), ((ShadowAlertDialog) Shadow.extract(dlg)).getTitle().toString());
		assertTrue(DataModule.getInstance().getOptionalInfo().hasGoods("SZ399006"));
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		first.pause().stop().destroy();

		ActivityController<SecurityHome> later = Robolectric.buildActivity(SecurityHome.class).setup();
		idle();
		Fragment page = later.get().getSupportFragmentManager().findFragmentById(R.id.ixrira_frame);
		assertTrue(String.valueOf(page), page instanceof MainPage);
	}

	/** Side menu: "share" hands the app's download page to the chat app; five taps on the logo open the site settings. */
	@Test
	public void sideMenuSharesTheAppAndFiveLogoTapsOpenSiteSettings() {
		ActivityController<SecurityHome> first = Robolectric.buildActivity(SecurityHome.class).setup();
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		first.pause().stop().destroy();
		SecurityHome home = Robolectric.buildActivity(SecurityHome.class).setup().get();
		idle();

		WXAPIFactory.SENT.clear();
		home.findViewById(R.id.menuitem_ll_share).performClick();
		idle();
		ListView types = (ListView) Shadows.shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_lv_types);
		types.performItemClick(null, 1, types.getAdapter().getItemId(1));
		assertEquals(1, WXAPIFactory.SENT.size());
		SendMessageToWX.Req req = WXAPIFactory.SENT.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("https://share.example/apk/scan.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);

		View logo = home.findViewById(R.id.slidemenu_iv_logo);
		for (int i = 0; i < 5; i++) {
			logo.performClick();
		}
		idle();
		assertTrue(home.getPageManager().getTopIntent().getTargetInstance() instanceof IPSettingsPage);
	}

	/** The first-use guides this start opens stay in the process-wide factory: close them. */
	@After
	public void closeGuides() {
		GuideShowingFactory.getInstance(null).cancelAll();
	}

	private static void idle() {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}
}
