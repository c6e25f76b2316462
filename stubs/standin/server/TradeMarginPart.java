package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The trade stand-in's margin trading part: a margin client's credit (the financing and
 * short-selling limits of trade_margin.txt), its contracts and the securities it may trade on
 * credit. Collateral is bought and sold with the stock part's orders (3007 in the margin business,
 * on the client's credit money and positions); this part takes the credit orders (3501: 61
 * financed buy, 64 short sell, 63 buy to return shares, 62 sell to repay), cash and stock
 * repayments (3503, 3505), collateral transfers between the client's ordinary and credit accounts
 * (3507), cancels (3509, 3511), the most an order can take (3515), the client's information (3215)
 * and the margin queries (3601 to 3641), computed from the client's money, positions, orders and
 * deals (the stock part's book) and contracts.
 *
 * A financed buy needs a financing object and the financing limit left (the limit less the debts
 * and the open financed buys); its fill opens a contract that owes the money and the shares
 * bought are held as collateral. A short sell needs a short-selling object, shares the broker can
 * lend (those of trade_margin.txt less what is lent or ordered) and the short-selling limit left
 * (counted at the sale prices); its proceeds go to the money and its contract owes the shares.
 * Orders fill or stay open as the stock part's do. Repayments pay the oldest contracts first: cash
 * and the proceeds of a sell to repay pay the financing debts, shares bought or returned pay the
 * short sales of their security. Collateral moves out only while the assets stay at 300% of the
 * debts. No interest or fees are charged.
 */
class TradeMarginPart {

	static final String DATA_FILE = "trade_margin.txt";

	/** A security that may be traded on credit or held as collateral. */
	static class Credited {
		String market, code;
		/** The margin ratios of a financed buy and a short sell, NaN where it is not allowed. */
		double financing, shortSelling;
		/** The share of its value that counts as margin. */
		double collateral;
		/** The shares the broker can lend. */
		long lendable;
	}

	/** A financing contract (it owes money) or a short-selling one (it owes shares), opened by a fill. */
	static class Contract {
		int no, date;
		boolean financing;
		String market, code, name, account;
		double price;
		long amount;
		/** What is still owed: money for financing, shares for short selling. */
		double owed;

		double total() {
			return financing ? price * amount : amount;
		}
	}

	/** A collateral transfer, done at once: 65 from the ordinary account in, 66 out to it; numbered as the orders are. */
	static class Transfer {
		int no, date, time;
		String type, market, code, name, account, common;
		long amount;
	}

	/** A client's credit. */
	static class Credit {
		double financingLimit, shortLimit, financingRate, shortRate;
		final List<Contract> contracts = new ArrayList<Contract>();
		final List<Transfer> transfers = new ArrayList<Transfer>();
		int nextNo = 1;
	}

	private final TradeService mService;
	/** The stock part's orders, deals and lists, on the same books. */
	private final TradeStockPart mStock;
	/** The credit of the data file by client id: limit, limit, rate, rate. */
	private final Map<String, double[]> mLimits = new LinkedHashMap<String, double[]>();
	private final Map<String, Credited> mCredited = new LinkedHashMap<String, Credited>();

	private TradeMarginPart(TradeService service) throws IOException {
		mService = service;
		mStock = new TradeStockPart(service);
		for (String[] l : TradeService.lines(service.dataFile(DATA_FILE))) {
			if (l[0].equals("L")) {
				mLimits.put(l[1], new double[] { Double.parseDouble(l[2]), Double.parseDouble(l[3]), Double.parseDouble(l[4]), Double.parseDouble(l[5]) });
			} else if (l[0].equals("O")) {
				Credited c = new Credited();
				c.market = l[1];
				c.code = l[2];
				c.financing = l[3].length() > 0 ? Double.parseDouble(l[3]) : Double.NaN;
				c.shortSelling = l[4].length() > 0 ? Double.parseDouble(l[4]) : Double.NaN;
				c.collateral = Double.parseDouble(l[5]);
				c.lendable = Long.parseLong(l[6]);
				mCredited.put(c.market + c.code, c);
			}
		}
	}

	static void register(TradeFunctions f) throws IOException {
		TradeMarginPart p = new TradeMarginPart(f.service());
		f.put(3215, p::userInfo);
		f.put(3501, p::entrust);
		f.put(3503, p::repayCash);
		f.put(3505, p::returnShares);
		f.put(3507, p::transfer);
		f.put(3509, p::cancel);
		f.put(3511, p::cancelTransfer);
		f.put(3515, p::maxAmount);
		f.put(3601, p::assets);
		f.put(3603, p.mStock::balance);
		f.put(3605, p.mStock::positions);
		f.put(3607, p.mStock::deals);
		f.put(3609, p.mStock::orders);
		f.put(3611, p.mStock::moneyFlow);
		f.put(3613, p.mStock::delivery);
		f.put(3615, req -> p.contracts(req, true));
		f.put(3617, req -> p.contracts(req, false));
		f.put(3619, req -> p.credited(req, true));
		f.put(3621, req -> p.credited(req, false));
		f.put(3623, p::lendable);
		f.put(3629, p::transfers);
		f.put(3631, p::financingLimit);
		f.put(3633, p::shortLimits);
		f.put(3635, p::financingDebt);
		f.put(3637, p::shortDebts);
		f.put(3639, p::margin);
		f.put(3641, p::accountInfo);
	}

	/** The client's credit, its limits from the data file the first time (none for a client it lacks). */
	Credit credit(TradeAccount a) {
		return a.part("margin", () -> {
			Credit c = new Credit();
			double[] l = mLimits.get(a.clientId);
			if (l != null) {
				c.financingLimit = l[0];
				c.shortLimit = l[1];
				c.financingRate = l[2];
				c.shortRate = l[3];
			}
			return c;
		});
	}

	// ---- the state the rules read ----

	private static boolean isOpen(TradeStockPart.Order o) {
		return !o.cancelled && o.filled == 0;
	}

	/** The financing limit in use: the money owed and the open financed buys. */
	double financingUsed(TradeAccount a) {
		return withOpen(a, "61", financingDebt(a));
	}

	/** The short-selling limit in use: the shares owed at their sale prices and the open short sells. */
	double shortUsed(TradeAccount a) {
		double r = 0;
		for (Contract c : credit(a).contracts) {
			if (!c.financing) {
				r += c.owed * c.price;
			}
		}
		return withOpen(a, "64", r);
	}

	/** r with the value (price times amount) of the client's open orders of an entrust type added. */
	private double withOpen(TradeAccount a, String side, double r) {
		for (TradeStockPart.Order o : mStock.book(a).orders) {
			if (side.equals(o.side) && isOpen(o)) {
				r += o.price * o.amount;
			}
		}
		return r;
	}

	/** The money owed on the financing contracts. */
	double financingDebt(TradeAccount a) {
		double r = 0;
		for (Contract c : credit(a).contracts) {
			if (c.financing) {
				r += c.owed;
			}
		}
		return r;
	}

	/** The shares of a security owed on the short-selling contracts. */
	long sharesOwed(TradeAccount a, String market, String code) {
		long r = 0;
		for (Contract c : credit(a).contracts) {
			if (!c.financing && c.market.equals(market) && c.code.equals(code)) {
				r += (long) c.owed;
			}
		}
		return r;
	}

	/** The shares of a security the broker can still lend: the data file's less those owed and ordered by all margin clients. */
	long lendable(Credited s) {
		long r = s.lendable;
		for (TradeAccount a : mService.accounts()) {
			if (a.loginType == 2) {
				r -= sharesOwed(a, s.market, s.code);
				for (TradeStockPart.Order o : mStock.book(a).orders) {
					if ("64".equals(o.side) && isOpen(o) && o.market.equals(s.market) && o.code.equals(s.code)) {
						r -= o.amount;
					}
				}
			}
		}
		return Math.max(0, r);
	}

	/** The client's sums: {market value, position profit, money owed, value of the shares owed, their profit, assets, debts}. */
	double[] sums(TradeAccount a) {
		double value = 0, profit = 0, financing = 0, shortValue = 0, shortProfit = 0;
		for (TradeAccount.Position p : a.positions) {
			double last = mService.price(p.market, p.code, p.cost);
			value += last * p.amount;
			profit += (last - p.cost) * p.amount;
		}
		for (Contract c : credit(a).contracts) {
			if (c.financing) {
				financing += c.owed;
			} else {
				double last = mService.price(c.market, c.code, c.price);
				shortValue += last * c.owed;
				shortProfit += (c.price - last) * c.owed;
			}
		}
		double assets = a.money("0").balance + value;
		return new double[] { value, profit, financing, shortValue, shortProfit, assets, financing + shortValue };
	}

	/** The maintenance ratio (assets over debts) as the queries give it, "--" without debts. */
	private static String ratio(double assets, double debts) {
		return debts < 0.005 ? "--" : String.format(Locale.ROOT, "%.2f%%", assets / debts * 100);
	}

	// ---- orders ----

	/**
	 * 3501: a credit order (entrust_type 61, 62, 63 or 64). Refused when the security is unknown or
	 * not allowed for it, price or amount is not above 0, or the limit, the lendable shares, the
	 * money, the shares or the debt it needs are short; else it fills at the current price if it
	 * crosses it, or stays open holding what it needs.
	 */
	synchronized TradeAnswer entrust(TradeRequest req) {
		TradeAccount a = req.account();
		Market.Security s = mStock.security(req.field("market_code"), req.field("sec_code"));
		if (s == null) {
			return TradeAnswer.error("证券代码不存在");
		}
		String market = TradeStockPart.marketOf(s), code = s.code.substring(2), type = req.field("entrust_type");
		if (!"61".equals(type) && !"62".equals(type) && !"63".equals(type) && !"64".equals(type)) {
			return TradeAnswer.error("委托类别有误");
		}
		double price, current = mService.price(market, code);
		long amount;
		try {
			price = req.field("market_order_type").length() > 0 ? current : Double.parseDouble(req.field("entrust_price"));
			amount = Long.parseLong(req.field("entrust_amt"));
		} catch (NumberFormatException e) {
			return TradeAnswer.error("委托价格或数量有误");
		}
		if (price <= 0 || amount <= 0) {
			return TradeAnswer.error("委托价格或数量有误");
		}
		Credited cs = mCredited.get(market + code);
		synchronized (a) {
			Credit c = credit(a);
			TradeAccount.Money money = a.money("0");
			TradeAccount.Position p = a.position(market, code);
			if ("61".equals(type)) {
				if (cs == null || Double.isNaN(cs.financing)) {
					return TradeAnswer.error(s.name + "不是融资标的");
				}
				double left = c.financingLimit - financingUsed(a);
				if (price * amount > left + 1e-6) {
					return TradeAnswer.error("融资额度不足，可用额度" + TradeStockPart.money(left) + "元");
				}
			} else if ("64".equals(type)) {
				if (cs == null || Double.isNaN(cs.shortSelling)) {
					return TradeAnswer.error(s.name + "不是融券标的");
				}
				long lendable = lendable(cs);
				if (amount > lendable) {
					return TradeAnswer.error("券源不足，可融" + lendable + "股");
				}
				double left = c.shortLimit - shortUsed(a);
				if (price * amount > left + 1e-6) {
					return TradeAnswer.error("融券额度不足，可用额度" + TradeStockPart.money(left) + "元");
				}
			} else if ("63".equals(type)) {
				long owed = sharesOwed(a, market, code);
				if (owed == 0) {
					return TradeAnswer.error("没有" + s.name + "的融券负债");
				}
				if (amount > owed) {
					return TradeAnswer.error("买券数量超过需还数量" + owed + "股");
				}
				if (price * amount > money.available + 1e-6) {
					return TradeAnswer.error(TradeStockPart.moneyShort(money.available));
				}
				money.available -= price * amount;
			} else {
				if (financingDebt(a) < 0.005) {
					return TradeAnswer.error("没有需偿还的融资负债");
				}
				if (p == null || p.available < amount) {
					return TradeAnswer.error(TradeStockPart.sellShort(p));
				}
				p.available -= amount;
			}
			TradeStockPart.Book b = mStock.book(a);
			TradeStockPart.Order o = TradeStockPart.order(a, b, s, req.field("sec_account"), type, price, amount);
			boolean buy = "61".equals(type) || "63".equals(type);
			if (buy ? price >= current : price <= current) {
				fill(a, b, o, current);
			}
			return TradeStockPart.placed(o);
		}
	}

	/** Fills a credit order whole at price: the shares, the money and the contracts move as its type says. */
	private void fill(TradeAccount a, TradeStockPart.Book b, TradeStockPart.Order o, double price) {
		TradeAccount.Money money = a.money("0");
		double value = price * o.amount, cash = 0;
		if ("61".equals(o.side)) {
			a.hold(o.market, o.code, o.amount, price);
			open(a, o, price, true);
		} else if ("64".equals(o.side)) {
			open(a, o, price, false);
			cash = value;
		} else if ("63".equals(o.side)) {
			money.available += o.price * o.amount;
			cash = -value;
			long rest = returnShares(a, o.market, o.code, o.amount);
			if (rest > 0) {
				a.hold(o.market, o.code, rest, price);
			}
		} else {
			TradeAccount.Position p = a.position(o.market, o.code);
			p.amount -= o.amount;
			if (p.amount == 0) {
				a.positions.remove(p);
			}
			cash = value - repay(a, value);
		}
		money.balance += cash;
		money.available += cash;
		TradeStockPart.deal(b, o, price, money.balance).cash = cash;
	}

	/** Opens the contract of a filled financed buy or short sell. */
	private void open(TradeAccount a, TradeStockPart.Order o, double price, boolean financing) {
		Credit cr = credit(a);
		Contract c = new Contract();
		c.no = cr.nextNo++;
		c.date = o.date;
		c.financing = financing;
		c.market = o.market;
		c.code = o.code;
		c.name = o.name;
		c.account = o.account;
		c.price = price;
		c.amount = o.amount;
		c.owed = c.total();
		cr.contracts.add(c);
	}

	/** Pays the financing contracts, the oldest first, with up to money; what it paid. */
	private double repay(TradeAccount a, double money) {
		double paid = 0;
		for (Contract c : credit(a).contracts) {
			if (c.financing && c.owed > 0 && money - paid > 0) {
				double pay = Math.min(c.owed, money - paid);
				c.owed = Math.abs(c.owed - pay) < 0.005 ? 0 : c.owed - pay;
				paid += pay;
			}
		}
		return paid;
	}

	/** Returns shares of a security to its short-selling contracts, the oldest first; the shares left over. */
	private long returnShares(TradeAccount a, String market, String code, long shares) {
		for (Contract c : credit(a).contracts) {
			if (!c.financing && c.market.equals(market) && c.code.equals(code) && c.owed > 0 && shares > 0) {
				long give = Math.min((long) c.owed, shares);
				c.owed -= give;
				shares -= give;
			}
		}
		return shares;
	}

	/** 3503: repays the financing debts with money available (entrust_balance); beyond the debts it pays only them. */
	synchronized TradeAnswer repayCash(TradeRequest req) {
		TradeAccount a = req.account();
		double amount;
		try {
			amount = Double.parseDouble(req.field("entrust_balance"));
		} catch (NumberFormatException e) {
			return TradeAnswer.error("还款金额有误");
		}
		if (amount <= 0) {
			return TradeAnswer.error("还款金额有误");
		}
		synchronized (a) {
			TradeAccount.Money money = a.money("0");
			if (financingDebt(a) < 0.005) {
				return TradeAnswer.error("没有需偿还的融资负债");
			}
			if (amount > money.available + 1e-6) {
				return TradeAnswer.error(TradeStockPart.moneyShort(money.available));
			}
			double paid = repay(a, amount);
			money.balance -= paid;
			money.available -= paid;
			return TradeAnswer.ok("还款成功，归还融资负债" + TradeStockPart.money(paid) + "元，尚欠" + TradeStockPart.money(financingDebt(a)) + "元");
		}
	}

	/** 3505: returns shares held (entrust_amt) to the short sales of their security, at most the shares owed. */
	synchronized TradeAnswer returnShares(TradeRequest req) {
		TradeAccount a = req.account();
		Market.Security s = mStock.security(req.field("market_code"), req.field("sec_code"));
		if (s == null) {
			return TradeAnswer.error("证券代码不存在");
		}
		String market = TradeStockPart.marketOf(s), code = s.code.substring(2);
		long amount;
		try {
			amount = Long.parseLong(req.field("entrust_amt"));
		} catch (NumberFormatException e) {
			return TradeAnswer.error("还券数量有误");
		}
		if (amount <= 0) {
			return TradeAnswer.error("还券数量有误");
		}
		synchronized (a) {
			long owed = sharesOwed(a, market, code);
			TradeAccount.Position p = a.position(market, code);
			if (owed == 0) {
				return TradeAnswer.error("没有" + s.name + "的融券负债");
			}
			if (amount > owed) {
				return TradeAnswer.error("还券数量超过需还数量" + owed + "股");
			}
			if (p == null || p.available < amount) {
				return TradeAnswer.error("可用数量不足，可用" + (p == null ? 0 : p.available) + "股");
			}
			p.amount -= amount;
			p.available -= amount;
			if (p.amount == 0) {
				a.positions.remove(p);
			}
			returnShares(a, market, code, amount);
			return TradeAnswer.ok("还券成功，归还" + s.name + amount + "股，尚欠" + sharesOwed(a, market, code) + "股");
		}
	}

	/**
	 * 3507: moves collateral between the client's ordinary account (the client of sec_acc_common)
	 * and its credit account: 65 in, 66 out. Refused for a security that is no collateral, shares
	 * short, or (out) when the assets left would fall under 300% of the debts.
	 */
	synchronized TradeAnswer transfer(TradeRequest req) {
		TradeAccount a = req.account();
		Market.Security s = mStock.security(req.field("market_code"), req.field("sec_code"));
		if (s == null) {
			return TradeAnswer.error("证券代码不存在");
		}
		String market = TradeStockPart.marketOf(s), code = s.code.substring(2), type = req.field("entrust_type");
		if (!"65".equals(type) && !"66".equals(type)) {
			return TradeAnswer.error("划转方向有误");
		}
		if (!mCredited.containsKey(market + code)) {
			return TradeAnswer.error(s.name + "不是担保证券");
		}
		long amount;
		try {
			amount = Long.parseLong(req.field("entrust_amt"));
		} catch (NumberFormatException e) {
			return TradeAnswer.error("划转数量有误");
		}
		if (amount <= 0) {
			return TradeAnswer.error("划转数量有误");
		}
		TradeAccount common = null;
		for (TradeAccount o : mService.accounts()) {
			if (o.loginType == 1 && o.idNo.equals(a.idNo)) {
				for (TradeAccount.Holder h : o.holders) {
					if (h.account.equals(req.field("sec_acc_common"))) {
						common = o;
					}
				}
			}
		}
		if (common == null) {
			return TradeAnswer.error("普通股东账号不存在");
		}
		synchronized (a) {
			synchronized (common) {
				boolean in = "65".equals(type);
				TradeAccount from = in ? common : a, to = in ? a : common;
				TradeAccount.Position p = from.position(market, code);
				if (p == null || p.available < amount) {
					return TradeAnswer.error((in ? "普通" : "信用") + "账户可划转数量不足，可划转" + (p == null ? 0 : p.available) + "股");
				}
				if (!in) {
					double[] sum = sums(a);
					if (sum[6] > 0.005 && sum[5] - mService.price(market, code, p.cost) * amount < sum[6] * 3) {
						return TradeAnswer.error("划出后维持担保比例将低于300%，不能划出");
					}
				}
				p.amount -= amount;
				p.available -= amount;
				if (p.amount == 0) {
					from.positions.remove(p);
				}
				// moved shares can be sold at once
				to.hold(market, code, amount, p.cost).available += amount;
				Transfer t = new Transfer();
				t.no = mStock.book(a).nextNo++;
				t.date = Market.tradingDay(0);
				t.time = TradeStockPart.now();
				t.type = type;
				t.market = market;
				t.code = code;
				t.name = s.name;
				t.account = a.holderAccount(market);
				t.common = req.field("sec_acc_common");
				t.amount = amount;
				credit(a).transfers.add(t);
				return TradeAnswer.ok("划转成功，委托编号：" + t.no).head("entrust_no").row(t.no);
			}
		}
	}

	/** 3509: cancels an open credit order, freeing the money or shares it held (its limit is free once it is not open); other orders as the stock part cancels them. */
	TradeAnswer cancel(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (this) {
			synchronized (a) {
				for (TradeStockPart.Order o : mStock.book(a).orders) {
					if (String.valueOf(o.no).equals(req.field("entrust_no")) && o.side.length() == 2) {
						if (!isOpen(o)) {
							return TradeAnswer.error("委托" + o.no + "已" + TradeStockPart.status(o) + "，不能撤单");
						}
						o.cancelled = true;
						if ("63".equals(o.side)) {
							a.money("0").available += o.price * o.amount;
						} else if ("62".equals(o.side)) {
							a.position(o.market, o.code).available += o.amount;
						}
						return TradeAnswer.ok("撤单成功，委托编号：" + o.no).head("entrust_no").row(o.no);
					}
				}
			}
		}
		return mStock.cancel(req);
	}

	/** 3511: a collateral transfer is done when it is taken, so none can be cancelled. */
	synchronized TradeAnswer cancelTransfer(TradeRequest req) {
		for (Transfer t : credit(req.account()).transfers) {
			if (String.valueOf(t.no).equals(req.field("entrust_no"))) {
				return TradeAnswer.error("划转委托" + t.no + "已成，不能撤单");
			}
		}
		return TradeAnswer.error("委托不存在");
	}

	/**
	 * 3515: the most an order of the entrust type can take at the price: whole lots of the money
	 * (1, 63) or of the limit left (61, 64), the shares available (2, 62, 71), at most the lendable
	 * shares (64, given as ss_source) and the shares owed (63, 71).
	 */
	synchronized TradeAnswer maxAmount(TradeRequest req) {
		TradeAccount a = req.account();
		Market.Security s = mStock.security(req.field("market_code"), req.field("sec_code"));
		if (s == null) {
			return TradeAnswer.error("证券代码不存在");
		}
		String market = TradeStockPart.marketOf(s), code = s.code.substring(2), type = req.field("entrust_type");
		double price;
		try {
			price = req.field("entrust_price").length() == 0 ? 0 : Double.parseDouble(req.field("entrust_price"));
		} catch (NumberFormatException e) {
			return TradeAnswer.error("委托价格有误");
		}
		synchronized (a) {
			TradeAccount.Position p = a.position(market, code);
			long held = p == null ? 0 : p.available, max;
			String source = "";
			if ("2".equals(type) || "62".equals(type)) {
				max = held;
			} else if ("71".equals(type)) {
				max = Math.min(held, sharesOwed(a, market, code));
			} else {
				Credit c = credit(a);
				double money = "61".equals(type) ? c.financingLimit - financingUsed(a) : "64".equals(type) ? c.shortLimit - shortUsed(a) : a.money("0").available;
				max = price <= 0 ? 0 : (long) (Math.max(0, money) / price) / s.volUnit * s.volUnit;
				if ("64".equals(type)) {
					Credited cs = mCredited.get(market + code);
					long lendable = cs == null || Double.isNaN(cs.shortSelling) ? 0 : lendable(cs);
					max = Math.min(max, lendable);
					source = String.valueOf(lendable);
				} else if ("63".equals(type)) {
					max = Math.min(max, sharesOwed(a, market, code));
				}
			}
			return TradeAnswer.ok().head("enable_amt", "ss_source").row(max, source);
		}
	}

	// ---- queries ----

	/** The rows of the list from the start position on, with the count of all. */
	private static TradeAnswer page(TradeAnswer ans, List<Object[]> rows, int start) {
		return TradeStockPart.page(ans, rows, start);
	}

	private static String money(double v) {
		return TradeStockPart.money(v);
	}

	/** 3601: the credit account's assets and debts. */
	synchronized TradeAnswer assets(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			TradeAccount.Money m = a.money("0");
			double[] sum = sums(a);
			return TradeAnswer.ok()
					.put("visible", "asset_balance*总资产|net_asset*净资产|total_debit*负债总额|fin_debit*融资负债|slo_debit*融券负债|market_value*证券市值|current_balance*资金余额|enable_balance*可用资金|per_assurescale_value*维持担保比例|profit*浮动盈亏|fin_profit*融资盈亏|slo_profit*融券盈亏")
					.head("asset_balance", "net_asset", "total_debit", "fin_debit", "slo_debit", "market_value", "current_balance", "enable_balance", "fetch_balance",
							"per_assurescale_value", "profit", "fin_profit", "slo_profit")
					.row(money(sum[5]), money(sum[5] - sum[6]), money(sum[6]), money(sum[2]), money(sum[3]), money(sum[0]), money(m.balance), money(m.available),
							money(m.available), ratio(sum[5], sum[6]), money(sum[1] + sum[4]), money(financingProfit(a)), money(sum[4]));
		}
	}

	/** The profit of the shares bought on the open financing contracts. */
	private double financingProfit(TradeAccount a) {
		double r = 0;
		for (Contract c : credit(a).contracts) {
			if (c.financing && c.owed > 0) {
				r += (mService.price(c.market, c.code, c.price) - c.price) * c.amount;
			}
		}
		return r;
	}

	/**
	 * 3615 (financing) and 3617 (short selling): the contracts, newest first; cont_status 0 those
	 * still owing, 1 those paid; with dates (yyyymmdd) those opened between.
	 */
	synchronized TradeAnswer contracts(TradeRequest req, boolean financing) {
		TradeAccount a = req.account();
		String status = req.field("cont_status"), start = req.field("start_date"), end = req.field("end_date");
		TradeAnswer ans = TradeAnswer.ok();
		if (financing) {
			ans.put("visible", "sec_name*证券名称|sec_code*证券代码|business_date*开仓日期|business_price*成交价格|business_amt*成交数量|business_balance*融资金额|repaid_balance*已还金额|debit_balance*未还金额|fin_rate*年利率|cont_status_name*合约状态|cont_no*合约编号")
					.head("sec_name", "sec_code", "market_code", "sec_account", "business_date", "business_price", "business_amt", "business_balance", "repaid_balance",
							"debit_balance", "fin_rate", "cont_status", "cont_status_name", "cont_no");
		} else {
			ans.put("visible", "sec_name*证券名称|sec_code*证券代码|business_date*开仓日期|business_price*成交价格|business_amt*融券数量|business_balance*卖出金额|repaid_amt*已还数量|debit_amt*未还数量|slo_rate*年利率|cont_status_name*合约状态|cont_no*合约编号")
					.head("sec_name", "sec_code", "market_code", "sec_account", "business_date", "business_price", "business_amt", "business_balance", "repaid_amt",
							"debit_amt", "slo_rate", "cont_status", "cont_status_name", "cont_no");
		}
		synchronized (a) {
			Credit cr = credit(a);
			return TradeStockPart.newestFirst(ans, cr.contracts, req, c -> {
				String s = c.owed > 0 ? "0" : "1";
				if (c.financing == financing && TradeStockPart.matches(req, c.market, c.code) && (status.length() == 0 || status.equals(s))
						&& (start.length() == 0 || c.date >= Integer.parseInt(start)) && (end.length() == 0 || c.date <= Integer.parseInt(end))) {
					double repaid = c.total() - c.owed;
					return new Object[] { c.name, c.code, c.market, c.account, c.date, TradeStockPart.price(c.price), c.amount, money(c.price * c.amount),
							financing ? money(repaid) : (long) repaid, financing ? money(c.owed) : (long) c.owed,
							String.format(Locale.ROOT, "%.2f%%", financing ? cr.financingRate : cr.shortRate), s, c.owed > 0 ? "未了结" : "已了结", c.no };
				}
				return null;
			});
		}
	}

	/** 3619 (financing) and 3621 (short selling): the securities allowed for it, with their margin ratios. */
	TradeAnswer credited(TradeRequest req, boolean financing) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|sec_code*证券代码|" + (financing ? "fin_ratio*融资保证金比例" : "slo_ratio*融券保证金比例") + "|assure_ratio*折算率|last_price*最新价")
				.head("sec_name", "sec_code", "market_code", financing ? "fin_ratio" : "slo_ratio", "assure_ratio", "last_price");
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Credited c : mCredited.values()) {
			double ratio = financing ? c.financing : c.shortSelling;
			if (!Double.isNaN(ratio) && TradeStockPart.matches(req, c.market, c.code)) {
				rows.add(new Object[] { mService.name(c.market, c.code), c.code, c.market, percent(ratio), percent(c.collateral),
						TradeStockPart.price(mService.price(c.market, c.code, 0)) });
			}
		}
		return page(ans, rows, req.startPosition());
	}

	private static String percent(double ratio) {
		return String.format(Locale.ROOT, "%.0f%%", ratio * 100);
	}

	/** 3623: the shares of each short-selling object the broker can still lend. */
	synchronized TradeAnswer lendable(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|sec_code*证券代码|lendable_amt*可融数量|slo_ratio*融券保证金比例")
				.head("sec_name", "sec_code", "market_code", "lendable_amt", "slo_ratio");
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Credited c : mCredited.values()) {
			if (!Double.isNaN(c.shortSelling) && TradeStockPart.matches(req, c.market, c.code)) {
				rows.add(new Object[] { mService.name(c.market, c.code), c.code, c.market, lendable(c), percent(c.shortSelling) });
			}
		}
		return page(ans, rows, req.startPosition());
	}

	/** 3629: the collateral transfers, newest first: today's without dates, else those between; with withdraw_flag 1 those still open (none: they are done at once). */
	synchronized TradeAnswer transfers(TradeRequest req) {
		TradeAccount a = req.account();
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|entrust_name*划转方向|entrust_amt*划转数量|entrust_status_name*委托状态|entrust_date*委托日期|entrust_time*委托时间|entrust_no*委托编号|sec_code*证券代码|sec_acc_common*普通股东账号|sec_account*信用股东账号")
				.head("sec_name", "entrust_name", "entrust_amt", "business_amt", "entrust_status_name", "entrust_date", "entrust_time", "entrust_no", "sec_code",
						"market_code", "sec_acc_common", "sec_account", "withdraw_cate");
		if (!"1".equals(req.field("withdraw_flag"))) {
			synchronized (a) {
				return TradeStockPart.newestFirst(ans, credit(a).transfers, req, t -> TradeStockPart.inRange(req, t.date) && TradeStockPart.matches(req, t.market, t.code)
						? new Object[] { t.name, "65".equals(t.type) ? "普通转信用" : "信用转普通", t.amount, t.amount, "已成", t.date, TradeStockPart.time(t.time), t.no,
								t.code, t.market, t.common, t.account, "0" }
						: null);
			}
		}
		return page(ans, new ArrayList<Object[]>(), req.startPosition());
	}

	/** 3631: the financing limit, what the debts and open orders use of it, and what is left. */
	synchronized TradeAnswer financingLimit(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			Credit c = credit(a);
			double debt = financingDebt(a), used = financingUsed(a);
			return TradeAnswer.ok()
					.put("visible", "fin_limit*融资额度|fin_used*已用额度|fin_frozen*委托冻结|fin_enable*可用额度|fin_debit*融资负债|fin_rate*融资年利率")
					.head("fin_limit", "fin_used", "fin_frozen", "fin_enable", "fin_debit", "fin_rate")
					.row(money(c.financingLimit), money(debt), money(used - debt), money(c.financingLimit - used), money(debt),
							String.format(Locale.ROOT, "%.2f%%", c.financingRate));
		}
	}

	/** 3633: per short-selling object (of a code if given), the shares the client can sell short now, with its limit. */
	synchronized TradeAnswer shortLimits(TradeRequest req) {
		TradeAccount a = req.account();
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|sec_code*证券代码|enable_amt*可融数量|lendable_amt*券源数量|slo_ratio*保证金比例|slo_enable*可用额度|slo_limit*融券额度|slo_used*已用额度")
				.head("sec_name", "sec_code", "market_code", "enable_amt", "lendable_amt", "slo_ratio", "slo_enable", "slo_limit", "slo_used");
		List<Object[]> rows = new ArrayList<Object[]>();
		synchronized (a) {
			Credit cr = credit(a);
			double used = shortUsed(a), left = Math.max(0, cr.shortLimit - used);
			for (Credited c : mCredited.values()) {
				if (!Double.isNaN(c.shortSelling) && TradeStockPart.matches(req, c.market, c.code)) {
					Market.Security s = mService.security(c.market, c.code);
					double last = mService.price(c.market, c.code, 0);
					long lendable = lendable(c), enable = last <= 0 ? 0 : Math.min(lendable, (long) (left / last) / s.volUnit * s.volUnit);
					rows.add(new Object[] { s.name, c.code, c.market, enable, lendable, percent(c.shortSelling), money(left), money(cr.shortLimit), money(used) });
				}
			}
		}
		return page(ans, rows, req.startPosition());
	}

	/** 3635: the financing debt of the account: what is owed, the money to pay it and the limit left. */
	synchronized TradeAnswer financingDebt(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			Credit c = credit(a);
			double[] sum = sums(a);
			return TradeAnswer.ok()
					.put("visible", "due_balance*应还金额|enable_balance*可用资金|fin_enable*可用额度|credit_mk_value*信用市值|asset_balance*总资产|per_assurescale_value*维持担保比例")
					.head("due_balance", "fin_debit", "enable_balance", "fin_enable", "credit_mk_value", "asset_balance", "per_assurescale_value")
					.row(money(sum[2]), money(sum[2]), money(a.money("0").available), money(c.financingLimit - financingUsed(a)), money(sum[0]), money(sum[5]),
							ratio(sum[5], sum[6]));
		}
	}

	/** 3637: the shares owed per security (of a code if given), their value and the profit on them. */
	synchronized TradeAnswer shortDebts(TradeRequest req) {
		TradeAccount a = req.account();
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|sec_code*证券代码|repaying_amt*需还数量|business_balance*卖出金额|last_price*最新价|market_value*负债市值|profit*浮动盈亏|sec_account*股东账号")
				.head("sec_name", "sec_code", "market_code", "sec_account", "repaying_amt", "business_balance", "last_price", "market_value", "profit");
		Map<String, Object[]> bySecurity = new LinkedHashMap<String, Object[]>();
		synchronized (a) {
			for (Contract c : credit(a).contracts) {
				if (!c.financing && c.owed > 0 && TradeStockPart.matches(req, c.market, c.code)) {
					double last = mService.price(c.market, c.code, c.price);
					Object[] r = bySecurity.get(c.market + c.code);
					if (r == null) {
						r = new Object[] { c.name, c.code, c.market, c.account, 0L, 0.0, last, 0.0, 0.0 };
						bySecurity.put(c.market + c.code, r);
					}
					r[4] = (Long) r[4] + (long) c.owed;
					r[5] = (Double) r[5] + c.price * c.owed;
					r[7] = (Double) r[7] + last * c.owed;
					r[8] = (Double) r[8] + (c.price - last) * c.owed;
				}
			}
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object[] r : bySecurity.values()) {
			rows.add(new Object[] { r[0], r[1], r[2], r[3], r[4], money((Double) r[5]), TradeStockPart.price((Double) r[6]), money((Double) r[7]), money((Double) r[8]) });
		}
		return page(ans, rows, req.startPosition());
	}

	/**
	 * 3639: the margin available: the money available less the short-sale proceeds, with the
	 * collateral at its ratios, less the margin the debts hold (the money owed and the value of the
	 * shares owed at their ratios).
	 */
	synchronized TradeAnswer margin(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			double collateral = 0, financing = 0, shortSelling = 0, proceeds = 0;
			for (TradeAccount.Position p : a.positions) {
				Credited c = mCredited.get(p.market + p.code);
				collateral += c == null ? 0 : mService.price(p.market, p.code, p.cost) * p.amount * c.collateral;
			}
			for (Contract ct : credit(a).contracts) {
				Credited c = mCredited.get(ct.market + ct.code);
				if (ct.financing) {
					financing += ct.owed * c.financing;
				} else {
					shortSelling += mService.price(ct.market, ct.code, ct.price) * ct.owed * c.shortSelling;
					proceeds += ct.price * ct.owed;
				}
			}
			double available = a.money("0").available;
			double[] sum = sums(a);
			return TradeAnswer.ok()
					.put("visible", "enable_bail_balance*保证金可用余额|enable_balance*可用资金|slo_sell_balance*融券卖出资金|assure_value*担保证券折算市值|fin_used_bail*融资占用保证金|slo_used_bail*融券占用保证金|per_assurescale_value*维持担保比例")
					.head("enable_bail_balance", "enable_balance", "slo_sell_balance", "assure_value", "fin_used_bail", "slo_used_bail", "per_assurescale_value")
					.row(money(available - proceeds + collateral - financing - shortSelling), money(available), money(proceeds), money(collateral), money(financing),
							money(shortSelling), ratio(sum[5], sum[6]));
		}
	}

	/** 3641: the credit account's information: the client, its limits and rates, its open contracts. */
	synchronized TradeAnswer accountInfo(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			Credit c = credit(a);
			int open = 0;
			for (Contract ct : c.contracts) {
				open += ct.owed > 0 ? 1 : 0;
			}
			return TradeAnswer.ok()
					.put("visible", "client_name*客户姓名|fund_account*信用资金账号|branch_no*营业部|fin_limit*融资额度|slo_limit*融券额度|fin_rate*融资年利率|slo_rate*融券年利率|open_contracts*未了结合约")
					.head("client_name", "fund_account", "branch_no", "fin_limit", "slo_limit", "fin_rate", "slo_rate", "open_contracts")
					.row(a.name, a.fundAccount, a.branch, money(c.financingLimit), money(c.shortLimit), String.format(Locale.ROOT, "%.2f%%", c.financingRate),
							String.format(Locale.ROOT, "%.2f%%", c.shortRate), open);
		}
	}

	/** 3215: the logged-in client's information. */
	TradeAnswer userInfo(TradeRequest req) {
		TradeAccount a = req.account();
		return TradeAnswer.ok()
				.put("visible", "client_name*客户姓名|client_id*客户号|fund_account*资金账号|branch_no*营业部|id_type_name*证件类型|id_no*证件号码")
				.head("client_name", "client_id", "fund_account", "branch_no", "id_type", "id_type_name", "id_no")
				.row(a.name, a.clientId, a.fundAccount, a.branch, a.idType, "0".equals(a.idType) ? "身份证" : "其他证件", a.idNo);
	}
}
