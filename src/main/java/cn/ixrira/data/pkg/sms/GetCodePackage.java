/*
 * Builds the request that asks the server for a verification code and reads the code back from the
 * reply. The request carries the phone number plus device, version, network, channel and user
 * details. readJSONString stores the reply's result code, message and the yzm value, which callers
 * then read with getCheckCode. The base class handles the encrypted framing around both
 * directions.
 */
package cn.ixrira.data.pkg.sms;

import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.UserInfo;

import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.pkg.DataHeadImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCodePackage extends SmsPackageImpl {
	/**
	 * No setter exists, so the request always sends this empty unless a previous reply filled it;
	 * readJSONString overwrites it with the server's value.
	 */
	private String mCheckCode = "";
	private String mPhoneNumber = "";
	
	public GetCodePackage(DataHeadImpl head) {
		super(head);
	}

	@Override
	protected String writeJSONString() {
		JSONObject jsObj = new JSONObject();
		try {
			ConfigInfo cinfo = ConfigInfo.getInstance();
			jsObj.put(SmsInterface.KEY_FUNCID, String.valueOf(getRequestType()));
			jsObj.put(SmsInterface.KEY_PHONE, mPhoneNumber);
			jsObj.put(SmsInterface.KEY_YZM, mCheckCode);//验证码
			jsObj.put(SmsInterface.KEY_DEVICENAME, cinfo.getPlatform());
			jsObj.put(SmsInterface.KEY_DEVICETYPE, cinfo.getModel());
			jsObj.put(SmsInterface.KEY_DEVICEVINFO, cinfo.getDeviceId());
			jsObj.put(SmsInterface.KEY_SYSVER, cinfo.getSysVersion());
			jsObj.put(SmsInterface.KEY_SOFTVER, ConfigInfo.getVersionName());
			jsObj.put(SmsInterface.KEY_NET, cinfo.getNetworkTypeName());
			jsObj.put(SmsInterface.KEY_CHANNEL, cinfo.getChannel());
			jsObj.put(SmsInterface.KEY_USERID, UserInfo.getInstance().getUserId());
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
			// yzm is required: if it is absent, getString throws and the read fails, although
			// mCode and mMsg are already updated.
			mCheckCode = jsObj.getString(SmsInterface.KEY_YZM);
			// The funcid value is discarded, yet getString still throws when the key is missing,
			// so the reply must contain it for the read to succeed.
			jsObj.getString(SmsInterface.KEY_FUNCID);
			IsReadOk = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return IsReadOk;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}
	
	public String getCheckCode() {
		return mCheckCode;
	}

}
