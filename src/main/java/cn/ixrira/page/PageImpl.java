/*
 * Base class for every screen, holding the shared behaviour that concrete pages override or call.
 * On resume it applies the active theme's colours to the bound bars, the content view and a set of
 * static colour fields. Those fields are static, so the last page resumed sets them for all pages.
 * One Handler drives self-rescheduling refresh loops for quotes, ranks, minute charts, K-lines and
 * live news. Every loop is stopped when the page pauses or is destroyed. Requests go through a
 * lazily created HttpClient. Responses come back through onDataResponse and onDataResponseError,
 * which fail over to other quote or optional-list sites and keep the local optional list in step
 * with the server. The rest builds PageIntent bundles for navigation, counts network traffic per
 * day in a local DB, and captures screenshots for sharing.
 */
package cn.ixrira.page;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.GoodsManager;
import cn.ixrira.data.Market;
import cn.ixrira.data.MarketManager;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.SiteInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.optional.OptionalOperatePackage;
import cn.ixrira.data.pkg.quote.LbLoginPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.QuoteInterface;
import cn.ixrira.data.pkg.quote.QuoteListPackage;
import cn.ixrira.data.pkg.quote.QuotePackageImpl;
import cn.ixrira.data.pkg.sms.SmsHead;
import cn.ixrira.data.pkg.trade.TradeInterface;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.dlg.ConfirmDialog;
import cn.ixrira.dlg.NoticeDialog;
import cn.ixrira.page.quote.OptionalListPage;
import cn.ixrira.utils.AES;
import cn.ixrira.utils.DateUtils;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.TitleBar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.cache.CacheManager;
import com.gallenia.libs.cache.ImageLoader;
import com.gallenia.libs.db.GlobalDBHelper;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.HttpClient;
import com.gallenia.libs.network.HttpClientFactory;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.TangramPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses are expected to override the empty hooks (onQuoteRefresh, onRankRefresh,
 * onUpdateOptionals, onChangeTheme and so on). The response, error and traffic callbacks below are
 * overrides of the page framework that already route to those hooks.
 */
public class PageImpl extends TangramPage implements QuoteInterface, TradeInterface{

    public static final int S_MAX_INFO_RECORDS = 5;

    //全局时间格式化
    public static SimpleDateFormat FORMAT_REFRESH = new SimpleDateFormat("HH:mm:ss");

    //列表项的背景色
    protected static int mItemSelector = R.drawable.selector_listitem;
    
    //分割线的颜色
    protected static int mDividerColor = 0xFF888888;
    
    //文本的颜色
    public static int mTextColor = 0xFFFFFFFF;
    
    //间隔的颜色
    protected static int mSpaceColor = FontUtils.COLOR_SPACE;
    
    //选中文本颜色
    protected static int mSelectedTextColor = 0xFF000000;
    
    //选项卡颜色
    protected static int mTabItemBgColor = 0xFF888888;
    
    //K线颜色
    protected static int mKLineRiseColor = FontUtils.COLOR_RISE;
    /**
     * onPageResume swaps these K-line colours between the normal and dark FontUtils constants each
     * time a page resumes.
     */
    protected static int mKLineFallColor= FontUtils.COLOR_FALL;
    protected static int mKLineEqualColor = FontUtils.COLOR_EQUAL;
    
    //字体色彩
    public static int mTxtRiseColor = FontUtils.COLOR_TXT_RISE;
    /**
     * Public, so other classes read whichever theme's rise, fall and equal text colour the most
     * recently resumed page set.
     */
    public static int mTxtFallColor= FontUtils.COLOR_TXT_FALL;
    public static int mTxtEqualColor = FontUtils.COLOR_TXT_EQUAL;
    
    //标签色
    protected static int mLabelColor = FontUtils.COLOR_TXT_LABEL;

    /**
     * Created by getHttpClient on first use and then reused for every request this page sends.
     */
    private HttpClient mHttpClient = null;
    private CacheManager mCacheManager = null;
    private GoodsManager mGoodsManager = null;
    private MarketManager mMarketManager = null;
    private FunctionFactory mFunctionFactory = null;
    /**
     * Built once by the first showProgress call and reused afterwards; later calls only change its
     * message.
     */
    private ProgressDialog mProgressDlg = null;

    //行情库是否已登录
    protected boolean mHasLibLogined = false;
    
    /**
     * Created lazily by getDBHelper; updateTraffic keeps its per-day byte counters here.
     */
    private GlobalDBHelper mDBHelper = null;
    
    /***********************  以下为行情部分  **************************************** */
    /*行情刷新任务*/
    private boolean mHasQuoteTask = false;

    /**
     * Cancelling first removes any queued run, so calling this twice never leaves two copies of
     * the loop on mHandler. The task then runs at once and re-posts itself; with
     * G_REFRESHTIME_MINUTE at 5, onQuoteRefresh fires every 5000 ms.
     */
    public void startQuoteTask(){
        cancelQuoteTask();
        mHasQuoteTask = true;
        mHandler.post(mQuoteTask);
    }

    /**
     * Clears the flag and drops any run still queued on mHandler, which ends the loop because each
     * run is what schedules the next.
     */
    protected void cancelQuoteTask(){
        mHasQuoteTask = false;
        mHandler.removeCallbacks(mQuoteTask);
    }
    
    /**
     * Reports the flag set by start and cleared by cancel, not whether a run is actually queued.
     */
    protected boolean hasQuoteTask(){
    	return mHasQuoteTask;
    }
    
    /**
     * Empty by default; mQuoteTask calls it on mHandler's thread at the start of every cycle.
     */
    protected void onQuoteRefresh(){
    	
    }

	/**
	 * Passed once to the client proxy's setTimeout when getHttpClient first creates the client.
	 */
	private final int TIMEOUT_REQUEST = 5000;
	private final int S_RETRY_TIMES = 3;
	/**
	 * Reset to zero by onDataResponse on every successful response.
	 */
	private int mCurrRetryTimes = 0;
	/**
	 * Built on first call to getImageDownloader and reused.
	 */
	private ImageLoader.Options.ImageDownloader mImageDownloader = null;
	/**
	 * Every field is initialised inline. The Handlers are created during construction, so they
	 * attach to the Looper of the constructing thread, which therefore must have one.
	 */
	public PageImpl(){
    
    }
    
    /**
     * Offered to subclasses for posting UI work. The refresh loops in this class all use mHandler
     * instead, so cancelTasks never touches anything posted here.
     */
    protected Handler mUIHandler = new Handler();


    /**
     * Uses the same G_REFRESHTIME_MINUTE interval as mMinuteTask. The interval is in seconds,
     * hence the factor of 1000 for postDelayed.
     */
    private Runnable mQuoteTask = new Runnable(){
        public void run(){
            onQuoteRefresh();
            // Re-posting at the end of each run keeps the loop alive until cancelQuoteTask removes
            // the pending post.
            mHandler.postDelayed(this,QuoteConfig.G_REFRESHTIME_MINUTE * 1000);
        }
    };

    //排行刷新任务，使用排行的刷新间隔
    private boolean mHasRankTask = false;
    /**
     * Rank loop, paced by G_REFRESHTIME_RANK seconds instead of the quote interval.
     */
    private Runnable mRankTask = new Runnable(){
        public void run(){
            onRankRefresh();
            mHandler.postDelayed(this,QuoteConfig.G_REFRESHTIME_RANK * 1000);
        }
    };
    /**
     * Declared after the Runnables that use it. That order is fine because the anonymous classes
     * read mHandler only when they run, after construction has finished.
     */
    private Handler mHandler = new Handler();
    /**
     * Same restart pattern as startQuoteTask; the first onRankRefresh runs on the next Handler
     * pass.
     */
    protected void startRankTask(){
        cancelRankTask();
        mHasRankTask = true;
        mHandler.post(mRankTask);
    }

    //延迟一个排行刷新间隔后再开始执行排行刷新任务
    protected void startRankTaskDelay(){
        // Unlike startRankTask, the first run waits a full interval; with G_REFRESHTIME_RANK at
        // 10, the first onRankRefresh fires after 10000 ms.
        cancelRankTask();
        mHasRankTask = true;
        mHandler.postDelayed(mRankTask,QuoteConfig.G_REFRESHTIME_RANK * 1000);
    }

    /**
     * Stops the rank loop by removing its pending post.
     */
    protected void cancelRankTask(){
        mHasRankTask = false;
        mHandler.removeCallbacks(mRankTask);
    }
    
    /**
     * Empty by default; called by mRankTask on each cycle.
     */
    protected void onRankRefresh(){
    	
    }
    
    protected boolean hasRankTask(){
    	return mHasRankTask;
    }
    
