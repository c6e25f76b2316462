package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleFunction;
import java.util.function.Function;

/**
 * The trade stand-in's stock trading part: the trade-side quote (2005), orders (3007),
 * cancels (3013), the amount an order can take (3015), balance (3201, 3233), positions (3203),
 * deals (3205), orders (3207), money flow (3209) and delivery (3211) of a client.
 *
 * A buy needs the money (price times amount) available, a sell the shares available; short, the
 * order is refused with the reason. A limit order that crosses the current price of market.txt
 * (a buy at or above it, a sell at or below it) fills whole at that price, at once: the money and
 * the position move (bought shares can be sold from the next day on). One that does not cross
 * stays open with its money or shares frozen until it is cancelled. Past deals of a client come
 * from trade_stock.txt (its line format is given there); the lists are computed from these and
 * today's orders, a query without dates being today's, one with dates (yyyymmdd) the days between.
 */
class TradeStockPart {

	static final String DATA_FILE = "trade_stock.txt";

	static class Order {
		int no, date, time, filled;
		String market, code, name, account, side;
		double price;
		long amount;
		boolean cancelled;
	}

	static class Deal {
		int no, date, time;
		String market, code, name, account, side;
		double price;
		long amount;
		/** The yuan balance after the deal. */
		double post;
		/** The money a credit deal of the margin part moved (TradeMarginPart), else NaN. */
		double cash = Double.NaN;
	}

	/** A client's orders and deals, oldest first. */
	static class Book {
		final List<Order> orders = new ArrayList<Order>();
		final List<Deal> deals = new ArrayList<Deal>();
		int nextNo = 1;
	}

	private final TradeService mService;
	/** The past deals of trade_stock.txt by client id. */
	private final Map<String, List<String[]>> mPast = new HashMap<String, List<String[]>>();

	TradeStockPart(TradeService service) throws IOException {
		mService = service;
		for (String[] l : TradeService.lines(service.dataFile(DATA_FILE))) {
			if (l[0].equals("D")) {
				List<String[]> list = mPast.get(l[1]);
				if (list == null) {
					list = new ArrayList<String[]>();
					mPast.put(l[1], list);
				}
				list.add(l);
			}
		}
	}

	static void register(TradeFunctions f) throws IOException {
		TradeStockPart p = new TradeStockPart(f.service());
		f.put(2005, p::quote);
		f.put(3007, p::entrust);
		f.put(3013, p::cancel);
		f.put(3015, p::maxAmount);
		f.put(3201, p::balance);
		f.put(3203, p::positions);
		f.put(3205, p::deals);
		f.put(3207, p::orders);
		f.put(3209, p::moneyFlow);
		f.put(3211, p::delivery);
		f.put(3233, p::allBalance);
	}

	/** The client's book, its past deals filled in (with their balances, back from today's) the first time. */
	Book book(TradeAccount a) {
		return a.part("stock", () -> {
			Book b = new Book();
			List<String[]> past = mPast.containsKey(a.clientId) ? mPast.get(a.clientId) : new ArrayList<String[]>();
			for (String[] l : past) {
				Deal d = new Deal();
				d.date = Market.tradingDay(Integer.parseInt(l[2]));
				d.time = Integer.parseInt(l[3]);
				d.market = l[4];
				d.code = l[5];
				d.side = l[6];
				d.price = Double.parseDouble(l[7]);
				d.amount = Long.parseLong(l[8]);
				d.name = mService.name(d.market, d.code);
				d.account = a.holderAccount(d.market);
				d.no = b.nextNo++;
				b.deals.add(d);
				Order o = new Order();
				o.no = d.no;
				o.date = d.date;
				o.time = d.time;
				o.market = d.market;
				o.code = d.code;
				o.name = d.name;
				o.account = d.account;
				o.side = d.side;
				o.price = d.price;
				o.amount = d.amount;
				o.filled = (int) d.amount;
				b.orders.add(o);
			}
			b.deals.sort((x, y) -> Long.compare((long) x.date * 1000000 + x.time, (long) y.date * 1000000 + y.time));
			b.orders.sort((x, y) -> Long.compare((long) x.date * 1000000 + x.time, (long) y.date * 1000000 + y.time));
			double post = a.money("0").balance;
			for (int i = b.deals.size() - 1; i >= 0; i--) {
				Deal d = b.deals.get(i);
				d.post = post;
				post -= occur(d);
			}
			return b;
		});
	}

