/*
 * Defines the shared codes for a trading client as constants: short ids named for trade, query and
 * session functions, string keys for fields in request and response data, and the one- or
 * two-character string codes carried in those fields for currency, market, account, order type,
 * entrust type and entrust status. Interface members are implicitly public, static and final, so
 * any implementing class sees them unqualified, and nothing here holds state or runs logic. The
 * ENTRUSTTYPE_OTC_ integers 0 to 15 index FLAG_TRADENAMES for a display label and
 * FLAG_QUERYMAXCOUNT or FLAG_ENTRUST for a code string. Every String, int and short constant is a
 * compile-time constant that Java inlines into the classes using it, so those classes must be
 * recompiled whenever a value changes.
 */
package cn.ixrira.data.pkg.trade;

/**
 * 定义了交易相关的常量
 */
public interface TradeInterface {
	/** 查询余额 */
	public final static String TRANSFER_QUERY_BALANCE = "Q";
	/** 银行转证券 */
	public final static String TRANSFER_BANK2SEC = "I";
	/** 证券转银行 */
	public final static String TRANSFER_SEC2BANK = "O";

	/** 币种 */
	public final static String CURRENCYTYPE_RMB = "0";
	/**
	 * CURRENCYTYPE_HK and CURRENCYTYPE_US continue the sequence "0", "1", "2" that
	 * CURRENCYTYPE_RMB starts. They are strings, so a field value must be compared with equals,
	 * not converted to a number and compared by ==.
	 */
	public final static String CURRENCYTYPE_HK = "1";
	/**
	 * The currency codes reuse the digits of the market, account and share codes, so a bare "1"
	 * means nothing until you know which field it was read from.
	 */
	public final static String CURRENCYTYPE_US = "2";

	/** 市场代码 */
	public final static String MARKETCODE_HA = "0";
	/**
	 * Market codes "0" to "3", "5" and "6" match ACCOUNTTYPE_HA, SA, HB, SB, SBA and SBB digit for
	 * digit. For those six suffixes the market code string equals the account type string with the
	 * same suffix. "4" is not a market code here; it is ACCOUNTTYPE_MONEY.
	 */
	public final static String MARKETCODE_SA = "1";
	public final static String MARKETCODE_HB = "2";
	public final static String MARKETCODE_SB = "3";
	/**
	 * MARKETCODE_HH is "8" yet is declared between SB "3" and SBA "5", so these codes are grouped
	 * by name, not listed in numeric order.
	 */
	public final static String MARKETCODE_HH = "8";
	public final static String MARKETCODE_SBA = "5";
	public final static String MARKETCODE_SBB = "6";
	/**
	 * MARKETCODE_SBM "7" and MARKETCODE_OTC "9" have no ACCOUNTTYPE counterpart, and no account
	 * type uses "7", "8" or "9".
	 */
	public final static String MARKETCODE_SBM = "7";
	public final static String MARKETCODE_OTC = "9";

	/**
	 * DECLARETYPE codes run "1" to "3" with no "0" code, so a zero in a declare-type field matches
	 * none of them.
	 */
	public final static String DECLARETYPE_DJ = "1";
	public final static String DECLARETYPE_QR = "2";
	public final static String DECLARETYPE_PD = "3";

	/**
	 * AUTHTYPE codes "1" and "2" are the same strings as DECLARETYPE_DJ and DECLARETYPE_QR, so
	 * which table applies depends on the field being read, here presumably KEY_AUTH_TYPE.
	 */
	public final static String AUTHTYPE_COMMPWD = "1";
	public final static String AUTHTYPE_DYNAMICPWD = "2";

	/** 巨额赎回处理方式 */
	public final static String LARGEREDEEM_CANCEL = "0";
	/**
	 * LARGEREDEEM_DELAY "1" pairs with LARGEREDEEM_CANCEL "0". Their label is the same as that of
	 * KEY_LARGE_REDEEM, the field key for this choice.
	 */
	public final static String LARGEREDEEM_DELAY = "1";

	/** 份额类型 */
	public final static String SHARETYPE_INVEST = "1";
	/**
	 * SHARETYPE codes start at "1", unlike LARGEREDEEM, which starts at "0".
	 */
	public final static String SHARETYPE_CASH = "2";

	/** 认购方式 */
	public final static String SUBSCRIBE_METHOD_MONEY = "1";
	/**
	 * SUBSCRIBE_METHOD_SHARE "2" and SUBSCRIBE_METHOD_MONEY "1" carry the label of
	 * KEY_SUBSCRIBE_METHOD. FLAG_TRADENAMES separately lists money and share subscription at
	 * indices 1 and 2.
	 */
	public final static String SUBSCRIBE_METHOD_SHARE = "2";

	/**
	 * ORDERTYPE codes come in case pairs: an upper-case letter for the current query and the same
	 * letter in lower case for its history query, as with "Y" and "y". Comparisons must be
	 * case-sensitive; equalsIgnoreCase would merge each pair into one.
	 */
	public final static String ORDERTYPE_Y = "Y"; // 新股信息查询
	public final static String ORDERTYPE_y = "y"; // 历史新股信息查询
	public final static String ORDERTYPE_X = "X"; // 新股配号查询
	public final static String ORDERTYPE_x = "x"; // 历史新股配号查询
	public final static String ORDERTYPE_W = "W"; // 配股信息查询
	public final static String ORDERTYPE_w = "w"; // 历史配股信息查询
	public final static String ORDERTYPE_V = "V"; // 增发股份信息查询
	public final static String ORDERTYPE_v = "v"; // 历史增发股份信息查询
	public final static String ORDERTYPE_U = "U"; // 送股信息查询
	public final static String ORDERTYPE_u = "u"; // 历史送股信息查询
	/**
	 * ORDERTYPE_C "C" is labelled a setting while its lower-case partner "c" is a history query,
	 * so the case pairing does not always mean current versus history.
	 */
	public final static String ORDERTYPE_C = "C"; // 注册信息设置
	public final static String ORDERTYPE_c = "c"; // 历史注册信息查询

	/** 股东账号类型 */
	public final static String ACCOUNTTYPE_HA = "0";
	/**
	 * Account type codes "0" to "3" equal the market codes with the same suffix, as noted at
	 * MARKETCODE_SA.
	 */
	public final static String ACCOUNTTYPE_SA = "1";
	public final static String ACCOUNTTYPE_HB = "2";
	public final static String ACCOUNTTYPE_SB = "3";
	public final static String ACCOUNTTYPE_SBA = "5";// 三板A股东账号
	public final static String ACCOUNTTYPE_SBB = "6";// 三板B股东账号
	/**
	 * ACCOUNTTYPE_MONEY takes "4", the one digit the stockholder account codes skip. The client id
	 * and fund account codes are the letters "A" and "J", so account types cannot be parsed as
	 * integers.
	 */
	public final static String ACCOUNTTYPE_MONEY = "4"; // 资金账号
	public final static String ACCOUNTTYPE_CLIENTID = "A"; // 客户号
	public final static String ACCOUNTTYPE_FUND = "J";// 基金账号

	/**
	 * Each ACCOUNTTYPENAME_ constant is the display label for the ACCOUNTTYPE_ constant with the
	 * same suffix; for example, ACCOUNTTYPE_SB "3" goes with ACCOUNTTYPENAME_SB "深圳B股". Nothing in
	 * this interface links the two sets, so code that maps codes to labels has to pair them by
	 * suffix.
	 */
	public final static String ACCOUNTTYPENAME_HA = "上海A股";
	public final static String ACCOUNTTYPENAME_SA = "深圳A股";
	public final static String ACCOUNTTYPENAME_HB = "上海B股";
	public final static String ACCOUNTTYPENAME_SB = "深圳B股";
	public final static String ACCOUNTTYPENAME_SBA = "三板A";
	public final static String ACCOUNTTYPENAME_SBB = "三板B";
	/**
	 * The money account, client id and fund account labels pair with the codes "4", "A" and "J".
	 */
	public final static String ACCOUNTTYPENAME_MONEY = "资金账号";
	public final static String ACCOUNTTYPENAME_CLIENTID = "客户号";
	public final static String ACCOUNTTYPENAME_FUND = "基金账号";

