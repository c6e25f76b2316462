/*
 * Shows a fund's descriptive text. It holds the goods code that FundHome places in each child's
 * new-intent arguments, sends a FundInfoPackage query for that code when the page is visible, and
 * writes the single string read from the reply into one TextView.
 */
package cn.ixrira.page.quote.fund;

import android.os.Bundle;
import android.widget.TextView;

import cn.ixrira.data.pkg.quote.FundInfoPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;

/**
 * <strong>基本信息页面</strong>
 */
public class FundInfoPage extends PageImpl {

    // 当前商品代码
    private String mCurrGoodsCode = null;

    // 基金信息
    private TextView mTvFundInfo = null;

    @Override
    protected void initPage() {
        mTvFundInfo = (TextView) findViewById(R.id.fundinfo_tv_info);
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        requestData();
    }

    @Override
    public void requestData() {
        // Nothing is sent while the page is hidden or before a code has arrived, so a resume that
        // comes before the first dispatch is a no-op.
        if (getUserVisibleHint()) {
            if (mCurrGoodsCode != null) {
                FundInfoPackage pkg = new FundInfoPackage(new QuoteFrameHead((short) 0));
                pkg.setGoodsCode(mCurrGoodsCode);

                // No empty-state helper is passed, unlike FundPositionPage, so this page shows no
                // loading or retry overlay.
                requestQuote(pkg, null);
            }
        }
    }

    @Override
    protected void receiveNewData(PageIntent intent) {
        if (intent != null && intent.getArguments() != null) {
            Bundle bundle = intent.getArguments();

            // 接收当前商品代码
            if (bundle.containsKey(FundHome.EXTRA_KEY_GOODSCODE)) {
                mCurrGoodsCode = bundle.getString(FundHome.EXTRA_KEY_GOODSCODE);
            }
        }
    }

    @Override
    protected void onDataResponse(DataPackageImpl pkg) {
        if (pkg instanceof FundInfoPackage) {
            FundInfoPackage fundInfoPkg = (FundInfoPackage) pkg;

            // The reply block under this key holds one string, shown as is. If the block is
            // absent, the text is left unchanged.
            byte[] bytes = fundInfoPkg.getResponseData(2315);
            if (bytes != null) {
                StructResponse response = new StructResponse(bytes);

                // 基金信息
                String fundInfo = response.readString();
                mTvFundInfo.setText(fundInfo);

                response.close();
            }
        }
    }
}
