/*
 * Answers requests on one loopback HTTP server that sits behind the TradeSocketPort on the public
 * port, so getPort reports that port and not the HTTP server's own. Every mounted path gets a
 * filter that sends requests with an absolute URI to ContentHandler before any handler runs. The
 * root handler sorts raw bodies by their first bytes into SMS-style, quote or trade packages, and
 * answers 400 with no body when none matches or the handler throws. SMS-style bodies after the
 * 20-byte head are deciphered and checked against the CRC in their first four bytes. They are then
 * read as GBK JSON up to the first zero byte, and the answer goes back in the same layout with its
 * body padded to a multiple of 24 bytes. One-time codes and per-account watch lists live in two
 * maps, each touched only under a lock on itself, and a code is removed once it matches.
 */
package standin.server;

import cn.ixrira.data.encrypt.Des3Code;
import cn.ixrira.data.pkg.trade.Crc32;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's servers, which can't be had here: the server-list and SMS-code server
 * (cn.ixrira.data.pkg.sms packages) and the quote server (cn.ixrira.data.pkg.quote packages) and the watch-list (zxg) server,
 * and the trade server (TradeService, over HTTP and over the socket, see TradeSocketPort), all on one loopback port. It reads each request in the layout the app writes and computes
 * each answer from the request and the small market in market.txt; the server list it hands out
 * (serverlist.txt) names this same port for the quote, trade, zxg and sms sites. SMS codes are
 * not sent anywhere: each one is printed in the log.
 *
 * Start: java -cp CLASSPATH standin.server.StandInServer [port] (or -Dstandin.port=PORT); the
 * port is 18090 by default, the one the app's bundled server lists name. Other parts mount
 * their own handlers by URL path with mount(). Requests that come through the app's HTTP proxy
 * setting (useAsProxy(); they carry the full URL of a content host) go to the content hosts'
 * stand-in, ContentHandler, whatever their path.
 */
public class StandInServer {

	public static final int DEFAULT_PORT = 18090;
	public static final String DEFAULT_DIR = "stubs/standin/server";

	private static final Charset GBK = Charset.forName("GBK");
	/** The SMS packages' 24-byte triple-DES key (SmsPackageImpl.KEY). */
	private static final byte[] SMS_KEY = new byte[24];
	private static final short SMS_HEAD_ID = 0x49C8;

	private final HttpServer mServer;
	private final File mDir;
	private final QuoteService mQuotes;
	private final ContentHandler mContent;
	private final TradeService mTrade;
	private final TradeSocketPort mPort;
	private final Map<String, String> mSmsCodes = new HashMap<String, String>();
	private final Map<String, List<String>> mWatchlists = new HashMap<String, List<String>>();
	private final Random mRandom = new Random();

