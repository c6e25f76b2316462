package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The trade stand-in's fund trading part, from the funds of trade_funds.txt (its line
 * formats are given there) and each client's fund accounts, shares and positions.
 *
 * Open funds: 3407 the funds (of a company, of a code, open for subscription "41" or purchase
 * "42"), 3409 the fund companies and whether the client has an account with each, 3411 the
 * client's fund accounts, 3313 opens one; 3301 (subscription) and 3303 (purchase) take the money
 * and add the shares at the net value, 3305 redeems shares for money at the net value, 3309
 * converts shares into another fund of the same company, 3311 sets the dividend method; a request
 * needs the client's account with the fund's company, money or shares enough and the fund in the
 * right status, else it is refused with the reason. 3307 cancels a request of today that is still
 * open, undoing what it did. 3401 lists the shares, 3405 the requests (with withdraw_flag 1 those
 * still open), 3403 the confirmed ones; without dates a list is today's, with dates (yyyymmdd) the
 * days between.
 *
 * Plans: 3419 the funds that take plans, 3421 the choices of cycle, date and priority, 3317 sets
 * up a plan (an agreement), 3423 lists the client's plans, 3323 ends one.
 *
 * In-exchange funds, held as positions of the account: 3051/3031 (subscription) and 3053/3033
 * (purchase) buy whole shares at the net value with the money, 3055/3035 redeem them, 3021 gives
 * the shares that can be redeemed; ETFs: 4801 the ETFs with their least unit, 4803 the most
 * that can be bought (82) or redeemed (83), 4701 buys or redeems whole units at the current price
 * for money; graded funds: 3017 the most that can be split (80) or merged (81), 3011 splits two
 * parent shares into an A and a B share or merges them back. As with stocks, shares bought today
 * can be redeemed or sold from the next day.
 *
 * Cash management: 3415 the client's setting (the money kept back in the account), 3315 sets it.
 */
class TradeFundPart {

	static final String DATA_FILE = "trade_funds.txt";

	static class Fund {
		String code, name, ta, status, charge;
		double nav, least, planLeast;
	}

	/** An in-exchange fund, an ETF or a graded fund of the market file. */
	static class Listed {
		String market, code, status, a, b;
		double nav;
		long unit;
	}

	static class Share {
		String code, div;
		double amount, cost;
	}

	/** A request of an open fund (subscription, purchase, redemption, conversion). */
	static class Order {
		int no, date, time;
		String code, kind, transCode, largeRedeem;
		double balance, amount, transAmount, nav;
		boolean cancelled;
	}

	static class Plan {
		int no, date;
		String code, cycle, day, priority, expireType, endDate;
		double amount, total;
		boolean ended;
	}

	/** A client's fund accounts (by company), shares, requests, plans and cash setting. */
	static class Book {
		final Map<String, String> accounts = new LinkedHashMap<String, String>();
		final List<Share> shares = new ArrayList<Share>();
		final List<Order> orders = new ArrayList<Order>();
		final List<Plan> plans = new ArrayList<Plan>();
		String reserve;
		int nextNo = 1;
	}

	private static final Map<String, String> sCompanies = new LinkedHashMap<String, String>();
	private static final Map<String, Fund> sFunds = new LinkedHashMap<String, Fund>();
	private static final List<Listed> sInExchange = new ArrayList<Listed>();
	private static final List<Listed> sEtfs = new ArrayList<Listed>();
	private static final List<Listed> sGraded = new ArrayList<Listed>();
	private static final List<String[]> sClients = new ArrayList<String[]>();
	private static final Map<String, String> sPlanChoices = new LinkedHashMap<String, String>();
	private static TradeService sService;

