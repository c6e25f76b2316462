package standin.server;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The trade stand-in's Shanghai-HK connect part: orders for the Hong Kong stocks of
 * market.txt (4501), cancels (4503), votes (4505) and corporate action reports (4507); the orders
 * (4601), deals (4603), positions (4605), price steps (4607), the proposals to vote on (4613), the
 * votes cast (4615), delivery (4617), money (4619), the most an order can take (4621), the
 * corporate actions (4623 takeovers, 4625 the others by service type) and the reports made (4627)
 * of a client. The stock part's quote (2005) gives a Hong Kong stock's rates and quota left from
 * quoteFigures.
 *
 * Orders are in Hong Kong dollars, the client's money of currency 1, on a book of the client's own
 * and by the stock part's rules (TradeStockPart): a buy needs the money available and whole lots, a
 * sell the shares available (fewer than a lot only as an odd-lot order, order type 3); one that
 * crosses the current price fills whole at it (shares bought can be sold the same day), else it
 * stays open with its money or shares frozen until it is cancelled. trade_hgt.txt gives the reference rates, the daily quota (its yuan left is
 * the quota less today's buys of all clients at the buy rate), the price steps, the proposals and
 * the corporate actions (its line formats are given there). A client sees the proposals and
 * actions of the stocks it holds; a vote is taken within the proposal's days for no more shares
 * than held, a report within the action's days for no more shares than available less those
 * already reported; both are recorded with a number and listed, newest first.
 */
class TradeHgtPart {

	static final String DATA_FILE = "trade_hgt.txt";
	static final String MARKET = "8", HKD = "1", BUY = "78", SELL = "79";
	static final String[] SERVICE_TYPES = { "H63", "H64", "H65", "H66" };
	static final String[] SERVICE_NAMES = { "公司收购", "公开配售", "供股行权", "现金选择权" };
	static final String[] DECLARE_NAMES = { "申报", "撤销", "查询" };

	/** A vote cast or a corporate action reported. */
	static class Report {
		int no, date, time;
		String code, name, account;
		/** A vote: its notice and proposal and the shares for, against and abstaining. */
		String notice, proposal;
		long agree, against, abstain;
		/** A report: the action, its service type, declare type (0 report, 1 withdrawal) and shares. */
		String action, serviceType, declareType;
		long amount;
		boolean withdrawn;
	}

	/** A client's connect trading: its own book of orders and deals, its votes and reports. */
	static class Hgt {
		final TradeStockPart.Book book = new TradeStockPart.Book();
		final List<Report> votes = new ArrayList<Report>();
		final List<Report> reports = new ArrayList<Report>();
		int nextNo = 1;
	}

	private final TradeService mService;
	private final List<String[]> mSteps = new ArrayList<String[]>(), mProposals = new ArrayList<String[]>(), mActions = new ArrayList<String[]>();

	private TradeHgtPart(TradeService service) throws IOException {
		mService = service;
		for (String[] l : TradeService.lines(service.dataFile(DATA_FILE))) {
			if (l[0].equals("S")) {
				mSteps.add(l);
			} else if (l[0].equals("V")) {
				mProposals.add(l);
			} else if (l[0].equals("A")) {
				mActions.add(l);
			}
		}
	}

	static void register(TradeFunctions f) throws IOException {
		TradeHgtPart p = new TradeHgtPart(f.service());
		f.put(4501, p::entrust);
		f.put(4503, p::cancel);
		f.put(4505, p::vote);
		f.put(4507, p::report);
		f.put(4601, p::orders);
		f.put(4603, p::deals);
		f.put(4605, p::positions);
		f.put(4607, p::steps);
		f.put(4613, p::proposals);
		f.put(4615, p::votes);
		f.put(4617, p::delivery);
		f.put(4619, p::balance);
		f.put(4621, p::maxAmount);
		f.put(4623, req -> p.actions(req, "H63"));
		f.put(4625, req -> p.actions(req, req.field("service_type")));
		f.put(4627, p::reports);
	}

	static Hgt hgt(TradeAccount a) {
		return a.part("hgt", Hgt::new);
	}

	/**
	 * For the stock part's quote of a Hong Kong stock: the yuan left of today's quota, the buy and
	 * the sell reference rates times 100000.
	 */
	static long[] quoteFigures(TradeService service) throws IOException {
		double[] rates = rates(service);
		double left = 0;
		for (String[] l : TradeService.lines(service.dataFile(DATA_FILE))) {
			left += l[0].equals("Q") ? Double.parseDouble(l[1]) : 0;
		}
		for (TradeAccount a : service.accounts()) {
			synchronized (a) {
				for (TradeStockPart.Deal d : hgt(a).book.deals) {
					left -= d.date == Market.tradingDay(0) && "1".equals(d.side) ? d.price * d.amount * rates[0] : 0;
				}
			}
		}
		return new long[] { Math.round(left), Math.round(rates[0] * 100000), Math.round(rates[1] * 100000) };
	}

	/** The buy and sell reference rates of the data file. */
	static double[] rates(TradeService service) throws IOException {
		for (String[] l : TradeService.lines(service.dataFile(DATA_FILE))) {
			if (l[0].equals("R")) {
				return new double[] { Double.parseDouble(l[1]), Double.parseDouble(l[2]) };
			}
		}
		return new double[] { 1, 1 };
	}

	// ---- orders ----

	/** 4501: an order (entrust type 78 buy, 79 sell) of a Hong Kong stock in Hong Kong dollars. */
	TradeAnswer entrust(TradeRequest req) {
		TradeAccount a = req.account();
		Market.Security s = mService.security(MARKET, req.field("sec_code"));
		if (s == null) {
			return TradeAnswer.error("证券代码不存在");
		}
		String type = req.field("entrust_type");
		if (!BUY.equals(type) && !SELL.equals(type)) {
			return TradeAnswer.error("委托类别有误");
		}
		boolean buy = BUY.equals(type), oddLot = "3".equals(req.field("order_type"));
		double current = mService.price(MARKET, s.code.substring(2));
		TradeStockPart.Priced sent = TradeStockPart.priced(req, false, current);
		if (sent == null) {
			return TradeAnswer.error("委托价格或数量有误");
		}
		double price = sent.price;
		long amount = sent.amount;
		if (oddLot ? buy || amount >= s.volUnit : amount % s.volUnit != 0) {
			return TradeAnswer.error(oddLot ? "零股交易只能卖出不足一手的股份" : "委托数量须为每手股数" + s.volUnit + "的整数倍");
		}
		synchronized (a) {
			Hgt h = hgt(a);
			TradeAccount.Money money = a.money(HKD);
			TradeAccount.Position p = a.position(MARKET, s.code.substring(2));
			if (buy && price * amount > money.available + 1e-6) {
				return TradeAnswer.error("可用港币不足，最多可用" + TradeStockPart.money(money.available) + "港币");
			}
			if (!buy && (p == null || p.available < amount)) {
				return TradeAnswer.error(TradeStockPart.sellShort(p));
			}
			TradeStockPart.Order o = TradeStockPart.place(a, h.book, s, req.field("sec_account"), buy ? "1" : "2", price, amount, current);
			// Hong Kong shares bought (a buy filled at once) can be sold the same day
			if (buy && price >= current) {
				a.position(MARKET, o.code).available += amount;
			}
			return TradeStockPart.placed(o);
		}
	}

	/** 4503: cancels an open order, freeing its money or shares. */
	TradeAnswer cancel(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			return TradeStockPart.cancel(a, hgt(a).book, req.field("entrust_no"));
		}
	}

	/** 4621: the most an order at the price can take: the money available over the price in whole lots, or the shares available. */
	TradeAnswer maxAmount(TradeRequest req) {
		Market.Security s = mService.security(MARKET, req.field("sec_code"));
		if (s == null) {
			return TradeAnswer.error("证券代码不存在");
		}
		return TradeStockPart.most(req, s, SELL.equals(req.field("entrust_type")), HKD);
	}

	/** 4607: the price steps of the Hong Kong stocks. */
	TradeAnswer steps(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok().head("lowest_min_price", "upper_limit_price", "price_gap");
		for (String[] l : mSteps) {
			ans.row(l[1], l[2], l[3]);
		}
		return ans;
	}

	// ---- money and positions ----

	/** 4619: the Hong Kong dollars: money, the value of the positions, the reference rates. */
	TradeAnswer balance(TradeRequest req) throws IOException {
		TradeAccount a = req.account();
		double[] rates = rates(mService);
		synchronized (a) {
			TradeAccount.Money m = a.money(HKD);
			double value = 0, profit = 0;
			for (TradeAccount.Position p : a.positions) {
				if (MARKET.equals(p.market)) {
					double last = mService.price(p.market, p.code, p.cost);
					value += last * p.amount;
					profit += (last - p.cost) * p.amount;
				}
			}
			return TradeAnswer.ok()
					.head("currency", "current_balance", "enable_balance", "fetch_balance", "market_value", "asset_balance", "profit", "buy_rate", "sell_rate")
					.row(HKD, money(m.balance), money(m.available), money(m.available), money(value), money(m.balance + value), money(profit),
							String.format(Locale.ROOT, "%.5f", rates[0]), String.format(Locale.ROOT, "%.5f", rates[1]));
		}
	}

	/** 4605: the positions in Hong Kong stocks. */
	TradeAnswer positions(TradeRequest req) {
		TradeAccount a = req.account();
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|sec_code*证券代码|current_amt*持仓数量|enable_amt*可用数量|cost_price*成本价|last_price*最新价|market_value*市值(港币)|profit*浮动盈亏|profit_ratio*盈亏比例|sec_account*股东账号")
				.head("sec_name", "sec_code", "market_code", "sec_account", "current_amt", "enable_amt", "cost_price", "last_price", "market_value", "profit", "profit_ratio");
		List<Object[]> rows = new ArrayList<Object[]>();
		synchronized (a) {
			for (TradeAccount.Position p : a.positions) {
				if (MARKET.equals(p.market)) {
					rows.add(TradeStockPart.positionRow(mService, a, p, TradeHgtPart::price));
				}
			}
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	// ---- records ----

	/** 4601: the orders, newest first; with withdraw_flag 1 only those still open. */
	TradeAnswer orders(TradeRequest req) {
		boolean open = "1".equals(req.field("withdraw_flag"));
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|entrust_name*买卖方向|entrust_price*委托价格|entrust_amt*委托数量|business_amt*成交数量|entrust_status_name*委托状态|entrust_date*委托日期|entrust_time*委托时间|entrust_no*委托编号|sec_code*证券代码")
				.head("sec_name", "entrust_name", "entrust_price", "entrust_amt", "business_amt", "entrust_status_name", "entrust_date", "entrust_time", "entrust_no",
						"sec_code", "market_code", "sec_account");
		TradeAccount a = req.account();
		synchronized (a) {
			return TradeStockPart.newestFirst(ans, hgt(a).book.orders, req, o -> TradeStockPart.inRange(req, o.date) && (!open || !o.cancelled && o.filled == 0)
					? new Object[] { o.name, TradeStockPart.sideName(o.side), price(o.price), o.amount, o.filled, TradeStockPart.status(o), o.date,
							TradeStockPart.time(o.time), o.no, o.code, o.market, o.account }
					: null);
		}
	}

	/** 4603: the deals, newest first. */
	TradeAnswer deals(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|entrust_name*买卖方向|business_price*成交价格|business_amt*成交数量|business_balance*成交金额(港币)|business_date*成交日期|business_time*成交时间|entrust_no*委托编号|sec_code*证券代码")
				.head("sec_name", "entrust_name", "business_price", "business_amt", "business_balance", "business_date", "business_time", "entrust_no", "sec_code",
						"market_code", "sec_account");
		TradeAccount a = req.account();
		synchronized (a) {
			return TradeStockPart.newestFirst(ans, hgt(a).book.deals, req, d -> TradeStockPart.inRange(req, d.date)
					? new Object[] { d.name, TradeStockPart.sideName(d.side), price(d.price), d.amount, money(d.price * d.amount), d.date,
							TradeStockPart.time(d.time), d.no, d.code, d.market, d.account }
					: null);
		}
	}

	/** 4617: the delivery orders (the settled deals with their Hong Kong dollars), newest first. */
	TradeAnswer delivery(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|entrust_name*买卖方向|business_price*成交价格|business_amt*成交数量|business_balance*成交金额|occur_balance*清算金额|post_balance*港币余额|business_date*交收日期|sec_code*证券代码")
				.head("sec_name", "entrust_name", "business_price", "business_amt", "business_balance", "occur_balance", "post_balance", "business_date", "sec_code",
						"sec_account");
		TradeAccount a = req.account();
		synchronized (a) {
			return TradeStockPart.newestFirst(ans, hgt(a).book.deals, req, d -> TradeStockPart.inRange(req, d.date)
					? new Object[] { d.name, TradeStockPart.sideName(d.side), price(d.price), d.amount, money(d.price * d.amount),
							money(TradeStockPart.occur(d)), money(d.post), d.date, d.code, d.account }
					: null);
		}
	}

	// ---- votes and corporate actions ----

	/** The current amount held of a Hong Kong stock, 0 if none. */
	private static long held(TradeAccount a, String code) {
		TradeAccount.Position p = a.position(MARKET, code);
		return p == null ? 0 : p.amount;
	}

	/** A day of the data file (days from today) as yyyymmdd. */
	private static int day(String days) {
		return Market.ymd(LocalDate.now().plusDays(Integer.parseInt(days)));
	}

	/** The (last) line of a proposal or an action of the data file with that code and fields 3 and 4, or null. */
	private static String[] line(List<String[]> lines, String code, String f3, String f4) {
		String[] r = null;
		for (String[] l : lines) {
			if (l[2].equals(code) && l[3].equals(f3) && l[4].equals(f4)) {
				r = l;
			}
		}
		return r;
	}

	/** Whether today is within a line's first and last day (its fields at first and first + 1). */
	private static boolean open(String[] l, int first) {
		int today = day("0");
		return day(l[first]) <= today && today <= day(l[first + 1]);
	}

	/** 4613: the proposals of the meetings of the stocks the client holds, with whether it voted. */
	TradeAnswer proposals(TradeRequest req) {
		TradeAccount a = req.account();
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|sec_code*证券代码|notice_number*公告编号|prop_number*议案编号|prop_name*议案名称|begin_date*开始日期|end_date*截止日期|vote_status*投票状态")
				.head("sec_name", "sec_code", "market_code", "notice_number", "prop_number", "prop_name", "begin_date", "end_date", "vote_status");
		List<Object[]> rows = new ArrayList<Object[]>();
		synchronized (a) {
			for (String[] l : mProposals) {
				if (held(a, l[2]) > 0) {
					boolean voted = false;
					for (Report v : hgt(a).votes) {
						voted |= v.code.equals(l[2]) && v.notice.equals(l[3]) && v.proposal.equals(l[4]);
					}
					rows.add(new Object[] { mService.name(l[1], l[2]), l[2], l[1], l[3], l[4], l[5], day(l[6]), day(l[7]),
							voted ? "已投票" : open(l, 6) ? "未投票" : "已截止" });
				}
			}
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	/** 4505: a vote on a proposal, within its days, for no more shares in all than held. */
	TradeAnswer vote(TradeRequest req) {
		TradeAccount a = req.account();
		String code = req.field("sec_code");
		String[] proposal = line(mProposals, code, req.field("notice_number"), req.field("prop_number"));
		if (proposal == null) {
			return TradeAnswer.error("无此议案");
		}
		if (!open(proposal, 6)) {
			return TradeAnswer.error("不在投票期内");
		}
		Report v = new Report();
		try {
			v.agree = Long.parseLong(req.field("approv_number"));
			v.against = Long.parseLong(req.field("object_number"));
			v.abstain = Long.parseLong(req.field("default_number"));
		} catch (NumberFormatException e) {
			return TradeAnswer.error("投票数量有误");
		}
		synchronized (a) {
			long total = v.agree + v.against + v.abstain, held = held(a, code);
			if (v.agree < 0 || v.against < 0 || v.abstain < 0 || total <= 0 || total > held) {
				return TradeAnswer.error("投票数量有误，持有" + held + "股");
			}
			Hgt h = hgt(a);
			record(a, h, v, code, req.field("sec_account"));
			v.notice = proposal[3];
			v.proposal = proposal[4];
			h.votes.add(v);
			return TradeAnswer.ok("投票已申报，申报编号：" + v.no).head("entrust_no").row(v.no);
		}
	}

	/** Numbers and dates a vote or report and names its stock and account. */
	private void record(TradeAccount a, Hgt h, Report r, String code, String account) {
		r.no = h.nextNo++;
		r.date = Market.tradingDay(0);
		r.time = TradeStockPart.now();
		r.code = code;
		r.name = mService.name(MARKET, code);
		r.account = account.length() > 0 ? account : a.holderAccount(MARKET);
	}

	/** 4615: the votes cast, newest first. */
	TradeAnswer votes(TradeRequest req) {
		TradeAccount a = req.account();
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|sec_code*证券代码|notice_number*公告编号|prop_number*议案编号|approv_number*赞成数量|object_number*反对数量|default_number*弃权数量|report_date*申报日期|report_time*申报时间|report_no*申报编号|sec_account*股东账号")
				.head("sec_name", "sec_code", "notice_number", "prop_number", "approv_number", "object_number", "default_number", "report_date", "report_time",
						"report_no", "sec_account", "market_code");
		synchronized (a) {
			return TradeStockPart.newestFirst(ans, hgt(a).votes, req, v -> new Object[] { v.name, v.code, v.notice, v.proposal, v.agree, v.against, v.abstain,
					v.date, TradeStockPart.time(v.time), v.no, v.account, MARKET });
		}
	}

	/** 4623, 4625: the corporate actions of a service type on the stocks the client holds. */
	TradeAnswer actions(TradeRequest req, String serviceType) {
		TradeAccount a = req.account();
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|sec_code*证券代码|com_behav_code*行为代码|service_name*业务类型|behav_name*行为名称|price*价格(港币)|begin_date*开始日期|end_date*截止日期")
				.head("sec_name", "sec_code", "market_code", "com_behav_code", "service_type", "service_name", "behav_name", "price", "begin_date", "end_date");
		List<Object[]> rows = new ArrayList<Object[]>();
		synchronized (a) {
			for (String[] l : mActions) {
				if (l[4].equals(serviceType) && held(a, l[2]) > 0) {
					rows.add(new Object[] { mService.name(l[1], l[2]), l[2], l[1], l[3], l[4], serviceName(l[4]), l[5], l[6], day(l[7]), day(l[8]) });
				}
			}
		}
		return TradeStockPart.page(ans, rows, req.startPosition());
	}

	/**
	 * 4507: a corporate action report (declare type 0), the withdrawal of an action's reports (1),
	 * or the shares reported (2), within the action's days.
	 */
	TradeAnswer report(TradeRequest req) {
		TradeAccount a = req.account();
		String code = req.field("sec_code"), type = req.field("declare_type");
		String[] action = line(mActions, code, req.field("com_behav_code"), req.field("service_type"));
		if (action == null) {
			return TradeAnswer.error("无此公司行为");
		}
		if (!open(action, 7)) {
			return TradeAnswer.error("不在申报期内");
		}
		synchronized (a) {
			Hgt h = hgt(a);
			long reported = 0;
			for (Report r : h.reports) {
				reported += r.action.equals(action[3]) && !r.withdrawn ? r.amount : 0;
			}
			if ("2".equals(type)) {
				return TradeAnswer.ok("已申报数量：" + reported).head("declare_amt").row(reported);
			}
			Report r = new Report();
			if ("1".equals(type)) {
				if (reported == 0) {
					return TradeAnswer.error("没有可撤销的申报");
				}
				for (Report earlier : h.reports) {
					earlier.withdrawn |= earlier.action.equals(action[3]);
				}
			} else if ("0".equals(type)) {
				TradeAccount.Position p = a.position(MARKET, code);
				try {
					r.amount = Long.parseLong(req.field("declare_amt"));
				} catch (NumberFormatException e) {
					return TradeAnswer.error("申报数量有误");
				}
				long left = (p == null ? 0 : p.available) - reported;
				if (r.amount <= 0 || r.amount > left) {
					return TradeAnswer.error("申报数量有误，可申报" + Math.max(0, left) + "股");
				}
			} else {
				return TradeAnswer.error("申报类型有误");
			}
			record(a, h, r, code, req.field("sec_account"));
			r.action = action[3];
			r.serviceType = action[4];
			r.declareType = type;
			h.reports.add(r);
			return TradeAnswer.ok((r.amount > 0 ? "申报已提交" : "撤销已提交") + "，申报编号：" + r.no).head("entrust_no").row(r.no);
		}
	}

	/** 4627: the corporate action reports made, newest first. */
	TradeAnswer reports(TradeRequest req) {
		TradeAccount a = req.account();
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|sec_code*证券代码|com_behav_code*行为代码|service_name*业务类型|declare_name*申报类型|declare_amt*申报数量|status_name*状态|report_date*申报日期|report_time*申报时间|report_no*申报编号|sec_account*股东账号")
				.head("sec_name", "sec_code", "com_behav_code", "service_name", "declare_name", "declare_amt", "status_name", "report_date", "report_time", "report_no",
						"sec_account", "market_code");
		synchronized (a) {
			return TradeStockPart.newestFirst(ans, hgt(a).reports, req, r -> new Object[] { r.name, r.code, r.action, serviceName(r.serviceType),
					DECLARE_NAMES[Integer.parseInt(r.declareType)], r.amount, r.withdrawn && r.amount > 0 ? "已撤销" : "已申报", r.date, TradeStockPart.time(r.time),
					r.no, r.account, MARKET });
		}
	}

	private static String serviceName(String type) {
		for (int i = 0; i < SERVICE_TYPES.length; i++) {
			if (SERVICE_TYPES[i].equals(type)) {
				return SERVICE_NAMES[i];
			}
		}
		return type;
	}

	private static String money(double v) {
		return TradeStockPart.money(v);
	}

	/** A Hong Kong price, to the thousandth as market.txt gives them. */
	private static String price(double v) {
		return String.format(Locale.ROOT, "%.3f", v);
	}
}