	/** The money a deal moves: out for a buy, in for a sell, what a credit deal set. */
	static double occur(Deal d) {
		return !Double.isNaN(d.cash) ? d.cash : ("1".equals(d.side) ? -1 : 1) * d.price * d.amount;
	}

	// ---- the quote beside the order ----

	/** The security of a code, on its market if given, else the tradeable one of Shanghai, Shenzhen or Hong Kong. */
	Market.Security security(String market, String code) {
		if (market.length() > 0) {
			return mService.security(market, code);
		}
		for (String m : new String[] { "0", "1", "8" }) {
			Market.Security s = mService.security(m, code);
			if (s != null && s.type != 0) {
				return s;
			}
		}
		return mService.security("5", code); // else the third board's
	}

	/** The trade market code of a security of the market file. */
	static String marketOf(Market.Security s) {
		return s.code.startsWith("SH") ? "0" : s.code.startsWith("SZ") ? "1" : s.code.startsWith("SO") ? "5" : "8";
	}

	/**
	 * 2005: the security's quote as TradeQuotePackage reads it (binary): name, limits, prices and
	 * the five levels of the order book.
	 */
	TradeAnswer quote(TradeRequest req) throws IOException {
		Market.Security s = security(req.field("market_code"), req.field("sec_code"));
		if (s == null) {
			return TradeAnswer.error("证券代码不存在");
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		out.writeShort(1); // version
		out.writeShort(0); // item size
		out.writeShort(1); // items
		out.writeShort(s.type);
		out.write(fixed(s.code.substring(2), 24));
		out.write(fixed(s.name, 32));
		out.writeInt(s.prevClose);
		out.writeInt(QuoteService.limit(s, 1));
		out.writeInt(QuoteService.limit(s, -1));
		out.writeInt((int) Market.pow10(s.decimals)); // price digit
		out.writeInt(s.tickSize()); // price step
		out.writeShort(s.volUnit);
		String market = marketOf(s);
		out.writeByte("0".equals(market) ? 1 : "1".equals(market) ? 2 : "5".equals(market) ? 14 : 16);
		out.writeByte(s.decimals);
		out.writeInt(0); // interest
		out.writeInt(s.open());
		out.writeInt(s.high());
		out.writeInt(s.low());
		out.writeInt(s.last());
		out.writeLong(s.volume());
		out.writeLong(s.amount());
		out.writeLong(s.innerVolume());
		out.writeInt(s.ticks.isEmpty() ? 0 : s.ticks.get(s.ticks.size() - 1).volume);
		out.writeLong(System.currentTimeMillis());
		out.writeLong(System.currentTimeMillis());
		out.writeShort(0); // shift
		int[][] book = QuoteService.orderBook(s);
		for (int i = 0; i < 5; i++) {
			out.writeInt(book[5 + i][0]);
		}
		for (int i = 0; i < 5; i++) {
			out.writeInt(book[5 + i][1]);
		}
		for (int i = 0; i < 5; i++) {
			out.writeInt(book[4 - i][0]);
		}
		for (int i = 0; i < 5; i++) {
			out.writeInt(book[4 - i][1]);
		}
		out.writeInt(0); // open interest
		out.writeInt(0); // settle price
		out.writeLong(0); // limit-up money
		// a Hong Kong stock's: the connect's daily quota left and the exchange rates (TradeHgtPart)
		long[] hk = "8".equals(market) ? TradeHgtPart.quoteFigures(mService) : new long[3];
		out.writeLong(hk[0]); // limit-down money
		out.writeInt((int) hk[1]); // buy ratio
		out.writeInt((int) hk[2]); // sell ratio
		return TradeAnswer.binary(bout.toByteArray());
	}

	private static byte[] fixed(String text, int length) {
		byte[] r = new byte[length];
		byte[] b = text.getBytes(TradeService.GB2312);
		System.arraycopy(b, 0, r, 0, Math.min(b.length, length));
		return r;
	}

	// ---- orders ----

	/**
	 * 3007: an order. Refused when the security is unknown, price or amount is not above 0, or the
	 * money (buy) or the shares available (sell) are short; else it fills at the current price if it
	 * crosses it (or is a market order), or stays open.
	 */
	TradeAnswer entrust(TradeRequest req) {
		TradeAccount a = req.account();
		Market.Security s = security(req.field("market_code"), req.field("sec_code"));
		if (s == null) {
			return TradeAnswer.error("证券代码不存在");
		}
		String market = marketOf(s), code = s.code.substring(2), side = req.field("entrust_type");
		if (!"1".equals(side) && !"2".equals(side)) {
			return TradeAnswer.error("委托类别有误");
		}
		double current = mService.price(market, code);
		Priced sent = priced(req, req.field("market_order_type").length() > 0, current);
		if (sent == null) {
			return TradeAnswer.error("委托价格或数量有误");
		}
		double price = sent.price;
		long amount = sent.amount;
		synchronized (a) {
			Book b = book(a);
			TradeAccount.Money money = a.money(currencyOf(market));
			TradeAccount.Position p = a.position(market, code);
			boolean buy = "1".equals(side);
			if (buy && price * amount > money.available + 1e-6) {
				return TradeAnswer.error(moneyShort(money.available));
			}
			if (!buy && (p == null || p.available < amount)) {
				return TradeAnswer.error(sellShort(p));
			}
			return placed(place(a, b, s, req.field("sec_account"), side, price, amount, current));
		}
	}

	/** An order's price and amount as the page sent them. */
	static class Priced {
		double price;
		long amount;
	}

	/**
	 * The request's entrust_price and entrust_amt, the price the current one for a market order (the
	 * price sent must still be a number); null (委托价格或数量有误) if either is no number or not above 0.
	 */
	static Priced priced(TradeRequest req, boolean marketOrder, double current) {
		Priced r = new Priced();
		try {
			r.price = Double.parseDouble(req.field("entrust_price"));
			r.amount = Long.parseLong(req.field("entrust_amt"));
		} catch (NumberFormatException e) {
			return null;
		}
		if (marketOrder) {
			r.price = current;
		}
		return r.price <= 0 || r.amount <= 0 ? null : r;
	}

	/** The refusal of an order that needs more yuan than those available. */
	static String moneyShort(double available) {
		return "可用资金不足，最多可用" + money(available) + "元";
	}

	/** The refusal of a sell of more shares than the position p (or none) has available. */
	static String sellShort(TradeAccount.Position p) {
		return "可卖数量不足，可卖" + (p == null ? 0 : p.available) + "股";
	}

	/**
	 * A new order of a buy (side 1) or a sell (2) in the client's book with what it needs frozen (the
	 * money or the shares), filled whole at the current price at once if it crosses it (or is a market order).
	 */
	static Order place(TradeAccount a, Book b, Market.Security s, String account, String side, double price, long amount, double current) {
		Order o = order(a, b, s, account, side, price, amount);
		boolean buy = "1".equals(side);
		// freeze what the order needs
		if (buy) {
			a.money(currencyOf(o.market)).available -= price * amount;
		} else {
			a.position(o.market, o.code).available -= amount;
		}
		if (buy ? price >= current : price <= current) {
			fill(a, b, o, current);
		}
		return o;
	}

	/** The answer to an order taken: its number, and whether it is filled. */
	static TradeAnswer placed(Order o) {
		return TradeAnswer.ok("委托已提交，委托编号：" + o.no + (o.filled > 0 ? "，已成交" : "")).head("entrust_no").row(o.no);
	}

	/** A new order of today in the client's book, on the shareholder account given or the client's of the market. */
	static Order order(TradeAccount a, Book b, Market.Security s, String account, String side, double price, long amount) {
		Order o = new Order();
		o.no = b.nextNo++;
		o.date = Market.tradingDay(0);
		o.time = now();
		o.market = marketOf(s);
		o.code = s.code.substring(2);
		o.name = s.name;
		o.account = account.length() > 0 ? account : a.holderAccount(o.market);
		o.side = side;
		o.price = price;
		o.amount = amount;
		b.orders.add(o);
		return o;
	}

	/** Fills an open order whole at price: the frozen money or shares go, the position and money move. */
	static void fill(TradeAccount a, Book b, Order o, double price) {
		TradeAccount.Money money = a.money(currencyOf(o.market));
		TradeAccount.Position p = a.position(o.market, o.code);
		if ("1".equals(o.side)) {
			money.available += (o.price - price) * o.amount;
			money.balance -= price * o.amount;
			a.hold(o.market, o.code, o.amount, price);
		} else {
			money.available += price * o.amount;
			money.balance += price * o.amount;
			p.amount -= o.amount;
			if (p.amount == 0) {
				a.positions.remove(p);
			}
		}
		deal(b, o, price, money.balance);
	}

	/** Records the order's fill, whole at price, as a deal of the book; post is the yuan balance after it. */
	static Deal deal(Book b, Order o, double price, double post) {
		o.filled = (int) o.amount;
		Deal d = new Deal();
		d.no = o.no;
		d.date = o.date;
		d.time = now();
		d.market = o.market;
		d.code = o.code;
		d.name = o.name;
		d.account = o.account;
		d.side = o.side;
		d.price = price;
		d.amount = o.amount;
		d.post = post;
		b.deals.add(d);
		return d;
	}

	/** Cancels the open order numbered no of a book, freeing its money (of its market's currency) or shares. */
	static TradeAnswer cancel(TradeAccount a, Book b, String no) {
		for (Order o : b.orders) {
			if (String.valueOf(o.no).equals(no)) {
				if (o.cancelled || o.filled > 0) {
					return TradeAnswer.error("委托" + o.no + "已" + status(o) + "，不能撤单");
				}
				o.cancelled = true;
				if ("1".equals(o.side)) {
					a.money(currencyOf(o.market)).available += o.price * o.amount;
				} else {
					a.position(o.market, o.code).available += o.amount;
				}
				return TradeAnswer.ok("撤单成功，委托编号：" + o.no).head("entrust_no").row(o.no);
			}
		}
		return TradeAnswer.error("委托不存在");
	}

	/** 3013: cancels an open order of the client, freeing its money or shares. */
	TradeAnswer cancel(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			return cancel(a, book(a), req.field("entrust_no"));
		}
	}

