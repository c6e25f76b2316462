/*
 * Shows a client's asset balance for either an ordinary or a margin account, chosen by the bundle
 * passed to receiveData along with a currency. initPage looks up the views and wires the handler
 * and the two clickable amount areas. initData picks the currency icon and name and restores the
 * bottom switcher. requestData sends one of two trade requests; the first returned row is rendered
 * into the balance area and the profit text is then recoloured. onLayoutReady starts a one-time
 * guide, the back key closes that guide before anything else, and the switcher's child index is
 * static, so every instance in the process shares it.
 */
package cn.ixrira.page.trade.common;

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

/**
 * 客户资产页面
 */
public class BalancePage extends TradeImpl {
    /**
     * Bundle key read by receiveData; its string value is matched against CURRENCYS_VALUES in
     * initData and sent as the "currency" field of the ordinary balance request.
     */
    public static final String          EXTRA_KEY_CURRENCY     = "key_currency";          // 币种
    /**
     * Bundle key for a boolean that selects the margin request, the login type passed to the two
     * transfer functions and which guide flag is used.
     */
    public static final String          EXTRA_KEY_IS_MARGIN    = "key_is_margin";         // 是否为信用账户
    public static final String          CODE_SHXGED            = "SHXGED";
    public static final String          CODE_SZXGED            = "SZXGED";

    /**
     * 仅在同一进程内有效的特殊信息
     */
    private static      int             mExtShowIndex          = 0;                       // 底部区域当前显示的子视图

    /**
     * Empty until receiveData supplies one; when no entry of CURRENCYS_VALUES matches it, initData
     * falls back to index 0.
     */
    private             String          mCurrency              = "";                      // 币种
    /**
     * Fills the views under mBalanceArea from one result row map.
     */
    private             DataRenderHelper mRenderHelper         = new DataRenderHelper();  // 渲染帮助类
    private             boolean         mIsMargin              = false;                   // 是否是信用资产

    /**
     * Root view that each successful balance reply is rendered into.
     */
    private             View            mBalanceArea           = null;
    /**
     * Written only through updateSH and updateSZ from outside this class; neither balance request
     * touches these two views.
     */
    private             TextView        mTvSHMaxValue          = null;
    private             TextView        mTvSZMaxValue          = null;


    private             ImageView       mIvIcon                = null;
    private             TextView        mTvCurrency               = null;
    /**
     * CURRENCY_ICONS and CURRENCY_NAMES are parallel arrays indexed by the position found in
     * CURRENCYS_VALUES, so index 1 gives the second icon and the name "港币(HK$)".
     */
    private             int[]           CURRENCY_ICONS         = {R.drawable.icon_currency_cn, R.drawable.icon_currency_hk, R.drawable.icon_currency_usa};
    private             String[]        CURRENCY_NAMES         = {"人民币(¥)", "港币(HK$)", "美元($)"};

    private             LinearLayout    mLlAvailableArea       = null;                    // 可用金额区域
    private             LinearLayout    mLlFetchableArea       = null;                    // 取现金额区域
    /**
     * Its text is filled by the render step and then read back by checkProfit to choose a colour.
     */
    private             TextView        mTvProfit              = null;                    // 盈亏

    /**
     * Child 0 is shown until the handler is tapped, after which child 1 is shown.
     */
    private             ViewSwitcher    mBottomArea            = null;
    private             ImageView       mIvHandler             = null;

