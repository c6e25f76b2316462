/*
 * Shows one news category as a pull-to-refresh list with load-more paging, for the type set
 * through setInfoType before the page resumes. The first load happens in onPageResume while the
 * list is empty; requestData and requestDataMore map the type either to a JSON URL or to the
 * optional-info quote package, reporting through mEmptyHelper for the first page and mMoreHelper
 * for later ones. JSON replies arrive in onHttpResponse and are paged by the URL suffix in
 * mNextPageSuffix; package replies arrive in onDataResponse and are paged by mOptionalStartPage.
 * Both replace the rows for a first page, append otherwise, and toggle the more footer. Tapping a
 * row records its id as read, and the wrapper greys read titles.
 */
package cn.ixrira.page.info;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.InfoListJson;
import cn.ixrira.data.pkg.quote.OptionalInfoPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯列表
 *
 * 1、外层下拉刷新
 * 2、内层滑动加载
 *
 */
public class InfoList2Page extends PageImpl {

    private RefreshListView mLvNews = null;
    private Wrapper mNewsWrapper = null;
    private InfoEmptyHelper mEmptyHelper = null;

    /**
     * Used when setInfoType is never called before the first request.
     */
    private int mInfoType = Info3Page.TYPE_ZXG;
    private InfoMoreHelper mMoreHelper = null;

    /**
     * Last path segment of the next JSON page, taken from the latest list response; null or empty
     * means load-more uses the base URL unchanged.
     */
    private String mNextPageSuffix = null;
    /**
     * Page number sent in the next optional-info request; reset to 1 on refresh and advanced from
     * the reply header's next value.
     */
    private int mOptionalStartPage = 1;


    /**
     * 资讯列表
     */
    public InfoList2Page() {
    }


