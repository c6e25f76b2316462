/*
 * Keeps a list of goods codes and a current index from its start bundle, using the same key
 * strings as FundHome, and closes itself when bar item 0 is chosen. Its page and data setup hooks
 * do nothing.
 */
package cn.ixrira.page.quote.fund;

import android.os.Bundle;

import cn.ixrira.page.PageImpl;

import com.gallenia.libs.bar.BarMenuItem;

import java.util.ArrayList;
import java.util.List;

public class FundPage extends PageImpl {

    // Extra参数，商品代码列表
    public static final String EXTRA_KEY_GOODSLIST = "key_goodslist";
    // Extra参数，列表索引
    public static final String EXTRA_KEY_LISTINDEX = "key_listindex";

    // 商品代码列表
    private List<String> mLstGoodsCode = new ArrayList<>();
    // 当前索引
    private int mCurrIndex = 0;

    @Override
    protected void initPage() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void receiveData(Bundle bundle) {
        if (bundle != null) {
            // 列表索引
            if (bundle.containsKey(EXTRA_KEY_LISTINDEX)) {
                // A missing key leaves the field at its previous value, and a null list leaves the
                // stored codes untouched.
                mCurrIndex = bundle.getInt(EXTRA_KEY_LISTINDEX);
            }
            // 商品代码列表
            if (bundle.containsKey(EXTRA_KEY_GOODSLIST)) {
                List<String> lstGoodsCode = bundle.getStringArrayList(EXTRA_KEY_GOODSLIST);
                if (lstGoodsCode != null) {
                    mLstGoodsCode.clear();
                    mLstGoodsCode.addAll(lstGoodsCode);
                }
            }
        }
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem item) {
        // Only id 0 finishes the page; every other id falls through to the empty default.
        int action = item.getItemId();
        switch (action) {
        // 当点击返回时，结束页面
        case 0:
            finish();
            break;

        default:
            break;
        }
    }
}
