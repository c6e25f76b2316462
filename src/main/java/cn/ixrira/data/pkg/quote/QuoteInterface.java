/*
 * Holds the constants shared by the quote request builders: request IDs passed to the
 * StructRequest constructor, market type codes, market display names, rank field names and codes,
 * and sort directions. The builders copy these values into their requests, as QuoteListPackage
 * does with a list type, rank type and sort type, so changing a value changes what every request
 * using it carries. Within the market and rank groups, a code and its display name share a suffix,
 * such as MARKET_TYPE_CYB 25 and MARKET_NAME_CYB, or RANK_TYPE_ZF 0x01 and RANK_NAME_ZF. Values
 * are not declared in numeric order, so check a new one against the whole group.
 */
package cn.ixrira.data.pkg.quote;

/***
 * 行情数据接口
 *
 */
public interface QuoteInterface {
	// 公共部分接口
	public static final int ID_INIT = 1000; // 初始化协议

	
	// 行情部分接口
	public static final int ID_QUOTE_LIST = 2955; // 行情列表

	/**
	 * Most quote request IDs lie between 2918 and 2984 and are declared in no numeric order; for
	 * example, 2955 for the list comes before 2943 for goods search. Fund IDs use 2310 to 2331,
	 * and the index up-down data uses 2206.
	 */
	public static final int ID_QUOTE_SEARCH_GOODS = 2943; // 搜索商品

	public static final int ID_QUOTE_DYNAMIC = 2940; // 行情快照

	public static final int ID_QUOTE_STATIC = 2939; // 静态信息
	
	public static final int ID_QUOTE_LEVEL2_DDELIST = 2930; // 资金ddx,ddy,ddz
	
	public static final int ID_QUOTE_LEVEL2_BIGTRADE = 2931; // 大单
	
	public static final int ID_QUOTE_MARGIN_LIST = 2938; // 买卖盘
	
	public static final int ID_QUOTE_MARGINTYPE_LIST = 2981; // 买卖盘层次及档位
	
	public static final int ID_QUOTE_TRADE_DETAIL = 2941; // 分笔成交
	
	public static final int ID_QUOTE_MINUTE_MINE = 2957; // 分时资金分析
	
	/**
	 * 2942 is the ID for the minute data itself. The three IDs 2922, 2923 and 2924 below follow
	 * one another for the minute money trend, the volume offset and the volume.
	 */
	public static final int ID_QUOTE_MINUTE = 2942; // 分时
	
	public static final int ID_QUOTE_MINUTE_DDX = 2922; // 分时资金趋势
	
	public static final int ID_QUOTE_MINUTE_TRADEOFFSET = 2923; // 分时成交量偏移
	
	/**
	 * MinuteTradeVolPackage uses 2924, with a body made of the goods code string and an int of
	 * zero.
	 */
	public static final int ID_QUOTE_MINUTE_TRADEVOL = 2924; // 分时成交量
	
	public static final int ID_QUOTE_KLINE_EXRIGHT = 2958; // 除权除息
	
	public static final int ID_QUOTE_KLINE_TECHNICAL = 2973; // 技术分析
	
	/**
	 * OptionalInfoPackage uses 3005. Unlike the binary list request, its body is a byte of 2
	 * followed by JSON text that names the page and the watch-list codes.
	 */
	public static final int ID_INFO_OPTIONAL = 3005; // 通用资讯，自选股时使用
	
	/**
	 * 2918 to 2920 give the DDX, DDY and DDZ K-line values, in the same order as the rank codes
	 * 0x0A to 0x0C.
	 */
	public static final int ID_QUOTE_KLINE_LEVEL2_DDX = 2918; // DDX 模型值
	
	public static final int ID_QUOTE_KLINE_LEVEL2_DDY = 2919; // DDY 模型值
	
	public static final int ID_QUOTE_KLINE_LEVEL2_DDZ = 2920; // DDZ 模型值
	
	public static final int ID_QUOTE_KLINE_LEVEL2_SUPL = 2928; // 日周月线ddx等比率
	
	public static final int ID_QUOTE_KLINE_LEVLE2_BS = 2933; // 买卖盘历史分析
	
	public static final int ID_QUOTE_LEVLE2_INDEX_CONTRIBUTE = 2929; // 指数贡献
	