	/** 3015: the most an order at the price can take: the money available over the price in whole lots, or the shares available (a sell, 2, or a fund redemption, 43). */
	TradeAnswer maxAmount(TradeRequest req) {
		Market.Security s = security(req.field("market_code"), req.field("sec_code"));
		if (s == null) {
			return TradeAnswer.error("证券代码不存在");
		}
		return most(req, s, "2".equals(req.field("entrust_type")) || "43".equals(req.field("entrust_type")), "0");
	}

	/** The most an order of the security at the request's price can take: the shares available for a sell, else the money of the currency available over the price in whole lots. */
	static TradeAnswer most(TradeRequest req, Market.Security s, boolean sell, String currency) {
		TradeAccount a = req.account();
		synchronized (a) {
			long max;
			if (sell) {
				TradeAccount.Position p = a.position(marketOf(s), s.code.substring(2));
				max = p == null ? 0 : p.available;
			} else {
				double price;
				try {
					price = Double.parseDouble(req.field("entrust_price"));
				} catch (NumberFormatException e) {
					return TradeAnswer.error("委托价格有误");
				}
				max = price <= 0 ? 0 : (long) (a.money(currency).available / price) / s.volUnit * s.volUnit;
			}
			return TradeAnswer.ok().head("enable_amt").row(max);
		}
	}

