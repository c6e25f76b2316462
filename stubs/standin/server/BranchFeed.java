package standin.server;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN feed of the broker's branches (UrlConstant.URL_BRANCH_LIST,
 * /api/GetBranchAddressInfor?province=&city=), as the JSON array that
 * cn.ixrira.data.json.BranchListJson holds (BranchCode, Name, Address, TelNmuber, Latitude,
 * Longitude, Province, City). It answers the branches of content/branches.txt in the province
 * and city asked for (an empty one does not narrow: both empty is every branch), in the order of
 * the file; the app sorts them by distance itself.
 */
public class BranchFeed implements ContentHandler.Feed {

	private static final String[] COLUMNS = { "BranchCode", "Name", "Address", "TelNmuber", "Latitude", "Longitude", "Province", "City" };

	private final File file;

	public BranchFeed(File dir) {
		file = new File(dir, "branches.txt");
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		String province = req.param("province"), city = req.param("city");
		JSONArray branches = new JSONArray();
		for (Map<String, String> row : ContentHandler.table(file)) {
			if ((province == null || province.length() == 0 || province.equals(row.get("Province")))
					&& (city == null || city.length() == 0 || city.equals(row.get("City")))) {
				JSONObject branch = new JSONObject();
				for (String column : COLUMNS) {
					branch.put(column, row.get(column));
				}
				branches.put(branch);
			}
		}
		return ContentHandler.Answer.json(branches);
	}
}