	/**
	 * Fund IDs 2310 to 2316 cover a single fund's base data, trend, holdings, share changes,
	 * holders and profile; the fund list itself is 2331.
	 */
	public static final int ID_QUOTE_FUND_BASE = 2310; // 基金-基本信息
	
	public static final int ID_QUOTE_FUND_TREND = 2311; // 基金-走势图
	
	public static final int ID_QUOTE_FUND_CGLB = 2312; // 基金-持股列表
	
	public static final int ID_QUOTE_FUND_FEBD = 2313; // 基金-份额变动
	
	public static final int ID_QUOTE_FUND_CYJG = 2314; // 基金-持有机构分布
	
	public static final int ID_QUOTE_FUND_JJGK = 2315; // 基金概况
	
	public static final int ID_QUOTE_FUND_TREND_CURRENCY = 2316; // 货币型基金-走势图
	
	public static final int ID_QUOTE_FUND_LIST = 2331; // 基金列表
	
	public static final int ID_QUOTE_KLINE = 2944; // K线
	
	public static final int ID_QUOTE_BKLIST = 2984;//板块列表
	
	//大盘
	public static final int ID_QUOTE_INDEX_ZDNUM = 2965;
	/**
	 * 2206 lies well below every other quote ID, yet it is grouped with 2965 under the market-wide
	 * heading.
	 */
	public static final int ID_QUOTE_INDEX_ZDNUM_DATA = 2206;

	/**
	 * 市场类型常量
	 */
	public static final int MARKET_TYPE_ZXB = 1; // 中小板
	/**
	 * Market type codes fall into loose blocks. 0 to 9 are combined Shanghai and Shenzhen sets; 11
	 * to 17 are Shanghai lists, ETF, LOF and key indexes; 21 to 24 are Shenzhen lists; 25 to 38
	 * are boards, the Shenzhen third board, indexes and Hong Kong sets; 50 to 54 are warehouse,
	 * convertible and repo lists; 101 to 112 are indexes, futures, sectors and user lists; 207 is
	 * the connect market; and 10000 to 10014 are funds and global lists.
	 */
	public static final int MARKET_TYPE_300 = 26; // 沪深300
	public static final int MARKET_TYPE_A = 0; // 沪深A股
	public static final int MARKET_TYPE_B = 2; // 沪深B股
	public static final int MARKET_TYPE_QZ = 3; // 权证
	/**
	 * 8 and 9 span both exchanges, while 4 to 7 split the same delisted and ST sets into Shanghai
	 * and Shenzhen.
	 */
	public static final int MARKET_TYPE_TSZL = 8; // 沪深退市
	public static final int MARKET_TYPE_ST = 9; // 沪深ST
	public static final int MARKET_TYPE_SH_TSZL = 4; // 沪市退市
	public static final int MARKET_TYPE_SH_ST = 5; // 沪市ST
	public static final int MARKET_TYPE_SZ_TSZL = 6; // 深市退市
	public static final int MARKET_TYPE_SZ_ST = 7; // 深市ST
	/**
	 * Futures are 103, but commodity futures, declared three lines below, take 10012 from the
	 * 10000 block.
	 */
	public static final int MARKET_TYPE_GZQH = 103; // 期货市场
	public static final int MARKET_TYPE_DP_INDEX = 101; // 大盘指数
	public static final int MARKET_TYPE_WP_INDEX = 102; // 内盘指数
	public static final int MARKET_TYPE_SPQH = 10012; // 商品期货
	public static final int MARKET_TYPE_CYB = 25; // 创业板
	public static final int MARKET_TYPE_SPECIAL_INDEX = 27; // 特定指数
	/**
	 * 29 is the new third board, a different code from 28, the Shenzhen third board.
	 */
	public static final int MARKET_TYPE_ZGC_SB = 29; //新三板
	public static final int MARKET_TYPE_HK_INDEX = 30; // 港股指数
	public static final int MARKET_TYPE_STOCK_GQ = 31; // 国企股
	public static final int MARKET_TYPE_STOCK_HC = 32; // 红筹股
	public static final int MARKET_TYPE_STOCK_LC = 33; // 蓝筹股
	public static final int MARKET_TYPE_AH = 34; //AH股
	public static final int MARKET_TYPE_HK_MAIN = 35; // 港股主板
	public static final int MARKET_TYPE_HK_QZ = 36; // 港股权证
	public static final int MARKET_TYPE_HK_ZQ = 37; // 港股债券
	public static final int MARKET_TYPE_HK_XT = 38; // 港股信托
	public static final int MARKET_TYPE_GGT = 207; // 沪港通
	public static final int MARKET_TYPE_ZZ_INDEX = 108; // 中证指数
	
