/*
 * Tests the trade common head in two ways. First, a written head reads back with its package
 * length, extension flag and recognition check intact. Second, a SocketClient on a local
 * ServerSocket hands over each reply as one package, cut by the length in its head, however the
 * server's writes split or join the bytes. answerTo plays the server: it reads one whole package,
 * re-marks its sub head as a success and returns it to be written back.
 */
package cn.ixrira.data.pkg.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixrira.data.encrypt.Des3Code;

import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.socket.SocketClient;
import com.gallenia.libs.socket.SocketResponseHandler;

import static cn.ixrira.page.trade.common.StockTrading.waitFor;

@RunWith(RobolectricTestRunner.class)
public class TradeCommHeadTest {

	@Test
	public void headWrittenIsReadBackAndRecognised() {
		TradeCommHead head = new TradeCommHead((short) 0);
		head.mPkgLen = 1234;
		head.mExtFlag = 7;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		head.write(new DataOutputStream(bos));
		byte[] bytes = bos.toByteArray();
		// The head writes exactly as many bytes as getHeadLength reports.
		assertEquals(head.getHeadLength(), bytes.length);

		TradeCommHead read = new TradeCommHead((short) 0);
		read.read(bytes, 0, bytes.length);
		assertTrue(read.isHTCommHead());
		assertEquals(1234, read.mPkgLen);
		assertEquals(7, read.mExtFlag);

		// Altering only the first byte is enough to make the read head unrecognised.
		bytes[0] = 'X';
		TradeCommHead other = new TradeCommHead((short) 0);
		other.read(bytes, 0, bytes.length);
		assertFalse(other.isHTCommHead());
	}

	/**
	 * Over the socket a reply is as long as its common head says, however the server's writes
	 * split it: one in two writes, two in one write, each reaches its package, also while an
	 * earlier package still waits for its own.
	 */
	@Test
	public void socketRepliesAreTakenByTheLengthInTheirHead() throws Exception {
		final List<DataPackageImpl> got = Collections.synchronizedList(new ArrayList<DataPackageImpl>());
		SocketClient client = new SocketClient();
		client.setSocketResponseHandler(new SocketResponseHandler() {
			@Override
			public void onRequestSuccess(DataPackageImpl pkg) {
				got.add(pkg);
			}
		});
		// Port 0 lets the system choose a free port. The finally block disconnects the client even
		// when an assertion fails.
		try (ServerSocket server = new ServerSocket(0)) {
			client.connect("127.0.0.1", server.getLocalPort());
			Socket s = server.accept();
			s.setTcpNoDelay(true);
			// Waits for the client to report the connection before any package is sent.
			waitFor(() -> client.isConnecting());
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();

			HeartPackage one = new HeartPackage(new TradeHead((short) 1004));
			client.sendPackage(one);
			byte[] reply = answerTo(in);
			// The reply arrives cut after 30 bytes, with a 300 ms pause, so the client must hold
			// the part it has until the rest comes.
			out.write(reply, 0, 30);
			out.flush();
			Thread.sleep(300);
			out.write(reply, 30, reply.length - 30);
			out.flush();
			waitFor(() -> got.contains(one));

			HeartPackage two = new HeartPackage(new TradeHead((short) 1004));
			HeartPackage three = new HeartPackage(new TradeHead((short) 1004));
			client.sendPackage(two);
			client.sendPackage(three);
			// Both replies are joined and sent in a single write, so the client must split them by
			// their head lengths.
			ByteArrayOutputStream both = new ByteArrayOutputStream();
			both.write(answerTo(in));
			both.write(answerTo(in));
			out.write(both.toByteArray());
			out.flush();
			waitFor(() -> got.contains(two) && got.contains(three));

			// a reply to the later of two packages, the earlier one still waiting
			HeartPackage four = new HeartPackage(new TradeHead((short) 1004));
			HeartPackage five = new HeartPackage(new TradeHead((short) 1004));
			client.sendPackage(four);
			client.sendPackage(five);
			// The reply to four is read and dropped, so five is answered while four is still
			// waiting.
			answerTo(in);
			out.write(answerTo(in));
			out.flush();
			waitFor(() -> got.contains(five));
		} finally {
			client.disconnect();
		}
	}

	/**
	 * The server's answer to the next package the client wrote: the package itself, its head's
	 * code made 0 (success), as a server answers a heartbeat.
	 */
	private static byte[] answerTo(DataInputStream in) throws Exception {
		// The head comes first because mPkgLen counts the whole package, head included. For
		// example, mPkgLen 100 means 86 more bytes follow the 14 read here.
		byte[] head = new byte[14];
		in.readFully(head);
		TradeCommHead comm = new TradeCommHead((short) 0);
		comm.read(head, 0, head.length);
		byte[] pkg = new byte[comm.mPkgLen];
		System.arraycopy(head, 0, pkg, 0, head.length);
		in.readFully(pkg, head.length, pkg.length - head.length);

		// The sub head right after the common head is decrypted in place with the head key before
		// it is read.
		byte[] key = new byte[24];
		Des3Code.GetHeadEncryptKey(key);
		TradeSubHead sub = new TradeSubHead((short) 0);
		int len = sub.getHeadLength();
		Des3Code.NewBufferDzyjm(pkg, head.length, len, key);
		sub.read(pkg, head.length, len);
		// The code is set to 0 and the CRC is taken again over the changed sub head. The sub head
		// is then encrypted with the same key and copied back at offset 14, leaving the rest of
		// the package as sent.
		sub.mCode = 0;
		sub.mCrc = 0;
		sub.mCrc = (int) Crc32.cyg_crc32(sub.toByteArrayForCrc(), len);
		byte[] subHead = sub.toByteArray();
		Des3Code.NewBufferZyjm(subHead, 0, len, key);
		System.arraycopy(subHead, 0, pkg, head.length, len);
		return pkg;
	}
}
