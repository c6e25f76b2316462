/*
 * Shows the detail rows of one trade record and, depending on which function opened the page,
 * offers up to three follow-up buttons. receiveData copies the JSON array text, the title, the OTC
 * trade-type flags and a serialized row map out of the incoming bundle into fields. initData then
 * parses the JSON into the list's Wrapper and, keyed on the inherited mFuncId, sets each button's
 * label, visibility and click target. So receiveData must have filled the fields before initData
 * runs, or the list and buttons see only the empty defaults. Clicks either open another function
 * through FunctionFactory with the goods code, or hand mMap to a fund or OTC page.
 */
package cn.ixrira.page.trade;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.SerializableMap;
import cn.ixrira.page.trade.openfund.OFQuoteListPage;
import cn.ixrira.page.trade.otc.OTCPositionPage;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 交易记录详情页面
 *
 */
public class RecordDetailPage extends TradeImpl {

	/**
	 * Bundle keys read by receiveData; callers opening this page put the record rows, the bar
	 * title and the OTC trade-type flag string under them.
	 */
	public static final String EXTRA_KEY_JSONARRAY = "key_jsonarray";
	public static final String EXTRA_KEY_TITLE = "key_title";
	public static final String EXTRA_KEY_TRADETYPE_FOR_OTC = "key_tradetype_for_otc";

	private ListView mLvRecordDetail = null;
	private Wrapper mRecordDetailWrapper = null;

	/**
	 * Raw JSON array text from the bundle; initData parses it, and it stays empty when the key is
	 * absent.
	 */
	private String mJsonArrString = "";
	private String mTitle = "";
	
	private Button mBtnEntrust = null;
	private Button mBtnOther = null;
	private Button mBtnQuote = null;

	/**
	 * Flag string read by character position in the 21075 branch: index 3 controls 赎回 and index 6
	 * controls 预约赎回, each enabled only when that character is '1'.
	 */
	private String mTradeTypeForOTC = "";

	/**
	 * Taken from mMap's market_code entry and passed with the goods code to the quote lookup.
	 */
	private String mMarketCode = "";
	/**
	 * Row fields from the bundle's key_map; the fund, OTC and regular-investment buttons use it,
	 * and each of those handlers does nothing while it is null.
	 */
	private Map<String,Object> mMap = null;
	
	@Override
	protected void initPage() {
		mLvRecordDetail = (ListView) findViewById(R.id.recorddetail_listview);
		// Row updates go through this Wrapper so initData can replace the list's data and notify
		// it.
		mRecordDetailWrapper = new Wrapper(mLvRecordDetail.getAdapter());

		mBtnEntrust = (Button) findViewById(R.id.recorddetail_btn_entrust);
		mBtnOther = (Button) findViewById(R.id.recorddetail_btn_other);
		mBtnQuote = (Button) findViewById(R.id.recorddetail_btn_quote);
	}