	/**
	 * 10000 to 10005 are fund sub-markets that match the MARKET_NAME_FUND_ names, and 10006 to
	 * 10014 cover common and regional indexes, commodities and global lists. The largest code,
	 * 10014, is below 32767, the top of a signed short, and QuoteListPackage passes the list type
	 * to writeShort.
	 */
	public static final int MARKET_TYPE_FUND_NOTCURRENCY = 10000;//非货币市场基金
	public static final int MARKET_TYPE_FUND_STOCK = 10001;//股票型基金
	public static final int MARKET_TYPE_FUND_ZQ = 10002;//债券型基金
	public static final int MARKET_TYPE_FUND_MIX = 10003;//混合型基金
	public static final int MARKET_TYPE_FUND_BB = 10004;//保本型基金
	public static final int MARKET_TYPE_FUND_CURRENCY = 10005;//货币型基金
	public static final int MARKET_TYPE_CYZS = 10006;//常用指数
	public static final int MARKET_TYPE_YTZS = 10007;//亚太指数
	public static final int MARKET_TYPE_OMZS = 10008;//欧美指数
	public static final int MARKET_TYPE_CYSP = 10009;//常用商品
	public static final int MARKET_TYPE_GJ = 10010;//国际
	public static final int MARKET_TYPE_GN = 10011;//国内
	public static final int MARKET_TYPE_DZDZ = 10013;//大宗电子
	public static final int MARKET_TYPE_QQSC = 10014;//全球市场
	
	public static final int MARKET_TYPE_RMB = 109;//人民币中间价
	public static final int MARKET_TYPE_GJS = 110;//国际贵金属
	public static final int MARKET_TYPE_B2H = 111;//深证h股
	public static final int MARKET_TYPE_MAIN_STOCK = 112;//重要股票
	/**
	 * 17 is declared among the 104 to 112 codes, but numerically it follows the Shanghai, ETF and
	 * LOF codes 11 to 16.
	 */
	public static final int MARKET_TYPE_MAIN_INDEX = 17; // 重点指数
	public static final int MARKET_TYPE_BK = 105;//板块
	public static final int MARKET_TYPE_WH = 104;//外汇
	public static final int MARKET_TYPE_SZ_A = 21;//深A股
	
	public static final int MARKET_TYPE_SZ_FUND = 24;//深证基金
	public static final int MARKET_TYPE_SZ_GZ = 23;//深圳国债
	public static final int MARKET_TYPE_SZ_SB = 28;//深圳三板
	public static final int MARKET_TYPE_SZ_B = 22;//深圳B股
	
	public static final int MARKET_TYPE_SH_A = 11;//上证A股
	public static final int MARKET_TYPE_SH_FUND = 14;//上证基金
	public static final int MARKET_TYPE_SH_GZ = 13;//上证国债
	/**
	 * 106 and 107 are the two list types for which QuoteListPackage sends goods codes instead of
	 * rank and paging fields. 107 is also that package's default list type.
	 */
	public static final int MARKET_TYPE_ZJ = 106;//最近浏览
	public static final int MARKET_TYPE_ZXG = 107;//自选股
	/**
	 * 50 to 54 mix both exchanges: 50 to 52 are Shanghai, and 53 and 54 are Shenzhen.
	 */
	public static final int MARKET_TYPE_SH_CRK = 50;//上证出入库
	public static final int MARKET_TYPE_SH_ZZ = 51;//上证转债
	public static final int MARKET_TYPE_SH_HG  = 52;//上证回购
	public static final int MARKET_TYPE_SZ_ZZ = 53;//深圳转债
	public static final int MARKET_TYPE_SZ_HG = 54;//深圳回购
	public static final int MARKET_TYPE_SH_B = 12; //上证B股
	
	public static final int MARKET_TYPE_ETF = 15;//ETF基金
	public static final int MARKET_TYPE_LOF = 16;//LOF基金
	
	
	
