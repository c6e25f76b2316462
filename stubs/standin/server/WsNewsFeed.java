package standin.server;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN feed of the news partner's API on api.wallstreetcn.com that the live news tab, the top
 * news list and the editor's picks read (UrlConstant.URL_INFO_WS_*): /v2/posts?cid=C&limit=L&page=P
 * answers page P of L posts of channel C from content/ws_posts.txt, /v2/livenews?limit=L&page=P the
 * live news of content/ws_live.txt, newest first unless order is "created_at", as
 * {"results":[...],"paginator":{"total","page","limit"}} (InfoWSTopNewsListJson, InfoWSLiveJson,
 * InfoWSFolkMasterListJson) with createdAt in seconds. A channel it holds no posts of is 404.
 */
public class WsNewsFeed implements ContentHandler.Feed {

	private final File dir;

	public WsNewsFeed(File dir) {
		this.dir = dir;
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		boolean live = req.path.equalsIgnoreCase("/v2/livenews");
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : ContentHandler.table(new File(dir, live ? "ws_live.txt" : "ws_posts.txt"))) {
			if (live || row.get("Cid").equals(req.param("cid"))) {
				items.add(row);
			}
		}
		if (items.isEmpty()) {
			return null;
		}
		final int sign = "created_at".equals(req.param("order")) ? 1 : -1;
		Collections.sort(items, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> a, Map<String, String> b) {
				return sign * a.get("CreatedAt").compareTo(b.get("CreatedAt"));
			}
		});
		int page = req.intParam("page", 1), limit = req.intParam("limit", 20);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONArray results = new JSONArray();
		for (Map<String, String> row : ContentHandler.page(items, page, limit)) {
			JSONObject obj = new JSONObject().put("id", Long.parseLong(row.get("Id")))
					.put("createdAt", format.parse(row.get("CreatedAt")).getTime() / 1000);
			if (live) {
				obj.put("contentHtml", row.get("ContentHtml"));
			} else {
				obj.put("title", row.get("Title")).put("summary", row.get("Summary")).put("imageUrl", row.get("ImageUrl"));
			}
			results.put(obj);
		}
		JSONObject paginator = new JSONObject().put("total", items.size()).put("page", page).put("limit", limit);
		return ContentHandler.Answer.json(new JSONObject().put("results", results).put("paginator", paginator));
	}
}
