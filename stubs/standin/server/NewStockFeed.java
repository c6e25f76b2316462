package standin.server;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN feed of the new-stock calendar on stocknews.broker.example:9081 (UrlConstant.URL_NEWSTOCK_*),
 * from content/newstocks.txt, newstock_finance.txt and newstock_holders.txt. The subscription day
 * of each stock is its Day in trading days from today. /api/BasicInfoNew?pageSize=S&pageNum=P
 * answers page P of all stocks, latest subscription first, and /api/BasicInfoNewNow today's, as
 * {"TotalCount","Field","Record"} (NewStockListJson); /api/BasicInfoNewById?id= one stock's
 * details with its lucky numbers once announced (NewStockDetailJson); /api/BasicInfoNewDetailById?id=
 * its company, finance and shareholders (NewStockCompanyJson). An id it does not hold is 404.
 */
public class NewStockFeed implements ContentHandler.Feed {

	private static final String[] LIST_FIELDS = { "ID", "TRADINGCODE", "APPLYCODE", "SECUABBR", "EXCHANGECODE", "ISSUEPRICE", "CAPPLYSHAREPRICE", "PEAISSUE", "BOOKSTARTDATEON", "ISSUESHARE", "CAPPLYSHARE" };
	private static final String[] DETAIL_FIELDS = { "ID", "TRADINGCODE", "APPLYCODE", "SECUABBR", "EXCHANGECODE", "BOOKSTARTDATEON", "ISSUESHARE", "ISSUEPRICE", "PEAISSUE", "CAPPLYSHARE", "CAPPLYSHAREPRICE", "CAPPLYSHAREVALUE", "SUCCRESULTNOTICEDATE", "LISTINGDATE", "ALLOTRATEON" };
	private static final String[] COMPANY_FIELDS = { "chiname", "ComProfile", "LeadUnderwriter", "IssueStartDate", "listingdate", "ssbk" };
	private static final String[] COMPANY_NAMES = { "公司名称", "公司简介", "主承销商", "申购日期", "上市日期", "所属板块" };
	private static final String[] FINANCE_FIELDS = { "enddate", "TotalAsset", "OperRevenue", "NetProfitCutParentCom", "BasicEPS", "ROE" };
	private static final String[] HOLDER_FIELDS = { "ROWS", "SHNAME", "HOLDSHARE", "PCTTOTALSHARE" };

	private final File dir;

	public NewStockFeed(File dir) {
		this.dir = dir;
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		List<Map<String, String>> stocks = stocks();
		String path = req.path.toLowerCase();
		if (path.endsWith("/basicinfonew") || path.endsWith("/basicinfonewnow")) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Map<String, String> s : stocks) {
				if (path.endsWith("/basicinfonew") || s.get("Day").equals("0")) {
					list.add(s);
				}
			}
			JSONArray records = new JSONArray();
			List<Map<String, String>> page = path.endsWith("/basicinfonew") ? ContentHandler.page(list, req.intParam("pageNum", 1), req.intParam("pageSize", 8)) : list;
			for (Map<String, String> s : page) {
				JSONArray record = new JSONArray();
				for (String f : LIST_FIELDS) {
					record.put(s.get(f));
				}
				records.put(record);
			}
			return ContentHandler.Answer.json(new JSONObject().put("TotalCount", list.size()).put("Field", new JSONArray(LIST_FIELDS)).put("Record", records));
		}
		Map<String, String> stock = null;
		for (Map<String, String> s : stocks) {
			if (s.get("ID").equals(req.param("id"))) {
				stock = s;
			}
		}
		if (stock == null) {
			return null;
		}
		if (path.endsWith("/basicinfonewbyid")) {
			JSONObject detail = new JSONObject();
			for (String f : DETAIL_FIELDS) {
				detail.put(f, stock.get(f));
			}
			// 中签号：公布日（申购后第二个交易日）起才有
			if (Integer.parseInt(stock.get("Day")) <= -2) {
				int id = Integer.parseInt(stock.get("ID"));
				detail.put("ISSUEALLOTNOON", new JSONArray().put("末三位数").put(String.format("%03d,%03d", id * 37 % 1000, id * 91 % 1000))
						.put("末四位数").put(String.format("%04d", id * 613 % 10000)));
			}
			return ContentHandler.Answer.json(detail);
		}
		JSONObject company = new JSONObject();
		company.put("CompanyField", new JSONArray(COMPANY_FIELDS)).put("CompanyFieldZh", new JSONArray(COMPANY_NAMES));
		company.put("CompanyRecord", new JSONArray().put(record(stock, COMPANY_FIELDS)));
		company.put("FinanceField", new JSONArray(FINANCE_FIELDS)).put("FinanceRecord", records("newstock_finance.txt", stock, FINANCE_FIELDS));
		company.put("ShareholderField", new JSONArray(HOLDER_FIELDS)).put("ShareholderRecord", records("newstock_holders.txt", stock, HOLDER_FIELDS));
		return ContentHandler.Answer.json(company);
	}

	/** All stocks with their dates worked out from Day, latest subscription first. */
	private List<Map<String, String>> stocks() throws Exception {
		List<Map<String, String>> stocks = ContentHandler.table(new File(dir, "newstocks.txt"));
		for (Map<String, String> s : stocks) {
			int day = Integer.parseInt(s.get("Day"));
			s.put("BOOKSTARTDATEON", tradingDay(day).toString());
			s.put("IssueStartDate", s.get("BOOKSTARTDATEON"));
			s.put("SUCCRESULTNOTICEDATE", tradingDay(day + 2).toString());
			s.put("LISTINGDATE", tradingDay(day + 8).toString());
			s.put("listingdate", s.get("LISTINGDATE"));
		}
		Collections.sort(stocks, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> a, Map<String, String> b) {
				int c = b.get("BOOKSTARTDATEON").compareTo(a.get("BOOKSTARTDATEON"));
				return c != 0 ? c : a.get("ID").compareTo(b.get("ID"));
			}
		});
		return stocks;
	}

	/** The trading day (Monday to Friday) that lies days trading days from today. */
	static LocalDate tradingDay(int days) {
		LocalDate d = LocalDate.now();
		int step = days < 0 ? -1 : 1;
		for (int i = 0; i != days;) {
			d = d.plusDays(step);
			if (d.getDayOfWeek().getValue() <= 5) {
				i += step;
			}
		}
		return d;
	}

	private static JSONArray record(Map<String, String> row, String[] fields) {
		JSONArray record = new JSONArray();
		for (String f : fields) {
			record.put(row.get(f));
		}
		return record;
	}

	private JSONArray records(String file, Map<String, String> stock, String[] fields) throws Exception {
		JSONArray records = new JSONArray();
		for (Map<String, String> row : ContentHandler.table(new File(dir, file))) {
			if (row.get("ID").equals(stock.get("ID"))) {
				records.put(record(row, fields));
			}
		}
		return records;
	}
}