	static void register(TradeFunctions f) throws IOException {
		sService = f.service();
		sCompanies.clear();
		sFunds.clear();
		sInExchange.clear();
		sEtfs.clear();
		sGraded.clear();
		sClients.clear();
		sPlanChoices.clear();
		for (String[] l : TradeService.lines(f.service().dataFile(DATA_FILE))) {
			if (l[0].equals("A")) {
				sCompanies.put(l[1], l[2]);
			} else if (l[0].equals("O")) {
				Fund d = new Fund();
				d.code = l[1];
				d.name = l[2];
				d.ta = l[3];
				d.nav = Double.parseDouble(l[4]);
				d.status = l[5];
				d.charge = l[6];
				d.least = Double.parseDouble(l[7]);
				d.planLeast = Double.parseDouble(l[8]);
				sFunds.put(d.code, d);
			} else if (l[0].equals("X") || l[0].equals("E") || l[0].equals("G")) {
				Listed s = new Listed();
				s.market = l[1];
				s.code = l[2];
				if (l[0].equals("X")) {
					s.nav = Double.parseDouble(l[3]);
					s.status = l[4];
					sInExchange.add(s);
				} else if (l[0].equals("E")) {
					s.unit = Long.parseLong(l[3]);
					sEtfs.add(s);
				} else {
					s.a = l[3];
					s.b = l[4];
					sGraded.add(s);
				}
			} else if (l[0].equals("Q")) {
				sPlanChoices.put(l[1], String.join("|", Arrays.copyOfRange(l, 2, l.length)));
			} else if (l[0].equals("H")) {
				TradeAccount a = f.service().account(l[1]);
				TradeAccount.Position p = new TradeAccount.Position();
				p.market = l[2];
				p.code = l[3];
				p.amount = p.available = Long.parseLong(l[4]);
				p.cost = Double.parseDouble(l[5]);
				a.positions.add(p);
			} else {
				sClients.add(l);
			}
		}
		f.put(3301, TradeFundPart::buy);
		f.put(3303, TradeFundPart::buy);
		f.put(3305, TradeFundPart::redeem);
		f.put(3307, TradeFundPart::cancel);
		f.put(3309, TradeFundPart::convert);
		f.put(3311, TradeFundPart::dividend);
		f.put(3313, TradeFundPart::openAccount);
		f.put(3315, TradeFundPart::setReserve);
		f.put(3317, TradeFundPart::setUpPlan);
		f.put(3323, TradeFundPart::endPlan);
		f.put(3401, TradeFundPart::shares);
		f.put(3403, TradeFundPart::confirmed);
		f.put(3405, TradeFundPart::requests);
		f.put(3407, TradeFundPart::funds);
		f.put(3409, TradeFundPart::companies);
		f.put(3411, TradeFundPart::accounts);
		f.put(3415, TradeFundPart::reserve);
		f.put(3419, TradeFundPart::planFunds);
		f.put(3421, TradeFundPart::planChoices);
		f.put(3423, TradeFundPart::plans);
		f.put(3031, TradeFundPart::buyListed);
		f.put(3033, TradeFundPart::buyListed);
		f.put(3051, TradeFundPart::buyListed);
		f.put(3053, TradeFundPart::buyListed);
		f.put(3035, TradeFundPart::redeemListed);
		f.put(3055, TradeFundPart::redeemListed);
		f.put(3021, TradeFundPart::redeemable);
		f.put(4801, TradeFundPart::etfs);
		f.put(4803, TradeFundPart::etfMax);
		f.put(4701, TradeFundPart::etfEntrust);
		f.put(3017, TradeFundPart::gradedMax);
		f.put(3011, TradeFundPart::gradedEntrust);
	}

	/** The client's book, its accounts, shares and cash setting from the data file the first time. */
	static Book book(TradeAccount a) {
		return a.part("fund", () -> {
			Book b = new Book();
			for (String[] l : sClients) {
				if (!l[1].equals(a.clientId)) {
					continue;
				}
				if (l[0].equals("T")) {
					b.accounts.put(l[2], l[3]);
				} else if (l[0].equals("V")) {
					Share s = new Share();
					s.code = l[2];
					s.amount = Double.parseDouble(l[3]);
					s.cost = Double.parseDouble(l[4]);
					s.div = l[5];
					b.shares.add(s);
				} else if (l[0].equals("R")) {
					b.reserve = l[2];
				}
			}
			return b;
		});
	}

	private static Share share(Book b, String code) {
		for (Share s : b.shares) {
			if (s.code.equals(code)) {
				return s;
			}
		}
		return null;
	}

	private static Share addShares(Book b, String code, double amount, double money) {
		Share s = share(b, code);
		if (s == null) {
			s = new Share();
			s.code = code;
			s.div = "1";
			b.shares.add(s);
		}
		s.cost = (s.cost * s.amount + money) / (s.amount + amount);
		s.amount = TradeStockPart.round(s.amount + amount);
		return s;
	}

	/** The refusal of a subscription (subscribe) or a purchase of a fund of that status (1 in its subscription period, 0 open), or null. */
	private static String closed(boolean subscribe, String status) {
		return (subscribe ? "1" : "0").equals(status) ? null : subscribe ? "该基金不在认购期" : "该基金当前不能申购";
	}

	private static Order order(Book b, String code, String kind, double balance, double amount, double nav) {
		Order o = new Order();
		o.no = b.nextNo++;
		o.date = Market.tradingDay(0);
		o.time = TradeStockPart.now();
		o.code = code;
		o.kind = kind;
		o.balance = balance;
		o.amount = amount;
		o.nav = nav;
		b.orders.add(o);
		return o;
	}

	// ---- open funds ----

