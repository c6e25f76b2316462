package standin.server;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN feed of a stock's F10 and news, the per-stock paths on UrlConstant.URL_NEWSTOCK_BASE
 * that quote/stock/StockJBMPage, StockSJMPage, StockSJMListPage, StockNewsPage, StockNoticePage,
 * StockResearchPage, StockInfoListPage and DataDetailPage build (code= is the stock code without
 * its market, as those pages send it). Each answer is computed for the code or id asked for:
 * <ul>
 * <li>/api/PersonalFundamentals: the company basics of the stock's latest report in
 * content/stockinfo_f10.txt, the object that cn.ixrira.data.json.StockJBMJson reads (SectorName,
 * BasicEPS, CaptitalReservePS, BVPS, TotalShare, enddate as y/M/d H:mm:ss); a stock without a
 * report gets an empty one, the object with only its code, which StockJBMJson reads as a blank
 * sector row without the figures.</li>
 * <li>/api/PersonalNewsByCode, /api/PersonalAnnouncement, /api/PersonalResearch: page pagenum of
 * pagesize of the stock's news, notices or research in content/stockinfo_articles.txt, newest
 * first, as {TotalCount, JsonList: [{id, title, otime, source}]} (StockInfoListJson and the pages'
 * int[TotalCount], obj[JsonList]); a stock without any gets TotalCount 0 and an empty list.</li>
 * <li>/api/PersonalNewsById, /api/PersonalAnnouncementById, /api/PersonalResearchById: the item
 * of that id and kind as the object InfoDetailJson reads (id, title, otime, source, content).</li>
 * <li>/api/PersonalDataPlane: the stock's data-plane entries of content/stockinfo_dataplane.txt,
 * newest first, as {data: [{id, content, type, typecode, enddate}]} (StockSJMJson).</li>
 * <li>/api/PersonalDataPlaneById: the entry of that id and typecode with the fields that
 * DataDetailJson reads for its typecode: 3 (top list) {data: [{DeptName, BuyAmount,
 * SaleAmount}]}; the others one object, with enddate and tradingday the entry's date, and for 5
 * (block trades) the turnover and the premium over the close computed from price and volume.</li>
 * </ul>
 * It is added for the host's /api/ (the paths other feeds add there are longer and win); any
 * other path below it, an id or typecode it does not hold, and a request without its code or id
 * are 404.
 */
public class StockInfoFeed implements ContentHandler.Feed {

	private static final DateTimeFormatter REPORT_DATE = DateTimeFormatter.ofPattern("yyyy/M/d H:mm:ss");

	private final File f10;
	private final File articles;
	private final File dataPlane;

	public StockInfoFeed(File dir) {
		f10 = new File(dir, "stockinfo_f10.txt");
		articles = new File(dir, "stockinfo_articles.txt");
		dataPlane = new File(dir, "stockinfo_dataplane.txt");
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		String path = req.path.toLowerCase(Locale.ROOT);
		String code = req.param("code");
		String id = req.param("id");
		if (path.endsWith("byid") ? id == null : code == null) {
			return null;
		}
		switch (path) {
		case "/api/personalfundamentals":
			return ContentHandler.Answer.json(basics(code));
		case "/api/personalnewsbycode":
			return ContentHandler.Answer.json(list("news", code, req.intParam("pagenum", 1), req.intParam("pagesize", 20)));
		case "/api/personalannouncement":
			return ContentHandler.Answer.json(list("notice", code, req.intParam("pagenum", 1), req.intParam("pagesize", 20)));
		case "/api/personalresearch":
			return ContentHandler.Answer.json(list("research", code, req.intParam("pagenum", 1), req.intParam("pagesize", 20)));
		case "/api/personalnewsbyid":
			return article("news", id);
		case "/api/personalannouncementbyid":
			return article("notice", id);
		case "/api/personalresearchbyid":
			return article("research", id);
		case "/api/personaldataplane":
			return ContentHandler.Answer.json(dataPlane(code));
		case "/api/personaldataplanebyid":
			return dataDetail(id, req.param("typecode"));
		default:
			return null;
		}
	}

