package standin.server;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN feed of the home page's JSON (UrlConstant.URL_HOME2, /api/FirstPage), in the layout
 * that cn.ixrira.data.json.Home2Json reads: FirstAppAdsJson, the ads of PlatformTypeCode and
 * SectionTypeCode (from AdsFeed's ads.txt); NewAppAdsJson, those of PlatformTypeCode2 and
 * SectionTypeCode2; AnnounceJson, page pageNum of pageSize items of the list TypeCode of
 * content/news.txt, newest first; InvestJson, page pageNum2 of pageSize2 of the list TypeCode2;
 * IsEnabled, the feature switches of content/switches.txt. A request without the two list
 * TypeCodes is 404.
 */
public class HomeFeed implements ContentHandler.Feed {

	private final File news;
	private final File switches;
	private final AdsFeed ads;

	public HomeFeed(File dir) {
		news = new File(dir, "news.txt");
		switches = new File(dir, "switches.txt");
		ads = new AdsFeed(dir);
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		if (req.param("TypeCode") == null || req.param("TypeCode2") == null) {
			return null;
		}
		JSONArray enabled = new JSONArray();
		for (Map<String, String> row : ContentHandler.table(switches)) {
			enabled.put(new JSONObject().put("key", row.get("key")).put("value", row.get("value")));
		}
		return ContentHandler.Answer.json(new JSONObject()
				.put("FirstAppAdsJson", ads.ads(req.param("PlatformTypeCode"), req.param("SectionTypeCode")))
				.put("NewAppAdsJson", ads.ads(req.param("PlatformTypeCode2"), req.param("SectionTypeCode2")))
				.put("AnnounceJson", list(req.param("TypeCode"), req.intParam("pageNum", 1), req.intParam("pageSize", 5)))
				.put("InvestJson", list(req.param("TypeCode2"), req.intParam("pageNum2", 1), req.intParam("pageSize2", 5)))
				.put("IsEnabled", enabled));
	}

	/** One page of the news items of a list, newest first, with the fields the home lists read. */
	private JSONArray list(String list, int pageNum, int pageSize) throws Exception {
		JSONArray page = new JSONArray();
		for (Map<String, String> row : ContentHandler.page(NewsFeed.list(ContentHandler.table(news), list), pageNum, pageSize)) {
			page.put(new JSONObject().put("Id", row.get("Id")).put("TypeCode", row.get("TypeCode")).put("Title", row.get("Title"))
					.put("CreatedDate", row.get("CreatedDate")).put("Summary", row.get("Summary"))
					.put("FrontCover", row.get("FrontCover")).put("LinkUrl", row.get("LinkUrl"))
					.put("IsDefault", Boolean.parseBoolean(row.get("IsDefault"))));
		}
		return page;
	}
}
