/*
 * Loads business service entries from the servers.xml asset into a map keyed by their type text,
 * and launches the external business MainActivity. The first getInstance call parses the asset
 * with the context it is given. After that, every call returns the same instance and its map. The
 * static gotoBusiness checks login for login type 1 and, if logged in, calls the instance
 * gotoBusiness. Otherwise it opens the registration or login page with a function id built from
 * the type. The instance gotoBusiness fills the intent with the type, the account and the trade
 * password of the current user.
 */
package cn.ixrira.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.dlg.NoticeDialog;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.trade.TradeLoginPage;
import cn.ixrira.page.trade.TradeRegistPage;

import com.android.haitong.R;
import com.torvora.app.sjkh.MainActivity;
import com.gallenia.libs.page.PageIntent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 业务类型ID配置，管理业务类型,打开各种服务界面.
 */
public class BusinessConfigUtils {
	/**
	 * Created by the first getInstance call and kept afterwards, so the map is parsed once per
	 * process.
	 */
	private static BusinessConfigUtils mInstance = null;

	/**
	 * Types are passed around as strings but gotoBusiness parses them with Integer.parseInt, so
	 * each must be decimal digits; for example TYPE_CERT "10" becomes the int extra 10.
	 */
	public static final String TYPE_HALL="0"; //返回第三方大厅
	public static final String TYPE_ACCOUNT="1"; //  开户服务
	public static final String TYPE_ELE_SIGN="2"; // 电子签名服务
	public static final String TYPE_THIRD_CUSTODY = "3";// 第三方存管
	public static final String TYPE_OPEN_FUND = "4"; // 开通基金
	public static final String TYPE_RISK_TEST = "5"; // 风险评测
	public static final String TYPE_OTC = "6"; // OTC
	public static final String TYPE_HGT = "7"; // 沪港通
	public static final String TYPE_BUYBACK = "8"; // 国债逆回购
	public static final String TYPE_PLEDGE = "9"; // 股票质押式回购
	public static final String TYPE_CERT = "10"; // 证书服务
	public static final String TYPE_OPEN = "11"; // 开通服务
	public static final String TYPE_CHARGE = "12"; //两融反向委托交易设置
	public static final String TYPE_ORDER_TYPE="13"; //委托类型设置
	public static final String TYPE_CYB="14";// 创业板
	public static final String TYPE_MARGIN="15"; // 融资融券
	
	/**
	 * Each <server> element yields one BusinessInfo, and text inside the three child elements
	 * below fills its name, type and info fields.
	 */
	private final String NODE_ROOT_SERVER = "server";

	private final String NODE_APP_NAME = "crh_app_name";

	private final String NODE_APP_TYPE = "crh_app_type";

	private final String NODE_APP_INFO = "crh_app_info";

	/**
	 * Keyed by the crh_app_type text, so a later server with the same type replaces an earlier
	 * one; cleared at the start of each parse.
	 */
	private Map<String, BusinessInfo> mMapServers = new HashMap<String, BusinessInfo>();

	/**
	 * Parsing runs inside the constructor, so the map is filled before getInstance returns the new
	 * instance.
	 */
	private BusinessConfigUtils(Context context) {
		parseConfigFromAssets(context);
	}

