/*
 * Displays an account's asset summary and colours its profit fields by sign. requestData sends one
 * trade request with its own progress dialog. The first row of a successful reply is rendered onto
 * the balance area, and then the three profit fields are coloured from the text the render just
 * wrote. Two optional areas open other functions through FunctionFactory, and a handle switches
 * the bottom switcher to its second child. A first-use guide over those three views starts once
 * layout is ready. The two max-value fields are set from outside through updateSH and updateSZ.
 */
package cn.ixrira.page.trade.margin;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.guide.GuideShowingSequence;
import com.gallenia.libs.tangram.helper.DataRenderHelper;

import java.util.Map;

public class MTBalancePage extends TradeImpl {

    public static final String CODE_SHXGED = "SHXGED";
    public static final String CODE_SZXGED = "SZXGED";

    /**
     * Static, so the chosen bottom child is shared by every instance and outlives the page. Once
     * the handle sets it to 1, later pages open on child 1 in initData, and nothing shown sets it
     * back to 0.
     */
    private static int mExtShowIndex = 0;

    /**
     * Used once per successful reply to push row 0 onto the views inside mBalanceArea.
     */
    private DataRenderHelper mRenderHelper = new DataRenderHelper();

    @Override
    protected void initPage() {
        mBottomArea = (ViewSwitcher) findViewById(R.id.balance_bottomarea);
        mIvHandler = (ImageView) findViewById(R.id.balance_iv_handler);
        mIvHandler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mExtShowIndex = 1;
                mBottomArea.setDisplayedChild(mExtShowIndex);
            }
        });

        mBalanceArea = findViewById(R.id.trade_balance);
        mTvSHMaxValue = (TextView) findViewById(R.id.trade_tv_sh_maxvalue);
        mTvSZMaxValue = (TextView) findViewById(R.id.trade_tv_sz_maxvalue);

        mLlAvailableArea = (LinearLayout) findViewById(R.id.balance_ll_available);
        // Both areas are null-checked because the layout may lack them. When present, each opens
        // another function and passes login type 2 in the bundle.
        if (mLlAvailableArea != null) {
            mLlAvailableArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_logintype", 2);
                    FunctionFactory.getInstance().openFunction(getContext(), getParent(), "21023", bundle);
                }
            });
        }
        mLlFetchableArea = (LinearLayout) findViewById(R.id.balance_ll_fetchable);
        if (mLlFetchableArea != null) {
            mLlFetchableArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_logintype", 2);
                    FunctionFactory.getInstance().openFunction(getContext(), getParent(), "21024", bundle);
                }
            });
        }

        mTvProfitAll = (TextView) findViewById(R.id.balance_tv_profitall);
        mTvProfitRZ = (TextView) findViewById(R.id.balance_tv_profitrz);
        mTvProfitRQ = (TextView) findViewById(R.id.balance_tv_profitrq);

    }

    @Override
    protected void initData() {
        // Restores the shared index onto the switcher, which initPage must already have looked up.
        mBottomArea.setDisplayedChild(mExtShowIndex);
    }

    @Override
    public void requestData() {
        requestMarginAssets();
    }

    private void requestMarginAssets() {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // Uses a bare IPackageProxy, so progress, failure tips and all reply checks are handled
        // here directly instead of by a base proxy.
        tradeManager.sendData((byte) 9, (short) 3601, new IPackageProxy() {

            @Override
            public void onSend(TradeDataHelper helper) {
                helper.set("fund_account", "");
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
            public void onRequestFail(String message) {
                showTip(message);
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                } else {
                    int resultCode = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    if (resultCode != 0) {
                        showTip(resultMsg);
                    } else {
                        int rowCount = helper.getRowCount();
                        if (rowCount > 0) {
                            // Only the first row is used. Rendering must come before checkProfit,
                            // because checkProfit colours each field from the text this render
                            // just wrote.
                            mRenderHelper.renderTo((Map) helper.getData().get(0), mBalanceArea);
                            checkProfit(mTvProfitAll);
                            checkProfit(mTvProfitRZ);
                            checkProfit(mTvProfitRQ);
                        }
                    }
                }
            }
        });
    }

    /**
     * Filled in initPage. updateSH, updateSZ and the area listeners guard against null, while the
     * remaining views are used directly.
     */
    private View mBalanceArea = null;
    private TextView mTvSHMaxValue = null;
    private TextView mTvSZMaxValue = null;
    private LinearLayout mLlAvailableArea = null;
    private LinearLayout mLlFetchableArea = null;
    private TextView mTvProfitAll = null;
    private TextView mTvProfitRZ = null;
    private TextView mTvProfitRQ = null;
    private ViewSwitcher mBottomArea = null;
    private ImageView mIvHandler = null;

    /**
     * Public so another component can push the value in. The null check covers calls made before
     * initPage or with a layout lacking this view.
     */
    public void updateSH(String val) {
        if (mTvSHMaxValue != null) {
            mTvSHMaxValue.setText(val);
        }
    }

    public void updateSZ(String val) {
        if (mTvSZMaxValue != null) {
            mTvSZMaxValue.setText(val);
        }
    }

    @Override
    protected void onLayoutReady() {
        showLearn();
    }

    private void showLearn() {
        // The flag is stored before the guide starts, so the guide runs at most once even if it is
        // cancelled or the page is left partway through.
        if (!getDBHelper().getBoolean("LEARN_TRADE_BALANCE_MARGIN", false)) {
            getDBHelper().setBoolean("LEARN_TRADE_BALANCE_MARGIN", true);
            GuideShowingSequence s = GuideShowingFactory.getInstance(getContext()).createSequence();
            // Steps run in the order added: available area, then fetchable area, then the handle.
            s.addSequenceItem(mLlAvailableArea, R.layout.layout_learn_bank2sec, 3, 1);
            s.addSequenceItem(mLlFetchableArea, R.layout.layout_learn_sec2bank, 3, 1);
            s.addSequenceItem(mIvHandler, R.layout.layout_learn_trade_showlimit, 3, 0);
            s.start();
        }
    }

    private void checkProfit(TextView tvProfut) {
        // Text that does not parse, such as "--" or an empty field, leaves profit at 0 and gets
        // the equal colour. For example "12.5" gets the rise colour, "-3" the fall colour and
        // "0.00" the equal colour.
        String strProfit = tvProfut.getText().toString();
        double profit = 0d;
        try {
            profit = Double.parseDouble(strProfit);
        } catch (Exception e) {
        }
        if (profit > 0) {
            tvProfut.setTextColor(FontUtils.COLOR_RISE);
        } else if (profit < 0) {
            tvProfut.setTextColor(FontUtils.COLOR_FALL);
        } else {
            tvProfut.setTextColor(FontUtils.COLOR_EQUAL);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back first dismisses any guide that is showing and consumes the key. Only when no
            // guide is showing does the normal back handling run.
            case KeyEvent.KEYCODE_BACK:
                GuideShowingFactory factory = GuideShowingFactory.getInstance(getContext());
                if (factory.isShowing()) {
                    factory.cancelAll();
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
