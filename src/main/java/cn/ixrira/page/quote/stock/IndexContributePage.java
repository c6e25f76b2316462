/*
 * Shows an index's constituent ranking as two side-by-side columns, filled by two requests in a
 * row. requestData asks for sort type 1, whose response builds fresh rows holding the code1 family
 * of values. When that package finishes, onDataFinish requests sort type 0, whose response writes
 * the code2 family into the rows already present; only then does the pull-to-refresh end. Resume,
 * retry and pull-to-refresh all restart from sort type 1. Tapping either half of a row closes the
 * page and opens the quote for that half's code.
 */
package cn.ixrira.page.quote.stock;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixrira.data.pkg.quote.IndexContributePackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 指数贡献排名页。
 */
public class IndexContributePage extends PageImpl
{
	/** 参数：指数代码。 */
	public static final String EXTRA_KEY_GOODSCODE = "key_goodscode";
	
	/** 控件：指数贡献排序的列表。 */
	private RefreshListView mLvRank = null;
	/** 排序列表的装饰器。 */
	private Wrapper mRankWrapper = null;	
	/** 界面助手：主要处理数据接收和无数据时的界面处理。 */
	private InfoEmptyHelper mEmptyHelper = null;
	/** 显示 涨幅格式化 数字的格式化器。 */
	private DecimalFormat mZFFormater = new DecimalFormat("0.00%");
	/** 点标准数字的格式化器。 */
	private DecimalFormat mPointFormater = new DecimalFormat("0.00");
	/** 从Intent当中获取的指数代码。 */
	private String mGoodsCode = null;
	
