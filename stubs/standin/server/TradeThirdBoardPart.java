package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The trade stand-in's third-board part: the third board's stocks (the SO lines of
 * market.txt, trade market 5) traded from the quote-driven and agreement order pages.
 *
 * 5901 takes an order (entrust type 86 buy, 87 sell) by its declare type: a limit order (none) is
 * the stock part's order (3007), filled or left open as a stock order is; a fixed-price
 * declaration (1) holds the money or shares and waits on the market, where 5001 (the quote report)
 * lists it with its agreement number and the client's seat; a deal confirmation (2) takes an open
 * declaration of the other side, named by its agreement number and seat, at its price and for at
 * most what is left of it; a mutual report confirmation (3) fills the report another member sent
 * naming the client's account, when agreement number, seat, account, price and amount agree. A
 * client without a third-board shareholder account, or short of the money or the shares, is refused
 * with the reason. 5009 (the most an order can take), 5007 (the positions) and 5011 (the balance)
 * are the stock part's 3015, 3203 and 3201 on the third board. The clients' third-board accounts
 * and the other members' declarations and reports are in trade_thirdboard.txt.
 */
class TradeThirdBoardPart {

	static final String DATA_FILE = "trade_thirdboard.txt";
	/** The third board's trade market code. */
	static final String MARKET = "5";

	/** A fixed-price declaration (D) or a mutual report (R) on the market. */
	static class Declaration {
		int no;
		String code, side, seat, account, counterparty;
		double price;
		long amount;
		/** The client that declared it, or null for another member's. */
		TradeAccount owner;
	}

	private final TradeFunctions mFunctions;
	private final List<Declaration> mDeclarations = new ArrayList<Declaration>();
	private final List<Declaration> mReports = new ArrayList<Declaration>();
	private int mNextNo = 1;

	private TradeThirdBoardPart(TradeFunctions f) throws IOException {
		mFunctions = f;
		for (String[] l : TradeService.lines(f.service().dataFile(DATA_FILE))) {
			if (l[0].equals("H")) {
				TradeAccount.Holder h = new TradeAccount.Holder();
				h.market = MARKET;
				h.account = l[2];
				h.main = true;
				h.seat = l[3];
				f.service().account(l[1]).holders.add(h);
			} else {
				Declaration d = new Declaration();
				d.no = Integer.parseInt(l[1]);
				d.code = l[2];
				d.side = l[3];
				d.price = Double.parseDouble(l[4]);
				d.amount = Long.parseLong(l[5]);
				d.seat = l[6];
				d.account = l[7];
				(l[0].equals("D") ? mDeclarations : mReports).add(d);
				if (l[0].equals("R")) {
					d.counterparty = l[8];
				}
				mNextNo = Math.max(mNextNo, d.no + 1);
			}
		}
	}

	static void register(TradeFunctions f) throws IOException {
		TradeThirdBoardPart p = new TradeThirdBoardPart(f);
		f.put(5001, p::declarations);
		f.put(5007, req -> f.get(3203).answer(onBoard(req)));
		f.put(5009, req -> f.get(3015).answer(onBoard(req, "entrust_type", side(req))));
		f.put(5011, f.get(3201));
		f.put(5901, p::entrust);
	}

	/** The request as the stock part's function takes it: on the third board, with the fields given (name, value, ...) set anew. */
	private static TradeRequest onBoard(TradeRequest req, String... fields) throws JSONException {
		JSONObject json = new JSONObject(req.json.toString());
		json.put("market_code", MARKET);
		for (int i = 0; i < fields.length; i += 2) {
			json.put(fields[i], fields[i + 1]);
		}
		return new TradeRequest(req.service, req.session, req.funcId, req.bizType, json);
	}

	/** The stock part's side of the page's entrust type: 86 buy (1), 87 sell (2), else "". */
	private static String side(TradeRequest req) {
		String t = req.field("entrust_type");
		return "86".equals(t) ? "1" : "87".equals(t) ? "2" : "";
	}

