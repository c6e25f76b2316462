package standin.server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The trade stand-in's bank and inner transfer part: a client's bank accounts with the fund
 * account each is linked to (3229), money moved between a bank account and its fund account with
 * the passwords the bank asks for (3023), the bank balance (3225), money moved between the
 * client's fund accounts (3025), and the flows of both (3221, 3227). The bank accounts are the
 * clients' of trade_accounts.txt and the B lines of trade_transfer.txt; the main fund account's
 * money is the client's, a sub fund account's (A lines) is kept here; the banks' password rules
 * are its K lines. A transfer beyond the money it draws on, or with a wrong password, is refused.
 */
class TradeTransferPart {

	/** Rows of a flow answer. */
	private static final int PAGE_SIZE = 20;
	private static final String[] CURRENCY_NAMES = { "人民币", "港币", "美元" };
	private static final String[] BANK_COLUMNS = { "fund_account", "main_fund_acc_flag", "main_flag_name", "bank_code", "bank_name",
			"bank_account", "currency", "currency_name", "3rd_transable", "inner_transable", "chk_bkpwd_in", "chk_fundpwd_in",
			"chk_bkpwd_out", "chk_fundpwd_out", "chk_bkpwd_qry", "chk_fundpwd_qry" };
	private static final String[] FLOW_COLUMNS = { "serial_no", "occur_date", "occur_time", "business_name", "transfer_balance",
			"bank_code", "bank_name", "bank_account", "fund_account", "currency", "currency_name", "note" };
	private static final String[] INNER_FLOW_COLUMNS = { "serial_no", "occur_date", "occur_time", "business_name", "transfer_balance",
			"fund_account_out", "fund_account_in", "currency", "currency_name", "note" };

	/** A client's transfer state: its sub fund accounts, the fund account of each bank, its flows. */
	private static class Transfers {
		/** Fund account of each bank code; a bank not named here is the main fund account's. */
		final Map<String, String> linked = new HashMap<String, String>();
		/** The sub fund accounts' money: fund account to currency to money. */
		final Map<String, Map<String, TradeAccount.Money>> subs = new LinkedHashMap<String, Map<String, TradeAccount.Money>>();
		final List<Map<String, String>> flows = new ArrayList<Map<String, String>>();
		final List<Map<String, String>> innerFlows = new ArrayList<Map<String, String>>();
	}

	private final List<String[]> mSubLines = new ArrayList<String[]>();
	/** Each bank code's passwords: to transfer in, out, to query. */
	private final Map<String, String[]> mRules = new HashMap<String, String[]>();
	private final AtomicInteger mSerial = new AtomicInteger(1000);

	static void register(TradeFunctions f) throws IOException {
		TradeTransferPart p = new TradeTransferPart();
		for (String[] l : TradeService.lines(f.service().dataFile("trade_transfer.txt"))) {
			TradeAccount a = f.service().account(l[1]);
			if (l[0].equals("A")) {
				p.mSubLines.add(l);
			} else if (l[0].equals("B") && a != null) {
				a.banks.add(TradeAccount.bank(l));
			} else if (l[0].equals("K")) {
				p.mRules.put(l[1], new String[] { l[2], l[3], l[4] });
			}
		}
		f.put(3229, p::banks);
		f.put(3023, p::transfer);
		f.put(3225, p::bankBalance);
		f.put(3221, p::flow);
		f.put(3025, p::innerTransfer);
		f.put(3227, p::innerFlow);
	}

	private Transfers state(final TradeAccount a) {
		return a.part("transfer", () -> {
			Transfers t = new Transfers();
			for (String[] l : mSubLines) {
				if (l[1].equals(a.clientId)) {
					Map<String, TradeAccount.Money> m = new LinkedHashMap<String, TradeAccount.Money>();
					TradeAccount.Money money = new TradeAccount.Money();
					money.currency = l[3];
					money.balance = Double.parseDouble(l[4]);
					money.available = Double.parseDouble(l[5]);
					m.put(l[3], money);
					t.subs.put(l[2], m);
					t.linked.put(l[6], l[2]);
				}
			}
			return t;
		});
	}

	/** The money of a fund account of the client in a currency, or null if the account is not the client's. */
	private static TradeAccount.Money money(TradeAccount a, Transfers t, String fundAccount, String currency) {
		if (a.fundAccount.equals(fundAccount)) {
			return a.money(currency);
		}
		Map<String, TradeAccount.Money> m = t.subs.get(fundAccount);
		if (m == null) {
			return null;
		}
		TradeAccount.Money r = m.get(currency);
		if (r == null) {
			r = new TradeAccount.Money();
			r.currency = currency;
			m.put(currency, r);
		}
		return r;
	}

	private static String fundAccountOf(TradeAccount a, Transfers t, TradeAccount.Bank b) {
		String r = t.linked.get(b.code);
		return r == null ? a.fundAccount : r;
	}

	/** The passwords the bank asks for: kind 0 to transfer in, 1 out, 2 to query. */
	private String rule(String bankCode, int kind) {
		String[] r = mRules.get(bankCode);
		return r == null ? "-" : r[kind];
	}

