/*
 * Keeps process-wide app state in static fields and hands out the data objects through one lazily
 * made instance. Several G_ size settings must take one of the values in the matching S_ arrays,
 * which the settings page offers as small, medium and large. The instance builds its seven data
 * objects when first created, while getConfigInfo and getUserInfo forward to those classes' own
 * singletons, so DataModule and direct callers always see the same ConfigInfo and UserInfo.
 */
package cn.ixrira.data;

/**
 * 程序的全局数据：G_*为保存在数据库中的设置（SecurityHome启动时读入，设置页修改并写回），
 * S_*为运行期的共享值和设置的可选项，实例持有各个数据对象。
 */
public class DataModule {
	/** 是否首次启动（首次启动显示风险提示） */
	public static boolean G_IS_FIRST_START = true;
	/** 主题：0白色，1黑色 */
	public static int G_THEME = 0;
	/** 屏幕常亮 */
	public static boolean G_KEEP_SCREEN_ON = false;
	/** 接收推送 */
	public static boolean G_KEEP_PUSH_ON = true;
	/** 是否首次收藏 */
	public static boolean G_IS_FIRST_COLLECT = true;
	/** 资讯列表字号（sp），取S_TEXTSIZE_SIZES之一 */
	public static int G_INFOLIST_TEXTSIZE = 16;
	/** 行情列表字号（sp），取S_QUOTE_TEXTSIZE_SIZES之一 */
	public static int G_QUOTELIST_TEXTSIZE = 16;
	/** 资讯正文字号（sp），取S_INFODETAIL_TEXTSIZE_SIZES之一 */
	public static int G_INFODETAIL_TEXTSIZE = 18;
	/** 刷新模式：0自定义，1快速，2智能（按网络类型） */
	public static int G_REFRESHMODE = 1;
	/** 首页首先显示的页面编号 */
	public static int G_HOME_FIRST_SHOWID = 0;
	/** 个股首先显示的页面编号 */
	public static int G_STOCKHOME_FIRST_SHOWID = 0;
	/** 新股申购的新规则是否启用 */
	public static boolean G_IS_NEWNEWSTOCK_ENABLED = false;
	/** 自选股列表样式 */
	public static int G_OPTIONALSET_RANKSTYLE = 1;
	/** 已显示过引导页的版本序号 */
	public static int G_GUIDE_VERSIONCODE = 0;
	/** 行情登录的VIP级别 */
	public static int G_VIP = 0;

	/** 资讯列表字号的可选项（小、中、大） */
	public static int[] S_TEXTSIZE_SIZES = new int[] { 14, 16, 18 };
	/** 行情列表字号的可选项（小、中、大） */
	public static int[] S_QUOTE_TEXTSIZE_SIZES = new int[] { 14, 16, 18 };
	/** 资讯正文字号的可选项（小、中、大） */
	public static int[] S_INFODETAIL_TEXTSIZE_SIZES = new int[] { 16, 18, 20 };
	/** 行情网络错误提示是否已显示过 */
	public static boolean S_QUOTE_ERROR_NETWORK_HAS_SHOW = false;
	/** 当前活动页面的地址和标题 */
	public static String S_ACTIVITY_URL = "";
	public static String S_ACTIVITY_TITLE = "";

	/**
	 * Created on the first synchronized getInstance call and never cleared.
	 */
	private static DataModule mInstance = null;

	/**
	 * Made with the instance and never reassigned in this class, so a reference obtained from a
	 * getter stays the one every other caller sees.
	 */
	private UpgradeInfo mUpgradeInfo = new UpgradeInfo();
	private QuoteConfig mQuoteConfig = new QuoteConfig();
	private SettingsInfo mSettingsInfo = new SettingsInfo();
	private OptionalInfo mOptionalInfo = new OptionalInfo();
	private OldDataInfo mOldDataInfo = new OldDataInfo();
	private FunctionInfo mFunctionInfo = new FunctionInfo();
	private RecentlyInfo mRecentlyInfo = new RecentlyInfo();

	private DataModule() {
	}

	public static synchronized DataModule getInstance() {
		if (mInstance == null) {
			mInstance = new DataModule();
		}
		return mInstance;
	}

	public UpgradeInfo getUpgradeInfo() {
		return mUpgradeInfo;
	}

	public QuoteConfig getQuoteConfig() {
		return mQuoteConfig;
	}

	/**
	 * Holds no field of its own: returns ConfigInfo's singleton, which is empty until
	 * ConfigInfo.load runs.
	 */
	public ConfigInfo getConfigInfo() {
		return ConfigInfo.getInstance();
	}

	public SettingsInfo getSettingsInfo() {
		return mSettingsInfo;
	}

	public OptionalInfo getOptionalInfo() {
		return mOptionalInfo;
	}

	public OldDataInfo getOldDataInfo() {
		return mOldDataInfo;
	}

	public FunctionInfo getFunctionInfo() {
		return mFunctionInfo;
	}

	public RecentlyInfo getRecentlyInfo() {
		return mRecentlyInfo;
	}

	public UserInfo getUserInfo() {
		return UserInfo.getInstance();
	}
}
