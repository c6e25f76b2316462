/*
 * Shows a two-sided ranking list: the falling side fills the left half of each row and the rising
 * side fills the right half. requestData sends two list requests for the current rank type, one
 * per sort order, and onDataResponse parses each reply into that side's list. Once both lists hold
 * data of equal length, the rows are merged so one row carries both sides, and tapping either half
 * opens that stock's quote. Goods parsed from replies are written into the shared goods cache.
 */
package cn.ixrira.page.quote.stock;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.ixrira.data.Goods;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.QuoteListPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;

import com.android.haitong.R;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 简单排行榜
 */
public class SimpleRankPage extends PageImpl {

	/**
	 * key-value<br>
	 * value-String:排行榜类型
	 */
	public static final String EXTRA_KEY_RANKTYPE = "key_ranktype";

	/**
	 * Rank type keys taken by setRankType; requestRank maps each one to the list, rank and flag
	 * settings of the request package.
	 */
	public static final String TYPE_ZD = "zd";
	public static final String TYPE_ZD_5MIN = "zd_5min";
	/** 板块  */
	public static final String TYPE_ZD_BK = "zd_bk";
	
	private ListView mLvRank = null;
	private Wrapper mRankWrapper = null;
	
	/**
	 * Defaults to TYPE_ZD; a change through setRankType only takes effect on the next requestData.
	 */
	private String mCurrRankType = TYPE_ZD;
	
	private InfoEmptyHelper mEmptyHelper = null;
	/**
	 * Both lists persist between replies, so a fresh reply for one side is merged with whatever
	 * the other side last held.
	 */
	private List<Map<String, Object>> mLstFallGoods = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> mLstRiseGoods = new ArrayList<Map<String, Object>>();
	
