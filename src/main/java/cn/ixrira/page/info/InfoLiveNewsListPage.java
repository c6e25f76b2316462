/*
 * Shows a paged feed of live news in a pinned list. requestLiveNewsList asks for page 1, and
 * requestNewsLiveListMore works out the next page from the news rows already loaded; both pass
 * through requestNewsLiveList to requestJson. onHttpResponse turns each JSON item into a row and
 * adds a date group row whenever the day changes. It then replaces or appends the wrapper's data
 * depending on mStartPage. mStartPage and mLastDate are shared by the request and response paths,
 * so each response is read against the page that was requested last, and network results show a
 * fading hint with the count of new items.
 */
package cn.ixrira.page.info;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.json.InfoWSLiveJson;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.utils.DateUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.PinnedListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoLiveNewsListPage extends PageImpl
{
    /**
     * List that shows both date group rows and news rows; its adapter is wrapped by mNewsWrapper.
     */
    private PinnedListView mLvNews = null;

    private Wrapper mNewsWrapper = null;

    private InfoEmptyHelper mEmptyHelper = null;

    private InfoMoreHelper mMoreHelper = null;

    /**
     * Page number of the request most recently sent. onHttpResponse reads it to choose between
     * replacing the data (1) and appending to it (higher).
     */
    private int mStartPage = 1;

    /**
     * Day of the last row given a group header. It persists across appended pages, so a page that
     * continues the same day adds no duplicate header; it is cleared only for page 1.
     */
    private String mLastDate = "";

    /**
     * Formats only the day, so two timestamps on the same calendar day give equal strings and
     * share a header.
     */
    private SimpleDateFormat mDateFormater = new SimpleDateFormat("yyyy年MM月dd日");

    private LinearLayout mLiveRefreshHintRoot = null;

    private TextView mTvLiveRefreshHint = null;

    @Override
    protected void initPage()
    {
        mLvNews = (PinnedListView) findViewById(R.id.newslivelist_listview);
        mNewsWrapper = new Wrapper(mLvNews.getAdapter())
        {
            @Override
            public View getView(int position, Map<String, Object> map, int layoutId, View view)
            {
                // Rows tagged with group 1 are news items; group 0 rows are date headers and keep
                // the layout's default styling.
                if (map.containsKey("CommonAdapter_group") && ((Integer) map.get("CommonAdapter_group") == 1))
                {
                    view.setBackgroundResource(InfoLiveNewsListPage.mItemSelector);

                    TextView tvCreatedTime = (TextView) view.findViewWithTag("createdTime");
                    if (tvCreatedTime != null)
                    {
                        tvCreatedTime.setTextColor(InfoLiveNewsListPage.mTextColor);
                    }

                    TextView tvContent = (TextView) view.findViewWithTag("content");
                    if (tvContent != null)
                    {
                        tvContent.setTextColor(InfoLiveNewsListPage.mTextColor);
                    }
                }

                // The base wrapper runs after the styling, so its own binding of the row applies
                // on top of these colours.
                return super.getView(position, map, layoutId, view);
            }
        };

        // The footer helper's retry or more click loads the next page, not page 1.
        mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                requestNewsLiveListMore();
            }
        });

        // Retrying from the empty or error view reloads page 1 from scratch.
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                requestData();
            }
        });

        mLiveRefreshHintRoot = (LinearLayout) findViewById(R.id.info_newslive_ll_refreshhint);
        // INVISIBLE rather than GONE keeps the hint's space in the layout, so the list does not
        // shift when the hint fades in and out.
        mLiveRefreshHintRoot.setVisibility(View.INVISIBLE);

        mTvLiveRefreshHint = (TextView) findViewById(R.id.info_newslive_tv_refreshhint);
        mTvLiveRefreshHint.setTextSize(14);

    }

    @Override
    protected void initData()
    {
    }

    @Override
    protected void onPageResume()
    {
        super.onPageResume();

       // Each resume starts the periodic refresh; onLiveNewsRefresh is the callback that reloads
       // page 1.
       startLiveNewsRefreshTask();
    }

    @Override
    protected void onLiveNewsRefresh()
    {
        requestData();
    }

    @Override
    public void requestData()
    {
        requestLiveNewsList();
    }

    private void requestLiveNewsList()
    {
        // Resetting to 1 makes the response replace the whole list and clear mLastDate.
        mStartPage = 1;
        String url =
            "http://api.wallstreetcn.com/v2/livenews?status=published&order=-created_at&limit=20&channelId=1&page="
                + mStartPage;
        requestNewsLiveList(url, mEmptyHelper);
    }

    private void requestNewsLiveListMore()
    {
        // Counts news rows only, so the page number is not thrown off by group rows.
        int count = getNewsCount();
        int currPage = 1;
        // Works out how many pages are already loaded from the news count, rounding up. For
        // example, 45 news gives page 3, so the next request asks for page 4. Date group rows
        // are not counted.
        if (count%20 == 0)
        {
            currPage = count/20;
        }
        else
        {
            currPage = count/20 + 1;
        }

        // The request goes past the last page that is fully or partly loaded. A partial page is
        // taken as complete, so with 45 rows page 4 is requested.
        mStartPage = currPage + 1;

        String url =
            "http://api.wallstreetcn.com/v2/livenews?status=published&order=-created_at&limit=20&channelId=1&page="
                + mStartPage;

        requestNewsLiveList(url, mMoreHelper);
    }

    public void requestNewsLiveList(String url, AbstractNetworkHelper helper)
    {
        JsonModel model = new JsonModel(url);
        // The helper passed in tells the two paths apart by identity: page 1 may be cached, but
        // more pages are always fetched with cache type 0.
        if (helper == mEmptyHelper)
        {
            model.setCacheType(QuoteConfig.getCacheInfoFlag());
        }
        else
        {
            model.setCacheType(0);
        }

        // Names the class onHttpResponse expects in extras, so that its instanceof check finds an
        // InfoWSLiveJson.
        model.clazz = InfoWSLiveJson.class.getName();

        requestJson(model, helper);
    }

    @Override
    protected void onHttpResponse(HttpModel model, Bundle extras)
    {
        model.getSourceUrl();

        JsonData data = (JsonData) extras.getParcelable("data");
        if (data instanceof InfoWSLiveJson)
        {
            InfoWSLiveJson newsListJson = (InfoWSLiveJson) data;

            String dataJsonString = newsListJson.getJsonString();

            // An empty body leaves the list, the footer and mLastDate as they were.
            if (dataJsonString == null || dataJsonString.length() == 0)
            {
                return;
            }

            // Responses served from cache update the list but never show the refresh hint.
            boolean isCache = extras.getBoolean("cache");

            int totalCount = newsListJson.getTotalCount();
            // Only a fresh first page starts the date headers over; an appended page carries on
            // from the last day shown.
            if (mStartPage == 1)
            {
                mLastDate = "";
            }

            JSONArray newsListArray = newsListJson.getNewsListArray();
            if (newsListArray != null)
            {
                JSONArray newArray = new JSONArray();

                try
                {
                    int i = 0;

                    for (i = 0; i < newsListArray.length(); i++)
                    {
                        JSONObject jsObj = newsListArray.getJSONObject(i);

                        String createdAt = jsObj.getString("createdAt");
                        // createdAt is in seconds; multiplying by 1000 gives the milliseconds Date
                        // needs, so 1700000000 becomes 1700000000000.
                        long timestamp = Long.parseLong(createdAt) * 1000;
                        Date lastDate = new Date(timestamp);

                        String date = mDateFormater.format(lastDate);
                        if (mLastDate == null || mLastDate.length() == 0)
                        {
                            mLastDate = date;

                            JSONObject jsGroup = new JSONObject();
                            // Date.getDay returns the weekday, 0 for Sunday through 6, which
                            // DateUtils turns into the name appended after the formatted day.
                            jsGroup.put("createdDate", date + " " + DateUtils.getWeekName(lastDate.getDay()));
                            jsGroup.put("CommonAdapter_group", 0);
                            newArray.put(jsGroup);
                        }
                        else
                        {
                            // A header is added only where the day differs from the previous row.
                            // For a page holding items from two days, in time order from newest to
                            // oldest, this gives two headers.
                            if (!mLastDate.equals(date))
                            {
                                mLastDate = date;

                                JSONObject jsGroup = new JSONObject();
                                jsGroup.put("createdDate", date + " " + DateUtils.getWeekName(lastDate.getDay()));
                                jsGroup.put("CommonAdapter_group", 0);
                                newArray.put(jsGroup);
                            }
                        }

                        String contentPlain = InfoNewsLivePage.htmlToPlain(jsObj.getString("contentHtml"));
                        // kk gives the hour as 1 to 24, so items just after midnight show as
                        // 24:05, not 00:05.
                        String createdTime = (String) DateFormat.format("kk:mm", InfoWSLiveJson.getTimestamp(jsObj));
                        jsObj.put("content", contentPlain);
                        jsObj.put("createdTime", createdTime);
                        // Marks the row as news so getNewsCount and the row styling can find it;
                        // the headers above carry 0.
                        jsObj.put("CommonAdapter_group", 1);

                        newArray.put(jsObj);
                    }

                    Map<String, Object> lastNews = null;
                    // Item 1 is the newest news row already shown, since item 0 is its date
                    // header.
                    if (mNewsWrapper.getDataCount() >= 2)
                    {
                        // 说明mNewsWrapper已经有前一页数据，取第二个
                        // 注意:mNewsWrapper中第一个是一个日期GROUP
                        lastNews = mNewsWrapper.getItem(1);
                    }

                    int updatedNewsCount = 0;

                    // Counts the fetched items that come before the id shown at the top. If that
                    // id is at index 3 of the response, 3 items are new; if it is absent, every
                    // fetched item counts. For a more page the top id is normally not in the
                    // response, so the whole page counts.
                    if (lastNews != null)
                    {
                        String lastId = (String) lastNews.get("id");
                        for (i = 0; i < newsListArray.length(); i++)
                        {
                            String id = newsListArray.getJSONObject(i).getString("id");
                            if (!lastId.equals(id))
                            {
                                updatedNewsCount += 1;
                                continue;
                            }
                            else
                            {
                                break;
                            }
                        }
                    }
                    else
                    {
                        updatedNewsCount = newsListArray.length();
                    }

                    // 有更新的新闻
                    if (updatedNewsCount > 0)
                    {
                        String msg = "成功为您更新";

                        // Page 1 replaces everything, including rows from earlier more pages, so a
                        // refresh drops back to the first page.
                        if (mStartPage == 1)
                        {
                            mNewsWrapper.updateData(newArray);
                        }
                        else
                        {
                            mNewsWrapper.appendData(newArray);
                            msg = "成功为您加载";
                        }

                        mNewsWrapper.notifyDataSetChanged();

                        if (!isCache)
                        {
                            showRefreshHint(msg, updatedNewsCount);
                        }
                    }

                    // Counted after the update, so the footer reflects the rows now in the list.
                    int newsCount = getNewsCount();

                    mMoreHelper.setLoadMoreHint(totalCount, newsCount);
                    // The more control stays visible while the server's total is larger than the
                    // number of news rows loaded.
                    mMoreHelper.showMore(totalCount > newsCount);
                }
                catch (JSONException e)
                {
                    // A malformed item stops the loop. A partly built page is then dropped and the
                    // footer is not updated.
                    e.printStackTrace();
                }
            }
        }
    }

    private int getNewsCount()
    {
        int newsCount = 0;

        if (mNewsWrapper != null)
        {
            List<Map<String, Object>> data = mNewsWrapper.getData();
            int totalCount = data.size();
            for (int i = 0; i < totalCount; i++)
            {
                // Every row must carry CommonAdapter_group, because the cast to Integer is
                // unboxed; rows built by onHttpResponse always set it.
                int group = (Integer) data.get(i).get("CommonAdapter_group");
                if (group == 1)
                {
                    newsCount += 1;
                }
            }
        }

        return newsCount;
    }

    private void showRefreshHint(String msg, int updatedNewsCount)
    {
        // The message ends up as the prefix, then the count, then the fixed suffix.
        mTvLiveRefreshHint.setText(msg + updatedNewsCount + "条直播新闻");

        mLiveRefreshHintRoot.setVisibility(View.VISIBLE);
        // 动画
        Animation animShow_alpha = createAlphaAnimation(0, 1, 1000, 0);
        Animation animHide_alpha = createAlphaAnimation(1, 0, 1000, 3000);

        // false lets each alpha animation keep its own interpolator. The set multiplies the two
        // alphas: a 1 s fade in, full visibility until 3 s, then a fade out that ends at 4 s.
        AnimationSet animSet = new AnimationSet(false);
        animSet.addAnimation(animShow_alpha);
        animSet.addAnimation(animHide_alpha);
        animSet.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation arg0)
            {
            }

            @Override
            public void onAnimationRepeat(Animation arg0)
            {
            }

            @Override
            public void onAnimationEnd(Animation arg0)
            {
                // Clearing the animation before hiding stops the last frame from sticking, and
                // leaves the view ready for the next hint.
                mLiveRefreshHintRoot.clearAnimation();
                mLiveRefreshHintRoot.setVisibility(View.INVISIBLE);
            }
        });

        mLiveRefreshHintRoot.startAnimation(animSet);
    }

    /**
     * Alphas are ints, so only fully transparent (0) or fully opaque (1) can be passed; the offset
     * and duration are in milliseconds.
     */
    private AlphaAnimation createAlphaAnimation(int startAlpha, int toAlpha, int duration, int startOffset)
    {
        AlphaAnimation anim = new AlphaAnimation(startAlpha, toAlpha);
        anim.setDuration(duration);
        anim.setStartOffset(startOffset);
        return anim;
    }

    @Override
    public boolean needPauseAndResumeWhenSwitch()
    {
        return false;
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        // Menu item 0 closes the page; other item ids are ignored.
        if (itemId == 0)
        {
            finish();
        }
    }
}
