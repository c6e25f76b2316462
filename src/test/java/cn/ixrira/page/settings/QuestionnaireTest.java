package cn.ixrira.page.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.module.Module;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;

import standin.server.StandInServer;

/**
 * The questionnaire's hand-in: one that fails is told and leaves the answers in place to hand in
 * again; once handed in, the questionnaire tells the device so and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

	/** The questionnaire page where the home tab opens it. */
	public static class Host extends Module {
		@Override
		public void initData() {
		}

		@Override
		public void initModule() {
			setContentView(R.layout.module_securityhome);
			startPage(R.id.ixrira_frame, new PageIntent(null, PageUri.parseFromXml(this, R.xml.page_questionnaire)));
		}
	}

	private StandInServer server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aFailedHandInIsToldAndAHandedInQuestionnaireIsNotAskedAgain() throws Exception {
		server = new StandInServer(0, new File(StandInServer.DEFAULT_DIR));
		server.start();
		server.useAsProxy();
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		QuestionnairePage page = (QuestionnairePage) host.getPageManager().getTopIntent().getTargetInstance();
		ListView questions = (ListView) page.findViewById(R.id.questionnaire_listview);
		waitFor(() -> questions.getAdapter().getCount() == 5);
		for (int i = 0; i < 4; i++) {
			((ViewGroup) options(questions, i)).getChildAt(0).performClick();
		}
		((EditText) options(questions, 4)).setText("无");

		// the content host out of reach: the failure is told, the submit dialog is gone, the page stays
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		submit(page);
		assertEquals("提交失败，请稍候再试", notice());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof AlertDialog && d.isShowing());
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_tv_ok).performClick();
		idle();
		assertSame(page, host.getPageManager().getTopIntent().getTargetInstance());

		// handed in again with the same answers, it closes; opened again it says it was done
		server.useAsProxy();
		submit(page);
		assertEquals("问卷提交成功，感谢您参与本次调查！", notice());
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_tv_ok).performClick();
		idle();
		assertFalse(page.isAdded());
		host.startPage(R.id.ixrira_frame, new PageIntent(null, PageUri.parseFromXml(host, R.xml.page_questionnaire)));
		waitFor(() -> "您已经参与过此次问卷调查".equals(notice()));
	}

	private static View options(ListView questions, int index) {
		return ((ViewGroup) questions.getAdapter().getView(index, null, questions).findViewById(R.id.questionnaire_fl_options)).getChildAt(0);
	}

	private static void submit(QuestionnairePage page) throws InterruptedException {
		((Bar) page.findViewById(R.id.main_titlebar)).getItem(2).getItemView().performClick();
		waitFor(() -> notice() != null);
	}

	/** The message of the notice dialog on show, or null. */
	private static String notice() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View tv = d.findViewById(R.id.dlg_tv_notice);
			if (d.isShowing() && tv != null) {
				return ((TextView) tv).getText().toString();
			}
		}
		return null;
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
