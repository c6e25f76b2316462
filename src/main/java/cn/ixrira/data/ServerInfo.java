/*
 * Keeps the service sites, grouped by their type string, parsed from one JSON text that comes from
 * a GlobalDBHelper database or from a classpath resource next to this class. load picks the source
 * and hands the text to parseFrom, which records the version, keeps the re-serialized text and
 * rebuilds the type-to-list map. initSites then puts one randomly chosen site per known type into
 * the public static SITE_* fields that the rest of the app reads. load or parseFrom must run
 * before initSites; otherwise every list is empty and the SITE_* fields keep their earlier values.
 */
package cn.ixrira.data;

import android.content.Context;

import cn.ixrira.data.pkg.sms.SmsInterface;

import com.gallenia.libs.db.GlobalDBHelper;
import com.gallenia.libs.log.Tracer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfo implements SmsInterface {
	/**
	 * type字段，查询接口类型：quote行情接口；trade交易接口；zxg自选股；sms短信收发
	 */
	public final static String TYPE_QUOTE = "quote";
	public final static String TYPE_TRADE = "trade";
	public final static String TYPE_ZXG = "zxg";
	public final static String TYPE_SMS = "sms";
	public final static String SERVERINFO_DBNAME = "db_serverinfo";
	/**
	 * 测试环境serverlist
	 */
	private final static String SERVERLIST_TEST = "serverlist_test.txt";
	/**
	 * 测试环境(内部测试)serverlist
	 */
	private final static String SERVERLIST_INNERTEST = "serverlist_innertest.txt";
	/**
	 * 生产环境serverlist
	 */
	private final static String SERVERLIST = "serverlist.txt";
	private static ServerInfo mInstance = null;
	/**
	 * 当前使用的交易站点
	 */
	public static SiteInfo SITE_TRADE = null;
	/**
	 * 当前使用的短信站点
	 */
	public static SiteInfo SITE_SMS = null;
	/**
	 * 当前使用的自选股站点
	 */
	public static SiteInfo SITE_ZXG = null;
	/**
	 * 当前使用的行情站点
	 */
	public static SiteInfo SITE_QUOTE = null;
	/**
	 * 版本号
	 */
	private int mVersion = 0;

	/**
	 * 数据库key_serverlist键
	 */
	private final String KEY_SERVERLIST = "key_serverlist";
	/**
	 * 数据库key_url_trade键
	 */
	private final String KEY_URL_TRADE = "key_url_trade";
	/**
	 * 数据库key_url_sms键
	 */
	private final String KEY_URL_SMS = "key_url_sms";
	/**
	 * serverlist，Json数据
	 */
	private String mServerList = "";
	/**
	 * 站点列表，key：type；value：List of SiteInfo
	 */
	private Map<String, List<SiteInfo>> mMapSiteInfos = new HashMap<String, List<SiteInfo>>();

	/**
	 * 私有构造函数
	 */
	private ServerInfo() {
	}

	/**
	 * @return serverlist文件名规则如下：<br>
	 *         debug环境：<br>
	 *         &nbsp;&nbsp; innerTest环境：SERVERLIST_INNERTEST<br>
	 *         &nbsp;&nbsp; 其他：SERVERLIST_TEST<br>
	 *         非debug环境：SERVERLIST<br>
	 */
	private String getServerListFileName() {
		if (ConfigInfo.DEBUG) {
			if (ConfigInfo.INNERTEST) {
				return SERVERLIST_INNERTEST;
			} else {
				return SERVERLIST_TEST;
			}
		}
		return SERVERLIST;
	}

	/**
	 * @return ServerInfo单例对象
	 */
	public static ServerInfo getInstance() {
		if (mInstance == null) {
			mInstance = new ServerInfo();
		}
		return mInstance;
	}

	/**
	 * 将ServerInfo信息写到数据库中。<br>
	 * 写入serverlist内容<br>
	 * @param context 上下文
	 */
	public void save(Context context) {
		// The text written is mServerList, which parseFrom set to the re-serialized JSON of the
		// last successful parse, not the raw downloaded text.
		GlobalDBHelper helper = new GlobalDBHelper(context, SERVERINFO_DBNAME);
		helper.setString(KEY_SERVERLIST, mServerList);
	}

	/**
	 * 加载ServerInfo信息。<br>
	 * debug环境直接从src中读取；否则先从数据库中读取serverlist的信息，如果读取不到，从src中读取。<br>
	 * @param context 上下文
	 */
	public void load(Context context) {
		GlobalDBHelper helper = new GlobalDBHelper(context, SERVERINFO_DBNAME);
		// In debug builds the stored copy is ignored, so each load reads the bundled resource
		// fresh.
		if (ConfigInfo.DEBUG) {
			mServerList = loadJsonDataFromSrc(context, getServerListFileName());
		} else {
			// The current in-memory text is the default, so a missing key keeps it; when it is
			// still empty the bundled resource is read instead.
			mServerList = helper.getString(KEY_SERVERLIST, mServerList);
			if (mServerList == null || mServerList.length() == 0) {
				mServerList = loadJsonDataFromSrc(context,
						getServerListFileName());
			}
		}
		// parseFrom returns at once on empty text, so a failed read leaves the map and version as
		// they were.
		parseFrom(mServerList);
	}

	/**
	 * 初始化站点，从不同的站点列表当中任意选取一个站点
	 */
	public void initSites() {
		// ------------SMS------------
		List<SiteInfo> lstSites = getSiteInfos(TYPE_SMS);
		// getSiteInfos never returns null; an empty list leaves SITE_SMS at its previous value.
		if (lstSites != null && lstSites.size() > 0) {
			int size = lstSites.size();
			// Math.random() is in [0,1), so the truncated product is 0..size-1; for example, size
			// 3 and 0.7 give 2.1, which is index 2.
			int index = (int) (Math.random() * size);
			SITE_SMS = lstSites.get(index);
		}
		// ------------TRADE------------
		lstSites = getSiteInfos(TYPE_TRADE);
		if (lstSites != null && lstSites.size() > 0) {
			int size = lstSites.size();
			int index = (int) (Math.random() * size);
			SITE_TRADE = lstSites.get(index);
		}
		// ------------ZXG------------
		lstSites = getSiteInfos(TYPE_ZXG);
		if (lstSites != null && lstSites.size() > 0) {
			int size = lstSites.size();
			int index = (int) (Math.random() * size);
			SITE_ZXG = lstSites.get(index);
		}
		// ------------QUOTE------------
		lstSites = getSiteInfos(TYPE_QUOTE);
		if (lstSites != null && lstSites.size() > 0) {
			int size = lstSites.size();
			int index = (int) (Math.random() * size);
			SITE_QUOTE = lstSites.get(index);
		}
	}

	/**
	 * 从src中读取json数据并以String的方式返回
	 * 
	 * @param context
	 *            程序环境
	 * @param filename
	 *            文件名
	 * @return String，json内容。
	 */
	protected String loadJsonDataFromSrc(Context context, String filename) {
		StringBuffer buffer = new StringBuffer();
		try {
			// 文件与本类位于同一包路径下
			Class<?> c = ServerInfo.class;
			// Builds the package folder as a classpath resource path. For example,
			// "cn.ixrira.data.ServerInfo" becomes "/cn/ixrira/data".
			String papath = "/" + ServerInfo.class.getName().replace('.', '/');
			int pos = papath.lastIndexOf("/");
			papath = papath.substring(0, pos);
			// The path starts with "/", so the resource is looked up from the classpath root, not
			// relative to the class.
			InputStream is = c.getResourceAsStream(papath + "/" + filename);
			InputStreamReader inputReader = new InputStreamReader(is);
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			// readLine drops line terminators and lines are joined with no separator, so a
			// multi-line JSON file becomes one line.
			while ((line = bufReader.readLine()) != null) {
				buffer.append(line);
			}
		} catch (IOException e) {
			// On a read error, whatever was read so far is returned, possibly an empty string.
			e.printStackTrace();
		}

		return buffer.toString();
	}

	/**
	 * 解析serverlist的json内容。<br>
	 * @param jsonString 服务器列表
	 */
	public void parseFrom(String jsonString) {
		Tracer.V("ZYL", "解析站点:" + jsonString);
		if (jsonString == null || jsonString.length() == 0) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(jsonString);
			// A non-integer version throws NumberFormatException before anything else changes, so
			// the old map, text and version survive.
			mVersion = Integer.parseInt(obj.getString("version"));
			mServerList=obj.toString();
			// The map is cleared before "list" is read, so if "list" is missing the map ends empty
			// while version and mServerList are already updated.
			mMapSiteInfos.clear();
			JSONArray jsArr = obj.getJSONArray("list");
			int size = jsArr.length();
			for (int i = 0; i < size; ++i) {
				// Each entry has its own try, so an entry that lacks server, type, name or net is
				// skipped and the rest still load.
				try {
					JSONObject jsObj = jsArr.getJSONObject(i);
					String siteAddress = jsObj.getString("server");
					String siteType = jsObj.getString("type");
					String siteName = jsObj.getString("name");
					String siteNET = jsObj.getString("net");
					List<SiteInfo> lstSites = null;
					// 根据type（接口类型）从哈希表中取出SiteInfo列表
					if (mMapSiteInfos.containsKey(siteType)) {
						lstSites = mMapSiteInfos.get(siteType);
					} else {
						lstSites = new ArrayList<SiteInfo>();
						mMapSiteInfos.put(siteType, lstSites);
					}
					// 增加一个站点
					SiteInfo siteInfo = new SiteInfo(siteName, siteAddress,
							siteNET, siteType);
					lstSites.add(siteInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据type（接口类型）获取站点列表，不存在时创建一个空列表
	 */
	public List<SiteInfo> getSiteInfos(String type) {
		// Storing an empty list means callers never get null; the next parseFrom clears it again.
		List<SiteInfo> siteInfos = mMapSiteInfos.get(type);
		if (siteInfos == null) {
			siteInfos = new ArrayList<SiteInfo>();
			mMapSiteInfos.put(type, siteInfos);
		}
		return siteInfos;
	}

	/**
	 * 返回下一个交易站点地址，当站点全部轮询完毕，将从头开始选取站点
	 */
	public SiteInfo getNextTradeSite() {
		List<SiteInfo> siteInfos = getSiteInfos(ServerInfo.TYPE_TRADE);
		// With an empty list the current SITE_TRADE, possibly null, is returned unchanged; this
		// method never assigns SITE_TRADE itself.
		SiteInfo retVal = ServerInfo.SITE_TRADE;
		if (siteInfos != null && siteInfos.size() > 0) {
			int size = siteInfos.size();
			// indexOf matches by equals; if SITE_TRADE is null or not in the list the result is -1
			// and the first site is returned.
			int index = siteInfos.indexOf(ServerInfo.SITE_TRADE);
			if (index >= 0 && index <= size - 1) {
				++index;
				// The step wraps around: with 3 sites and the current one at index 2, index
				// becomes 3, which is past the end, so site 0 is returned.
				if (index <= size - 1) {
					retVal = siteInfos.get(index);
				} else {
					retVal = siteInfos.get(0);
				}
			} else {
				retVal = siteInfos.get(0);
			}
		}
		return retVal;
	}

	public int getVersion() {
		return mVersion;
	}
	public String getServerList(){
		return mServerList;
	}
	/**
	 * Only the text is replaced; the map and version stay as they are until parseFrom runs.
	 */
	public void setServerList(String serverList){
		mServerList=serverList;
	}
}