	/** The refusal for a wrong password of the bank's rule, or null. */
	private String checkPasswords(TradeRequest req, TradeAccount a, TradeAccount.Bank b, int kind) {
		String rule = rule(b.code, kind);
		if (rule.contains("B") && !b.password.equals(req.field("bank_pwd"))) {
			return "银行密码错误";
		}
		if (rule.contains("F") && !a.moneyPwd.equals(req.field("fund_pwd"))) {
			return "资金密码错误";
		}
		return null;
	}

	private static TradeAccount.Bank bank(TradeAccount a, String code, String account) {
		for (TradeAccount.Bank b : a.banks) {
			if (b.code.equals(code) && b.account.equals(account)) {
				return b;
			}
		}
		return null;
	}

	/** 3229: a row per bank account of the client, with the fund account it is linked to and what can move. */
	TradeAnswer banks(TradeRequest req) {
		TradeAccount a = req.account();
		TradeAnswer ans = TradeAnswer.ok().head(BANK_COLUMNS)
				.put("visible", "fund_account*资金账号|main_flag_name*账户类别|bank_name*存管银行|bank_account*银行账号|currency_name*币种|3rd_transable*可转金额");
		synchronized (a) {
			Transfers t = state(a);
			for (TradeAccount.Bank b : a.banks) {
				String fund = fundAccountOf(a, t, b);
				boolean main = fund.equals(a.fundAccount);
				String available = format(money(a, t, fund, b.currency).available);
				ans.row(fund, main ? "1" : "0", main ? "主资金账户" : "辅资金账户", b.code, b.name, b.account, b.currency,
						currencyName(b.currency), available, available, flag(b.code, 0, 'B'), flag(b.code, 0, 'F'),
						flag(b.code, 1, 'B'), flag(b.code, 1, 'F'), flag(b.code, 2, 'B'), flag(b.code, 2, 'F'));
			}
		}
		return ans;
	}

	private String flag(String bankCode, int kind, char password) {
		return rule(bankCode, kind).indexOf(password) >= 0 ? "1" : "0";
	}

	/** 3023: transfer_type I moves transfer_balance from the bank account to its fund account, O back. */
	TradeAnswer transfer(TradeRequest req) {
		TradeAccount a = req.account();
		String type = req.field("transfer_type");
		if (!"I".equals(type) && !"O".equals(type)) {
			return TradeAnswer.error("不支持的转账方向");
		}
		double amount = TradeRequest.number(req.field("transfer_balance"));
		if (!(amount > 0)) {
			return TradeAnswer.error("转账金额不正确");
		}
		synchronized (a) {
			TradeAccount.Bank b = bank(a, req.field("bank_code"), req.field("bank_account"));
			if (b == null) {
				return TradeAnswer.error("银行账户不存在");
			}
			String refused = checkPasswords(req, a, b, "I".equals(type) ? 0 : 1);
			if (refused != null) {
				return TradeAnswer.error(refused);
			}
			Transfers t = state(a);
			String fund = fundAccountOf(a, t, b);
			TradeAccount.Money m = money(a, t, fund, b.currency);
			String name;
			if ("I".equals(type)) {
				if (amount > b.balance) {
					return TradeAnswer.error("银行余额不足");
				}
				b.balance -= amount;
				m.balance += amount;
				m.available += amount;
				name = "银行转证券";
			} else {
				if (amount > m.available) {
					return TradeAnswer.error("可转金额不足，可转金额为" + format(m.available) + "元");
				}
				m.balance -= amount;
				m.available -= amount;
				b.balance += amount;
				name = "证券转银行";
			}
			String serial = addFlow(t, b, fund, name, amount);
			return TradeAnswer.ok(name + "成功，流水号：" + serial).head("entrust_no").row(serial);
		}
	}

