/*
 * Shows reverse-repo products for one market as a sortable list with an estimated profit per row.
 * The market id is 52 unless the parent RBBHomePage sets it. It decides both the header text and
 * the profit formula. Requests ask for 50 rows from a given offset. onDataResponse parses the
 * binary list row by row, drops rows it cannot show, computes profit and period, sorts the batch
 * and replaces or appends it. The dropped-row count is kept alongside the list so the next offset
 * and the "more" footer match what the server sent. onDataStart and onDataFinish forward progress
 * to the parent's refresh spinner.
 */
package cn.ixrira.page.trade.reversebuyback;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.Goods;
import cn.ixrira.data.RBBProductComparator;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.QuoteInterface;
import cn.ixrira.data.pkg.quote.QuoteListPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.utils.DataUtils;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.SortUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuImgItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 逆回购产品
 *
 */
public class RBBProductPage extends TradeImpl implements QuoteInterface {

    // UI
    private ListView mLvProduct = null;
    private Wrapper mProductWrapper = null;
    private InfoEmptyHelper mEmptyHelper = null;
    private InfoMoreHelper mMoreHelper = null;

    // data
    private int mMerketId = 52;
    // rows received but dropped from the list, counted from the first page
    private int mDroppedCount = 0;

    private TextView mTvProfitHeader = null;
    @Override
    protected void initPage() {
        mTvProfitHeader = (TextView)findViewById(R.id.item_tv_profitheader) ;

        mLvProduct = (ListView) findViewById(R.id.rbbproduct_listview);
        mLvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> view, View v, int pos, long id) {
                // The goodscode in the row map is looked up again so the quote page gets that
                // product's goods type.
                String secCode = (String) mProductWrapper.getItem(pos).get("goodscode");
                Goods goods = getGoodsManager().getGoods(secCode);
                gotoQuote(secCode, goods.getGoodsType());
            }
        });

        mProductWrapper = new Wrapper(mLvProduct.getAdapter()) {
            @SuppressWarnings("unchecked")
            @Override
            public View getView(int position, final Map<String, Object> map, int layoutId,
                    View convertView) {
                // Captured per row so each buy button opens the order page for its own product.
                final String secCode = (String) map.get("goodscode");
                TextView tvBuy = (TextView) convertView.findViewById(R.id.item_tv_buy);
                tvBuy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        // The first two characters of the code are removed before it is passed as
                        // key_goodscode to function 21002.
                        bundle.putString("key_goodscode", secCode.substring(2));
                        FunctionFactory.getInstance().openFunction(getContext(),
                                RBBProductPage.this, "21002", bundle);
                    }
                });
                // Returns convertView without calling super.getView, so this override only wires
                // the buy button.
                return convertView;
            }
        };

        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestData();
            }
        });

        mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The offset counts every row the server has sent: after 50 received with 3
                // dropped, 47 are shown and the next request starts at 47 + 3 = 50.
                requestBBProduct(mProductWrapper.getDataCount() + mDroppedCount, mMoreHelper);
            }
        });

        bindBar(R.id.bbhome_titlebar);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        
        if(mTvProfitHeader != null){
            // Market 52 shows profit per 100,000 and any other market per 1,000, matching the two
            // formulas in onDataResponse.
            if (mMerketId == 52) {
                mTvProfitHeader.setText("10万收益(元)");
            } else {
                mTvProfitHeader.setText("千元收益(元)");
            }
        }

        requestData();
    }

    @Override
    public void requestData() {
        requestBBProduct(0, mEmptyHelper);
    }

    private void requestBBProduct(int startPos, AbstractNetworkHelper helper) {
        QuoteListPackage dataPkg = new QuoteListPackage(new QuoteFrameHead((short) 0));
        dataPkg.setListType(mMerketId);
        dataPkg.setBitFlag(33279);
        // Each request asks for at most 50 rows starting at startPos.
        dataPkg.setPageCount(50);
        dataPkg.setStartPage(startPos);

        requestQuote(dataPkg, helper);
    }

    public void setMarketId(int marketId) {
        mMerketId = marketId;
    }

    @Override
    protected void onDataFinish(DataPackageImpl receivedPkg) {
        // The cast means this page only works while hosted in an RBBHomePage.
        RBBHomePage homePage = (RBBHomePage) getParent();
        homePage.requestFinish();
    }

    @Override
    protected void onDataStart(DataPackageImpl receivedPkg) {
        RBBHomePage homePage = (RBBHomePage) getParent();
        homePage.requestStart();
    }

    @Override
    protected void onDataResponse(DataPackageImpl receivedPkg) {
        if (receivedPkg instanceof QuoteListPackage) {
            QuoteListPackage quoteListPkg = (QuoteListPackage) receivedPkg;

            // If the response has no section 2955, nothing changes on screen.
            byte[] data = quoteListPkg.getResponseData(2955);
            if (data != null) {
                StructResponse listResponse = new StructResponse(data);

                // The header is four shorts read in this order: list type, field bit flags, server
                // total and the number of rows in this batch.
                int listType = listResponse.readShort();
                int bitFlag = listResponse.readShort();
                int total = listResponse.readShort();
                int count = listResponse.readShort();
                Goods goods = null;
                List<Map<String, Object>> goodsLst = new ArrayList<Map<String, Object>>();
     
                int num = 0;
                for (int i = 0; i < count; i++) {
                    String goodsCode = listResponse.readString();
                    goods = getGoodsManager().getGoods(goodsCode);
                    // When a code is unknown, the rest of that row is read into a scratch goods and
                    // discarded so later rows stay aligned, and num counts the dropped row.
                    boolean dropped = false;
                    if (goods == null) {
                        goods = new Goods();
                        dropped = true;
                    }

                    String goodsName = listResponse.readString();
                    goods.setGoodsName(goodsName);

                    if (mMerketId == 52) {
                        // In market 52 only names starting with "gc" are kept. For other rows the
                        // remaining fields are read into a scratch goods before the row is dropped.
                        if (!(goodsName != null && goodsName.toLowerCase().startsWith("gc"))) {
                            goods = new Goods();
                            dropped = true;
                        }
                    }


                    // Every field is read for every row, dropped or not, because the stream has no
                    // row lengths and skipping a read would misalign all later rows.
                    goods.mPriceDecimLen = listResponse.readByte();
                    goods.mGoodsType = listResponse.readByte();

                    goods.mLastPrice = listResponse.readInt();
                    goods.mOpen = listResponse.readInt();
                    goods.mCurrPrice = listResponse.readInt();
                    goods.mHigh = listResponse.readInt();
                    goods.mLow = listResponse.readInt();
                    goods.mAmount = listResponse.readInt();

                    // List type 105 carries one extra short per row, which is read and discarded.
                    if (listType == 105) {
                        listResponse.readShort();
                    }

                    // Each set bit in the response's bitFlag adds its fields in ascending bit
                    // order; only bits 0 to 8, 13 and 15 are read here.
                    if (((bitFlag >>> 0) & 1) != 0) {
                        goods.mVolUnit = listResponse.readShort();
                        goods.mVolume = listResponse.readInt();
                    }

                    if (((bitFlag >>> 1) & 1) != 0) {
                        goods.mNP = listResponse.readInt();
                    }

                    if (((bitFlag >>> 2) & 1) != 0) {
                        goods.mCurrVolume = listResponse.readInt();
                    }

                    if (((bitFlag >>> 3) & 1) != 0) {
                        goods.mLB = listResponse.readShort();
                    }

                    if (((bitFlag >>> 4) & 1) != 0) {
                        goods.mHSL = listResponse.readShort();
                    }

                    if (((bitFlag >>> 5) & 1) != 0) {
                        goods.mZhangSu = listResponse.readShortWithSign();
                    }

                    if (((bitFlag >>> 6) & 1) != 0) {
                        goods.mWB = listResponse.readShortWithSign();
                    }

                    if (((bitFlag >>> 7) & 1) != 0) {
                        goods.mMineNum = listResponse.readByte();
                    }

                    if (((bitFlag >>> 8) & 1) != 0) {
                        goods.mSYL = listResponse.readIntWithSign();
                        goods.mSJL = listResponse.readIntWithSign();
                    }

                    if (((bitFlag >>> 13) & 1) != 0) {
                        goods.mLastCC = listResponse.readInt();
                        goods.mLastClosePrice = listResponse.readInt();
                        goods.mCC = listResponse.readInt();
                        goods.mClosePrice = listResponse.readInt();
                    }

                    if (((bitFlag >>> 15) & 1) != 0) {
                        goods.mMarginFlag = listResponse.readByte();
                    }

                    // Derived after the optional fields, so it is meaningful only when bit 13
                    // supplied both values.
                    goods.mZC = goods.mCC - goods.mLastCC;
                    // Dropped rows are counted only after being fully read, keeping the stream
                    // aligned.
                    if (dropped) {
                        num++;
                        continue;
                    }

                    Map<String, Object> map = goods.toMap();

                    // The period is the last three characters of the name parsed as an integer, so
                    // a name ending in "007" gives 7; a non-numeric ending throws
                    // NumberFormatException.
                    int perid = Integer.parseInt(goodsName.substring(goodsName.length() - 3));
                    double total_profit = 0;
                    if (mMerketId == 52) {
                        // For example, price 250, period 7 and decimal length 3 give 250 × 7 × 3 /
                        // (360 × 3) = 5250 / 1080 ≈ 4.86; the other market uses 365 and an extra
                        // 0.01, giving 52.5 / 1095 ≈ 0.048.
                        total_profit = goods.mCurrPrice * perid * 3 / (360.0F * goods.mPriceDecimLen);
                    } else {
                        total_profit = ((goods.mCurrPrice * perid * 3) * 0.01 / (365.0F * goods.mPriceDecimLen));
                    }

                    // A zero result is shown as "--" in the neutral colour instead of a formatted
                    // amount.
                    if (total_profit == 0) {
                        map.put("total_profit", "--");
                        map.put("total_profit_color", FontUtils.COLOR_EQUAL);
                    } else {
                        map.put("total_profit", DataUtils.formatMoney(total_profit));
                        map.put("total_profit_color", FontUtils.COLOR_RISE);

                    }
                    map.put("period", perid);
                    // price_color is removed from the row map.
                    map.remove("price_color");
                    goodsLst.add(map);
                }

                // Only this batch is sorted, so an appended page is ordered within itself but not
                // merged with earlier rows.
                SortUtils.sort(goodsLst, new RBBProductComparator());
                if (quoteListPkg.getStartPage() == 0) {
                    // A start of 0 means a fresh list, so the dropped count restarts from this
                    // batch alone.
                    mDroppedCount = num;
                    mProductWrapper.updateData(goodsLst);
                } else {
                    mDroppedCount += num;
                    mProductWrapper.appendData(goodsLst);
                }
                mProductWrapper.notifyDataSetChanged();

                // The "more" footer stays visible while total exceeds the rows shown plus the rows
                // dropped (mDroppedCount).
                mMoreHelper.showMore(total > mProductWrapper.getDataCount() + mDroppedCount);
            }
        }
    }
    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // Item id 0 is the back image added in onCreatePageBarMenu, and selecting it closes the
        // page.
        if (itemId == 0) {
            finish();
        }
    }
    @Override
    public boolean onCreatePageBarMenu(int barId, BarMenu menu) {
        // left
        BarMenuImgItem itemLeft = new BarMenuImgItem(0, R.drawable.btn_back);
        itemLeft.setItemPosition("left");
        menu.addItem(itemLeft);

        // title
        BarMenuTextItem itemTitle = new BarMenuTextItem(1, "逆回购行情");
        itemTitle.setItemPosition("center");
        menu.addItem(itemTitle);

        return true;
    }
}