	/** 3301 subscription, 3303 purchase: the money for shares at the net value. */
	static TradeAnswer buy(TradeRequest req) {
		boolean subscribe = req.funcId == 3301;
		String kind = subscribe ? "认购" : "申购";
		Fund d = sFunds.get(req.field("fund_code"));
		if (d == null) {
			return TradeAnswer.error("基金代码不存在");
		}
		String closed = closed(subscribe, d.status);
		if (closed != null) {
			return TradeAnswer.error(closed);
		}
		double money = TradeRequest.number(req.field("entrust_balance"));
		if (!(money > 0)) {
			return TradeAnswer.error(kind + "金额有误");
		}
		if (money < d.least) {
			return TradeAnswer.error("最低" + kind + "金额为" + money(d.least) + "元");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			if (!b.accounts.containsKey(d.ta)) {
				return TradeAnswer.error("您尚未开立" + sCompanies.get(d.ta) + "的基金账户，请先开户");
			}
			TradeAccount.Money m = a.money("0");
			if (money > m.available + 1e-6) {
				return TradeAnswer.error("可用资金不足，可用" + money(m.available) + "元");
			}
			double amount = TradeStockPart.round(money / d.nav);
			m.available -= money;
			m.balance -= money;
			addShares(b, d.code, amount, money);
			Order o = order(b, d.code, kind, money, amount, d.nav);
			return TradeAnswer.ok(kind + "委托已提交，委托编号：" + o.no + "，份额：" + shares(amount)).head("entrust_no").row(o.no);
		}
	}

	/** 3305: shares for money at the net value. */
	static TradeAnswer redeem(TradeRequest req) {
		Fund d = sFunds.get(req.field("fund_code"));
		if (d == null) {
			return TradeAnswer.error("基金代码不存在");
		}
		if (!"0".equals(d.status)) {
			return TradeAnswer.error("该基金当前不能赎回");
		}
		double amount = TradeRequest.number(req.field("entrust_amt"));
		if (!(amount > 0)) {
			return TradeAnswer.error("赎回份额有误");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			Share s = share(b, d.code);
			if (s == null || amount > s.amount + 1e-6) {
				return TradeAnswer.error("可赎份额不足，可赎" + shares(s == null ? 0 : s.amount) + "份");
			}
			double money = TradeStockPart.round(amount * d.nav);
			s.amount = TradeStockPart.round(s.amount - amount);
			TradeAccount.Money m = a.money("0");
			m.available += money;
			m.balance += money;
			Order o = order(b, d.code, "赎回", money, amount, d.nav);
			o.largeRedeem = req.field("large_redeem");
			return TradeAnswer.ok("赎回委托已提交，委托编号：" + o.no + "，金额：" + money(money)).head("entrust_no").row(o.no);
		}
	}

	/** 3309: shares of one fund into shares of another of the same company, at their net values. */
	static TradeAnswer convert(TradeRequest req) {
		Fund out = sFunds.get(req.field("fund_code")), in = sFunds.get(req.field("fund_trans_code"));
		if (out == null || in == null) {
			return TradeAnswer.error("基金代码不存在");
		}
		if (!out.ta.equals(in.ta) || out == in) {
			return TradeAnswer.error("只能转换为同一基金公司的其他基金");
		}
		if (!"0".equals(out.status) || !"0".equals(in.status)) {
			return TradeAnswer.error("该基金当前不能转换");
		}
		double amount = TradeRequest.number(req.field("entrust_amt"));
		if (!(amount > 0)) {
			return TradeAnswer.error("转换份额有误");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			Share s = share(b, out.code);
			if (s == null || amount > s.amount + 1e-6) {
				return TradeAnswer.error("可转份额不足，可转" + shares(s == null ? 0 : s.amount) + "份");
			}
			double value = TradeStockPart.round(amount * out.nav), got = TradeStockPart.round(value / in.nav);
			s.amount = TradeStockPart.round(s.amount - amount);
			addShares(b, in.code, got, value);
			Order o = order(b, out.code, "转换", value, amount, out.nav);
			o.transCode = in.code;
			o.transAmount = got;
			return TradeAnswer.ok("转换委托已提交，委托编号：" + o.no + "，转入份额：" + shares(got)).head("entrust_no").row(o.no);
		}
	}