	/** 3225: the bank account's balance, in the message (as the page shows it) and its row. */
	TradeAnswer bankBalance(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			TradeAccount.Bank b = bank(a, req.field("bank_code"), req.field("bank_account"));
			if (b == null) {
				return TradeAnswer.error("银行账户不存在");
			}
			String refused = checkPasswords(req, a, b, 2);
			if (refused != null) {
				return TradeAnswer.error(refused);
			}
			Transfers t = state(a);
			addFlow(t, b, fundAccountOf(a, t, b), "查询银行余额", b.balance);
			return TradeAnswer.ok(b.name + "余额：" + format(b.balance) + "元").head("bank_balance", "currency")
					.row(format(b.balance), b.currency);
		}
	}

	private String addFlow(Transfers t, TradeAccount.Bank b, String fund, String name, double amount) {
		Map<String, String> r = flow(name, amount, b.currency);
		r.put("bank_code", b.code);
		r.put("bank_name", b.name);
		r.put("bank_account", b.account);
		r.put("fund_account", fund);
		t.flows.add(r);
		return r.get("serial_no");
	}

	/** A flow record of now with a new serial number, of a bank transfer or an inner one: its business name, amount and currency. */
	private Map<String, String> flow(String name, double amount, String currency) {
		String serial = String.valueOf(mSerial.incrementAndGet());
		Date now = new Date();
		Map<String, String> r = new HashMap<String, String>();
		r.put("serial_no", serial);
		r.put("occur_date", new SimpleDateFormat("yyyyMMdd").format(now));
		r.put("occur_time", new SimpleDateFormat("HH:mm:ss").format(now));
		r.put("business_name", name);
		r.put("transfer_balance", format(amount));
		r.put("currency", currency);
		r.put("currency_name", currencyName(currency));
		r.put("note", "成功");
		return r;
	}

	/** 3221: the bank transfers and queries between start_date and end_date (today if not sent), newest first. */
	TradeAnswer flow(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			return list(req, state(a).flows, FLOW_COLUMNS, "",
					"business_name*业务名称|transfer_balance*发生金额|bank_name*银行|currency_name*币种|occur_date*日期|occur_time*时间|serial_no*流水号|note*备注");
		}
	}

	/**
	 * 3025: each row moves transfer_balance of its currency from fund_account_out to
	 * fund_account_in, both the client's; all rows or none.
	 */
	TradeAnswer innerTransfer(TradeRequest req) {
		TradeAccount a = req.account();
		List<Map<String, String>> rows = req.rows();
		if (rows.isEmpty()) {
			return TradeAnswer.error("没有转账内容");
		}
		synchronized (a) {
			Transfers t = state(a);
			Map<TradeAccount.Money, Double> drawn = new HashMap<TradeAccount.Money, Double>();
			for (Map<String, String> r : rows) {
				String out = r.get("fund_account_out"), in = r.get("fund_account_in"), currency = r.get("currency");
				TradeAccount.Money from = money(a, t, out, currency);
				if (from == null || money(a, t, in, currency) == null) {
					return TradeAnswer.error("资金账户不存在");
				}
				if (out.equals(in)) {
					return TradeAnswer.error("转出账户与转入账户不能相同");
				}
				double amount = TradeRequest.number(r.get("transfer_balance"));
				if (!(amount > 0)) {
					return TradeAnswer.error("转账金额不正确");
				}
				Double sum = drawn.get(from);
				drawn.put(from, (sum == null ? 0 : sum) + amount);
				if (drawn.get(from) > from.available + 0.000001) {
					return TradeAnswer.error("资金账户" + out + "可转金额不足，可转金额为" + format(from.available) + "元");
				}
			}
			TradeAnswer ans = TradeAnswer.ok("内部转账成功").head("ret_code", "ret_msg", "serial_no");
			for (Map<String, String> r : rows) {
				String currency = r.get("currency");
				double amount = TradeRequest.number(r.get("transfer_balance"));
				TradeAccount.Money from = money(a, t, r.get("fund_account_out"), currency);
				TradeAccount.Money to = money(a, t, r.get("fund_account_in"), currency);
				from.balance -= amount;
				from.available -= amount;
				to.balance += amount;
				to.available += amount;
				Map<String, String> f = flow("内部转账", amount, currency);
				f.put("fund_account_out", r.get("fund_account_out"));
				f.put("fund_account_in", r.get("fund_account_in"));
				t.innerFlows.add(f);
				ans.row("0", "成功", f.get("serial_no"));
			}
			return ans;
		}
	}

	/** 3227: the inner transfers of the dates sent (today if none), of fund_account if sent, newest first. */
	TradeAnswer innerFlow(TradeRequest req) {
		TradeAccount a = req.account();
		synchronized (a) {
			return list(req, state(a).innerFlows, INNER_FLOW_COLUMNS, req.field("fund_account"),
					"business_name*业务名称|transfer_balance*转账金额|fund_account_out*转出账户|fund_account_in*转入账户|currency_name*币种|occur_date*日期|occur_time*时间|serial_no*流水号");
		}
	}

	/** A page of flows from the request's start position, with the count of those left as isleft. */
	private static TradeAnswer list(TradeRequest req, List<Map<String, String>> flows, String[] columns, String fundAccount, String visible) {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String start = req.field("start_date"), end = req.field("end_date");
		start = start.length() == 0 ? today : start;
		end = end.length() == 0 ? today : end;
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (int i = flows.size() - 1; i >= 0; i--) {
			Map<String, String> f = flows.get(i);
			String date = f.get("occur_date");
			boolean ofAccount = fundAccount.length() == 0 || fundAccount.equals(f.get("fund_account_out"))
					|| fundAccount.equals(f.get("fund_account_in"));
			if (date.compareTo(start) >= 0 && date.compareTo(end) <= 0 && ofAccount) {
				found.add(f);
			}
		}
		int from = Math.min(req.startPosition(), found.size());
		int to = Math.min(from + PAGE_SIZE, found.size());
		TradeAnswer ans = TradeAnswer.ok().head(columns).put("visible", visible).put("isleft", found.size() - to);
		for (Map<String, String> f : found.subList(from, to)) {
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				row[i] = f.get(columns[i]);
			}
			ans.row(row);
		}
		return ans;
	}

	private static String format(double money) {
		return String.format("%.2f", money);
	}

	private static String currencyName(String currency) {
		int c = "1".equals(currency) ? 1 : "2".equals(currency) ? 2 : 0;
		return CURRENCY_NAMES[c];
	}
}