	/** 5901: an order of the declare type sent. */
	TradeAnswer entrust(TradeRequest req) throws Exception {
		TradeAccount a = req.account();
		TradeAccount.Holder h = a.holder(MARKET);
		String side = side(req), account = req.field("sec_account");
		if (h == null) {
			return TradeAnswer.error("您没有三板股东账号，不能委托");
		}
		if (account.length() > 0 && !account.equals(h.account)) {
			return TradeAnswer.error("股东账号" + account + "不是三板股东账号");
		}
		if (side.length() == 0) {
			return TradeAnswer.error("委托类别有误");
		}
		String type = req.field("declare_type"), code = req.field("sec_code");
		if (type.length() == 0) {
			return mFunctions.get(3007).answer(onBoard(req, "entrust_type", side));
		}
		if (req.service.security(MARKET, code) == null) {
			return TradeAnswer.error("证券代码不存在");
		}
		TradeStockPart.Priced sent = TradeStockPart.priced(req, false, 0);
		if (sent == null) {
			return TradeAnswer.error("委托价格或数量有误");
		}
		double price = sent.price;
		long amount = sent.amount;
		synchronized (this) {
			if ("1".equals(type)) {
				return declare(a, h, code, side, price, amount);
			} else if ("2".equals(type)) {
				return confirm(a, req.field("confer_no"), req.field("seat_no"), code, side, price, amount);
			} else if ("3".equals(type)) {
				return confirmReport(a, h, req, code, side, price, amount);
			}
			return TradeAnswer.error("申报类型有误");
		}
	}

	/** A fixed-price declaration: the money or shares held, the declaration on the market. */
	private TradeAnswer declare(TradeAccount a, TradeAccount.Holder h, String code, String side, double price, long amount) {
		synchronized (a) {
			String shortOf = shortOf(a, code, side, price * amount, amount);
			if (shortOf != null) {
				return TradeAnswer.error(shortOf);
			}
			if ("1".equals(side)) {
				a.money("0").available -= price * amount;
			} else {
				a.position(MARKET, code).available -= amount;
			}
		}
		Declaration d = new Declaration();
		d.no = mNextNo++;
		d.code = code;
		d.side = side;
		d.price = price;
		d.amount = amount;
		d.seat = h.seat;
		d.account = h.account;
		d.owner = a;
		mDeclarations.add(d);
		return TradeAnswer.ok("定价申报已提交，约定号：" + d.no).head("entrust_no", "confer_no").row(d.no, d.no);
	}

	/** A deal confirmation: the declaration of the other side named by agreement number and seat, at its price. */
	private TradeAnswer confirm(TradeAccount a, String no, String seat, String code, String side, double price, long amount) {
		Declaration d = null;
		for (Declaration x : mDeclarations) {
			if (String.valueOf(x.no).equals(no) && x.seat.equals(seat) && x.code.equals(code) && !x.side.equals(side)) {
				d = x;
			}
		}
		if (d == null) {
			return TradeAnswer.error("没有约定号" + no + "、席位" + seat + "的" + ("1".equals(side) ? "卖出" : "买入") + "定价申报");
		}
		if (d.owner == a) {
			return TradeAnswer.error("不能与本人的定价申报成交");
		}
		if (Math.abs(price - d.price) > 1e-6) {
			return TradeAnswer.error("成交确认价格须为申报价格" + price(d.price));
		}
		if (amount > d.amount) {
			return TradeAnswer.error("成交确认数量超过申报余量" + d.amount + "股");
		}
		String shortOf = settle(a, code, side, price, amount, false);
		if (shortOf != null) {
			return TradeAnswer.error(shortOf);
		}
		if (d.owner != null) {
			settle(d.owner, code, d.side, price, amount, true);
		}
		d.amount -= amount;
		if (d.amount == 0) {
			mDeclarations.remove(d);
		}
		int entrustNo = mNextNo++;
		return TradeAnswer.ok("成交确认已成交，委托编号：" + entrustNo).head("entrust_no").row(entrustNo);
	}