	/** 3307: a request of today that is not cancelled is undone. */
	static TradeAnswer cancel(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			Order o = null;
			for (Order x : b.orders) {
				if (String.valueOf(x.no).equals(req.field("entrust_no")) && open(x)) {
					o = x;
				}
			}
			if (o == null) {
				return TradeAnswer.error("委托不存在或已不能撤单");
			}
			TradeAccount.Money m = a.money("0");
			if (o.kind.equals("赎回")) {
				if (o.balance > m.available + 1e-6) {
					return TradeAnswer.error("可用资金不足，不能撤单");
				}
				m.available -= o.balance;
				m.balance -= o.balance;
				addShares(b, o.code, o.amount, o.amount * o.nav);
			} else {
				Share s = share(b, o.transCode != null ? o.transCode : o.code);
				double back = o.transCode != null ? o.transAmount : o.amount;
				if (s == null || back > s.amount + 1e-6) {
					return TradeAnswer.error("份额已减少，不能撤单");
				}
				s.amount = TradeStockPart.round(s.amount - back);
				if (o.transCode != null) {
					addShares(b, o.code, o.amount, o.balance);
				} else {
					m.available += o.balance;
					m.balance += o.balance;
				}
			}
			o.cancelled = true;
			return TradeAnswer.ok("撤单成功，委托编号：" + o.no);
		}
	}

	private static boolean open(Order o) {
		return !o.cancelled && o.date == Market.tradingDay(0);
	}

	/** 3311: the dividend method (1 reinvest, 2 cash) of a fund the client holds. */
	static TradeAnswer dividend(TradeRequest req) {
		String div = req.field("div_method");
		if (!"1".equals(div) && !"2".equals(div)) {
			return TradeAnswer.error("分红方式有误");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			Share s = share(book(a), req.field("fund_code"));
			if (s == null) {
				return TradeAnswer.error("您没有持有该基金");
			}
			s.div = div;
			return TradeAnswer.ok("分红方式已设置为" + divName(div));
		}
	}

	/** 3313: an account with a fund company, a new one if no account number is given. */
	static TradeAnswer openAccount(TradeRequest req) {
		String ta = req.field("ta_code");
		if (!sCompanies.containsKey(ta)) {
			return TradeAnswer.error("基金公司不存在");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			if (b.accounts.containsKey(ta)) {
				return TradeAnswer.error("您已开立" + sCompanies.get(ta) + "的基金账户");
			}
			String account = req.field("ta_account");
			if (account.length() == 0) {
				account = ta + "0000" + a.clientId;
			}
			b.accounts.put(ta, account);
			return TradeAnswer.ok("开户成功，基金账号：" + account);
		}
	}

	/** 3407: the funds of a code, or of a company and open for subscription (41) or purchase (42). */
	static TradeAnswer funds(TradeRequest req) {
		String code = req.field("fund_code"), ta = req.field("ta_code"), type = req.field("entrust_type");
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "fund_name*基金名称|fund_code*基金代码|fund_nav*基金净值|fund_status_name*基金状态|charge_name*收费方式|min_balance*最低金额|ta_name*基金公司")
				.head("fund_code", "fund_name", "ta_code", "ta_name", "fund_nav", "fund_status", "fund_status_name", "charge_type", "charge_name", "min_balance");
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Fund d : sFunds.values()) {
			boolean typeOk = type.length() == 0 || "41".equals(type) && "1".equals(d.status) || "42".equals(type) && "0".equals(d.status);
			if (code.length() > 0 ? code.equals(d.code) : (ta.length() == 0 || ta.equals(d.ta)) && typeOk) {
				rows.add(new Object[] { d.code, d.name, d.ta, sCompanies.get(d.ta), nav(d.nav), d.status, statusName(d.status), d.charge,
						"A".equals(d.charge) ? "前端收费" : "后端收费", money(d.least) });
			}
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	/** 3409: the fund companies, is_open 1 where the client has an account. */
	static TradeAnswer companies(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok().head("ta_code", "ta_name", "is_open", "ta_account");
		List<Object[]> rows = new ArrayList<Object[]>();
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			for (Map.Entry<String, String> c : sCompanies.entrySet()) {
				String account = b.accounts.get(c.getKey());
				rows.add(new Object[] { c.getKey(), c.getValue(), account == null ? "0" : "1", account == null ? "" : account });
			}
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	/** 3411: the client's fund accounts. */
	static TradeAnswer accounts(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "ta_name*基金公司|ta_code*公司代码|ta_account*基金账号")
				.head("ta_code", "ta_name", "ta_account");
		List<Object[]> rows = new ArrayList<Object[]>();
		TradeAccount a = req.account();
		synchronized (a) {
			for (Map.Entry<String, String> c : book(a).accounts.entrySet()) {
				rows.add(new Object[] { c.getKey(), sCompanies.get(c.getKey()), c.getValue() });
			}
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	/** 3401: the client's shares, of one fund if a code is given. */
	static TradeAnswer shares(TradeRequest req) {
		String code = req.field("fund_code");
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "fund_name*基金名称|fund_code*基金代码|current_amt*份额|enable_amt*可用份额|fund_nav*基金净值|market_value*市值|cost_price*成本净值|profit*浮动盈亏|div_method_name*分红方式|ta_name*基金公司|ta_account*基金账号")
				.head("fund_code", "fund_name", "ta_code", "ta_name", "ta_account", "current_amt", "enable_amt", "fund_nav", "market_value", "cost_price",
						"profit", "div_method", "div_method_name", "fund_status_name");
		List<Object[]> rows = new ArrayList<Object[]>();
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			for (Share s : b.shares) {
				Fund d = sFunds.get(s.code);
				if (s.amount > 0 && (code.length() == 0 || code.equals(s.code))) {
					rows.add(new Object[] { d.code, d.name, d.ta, sCompanies.get(d.ta), b.accounts.get(d.ta), shares(s.amount), shares(s.amount), nav(d.nav),
							money(s.amount * d.nav), nav(s.cost), money(s.amount * (d.nav - s.cost)), s.div, divName(s.div), statusName(d.status) });
				}
			}
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	/** 3405: the requests, newest first; with withdraw_flag 1 those that can still be cancelled. */
	static TradeAnswer requests(TradeRequest req) {
		boolean open = "1".equals(req.field("withdraw_flag"));
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "fund_name*基金名称|entrust_name*业务名称|entrust_balance*委托金额|entrust_amt*委托份额|entrust_status_name*委托状态|entrust_date*委托日期|entrust_time*委托时间|entrust_no*委托编号|fund_code*基金代码")
				.head("fund_name", "entrust_name", "entrust_balance", "entrust_amt", "entrust_status_name", "entrust_date", "entrust_time", "entrust_no",
						"fund_code", "ta_code", "ta_account");
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			return TradeStockPart.newestFirst(ans, b.orders, req, o -> {
				if (open ? open(o) : TradeStockPart.inRange(req, o.date)) {
					Fund d = sFunds.get(o.code);
					return new Object[] { d.name, o.kind, money(o.balance), shares(o.amount), o.cancelled ? "已撤单" : open(o) ? "已受理" : "已确认", o.date,
							TradeStockPart.time(o.time), o.no, o.code, d.ta, b.accounts.get(d.ta) };
				}
				return null;
			});
		}
	}

	/** 3403: the confirmed requests (those not cancelled), newest first. */
	static TradeAnswer confirmed(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "fund_name*基金名称|entrust_name*业务名称|business_balance*确认金额|business_amt*确认份额|fund_nav*成交净值|business_date*确认日期|entrust_no*委托编号|fund_code*基金代码")
				.head("fund_name", "entrust_name", "business_balance", "business_amt", "fund_nav", "business_date", "entrust_no", "fund_code", "ta_account");
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			return TradeStockPart.newestFirst(ans, b.orders, req, o -> {
				if (!o.cancelled && TradeStockPart.inRange(req, o.date)) {
					Fund d = sFunds.get(o.code);
					return new Object[] { d.name, o.kind, money(o.balance), shares(o.amount), nav(o.nav), o.date, o.no, o.code, b.accounts.get(d.ta) };
				}
				return null;
			});
		}
	}

	// ---- plans ----

	/** 3419: the funds that take plans, of a code or a company if given. */
	static TradeAnswer planFunds(TradeRequest req) {
		String code = req.field("fund_code"), ta = req.field("ta_code");
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "fund_name*基金名称|fund_code*基金代码|fund_nav*基金净值|auto_balance_min*定投最低金额|fund_status_name*基金状态|ta_name*基金公司")
				.head("fund_code", "fund_name", "ta_code", "ta_name", "fund_nav", "auto_balance_min", "fund_status_name");
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Fund d : sFunds.values()) {
			if (d.planLeast > 0 && (code.length() == 0 || code.equals(d.code)) && (ta.length() == 0 || ta.equals(d.ta))) {
				rows.add(new Object[] { d.code, d.name, d.ta, sCompanies.get(d.ta), nav(d.nav), money(d.planLeast), statusName(d.status) });
			}
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	/** 3421: the choices of a plan's cycle, date and priority, key*name|key*name. */
	static TradeAnswer planChoices(TradeRequest req) {
		return TradeAnswer.ok().head("auto_inve_cycle", "auto_inve_date", "auto_inve_priori")
				.row(sPlanChoices.get("auto_inve_cycle"), sPlanChoices.get("auto_inve_date"), sPlanChoices.get("auto_inve_priori"));
	}

	/** 3317: a plan of a fund that takes plans, ending at a total (expire type 1) or a date (2). */
	static TradeAnswer setUpPlan(TradeRequest req) {
		Fund d = sFunds.get(req.field("fund_code"));
		if (d == null || !(d.planLeast > 0)) {
			return TradeAnswer.error("该基金不能定投");
		}
		double amount = TradeRequest.number(req.field("auto_inve_amt"));
		if (!(amount >= d.planLeast)) {
			return TradeAnswer.error("定投金额不能低于" + money(d.planLeast) + "元");
		}
		String cycle = req.field("auto_inve_cycle"), day = req.field("auto_inve_date"), priority = req.field("auto_inve_priori");
		if (!isChoice("auto_inve_cycle", cycle) || !isChoice("auto_inve_date", day) || !isChoice("auto_inve_priori", priority)) {
			return TradeAnswer.error("定投周期、日期或申报顺序有误");
		}
		String expireType = req.field("expire_type"), endDate = req.field("end_date");
		double total = TradeRequest.number(req.field("auto_inve_total"));
		if ("1".equals(expireType)) {
			if (!(total >= amount)) {
				return TradeAnswer.error("定投总额不能低于定投金额");
			}
			endDate = "";
		} else if ("2".equals(expireType)) {
			if (!endDate.matches("\\d{8}") || Integer.parseInt(endDate) <= Market.tradingDay(0)) {
				return TradeAnswer.error("终止日期须晚于今天");
			}
			total = 0;
		} else {
			return TradeAnswer.error("期满类型有误");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			if (!b.accounts.containsKey(d.ta)) {
				return TradeAnswer.error("您尚未开立" + sCompanies.get(d.ta) + "的基金账户，请先开户");
			}
			Plan p = new Plan();
			p.no = b.nextNo++;
			p.date = Market.tradingDay(0);
			p.code = d.code;
			p.amount = amount;
			p.cycle = cycle;
			p.day = day;
			p.priority = priority;
			p.expireType = expireType;
			p.endDate = endDate;
			p.total = total;
			b.plans.add(p);
			return TradeAnswer.ok("定投协议已签订，协议号：" + p.no).head("agree_no").row(p.no);
		}
	}

	/** 3423: the client's plans that have not ended, of a fund if given. */
	static TradeAnswer plans(TradeRequest req) {
		String code = req.field("fund_code");
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "fund_name*基金名称|fund_code*基金代码|auto_inve_amt*定投金额|auto_inve_cycle_name*定投周期|auto_inve_date_name*定投日期|expire_type_name*期满类型|auto_inve_total*定投总额|end_date*终止日期|agree_no*协议号|start_date*签约日期")
				.head("fund_code", "fund_name", "ta_code", "agree_no", "auto_inve_amt", "auto_inve_cycle", "auto_inve_cycle_name", "auto_inve_date",
						"auto_inve_date_name", "auto_inve_priori", "expire_type", "expire_type_name", "auto_inve_total", "end_date", "start_date");
		List<Object[]> rows = new ArrayList<Object[]>();
		TradeAccount a = req.account();
		synchronized (a) {
			for (Plan p : book(a).plans) {
				if (!p.ended && (code.length() == 0 || code.equals(p.code))) {
					Fund d = sFunds.get(p.code);
					rows.add(new Object[] { d.code, d.name, d.ta, p.no, money(p.amount), p.cycle, choiceName("auto_inve_cycle", p.cycle), p.day,
							choiceName("auto_inve_date", p.day), p.priority, p.expireType, "1".equals(p.expireType) ? "总额到期" : "日期到期",
							"1".equals(p.expireType) ? money(p.total) : "", p.endDate, p.date });
				}
			}
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	/** 3323: the plan of the agreement ends. */
	static TradeAnswer endPlan(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			for (Plan p : book(a).plans) {
				if (!p.ended && String.valueOf(p.no).equals(req.field("agree_no"))) {
					p.ended = true;
					return TradeAnswer.ok("定投协议已终止，协议号：" + p.no);
				}
			}
		}
		return TradeAnswer.error("定投协议不存在");
	}

	private static boolean isChoice(String field, String key) {
		return choiceName(field, key) != null;
	}

	private static String choiceName(String field, String key) {
		for (String c : sPlanChoices.get(field).split("\\|")) {
			String[] kv = c.split("\\*");
			if (kv[0].equals(key)) {
				return kv[1];
			}
		}
		return null;
	}

	// ---- cash management ----

	/** 3415: the client's cash management setting, if it has one. */
	static TradeAnswer reserve(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "client_id*客户号|fund_account*资金账号|currency_name*币种|reserve_amt*预留金额|enable_balance*可用资金")
				.head("client_id", "fund_account", "currency", "currency_name", "reserve_amt", "enable_balance");
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			if (b.reserve != null) {
				ans.row(a.clientId, a.fundAccount, "0", "人民币", b.reserve, money(a.money("0").available));
			}
		}
		return ans;
	}

	/** 3315: the money kept back from cash management. */
	static TradeAnswer setReserve(TradeRequest req) {
		double amount = TradeRequest.number(req.field("reserve_amt"));
		if (!(amount >= 0)) {
			return TradeAnswer.error("预留金额有误");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			book(a).reserve = money(amount);
		}
		return TradeAnswer.ok("预留金额已设置为" + money(amount) + "元");
	}

	// ---- in-exchange funds, ETFs and graded funds ----

	private static Listed listed(List<Listed> list, String market, String code) {
		for (Listed s : list) {
			if ((market.length() == 0 || market.equals(s.market)) && (code.equals(s.code) || code.equals(s.a) || code.equals(s.b))) {
				return s;
			}
		}
		return null;
	}

	/** The client's shareholder account of the market that the request names, or null if it is not the client's. */
	private static String holder(TradeAccount a, String market, String account) {
		for (TradeAccount.Holder h : a.holders) {
			if (h.market.equals(market) && (account.length() == 0 || account.equals(h.account))) {
				return h.account;
			}
		}
		return null;
	}

	/** Buys amount shares of a listed fund for money at price (to redeem or sell from the next day): the refusal if the money available is short, else null. */
	private static String listedBuy(TradeAccount a, Listed s, long amount, double money, double price) {
		TradeAccount.Money m = a.money("0");
		if (money > m.available + 1e-6) {
			return "可用资金不足，可用" + money(m.available) + "元";
		}
		m.available -= money;
		m.balance -= money;
		a.hold(s.market, s.code, amount, price);
		return null;
	}

	/** Redeems amount shares of a listed fund for money: the refusal if the shares available are short, else null. */
	private static String listedRedeem(TradeAccount a, Listed s, long amount, double money) {
		TradeAccount.Position p = a.position(s.market, s.code);
		if (p == null || amount > p.available) {
			return "可赎份额不足，可赎" + (p == null ? 0 : p.available) + "份";
		}
		p.amount -= amount;
		p.available -= amount;
		TradeAccount.Money m = a.money("0");
		m.available += money;
		m.balance += money;
		return null;
	}

	/** 3031/3051 subscription, 3033/3053 purchase of an in-exchange fund: whole shares at the net value. */
	static TradeAnswer buyListed(TradeRequest req) {
		boolean subscribe = req.funcId == 3031 || req.funcId == 3051;
		Listed s = listed(sInExchange, req.field("market_code"), req.field("sec_code"));
		if (s == null) {
			return TradeAnswer.error("基金代码不存在");
		}
		String closed = closed(subscribe, s.status);
		if (closed != null) {
			return TradeAnswer.error(closed);
		}
		double money = TradeRequest.number(req.field("entrust_balance"));
		long amount = money > 0 ? (long) Math.floor(money / s.nav + 1e-9) : 0;
		if (amount < 1) {
			return TradeAnswer.error("购买金额有误");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			if (holder(a, s.market, req.field("sec_account")) == null) {
				return TradeAnswer.error("股东账号有误");
			}
			double cost = TradeStockPart.round(amount * s.nav);
			String refused = listedBuy(a, s, amount, cost, s.nav);
			if (refused != null) {
				return TradeAnswer.error(refused);
			}
			return TradeAnswer.ok((subscribe ? "认购" : "申购") + "委托已提交，份额：" + amount + "，金额：" + money(cost));
		}
	}

	/** 3035/3055: in-exchange fund shares for money at the net value. */
	static TradeAnswer redeemListed(TradeRequest req) {
		Listed s = listed(sInExchange, req.field("market_code"), req.field("sec_code"));
		if (s == null) {
			return TradeAnswer.error("基金代码不存在");
		}
		long amount = (long) TradeRequest.number(req.field("entrust_amt"));
		if (amount < 1) {
			return TradeAnswer.error("赎回份额有误");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			double money = TradeStockPart.round(amount * s.nav);
			String refused = listedRedeem(a, s, amount, money);
			if (refused != null) {
				return TradeAnswer.error(refused);
			}
			return TradeAnswer.ok("赎回委托已提交，份额：" + amount + "，金额：" + money(money));
		}
	}

	/** 3021: the in-exchange fund shares that can be redeemed. */
	static TradeAnswer redeemable(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			return TradeAnswer.ok().head("enable_amt").row(available(a, req.field("market_code"), req.field("sec_code")));
		}
	}

	private static double etfPrice(Listed s) {
		return sService.price(s.market, s.code);
	}

	/** 4801: the ETFs, of a code if given. */
	static TradeAnswer etfs(TradeRequest req) {
		String code = req.field("fund_code");
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "fund_name*基金名称|fund_code*基金代码|etf_min_unint*最小申赎单位|last_price*最新价")
				.head("fund_code", "fund_name", "market_code", "etf_min_unint", "last_price");
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Listed s : sEtfs) {
			if (code.length() == 0 || code.equals(s.code)) {
				rows.add(new Object[] { s.code, sService.name(s.market, s.code), s.market, s.unit, String.format(Locale.ROOT, "%.3f", etfPrice(s)) });
			}
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	/** 4803: the most of an ETF that the money buys (82) or the position redeems (83), in whole units. */
	static TradeAnswer etfMax(TradeRequest req) {
		Listed s = listed(sEtfs, req.field("market_code"), req.field("fund_code"));
		if (s == null) {
			return TradeAnswer.error("ETF代码不存在");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			long max;
			if ("83".equals(req.field("entrust_type"))) {
				max = available(a, s.market, s.code);
			} else {
				max = (long) (a.money("0").available / etfPrice(s));
			}
			return TradeAnswer.ok().head("enable_amt").row(max / s.unit * s.unit);
		}
	}

	/** 4701: ETF purchase (82) with money at the current price, or redemption (83) for money, in whole units. */
	static TradeAnswer etfEntrust(TradeRequest req) {
		Listed s = listed(sEtfs, req.field("market_code"), req.field("fund_code"));
		if (s == null) {
			return TradeAnswer.error("ETF代码不存在");
		}
		String type = req.field("entrust_type");
		long amount = (long) TradeRequest.number(req.field("entrust_amt"));
		if (amount < 1 || amount % s.unit != 0) {
			return TradeAnswer.error("申赎份额须为最小申赎单位" + s.unit + "份的整数倍");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			if (holder(a, s.market, req.field("sec_account")) == null) {
				return TradeAnswer.error("股东账号有误");
			}
			double money = TradeStockPart.round(amount * etfPrice(s));
			if ("82".equals(type)) {
				String refused = listedBuy(a, s, amount, money, etfPrice(s));
				if (refused != null) {
					return TradeAnswer.error(refused);
				}
				return TradeAnswer.ok("ETF申购委托已提交，份额：" + amount + "，金额：" + money(money));
			} else if ("83".equals(type)) {
				String refused = listedRedeem(a, s, amount, money);
				if (refused != null) {
					return TradeAnswer.error(refused);
				}
				return TradeAnswer.ok("ETF赎回委托已提交，份额：" + amount + "，金额：" + money(money));
			}
			return TradeAnswer.error("委托类别有误");
		}
	}

	/** 3017: the most parent shares that can be split (80, an even count) or made by merging (81). */
	static TradeAnswer gradedMax(TradeRequest req) {
		Listed g = listed(sGraded, req.field("market_code"), req.field("fund_code"));
		if (g == null) {
			return TradeAnswer.error("分级基金代码不存在");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			return TradeAnswer.ok().head("enable_amt").row("81".equals(req.field("entrust_type"))
					? 2 * Math.min(available(a, g.market, g.a), available(a, g.market, g.b)) : available(a, g.market, g.code) / 2 * 2);
		}
	}

	private static long available(TradeAccount a, String market, String code) {
		TradeAccount.Position p = a.position(market, code);
		return p == null ? 0 : p.available;
	}

	/** 3011: split (80) an even number of parent shares into half as many A and B shares, or merge (81) them back. */
	static TradeAnswer gradedEntrust(TradeRequest req) {
		Listed g = listed(sGraded, req.field("market_code"), req.field("fund_code"));
		if (g == null) {
			return TradeAnswer.error("分级基金代码不存在");
		}
		String type = req.field("entrust_type");
		long amount = (long) TradeRequest.number(req.field("entrust_amt"));
		if (amount < 2 || amount % 2 != 0) {
			return TradeAnswer.error("拆分或合并数量须为2份的整数倍");
		}
		TradeAccount a = req.account();
		synchronized (a) {
			TradeAccount.Position parent = a.position(g.market, g.code);
			TradeAccount.Position pa = a.position(g.market, g.a), pb = a.position(g.market, g.b);
			if ("80".equals(type)) {
				if (parent == null || amount > parent.available) {
					return TradeAnswer.error("可拆分数量不足，可拆分" + available(a, g.market, g.code) / 2 * 2 + "份");
				}
				parent.amount -= amount;
				parent.available -= amount;
				a.hold(g.market, g.a, amount / 2, parent.cost).available += amount / 2;
				a.hold(g.market, g.b, amount / 2, parent.cost).available += amount / 2;
				return TradeAnswer.ok("拆分成功，A份额与B份额各" + amount / 2 + "份");
			} else if ("81".equals(type)) {
				if (pa == null || pb == null || amount / 2 > pa.available || amount / 2 > pb.available) {
					return TradeAnswer.error("可合并数量不足");
				}
				pa.amount -= amount / 2;
				pa.available -= amount / 2;
				pb.amount -= amount / 2;
				pb.available -= amount / 2;
				a.hold(g.market, g.code, amount, (pa.cost + pb.cost) / 2).available += amount;
				return TradeAnswer.ok("合并成功，母基金" + amount + "份");
			}
			return TradeAnswer.error("委托类别有误");
		}
	}

	// ---- lists and numbers ----

	private static String statusName(String status) {
		return "1".equals(status) ? "认购期" : "正常";
	}

	private static String divName(String div) {
		return "2".equals(div) ? "现金分红" : "红利转投";
	}

	private static String money(double v) {
		return TradeStockPart.money(v);
	}

	private static String shares(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private static String nav(double v) {
		return String.format(Locale.ROOT, "%.4f", v);
	}
}
