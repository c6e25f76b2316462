package standin.server;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The trade stand-in's OTC products part: the products on sale (4201), the most an order
 * can take (4219), orders (4101), booked redemptions (4105) and their cancel (4103); a client's OTC
 * positions (4215) and money (4217), orders (4207), deals (4209), the booked requests that can be
 * cancelled (4211) and the booked redemptions (4213).
 *
 * The products and the clients' holdings at the start come from trade_otc.txt (its line formats
 * are given there). An order is a purchase or subscription (by money, or by shares), a redemption,
 * or a quote, intent, fixed-price or deal buy or sell (by shares, at the price sent, else at the
 * unit value); it fills whole at once in the client's yuan money and the product's shares. It is
 * refused, with the reason, when the product does not allow that trade, when the amount is below
 * the product's least or off its step, or when the money or the shares available are short. A
 * booked redemption freezes its shares until it is cancelled.
 */
class TradeOTCPart {

	static final String DATA_FILE = "trade_otc.txt";

	private static final String[] RISK_NAMES = { "低风险", "中低风险", "中风险", "中高风险", "高风险" };

	/** The entrust type codes the pages send: the trade each stands for, the flag of the product that allows it, what its amount is. */
	private static final Map<String, Object[]> KINDS = new LinkedHashMap<String, Object[]>();

	static {
		kind("101", "申购", 2, "申购金额");
		kind("100", "金额认购", 4, "认购金额");
		kind("99", "份额认购", 4, "认购份额");
		kind("102", "赎回", 3, "赎回份额");
		kind("91", "报价买入", 0, "买入数量");
		kind("92", "报价卖出", 1, "卖出数量");
		kind("93", "意向买入", 8, "买入数量");
		kind("94", "意向卖出", 9, "卖出数量");
		kind("95", "定价买入", 10, "买入数量");
		kind("96", "定价卖出", 11, "卖出数量");
		kind("97", "成交买入", 12, "买入数量");
		kind("98", "成交卖出", 13, "卖出数量");
	}

	private static void kind(String code, String name, int flag, String amount) {
		KINDS.put(code, new Object[] { name, flag, amount });
	}

	static class Product {
		String no, name, flags, mode;
		double unit, rate, issue, sgMin, sgUnit, rgMin, rgUnit, shMin, shUnit, buyMin, sellMin;
		int risk, days;

		boolean allows(int flag) {
			return flag < flags.length() && flags.charAt(flag) == '1';
		}

		String expire() {
			return String.valueOf(Market.ymd(LocalDate.now().plusDays(days)));
		}
	}

	static class Holding {
		Product product;
		double shares, available, cost;
	}

	static class Order {
		int no, date, time;
		String kind, appointment;
		Product product;
		double price, shares, money;
		/** A booked redemption (4105), open until it is cancelled; the others filled when made. */
		boolean booked, cancelled;
	}

	/** A client's OTC holdings and orders, oldest first. */
	static class Book {
		final List<Holding> holdings = new ArrayList<Holding>();
		final List<Order> orders = new ArrayList<Order>();
		int nextNo = 1;
	}

	private final Map<String, Product> mProducts = new LinkedHashMap<String, Product>();
	private final List<String[]> mHoldings = new ArrayList<String[]>();

	private TradeOTCPart(TradeService service) throws IOException {
		for (String[] l : TradeService.lines(service.dataFile(DATA_FILE))) {
			if (l[0].equals("P")) {
				Product p = new Product();
				p.no = l[1];
				p.name = l[2];
				p.unit = Double.parseDouble(l[3]);
				p.risk = Integer.parseInt(l[4]);
				p.rate = Double.parseDouble(l[5]);
				p.days = Integer.parseInt(l[6]);
				p.issue = Double.parseDouble(l[7]);
				p.flags = l[8];
				p.mode = l[9];
				p.sgMin = Double.parseDouble(l[10]);
				p.sgUnit = Double.parseDouble(l[11]);
				p.rgMin = Double.parseDouble(l[12]);
				p.rgUnit = Double.parseDouble(l[13]);
				p.shMin = Double.parseDouble(l[14]);
				p.shUnit = Double.parseDouble(l[15]);
				p.buyMin = Double.parseDouble(l[16]);
				p.sellMin = Double.parseDouble(l[17]);
				mProducts.put(p.no, p);
			} else if (l[0].equals("H")) {
				mHoldings.add(l);
			}
		}
	}

