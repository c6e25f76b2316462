package standin.server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trade handler's answer: the JSON that the package reads (CommonPackage: code, msg, isleft,
 * funcid, head and data rows, rows, visible...; UserLoginPackage: its own keys) under the code of
 * the answer's head. An answer with a code other than 0 is an error answer: the app shows its
 * msg (and CODE_NOT_LOGGED_IN makes it connect and log in again).
 */
public class TradeAnswer {

	final int code;
	final JSONObject json = new JSONObject();
	private JSONArray mHead, mData;
	/** The body of a binary answer (a package that reads its answer with readRecData), or null. */
	byte[] binary;

	private TradeAnswer(int code) {
		this.code = code;
	}

	/** A good answer; add its fields with put, its rows with head and row. */
	public static TradeAnswer ok(String msg) {
		return new TradeAnswer(0).put("code", "0").put("msg", msg);
	}

	public static TradeAnswer ok() {
		return ok("");
	}

	/** A good binary answer: body as it goes out. */
	public static TradeAnswer binary(byte[] body) {
		TradeAnswer a = new TradeAnswer(0);
		a.binary = body;
		return a;
	}

	/** An error answer with TradeService.CODE_ERROR: the app shows msg. */
	public static TradeAnswer error(String msg) {
		return error(TradeService.CODE_ERROR, msg);
	}

	public static TradeAnswer error(int code, String msg) {
		return new TradeAnswer(code).put("code", String.valueOf(code)).put("msg", msg);
	}

	public TradeAnswer put(String key, Object value) {
		try {
			json.put(key, value instanceof String || value instanceof JSONArray || value instanceof JSONObject ? value : String.valueOf(value));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/** The names of the rows' columns. */
	public TradeAnswer head(String... names) {
		mHead = new JSONArray();
		for (String n : names) {
			mHead.put(n);
		}
		mData = new JSONArray();
		return this;
	}

	public TradeAnswer head(List<String> names) {
		return head(names.toArray(new String[names.size()]));
	}

	/** A row, its values in the order of head (numbers and others as their text). */
	public TradeAnswer row(Object... values) {
		JSONArray r = new JSONArray();
		for (Object v : values) {
			r.put(v == null ? "" : String.valueOf(v));
		}
		mData.put(r);
		return this;
	}

	/** The JSON as it goes out: funcid, isleft, the rows and their count added where not put. */
	byte[] body(int funcId) {
		try {
			if (mHead != null) {
				json.put("head", mHead);
				json.put("data", mData);
				if (!json.has("rows")) {
					json.put("rows", String.valueOf(mData.length()));
				}
			}
			if (!json.has("isleft")) {
				json.put("isleft", "0");
			}
			if (!json.has("funcid")) {
				json.put("funcid", String.valueOf(funcId));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString().getBytes(TradeService.GB2312);
	}
}
