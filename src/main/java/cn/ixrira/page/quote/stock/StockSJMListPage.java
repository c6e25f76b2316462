/*
 * Shows a full list of data-plane entries, fetched as StockSJMJson from a URL passed in through
 * the page arguments, and opens a detail page when an entry is tapped. receiveData stores the URL
 * in mInfoUrl and requestData reads it, so arguments must arrive before any request is sent.
 * onPageResume and receiveNewData both trigger a request, and onHttpResponse loads every returned
 * entry into mLstWrapper. Tapping an entry records it as read under the key INFO_ plus its id, and
 * the wrapper's getView reads the same key to draw read entries in gray.
 */
package cn.ixrira.page.quote.stock;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.StockSJMJson;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.Map;

public class StockSJMListPage extends PageImpl {

    private ListView mListView = null;
    private Wrapper mLstWrapper = null;
    private InfoEmptyHelper mEmptyHelper = null;
    private InfoMoreHelper mMoreHelper = null;
    /**
     * Starts empty, so requestData sends nothing until receiveData has supplied a non-empty
     * key_info_url.
     */
    private String mInfoUrl = "";

    @Override
    protected void initPage() {
        mMoreHelper = new InfoMoreHelper(this.findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               
            }
        });
        mEmptyHelper = new InfoEmptyHelper(this.findViewById(R.id.load_flipper));
        // Retry reissues the same request against mInfoUrl.
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestData();
            }
        });
        mListView = (ListView) this.findViewById(R.id.stocksjmlist_listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
                Map<String, Object> data = mLstWrapper.getItem(position);


                String id = (String) data.get("id");
                // Marks the entry read; notifyDataSetChanged redraws the list at once so getView
                // picks up the gray color.
                getDBHelper().setBoolean("INFO_" + id, true);
                mLstWrapper.notifyDataSetChanged();

                String content = (String) data.get("content");
                String date = (String) data.get("enddate");
                String type = (String) data.get("type");
                String typecode = (String) data.get("typecode");
                String mUrlFullPath = "";
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(UrlConstant.URL_NEWSTOCK_BASE).append("/api/PersonalDataPlaneById");
                // For id 12 and typecode 3 this yields the base URL plus
                // /api/PersonalDataPlaneById?id=12&typecode=3.
                urlBuilder.append("?id" + "=" + id).append("&typecode" +"="+typecode);

                mUrlFullPath = urlBuilder.toString();

                // 显示详细页面
                PageIntent pageIntent = new PageIntent(StockSJMListPage.this, PageUri
                        .parseFromXml(getContext(), R.xml.page_datadetail));
                Bundle args = new Bundle();
                args.putString("key_url", mUrlFullPath);
                args.putString("key_title", content);
                args.putString("key_date", date);
                args.putString("key_type", typecode);
                pageIntent.setArguments(args);
                startPage(R.id.ixrira_stock, pageIntent);


            }
        });
        // Wraps the adapter the list view already holds; the click listener registered above reads
        // this field only when an item is tapped, after initPage has assigned it.
        mLstWrapper = new Wrapper(mListView.getAdapter()) {
            @Override
            public View getView(int position, Map<String, Object> map, int resId, View reusedView) {
                // Views are recycled, so the background and text color are set on every bind
                // rather than carried over from the previous item.
                reusedView.setBackgroundResource(mItemSelector);

                TextView txt = (TextView) reusedView.findViewWithTag("content");
                if (null != txt) {
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);

                    String id = (String) map.get("id");
                    boolean isRead = getDBHelper().getBoolean("INFO_" + id, false);

                    // Both branches set a color, since a recycled view may still carry the gray of
                    // a read entry.
                    if (isRead) {
                        txt.setTextColor(FontUtils.COLOR_GRAY);
                    } else {
                        txt.setTextColor(mTextColor);
                    }
                }
                return super.getView(position, map, resId, reusedView);
            }
        };
    }


    @Override
    protected void onPageResume() {
        super.onPageResume();
        // 加载列表
        requestData();
    }

    @Override
    public void requestData() {
        // Checks for null, which getString returns if the key maps to null, as well as for the
        // initial empty string.
        if ((null != mInfoUrl) && (0 != mInfoUrl.length())) {
            // 请求数据，使用缓存
            JsonModel jsonModel = new JsonModel(mInfoUrl);
            // Whether a cached response may be used follows QuoteConfig's stock-info cache flag.
            jsonModel.setCacheType(QuoteConfig.getCacheStockInfoFlag());
            jsonModel.clazz = StockSJMJson.class.getName();
            requestJson(jsonModel, mEmptyHelper);
        }
    }

    @Override
    protected void receiveNewData(PageIntent pageIntent) {
        // Stores the new URL first, because requestData reads mInfoUrl.
        if ((null != pageIntent) && (null != pageIntent.getArguments())) {
            // 获取参数
            Bundle argument = pageIntent.getArguments();
            // 接收数据
            receiveData(argument);
            // 请求数据
            requestData();
        }
    }

    @Override
    protected void receiveData(Bundle argument) {
        if ((null != argument) && argument.containsKey("key_info_url")) {
            mInfoUrl = argument.getString("key_info_url");
        }
    }

    @Override
    protected void onHttpResponse(HttpModel httpModel, Bundle response) {
        JsonData jsData = response.getParcelable("data");

        if ((null != jsData) && (jsData instanceof StockSJMJson)) {
            StockSJMJson jsonResult = (StockSJMJson) jsData;
            // Passes the full range 0 to the array length, so every returned entry is listed and
            // the more button stays hidden; a response of another JsonData type is ignored.
            mLstWrapper.updateData(jsonResult.getDataArr(), 0, jsonResult.getDataArr().length());
            mLstWrapper.notifyDataSetChanged();
            // 显示或隐藏更多
            mMoreHelper.showMore(false);
        }
    }

    @Override
    public void onPageBarMenuItemSelected(int id, BarMenuItem item) {
        int itemId = item.getItemId();
        // Bar item 0 closes the page; other item ids do nothing.
        if (itemId == 0) {
            // 返回
            finish();
        }
    }

    @Override
    public boolean needPauseAndResumeWhenSwitch() {
        return false;
    }
}
