package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One trade request as a TradeFunctions handler gets it: its function id, business type and
 * fields, the session it came in and the client logged in to it.
 *
 * The fields are the JSON the package wrote: UserLoginPackage's own keys, or for the pages'
 * requests (CommonPackage) the rows of "head"/"data"; field() looks in the top level first, then
 * in the first row.
 */
public class TradeRequest {

	public final TradeService service;
	public final TradeService.Session session;
	public final int funcId;
	/** The package's business type: 9 margin, 1 ordinary, others (see TradeHead.BIZTYPE_*). */
	public final int bizType;
	public final JSONObject json;
	private final List<Map<String, String>> mRows = new ArrayList<Map<String, String>>();

	TradeRequest(TradeService service, TradeService.Session session, int funcId, int bizType, JSONObject json) {
		this.service = service;
		this.session = session;
		this.funcId = funcId;
		this.bizType = bizType;
		this.json = json;
		JSONArray head = json.optJSONArray("head"), data = json.optJSONArray("data");
		for (int i = 0; head != null && data != null && i < data.length(); i++) {
			JSONArray row = data.optJSONArray(i);
			Map<String, String> map = new HashMap<String, String>();
			for (int j = 0; row != null && j < head.length() && j < row.length(); j++) {
				map.put(head.optString(j), row.isNull(j) ? "" : row.optString(j));
			}
			mRows.add(map);
		}
	}

	/** The login type the business type stands for: 2 for margin (9), else 1. */
	public int loginType() {
		return bizType == 9 ? 2 : 1;
	}

	/** The client logged in to the session for this request's login type, or null. */
	public TradeAccount account() {
		return session.login(loginType());
	}

	/** A field of the request, "" if it has none. */
	public String field(String key) {
		if (json.has(key) && !json.isNull(key)) {
			return json.optString(key);
		}
		if (!mRows.isEmpty() && mRows.get(0).containsKey(key)) {
			return mRows.get(0).get(key);
		}
		return "";
	}

	/** The rows of the request's "head"/"data". */
	public List<Map<String, String>> rows() {
		return mRows;
	}

	/** A number the page typed (a field's or a row's text), NaN if it is none. */
	public static double number(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	/** Where a list is to start (the request's begin_pos_str, or the first row's), 0 if none. */
	public int startPosition() {
		try {
			return Integer.parseInt(field("begin_pos_str").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
