package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The stand-in server's port, which the server list names for every site, the trade site among
 * them: TradeManager talks to the trade site over HTTP, or over a socket when a host starts
 * TradeModule with the socket connection type. A connection whose first bytes are a trade
 * package's head ("HTCOMSH") is the trade socket and goes to TradeService; any other connection
 * is passed through to the stand-in's HTTP server on its own loopback port.
 */
class TradeSocketPort {

	private final ServerSocket mSocket;
	private final int mHttpPort;
	private final TradeService mTrade;
	private final Set<Socket> mOpen = Collections.synchronizedSet(new HashSet<Socket>());

	TradeSocketPort(int port, int httpPort, TradeService trade) throws IOException {
		mSocket = new ServerSocket();
		mSocket.setReuseAddress(true);
		mSocket.bind(new InetSocketAddress("127.0.0.1", port));
		mHttpPort = httpPort;
		mTrade = trade;
	}

	int getPort() {
		return mSocket.getLocalPort();
	}

	void start() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mSocket.isClosed()) {
					try {
						final Socket s = mSocket.accept();
						mOpen.add(s);
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(s);
							}
						}, "stand-in connection").start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "stand-in port " + getPort());
		t.setDaemon(true);
		t.start();
	}

	void stop() {
		try {
			mSocket.close();
		} catch (IOException e) {
		}
		for (Socket s : mOpen.toArray(new Socket[0])) {
			close(s);
		}
	}

	private void serve(Socket s) {
		Socket http = null;
		try {
			s.setTcpNoDelay(true);
			InputStream in = s.getInputStream();
			byte[] first = new byte[7];
			int n = 0;
			// a site's speed test connects and sends nothing
			s.setSoTimeout(30000);
			try {
				for (int r; n < first.length && (r = in.read(first, n, first.length - n)) > 0;) {
					n += r;
				}
			} catch (SocketTimeoutException e) {
				return;
			}
			s.setSoTimeout(0);
			if (n == first.length && new String(first, "ISO-8859-1").equals("HTCOMSH")) {
				StandInServer.log("trade socket from port " + s.getPort());
				mTrade.serve(s, first);
				return;
			}
			http = new Socket(InetAddress.getByName("127.0.0.1"), mHttpPort);
			mOpen.add(http);
			http.getOutputStream().write(first, 0, n);
			final Socket up = http;
			Thread back = new Thread(new Runnable() {
				@Override
				public void run() {
					pump(up, s);
				}
			}, "stand-in http answers");
			back.start();
			pump(s, http);
		} catch (IOException e) {
			// the connection ended
		} finally {
			// the client is done with the connection
			close(s);
			if (http != null) {
				close(http);
			}
		}
	}

	/** Copies from's bytes to to until from ends, then ends to's output. */
	private void pump(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buf = new byte[8192];
			for (int r; (r = in.read(buf)) > 0;) {
				out.write(buf, 0, r);
				out.flush();
			}
			to.shutdownOutput();
		} catch (IOException e) {
			close(to);
		}
	}

	private void close(Socket s) {
		mOpen.remove(s);
		try {
			s.close();
		} catch (IOException e) {
		}
	}
}
