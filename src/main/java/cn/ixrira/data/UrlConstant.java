/*
 * Holds the fixed request addresses the app calls, as static strings grouped by feature: home and
 * config pages, column pages, news feeds, ads, questionnaires, branch lists, new-share data and
 * per-stock data. Many end with an open query parameter such as page=, pagenum=, Newsid=, id= or
 * code=, so the caller appends the value. Two carry %s slots for String.format. Some are bare
 * paths or suffixes with no host. Entries built from URL_INFO_BASE and URL_NEWSTOCK_BASE are
 * concatenated once, when the class initializes, in declaration order.
 */
package cn.ixrira.data;

public class UrlConstant {
	public static final String URL_HOME = "http://page.broker.example/ht/index.php?r=cfg.home&plat=1";
	public static final String URL_MINE = "http://page.broker.example/ht/index.php?r=cfg.mine&plat=1";
	public static final String URL_TRADE = "http://page.broker.example/ht/index.php?r=cfg.ds&plat=1";
	public static final String URL_HOTLINE = "http://page.broker.example/contactus/callus.html";
	/**
	 * Ends with param=, so a value must be appended, and nothing here encodes it.
	 */
	public static final String URL_FEEDBACK = "https://auth.broker.example/Returning/check?param=";
	public static final String URL_ABOUT = "http://mnews.gw.com.cn/wap/news/intro/qsxx/lxwm/8671.html";
	public static final String URL_OTC_PRESELL = "http://page.broker.example/wml/json/config/htzq_otc_book_index.json";

	// 栏目的实际地址
	public static final String URL_COLUMN_MARKET = "http://moer.jiemian.com/wapHotArticleList_HT.htm?from=HT";
	public static final String URL_COLUMN_HK = "http://203.0.113.11/brokerhgt/html/index.html";
	public static final String URL_COLUMN_CONSULT = "http://203.0.113.10/broker/view/index.html?r=3";
	/**
	 * Same text as URL_COLUMN_CONSULT, just as URL_JXGD below matches URL_COLUMN_MARKET; editing
	 * one of a pair does not change its twin.
	 */
	public static final String URL_CHNC = "http://203.0.113.10/broker/view/index.html?r=3";
	public static final String URL_JXGD = "http://moer.jiemian.com/wapHotArticleList_HT.htm?from=HT";
	// 国际市场：
	public static final String URL_GLOBAL_MARKET_LIST = "http://mnews.gw.com.cn/wap/data/scfl.json";

	// 统一的资讯地址
	public static final String URL_INFO_JRTT = "http://mnews.gw.com.cn/wap/data/news/news/sjzx/txsxw/page_1.json";
	public static final String URL_INFO_YB = "http://mnews.gw.com.cn/wap/data/ipad/news/scyb/1.json";
	public static final String URL_INFO_GG = "http://mnews.gw.com.cn/wap/data/ipad/news/scgg/1.json";


	public static final String URL_INFO_WALLSTREET = "http://cooperations.wallstreetcn.com/haitong/node/";

	// 华尔街见闻接口地址：
	public static final String URL_INFO_WS_BASE = "http://api.wallstreetcn.com/v2";
	/**
	 * URL_INFO_WS_BASE is a final String literal, so this and the following concatenations are
	 * compile-time constants that Java copies into every class that reads them; changing the base
	 * means rebuilding those classes too.
	 */
	public static final String URL_INFO_WS_CATEGORY_LIST = URL_INFO_WS_BASE + "/posts/categories";
	/**
	 * A fixed first request with limit=5 and page=1 built in, while the _LIST entry below takes 12
	 * per page and needs the page number appended.
	 */
	public static final String URL_INFO_WS_TOP_NEWS_FIRST = URL_INFO_WS_BASE + "/posts?type=news&status=published&cid=6&order=-created_at&limit=5&page=1";
	public static final String URL_INFO_WS_TOP_NEWS_LIST = URL_INFO_WS_BASE + "/posts?type=news&status=published&cid=6&order=-created_at&limit=12&page=";
	public static final String URL_INFO_WS_FOLK_MASTER_LIST = URL_INFO_WS_BASE + "/posts?type=news&status=published&cid=11&order=-created_at&limit=12&page=";

