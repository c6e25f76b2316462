/*
 * Runs account opening end to end through the StockTrading rule, which starts the app and supplies
 * its helpers. Each test runs against a StandInServer bound to the port of
 * R.string.crh_server_url, started before and stopped after the test. verification follows the
 * starts from the app's page to MainActivity and on to the verification that MainActivity starts
 * for a result. takesAndUploadsThePicture feeds the camera one frame and reports the snapshot, and
 * held reads the server's stored copy back over HTTP, so uploads are compared byte for byte. The
 * last two tests build MainActivity from an intent directly to reach the failure paths.
 */
package com.torvora.app.sjkh;

import static cn.ixrira.page.trade.common.StockTrading.tapBar;
import static cn.ixrira.page.trade.common.StockTrading.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.dlg.ConfirmDialog;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.hall.Hall3Page;
import cn.ixrira.page.trade.common.StockTrading;

import com.gallenia.libs.widget.PageSwitcher;
import com.torvora.app.sjkh.service.BlockUploadService;
import com.torvora.app.sjkh.ui.BlockSVideoVerifyActivity;
import com.torvora.app.sjkh.ui.SVideoVerifyActivity;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.calvetix.camera.CameraInterface;
import org.calvetix.nativeservice.FaceEnumResult;
import org.calvetix.nativeservice.FaceRecognizeListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