	/** 委托类型 */
	public final static String ENTRUSTTYPE_BUY = "1";
	/**
	 * ENTRUSTTYPE codes are one- or two-digit strings with gaps: "1" to "3", "8", "11" to "13",
	 * "41" to "46", "53" to "66", "70", "71" and "78" to "87". Sorting them as strings puts "11"
	 * before "2".
	 */
	public final static String ENTRUSTTYPE_SELL = "2";
	public final static String ENTRUSTTYPE_CHAEGE = "3";
	/**
	 * ENTRUSTTYPE_XQHQ "71" and ENTRUSTTYPE_XJHK "70" are declared apart, another sign that
	 * declaration order follows grouping rather than value.
	 */
	public final static String ENTRUSTTYPE_XQHQ = "71";
	public final static String ENTRUSTTYPE_PH = "8";
	public final static String ENTRUSTTYPE_ZG = "11";
	public final static String ENTRUSTTYPE_HG = "12";
	public final static String ENTRUSTTYPE_ZQHG = "13";
	public final static String ENTRUSTTYPE_XJHK = "70";	
	/**
	 * The string codes "55" and "56" carry the same labels as the integers ENTRUSTTYPE_OTC_YX_BUY
	 * (6) and ENTRUSTTYPE_OTC_YX_SELL (7). The integers are array indexes, a separate scheme, so
	 * the two must never be compared.
	 */
	public final static String ENTRUSTTYPE_YX_BUY = "55";// 意向买入
	public final static String ENTRUSTTYPE_YX_SELL = "56";// 意向卖出

	// 基金
	public final static String ENTRUSTTYPE_JJRG = "41"; // 基金认购
	/**
	 * The fund entrust codes take the unbroken run "41" to "46".
	 */
	public final static String ENTRUSTTYPE_JJSG = "42"; // 基金申购
	public final static String ENTRUSTTYPE_JJSH = "43"; // 基金赎回
	public final static String ENTRUSTTYPE_SHARESET = "44"; // 分红设置
	/**
	 * ENTRUSTTYPE_SHARE "45" has no label of its own; it sits between SHARESET "44" and JJEXCHANGE
	 * "46".
	 */
	public final static String ENTRUSTTYPE_SHARE = "45";
	public final static String ENTRUSTTYPE_JJEXCHANGE = "46"; // 基金转换

	// 融资融券
	public final static String ENTRUSTTYPE_RZ_BUY = "61"; // 融资买入
	/**
	 * The margin codes cover "59" to "64", with the two confirm codes "59" and "60" declared after
	 * "61" to "64".
	 */
	public final static String ENTRUSTTYPE_MQHK = "62";// 买券还款
	public final static String ENTRUSTTYPE_MQHQ = "63";// 买券还券
	public final static String ENTRUSTTYPE_RQ_SELL = "64"; // 融券卖出
	/**
	 * The confirm buy and sell codes share the credit family with the four margin codes above.
	 */
	public final static String ENTRUSTTYPE_CONFIRM_BUY = "59"; // 信用确认买入
	public final static String ENTRUSTTYPE_CONFIRM_SELL = "60"; // 信用确认卖出

	// 银行转账
	public final static String ENTRUSTTYPE_BCZY = "54";// "银行存转证券操作";
	/**
	 * BCZY "54" and CSJY "53" carry the same directions as TRANSFER_BANK2SEC "I" and
	 * TRANSFER_SEC2BANK "O". They are different encodings of the same directions, so a value from
	 * one set never equals a value from the other.
	 */
	public final static String ENTRUSTTYPE_CSJY = "53";// "证券存转银行操作";

	// 回购
	public final static String ENTRUSTTYPE_HGT_BUY = "78"; // 回购质押买入
	/**
	 * The repurchase pledge codes are "78" and "79", the start of the run that ends at "87".
	 */
	public final static String ENTRUSTTYPE_HGT_SELL = "79";// 回购质押卖出

	// 分级基金
	public final static String ENTRUSTTYPE_GFUND_CF = "80"; // 基金分拆
	/**
	 * Split "80" and merge "81" follow the repurchase pledge pair.
	 */
	public final static String ENTRUSTTYPE_GFUND_HB = "81";// 基金合并

	// 担保品
	public final static String ENTRUSTTYPE_DBP_BUY = "65";// 担保品买入
	/**
	 * DBP "65" and "66" complete the unbroken run "53" to "66" spread across the groups above.
	 */
	public final static String ENTRUSTTYPE_DBP_SELL = "66";// 担保品卖出

	// 定价
	public final static String ENTRUSTTYPE_DJ_BUY = "57";// 定价买入
	/**
	 * The fixed-price codes here are the strings "57" and "58"; the OTC fixed-price kinds are the
	 * integers 8 and 9 used as array indexes.
	 */
	public final static String ENTRUSTTYPE_DJ_SELL = "58";// 定价卖出

	// ETF
	public final static String ENTRUSTTYPE_ETF_SG = "82";// ETF申购
	/**
	 * The ETF codes "82" and "83" belong with ID_ETF_ENTRUST further down, by label.
	 */
	public final static String ENTRUSTTYPE_ETF_REDEEM = "83";// ETF赎回

	// 质押式回购
	public final static String ENTRUSTTYPE_PLEDGE_GH = "84";// 质押式回购购回
	/**
	 * The pledge repurchase codes take "84" and "85".
	 */
	public final static String ENTRUSTTYPE_PLEDGE_BFJC = "85";// 质押式回购补发解除

	//转托
	public final static String ENTRUSTTYPE_TS_BUY = "86"; // 转托买入
	/**
	 * "86" and "87" are the highest entrust type codes declared.
	 */
	public final static String ENTRUSTTYPE_TS_SELL = "87";// 转托卖出

	/** 委托状态 */
	public final static String ENTRUSTSTATUS_UNREPORT = "0"; // 未报
	/**
	 * Entrust status codes run "0" to "8" with no gaps and one digit each, so for these values
	 * string order and numeric order agree.
	 */
	public final static String ENTRUSTSTATUS_REPORTING = "1"; // 正报
	public final static String ENTRUSTSTATUS_REPORTED = "2"; // 已报
	public final static String ENTRUSTSTATUS_ILLEGAL = "3"; // 废单
	/**
	 * "4" is labelled a failed cancel and is separate from the cancel outcomes "7" and "8".
	 */
	public final static String ENTRUSTSTATUS_CANCEL_FAILED = "4"; // 撤单失败
	public final static String ENTRUSTSTATUS_DEAL_PART = "5"; // 部成
	/**
	 * "6" and "8" are labelled all filled and all cancelled; "5" and "7" are their partial
	 * counterparts.
	 */
	public final static String ENTRUSTSTATUS_DEAL_ALL = "6"; // 已成
	public final static String ENTRUSTSTATUS_CANCEL_PART = "7"; // 部撤
	public final static String ENTRUSTSTATUS_CANCEL_ALL = "8"; // 已撤

	/**
	 * KEY_ constants are the field names used in request and response data. Lookups match the
	 * string value exactly and are case-sensitive, so the value, not the constant's name, is what
	 * has to agree with the field.
	 */
	public final static String KEY_MAX_NUM = "max_num";// 最大可申购数量/份额
	public final static String KEY_AUTO_FLAG = "auto_flag";// 契约更新标识
	public final static String KEY_CONT_STATUS = "cont_status";// 契约状态
	/**
	 * KEY_CODE "code" and KEY_RET_CODE "ret_code" are different keys, both labelled as a return
	 * code; KEY_MSG and KEY_RET_MSG are a similar pair.
	 */
	public final static String KEY_CODE = "code";// 返回代码
	public final static String KEY_INI_DATE = "ini_date";// 初始日期
	/**
	 * The label of KEY_TRANSFER_TYPE matches the direction labels of the TRANSFER_ codes "Q", "I"
	 * and "O".
	 */
	public final static String KEY_TRANSFER_TYPE = "transfer_type";// 转帐方向

