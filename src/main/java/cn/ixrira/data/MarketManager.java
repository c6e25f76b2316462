/*
 * Keeps a shared registry of Market objects keyed by id, and turns numeric rank types and market
 * ids into Chinese display names. getInstance builds the single instance on its first call and
 * reuses it afterwards. getMarket consults the map and, on a miss, creates a Market named by
 * getMarketName and stores it, so later calls for the same id return the same object. The two name
 * lookups are static and need no instance; each falls back to a fixed unknown label for any code
 * its switch does not list.
 */
package cn.ixrira.data;

import cn.ixrira.data.pkg.quote.QuoteInterface;

import java.util.HashMap;
import java.util.Map;

public class MarketManager implements QuoteInterface {
    /**
     * Created lazily by getInstance; nothing else in this class assigns it, so once set it stays
     * the same object.
     */
    private static MarketManager mInstance = null;
    /**
     * Maps id to Market; entries come from putMarket or are created on demand by getMarket.
     */
    private Map<Integer, Market> mMapMarkets;

    public static final String MARKET_CYZS = "cyzs";
    public static final String MARKET_YTZS = "ytzs";
    public static final String MARKET_OMZS = "omzs";
    public static final String MARKET_GJ = "gj";
    public static final String MARKET_GN = "gn";

    private MarketManager() {
        mMapMarkets = new HashMap<Integer, Market>();
    }

    public static MarketManager getInstance() {
        if (mInstance == null) {
            mInstance = new MarketManager();
        }

        return mInstance;
    }

    /**
     * Replaces any Market already stored under the id. Because HashMap accepts null, storing a
     * null Market makes hasMarket true, and getMarket then returns null for that id.
     */
    public void putMarket(Integer id, Market market) {
        mMapMarkets.put(id, market);
    }

    /**
     * Never creates a second entry for an id: on a miss it builds a placeholder with only id and
     * name set, stores it and returns it. Example: the first getMarket(25) creates a Market with
     * id 25 and the name listed for 25, while getMarket(9999) gets the unknown-market label
     * because 9999 has no case.
     */
    public Market getMarket(int id) {
        // hasMarket is checked first, so an existing entry, even one put earlier with a different
        // name, is never overwritten.
        if (!hasMarket(id)) {
            Market m = new Market();
            m.setMarketId(id);
            m.setMarketName(getMarketName(id));
            mMapMarkets.put(id, m);
        }
        // Reads back through the map rather than returning m, so both branches return whatever the
        // map holds.
        return mMapMarkets.get(id);
    }

    public boolean hasMarket(int id) {
        return mMapMarkets.containsKey(id);
    }

    /**
     * Maps a rank type to its label; types 0 to 38 each have a case, and anything else, such as -1
     * or 39, keeps the initial unknown label.
     */
    public static String getRankName(int type) {
        String out = "未知排行";
        // Every case breaks, so exactly one assignment replaces the default.
        switch (type) {
            case 0:
                out = "无";
                break;
            case 1:
                out = "涨幅";
                break;
            case 2:
                out = "成交量";
                break;
            case 3:
                out = "成交额";
                break;
            case 4:
                out = "最新";
                break;
            case 5:
                out = "7日涨幅";
                break;
            case 6:
                out = "7日换手";
                break;
            case 7:
                out = "30日涨幅";
                break;
            case 8:
                out = "30日换手";
                break;
            case 9:
                out = "代码";
                break;
            case 10:
                out = "DDX";
                break;
            case 11:
                out = "DDY";
                break;
            case 12:
                out = "DDZ";
                break;
            case 13:
                out = "60日DDX";
                break;
            case 14:
                out = "60日DDY";
                break;
            case 15:
                out = "10日ddx红色天数";
                break;
            case 16:
                out = "10日ddx连续红色";
                break;
            case 17:
                out = "净额";
                break;
            case 18:
                out = "5日净额";
                break;
            case 19:
                out = "30日净额";
                break;
            case 20:
                out = "量比";
                break;
            case 21:
                out = "换手率";
                break;
            case 22:
                out = "振幅";
                break;
            case 23:
                out = "市盈率";
                break;
            case 24:
                out = "市净率";
                break;
            case 25:
                out = "涨速";
                break;
            case 26:
                out = "委比";
                break;
            case 27:
                out = "当日流入";
                break;
            case 28:
                out = "当日流出";
                break;
            case 29:
                out = "占净额比";
                break;

            case 30:
                out = "机构买单数";
                break;
            case 31:
                out = "机构卖单数";
                break;
            case 32:
                out = "机构买卖单数差";
                break;
            case 33:
                out = "机构吃货数";
                break;
            case 34:
                out = "机构吐货数";
                break;
            case 35:
                out = "机构吃吐货数";
                break;
            case 36:
                out = "机构吃货量 ";
                break;
            case 37:
                out = "机构吐货量";
                break;
            case 38:
                out = "机构吃吐货量";
                break;
        }

        return out;
    }