/**
 * Account opening from the app's start, against the stand-in account-opening server on 127.0.0.1
 * (at the app's crh_server_url; the app's other sites on a stand-in of their own): the side menu's
 * "open account" for a new applicant and the hall's after a trade login, the sign-in, the video
 * verification's picture and its upload, the digits check, and the block upload of the video.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountOpeningTest {

	@Rule
	public final StockTrading app = new StockTrading();
	private StandInServer server;
	/**
	 * base is the URL cut after its last '/': a URL ending in /a/b gives a base ending in /a/, and
	 * held asks for files/<user>/<name> under it.
	 */
	private String base;

	@Before
	public void startServer() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.crh_server_url);
		base = url.substring(0, url.lastIndexOf('/') + 1);
		// the app's port is fixed: another test run on this machine may hold it for a while
		for (int i = 0; server == null; i++) {
			try {
				// Tries every 100 ms: with i running from 0 to 600, the attempts span about a
				// minute before the BindException is rethrown.
				server = new StandInServer(Uri.parse(url).getPort(), new File(StandInServer.DEFAULT_DIR));
			} catch (BindException e) {
				if (i == 600) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** What the server holds under the address it answers for the user's uploaded file. */
	private byte[] held(String user, String name) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(base + "files/" + user + "/" + name).openConnection();
			// Any status other than 200 gives null rather than an error, so the waits can keep
			// asking until the upload has landed.
			return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The account opening (MainActivity) that the app started, and the verification it then starts. */
	private Intent verification() throws Exception {
		waitFor(() -> shadowOf(app.home).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app.home).getNextStartedActivity();
		// each start is logged among the starts and the starts for a result: cleared after each,
		// so the waits see the next start alone
		shadowOf(app.home).clearNextStartedActivities();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only logs starts, so MainActivity is built and set up here, and its own
		// start of the verification for a result is awaited next.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		// Storage is marked mounted before the caller builds the verification, which keeps the
		// snapshot and the video under SJKH in external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		intent = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).clearNextStartedActivities();
		return intent;
	}

	/**
	 * The verification's first press takes the picture with the camera, at its next preview frame;
	 * the engine reports the snapshot, and the picture goes to the server, which keeps it for the user.
	 */
	private void takesAndUploadsThePicture(Activity verify, String user) throws Exception {
		verify.findViewById(R.id.imgbtn_action).performClick();
		Camera camera = CameraInterface.getInstance().getCameraDevice();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// width*height*3/2 is the size of one YUV 4:2:0 frame such as NV21: a 640 by 480 preview
		// needs 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 0x80);
		// Hands the frame to the preview callback that the press set up; the snapshot file is read
		// straight after this call, so the call has already written it.
		shadowOf(camera).invokePreviewCallback(frame);
		File picture = new File(Environment.getExternalStorageDirectory(), "SJKH/sjkh_snapshot.jpg");
		byte[] taken = Files.readAllBytes(picture.toPath());
		assertTrue(taken.length > 0);
		((FaceRecognizeListener) verify).OnSnapShot(FaceEnumResult.EnumLocalSnapshotOk);
		// Once the snapshot result is reported as the engine would report it, the picture is
		// uploaded; the wait holds until the server's copy equals the local file.
		waitFor(() -> Arrays.equals(taken, held(user, "sjkh_snapshot.jpg")));
	}

	@Test
	public void sideMenuOpensForANewApplicantAndTheHallForTheFundAccountLoggedIn() throws Exception {
		// a new user: the side menu's "open account" before any trade login
		app.start();
		app.home.findViewById(R.id.menuitem_ll_open).performClick();
		Intent verifyIntent = verification();
		assertEquals(SVideoVerifyActivity.class.getName(), verifyIntent.getComponent().getClassName());
		assertTrue(verifyIntent.getStringExtra("picUploadUrl").startsWith("http://127.0.0.1:"));
		String user = verifyIntent.getStringExtra("userId");
		// Without a trade login, the verification gets a user id beginning with "new".
		assertTrue(user, user.startsWith("new"));
		SVideoVerifyActivity sVerify = Robolectric.buildActivity(SVideoVerifyActivity.class, verifyIntent).setup().get();
		// fr is set some time after setup, so the picture is taken only once it exists.
		waitFor(() -> ReflectionHelpers.getField(sVerify, "fr") != null);
		takesAndUploadsThePicture(sVerify, user);

		// Sending 54 to the main handler and draining the looper leaves the four digits to be
		// spoken in expectedNumbers.
		sVerify.mMainHandler.sendEmptyMessage(54);
		shadowOf(Looper.getMainLooper()).idle();
		String digits = ReflectionHelpers.getField(sVerify, "expectedNumbers");
		assertEquals(4, digits.length());
		StringBuilder spoken = new StringBuilder("我的数字是");
		for (char c : digits.toCharArray()) {
			// Each digit picks its numeral by c - '0', so 3071 gives 三零七一 after the prefix.
			spoken.append("零一二三四五六七八九".charAt(c - '0'));
		}
		assertTrue(sVerify.OnSpeechRecogCheckResult(spoken.toString()));
		// The first digit is raised by one modulo 10 and the rest is kept: 3071 becomes 4071, and
		// 9 wraps to 0.
		String wrong = "" + (char) ('0' + (digits.charAt(0) - '0' + 1) % 10) + digits.substring(1);
		assertFalse(sVerify.OnSpeechRecogCheckResult(wrong));

		// a client logs in on the trade tab (the phone registered first) and out from the side menu;
		// the hall's "open account" asks for the login, then opens for the fund account, whose video
		// goes up in blocks
		tapBar(app.trade.findViewById(R.id.main_titlebar), 1);
		app.logIn("10005678", "112233", "445566", 1);
		// Finishes whatever the login left on top, idling after each finish, until MainPage is the
		// top activity again.
		while (!(app.top() instanceof MainPage)) {
			app.top().finish();
			StockTrading.idle();
		}
		app.home.findViewById(R.id.menuitem_tv_login).performClick();
		StockTrading.idle();
		app.ok(ConfirmDialog.class);
		MainPage main = (MainPage) app.top();
		tapBar(main.findViewById(R.id.main_toolbar), MainPage.ID_HALL);
		// The hall page is taken from the PageSwitcher by its id, and its business list is then
		// opened at the "在线开户" row.
		Hall3Page hall = (Hall3Page) ((PageSwitcher) main.findViewById(R.id.main_pageswitcher)).getPage(MainPage.ID_HALL);
		app.open((ListView) hall.findViewById(R.id.hall_lv_businesses), "在线开户");
		app.logIn("10005678", "112233", "445566", 1);
		verifyIntent = verification();
		assertEquals(BlockSVideoVerifyActivity.class.getName(), verifyIntent.getComponent().getClassName());
		assertEquals("10005678", verifyIntent.getStringExtra("userId"));
		BlockSVideoVerifyActivity verify = Robolectric.buildActivity(BlockSVideoVerifyActivity.class, verifyIntent)
				.setup().get();
		waitFor(() -> ReflectionHelpers.getField(verify, "faceRecognizer") != null);
		// the first press takes the picture and starts the recording
		takesAndUploadsThePicture(verify, "10005678");
		// The test writes the recording itself, at the path the activity uses for this user:
		// 300000 bytes from a Random seeded with 7, the same in every run.
		File video = new File(Environment.getExternalStorageDirectory(), "SJKH/sjkh_sVideo_10005678.mp4");
		byte[] recorded = new byte[300000];
		new Random(7).nextBytes(recorded);
		video.getParentFile().mkdirs();
		Files.write(video.toPath(), recorded);

		// the preview's "upload": the identity check passes and the upload service takes the video
		verify.findViewById(R.id.btn_preview).performClick();
		Intent preview = shadowOf(verify).getNextStartedActivityForResult().intent;
		// Answers for the preview activity: RESULT_OK with result 1.
		shadowOf(verify).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("result", 1));
		waitFor(() -> shadowOf(verify.getApplication()).peekNextStartedService() != null);
		Intent upload = shadowOf(verify.getApplication()).getNextStartedService();
		// Robolectric only logs the started service, so the service is built from that intent and
		// given onCreate, then onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(BlockUploadService.class, upload).create().startCommand(0, 1);
		waitFor(() -> Arrays.equals(recorded, held("10005678", video.getName())));
	}

	/** The preview's "upload" when the identity check gets no answer: the verification offers to start again or online video. */
	@Test
	public void identityCheckWithoutAnswerOffersRestartOrOnlineVideo() throws Exception {
		// Starts MainActivity directly with type 1, the fund account, its password and the
		// channel, skipping the app's pages.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("type", 1)
				.putExtra("username", "10005678").putExtra("password", "112233").putExtra("channel", "YOUR_CHANNEL_ID");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BlockSVideoVerifyActivity verify = Robolectric.buildActivity(BlockSVideoVerifyActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		// Stopped before the preview, so the identity check that follows gets no answer.
		server.stop();
		verify.findViewById(R.id.btn_preview).performClick();
		Intent preview = shadowOf(verify).getNextStartedActivityForResult().intent;
		shadowOf(verify).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("result", 1));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "网络连接失败，请重新开始或转“在线视频”"
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertFalse(verify.isFinishing());
	}

	/** The hall's start of account opening for a fund account, as BusinessConfigUtils.gotoBusiness makes it, with a wrong password. */
	@Test
	public void wrongPasswordIsRefusedAndNoVerificationStarts() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("type", 1)
				.putExtra("username", "10001234").putExtra("password", "000000").putExtra("channel", "YOUR_CHANNEL_ID");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TextView status = main.findViewById(R.id.tv_status);
		// The status shows text beginning with 正在 while the request runs, and the wait ends once
		// that text changes.
		waitFor(() -> !status.getText().toString().startsWith("正在"));
		assertEquals("用户名或密码错误", status.getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
