/*
 * Shows fund holding structure rows for one goods code. The flow matches the share page:
 * receiveNewData stores the code, and requestData sends a FundStructurePackage only while the page
 * is visible and a code is set. onDataResponse decodes five ints per row and adds the two shares
 * as rates of their sum. The list wrapper recolors both the fixed first column and the scrolling
 * columns of each row.
 */
package cn.ixrira.page.quote.fund;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.pkg.quote.FundStructurePackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.utils.DataUtils;

import com.android.haitong.R;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基金持仓结构
 */
public class FundStructurePage extends PageImpl {

    /**
     * Stays null until an intent with "key_goodscode" arrives; until then requestData sends
     * nothing.
     */
    private String mCurrGoodsCode = null;

    private ListView mLvStrcuture = null;

    private Wrapper mStrcutureWrapper = null;

    private InfoEmptyHelper mEmptyHelper = null;

    @Override
    protected void initPage() {
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        // Retry reuses requestData, so it is skipped while the page is hidden or has no code.
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                requestData();
            }
        });
        mLvStrcuture = (ListView) findViewById(R.id.fundstrcuture_lv_strcuture);
        mStrcutureWrapper = new Wrapper(mLvStrcuture.getAdapter()) {
            @Override
            public View getView(int position, Map<String, Object> map, int layoutId, View view) {
                view.setBackgroundResource(SecurityHome.mItemSelector);
                // Rows must contain a LinearLayout with id item_scrollcontent, and each of its
                // children is cast to TextView.
                LinearLayout scrollContent = (LinearLayout) view.findViewById(R.id.item_scrollcontent);
                int childCount = scrollContent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    TextView tv = (TextView) scrollContent.getChildAt(i);
                    tv.setTextColor(mTextColor);
                }

                // The row's first direct child is colored separately, because it sits outside the
                // scroll content; it must also be a TextView.
                TextView tvChild = (TextView) ((ViewGroup) view).getChildAt(0);
                tvChild.setTextColor(mTextColor);

                return super.getView(position, map, layoutId, view);
            }
        };

    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        requestData();
    }

    /**
     * 请求数据
     */
    @Override
    public void requestData() {
        if (getUserVisibleHint() && mCurrGoodsCode != null) {
            FundStructurePackage fsPkg = new FundStructurePackage(new QuoteFrameHead((short) 0));
            fsPkg.setGoodsCode(mCurrGoodsCode);
            requestQuote(fsPkg, mEmptyHelper);
        }
    }

    @Override
    protected void receiveNewData(PageIntent intent) {
        if (intent != null && intent.getArguments() != null) {
            Bundle bundle = intent.getArguments();
            // Missing key keeps the previously stored code.
            if (bundle.containsKey("key_goodscode")) {
                mCurrGoodsCode = bundle.getString("key_goodscode");
            }
        }
    }

    @Override
    protected void onDataResponse(DataPackageImpl pkg) {
        if (pkg instanceof FundStructurePackage) {
            FundStructurePackage fsPkg = (FundStructurePackage) pkg;
            // With no block under this id, the list is left as it was.
            byte[] data = fsPkg.getResponseData(0x090a);
            if (data != null) {
                StructResponse response = new StructResponse(data);
                // Row count, then per row the ints date, num, avgShare, jgShare, grShare in that
                // order; the descending index only counts rows.
                int length = response.readShort();
                List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
                for (int i = length - 1; i >= 0; i--) {
                    int date = response.readInt();
                    int num = response.readInt();
                    int avgShare = response.readInt();
                    int jgShare = response.readInt();
                    int grShare = response.readInt();

                    // Summed as a float so the divisions below give fractions rather than integer
                    // quotients. When both shares are zero, 0/0 in float is NaN, and that NaN is
                    // what formatRate receives.
                    float all = jgShare + grShare;
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("date", String.valueOf(date));
                    map.put("num", String.valueOf(num));
                    map.put("avgShare", String.valueOf(avgShare));
                    map.put("jgShare", String.valueOf(jgShare));
                    map.put("grShare", String.valueOf(grShare));
                    // Example: jgShare 300 and grShare 700 give all 1000.0, so 0.3 and 0.7 are
                    // passed to formatRate. The two rates add to 1 before formatting.
                    map.put("jgRate", DataUtils.formatRate(jgShare / all));
                    map.put("grRate", DataUtils.formatRate(grShare / all));
                    lst.add(map);
                }
                // The new list replaces the old rows entirely before the refresh.
                mStrcutureWrapper.updateData(lst);
                mStrcutureWrapper.notifyDataSetChanged();
                response.close();
            }
        }
    }

}
