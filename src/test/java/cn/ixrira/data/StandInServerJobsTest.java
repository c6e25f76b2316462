package cn.ixrira.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.ixrira.data.pkg.sms.CheckCodePackage;
import cn.ixrira.data.pkg.sms.GetCodePackage;
import cn.ixrira.data.pkg.sms.SmsHead;

import com.gallenia.libs.network.HttpClient;
import com.gallenia.libs.network.HttpDataResponseHandler;
import com.gallenia.libs.network.pkg.DataPackageImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInServer;

/**
 * The app's SMS codes (and quotes, once their pages build), through its own packages and
 * HttpClient, against the stand-in server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerJobsTest {

	private StandInServer server;
	private String url;
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private PrintStream out;

	@Before
	public void startServer() throws Exception {
		out = System.out;
		System.setOut(new PrintStream(log, true, "UTF-8"));
		server = new StandInServer(0, new File(StandInServer.DEFAULT_DIR));
		server.start();
		url = "http://127.0.0.1:" + server.getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop();
		System.setOut(out);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue("answered", done.getAsBoolean());
	}

	/** Posts pkg and waits for the package it decodes. */
	private <T extends DataPackageImpl> T post(T pkg) throws InterruptedException {
		final DataPackageImpl[] answer = new DataPackageImpl[1];
		new HttpClient(RuntimeEnvironment.getApplication()).requestBinaryData(url, pkg, new HttpDataResponseHandler() {
			@Override
			public void onRequestSuccess(DataPackageImpl dataPkg) {
				answer[0] = dataPkg;
			}
		});
		waitFor(() -> answer[0] != null);
		return pkg;
	}

	@Test
	public void smsCodeSentIsTheOneThatChecks() throws Exception {
		GetCodePackage get = new GetCodePackage(new SmsHead((short) 9500));
		get.setPhoneNumber("13800138000");
		assertEquals(0, post(get).getCode());
		Matcher m = Pattern.compile("13800138000: (\\d{6})").matcher(log.toString("UTF-8"));
		assertTrue(m.find());

		CheckCodePackage wrong = new CheckCodePackage(new SmsHead((short) 9501));
		wrong.setPhoneNumber("13800138000");
		wrong.setCheckCode(m.group(1).equals("000000") ? "111111" : "000000");
		assertEquals(1, post(wrong).getCode());

		CheckCodePackage right = new CheckCodePackage(new SmsHead((short) 9501));
		right.setPhoneNumber("13800138000");
		right.setCheckCode(m.group(1));
		assertEquals(0, post(right).getCode());
		assertNotNull(right.getMsg());
	}
}
