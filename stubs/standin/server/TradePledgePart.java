package standin.server;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The trade stand-in's stock pledge part, and the agreements that the pledge and the
 * quoted buy-back orders make (the buy-back itself is TradeBuybackPart's, registered from here).
 *
 * 4413 lists the client's positions in the securities of trade_pledge.txt that can be pledged (its
 * line formats are given there), with the most money their available shares can raise at the
 * current price and the security's convert ratio; 4407 gives the choices of money uses and of
 * reasons, 4409 the facts of the pledge agreement. 4301 pledges shares for money: the shares must
 * be available and the money not above what they raise, else it is refused with the reason; the
 * contract is made at once (open, "4"): the shares are held and the money is paid into the
 * account. 4303 pledges more shares to an open contract; 4305 repays it early: the money lent and
 * its interest up to the repayment date named (not before the initial date nor after the due
 * date; rate a year of 360 days) come out of the money available, the contract ends ("5") and its
 * shares are free again; 4307 moves its due date later. 4311 cancels an initial trade of today in
 * Shanghai (Shenzhen's cannot be cancelled) that nothing followed: the money goes back and the
 * contract is cancelled ("6"). 4401 lists the contracts (agr_status 4 the open ones; with dates
 * (yyyymmdd) those begun between), 4405 the orders (withdraw_flag 1 those that can be cancelled;
 * without dates today's).
 *
 * Each order makes its agreement (by contract and order type), to be signed: 4417 lists the
 * pledge agreements (of the dates and status asked), 4419 gives one's text, 4313 signs one of a
 * pledge or a buy-back, once: a second signing is refused. The contracts of the data file are
 * open, their agreements signed.
 */
class TradePledgePart {

	static final String DATA_FILE = "trade_pledge.txt";

	/** A security that can be pledged, with its terms. */
	static class Term {
		String market, code, secCat, rightCat, circCat, year, nature;
		double convert, rate, warn, lowest;
		int period;
	}

	/** A pledge contract: the shares pledged, the money lent and its dates (yyyymmdd). */
	static class Contract {
		String no, market, code, name, account, uses;
		long amount;
		double money, rate, convert;
		int period, iniDate, repurDate, orgRepurDate;
		/** 4 open, 5 ended, 6 cancelled. */
		String status = "4";
	}

	/** An order on a contract: its initial trade (1), a supply (2), an early repayment (3) or a delay (4). */
	static class Order {
		int no, date, time;
		String type;
		Contract contract;
		long amount;
		double money;
		boolean cancelled;
	}

	/** A client's contracts and orders, oldest first. */
	static class Book {
		final List<Contract> contracts = new ArrayList<Contract>();
		final List<Order> orders = new ArrayList<Order>();
		int nextNo = 1, nextOrder = 1;
	}

	/** The agreement of an order (a pledge's or a buy-back's), signed once. */
	static class Agreement {
		String kind, no, type, name, code, secName, content;
		int date, signDate;
		boolean signed;
	}

	static final String[] TYPE_NAMES = { "", "初始交易", "补充质押", "提前购回", "延期购回" };
	static final String[] AGREEMENT_NAMES = { "", "股票质押式回购交易协议书", "股票质押式回购补充质押协议", "股票质押式回购提前购回协议", "股票质押式回购延期购回协议" };

	private final TradeService mService;
	private final Map<String, Term> mTerms = new HashMap<String, Term>();
	private final Map<String, String> mChoices = new HashMap<String, String>();
	private String[] mLender;
	private final List<String[]> mPast = new ArrayList<String[]>();

	private TradePledgePart(TradeService service) throws IOException {
		mService = service;
		for (String[] l : TradeService.lines(service.dataFile(DATA_FILE))) {
			if (l[0].equals("Q")) {
				Term t = new Term();
				t.market = l[1];
				t.code = l[2];
				t.convert = Double.parseDouble(l[3]);
				t.period = Integer.parseInt(l[4]);
				t.rate = Double.parseDouble(l[5]);
				t.warn = Double.parseDouble(l[6]);
				t.lowest = Double.parseDouble(l[7]);
				t.secCat = l[8];
				t.rightCat = l[9];
				t.circCat = l[10];
				t.year = l[11];
				t.nature = l[12];
				mTerms.put(t.code, t);
			} else if (l[0].equals("U")) {
				mChoices.put(l[1], String.join("|", Arrays.copyOfRange(l, 2, l.length)));
			} else if (l[0].equals("L")) {
				mLender = l;
			} else if (l[0].equals("A")) {
				mPast.add(l);
			}
		}
	}

	static void register(TradeFunctions f) throws IOException {
		TradePledgePart p = new TradePledgePart(f.service());
		f.put(4301, p::entrust);
		f.put(4303, p::supply);
		f.put(4305, p::ahead);
		f.put(4307, p::delay);
		f.put(4311, p::cancel);
		f.put(4401, p::contracts);
		f.put(4405, p::orders);
		f.put(4407, p::choices);
		f.put(4409, p::agreementFacts);
		f.put(4413, p::positions);
		f.put(4417, p::agreements);
		f.put(4419, p::agreementText);
		f.put(4313, TradePledgePart::sign);
		TradeBuybackPart.register(f);
	}

	/** The client's book, the contracts of the data file (and their signed agreements) filled in the first time. */
	private Book book(TradeAccount a) {
		return a.part("pledge", () -> {
			Book b = new Book();
			for (String[] l : mPast) {
				Term t = mTerms.get(l[3]);
				if (!l[1].equals(a.clientId) || t == null) {
					continue;
				}
				Contract c = contract(a, b, t, Long.parseLong(l[4]), Double.parseDouble(l[5]), Market.ymd(LocalDate.now().minusDays(Integer.parseInt(l[6]))));
				Order o = order(b, "1", c, c.amount, c.money);
				o.date = c.iniDate;
				signed(agree(a, "pledge", c.no, "1", c.code, c.name, text(a, c, o), c.iniDate));
			}
			return b;
		});
	}

	private Contract contract(TradeAccount a, Book b, Term t, long amount, double money, int iniDate) {
		Contract c = new Contract();
		c.no = String.format(Locale.US, "ZY%06d", b.nextNo++);
		c.market = t.market;
		c.code = t.code;
		c.name = mService.name(t.market, t.code);
		c.account = a.holderAccount(t.market);
		c.amount = amount;
		c.money = money;
		c.rate = t.rate;
		c.convert = t.convert;
		c.period = t.period;
		c.iniDate = iniDate;
		c.repurDate = c.orgRepurDate = Market.ymd(date(iniDate).plusDays(t.period));
		b.contracts.add(c);
		return c;
	}

	private static Order order(Book b, String type, Contract c, long amount, double money) {
		Order o = new Order();
		o.no = b.nextOrder++;
		o.date = Market.tradingDay(0);
		o.time = TradeStockPart.now();
		o.type = type;
		o.contract = c;
		o.amount = amount;
		o.money = money;
		b.orders.add(o);
		return o;
	}

	// ---- agreements (both parts) ----

	/** The client's agreements, pledges' and buy-backs', oldest first. */
	static List<Agreement> agreements(TradeAccount a) {
		return a.part("agreements", () -> new ArrayList<Agreement>());
	}

	/** Makes the agreement of an order, to be signed; one made again for the same contract and type is to be signed again. */
	static Agreement agree(TradeAccount a, String kind, String no, String type, String code, String secName, String content, int date) {
		Agreement g = find(a, no, type);
		if (g == null) {
			g = new Agreement();
			agreements(a).add(g);
		}
		g.kind = kind;
		g.no = no;
		g.type = type;
		g.name = "pledge".equals(kind) ? AGREEMENT_NAMES[Integer.parseInt(type)] : "报价回购交易协议书";
		g.code = code;
		g.secName = secName;
		g.content = content;
		g.date = date;
		g.signed = false;
		return g;
	}

	/** An agreement of the data file's contracts: signed on its day. */
	static void signed(Agreement g) {
		g.signed = true;
		g.signDate = g.date;
	}

	private static Agreement find(TradeAccount a, String no, String type) {
		for (Agreement g : agreements(a)) {
			if (g.no.equals(no) && g.type.equals(type)) {
				return g;
			}
		}
		return null;
	}

	/** The agreements of a kind as 4417 and 4421 list them: of an agreement number, a status (1 to sign, 2 signed) and dates if asked. */
	static TradeAnswer agreementList(TradeRequest req, String kind) {
		TradeAccount a = req.account();
		String no = req.field("agree_no"), status = req.field("agr_status");
		int[] dates = dates(req);
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "agree_no*协议编号|agree_name*协议名称|entrust_type_name*业务类型|sec_name*证券名称|agree_date*协议日期|agr_status_name*签署状态|sign_date*签署日期")
				.head("agree_no", "agree_name", "entrust_type", "entrust_type_name", "sec_code", "sec_name", "agree_date", "agr_status", "agr_status_name", "sign_date");
		synchronized (a) {
			return TradeStockPart.newestFirst(ans, agreements(a), req, g -> {
				String st = g.signed ? "2" : "1";
				if (!g.kind.equals(kind) || no.length() > 0 && !no.equals(g.no) || status.length() > 0 && !status.equals(st)
						|| dates != null && (g.date < dates[0] || g.date > dates[1])) {
					return null;
				}
				return new Object[] { g.no, g.name, g.type, typeName(g), g.code, g.secName, g.date, st, g.signed ? "已签署" : "待签署", g.signed ? String.valueOf(g.signDate) : "" };
			});
		}
	}

	private static String typeName(Agreement g) {
		return "pledge".equals(g.kind) ? TYPE_NAMES[Integer.parseInt(g.type)] : TradeBuybackPart.TYPE_NAMES[Integer.parseInt(g.type)];
	}

	/** One agreement's text, as 4419 and 4423 give it. */
	static TradeAnswer agreementText(TradeRequest req, String kind) {
		TradeAccount a = req.account();
		synchronized (a) {
			Agreement g = find(a, req.field("agree_no"), req.field("entrust_type"));
			if (g == null || !g.kind.equals(kind)) {
				return TradeAnswer.error("协议不存在");
			}
			return TradeAnswer.ok().head("agree_no", "agree_name", "entrust_type", "agr_status", "agree_content")
					.row(g.no, g.name, g.type, g.signed ? "2" : "1", g.content);
		}
	}

	/** 4313: signs an agreement of a pledge or a buy-back, once. */
	static TradeAnswer sign(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			Agreement g = find(a, req.field("agree_no"), req.field("entrust_type"));
			if (g == null) {
				return TradeAnswer.error("协议不存在");
			}
			if (g.signed) {
				return TradeAnswer.error("协议" + g.no + "已于" + g.signDate + "签署，不能重复签署");
			}
			g.signed = true;
			g.signDate = Market.tradingDay(0);
			return TradeAnswer.ok("协议签署成功，协议编号" + g.no).head("agree_no").row(g.no);
		}
	}

	TradeAnswer agreements(TradeRequest req) {
		synchronized (req.account()) {
			book(req.account());
		}
		return agreementList(req, "pledge");
	}

	TradeAnswer agreementText(TradeRequest req) {
		return agreementText(req, "pledge");
	}

	/** The text of a pledge order's agreement. */
	private String text(TradeAccount a, Contract c, Order o) {
		String what;
		if ("1".equals(o.type)) {
			what = "甲方以" + c.name + "（" + c.code + "）" + c.amount + "股质押，融入资金" + money(c.money) + "元，年利率" + c.rate + "%，初始交易日" + c.iniDate + "，购回交易日" + c.repurDate + "。";
		} else if ("2".equals(o.type)) {
			what = "甲方补充质押" + c.name + "（" + c.code + "）" + o.amount + "股，质押股份共" + c.amount + "股。";
		} else if ("3".equals(o.type)) {
			what = "甲方于" + o.date + "提前购回，支付购回金额" + money(o.money) + "元，解除" + c.amount + "股的质押。";
		} else {
			what = "购回交易日由" + c.orgRepurDate + "延至" + c.repurDate + "。";
		}
		return "<h3>" + AGREEMENT_NAMES[Integer.parseInt(o.type)] + "</h3><p>协议编号：" + c.no + "</p><p>甲方（融入方）：" + a.name + "，资金账号"
				+ a.fundAccount + "</p><p>乙方（融出方）：" + mLender[1] + "</p><p>" + what + "</p>";
	}

	// ---- the choices and the positions ----

	/** 4407: the money uses, the reasons of early repayments and delays, and a security's period. */
	TradeAnswer choices(TradeRequest req) {
		Term t = mTerms.get(req.field("sec_code"));
		return TradeAnswer.ok().head("cap_uses", "ahead_reason", "delay_reason", "ple_period", "contract_no", "open_ple_right")
				.row(mChoices.get("cap_uses"), mChoices.get("ahead_reason"), mChoices.get("delay_reason"), t == null ? "" : t.period, "", "1");
	}

	/** 4409: the facts of the pledge agreement of a security: the client, the lender and the security. */
	TradeAnswer agreementFacts(TradeRequest req) {
		TradeAccount a = req.account();
		Term t = mTerms.get(req.field("sec_code"));
		if (t == null) {
			return TradeAnswer.error("证券" + req.field("sec_code") + "不是可质押的证券");
		}
		TradeAccount.Holder sh = a.holder("0"), sz = a.holder("1");
		return TradeAnswer.ok()
				.head("full_name", "fund_account", "sec_acc_sh", "sec_acc_sz", "unit_no_sh", "unit_no_sz", "company_name", "company_unit", "sec_code", "sec_name",
						"warn_ratio", "min_ratio", "sec_cat", "right_cate", "circ_cat", "list_year", "sec_nature", "repur_price")
				.row(a.name, a.fundAccount, sh == null ? "" : sh.account, sz == null ? "" : sz.account, sh == null ? "" : sh.seat, sz == null ? "" : sz.seat, mLender[1],
						"0".equals(t.market) ? mLender[2] : mLender[3], t.code, mService.name(t.market, t.code), number(t.warn), number(t.lowest), t.secCat, t.rightCat,
						t.circCat, t.year, t.nature, money(t.rate));
	}

	/** 4413: the client's positions that can be pledged (of a security if one is named). */
	TradeAnswer positions(TradeRequest req) {
		TradeAccount a = req.account();
		String code = req.field("sec_code");
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|sec_code*证券代码|enable_amt*可质押数量|current_amt*持仓数量|market_value*最高可融资金额|convert_ratio*折算率(%)")
				.head("sec_name", "sec_code", "market_code", "sec_account", "sec_account_type", "enable_amt", "current_amt", "market_value", "convert_ratio", "ple_period",
						"repur_price", "trd_prc");
		synchronized (a) {
			for (TradeAccount.Position p : a.positions) {
				Term t = mTerms.get(p.code);
				if (t == null || !t.market.equals(p.market) || code.length() > 0 && !code.equals(p.code)) {
					continue;
				}
				double price = mService.price(t.market, t.code);
				ans.row(mService.name(p.market, p.code), p.code, p.market, a.holderAccount(p.market), p.market, p.available, p.amount,
						money(p.available * price * t.convert / 100), number(t.convert), t.period, money(t.rate), money(price));
			}
		}
		return ans;
	}

	// ---- orders ----

	/** 4301: the initial trade: shares pledged for money, the contract made at once. */
	TradeAnswer entrust(TradeRequest req) {
		TradeAccount a = req.account();
		Term t = mTerms.get(req.field("sec_code"));
		if (t == null) {
			return TradeAnswer.error("证券" + req.field("sec_code") + "不是可质押的证券");
		}
		long amount;
		double money;
		try {
			amount = Long.parseLong(req.field("entrust_amt"));
			money = Double.parseDouble(req.field("ini_bal"));
		} catch (NumberFormatException e) {
			return TradeAnswer.error("质押股份或融资金额有误");
		}
		if (amount <= 0 || money <= 0) {
			return TradeAnswer.error("质押股份或融资金额有误");
		}
		synchronized (a) {
			Book b = book(a);
			TradeAccount.Position p = a.position(t.market, t.code);
			if (p == null || p.available < amount) {
				return TradeAnswer.error("可质押股份不足，可用" + (p == null ? 0 : p.available) + "股");
			}
			double max = amount * mService.price(t.market, t.code) * t.convert / 100;
			if (money > Math.ceil(max)) {
				return TradeAnswer.error("融资金额超过" + amount + "股可融资的" + money(max) + "元");
			}
			Contract c = contract(a, b, t, amount, money, Market.tradingDay(0));
			c.uses = req.field("cap_uses");
			p.available -= amount;
			TradeAccount.Money m = a.money("0");
			m.balance += money;
			m.available += money;
			Order o = order(b, "1", c, amount, money);
			agree(a, "pledge", c.no, "1", c.code, c.name, text(a, c, o), o.date);
			return TradeAnswer.ok("质押委托已成交，协议编号" + c.no).head("agree_no", "entrust_no").row(c.no, o.no);
		}
	}

	/** The client's open contract of the request's agreement number, or null. */
	private static Contract open(Book b, TradeRequest req) {
		for (Contract c : b.contracts) {
			if (c.no.equals(req.field("agree_no")) && "4".equals(c.status)) {
				return c;
			}
		}
		return null;
	}

	/** What a request does to an open contract of the client. */
	private interface OnContract {
		TradeAnswer answer(TradeAccount a, Book b, Contract c);
	}

	/** The answer of f to a request on the client's open contract of its agreement number; refused if there is none. */
	private TradeAnswer onOpen(TradeRequest req, OnContract f) {
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			Contract c = open(b, req);
			if (c == null) {
				return TradeAnswer.error("协议" + req.field("agree_no") + "不存在或已了结");
			}
			return f.answer(a, b, c);
		}
	}

	/** 4303: more shares pledged to an open contract. */
	TradeAnswer supply(TradeRequest req) {
		return onOpen(req, (a, b, c) -> {
			long amount;
			try {
				amount = Long.parseLong(req.field("entrust_amt"));
			} catch (NumberFormatException e) {
				amount = 0;
			}
			if (amount <= 0) {
				return TradeAnswer.error("补充股份有误");
			}
			TradeAccount.Position p = a.position(c.market, c.code);
			if (p == null || p.available < amount) {
				return TradeAnswer.error("可质押股份不足，可用" + (p == null ? 0 : p.available) + "股");
			}
			p.available -= amount;
			c.amount += amount;
			Order o = order(b, "2", c, amount, 0);
			agree(a, "pledge", c.no, "2", c.code, c.name, text(a, c, o), o.date);
			return TradeAnswer.ok("补充质押已成交，协议编号" + c.no).head("agree_no", "entrust_no").row(c.no, o.no);
		});
	}

	/** 4305: an early repayment: the money lent and its interest up to the date named, the contract ended. */
	TradeAnswer ahead(TradeRequest req) {
		return onOpen(req, (a, b, c) -> {
			int date = parseDate(req.field("est_repur_date"));
			if (date < c.iniDate || date > c.repurDate) {
				return TradeAnswer.error("提前购回日期须在初始交易日" + c.iniDate + "与到期日" + c.repurDate + "之间");
			}
			double due = TradeStockPart.round(c.money + c.money * ChronoUnit.DAYS.between(date(c.iniDate), date(date)) * c.rate / 36000);
			TradeAccount.Money m = a.money("0");
			if (due > m.available + 1e-6) {
				return TradeAnswer.error("可用资金不足，购回需" + money(due) + "元，可用" + money(m.available) + "元");
			}
			m.balance -= due;
			m.available -= due;
			TradeAccount.Position p = a.position(c.market, c.code);
			if (p != null) {
				p.available += c.amount;
			}
			c.status = "5";
			Order o = order(b, "3", c, c.amount, due);
			agree(a, "pledge", c.no, "3", c.code, c.name, text(a, c, o), o.date);
			return TradeAnswer.ok("提前购回已成交，支付" + money(due) + "元，协议编号" + c.no).head("agree_no", "entrust_no").row(c.no, o.no);
		});
	}

	/** 4307: a delay: the open contract's due date moved later. */
	TradeAnswer delay(TradeRequest req) {
		return onOpen(req, (a, b, c) -> {
			int date = parseDate(req.field("est_repur_date"));
			if (date <= c.repurDate) {
				return TradeAnswer.error("延期后的到期日须晚于原到期日" + c.repurDate);
			}
			c.repurDate = date;
			Order o = order(b, "4", c, c.amount, c.money);
			agree(a, "pledge", c.no, "4", c.code, c.name, text(a, c, o), o.date);
			return TradeAnswer.ok("延期购回已成交，新到期日" + date + "，协议编号" + c.no).head("agree_no", "entrust_no").row(c.no, o.no);
		});
	}

	/** Whether an order is an initial trade of today in Shanghai that nothing followed, which 4311 can cancel. */
	private static boolean cancellable(Book b, Order o) {
		if (o.cancelled || !"1".equals(o.type) || o.date != Market.tradingDay(0) || !"4".equals(o.contract.status) || !"0".equals(o.contract.market)) {
			return false;
		}
		for (Order x : b.orders) {
			if (x != o && x.contract == o.contract) {
				return false;
			}
		}
		return true;
	}

	/** 4311: cancels an initial trade of today, undoing its contract. */
	TradeAnswer cancel(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			Book b = book(a);
			for (Order o : b.orders) {
				if (!"1".equals(o.type) || !o.contract.no.equals(req.field("agree_no"))) {
					continue;
				}
				if (!"0".equals(o.contract.market)) {
					return TradeAnswer.error("深圳市场的质押委托不能撤单");
				}
				if (!cancellable(b, o)) {
					return TradeAnswer.error("协议" + o.contract.no + "的质押委托不能撤单");
				}
				TradeAccount.Money m = a.money("0");
				if (o.money > m.available + 1e-6) {
					return TradeAnswer.error("可用资金不足" + money(o.money) + "元，不能撤单");
				}
				m.balance -= o.money;
				m.available -= o.money;
				a.position(o.contract.market, o.contract.code).available += o.contract.amount;
				o.cancelled = true;
				o.contract.status = "6";
				agreements(a).remove(find(a, o.contract.no, "1"));
				return TradeAnswer.ok("撤单成功，协议编号" + o.contract.no).head("ret_code", "ret_msg", "entrust_no").row("0", "撤单成功", o.no);
			}
			return TradeAnswer.error("协议" + req.field("agree_no") + "的质押委托不存在");
		}
	}

	// ---- lists ----

	/** 4401: the contracts, newest first: the open ones (agr_status 4) or all, begun between the dates if given. */
	TradeAnswer contracts(TradeRequest req) {
		TradeAccount a = req.account();
		boolean open = "4".equals(req.field("agr_status"));
		String code = req.field("sec_code"), no = req.field("agree_no");
		int[] dates = dates(req);
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "agree_no*协议编号|sec_name*证券名称|ple_amt*质押数量|ini_bal*融资金额|ini_date*初始交易日|repur_date*到期日|repur_price*年利率(%)|repur_balance*到期购回金额|agr_status_name*合约状态|sec_code*证券代码")
				.head("agree_no", "sec_name", "sec_code", "market_code", "sec_account", "ple_amt", "ini_bal", "ini_date", "repur_date", "org_repur_date", "ple_period",
						"repur_price", "repur_balance", "convert_ratio", "cap_uses", "serial_no", "agr_status", "agr_status_name");
		synchronized (a) {
			return TradeStockPart.newestFirst(ans, book(a).contracts, req, c -> {
				if (open && !"4".equals(c.status) || code.length() > 0 && !code.equals(c.code) || no.length() > 0 && !no.equals(c.no)
						|| dates != null && (c.iniDate < dates[0] || c.iniDate > dates[1])) {
					return null;
				}
				long days = ChronoUnit.DAYS.between(date(c.iniDate), date(c.repurDate));
				return new Object[] { c.no, c.name, c.code, c.market, c.account, c.amount, money(c.money), c.iniDate, c.repurDate, c.orgRepurDate, days,
						money(c.rate), money(c.money + c.money * days * c.rate / 36000), number(c.convert), c.uses, c.no.substring(2), c.status,
						"4".equals(c.status) ? "未了结" : "5".equals(c.status) ? "已了结" : "已撤销" };
			});
		}
	}

	/** 4405: the orders, newest first: those that can be cancelled (withdraw_flag 1) or all; between the dates if given, else today's. */
	TradeAnswer orders(TradeRequest req) {
		TradeAccount a = req.account();
		boolean withdraw = "1".equals(req.field("withdraw_flag"));
		int[] dates = dates(req);
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|entrust_type_name*业务类型|entrust_amt*质押数量|entrust_balance*发生金额|entrust_status_name*委托状态|entrust_date*委托日期|entrust_time*委托时间|agree_no*协议编号|sec_code*证券代码")
				.head("entrust_no", "entrust_date", "entrust_time", "agree_no", "entrust_type", "entrust_type_name", "sec_code", "sec_name", "market_code", "sec_account",
						"entrust_amt", "entrust_balance", "entrust_status_name");
		synchronized (a) {
			Book b = book(a);
			return TradeStockPart.newestFirst(ans, b.orders, req, o -> {
				if (withdraw && !cancellable(b, o) || !inDates(dates, o.date)) {
					return null;
				}
				Contract c = o.contract;
				return new Object[] { o.no, o.date, String.format(Locale.US, "%06d", o.time), c.no, o.type, TYPE_NAMES[Integer.parseInt(o.type)], c.code, c.name,
						c.market, c.account, o.amount, money(o.money), o.cancelled ? "已撤" : "已成" };
			});
		}
	}

	// ---- helpers ----

	/** The request's start and end dates (yyyymmdd), or null if it has none. */
	static int[] dates(TradeRequest req) {
		String s = req.field("start_date"), e = req.field("end_date");
		if (s.length() == 0 || e.length() == 0) {
			return null;
		}
		return new int[] { parseDate(s), parseDate(e) };
	}

	/** Whether a date is within dates (of dates(req)), or today without dates. */
	static boolean inDates(int[] dates, int date) {
		return dates == null ? date == Market.tradingDay(0) : date >= dates[0] && date <= dates[1];
	}

	static int parseDate(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static LocalDate date(int ymd) {
		return LocalDate.of(ymd / 10000, ymd / 100 % 100, ymd % 100);
	}

	static String money(double v) {
		return TradeStockPart.money(v);
	}

	/** A ratio as the pages show it: whole numbers without decimals. */
	static String number(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
	}
}