	/** A mutual report confirmation: the report another member sent naming the client's account, filled whole. */
	private TradeAnswer confirmReport(TradeAccount a, TradeAccount.Holder h, TradeRequest req, String code, String side, double price, long amount) {
		Declaration r = null;
		for (Declaration x : mReports) {
			if (String.valueOf(x.no).equals(req.field("confer_no")) && x.counterparty.equals(h.account)) {
				r = x;
			}
		}
		if (r == null) {
			return TradeAnswer.error("没有约定号" + req.field("confer_no") + "的对方互报成交申报");
		}
		if (!r.seat.equals(req.field("seat_no")) || !r.account.equals(req.field("other_sec_acc")) || !r.code.equals(code) || r.side.equals(side)
				|| Math.abs(price - r.price) > 1e-6 || amount != r.amount) {
			return TradeAnswer.error("与对方申报不符：对方席位" + r.seat + "、账号" + r.account + "，" + ("1".equals(r.side) ? "买入" : "卖出") + " "
					+ req.service.name(MARKET, r.code) + " " + price(r.price) + "元 " + r.amount + "股");
		}
		String shortOf = settle(a, code, side, price, amount, false);
		if (shortOf != null) {
			return TradeAnswer.error(shortOf);
		}
		mReports.remove(r);
		int entrustNo = mNextNo++;
		return TradeAnswer.ok("互报成交确认已成交，委托编号：" + entrustNo).head("entrust_no").row(entrustNo);
	}

	/** Why the client cannot pay value (a buy) or deliver amount (a sell) now, or null. */
	private static String shortOf(TradeAccount a, String code, String side, double value, long amount) {
		if ("1".equals(side)) {
			TradeAccount.Money m = a.money("0");
			return value > m.available + 1e-6 ? TradeStockPart.moneyShort(m.available) : null;
		}
		TradeAccount.Position p = a.position(MARKET, code);
		long have = p == null ? 0 : p.available;
		return have < amount ? TradeStockPart.sellShort(p) : null;
	}

	/**
	 * A deal of the client at price: a buy pays and gets the shares (to sell from the next day), a
	 * sell the reverse; held says the money or shares were held by its declaration, else they must
	 * be there (the reason they are not is given back, nothing moved).
	 */
	private static String settle(TradeAccount a, String code, String side, double price, long amount, boolean held) {
		synchronized (a) {
			double value = price * amount;
			if (!held) {
				String shortOf = shortOf(a, code, side, value, amount);
				if (shortOf != null) {
					return shortOf;
				}
			}
			TradeAccount.Money m = a.money("0");
			TradeAccount.Position p = a.position(MARKET, code);
			if ("1".equals(side)) {
				m.available -= held ? 0 : value;
				m.balance -= value;
				a.hold(MARKET, code, amount, price);
			} else {
				p.available -= held ? 0 : amount;
				p.amount -= amount;
				m.balance += value;
				m.available += value;
				if (p.amount == 0) {
					a.positions.remove(p);
				}
			}
			return null;
		}
	}

	/** 5001: the open fixed-price declarations on the market (of a code if given), newest first. */
	TradeAnswer declarations(TradeRequest req) {
		String code = req.field("sec_code");
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|sec_code*证券代码|entrust_name*买卖方向|entrust_price*申报价格|entrust_amt*申报数量|confer_no*约定号|seat_no*席位号")
				.head("sec_name", "sec_code", "market_code", "entrust_name", "entrust_price", "entrust_amt", "confer_no", "seat_no");
		synchronized (this) {
			return TradeStockPart.newestFirst(ans, mDeclarations, req, d -> code.length() == 0 || code.equals(d.code)
					? new Object[] { req.service.name(MARKET, d.code), d.code, MARKET, "1".equals(d.side) ? "买入" : "卖出", price(d.price), d.amount, d.no, d.seat }
					: null);
		}
	}

	private static String price(double v) {
		return TradeStockPart.price(v);
	}
}
