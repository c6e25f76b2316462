package standin.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN feed of the unified news API on news.broker.example:9080 (UrlConstant.URL_INFO_HTGD2,
 * URL_INFO_TZGG2, URL_INFO_INVESTLIST and the details by id, URL_INFO_DETAIL and its twins), from
 * content/news.txt (the news that HomeFeed pages for the home tab). /API?TypeCode=N&pagesize=S&pagenum=P
 * answers page P of list N, newest first, as {"TotalCount":n,"JsonList":[...]} (ImageInfoListJson,
 * NoticeListJson); /API/GetNewsById?Newsid=ID answers that item (ImageInfoDetailJson). A list or
 * id it does not hold is 404.
 */
public class NewsFeed implements ContentHandler.Feed {

	private static final String[] LIST_KEYS = { "Id", "TypeCode", "Title", "Summary", "CreatedDate", "FrontCover", "LinkUrl" };
	private static final String[] DETAIL_KEYS = { "Id", "Title", "Summary", "CreatedDate", "CreateBy", "Source", "Content" };

	private final File file;

	public NewsFeed(File dir) {
		file = new File(dir, "news.txt");
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		List<Map<String, String>> rows = ContentHandler.table(file);
		if (req.path.equalsIgnoreCase("/API/GetNewsById")) {
			for (Map<String, String> row : rows) {
				if (row.get("Id").equals(req.param("Newsid"))) {
					return ContentHandler.Answer.json(object(row, DETAIL_KEYS));
				}
			}
			return null;
		}
		List<Map<String, String>> list = list(rows, req.param("TypeCode"));
		if (list.isEmpty()) {
			return null;
		}
		JSONArray page = new JSONArray();
		for (Map<String, String> row : ContentHandler.page(list, req.intParam("pagenum", 1), req.intParam("pagesize", 10))) {
			page.put(object(row, LIST_KEYS));
		}
		return ContentHandler.Answer.json(new JSONObject().put("TotalCount", list.size()).put("JsonList", page));
	}

	/** The items of a list (their List, the TypeCode a list request names) of news.txt's rows, newest first; HomeFeed's lists too. */
	static List<Map<String, String>> list(List<Map<String, String>> rows, String typeCode) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : rows) {
			if (row.get("List").equals(typeCode)) {
				list.add(row);
			}
		}
		ContentHandler.newestFirst(list, "CreatedDate");
		return list;
	}

	private static JSONObject object(Map<String, String> row, String[] keys) throws Exception {
		JSONObject obj = new JSONObject();
		for (String key : keys) {
			obj.put(key, row.get(key));
		}
		return obj;
	}
}