	static void register(TradeFunctions f) throws IOException {
		TradeOTCPart p = new TradeOTCPart(f.service());
		f.put(4101, p::entrust);
		f.put(4103, p::cancel);
		f.put(4105, p::book);
		f.put(4201, p::products);
		f.put(4207, p::orders);
		f.put(4209, p::deals);
		f.put(4211, p::bookings);
		f.put(4213, p::bookedRedemptions);
		f.put(4215, p::positions);
		f.put(4217, p::money);
		f.put(4219, p::maxAmount);
	}

	/** The client's book, its holdings of trade_otc.txt filled in the first time. */
	Book book(TradeAccount a) {
		return a.part("otc", () -> {
			Book b = new Book();
			for (String[] l : mHoldings) {
				if (l[1].equals(a.clientId)) {
					Holding h = new Holding();
					h.product = mProducts.get(l[2]);
					h.shares = h.available = Double.parseDouble(l[3]);
					h.cost = Double.parseDouble(l[4]);
					b.holdings.add(h);
				}
			}
			return b;
		});
	}

	private static Holding holding(Book b, Product p) {
		for (Holding h : b.holdings) {
			if (h.product == p) {
				return h;
			}
		}
		return null;
	}

	/** Whether a trade of that code gives shares for money (purchase, subscription, buy). */
	private static boolean buys(String kind) {
		return Integer.parseInt(kind) % 2 == 1 || "100".equals(kind);
	}

	// ---- products ----