	public final static String KEY_OCCUR_TIME = "occur_time";// 发生时间
	public final static String KEY_WITHDRAW_FLAG = "withdraw_flag";// 是否可撤单标识
	public final static String KEY_EXPIRE_FLAG = "expire_flag";// 是否过期标识
	public final static String KEY_APPROV_NUMBER = "approv_number";// 批准文号
	public final static String KEY_TRADE_MODE = "trade_mode";// 交易方式
	public final static String KEY_NOTE = "note";// 备注
	public final static String KEY_FUND_TRANS_CODE = "fund_trans_code";// 基金公司交易代码

	public final static String KEY_PWD_TYPE = "pwd_type";// 密码类型
	/**
	 * KEY_BEGIN_POS_STR, KEY_ORDER_TYPE and KEY_MARKET_ORDER_TYPE are all labelled as position
	 * strings, but each is a separate key.
	 */
	public final static String KEY_BEGIN_POS_STR = "begin_pos_str";// 定位串
	public final static String KEY_MARKET_VALUE = "market_value";// 证券市值
	public final static String KEY_DEFAULT_NUMBER = "default_number";// 单币种默认值
	public final static String KEY_TA_NAME = "ta_name";// TA名称
	public final static String KEY_ASSET = "asset";// 资产总值
	public final static String KEY_OCCUR_DATE = "occur_date";// 发生日期
	public final static String KEY_DELAY_REASON = "delay_reason";// 顺延理由
	public final static String KEY_EST_REPUR_DATE = "est_repur_date";// 预计购回日期
	public final static String KEY_FINANCE = "finance";// 客户融资交易
	public final static String KEY_PENALTY_RATIO = "penalty_ratio";// 违约金比例
	public final static String KEY_LOGIN_STR = "login_str";// 登录串
	public final static String KEY_SORT_TYPE = "sort_type";// 排序方式标识
	/**
	 * KEY_STO_MK_VALUE "sto_mk_value" and KEY_S_MK_VALUE "s_mk_value" share the label stock market
	 * value yet are distinct keys; reading the wrong one finds nothing.
	 */
	public final static String KEY_STO_MK_VALUE = "sto_mk_value";// 股票市值
	public final static String KEY_RIGHT_CATE = "right_cate";// 权利类别
	public final static String KEY_HK_MK_VALUE = "hk_mk_value";// 港股市值
	public final static String KEY_OPERATION_TYPE = "operation_type";// 券源操作类型
	public final static String KEY_REPUR_BALANCE = "repur_balance";// 购回金额
	public final static String KEY_TRANSABLE_BALANCE = "transable_balance";// 可转调负债金额
	public final static String KEY_NEW_PWD = "new_pwd";// 新交易密码
	public final static String KEY_OTC_MK_VALUE = "otc_mk_value";// 场外市值
	public final static String KEY_REPUR_CODE = "repur_code";// 购回代码
	/**
	 * KEY_ORDER_TYPE is labelled sort mode or log position, not the ORDERTYPE_ query codes,
	 * despite the similar name.
	 */
	public final static String KEY_ORDER_TYPE = "order_type";// 排序方式/日志定位串
	public final static String KEY_FULL_NAME = "full_name";// 姓名
	public final static String KEY_F_LIMIT = "f_limit";// F限额
	/**
	 * By label, the field under KEY_CURRENCY and the CURRENCYTYPE_ codes both describe currency.
	 */
	public final static String KEY_CURRENCY = "currency";// 币种
	public final static String KEY_RESERVE_AMT = "reserve_amt";// 保留金额
	public final static String KEY_LOGIN_ACCOUNT = "login_account";// 登录帐号
	public final static String KEY_BUSINESS_NAME = "business_name";// 业务名称
	public final static String KEY_DATA = "data";// 数据
	public final static String KEY_FUND_MK_VALUE = "fund_mk_value";// 基金市值
	public final static String KEY_USABLE = "usable";// 系统可用标识
	public final static String KEY_ENTRUST_NAME = "entrust_name";// 委托类型名称
	public final static String KEY_DIV_METHOD = "div_method";// 分红方式
	/**
	 * KEY_HEAD "head" and KEY_DATA "data" name an outer header and a data field of a message.
	 */
	public final static String KEY_HEAD = "head";// 外层头标
	public final static String KEY_EXTEND_DATA = "extend_data";// 交易扩展数据
	/**
	 * The constant is spelled VISIABLE but its key string is "visible"; field lookups go by
	 * "visible".
	 */
	public final static String KEY_VISIABLE = "visible";// 可见标记
	public final static String KEY_OCCUR_BALANCE = "occur_balance";// 发生金额
	public final static String KEY_MIN_RATIO = "min_ratio";// 最低折算率
	public final static String KEY_CAP_USES = "cap_uses";// 资金用途
	public final static String KEY_POSTPONE_FLAG = "postpone_flag";// 是否可顺延标识
	public final static String KEY_START_DATE = "start_date";// 开始日期
	public final static String KEY_SS_SOURCE = "ss_source";// 源数据
	public final static String KEY_END_DATE = "end_date";// 截止日期
	public final static String KEY_INNER_TRANSABLE = "inner_transable";// 可内转负债金额
	public final static String KEY_FUND_NAME = "fund_name";// 基金名称
	public final static String KEY_INT_DAYS = "int_days";// 计息天数
	public final static String KEY_REPUR_DAYS = "repur_days";// 占款天数
	public final static String KEY_MAIN_FUND_ACC_FLAG = "main_fund_acc_flag";// 主基金账户标识
	public final static String KEY_REPUR_DATE = "repur_date";// 购回日期
	/**
	 * KEY_UNIT_NO has market-specific companions KEY_UNIT_NO_SH and KEY_UNIT_NO_SZ further down,
	 * each its own key.
	 */
	public final static String KEY_UNIT_NO = "unit_no";// 市场单元号
	public final static String KEY_DUE_BALANCE = "due_balance";// 应偿金额
	public final static String KEY_EACH_DENOMINATION = "each_denomination";// 权证单位金额
	public final static String KEY_CHARGE_NAME = "charge_name";// 费用类型名称
	public final static String KEY_BRANCH_NO = "branch_no";// 部门号
	public final static String KEY_MARKET_ORDER_TYPE = "market_order_type";// 市场定位串/市场数据定位串
	public final static String KEY_APPOINTMENT_DATE = "appointment_date";// 约定日期
	public final static String KEY_CONTRACT_NUMBER = "contract_number";// 合同编号
	public final static String KEY_ENABLE_BALANCE = "enable_balance";// 可用金额
	public final static String KEY_PRODUCT_NO = "product_no";// 产品代码
	public final static String KEY_UNIT_NO_SH = "unit_no_sh";// 上海市场单元号
	public final static String KEY_CLIENT_NAME = "client_name";// 客户名称
	public final static String KEY_TRADE_PWD = "trade_pwd";// 交易密码
	public final static String KEY_NOTICE_NUMBER = "notice_number";// 公告编号
	public final static String KEY_BANK_PWD = "bank_pwd";// 银行密码
	public final static String KEY_PROFIT = "profit";// 盈亏
	public final static String KEY_MARKET_NAME = "market_name";// 市场名称
	/**
	 * The AUTHTYPE_ codes "1" and "2" carry the authentication-type wording of this key's label.
	 */
	public final static String KEY_AUTH_TYPE = "auth_type";// 身份认证类型
	public final static String KEY_COST_PRICE = "cost_price";// 成本价
	public final static String KEY_ENTRUST_STATUS_NAME = "entrust_status_name";// 委托状态名称
	public final static String KEY_SEC_TYPE = "sec_type";// 证券类别/证券类型
	public final static String KEY_RISK_LEVEL_NAME = "risk_level_name";// 风险级别名称
	/**
	 * KEY_TA_ACCOUNT "ta_account" is labelled fund account, while KEY_FUND_ACCOUNT "fund_account"
	 * is labelled money account, so the key names and labels do not line up word for word.
	 */
	public final static String KEY_TA_ACCOUNT = "ta_account";// 基金账号
	/**
	 * A single key, "entrust_amt", is labelled entrust, subscription and redemption quantity, so
	 * its meaning depends on the operation.
	 */
	public final static String KEY_ENTRUST_AMT = "entrust_amt";// 委托数量/申购数量/赎回数量
	public final static String KEY_ENTRUST_TYPE = "entrust_type";// 委托类别
	public final static String KEY_ENTRUST_NO = "entrust_no";// 委托序号/ 委托编号
	public final static String KEY_ENTRUST_DATE = "entrust_date";// 委托日期/申请日期
	public final static String KEY_BUSINESS_AMT = "business_amt";// 成交数量
	public final static String KEY_SUBSCRIBE_METHOD = "subscribe_method";// 认购方式
	public final static String KEY_EXPIRE_TYPE = "expire_type";// 到期处理方式
	public final static String KEY_ROWS = "rows";// 记录数
	public final static String KEY_BESPEAK_FLAG = "bespeak_flag";// 即时成交标识
	public final static String KEY_BESPEAK_AHEAD_DATE = "bespeak_ahead_date";// 预约提前还款日期
	public final static String KEY_BUSINESS_NO = "business_no";// 成交序号
	public final static String KEY_UNIT_NO_SZ = "unit_no_sz";// 深圳市场单元号
	public final static String KEY_TOTAL_CIRCULATION = "total_circulation";// 股本总量
	public final static String KEY_CLIENT_ID = "client_id";// 客户号
	public final static String KEY_ENTRUST_TIME = "entrust_time";// 委托时间/申请时间
	public final static String KEY_REPAYING_AMT = "repaying_amt";// 冻结数量/需还券数量
	public final static String KEY_UNLIMIT_DATE = "unlimit_date";// 解禁日期
	public final static String KEY_ORG_PWD = "org_pwd";// 原密码
	public final static String KEY_CHARGE_TYPE = "charge_type";// 费用类型/收费模式
	public final static String KEY_PRODUCT_STATE = "product_state";// 产品状态
	public final static String KEY_SEC_NATURE = "sec_nature";// 证券性质
	public final static String KEY_CURRENT_BALANCE = "current_balance";// 现时余额/金额
	/**
	 * KEY_SEC_ACCOUNT_TYPE "sec_account_type" and KEY_ACCOUNT_TYPE "account_type" carry
	 * near-identical labels yet are different keys.
	 */
	public final static String KEY_SEC_ACCOUNT_TYPE = "sec_account_type";// 证券账号类别
	public final static String KEY_ENABLE_REPUR_BALANCE = "enable_repur_balance";// 可用购回金额
	public final static String KEY_COMPANY_SEC_ACC = "company_sec_acc";// 公司交易席位代码
	public final static String KEY_MOBILE = "mobile";// 手机
	public final static String KEY_AGREE_NO = "agree_no";// 拟制约定序号
	/**
	 * KEY_S_MK_VALUE has the same label as KEY_STO_MK_VALUE but a different key string.
	 */
	public final static String KEY_S_MK_VALUE = "s_mk_value";// 股票市值
	public final static String KEY_S_ENABLE_AMT = "s_enable_amt";// 股票可用数量
	public final static String KEY_RET_CODE = "ret_code";// 状态码/结果码
	public final static String KEY_ENABLE_AMT = "enable_amt";// 可用(申赎)份额
	public final static String KEY_POST_EXCEPTION_BALANCE = "post_exception_balance";// 延期异常金额
	public final static String KEY_DECLARE_TYPE = "declare_type";// 申报类别
	/**
	 * KEY_ATTN_NAME, like KEY_ISLEFT and KEY_3RD_TRANSABLE below, has no label; its string value
	 * is all that defines it.
	 */
	public final static String KEY_ATTN_NAME = "attn_name";
	public final static String KEY_EXPIRE_DATE = "expire_date";// 到期截止日
	public final static String KEY_CURRENCY_NAME = "currency_name";// 币种名称
	public final static String KEY_CURRENT_AMT = "current_amt";// 现时数量
	public final static String KEY_SEC_CODE = "sec_code";// 证券代码
	public final static String KEY_SEC_ACCOUNT_NAME = "sec_account_name";// 证券账号类别名称
	public final static String KEY_INIT_CODE = "init_code";// 交易初始代码
	public final static String KEY_TRD_FEE_RATIO = "trd_fee_ratio";// 交易费用比例
	public final static String KEY_LIST_YEAR = "list_year";// 上市年限
	public final static String KEY_SEAT_COMMON = "seat_common";// 公共席位标识
	public final static String KEY_OBJECT_NUMBER = "object_number";// 偿债股票数量
	/**
	 * The constant is spelled VISIABLE_MERGE but the key string is "visible_merge".
	 */
	public final static String KEY_VISIABLE_MERGE = "visible_merge";// 可见相关标志
	public final static String KEY_PROP_NUMBER = "prop_number";// 偿债物数量
	public final static String KEY_BRANCH_NAME = "branch_name";// 部门名称
	/**
	 * KEY_ISLEFT is "isleft", all lower case with no separator, unlike most keys here.
	 */
	public final static String KEY_ISLEFT = "isleft";
	public final static String KEY_IS_CHK_RISK = "is_chk_risk";// 是否风控
	public final static String KEY_CIRC_CAT = "circ_cat";// 流通类别
	public final static String KEY_MSG = "msg";// 状态名称/返回信息
	public final static String KEY_FETCH_RATIO = "fetch_ratio";// 提取比例
	public final static String KEY_ENTRUST_PRICE = "entrust_price";// 委托价格/申购价格/赎回价格
	public final static String KEY_DECLARE_AMT = "declare_amt";// 申报数量
	public final static String KEY_CHANGE_REASON = "change_reason";// 变更理由
	public final static String KEY_SEC_TYPE_NAME = "sec_type_name";// 证券类别名称
	public final static String KEY_REPUR_PRICE = "repur_price";// 购回单价
	public final static String KEY_TRD_PRC = "trd_prc";// 成交价格
	public final static String KEY_BUSINESS_DATE = "business_date";// 成交日期
	public final static String KEY_FETCH_BALANCE = "fetch_balance";// 提取金额
	public final static String KEY_LAST_PRICE = "last_price";// 最新价
	public final static String KEY_ENTRUST_BALANCE = "entrust_balance";// 委托金额
	public final static String KEY_CLIENT_MOBILE = "client_mobile";// 客户手机
	public final static String KEY_LOWEST_MIN_PRICE = "lowest_min_price";// 最低价
	public final static String KEY_ID_TYPE = "id_type";// 证件类别
	public final static String KEY_SERIAL_NO = "serial_no";// 流水号
	public final static String KEY_WARN_RATIO = "warn_ratio";// 警戒比例
	public final static String KEY_UPPER_LIMIT_PRICE = "upper_limit_price";// 最高价
	public final static String KEY_WITHDRAW_CATE = "withdraw_cate";// 撤销类别
	public final static String KEY_FUND_CODE = "fund_code";// 基金代码
	public final static String KEY_ANNUAL_RATE = "annual_rate";// 协议约定到期年化回购率
	public final static String KEY_COMPANY_UNIT = "company_unit";// 公司托管单位
	public final static String KEY_BANK_CODE = "bank_code";// 银行代码
	public final static String KEY_CHK_BKPWD_IN = "chk_bkpwd_in";// 银行密码校验_入金
	public final static String KEY_BANK_NAME = "bank_name";// 银行名称
	public final static String KEY_CHK_BKPWD_OUT = "chk_bkpwd_out";// 银行密码校验_出金
	public final static String KEY_MAIN_ACCOUNT_FLAG = "main_account_flag";// 是否主账户标识
	public final static String KEY_BANK_BALANCE = "bank_balance";// 银行余额
	public final static String KEY_CHK_BKPWD_QRY = "chk_bkpwd_qry";// 银行密码校验_查询
	public final static String KEY_TOTAL_DEBTS = "total_debts";// 负债合计
	public final static String KEY_ID_TYPE_NAME = "id_type_name";// 证件类别名称
	public final static String KEY_CHK_FUNDPWD_IN = "chk_fundpwd_in";// 资金密码校验_入金
	public final static String KEY_COM_BEHAV_CODE = "com_behav_code";// 公司行为代码
	public final static String KEY_CHK_FUNDPWD_OUT = "chk_fundpwd_out";// 资金密码校验_出金
	public final static String KEY_PRICE_GAP = "price_gap";// 最小价差单位
	public final static String KEY_CHK_FUNDPWD_QRY = "chk_fundpwd_qry";// 资金密码校验_查询
	public final static String KEY_FUND_ACCOUNT_OUT = "fund_account_out";// 转出基金账号
	public final static String KEY_AGR_STATUS = "agr_status";// 协议状态
	public final static String KEY_FUND_ACCOUNT_IN = "fund_account_in";// 转入基金账号
	public final static String KEY_CONFER_NO = "confer_no";// 约定号
	public final static String KEY_FUND_NAV = "fund_nav";// 基金单位净值
	public final static String KEY_AUTO_BALANCE_MIN = "auto_balance_min";// 自动出金最低保留金额
	public final static String KEY_CONTRACT_NO = "contract_no";// 合同号
	public final static String KEY_CREDIT_MK_VALUE = "credit_mk_value";// 融资融券市值
	public final static String KEY_AHEAD_ANNUAL_RATE = "ahead_annual_rate";// 提前年化购回率
	public final static String KEY_MAIN_FUND_ACCOUNT = "main_fund_account";// 关联普通账户
	public final static String KEY_P_RG_MAX = "p_rg_max";// 认购上限
	public final static String KEY_P_RG_MIN = "p_rg_min";// 认购下限
	public final static String KEY_P_RG_UNIT = "p_rg_unit";// 认购单位
	public final static String KEY_AHEAD_REASON = "ahead_reason";// 提前理由
	public final static String KEY_P_BUY_MAX = "p_buy_max";// 买入上限
	public final static String KEY_P_BUY_MIN = "p_buy_min";// 买入下限
	public final static String KEY_P_BUY_UNIT = "p_buy_unit";// 买入单位
	public final static String KEY_OTHER_SEC_ACC = "other_sec_acc";// 其他席位号
	public final static String KEY_IS_OPEN = "is_open";// 是否开户
	public final static String KEY_SEC_ACC_COMMON = "sec_acc_common";// 公共席位
	public final static String KEY_BUY_BACK_DAYS = "buy_back_days";// 购回天数
	public final static String KEY_TA_CODE = "ta_code";// TA代码
	/**
	 * Per its label, the value under this key is a comma-joined list of repay modes.
	 */
	public final static String KEY_S_REPAY_MODE = "s_repay_mode";// 融券偿还方式参数，英文逗号接
	public final static String KEY_P_SG_MAX = "p_sg_max";// 申购上限
	public final static String KEY_P_SG_MIN = "p_sg_min";// 申购下限
	public final static String KEY_P_SG_UNIT = "p_sg_unit";// 申购单位
	public final static String KEY_SEC_ACC_SH = "sec_acc_sh";// 上海股东账号
	public final static String KEY_SEC_ACC_SZ = "sec_acc_sz";// 深圳股东账号
	public final static String KEY_P_SH_MAX = "p_sh_max";// 赎回上限
	public final static String KEY_P_SH_MIN = "p_sh_min";// 赎回下限
	public final static String KEY_P_SH_UNIT = "p_sh_unit";// 赎回单位
	public final static String KEY_ALLOW_TRADE_CATEGORY = "allow_trade_category";// 允许交易行情
	public final static String KEY_RISK_LEVEL = "risk_level";// 风险级别/证券风险级别
	public final static String KEY_SEAT_NO = "seat_no";// 席位号
	public final static String KEY_P_SELL_MAX = "p_sell_max";// 卖出上限
	public final static String KEY_P_SELL_MIN = "p_sell_min";// 卖出下限
	public final static String KEY_P_SELL_UNIT = "p_sell_unit";// 卖出单位
	public final static String KEY_RATION_OFFER_TYPE = "ration_offer_type";// 配股方式
	/**
	 * As an example, a value such as "12,21" splits on the comma into "12" and "21". In "12" the
	 * first character '1' is the repay method and the second, '2', is the term.
	 */
	public final static String KEY_C_REPAY_MODE = "c_repay_mode";// 融资偿还方式参数，英文逗号接；每段前一位表示还款方式，后一位表示期限
	public final static String KEY_RATE = "rate";// 费用利率/交易费用比例
	public final static String KEY_ACCOUNT_TYPE = "account_type";// 股东账号类别
	/**
	 * The key string is exactly "stockholder_rigth". A lookup with any other spelling finds
	 * nothing.
	 */
	public final static String KEY_ACCOUNT_RIGHT = "stockholder_rigth";// 股东权限
	public final static String KEY_ETF_CASH_FLAG = "etf_cash_flag";// ETF现金替代标志
	public final static String KEY_ALLOW_TRADE_CATEGORY_INSTRUCTION = "allow_trade_category_instruction";// 允许交易行情说明
	public final static String KEY_PLE_AMT = "ple_amt";// 质押数量
	public final static String KEY_SEC_ACCOUNT = "sec_account";// 股东账号
	/**
	 * The key string is "etf_min_unint", spelled as the constant name is.
	 */
	public final static String KEY_ETF_MIN_UNINT = "etf_min_unint";// ETF最小申购赎回单位
	public final static String KEY_MARKET_CODE = "market_code";// 市场代码/交易市场
	public final static String KEY_SEC_CAT = "sec_cat";// 证券类别
	public final static String KEY_AUTO_INVE_AMT = "auto_inve_amt";// 定投金额
	public final static String KEY_M_AGREE_NO = "m_agree_no";// 主约定申报号
	public final static String KEY_AUTO_INVE_CYCLE = "auto_inve_cycle";// 定投周期
	public final static String KEY_AUTO_INVE_PRIORI = "auto_inve_priori";// 优先级顺序
	public final static String KEY_AUTO_INVE_TOTAL = "auto_inve_total";// 累计投资期数
	public final static String KEY_TRANSFER_BALANCE = "transfer_balance";// 转帐金额
	public final static String KEY_AUTO_INVE_DATE = "auto_inve_date";// 下次扣款日期
	public final static String KEY_PLE_PERIOD = "ple_period";// 质押期限
	public final static String KEY_LARGE_REDEEM = "large_redeem";// 巨额赎回处理方式
	public final static String KEY_NOTARIZE = "notarize";// 公证标记
	/**
	 * The key string begins with a digit, "3rd_transable". That is legal for a string key; only
	 * the Java constant name has to start with a letter.
	 */
	public final static String KEY_3RD_TRANSABLE = "3rd_transable";
	/**
	 * The key string is "auty_pwd", not "auth_pwd"; field lookups must use that exact spelling.
	 */
	public final static String KEY_AUTH_PWD = "auty_pwd";// 认证密码
	public final static String KEY_COMPANY_NAME = "company_name";// 公司名称
	public final static String KEY_CONTACT = "contact";// 联系方式
	public final static String KEY_EX_PERIOD_FLAG = "ex_period_flag";
	public final static String KEY_FUNCID = "funcid";// 功能号
	/**
	 * KEY_FUND_ACCOUNT is labelled money account (资金账号), the same label as ACCOUNTTYPENAME_MONEY.
	 * By label, the fund account in the fund-company sense is KEY_TA_ACCOUNT.
	 */
	public final static String KEY_FUND_ACCOUNT = "fund_account";// 资金账号
	public final static String KEY_FUND_PWD = "fund_pwd";// 资金密码
	public final static String KEY_FUND_STATUS = "fund_status";// 基金状态
	public final static String KEY_FUND_STATUS_NAME = "fund_status_name";// 基金状态名称
	public final static String KEY_ID_NO = "id_no";// 证件号码
	public final static String KEY_INI_BAL = "ini_bal";// 初始金额
	public final static String KEY_OPEN_PLE_RIGHT = "open_ple_right";
	public final static String KEY_ORG_REPUR_DATE = "org_repur_date";// 原购回日期
	public final static String KEY_PAWNEE = "pawnee";// 质权人
	public final static String KEY_PRODUCT_NAME = "product_name";// 产品名称
	public final static String KEY_PROFIT_RATIO = "profit_ratio";// 盈亏比例
	public final static String KEY_QRY_TYPE = "qry_type";// 查询类型
	public final static String KEY_RET_MSG = "ret_msg";// 返回信息
	public final static String KEY_SEC_NAME = "sec_name";// 证券名称
	public final static String KEY_SIGN_DATE = "sign_date";// 签署日期
	public final static String KEY_S_LIMIT = "s_limit";// S限额
	public final static String KEY_UNIT_NAME = "unit_name";// 单元名称
	/**
	 * "public static final" here has the same meaning as the "public final static" order used
	 * elsewhere; interface fields carry these modifiers implicitly in either case.
	 */
	public static final String KEY_CONVERT_RATIO = "convert_ratio";
	public static final String KEY_SERVICE_TYPE = "service_type"; // 服务类型
	public static final String KEY_BANK_ACCOUNT = "bank_account"; // 银行账号
	public final static String KEY_NOTE2 = "note2";// 补充说明
	/**
	 * ID_LOGOUT 1003 is declared apart from the other ids. With ID_TSLOGIN 1001 and ID_HEARTBEAT
	 * 1004, it is one of three ids below 2000.
	 */
	public final static short ID_LOGOUT = (short) 1003; // 向交易中心注销

