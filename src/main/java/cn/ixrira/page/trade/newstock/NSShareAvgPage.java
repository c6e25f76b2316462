/*
 * Shows today's new-stock list and, on each row, the largest subscription amount for that row's
 * market. Each resume fetches the list as JSON, and onHttpResponse hands the array to the list
 * wrapper. If the list is not empty it then sends trade request 3231. That reply writes
 * mHAMaxValue and mSAMaxValue, and notifyDataSetChanged makes the wrapper's getView re-render the
 * rows with the new values. The two fields are the only state the list rendering and the balance
 * reply share.
 */
package cn.ixrira.page.trade.newstock;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.NewStockListJson;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.trade.TradeMultiImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.Map;

import org.json.JSONArray;

public class NSShareAvgPage extends TradeMultiImpl {

    /**
     * Both start at "0", so rows show 0 until the balance reply arrives; the reply only replaces
     * them for market codes "0" and "1".
     */
    private String mHAMaxValue = "0";//沪A最大可用额度
    private String mSAMaxValue = "0";//深A最大可用额度

    private ListView mLvNewStocks = null;
    private Wrapper mNewStocksWrapper = null;
    private Button mBtnSubmit = null;

    private InfoEmptyHelper mEmptyHelper = null;

    @Override
    protected void initPage() {
        // The empty-state helper is passed as the network helper for the list request, and its
        // retry action runs requestData again.
        mEmptyHelper = new InfoEmptyHelper(this.findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestData();
            }
        });

        mLvNewStocks = (ListView) findViewById(R.id.nsshareavg_listview);
        // Wraps the ListView's current adapter. After the default binding, getView replaces the
        // amount text with the maximum for the row's market.
        mNewStocksWrapper = new Wrapper(mLvNewStocks.getAdapter()) {
            @Override
            public View getView(int i, Map<String, Object> map, int resId, View view) {

                View viewItem = super.getView(i, map, resId, view);

                TextView tvAmount = (TextView)viewItem.findViewById(R.id.item_tv_amount);

                String strExchangeCode = (String)map.get("EXCHANGECODE");

                // A row whose EXCHANGECODE is "101" shows mHAMaxValue. Every other code, and a
                // missing one, shows mSAMaxValue.
                if("101".equals(strExchangeCode)){
                    tvAmount.setText(mHAMaxValue);
                }else{
                    tvAmount.setText(mSAMaxValue);
                }

                return viewItem;
            }
        };

        mBtnSubmit = (Button)findViewById(R.id.nsshareavg_btn_submit);
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        // Fetches again on each resume so both the list and the maxima are current.
        requestData();
    }

    @Override
    public void requestData() {
        requestNewStockList();
    }

    private void requestNewStockList() {
        String strUrl = UrlConstant.URL_NEWSTOCK_LIST_TODAY;
        requestNewStockList(strUrl,mEmptyHelper);
    }

    public void requestNewStockList(String strUrl, AbstractNetworkHelper networkHelper) {
        JsonModel md = new JsonModel(strUrl);
        // The class name set below matches the instanceof check in onHttpResponse, so the parsed
        // payload arrives as NewStockListJson.
        md.setCacheType(0);
        md.clazz = NewStockListJson.class.getName();
        requestJson(md,networkHelper);
    }

    @Override
    protected void onHttpResponse(HttpModel model, Bundle bundle) {
        model.getSourceUrl();
        JsonData jsonData = bundle.getParcelable("data");
        // Any other payload type is ignored.
        if (jsonData instanceof NewStockListJson) {
            NewStockListJson jsonInfoList = (NewStockListJson) jsonData;
            String strResult = jsonData.getJsonString();
            // A null or empty body returns before the list is touched, so the rows already shown
            // remain.
            if (strResult == null || strResult.length() == 0) {
                return;
            }
            JSONArray arrNewStockList = jsonInfoList.getNewStockListArray();
            if(arrNewStockList != null){
                // A non-null array always replaces the list contents, even when it is empty; the
                // balance request is sent only if at least one row exists.
                mNewStocksWrapper.updateData(arrNewStockList);
                if(arrNewStockList.length() > 0){
                    //请求最大可申购额度
                    requestMaxBalance();
                }
            }
        }
    }

    /**
     * 获取可申购最大额度
     */
    private void requestMaxBalance() {

        TradeManager mgr = TradeManager.getInstance(getContext());

        // Sends trade request 3231 under this page's business type with market_code left empty.
        mgr.sendData(getBizType(), (short) 3231, new IPackageProxy() {

            @Override
            public void onSend(TradeDataHelper data) {

                //填充请求数据

                data.set("market_code", "");//市场代码	N
            }

            @Override
            public void onReceive(TradeDataHelper data) {
                super.onReceive(data);

                //获取响应数据

                int nResult = data.getResponseCode();
                String strMsg = data.getResponseMsg();
                // Checked in two stages: a nonzero response code or result code shows the message
                // and keeps the previous maxima.
                if (nResult != 0) {
                    showTip(strMsg);
                    return;
                }

                nResult = data.getResultCode();
                strMsg = data.getResultMsg();
                if (nResult != 0) {
                    showTip(strMsg);
                    return;
                }

                int nRowNum = data.getRowCount();
                for (int i = 0; i < nRowNum; i++) {
                    // The default null means a row without market_code matches neither branch, and
                    // a missing enable_balance counts as "0".
                    String strMarketCode = data.get(i, "market_code", null);//市场
                    //strMarketCode:0,沪A; 1,深A
                    String strEnableBalance = data.get(i, "enable_balance", "0");//最大可申购额度

                    // Example: rows ("0","5000") and ("1","3000") give "101" rows 5000 and all
                    // other rows 3000. Other codes are skipped, and a later row with the same code
                    // overwrites an earlier one.
                    if("0".equals(strMarketCode)) {
                        mHAMaxValue = strEnableBalance;
                    }else if("1".equals(strMarketCode)) {
                        mSAMaxValue = strEnableBalance;
                    }
                }
                if (mNewStocksWrapper != null) {
                    // Triggers getView again, which is the only place the new maxima reach the
                    // screen.
                    mNewStocksWrapper.notifyDataSetChanged();
                }
            }

            @Override
            public void onRequestStart() {
                showProgress();
            }

            @Override
            public void onRequestFinish() {
                dismissProgress();
            }

            @Override
            public void onRequestFail(String strNote) {

                // A failed request only shows the note, so the maxima keep whatever values they
                // had before.
                showTip(strNote);
            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int id, BarMenuItem menuitem) {
        int nBtnId = menuitem.getItemId();

        // Menu item id 0 closes the page; other ids do nothing.
        if (nBtnId == 0) {
            finish();
        }
    }
}
