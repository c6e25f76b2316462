/*
 * Requests the server list and reads it, together with optional update information, from the
 * reply. The request sends app version, channel, phone number and device details. readJSONString
 * parses the numeric version, repacks the version and list into a standalone JSON string, and
 * stores update tip, URL, alert type and new file version when an update object is present.
 * Callers read the results through the getters after a successful read.
 */
package cn.ixrira.data.pkg.sms;

import cn.ixrira.data.ConfigInfo;

import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.pkg.DataHeadImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListPackage extends SmsPackageImpl {
	private int mVersion = 0;
	/**
	 * Null until a reply is parsed; afterwards it holds only the version and list, not the whole
	 * reply.
	 */
	private String mServerList = null;
	private String mPhoneNumber = "";
	/**
	 * The four update fields keep their empty defaults when the reply has no update object.
	 */
	private String mUpdateTip = "";
	private String mUpdateUrl = "";
	private String mUpdateAlertType = "";
	private String mUpdateNewVersion = "";

	public ServerListPackage(DataHeadImpl head) {
		super(head);
	}

	@Override
	protected String writeJSONString() {
		JSONObject jsObj = new JSONObject();
		try {
			ConfigInfo cinfo = ConfigInfo.getInstance();
			jsObj.put(SmsInterface.KEY_FUNCID, String.valueOf(getRequestType()));
			jsObj.put(SmsInterface.KEY_SOFTVER, ConfigInfo.getVersionName());
			jsObj.put(SmsInterface.KEY_CHANNEL, cinfo.getChannel());
			// Sent even when empty, since mPhoneNumber defaults to an empty string.
			jsObj.put(SmsInterface.KEY_PHONE, mPhoneNumber);
			jsObj.put(SmsInterface.KEY_DEVICENAME, cinfo.getPlatform());
			jsObj.put(SmsInterface.KEY_DEVICETYPE, cinfo.getModel());
			jsObj.put(SmsInterface.KEY_DEVICEVINFO, cinfo.getDeviceId());
			jsObj.put(SmsInterface.KEY_SYSVER, cinfo.getSysVersion());
			jsObj.put(SmsInterface.KEY_NET, cinfo.getNetworkTypeName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObj.toString();
	}

	@Override
	protected boolean readJSONString(String jsonStr) {
		boolean IsReadOk = false;
		Tracer.V("ZYL", "sms:" + jsonStr);
		try {
			JSONObject jsObj = new JSONObject(jsonStr);
			String code = jsObj.getString(SmsInterface.KEY_CODE);
			mCode = Integer.parseInt(code);
			mMsg = jsObj.getString(SmsInterface.KEY_MSG);
			// Version must be present as a string; getString throws on a missing key, and a
			// non-numeric value throws NumberFormatException during parsing.
			String version = jsObj.getString(SmsInterface.KEY_VERSION);
			JSONArray serverList = jsObj.getJSONArray(SmsInterface.KEY_LIST);

			// Parsed before mServerList is set, so a bad version leaves any earlier server list
			// untouched.
			mVersion = Integer.parseInt(version);

			// Repacks into a new object, for example a reply of code, msg, version "3" and a list
			// gives {"version":"3","list":[...]} with code, msg and update dropped.
			JSONObject obj = new JSONObject();
			obj.put(SmsInterface.KEY_VERSION, version);
			obj.put(SmsInterface.KEY_LIST, serverList);
			mServerList = obj.toString();
			
			// The update block is optional, but once present all four keys are required; a missing
			// one throws after mVersion and mServerList are already set and may leave the update
			// fields partly filled.
			if(jsObj.has(SmsInterface.KEY_UPDATE)) {
				JSONObject jsUpdate = jsObj.getJSONObject(SmsInterface.KEY_UPDATE);
				mUpdateTip = jsUpdate.getString(SmsInterface.KEY_TIP);
				mUpdateUrl = jsUpdate.getString(SmsInterface.KEY_URL);
				mUpdateAlertType = jsUpdate.getString(SmsInterface.KEY_ALERTTYPE);
				mUpdateNewVersion = jsUpdate.getString(SmsInterface.KEY_FILEVERSION);
			}

			IsReadOk = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return IsReadOk;
	}

	public int getVersion() {
		return mVersion;
	}

	public String getServerList() {
		return mServerList;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public static final String UPDATE_TIP_NO_UPDATE = "0";
	public static final String UPDATE_TIP_SHOW_UPDATE = "1";
	public static final String UPDATE_TIP_OPTIONAL_UPDATE = "2";
	public static final String UPDATE_TIP_FOCUS_UPDATE = "3";
	
	public String getUpdateTip() {
		return mUpdateTip;
	}

	public String getUpdateUrl() {
		return mUpdateUrl;
	}

	public String getUpdateAlertType() {
		return mUpdateAlertType;
	}

	public String getUpdateNewVersion() {
		return mUpdateNewVersion;
	}

}