	/**
	 * 连接成功，还未登录的。如，以交易方式设置网络连接的状态
	 */
	public final static int CODE_NET_LOGIN = -99999999;
	/**
	 * CODE_NET_DISABLE -79999999 and CODE_NET_LOGIN -99999999 are distinct negative int sentinels,
	 * each well within int range.
	 */
	public final static int CODE_NET_DISABLE = -79999999;

	/**
	 * FLAG_TRADENAMES has 16 entries in the order of ENTRUSTTYPE_OTC_ 0 to 15. For example,
	 * FLAG_TRADENAMES[ENTRUSTTYPE_OTC_REDEEM] is FLAG_TRADENAMES[3], the redeem label "赎回".
	 */
	public final static String[] FLAG_TRADENAMES = { "申购", "金额认购", "份额认购", "赎回",
			"报价买入", "报价卖出", "意向买入", "意向卖出", "定价买入", "定价卖出", "成交买入", "成交卖出",
			"报价和协议交易", "仅报价交易", "仅协议交易", "未知交易" };

	/**
	 * This array is indexed by the same ENTRUSTTYPE_OTC_ values. Entries 12 to 15, the
	 * trading-mode and unknown kinds, are empty strings, so callers get no code for those indices.
	 */
	public final static String[] FLAG_QUERYMAXCOUNT = { "101", "100", "99", "102",
			"91", "92", "93", "94", "95", "96", "97", "98", "", "", "", "" };
	/**
	 * FLAG_ENTRUST holds the same 16 strings as FLAG_QUERYMAXCOUNT but is a separate array;
	 * editing one does not change the other.
	 */
	public final static String[] FLAG_ENTRUST = { "101", "100", "99", "102", "91",
			"92", "93", "94", "95", "96", "97", "98", "", "", "", "" };

