package standin.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A client of the trade stand-in, as trade_accounts.txt gives it, with its state as the
 * requests change it (kept in memory for the server's life). Lines, fields split at "|":
 *
 * C|client id|login type (1 ordinary, 2 margin)|fund account|trade password|communication password|fund password|name|branch|id type|id no
 * H|client id|market code|shareholder account|main (1 or 0)|seat      (shareholder accounts)
 * F|client id|currency (0 yuan, 1 HK dollars, 2 US dollars)|balance|available   (money)
 * P|client id|market code|security code|amount|available|cost price    (positions)
 * B|client id|bank code|bank name|bank account|bank password|currency|balance    (bank accounts)
 *
 * Market codes as the trade packages give them: 0 Shanghai A, 1 Shenzhen A, 2 Shanghai B,
 * 3 Shenzhen B, 5 the third board, 8 Hong Kong. A part keeps state of its own with part().
 */
public class TradeAccount {

	public static class Holder {
		public String market, account, seat;
		public boolean main;
	}

	public static class Money {
		public String currency;
		public double balance, available;
	}

	public static class Position {
		public String market, code;
		public long amount, available;
		public double cost;
	}

	public static class Bank {
		public String code, name, account, password, currency;
		public double balance;
	}

	public String clientId, fundAccount, tradePwd, commPwd, moneyPwd, name, branch, idType, idNo;
	/** 1: an ordinary client, 2: a margin (credit) client. */
	public int loginType;
	public final List<Holder> holders = new ArrayList<Holder>();
	/** Money by currency. */
	public final Map<String, Money> money = new LinkedHashMap<String, Money>();
	public final List<Position> positions = new ArrayList<Position>();
	public final List<Bank> banks = new ArrayList<Bank>();
	private final Map<String, Object> mParts = new HashMap<String, Object>();

	/** The money of a currency, made empty the first time it is asked for. */
	public synchronized Money money(String currency) {
		Money m = money.get(currency);
		if (m == null) {
			m = new Money();
			m.currency = currency;
			money.put(currency, m);
		}
		return m;
	}

	/** The position in a security, or null. */
	public synchronized Position position(String market, String code) {
		for (Position p : positions) {
			if (p.market.equals(market) && p.code.equals(code)) {
				return p;
			}
		}
		return null;
	}

	/** The shareholder account of a market, the main one first, or null. */
	public synchronized Holder holder(String market) {
		Holder r = null;
		for (Holder h : holders) {
			if (h.market.equals(market) && (r == null || h.main && !r.main)) {
				r = h;
			}
		}
		return r;
	}

	/** The account number of holder(market), "" if the client has none there. */
	public String holderAccount(String market) {
		Holder h = holder(market);
		return h == null ? "" : h.account;
	}

	/**
	 * Adds shares to the position in a security (a new one if there is none) bought at price: its
	 * cost is averaged; they are not available (they can be sold from the next day).
	 */
	public synchronized Position hold(String market, String code, long amount, double price) {
		Position p = position(market, code);
		if (p == null) {
			p = new Position();
			p.market = market;
			p.code = code;
			positions.add(p);
		}
		p.cost = (p.cost * p.amount + price * amount) / (p.amount + amount);
		p.amount += amount;
		return p;
	}

	/** Whether this client logs in with that account of the account type ("4" fund account, "0" to "3" shareholder accounts). */
	boolean hasLogin(String accountType, String account) {
		if ("4".equals(accountType)) {
			return fundAccount.equals(account);
		}
		for (Holder h : holders) {
			if (h.market.equals(accountType) && h.account.equals(account)) {
				return true;
			}
		}
		return false;
	}

	/** A part's own state for this client, made by create the first time. */
	public synchronized <T> T part(String name, Supplier<T> create) {
		return part(mParts, name, create);
	}

	/** The state of that name in parts, made by create the first time (for a client's parts and a session's). */
	@SuppressWarnings("unchecked")
	static <T> T part(Map<String, Object> parts, String name, Supplier<T> create) {
		Object o = parts.get(name);
		if (o == null) {
			o = create.get();
			parts.put(name, o);
		}
		return (T) o;
	}

	/** The market file's prefix of a market code: SH, SZ, SO (the third board) or HK. */
	static String marketPrefix(String market) {
		if ("0".equals(market) || "2".equals(market)) {
			return "SH";
		} else if ("1".equals(market) || "3".equals(market)) {
			return "SZ";
		} else if ("5".equals(market)) {
			return "SO";
		} else if ("8".equals(market)) {
			return "HK";
		}
		return "";
	}

	static Map<String, TradeAccount> load(File file) throws IOException {
		Map<String, TradeAccount> r = new LinkedHashMap<String, TradeAccount>();
		for (String[] f : TradeService.lines(file)) {
			if (f[0].equals("C")) {
				TradeAccount a = new TradeAccount();
				a.clientId = f[1];
				a.loginType = Integer.parseInt(f[2]);
				a.fundAccount = f[3];
				a.tradePwd = f[4];
				a.commPwd = f[5];
				a.moneyPwd = f[6];
				a.name = f[7];
				a.branch = f[8];
				a.idType = f[9];
				a.idNo = f[10];
				r.put(a.clientId, a);
				continue;
			}
			TradeAccount a = r.get(f[1]);
			if (f[0].equals("H")) {
				Holder h = new Holder();
				h.market = f[2];
				h.account = f[3];
				h.main = "1".equals(f[4]);
				h.seat = f[5];
				a.holders.add(h);
			} else if (f[0].equals("F")) {
				Money m = a.money(f[2]);
				m.balance = Double.parseDouble(f[3]);
				m.available = Double.parseDouble(f[4]);
			} else if (f[0].equals("P")) {
				Position p = new Position();
				p.market = f[2];
				p.code = f[3];
				p.amount = Long.parseLong(f[4]);
				p.available = Long.parseLong(f[5]);
				p.cost = Double.parseDouble(f[6]);
				a.positions.add(p);
			} else if (f[0].equals("B")) {
				a.banks.add(bank(f));
			}
		}
		return r;
	}

	/** The bank account of a B line (here and in trade_transfer.txt): B|client id|bank code|bank name|bank account|bank password|currency|balance. */
	static Bank bank(String[] f) {
		Bank b = new Bank();
		b.code = f[2];
		b.name = f[3];
		b.account = f[4];
		b.password = f[5];
		b.currency = f[6];
		b.balance = Double.parseDouble(f[7]);
		return b;
	}
}