    /*k线数据刷新任务*/
    private boolean mHasKLineTask = false;
    /**
     * Empty by default; called by mKLineTask on each cycle.
     */
    protected void onKLineRefresh(){
    	
    }
    /**
     * Runs onKLineRefresh right away and then every G_REFRESHTIME_KLINE seconds until
     * cancelKLineTask is called.
     */
    protected void startKLineTask(){
    	cancelKLineTask();
    	mHasKLineTask = false;
    	mHandler.post(mKLineTask);
    }
    protected void cancelKLineTask(){
    	mHasKLineTask = false;
    	mHandler.removeCallbacks(mKLineTask);
    }
    protected boolean hasKLineTask(){
    	return mHasKLineTask;
    }
    /**
     * The K-line loop uses its own interval, G_REFRESHTIME_KLINE, converted from seconds to
     * milliseconds.
     */
    private Runnable mKLineTask = new Runnable(){
        public void run(){
            onKLineRefresh();
            mHandler.postDelayed(this,QuoteConfig.G_REFRESHTIME_KLINE * 1000);
        }
    };
    
    /**
     * Starts at -1, so the first onPageResume or onPageShow calls onChangeTheme unless G_THEME
     * itself is -1.
     */
    protected int mCurrTheme = -1;

    /*分时图刷新任务,使用行情定时的时间间隔*/
    private boolean mHasMinuteTask = false;
    /**
     * Empty by default; called by mMinuteTask each cycle at the quote refresh interval.
     */
    protected void onMinuteRefresh(){
    	
    }

    /**
     * Restarts the minute-chart loop with an immediate first run.
     */
    protected void startMinuteTask(){
        cancelMinuteTask();
        mHasMinuteTask = true;
        mHandler.post(mMinuteTask);
    }

    protected void cancelMinuteTask(){
        mHasMinuteTask = false;
       mHandler.removeCallbacks(mMinuteTask);
    }
    
    protected boolean hasMinuteTask(){
    	return mHasMinuteTask;
    }

    /**
     * Shares G_REFRESHTIME_MINUTE with mQuoteTask, so both loops run at the same pace but are
     * scheduled independently.
     */
    private Runnable mMinuteTask = new Runnable(){
        public void run(){
            onMinuteRefresh();
            mHandler.postDelayed(this,QuoteConfig.G_REFRESHTIME_MINUTE * 1000);
        }
    };

    /**
     * This loop has no flag, so the only way to know whether it is running is to cancel and
     * restart it.
     */
    protected void startLiveNewsRefreshTask(){
        cancelLiveNewsRefreshTask();
        mHandler.post(mLiveNewsRefreshTask);
    }

    protected void cancelLiveNewsRefreshTask(){
        mHandler.removeCallbacks(mLiveNewsRefreshTask);
    }
    
    protected void onLiveNewsRefresh(){
    	
    }

    private Runnable mLiveNewsRefreshTask = new Runnable() {
        @Override
        public void run() {
            onLiveNewsRefresh();
            // 1000 * 60 * 3 = 180000 ms, so live news refreshes every three minutes.
            mHandler.postDelayed(this,1000 * 60 * 3);
        }
    };
    
    /**
     * Created on first use with the fixed name "ixriRa" and reused for the life of the page.
     */
    public GlobalDBHelper getDBHelper(){
    	if(mDBHelper == null) {
			mDBHelper = new GlobalDBHelper(getContext(), "ixriRa");
		}
		return mDBHelper;
    }
    
