package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The trade stand-in's new-stock part: a client's subscription limits (3231),
 * subscriptions (3029), their ballot numbers (3213) and results (3223).
 *
 * The new stocks, the clients' limits and their past subscriptions are in trade_newstock.txt (its
 * line formats are given there). A subscription names one of today's new stocks at its issue
 * price and an amount in whole lots (1000 shares in Shanghai, 500 in Shenzhen) that is not above
 * the stock's own limit nor the client's limit in its market, once for each stock (as the app's
 * hint tells); else it is refused with the reason (a request of several stocks is refused whole).
 * It takes no money: the shares won are paid for when the result is out. Each lot gets a ballot
 * number, counted on from the stock's first number; the result is out two trading days after the
 * subscription, each number that ends in one of the stock's lucky tails winning its lot.
 */
class TradeNewStockPart {

	static final String DATA_FILE = "trade_newstock.txt";

	static class Stock {
		String code, market, name;
		double price;
		long limit;
		int day;
		/** The next ballot number to hand out. */
		long next;
		String[] tails;
	}

	static class Subscription {
		int no, day;
		Stock stock;
		String account;
		long amount, first;

		long lots() {
			return amount / lot(stock.market);
		}
	}

	/** A client's subscriptions, oldest first. */
	static class Book {
		final List<Subscription> subs = new ArrayList<Subscription>();
		int nextNo = 1;
	}

	private final Map<String, Stock> mStocks = new LinkedHashMap<String, Stock>();
	private final Map<String, Long> mLimits = new HashMap<String, Long>();
	private final List<String[]> mPast = new ArrayList<String[]>();

	static void register(TradeFunctions f) throws IOException {
		TradeNewStockPart part = new TradeNewStockPart();
		for (String[] l : TradeService.lines(f.service().dataFile(DATA_FILE))) {
			if (l[0].equals("N")) {
				Stock s = new Stock();
				s.code = l[1];
				s.market = l[2];
				s.name = l[3];
				s.price = Double.parseDouble(l[4]);
				s.limit = Long.parseLong(l[5]);
				s.day = Integer.parseInt(l[6]);
				s.next = Long.parseLong(l[7]);
				s.tails = l[8].split(",");
				part.mStocks.put(s.market + s.code, s);
			} else if (l[0].equals("L")) {
				part.mLimits.put(l[1] + "|" + l[2], Long.parseLong(l[3]));
			} else if (l[0].equals("S")) {
				part.mPast.add(l);
			}
		}
		f.put(3029, part::subscribe);
		f.put(3213, part::numbers);
		f.put(3223, part::results);
		f.put(3231, part::limits);
	}

	/** The shares of a ballot number: 1000 in Shanghai, 500 in Shenzhen. */
	static long lot(String market) {
		return "0".equals(market) ? 1000 : 500;
	}

	private long limit(TradeAccount a, String market) {
		Long l = mLimits.get(a.clientId + "|" + market);
		return l == null ? 0 : l;
	}

	/** The client's book, its past subscriptions filled in the first time. */
	private Book book(TradeAccount a) {
		return a.part("newstock", () -> {
			Book b = new Book();
			for (String[] l : mPast) {
				if (!l[1].equals(a.clientId)) {
					continue;
				}
				for (Stock s : mStocks.values()) {
					if (s.code.equals(l[3])) {
						Subscription sub = new Subscription();
						sub.no = b.nextNo++;
						sub.day = Integer.parseInt(l[2]);
						sub.stock = s;
						sub.account = a.holderAccount(s.market);
						sub.amount = Long.parseLong(l[4]);
						sub.first = Long.parseLong(l[5]);
						b.subs.add(sub);
					}
				}
			}
			return b;
		});
	}