	// 华尔街见闻 直播
	public static final int PAGE_SIZE_INFO_WS_LIVE_NEWS = 20;	// 每次最多拉取20条新记录
	/**
	 * The first fetch hard-codes limit=12 and does not follow PAGE_SIZE_INFO_WS_LIVE_NEWS, which
	 * only sizes the paged _LIST request below, where it becomes limit=20.
	 */
	public static final String URL_INFO_WS_LIVE_NEWS_FIRST = URL_INFO_WS_BASE + "/livenews?status=published&order=-created_at&limit=12&channelId=1";
	public static final String URL_INFO_WS_LIVE_NEWS_LIST = URL_INFO_WS_BASE + "/livenews?status=published&order=-created_at&limit=" + PAGE_SIZE_INFO_WS_LIVE_NEWS + "&channelId=1&page=";

	// 华尔街见闻 直播
	public static final String UEL_INFO_LIVENEWS = "http://cooperations.wallstreetcn.com/toutiao/livenews";

	// 个股资讯地址
	public static final String URL_STOCK_INFO = "http://mnews.gw.com.cn/wap/data/ipad/stock/";
	/**
	 * Path suffixes that begin with a slash and hold no host, so each needs the caller's prefix in
	 * front of it.
	 */
	public static final String URL_STOCK_NOTICE_END = "/gsgg/1.json";
	public static final String URL_STOCK_NEWS_END = "/gsxw/1.json";
	public static final String URL_STOCK_JBM_END = "/f10/F10_Jbm.json";
	public static final String URL_STOCK_MINE_END = "/xxdl/1.json";
	public static final String URL_STOCK_RESEARCH_END = "/yjbg/1.json";
	public static final String URL_STOCK_SJM_END = "/f10/F10_Sjm.json";
	
	/**
	 * The stock code is appended after code=.
	 */
	public static final String URL_STOCK_DIAGNOSE = "http://203.0.113.12:8080/gold/mobile_n/m/stock_diagnose.shtml?code=";

	public static final int PAGE_SIZE_HTGD = 12;
	/**
	 * Not final, but every address below that is built from it is concatenated once during class
	 * initialization, so reassigning it later leaves those strings unchanged. It must stay
	 * declared above them: plain-name reads placed before it will not compile, and the qualified
	 * UrlConstant.URL_INFO_BASE read in URL_INFO_SHARE_URL would see null.
	 */
	public static String URL_INFO_BASE = "http://news.broker.example:9080";
	/**
	 * Non-final and empty, and this class never assigns it, so it stays empty unless it is set
	 * from outside; the same holds for URL_INFO_TZGG and URL_INFO_ZXG.
	 */
	public static String URL_INFO_HTGD = "";

	// 统一接口，TypeCode=0
	public static String URL_INFO_HTGD2 = URL_INFO_BASE + "/API?TypeCode=0&pagesize=" + PAGE_SIZE_HTGD + "&pagenum=";
	/**
	 * URL_INFO_HTGD2 above takes the page number appended, so appending 3 gives a query ending
	 * pagesize=12&pagenum=3. This detail address, URL_INFO_TZGG2_DETAIL and URL_INFO_DETAIL hold
	 * the same text, and each expects the news id appended.
	 */
	public static String URL_INFO_HTGD2_DETAIL = URL_INFO_BASE + "/API/GetNewsById?Newsid=";

	/**
	 * Written into URL_INFO_TZGG2 at class initialization: 20 rows per page for TypeCode=1,
	 * against PAGE_SIZE_HTGD's 12 for TypeCode=0 and TypeCode=2.
	 */
	public static final int PAGE_SIZE_TZGG = 20;
	public static String URL_INFO_TZGG = "";

	// 统一接口，TypeCode=1
	public static String URL_INFO_TZGG2 = URL_INFO_BASE + "/API?TypeCode=1&pagesize=" + PAGE_SIZE_TZGG + "&pagenum=";
	public static String URL_INFO_TZGG2_DETAIL = URL_INFO_BASE + "/API/GetNewsById?Newsid=";

	// 文章列表，TypeCode=2
	public static String URL_INFO_INVESTLIST = URL_INFO_BASE + "/API?TypeCode=2&pagesize=" + PAGE_SIZE_HTGD + "&pagenum=";

	// 首页数据 - 统一接口
	public static String URL_HOME2 = URL_INFO_BASE + "/api/FirstPage?PlatformTypeCode=Android&SectionTypeCode=2&PlatformTypeCode2=Android&SectionTypeCode2=4&pageNum=1&pageSize=" + 5 + "&TypeCode=1&pageNum2=1&pageSize2=" + 5 + "&TypeCode2=2";