	/**
	 * FLAG_YYENTRUST has only four entries, matching indices 0 to 3 of FLAG_ENTRUST. Indexing it
	 * with ENTRUSTTYPE_OTC_BJ_BUY (4) or higher throws ArrayIndexOutOfBoundsException.
	 */
	public final static String[] FLAG_YYENTRUST = { "101", "100", "99", "102" };

	/**
	 * The OTC kinds are the consecutive ints 0 to 15, which equals the 16-entry length of
	 * FLAG_TRADENAMES, FLAG_QUERYMAXCOUNT and FLAG_ENTRUST. Adding a kind means extending all
	 * three arrays at the same position.
	 */
	public final static int ENTRUSTTYPE_OTC_SG = 0; // 申购
	public final static int ENTRUSTTYPE_OTC_RG_JE = 1; // 认购（金额）
	public final static int ENTRUSTTYPE_OTC_RG_FE = 2; // 认购（份额）
	public final static int ENTRUSTTYPE_OTC_REDEEM = 3; // 赎回
	public final static int ENTRUSTTYPE_OTC_BJ_BUY = 4; // 报价买入
	public final static int ENTRUSTTYPE_OTC_BJ_SELL = 5; // 报价卖出
	public final static int ENTRUSTTYPE_OTC_YX_BUY = 6; // 意向买入
	public final static int ENTRUSTTYPE_OTC_YX_SELL = 7; // 意向卖出
	public final static int ENTRUSTTYPE_OTC_DJ_BUY = 8; // 定价买入
	public final static int ENTRUSTTYPE_OTC_DJ_SELL = 9; // 定价卖出
	public final static int ENTRUSTTYPE_OTC_CJ_BUY = 10; // 成交买入
	public final static int ENTRUSTTYPE_OTC_CJ_SELL = 11; // 成交卖出
	/**
	 * Kinds 12 to 14 describe trading modes rather than single orders; their code entries in
	 * FLAG_QUERYMAXCOUNT and FLAG_ENTRUST are empty.
	 */
	public final static int ENTRUSTTYPE_OTC_BJ_XY = 12; // 报价和协议交易
	public final static int ENTRUSTTYPE_OTC_BJ = 13; // 仅报价交易
	public final static int ENTRUSTTYPE_OTC_XY = 14; // 仅协议交易
	/**
	 * ENTRUSTTYPE_OTC_UNKNOW is 15, the last valid index of the three 16-entry arrays.
	 */
	public final static int ENTRUSTTYPE_OTC_UNKNOW = 15; // 未知交易