    @Override
    protected void initPage() {
        mBottomArea = (ViewSwitcher) findViewById(R.id.balance_bottomarea);

        mIvHandler = (ImageView) findViewById(R.id.balance_iv_handler);
        // Tapping the handler switches to child 1 and records it in the static index, so a later
        // instance also opens with child 1; nothing in this class switches back to 0.
        mIvHandler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExtShowIndex = 1;
                mBottomArea.setDisplayedChild(1);
            }
        });

        mBalanceArea = findViewById(R.id.trade_balance);
        mTvSHMaxValue = (TextView) findViewById(R.id.trade_tv_sh_maxvalue);
        mTvSZMaxValue = (TextView) findViewById(R.id.trade_tv_sz_maxvalue);

        mIvIcon = (ImageView) findViewById(R.id.balance_iv_icon);
        mTvCurrency = (TextView) findViewById(R.id.balance_iv_currency);

        mLlAvailableArea = (LinearLayout) findViewById(R.id.balance_ll_available);
        // The area may be absent from the layout, so the listener is attached only when the view
        // is found; the fetchable area below is handled the same way.
        if (mLlAvailableArea != null) {
            mLlAvailableArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The login type passed along is 2 for margin accounts and 1 for ordinary
                    // ones, the same mapping the fetchable area uses.
                    if (mIsMargin) {
                        bundle.putInt("key_logintype", 2);
                    } else {
                        bundle.putInt("key_logintype", 1);
                    }

                    // Opens function "21023" on the parent with that bundle; the fetchable area
                    // does the same with "21024".
                    FunctionFactory.getInstance().openFunction(getContext(), getParent(), "21023", bundle);
                }
            });
        }

        mLlFetchableArea = (LinearLayout) findViewById(R.id.balance_ll_fetchable);
        if (mLlFetchableArea != null) {
            mLlFetchableArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    if (mIsMargin) {
                        bundle.putInt("key_logintype", 2);
                    } else {
                        bundle.putInt("key_logintype", 1);
                    }

                    FunctionFactory.getInstance().openFunction(getContext(), getParent(), "21024", bundle);
                }
            });
        }

        mTvProfit = (TextView) findViewById(R.id.balance_tv_profit);
    }

    @Override
    protected void initData() {
        // 判断币种
        int index = 0;
        // Linear search where the first match wins; an unknown or empty currency keeps index 0, so
        // it shows the first icon and "人民币(¥)".
        for (int i=0; i<CURRENCYS_VALUES.length; i++) {
            if (CURRENCYS_VALUES[i].equals(mCurrency)) {
                index = i;
                break;
            }
        }

        mIvIcon.setImageResource(CURRENCY_ICONS[index]);
        mTvCurrency.setText(CURRENCY_NAMES[index]);

        // Restores the static switcher index, so once any instance has been expanded, new
        // instances open with child 1.
        mBottomArea.setDisplayedChild(mExtShowIndex);
    }

    @Override
    public void requestData() {
        // mIsMargin comes from receiveData, so the bundle must be delivered before the request is
        // sent; without it the ordinary request is used.
        if (mIsMargin) {
            requestMarginBalance();
        } else {
            requestCommonBalance();
        }
    }

    /**
     * 普通账户余额
     */
    private void requestCommonBalance() {
        TradeManager manager = TradeManager.getInstance(getContext());
        // Request 3201 carries only the currency; progress is shown on start and dismissed on
        // finish, and a failure message is shown as a tip.
        manager.sendData((short) 3201, new IPackageProxy() {

            @Override
            public void onSend(TradeDataHelper helper) {
                helper.set("currency", mCurrency);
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
            public void onRequestFail(String msg) {
                showTip(msg);
            }

            @Override
            public void onReceive(TradeDataHelper data) {
                // Two-level check: a non-zero response code is reported first, then a non-zero
                // result code; only when both are 0 is the data used.
                int ret = data.getResponseCode();
                String msg = data.getResponseMsg();
                if (ret != 0) {
                    showTip(msg);
                } else {
                    int error = data.getResultCode();
                    msg = data.getResultMsg();
                    if (error != 0) {
                        showTip(msg);
                    } else {
                        int rowCount = data.getRowCount();
                        // Only the first row is rendered; with zero rows the balance views keep
                        // whatever they showed before.
                        if (rowCount > 0) {
                            mRenderHelper.renderTo((Map) data.getData().get(0), mBalanceArea);
                            // Must follow renderTo, because it colours whatever profit text the
                            // render has just written.
                            checkProfit();
                        }
                    }
                }
            }
        });
    }

    /**
     * 融资融券账户余额
     */
    private void requestMarginBalance() {
        TradeManager manager = TradeManager.getInstance(getContext());

        // 获取数据
        manager.sendData((byte) 9, (short) 3603, new IPackageProxy() {

            @Override
            public void onSend(TradeDataHelper packet) {
                packet.set("fund_account", "");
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
            public void onRequestFail(String msg) {
                showTip(msg);
            }

            @Override
            public void onReceive(TradeDataHelper data) {
                int ret = data.getResponseCode();
                String msg = data.getResponseMsg();
                if (ret != 0) {
                    showTip(msg);
                } else {
                    int error = data.getResultCode();
                    msg = data.getResultMsg();
                    if (error != 0) {
                        showTip(msg);
                    } else {
                        int rowCount = data.getRowCount();
                        if (rowCount > 0) {
                            mRenderHelper.renderTo((Map) data.getData().get(0), mBalanceArea);
                            checkProfit();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void receiveData(Bundle data) {
        // Each key is applied only when present, so a bundle without it keeps the current value,
        // initially "" and false.
        if (data != null) {
            if (data.containsKey(EXTRA_KEY_CURRENCY)) {
                mCurrency = data.getString(EXTRA_KEY_CURRENCY);
            }

            if (data.containsKey(EXTRA_KEY_IS_MARGIN)) {
                mIsMargin = data.getBoolean(EXTRA_KEY_IS_MARGIN);
            }
        }
    }


    /**
     * 更新上海最大数
     * @param val   最大数
     */
    public void updateSH(String val) {
        // Guarded because this may be called before initPage has looked the view up, or when the
        // layout lacks it; updateSZ is guarded the same way.
        if (mTvSHMaxValue != null) {
            mTvSHMaxValue.setText(val);
        }
    }

    /**
     * 更新深圳最大数
     * @param val   最大数
     */
    public void updateSZ(String val) {
        if (mTvSZMaxValue != null) {
            mTvSZMaxValue.setText(val);
        }
    }

    @Override
    protected void onLayoutReady() {
        showLearn();
    }

    /**
     * Shows a one-time guide per account type, using a separate flag for margin and ordinary
     * accounts. The flag is written before the sequence starts, so the guide does not return even
     * if it is cancelled with the back key. Margin accounts get three steps (available area,
     * fetchable area and handler), and ordinary accounts get those three plus the balance area.
     */
    private void showLearn() {
        if (mIsMargin) {

            // 融资融券，只出现快速转帐按钮、是否展开最大数按钮
            if (!getDBHelper().getBoolean("LEARN_TRADE_BALANCE_MARGIN", false)) {
                getDBHelper().setBoolean("LEARN_TRADE_BALANCE_MARGIN", true);

                GuideShowingSequence sequence = GuideShowingFactory.getInstance(getContext()).createSequence();

                // 快速转帐按钮
                sequence.addSequenceItem(mLlAvailableArea, R.layout.layout_learn_bank2sec, 3, 1);
                sequence.addSequenceItem(mLlFetchableArea, R.layout.layout_learn_sec2bank, 3, 1);
                sequence.addSequenceItem(mIvHandler, R.layout.layout_learn_trade_showlimit, 3, 0);

                sequence.start();


            }
        } else {

            // 普通账户，包括快速转帐按钮、是否展开最大数按钮、切换币种
            if (!getDBHelper().getBoolean("LEARN_TRADE_BALANCE_COMMON", false)) {
                getDBHelper().setBoolean("LEARN_TRADE_BALANCE_COMMON", true);

                GuideShowingSequence sequence = GuideShowingFactory.getInstance(getContext()).createSequence();

                // 快速转帐按钮
                sequence.addSequenceItem(mLlAvailableArea, R.layout.layout_learn_bank2sec, 3, 1);
                sequence.addSequenceItem(mLlFetchableArea, R.layout.layout_learn_sec2bank, 3, 1);
                sequence.addSequenceItem(mIvHandler, R.layout.layout_learn_trade_showlimit, 3, 0);

                // 币种
                sequence.addSequenceItem(mBalanceArea, R.layout.layout_learn_trade_switchcurrency, 0, 2);

                sequence.start();
            }
        }

    }

    /**
     * Parses the profit text as a double: positive values use the rise colour, negative values the
     * fall colour, and zero or unparsable text the equal colour. For example, "12.50" is rise,
     * "-3" is fall, and "--" fails to parse, stays 0 and is equal.
     */
    private void checkProfit() {
        // 盈利判断
        String strProfit = mTvProfit.getText().toString();
        double profit = 0;
        try {
            profit = Double.parseDouble(strProfit);
        } catch (Exception e) {
            // 无法解析时按0处理
        }
        if (profit > 0) {
            mTvProfit.setTextColor(FontUtils.COLOR_RISE);
        } else if (profit < 0) {
            mTvProfit.setTextColor(FontUtils.COLOR_FALL);
        } else {
            mTvProfit.setTextColor(FontUtils.COLOR_EQUAL);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            GuideShowingFactory factory = GuideShowingFactory.getInstance(getContext());
            // Back first dismisses any guide that is showing and consumes the key; the page's
            // normal back handling runs only when no guide is showing.
            if (factory.isShowing()) {
                factory.cancelAll();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