	/**
	 * 行情中的市场名称
	 */
	public static final String MARKET_NAME_ZXG = "自选股";
	/**
	 * A display name shares its suffix with the MARKET_TYPE_ code it labels, such as
	 * MARKET_NAME_SH_A with code 11. The text can differ from the comment on that code: the Hong
	 * Kong names below use 香港 where the code comments say 港股, and WH reads 全球外汇 where its code
	 * comment says 外汇.
	 */
	public static final String MARKET_NAME_SPECIAL_INDEX = "特定指数";
	public static final String MARKET_NAME_CYB = "创业板";
	public static final String MARKET_NAME_MAIN_INDEX = "重点指数";
	public static final String MARKET_NAME_AH = "AH股";
	public static final String MARKET_NAME_300 = "沪深300";
	public static final String MARKET_NAME_ZXB = "中小板";

	
	
	public static final String MARKET_NAME_HK_INDEX = "香港指数";
	public static final String MARKET_NAME_HK_MAIN = "香港主板";
	public static final String MARKET_NAME_HK_QZ = "香港权证";
	public static final String MARKET_NAME_HK_ZQ = "香港债券";
	public static final String MARKET_NAME_HK_XT = "香港信托";
	public static final String MARKET_NAME_ZGC_SB = "新三板";
	public static final String MARKET_NAME_STOCK_GQ = "国企股";
	public static final String MARKET_NAME_STOCK_HC = "红筹股";
	public static final String MARKET_NAME_STOCK_LC = "蓝筹股";

	public static final String MARKET_NAME_A = "沪深A股";
	public static final String MARKET_NAME_ST = "沪深ST";
	public static final String MARKET_NAME_TSZL = "沪深退市";
	public static final String MARKET_NAME_B = "沪深B股";
	public static final String MARKET_NAME_QZ = "沪深权证";
	public static final String MARKET_NAME_BK = "板块市场";

	public static final String MARKET_NAME_GGT = "沪港通";
	public static final String MARKET_NAME_GZQH = "期货市场";
	public static final String MARKET_NAME_DP_INDEX = "大盘指数";
	public static final String MARKET_NAME_WP_INDEX = "内盘指数";
	public static final String MARKET_NAME_ZZ_INDEX = "中证指数";
	public static final String MARKET_NAME_RMB = "人民币中间价";
	public static final String MARKET_NAME_WH = "全球外汇";
	public static final String MARKET_NAME_SPQH = "商品期货";
	public static final String MARKET_NAME_GJS = "国际贵金属";
	public static final String MARKET_NAME_B2H = "深证H股";
	public static final String MARKET_NAME_ETF = "ETF基金";
	public static final String MARKET_NAME_LOF = "LOF基金";
	
	public static final String MARKET_NAME_ZJ = "最近浏览";

	/**
	 * 基金子市场类型
	 */
	public static final String MARKET_NAME_FUND_NOTCURRENCY = "非货币基金"; // 非货币市场基金
	/**
	 * The fund names line up with codes 10000 to 10005, and the index and commodity names after
	 * them line up with 10006 to 10014.
	 */
	public static final String MARKET_NAME_FUND_STOCK = "股票基金";
	public static final String MARKET_NAME_FUND_ZQ = "债券基金";
	public static final String MARKET_NAME_FUND_MIX = "混合基金";
	public static final String MARKET_NAME_FUND_BB = "保本基金";
	public static final String MARKET_NAME_FUND_CURRENCY = "货币基金";
	public static final String MARKET_NAME_OMZS = "欧美指数";
	public static final String MARKET_NAME_YTZS = "亚太指数";
	public static final String MARKET_NAME_CYZS= "常用指数";
	public static final String MARKET_NAME_CYSP= "常用商品";
	public static final String MARKET_NAME_GJ= "国际";
	public static final String MARKET_NAME_GN= "国内";
	public static final String MARKET_NAME_DZDZ= "大宗电子";
	public static final String MARKET_NAME_QQSC= "全球市场";
	