	// ---- money and positions ----

	/** The yuan value of the client's positions in markets of a currency, and their profit. */
	private double[] positionValue(TradeAccount a, String currency) {
		double value = 0, profit = 0;
		for (TradeAccount.Position p : a.positions) {
			if (currencyOf(p.market).equals(currency)) {
				double last = mService.price(p.market, p.code, p.cost);
				value += last * p.amount;
				profit += (last - p.cost) * p.amount;
			}
		}
		return new double[] { value, profit };
	}

	/** The currency of a trade market: yuan for Shanghai and Shenzhen A and the third board, dollars for Shanghai B, HK dollars for the others. */
	private static String currencyOf(String market) {
		return "0".equals(market) || "1".equals(market) || "5".equals(market) ? "0" : "2".equals(market) ? "2" : "1";
	}

	/** 3201: the balance of a currency (yuan if none given). */
	TradeAnswer balance(TradeRequest req) {
		TradeAccount a = req.account();
		String currency = req.field("currency").length() > 0 ? req.field("currency") : "0";
		synchronized (a) {
			TradeAccount.Money m = a.money(currency);
			double[] v = positionValue(a, currency);
			return TradeAnswer.ok()
					.head("currency", "current_balance", "enable_balance", "fetch_balance", "market_value", "asset_balance", "profit")
					.row(currency, money(m.balance), money(m.available), money(m.available), money(v[0]), money(m.balance + v[0]), money(v[1]));
		}
	}

