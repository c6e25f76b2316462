/*
 * Shows a short data-plane summary for one stock, fetched as StockSJMJson, with a more button that
 * leads to the full list and item taps that open a detail page. The stock code arrives as
 * key_goodscode through receiveData. requestSJM builds the request URL from that code and sends it
 * only when the page is visible and a code is set; onPageResume and receiveNewData both trigger
 * it. onHttpResponse loads the first five entries and shows the more button. Read state is kept
 * per entry under INFO_ plus its id, set on tap and read back in getView to gray the text.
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
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.Map;

public class StockSJMPage extends PageImpl {

    private ListView mListView = null;
    private Wrapper mLstWrapper = null;
    /**
     * Null until receiveData sees key_goodscode; requestSJM sends nothing while it is null.
     */
    private String mCurrGoodsCode = null;
    private InfoEmptyHelper mEmptyHelper = null;
    private InfoMoreHelper mMoreHelper = null;

    @Override
    protected void initPage() {
        mMoreHelper = new InfoMoreHelper(this.findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String mStockCode =mCurrGoodsCode;
                String mUrlFullPath = "";
                StringBuffer urlBuilder = new StringBuffer();
                urlBuilder.append(UrlConstant.URL_NEWSTOCK_BASE).append("/api/PersonalDataPlane");
                // substring(2) drops the first two characters of the code, so for a code of eight
                // characters the request carries the last six; a code shorter than two characters
                // throws StringIndexOutOfBoundsException.
                urlBuilder.append("?code=").append(mStockCode.substring(2));
                mUrlFullPath = urlBuilder.toString();
                // Hands gotoInfoList the same code-based URL that requestSJM builds, together with
                // the title 数据面.
                gotoInfoList(mUrlFullPath, true, "数据面");
            }
        });
        mEmptyHelper = new InfoEmptyHelper(this.findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestData();
            }
        });
        mListView = (ListView) this.findViewById(R.id.stocksjm_listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
                Map<String, Object> data = mLstWrapper.getItem(position);


                String id = (String) data.get("id");
                // Marks the entry read and redraws at once so getView grays its text.
                getDBHelper().setBoolean("INFO_" + id, true);
                mLstWrapper.notifyDataSetChanged();

                String content = (String) data.get("content");
                String date = (String) data.get("enddate");
                String type = (String) data.get("type");
                String typecode = (String) data.get("typecode");
                String mUrlFullPath = "";
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(UrlConstant.URL_NEWSTOCK_BASE).append("/api/PersonalDataPlaneById");
                // For id 12 and typecode 3 the URL ends in
                // /api/PersonalDataPlaneById?id=12&typecode=3.
                urlBuilder.append("?id" + "=" + id).append("&typecode" +"="+typecode);

                mUrlFullPath = urlBuilder.toString();

                // 显示详细页面
                PageIntent pageIntent = new PageIntent(StockSJMPage.this, PageUri
                        .parseFromXml(getContext(), R.xml.page_datadetail));
                // The detail page gets the URL, the content as title, enddate as date and typecode
                // as type.
                Bundle args = new Bundle();
                args.putString("key_url", mUrlFullPath);
                args.putString("key_title", content);
                args.putString("key_date", date);
                args.putString("key_type", typecode);
                pageIntent.setArguments(args);
                startPage(R.id.ixrira_stock, pageIntent);


            }
        });
        mLstWrapper = new Wrapper(mListView.getAdapter()) {
            @Override
            public View getView(int position, Map<String, Object> map, int resId, View reusedView) {
                // Views are recycled, so background and text color are reset on every bind, with
                // both branches below assigning a color.
                reusedView.setBackgroundResource(mItemSelector);

                TextView txt = (TextView) reusedView.findViewWithTag("content");
                if (null != txt) {
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);

                    String id = (String) map.get("id");
                    boolean isRead = getDBHelper().getBoolean("INFO_" + id, false);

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


    /**
     * 页面切换界面时调用
     */
    @Override
    protected void onPageResume() {
        super.onPageResume();
        // 加载列表
        requestData();
    }

    @Override
    public void requestData() {
        requestSJM();
    }

    /**
     * 获取数据面数据
     */
    public void requestSJM() {
        // A page whose getUserVisibleHint is false sends nothing, and the next onPageResume or
        // receiveNewData call tries again.
        if (getUserVisibleHint() && (mCurrGoodsCode != null)) {
            String mStockCode =mCurrGoodsCode;
            String mUrlFullPath = "";
            StringBuffer urlBuilder = new StringBuffer();
            urlBuilder.append(UrlConstant.URL_NEWSTOCK_BASE).append("/api/PersonalDataPlane");
            // Same two-character strip as the more button: a code of eight characters sends only
            // its last six.
            urlBuilder.append("?code=").append(mStockCode.substring(2));
            mUrlFullPath = urlBuilder.toString();

            // 请求数据，使用缓存
            JsonModel jsonModel = new JsonModel(mUrlFullPath);
            // Whether a cached response may be used follows QuoteConfig's stock-info cache flag.
            jsonModel.setCacheType(QuoteConfig.getCacheStockInfoFlag());
            jsonModel.clazz = StockSJMJson.class.getName();
            requestJson(jsonModel, mEmptyHelper);
        }
    }

    @Override
    protected void receiveNewData(PageIntent pageIntent) {
        // receiveData runs first so requestSJM sees the new code.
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
        if ((null != argument) && argument.containsKey("key_goodscode")) {
            mCurrGoodsCode = argument.getString("key_goodscode");
        }
    }

    @Override
    protected void onHttpResponse(HttpModel httpModel, Bundle response) {
        JsonData jsData = response.getParcelable("data");

        if ((null != jsData) && (jsData instanceof StockSJMJson)) {
            StockSJMJson jsonResult = (StockSJMJson) jsData;
            // Passes the range 0 to 5 rather than the array length, limiting the summary to the
            // first five entries, and showMore(true) then shows the more button.
            mLstWrapper.updateData(jsonResult.getDataArr(), 0, 5);
            mLstWrapper.notifyDataSetChanged();
            // 显示或隐藏更多
            mMoreHelper.showMore(true);
        }
    }

    @Override
    public void onChangeTheme(int themeIndex) {
        // Skips when initPage has not yet created the wrapper; otherwise redrawing makes getView
        // reapply the colors and background.
        if (null != mLstWrapper) {
            // 刷新列表
            mLstWrapper.notifyDataSetChanged();
        }
    }
}