	/** The basics of the stock's latest report, or an empty report (only its code) when it has none. */
	private Object basics(String code) throws Exception {
		Map<String, String> latest = null;
		for (Map<String, String> row : ContentHandler.table(f10)) {
			if (row.get("code").equals(code) && (latest == null
					|| LocalDateTime.parse(row.get("enddate"), REPORT_DATE).isAfter(LocalDateTime.parse(latest.get("enddate"), REPORT_DATE)))) {
				latest = row;
			}
		}
		if (latest == null) {
			return new JSONObject().put("code", code);
		}
		return new JSONObject().put("code", code).put("SectorName", latest.get("SectorName"))
				.put("BasicEPS", Double.parseDouble(latest.get("BasicEPS")))
				.put("CaptitalReservePS", Double.parseDouble(latest.get("CaptitalReservePS")))
				.put("BVPS", Double.parseDouble(latest.get("BVPS")))
				.put("TotalShare", Long.parseLong(latest.get("TotalShare")))
				.put("enddate", latest.get("enddate"));
	}

	/** One page of the stock's items of a kind, newest first, with their total. */
	private JSONObject list(String kind, String code, int pageNum, int pageSize) throws Exception {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : ContentHandler.table(articles)) {
			if (row.get("kind").equals(kind) && row.get("code").equals(code)) {
				items.add(row);
			}
		}
		ContentHandler.newestFirst(items, "otime");
		JSONArray page = new JSONArray();
		for (Map<String, String> row : ContentHandler.page(items, pageNum, pageSize)) {
			page.put(new JSONObject().put("id", row.get("id")).put("title", row.get("title"))
					.put("otime", row.get("otime")).put("source", row.get("source")));
		}
		return new JSONObject().put("TotalCount", items.size()).put("JsonList", page);
	}

	private ContentHandler.Answer article(String kind, String id) throws Exception {
		for (Map<String, String> row : ContentHandler.table(articles)) {
			if (row.get("kind").equals(kind) && row.get("id").equals(id)) {
				return ContentHandler.Answer.json(new JSONObject().put("id", id).put("title", row.get("title"))
						.put("otime", row.get("otime")).put("source", row.get("source"))
						.put("content", "<p>" + row.get("content") + "</p>"));
			}
		}
		return null;
	}

	private JSONObject dataPlane(String code) throws Exception {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : ContentHandler.table(dataPlane)) {
			if (row.get("code").equals(code)) {
				items.add(row);
			}
		}
		ContentHandler.newestFirst(items, "enddate");
		JSONArray data = new JSONArray();
		for (Map<String, String> row : items) {
			data.put(new JSONObject().put("id", row.get("id")).put("content", row.get("content")).put("type", row.get("type"))
					.put("typecode", row.get("typecode")).put("enddate", row.get("enddate")));
		}
		return new JSONObject().put("data", data);
	}

	/**
	 * The entry's detail: its detail column holds key=value pairs separated by ';', and for a top
	 * list one such row per trading desk, separated by '|'.
	 */
	private ContentHandler.Answer dataDetail(String id, String typecode) throws Exception {
		for (Map<String, String> row : ContentHandler.table(dataPlane)) {
			if (!row.get("id").equals(id) || !row.get("typecode").equals(typecode)) {
				continue;
			}
			List<JSONObject> parts = new ArrayList<JSONObject>();
			for (String part : row.get("detail").split("\\|")) {
				JSONObject obj = new JSONObject();
				for (String pair : part.split(";")) {
					int eq = pair.indexOf('=');
					obj.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
				parts.add(obj);
			}
			if ("3".equals(typecode)) {
				return ContentHandler.Answer.json(new JSONObject().put("id", id).put("data", new JSONArray(parts)));
			}
			JSONObject detail = parts.get(0).put("id", id).put("enddate", row.get("enddate")).put("tradingday", row.get("enddate"));
			if ("5".equals(typecode)) {
				double price = Double.parseDouble(detail.getString("StrikePrice"));
				double volume = Double.parseDouble(detail.getString("TurnoverVol"));
				double close = Double.parseDouble(detail.getString("closingprice"));
				detail.put("TurnoverVal", String.format(Locale.ROOT, "%.2f", price * volume));
				detail.put("rate", String.format(Locale.ROOT, "%.2f%%", (price / close - 1) * 100));
			}
			return ContentHandler.Answer.json(detail);
		}
		return null;
	}
}
