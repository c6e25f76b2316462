package standin.server;

import java.io.IOException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The trade stand-in's quoted buy-back part (registered by TradePledgePart): the products
 * of trade_buyback.txt (its line formats are given there) and the clients' buy-back contracts.
 *
 * 3851 lists the products (of a code if one is named) with what is left of the day's quota, 3815
 * the money a client can put in. 3801 buys a product: the money, not below the product's least nor
 * above the money available or the quota left (else it is refused with the reason), leaves the
 * account and makes a contract, due after the product's days, and its agreement to be signed
 * (TradePledgePart's 4313). 3853 lists the open contracts; 3803 ends one early: the money comes back
 * with the interest of the early-end rate for the days held (a year of 365 days); 3809 stops its
 * auto renewal, 3805 books a big early end for a day after today and before the due date. 3855
 * lists the booked early ends, 3859 the orders and 3857 the deals (without dates today's, with dates
 * (yyyymmdd) the days between); 4421 lists the buy-back agreements, 4423 gives one's text.
 */
class TradeBuybackPart {

	static final String DATA_FILE = "trade_buyback.txt";

	static final String[] TYPE_NAMES = { "", "初始交易", "提前购回", "续约终止", "大额提前购回预约" };

	static class Product {
		String code, market, name;
		double rate, aheadRate, quota, least, used;
		int days;
	}

	/** A buy-back contract: the money put in a product, its dates (yyyymmdd), auto renewal and a booked early end. */
	static class Contract {
		String no, account;
		Product product;
		double money;
		int date, expire, bespeak;
		boolean renew, ended;
	}

	/** An order on a contract: its initial trade (1), an early end (2), a stop of renewal (3) or a booking (4). */
	static class Order {
		int no, date, time;
		String type;
		Contract contract;
		double money;
	}

	/** A client's contracts and orders, oldest first. */
	static class Book {
		final List<Contract> contracts = new ArrayList<Contract>();
		final List<Order> orders = new ArrayList<Order>();
		int nextNo = 1, nextOrder = 1;
	}

	private final Map<String, Product> mProducts = new LinkedHashMap<String, Product>();
	private final List<String[]> mPast = new ArrayList<String[]>();

	static void register(TradeFunctions f) throws IOException {
		TradeBuybackPart p = new TradeBuybackPart();
		for (String[] l : TradeService.lines(f.service().dataFile(DATA_FILE))) {
			if (l[0].equals("B")) {
				Product d = new Product();
				d.code = l[1];
				d.market = l[2];
				d.name = l[3];
				d.rate = Double.parseDouble(l[4]);
				d.aheadRate = Double.parseDouble(l[5]);
				d.days = Integer.parseInt(l[6]);
				d.quota = Double.parseDouble(l[7]);
				d.least = Double.parseDouble(l[8]);
				p.mProducts.put(d.code, d);
			} else if (l[0].equals("D")) {
				p.mPast.add(l);
			}
		}
		f.put(3801, p::entrust);
		f.put(3803, p::endEarly);
		f.put(3805, p::bookEarlyEnd);
		f.put(3809, p::stopRenewal);
		f.put(3815, p::money);
		f.put(3851, p::products);
		f.put(3853, p::contracts);
		f.put(3855, p::bookings);
		f.put(3857, p::deals);
		f.put(3859, p::orders);
		f.put(4421, p::agreements);
		f.put(4423, req -> TradePledgePart.agreementText(req, "buyback"));
	}

	/** The client's book, the contracts of the data file (and their signed agreements) filled in the first time. */
	private Book book(TradeAccount a) {
		return a.part("buyback", () -> {
			Book b = new Book();
			for (String[] l : mPast) {
				Product d = mProducts.get(l[2]);
				if (l[1].equals(a.clientId) && d != null) {
					Contract c = contract(a, b, d, Double.parseDouble(l[3]), Market.tradingDay(Integer.parseInt(l[4])), "1".equals(l[5]));
					Order o = order(b, "1", c, c.money);
					o.date = c.date;
					TradePledgePart.signed(TradePledgePart.agree(a, "buyback", c.no, "1", d.code, d.name, text(a, c), c.date));
				}
			}
			return b;
		});
	}

	private static Contract contract(TradeAccount a, Book b, Product d, double money, int date, boolean renew) {
		Contract c = new Contract();
		c.no = String.format(Locale.US, "HG%06d", b.nextNo++);
		c.account = a.holderAccount(d.market);
		c.product = d;
		c.money = money;
		c.date = date;
		c.expire = Market.ymd(TradePledgePart.date(date).plusDays(d.days));
		c.renew = renew;
		b.contracts.add(c);
		return c;
	}

	private static Order order(Book b, String type, Contract c, double money) {
		Order o = new Order();
		o.no = b.nextOrder++;
		o.date = Market.tradingDay(0);
		o.time = TradeStockPart.now();
		o.type = type;
		o.contract = c;
		o.money = money;
		b.orders.add(o);
		return o;
	}

	private static String text(TradeAccount a, Contract c) {
		Product d = c.product;
		return "<h3>报价回购交易协议书</h3><p>合约编号：" + c.no + "</p><p>甲方（投资者）：" + a.name + "，资金账号" + a.fundAccount + "</p><p>甲方以"
				+ TradePledgePart.money(c.money) + "元参与报价回购产品" + d.name + "（" + d.code + "），期限" + d.days + "天，到期年利率" + d.rate + "%，提前终止年利率"
				+ d.aheadRate + "%，成交日" + c.date + "，到期日" + c.expire + "，自动展期：" + (c.renew ? "是" : "否") + "。</p>";
	}

	/** The client's open contract of the request's business number, or null. */
	private static Contract open(Book b, TradeRequest req) {
		for (Contract c : b.contracts) {
			if (!c.ended && c.no.equals(req.field("business_no"))) {
				return c;
			}
		}
		return null;
	}

	/** What a request does to an open contract of the client. */
	private interface OnContract {
		TradeAnswer answer(TradeAccount a, Book b, Contract c);
	}

	/** The answer of f to a request on the client's open contract of its business number; refused if there is none. */
	private TradeAnswer onOpen(TradeRequest req, OnContract f) {
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			Contract c = open(b, req);
			if (c == null) {
				return TradeAnswer.error("合约" + req.field("business_no") + "不存在或已了结");
			}
			return f.answer(a, b, c);
		}
	}

	/** 3851: the products (of a code if one is named), with the quota left today. */
	TradeAnswer products(TradeRequest req) {
		String code = req.field("sec_code");
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*产品名称|sec_code*产品代码|annual_rate*到期年利率(%)|buy_back_days*期限(天)|ahead_annual_rate*提前终止利率(%)|enable_balance*当日可用额度|low_balance*起购金额")
				.head("sec_code", "sec_name", "market_code", "annual_rate", "ahead_annual_rate", "buy_back_days", "enable_balance", "low_balance");
		List<Object[]> rows = new ArrayList<Object[]>();
		synchronized (mProducts) {
			for (Product d : mProducts.values()) {
				if (code.length() == 0 || code.equals(d.code)) {
					rows.add(new Object[] { d.code, d.name, d.market, String.format(Locale.US, "%.3f", d.rate), String.format(Locale.US, "%.3f", d.aheadRate),
							d.days, TradePledgePart.money(d.quota - d.used), TradePledgePart.money(d.least) });
				}
			}
		}
		if (code.length() > 0 && rows.isEmpty()) {
			return TradeAnswer.error("报价回购产品" + code + "不存在");
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	/** 3815: the money the client can put in. */
	TradeAnswer money(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			return TradeAnswer.ok().head("enable_repur_balance").row(TradePledgePart.money(a.money("0").available));
		}
	}

	/** 3801: money put in a product, a contract made. */
	TradeAnswer entrust(TradeRequest req) {
		TradeAccount a = req.account();
		Product d = mProducts.get(req.field("sec_code"));
		if (d == null) {
			return TradeAnswer.error("报价回购产品" + req.field("sec_code") + "不存在");
		}
		double money;
		try {
			money = Double.parseDouble(req.field("entrust_balance"));
		} catch (NumberFormatException e) {
			return TradeAnswer.error("申购金额有误");
		}
		synchronized (a) {
			Book b = book(a);
			TradeAccount.Money m = a.money("0");
			if (money < d.least) {
				return TradeAnswer.error("申购金额不能低于" + TradePledgePart.money(d.least) + "元");
			}
			if (money > m.available + 1e-6) {
				return TradeAnswer.error("可用资金不足，可用" + TradePledgePart.money(m.available) + "元");
			}
			synchronized (mProducts) {
				if (money > d.quota - d.used + 1e-6) {
					return TradeAnswer.error("超过" + d.name + "当日可用额度" + TradePledgePart.money(d.quota - d.used) + "元");
				}
				d.used += money;
			}
			m.balance -= money;
			m.available -= money;
			Contract c = contract(a, b, d, money, Market.tradingDay(0), "1".equals(req.field("ex_period_flag")));
			Order o = order(b, "1", c, money);
			TradePledgePart.agree(a, "buyback", c.no, "1", d.code, d.name, text(a, c), o.date);
			return TradeAnswer.ok("委托已成交，合约编号" + c.no).head("business_no", "entrust_no").row(c.no, o.no);
		}
	}

	/** 3803: an open contract ended early: the money back with the early-end interest of the days held. */
	TradeAnswer endEarly(TradeRequest req) {
		return onOpen(req, (a, b, c) -> {
			long days = ChronoUnit.DAYS.between(TradePledgePart.date(c.date), TradePledgePart.date(Market.tradingDay(0)));
			double back = TradeStockPart.round(c.money + c.money * c.product.aheadRate * days / 36500);
			TradeAccount.Money m = a.money("0");
			m.balance += back;
			m.available += back;
			c.ended = true;
			Order o = order(b, "2", c, back);
			return TradeAnswer.ok("提前购回已成交，返还" + TradePledgePart.money(back) + "元，合约编号" + c.no).head("business_no", "entrust_no").row(c.no, o.no);
		});
	}

	/** 3809: an open contract's auto renewal stopped. */
	TradeAnswer stopRenewal(TradeRequest req) {
		return onOpen(req, (a, b, c) -> {
			if (!c.renew) {
				return TradeAnswer.error("合约" + c.no + "未设置自动展期");
			}
			c.renew = false;
			Order o = order(b, "3", c, 0);
			return TradeAnswer.ok("续约终止成功，合约编号" + c.no).head("business_no", "entrust_no").row(c.no, o.no);
		});
	}

	/** 3805: a big early end booked for a day after today and before the due date. */
	TradeAnswer bookEarlyEnd(TradeRequest req) {
		return onOpen(req, (a, b, c) -> {
			int date = TradePledgePart.parseDate(req.field("bespeak_ahead_date"));
			if (date <= Market.tradingDay(0) || date >= c.expire) {
				return TradeAnswer.error("预约日期须在今日之后、到期日" + c.expire + "之前");
			}
			c.bespeak = date;
			Order o = order(b, "4", c, c.money);
			return TradeAnswer.ok("大额提前购回预约成功，预约日期" + date + "，合约编号" + c.no).head("business_no", "entrust_no").row(c.no, o.no);
		});
	}

	/** 3853: the open contracts (of a code if one is named), newest first. */
	TradeAnswer contracts(TradeRequest req) {
		TradeAccount a = req.account();
		String code = req.field("sec_code");
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*产品名称|entrust_balance*本金|annual_rate*到期年利率(%)|business_date*成交日期|expire_date*到期日期|expire_income*到期收益|ex_period_name*自动展期|business_no*合约编号")
				.head("business_no", "business_date", "expire_date", "sec_code", "sec_name", "market_code", "sec_account", "entrust_balance", "annual_rate",
						"ahead_annual_rate", "buy_back_days", "ex_period_flag", "ex_period_name", "expire_income", "bespeak_ahead_date");
		synchronized (a) {
			return TradeStockPart.newestFirst(ans, book(a).contracts, req, c -> {
				Product d = c.product;
				if (c.ended || code.length() > 0 && !code.equals(d.code)) {
					return null;
				}
				return new Object[] { c.no, c.date, c.expire, d.code, d.name, d.market, c.account, TradePledgePart.money(c.money),
						String.format(Locale.US, "%.3f", d.rate), String.format(Locale.US, "%.3f", d.aheadRate), d.days, c.renew ? "1" : "0", c.renew ? "是" : "否",
						TradePledgePart.money(c.money * d.rate * d.days / 36500), c.bespeak == 0 ? "" : String.valueOf(c.bespeak) };
			});
		}
	}

	/** 3855: the open contracts with a booked early end. */
	TradeAnswer bookings(TradeRequest req) {
		TradeAccount a = req.account();
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*产品名称|entrust_balance*本金|bespeak_ahead_date*预约日期|business_date*成交日期|expire_date*到期日期|business_no*合约编号")
				.head("business_no", "sec_code", "sec_name", "market_code", "sec_account", "entrust_balance", "business_date", "expire_date", "bespeak_ahead_date");
		List<Object[]> rows = new ArrayList<Object[]>();
		synchronized (a) {
			for (Contract c : book(a).contracts) {
				if (!c.ended && c.bespeak > 0) {
					rows.add(new Object[] { c.no, c.product.code, c.product.name, c.product.market, c.account, TradePledgePart.money(c.money), c.date, c.expire, c.bespeak });
				}
			}
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	/** 3859: the orders, newest first, between the dates if given, else today's. */
	TradeAnswer orders(TradeRequest req) {
		return list(req, false);
	}

	/** 3857: the deals (initial trades and early ends), newest first, between the dates if given, else today's. */
	TradeAnswer deals(TradeRequest req) {
		return list(req, true);
	}

	private TradeAnswer list(TradeRequest req, boolean deals) {
		TradeAccount a = req.account();
		int[] dates = TradePledgePart.dates(req);
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*产品名称|entrust_type_name*业务类型|entrust_balance*发生金额|entrust_status_name*状态|entrust_date*日期|entrust_time*时间|business_no*合约编号|sec_code*产品代码")
				.head("entrust_no", "entrust_date", "entrust_time", "business_no", "entrust_type", "entrust_type_name", "sec_code", "sec_name", "entrust_balance",
						"entrust_status_name");
		synchronized (a) {
			return TradeStockPart.newestFirst(ans, book(a).orders, req, o -> {
				if (deals && !"1".equals(o.type) && !"2".equals(o.type) || !TradePledgePart.inDates(dates, o.date)) {
					return null;
				}
				return new Object[] { o.no, o.date, String.format(Locale.US, "%06d", o.time), o.contract.no, o.type, TYPE_NAMES[Integer.parseInt(o.type)],
						o.contract.product.code, o.contract.product.name, TradePledgePart.money(o.money), "已成" };
			});
		}
	}

	/** 4421: the buy-back agreements. */
	TradeAnswer agreements(TradeRequest req) {
		synchronized (req.account()) {
			book(req.account());
		}
		return TradePledgePart.agreementList(req, "buyback");
	}
}