	/**
	 * Only the context of the first call is used; later calls ignore their context and return the
	 * already parsed instance.
	 */
	public static BusinessConfigUtils getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BusinessConfigUtils(context);
		}

		return mInstance;
	}

	/**
	 * Parser errors are printed and swallowed, so the map keeps whatever servers were completed
	 * before the error.
	 */
	private void parseConfigFromAssets(Context context) {
		String strResult = loadStringFromAssets("servers.xml", context);
		XmlPullParserFactory pullFactory;
		try {
			pullFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPull = pullFactory.newPullParser();
			xmlPull.setInput(new StringReader(strResult));
			excuteParse(xmlPull);
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Lines are appended without separators, so the returned text holds no line breaks; on a read
	 * error the text read so far is returned.
	 */
	protected String loadStringFromAssets(String fileName, Context context) {
		InputStreamReader inputReader;
		StringBuffer buffer = new StringBuffer();
		try {
			inputReader = new InputStreamReader(context.getAssets().open(
					fileName));
			/** 将InputStreamReader 转换成StringBuffer **/
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";

			while ((line = bufReader.readLine()) != null) {
				buffer.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buffer.toString();
	}

	/**
	 * The START_TAG event records the element name and opens a new BusinessInfo on <server>. TEXT
	 * events write into the field that matches the most recent start tag. END_TAG </server> stores
	 * the entry under its type. For example,
	 * <server><crh_app_name>A</crh_app_name><crh_app_type>2</crh_app_type></server> maps "2" to a
	 * BusinessInfo named A with info "".
	 */
	protected void excuteParse(XmlPullParser xmlPull) {
		mMapServers.clear();
		try {
			int eventCode;
			eventCode = xmlPull.getEventType();
			String currNode = null;
			BusinessInfo serverInfo = null;
			// The first event comes from getEventType and each later one from next() at the bottom
			// of the loop, so no event is skipped.
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_TAG:
					currNode = xmlPull.getName();

					if (NODE_ROOT_SERVER.equals(currNode)) {
						serverInfo = new BusinessInfo();
					}

					break;
				case XmlPullParser.END_TAG:
					if(NODE_ROOT_SERVER.equals(xmlPull.getName())&&serverInfo!=null){
						mMapServers.put(serverInfo.mAppType, serverInfo);
						
					}
					break;
				case XmlPullParser.TEXT:
					String text = xmlPull.getText();
					// Skips whitespace-only text such as indentation between elements, so it
					// cannot overwrite a field.
					if (!xmlPull.isWhitespace() && !text.contains("\n")) {
						// Text seen before the first <server> start tag has no entry to fill and
						// is dropped.
						if (serverInfo != null) {
							if (NODE_APP_NAME.equals(currNode))
								serverInfo.mAppName = text;

							if (NODE_APP_TYPE.equals(currNode))
								serverInfo.mAppType = text;

							if (NODE_APP_INFO.equals(currNode))
								serverInfo.mAppInfo = text;
						}
					}
					break;

				}
				eventCode = xmlPull.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 进入第三方交易系统.
	 * 
	 * @param type
	 * @param context
	 */
	public void gotoBusiness(String type, Context context) {
		// Below API level 14 a notice dialog is shown on SecurityHome.mInstance instead of
		// launching; the passed context is not used on that path.
		if (Build.VERSION.SDK_INT < 14) {// 判断系统版本，只支持Android4.0以上系统
			NoticeDialog dlg = new NoticeDialog(SecurityHome.mInstance);
			dlg.setMessage("您的手机系统版本过低，不支持此功能，请更换系统版本为4.0以上的手机再操作，或者拨打示例客服热线400-000-0000咨询,感谢您"
					+ "的使用!");
			dlg.show();
		} else {
			Intent intent = new Intent();

			// A non-numeric type throws NumberFormatException here, before the activity starts.
			intent.putExtra("type", Integer.parseInt(type));

			// The business login type picks which logged-in user supplies the trade password; with
			// nobody logged in the password extra is "".
			OptionalInfo ui = DataModule.getInstance().getOptionalInfo();
			int loginType = ui.getBusinessLoginType();

			String userName = ui.getBusinessAccount();
			
			AbstractUserInfo abstractUserInfo;
			UserInfo userInfo = UserInfo.getInstance();
			String pwd="";
			if(userInfo.isLogined()) {
				abstractUserInfo = userInfo.getUser(loginType);
				pwd = abstractUserInfo.getTradePwd();
			}
			intent.putExtra("password", pwd);
			
			intent.putExtra("username", userName);
			intent.putExtra("channel", "YOUR_CHANNEL_ID");
			intent.setClass(context, MainActivity.class);

			context.startActivity(intent);
		}
	}
	
	/**
	 * If a user is logged in for login type 1, the business launches at once. Otherwise an
	 * unregistered user gets TradeRegistPage through startPage, and a registered one gets
	 * TradeLoginPage through startPageForResult with request code 1000. Both open in
	 * R.id.ixrira_frame with key_logintype 1 and key_funcid "10011"+type; for example type "2"
	 * gives "100112".
	 */
	public static void gotoBusiness(Context context,PageImpl page,String type){
			UserInfo userInfo = UserInfo.getInstance();
			if(userInfo.isLogined(1)){
				BusinessConfigUtils.getInstance(context).gotoBusiness(type, context);
			}else{
				if (!userInfo.isRegisted()) {
					PageIntent pageIntent = new PageIntent(page,TradeRegistPage.class);
					pageIntent.setFlags(3);
					Bundle bundle = new Bundle();
					bundle.putString("key_funcid", "10011"+ type);
					bundle.putInt("key_logintype",	1);
					pageIntent.setArguments(bundle);
					pageIntent.setSupportAnimation(false);
					page.startPage(R.id.ixrira_frame,pageIntent);

				} else {
					PageIntent pageIntent = new PageIntent(page,TradeLoginPage.class);
					Bundle bundle = new Bundle();
					bundle.putString("key_funcid", "10011"+ type);
					bundle.putInt("key_logintype",	1);
					pageIntent.setArguments(bundle);
					pageIntent.setFlags(3);
					pageIntent.setSupportAnimation(false);
					page.startPageForResult(R.id.ixrira_frame,pageIntent, 1000);
				}
		}
	}

	/**
	 * Returns null for any type that servers.xml did not define.
	 */
	public BusinessInfo getBusinessInfo(String type) {
		return mMapServers.get(type);
	}
	
	 /**
	  * Returns true on every call.
	  */
	 public static boolean isSupportOTC() {
	      boolean mSupportOTC = true;
	      return mSupportOTC;
	  }
	 
	 public static boolean isSupportPledge() {
	     boolean mSupportPledge = true;
	     return mSupportPledge;
	 }

	/**
	 * One <server> entry. Its fields start as "" rather than null, so an entry without
	 * crh_app_type is stored under the key "".
	 */
	public static class BusinessInfo {

		public BusinessInfo() {
			mAppName = "";
			mAppType = "";
			mAppInfo = "";
		}

		public String mAppName;

		public String mAppType;

		public String mAppInfo;
	}
}