    /**
     * Listed ids are 0-9, 11-17, 21-38, 50-54, 101-112, 207 and 10000-10014; gaps such as 10,
     * 18-20, 39-49, 55-100, 113-206 and 208-9999, plus negatives, return the unknown label.
     * getMarket relies on this for the names of markets it creates on demand.
     */
    public static String getMarketName(int userMarket) {
        String marketName = "未知市场";
        switch (userMarket) {
            case 0:
                marketName = "沪深A股";
                break;
            case 1:
                marketName = "中小板";
                break;
            case 2:
                marketName = "沪深B股";
                break;
            case 3:
                marketName = "沪深权证";
                break;
            case 4:
                marketName = "沪市退市";
                break;
            case 5:
                marketName = "沪市ST";
                break;
            case 6:
                marketName = "深市退市";
                break;
            case 7:
                marketName = "深市ST";
                break;
            case 8:
                marketName = "沪深退市";
                break;
            case 9:
                marketName = "沪深ST";
                break;
            // The 11-17 and 21-29 blocks contain ids 13 and 23, which Market.isZQ also accepts.
            case 11:
                marketName = "上证A股";
                break;
            case 12:
                marketName = "上证B股";
                break;
            case 13:
                marketName = "上证国债";
                break;
            case 14:
                marketName = "上证基金";
                break;
            case 15:
                marketName = "ETF基金";
                break;
            case 16:
                marketName = "LOF基金";
                break;
            case 17:
                marketName = "重点指数";
                break;

            case 21:
                marketName = "深证A股";
                break;
            case 22:
                marketName = "深证B股";
                break;
            case 23:
                marketName = "深证国债";
                break;
            case 24:
                marketName = "深证基金";
                break;
            case 25:
                marketName = "创业板";
                break;
            case 26:
                marketName = "沪深300";
                break;
            case 27:
                marketName = "特定指数";
                break;
            case 28:
                marketName = "深圳三板";
                break;
            case 29:
                marketName = "新三板";
                break;

            // Ids 30-35 here are exactly the ones Market.isHK accepts; 36-38 are named, but isHK
            // returns false for them.
            case 30:
                marketName = "香港指数";
                break;
            case 31:
                marketName = "国企股";
                break;
            case 32:
                marketName = "红筹股";
                break;
            case 33:
                marketName = "蓝筹股";
                break;
            case 34:
                marketName = "AH股";
                break;
            case 35:
                marketName = "香港主板";
                break;
            case 36:
                marketName = "香港权证";
                break;
            case 37:
                marketName = "香港债券";
                break;
            case 38:
                marketName = "香港信托";
                break;

            // All of 50-54 are in Market.isZQ's list.
            case 50:
                marketName = "上证出入库";
                break;
            case 51:
                marketName = "上证转债";
                break;
            case 52:
                marketName = "上证回购";
                break;
            case 53:
                marketName = "深证转债";
                break;
            case 54:
                marketName = "深证回购";
                break;

            // Ids 101, 104, 105, 107, 109 and 110 in this block are the ones tested by
            // Market.isIndex, isWH, isBK and isZXG.
            case 101:
                marketName = "大盘指数";
                break;
            case 102:
                marketName = "内盘指数";
                break;
            case 103:
                marketName = "期货市场";
                break;
            case 104:
                marketName = "全球外汇";
                break;
            case 105:
                marketName = "板块市场";
                break;
            case 106:
                marketName = "最近浏览";
                break;
            case 107:
                marketName = "自选股";
                break;
            case 108:
                marketName = "中证指数";
                break;
            case 109:
                marketName = "人民币中间价";
                break;
            case 110:
                marketName = "国际贵金属";
                break;
            case 111:
                marketName = "深证H股";
                break;
            case 112:
                marketName = "重要股票";
                break;
            // 207 is the top of the 0-207 range that Market.isSystem treats as system markets.
            case 207:
                marketName = "沪港通";
                break;

            // Market.isFund accepts 10000-10005 and getFundId maps them to 0-5; 10006-10014 are
            // named but are not funds by that check.
            case 10000:
                marketName = "非货币基金";
                break;
            case 10001:
                marketName = "股票基金";
                break;
            case 10002:
                marketName = "债券基金";
                break;
            case 10003:
                marketName = "混合基金";
                break;
            case 10004:
                marketName = "保本基金";
                break;
            case 10005:
                marketName = "货币基金";
                break;
            case 10006:
                marketName = "常用指数";
                break;
            case 10007:
                marketName = "亚太指数";
                break;
            case 10008:
                marketName = "欧美指数";
                break;
            case 10009:
                marketName = "常用商品";
                break;
            case 10010:
                marketName = "国际";
                break;
            case 10011:
                marketName = "国内";
                break;
            case 10012:
                marketName = "商品期货";
                break;
            case 10013:
                marketName = "大宗电子";
                break;
            case 10014:
                marketName = "全球市场";
                break;
        }

        return marketName;
    }
}