	public StandInServer(int port, File dir) throws IOException {
		mDir = dir;
		// the HTTP server on a loopback port of its own, behind the port that also takes the trade socket
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Market market = Market.load(new File(dir, "market.txt"));
		mTrade = new TradeService(dir, market);
		mPort = new TradeSocketPort(port, mServer.getAddress().getPort(), mTrade);
		mQuotes = new QuoteService(market, "127.0.0.1:" + getPort(), new OptionalNewsFeed(new File(dir, "content")));
		mContent = new ContentHandler(new File(dir, "content"), market);
		mount("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answerPackage(exchange);
			}
		});
		mountParts();
	}

	/**
	 * Handlers of the other parts, each on its own URL path.
	 */
	private void mountParts() throws IOException {
		mount("/sjkh/", new AccountOpeningHandler("/sjkh/", new File(mDir, "sjkh_accounts.txt"),
				Files.createTempDirectory("sjkh").toFile()));
	}

	/** Serves path (and all below it) with handler; proxied requests go to the content hosts' stand-in. */
	public void mount(String path, HttpHandler handler) {
		mServer.createContext(path, handler).getFilters().add(new Filter() {
			@Override
			public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
				if (exchange.getRequestURI().getHost() != null) {
					mContent.handle(exchange);
				} else {
					chain.doFilter(exchange);
				}
			}

			@Override
			public String description() {
				return "content hosts";
			}
		});
	}

	/**
	 * Points this JVM's HTTP proxy setting (http.proxyHost/http.proxyPort, which the app's HTTP
	 * clients follow) at this server, so the app's requests to its content hosts come here.
	 */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public void start() {
		mServer.start();
		mPort.start();
		log("listening on 127.0.0.1:" + getPort());
	}

	public void stop() {
		mPort.stop();
		mServer.stop(0);
	}

	public int getPort() {
		return mPort.getPort();
	}

	/** The trade part (TradeService), e.g. to set its session time-out. */
	public TradeService trade() {
		return mTrade;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0])
				: Integer.getInteger("standin.port", DEFAULT_PORT);
		new StandInServer(port, new File(System.getProperty("standin.dir", DEFAULT_DIR))).start();
	}

	static void log(String msg) {
		System.out.println("[stand-in] " + msg);
	}

	private void answerPackage(HttpExchange exchange) throws IOException {
		byte[] request = readAll(exchange.getRequestBody());
		byte[] answer = null;
		try {
			if (request.length >= 20 && (short) (((request[0] & 0xFF) << 8) | (request[1] & 0xFF)) == SMS_HEAD_ID) {
				answer = answerSms(request);
			} else if (request.length > 0 && request[0] == QuoteService.START_FLAG) {
				answer = mQuotes.answer(request);
			} else if (TradeService.isTrade(request)) {
				answer = mTrade.answer(request);
			}
		} catch (Exception e) {
			log("bad request: " + e);
		}
		if (answer == null) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bout.write(buf, 0, n);
		}
		return bout.toByteArray();
	}

	// ---- server list and SMS codes: SmsHead, then crc + GBK JSON ciphered by Des3Code ----

	private byte[] answerSms(byte[] request) throws Exception {
		DataInputStream head = new DataInputStream(new java.io.ByteArrayInputStream(request, 0, 20));
		head.readShort();
		short type = head.readShort();
		int session = head.readInt();
		int pkgType = head.readInt();

		byte[] body = new byte[request.length - 20];
		System.arraycopy(request, 20, body, 0, body.length);
		Des3Code.NewBufferDzyjm(body, 0, body.length, SMS_KEY);
		int crc = ((body[0] & 0xFF) << 24) | ((body[1] & 0xFF) << 16) | ((body[2] & 0xFF) << 8) | (body[3] & 0xFF);
		if (crc != (int) Crc32.cyg_crc32(slice(body, 4, body.length - 4), body.length - 4)) {
			throw new IOException("sms crc");
		}
		int end = 4;
		while (end < body.length && body[end] != 0) {
			end++;
		}
		JSONObject req = new JSONObject(new String(body, 4, end - 4, GBK));
		log("package " + type);
		JSONObject ans = new JSONObject();
		ans.put("funcid", String.valueOf(type));
		String phone = req.optString("phone");
		if (type == 9601) {
			String list = new String(Files.readAllBytes(new File(mDir, "serverlist.txt").toPath()), "UTF-8")
					.replace("{port}", String.valueOf(getPort()));
			JSONObject servers = new JSONObject(list);
			ans.put("code", "0");
			ans.put("msg", "");
			ans.put("version", servers.getString("version"));
			ans.put("list", servers.getJSONArray("list"));
			File upgrade = new File(System.getProperty("standin.upgrade", new File(mDir, "upgrade.txt").getPath())); // the version on offer
			if (upgrade.isFile()) ans.put("update", new JSONObject(new String(Files.readAllBytes(upgrade.toPath()), "UTF-8")));
		} else if (type == 9500) {
			if (phone.matches("1\\d{10}")) {
				String code = String.format("%06d", mRandom.nextInt(1000000));
				synchronized (mSmsCodes) {
					mSmsCodes.put(phone, code);
				}
				log("SMS code for " + phone + ": " + code);
				ans.put("code", "0");
				ans.put("msg", "验证码已发送");
			} else {
				ans.put("code", "1");
				ans.put("msg", "手机号码不正确");
			}
			ans.put("yzm", "");
		} else if (type == 9501 || type == 9502) {
			String code;
			synchronized (mSmsCodes) {
				code = mSmsCodes.get(phone);
			}
			boolean ok = code != null && code.equals(req.optString("yzm"));
			if (ok) {
				synchronized (mSmsCodes) {
					mSmsCodes.remove(phone);
				}
			}
			ans.put("code", ok ? "0" : "1");
			ans.put("msg", ok ? "验证成功" : "验证码错误");
		} else if (type == 9000) {
			answerWatchlist(req, ans);
		} else {
			ans.put("code", "1");
			ans.put("msg", "unknown funcid " + type);
		}
		return smsAnswer(type, session, pkgType, ans.toString().getBytes(GBK));
	}

	/**
	 * 9000, the zxg site: a watch list per account, selected, replaced (update), added to or
	 * deleted from; it answers the list as it is then.
	 */
	private void answerWatchlist(JSONObject req, JSONObject ans) throws Exception {
		JSONArray head = req.getJSONArray("head"), data = req.getJSONArray("data");
		Map<String, String> fields = new HashMap<String, String>();
		for (int i = 0; i < head.length(); i++) {
			fields.put(head.getString(i), data.getString(i));
		}
		String opt = fields.get("opt"), account = fields.get("cid");
		List<String> codes = new ArrayList<String>();
		for (String c : fields.get("codes").split(",")) {
			if (c.trim().length() > 0) {
				codes.add(c.trim());
			}
		}
		List<String> list;
		synchronized (mWatchlists) {
			list = mWatchlists.get(account);
			if (list == null) {
				list = new ArrayList<String>();
				mWatchlists.put(account, list);
			}
			if (opt.equals("update")) {
				list.clear();
				list.addAll(codes);
			} else if (opt.equals("add")) {
				codes.removeAll(list);
				list.addAll(codes);
			} else if (opt.equals("delete")) {
				list.removeAll(codes);
			}
			list = new ArrayList<String>(list);
		}
		StringBuilder joined = new StringBuilder();
		for (String c : list) {
			joined.append(joined.length() == 0 ? "" : ",").append(c);
		}
		ans.put("code", "0");
		ans.put("msg", "");
		ans.put("head", head);
		ans.put("data", new JSONArray().put(opt).put(account).put(joined.toString()).put(fields.get("cls")));
	}

	private static byte[] smsAnswer(short type, int session, int pkgType, byte[] json) throws IOException {
		int len = (json.length + 4 + 23) / 24 * 24;
		byte[] body = new byte[len];
		System.arraycopy(json, 0, body, 4, json.length);
		int crc = (int) Crc32.cyg_crc32(slice(body, 4, len - 4), len - 4);
		body[0] = (byte) (crc >>> 24);
		body[1] = (byte) (crc >>> 16);
		body[2] = (byte) (crc >>> 8);
		body[3] = (byte) crc;
		Des3Code.NewBufferZyjm(body, 0, len, SMS_KEY);

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		out.writeShort(SMS_HEAD_ID);
		out.writeShort(type);
		out.writeInt(session);
		out.writeInt(pkgType);
		out.writeInt(len);
		// SmsPackageImpl takes the JSON's length from the head's body length.
		out.writeInt(json.length);
		out.write(body);
		return bout.toByteArray();
	}

	private static byte[] slice(byte[] b, int off, int len) {
		byte[] r = new byte[len];
		System.arraycopy(b, off, r, 0, len);
		return r;
	}
}
