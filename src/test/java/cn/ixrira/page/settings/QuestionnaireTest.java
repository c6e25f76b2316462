/*
 * Checks the questionnaire page's hand-in against the app's server. The page's questions load from
 * that server, and the answers are filled in once. A hand-in is then sent while the proxy port
 * points at nothing and fails, and sent again after the server is made the proxy and succeeds.
 * `submit` and `notice` work together: one taps the hand-in and waits for a showing notice dialog,
 * and the other reads its message.
 */
package cn.ixrira.page.settings;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;

/**
 * The questionnaire's hand-in: one that fails is told and leaves the answers in place to hand in
 * again; once handed in, the questionnaire tells the device so and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void aFailedHandInIsToldAndAHandedInQuestionnaireIsNotAskedAgain() throws Exception {
		// The questionnaire's content comes from this server.
		app.startServer();
		// the questionnaire page where the home tab opens it
		Host host = host(R.xml.page_questionnaire);
		QuestionnairePage page = (QuestionnairePage) host.page;
		ListView questions = (ListView) page.findViewById(R.id.questionnaire_listview);
		// The page has loaded once all five questions are listed.
		waitFor(() -> questions.getAdapter().getCount() == 5);
		// The first four questions take their first option; the fifth options view is a text
		// field.
		for (int i = 0; i < 4; i++) {
			((ViewGroup) options(questions, i)).getChildAt(0).performClick();
		}
		((EditText) options(questions, 4)).setText("无");

		// the content host out of reach: the failure is told, the submit dialog is gone, the page stays
		ServerSocket closed = new ServerSocket(0);
		// Binding port 0 takes a free port, and closing it leaves nothing listening there.
		// Requests sent through the HTTP proxy on that port then fail to connect.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		submit(page);
		assertEquals("提交失败，请稍候再试", notice());
		// The submit dialog is an AlertDialog, and none may still be showing once the failure
		// notice is up.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof AlertDialog && d.isShowing());
		}
		// Closing the failure notice leaves the same questionnaire page on top, with its answers
		// kept.
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_tv_ok).performClick();
		idle();
		assertSame(page, top(host));

		// handed in again with the same answers, it closes; opened again it says it was done
		app.server.useAsProxy();
		// The server now takes requests as the proxy, and the answers from before are handed in
		// unchanged.
		submit(page);
		assertEquals("问卷提交成功，感谢您参与本次调查！", notice());
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_tv_ok).performClick();
		idle();
		// After the success notice is closed, the page is no longer added.
		assertFalse(page.isAdded());
		// A fresh questionnaire page is opened, and it reads from the server that this device has
		// already answered.
		host.startPage(R.id.ixrira_frame, new PageIntent(null, PageUri.parseFromXml(host, R.xml.page_questionnaire)));
		waitFor(() -> "您已经参与过此次问卷调查".equals(notice()));
	}

	private static View options(ListView questions, int index) {
		return ((ViewGroup) questions.getAdapter().getView(index, null, questions).findViewById(R.id.questionnaire_fl_options)).getChildAt(0);
	}

	private static void submit(QuestionnairePage page) throws InterruptedException {
		((Bar) page.findViewById(R.id.main_titlebar)).getItem(2).getItemView().performClick();
		// Returns once any notice dialog shows, so `notice()` is non-null for the assert that
		// follows.
		waitFor(() -> notice() != null);
	}

	/** The message of the notice dialog on show, or null. */
	private static String notice() {
		// The first showing dialog with a notice view wins. Other dialogs, and notices already
		// dismissed, are skipped.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View tv = d.findViewById(R.id.dlg_tv_notice);
			if (d.isShowing() && tv != null) {
				return ((TextView) tv).getText().toString();
			}
		}
		return null;
	}
}