	/** 3231: the client's subscription limit (shares) in a market, or in each if none is named. */
	TradeAnswer limits(TradeRequest req) {
		TradeAccount a = req.account();
		String market = req.field("market_code");
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "market_name*市场|enable_balance*申购额度|sec_account*股东账号")
				.head("market_code", "market_name", "enable_balance", "sec_account");
		for (String m : new String[] { "0", "1" }) {
			TradeAccount.Holder h = a.holder(m);
			if (h != null && (market.length() == 0 || market.equals(m))) {
				ans.row(m, "0".equals(m) ? "上海" : "深圳", limit(a, m), h.account);
			}
		}
		return ans;
	}

	/** 3029: a subscription of one or more of today's new stocks (a row each). */
	TradeAnswer subscribe(TradeRequest req) {
		TradeAccount a = req.account();
		List<Map<String, String>> rows = req.rows();
		if (rows.isEmpty()) {
			return TradeAnswer.error("没有申购的新股");
		}
		synchronized (this) {
			List<Subscription> subs = new ArrayList<Subscription>();
			for (Map<String, String> r : rows) {
				Stock s = mStocks.get(r.get("market_code") + r.get("sec_code"));
				if (s == null || s.day != 0) {
					return TradeAnswer.error(r.get("sec_code") + "不是今日可申购的新股");
				}
				for (Subscription sub : book(a).subs) {
					if (sub.stock == s) {
						return TradeAnswer.error(s.name + "已申购，每个账户对单只新股只能申购一次");
					}
				}
				TradeAccount.Holder h = a.holder(s.market);
				if (h == null) {
					return TradeAnswer.error("没有" + ("0".equals(s.market) ? "上海" : "深圳") + "股东账号，不能申购" + s.name);
				}
				double price;
				long amount;
				try {
					price = Double.parseDouble(r.get("entrust_price"));
					amount = Long.parseLong(r.get("entrust_amt"));
				} catch (RuntimeException e) {
					return TradeAnswer.error(s.name + "申购价格或数量有误");
				}
				if (Math.abs(price - s.price) > 0.001) {
					return TradeAnswer.error(s.name + "的申购价格应为发行价" + money(s.price) + "元");
				}
				if (amount <= 0 || amount % lot(s.market) != 0) {
					return TradeAnswer.error(s.name + "的申购数量应为" + lot(s.market) + "股的整数倍");
				}
				if (amount > s.limit) {
					return TradeAnswer.error(s.name + "的申购数量超过该股申购上限" + s.limit + "股");
				}
				long limit = limit(a, s.market);
				if (amount > limit) {
					return TradeAnswer.error(s.name + "的申购数量超过您的申购额度" + limit + "股");
				}
				Subscription sub = new Subscription();
				sub.stock = s;
				sub.account = h.account;
				sub.amount = amount;
				subs.add(sub);
			}
			Book b = book(a);
			TradeAnswer ans = TradeAnswer.ok().head("entrust_no", "sec_code", "begin_no", "number_count");
			StringBuilder nos = new StringBuilder();
			for (Subscription sub : subs) {
				sub.no = b.nextNo++;
				sub.first = sub.stock.next;
				sub.stock.next += sub.lots();
				b.subs.add(sub);
				nos.append(nos.length() > 0 ? "," : "").append(sub.no);
				ans.row(sub.no, sub.stock.code, number(sub.first), sub.lots());
			}
			return ans.put("msg", "申购委托已提交，委托编号：" + nos);
		}
	}

	/** 3213: the ballot numbers of the client's subscriptions between the dates (today's if none), newest first. */
	TradeAnswer numbers(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|begin_no*起始配号|number_count*配号数量|business_date*配号日期|entrust_amt*申购数量|sec_code*证券代码|sec_account*股东账号")
				.head("sec_name", "begin_no", "number_count", "business_date", "entrust_amt", "sec_code", "market_code", "sec_account");
		synchronized (this) {
			return TradeStockPart.newestFirst(ans, book(req.account()).subs, req, sub -> {
				int date = Market.tradingDay(sub.day);
				return TradeStockPart.inRange(req, date)
						? new Object[] { sub.stock.name, number(sub.first), sub.lots(), date, sub.amount, sub.stock.code, sub.stock.market, sub.account }
						: null;
			});
		}
	}

	/** 3223: the shares the client won, by the day their results came out between the dates (today if none), newest first. */
	TradeAnswer results(TradeRequest req) {
		TradeAnswer ans = TradeAnswer.ok()
				.put("visible", "sec_name*证券名称|business_amt*中签数量|business_price*发行价格|business_balance*中签金额|business_date*中签日期|sec_code*证券代码|sec_account*股东账号")
				.head("sec_name", "business_amt", "business_price", "business_balance", "business_date", "sec_code", "market_code", "sec_account");
		synchronized (this) {
			return TradeStockPart.newestFirst(ans, book(req.account()).subs, req, sub -> {
				if (sub.day < 2) {
					return null;
				}
				int date = Market.tradingDay(sub.day - 2);
				long won = 0;
				for (long n = sub.first; n < sub.first + sub.lots(); n++) {
					for (String tail : sub.stock.tails) {
						if (number(n).endsWith(tail)) {
							won += lot(sub.stock.market);
							break;
						}
					}
				}
				return won > 0 && TradeStockPart.inRange(req, date)
						? new Object[] { sub.stock.name, won, money(sub.stock.price), money(won * sub.stock.price), date, sub.stock.code, sub.stock.market,
								sub.account }
						: null;
			});
		}
	}

	private static String number(long n) {
		return String.format(Locale.ROOT, "%09d", n);
	}

	private static String money(double v) {
		return TradeStockPart.money(v);
	}
}
