/*
 * Shows a list of fund share rows for one goods code. receiveNewData stores the code from the page
 * arguments. requestData runs on resume or from the empty helper's retry, and sends a
 * FundSharePackage only while the page is visible and a code is set. onDataResponse decodes the
 * reply into row maps, and the list wrapper draws them, recoloring each row with the page text
 * color.
 */
package cn.ixrira.page.quote.fund;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.pkg.quote.FundSharePackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;

import com.android.haitong.R;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基金份额
 */
public class FundSharePage extends PageImpl {

    /**
     * Null until an intent carrying "key_goodscode" arrives, and requestData sends nothing while
     * it is null.
     */
    private String mCurrGoodsCode = null;

    private ListView mLvShare = null;

    private Wrapper mShareWrapper = null;

    private InfoEmptyHelper mEmptyHelper = null;

    @Override
    protected void initPage() {
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        // A retry goes through the same visibility and code checks as a resume.
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                requestData();
            }
        });
        mLvShare = (ListView) findViewById(R.id.fundshare_lv_share);
        // Wraps the adapter that the list view already holds, so rows keep its layout and binding
        // while getView adds coloring.
        mShareWrapper = new Wrapper(mLvShare.getAdapter()) {
            @Override
            public View getView(int position, Map<String, Object> map, int layoutId, View view) {
                view.setBackgroundResource(SecurityHome.mItemSelector);
                // Every direct child of a row must be a TextView, because each one is cast without
                // a check.
                int childCount = ((ViewGroup) view).getChildCount();
                for (int i = 0; i < childCount; i++) {
                    TextView tv = (TextView) ((ViewGroup) view).getChildAt(i);
                    tv.setTextColor(mTextColor);
                }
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
            FundSharePackage fsPkg = new FundSharePackage(new QuoteFrameHead((short) 0));
            fsPkg.setGoodsCode(mCurrGoodsCode);
            requestQuote(fsPkg, mEmptyHelper);
        }
    }

    @Override
    protected void receiveNewData(PageIntent intent) {
        if (intent != null && intent.getArguments() != null) {
            Bundle bundle = intent.getArguments();
            // An intent without the key leaves the previous code in place.
            if (bundle.containsKey("key_goodscode")) {
                mCurrGoodsCode = bundle.getString("key_goodscode");
            }
        }
    }

    @Override
    protected void onDataResponse(DataPackageImpl pkg) {
        if (pkg instanceof FundSharePackage) {
            // If no block comes back under this id, nothing is decoded and the list keeps its old
            // rows.
            byte[] data = ((FundSharePackage) pkg).getResponseData(0x0909);
            if (data != null) {
                StructResponse response = new StructResponse(data);
                // The count comes first, then four ints per row in the order date, cqfe, bqsg,
                // bqsh. The loop only counts rows, so with length 2 it runs for i = 1 and then 0
                // and appends the rows in read order.
                int length = response.readShort();
                List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
                for (int i = length - 1; i >= 0; i--) {
                    int date = response.readInt();
                    int cqfe = response.readInt();
                    int bqsg = response.readInt();
                    int bqsh = response.readInt();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("date", String.valueOf(date));
                    map.put("cqfe", String.valueOf(cqfe));
                    map.put("bqsg", String.valueOf(bqsg));
                    map.put("bqsh", String.valueOf(bqsh));
                    // Derived, not read: cqfe 1000, bqsg 200 and bqsh 50 give qmfe 1150.
                    map.put("qmfe", String.valueOf(cqfe + bqsg - bqsh));
                    lst.add(map);
                }
                // Replaces the whole row set instead of appending, so each response shows only its
                // own rows.
                mShareWrapper.updateData(lst);
                mShareWrapper.notifyDataSetChanged();
                response.close();
            }
        }
    }

}