    @Override
    protected void initPage() {

        // The more footer's click loads the following page, the same action autoload takes on
        // scroll.
        mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDataMore();
            }
        });

        // Retry on the empty or failed view reloads from the first page.
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });

        mLvNews = (RefreshListView) findViewById(R.id.infolist_listview);
        mLvNews.setOnAutoloadListener(new RefreshListView.OnAutoloadListener() {
            @Override
            public void onAutoload() {
                // Autoload only fires a request when the more helper reports that it can load.
                if (mMoreHelper.canLoading()) {
                    requestDataMore();
                }
            }
        });
        mLvNews.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestData();
            }

            @Override
            public void beforeRefresh() {
                // FORMAT_REFRESH comes from the base page; the time shown is taken when the pull
                // starts.
                mLvNews.updateRefreshDate("更新时间:" + FORMAT_REFRESH.format(Calendar.getInstance().getTime()));
            }

            @Override
            public void afterRefresh() {
            }
        });
        mLvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // List positions count header views; e.g. with 1 header and 20 rows, positions 1
                // to 20 are data (row index = position - 1), while 0 and 21 hit the header and
                // footer.
                if (position < mLvNews.getHeaderViewsCount()
                        || position >= mNewsWrapper.getDataCount() + mLvNews.getHeaderViewsCount()) {
                    return; // Header or Footer
                }

                Map<String, Object> infoMap = mNewsWrapper.getItem(position - mLvNews.getHeaderViewsCount());


                // Warning rows open the quote for their goodsCode and are not marked as read.
                if (mInfoType == Info3Page.TYPE_WARNING) {
                    String quoteCode = (String) infoMap.get("goodsCode");
                    gotoQuote(quoteCode);
                } else {

                    String infoId = String.valueOf(infoMap.get("id"));
                    // The same INFO_ key is read in getView below, so after the redraw this row's
                    // title turns grey.
                    getDBHelper().setBoolean("INFO_" + infoId, true);
                    mNewsWrapper.notifyDataSetChanged();

                    if (mInfoType == Info3Page.TYPE_RESEARCH) {
                        // Research and ZXG rows pass an extra value to gotoInfoDetail; every other
                        // type uses the two-argument form.
                        gotoInfoDetail(R.id.ixrira_frame, infoMap, 7);
                    } else if(mInfoType == Info3Page.TYPE_ZXG){
                        gotoInfoDetail(R.id.ixrira_frame, infoMap, 8);
                    }else {
                        gotoInfoDetail(R.id.ixrira_frame, infoMap);
                    }

                    mNewsWrapper.notifyDataSetChanged();
                }

            }
        });

        mNewsWrapper = new Wrapper(mLvNews.getAdapter()) {
            @Override
            public View getView(int position, Map<String, Object> itemData, int layoutID, View convertView) {

                // mItemSelector and mTextColor come from the base page, so a redraw re-applies the
                // current theme before the base Wrapper finishes building the row.
                convertView.setBackgroundResource(mItemSelector);
                TextView tvTitle = (TextView) convertView.findViewWithTag("title");
                if (tvTitle != null) {

                    /**
                     * Font Format
                     */
                    tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);

                    // 已读资讯标题置灰
                    String infoId = String.valueOf(itemData.get("id"));
                    // Rows never opened have no stored flag and default to unread.
                    boolean haveRead = getDBHelper().getBoolean("INFO_" + infoId, false);
                    if (haveRead) {
                        tvTitle.setTextColor(FontUtils.COLOR_GRAY);
                    } else {
                        tvTitle.setTextColor(mTextColor);
                    }

                }

                return super.getView(position, itemData, layoutID, convertView);
            }
        };
    }


    @Override
    protected void initData() {
    }


    @Override
    protected void onPageResume() {
        super.onPageResume();
        // Lazy first load: an empty list triggers the first-page request, while a filled one is
        // only redrawn so read marks, text size and colours are re-applied.
        if (mNewsWrapper.getDataCount() == 0) {
            requestData();
        } else {
            mNewsWrapper.notifyDataSetChanged();
        }
    }

    /**
     * 设置资讯类型
     */
    public void setInfoType(int type) {
        mInfoType = type;
    }

    /**
     * Starts a fresh first-page load: paging state is reset so the reply replaces the current rows
     * instead of appending to them.
     */
    private void requestInfo(int infoType) {
        String url = "";

        switch (infoType) {
            case Info3Page.TYPE_HTVIEWPOINT: {
                url = UrlConstant.URL_INFO_HTGD;
                break;
            }
            case Info3Page.TYPE_HEADLINE: {
                url = "http://mnews.gw.com.cn/wap/data/news/news/sjzx/txsxw/page_1.json";
                break;
            }
            case Info3Page.TYPE_MESSAGE: {
                url = UrlConstant.URL_INFO_TZGG;
                break;
            }
            case Info3Page.TYPE_NOTICE: {
                url = "http://mnews.gw.com.cn/wap/data/ipad/news/scgg/1.json";
                break;
            }
            case Info3Page.TYPE_RESEARCH: {
                url = "http://mnews.gw.com.cn/wap/data/ipad/news/scyb/1.json";
                break;
            }
            case Info3Page.TYPE_ZXG: {
                url = Info3Page.TAG_OPTIONAL;
                break;
            }
            case Info3Page.TYPE_WARNING: {
                url = Info3Page.TAG_WARNING;
                break;
            }
        }

        // Optional info goes through the quote package, a warning type sends nothing, and every
        // other type fetches its JSON URL.
        if (url.equals(Info3Page.TAG_OPTIONAL)) {
            mOptionalStartPage = 1;
            requestOptionalInfo(mEmptyHelper);
        } else if (!url.equals(Info3Page.TAG_WARNING)) {
            mNextPageSuffix = null;
            requestInfoList(url, mEmptyHelper);
        }
    }

    /**
     * Uses the same type-to-source mapping as requestInfo but keeps the saved paging state and
     * reports through the more footer.
     */
    private void requestInfoMore(int infoType) {
        String url = "";
        switch (infoType) {
            case Info3Page.TYPE_HTVIEWPOINT: {
                url = UrlConstant.URL_INFO_HTGD;
                break;
            }
            case Info3Page.TYPE_HEADLINE: {
                url = "http://mnews.gw.com.cn/wap/data/news/news/sjzx/txsxw/page_1.json";
                break;
            }
            case Info3Page.TYPE_MESSAGE: {
                url = UrlConstant.URL_INFO_TZGG;
                break;
            }
            case Info3Page.TYPE_NOTICE: {
                url = "http://mnews.gw.com.cn/wap/data/ipad/news/scgg/1.json";
                break;
            }
            case Info3Page.TYPE_RESEARCH: {
                url = "http://mnews.gw.com.cn/wap/data/ipad/news/scyb/1.json";
                break;
            }
            case Info3Page.TYPE_ZXG: {
                url = Info3Page.TAG_OPTIONAL;
                break;
            }
            case Info3Page.TYPE_WARNING: {
                url = Info3Page.TAG_WARNING;
                break;
            }
        }

        if (url.equals(Info3Page.TAG_OPTIONAL)) {
            // mOptionalStartPage is not reset here; it holds the next value saved from the
            // previous reply.
            requestOptionalInfo(mMoreHelper);
        } else if (!url.equals(Info3Page.TAG_WARNING)) {

            // 以下一页后缀替换地址最后一段
            if (mNextPageSuffix != null && mNextPageSuffix.length() > 0) {
                // Swaps the last path segment for the saved suffix, e.g. "a/scyb/1.json" with
                // suffix "2.json" becomes "a/scyb/2.json".
                int index = url.lastIndexOf("/");
                url = new StringBuilder(url.substring(0, index))
                        .append("/").append(mNextPageSuffix).toString();
            }

            requestInfoList(url, mMoreHelper);

        }

    }


    @Override
    public void requestData() {
        requestInfo(mInfoType);

    }

    public void requestDataMore() {
        requestInfoMore(mInfoType);
    }


    /**
     * 自选资讯
     */
    public void requestOptionalInfo(AbstractNetworkHelper loadHelper) {
        // The package carries the page number read back from getStartPage in onDataResponse to
        // decide replace versus append.
        OptionalInfoPackage pkg = new OptionalInfoPackage(new QuoteFrameHead((short) 0));
        pkg.setStartPage(mOptionalStartPage);

        requestQuote(pkg, loadHelper);
    }

    /**
     * 资讯列表 JSON 请求
     */
    public void requestInfoList(String url, AbstractNetworkHelper helper) {
        JsonModel jsonModel = new JsonModel(url);

        // Comparing the helper by identity separates first-page loads from load-more requests;
        // later pages are sent with cache type 0.
        if (helper == mEmptyHelper) {
            jsonModel.setCacheType(QuoteConfig.getCacheInfoFlag()); // 只缓存默认 第1页
        } else {
            jsonModel.setCacheType(0);
        }

        // The parser class name makes the reply arrive as an InfoListJson, the only kind
        // onHttpResponse handles.
        jsonModel.clazz = InfoListJson.class.getName();
        requestJson(jsonModel, helper);
    }


    @Override
    protected void onDataFinish(DataPackageImpl pkg) { // 数据相应结束回调
        if (mLvNews != null) {
            // Whichever request type finishes, the pull-to-refresh indicator is closed.
            mLvNews.onRefreshFinished();
        }
    }

    @Override
    protected void onHttpFinish(HttpModel model) { // HTTP相应结束回调
        if (mLvNews != null) {
            mLvNews.onRefreshFinished();
        }
    }


    @Override
    protected void onDataResponse(DataPackageImpl pkg) { // 数据包相应回调
        super.onDataResponse(pkg);

        // 自选资讯 DataPackage
        if (pkg instanceof OptionalInfoPackage) {
            OptionalInfoPackage optionalInfoPkg = (OptionalInfoPackage) pkg;

            byte[] infoBuf = optionalInfoPkg.getResponseData(3005);
            if (infoBuf != null) {
                // The first byte is skipped and the rest is decoded with the platform default
                // charset.
                String jsonText = new String(infoBuf, 1, infoBuf.length - 1); // Header

                boolean hasNext = false;

                try {
                    // Expected shape: a JSON array whose first object holds a "data" array of rows
                    // and a "header" object with an optional "next" field.
                    JSONObject root = new JSONArray(jsonText).getJSONObject(0);
                    JSONArray dataArray = root.getJSONArray("data");

                    // Header - Next
                    JSONObject headJson = root.getJSONObject("header");
                    String next = null;
                    if (headJson.has("next")) {
                        next = headJson.getString("next");
                    }

                    // A missing or empty next value marks the last page and hides the more footer.
                    if (next != null && next.length() > 0) {
                        hasNext = true;
                    }

                    // 首次下载
                    int startPage = optionalInfoPkg.getStartPage();
                    // Page 1 means a refresh, so its rows replace the list; any later page is
                    // appended.
                    if (startPage == 1) {
                        mNewsWrapper.updateData(dataArray);
                    } else {
                        mNewsWrapper.appendData(dataArray);
                    }
                    mNewsWrapper.notifyDataSetChanged();
                    mMoreHelper.showMore(hasNext);

                    if (hasNext) { // 保存下次请求的Page
                        // The next value is read as a page number, e.g. next "3" makes the
                        // following load-more request page 3.
                        mOptionalStartPage = Integer.parseInt(next);
                    }
                } catch (JSONException e) {
                    // A JSON error raised before updateData leaves the rows and paging state
                    // unchanged.
                    e.printStackTrace();
                }

            }
        }
    }


    @Override
    protected void onHttpResponse(HttpModel model, Bundle resultData) { // HTTP响应回调

        // The requested URL is compared with the reply's page suffixes to decide whether this was
        // the first page.
        String url = model.getSourceUrl();
        JsonData jsonData = (JsonData) resultData.getParcelable("data");


        if (jsonData instanceof InfoListJson) {
            InfoListJson list = (InfoListJson) jsonData;

            JSONArray dataArray = list.getInfoListArray();
            if (dataArray != null) {

                String firstPage = list.getFirstPageSuffix();
                String lastPage = list.getLastPageSuffix();
                // Saved for requestInfoMore, which puts it in place of the last URL segment.
                mNextPageSuffix = list.getNextPageSuffix();


                boolean hasNext;
                // E.g. a request ending in "1.json" with first-page suffix "1.json" replaces the
                // rows; a request ending in "2.json" appends.
                if (url.endsWith(firstPage)) {
                    mNewsWrapper.updateData(dataArray);
                } else {
                    mNewsWrapper.appendData(dataArray);
                }
                mNewsWrapper.notifyDataSetChanged();


                // The footer stays visible until the requested URL ends with the reply's last-page
                // suffix.
                hasNext = !url.endsWith(lastPage);
                mMoreHelper.showMore(hasNext);

            }


        }
    }


    @Override
    protected void onPageDestroy() {
        super.onPageDestroy();

        if (mMoreHelper != null) {
            // Both flippers are stopped when the page is destroyed.
            mMoreHelper.stopFlipping();
        }

        if (mEmptyHelper != null) {
            mEmptyHelper.stopFlipping();
        }

    }


    @Override
    public void onChangeTheme(int theme) {
        if (mNewsWrapper != null) {
            // Redrawing is enough because getView re-applies the item selector and text colour on
            // every row.
            mNewsWrapper.notifyDataSetChanged();
        }
    }
}