	/** {@inheritDoc} */
    @Override
    protected void initPage()
    {
    	mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
    	mEmptyHelper.setOnRetryListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v)
			{
				requestData();
			}
		});
    	
    	mLvRank = (RefreshListView)findViewById(R.id.indexcontribute_listview);
    	// beforeRefresh stamps the pull header with the current refresh time, and onRefresh
    	// restarts the two-step request.
    	mLvRank.setOnRefreshListener(new RefreshListView.OnRefreshListener()
    	{			
			@Override
			public void onRefresh()
			{
				requestData();
			}			
			
			@Override
			public void beforeRefresh()
			{
				mLvRank.updateRefreshDate("\u66f4\u65b0\u65f6\u95f4:" + getCurrRefreshTime());
			}
			
			@Override
			public void afterRefresh()
			{
				
			}
		});
    	mRankWrapper = new Wrapper(mLvRank.getAdapter())
		{			
			/** {@inheritDoc} */
			@Override
			public View getView(int position, Map<String, Object> dataMap, int viewType, View convertView)
			{
				// Click listeners are set again on every bind, so a recycled row always opens the
				// codes of the row it now shows.
				final String code1 = (String)dataMap.get("code1");
				LinearLayout leftpart = (LinearLayout) convertView.findViewById(R.id.item_leftpart);
				leftpart.setBackgroundResource(mItemSelector);
				TextView tvName1 =  (TextView) convertView.findViewWithTag("name1");
				tvName1.setTextColor(mTextColor);
				leftpart.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						finish();
						gotoQuote(code1);
					}					
				});
				
				final String code2 = (String)dataMap.get("code2");
				TextView tvName2 =  (TextView) convertView.findViewWithTag("name2");
				tvName2.setTextColor(mTextColor);
				LinearLayout rightpart = (LinearLayout)convertView.findViewById(R.id.item_rightpart);
				rightpart.setBackgroundResource(mItemSelector);
				rightpart.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						finish();
						gotoQuote(code2);
					}					
				});
				
				return super.getView(position, dataMap, viewType, convertView);
			}
		};    	
    }
    
    /** {@inheritDoc} */
	@Override
	protected void receiveData(Bundle bundle)
	{		
		if(bundle != null && bundle.containsKey(EXTRA_KEY_GOODSCODE))
			mGoodsCode = bundle.getString(EXTRA_KEY_GOODSCODE);
	}
	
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
    	// Always starts with sort type 1, because only that response creates rows; the sort type 0
    	// response can only fill rows that already exist.
    	requestIndexContribute(1);
    }
    
    /**
     * 请求指数贡献数据。
     * @param sortType 数据的排序类型。
     */
    private void requestIndexContribute(int sortType)
    {
    	if(mGoodsCode == null)
    		return;
    	
    	IndexContributePackage pkg = new IndexContributePackage(new QuoteFrameHead((short) 0));
    	pkg.setGoodsCode(mGoodsCode);		
		pkg.setSortType(sortType);
		requestQuote(pkg, mEmptyHelper);
    }
    
    /**{@inheritDoc} */
    @Override
    protected void onDataFinish(DataPackageImpl dataPkg)
    {
    	// The second request is chained here rather than in onDataResponse, so sort type 0 is
    	// asked for only after the first package has finished.
    	super.onDataFinish(dataPkg);
    	if(dataPkg instanceof IndexContributePackage)
    	{
    		IndexContributePackage sortedPkg = (IndexContributePackage)dataPkg;
    		if(sortedPkg.getSortType() == 1)
    		{
    			//继续请求另一种排序的包。
    			requestIndexContribute(0);
    		}
    		else
    		{
    			mLvRank.onRefreshFinished();
    		}
    	}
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
	
	/**{@inheritDoc} */
	@Override
	protected void onDataResponse(DataPackageImpl dataPkg)
	{
		if(dataPkg instanceof IndexContributePackage)
		{
			IndexContributePackage sortedPkg = (IndexContributePackage)dataPkg;
			byte[] blockData = sortedPkg.getResponseData(2929);
			if(blockData != null)
			{
				StructResponse resp = new StructResponse(blockData);
				String code = null;
				String name = null;
				float zf = 0;
				float point = 0;
				
				int num = resp.readShort();
				//涨幅为0时沿用上一行的颜色。
				int upColor = FontUtils.COLOR_FALL;
				Map<String , Object> dataMap =null;
				if(sortedPkg.getSortType() == 1)
				{
					//解析数据内容，放入代表的值ID当中去。
					List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
					for(int i = 0; i<num; i++)
					{
						dataMap = new HashMap<String, Object>();
						
						code = resp.readString();
						name = resp.readString();
						point = resp.readInt();
						zf = resp.readShortWithSign();
						// Before any nonzero change the colour is the fall colour, so a leading
						// zero-change row shows in that colour.
						if(zf>0) 
							upColor = FontUtils.COLOR_RISE;
						else if(zf<0)
							upColor = FontUtils.COLOR_FALL;
						
						dataMap.put("code1", code);
						dataMap.put("name1", name);
						// Change arrives in units of 1/10000 and point in units of 1/100: zf=123
						// shows "1.23%" and point=2567 shows "25.67". The right column uses the
						// same scaling.
						dataMap.put("zf1",  mZFFormater.format(zf/10000f));
						dataMap.put("zf1_color", upColor);
						dataMap.put("value1", mPointFormater.format(point/100f));
						dataMap.put("value1_color", upColor);
						//放入List当中。显示到界面上去。
						dataList.add(dataMap);
					}
					// Replaces all rows, so the right column stays blank until the sort type 0
					// response fills it.
					mRankWrapper.updateData(dataList);
				}
				else
				{
					//解析 数据内容，放入到原来的List当中去。
					for(int i = 0; i<num; i++)
					{
						// All four fields are read before the row check, and the loop stops at the
						// first record that has no existing row to fill.
						code = resp.readString();
						name = resp.readString();
						point = resp.readInt();
						zf = resp.readShortWithSign();
						if( i >= mRankWrapper.getDataCount() )
							break;//只填充已有的行。
						
						if(zf>0) 
							upColor = FontUtils.COLOR_RISE;
						else if(zf<0)
							upColor = FontUtils.COLOR_FALL;
						
						// Edits the existing row maps in place and relies on the notify below to
						// redraw.
						dataMap = mRankWrapper.getItem(i);
						dataMap.put("code2", code);
						dataMap.put("name2", name);
						dataMap.put("zf2",  mZFFormater.format(zf/10000f));
						dataMap.put("zf2_color", upColor);
						dataMap.put("value2", mPointFormater.format(point/100f));
						dataMap.put("value2_color", upColor);
					}
				}
				// Runs for both sort types, after the rows or row maps have been updated.
				mRankWrapper.notifyDataSetChanged();
			}
		}
	}
}