	public static final String MARKET_NAME_SH_TSZL = "沪市退市";
	public static final String MARKET_NAME_SZ_TSZL = "深市退市";
	public static final String MARKET_NAME_SH_B = "上证B股";
	public static final String MARKET_NAME_SH_A = "上证A股";
	public static final String MARKET_NAME_SH_ST = "沪市ST";
	public static final String MARKET_NAME_SZ_A = "深证A股";
	public static final String MARKET_NAME_SZ_B = "深证B股";
	public static final String MARKET_NAME_SZ_ST = "深市ST";
	public static final String MARKET_NAME_SH_CRK = "上证出入库";
	public static final String MARKET_NAME_SH_FUND = "上证基金";
	public static final String MARKET_NAME_SH_GZ = "上证国债";
	public static final String MARKET_NAME_SH_HG = "上证回购";
	public static final String MARKET_NAME_SH_ZZ = "上证转债";
	public static final String MARKET_NAME_SZ_FUND = "深证基金";
	public static final String MARKET_NAME_SZ_GZ = "深证国债";
	public static final String MARKET_NAME_SZ_HG = "深证回购";
	public static final String MARKET_NAME_SZ_SB = "深圳三板";
	public static final String MARKET_NAME_SZ_ZZ = "深证转债";

	/** 重要股票 */
	public static final String MARKET_NAME_MAIN_STOCK = "重要股票";

	/**
	 * 排序字段名称
	 */
	public static final String RANK_NAME_NONE = "无";
	/**
	 * Each rank field name pairs by suffix with a RANK_TYPE_ code below, such as RANK_NAME_VOLUME
	 * with 0x02. The two custom codes, 39 and 40, have no name, and the names are listed in a
	 * different order from the codes.
	 */
	public static final String RANK_NAME_ZF = "涨幅";
	public static final String RANK_NAME_VOLUME = "成交量";
	public static final String RANK_NAME_AMOUNT = "成交额";
	public static final String RANK_NAME_PRICE = "最新";
	public static final String RANK_NAME_ZF_7DAYS = "7日涨幅";
	public static final String RANK_NAME_ZF_30DAYS = "30日涨幅";
	public static final String RANK_NAME_HSL_7DAYS = "7日换手";
	public static final String RANK_NAME_HSL_30DAYS = "30日换手";
	public static final String RANK_NAME_DDX = "DDX";
	public static final String RANK_NAME_DDY = "DDY";
	public static final String RANK_NAME_DDZ = "DDZ";
	public static final String RANK_NAME_DDX_60DAYS = "60日DDX";
	public static final String RANK_NAME_DDY_60DAYS = "60日DDY";
	public static final String RANK_NAME_DDX_10DAYSRED = "10日ddx红色天数";
	public static final String RANK_NAME_DDX_10DAYSCONTINUERED = "10日ddx连续红色";
	public static final String RANK_NAME_JE = "净额";
	public static final String RANK_NAME_JE_5DAYS = "5日净额";
	public static final String RANK_NAME_JE_30DAYS = "30日净额";
	public static final String RANK_NAME_LB = "量比";
	public static final String RANK_NAME_HSL = "换手率";
	public static final String RANK_NAME_ZHENFU = "振幅";
	public static final String RANK_NAME_SYL = "市盈率";
	public static final String RANK_NAME_SJL = "市净率";
	public static final String RANK_NAME_ZHANGSU = "涨速";
	public static final String RANK_NAME_MONEYIN = "当日流入";
	public static final String RANK_NAME_MONEYOUT = "当日流出";
	public static final String RANK_NAME_JE_RATE = "占净额比";
	public static final String RANK_NAME_WB = "委比";
	public static final String RANK_NAME_JG_BUY = "机构买单数";
	public static final String RANK_NAME_JG_BUYSELL_OFFSET = "机构买卖单数差";
	public static final String RANK_NAME_JG_CH = "机构吃货数";
	public static final String RANK_NAME_JG_CHVOLUME = "机构吃货量 ";
	public static final String RANK_NAME_JG_SELL = "机构卖单数";
	public static final String RANK_NAME_JG_TCH = "机构吃吐货数";
	public static final String RANK_NAME_JG_TH = "机构吐货数";
	public static final String RANK_NAME_JG_THVOLUME = "机构吐货量";
	public static final String RANK_NAME_JG_CTHVOLUME = "机构吃吐货量";
	public static final String RANK_NAME_CODE = "代码";

	/**
	 * QuoteListPackage writes the sort direction as one byte after the rank type and defaults to
	 * SORT_RISE, which is 1. SORT_DEFAULT, at -1, is the only negative constant in this interface.
	 */
	public static final int SORT_DEFAULT = -1; // 默认
	public static final int SORT_FALL = 0; // 降序
	public static final int SORT_RISE = 1; // 升序