	/**
	 * 4201: the products, of one product_no if given; operation_type 1 those open to subscription,
	 * 2 those open to purchase (else all); of a risk_level if given; sort_type 1 by rate down, 2 up,
	 * 3 by expiry near to far, 4 far to near.
	 */
	TradeAnswer products(TradeRequest req) {
		String no = req.field("product_no"), risk = req.field("risk_level"), op = req.field("operation_type"), sort = req.field("sort_type");
		List<Product> list = new ArrayList<Product>();
		for (Product p : mProducts.values()) {
			if ((no.length() == 0 || no.equals(p.no)) && (risk.length() == 0 || risk.equals(String.valueOf(p.risk)))
					&& (!"1".equals(op) || p.allows(4)) && (!"2".equals(op) || p.allows(2))) {
				list.add(p);
			}
		}
		if ("1".equals(sort) || "2".equals(sort)) {
			list.sort(Comparator.comparingDouble((Product p) -> p.rate));
		} else if ("3".equals(sort) || "4".equals(sort)) {
			list.sort(Comparator.comparingInt((Product p) -> p.days));
		}
		if ("1".equals(sort) || "4".equals(sort)) {
			Collections.reverse(list);
		}
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "product_name*产品名称|product_no*产品代码|annual_rate*预期年化收益率|risk_level_name*风险等级|each_denomination*单位净值|expire_date*到期日期")
				.head("product_no", "product_name", "each_denomination", "risk_level", "risk_level_name", "annual_rate", "expire_date", "total_circulation",
						"allow_trade_category", "trade_mode", "p_sg_min", "p_sg_unit", "p_rg_min", "p_rg_unit", "p_sh_min", "p_sh_unit", "p_buy_min", "p_sell_min");
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Product p : list) {
			rows.add(new Object[] { p.no, p.name, money(p.unit), p.risk, RISK_NAMES[p.risk - 1], money(p.rate), p.expire(), money(p.issue), p.flags, p.mode,
					money(p.sgMin), money(p.sgUnit), money(p.rgMin), money(p.rgUnit), money(p.shMin), money(p.shUnit), money(p.buyMin), money(p.sellMin) });
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	// ---- orders ----

	/** The price of an order: a buy's or sell's the one sent if it is above 0, the others' (and else) the product's unit value. */
	private static double price(TradeRequest req, Product p, String kind) {
		if (Integer.parseInt(kind) >= 99) {
			return p.unit;
		}
		try {
			double d = Double.parseDouble(req.field("entrust_price"));
			return d > 0 ? d : p.unit;
		} catch (NumberFormatException e) {
			return p.unit;
		}
	}

	/** 4219: the most an order of the type can take: the money available, its shares at the price, or the shares available. */
	TradeAnswer maxAmount(TradeRequest req) {
		String kind = req.field("entrust_type");
		Product p = mProducts.get(req.field("product_no"));
		if (p == null) {
			return TradeAnswer.error("产品不存在");
		}
		if (!KINDS.containsKey(kind)) {
			return TradeAnswer.error("委托类别有误");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			double available = a.money("0").available, max;
			if ("101".equals(kind) || "100".equals(kind)) {
				max = available;
			} else if (buys(kind)) {
				max = Math.floor(available / price(req, p, kind));
			} else {
				Holding h = holding(book(a), p);
				max = h == null ? 0 : h.available;
			}
			return TradeAnswer.ok().head("max_num").row(money(max));
		}
	}

	/**
	 * The shares and money of an order, or the reason it is refused: the product must allow the
	 * trade (booked: flag 6 for a booked redemption), the amount be at least the least and on the
	 * step, the money or the shares be there.
	 */
	private Object check(TradeAccount a, Book b, TradeRequest req, String kind, boolean booked) {
		Product p = mProducts.get(req.field("product_no"));
		if (p == null) {
			return "产品不存在";
		}
		Object[] k = KINDS.get(kind);
		if (k == null || booked && !"102".equals(kind)) {
			return "委托类别有误";
		}
		int flag = booked ? 6 : (Integer) k[1];
		if (!p.allows(flag) || "100".equals(kind) && !"5".equals(p.mode) || "99".equals(kind) && !"4".equals(p.mode)) {
			return "该产品不允许" + (booked ? "预约赎回" : k[0]);
		}
		double amount;
		try {
			amount = Double.parseDouble(req.field("entrust_amt"));
		} catch (NumberFormatException e) {
			return "委托数量有误";
		}
		if (amount <= 0) {
			return "委托数量有误";
		}
		boolean byMoney = "101".equals(kind) || "100".equals(kind);
		String label = (booked ? "预约" : "") + k[2], unit = byMoney ? "元" : "份";
		double min = "101".equals(kind) ? p.sgMin : "100".equals(kind) || "99".equals(kind) ? p.rgMin : "102".equals(kind) ? p.shMin : buys(kind) ? p.buyMin : p.sellMin;
		double step = "101".equals(kind) ? p.sgUnit : "100".equals(kind) || "99".equals(kind) ? p.rgUnit : "102".equals(kind) ? p.shUnit : 0;
		if (amount < min - 1e-6) {
			return label + "不能低于" + money(min) + unit;
		}
		if (step > 0 && Math.abs((amount - min) / step - Math.rint((amount - min) / step)) > 1e-6) {
			return label + "须按" + money(step) + unit + "递增";
		}
		double price = price(req, p, kind);
		double shares = byMoney ? amount / price : amount, cost = shares * price;
		if (buys(kind)) {
			double available = a.money("0").available;
			if (cost > available + 1e-6) {
				return TradeStockPart.moneyShort(available);
			}
		} else {
			Holding h = holding(b, p);
			if (h == null || h.available < shares - 1e-6) {
				return "可用份额不足，可用" + money(h == null ? 0 : h.available) + "份";
			}
		}
		Order o = new Order();
		o.kind = kind;
		o.product = p;
		o.price = price;
		o.shares = shares;
		o.money = cost;
		o.booked = booked;
		o.appointment = booked ? req.field("appointment_date") : "";
		o.no = b.nextNo++;
		o.date = Market.tradingDay(0);
		o.time = TradeStockPart.now();
		return o;
	}

	/** 4101: an order, filled at once: the money and the shares move. */
	TradeAnswer entrust(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			Object r = check(a, b, req, req.field("entrust_type"), false);
			if (r instanceof String) {
				return TradeAnswer.error((String) r);
			}
			Order o = (Order) r;
			TradeAccount.Money m = a.money("0");
			Holding h = holding(b, o.product);
			if (buys(o.kind)) {
				m.balance -= o.money;
				m.available -= o.money;
				if (h == null) {
					h = new Holding();
					h.product = o.product;
					b.holdings.add(h);
				}
				h.cost = (h.cost * h.shares + o.money) / (h.shares + o.shares);
				h.shares += o.shares;
				h.available += o.shares;
			} else {
				m.balance += o.money;
				m.available += o.money;
				h.shares -= o.shares;
				h.available -= o.shares;
				if (h.shares < 1e-6) {
					b.holdings.remove(h);
				}
			}
			b.orders.add(o);
			return TradeAnswer.ok("委托已提交，委托编号：" + o.no + "，已成交").head("entrust_no").row(o.no);
		}
	}

	/** 4105: a booked redemption on its appointment_date (yyyymmdd, after today): its shares are frozen. */
	TradeAnswer book(TradeRequest req) {
		String day = req.field("appointment_date");
		if (!day.matches("\\d{8}") || Integer.parseInt(day) <= Market.tradingDay(0)) {
			return TradeAnswer.error("预约日期有误");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			Object r = check(a, b, req, req.field("entrust_type"), true);
			if (r instanceof String) {
				return TradeAnswer.error((String) r);
			}
			Order o = (Order) r;
			holding(b, o.product).available -= o.shares;
			b.orders.add(o);
			return TradeAnswer.ok("预约已提交，委托编号：" + o.no).head("entrust_no").row(o.no);
		}
	}

	/** 4103: cancels a booked request that is still open, freeing its shares; an order is filled and cannot be. */
	TradeAnswer cancel(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			for (Order o : b.orders) {
				if (String.valueOf(o.no).equals(req.field("entrust_no"))) {
					if (!o.booked || o.cancelled) {
						return TradeAnswer.error("委托" + o.no + status(o) + "，不能撤单");
					}
					o.cancelled = true;
					Holding h = holding(b, o.product);
					if (h != null) {
						h.available += o.shares;
					}
					return TradeAnswer.ok("撤单成功，委托编号：" + o.no).head("entrust_no").row(o.no);
				}
			}
			return TradeAnswer.error("委托不存在");
		}
	}

	// ---- positions, money and records ----

	/** 4215: the client's holdings, of one product_no if given, at the unit value. */
	TradeAnswer positions(TradeRequest req) {
		String no = req.field("product_no");
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "product_name*产品名称|product_no*产品代码|current_amt*持有份额|enable_amt*可用份额|each_denomination*单位净值|cost_price*成本价|market_value*市值|profit*浮动盈亏|expire_date*到期日期")
				.head("product_name", "product_no", "current_amt", "enable_amt", "each_denomination", "cost_price", "market_value", "profit", "p_sh_min", "p_sh_unit",
						"expire_date", "allow_trade_category");
		List<Object[]> rows = new ArrayList<Object[]>();
		TradeAccount a = req.account();
		synchronized (a) {
			for (Holding h : book(a).holdings) {
				Product p = h.product;
				if (no.length() == 0 || no.equals(p.no)) {
					rows.add(new Object[] { p.name, p.no, money(h.shares), money(h.available), money(p.unit), money(h.cost), money(h.shares * p.unit),
							money((p.unit - h.cost) * h.shares), money(p.shMin), money(p.shUnit), p.expire(), p.flags });
				}
			}
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	/** 4217: the client's yuan money: balance, available, what can be taken out, frozen. */
	TradeAnswer money(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			TradeAccount.Money m = a.money("0");
			return TradeAnswer.ok().head("current_balance", "enable_balance", "fetch_balance", "post_exception_balance")
					.row(money(m.balance), money(m.available), money(m.available), money(m.balance - m.available));
		}
	}

	/** The records of a product or of an order, if the request names one. */
	private static boolean matches(TradeRequest req, Order o) {
		String p = req.field("product_no"), n = req.field("entrust_no");
		return (p.length() == 0 || p.equals(o.product.no)) && (n.length() == 0 || n.equals(String.valueOf(o.no)));
	}

	private static String name(Order o) {
		return o.booked ? "预约赎回" : (String) KINDS.get(o.kind)[0];
	}

	private static String status(Order o) {
		return o.cancelled ? "已撤" : o.booked ? "已报" : "已成交";
	}

	/** 4207: the orders and booked requests, newest first. */
	TradeAnswer orders(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "product_name*产品名称|entrust_name*委托类别|entrust_amt*委托份额|entrust_balance*委托金额|entrust_status_name*委托状态|entrust_date*委托日期|entrust_time*委托时间|entrust_no*委托编号|product_no*产品代码")
				.head("product_name", "entrust_name", "entrust_amt", "entrust_balance", "entrust_status_name", "entrust_date", "entrust_time", "entrust_no", "product_no");
		TradeAccount a = req.account();
		synchronized (a) {
			return TradeStockPart.newestFirst(ans, book(a).orders, req, o -> TradeStockPart.inRange(req, o.date) && matches(req, o)
					? new Object[] { o.product.name, name(o), money(o.shares), money(o.money), status(o), o.date, TradeStockPart.time(o.time), o.no, o.product.no }
					: null);
		}
	}

	/** 4209: the deals (the orders, all filled), newest first. */
	TradeAnswer deals(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "product_name*产品名称|entrust_name*业务类别|business_price*成交价格|business_amt*成交份额|business_balance*成交金额|business_date*成交日期|business_time*成交时间|entrust_no*委托编号|product_no*产品代码")
				.head("product_name", "entrust_name", "business_price", "business_amt", "business_balance", "business_date", "business_time", "entrust_no", "product_no");
		TradeAccount a = req.account();
		synchronized (a) {
			return TradeStockPart.newestFirst(ans, book(a).orders, req, o -> !o.booked && TradeStockPart.inRange(req, o.date) && matches(req, o)
					? new Object[] { o.product.name, name(o), money(o.price), money(o.shares), money(o.money), o.date, TradeStockPart.time(o.time), o.no,
							o.product.no }
					: null);
		}
	}

	/** The booked requests, newest first: with withdraw_flag 1 those still open, 2 the others. */
	private TradeAnswer booked(TradeRequest req, boolean byDate) {
		String flag = req.field("withdraw_flag");
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "product_name*产品名称|entrust_name*委托类别|entrust_amt*委托份额|appointment_date*预约日期|entrust_status_name*委托状态|entrust_date*委托日期|entrust_no*委托编号|product_no*产品代码")
				.head("product_name", "entrust_name", "entrust_amt", "appointment_date", "entrust_status_name", "entrust_date", "entrust_no", "product_no");
		TradeAccount a = req.account();
		synchronized (a) {
			return TradeStockPart.newestFirst(ans, book(a).orders, req,
					o -> o.booked && matches(req, o) && (!byDate || TradeStockPart.inRange(req, o.date)) && (!"1".equals(flag) || !o.cancelled) && (!"2".equals(flag) || o.cancelled)
							? new Object[] { o.product.name, name(o), money(o.shares), o.appointment, status(o), o.date, o.no, o.product.no }
							: null);
		}
	}

	/** 4211: the booked requests (withdraw_flag 1: those that can be cancelled). */
	TradeAnswer bookings(TradeRequest req) {
		return booked(req, false);
	}

	/** 4213: the booked redemptions of the dates asked for. */
	TradeAnswer bookedRedemptions(TradeRequest req) {
		return booked(req, true);
	}

	private static String money(double v) {
		return TradeStockPart.money(v);
	}
}
