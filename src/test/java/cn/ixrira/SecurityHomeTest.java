package cn.ixrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import cn.ixrira.page.MainPage;

import com.android.haitong.R;
import com.gallenia.libs.guide.GuideShowingFactory;

@RunWith(RobolectricTestRunner.class)
public class SecurityHomeTest {

	/** A first start shows the risk notice; once it is agreed to, a later start opens the main page. */
	@Test
	public void firstStartShowsRiskNoticeAndLaterStartOpensMain() {
		ActivityController<SecurityHome> first = Robolectric.buildActivity(SecurityHome.class).setup();
		idle();
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dlg);
		assertTrue(dlg.isShowing());
		assertEquals(first.get().getString(R.string.txt_risk_title), ((ShadowAlertDialog) Shadow.extract(dlg)).getTitle().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		first.pause().stop().destroy();

		ActivityController<SecurityHome> later = Robolectric.buildActivity(SecurityHome.class).setup();
		idle();
		Fragment page = later.get().getSupportFragmentManager().findFragmentById(R.id.ixrira_frame);
		assertTrue(String.valueOf(page), page instanceof MainPage);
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