    @Override
    protected void onPageResume() {
    	// The full palette is reapplied on every resume, not only when the theme changes. This
    	// matters because another page may have rewritten the shared static colours in the
    	// meantime.
    	super.onPageResume();
    	
    	// A G_THEME value of 1 selects the dark palette; any other value falls through to the
    	// light one.
    	if(DataModule.G_THEME == 1){
    		List<Integer> barIds =getBoundBarIds();
    		for(int i=0;i < barIds.size();i++){
				// Each bound id is cast to Bar. A missing view gives null, which fails both
				// instanceof checks and is skipped; a view of another type would throw here.
				Bar bar = (Bar)findViewById(barIds.get(i));
				if(bar instanceof ToolBar){
					bar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_toolbar_dark));
				}else if(bar instanceof TitleBar){
					bar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_titlebar_dark));
				}	
			}
    		
			getContentView().setBackgroundColor(getContext().getResources().getColor(R.color.bg_page_dark));
			// These are static fields, so this assignment changes the colours every PageImpl
			// subclass reads, not just this page's.
			mItemSelector = R.drawable.selector_listitem_dark;
			mDividerColor = getContext().getResources().getColor(R.color.divider_dark);
			mTextColor = getContext().getResources().getColor(R.color.txt_normal_dark);
			// The selected-text colour is the opposite palette's normal text colour; the light
			// branch below swaps the pair back.
			mSelectedTextColor = getContext().getResources().getColor(R.color.txt_normal);
			mTabItemBgColor = getContext().getResources().getColor(R.color.bg_quotebar_selected_dark);
			mKLineRiseColor = FontUtils.COLOR_RISE_DARK;
			mKLineFallColor = FontUtils.COLOR_FALL_DARK;
			mKLineEqualColor = FontUtils.COLOR_EQUAL_DARK;
			mLabelColor = FontUtils.COLOR_TXT_LABEL_DARK;
			mSpaceColor = FontUtils.COLOR_SPACE_DARK;
			mTxtRiseColor = FontUtils.COLOR_TXT_RISE_DARK;
			mTxtFallColor = FontUtils.COLOR_TXT_FALL_DARK;
			mTxtEqualColor = FontUtils.COLOR_TXT_EQUAL_DARK;
    	}else{
    		List<Integer> barIds =getBoundBarIds();
    		for(int i=0;i < barIds.size();i++){
				Bar bar = (Bar)findViewById(barIds.get(i));
				if(bar instanceof ToolBar){
					bar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_toolbar));
				}else if(bar instanceof TitleBar){
					bar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_titlebar));
				}	
			}
			getContentView().setBackgroundColor(getContext().getResources().getColor(R.color.bg_page));
			mItemSelector = R.drawable.selector_listitem;
			mDividerColor = getContext().getResources().getColor(R.color.divider);
			mTextColor = getContext().getResources().getColor(R.color.txt_normal);
			mSelectedTextColor = getContext().getResources().getColor(R.color.txt_normal_dark);
			mTabItemBgColor = getContext().getResources().getColor(R.color.bg_quotebar_selected);
			mKLineRiseColor = FontUtils.COLOR_RISE;
			mKLineFallColor = FontUtils.COLOR_FALL;
			mKLineEqualColor = FontUtils.COLOR_EQUAL;
			mLabelColor = FontUtils.COLOR_TXT_LABEL;
			mSpaceColor = FontUtils.COLOR_SPACE;
			mTxtRiseColor = FontUtils.COLOR_TXT_RISE;
			mTxtFallColor = FontUtils.COLOR_TXT_FALL;
			mTxtEqualColor = FontUtils.COLOR_TXT_EQUAL;
    	}//end theme
    	
    	// Colours are assigned before this check, so onChangeTheme already sees the new palette
    	// when it runs.
    	if(mCurrTheme != DataModule.G_THEME){
			mCurrTheme = DataModule.G_THEME;
			onChangeTheme(mCurrTheme);
		}
    }
    
    @Override
    protected void onPageShow() {
    	super.onPageShow();
    	// onPageShow only repeats the change check; it does not reassign colours, which happens
    	// solely in onPageResume.
    	if(mCurrTheme != DataModule.G_THEME){
			mCurrTheme = DataModule.G_THEME;
			onChangeTheme(mCurrTheme);
		}
    }
    
    @Override
   protected void onPagePause() {
    	// Guides are dismissed and refresh loops stopped on pause. Any HTTP request already in
    	// flight is not cancelled here; only cancelRequests does that.
    	super.onPagePause();
    	cancelGuideShowing();
    	stopRequest();
    }
    
    @Override
    protected void onPageDestroy() {
    	super.onPageDestroy();
    	// Destroy repeats the loop shutdown in case the page is destroyed without a pause reaching
    	// stopRequest.
    	stopRequest();
    }
    
    protected void stopRequest(){
    	// Subclasses can override stopRequest to stop more work, but should call through so the
    	// loops are still cancelled.
    	cancelTasks();
    }
    
    protected void cancelTasks(){
        // onDataResponseError also calls this to halt all loops before switching quote sites or
        // after a quote error that is not retried.
        cancelQuoteTask();
        cancelRankTask();
        cancelMinuteTask();
        cancelKLineTask();
        cancelLiveNewsRefreshTask();
    }
    
    protected void cancelRequests(){
    	// Cancels the requests the shared client proxy holds for this page's context, passing true
    	// through to the proxy.
    	getHttpClient().getHttpClientProxy().cancelRequests(getContext(),true);
    }
    
    /*初始化方法，供子类来实现用户初始化
     */
    protected void initPage(){}
    
    protected void initData(){}
    
    protected void showProgress() {
		// Delegates with the default "data requesting" text.
		showProgress("数据请求中...");
	}

	protected void showProgress(String msg) {
		if (mProgressDlg == null) {	
			mProgressDlg = new ProgressDialog(getContext());
		}

		// A null message falls back to the same default text as the no-argument overload.
		if (msg != null) {
			mProgressDlg.setMessage(msg);
		} else {
			mProgressDlg.setMessage("数据请求中...");
		}

		if (!mProgressDlg.isShowing()) {
			// show can throw when the page's window is no longer valid; the exception is swallowed
			// so a late call does not crash the page.
			try {
				mProgressDlg.show();
			} catch (Exception e) {

			}
			
		}
	}

	protected void dismissProgress() {
		// Does nothing before the first showProgress, and swallows dismiss exceptions for the same
		// reason as show.
		if (mProgressDlg != null) {
			try {
				mProgressDlg.dismiss();
			} catch (Exception e) {

			}

		}
	}
    
    /**************************************************数据请求部分的Start流程********************************************************/
    public CacheManager getCacheManager() {
		if (mCacheManager == null) {
			// Caches the manager reference so later calls skip getInstance.
			mCacheManager = CacheManager.getInstance(getContext());
		}

		return mCacheManager;
	}
	
	public GoodsManager getGoodsManager(){
		if(mGoodsManager == null){
			// Caches the GoodsManager singleton on first access.
			mGoodsManager = GoodsManager.getInstance();
		}
		return mGoodsManager;
	}
	
	public MarketManager getMarketManager(){
		if(mMarketManager == null){
			// Caches the MarketManager singleton on first access.
			mMarketManager = MarketManager.getInstance();
		}
		
		return mMarketManager;
	}

	public FunctionFactory getFunctionFactory(){
		if(mFunctionFactory == null){
			// Caches the FunctionFactory singleton; the return reads the same cached field.
			mFunctionFactory = FunctionFactory.getInstance();
		}
		return this.mFunctionFactory;
	}
	
	@Override
	public HttpClient getHttpClient() {
		if(mHttpClient == null){
			// The timeout is set only here, when the client is created, so later calls reuse the
			// configured client unchanged.
			mHttpClient = HttpClientFactory.getInstance().createHttpClient(getContext());
			mHttpClient.getHttpClientProxy().setTimeout(TIMEOUT_REQUEST);
		}//end if
		return mHttpClient;
	}

	//请求行情
	public void requestQuote(QuotePackageImpl pkg,AbstractNetworkHelper helper){
		// -1 is the action id used when the caller supplies none.
		requestQuote(pkg, helper,-1);
	}
	
	public void requestQuote(QuotePackageImpl pkg ,AbstractNetworkHelper helper,int actionId){
		SiteInfo siteInfo = ServerInfo.SITE_QUOTE;
    	// The request is dropped silently when no quote site is configured. Otherwise the site
    	// address, in host:port form, is prefixed with the http scheme.
    	if(siteInfo != null){
        	String address = "http://" + siteInfo.mSiteAddress;
        	requestData(address, pkg,helper,actionId);
    	}//end if
	}
	
	public void requestLbLogin(){
		// A tip is shown and nothing is sent if no client could be created.
		if(getHttpClient() == null){
    		showTip("网络不可用，请确定网络是否正常！");
    		return;
    	}
    	
    	SiteInfo siteInfo = ServerInfo.SITE_QUOTE;
    	if(siteInfo != null){
    		// Built with a frame head of 0, and no helper is passed, so the reply reaches
    		// onDataResponse, which routes LbLoginPackage to onLibLogined.
    		LbLoginPackage pkg = new LbLoginPackage(new QuoteFrameHead((short)0));
        	String address = "http://" + siteInfo.mSiteAddress;
        	requestData(address, pkg,null);
    	}//end if
	}
	
	protected void onLibLogined(LbLoginPackage pkg){
		// A null payload leaves everything unchanged, including mHasLibLogined staying false.
		byte[] realData = pkg.getResponseData(1000);
		if(realData != null){
			// StructResponse reads fields one after another, so these reads must keep the exact
			// order of the response layout; a reordered read misparses everything after it.
			StructResponse reader = new StructResponse(realData);
			String[] lstAddresses = reader.readStrings();
			String[] lstTips = reader.readStrings();
			String LB_Login = reader.readString();
			String pwdOfUser = reader.readString().trim(); 
			String customerNumber = reader.readString();
			int package_Flag = reader.readByte();
			// The trailing fields are read inside try, so a response that ends early still reaches
			// the address handling below. When package_Flag is 1, one more string follows and is
			// shown in the upgrade dialog.
			try{
				byte htz_platform = reader.readByte();
				byte htz_appid = reader.readByte();
				byte htz_channelid = reader.readByte();
				short htz_sdkversionid = reader.readShort();
				if(package_Flag == 1){
					String strNew = reader.readString();
					showUpgradeDlg(strNew);
				}
			}catch(Exception e){
				
			}
			
			// The first entry of each list must be in host:port form. An empty list, a missing
			// colon or a non-numeric port throws here, before mHasLibLogined is set.
			String address = lstAddresses[0];
			String[] adsPort = getAdsPort(address);
			String host = adsPort[0];
			int Port = Integer.parseInt(adsPort[1]);
			
			boolean hasSuccess = true;
			String address2 = lstTips[0];
			String[] adsPort2 = getAdsPort(address2);
			host = adsPort2[0];
			Port = Integer.parseInt(adsPort2[1]);

			QuoteConfig.G_HTTPKEY = 0;
			if(!hasSuccess){
				pkg.getResponseData(2972);
			}

			// Set only after the response has been fully read, so subclasses can rely on the flag
			// meaning the login reply was processed.
			mHasLibLogined = true;
		}
	}
	
	/**
	 * Splits at the first colon: "abc:8080" gives ["abc", "8080"], ":80" gives ["", "80"], and
	 * "a:1:2" gives ["a", "1:2"]. With no colon, len stays 0 and substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String[] getAdsPort(String strs){
		String[] tmp =new String[2];
		int len = 0;
		for (int i = 0; i < strs.length(); i++) {
			if (strs.charAt(i) == ':') {
				len = i + 1;
				break;
			}
		}//end for
		tmp[0] = strs.substring(0, len - 1);
		tmp[1] = strs.substring(len, strs.length());
		return tmp;
	}
	
	/*供子类来实现，统一的数据请求方法，可以在这里处理登录以及其它额外的请求功能
	 */
	public void requestData(){}
	
	/****************************排行榜部分****************************** */
	protected void requestRankSection(String[] codes,AbstractNetworkHelper helper){
    	// Builds a list quote request for the given codes and passes the fixed bit flag 8703
    	// through unchanged. It goes out via requestQuote, so it is skipped when no quote site is
    	// set.
    	QuoteListPackage pkg = new QuoteListPackage(new QuoteFrameHead((short)0));
    	pkg.setGoodsCodes(codes);
    	pkg.setBitFlag(8703);
    	requestQuote(pkg,helper);
	}
	
	/**************************协议级别事件处理流程************************************ */
	public void onUpdateOptionals(){
		//执行这个回调方法，说明本地的自选已经更新，由子类去刷新
	}
    @Override
    protected void onDataResponse(DataPackageImpl pkg) {
    	// Any successful package clears the retry count, whichever server it came from.
    	mCurrRetryTimes = 0;
    	
    	//如果是行情的协议，行情的协议请求成功了，重置为默认的站点对象
    	if(pkg instanceof QuotePackageImpl){
    		// A quote success resets site switching, so the next quote failure starts failover
    		// afresh. It also re-arms the one-time network error tip in onDataResponseError.
    		SecurityHome.S_QUOTE_SITEHELPER.reset();
    		DataModule.S_QUOTE_ERROR_NETWORK_HAS_SHOW = false;
    	}
    	
    	// Packages are dispatched by type; quote packages other than the login reply get no
    	// further handling here and are left to subclasses.
    	if(pkg instanceof LbLoginPackage){
    		onLibLogined((LbLoginPackage)pkg);
    	}else if(pkg instanceof OptionalOperatePackage){
    		// Any optional-list reply, success or error, ends optional-site switching.
    		SecurityHome.S_ZXG_SITEHELPER.reset();
    		dismissProgress();
    		OptionalOperatePackage p = (OptionalOperatePackage)pkg;
    		String flag = p.getOperateType();
    		// For a SELECT, each code from the server is merged into the local list with an empty
    		// name. The list is then marked downloaded, which stops requestDownloadOptionals from
    		// asking again.
    		if(OptionalOperatePackage.OPERATE_SELECT.equals(flag)){
    			if(p.isError()){
    				showTip(p.getMsg());
    			}else{
    				OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
    				List<String> codes = p.getGoodsCodes();
    				if(codes != null){
    					for(int i=0;i < codes.size();i++){
    						optionalInfo.addGoodsFromNet(codes.get(i), "");
    					}
    				}//end if
    				
    				//设置已下载标志
    				optionalInfo.setHasDownload(true);
    				
    				// Saving before onUpdateOptionals lets a subclass that reloads from storage
    				// see the merged list.
    				optionalInfo.save(getContext());
    				onUpdateOptionals();
    				showTip(p.getMsg());
    			}
    		}else if(OptionalOperatePackage.OPERATE_UPDATE.equals(flag)){
    			// UPDATE, DELETE and ADD replies share one rule: on error, only the server message
    			// is shown; on success, subclasses refresh and the message is shown too.
    			if(p.isError()){
    				showTip(p.getMsg());
    			}else{
    				onUpdateOptionals();
					showTip(p.getMsg());
    			}
    		}else if(OptionalOperatePackage.OPERATE_DELETE.equals(flag)){
    			if(p.isError()){
    				showTip(p.getMsg());
    			}else{
    				onUpdateOptionals();
					showTip(p.getMsg());
    			}
    		}else if(OptionalOperatePackage.OPERATE_ADD.equals(flag)){
    			if(p.isError()){
    				showTip(p.getMsg());
    			}else{
    				onUpdateOptionals();
					showTip(p.getMsg());
    			}
    		}
    	}
    }
    
    //添加自选，主要涉及本地自选数据的添加以及数据请求的处理
    protected boolean addOptional(String goodsCode){
    	// The local list changes first, and the server sync goes out only when addGoods reports
    	// the code was added. Otherwise false is returned and nothing is sent.
    	OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
    	boolean isAdded = optionalInfo.addGoods(0, goodsCode, "");
    	if(isAdded){
    		requestAddOptional(goodsCode);
    		return true;
    	}else{
    		return false;
    	}
    }
    
    //删除自选的同时发起数据请求的调用
    protected boolean deleteOptional(String goodsCode){
    	OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
    	// Mirrors addOptional: the delete request is sent only when the local removal succeeded.
    	boolean isDeleted = optionalInfo.delGoods(goodsCode);
    	if(isDeleted){
    		requestDeleteOptional(goodsCode);
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public void requestDownloadOptionals(String account){
    	// A null or empty account does nothing.
    	if(account == null || account.length() == 0){
    		return;
    	}
    	
    	OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
    	// The download happens once. The SELECT reply sets hasDownload, so later calls send
    	// nothing until that flag is cleared.
    	if(!optionalInfo.hasDownload()){
    	
    		showProgress();
    		
    		// Unlike requestQuote, SITE_ZXG is used without a null check.
    		String address = "http://" + ServerInfo.SITE_ZXG.mSiteAddress;
    		OptionalOperatePackage pkg = new OptionalOperatePackage(new SmsHead((short)9000));
    		pkg.setOperateType(OptionalOperatePackage.OPERATE_SELECT);
    		pkg.setAccount(account);
    		requestData(address, pkg,null);
    	}
    }
    
    public void requestAddOptional(String goodsCode){
    	requestOptionalChange(OptionalOperatePackage.OPERATE_ADD, goodsCode);
    }
    
    public void requestDeleteOptional(String goodsCode){
    	requestOptionalChange(OptionalOperatePackage.OPERATE_DELETE, goodsCode);
    }
    
    //自选账号已绑定时，本地的添加或删除同步到该账号在服务器上的自选
    private void requestOptionalChange(String operateType, String goodsCode){
    	// With no bound account, the change stays local and nothing is sent.
    	OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
    	if(!optionalInfo.hasAccount()){
    		return;
    	}
    	String address = "http://" + ServerInfo.SITE_ZXG.mSiteAddress;
		OptionalOperatePackage pkg = new OptionalOperatePackage(new SmsHead((short)9000));
		pkg.setOperateType(operateType);
		pkg.setAccount(optionalInfo.getAccount());
		//应答会清空并重填这个列表，所以不能是不可变的
		List<String> codes = new ArrayList<String>();
		codes.add(goodsCode);
		pkg.setGoodsCodes(codes);
		requestData(address, pkg,null);
    }
    
    /**
     * Unlike requestDownloadOptionals, this uploads every time it is called, replacing the server
     * list with the local one for the given account.
     */
    public void requestUploadOptionals(String account){
    	if(account == null || account.length() == 0){
    		return;
    	}
    	showProgress();
    	
    	OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
    	
    	showProgress();
    	
    	String address = "http://" + ServerInfo.SITE_ZXG.mSiteAddress;
		OptionalOperatePackage pkg = new OptionalOperatePackage(new SmsHead((short)9000));
		pkg.setOperateType(OptionalOperatePackage.OPERATE_UPDATE);
		pkg.setAccount(account);
		
		// The codes are copied into a new ArrayList for the same reason given in
		// requestOptionalChange, so the package never holds OptionalInfo's own list.
		List<String> lstCodes = optionalInfo.getGoodsCodeList();
		List<String> newLstCodes = new ArrayList<String>();
		for(int i=0;i < lstCodes.size();i++){
			newLstCodes.add(lstCodes.get(i));
		}
		pkg.setGoodsCodes(newLstCodes);
		requestData(address, pkg,null);
    }
    
    @Override
    protected void onDataFinish(DataPackageImpl pkg){
    	// Runs for every package when its request finishes, so the progress dialog started by the
    	// optional requests is always dismissed.
    	dismissProgress();
    }

    /**
     * For optional-list packages, only codes 1000 and 3000 trigger site failover. The same package
     * object is resent to the next site with no helper, so its reply arrives in onDataResponse
     * like the original would have.
     */
    protected void onDataResponseError(DataPackageImpl pkg, int code, String msg) {
    	//只有错误码为1000或3000时才切换站点
    	if(pkg instanceof OptionalOperatePackage){
    		if(code != 1000 && code != 3000){
    			//其它错误不切换站点，直接提示错误信息
        		SecurityHome.S_ZXG_SITEHELPER.reset();
        		 showTip(msg);
    		}else{
    			//如果是已经切换了站点，那么对于失败的站点，直接忽略，除非所有的站点都失败了，那么只是提示最后一次的错误信息
    			if(SecurityHome.S_ZXG_SITEHELPER.isSiteSwitching()){
    				// While switching is already under way, each further failure just moves to the
    				// next site. When hasNext is false, the helper is reset and the last failure's
    				// msg is shown.
    				if(SecurityHome.S_ZXG_SITEHELPER.hasNext()){
	    				ServerInfo.SITE_ZXG = SecurityHome.S_ZXG_SITEHELPER.getNextSite();
	    				Tracer.V("XYZ", "正在切换站点...." + ServerInfo.SITE_ZXG.mSiteAddress);
	    				String address = "http://" + ServerInfo.SITE_ZXG.mSiteAddress;
	    				requestData(address, pkg,null);
	    			}else{
	    				Tracer.V("XYZ", "切换结束......");
	    				SecurityHome.S_ZXG_SITEHELPER.reset();
	    				 showTip(msg);
	    			}
    			}else{
    				// On the first failure, the helper is reset with the failing site excluded
    				// before asking for the next. The tip is shown only once no site is left.
    				SecurityHome.S_ZXG_SITEHELPER.resetExceptSite(ServerInfo.SITE_ZXG);
    				if(SecurityHome.S_ZXG_SITEHELPER.hasNext()){
	    				ServerInfo.SITE_ZXG = SecurityHome.S_ZXG_SITEHELPER.getNextSite();
	    				Tracer.V("XYZ", "正在切换站点...." + ServerInfo.SITE_ZXG.mSiteAddress);
	    				String address = "http://" + ServerInfo.SITE_ZXG.mSiteAddress;
	    				requestData(address, pkg,null);
	    			}else{
	    				Tracer.V("XYZ", "切换结束......");
	    				SecurityHome.S_ZXG_SITEHELPER.reset();
	    				 showTip(msg);
	    			}
    			}
    		}
    	}
    	
    	if(pkg instanceof QuotePackageImpl){
    		// For quote packages, other codes stop every refresh loop and end switching. The error
    		// tip appears only once, until a quote success clears S_QUOTE_ERROR_NETWORK_HAS_SHOW.
    		if(code != 1000 && code != 3000){
    			//其它错误不切换站点，停止刷新任务，并且只提示一次错误信息
    			cancelTasks();
    			SecurityHome.S_QUOTE_SITEHELPER.reset();
    			if(!DataModule.S_QUOTE_ERROR_NETWORK_HAS_SHOW){
    				showTip(msg);
    				DataModule.S_QUOTE_ERROR_NETWORK_HAS_SHOW = true;
    			}
    		}else{
    			//如果是已经切换了站点，那么继续尝试下一个站点，直到所有的站点都失败
    			if(SecurityHome.S_QUOTE_SITEHELPER.isSiteSwitching()){
    				if(SecurityHome.S_QUOTE_SITEHELPER.hasNext()){
	    				// The loops are cancelled before the site changes so they do not keep
	    				// firing while the request is retried. They are not restarted here.
	    				cancelTasks();
	    				ServerInfo.SITE_QUOTE = SecurityHome.S_QUOTE_SITEHELPER.getNextSite();
	    				String address = "http://" + ServerInfo.SITE_QUOTE.mSiteAddress;
	    				Tracer.V("XYZ", "切换站点至:" + address);
	    				requestData(address, pkg,null);
	    			}else{
	    				// When the quote sites run out, the helper is reset and no tip is shown,
	    				// unlike the optional-list path.
	    				Tracer.V("XYZ", "结束切换站点......");
	    				SecurityHome.S_QUOTE_SITEHELPER.reset();
	    			}
    			}else{
    				Tracer.V("XYZ", "开始切换站点......");
    				// The first quote failure excludes the current site and then tries the next,
    				// following the same pattern as the optional-list branch above.
    				SecurityHome.S_QUOTE_SITEHELPER.resetExceptSite(ServerInfo.SITE_QUOTE);
    				if(SecurityHome.S_QUOTE_SITEHELPER.hasNext()){
	    				cancelTasks();
	    				ServerInfo.SITE_QUOTE = SecurityHome.S_QUOTE_SITEHELPER.getNextSite();
	    				String address = "http://" + ServerInfo.SITE_QUOTE.mSiteAddress;
	    				Tracer.V("XYZ", "切换站点至:" + address);
	    				requestData(address, pkg,null);
	    			}else{
	    				Tracer.V("XYZ", "结束切换站点......");
	    				SecurityHome.S_QUOTE_SITEHELPER.reset();
	    			}
    			}
    		}
    	}//end if(pkg...
    }
    
	@Override
	protected void onHttpResponseError(HttpModel model, int code, String msg) {
		// The error code is dropped; subclasses override the two-argument form to react to raw
		// HTTP errors.
		onHttpResponseError(model, msg);
	}

	protected void onHttpResponseError(HttpModel model, String msg) {

	}

    @Override
    protected void onDataDecodeError(DataPackageImpl pkg, String msg) {
    	
    	// A decode failure only closes the progress dialog; no tip is shown and no site is
    	// switched.
    	dismissProgress();
    }
    
    protected void updateWarningMessages(int quoteId) {}
    
    protected void onNetworkError(String msg) {
    }

    protected void onDecodeError(String msg) {
	}
    /**************************************************数据请求部分的Stop流程********************************************************/

    /******************************************** 以下为产生UI部分***********************************************************************/
    public void showTip(String msg){
    	// A null message is ignored, so callers can pass a server message straight through without
    	// checking it.
    	if(msg != null){
    		Toast.makeText(getContext(),msg,Toast.LENGTH_SHORT).show();
    	}
    }
    
    public void showAlert(String title,String msg,DialogInterface.OnDismissListener listener){
    	// The alert is not cancelable, so it closes only through its own button, after which the
    	// listener runs.
    	NoticeDialog dlg = new NoticeDialog(this);
        dlg.setTitle(title);
        dlg.setMessage(msg);
        dlg.setCancelable(false);
        dlg.setOnDismissListener(listener);
    	dlg.show();
    }
    
    public void showConfirm(String title,String msg,View.OnClickListener listener){
    	// The confirm dialog is not cancelable. Only the OK listener is set, so cancel does
    	// whatever ConfirmDialog does by default.
    	ConfirmDialog dlg = new ConfirmDialog(this);
    	dlg.setTitle(title);
    	dlg.setMessage(msg);
    	dlg.setCancelable(false);
    	dlg.setOnOkListener(listener);
    	dlg.show();
    }
    
    public void showConfirm(String title,String msg,View.OnClickListener okListener,View.OnClickListener cancelListener){
    	// Same as the two-listener-free overload, but the cancel button also gets a
    	// caller-supplied listener.
    	ConfirmDialog dlg = new ConfirmDialog(this);
    	dlg.setTitle(title);
    	dlg.setMessage(msg);
    	dlg.setCancelable(false);
    	dlg.setOnOkListener(okListener);
    	dlg.setOnCancelListener(cancelListener);
    	dlg.show();
    }

    public void showConfirm(String msg,View.OnClickListener listener){
    	// Uses the fixed "system notice" title.
    	showConfirm("系统提示",msg,listener);
    }
    
    public void showAlert(String title,String msg){
    	showAlert(title,msg,null);
    }
    
    public void showAlert(String msg,DialogInterface.OnDismissListener listener){
    	showAlert("系统提示",msg,listener);
    }
    
    public void showAlert(String msg){
    	showAlert("系统提示",msg);
    }
    
    public void showAlert(int msgId){
    	// The resource id is resolved to a string through the page's Context before showing the
    	// alert.
    	String msg = getContext().getResources().getString(msgId);
    	showAlert(msg);
    }
    
    public void showAlert(int msgId,DialogInterface.OnDismissListener listener){
    	String msg = getContext().getResources().getString(msgId);
    	showAlert(msg,listener);
    }
    
    //资讯部分 
    public void gotoInfoDetail(int id,String infoUrl){
    	// Only the URL is passed, so the detail page gets no id, title, time or summary.
    	PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_infodetail));
    	Bundle bundle = new Bundle();
        bundle.putString("key_url", infoUrl);
        intent.setArguments(bundle);
    	startPage(id, intent);
    }

	public void gotoInfoDetail(int id,Map<String, Object> map){
    	// infoType defaults to 0.
    	gotoInfoDetail(id,map,0);
    }
    
    public void gotoInfoDetail(int id,Map<String, Object> map,int infoType){
    	// Every value is cast to String. A missing key puts null into the bundle, and a non-String
    	// value throws ClassCastException.
    	String source = (String)map.get("source");
        String url = (String)map.get("url");
        String infoId = (String)map.get("id");
        String title = (String)map.get("title");
        String time = (String)map.get("otime");
        String summary = (String)map.get("summary");
        
        PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_infodetail));
    	Bundle bundle = new Bundle();
        bundle.putString("key_source", source);
        bundle.putString("key_id", infoId);
        bundle.putString("key_url", url);
        bundle.putString("key_title", title);
        bundle.putString("key_time", time);
        bundle.putString("key_summary", summary);
        bundle.putInt("key_infotype", infoType);
        intent.setArguments(bundle);
    	startPage(id, intent);
     }
  
    //isSjm表示申购码 
    public void gotoInfoList(String url,boolean isSjm,String title){
    	Bundle bundle = new Bundle();
        bundle.putString("key_info_url", url);
        bundle.putString("key_info_title", title);
        PageIntent intent = null;
        // Both list pages open in the ixrira_stock container, whatever container the caller is in.
        if(isSjm){
        	intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_stocksjmlist));
        }else{
        	intent = new PageIntent(this, PageUri.parseFromXml(getContext(),R.xml.page_stockinfolist));
        }
        intent.setArguments(bundle);
        
        startPage(R.id.ixrira_stock, intent);
    }

    
    /**
     * 站内搜索资讯跳转详情页
     */
    public void gotoInfoDetail2(int id,Map<String, Object> map){
    	// Uses the default "information detail" title.
    	gotoInfoDetail2(id, map, "资讯详情");
    }

    /**
     * 站内搜索资讯跳转详情页
     *
     * @param id
     * @param map
     * @param title
     */
    public void gotoInfoDetail2(int id,Map<String, Object> map,String title){
    	String infoType = (String)map.get("TypeCode");
    	// TypeCode "1" opens LinkUrl in the browser without a progress indicator, and "0" opens
    	// the image detail page. Any other value, or no TypeCode at all, does nothing.
    	if("1".equals(infoType)){
    		String url = (String)map.get("LinkUrl");
            gotoWebBrowser(R.id.ixrira_frame, url,title, false);
    	}else if("0".equals(infoType)){
    		String infoId = (String)map.get("Id");
            String time = (String)map.get("CreatedDate");
            String infoTitle = (String)map.get("Title");
            String summary = (String)map.get("Summary");
            String frontCover = (String)map.get("FrontCover");
            
            PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_imageinfodetail));
        	Bundle bundle = new Bundle();
            bundle.putString("key_id", infoId);
            bundle.putString("key_title", infoTitle);
            bundle.putString("key_time", time);
            bundle.putString("key_summary", summary);
            bundle.putString("key_frontcover", frontCover);
            intent.setArguments(bundle);
        	startPage(id, intent);
    	}
    }
    
    public void gotoNoticeDetail(int id,Map<String, Object> map){
    	String infoId = (String)map.get("Id");
        String infoTitle = (String)map.get("Title");
        String time = (String)map.get("CreatedDate");
        // The type comes from TypeCode, then AdsTypeCode, then "0". A map with neither key
        // therefore opens the native notice page.
        String infoType = null;
        infoType = (String)map.get("TypeCode");
        if(infoType == null){
        	infoType = (String)map.get("AdsTypeCode");
        }
        if(infoType == null){
        	infoType = "0";
        }
    	if("1".equals(infoType)){
    		String url = (String)map.get("LinkUrl");
            gotoWebBrowser(R.id.ixrira_frame, url,"公告详情", false);
    	}else if("0".equals(infoType)){
    		PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_noticedetail));
        	Bundle bundle = new Bundle();
            bundle.putString("key_id", infoId);
            bundle.putString("key_title", infoTitle);
            bundle.putString("key_time", time);
            intent.setArguments(bundle);
        	startPage(id, intent);
    	}
    }
    
    /******** 公告 **************/
    protected void gotoNoticeList(){
    	// The message page is opened with type 5 and group 1, and logging enabled on the intent.
    	PageIntent intent =  new PageIntent(this,PageUri.parseFromXml(getContext(),R.xml.page_message));
		 Bundle bundle = new Bundle();  
		 bundle.putInt("key_type", 5);
		 bundle.putInt("key_group", 1);
		 intent.setArguments(bundle);
    	 intent.needPringLog(true);
		 startPage(R.id.ixrira_frame, intent);
    }
    
    /********** 调研 ***********/
    protected void gotoInvestList(){
    	PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_investlist));
    	startPage(R.id.ixrira_frame, intent);
    }
    
    /******* 头条    *********/
    protected void gotoWSTopList(){
    	PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_info_newslive_topnews_list));
    	startPage(R.id.ixrira_frame, intent);
    }

    /********** 财经直播 ********/
    protected void gotoWSLiveNewsList(){
        // Opens a fixed external page in the in-app browser without the loading indicator.
        gotoWebBrowser(R.id.ixrira_frame,"http://cooperations.wallstreetcn.com/toutiao/livenews", "新闻直播间", false);
    }

    /*******     基金跳转*******/
    public void gotoFundQuote(String code,boolean isCurrency){
    	// A single code is wrapped in a one-item list opened at index 0.
    	ArrayList<String> lstCode = new ArrayList<String>();
    	lstCode.add(code);
    	gotoFundQuote(lstCode, 0,isCurrency);
    }
    
    /**
     * index must be within lstCode, otherwise get throws. The code at that index is also passed
     * separately as key_goodscode.
     */
    public void gotoFundQuote(ArrayList<String> lstCode,int index,boolean isCurrency){
    	PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_fundhome));
    	Bundle bundle = new Bundle();
        bundle.putInt("key_listindex", index);
        bundle.putString("key_goodscode",lstCode.get(index));
        bundle.putBoolean("key_is_currency", isCurrency);
        bundle.putStringArrayList("key_goodslist", lstCode);
     	intent.setArguments(bundle);
     	
    	startPage(R.id.ixrira_frame, intent);
    }


    /****** 搜索 ********/
    public void gotoSearch(int id){
    	PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_search));
    	startPage(id, intent);
    }
    
    /***** 板块 ******/
    public void gotoBKDetail(int id,String bkCode){
    	// The board code is the only argument the detail page receives.
    	PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_bkdetail));
    	Bundle bundle = new Bundle();
    	bundle.putString("key_bk_code", bkCode);
    	 intent.setArguments(bundle);
    	startPage(id, intent);
    }
    
    public void gotoBKRank(int id){
    	PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_bkrank));
    	startPage(id, intent);
    }
    
    /***** 排行 *****/
    protected void gotoRank(int id,Market market){
    	// Passes the whole Market as a Parcelable, unlike the overload below, which passes
    	// separate integer selectors.
    	PageIntent intent = new PageIntent(this,PageUri.parseFromXml(getContext(), R.xml.page_rank));
    	Bundle bundle = new Bundle();
    	bundle.putParcelable("key_market", market);
    	intent.setArguments(bundle);
    	startPage(id, intent);
    }
    
    protected void gotoRank(int id,int marketType,int sortType,int rankType,int specialRankType){
    	PageIntent intent = new PageIntent(this,PageUri.parseFromXml(getContext(), R.xml.page_rank));
    	Bundle bundle = new Bundle();
    	bundle.putInt("key_market_type", marketType);
    	bundle.putInt("key_sort_type", sortType);
    	bundle.putInt("key_rank_type", rankType);
    	bundle.putInt("key_special_rank_type", specialRankType);
    	intent.setArguments(bundle);
    	startPage(id, intent);
    }
    
    protected void gotoRank(int id,int marketType,int sortType,int rankType){
    	// The special rank type defaults to 0.
    	gotoRank(id, marketType, sortType, rankType,0);
    }

    protected void gotoMoneyRank(int id,int sortType,int rankType){
        PageIntent intent = new PageIntent(this,PageUri.parseFromXml(getContext(), R.xml.page_moneyrank));
        Bundle bundle = new Bundle();
        bundle.putInt("key_sort_type", sortType);
        bundle.putInt("key_rank_type", rankType);
        intent.setArguments(bundle);
        startPage(id, intent);
    }

    protected void gotoRank(int id,int marketType){
    	// Defaults to sort type 0 and rank type 1.
    	gotoRank(id, marketType, 0, 1);
    }
    
    /******* 交易 *******/
    protected void gotoTrade(int id,String funcId,String secCode){
    	// The statistics event is recorded before the function opens, so it is logged even if
    	// opening does nothing.
    	Bundle bundle = new Bundle();  
		bundle.putString("key_goodscode", secCode);
    	StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
    	FunctionFactory.getInstance().openFunction(getContext(), this, funcId,bundle);
    }
    
    
    /****** 行情 *******/
    public void gotoQuote(String code){
    	ArrayList<String> goodsCodeList = new ArrayList<String>();
    	goodsCodeList.add(code);
    	gotoQuote(goodsCodeList, 0);
    }
    
    /**
     * The array is copied into an ArrayList because the bundle can carry only an ArrayList of
     * strings.
     */
    public void gotoQuote(String[] goodsCodes,int index){
    	ArrayList<String> goodsCodeList = new ArrayList<String>();
    	for(int i=0;i < goodsCodes.length;i++){
    		goodsCodeList.add(goodsCodes[i]);
    	}
    	gotoQuote(goodsCodeList,index);
    }
    
    public void gotoQuote(ArrayList<String> goodsCodeList,int index){
    	 Bundle bundle = new Bundle(); 
         bundle.putInt("key_listindex", index);
         // index must be inside the list; the list and the selected code both travel in the bundle
         // so the stock page can page through neighbours.
         bundle.putString("key_goodscode", goodsCodeList.get(index));
         bundle.putStringArrayList("key_goodslist", goodsCodeList);
         PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_stock));
         intent.setArguments(bundle);
         // SecurityHome.mPageStock is one shared page that receives each new intent instead of a
         // new page being started. A caller inside the stock container first pops the pages above
         // it.
         if(getContainerId() == R.id.ixrira_stock){
        	 getPageManager().popPageTopOf(intent);
         }
         SecurityHome.mPageStock.dispatchNewIntent(intent);
         if(!SecurityHome.mPageStock.isVisible()){
        	 try{
        		 // mLinkedContext records the calling page. commitAllowingStateLoss lets the show
        		 // go ahead even after state has been saved, and any exception is only printed.
        		 SecurityHome.mPageStock.mLinkedContext = this;
        		 this.getFragmentManager().beginTransaction().show(SecurityHome.mPageStock).commitAllowingStateLoss();
        	 }catch(Exception e){
        		 e.printStackTrace();
        	 }
         }
    }
    
    /***** 浏览器 ********/
    public void gotoWebBrowser(int id,String url,String title){
    	// Shows the loading indicator by default.
    	gotoWebBrowser(id, url,title,true);
    }
    
    public void gotoWebBrowser(int id,String url,String title,boolean showProgress){
    	String account = DataModule.getInstance().getOptionalInfo().getAccount();
    	
    	// A link marked htauth=account with no optional account bound is not opened. Its title and
    	// URL are parked in DataModule and function 30007 opens instead, so the target can be
    	// reopened afterwards.
    	if(url.contains("htauth=account") && (account == null || account.length() == 0)){
    		//打开功能前，要把跳转页面记录下来
    		DataModule.S_ACTIVITY_TITLE = title;
    		DataModule.S_ACTIVITY_URL = url;
    		FunctionFactory.getInstance().openFunction(getContext(), this, "30007");
    	}else{
    		// htauth=trade links need a logged-in trading user; otherwise the same parking and
    		// redirect to function 30007 happen.
    		if(url.contains("htauth=trade")){
    			UserInfo userInfo = UserInfo.getInstance();
    			if(!userInfo.isLogined()){
    				//未登录时，打开功能前要把跳转页面记录下来
    	    		DataModule.S_ACTIVITY_TITLE = title;
    	    		DataModule.S_ACTIVITY_URL = url;
    				FunctionFactory.getInstance().openFunction(getContext(), this, "30007");
    				return ;
    			}
    		}
    		
    		String infourl = url;
        	// With a bound account, marked links get an extra p parameter. It is
        	// "ChannelFlag=APP&Account=<account>&timestamp=<ms>", AES-encrypted and hex-encoded,
        	// so each call yields a different value.
        	if(account != null && account.length() > 0){
        		String raw = url;
        		if(raw.contains("htauth=account") || raw.contains("htauth=trade")){
        			//将渠道、帐号和时间戳加密后作为参数p附加到链接上
        			String channel = "APP";
        			String key = "REPLACE_WITH_KEY";
        			long timeStamp = System.currentTimeMillis();
        			String appendString = "ChannelFlag=" + channel+ "&Account=" + account+ "&timestamp=" + timeStamp;
        			byte[] encrypted = AES.encrypt(appendString.getBytes(), key.getBytes());
        			String result = com.gallenia.libs.security.AES.toHex(encrypted);
        			// "?" decides the separator: ".../a?x=1" becomes
        			// ".../a?x=1&p=<hex>&fromFlag=htApp", and ".../a" becomes
        			// ".../a?p=<hex>&fromFlag=htApp".
        			if(raw.contains("?")){
        				infourl = raw + "&p=" + result +"&fromFlag=htApp";
        			}else{
        				infourl = raw +"?p=" + result+"&fromFlag=htApp"; 
        			}
        		}
        	}//end if
    		
    		PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_webbrowser));
        	Bundle bundle = new Bundle();
    		bundle.putString("key_url", infourl);
    		bundle.putString("key_title", title);
    		bundle.putBoolean("key_showprogress", showProgress);
    		intent.setArguments(bundle);
    		startPage(id, intent);
    	}
    }
    
    public void gotoWebBrowser(int id,String url){
    	// Opens with an empty title and the loading indicator.
    	gotoWebBrowser(id, url, "", true);
    }
    
    /**************** 公用方法*******************************************************/
    protected String getStockCodeSegment(String code) {
		// Builds prefix/last-two/rest: "AB123456" gives "AB/56/123456". Codes shorter than two
		// characters throw.
		StringBuffer sb = new StringBuffer();
		sb.append(code.substring(0, 2)).append("/")
				.append(code.substring(code.length() - 2)).append("/")
				.append(code.substring(2));
		return sb.toString();
	}


    //从assets下读取json格式的数据
	protected String loadJsonDataFromAssets(String fileName){
    	// Lines are joined without newlines, which JSON parsing tolerates. On IOException,
    	// whatever was read so far is returned, which is empty if the asset could not be opened.
    	StringBuffer buffer = new StringBuffer();
    	try {
    		InputStreamReader inputReader = new InputStreamReader(getContext().getAssets().open(fileName));
        	BufferedReader bufReader = new BufferedReader(inputReader);
			String line;
			while((line = bufReader.readLine())!=null){
				buffer.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return buffer.toString();
    }
    
    protected String getCurrRefreshTime(){
    	// Formats the current local time with the shared HH:mm:ss pattern, for example "09:30:05".
    	return FORMAT_REFRESH.format(Calendar.getInstance().getTime());
    }
    
    private void showUpgradeDlg(String msg){
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		 builder.setTitle("升级提示")  ;  
		 builder.setMessage(msg);
		 // Both buttons just close the dialog; msg comes from the login reply.
		 builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {    
			  
             @Override  
             public void onClick(DialogInterface arg0, int arg1) {  
             }    
         });
		 builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {    
			  
             @Override  
             public void onClick(DialogInterface arg0, int arg1) {  
             }    
         });
		 AlertDialog dlg = builder.create();
		 dlg.show();
    }
	@Override
	protected void onPageResult(int requestCode, int resultCode, Bundle data){
		super.onPageResult(requestCode, resultCode, data);
		// MainPage is excluded. Only the request/result code pair 1000/999 with a non-null bundle
		// is handled.
		if(!(this instanceof MainPage)){
			if(requestCode == 1000 && resultCode == 999){
				if(data != null && getContext() != null){
					//登录成功后，缓存当前的日期，供主页使用
					UserInfo  userInfo = UserInfo.getInstance();
					// The login day is saved first, so it is recorded even when the bundle carries
					// no login type.
					String currDate = DateUtils.formatSimpleTime(Calendar.getInstance().getTime());
					userInfo.setLastLoginedDay(currDate);
					userInfo.save(getContext());
					//如果有登录类型，先更新自选的帐号信息
					if(data.containsKey("logintype")){
						int loginType = data.getInt("logintype");
						OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
						AbstractUserInfo currUserInfo = UserInfo.getInstance().getUser(loginType);
						// The optional-list account switches only if the user for that login type
						// really is logged in. Login type 1 also sets the feedback and business
						// accounts.
						if(currUserInfo.isLogined()){
							String account = currUserInfo.getMainFundAccount();
		            		StatisticsUtils.onLoginEvent(getContext(), account);
		            		if(loginType == 1){
		            			optionalInfo.setFeedbackAccount(account);
		            			optionalInfo.setBusinessAccount(account);
		            			optionalInfo.setBusinessLoginType(loginType);
		            		}
							
							optionalInfo.setAccount(account);
							optionalInfo.setLoginType(loginType);
			    			optionalInfo.save(getContext());
			    			// Cleared so OptionalListPage sees the flag as false after this new
			    			// login.
			    			OptionalListPage.S_HAS_IMPORT_POSITION = false;
						}//end if
					}//end if
					
					if(data.containsKey("data")){
						String funcId = data.getString("data");
						//值不为0时，登录成功后还需要跳转至与其关联的功能
						if(!"0".equals(funcId)){
							//如果是意见反馈，需要对手机号进行检测
							if("21153".equals(funcId)){
								SecurityHome.checkMobileAndFeedback(this, getContext());
							}else{
								if(data.containsKey("key_goodscode")){
									Bundle bundle = new Bundle();
									String goodsCode = data.getString("key_goodscode");
									bundle.putString("key_goodscode", goodsCode);
									FunctionFactory.getInstance().openFunction(getContext(), this, funcId,bundle);
								}else{
									FunctionFactory.getInstance().openFunction(getContext(), this, funcId);
								}
							}
							// The bundle is cleared so this result cannot trigger the same
							// follow-up function a second time.
							data.clear();
						}//end if
					}//end if
				}//end if
			}
		}
	}
	
	/****
	 * 打开App通用方法，未安装时提示下载
	 * @param context
	 * @param PackageName 包名
	 * @param url 下载地址
	 */
    public static void openApp(Context context,String PackageName,final String url){
    	boolean result = false;
    	try {
    		// getPackageInfo throws NameNotFoundException when the package is not installed. That
    		// path, like a package with no launcher activity, leaves result false.
    		PackageInfo pi = context.getPackageManager().getPackageInfo(PackageName, 0);
    		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
    		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    		resolveIntent.setPackage(pi.packageName);
    		List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(resolveIntent, 0);
    		
    		// The first launcher activity the query returns is the one started.
    		ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
    		if (ri != null ) {
    		   String packageName = ri.activityInfo.packageName;
    		   String className = ri.activityInfo.name;
    		   
    		   Intent intent2 = new Intent(Intent.ACTION_MAIN);
    			intent2.addCategory(Intent.CATEGORY_LAUNCHER);           

    			ComponentName cn = new ComponentName(packageName, className);

    			intent2.setComponent(cn);
    			context.startActivity(intent2);
    			result = true;
    		}
    	} catch (PackageManager.NameNotFoundException e) {
    	    e.printStackTrace();
    	}
    	
    	// When nothing was launched, a dialog offers to download the app from url through
    	// SecurityHome.doUpgrade.
    	if(!result){
    		Dialog alertDialog = new AlertDialog.Builder(context)   
	        .setTitle("手机开户")  
	        .setMessage("通过手机开户需要先下载开户APP。")
	        .setPositiveButton("确定", new DialogInterface.OnClickListener() {   
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {  
	            	SecurityHome.doUpgrade(context, url, "示例掌上开户", "example_kh.apk");
	            }    
	        })   
	        .setNegativeButton("取消", new DialogInterface.OnClickListener() {   
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {  
	            }    
	        })   
	        .create();    
	         
            alertDialog.show();
    	}
     
    }

    
    /**************不使用页面切换动画*****************************/

	@Override
	public int enterAnimation() {
		// All four transitions return 0, so pages switch without animation.
		return 0;
	}

	@Override
	public int exitAnimation() {
		return 0;
	}

	@Override
	public int popEnterAnimation() {
		return 0;
	}

	@Override
	public int popExitAnimation() {
		return 0;
	}
	
	/**
	 * 主题切换时的回调，供子类实现
	 * @param newId
	 */
	public void onChangeTheme(int newId){
	}
	
	public void onUpdateTheme(){
		// Unlike onPageResume, only the main_titlebar and main_toolbar ids are restyled, and each
		// is null-checked because a page may not have them.
		TitleBar titleBar = (TitleBar)findViewById(R.id.main_titlebar);
		ToolBar toolBar = (ToolBar)findViewById(R.id.main_toolbar);
		if(DataModule.G_THEME == 1){
			getContentView().setBackgroundColor(getContext().getResources().getColor(R.color.bg_page_dark));
			mItemSelector = R.drawable.selector_listitem_dark;
			// Also updates SecurityHome's own selector, which onPageResume leaves alone.
			SecurityHome.mItemSelector = R.drawable.selector_listitem_dark;
			mTextColor = getContext().getResources().getColor(R.color.txt_normal_dark);
			if(titleBar != null){
				titleBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_titlebar_dark));
			}
			if(toolBar != null){
				toolBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_toolbar_dark));
			}
			
		}else{
			getContentView().setBackgroundColor(getContext().getResources().getColor(R.color.bg_page));
			mItemSelector = R.drawable.selector_listitem;
			SecurityHome.mItemSelector = R.drawable.selector_listitem;
			mTextColor = getContext().getResources().getColor(R.color.txt_normal);
			if(titleBar != null){
				titleBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_titlebar));
			}
			if(toolBar != null){
				toolBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_toolbar));
			}
		}//end if
	}
	
	protected void loadModuleList(){
		try{
			// Expects a JSON array such as [{"funname":"a","funid":"1","ftitle":"b"}]. Each entry
			// creates a Function for funid and sets its name and title.
			String funclistName  = "modulelist.txt";
			String jsString = loadJsonDataFromAssets(funclistName);
			JSONArray jsArr = new JSONArray(jsString);
			int size = jsArr.length();
			for(int i=0;i < size;i++){
				JSONObject oneFunc = jsArr.getJSONObject(i);
				// A missing key or an unparsable file throws JSONException, which ends the loop;
				// entries already created stay registered.
				String oneFuncName = oneFunc.getString("funname");
				String oneFuncId = oneFunc.getString("funid");
				String oneFuncTitle = oneFunc.getString("ftitle");
				Function function = FunctionFactory.getInstance().createFunction(oneFuncId);
				function.setFuncName(oneFuncName);
				function.setFuncTitle(oneFuncTitle);
			}//end for
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	 /**
     * 修复PopupWindow在2.3上的Bug，
     * 错误代码为NullPointerException
     * 究其原因 在于Android2.3上，回调的mAnchor可能为空
     *
     * @param popupWindow
     *            需要修复的popupWindow
     */
    public static void fixPopupWindow(final PopupWindow popupWindow) {
        // 这个是修复PopupWindow在2.3上的Bug，错误代码为NullPointerException
        // 究其原因 在于Android2.3上，回调的mAnchor可能为空
        if (popupWindow != null && Build.VERSION.SDK_INT < 14) {
            // The popup's private scroll listener is swapped for a wrapper that forwards only
            // while mAnchor is non-null. Any reflection failure is printed and leaves the popup
            // unchanged.
            try {
                Field fAnchor;
                fAnchor = PopupWindow.class.getDeclaredField("mAnchor");
                fAnchor.setAccessible(true);

                Field listener;
                listener = PopupWindow.class
                        .getDeclaredField("mOnScrollChangedListener");
                listener.setAccessible(true);

                final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) listener
                        .get(popupWindow);
                ViewTreeObserver.OnScrollChangedListener newListener = new ViewTreeObserver.OnScrollChangedListener() {
                    public void onScrollChanged() {
                        try {
                            View mAnchor = (View) fAnchor.get(popupWindow);
                            if (mAnchor != null) {
                                originalListener.onScrollChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                listener.set(popupWindow, newListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	@Override
	public void onPause() {
		super.onPause();
		// Pause and resume are reported to statistics after the framework call.
		StatisticsUtils.onFragmentPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatisticsUtils.onFragmentResume(this);
	}
    
	@Override
	protected void onTrafficIn(long length,DataPackageImpl pkg) {
		// Incoming and outgoing bytes go into the same counter, so the stored value is total
		// traffic.
		updateTraffic(length);
	}

	@Override
	protected void onTrafficOut(long length,DataPackageImpl pkg) {
		updateTraffic(length);
	}
	
	@Override
	protected void onTrafficIn(long length,HttpModel model){
		updateTraffic(length);
	}
	
	@Override
	protected void onTrafficOut(long length,HttpModel model){
		updateTraffic(length);
	}

	protected void updateTraffic(long byteLen){
		try{
			String type = null;
			// The key is the current date plus "_mobile" or "_wifi". If getCurrentDate returns D
			// on wifi, 2048 bytes added to a stored 1000 give D_wifi = 3048. Other network types
			// are not counted.
			if(SecurityHome.S_NETWORK_TYPE == 0){
				type = DateUtils.getCurrentDate() + "_mobile";
				long lastTraffic = getDBHelper().getLong(type, 0L);
				getDBHelper().setLong(type, lastTraffic + byteLen);
			}else if(SecurityHome.S_NETWORK_TYPE == 1){
				type = DateUtils.getCurrentDate() + "_wifi";
				long lastTraffic = getDBHelper().getLong(type, 0L);
				getDBHelper().setLong(type, lastTraffic + byteLen);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	protected void catchScreen() {
        View root = getContentView();
        // The content view's drawing cache becomes the screenshot. It can be null, which
        // write2SDcard checks.
        root.setDrawingCacheEnabled(true);
        root.buildDrawingCache();
        Bitmap bmp = root.getDrawingCache();
        write2SDcard(bmp);
    }
	
	private void write2SDcard(Bitmap img){
		// The path must contain "/", or the substring below throws. Only the immediate parent
		// directory is created, because mkdir does not build missing ancestors.
		String path = SecurityHome.getShareImgPath(getContext());	

        if (img != null) {
            try {  
            	//目录不存在，就新建
            	File file = new File(path.substring(0,path.lastIndexOf("/")));
            	if(!file.exists()) {
            		file.mkdir();
            	}
                FileOutputStream fos = new FileOutputStream(path);
                // Written as JPEG at quality 80, replacing any earlier screenshot at the same
                // path.
                img.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
          } catch (FileNotFoundException e) {
  			e.printStackTrace();
          } catch (IOException e) {
  			e.printStackTrace();
          }
        }
	}
	
	public void gotoShareWithImg(View v) {
		// The capture is written before the share dialog opens, so the image file is in place when
		// the dialog reads it.
		catchScreen();
		SecurityHome.mInstance.showShareImgDlg(v);
	}
	
	public void gotoShareWithUrl(String title, String description, String url,String imgUrl) {
		SecurityHome.mInstance.showShareUrlDlg(getContentView(), title, description, url,imgUrl);
	}
	
	public void gotoShareWithUrl(String title, String description, String url) {
		// Shares without an image URL by passing an empty string.
		gotoShareWithUrl(title, description, url, "");
	}
	
	public ImageLoader.Options.ImageDownloader getImageDownloader(){
		if(mImageDownloader == null){
			// Logs progress and adds each finished download's byte count to the day's traffic; a
			// null result adds nothing.
			mImageDownloader = new ImageLoader.Options.ImageDownloader() {
				
				@Override
				public void onDownloading(int currLen, int totalLen) {
					Tracer.V("XYZ", currLen + "/" + totalLen);
				}
				
				@Override
				public void onDownloadStarted() {
					Tracer.V("XYZ", "开始下载....");
				}
				
				@Override
				public void onDownloadFinished(byte[] data) {
					Tracer.V("XYZ", "结束下载....");
					if(data != null){
						updateTraffic(data.length);
					}
				}
			};
		}
		return mImageDownloader;
	}
	
	private void cancelGuideShowing() {
		GuideShowingFactory factory = GuideShowingFactory.getInstance(getContext());
    	// Guides are cancelled only when one is showing.
    	if(factory.isShowing()) {
    		factory.cancelAll();
    	}
    }

    //五档盘口跳转
	protected void gotoPanKou(String goodsCode) {
		// The order-book page opens in the stock container with only the goods code.
		PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_pankou));
	    Bundle bundle = new Bundle();
	    bundle.putString("key_goodscode", goodsCode);
	    intent.setArguments(bundle);
	    startPage(R.id.ixrira_stock, intent);
	}

	//分笔跳转
	protected void gotoFenBi(String goodsCode) {
		// The tick-detail page also opens in the stock container with only the goods code.
		PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_fenbi));
	    Bundle bundle = new Bundle();
	    bundle.putString("key_goodscode", goodsCode);
	    intent.setArguments(bundle);
	    startPage(R.id.ixrira_stock, intent);
	}
  
}