	@Override
	protected void initPage() {
		
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				requestData();
			}
		});
		// 绑定相关控件
		mLvRank = (ListView) findViewById(R.id.simplerank_listview);
		// Each row has two clickable halves. The left half uses code1 from the falling list, and
		// the right half uses code2 from the rising list.
		mRankWrapper = new Wrapper(mLvRank.getAdapter()){

			@Override
			public View getView(int position, final Map<String, Object>map, int layoutId, View view) {
				final String code1 = (String)map.get("code1");
				LinearLayout leftview = (LinearLayout)view.findViewById(R.id.item_leftpart);
				leftview.setBackgroundResource(mItemSelector);
				leftview.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						gotoQuote(code1);
					}
				});
				
				final String code2 = (String)map.get("code2");
				final LinearLayout rightview = (LinearLayout)view.findViewById(R.id.item_rightpart);
				rightview.setBackgroundResource(mItemSelector);
				rightview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoQuote(code2);
					}
				});
				
				return super.getView(position, map, layoutId, view);
			}
			
		};
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// 显示Page的时候
		requestData();
	}

	@Override
	public void requestData() {
		// 刷新数据
		requestRank(mCurrRankType, 1);
		// Sort 1 fills the rising list and sort 0 fills the falling list; the replies may arrive
		// in either order.
		requestRank(mCurrRankType, 0);
		
	}

	/**
	 * A rank type matching none of the three constants sends the package without calling any of
	 * its setters.
	 */
	private void requestRank(String rankType, int sortType){
		
		QuoteListPackage quotePkg = new QuoteListPackage(new QuoteFrameHead((short) 0));

		if(TYPE_ZD.equals(rankType)){
			quotePkg.setListType(0);
			quotePkg.setRankType(1);
			quotePkg.setSortType(sortType);
			
		}else if(TYPE_ZD_5MIN.equals(rankType)){

			quotePkg.setListType(0);
			quotePkg.setRankType(25);
			// 32 is 1 << 5, which is the bit the reply parser tests to read the extra signed short
			// into mZhangSu.
			quotePkg.setBitFlag(32);
			quotePkg.setSortType(sortType);
			
		}else if(TYPE_ZD_BK.equals(rankType)){
			quotePkg.setListType(105);
			quotePkg.setRankType(1);
			quotePkg.setSortType(sortType);
			
		}
		requestQuote(quotePkg, mEmptyHelper);
	}
	
	public void setRankType(String rankType){
		mCurrRankType = rankType;
	}
	
	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		// 收到数据包后的回调
		
		if(pkg instanceof QuoteListPackage){
			
			QuoteListPackage responsePkg = (QuoteListPackage)pkg;
			
			// The reply is parsed only when this data block is present; otherwise nothing changes.
			byte[] responseData = responsePkg.getResponseData(2955);
			try {
				if (responseData != null) {
					StructResponse responseStruct = new StructResponse(responseData);
					// 变量内容以协议为准
					int listType = responseStruct.readShort();
					int bitFlag = responseStruct.readShort();
					responseStruct.readShort();
					// The header is four shorts: list type, bit flag, one ignored value and the
					// item count that bounds the loop below.
					int listCount = responseStruct.readShort();
					
					// The side is taken from the request package's sort type, not from the reply
					// body.
					final int sortType = responsePkg.getSortType();
					Map<String, Object> map = null;
					
					if(sortType == 0){
						mLstFallGoods.clear();
						
						for (int index = 0; index < listCount; index++) {
							// The field reads must follow the reply's order exactly, because any
							// skipped or extra read shifts every later item.
							Goods goods = getGoodsManager().getGoods(responseStruct.readString());
							goods.setGoodsName(responseStruct.readString());
							goods.mPriceDecimLen = responseStruct.readByte();
							goods.mGoodsType = responseStruct.readByte();
							goods.mLastPrice = responseStruct.readInt();
							goods.mOpen = responseStruct.readInt();
							goods.mCurrPrice = responseStruct.readInt();
							goods.mHigh = responseStruct.readInt();
							goods.mLow = responseStruct.readInt();
							goods.mVolume = responseStruct.readInt();
							
							if(listType == 105){
								// 板块列表多一个字段, 跳过
								responseStruct.readShort();
							}
							
							// Checks bit 5 of the flag; for example, a flag of 32 gives (32 >>> 5)
							// & 1 = 1, so the signed short is read.
							if (((bitFlag >>> 5) & 1) != 0){
								// 涨速
								goods.mZhangSu = responseStruct.readShortWithSign();
							}
							map = new HashMap<String, Object>();

							// The 5-minute ranking shows the speed value where the other types
							// show the percent change; both use the same zf keys.
							if (mCurrRankType.equals(TYPE_ZD_5MIN)) {
								map.put("name1", goods.getGoodsName());
								map.put("code1", goods.getGoodsCode());
								map.put("zf1", goods.getZhangSu());
								map.put("zf1_color", goods.getZhangSuColor());
								mLstFallGoods.add(map);
							} else {
								map.put("name1", goods.getGoodsName());
								map.put("code1", goods.getGoodsCode());
								map.put("zf1", goods.getZF());
								map.put("zf1_color", goods.getZFColor());
								mLstFallGoods.add(map);
							}
						}
					}else{
						mLstRiseGoods.clear();
						for (int index = 0; index < listCount; index++) {
							Goods goods = getGoodsManager().getGoods(responseStruct.readString());
							goods.setGoodsName(responseStruct.readString());
							goods.mPriceDecimLen = responseStruct.readByte();
							goods.mGoodsType = responseStruct.readByte();
							goods.mLastPrice = responseStruct.readInt();
							goods.mOpen = responseStruct.readInt();
							goods.mCurrPrice = responseStruct.readInt();
							goods.mHigh = responseStruct.readInt();
							goods.mLow = responseStruct.readInt();
							goods.mVolume = responseStruct.readInt();
							
							if(listType == 105){
								// 板块列表多一个字段, 跳过
								responseStruct.readShort();
							}
							
							if (((bitFlag >>> 5) & 1) != 0){
								// 涨速
								goods.mZhangSu = responseStruct.readShortWithSign();
							}
							map = new HashMap<String, Object>();
							
							if (mCurrRankType.equals(TYPE_ZD_5MIN)) {
								map.put("name2", goods.getGoodsName());
								map.put("code2", goods.getGoodsCode());
								map.put("zf2", goods.getZhangSu());
								map.put("zf2_color", goods.getZhangSuColor());
								mLstRiseGoods.add(map);
							} else {
								map.put("name2", goods.getGoodsName());
								map.put("code2", goods.getGoodsCode());
								map.put("zf2", goods.getZF());
								map.put("zf2_color", goods.getZFColor());
								
								mLstRiseGoods.add(map);
							}
							
						}

					}
					
					// Closes the reader before the lists are merged.
					responseStruct.close();
				

					
					int sizeZD = mLstRiseGoods.size();
					int sizeZF = mLstFallGoods.size();

					// With 10 items on each side, this builds 10 rows, each with the *1 keys from
					// the falling list and the *2 keys from the rising list; the keys never
					// overlap, so putAll loses nothing. If both sides have data but their sizes
					// differ, the wrapper keeps its previous data.
					if(sizeZD > 0 && sizeZF > 0 ){
						if(sizeZD == sizeZF){

							List<Map<String, Object>> lstGoods = new ArrayList<Map<String, Object>>();
							for (int index = 0; index < sizeZD; index++) {
								map = new HashMap<String, Object>();
								map.putAll(mLstRiseGoods.get(index));
								map.putAll(mLstFallGoods.get(index));
								lstGoods.add(map);
							}
							mRankWrapper.updateData(lstGoods);
						}
					}else if(sizeZD > 0){
						mRankWrapper.updateData(mLstRiseGoods);
					}else if(sizeZF > 0){
						mRankWrapper.updateData(mLstFallGoods);
					}
						
					mRankWrapper.notifyDataSetChanged();
				
				}
				
			} catch (Exception e) {
				// Any parse error is only printed, and the lists may be left partly filled.
				e.printStackTrace();
			}
		}
	}
	
	
	
}
