/*
 * Holds the function ids and JSON key names shared by the SMS packages. SmsPackageImpl implements
 * this interface, so its subclasses refer to the constants unqualified when building requests and
 * reading replies. The strings are the exact wire keys, so changing one changes the JSON exchanged
 * with the server.
 */
package cn.ixrira.data.pkg.sms;

public interface SmsInterface {
	/**
	 * Declared short, like the dataType that SmsHead's constructor takes and writes as a two-byte
	 * field.
	 */
	public static final short ID_GET_CODE			= 9500;
	public static final short ID_CHECK_CODE 		= 9501;
	public static final short ID_CHECK_CODE2 		= 9502;
	public static final short ID_QUERY_SERVERLIST 	= 9601;
	

	// key
	public static final String KEY_HEAD 		= "head";
	public static final String KEY_DATA 		= "data";
	public static final String KEY_TYPE			= "type";
	public static final String KEY_VERSION 		= "version";
	public static final String KEY_NAME 		= "name";
	public static final String KEY_SERVER 		= "server";
	public static final String KEY_TRADE 		= "trade";
	public static final String KEY_QUOTE 		= "quote";
	public static final String KEY_SMS 			= "sms";
	public static final String KEY_ZXG 			= "zxg";
	public static final String KEY_MSG 			= "msg";
	public static final String KEY_LIST 		= "list";
	/**
	 * The reply's code is read as a string under this key and then parsed to an int by each
	 * package.
	 */
	public static final String KEY_CODE 		= "code";
	public static final String KEY_FUNCID		= "funcid";
	public static final String KEY_PHONE		= "phone";
	public static final String KEY_YZM			= "yzm";
	public static final String KEY_DEVICENAME	= "devicename";
	public static final String KEY_DEVICETYPE	= "devicetype";
	public static final String KEY_DEVICEVINFO	= "devicevinfo";
	public static final String KEY_SYSVER		= "sysver";
	public static final String KEY_SOFTVER		= "softver";
	public static final String KEY_NET			= "net";
	public static final String KEY_CHANNEL		= "channel";
	public static final String KEY_MARKETID		= "marketid";
	public static final String KEY_USERID		= "userid";
	public static final String KEY_UPDATE		= "update";
	public static final String KEY_TIP			= "tip";
	public static final String KEY_URL			= "url";
	public static final String KEY_ALERTTYPE	= "alerttype";
	/**
	 * ServerListPackage looks up this exact spelling in the update object, so it must match the
	 * reply rather than the constant's name.
	 */
	public static final String KEY_FILEVERSION	= "fileverison";
}