	@Override
	protected void initData() {
		
		// A parse failure is only printed: the list keeps its current rows and the button setup
		// below still runs.
		try {
			JSONArray jsArr = new JSONArray(mJsonArrString);
			mRecordDetailWrapper.updateData(jsArr);
			mRecordDetailWrapper.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// With no function id, or an id matching none of the branches below, no button is changed
		// here.
		if (mFuncId != null) {
			// The 21004, 21091 and 21018 branches share one pattern and differ only in the ids
			// opened: sell goes to 21002, 21089 or 21010 and buy to 21001, 21088 or 21009, each
			// with the goods code under key_goodscode.
			if ("21004".equals(mFuncId)) {
				if(isNormalGoods()){
					//显示【查行情】按钮
					mBtnQuote.setVisibility(View.VISIBLE);
					mBtnQuote.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The listeners read mGoodsCode and mMarketCode when clicked, not when
							// they were attached.
							gotoQuoteBySecCode(mGoodsCode,mMarketCode);
						}
					});
					
					//显示【卖出】按钮
					mBtnEntrust.setVisibility(View.VISIBLE);
					mBtnEntrust.setText("卖出");						
					mBtnEntrust.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("key_goodscode", mGoodsCode);
							FunctionFactory.getInstance().openFunction(getContext(), RecordDetailPage.this, "21002", bundle);
						}
					});
					//显示【买入】按钮
					mBtnOther.setVisibility(View.VISIBLE);
					mBtnOther.setText("买入");						
					mBtnOther.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("key_goodscode", mGoodsCode);
							FunctionFactory.getInstance().openFunction(getContext(), RecordDetailPage.this, "21001", bundle);
						}
					});
				}else{
					//不显示按钮
					mBtnQuote.setVisibility(View.GONE);
					mBtnEntrust.setVisibility(View.GONE);
					mBtnOther.setVisibility(View.GONE);
				}
				
			
			} else if ("21006".equals(mFuncId)) {

				// Only mBtnEntrust is set in this branch; mBtnOther and mBtnQuote are left as they
				// were.
				mBtnEntrust.setVisibility(View.VISIBLE);
				mBtnEntrust.setText("认购");
				mBtnEntrust.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(mMap!=null){
							OFQuoteListPage.gotoOpenFundRG(getContext(),RecordDetailPage.this,mMap);
						}
					}
				});
			} else if ("21007".equals(mFuncId)) {

				mBtnEntrust.setVisibility(View.VISIBLE);
				mBtnEntrust.setText("申购");
				mBtnEntrust.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(mMap!=null){
							OFQuoteListPage.gotoOpenFundSG(getContext(),RecordDetailPage.this,mMap);
						}
					}
				});
			} else if ("21039".equals(mFuncId)) {

				// 21039 offers both fund actions: 认购 on the entrust button and 申购 on the other,
				// each passing mMap to the open-fund page.
				mBtnEntrust.setVisibility(View.VISIBLE);
				mBtnEntrust.setText("认购");
				mBtnEntrust.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(mMap!=null){
							OFQuoteListPage.gotoOpenFundRG(getContext(),RecordDetailPage.this,mMap);
						}
					}
				});
				mBtnOther.setVisibility(View.VISIBLE);
				mBtnOther.setText("申购");
				mBtnOther.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(mMap!=null){
							OFQuoteListPage.gotoOpenFundSG(getContext(),RecordDetailPage.this,mMap);
						}
					}
				});
			} else if("21091".equals(mFuncId)){
				
				if(isNormalGoods()){
					//显示【查行情】按钮
					mBtnQuote.setVisibility(View.VISIBLE);
					mBtnQuote.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							gotoQuoteBySecCode(mGoodsCode,mMarketCode);
						}
					});
					
					//显示【卖出】按钮
					mBtnEntrust.setVisibility(View.VISIBLE);
					mBtnEntrust.setText("卖出");						
					mBtnEntrust.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("key_goodscode", mGoodsCode);
							FunctionFactory.getInstance().openFunction(getContext(), RecordDetailPage.this, "21089", bundle);
						}
					});
					//显示【买入】按钮
					mBtnOther.setVisibility(View.VISIBLE);
					mBtnOther.setText("买入");						
					mBtnOther.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("key_goodscode", mGoodsCode);
							FunctionFactory.getInstance().openFunction(getContext(), RecordDetailPage.this, "21088", bundle);
						}
					});
				}else{
					//不显示按钮
					mBtnQuote.setVisibility(View.GONE);
					mBtnEntrust.setVisibility(View.GONE);
					mBtnOther.setVisibility(View.GONE);
				}
				
				
			}
			else if ("21018".equals(mFuncId)) {
				
				if(isNormalGoods()){
					//显示【查行情】按钮
					mBtnQuote.setVisibility(View.VISIBLE);
					mBtnQuote.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							gotoQuoteBySecCode(mGoodsCode,mMarketCode);
						}
					});
					
					//显示【卖出】按钮
					mBtnEntrust.setVisibility(View.VISIBLE);
					mBtnEntrust.setText("卖出");						
					mBtnEntrust.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("key_goodscode", mGoodsCode);
							FunctionFactory.getInstance().openFunction(getContext(), RecordDetailPage.this, "21010", bundle);
						}
					});
					//显示【买入】按钮
					mBtnOther.setVisibility(View.VISIBLE);
					mBtnOther.setText("买入");		
					mBtnOther.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("key_goodscode", mGoodsCode);
							FunctionFactory.getInstance().openFunction(getContext(), RecordDetailPage.this, "21009", bundle);
						}
					});
				}else{
					//不显示按钮
					mBtnQuote.setVisibility(View.GONE);
					mBtnEntrust.setVisibility(View.GONE);
					mBtnOther.setVisibility(View.GONE);
				}
			
			}
			else if ("21102".equals(mFuncId)) {
				// 21016直接还款
				mBtnEntrust.setVisibility(View.VISIBLE);
				mBtnEntrust.setText("直接还款");						
				mBtnEntrust.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("key_goodscode", mGoodsCode);
						FunctionFactory.getInstance().openFunction(getContext(), RecordDetailPage.this, "21016", bundle);
					}
				});
				//显示【卖券还款】按钮
				mBtnOther.setVisibility(View.VISIBLE);
				mBtnOther.setText("卖券还款");	
				mBtnOther.setOnClickListener(new View.OnClickListener() { 
					
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("key_goodscode", mGoodsCode);
						FunctionFactory.getInstance().openFunction(getContext(), RecordDetailPage.this, "21014", bundle);
					}
				});
				
			} 
			else if ("21103".equals(mFuncId)) {
				// 21015 直接还券				
				mBtnEntrust.setVisibility(View.VISIBLE);
				mBtnEntrust.setText("直接还券");						
				mBtnEntrust.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("key_goodscode", mGoodsCode);
						FunctionFactory.getInstance().openFunction(getContext(), RecordDetailPage.this, "21015", bundle);
					}
				});
				//显示【买券还券】按钮
				mBtnOther.setVisibility(View.VISIBLE);
				mBtnOther.setText("买券还券");							
				mBtnOther.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("key_goodscode", mGoodsCode);
						FunctionFactory.getInstance().openFunction(getContext(), RecordDetailPage.this, "21013", bundle);
					}
				});				
				
			}else if("21075".equals(mFuncId)){
				// Example: with a flag string of "0001001", charAt(3) is '1' so 赎回 is enabled and
				// charAt(6) is '1' so 预约赎回 is enabled; a '0' at either position leaves that button
				// visible but disabled. Both reads need the string to have at least seven
				// characters.
				String flagRedeem = String.valueOf(mTradeTypeForOTC.charAt(3));

				//普通赎回
				mBtnEntrust.setVisibility(View.VISIBLE);
				mBtnEntrust.setText("赎回");
				// A disabled button keeps its listener, but its clicks are not delivered to it.
				mBtnEntrust.setEnabled("1".equals(flagRedeem));
				mBtnEntrust.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mMap!=null){
							OTCPositionPage.gotoRedeem(getContext(),RecordDetailPage.this,mMap);
						}
					}
				});
				String flagYYRedeem = String.valueOf(mTradeTypeForOTC.charAt(6));

				//预约赎回
				mBtnOther.setVisibility(View.VISIBLE);
				mBtnOther.setText("预约赎回");
				mBtnOther.setEnabled("1".equals(flagYYRedeem));
				mBtnOther.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(mMap!=null){
							OTCPositionPage.gotoYYRedeem(getContext(),RecordDetailPage.this,mMap);
						}
					}
				});
			}else if ("21120".equals(mFuncId)) {
				// 21120 and 21121 each show one button that opens 21123 or 21122 with mMap's
				// fund_code under key_fund_code, and hide the other button.
				mBtnEntrust.setVisibility(View.VISIBLE);
				mBtnEntrust.setText("定投");
				mBtnEntrust.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(mMap!=null){
							Bundle bundle = new Bundle();
							// The cast expects fund_code to hold a String; a missing entry puts
							// null into the bundle.
							bundle.putString("key_fund_code", (String)mMap.get("fund_code"));
							FunctionFactory.getInstance().openFunction(getContext(), RecordDetailPage.this, "21123", bundle);
						}
					}
				});
				mBtnOther.setVisibility(View.GONE);
			}else if ("21121".equals(mFuncId)) {
				mBtnEntrust.setVisibility(View.VISIBLE);
				mBtnEntrust.setText("终止定投");
				mBtnEntrust.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(mMap!=null){
							Bundle bundle = new Bundle();
							bundle.putString("key_fund_code", (String)mMap.get("fund_code"));
							FunctionFactory.getInstance().openFunction(getContext(), RecordDetailPage.this, "21122", bundle);
						}
					}
				});
				mBtnOther.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void receiveData(Bundle bundle){
		// super.receiveData runs first; mFuncId and mGoodsCode, which initData reads, are
		// inherited and not assigned in this method.
		super.receiveData(bundle);		
		if (bundle != null) {
			// Each value is copied only when its key is present, so absent keys leave the field
			// defaults (empty strings, null map) in place.
			if (bundle.containsKey(EXTRA_KEY_JSONARRAY)) {
				mJsonArrString = bundle.getString(EXTRA_KEY_JSONARRAY);
			}
			
			if (bundle.containsKey(EXTRA_KEY_TITLE)) {
				mTitle = bundle.getString(EXTRA_KEY_TITLE);
			}

			if (bundle.containsKey(EXTRA_KEY_TRADETYPE_FOR_OTC)) {
				mTradeTypeForOTC = bundle.getString(EXTRA_KEY_TRADETYPE_FOR_OTC);
			}
			
			if (bundle.containsKey("key_map")) {
				SerializableMap map = (SerializableMap) bundle.getSerializable("key_map");
				mMap = map.getMap();
				// mMarketCode changes only when the map exists and holds a market_code entry;
				// otherwise it stays empty.
				if(mMap != null && mMap.containsKey("market_code")){
					mMarketCode = (String) mMap.get("market_code");
				}
			} 
		}
	}

	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// Bar item 1 is expected to be a text item; it is cast and given the title received in the
		// bundle.
		BarMenuTextItem titleItem = (BarMenuTextItem) menu
				.getItemById(1);
		titleItem.getItemView().setText(mTitle);
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		final int mrbItemId = menuitem.getItemId();
		switch (mrbItemId) {
		// Item 0 closes the page; any other item is ignored.
		case 0:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false only when mGoodsCode is exactly SHXGED or SZXGED; any other code, null
	 * included, counts as normal and gets the quote, sell and buy buttons.
	 */
	public boolean isNormalGoods(){
		//所有SHXGED和 SZXGED委托明细不显示卖出、买入按钮
		if(!"SHXGED".equals(mGoodsCode) && !"SZXGED".equals(mGoodsCode)){
			return true;
		}
		return false;
	}
}
