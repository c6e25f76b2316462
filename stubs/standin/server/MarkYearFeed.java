package standin.server;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN feed of the new stocks listed in the last year (UrlConstant.URL_NEWSTOCK_ONEYEAR:
 * /api/MarkYearInfo), which CustomRankPage ranks. It answers the stocks of content/markyear.txt
 * listed at most 365 days before today, as the Field/Record table that
 * cn.ixrira.data.json.NewStockOneYearJson reads (ID, SECUABBR, TRADINGCODE, APPLYCODE,
 * EXCHANGECODE).
 */
public class MarkYearFeed implements ContentHandler.Feed {

	private static final String[] FIELDS = { "ID", "SECUABBR", "TRADINGCODE", "APPLYCODE", "EXCHANGECODE" };

	private final File file;

	public MarkYearFeed(File dir) {
		file = new File(dir, "markyear.txt");
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		JSONArray records = new JSONArray();
		for (Map<String, String> row : ContentHandler.table(file)) {
			if (Integer.parseInt(row.get("DaysAgo")) <= 365) {
				JSONArray record = new JSONArray();
				for (String field : FIELDS) {
					record.put(row.get(field));
				}
				records.put(record);
			}
		}
		return ContentHandler.Answer.json(new JSONObject().put("Field", new JSONArray(FIELDS)).put("Record", records));
	}
}
