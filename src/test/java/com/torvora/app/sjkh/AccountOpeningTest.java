package com.torvora.app.sjkh;

import static org.junit.Assert.assertArrayEquals;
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
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.UserInfo;

import com.torvora.app.sjkh.service.BlockUploadService;
import com.torvora.app.sjkh.ui.BlockSVideoVerifyActivity;
import com.torvora.app.sjkh.ui.SVideoVerifyActivity;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.calvetix.camera.CameraInterface;
import org.calvetix.nativeservice.FaceEnumResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

/**
 * Account opening from the side menu's "open account", against the stand-in account-opening
 * server on 127.0.0.1 (at the app's crh_server_url): sign-in, the video verification's picture
 * and its upload, the digits check, and the block upload of the video.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountOpeningTest {

	private StandInServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.crh_server_url);
		base = url.substring(0, url.lastIndexOf('/') + 1);
		// the app's port is fixed: another test run on this machine may hold it for a while
		for (int i = 0; server == null; i++) {
			try {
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
	private byte[] held(String user, String name) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "files/" + user + "/" + name).openConnection();
		try {
			return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : null;
		} finally {
			c.disconnect();
		}
	}

	@After
	public void logout() {
		UserInfo.getInstance().logout();
		DataModule.getInstance().getOptionalInfo().setBusinessAccount("");
	}

	/** The side menu's "open account" for a user signed in to trading. */
	private MainActivity openAccount(String user, String password) {
		OptionalInfo info = DataModule.getInstance().getOptionalInfo();
		info.setBusinessAccount(user);
		info.setBusinessLoginType(UserInfo.LOGIN_TRADE);
		UserInfo.getInstance().setLogin(UserInfo.LOGIN_TRADE);
		UserInfo.getInstance().getUser(UserInfo.LOGIN_TRADE).setTradePwd(password);
		Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
		SecurityHome.gotoOpen(menu);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		// the start is logged among the starts for a result too: cleared, so the waits below see
		// the verification's start alone
		shadowOf(menu).clearNextStartedActivities();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private interface Check {
		boolean done() throws Exception;
	}

	private static void waitFor(Check check) throws Exception {
		for (int i = 0; i < 1200 && !check.done(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(check.done());
	}

	@Test
	public void signsInThenTakesAndUploadsThePictureAndChecksTheDigits() throws Exception {
		MainActivity main = openAccount("100001", "135790");
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent verifyIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SVideoVerifyActivity.class.getName(), verifyIntent.getComponent().getClassName());
		assertTrue(verifyIntent.getStringExtra("picUploadUrl").startsWith("http://127.0.0.1:"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SVideoVerifyActivity verify = Robolectric.buildActivity(SVideoVerifyActivity.class, verifyIntent).setup().get();
		waitFor(() -> ReflectionHelpers.getField(verify, "fr") != null);

		// the first press takes the picture with the camera, at its next preview frame
		verify.findViewById(R.id.imgbtn_action).performClick();
		Camera camera = CameraInterface.getInstance().getCameraDevice();
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 0x80);
		shadowOf(camera).invokePreviewCallback(frame);
		File picture = new File(Environment.getExternalStorageDirectory(), "SJKH/sjkh_snapshot.jpg");
		byte[] taken = Files.readAllBytes(picture.toPath());
		assertTrue(taken.length > 0);
		// the engine reports the snapshot; the picture goes to the server, which keeps it
		verify.OnSnapShot(FaceEnumResult.EnumLocalSnapshotOk);
		waitFor(() -> held("100001", "sjkh_snapshot.jpg") != null);
		assertArrayEquals(taken, held("100001", "sjkh_snapshot.jpg"));

		verify.mMainHandler.sendEmptyMessage(54);
		shadowOf(Looper.getMainLooper()).idle();
		String digits = ReflectionHelpers.getField(verify, "expectedNumbers");
		assertEquals(4, digits.length());
		StringBuilder spoken = new StringBuilder("我的数字是");
		for (char c : digits.toCharArray()) {
			spoken.append("零一二三四五六七八九".charAt(c - '0'));
		}
		assertTrue(verify.OnSpeechRecogCheckResult(spoken.toString()));
		String wrong = "" + (char) ('0' + (digits.charAt(0) - '0' + 1) % 10) + digits.substring(1);
		assertFalse(verify.OnSpeechRecogCheckResult(wrong));
	}

	@Test
	public void blockUploadSendsTheVideoInBlocksThatTheServerJoins() throws Exception {
		MainActivity main = openAccount("100002", "246810");
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent verifyIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BlockSVideoVerifyActivity.class.getName(), verifyIntent.getComponent().getClassName());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BlockSVideoVerifyActivity verify = Robolectric.buildActivity(BlockSVideoVerifyActivity.class, verifyIntent)
				.setup().get();
		waitFor(() -> ReflectionHelpers.getField(verify, "faceRecognizer") != null);
		// the first press takes the picture and starts the recording
		verify.findViewById(R.id.imgbtn_action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File video = new File(Environment.getExternalStorageDirectory(), "SJKH/sjkh_sVideo_100002.mp4");
		byte[] recorded = new byte[300000];
		new Random(7).nextBytes(recorded);
		video.getParentFile().mkdirs();
		Files.write(video.toPath(), recorded);

		// the preview's "upload": the identity check passes and the upload service takes the video
		verify.findViewById(R.id.btn_preview).performClick();
		Intent preview = shadowOf(verify).getNextStartedActivityForResult().intent;
		shadowOf(verify).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("result", 1));
		waitFor(() -> shadowOf(verify.getApplication()).peekNextStartedService() != null);
		Intent upload = shadowOf(verify.getApplication()).getNextStartedService();
		Robolectric.buildService(BlockUploadService.class, upload).create().startCommand(0, 1);
		waitFor(() -> Arrays.equals(recorded, held("100002", video.getName())));
	}

	@Test
	public void wrongPasswordIsRefusedAndNoVerificationStarts() throws Exception {
		MainActivity main = openAccount("100001", "000000");
		TextView status = main.findViewById(R.id.tv_status);
		waitFor(() -> !status.getText().toString().startsWith("正在"));
		assertEquals("用户名或密码错误", status.getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
