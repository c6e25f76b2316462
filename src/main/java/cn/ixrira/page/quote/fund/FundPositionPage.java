/*
 * Lists a fund's stock holdings. It takes the goods code from its new-intent arguments, queries
 * FundPositionPackage for that code whenever it resumes while visible or the user taps retry, and
 * turns each returned record into a row map for the list's Wrapper adapter. The InfoEmptyHelper
 * around the list is passed to each request, and its retry button calls requestData again.
 */
package cn.ixrira.page.quote.fund;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.pkg.quote.FundInfoPackage;
import cn.ixrira.data.pkg.quote.FundPositionPackage;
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

public class FundPositionPage extends PageImpl {

    // 当前商品代码
    private String mCurrGoodsCode = null;

    // Position列表
    private ListView mLvPosition = null;
    // 持股数据适配器
    private Wrapper mPositionWrapper = null;

    // 辅助图层
    private InfoEmptyHelper mEmptyHelper = null;

    @SuppressWarnings("unchecked")
    @Override
    protected void initPage() {
        // 初始化辅助图层
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });

        mLvPosition = (ListView) findViewById(R.id.fundposition_lv_position);
        // Runs for every row: it sets the selector background and paints each direct child with
        // mTextColor, then lets the base Wrapper bind the data. The cast requires every child of
        // the row layout to be a TextView.
        mPositionWrapper = new Wrapper(mLvPosition.getAdapter()) {
            @Override
            public View getView(int position, Map<String, Object> data, int layout, View convertView) {
                // 设置选中时背景图片
                convertView.setBackgroundResource(SecurityHome.mItemSelector);

                // 设置字体颜色
                ViewGroup vgItem = (ViewGroup) convertView;
                int count = vgItem.getChildCount();
                for (int i = 0; i < count; i++) {
                    TextView tv = (TextView) vgItem.getChildAt(i);
                    tv.setTextColor(mTextColor);
                }

                return super.getView(position, data, layout, convertView);
            }
        };
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        requestData();
    }

    /**
     * Sends nothing while the page is hidden or before a code has been received. mEmptyHelper goes
     * along with each query.
     */
    @Override
    public void requestData() {
        if (getUserVisibleHint()) {
            if (mCurrGoodsCode != null) {
                FundPositionPackage pkg = new FundPositionPackage(new QuoteFrameHead((short) 0));
                pkg.setGoodsCode(mCurrGoodsCode);

                requestQuote(pkg, mEmptyHelper);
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
        if (pkg instanceof FundPositionPackage) {
            FundPositionPackage fundInfoPkg = (FundPositionPackage) pkg;

            // The block holds a short count followed by that many records. A missing block leaves
            // the list as it was.
            byte[] bytes = fundInfoPkg.getResponseData(2312);
            if (bytes != null) {
                StructResponse response = new StructResponse(bytes);

                // 数量
                int dataNum = response.readShort() - 1;
                String GoodsCode = null; // String
                String GoodsName = null; // String
                int lastCg = 0; // int
                int cg = 0; // int
                int zjj = 0; // int
                int zlt = 0; // int

                List<Map<String, Object>> lstItem = new ArrayList<Map<String, Object>>();
                // 数据解析
                for (int i = dataNum; i >= 0; i--) {
                    // dataNum is the count minus one, and the loop counts down to 0, so it reads
                    // exactly count records. A count of 3 gives dataNum 2 and i = 2, 1, 0; a count
                    // of 0 gives -1 and no records. Each record is two strings then four ints,
                    // read in this fixed order. Rows are appended in arrival order despite the
                    // descending counter.
                    GoodsCode = response.readString();
                    GoodsName = response.readString();
                    lastCg = response.readInt();
                    cg = response.readInt();
                    zjj = response.readInt();
                    zlt = response.readInt();

                    // 设置数据
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("GoodsCode", GoodsCode);
                    data.put("GoodsName", GoodsName);
                    // The four ints are stored as decimal strings, so every value in a row map is
                    // a String.
                    data.put("lastCg", String.valueOf(lastCg));
                    data.put("cg", String.valueOf(cg));
                    data.put("zjj", String.valueOf(zjj));
                    data.put("zlt", String.valueOf(zlt));
                    // Each map is one row. After the loop, the whole list goes to updateData, so a
                    // count of 0 hands the wrapper an empty list.
                    lstItem.add(data);
                }

                // 更新数据
                mPositionWrapper.updateData(lstItem);
                // 通知数据更新
                mPositionWrapper.notifyDataSetChanged();

                response.close();
            }
        }
    }
}
