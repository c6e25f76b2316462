/*
 * Shows pages of individual trades for one goods code, 20 at a time. mCurrPosition holds the start
 * index: the previous and next buttons request it minus or plus 20, a resume, quote refresh or
 * retry re-requests it, and the refresh button resets it to 0 first. Each response is decoded from
 * a binary block into rows of time, price and volume with their colours, and the start index it
 * carries overwrites mCurrPosition. While a request is in flight, the empty-state helper also
 * flips the bar's refresh switcher between its idle and loading children.
 */
package cn.ixrira.page.quote.stock;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.Goods;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.TradeDetailPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.utils.DateUtils;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分笔成交页。
 */
public class FenBiPage extends PageImpl implements View.OnClickListener
{
	/** 参数：商品代码。 */
	public static final String EXTRA_KEY_GOODSCODE = "key_goodscode";
	
	/** 从Intent当中获取的商品代码。 */
	private String mGoodsCode = null;
	
	/** 界面助手：主要处理数据接收和无数据时的界面处理。 */
	private InfoEmptyHelper mEmptyHelper = null;
	
	/** 控件：成交的列表。 */
	private ListView mLvTradeDetail = null;
	/** 成交列表的装饰器。 */
	private Wrapper mTradeDetailWrapper = null;
	
	/** 控件：上一页。 */
	private Button mBtnPrev = null;
	/** 控件：下一页。 */
	private Button mBtnNext = null;
	/** 当前成交数据的起始位置。 */
	private int mCurrPosition = 0;
	
	/** 刷新状态的View。 */
	private ViewSwitcher mRefreshView = null;	
	/**每页请求的成交笔数*/
	private final int S_PAGE_SIZE = 20;
	
