package standin.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN of the news of a watchlist's stocks (the info tab's watchlist news, InfoList2Page), from
 * content/optional_news.txt. The quote server's struct 3005 (OptionalInfoPackage) asks for page P
 * of the news of the codes it names; QuoteService hands its JSON to list(), which answers that
 * page, newest first, PAGE_SIZE a page, as [{"data":[...],"header":{"next":"P+1" or ""}}] behind
 * one header byte. Each item's url is its detail, mnews.gw.com.cn/wap/data/zxg/ID.json, which this
 * feed answers as InfoDetailJson reads it; an id it does not hold is 404.
 */
public class OptionalNewsFeed implements ContentHandler.Feed {

	static final int PAGE_SIZE = 10;

	private final File file;

	public OptionalNewsFeed(File dir) {
		file = new File(dir, "optional_news.txt");
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		for (Map<String, String> row : ContentHandler.table(file)) {
			if (req.rest.equals(row.get("Id") + ".json")) {
				return ContentHandler.Answer.json(new JSONObject().put("id", row.get("Id")).put("title", row.get("Title"))
						.put("otime", row.get("OTime")).put("source", row.get("Source")).put("content", row.get("Content")));
			}
		}
		return null;
	}

	/** The answer to a 3005 request whose JSON is request. */
	byte[] list(String request) throws Exception {
		JSONObject data = new JSONArray(request).getJSONObject(0).getJSONObject("data");
		List<String> codes = Arrays.asList(data.getString("stocks").split(","));
		int page = Integer.parseInt(data.getString("page"));
		List<Map<String, String>> news = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : ContentHandler.table(file)) {
			if (codes.contains(row.get("Code"))) {
				news.add(row);
			}
		}
		ContentHandler.newestFirst(news, "OTime");
		JSONArray items = new JSONArray();
		for (Map<String, String> row : ContentHandler.page(news, page, PAGE_SIZE)) {
			items.put(new JSONObject().put("id", row.get("Id")).put("title", row.get("Title")).put("summary", row.get("Summary"))
					.put("source", row.get("Source")).put("otime", row.get("OTime"))
					.put("url", "http://mnews.gw.com.cn/wap/data/zxg/" + row.get("Id") + ".json"));
		}
		String next = page * PAGE_SIZE < news.size() ? String.valueOf(page + 1) : "";
		JSONObject header = new JSONObject().put("next", next).put("totalsize", news.size());
		byte[] json = new JSONArray().put(new JSONObject().put("data", items).put("header", header)).toString().getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[json.length + 1];
		out[0] = 2;
		System.arraycopy(json, 0, out, 1, json.length);
		return out;
	}
}