	/**
	 * Rank codes run from 0x00 to 0x26, that is 0 to 38, with no gap. QuoteListPackage writes the
	 * chosen code as a single byte; with the largest custom code at 40, every rank code fits in
	 * one byte.
	 */
	public static final int RANK_TYPE_NONE = 0x00; // 无
	public static final int RANK_TYPE_ZF = 0x01; // 涨幅
	public static final int RANK_TYPE_VOLUME = 0x02; // 成交量
	public static final int RANK_TYPE_AMOUNT = 0x03; // 成交额
	public static final int RANK_TYPE_PRICE = 0x04; // 最新
	public static final int RANK_TYPE_ZF_7DAYS = 0x05; // 7日涨幅
	public static final int RANK_TYPE_HSL_7DAYS = 0x06; // 7日换手
	public static final int RANK_TYPE_ZF_30DAYS = 0x07; // 30日涨幅
	public static final int RANK_TYPE_HSL_30DAYS = 0x08; // 30日换手
	public static final int RANK_TYPE_CODE = 0x09; // 代码
	public static final int RANK_TYPE_DDX = 0x0A; // DDX
	public static final int RANK_TYPE_DDY = 0x0B; // DDY
	public static final int RANK_TYPE_DDZ = 0x0C; // DDZ
	public static final int RANK_TYPE_DDX_60DAYS = 0x0D; // 60日DDX
	public static final int RANK_TYPE_DDY_60DAYS = 0x0E; // 60日DDY
	public static final int RANK_TYPE_DDX_10DAYSRED = 0x0F; // 10日ddx红色天数
	public static final int RANK_TYPE_DDX_10DAYSCONTINUERED = 0x10; // 10日ddx连续红色
	public static final int RANK_TYPE_JE = 0x11; // 净额
	public static final int RANK_TYPE_JE_5DAYS = 0x12; // 5日净额
	public static final int RANK_TYPE_JE_30DAYS = 0x13; // 30日净额
	public static final int RANK_TYPE_LB = 0x14; // 量比
	public static final int RANK_TYPE_HSL = 0x15; // 换手率
	public static final int RANK_TYPE_ZHENFU = 0x16; // 振幅
	public static final int RANK_TYPE_SYL = 0x17; // 市盈率
	public static final int RANK_TYPE_SJL = 0x18; // 市净率
	public static final int RANK_TYPE_ZHANGSU = 0x19; // 涨速
	/**
	 * 0x1B to 0x1D skip 0x1A, which WB takes three lines below, so the values here do not follow
	 * declaration order.
	 */
	public static final int RANK_TYPE_MONEYIN = 0x1B; // 当日流入
	public static final int RANK_TYPE_MONEYOUT = 0x1C; // 当日流出
	public static final int RANK_TYPE_JE_RATE = 0x1D; // 占净额比
	public static final int RANK_TYPE_WB = 0x1A; // 委比
	/**
	 * 0x1E to 0x26, that is 30 to 38, are the institution order counts and volumes.
	 */
	public static final int RANK_TYPE_JG_BUY = 0x1E; // 机构买单数
	public static final int RANK_TYPE_JG_SELL = 0x1F; // 机构卖单数
	public static final int RANK_TYPE_JG_BUYSELL_OFFSET = 0x20; // 机构买卖单数差
	public static final int RANK_TYPE_JG_CH = 0x21; // 机构吃货数
	public static final int RANK_TYPE_JG_TH = 0x22; // 机构吐货数
	public static final int RANK_TYPE_JG_TCH = 0x23; // 机构吃吐货数
	public static final int RANK_TYPE_JG_CHVOLUME = 0x24; // 机构吃货量
	public static final int RANK_TYPE_JG_THVOLUME = 0x25; // 机构吐货量
	public static final int RANK_TYPE_JG_CTHVOLUME = 0x26; // 机构吃吐货量

	/**
	 * The custom codes continue in decimal after 0x26, which is 38: CUSTOM_ZD takes 39 and
	 * CUSTOM_CODE takes 40, though they are declared the other way round.
	 */
	public static final int RANK_TYPE_CUSTOM_CODE = 40; //自定义
	public static final int RANK_TYPE_CUSTOM_ZD = 39; //自定义
  
	
	
}
