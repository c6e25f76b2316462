/*
 * Shows a pull-to-refresh list of image news items, with a rotating ad pager added as the list's
 * header. Resuming the page calls requestData, which fetches the first news page and the ad list
 * unless each was loaded from the network within the last ten minutes; mHasLoadInfo and
 * mHasLoadAds record that. Scrolling to the end or tapping the more row fetches the next page,
 * which onHttpResponse appends; a first page replaces the rows. Network responses are also saved
 * as raw JSON text keyed by URL. The ad rotation task is posted on resume and removed on pause.
 */
package cn.ixrira.page.info;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.Ads2Json;
import cn.ixrira.data.json.ImageInfoListJson;
import cn.ixrira.data.model.AdsInfo2Model;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.home.AdsPageAdapter;
import cn.ixrira.utils.DateUtils;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuImgItem;
import com.gallenia.libs.bar.NavigateBar;
import com.gallenia.libs.cache.CacheManager;
import com.gallenia.libs.cache.ImageLoader;
import com.gallenia.libs.cache.TextCache;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图文资讯列表。
 */
public class ImageInfoListPage extends PageImpl {
    private ViewPager mVpAds = null;
    private NavigateBar mNBTipsBar = null;
    private AdsPageAdapter mAdsAdapter = null;
    /**
     * Image views for the ad pager, one per ad, in the same order as the tip bar items; it is
     * cleared and refilled in place on each ads response, then the adapter is notified.
     */
    private List<ImageView> mLstAdsViews = new ArrayList<ImageView>();
    private RefreshListView mLvNews = null;
    private Wrapper mNewsWrapper = null;
    private InfoEmptyHelper mEmptyHelper = null;
    private InfoMoreHelper mMoreHelper = null;
    /**
     * Page the in-flight list request asks for; onHttpResponse uses it to choose replace (1) or
     * append (any other value).
     */
    private int mStartPage = 1;  // 页号从1开始
    private View mAdsArea = null;

    // 广告图的更新时间
    private boolean mHasLoadAds = false;
    /**
     * Wall-clock time of the last network, not cache, ads response; onPageResume compares it
     * against TIME_UPDATE.
     */
    private long mLastAdsTime = 0;

    // 10分钟实时更新
    private final int TIME_UPDATE = 10 * 60 * 1000;


    private ImageLoader.Options mAdsOptions = new ImageLoader.Options();

    // 资讯的更新时间
    private boolean mHasLoadInfo = false;
    /**
     * Set together with mHasLoadInfo only when a news response came from the network, so cached
     * rows alone never suppress a refetch.
     */
    private long mLastInfoTime = 0;

