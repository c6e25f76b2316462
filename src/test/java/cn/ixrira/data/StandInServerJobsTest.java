/*
 * Sends the app's own SMS and quote packages through HttpClient to a StandInServer on a free port.
 * The answers are checked against what the server printed and against its market file. Standard
 * output is swapped for an in-memory log before each test, so the SMS code the server prints can
 * be read back, and it is restored afterwards. post and waitFor do the waiting: a request goes
 * out, the main looper is pumped until the handler fires, and the asserts then read the package.
 */
package cn.ixrira.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.ixrira.data.pkg.quote.DynamicPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.QuoteInterface;
import cn.ixrira.data.pkg.quote.QuoteListPackage;
import cn.ixrira.data.pkg.sms.CheckCodePackage;
import cn.ixrira.data.pkg.sms.GetCodePackage;
import cn.ixrira.data.pkg.sms.SmsHead;
import cn.ixrira.data.zip.StructResponse;

import com.gallenia.libs.network.HttpClient;
import com.gallenia.libs.network.HttpDataResponseHandler;
import com.gallenia.libs.network.pkg.DataPackageImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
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
 * The app's SMS codes and quotes, through its own packages and HttpClient, against the stand-in
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerJobsTest {

	private StandInServer server;
	private String url;
	/**
	 * Collects everything printed while a test runs, and is read back as UTF-8.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private PrintStream out;

	@Before
	public void startServer() throws Exception {
		out = System.out;
		// The stream flushes automatically, so a line the server prints reaches log at once.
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

	/**
	 * Polls for at most 10 seconds and idles the main looper between checks, since the answer is
	 * delivered there. The final assert fails the test if no answer came.
	 */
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
		// The array only signals that a reply arrived. The method returns pkg, the request object,
		// and the asserts read their results from it.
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
		// The server prints the code it sent after the phone number, and the pattern captures the
		// six digits.
		Matcher m = Pattern.compile("13800138000: (\\d{6})").matcher(log.toString("UTF-8"));
		assertTrue(m.find());

		CheckCodePackage wrong = new CheckCodePackage(new SmsHead((short) 9501));
		wrong.setPhoneNumber("13800138000");
		// The chosen code always differs from the real one: 000000, or 111111 when the real code
		// is 000000.
		wrong.setCheckCode(m.group(1).equals("000000") ? "111111" : "000000");
		// A wrong code gets the answer 1 and the right one gets 0.
		assertEquals(1, post(wrong).getCode());

		CheckCodePackage right = new CheckCodePackage(new SmsHead((short) 9501));
		right.setPhoneNumber("13800138000");
		right.setCheckCode(m.group(1));
		assertEquals(0, post(right).getCode());
		assertNotNull(right.getMsg());
	}

	/** The market file's last price of code, scaled by its decimals, and its previous close. */
	private static int[] lastAndClose(String code) throws Exception {
		int decimals = 0;
		double close = 0, last = 0;
		// S lines give the decimals in field 5 and the previous close in field 7. T lines give
		// ticks in field 2, and the second-to-last token is taken as the last price. Scaling
		// happens after the loop, so the lines may come in any order, and a code with no lines
		// gives 0 and 0.
		for (String line : Files.readAllLines(new File(StandInServer.DEFAULT_DIR, "market.txt").toPath())) {
			String[] f = line.split("\\|");
			if (f[0].equals("S") && f[1].equals(code)) {
				decimals = Integer.parseInt(f[5]);
				close = Double.parseDouble(f[7]);
			} else if (f[0].equals("T") && f[1].equals(code)) {
				String[] ticks = f[2].trim().split("\\s+");
				last = Double.parseDouble(ticks[ticks.length - 2]);
			}
		}
		// Example: a last price of 12.34 with 2 decimals becomes 1234. Math.round absorbs the
		// floating-point error, since 12.34 * 100 is slightly below 1234 as a double.
		return new int[] { (int) Math.round(last * Math.pow(10, decimals)), (int) Math.round(close * Math.pow(10, decimals)) };
	}

	@Test
	public void snapshotAndRankListMatchTheMarketFile() throws Exception {
		DynamicPackage dynamic = new DynamicPackage(new QuoteFrameHead((short) 0));
		dynamic.setGoodsCode("SH600519");
		post(dynamic);
		Goods g = GoodsManager.getInstance().getGoods("SH600519");
		assertEquals(lastAndClose("SH600519")[0], g.mCurrPrice);
		assertEquals(10, g.mTradeNum);
		assertTrue(g.mSell1Price > g.mBuy1Price);

		// Shanghai and Shenzhen A shares by change, falling first
		QuoteListPackage list = new QuoteListPackage(new QuoteFrameHead((short) 0));
		list.setListType(QuoteInterface.MARKET_TYPE_A);
		list.setRankType(QuoteInterface.RANK_TYPE_ZF);
		list.setSortType(QuoteInterface.SORT_RISE);
		list.setBitFlag(1);
		// Three rows per page, which the fourth short of the answer repeats.
		list.setPageCount(3);
		post(list);
		StructResponse in = new StructResponse(list.getResponseData(QuoteInterface.ID_QUOTE_LIST));
		// The answer opens with four shorts: the fixed values 0 and 1, the total of six A shares,
		// and the three rows that were sent.
		assertEquals(0, in.readShort());
		assertEquals(1, in.readShort());
		assertEquals(6, in.readShort()); // the six A shares of the file
		assertEquals(3, in.readShort());
		double before = -1;
		// Each row is read field by field in the server's layout so the reader stays aligned. Only
		// the code, the close (first int) and the price (third int) are kept.
		for (int i = 0; i < 3; i++) {
			String code = in.readString();
			in.readString();
			in.readByte();
			in.readByte();
			int close = in.readInt();
			in.readInt();
			int price = in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			in.readShort();
			in.readInt();
			int[] file = lastAndClose(code);
			assertEquals(file[0], price);
			assertEquals(file[1], close);
			// Each row's change, (price - close) / close, must be at least the one before it, so
			// the rows must come in rising order. The value -1 marks the first row.
			double change = (double) (price - close) / close;
			assertTrue(before == -1 || change >= before);
			before = change;
		}
	}
}
