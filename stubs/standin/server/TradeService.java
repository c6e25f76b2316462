package standin.server;

import cn.ixrira.data.encrypt.Des3Code;
import cn.ixrira.data.pkg.trade.Crc32;
import cn.ixrira.data.pkg.trade.TradeCommHead;
import cn.ixrira.data.pkg.trade.TradeSubHead;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * STAND-IN for the trade server (the trade site of the server list). It reads the packages that
 * cn.ixrira.data.pkg.trade.TradeManager sends, over HTTP (posted to the site) or over the socket
 * (TradeSocketPort hands it the connection): the common head "HTCOMSH", the sub head ciphered with
 * the head key (TradeSubHead, Des3Code) and the body, binary for the connect package 1001 and the
 * JSON of writeReqJsonData for the others. It answers in the same layout, with the JSON that
 * readRecJsonData reads.
 *
 * The connect package (1001, TSLoginPackage) opens a session, whose id every later package
 * carries; 1004 (HeartPackage) keeps it alive and 1003 ends it; a session left idle longer than
 * the time-out (30 minutes, or the system property standin.trade.timeout in ms) is dropped. Every
 * other function id goes to its handler in TradeFunctions. A function above 3001 needs a client
 * logged in to the session for the package's business type (9: margin, the others: ordinary); a
 * lost session or one without any login is answered with CODE_NOT_LOGGED_IN, which the app takes
 * as "connect again and log in again"; a session logged in only for the other business, an unknown
 * function id and a refused request get an error answer whose msg the app shows.
 *
 * The clients (trade_accounts.txt, see TradeAccount) and the parts' state are kept in memory for
 * the server's life; prices come from market.txt.
 */
public class TradeService {

	/** TradeInterface.CODE_NET_LOGIN: connected, but no session or no login. */
	public static final int CODE_NOT_LOGGED_IN = -99999999;
	/** The code of an error answer. */
	public static final int CODE_ERROR = -1;

	static final Charset GB2312 = Charset.forName("GB2312");
	private static final int COMM_HEAD_LEN = 14;
	private static final int SUB_HEAD_LEN = 72;
	private static final byte PROTO_BINARY = 'B';
	private static final byte PROTO_JSON = 'J';
	/** TradeHead.ENCRYPT_TYPE_DES3_DEF: bodies ciphered with the head key. */
	private static final byte ENCRYPT_DEFAULT_KEY = 2;
	private static final byte ENCRYPT_SESSION_KEY = 4;

	/** A connection's session: the clients logged in to it, by login type (1 ordinary, 2 margin). */
	public static class Session {
		public final long id;
		volatile long lastActive = System.currentTimeMillis();
		/** What the connect package told of the phone: its mobile number and the host's user id. */
		String mobile = "", userId = "";
		final Map<Integer, TradeAccount> logins = new ConcurrentHashMap<Integer, TradeAccount>();
		private final Map<String, Object> parts = new HashMap<String, Object>();

		Session(long id) {
			this.id = id;
		}

		/** The client logged in for the login type, or null. */
		public TradeAccount login(int loginType) {
			return logins.get(loginType);
		}

		public void login(int loginType, TradeAccount account) {
			logins.put(loginType, account);
		}

		/** A part's own state for this session, made by create the first time. */
		public synchronized <T> T part(String name, Supplier<T> create) {
			return TradeAccount.part(parts, name, create);
		}
	}

	private final File mDir;
	private final Market mMarket;
	private final Map<String, TradeAccount> mAccounts;
	private final TradeFunctions mFunctions;
	private final Map<Long, Session> mSessions = new ConcurrentHashMap<Long, Session>();
	private final Random mRandom = new Random();
	private volatile long mTimeout = Long.getLong("standin.trade.timeout", 30 * 60 * 1000L);

	public TradeService(File dir, Market market) throws IOException {
		mDir = dir;
		mMarket = market;
		mAccounts = TradeAccount.load(dataFile("trade_accounts.txt"));
		mFunctions = new TradeFunctions(this);
	}

	// ---- for the parts ----

	/** A data file of the stand-in's folder (beside market.txt), e.g. a part's own data. */
	public File dataFile(String name) {
		return new File(mDir, name);
	}

