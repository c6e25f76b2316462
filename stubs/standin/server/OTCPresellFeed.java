package standin.server;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN feed of the OTC products open for booking (UrlConstant.URL_OTC_PRESELL:
 * /wml/json/config/htzq_otc_book_index.json), which OTCPresellPage lists. It answers the products
 * of content/otc_presell.txt whose booking has not closed, a page (?page=N, from 1) of 10 at a time,
 * as the page reads it: [{"header":{"nextPage":the next page's address or ""},"data":[rows]}], each
 * row's texts under the names its list item binds (name, code, rate, term, minAmount, bookPeriod).
 */
public class OTCPresellFeed implements ContentHandler.Feed {

	private static final int PAGE_SIZE = 10;

	private final File file;

	public OTCPresellFeed(File dir) {
		file = new File(dir, "otc_presell.txt");
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		List<Map<String, String>> open = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : ContentHandler.table(file)) {
			if (Integer.parseInt(row.get("BookTo")) >= 0) {
				open.add(row);
			}
		}
		int page = req.intParam("page", 1);
		JSONArray data = new JSONArray();
		LocalDate today = LocalDate.now();
		for (Map<String, String> row : ContentHandler.page(open, page, PAGE_SIZE)) {
			double min = Double.parseDouble(row.get("MinAmount"));
			data.put(new JSONObject().put("name", row.get("Name")).put("code", row.get("Code"))
					.put("rate", String.format(Locale.ROOT, "%.2f%%", Double.parseDouble(row.get("Rate"))))
					.put("term", "期限" + row.get("Term") + "天")
					.put("minAmount", (min >= 10000 ? String.format(Locale.ROOT, "%.0f万元", min / 10000) : String.format(Locale.ROOT, "%.0f元", min)) + "起")
					.put("bookPeriod", "预约期:" + today.plusDays(Integer.parseInt(row.get("BookFrom"))) + "至" + today.plusDays(Integer.parseInt(row.get("BookTo")))));
		}
		String next = page * PAGE_SIZE < open.size() ? "http://" + req.host + req.path + "?page=" + (page + 1) : "";
		return ContentHandler.Answer.json(new JSONArray().put(new JSONObject().put("header", new JSONObject().put("nextPage", next)).put("data", data)));
	}
}
