/*
 * Builds an Android information page with three parts: a row of three fixed column images that
 * open detail pages, a live news summary that refreshes on a timer and can be folded open, and a
 * list of top news items. initPage binds the views, sets up the listeners and wraps the list
 * adapter, and initData measures the screen and lays out the column row. onPageResume first feeds
 * cached or bundled JSON through onHttpResponse, then sends network requests whose replies arrive
 * at the same method, where the two feeds are told apart by their parsed type. Top news is
 * requested again only after the last network load is at least LIVE_NEWS_REFRESH_TIME old, while
 * live news is requested every LIVE_NEWS_REFRESH_TIME while the page is shown. Read state for each
 * news item is kept in the DB helper under "INFO_" plus its id, and mIsScrolling, set by the
 * scroll listener, decides whether list rows start image downloads.
 */
package cn.ixrira.page.info;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.json.InfoWSLiveJson;
import cn.ixrira.data.json.InfoWSTopNewsListJson;
import cn.ixrira.page.PageImpl;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.cache.Cache;
import com.gallenia.libs.cache.CacheManager;
import com.gallenia.libs.cache.ImageLoader;
import com.gallenia.libs.cache.TextCache;
import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.utils.MetricsUtils;
import com.gallenia.libs.widget.EnhancedScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoNewsLivePage extends PageImpl implements android.view.View.OnClickListener {
    // 每屏显示的栏目数
    private final static float S_COUNT_COLUMN = 3;
    // 显示栏目的宽度
    private final static int S_COLUMN_WIDTH = 202;
    // 显示栏目的高度
    private final static int S_COLUMN_HEIGHT = 134;
    // 屏幕宽度
    private static int S_SCREENWIDTH = 480;
    /**
     * Horizontal and vertical margin in pixels around each column image; initData sets it from 3
     * dp, so it stays 0 until then.
     */
    private static int S_COLUMN_MARGINS = 0;

    private ImageView mIvFold;
    private RelativeLayout mRlLiveNewsArea; //直播摘要view

    /**
     * True while a long summary is cut to three lines, so the next toggle expands it;
     * toggleLiveNewsContent flips it only when the text is longer than
     * LIVE_NEWS_DEFAULT_MAX_LINES.
     */
    private boolean mIsFolded = false;

    /************ 轮播控件 *************/
    private LinearLayout mColumnHeader = null; // 栏目标题头
    private LinearLayout mColumnGroup = null;

    private LinearLayout mLiveHeader = null;
    private LinearLayout mLiveGroup = null;

    private LinearLayout mTopNewsHeader = null;
    private LinearLayout mTopNewsGroup = null;

    private LinearLayout mLiveContent = null;
    // 分割线
    private View mDivider1 = null;
    private View mDivider2 = null;

    // 栏目图片容器
    private LinearLayout mColumnGalleryContent = null;
    // 轮播控件主体
    private HorizontalScrollView mInfoGallery = null;
    // 所有栏目图片的View
    private List<ImageView> mLstColumnViews = new ArrayList<ImageView>();

    private ListView mLvTopNews = null;
    private Wrapper mTopNewsWrapper = null;

    /**
     * Set true by any vertical scroll change and false when scrolling stops or the page resumes;
     * while true, list rows show the placeholder image instead of starting a download.
     */
    private boolean mIsScrolling = false;

    /**
     * True once top news has arrived from the network; onPageResume clears it when mLastHomeTime
     * is stale, so requestNewsLive asks for top news again.
     */
    private boolean mHasLoadHome = false;
    /**
     * Guards initFromCache so cached or bundled JSON is applied only on the first resume.
     */
    private boolean mHasInitFromCache = false;
    /**
     * Wall-clock millis of the last network top news response; starting at 0 makes the first
     * resume treat the data as stale.
     */
    private long mLastHomeTime = 0;

    private Handler mHandler = new Handler();
    /**
     * Requests live news and then reposts itself after LIVE_NEWS_REFRESH_TIME, so it repeats every
     * three minutes until cancelLiveRefreshTask removes it from mHandler.
     */
    private Runnable mLiveRefreshTask = new Runnable() {
        @Override
        public void run() {
            requestLive();
            mHandler.postDelayed(this, LIVE_NEWS_REFRESH_TIME);
        }
    };


    /**
     * Image options shared by all top news rows; initData sets the downloader on it.
     */
    private ImageLoader.Options mNewsLiveOptions = new ImageLoader.Options();

    /**
     * Keys of the news item JSON objects; KEY_CREATEDDATE is written into each top news item by
     * onHttpResponse rather than read from the reply.
     */
    public final static String KEY_LINKURL = "url";
    public final static String KEY_ID = "id";
    public final static String KEY_TITLE = "title";
    public final static String KEY_SUMMARY = "summary";
    public final static String KEY_IMAGEURL = "imageUrl";
    public final static String KEY_CREATEDAT = "createdAt";
    public final static String KEY_CONTENT = "content";
    public final static String KEY_CONTENTHTML = "contentHtml";
    public final static String KEY_CREATEDDATE = "createdDate";
    public final static String KEY_CREATEDTIME = "createdTime";

    /**
     * 取消行情刷新任务后，启动直播定时刷新
     */
    public void startLiveRefreshTask() {
        // Quote refresh is stopped first; post (not postDelayed) makes the first live request run
        // on the handler's next pass instead of after a full period.
        cancelQuoteTask();
        mHandler.post(mLiveRefreshTask);
    }

    protected void cancelLiveRefreshTask() {
        // Removing the pending repost ends the refresh chain; called on pause and on destroy.
        mHandler.removeCallbacks(mLiveRefreshTask);
    }

    @Override
    protected void initPage() {
        // Each header layout holds its own item_ll_groupname and item_tv_more, so those are looked
        // up inside the header rather than in the page.
        mColumnHeader = (LinearLayout) findViewById(R.id.info_ll_columnheader);
        mColumnGroup = (LinearLayout) mColumnHeader
                .findViewById(R.id.item_ll_groupname);
        mLiveHeader = (LinearLayout) findViewById(R.id.info_ll_liveheader);
        mLiveGroup = (LinearLayout) mLiveHeader
                .findViewById(R.id.item_ll_groupname);
        mLiveContent = (LinearLayout) findViewById(R.id.info_ll_livecontent);
        mTopNewsHeader = (LinearLayout) findViewById(R.id.info_ll_topnewsheader);

        mTopNewsGroup = (LinearLayout) mTopNewsHeader
                .findViewById(R.id.item_ll_groupname);
        mTVLiveNewsTime = (TextView) findViewById(R.id.info_tv_newslive_live_time);
        mTVLiveNewsContent = (TextView) findViewById(R.id.info_tv_newslive_live_content);
        mIvFold = (ImageView) findViewById(R.id.info_newslive_iv_fold);
        mRlLiveNewsArea = (RelativeLayout) findViewById(R.id.info_newslive_rl_live_area);
        // A click anywhere in the live area reaches onClick, which toggles the summary.
        mRlLiveNewsArea.setOnClickListener(this);

        TextView tvColumnHeader = (TextView) mColumnHeader
                .findViewById(R.id.item_tv_more);
        // The column header gets no "more" link; only the live header shows one, and it opens the
        // live news list.
        tvColumnHeader.setVisibility(View.GONE);

        TextView tvLiveHeader = (TextView) mLiveHeader
                .findViewById(R.id.item_tv_more);
        tvLiveHeader.setText("进入直播间>");
        tvLiveHeader.setVisibility(View.VISIBLE);
        tvLiveHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoWSLiveNewsList();
            }
        });

        mTopNewsHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoWSTopList();
            }
        });

        mDivider1 = findViewById(R.id.info_newslive_divider1);
        mDivider2 = findViewById(R.id.info_newslive_divider2);

        ScrollView sv = getScrollView();
        // Scroll tracking works only when the page's scroll view is an EnhancedScrollView;
        // otherwise mIsScrolling stays false and rows always start image loads.
        if (sv instanceof EnhancedScrollView) {
            EnhancedScrollView esv = (EnhancedScrollView) sv;
            esv.addOnScrollListener(new EnhancedScrollView.OnScrollChangedListener() {

                @Override
                public void onVerticalScrollStopped() {
                    mIsScrolling = false;
                    Tracer.V("ZYL", "停止滚动......");
                    // Rebinding once scrolling stops lets rows that showed placeholders start
                    // their image loads.
                    mTopNewsWrapper.notifyDataSetChanged();
                }

                @Override
                public void onVerticalScrollChanged(int scrollY) {
                    mIsScrolling = true;
                }
            });
        }

        mColumnGalleryContent = (LinearLayout) findViewById(R.id.info_ll_gallerycontent);
        mInfoGallery = (HorizontalScrollView) findViewById(R.id.info_gallery);
        mLvTopNews = (ListView) findViewById(R.id.info_lv_topnews);
        mLvTopNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count header views, so the header count is subtracted to get the
                // data index; with one header, position 3 maps to item 2.
                String newsId = String.valueOf(mTopNewsWrapper.getItem(position - (mLvTopNews.getHeaderViewsCount())).get(KEY_ID));
                String url = "http://cooperations.wallstreetcn.com/haitong/node/" + newsId;

                // The item is marked read before the list refreshes, so its title turns gray
                // before the browser frame opens it.
                getDBHelper().setBoolean("INFO_" + newsId, true);
                mTopNewsWrapper.notifyDataSetChanged();

                gotoWebBrowser(R.id.ixrira_frame, url, "要闻", false);
            }
        });

        // 顶部要闻适配器
        mTopNewsWrapper = new Wrapper(mLvTopNews.getAdapter()) {

            @Override
            public View getView(int position, Map<String, Object> data,
                                int layoutId, View convertView) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    convertView.setBackgroundResource(SecurityHome.mItemSelector);
                }

                TextView tv = (TextView) convertView.findViewWithTag("title");
                if (tv != null) {
                    String newsId = String.valueOf(data.get(KEY_ID));

                    // Titles of items marked read in the DB helper are gray; others use the
                    // current theme's text color.
                    boolean hasRead = getDBHelper().getBoolean("INFO_" + newsId, false);
                    if (hasRead) {
                        tv.setTextColor(FontUtils.COLOR_GRAY);
                    } else {
                        tv.setTextColor(mTextColor);
                    }
                }

                tv = (TextView) convertView.findViewWithTag("Summary");
                if (tv != null) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);
                }

                ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.item_iv_cover);
                if (ivPhoto != null) {
                    String url = (String) data.get(KEY_IMAGEURL);
                    // A bitmap the image loader already holds is shown at once; otherwise a
                    // download starts only when not scrolling, and during a scroll the default
                    // image stays until the scroll-stop rebind.
                    Bitmap bmp = ImageLoader.getInstance(InfoNewsLivePage.this.getContext()).loadBitmap(url);
                    if (bmp == null) {
                        if (!mIsScrolling) {
                            ImageLoader.getInstance(InfoNewsLivePage.this.getContext()).loadToImageView(ivPhoto, url,
                                    R.drawable.img_default_invest, mNewsLiveOptions);
                        } else {
                            ivPhoto.setImageResource(R.drawable.img_default_invest);
                        }
                    } else {
                        ivPhoto.setImageBitmap(bmp);
                    }
                }

                return super.getView(position, data, layoutId, convertView);
            }
        };
    }

    @Override
    protected void initData() {
        // 设置imageDownloader
        mNewsLiveOptions.imageDownloader = getImageDownloader();
        // 获取屏幕宽度
        S_SCREENWIDTH = ((Activity) getContext()).getWindowManager()
                .getDefaultDisplay().getWidth();
        S_COLUMN_MARGINS = MetricsUtils.dip2px(getContext(), 3);
        loadModuleList();

        initColumns();
    }

    /**
     * The three arrays are parallel: index i gives a column's image, link and title, and
     * initColumns loops over COLUMN_IMGS, so all three must keep the same length.
     */
    private final int[] COLUMN_IMGS = {R.drawable.img_column_market,
            R.drawable.img_column_consult, R.drawable.img_column_hkstrategy};
    private final String[] COLUMN_URLS = {"http://moer.jiemian.com/wapHotArticleList_HT.htm?from=HT",
            "http://203.0.113.10/research/view/index.html?r=3", "http://203.0.113.11/hkstock/html/index.html"};
    private final String[] COLUMN_NAMES = {"界面•摩尔金融", "彩虹内参", "港股策略"};

    /**
     * 初始化布局中的轮播栏目
     */
    private void initColumns() {
        // Clearing both the container and the list makes a repeated call rebuild the row rather
        // than append to it.
        mColumnGalleryContent.removeAllViews();
        mLstColumnViews.clear();

        // Six margins are subtracted because each of the three images has a left and a right
        // margin; a 480 px screen with 3 px margins leaves 462, so each image is 154 px wide
        // before weight 1 spreads any leftover.
        int itemsWidth = S_SCREENWIDTH - 6 * S_COLUMN_MARGINS;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (itemsWidth / S_COUNT_COLUMN),
                LinearLayout.LayoutParams.FILL_PARENT);
        lp.weight = 1;
        lp.leftMargin = S_COLUMN_MARGINS;
        lp.rightMargin = S_COLUMN_MARGINS;

        for (int i = 0; i < COLUMN_IMGS.length; i++) {
            final String url = COLUMN_URLS[i];
            final String name = COLUMN_NAMES[i];
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Catching OutOfMemoryError leaves that image blank, but it is still added with its
            // click handler.
            try {
                imageView.setImageResource(COLUMN_IMGS[i]);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 跳转到详情页面，需要一个Map
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("LinkUrl", url);
                    map.put("TypeCode", "1");
                    gotoInfoDetail2(R.id.ixrira_frame, map, name);
                }
            });
            mLstColumnViews.add(imageView);
            mColumnGalleryContent.addView(imageView, lp);
        }

        // 调整轮播控件尺寸
        adjustGallerySize();
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();

        // A resume at least LIVE_NEWS_REFRESH_TIME after the last network top news load clears
        // mHasLoadHome; a resume 200 s after a load passes the 180 s limit, so top news is fetched
        // again.
        long currTime = System.currentTimeMillis();
        if (currTime - mLastHomeTime >= LIVE_NEWS_REFRESH_TIME) {
            mHasLoadHome = false;
        }
        // Cached content is shown first, and the network replies replace it when they return.
        initFromCache();
        requestData();
        if (mTopNewsWrapper != null) {
            // Resetting mIsScrolling lets the rows rebound here start their image loads.
            mIsScrolling = false;
            mTopNewsWrapper.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPagePause() {
        super.onPagePause();
        // Stops any running arrow rotation before the page is hidden.
        mIvFold.clearAnimation();

        cancelLiveRefreshTask();
    }

    @Override
    protected void onPageDestroy() {
        super.onPageDestroy();

        cancelLiveRefreshTask();
    }

    private void initFromCache() {
        // Both feeds use the same URLs as requestTopNews and requestLive because the cache is
        // keyed by URL; the file names point to bundled fallback JSON.
        if (!mHasInitFromCache) {
            mHasInitFromCache = true;

            String url = "http://api.wallstreetcn.com/v2/posts?type=news&status=published&cid=6&order=-created_at&limit=5&page=1";
            String localJsonName = "wstop.json";
            InfoWSTopNewsListJson jsonObj = new InfoWSTopNewsListJson();
            initJsonCache(url, localJsonName, jsonObj);

            url = "http://api.wallstreetcn.com/v2/livenews?status=published&order=-created_at&limit=12&channelId=1";
            localJsonName = "wslive.json";
            InfoWSLiveJson jsonObj2 = new InfoWSLiveJson();
            initJsonCache(url, localJsonName, jsonObj2);
        }
    }

    /**
     * Reads the text cache stored under url, falls back to the named asset file when the cache is
     * absent or does not parse as a JSON object, then parses the text into jsonObj and passes it
     * to onHttpResponse flagged as cache, so it is shown but never saved again or counted as a
     * fresh load.
     */
    private void initJsonCache(String url, String localJsonName, JsonData jsonObj) {
        CacheManager cacheManager = getCacheManager();
        Cache cache = cacheManager.loadCache(url, TextCache.class);
        String jsonData = null;
        if (cache instanceof TextCache) {
            TextCache textCache = (TextCache) cache;
            jsonData = textCache.getText();
        }
        // 1.如果缓存为空 则读取本地文件
        if (jsonData == null) {
            jsonData = loadJsonDataFromAssets(localJsonName);
        } else {
            try {// 2.判断缓存数据是否正确
                // The parse only checks validity; its result is discarded.
                new JSONObject(jsonData);
            } catch (Exception e) {
                e.printStackTrace();
                jsonData = loadJsonDataFromAssets(localJsonName);
            }
        }
        // 3.判断数据是否为空
        if (jsonData != null && jsonData.length() > 0) {
            JsonModel model = new JsonModel(url);
            if (jsonObj != null) {
                jsonObj.setJsonString(jsonData);
                jsonObj.parseJsonData(jsonData);
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", jsonObj);
                bundle.putBoolean("cache", true);
                onHttpResponse(model, bundle);
            }
        }
    }

    @Override
    public void requestData() {
        requestNewsLive();
    }

    private void requestNewsLive() {
        // Top news is requested only when not yet loaded or stale, but the live refresh chain is
        // started on every call, and its first run requests live news.
        if (!mHasLoadHome) {
            requestTopNews();
        }

        //刷新滚动条最新消息
        startLiveRefreshTask();
    }


    /**
     * Asks for the newest live items; model.clazz names the type the reply is parsed into, and
     * onHttpResponse tells the feeds apart by that type.
     */
    private void requestLive() {
        String url = "http://api.wallstreetcn.com/v2/livenews?status=published&order=-created_at&limit=12&channelId=1";
        JsonModel model = new JsonModel(url);
        model.setCacheType(QuoteConfig.getCacheConfigFlag());
        model.clazz = InfoWSLiveJson.class.getName();
        requestJson(model, null);
    }

    /**
     * Asks for the five newest published news posts.
     */
    private void requestTopNews() {
        String url = "http://api.wallstreetcn.com/v2/posts?type=news&status=published&cid=6&order=-created_at&limit=5&page=1";
        JsonModel model = new JsonModel(url);
        model.setCacheType(QuoteConfig.getCacheConfigFlag());
        model.clazz = InfoWSTopNewsListJson.class.getName();
        requestJson(model, null);
    }

    @Override
    protected void onHttpResponse(HttpModel model, Bundle bundle) {
        // Network replies and initJsonCache both arrive here; the bundle carries the parsed object
        // under "data", and "cache" is true only on the cache path, since getBoolean reads an
        // absent key as false.
        String url = model.getSourceUrl();
        if (model instanceof JsonModel) {
            JsonData data = bundle.getParcelable("data");
            boolean isCache = bundle.getBoolean("cache");
            if (data instanceof InfoWSTopNewsListJson) {
                InfoWSTopNewsListJson topNewsJson = (InfoWSTopNewsListJson) data;

                String dataJsonString = data.getJsonString();
                // Empty JSON text means there is nothing to save or show, so the list keeps its
                // previous rows.
                if (dataJsonString == null || dataJsonString.length() == 0) {
                    return;
                }

                CacheManager cacheManager = getCacheManager();
                // Only network data updates the load time and writes the cache, so cached data
                // never counts as fresh.
                if (!isCache) {
                    // 网络数据：记录加载时间并写入缓存
                    mHasLoadHome = true;
                    mLastHomeTime = System.currentTimeMillis();
                    TextCache textCache = new TextCache();
                    textCache.setData(dataJsonString.getBytes());
                    cacheManager.saveCache(url, textCache);
                    cacheManager.submitSave();
                }

                JSONArray topNews = topNewsJson.getNewsListArray();
                if (topNews != null) {
                    for (int i = 0; i < topNews.length(); i++) {
                        try {
                            JSONObject obj = topNews.getJSONObject(i);
                            // Each item is changed in place: its summary is stripped of HTML and
                            // an "MM-dd" date is added under KEY_CREATEDDATE; a JSONException on
                            // one item skips the rest of that item's edits, and the loop goes on.
                            obj.put(KEY_SUMMARY, htmlToPlain(obj.getString(KEY_SUMMARY)));
                            String createDate = (String) DateFormat.format("MM-dd", InfoWSLiveJson.getTimestamp(obj));
                            obj.put(KEY_CREATEDDATE, createDate);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    mTopNewsWrapper.updateData(topNews, 0, 5);

                    mTopNewsWrapper.notifyDataSetChanged();
                }
            } else if (data instanceof InfoWSLiveJson) {
                InfoWSLiveJson liveJson = (InfoWSLiveJson) data;
                JSONArray liveNews = liveJson.getNewsListArray();
                if (liveNews != null) {
                    try {
                        // Only the newest item, index 0, is shown; an empty array throws a
                        // JSONException, which is caught, so the previous text stays.
                        JSONObject obj = liveNews.getJSONObject(0);
                        String time = (String) DateFormat.format("kk:mm", InfoWSLiveJson.getTimestamp(obj));
                        mTVLiveNewsTime.setText(time);
                        mTVLiveNewsContent.setText(htmlToPlain(obj.getString(KEY_CONTENTHTML)));
                        // 刷新新闻摘要显示
                        mIsFolded = false;
                        toggleLiveNewsContent(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sizes the summary from its laid-out line count: three lines or fewer get their exact height
     * and no arrow; longer text is cut or expanded according to mIsFolded, with animation when
     * needAnimation is set, and then mIsFolded flips and the arrow shows.
     */
    private void toggleLiveNewsContent(boolean needAnimation) {
        /**
         * 1.新闻摘要最大3行
         * 2.新闻摘要不满3行则不需要展开
         * 3.新闻摘要超过3行则可以通过点击展开
         */
        mIvFold.setVisibility(View.GONE);

        int lineCount = mTVLiveNewsContent.getLineCount();
        if (lineCount <= LIVE_NEWS_DEFAULT_MAX_LINES) {
            // Two lines at a 40 px line height give an 80 px text view.
            mTVLiveNewsContent.setHeight(lineCount * mTVLiveNewsContent.getLineHeight());
        } else {
            if (needAnimation) {
                showAnimation();
            } else {
                // Without animation, mIsFolded false gives the three-line height and true gives
                // the full height; six lines at 40 px give 120 px when cut and 240 px when open.
                mTVLiveNewsContent.setHeight(mIsFolded ? lineCount * mTVLiveNewsContent.getLineHeight() : LIVE_NEWS_DEFAULT_MAX_LINES * mTVLiveNewsContent.getLineHeight());
            }
            mIsFolded = !mIsFolded;
            mIvFold.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rotates the arrow half a turn in 100 ms and applies the new height only when the rotation
     * ends; the height is taken from mIsFolded before toggleLiveNewsContent flips it, so it
     * targets the opposite state.
     */
    private void showAnimation() {
        mIvFold.clearAnimation();
        int fromDegree = mIsFolded ? 0 : -180;
        int toDegree = mIsFolded ? -180 : 0;
        final int height = mIsFolded ? (mTVLiveNewsContent.getLineHeight() * mTVLiveNewsContent.getLineCount()) : (mTVLiveNewsContent.getLineHeight() * LIVE_NEWS_DEFAULT_MAX_LINES);

        // The 1 arguments mean RELATIVE_TO_SELF, so the 0.5f values pivot the arrow on its own
        // centre; fillAfter keeps it at the end angle.
        RotateAnimation rotateAnim = new RotateAnimation(fromDegree, toDegree, 1, 0.5f, 1, 0.5f);
        rotateAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTVLiveNewsContent.setHeight(height);
            }
        });
        rotateAnim.setDuration(100);
        rotateAnim.setFillAfter(true);
        mIvFold.startAnimation(rotateAnim);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_newslive_rl_live_area:
                toggleLiveNewsContent(true);
                break;
            default:
                break;
        }
    }

    /**
     * Null or empty input is returned unchanged. Tags are removed, then entities such as &amp; are
     * dropped rather than decoded, so "<p>A&amp;B</p>" becomes "AB". If either step throws, the
     * result is an empty string.
     */
    public static String htmlToPlain(String htmlStr) {

        if (!TextUtils.isEmpty(htmlStr)) {
            String plainStr = "";
            try {
                String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
                htmlStr = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE)
                        .matcher(htmlStr)
                        .replaceAll(""); // 过滤html标签

                // The pattern needs an ampersand, one to ten letters and a semicolon, so numeric
                // entities such as &#39; are kept.
                String regEx_special = "\\&[a-zA-Z]{1,10};"; // 定义特殊字符的正则表达式
                htmlStr = Pattern.compile(regEx_special, Pattern.CASE_INSENSITIVE)
                        .matcher(htmlStr)
                        .replaceAll(""); // 过滤特殊标签
                plainStr = htmlStr;
            } catch (Exception e) {
                e.printStackTrace();
            }

            htmlStr = plainStr;
        }
        return htmlStr;
    }



    // 调整显示栏目的大小
    private void adjustGallerySize() {
        int itemsNum = mLstColumnViews.size();
        if (itemsNum > 0) {
            mInfoGallery.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mInfoGallery.getLayoutParams();

            params.width = S_SCREENWIDTH;
            int itemsWidth = S_SCREENWIDTH - 6 * S_COLUMN_MARGINS;
            // The float column count makes the division floating point before the cast to int
            // drops the fraction.
            int itemHeight = (int) (itemsWidth * S_COLUMN_HEIGHT / (S_COLUMN_WIDTH * S_COUNT_COLUMN));
            params.height = itemHeight + 2 * S_COLUMN_MARGINS;

            mInfoGallery.setLayoutParams(params);

        } else {
            // 隐藏布局
            mInfoGallery.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChangeTheme(int theme) {
        if (mTopNewsWrapper != null) {
            mTopNewsWrapper.notifyDataSetChanged();
        }
        if (mTVLiveNewsTime != null) {
            mTVLiveNewsTime.setTextColor(mTextColor);
        }
        if (mTVLiveNewsContent != null) {
            mTVLiveNewsContent.setTextColor(mTextColor);
        }
        if (mLiveGroup != null) {
            mLiveGroup.setBackgroundResource(mItemSelector);
        }
        if (mTopNewsGroup != null) {
            mTopNewsGroup.setBackgroundResource(mItemSelector);
        }
        if (mColumnGroup != null) {
            mColumnGroup.setBackgroundResource(mItemSelector);
        }
        if (mInfoGallery != null) {
            mInfoGallery.setBackgroundResource(mItemSelector);
        }
        if (mLiveContent != null) {
            mLiveContent.setBackgroundResource(mItemSelector);
        }

        if (theme == 1) {
            if (mDivider1 != null) {
                mDivider1.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
            }
            if (mDivider2 != null) {
                mDivider2.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
            }
        } else {
            if (mDivider1 != null) {
                mDivider1.setBackgroundColor(FontUtils.COLOR_SPACE);
            }
            if (mDivider2 != null) {
                mDivider2.setBackgroundColor(FontUtils.COLOR_SPACE);
            }
        }
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        return bitmap;
    }

    private static final int LIVE_NEWS_DEFAULT_MAX_LINES = 3; // 直播最大显示行数
    /**
     * 180000 ms, or three minutes, serves both as the live refresh period and as the age at which
     * top news counts as stale.
     */
    public static final int LIVE_NEWS_REFRESH_TIME = 1000 * 3 * 60;


    /**
     * Live time and summary views, bound in initPage and filled from the newest live item.
     */
    private TextView mTVLiveNewsTime;
    private TextView mTVLiveNewsContent;
}
