/*
 * Queries the account's fund balance and fills this page's views from the first returned row.
 * requestData is public so a containing page can trigger reloads. Each request shows a progress
 * indicator for its duration and reports failures as tips. A handle expands the bottom switcher,
 * and the chosen child index is kept so initData can restore it.
 */
package cn.ixrira.page.trade.hgt;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.tangram.helper.DataRenderHelper;

import java.util.Map;

/**
 * 沪港通资金查询结果页
 */
public class HGTBalancePage extends TradeImpl
{

    /**币种*/
    public static final String EXTRA_KEY_CURRENCY = "key_currency";
    /**是否是信用账户*/
    public static final String EXTRA_KEY_IS_MARGIN = "key_is_margin";
    /**币种*/
    private String mCurrency = "";

    /**文本渲染帮助器*/
    private DataRenderHelper mRenderHelper = new DataRenderHelper();
    /**下方可折叠的视图*/
    private ViewSwitcher mBottomArea = null;
    /**二级折叠柄*/
    private ImageView mIvHandler = null;

    /**扩展区域显示页*/
    private int mExtShowIndex = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initPage()
    {
        mBottomArea = (ViewSwitcher) findViewById(R.id.balance_bottomarea);
        mIvHandler = (ImageView) findViewById(R.id.balance_iv_handler);
        mIvHandler.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Stored so initData shows the expanded child again; nothing here resets it to 0.
                mExtShowIndex = 1;
                mBottomArea.setDisplayedChild(1);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initData()
    {
        // Restores the last chosen child, which is 0 until the handle has been tapped.
        mBottomArea.setDisplayedChild(mExtShowIndex);
    }

    @Override
    public void requestData()
    {
        requestBalance();
    }

    /**
     * 请求沪港通资金查询
     */
    private void requestBalance()
    {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 4619, new IPackageProxy()
        {
            @Override
            public void onSend(TradeDataHelper helper)
            {
                // Only an empty market_code is sent.
                helper.set("market_code", "");
            }

            @Override
            public void onRequestStart()
            {
                showProgress();
            }

            @Override
            public void onRequestFinish()
            {
                dismissProgress();
            }

            @Override
            public void onRequestFail(String errMsg)
            {
                showTip(errMsg);
            }

            @Override
            public void onReceive(TradeDataHelper helper)
            {
                // A non-zero response code shows its message and stops; a non-zero result code
                // only shows its message; no views change in either case.
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                if (responseCode != 0)
                {
                    showTip(responseMsg);
                    return;
                }

                int resultCode = helper.getResultCode();
                String resultMsg = helper.getResultMsg();
                if (resultCode != 0)
                {
                    showTip(resultMsg);
                }
                else
                {
                    int rowCount = helper.getRowCount();
                    // With zero rows, the values rendered earlier stay on screen.
                    if (rowCount > 0)
                    {
                        Map<String, Object> dataItem = helper.getData().get(0);
                        // Only the first row is rendered, onto this page's own views.
                        mRenderHelper.renderTo(dataItem, HGTBalancePage.this);
                    }
                }
            }
        });
    }

    @Override
    protected void receiveData(Bundle bundle)
    {
        if (null != bundle)
        {
            if (bundle.containsKey(EXTRA_KEY_CURRENCY))
            {
                // Without the key, mCurrency keeps its empty default.
                mCurrency = bundle.getString(EXTRA_KEY_CURRENCY);
            }
        }
    }
}
