/*
 * Builds a home page with a rotating ad pager, a fixed grid of function shortcuts, a notice list,
 * an investment-article list with cover images and a horizontal strip of recommended images, all
 * filled from one home JSON document. initPage finds the views and wraps each list adapter, and
 * initData fills the function grid and sets the image decode options. onPageResume replays the
 * cached or bundled JSON through onHttpResponse, then requests a fresh copy unless a network copy
 * arrived within the last ten minutes. onHttpResponse turns both cached and network data into
 * views, but only network data is written back to the cache, stamps the refresh time and may pop
 * up a default notice. Per-item read flags stored under "INFO_" keys turn list titles gray, and
 * the title bar toggles a sliding menu and a two-value theme that onChangeTheme repaints.
 */
package cn.ixrira.page.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.Home2Json;
import cn.ixrira.data.json.NoticeDetailJson;
import cn.ixrira.data.model.AdsInfo2Model;
import cn.ixrira.dlg.NoticeDetailDialog;
import cn.ixrira.page.PageImpl;
import cn.ixrira.utils.BusinessConfigUtils;
import cn.ixrira.utils.DateUtils;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuImgItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.NavigateBar;
import com.gallenia.libs.cache.Cache;
import com.gallenia.libs.cache.CacheManager;
import com.gallenia.libs.cache.ImageLoader;
import com.gallenia.libs.cache.ImageLoader.Options;
import com.gallenia.libs.cache.ImageLoader.Options.ImageFilter;
import com.gallenia.libs.cache.TextCache;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.guide.GuideShowingSequence;
import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.module.SlidingModule;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.CommonAdapter;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.utils.MetricsUtils;
import com.gallenia.libs.widget.EnhancedScrollView;
import com.gallenia.libs.widget.EnhancedScrollView.OnScrollChangedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home3Page extends PageImpl {

	/**
	 * Aspect ratio of a recommended image; adjustGallerySize uses it to derive the strip height
	 * from the width each image gets.
	 */
	private static final int S_RECOMMEND_WIDTH = 320;
	private static final int S_RECOMMEND_HEIGHT = 180;

	/**
	 * Aspect ratio of an ad image; adjustAdsSize scales the pager to it, so a 480 px wide screen
	 * gets a pager 480 * 110 / 320 = 165 px tall.
	 */
	public static final int S_ADS_WIDTH = 320;
	public static final int S_ADS_HEIGHT = 110;

	/**
	 * Screen width in pixels, replaced in initData before any response is handled; it is static,
	 * so every instance of the page shares the last value written.
	 */
	private static int S_SCREENWIDTH = 480;
	/**
	 * Horizontal margin on each side of a recommended image, in pixels once initData converts 8
	 * dp.
	 */
	private static int S_RECOMMEND_MARGINS = 8;
	/**
	 * Number of recommended images meant to fit across one screen width.
	 */
	private static final float S_COUNT_RECOMMEND = 2f;

	/**
	 * Upper bounds on the rows shown in the investment list and the notice list; updateData is
	 * given these as counts.
	 */
	public static final int COUNT_INFO_TZJN = 5;
	public static final int COUNT_INFO_TZGG = 5;

	/**
	 * Function ids in grid order. Ids starting with "10011" are sent to the business config with
	 * that prefix removed, so "1001112" becomes type "12".
	 */
	private String[] IDS_FUNCTION = new String[] { //
	"10006", //
			"10012", //
			"1001112", //
			"21004", //
			"20005", //
			"20018", //
			"20011", //
			"20012", //
	};

	private ListView mLvHtInfo = null;
	private Wrapper mHtInfoWrapper = null;

	private GridView mGvFunctions = null;
	private Wrapper mHtFunctionsWrapper = null;

	private ViewPager mVpAds = null;// 广告内容
	private NavigateBar mNBTipsBar = null;// 广告标识
	private AdsPageAdapter mAdsAdapter = null;

	/**
	 * Backing list of the ad pager, shared by reference with mAdsAdapter; it also bounds the
	 * carousel index in mAdsTask.
	 */
	private List<ImageView> mLstAdsViews = new ArrayList<ImageView>();
	private int mCurrAdsIndex = 0;

	// 定义消息类型
	private final int MSG_NOTICE = 0;

	/**
	 * Serves only as a timer for mAdsTask; a Handler created this way posts to the looper of the
	 * thread that builds the page.
	 */
	private Handler mAdsHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			}
		};
	};

	// 广告轮播，每5秒切换一次
	private Runnable mAdsTask = new Runnable() {
		// Advances one page and wraps to the start: with three ads the index goes 0, 1, 2, 0. It
		// then reposts itself, so the carousel keeps running until stopAdsPlay removes it.
		public void run() {
			mCurrAdsIndex++;
			if (mCurrAdsIndex >= mLstAdsViews.size()) {
				mCurrAdsIndex = 0;
			}

			mVpAds.setCurrentItem(mCurrAdsIndex);
			mNBTipsBar.setCurrentItem(mCurrAdsIndex);
			mAdsHandler.postDelayed(this, 5000);
		}
	};

	/** 本页面已经初始化过数据 **/
	private boolean mHasLoadHome = false;

	/** 本页是否已经从缓存中加载数据 **/
	private boolean mHasInitFromCache = false;

	/**
	 * Time of the last network home response; with TIME_UPDATE it decides in onPageResume whether
	 * another request may be sent.
	 */
	private long mLastHomeTime = 0;
	private final int TIME_UPDATE = 10 * 60 * 1000;

	private View mDivider1 = null;
	private View mDivider2 = null;
	private View mDivider3 = null;
	private View mDivider4 = null;
	private View mDivider5 = null;
	private View mDivider6 = null;

	/**
	 * Views of the recommended strip; when empty, adjustGallerySize hides the strip.
	 */
	private List<ImageView> mLstRecommendViews = new ArrayList<ImageView>();
	private LinearLayout mLlGalleryContent = null;
	private HorizontalScrollView mHsvGallery = null;

	private ListView mLvTZJN = null;
	private Wrapper mTZJNWrapper = null;

	/**
	 * True while the outer scroll view moves; investment covers that are not yet loaded are not
	 * fetched during that time.
	 */
	private boolean mIsScrolling = false;

	private LinearLayout mRecommendHeader = null;
	private LinearLayout mRecommendGroup = null;

	private LinearLayout mTZGGHeader = null;
	private LinearLayout mTZGGGroup = null;

	private LinearLayout mTZJNHeader = null;
	private LinearLayout mTZJNGroup = null;

	private View mAdsArea = null;

	// 标题栏按钮
	private BarMenuImgItem mAccountItem = null;
	private BarMenuImgItem mThemeItem = null;

	private PopupWindow mPopWinLearn = null;
	private Options mAdsOptions = new Options();
	private Options mRecommedOptions = new Options();
	private Options mInvestOptions = new Options();

	private LinearLayout mLlQuestionnaire = null;
	private TextView mTvQuestionnaire = null;

	private LinearLayout mLlFeedback = null;
	private TextView mTvFeedback = null;

	@Override
	protected void initPage() {
		// Scroll tracking exists only when the page's scroll view is an EnhancedScrollView;
		// otherwise mIsScrolling stays false and covers always load at once.
		ScrollView sv = getScrollView();
		if (sv instanceof EnhancedScrollView) {
			EnhancedScrollView esv = (EnhancedScrollView) sv;
			esv.addOnScrollListener(new OnScrollChangedListener() {

				@Override
				public void onVerticalScrollChanged(int newY) {
					mIsScrolling = true;
				}

				@Override
				public void onVerticalScrollStopped() {
					mIsScrolling = false;
					Tracer.V("ZYL", "停止滚动......");

					// Redraws the investment rows so covers skipped during the scroll are
					// requested now.
					mTZJNWrapper.notifyDataSetChanged();
				}
			});
		}

		mRecommendHeader = (LinearLayout) findViewById(R.id.home3_ll_recommendheader);
		// The recommend header gets no click listener, and its "more" label is hidden.
		TextView tvRecommend = (TextView) mRecommendHeader.findViewById(R.id.item_tv_more);
		tvRecommend.setVisibility(View.GONE);
		mRecommendGroup = (LinearLayout) mRecommendHeader.findViewById(R.id.item_ll_groupname);

		mTZGGHeader = (LinearLayout) findViewById(R.id.home3_ll_tzggheader);
		mTZGGGroup = (LinearLayout) mTZGGHeader.findViewById(R.id.item_ll_groupname);
		mTZGGHeader.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gotoNoticeList();
			}
		});

		mTZJNHeader = (LinearLayout) findViewById(R.id.home3_ll_tzjnheader);
		mTZJNGroup = (LinearLayout) mTZJNHeader.findViewById(R.id.item_ll_groupname);
		mTZJNHeader.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gotoInvestList();
			}
		});

		// 广告
		mVpAds = (ViewPager) findViewById(R.id.home_vp_ads);
		// Keeps the dot indicator on the page the user swiped to, as mAdsTask does for automatic
		// switches.
		mVpAds.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageSelected(int index) {
				mNBTipsBar.setCurrentItem(index);
			}

			public void onPageScrolled(int index, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});

		mNBTipsBar = (NavigateBar) findViewById(R.id.home_nb_tipsbar);

		// The adapter holds the same list as mLstAdsViews, so replacing ads means refilling that
		// list and calling notifyDataSetChanged.
		mAdsAdapter = new AdsPageAdapter(mLstAdsViews);
		mVpAds.setAdapter(mAdsAdapter);

		mGvFunctions = (GridView) findViewById(R.id.home_gv_functions);
		mGvFunctions.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

				// The maps built in initData store the id under "funid".
				String funcId = (String) mHtFunctionsWrapper.getItem(index).get("funid");

				StatisticsUtils.onEventForFunction(getContext(), "CSC", funcId);

				// Two ids open fixed web pages in the content frame; all other ids go to the
				// business config or to the function factory.
				if ("10006".equals(funcId)) {
					gotoWebBrowser(R.id.ixrira_frame, "http://203.0.113.10/app/view/index.html?r=3", "彩虹内参", false);
				} else if ("10012".equals(funcId)) {
					gotoWebBrowser(R.id.ixrira_frame, "http://moer.jiemian.com/wapHotArticleList_HT.htm?from=HT", "界面•摩尔金融", false);
				} else if (funcId.startsWith("10011")) {
					String type = funcId.replaceAll("10011", "");
					BusinessConfigUtils.gotoBusiness(getContext(), Home3Page.this, type);
				} else {
					getFunctionFactory().openFunction(getContext(), Home3Page.this, funcId);
				}

			}
		});
		
		// Wraps the grid's own adapter; getView reapplies the current item selector, so a notify
		// after a theme change repaints the cells.
		mHtFunctionsWrapper = new Wrapper((CommonAdapter) mGvFunctions.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View convertView) {
				convertView.setBackgroundResource(mItemSelector);
				return super.getView(position, map, layoutId, convertView);
			}
		};
		
		mLvHtInfo = (ListView) findViewById(R.id.home_lv_htinfo);
		mLvHtInfo.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// List positions count header rows, so they are shifted back before indexing the
				// wrapper's data.
				Map<String, Object> map = mHtInfoWrapper.getItem(position - mLvHtInfo.getHeaderViewsCount());
				String infoId = String.valueOf(map.get("Id"));
				// The notice is marked read before it opens, so its title is already gray when the
				// list is shown again.
				getDBHelper().setBoolean("INFO_" + infoId, true);
				mHtInfoWrapper.notifyDataSetChanged();

				gotoNoticeDetail(R.id.ixrira_frame, map);
				mHtInfoWrapper.notifyDataSetChanged();
			}
		});
		mHtInfoWrapper = new Wrapper((CommonAdapter) mLvHtInfo.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View convertView) {

				convertView.setBackgroundResource(mItemSelector);
				TextView tvTitle = (TextView) convertView.findViewWithTag("Title");
				if (tvTitle != null) {
					tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);
					
					String id = String.valueOf(map.get("Id"));
					// Same read key as the click handlers and the default-notice check in
					// onHttpResponse; read titles get the gray color, others the theme text color.
					boolean hasRead = getDBHelper().getBoolean("INFO_" + id, false);
					if (hasRead) {
						tvTitle.setTextColor(FontUtils.COLOR_GRAY);
					} else {
						tvTitle.setTextColor(mTextColor);
					}
				}

				return super.getView(position, map, layoutId, convertView);
			}
		};
		
		mDivider1 = findViewById(R.id.home3_divider1);
		mDivider2 = findViewById(R.id.home3_divider2);
		mDivider3 = findViewById(R.id.home3_divider3);
		mDivider4 = findViewById(R.id.home3_divider4);
		mDivider5 = findViewById(R.id.home3_divider5);
		mDivider6 = findViewById(R.id.home3_divider6);

		mLlGalleryContent = (LinearLayout) findViewById(R.id.home3_ll_gallerycontent);
		mHsvGallery = (HorizontalScrollView) findViewById(R.id.home3_hsv_gallery);
		// Stays hidden until a response with recommendations makes adjustGallerySize show it.
		mHsvGallery.setVisibility(View.GONE);

		mLvTZJN = (ListView) findViewById(R.id.home3_lv_tzjn);
		mLvTZJN.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		mLvTZJN.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Marks the article read and opens its detail; the header offset is removed as in
				// the notice list.
				Map<String, Object> map = mTZJNWrapper.getItem(index - mLvTZJN.getHeaderViewsCount());

				String infoId = String.valueOf(map.get("Id"));
				getDBHelper().setBoolean("INFO_" + infoId, true);
				mTZJNWrapper.notifyDataSetChanged();

				gotoInfoDetail2(R.id.ixrira_frame, map);
			}
		});

		// Row binder for investment articles: bold title colored by read state, summary sized from
		// DataModule, and a cover looked up under "cover_img_url", which onHttpResponse copies
		// from "FrontCover".
		mTZJNWrapper = new Wrapper(mLvTZJN.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View convertView) {

				convertView.setBackgroundResource(mItemSelector);

				TextView tvTitle = (TextView) convertView.findViewWithTag("Title");
				if (tvTitle != null) {
					TextPaint tp = tvTitle.getPaint();
					tp.setFakeBoldText(true);

					String id = String.valueOf(map.get("Id"));
					boolean hasRead = getDBHelper().getBoolean("INFO_" + id, false);
					if (hasRead) {
						tvTitle.setTextColor(FontUtils.COLOR_GRAY);
					} else {
						tvTitle.setTextColor(mTextColor);
					}
				}

				TextView tvSummary = (TextView) convertView.findViewWithTag("Summary");
				if (tvSummary != null) {
					tvSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);
				}

				ImageView ivCover = (ImageView) convertView.findViewById(R.id.item_iv_cover);
				if (ivCover != null) {
					String imgUrl = (String) map.get("cover_img_url");

					// A bitmap the loader returns at once is shown directly; otherwise the
					// placeholder is shown and a load may start.
					Bitmap bmp = ImageLoader.getInstance(getContext()).loadBitmap(imgUrl);
					if (bmp != null) {
						ivCover.setImageBitmap(bmp);
					} else {
						// 滚动中不加载图片，滚动停止后再刷新
						if (!mIsScrolling) {
							ImageLoader.getInstance(getContext()).loadToImageView(ivCover, imgUrl, R.drawable.img_default_invest, mInvestOptions);
						} else {
							ivCover.setImageResource(R.drawable.img_default_invest);
						}
					}
				}
				return super.getView(position, map, layoutId, convertView);
			}
		};

		mAdsArea = findViewById(R.id.home_rl_adsarea);
		// Hidden until a response brings ads; adjustAdsSize switches it on.
		mAdsArea.setVisibility(View.GONE);

		mLlQuestionnaire = (LinearLayout) findViewById(R.id.home3_ll_questionnaire);
		mLlQuestionnaire.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(Home3Page.this, PageUri.parseFromXml(getContext(), R.xml.page_questionnaire));
				startPage(R.id.ixrira_frame, intent);
			}
		});

		ImageView ivQuestionnaire = (ImageView) mLlQuestionnaire.findViewById(R.id.item_iv_icon);
		ivQuestionnaire.setImageResource(R.drawable.icon_link_questionnaire);

		mTvQuestionnaire = (TextView) mLlQuestionnaire.findViewById(R.id.item_iv_title);
		mTvQuestionnaire.setText("问卷调查");

		mLlFeedback = (LinearLayout) findViewById(R.id.home3_ll_feedback);
		mLlFeedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(Home3Page.this, PageUri.parseFromXml(getContext(), R.xml.page_feedback));
				startPage(R.id.ixrira_frame, intent);
			}
		});
		ImageView ivFeedback = (ImageView) mLlFeedback.findViewById(R.id.item_iv_icon);
		ivFeedback.setImageResource(R.drawable.icon_link_feedback);

		mTvFeedback = (TextView) mLlFeedback.findViewById(R.id.item_iv_title);
		mTvFeedback.setText("意见反馈");

		bindBar(R.id.main_titlebar);
	}

	@Override
	protected void initData() {
		// The page's context must be an Activity; the width is in pixels.
		WindowManager wm = ((Activity) getContext()).getWindowManager();
		S_SCREENWIDTH = wm.getDefaultDisplay().getWidth();
		S_RECOMMEND_MARGINS = MetricsUtils.dip2px(getContext(), 8.0f);

		loadModuleList();

		List<Map<String, Object>> lstFunctions = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < IDS_FUNCTION.length; i++) {
			String funcId = IDS_FUNCTION[i];
			Map<String, Object> map = new HashMap<String, Object>();
			// Each id is resolved through the function factory; the keys match what the grid cells
			// and the click handler read.
			Function function = FunctionFactory.getInstance().createFunction(funcId);
			map.put("funname", function.getFuncName());
			map.put("funid", function.getFuncId());
			map.put("func_img", function.getFuncDefaultImg(getContext()));
			lstFunctions.add(map);
		}

		mHtFunctionsWrapper.updateData(lstFunctions);
		mHtFunctionsWrapper.notifyDataSetChanged();

		// Ads decode to at most 640 x 220, exactly twice the 320 x 110 ratio used for layout.
		mAdsOptions.maxWidth = 640;
		mAdsOptions.maxHeight = 220;
		mAdsOptions.imageDownloader = getImageDownloader();

		// Recommended images decode to at most 640 x 360, twice their 320 x 180 ratio, and get
		// rounded corners after loading.
		mRecommedOptions.maxWidth = 640;
		mRecommedOptions.maxHeight = 360;
		mRecommedOptions.imageFilter = new ImageFilter() {
			@Override
			public Bitmap doFilter(Bitmap bmp) {
				return getRoundedCornerBitmap(bmp);
			}
		};
		mRecommedOptions.imageDownloader = getImageDownloader();

		// Investment covers use only the page's downloader; no size limit is set here.
		mInvestOptions.imageDownloader = getImageDownloader();
	}

	/**
	 * Runs once per page instance. It takes the cached home text, or the bundled asset when
	 * nothing is cached or the text does not parse, and feeds it to onHttpResponse marked as
	 * cache, so nothing is saved again and the refresh time stays unchanged.
	 */
	private void initFromCache() {
		if (!mHasInitFromCache) {
			mHasInitFromCache = true;

			CacheManager cacheManager = getCacheManager();
			Cache cache = cacheManager.loadCache(UrlConstant.URL_HOME2, TextCache.class);

			String homeJsonData = null;
			if (null != cache && cache instanceof TextCache) {
				TextCache textCache = (TextCache) cache;
				homeJsonData = textCache.getText();
			}

			if (null == homeJsonData) {
				homeJsonData = loadJsonDataFromAssets("home2.json");
			} else {
				try {
					// Parsed only to validate the text; a broken cache entry falls back to the
					// asset.
					new JSONObject(homeJsonData);
				} catch (Exception e) {
					e.printStackTrace();
					homeJsonData = loadJsonDataFromAssets("home2.json");
				}
			}

			// An empty or missing asset leaves the page as it is until the network answers.
			if (null != homeJsonData && homeJsonData.length() > 0) {
				JsonModel model = new JsonModel(UrlConstant.URL_HOME2);
				Home2Json homeJson = new Home2Json();
				homeJson.setJsonString(homeJsonData);
				homeJson.parseJsonData(homeJsonData);

				Bundle bundle = new Bundle();
				bundle.putParcelable("data", homeJson);
				bundle.putBoolean("cache", true);
				onHttpResponse(model, bundle);
			}
		}
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();

		// Example: after a load at time t, a resume at t + 9 minutes sends no request, one at t +
		// 10 minutes does.
		long currTime = System.currentTimeMillis();
		if (currTime - mLastHomeTime >= TIME_UPDATE) {
			mHasLoadHome = false;
		}

		// Cached data comes first so the page is filled before the network response arrives.
		initFromCache();

		requestData();
		// The first automatic switch comes five seconds after resume.
		startAdsPlay();

		// Read flags may have changed on detail pages, so both lists redraw their title colors.
		if (mTZJNWrapper != null) {
			mTZJNWrapper.notifyDataSetChanged();
		}

		if (mHtInfoWrapper != null) {
			mHtInfoWrapper.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPagePause() {
		// Stopping the carousel here keeps mAdsTask from running while the page is not shown.
		super.onPagePause();
		dismissLearn();
		stopAdsPlay();
	}

	private void startAdsPlay() {
		mAdsHandler.postDelayed(mAdsTask, 5 * 1000);
	}

	private void stopAdsPlay() {
		mAdsHandler.removeCallbacks(mAdsTask);
	}

	@Override
	public void requestData() {

		if (!mHasLoadHome) {
			requestHome();
		}
	}

	private void requestHome() {
		// The class name tells the request layer to deliver the result as Home2Json, which
		// onHttpResponse selects by instanceof.
		JsonModel model = new JsonModel(UrlConstant.URL_HOME2);
		model.setCacheType(QuoteConfig.getCacheConfigFlag());
		model.clazz = Home2Json.class.getName();
		requestJson(model, null);
	}

	private void showLearn() {
		// The flag is stored before the guide starts, so the guide appears at most once even if
		// the page is left during it. Bar steps are added only when onCreatePageBarMenu has
		// created those items.
		boolean hasLearn = getDBHelper().getBoolean("LEARN_SLIDEMENU", false);
		if (!hasLearn) {
			getDBHelper().setBoolean("LEARN_SLIDEMENU", true);

			GuideShowingSequence s = GuideShowingFactory.getInstance(getContext()).createSequence();
			if (mAccountItem != null) {
				s.addSequenceItem(//
						mAccountItem.getItemView(), //
						R.layout.layout_learn_slidemenu, //
						1, //
						0);
			}

			if (mThemeItem != null) {
				s.addSequenceItem(//
						mThemeItem.getItemView(), //
						R.layout.layout_learn_changetheme, //
						1, //
						0);

			}

			s.addSequenceItem(//
					mLlGalleryContent, //
					R.layout.layout_learn_recommend, //
					0, //
					2);

			s.start();
		}
	}

	private void dismissLearn() {
		if (null != mPopWinLearn)
			mPopWinLearn.dismiss();
	}

	@Override
	protected void onHttpFinish(HttpModel model) {
		model.getSourceUrl();
	}

	public void requestNoticeDetail(String id) {
		// The id is appended to the detail URL; the result comes back to onHttpResponse as
		// NoticeDetailJson and opens a dialog.
		JsonModel model = new JsonModel(UrlConstant.URL_INFO_TZGG2_DETAIL + id);
		model.clazz = NoticeDetailJson.class.getName();
		model.setCacheType(QuoteConfig.getCacheInfoFlag());
		requestJson(model, null);
	}

	@Override
	protected void onHttpResponse(HttpModel model, Bundle bundle) {
		String url = model.getSourceUrl();

		if (model instanceof JsonModel) {
			JsonData data = (JsonData) bundle.getParcelable("data");
			boolean isCache = bundle.getBoolean("cache");

			if (data instanceof Home2Json) {
				String dataJsonString = data.getJsonString();
				// An empty document changes nothing: no cache write, no flag update, no view
				// rebuild.
				if (null == dataJsonString || dataJsonString.length() == 0)
					return;

				Home2Json homeJson = (Home2Json) data;

				CacheManager cacheManager = getCacheManager();

				if (!isCache) {
					// 更新新股功能开关
					DataModule.G_IS_NEWNEWSTOCK_ENABLED = homeJson.isNewNewStockEnabled(DataModule.G_IS_NEWNEWSTOCK_ENABLED);
					getDBHelper().setBoolean("key_is_newnewstock_enabled", DataModule.G_IS_NEWNEWSTOCK_ENABLED);

					mHasLoadHome = true;
					mLastHomeTime = System.currentTimeMillis();

					// The raw text is saved under the source URL, the entry initFromCache reads on
					// the next start.
					TextCache textCache = new TextCache();
					textCache.setData(dataJsonString.getBytes());
					cacheManager.saveCache(url, textCache);
					cacheManager.submitSave();
				}

				/*
				 * 广告
				 */
				JSONArray htHomeAds = homeJson.getHtHomeAds();
				if (null != htHomeAds) {
					try {
						// All entries are read into models before any view is built, so a missing
						// key in any entry throws before views are made; the list then stays empty
						// and adjustAdsSize hides the area.
						mLstAdsViews.clear();
						mNBTipsBar.clearBarMenu();

						List<AdsInfo2Model> urls = new ArrayList<AdsInfo2Model>();
						for (int i = 0; i < htHomeAds.length(); i++) {
							JSONObject oneObj = htHomeAds.getJSONObject(i);
							final String imgUrl = oneObj.getString("ImageUrl");
							final String linkUrl = oneObj.getString("LinkUrl");
							String id = oneObj.getString("Id");
							String adsTypeCode = oneObj.getString("AdsTypeCode");

							AdsInfo2Model m = new AdsInfo2Model();
							m.mAdsId = id;
							m.mAdsImgUrl = imgUrl;
							m.mAdsLinkUrl = linkUrl;
							m.mAdsTypeCode = adsTypeCode;

							urls.add(m);
						}

						for (int i = 0; i < urls.size(); i++) {

							final AdsInfo2Model urlInfo = urls.get(i);
							String imgUrl = urlInfo.mAdsImgUrl;

							ImageView iv = new ImageView(getContext());
							// A tap opens the detail page with the ad's link and type code.
							iv.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("LinkUrl", urlInfo.mAdsLinkUrl);
									map.put("TypeCode", urlInfo.mAdsTypeCode);
									gotoInfoDetail2(R.id.ixrira_frame, map, "e理财");
								}
							});

							// A bitmap returned at once is used as is; otherwise spaces in the URL
							// are encoded as %20 only for the download.
							Bitmap bmp = ImageLoader.getInstance(getContext()).loadBitmap(imgUrl);
							if (bmp != null) {
								iv.setImageBitmap(bmp);
							} else {
								imgUrl = imgUrl.replaceAll(" ", "%20");
								ImageLoader.getInstance(getContext()).loadToImageView(iv, imgUrl, R.drawable.img_default_ads, mAdsOptions);
							}

							mLstAdsViews.add(iv);

							// One indicator item per ad, with the ad's index as its id.
							BarMenuImgItem item = new BarMenuImgItem(i, R.drawable.img_page);
							mNBTipsBar.addMenuItem(item);

						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// Sizing waits until the list is rebuilt, since an empty list hides the area.
					adjustAdsSize();

					mNBTipsBar.notifyBarSetChanged();
					mAdsAdapter.notifyDataSetChanged();

					// Puts the indicator on the pager's current page after both were rebuilt.
					mNBTipsBar.setCurrentItem(mVpAds.getCurrentItem());
				}

				/*
				 * 公告
				 */
				JSONArray htNotice = homeJson.getHtNotice();
				if (null != htNotice) {
					// The popup runs only for network data. It stops at the first default notice
					// not yet read and marks it read before requesting it: with default notices A
					// (read), B and C (unread), only B is shown.
					if (!isCache) {

						for (int i = 0; i < htNotice.length(); i++) {

							try {
								JSONObject jsObj = htNotice.getJSONObject(i);

								if (jsObj.has("IsDefault")) {
									boolean isDefault = jsObj.getBoolean("IsDefault");
									if (isDefault) {
										String id = jsObj.getString("Id");

										boolean hasRead = getDBHelper().getBoolean("INFO_" + id, false);
										if (!hasRead) {
											getDBHelper().setBoolean("INFO_" + id, true);
											requestNoticeDetail(id);

											break;
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					// Shows at most the first five notices, cached or fresh.
					mHtInfoWrapper.updateData(htNotice, 0, COUNT_INFO_TZGG);
					mHtInfoWrapper.notifyDataSetChanged();
				}

				/*
				 * 投资资讯
				 */
				JSONArray htInvest = homeJson.getHtInvest();
				if (null != htInvest) {

					// Adds the fields the row binder reads: cover_img_url from FrontCover and a
					// formatted CreatedDate_New. An entry without FrontCover gets neither; one
					// without CreatedDate keeps its cover but no date.
					for (int i = 0; i < htInvest.length(); i++) {
						try {
							JSONObject obj = htInvest.getJSONObject(i);
							String imgUrl = obj.getString("FrontCover");
							obj.put("cover_img_url", imgUrl);

							obj.put("CreatedDate_New", DateUtils.formatInfoNewTime(obj.getString("CreatedDate")));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					mTZJNWrapper.updateData(htInvest, 0, COUNT_INFO_TZJN);
					mTZJNWrapper.notifyDataSetChanged();
				}

				/*
				 * 最新推荐
				 */
				JSONArray htRecommend = homeJson.getHtRecommend();
				if (null != htRecommend) {
					try {
						// As with ads, all entries are read first, so one bad entry leaves the
						// strip empty and adjustGallerySize hides it.
						mLstRecommendViews.clear();
						mLlGalleryContent.removeAllViews();

						List<AdsInfo2Model> urls = new ArrayList<AdsInfo2Model>();
						for (int i = 0; i < htRecommend.length(); i++) {
							JSONObject oneObj = htRecommend.getJSONObject(i);
							final String imgUrl = oneObj.getString("ImageUrl");
							final String linkUrl = oneObj.getString("LinkUrl");
							String id = oneObj.getString("Id");
							String adsTypeCode = oneObj.getString("AdsTypeCode");

							AdsInfo2Model m = new AdsInfo2Model();
							m.mAdsId = id;
							m.mAdsImgUrl = imgUrl;
							m.mAdsLinkUrl = linkUrl;
							m.mAdsTypeCode = adsTypeCode;

							urls.add(m);
						}

						// Example: screen 480 px, margins 16 px gives 480 - 2 * 2 * 16 = 416, so
						// each image is 208 px plus 16 px on both sides, and two fill the 480 px.
						int width = (int) (S_SCREENWIDTH - S_COUNT_RECOMMEND * 2 * S_RECOMMEND_MARGINS);
						// The same params object is passed to every image in the strip.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (width / S_COUNT_RECOMMEND), LinearLayout.LayoutParams.MATCH_PARENT);
						params.weight = 1;
						params.leftMargin = S_RECOMMEND_MARGINS;
						params.rightMargin = S_RECOMMEND_MARGINS;

						for (int i = 0; i < urls.size(); i++) {

							final AdsInfo2Model urlInfo = urls.get(i);
							String imgUrl = urlInfo.mAdsImgUrl;

							ImageView iv = new ImageView(getContext());
							iv.setScaleType(ScaleType.FIT_XY);
							iv.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("LinkUrl", urlInfo.mAdsLinkUrl);
									map.put("TypeCode", urlInfo.mAdsTypeCode);
									gotoInfoDetail2(R.id.ixrira_frame, map, "最新推荐");
								}
							});

							// The view is added before its image loads, so the placeholder is
							// shown until the download finishes.
							mLlGalleryContent.addView(iv, params);

							Bitmap bmp = ImageLoader.getInstance(getContext()).loadBitmap(imgUrl);
							if (bmp != null) {
								iv.setImageBitmap(bmp);
							} else {
								imgUrl = imgUrl.replaceAll(" ", "%20");
								ImageLoader.getInstance(getContext()).loadToImageView(iv, imgUrl, R.drawable.img_default_recommend, mRecommedOptions);
							}

							mLstRecommendViews.add(iv);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					adjustGallerySize();
				}

			} else if (data instanceof NoticeDetailJson) {
				// A missing content becomes an empty string; the "more" button closes the dialog
				// and opens the notice list.
				NoticeDetailJson js = (NoticeDetailJson) data;
				String title = js.getTitle();
				String time = js.getCreateTime();
				String content = js.getContent();
				if (content == null)
					content = "";

				final NoticeDetailDialog dlg = new NoticeDetailDialog(this);
				dlg.setTitle(title);
				dlg.setTime(time);
				dlg.setContent(content);
				dlg.setOnMoreListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						dlg.finish();
						gotoNoticeList();
					}
				});
				dlg.show();
			}
		}
	}

	/**
	 * Shows the area and makes the pager as wide as the screen with the 320:110 ratio, or hides
	 * the area when there are no ads.
	 */
	private void adjustAdsSize() {
		if (mAdsArea != null) {
			if (mLstAdsViews.size() > 0) {
				mAdsArea.setVisibility(View.VISIBLE);

				int bmpW = S_ADS_WIDTH;
				int bmpH = S_ADS_HEIGHT;

				WindowManager wm = ((Activity) getContext()).getWindowManager();
				int w = wm.getDefaultDisplay().getWidth();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVpAds.getLayoutParams();
				params.width = w;
				params.height = w * bmpH / bmpW;
				mVpAds.setLayoutParams(params);
			} else {
				mAdsArea.setVisibility(View.GONE);
			}
		}
	}

	private void adjustGallerySize() {
		int size = mLstRecommendViews.size();
		if (size > 0) {
			mHsvGallery.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHsvGallery.getLayoutParams();
			params.width = S_SCREENWIDTH;
			int width = (int) (S_SCREENWIDTH - 2 * S_COUNT_RECOMMEND * S_RECOMMEND_MARGINS);
			// Each image is (width / 2) tall at 180/320 of its width, plus top and bottom margins:
			// with width 416 and margins 16 this is 416 * 180 / 640 = 117 + 32 = 149 px.
			int height = (int) (width * S_RECOMMEND_HEIGHT / (S_RECOMMEND_WIDTH * S_COUNT_RECOMMEND)) + S_RECOMMEND_MARGINS * 2;
			params.height = height;
			mHsvGallery.setLayoutParams(params);
		} else {
			mHsvGallery.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreatePageBarMenu(int barId, BarMenu menu) {
		BarMenuImgItem imgItem = new BarMenuImgItem(1, R.drawable.img_logo);
		imgItem.setItemPosition("center");
		menu.addItem(imgItem);

		mAccountItem = new BarMenuImgItem(0, R.drawable.btn_account);
		mAccountItem.setItemPosition("left");
		menu.addItem(mAccountItem);

		int iconTheme = 0;
		if (DataModule.G_THEME == 1) {
			iconTheme = R.drawable.icon_theme_light;
		} else {
			iconTheme = R.drawable.icon_theme_dark;
		}

		mThemeItem = new BarMenuImgItem(2, iconTheme);
		mThemeItem.setItemPosition("right");
		menu.addItem(mThemeItem);

		return true;
	}

	@Override
	protected void onLayoutReady() {
		showLearn();
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuItem) {
		// Id 0 toggles the sliding menu when the context supports it. Id 2 flips G_THEME between 1
		// and 0, swaps the icon, stores the value under "key_theme" and asks the parent page to
		// update; id 1 does nothing.
		switch (menuItem.getItemId()) {
		case 0:

			Context context = getContext();
			if (context instanceof SlidingModule) {
				SlidingModule module = (SlidingModule) context;
				module.toggle();
			}
			break;

		case 2:
			BarMenuImgItem imgItem = (BarMenuImgItem) menuItem;
			if (DataModule.G_THEME == 1) {
				DataModule.G_THEME = 0;
				imgItem.getItemView().setImageResource(R.drawable.icon_theme_dark);
			} else {
				DataModule.G_THEME = 1;
				imgItem.getItemView().setImageResource(R.drawable.icon_theme_light);
			}
			getDBHelper().setInt("key_theme", DataModule.G_THEME);
			((PageImpl) getParent()).onUpdateTheme();
			((PageImpl) getParent()).onChangeTheme(DataModule.G_THEME);
			break;
		}
	}

	@Override
	public void onChangeTheme(int theme) {
		if (getContentView() != null) {
			if (theme == 1) {
				getContentView().setBackgroundColor(getContext().getResources().getColor(R.color.bg_page_dark));
			} else {
				getContentView().setBackgroundColor(getContext().getResources().getColor(R.color.bg_page));
			}
		}

		if (mHtFunctionsWrapper != null) {
			mHtFunctionsWrapper.notifyDataSetChanged();
		}

		if (mHtInfoWrapper != null) {
			mHtInfoWrapper.notifyDataSetChanged();
		}

		if (mTZJNWrapper != null) {
			mTZJNWrapper.notifyDataSetChanged();
		}

		if (mRecommendGroup != null) {
			mRecommendGroup.setBackgroundResource(mItemSelector);
		}
		if (mTZGGGroup != null) {
			mTZGGGroup.setBackgroundResource(mItemSelector);
		}
		if (mTZJNGroup != null) {
			mTZJNGroup.setBackgroundResource(mItemSelector);
		}

		if (mLlGalleryContent != null) {
			mLlGalleryContent.setBackgroundResource(mItemSelector);
		}

		if (theme == 1) {
			if (mDivider1 != null) {
				mDivider1.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
			}
			if (mDivider2 != null) {
				mDivider2.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
			}
			if (mDivider3 != null) {
				mDivider3.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
			}
			if (mDivider4 != null) {
				mDivider4.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
			}
			if (mDivider5 != null) {
				mDivider5.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
			}
			if (mDivider6 != null) {
				mDivider6.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
			}
		} else {
			if (mDivider1 != null) {
				mDivider1.setBackgroundColor(FontUtils.COLOR_SPACE);
			}
			if (mDivider2 != null) {
				mDivider2.setBackgroundColor(FontUtils.COLOR_SPACE);
			}
			if (mDivider3 != null) {
				mDivider3.setBackgroundColor(FontUtils.COLOR_SPACE);
			}
			if (mDivider4 != null) {
				mDivider4.setBackgroundColor(FontUtils.COLOR_SPACE);
			}
			if (mDivider5 != null) {
				mDivider5.setBackgroundColor(FontUtils.COLOR_SPACE);
			}
			if (mDivider6 != null) {
				mDivider6.setBackgroundColor(FontUtils.COLOR_SPACE);
			}
		}

		if (mLlQuestionnaire != null) {
			mLlQuestionnaire.setBackgroundResource(mItemSelector);
		}
		if (mTvQuestionnaire != null) {
			mTvQuestionnaire.setTextColor(mTextColor);
		}

		if (mLlFeedback != null) {
			mLlFeedback.setBackgroundResource(mItemSelector);
		}
		if (mTvFeedback != null) {
			mTvFeedback.setTextColor(mTextColor);
		}
	}

	/**
	 * Draws an anti-aliased rounded rectangle with a 7 px radius as a mask, copies the source only
	 * inside it with SRC_IN, then strokes a 1 px gray outline. Out of memory or any other failure
	 * returns the input bitmap unchanged.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

			final RectF rectF = new RectF(rect);

			final float roundPx = 7;

			paint.setAntiAlias(true);
			// The output starts fully transparent, so pixels outside the rounded corners stay
			// transparent.
			canvas.drawARGB(0, 0, 0, 0);
			// The red only provides opaque alpha for the mask; SRC_IN then replaces it with the
			// source image's colors.
			paint.setColor(0xffff0000);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

			paint.setColor(Color.GRAY);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return bitmap;
		} catch (Exception e1) {
			e1.printStackTrace();
			return bitmap;
		}
		return output;
	}

}