    @Override
    protected void initPage() {
        mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestDataMore();
            }
        });

        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both flags forces requestData to fetch news and ads again rather than
                // skipping them.
                mHasLoadInfo = false;
                mHasLoadAds = false;

                requestData();
            }
        });

        mLvNews = (RefreshListView) findViewById(R.id.imageinfolist_listview);
        mLvNews.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While the list moves, getView shows only cached covers or the placeholder; once
                // it stops, redrawing the rows lets getView start the network loads for visible
                // covers.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mIsScrolling = false;

                    Tracer.V("ZYL", "停止滚动......");
                    mNewsWrapper.notifyDataSetChanged();
                } else {
                    mIsScrolling = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        mLvNews.setOnAutoloadListener(new RefreshListView.OnAutoloadListener() {
            @Override
            public void onAutoload() {
                // The helper decides whether a load may start, which keeps an auto-load from
                // firing while one is in flight or when nothing more is offered.
                if (mMoreHelper.canLoading()) {
                    requestDataMore();
                }
            }
        });
        mLvNews.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mHasLoadInfo = false;
                mHasLoadAds = false;

                requestData();
            }

            @Override
            public void beforeRefresh() {
                mLvNews.updateRefreshDate("更新时间:" + FORMAT_REFRESH.format(Calendar.getInstance().getTime()));
            }

            @Override
            public void afterRefresh() {

            }
        });
        mLvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header views (the ads area), and rows beyond the data are
                // skipped; with one header, position 1 maps to data item 0.
                if (position >= mLvNews.getHeaderViewsCount() && position < mNewsWrapper.getDataCount() + mLvNews.getHeaderViewsCount()) {
                    Map<String, Object> data = mNewsWrapper.getItem(position - mLvNews.getHeaderViewsCount());
                    String id_temp = String.valueOf(data.get("Id"));
                    // Stores the read mark under "INFO_" plus the item Id; getView reads the same
                    // key to gray the title, so the redraw shows it as read at once.
                    getDBHelper().setBoolean("INFO_" + id_temp, true);
                    mNewsWrapper.notifyDataSetChanged();
                    gotoInfoDetail2(R.id.ixrira_frame, data);
                }
            }
        });

        // Wraps the list's current adapter; the listeners above reference mNewsWrapper but only
        // run after user or scroll events, by which time it is assigned.
        mNewsWrapper = new Wrapper(mLvNews.getAdapter()) {
            @Override
            public View getView(int position, Map<String, Object> data, int rowResId, View row) {
                // The row selector background is applied only on API level 14 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {  // API Level 14
                    row.setBackgroundResource(mItemSelector);
                }

                TextView tv_title = (TextView) row.findViewWithTag("Title");
                if (tv_title != null) {
                    tv_title.getPaint().setFakeBoldText(true);
                    String id = String.valueOf(data.get("Id"));
                    boolean hasRead = getDBHelper().getBoolean("INFO_" + id, false);
                    if (hasRead) {
                        tv_title.setTextColor(FontUtils.COLOR_GRAY);
                    } else {
                        tv_title.setTextColor(mTextColor);
                    }
                }
                TextView tv_summary = (TextView) row.findViewWithTag("Summary");
                if (tv_summary != null) {
                    tv_summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);
                }
                ImageView cover = (ImageView) row.findViewById(R.id.item_iv_cover);
                if (cover != null) {
                    String url_cover = (String) data.get("cover_img_url");
                    // A bitmap already held by the loader is shown at once; otherwise a network
                    // load is started only when the list is idle, to avoid starting loads for rows
                    // that scroll past.
                    Bitmap bmp = ImageLoader.getInstance(getContext()).loadBitmap(url_cover);

                    if (bmp != null) {
                        cover.setImageBitmap(bmp);
                    } else {
                        if (!mIsScrolling) {
                            ImageLoader.getInstance(getContext()).loadToImageView(cover, url_cover, R.drawable.img_default_info, mImageInfoOptions);
                        } else {
                            cover.setImageResource(R.drawable.img_default_info);
                        }
                    }
                }

                return super.getView(position, data, rowResId, row);
            }
        };
    }

    @Override
    protected void initListViewBeforeSetAdapter(int widgetResId, ListView listView) {
        // Only the news list gets the ads header; it must be added here, before the adapter is
        // set, so the header exists when the list binds.
        if (R.id.imageinfolist_listview == widgetResId) {
            mAdsArea = View.inflate(getContext(), R.layout.layout_home_ads, null);
            listView.addHeaderView(mAdsArea);

            mVpAds = (ViewPager) mAdsArea.findViewById(R.id.home_vp_ads);
            mVpAds.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Keeps the dot indicator in step when the user swipes the pager by hand.
                    mNBTipsBar.setCurrentItem(position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            mAdsAdapter = new AdsPageAdapter(mLstAdsViews);
            mVpAds.setAdapter(mAdsAdapter);

            mNBTipsBar = (NavigateBar) mAdsArea.findViewById(R.id.home_nb_tipsbar);
        }
    }

    @Override
    protected void initData() {
        // Size caps set on the options used for ad images.
        mAdsOptions.maxWidth = 640;
        mAdsOptions.maxHeight = 220;
        mAdsOptions.imageDownloader = getImageDownloader();

        mImageInfoOptions.imageDownloader = getImageDownloader();
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();

        long nowTime = System.currentTimeMillis();
        // With mLastAdsTime still 0 at first resume, the difference is huge, so both loads run the
        // first time.
        if (nowTime - mLastAdsTime >= TIME_UPDATE) {
            mHasLoadAds = false;
        }
        if (nowTime - mLastInfoTime >= TIME_UPDATE) {
            mHasLoadInfo = false;
        }

        requestData();

        // Each resume posts one rotation task five seconds out; onPagePause removes it.
        startAdsPlay();
    }

    @Override
    protected void onPagePause() {
        super.onPagePause();

        stopAdsPlay();
    }

    public void requestAds() {
        JsonModel jsonModel = new JsonModel(UrlConstant.URL_INFO_ADS);
        // The ads request uses the configured ads cache flag and is parsed as Ads2Json; no helper
        // is passed, so no empty or more view reacts to it.
        jsonModel.setCacheType(QuoteConfig.getCacheAdsFlag());
        jsonModel.clazz = Ads2Json.class.getName();
        requestJson(jsonModel, null);
    }

    private void requestInfo() {
        // Resetting to page 1 makes the response replace the list instead of appending.
        mStartPage = 1;
        requestInfoList(UrlConstant.URL_INFO_HTGD2 + mStartPage, mEmptyHelper);
    }

    private void requestInfoMore() {
        int count = mNewsWrapper.getDataCount();
        int page = 0;
        // Treats each page as 12 rows and rounds up: 24 loaded rows gives page 2 and requests page
        // 3; 25 rows gives page 3 and requests page 4.
        if (count % 12 == 0) {
            page = count / 12;
        } else {
            page = count / 12 + 1;
        }
        mStartPage = page + 1;

        // The page number is appended straight onto the base URL.
        requestInfoList(UrlConstant.URL_INFO_HTGD2 + mStartPage, mMoreHelper);
    }

    private void startAdsPlay() {
        mAdsHandler.postDelayed(mAdsTask, 5000);
    }

    private void stopAdsPlay() {
        mAdsHandler.removeCallbacks(mAdsTask);
    }

    /**
     * Each half runs independently, so a fresh news list with stale ads fetches only the ads.
     */
    @Override
    public void requestData() {
        if (!mHasLoadInfo) {
            requestInfo();
        }
        if (!mHasLoadAds) {
            requestAds();
        }
    }

    public void requestDataMore() {
        requestInfoMore();
    }

    private void adjustAdsSize() {
        // With no ads, the header is hidden rather than showing an empty pager.
        if (mLstAdsViews.size() > 0) {
            mAdsArea.setVisibility(View.VISIBLE);

            final int widthByPic = 320;
            final int heightByPic = 110;
            // Scales the pager to full screen width at the 320:110 ratio; a 720-pixel screen gives
            // 720 * 110 / 320 = 247 pixels high after integer division.
            int screenWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();

            RelativeLayout.LayoutParams iv_params = (RelativeLayout.LayoutParams) mVpAds.getLayoutParams();
            iv_params.width = screenWidth;
            iv_params.height = (screenWidth * heightByPic) / widthByPic;

            mVpAds.setLayoutParams(iv_params);
        } else {
            mAdsArea.setVisibility(View.GONE);
        }
    }

    private void requestCoverImg(String url) {
        HttpModel httpModel = new HttpModel(url);
        requestImage(httpModel, null);
    }


    public void requestInfoList(String url, AbstractNetworkHelper helper) {
        JsonModel jsonModel = new JsonModel(url);
        // The first-page request, identified by the empty helper, uses the configured info cache
        // flag; a more-page request uses cache type 0 instead.
        if (helper == this.mEmptyHelper) {
            jsonModel.setCacheType(QuoteConfig.getCacheInfoFlag());
        } else {
            jsonModel.setCacheType(0);
        }
        jsonModel.clazz = ImageInfoListJson.class.getName();
        requestJson(jsonModel, helper);
    }

    @Override
    protected void onHttpFinish(HttpModel model) {
        String url = model.getSourceUrl();
        // Stops the refresh indicator when the ads request or a request whose URL equals
        // URL_INFO_HTGD2 finishes.
        if (UrlConstant.URL_INFO_ADS.equals(url)) {
            if (mLvNews != null) {
                mLvNews.onRefreshFinished();
            }
        } else if (UrlConstant.URL_INFO_HTGD2.equals(url)) {
            if (mLvNews != null) {
                mLvNews.onRefreshFinished();
            }
        }
    }

    /**
     * Posts and cancels the ad rotation task; handleMessage acts on no message codes.
     */
    private Handler mAdsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                default:
                    break;
            }
        }
    };


    /**
     * Index of the ad the rotation task last showed; it starts at 0 and is advanced before each
     * switch.
     */
    private int mCurrAdsIndex = 0;
    /**
     * Shared between the scroll listener, which sets it, and getView, which reads it to decide
     * whether to start cover downloads.
     */
    private boolean mIsScrolling = false;
    private Runnable mAdsTask = new Runnable() {
        @Override
        public void run() {
            mCurrAdsIndex++;

            // Wraps to the first ad; with three ads the index goes 1, 2, 0, 1; with no ads it
            // stays 0.
            if (mCurrAdsIndex >= mLstAdsViews.size()) {
                mCurrAdsIndex = 0;
            }

            mVpAds.setCurrentItem(mCurrAdsIndex);
            mNBTipsBar.setCurrentItem(mCurrAdsIndex);

            // Reposts itself every five seconds until stopAdsPlay removes it.
            mAdsHandler.postDelayed(this, 5000);
        }
    };
    /**
     * Options for cover images; initData sets their downloader.
     */
    private ImageLoader.Options mImageInfoOptions = new ImageLoader.Options();

    @Override
    protected void onHttpResponse(HttpModel model, Bundle bundle) {
        String url = model.getSourceUrl();

        JsonData jsonData = bundle.getParcelable("data");
        if (jsonData instanceof ImageInfoListJson) {
            ImageInfoListJson infoListJson = (ImageInfoListJson) jsonData;
            String dataJson = jsonData.getJsonString();
            if (dataJson != null && dataJson.length() != 0) {
                // Only a network response marks the news as loaded, records the time and saves the
                // raw JSON under the request URL; cached responses are displayed but leave a
                // refetch pending.
                boolean isFromCache = bundle.getBoolean("cache");
                CacheManager cacheManager = getCacheManager();
                if (!isFromCache) {
                    mHasLoadInfo = true;
                    mLastInfoTime = System.currentTimeMillis();
                    // 缓存原始数据
                    TextCache cache = new TextCache();
                    cache.setData(dataJson.getBytes());
                    cacheManager.saveCache(url, cache);
                    cacheManager.submitSave();
                }

                JSONArray infoListArray = infoListJson.getInfoListArray();
                int totalCount = infoListJson.getTotalCount();      // Int 总记录数（分页用）

                if (infoListArray != null) {
                    // Adds derived fields to each row: cover_img_url, read by getView, copied from
                    // FrontCover, and CreatedDate_New, a formatted CreatedDate; a row missing
                    // either key is printed and the loop moves on, so that row may lack the
                    // derived fields.
                    for (int i = 0; i < infoListArray.length(); i++) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = infoListArray.getJSONObject(i);
                            String url_cover = jsonObject.getString("FrontCover");
                            jsonObject.put("cover_img_url", url_cover);
                            String newTime = DateUtils.formatInfoNewTime(jsonObject.getString("CreatedDate"));
                            jsonObject.put("CreatedDate_New", newTime);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A request for page 1, from a refresh, retry or resume, replaces the rows;
                    // any later page is appended.
                    if (mStartPage == 1) {
                        mNewsWrapper.updateData(infoListArray);
                    } else {
                        mNewsWrapper.appendData(infoListArray);
                    }

                    mNewsWrapper.notifyDataSetChanged();

                    mMoreHelper.setLoadMoreHint(totalCount, mNewsWrapper.getDataCount());
                    // The more row stays offered while the server total exceeds loaded rows; total
                    // 30 with 24 loaded shows it, 30 loaded hides it.
                    mMoreHelper.showMore(totalCount > mNewsWrapper.getDataCount());
                }
            }
        } else if (jsonData instanceof Ads2Json) {
            Ads2Json adsJson = (Ads2Json) jsonData;
            String dataJson = jsonData.getJsonString();
            if (dataJson != null && dataJson.length() != 0) {
                boolean isFromCache = bundle.getBoolean("cache");
                CacheManager cacheManager = getCacheManager();
                // Same rule as for news: only a network response sets mHasLoadAds, the timestamp
                // and the saved copy.
                if (!isFromCache) {
                    mHasLoadAds = true;
                    mLastAdsTime = System.currentTimeMillis();
                    // 缓存原始数据
                    TextCache cache = new TextCache();
                    cache.setData(dataJson.getBytes());
                    cacheManager.saveCache(url, cache);
                    cacheManager.submitSave();
                }

                try {
                    // The ad views and tip bar are both cleared and rebuilt here, one view and one
                    // bar item per ad with index i, so their counts stay equal.
                    mLstAdsViews.clear();
                    mNBTipsBar.clearBarMenu();
                    List<AdsInfo2Model> urls = adsJson.getAdsInfos();

                    for (int i = 0; i < urls.size(); i++) {
                        final AdsInfo2Model urlInfo = urls.get(i);
                        String url_ads = urlInfo.mAdsImgUrl;

                        ImageView iv = new ImageView(getContext());
                        iv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Map<String, Object> data = new HashMap<String, Object>();
                                data.put("LinkUrl", urlInfo.mAdsLinkUrl);
                                data.put("TypeCode", urlInfo.mAdsTypeCode);
                                // An ad tap passes only the link and type code to the detail page,
                                // not the list row fields.
                                gotoInfoDetail2(R.id.ixrira_frame, data, "示例应用");
                            }
                        });

                        Bitmap bmp = ImageLoader.getInstance(getContext()).loadBitmap(url_ads);
                        if (bmp != null) {
                            iv.setImageBitmap(bmp);
                        } else {
                            // The cache lookup above uses the raw URL; spaces are encoded as %20
                            // only for the network load.
                            url_ads = url_ads.replaceAll(" ", "%20");
                            ImageLoader.getInstance(getContext()).loadToImageView(iv, url_ads, R.drawable.img_default_ads, mAdsOptions);
                        }

                        mLstAdsViews.add(iv);

                        BarMenuImgItem item = new BarMenuImgItem(i, R.drawable.img_page);
                        mNBTipsBar.addMenuItem(item);
                    }

                    adjustAdsSize();

                    mNBTipsBar.notifyBarSetChanged();
                    mAdsAdapter.notifyDataSetChanged();

                    // Syncs the indicator with whatever page the pager kept after the data change.
                    int current = mVpAds.getCurrentItem();
                    mNBTipsBar.setCurrentItem(current);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPageDestroy() {
        super.onPageDestroy();

        if (mMoreHelper != null) {
            // Stops both helpers' flipping animations when the page is torn down.
            mMoreHelper.stopFlipping();
        }
        if (mEmptyHelper != null) {
            mEmptyHelper.stopFlipping();
        }
    }

    @Override
    public void onChangeTheme(int theme) {
        if (mNewsWrapper != null) {
            // Redrawing the rows makes getView apply the current text color and selector again.
            mNewsWrapper.notifyDataSetChanged();
        }
    }
}