	/**
	 * The lines of a data file split at "|", blank lines and # comments left out; a part's data
	 * file can keep the form of market.txt and trade_accounts.txt ("TAG|field|field...").
	 */
	public static List<String[]> lines(File file) throws IOException {
		List<String[]> r = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					r.add(line.split("\\|", -1));
				}
			}
		} finally {
			in.close();
		}
		return r;
	}

	/** The clients of trade_accounts.txt, with their state as it is now. */
	public Collection<TradeAccount> accounts() {
		return mAccounts.values();
	}

	/** The client of a client id, or null. */
	public TradeAccount account(String clientId) {
		return mAccounts.get(clientId);
	}

	/**
	 * The client that logs in with an account of the type the login page offers: "4" its fund
	 * account, "0" to "3" its shareholder account of that market; null if none. loginType 2 looks
	 * among the margin clients, the others among the ordinary ones.
	 */
	public TradeAccount findLogin(int loginType, String accountType, String account) {
		for (TradeAccount a : mAccounts.values()) {
			if (a.loginType == loginType && a.hasLogin(accountType, account)) {
				return a;
			}
		}
		return null;
	}

	/** The market file's security of a trade market code ("0" Shanghai, "1" Shenzhen, ...) and code, or null. */
	Market.Security security(String marketCode, String secCode) {
		return mMarket.securities.get(TradeAccount.marketPrefix(marketCode) + secCode);
	}

	/** The security's last price from the market file, or NaN if the market file lacks it. */
	public double price(String marketCode, String secCode) {
		Market.Security s = security(marketCode, secCode);
		return s == null ? Double.NaN : s.last() / (double) Market.pow10(s.decimals);
	}

	/** The security's last price from the market file, or otherwise if the market file lacks it. */
	public double price(String marketCode, String secCode, double otherwise) {
		double p = price(marketCode, secCode);
		return Double.isNaN(p) ? otherwise : p;
	}

	/** The security's name from the market file, or the code if the market file lacks it. */
	public String name(String marketCode, String secCode) {
		Market.Security s = security(marketCode, secCode);
		return s == null ? secCode : s.name;
	}

	/** Sessions idle for longer than this are dropped. */
	public void setSessionTimeout(long millis) {
		mTimeout = millis;
	}

	// ---- packages ----

	/** Whether a request starts with the trade packages' common head. */
	static boolean isTrade(byte[] request) {
		return request.length >= COMM_HEAD_LEN && new String(request, 0, 7, GB2312).equals("HTCOMSH");
	}

	/**
	 * Serves a socket connection whose first bytes (first) were already read: package after
	 * package, each answered on the connection, until it closes.
	 */
	void serve(Socket socket, byte[] first) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		byte[] head = new byte[COMM_HEAD_LEN];
		System.arraycopy(first, 0, head, 0, first.length);
		in.readFully(head, first.length, head.length - first.length);
		while (true) {
			int len = ((head[8] & 0xFF) << 24) | ((head[9] & 0xFF) << 16) | ((head[10] & 0xFF) << 8) | (head[11] & 0xFF);
			byte[] request = new byte[len];
			System.arraycopy(head, 0, request, 0, COMM_HEAD_LEN);
			in.readFully(request, COMM_HEAD_LEN, len - COMM_HEAD_LEN);
			out.write(answer(request));
			out.flush();
			if (in.read(head, 0, 1) < 0) {
				return;
			}
			in.readFully(head, 1, COMM_HEAD_LEN - 1);
		}
	}

	/** Answers one package. */
	byte[] answer(byte[] request) throws IOException {
		TradeCommHead comm = new TradeCommHead((short) 0);
		comm.read(request, 0, COMM_HEAD_LEN);
		byte[] key = headKey();
		byte[] subData = slice(request, COMM_HEAD_LEN, SUB_HEAD_LEN);
		Des3Code.NewBufferDzyjm(subData, 0, SUB_HEAD_LEN, key);
		TradeSubHead sub = new TradeSubHead((short) 0);
		sub.read(subData, 0, SUB_HEAD_LEN);
		int crc = sub.mCrc;
		sub.mCrc = 0;
		if (crc != crc32(sub.toByteArrayForCrc())) {
			throw new IOException("trade head crc");
		}
		byte[] body = slice(request, COMM_HEAD_LEN + SUB_HEAD_LEN, sub.mEncryptLen);
		if (sub.mEncryptType == ENCRYPT_DEFAULT_KEY || sub.mEncryptType == ENCRYPT_SESSION_KEY) {
			Des3Code.NewBufferDzyjm(body, 0, body.length, key);
		}
		body = slice(body, 0, sub.mSrcLen);
		if (body.length > 0 && sub.mCrcData != crc32(body)) {
			throw new IOException("trade body crc");
		}

		int funcId = sub.mFuncId;
		if (funcId == 1001) {
			return connect(sub, body);
		}
		Session session = mSessions.get(sub.mSessionId);
		if (session != null && System.currentTimeMillis() - session.lastActive > mTimeout) {
			StandInServer.log("trade session " + session.id + " timed out");
			mSessions.remove(session.id);
			session = null;
		}
		if (session == null) {
			StandInServer.log("trade " + funcId + ": no session " + sub.mSessionId);
			return encode(sub, sub.mSessionId, CODE_NOT_LOGGED_IN, PROTO_JSON,
					TradeAnswer.error(CODE_NOT_LOGGED_IN, "会话已失效，请重新登录").body(funcId));
		}
		session.lastActive = System.currentTimeMillis();
		if (funcId == 1003) {
			mSessions.remove(session.id);
		}
		if (funcId == 1003 || funcId == 1004) {
			return encode(sub, session.id, 0, PROTO_JSON, ok(funcId));
		}

		JSONObject json;
		try {
			json = new JSONObject(new String(body, GB2312));
		} catch (Exception e) {
			throw new IOException("trade " + funcId + ": no JSON body");
		}
		TradeRequest req = new TradeRequest(this, session, funcId, sub.mBizType, json);
		TradeFunctions.Function f = mFunctions.get(funcId);
		TradeAnswer ans;
		if (f == null) {
			ans = TradeAnswer.error("功能号[" + funcId + "]暂未开通");
		} else if (funcId > 3001 && !mFunctions.isOpen(funcId) && req.account() == null) {
			ans = session.logins.isEmpty() ? TradeAnswer.error(CODE_NOT_LOGGED_IN, "您未登录，请先登录")
					: TradeAnswer.error("您的账号未登录" + (req.loginType() == 2 ? "融资融券" : "普通交易") + "业务");
		} else {
			try {
				ans = f.answer(req);
			} catch (Exception e) {
				StandInServer.log("trade " + funcId + ": " + e);
				ans = TradeAnswer.error("请求出错: " + e.getMessage());
			}
		}
		StandInServer.log("trade " + funcId + " session " + session.id + ": " + ans.code + " " + ans.json.optString("msg"));
		return encode(sub, session.id, ans.code, ans.binary != null ? PROTO_BINARY : PROTO_JSON, ans.binary != null ? ans.binary : ans.body(funcId));
	}

	/**
	 * 1001: opens a session; the answer gives the cipher settings the app then uses (the head key
	 * for the JSON bodies, no RSA), as TSLoginPackage reads them.
	 */
	private byte[] connect(TradeSubHead sub, byte[] body) throws IOException {
		Session session;
		synchronized (mSessions) {
			long id;
			do {
				id = 1 + (mRandom.nextLong() & 0x7FFFFFFFFFFFL);
			} while (mSessions.containsKey(id));
			session = new Session(id);
			mSessions.put(id, session);
		}
		// the connect package's fixed fields: char[16] mobile at 104, char[32] user id at 144
		if (body.length >= 176) {
			session.mobile = new String(body, 104, 16, GB2312).trim();
			session.userId = new String(body, 144, 32, GB2312).trim();
		}
		StandInServer.log("trade session " + session.id + " opened (mobile " + session.mobile + ")");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		out.writeByte(0); // md5 type
		out.writeByte(0); // key cipher type
		out.writeByte(ENCRYPT_DEFAULT_KEY); // body cipher type
		out.writeByte(0); // asymmetric cipher type
		out.writeInt(mRandom.nextInt()); // check code
		out.writeShort(0); // key prefix
		byte[] msg = "连接成功".getBytes(GB2312);
		out.writeShort(msg.length);
		out.write(msg);
		out.writeShort(0); // RSA n
		out.writeShort(0); // RSA e
		return encode(sub, session.id, 0, PROTO_BINARY, bout.toByteArray());
	}

	private static byte[] ok(int funcId) {
		return ("{\"code\":\"0\",\"msg\":\"\",\"isleft\":\"0\",\"funcid\":\"" + funcId + "\"}").getBytes(GB2312);
	}

	/** An answer to the request of head req: its serial number and function id, under code. */
	private static byte[] encode(TradeSubHead req, long session, int code, byte proto, byte[] body) throws IOException {
		int len = (body.length + 23) / 24 * 24;
		TradeSubHead h = new TradeSubHead((short) 0);
		h.mEncryptType = ENCRYPT_DEFAULT_KEY;
		h.mSrcLen = body.length;
		h.mEncryptLen = len;
		h.mSessionId = session;
		h.mSerialNo = req.mSerialNo;
		h.mTimeStamp = System.currentTimeMillis() / 1000;
		h.mNextFlag = 0;
		h.mProtoType = proto;
		h.mFuncType = 1;
		h.mBizType = req.mBizType;
		h.mFuncId = req.mFuncId;
		h.mCode = code;
		h.mCrcData = body.length > 0 ? crc32(body) : 0;
		h.mCrc = 0;
		h.mCrc = crc32(h.toByteArrayForCrc());
		byte[] key = headKey();
		byte[] head = h.toByteArray();
		Des3Code.NewBufferZyjm(head, 0, head.length, key);
		byte[] padded = new byte[len];
		System.arraycopy(body, 0, padded, 0, body.length);
		Des3Code.NewBufferZyjm(padded, 0, len, key);

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		out.write("HTCOMSH".getBytes(GB2312));
		out.writeByte(0);
		out.writeInt(COMM_HEAD_LEN + head.length + len);
		out.writeShort(0);
		out.write(head);
		out.write(padded);
		return bout.toByteArray();
	}

	private static byte[] headKey() {
		byte[] key = new byte[24];
		Des3Code.GetHeadEncryptKey(key);
		return key;
	}

	private static int crc32(byte[] data) {
		return (int) Crc32.cyg_crc32(data, data.length);
	}

	private static byte[] slice(byte[] b, int off, int len) {
		byte[] r = new byte[len];
		System.arraycopy(b, off, r, 0, len);
		return r;
	}

}