	/** 3233: the yuan assets in all: money, stocks (the fund, OTC and Hong Kong parts hold none of this part's). */
	TradeAnswer allBalance(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			TradeAccount.Money m = a.money("0");
			double[] v = positionValue(a, "0");
			return TradeAnswer.ok()
					.head("current_balance", "enable_balance", "sto_mk_value", "fund_mk_value", "otc_mk_value", "hk_mk_value", "asset_balance")
					.row(money(m.balance), money(m.available), money(v[0]), money(0), money(0), money(0), money(m.balance + v[0]));
		}
	}

	/** 3203: the positions, of one security if a code is given. */
	TradeAnswer positions(TradeRequest req) {
		TradeAccount a = req.account();
		String code = req.field("sec_code"), market = req.field("market_code");
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|sec_code*证券代码|current_amt*持仓数量|enable_amt*可用数量|cost_price*成本价|last_price*最新价|market_value*市值|profit*浮动盈亏|profit_ratio*盈亏比例|sec_account*股东账号")
				.head("sec_name", "sec_code", "market_code", "sec_account", "current_amt", "enable_amt", "cost_price", "last_price", "market_value", "profit", "profit_ratio");
		List<Object[]> rows = new ArrayList<Object[]>();
		synchronized (a) {
			for (TradeAccount.Position p : a.positions) {
				if ((code.length() == 0 || code.equals(p.code)) && (market.length() == 0 || market.equals(p.market))) {
					rows.add(positionRow(mService, a, p, TradeStockPart::price));
				}
			}
		}
		return page(ans, rows, req.startPosition());
	}

	/** A position's row of 3203 (and of the connect part's 4605), its prices written by price. */
	static Object[] positionRow(TradeService service, TradeAccount a, TradeAccount.Position p, DoubleFunction<String> price) {
		double last = service.price(p.market, p.code, p.cost);
		return new Object[] { service.name(p.market, p.code), p.code, p.market, a.holderAccount(p.market), p.amount, p.available, price.apply(p.cost),
				price.apply(last), money(last * p.amount), money((last - p.cost) * p.amount),
				String.format(Locale.ROOT, "%.2f%%", p.cost == 0 ? 0 : (last - p.cost) / p.cost * 100) };
	}

	// ---- records ----

	/** Whether a record's date is in the request's range: today without dates, else start to end (yyyymmdd). */
	static boolean inRange(TradeRequest req, int date) {
		String start = req.field("start_date"), end = req.field("end_date");
		if (start.length() == 0 && end.length() == 0) {
			return date == Market.tradingDay(0);
		}
		return (start.length() == 0 || date >= Integer.parseInt(start)) && (end.length() == 0 || date <= Integer.parseInt(end));
	}

	/** The records of a security or of an order, if the request names one. */
	private static boolean matches(TradeRequest req, String market, String code, int no) {
		String n = req.field("entrust_no");
		return matches(req, market, code) && (n.length() == 0 || n.equals(String.valueOf(no)));
	}

	/** Whether a record is of the security the request names, if it names one. */
	static boolean matches(TradeRequest req, String market, String code) {
		String m = req.field("market_code"), c = req.field("sec_code");
		return (m.length() == 0 || m.equals(market)) && (c.length() == 0 || c.equals(code));
	}

	/** 3205: the deals, newest first. */
	TradeAnswer deals(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|entrust_name*买卖方向|business_price*成交价格|business_amt*成交数量|business_balance*成交金额|business_date*成交日期|business_time*成交时间|entrust_no*委托编号|sec_code*证券代码|sec_account*股东账号")
				.head("sec_name", "entrust_name", "business_price", "business_amt", "business_balance", "business_date", "business_time", "entrust_no", "sec_code", "market_code", "sec_account");
		TradeAccount a = req.account();
		synchronized (a) {
			return newestFirst(ans, book(a).deals, req, d -> inRange(req, d.date) && matches(req, d.market, d.code, d.no)
					? new Object[] { d.name, sideName(d.side), price(d.price), d.amount, money(d.price * d.amount), d.date, time(d.time), d.no, d.code, d.market,
							d.account }
					: null);
		}
	}

	/** 3207: the orders, newest first; with withdraw_flag 1 only those still open. */
	TradeAnswer orders(TradeRequest req) {
		boolean open = "1".equals(req.field("withdraw_flag"));
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|entrust_name*买卖方向|entrust_price*委托价格|entrust_amt*委托数量|business_amt*成交数量|entrust_status_name*委托状态|entrust_date*委托日期|entrust_time*委托时间|entrust_no*委托编号|sec_code*证券代码")
				.head("sec_name", "entrust_name", "entrust_price", "entrust_amt", "business_amt", "entrust_status_name", "entrust_date", "entrust_time", "entrust_no",
						"sec_code", "market_code", "sec_account", "withdraw_cate");
		TradeAccount a = req.account();
		synchronized (a) {
			return newestFirst(ans, book(a).orders, req, o -> inRange(req, o.date) && matches(req, o.market, o.code, o.no) && (!open || !o.cancelled && o.filled == 0)
					? new Object[] { o.name, sideName(o.side), price(o.price), o.amount, o.filled, status(o), o.date, time(o.time), o.no, o.code, o.market,
							o.account, "0" }
					: null);
		}
	}

	/** 3209: the money flow of the deals, newest first. */
	TradeAnswer moneyFlow(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "business_name*业务名称|occur_balance*发生金额|post_balance*资金余额|business_date*发生日期|sec_name*证券名称|business_price*成交价格|business_amt*成交数量")
				.head("business_name", "occur_balance", "post_balance", "business_date", "sec_name", "business_price", "business_amt", "sec_code");
		TradeAccount a = req.account();
		synchronized (a) {
			return newestFirst(ans, book(a).deals, req, d -> inRange(req, d.date)
					? new Object[] { "证券" + sideName(d.side), money(occur(d)), money(d.post), d.date, d.name, price(d.price), d.amount, d.code }
					: null);
		}
	}

	/** 3211: the delivery orders (the settled deals with their money), newest first. */
	TradeAnswer delivery(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|entrust_name*买卖方向|business_price*成交价格|business_amt*成交数量|business_balance*成交金额|fare*手续费|occur_balance*清算金额|post_balance*资金余额|business_date*交收日期|sec_code*证券代码")
				.head("sec_name", "entrust_name", "business_price", "business_amt", "business_balance", "fare", "occur_balance", "post_balance", "business_date",
						"sec_code", "sec_account");
		TradeAccount a = req.account();
		synchronized (a) {
			return newestFirst(ans, book(a).deals, req, d -> inRange(req, d.date)
					? new Object[] { d.name, sideName(d.side), price(d.price), d.amount, money(d.price * d.amount), money(0), money(occur(d)), money(d.post),
							d.date, d.code, d.account }
					: null);
		}
	}

	/** The rows from the start position on, with the count of all. */
	static TradeAnswer page(TradeAnswer ans, List<Object[]> rows, int start) {
		for (int i = Math.max(0, start); i < rows.size(); i++) {
			ans.row(rows.get(i));
		}
		return ans.put("rows", String.valueOf(rows.size()));
	}

	/**
	 * The page (from the request's start position, with the count of all) of the rows that row makes
	 * of the records, newest (last) first; a record it makes none of (null) is left out.
	 */
	static <T> TradeAnswer newestFirst(TradeAnswer ans, List<T> records, TradeRequest req, Function<T, Object[]> row) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int i = records.size() - 1; i >= 0; i--) {
			Object[] r = row.apply(records.get(i));
			if (r != null) {
				rows.add(r);
			}
		}
		return page(ans, rows, req.startPosition());
	}

	static String status(Order o) {
		return o.cancelled ? "已撤" : o.filled > 0 ? "已成" : "已报";
	}

	/** The name of an entrust type: buy, sell, and the credit ones of the margin part (TradeMarginPart). */
	static String sideName(String side) {
		switch (side) {
		case "1":
			return "买入";
		case "61":
			return "融资买入";
		case "62":
			return "卖券还款";
		case "63":
			return "买券还券";
		case "64":
			return "融券卖出";
		default:
			return "卖出";
		}
	}

	static int now() {
		LocalTime t = LocalTime.now();
		return t.getHour() * 10000 + t.getMinute() * 100 + t.getSecond();
	}

	static String time(int hhmmss) {
		return String.format(Locale.ROOT, "%02d:%02d:%02d", hhmmss / 10000, hhmmss / 100 % 100, hhmmss % 100);
	}

	static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	/** Money to the cent. */
	static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static String price(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}
}
