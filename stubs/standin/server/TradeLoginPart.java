package standin.server;

/**
 * The trade stand-in's login part: 3001 (UserLoginPackage: log a client in to the session) and
 * 3061 (the same for a second login type while one is logged in), checked against the clients
 * of trade_accounts.txt; 3003 changes the logged-in client's trade, fund or communication password.
 */
class TradeLoginPart {

	static void register(TradeFunctions f) {
		f.putOpen(3001, TradeLoginPart::login);
		f.putOpen(3061, TradeLoginPart::login);
		f.put(3003, TradeLoginPart::changePassword);
	}

	private static final String[] MARKET_NAMES = { "上海A股", "深圳A股", "上海B股", "深圳B股", "资金账号", "三板A" };

	/**
	 * The client of the account type and account, if the passwords are its; the answer gives
	 * what UserLoginPackage keeps of it: its ids and name, and its shareholder accounts as rows.
	 */
	static TradeAnswer login(TradeRequest req) {
		String accountType = req.field("account_type");
		String account = req.field("login_account");
		TradeAccount a = req.service.findLogin(req.loginType(), accountType, account);
		if (a == null) {
			return TradeAnswer.error("账号不存在，请检查账号类型与账号");
		}
		if (!"1".equals(req.field("auth_type"))) {
			return TradeAnswer.error("不支持的认证方式");
		}
		if (!a.commPwd.equals(req.field("auty_pwd"))) {
			return TradeAnswer.error("通讯密码错误");
		}
		if (!a.tradePwd.equals(req.field("trade_pwd"))) {
			return TradeAnswer.error("交易密码错误");
		}
		req.session.login(req.loginType(), a);
		TradeAnswer ans = TradeAnswer.ok("登录成功")
				.put("login_account", account)
				.put("branch_no", a.branch)
				.put("client_id", a.clientId)
				.put("client_name", a.name)
				.put("main_fund_account", a.fundAccount)
				.put("id_type", a.idType)
				.put("id_type_name", "0".equals(a.idType) ? "身份证" : "其他证件")
				.put("id_no", a.idNo)
				.head("client_id", "sec_account_name", "market_code", "market_name", "sec_account", "fund_account",
						"sec_account_type", "main_account_flag", "seat_no", "stockholder_rigth", "usable");
		for (TradeAccount.Holder h : a.holders) {
			int m = Integer.parseInt(h.market);
			ans.row(a.clientId, a.name, h.market, m < MARKET_NAMES.length ? MARKET_NAMES[m] : "沪港通", h.account, a.fundAccount,
					h.market, h.main ? "1" : "0", h.seat, "", "1");
		}
		return ans;
	}

	/** 3003: pwd_type T (trade), C (fund) or A (communication), org_pwd the one it has, new_pwd. */
	static TradeAnswer changePassword(TradeRequest req) {
		TradeAccount a = req.account();
		String type = req.field("pwd_type"), old = req.field("org_pwd"), pwd = req.field("new_pwd");
		synchronized (a) {
			if ("T".equals(type)) {
				if (!a.tradePwd.equals(old)) {
					return TradeAnswer.error("原交易密码错误");
				}
				a.tradePwd = pwd;
			} else if ("C".equals(type)) {
				if (!a.moneyPwd.equals(old)) {
					return TradeAnswer.error("原资金密码错误");
				}
				a.moneyPwd = pwd;
			} else if ("A".equals(type)) {
				if (!a.commPwd.equals(old)) {
					return TradeAnswer.error("原通讯密码错误");
				}
				a.commPwd = pwd;
			} else {
				return TradeAnswer.error("不支持的密码类型");
			}
		}
		return TradeAnswer.ok("密码修改成功");
	}
}