	// 首页广告
	public static final String URL_ADS = "http://page.broker.example/ht/index.php?r=cfg.adpic";
	/**
	 * URL_HOME2 above fixes both pageSize and pageSize2 at the literal 5, independent of the
	 * page-size constants. The four AppAdsPictures addresses here differ only in sectiontypecode.
	 */
	public static final String URL_ADS2 = URL_INFO_BASE + "/API/AppAdsPictures?platformtypecode=Android&sectiontypecode=2"; // 首页广告
	public static final String URL_INFO_ADS = URL_INFO_BASE + "/API/AppAdsPictures?platformtypecode=Android&sectiontypecode=1"; // 资讯广告
	public static final String URL_HALL_ADS2 = URL_INFO_BASE + "/API/AppAdsPictures?platformtypecode=Android&sectiontypecode=3"; // 业务大厅广告
	public static final String URL_HOME_RECOMMEND = URL_INFO_BASE + "/API/AppAdsPictures?platformtypecode=Android&sectiontypecode=4"; // 精准营销
	/**
	 * Two %s slots, filled in order by String.format: province first, then city. The values are
	 * not encoded here.
	 */
	public static final String URL_BRANCH_LIST = URL_INFO_BASE + "/api/GetBranchAddressInfor?province=%s&city=%s"; // 营业部列表
	/**
	 * The format slots take the code first, then the device id.
	 */
	public static final String URL_QUESTIONNAIRE_REQUEST = URL_INFO_BASE + "/api/Questionary?code=%s&DeviceId=%s"; // 问卷请求
	public static final String URL_QUESTIONNAIRE_SUBMIT = URL_INFO_BASE + "/api/questionary/SubmitQuestionary"; // 问卷提交（POST）
	public static final String URL_FEEDBACK_SUBMIT = URL_INFO_BASE + "/api/Getfeedback/GetFB"; //意见反馈提交

	public static String URL_INFO_ZXG = "";
	public static String URL_INFO_DETAIL = URL_INFO_BASE + "/API/GetNewsById?Newsid=";

	// 新股申购
	public static String URL_NEWSTOCK_BASE = "http://stocknews.broker.example:9081";
	/**
	 * Written into URL_NEWSTOCK_LIST as pageSize=8; the page number is then appended after
	 * pageNum=.
	 */
	public static final int PAGE_SIZE_NEWSTOCK = 8;
	public static String URL_NEWSTOCK_LIST = URL_NEWSTOCK_BASE + "/api/BasicInfoNew?pageSize=" + PAGE_SIZE_NEWSTOCK + "&pageNum="; // 新股列表（分页）
	public static String URL_NEWSTOCK_DETAIL = URL_NEWSTOCK_BASE + "/api/BasicInfoNewById?id="; // 新股详情（财务）
	public static String URL_NEWSTOCK_LIST_TODAY = URL_NEWSTOCK_BASE + "/api/BasicInfoNewNow"; // 近期新股申购列表
	public static String URL_NEWSTOCK_COMPANYINFO = URL_NEWSTOCK_BASE + "/api/BasicInfoNewDetailById?id="; // 基本资料
	public static String URL_NEWSTOCK_ONEYEAR = URL_NEWSTOCK_BASE + "/api/MarkYearInfo"; // 中签信息（最近一年）

	// 分享地址
	public static final String URL_INFO_SHARE_URL = UrlConstant.URL_INFO_BASE + "/api/HtNews?id=";
	/**
	 * Final, but built from non-final bases at class initialization, so later changes to
	 * URL_INFO_BASE or URL_NEWSTOCK_BASE do not reach either share address; the item id is
	 * appended.
	 */
	public static final String URL_STOCKINFO_SHARE_URL = UrlConstant.URL_NEWSTOCK_BASE + "/ShareNews/NewsShare?Id=";

	// 获取个股API接口
	public static final String URL_STOCK_DADAN = "/api/PersonalOrder";
	public static final String URL_STOCK_JBM = "/api/PersonalFundamentals";
	public static final String URL_STOCK_NOTICE_LIST = "/api/PersonalAnnouncement";
	public static final String URL_STOCK_NOTICE_DETAIL = "/api/PersonalAnnouncementById";
	public static final String URL_STOCK_NEWS_LIST = "/api/PersonalNewsByCode";
	public static final String URL_STOCK_NEWS_DETAIL = "/api/PersonalNewsById";
	public static final String URL_STOCK_RESEARCH_LIST = "/api/PersonalResearch";
	public static final String URL_STOCK_RESEARCH_DETAIL = "/api/PersonalResearchById";
	public static final String URL_STOCK_SJM_LIST = "/api/PersonalDataPlane";
	public static final String URL_STOCK_SJM_DETAIL = "/api/PersonalDataPlaneById";
	public static final String URL_STOCK_TECH = "/api/PersonalTechnically";
}