	/**
	 * The ID_ values all lie between 1001 and 5901, inside short range. Because they are
	 * compile-time constants, they can serve as switch case labels. They are declared in
	 * alphabetical order by name, not by value, so find an id by searching for its value.
	 */
	public final static short ID_BUYBACK_AVAILABLE_MONEY = (short) 3815; // 短期约定式购回可用金额
	public final static short ID_BUYBACK_BIG_AHEAD_CONTRACTS = (short) 3855; // 买断式约定式购回提前购回
	public final static short ID_BUYBACK_BIG_TERM_AHEAD = (short) 3805; // 买断式约定式购回到期申报
	public final static short ID_BUYBACK_ENTRUST = (short) 3801; // 短期约定式购回申报
	public final static short ID_BUYBACK_PRODUCT_LIST = (short) 3851; // 买断式产品信息查询
	public final static short ID_BUYBACK_QUERY_BARGINS = (short) 3857;// 成交查询
	public final static short ID_BUYBACK_QUERY_CONTRACTS = (short) 3853; // 合同查询
	public final static short ID_BUYBACK_QUERY_ORDERS = (short) 3859; // 当日委托查询
	public final static short ID_BUYBACK_TERM_AHEAD = (short) 3803; // 短期约定式购回提前购回
	public final static short ID_BUYBACK_TERM_AUTOEX = (short) 3809; // 短期约定式购回
	/**
	 * Each family has its own cancel id: 3013 here, ID_FUND_CANCEL 3307, ID_MARGIN_CANCEL 3509,
	 * ID_OTC_CANCEL 4103, ID_PLEDGE_CANCEL 4311 and ID_HGT_CANCEL 4503.
	 */
	public final static short ID_CANCEL = (short) 3013; // 撤单
	public final static short ID_CASHWIN_MONEYSET = (short) 3315;// 现金宝设置
	public final static short ID_CASHWIN_QUERY_SETTINGS = (short) 3415; // 现金宝协议查询
	public final static short ID_CHANGE_PWD = (short) 3003; // 修改交易密码
	public final static short ID_CHECK = (short) 3061; // 校验资金密码
	public final static short ID_ENTRUST = (short) 3007; // 股票委托
	public final static short ID_ETF_ENTRUST = (short) 4701; // ETF委托
	public final static short ID_ETF_QUERY_FUNDLIST = (short) 4801; // ETF查询成份股
	public final static short ID_ETF_QUERY_MAXCOUNT = (short) 4803; // ETF查询最大申赎数量
	public final static short ID_FUND_BONUSSET = (short) 3311; // 基金分红方式设置
	public final static short ID_FUND_CANCEL = (short) 3307; // 基金撤单
	public final static short ID_FUND_EXCHANGE = (short) 3309; // 基金份额转换
	public final static short ID_FUND_LIST = (short) 3407;
	public final static short ID_FUND_OPEN = (short) 3313;
	public final static short ID_FUND_QUERY_ACCOUNTLIST = (short) 3411;
	public final static short ID_FUND_QUERY_BARGINS = (short) 3403; // 基金成交查询
	public final static short ID_FUND_QUERY_COMPANYLIST = (short) 3409;
	public final static short ID_FUND_QUERY_ORDERS = (short) 3405;
	public final static short ID_FUND_QUERY_SHARE = (short) 3401;
	public final static short ID_FUND_REDEEM = (short) 3305;
	public final static short ID_FUND_RG = (short) 3301;
	public final static short ID_FUND_SG = (short) 3303;
	/**
	 * The graded fund ids 3011 and 3017 fall inside the same 30xx block as ID_ENTRUST 3007 and
	 * ID_QUERY_MAXCOUNT 3015.
	 */
	public final static short ID_GFUND_ENTRUST = (short) 3011;// 分级基金委托
	public final static short ID_GFUND_QUERY_MAXCOUNT = (short) 3017; // 分级基金查询最大可委托数量
	/**
	 * ID_HEARTBEAT 1004 is the only even id declared; all the others end in 1, 3, 5, 7 or 9.
	 */
	public final static short ID_HEARTBEAT = (short) 1004; // 心跳包
	public final static short ID_HGT_CANCEL = (short) 4503; // 撤单
	/**
	 * The HGT ids all fall between 4501 and 4627, with entrust and cancel operations in 45xx and
	 * queries in 46xx.
	 */
	public final static short ID_HGT_ENTRUST = (short) 4501; // 委托
	public final static short ID_HGT_QUERY_ASSETS = (short) 4619;// 资产查询
	public final static short ID_HGT_QUERY_BARGINS = (short) 4603;
	public final static short ID_HGT_QUERY_CMP_GSSG = (short) 4623;
	public final static short ID_HGT_QUERY_CMP_QY = (short) 4625;
	public final static short ID_HGT_QUERY_CMPACTION_RESULT = (short) 4627;
	public final static short ID_HGT_QUERY_DO = (short) 4617;
	public final static short ID_HGT_QUERY_EXCHANGE_RATE = (short) 4611; // 汇率查询
	public final static short ID_HGT_QUERY_LIMIT = (short) 4609;
	public final static short ID_HGT_QUERY_MAXCOUNT = (short) 4621; // 最大可委托数量查询
	public final static short ID_HGT_QUERY_ORDERS = (short) 4601; // 委托查询
	public final static short ID_HGT_QUERY_POSITION = (short) 4605;
	public final static short ID_HGT_QUERY_PRICE_OFFSET = (short) 4607;
	public final static short ID_HGT_QUERY_VOTE_INFO = (short) 4613;// 投票信息查询
	public final static short ID_HGT_QUERY_VOTE_RESULT = (short) 4615;
	public final static short ID_HGT_REPORT = (short) 4507;
	public final static short ID_HGT_VOTE = (short) 4505;
	/**
	 * The in-exchange fund ids take 3031 to 3035, and the LOF ids 3051 to 3055, while
	 * ID_LOF_QUERY_MAXCOUNT sits apart at 3021.
	 */
	public final static short ID_INFUND_ENTRUST_RG = (short) 3031; // 场内基金认购
	public final static short ID_INFUND_ENTRUST_SG = (short) 3033; // 场内基金申购
	public final static short ID_INFUND_REDEEM = (short) 3035; // 场内基金赎回
	public final static short ID_INNERTRANSFER = (short) 3025;
	public final static short ID_LOF_ENTRUST_RG = (short) 3051; // LOF基金认购
	public final static short ID_LOF_ENTRUST_SG = (short) 3053; // LOF基金申购
	public final static short ID_LOF_QUERY_MAXCOUNT = (short) 3021; // LOF基金查询最大可申购、赎回
	public final static short ID_LOF_REDEEM = (short) 3055; // LOF赎回
	/**
	 * ID_LOGIN 3001 and ID_TSLOGIN 1001 are separate ids.
	 */
	public final static short ID_LOGIN = (short) 3001;
	public final static short ID_MARGIN_CANCEL = (short) 3509; // 融资融券撤单
	public final static short ID_MARGIN_CASH_PAY = (short) 3503;
	public final static short ID_MARGIN_DBPTRANSFER = (short) 3507;
	public final static short ID_MARGIN_DBPTRANSFER_CANCEL = (short) 3511;
	/**
	 * The margin ids all fall between 3501 and 3641: 35xx for entrust, pay, transfer and cancel,
	 * and 36xx for queries.
	 */
	public final static short ID_MARGIN_ENTRUST = (short) 3501;
	public final static short ID_MARGIN_GOODS_PAY = (short) 3505; // 直接还券
	public final static short ID_MARGIN_QUERY_ACCOUNTINFO = (short) 3641;
	public final static short ID_MARGIN_QUERY_ASSETS_DEBT = (short) 3601;
	public final static short ID_MARGIN_QUERY_BARGAINS = (short) 3607; // 融资融券成交查询
	public final static short ID_MARGIN_QUERY_BZJ = (short) 3639;
	public final static short ID_MARGIN_QUERY_CREDITPOSITION = (short) 3605;
	public final static short ID_MARGIN_QUERY_DBPORDERS = (short) 3629;
	public final static short ID_MARGIN_QUERY_DBPPOSITION = (short) 3627;// 担保品持仓查询
	public final static short ID_MARGIN_QUERY_DO = (short) 3613;
	public final static short ID_MARGIN_QUERY_MAXCOUNT = (short) 3515;// 融资融券最大可委托数量查询
	public final static short ID_MARGIN_QUERY_MONEY_BALANCE = (short) 3603;
	public final static short ID_MARGIN_QUERY_MONEYFLOW = (short) 3611;
	public final static short ID_MARGIN_QUERY_ORDERS = (short) 3609;
	public final static short ID_MARGIN_QUERY_RQ_CONTRACTS = (short) 3617;
	public final static short ID_MARGIN_QUERY_RQ_DEBT = (short) 3637; // 融券欠券查询
	public final static short ID_MARGIN_QUERY_RQ_LIMIT = (short) 3633; // 融券限额查询
	/**
	 * 3633 is shared with ID_MARGIN_QUERY_RQ_LIMIT. A switch cannot list both names as case
	 * labels, and a handler cannot tell them apart by id.
	 */
	public final static short ID_MARGIN_QUERY_RQ_MAXVALUE = (short) 3633; // 融券最大可融金额
	public final static short ID_MARGIN_QUERY_RQ_OBJECTS = (short) 3621;
	public final static short ID_MARGIN_QUERY_RQ_SOURCE = (short) 3623;
	public final static short ID_MARGIN_QUERY_RZ_CONTRACTS = (short) 3615;
	public final static short ID_MARGIN_QUERY_RZ_DEBT = (short) 3635; // 融资欠款查询
	public final static short ID_MARGIN_QUERY_RZ_LIMIT = (short) 3631; // 融资限额查询
	/**
	 * 3631 is shared with ID_MARGIN_QUERY_RZ_LIMIT, with the same consequences as the RQ pair
	 * above.
	 */
	public final static short ID_MARGIN_QUERY_RZ_MAXVALUE = (short) 3631; // 融资最大可融金额
	public final static short ID_MARGIN_QUERY_RZ_OBJECTS = (short) 3619;
	public final static short ID_NEWSTOCK_ENTRUST = (short) 3029; // 新股申购业务
	public final static short ID_NEWSTOCK_QUERY_BALLOT = (short) 3223; // 新股中签查询
	public final static short ID_NEWSTOCK_QUERY_PEIHAO = (short) 3213; // 新股配号查询
	public final static short ID_NEWSTOCK_QUERY_PSPG = (short) 3231; // 配售配股信息查询
	/**
	 * The OTC ids all fall between 4101 and 4219: 41xx for entrust and cancel, 42xx for queries.
	 */
	public final static short ID_OTC_CANCEL = (short) 4103;
	public final static short ID_OTC_ENTRUST = (short) 4101;
	public final static short ID_OTC_QUERY_ASSETS = (short) 4217; // 资产查询
	public final static short ID_OTC_QUERY_BARGAINS = (short) 4209;
	public final static short ID_OTC_QUERY_MAXCOUNT = (short) 4219;
	public final static short ID_OTC_QUERY_ORDERS = (short) 4207;
	public final static short ID_OTC_QUERY_POSITION = (short) 4215;
	public final static short ID_OTC_QUERY_PRODUCTS = (short) 4201;
	public final static short ID_OTC_QUERY_YY_CANCELS = (short) 4211; // 撤销申请查询
	public final static short ID_OTC_QUERY_YY_REDEEMS = (short) 4213; // 赎回申请查询
	public final static short ID_OTC_YY_ENTRUST = (short) 4105;
	/**
	 * The OTS ids 4313 and 4417 to 4425 interleave with the pledge ids 4301 to 4413, so an id's
	 * family cannot be told from its range in this block.
	 */
	public final static short ID_OTS_QUERY_AGREEMENT_RATIO = (short) 4425;
	public final static short ID_OTS_QUERY_BUYBACK_AGREEMENTS = (short) 4421; // 购回协议查询
	public final static short ID_OTS_QUERY_BUYBACK_AGREEMENT_CONTENT = (short) 4423; // 购回协议内容查询
	public final static short ID_OTS_QUERY_PLEDGE_AGREEMENT_CONTENT = (short) 4419; // 质押协议内容查询
	public final static short ID_OTS_QUERY_PLEDGE_AGREEMENTS = (short) 4417; // 质押协议查询
	public final static short ID_OTS_SIGN_AGREEMENT = (short) 4313; // 协议签署
	public final static short ID_PLANFUND_ENTRUST = (short) 3317;
	/**
	 * The plan-fund ids 3317, 3323 and 3419 to 3423 interleave with the fund ids 3301 to 3313 and
	 * 3401 to 3411 and with the cash ids 3315 and 3415.
	 */
	public final static short ID_PLANFUND_FUNDLIST = (short) 3419;// 计划基金列表查询
	public final static short ID_PLANFUND_QUERY_ORDERS = (short) 3423; // 计划基金委托查询
	public final static short ID_PLANFUND_QUERY_PARAMS = (short) 3421; // 计划基金参数查询
	public final static short ID_PLANFUND_TERMINATE = (short) 3323;
	public final static short ID_PLEDGE_AHEAD = (short) 4305; // 股票质押回购提前购回
	public final static short ID_PLEDGE_CANCEL = (short) 4311; // 股票质押回购取消申报
	public final static short ID_PLEDGE_DELAY = (short) 4307; // 股票质押回购到期顺延
	public final static short ID_PLEDGE_ENTRUST = (short) 4301; // 股票质押回购申报
	public final static short ID_PLEDGE_QUERY_AGREEMENT = (short) 4409; // 股票质押回购协议查询
	public final static short ID_PLEDGE_QUERY_CONTACTS = (short) 4401;
	public final static short ID_PLEDGE_QUERY_ORDERS = (short) 4405;
	public final static short ID_PLEDGE_QUERY_PARAMS = (short) 4407;
	public final static short ID_PLEDGE_QUERY_POSITION = (short) 4413;
	public final static short ID_PLEDGE_SUPPLY = (short) 4303;
	/**
	 * ID_QUERY_ALL_BALANCE 3233 is the highest of the general query ids, which start at
	 * ID_QUERY_MONEY_BALANCE 3201.
	 */
	public final static short ID_QUERY_ALL_BALANCE = (short) 3233; // 资金余额查询
	public final static short ID_QUERY_BANKBALANCE = (short) 3225; // 银行余额查询
	public final static short ID_QUERY_BANKLIST = (short) 3229; // 银行账户信息查询
	public final static short ID_QUERY_BARGAINS = (short) 3205;
	public final static short ID_QUERY_DO = (short) 3211;
	public final static short ID_QUERY_INNERTRANSFERFLOW = (short) 3227; // 内部转账流水查询
	public final static short ID_QUERY_MAXCOUNT = (short) 3015;
	public final static short ID_QUERY_MONEY_BALANCE = (short) 3201;
	public final static short ID_QUERY_MONEYFLOW = (short) 3209;
	public final static short ID_QUERY_ORDERS = (short) 3207;
	public final static short ID_QUERY_POSITION = (short) 3203;
	public final static short ID_QUERY_TRANSFERFLOW = (short) 3221; // 银证转账流水查询
	public final static short ID_QUERY_USERINFO = (short) 3215; // 客户资料查询
	/**
	 * ID_QUOTE 2001 and ID_QUOTE_NEW 2005 are the only ids in the 2000s.
	 */
	public final static short ID_QUOTE = (short) 2001;
	public final static short ID_QUOTE_NEW = (short) 2005;
	public final static short ID_TRANSFER = (short) 3023;
	public final static short ID_TSLOGIN = (short) 1001;
	/**
	 * ID_TS_ENTRUST 5901 sits far above the transfer query ids 5001 to 5011; it is the largest id
	 * declared.
	 */
	public final static short ID_TS_ENTRUST = (short) 5901; // 转托管委托
	public final static short ID_TS_QUERY_MAXCOUNT = (short) 5009; // 最大转托管数量查询
	public final static short ID_TS_QUERY_MONEY_BALANCE = (short) 5011;
	public final static short ID_TS_QUERY_POSITION = (short) 5007; // 转托持仓查询
	/**
	 * ID_TS_QUERY_QUOTE 5001 is the lowest of the transfer query ids.
	 */
	public final static short ID_TS_QUERY_QUOTE = (short) 5001;
}
