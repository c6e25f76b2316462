package standin.server;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN feed of the app's ad pictures (UrlConstant.URL_ADS2, URL_INFO_ADS, URL_HALL_ADS2,
 * URL_HOME_RECOMMEND: /API/AppAdsPictures?platformtypecode=Android&sectiontypecode=N). It answers
 * the ads of content/ads.txt whose section is the one asked for, as the JSON array that
 * cn.ixrira.data.json.Ads2Json reads (Id, ImageUrl, LinkUrl, AdsTypeCode); a section or platform
 * it holds no ads for is 404.
 */
public class AdsFeed implements ContentHandler.Feed {

	private final File file;

	public AdsFeed(File dir) {
		file = new File(dir, "ads.txt");
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		JSONArray ads = ads(req.param("platformtypecode"), req.param("sectiontypecode"));
		return ads.length() == 0 ? null : ContentHandler.Answer.json(ads);
	}

	/** The ads of one platform and section, in the order of the file. */
	public JSONArray ads(String platform, String section) throws Exception {
		JSONArray ads = new JSONArray();
		List<Map<String, String>> rows = ContentHandler.table(file);
		for (Map<String, String> row : rows) {
			if (row.get("Platform").equalsIgnoreCase(String.valueOf(platform)) && row.get("Section").equals(section)) {
				ads.put(new JSONObject().put("Id", row.get("Id")).put("ImageUrl", row.get("ImageUrl"))
						.put("LinkUrl", row.get("LinkUrl")).put("AdsTypeCode", row.get("AdsTypeCode")));
			}
		}
		return ads;
	}
}