	/** {@inheritDoc} */
	@Override
	protected void initPage()
	{
		mBtnPrev = (Button)findViewById(R.id.fenbi_btn_prev);
		mBtnPrev.setOnClickListener(this);
		mBtnNext = (Button)findViewById(R.id.fenbi_btn_next);
		mBtnNext.setOnClickListener(this);

		// Child 1 of the refresh switcher shows while a request runs and child 0 once it ends.
		// Both steps are skipped until onPageBarMenuCreated has set the switcher.
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper))
		{
			@Override
			public void onRequestStart(View view)
			{
				super.onRequestStart(view);
				if( mRefreshView != null )
					mRefreshView.setDisplayedChild(1);
			}
			
			@Override
			public void onRequestFinish(View view)
			{
				super.onRequestFinish(view);
				if( mRefreshView != null )
					mRefreshView.setDisplayedChild(0);
			}			
		};
		mEmptyHelper.setOnRetryListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestData();
			}
		});
			
		mLvTradeDetail = (ListView)findViewById(R.id.fenbi_lv_tradedetail);
		// Only adds the item selector background to each row before the base binding.
		mTradeDetailWrapper = new Wrapper(mLvTradeDetail.getAdapter())
		{			
			@Override
			public View getView(int position, Map<String, Object> dataMap, int viewType, View convertView)
			{				
				convertView.setBackgroundResource(mItemSelector);
				return super.getView(position, dataMap, viewType, convertView);
			}
		};
	}
	
	/** {@inheritDoc} */
	@Override
	protected void initData(){}
	
	/** {@inheritDoc} */
	@Override
	protected void onPageResume()
	{
		super.onPageResume();
		requestData();
	}
	
	/** {@inheritDoc} */
	@Override
	public void requestData()
	{
		requestTradeDetail(mCurrPosition);		
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onQuoteRefresh()
	{
		requestData();
	}
	
	/**
	 * 请求成交列表。<br>
	 * 此方法可能由 点击上，下页按钮，行情刷新，手动刷新按钮进行请求。
	 * @param startFrom 数据的开始位置。
	 */
	private void requestTradeDetail(int startFrom)
	{
		// Without a goods code from the bundle, no request is sent.
		if(mGoodsCode == null)
			return;
		
		int from = startFrom;
		// Clamps the start index, so pressing previous at position 5 requests from 0 rather than
		// -15.
		if(from <0)
			from = 0;
		
		TradeDetailPackage pkg = new TradeDetailPackage(new QuoteFrameHead((short) 0));
		pkg.setGoodsCode(mGoodsCode);
		pkg.setStartPage(from);//设置起始的成交下标。
		pkg.setPageCount(S_PAGE_SIZE);//设置每页中多少个成交。
		
		requestQuote(pkg, mEmptyHelper);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void receiveData(Bundle bundle)
	{		
		if(bundle != null && bundle.containsKey(EXTRA_KEY_GOODSCODE))
			mGoodsCode = bundle.getString(EXTRA_KEY_GOODSCODE);
	}
	
	/**{@inheritDoc} */
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		int itemId = menuitem.getItemId();
		switch (itemId)
		{
		case 0:
			finish();
			break;
		}		
	}

	/** {@inheritDoc} */
	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu)
	{
		// Menu item 2 must be a custom item whose view is a ViewSwitcher; its first child acts as
		// the refresh button.
		BarMenuCustomItem menuItem = (BarMenuCustomItem)menu.getItemById(2);
		mRefreshView = (ViewSwitcher)menuItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//更新当前的请求位置为0.
				mCurrPosition = 0;
				//请求。
				requestData();
			}
		});
	}
	
	/**{@inheritDoc} */
	@Override
	protected void onDataResponse(DataPackageImpl dataPkg)
	{
		if(dataPkg instanceof TradeDetailPackage)
		{
			TradeDetailPackage sortedPkg = (TradeDetailPackage)dataPkg;
			byte[] blockData = sortedPkg.getResponseData(2941);
			if(blockData != null)
			{
				StructResponse resp = new StructResponse(blockData);
				Goods good = getGoodsManager().getGoods(sortedPkg.getGoodsCode());
				int marketCode = good.getMarketCode();
				
				try
				{
					// Block layout: a tag byte, the server's start index, a short count, then for
					// each trade three ints, plus one more int when the tag is 1.
					int tag = resp.readByte();
					// The start index from the server replaces the local one, so later paging
					// moves on from where the server's page actually began.
					mCurrPosition = resp.readInt();
					int num = resp.readShort();
					JSONArray dataList = new JSONArray();
					//按倒序放入列表。
					for (int i=num-1;i>=0;i--)
					{
						// Records are placed from index num-1 down to 0, so the first record read
						// ends up last in the list. A record whose JSON building fails leaves its
						// slot unfilled.
						JSONObject data = new JSONObject();
						int date = resp.readInt();
						int tradePrice = resp.readInt();
						int tradeVol = resp.readInt();
						
						if(tag == 1)//多一个int字段，跳过。
						{
							resp.readInt();
						}
						try
						{
							// The arithmetic shift gives -1 when the high bit is set and 0
							// otherwise, and the mask clears that bit to leave the price. For
							// 0x80000000 plus 1234, the sign is -1, the price is 1234 and the
							// volume takes the rise colour.
							int sign = tradePrice>>31;
							tradePrice &= 0x7fffffff;
							// Market codes 7 and 8 keep seconds in the time text; all others show
							// hours and minutes.
							if(marketCode == 7 || marketCode == 8 )
							{
								data.put("time", DateUtils.formatTime(date, "hhmmss"));//时间秒保留。
							}
							else
							{
								data.put("time", DateUtils.formatTime(date, "hhmm"));
							}
							data.put("price", good.getPrice(tradePrice));
							data.put("price_color", good.getPriceColor(tradePrice));
							// A zero volume shows "--" in the neutral colour instead of a signed
							// colour.
							if(tradeVol == 0)
							{
								data.put("vol", "--");
								data.put("vol_color", FontUtils.COLOR_EQUAL);
							}
							else
							{
								data.put("vol", String.valueOf(tradeVol));
								data.put("vol_color", sign==0?FontUtils.COLOR_FALL:FontUtils.COLOR_RISE);
							}
							
							dataList.put(i, data);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					
					// An empty reply at position 0 clears the list. An empty reply at a later
					// position shows a tip and keeps the current page.
					if(num == 0)//一笔数据都没有. 
					{
						if(mCurrPosition == 0)
						{
							mTradeDetailWrapper.updateData(dataList);
							mTradeDetailWrapper.notifyDataSetChanged();
						}
						else
						{
							showTip("\u6ca1\u6709\u66f4\u591a\u6570\u636e\u4e86...");
						}
					}
					else
					{
						mTradeDetailWrapper.updateData(dataList);
						mTradeDetailWrapper.notifyDataSetChanged();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**{@inheritDoc} */
	@Override
	public void onClick(View v)
	{
		// Buttons pass the unclamped neighbouring position; requestTradeDetail clamps it at 0, and
		// paging past the end ends in the empty-reply tip.
		if( v == mBtnPrev )
		{
			requestTradeDetail(mCurrPosition - S_PAGE_SIZE);
		}
		else if( v == mBtnNext )
		{
			requestTradeDetail(mCurrPosition + S_PAGE_SIZE);
		}		
	}
}
