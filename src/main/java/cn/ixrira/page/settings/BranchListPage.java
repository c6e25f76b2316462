/*
 * Shows a list of branch offices, with the branch whose code matches the user's account prefix
 * pinned in a separate header row and every other branch listed in mLstBranches. On load, rows
 * come from the local database, or on first run from the branchlist.txt asset, which is then
 * written to the database on a background thread. A Baidu location fix then fills the device
 * coordinates, province and city, which build the URL for a network request of the branch list.
 * The response replaces the rows, is written back to the database and is re-sorted by distance. A
 * bar menu switches between nearby and all branches, which re-runs location and so the request.
 */
package cn.ixrira.page.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.BranchListJson;
import cn.ixrira.data.model.BranchModel;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationData;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.db.core.AbstractFinder;
import com.gallenia.libs.db.core.DBFinder;
import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.utils.MetricsUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 营业部列表(附近营业部、所有营业部)
 *
 */
public class BranchListPage extends PageImpl
{
	private ListView mLvBranchList;
	/**
	 * Renders mLstBranches; its getView shows or hides each row's distance text from
	 * mShowDistance, so notifyDataSetChanged is enough after that flag changes.
	 */
	private Wrapper mBranchListWrapper;
	
	/**
	 * Child 0 is the idle refresh icon and child 1 the busy state. It stays null until
	 * onCreatePageBarMenu runs, which is why onLocationStart and onLocationFinish check it.
	 */
	private ViewSwitcher mRefreshView;
	private PopupWindow mPopWinBranchChoice;
	private TextView mTvBranchChoice;
	
	/**
	 * Set true only by a successful location fix; onLocationFailure sets it back to false.
	 */
	private boolean mShowDistance = false;
	
	/**
	 * Holds every branch except the opening branch, filled by the fillBranchData overloads and
	 * sorted in place by sortBranches.
	 */
	private List<Map<String,Object>> mLstBranches;		//营业部数据
	private List<Map<String,Object>> mLstBranchChoices;	//选择显示营业部列表
	private SimpleAdapter mBranchChoiceAdapter;			//选择显示营业部列表的适配器
	
	private static final int LOCATION_FAILIURE = 1;
	private LocationClient mLocClient;
	public MyLocationListenner myListener;
	/**
	 * Set to the fix's latitude; together with mMyY, the value 1 on both means no position, which
	 * getDistance turns into Integer.MAX_VALUE.
	 */
	private double mMyX = 1;		//当前位置的x坐标
	/**
	 * Set to the fix's longitude; see mMyX for the 1,1 marker.
	 */
	private double mMyY = 1;		//当前位置的y坐标
	/**
	 * Empty until a fix arrives; getProvinceName shortens it before it goes into the request URL.
	 */
	private String mLocationProvince = ""; //位置所在省
	private String mLocationCity = ""; //位置所在市
	
	/**
	 * Copy of the row whose BranchCode equals mOpeningBranchId; while null or empty the
	 * opening-branch header stays hidden.
	 */
	private Map<String,Object> mMapOpeningBranch;	//开户部信息
	/**
	 * Set by requestLocation and cleared by the listener; the timeout runnable reports failure
	 * only while it is still true.
	 */
	private boolean mIsLocating;					//是否正在定位
	
	private LinearLayout mLlOpeningBranchCall; 		//拨打开户营业部
	private LinearLayout mLlOpeningBranchInfo;		//显示开户营业部位置
	private TextView mTvOpeningBranchName;			//开户营业部名称
	private TextView mTvOpeningBranchAddr;			//开户营业部地址
	private TextView mTvOpeningBranchDist;			//开户营业部离我的距离
	/**
	 * Null when there is no account, so no BranchCode matches and every branch goes into the list.
	 */
	private String mOpeningBranchId;				//开户营业部ID
	private String mAccountId;	
	
	private View mViewOpeningBranch;
	private View mViewDivider1;
	private View mViewDivider2;
	
	private static final int BRANCH_ADJACENT = 0;	//附近营业部
	private static final int BRANCH_ALL = 1;	//所有营业部
	/**
	 * Parallel to BRANCH_CHOICE_NAMES: index i pairs an id with its popup label.
	 */
	private final int[] BRANCH_CHOICE_IDS = {BRANCH_ADJACENT,BRANCH_ALL};
	/**
	 * Each label ends with a space; the popup highlights the entry whose label equals the choice
	 * view's text exactly, which holds after a selection because that label is copied into the
	 * view.
	 */
	private final String[] BRANCH_CHOICE_NAMES = {"附近营业部 ","全部营业部 "};
	
	/**
	 * When true, getProvinceName and getCityName return empty strings, so the request URL carries
	 * empty province and city values.
	 */
	private boolean mIsShowAllBranch = false;		//是否显示所有营业部
	private int mItemNormalColor;
	private int mItemSelectedColor;
	
	/**
	 * Uses the Looper of the constructing thread, so the timeout runs there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Posted for 10 seconds by requestLocation; if a callback arrived first it has cleared
	 * mIsLocating and this does nothing.
	 */
	private Runnable mLocationTimeout = new Runnable() 
	{
		@Override
		public void run() 
		{
				if(mIsLocating)
				{
					onLocationFailure();
				}
		}
		
	};
	
	/**
	 * Only allocates the list containers and the listener; views, the wrapper and the location
	 * client are created later in initPage and initData.
	 */
	public BranchListPage()
	{
		mLvBranchList = null;
		mBranchListWrapper = null;
		mRefreshView = null;
		mPopWinBranchChoice = null;
		mLstBranches = new ArrayList<Map<String,Object>>();
		mLstBranchChoices = new ArrayList<Map<String,Object>>();
		mBranchChoiceAdapter = null;
		mLocClient = null;
		myListener = new MyLocationListenner();
	}
	
	@Override
	protected void initPage() 
	{
		// The opening-branch views must be bound before any data load, because
		// fillOpeningBranchData updates them.
		initOpeningBranchView();
		mLvBranchList = (ListView)findViewById(R.id.branchlist_listview);
		mLvBranchList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) 
			{
				// The index refers to the wrapper's current data, the sorted mLstBranches, so the
				// tapped row opens that branch on the map page.
				final Map<String,Object> map = mBranchListWrapper.getItem(index);
				showOnBDMap(map);
			}
		});
		
		// Must exist before initData runs, since initFromDB and onLocationFailure use it directly.
		mBranchListWrapper = new Wrapper(mLvBranchList.getAdapter())
		{
			@Override
			public View getView(int position, final Map<String, Object> map,
					int layoutId, View view) 
			{
				view.setBackgroundResource(mItemSelector);
				view = super.getView(position, map, layoutId, view);
				TextView tvTitle = (TextView)view.findViewWithTag("Name");
				
				if( tvTitle != null )
				{
					tvTitle.setTextColor(mTextColor);
				}
				
				TextView tvContent = (TextView)view.findViewWithTag("Address");
				if(tvContent != null )
				{
					tvContent.setTextColor(mTextColor);
				}
				
				LinearLayout llCallBranch = (LinearLayout)view.findViewById(R.id.branchlist_ll_callbranch);
				// Each bind sets a new listener capturing this row's map, so a recycled view dials
				// the branch it now shows.
				llCallBranch.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v) 
					{
							showBranchTelDlg(map);
					}
				});
				
				TextView tvDistance = (TextView)view.findViewWithTag("distanceDesc");
				tvDistance.setVisibility(mShowDistance? View.VISIBLE : View.GONE);
				
				return view;
			}
			
		};
	}
	
	
	private void initOpeningBranchView()
	{
		mViewDivider1 = findViewById(R.id.branchlist_divider1);
		mViewDivider2 = findViewById(R.id.branchlist_divider2);
		
		mViewOpeningBranch = findViewById(R.id.openingbranch_ll_root);
		// Hidden until fillOpeningBranchData finds the opening branch; divider2 follows the
		// header's visibility.
		mViewOpeningBranch.setVisibility(View.GONE);
		mViewDivider2.setVisibility(View.GONE);
		
		mLlOpeningBranchCall = (LinearLayout)findViewById(R.id.openingbranch_ll_callbranch);
		mLlOpeningBranchCall.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				// Reachable only while the header is visible, which updateOpeningBranchView allows
				// only when mMapOpeningBranch holds data.
				showBranchTelDlg(mMapOpeningBranch);
				
			}
		});
		
		mLlOpeningBranchInfo = (LinearLayout)findViewById(R.id.openingbranch_ll_branchinfo);
		mLlOpeningBranchInfo.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				showOnBDMap(mMapOpeningBranch);
				
			}
		});
		
		mTvOpeningBranchName = (TextView)findViewById(R.id.openingbranch_tv_name);
		mTvOpeningBranchAddr = (TextView)findViewById(R.id.openingbranch_tv_address);
		mTvOpeningBranchDist = (TextView)findViewById(R.id.openingbranch_tv_dist);
			
		mTvOpeningBranchName.setTextColor(Color.WHITE);
		mTvOpeningBranchAddr.setTextColor(Color.WHITE);
	}


	@Override
	protected void initData() 
	{
		OptionalInfo opt = DataModule.getInstance().getOptionalInfo();
		
		if(opt.hasAccount())
		{
			mAccountId = opt.getAccount();
			// Parses the first three characters as an integer and back to text, dropping leading
			// zeros: an account starting "012" gives "12", compared later with each BranchCode.
			mOpeningBranchId = Integer.parseInt(mAccountId.substring(0, 3))+"";
		}
		
		// Normal and selected text colours used by the nearby/all popup to mark the current
		// choice.
		mItemNormalColor = getContext().getResources().getColor(R.color.txt_normal);
		mItemSelectedColor = getContext().getResources().getColor(R.color.txt_column);
		
		// Runs before location starts, when mMyX and mMyY are still 1, so every distance is
		// Integer.MAX_VALUE and the first list is ordered by name alone.
		initFromDB();
		
		mLocClient = new LocationClient(getContext());
		mLocClient.registerLocationListener(myListener);
	    LocationClientOption option = new LocationClientOption();
	    option.setOpenGps(true);// 打开gps  
	    // bd09ll returns latitude and longitude, read back in the listener; address info is
	    // requested so the fix carries province and city.
	    option.setCoorType("bd09ll"); //设置返回值的坐标类型。
	    option.setIsNeedAddress(true);//返回的定位结果包含地址信息
	    mLocClient.setLocOption(option);
	    
	    requestLocation();
	}
	
	private void requestLocation()
	{
		// Null before initData creates the client, in which case nothing is requested and no
		// timeout is posted.
		if(mLocClient != null )
		{
			// A running client is asked for a new fix; otherwise it is started.
			if(mLocClient.isStarted())
			{
				 mLocClient.requestLocation();
			}
			else
			{
				 mLocClient.start();
			}
			mIsLocating = true; 
			onLocationStart();
			//10秒后仍然没定位到则提示定位失败
			mHandler.removeCallbacks(mLocationTimeout);
			mHandler.postDelayed(mLocationTimeout, 10000L);
				
		}
	}
	
	@Override
	protected void onPageDestroy() 
	{
		super.onPageDestroy();
		// Drops the pending timeout so onLocationFailure cannot show a toast after the page is
		// gone, then detaches and stops the client.
		mHandler.removeCallbacks(mLocationTimeout);
		if(mLocClient != null)
		{
			mLocClient.unRegisterLocationListener(myListener);
			mLocClient.stop();
		}
		
	}

	@Override
	protected void onPagePause() 
	{
		super.onPagePause();
		if( mPopWinBranchChoice != null )
		{
			// Dismissing also fires the popup's dismiss listener, which restores the down arrow on
			// the choice view.
			mPopWinBranchChoice.dismiss();
		}
	}

	/**
	 * 定位开始,刷新按钮显示刷新中
	 */
	private void onLocationStart()
	{
		if(mRefreshView != null)
		{
			mRefreshView.setDisplayedChild(1);
		}
	}
	
	/**
	 * 定位结束,刷新按钮显示刷新
	 */
	private void onLocationFinish()
	{
		if(mRefreshView != null)
		{
			mRefreshView.setDisplayedChild(0);
		}
	}
	
	/**
	 * 定位失败,弹出提示,并隐藏距离显示
	 */
	private void onLocationFailure()
	{
		onLocationFinish();
		Toast.makeText(getContext(), "定位失败,请确认您的网络连接后重试", Toast.LENGTH_SHORT).show();
		mShowDistance = false;
		// Restoring the 1,1 marker makes later getDistance calls return Integer.MAX_VALUE until a
		// new fix.
		mMyX = 1;
		mMyY = 1;
		// Only redraws the rows, hiding their distance text; the stored distance values are kept
		// as they were.
		mBranchListWrapper.notifyDataSetChanged();
	}
	
	/**
	 * 首次加载从本地数据库加载数据,
	 * 数据库中没有数据时从assets加载,并开启线程写入数据库
	 */
	private void initFromDB()
	{
		DBFinder finder = DBFinder.create(getContext());

		// With no BranchModel rows stored yet, the bundled asset is parsed and becomes the first
		// data source.
		if(!finder.has(BranchModel.class))
		{
			String jsonString = loadJsonDataFromAssets("branchlist.txt");
			//初始化开户营业部和开户营业部显示,及营业部列表相关变量
			BranchListJson branchListJson = new BranchListJson();
			branchListJson.setJsonString(jsonString);
		    branchListJson.parseJsonData(jsonString);
		    final JSONArray branchArr = branchListJson.getBranchArr();
			fillBranchData(branchArr);
			// The database write runs off the UI thread; the in-memory list is already filled, so
			// the page does not wait for it.
			new Thread()
			{

				@Override
				public void run() 
				{
					updateDB(branchArr);
					
				}
				
			}.start();
			
		}
		else
		{
			List<AbstractFinder> lstData = finder.find(BranchModel.class);
			fillBranchData(lstData);
		}
		
		// Both paths end here: rows are ordered by distance and name, then handed to the wrapper
		// and redrawn.
		sortBranches();
		mBranchListWrapper.updateData(mLstBranches);
		mBranchListWrapper.notifyDataSetChanged();
	}
	
	/**
	 * 填充开户营业部对象数据
	 */
	private void fillOpeningBranchData( Map<String,Object> map )
	{
		// A null map is ignored and the previous opening branch stays shown.
		if(map != null)
		{
			if(mMapOpeningBranch != null)
			{
				// The existing map is cleared and refilled key by key, so no value from an earlier
				// branch survives the copy.
				mMapOpeningBranch.clear();
			}
			else
			{
				mMapOpeningBranch = new HashMap<String,Object>();
			}
			
			Set<String> keys = map.keySet();
			for(String key:keys)
			{
				mMapOpeningBranch.put(key, map.get(key));
			}
			
			updateOpeningBranchView();
		}
	}
	
	/**
	 * 更新开户营业部显示
	 */
	private void updateOpeningBranchView()
	{
		//开户营业部对象为空则将开户营业部显示隐藏,否则更新开户营业部显示并显示
		if(mMapOpeningBranch == null || mMapOpeningBranch.isEmpty())
		{
			mViewOpeningBranch.setVisibility(View.GONE);
			mViewDivider2.setVisibility(View.GONE);
		}
		else
		{
			mTvOpeningBranchName.setText((String)mMapOpeningBranch.get("Name"));
			mTvOpeningBranchAddr.setText((String)mMapOpeningBranch.get("Address"));
			if(mShowDistance)
			{
				// Distance is recomputed from the stored coordinates each time, so after a new fix
				// the header shows the current value, not the map's older distance entry.
				double latitude = (Double)mMapOpeningBranch.get("Latitude");
				double longtitude = (Double)mMapOpeningBranch.get("Longitude");
				String distDesc = getDistanceDesc(getDistance(latitude, longtitude));
				mTvOpeningBranchDist.setText(distDesc);
				mTvOpeningBranchDist.setVisibility(View.VISIBLE);
			}
			else
			{
				mTvOpeningBranchDist.setVisibility(View.GONE);
			}
			mViewOpeningBranch.setVisibility(View.VISIBLE);
			mViewDivider2.setVisibility(View.VISIBLE);
		}
		
	} 
	
	/**
	 * synchronized serialises the asset and network writer threads on this page, so their
	 * updateWhere loops never interleave.
	 */
	private synchronized void updateDB(JSONArray jsonArr)
	{
		
		try
		{
			DBFinder finder = DBFinder.create(getContext());
			int size = jsonArr.length();
			for( int i = 0 ; i < size ; i++ )
			{
				
				BranchModel model = new BranchModel();
				JSONObject jsObj = jsonArr.getJSONObject(i);
				// BranchCode is the key matched against branchId by updateWhere, so repeated loads
				// target rows with the same code.
				String id = jsObj.getString("BranchCode");
				model.setBranchId(id);
				model.setBranchName(jsObj.getString("Name"));
				model.setBranchAddress(jsObj.getString("Address"));
				model.setBranchTel(jsObj.getString("TelNmuber"));
				model.setBranchLatitude(jsObj.getString("Latitude"));
				model.setBranchLontitude(jsObj.getString("Longitude"));
				model.setBranchProvince(jsObj.getString("Province"));
				model.setBranchCity(jsObj.getString("City"));
				
				finder.updateWhere(model,"branchId",id);
			}
		}
		catch (JSONException e) 
		{
				// A malformed entry ends the loop; entries before it have already been passed to
				// updateWhere.
				e.printStackTrace();
		}
		
		
	}
	
	/**
	 * 填充数据JsonData格式
	 * @param jsonArr
	 */
	private void fillBranchData(JSONArray jsonArr)
	{
		try
		{
			
			if(jsonArr != null)
			{
				// Clears first, so this overload replaces the list rather than appending to it.
				mLstBranches.clear();
				int size = jsonArr.length();
				
				for( int i = 0 ; i < size ; i++ )
				{
					Map<String,Object> map = new HashMap<String,Object>();
					JSONObject jsObj = jsonArr.getJSONObject(i);
					
					String id = jsObj.getString("BranchCode");
					String name = jsObj.getString("Name");
					// Rows show the address with a "地址: " prefix, while updateDB stores the raw
					// Address value.
					String address = "地址: " +jsObj.getString("Address");
					String tel = jsObj.getString("TelNmuber");
					double latitude = Double.parseDouble(jsObj.getString("Latitude"));
					double longtitude = Double.parseDouble(jsObj.getString("Longitude"));
					
					map.put("Name", name);
					map.put("Address", address);
					map.put("TelNmuber", tel);
					// Without a fix this is Integer.MAX_VALUE, which gives an empty distanceDesc.
					int distance = getDistance(latitude,longtitude);
					map.put("Latitude", latitude);
					map.put("Longitude", longtitude);
					map.put("distance",distance);
					String distanceDesc = getDistanceDesc(distance);
					map.put("distanceDesc",distanceDesc);
					
					//非开户营业部添加到营业部列表中
					if(id.equals(mOpeningBranchId))
					{
						fillOpeningBranchData(map);
					}
					else
					{
						mLstBranches.add(map);
					}
				}
			}
				
		}
		catch (JSONException e) 
		{
				// A malformed entry stops the loop, leaving only the rows read before it in
				// mLstBranches.
				e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Appends without clearing, so it expects mLstBranches to be empty, as it is on the first
	 * initFromDB after construction.
	 */
	private void fillBranchData(List<AbstractFinder> finders)
	{
		int size = finders.size();
		
		for( int i = 0 ; i < size ; i++ )
		{
			Map<String,Object> map = new HashMap<String,Object>();
			BranchModel model = (BranchModel)finders.get(i);
			String id = model.getBranchId();
			map.put("Name", model.getBranchName());
			String tel = model.getBranchTel();
			String address = "地址: " +model.getBranchAddress();
			map.put("Address", address);
			map.put("TelNmuber", tel);
			// Coordinates are stored as strings and parsed back to Double here, because
			// showOnBDMap and updateOpeningBranchView cast them to Double.
			double latitude = Double.parseDouble(model.getBranchLatitude());
			double longtitude = Double.parseDouble(model.getBranchLontitude());
			map.put("Latitude", latitude);
			map.put("Longitude", longtitude);
			int distance = getDistance(latitude,longtitude);
			map.put("distance",distance);
			String distanceDesc = getDistanceDesc(distance);
			map.put("distanceDesc",distanceDesc);
			
			//非开户营业部添加到营业部列表中
			if(id.equals(mOpeningBranchId))
			{
				fillOpeningBranchData(map);
			}
			else
			{
				mLstBranches.add(map);
			}
			
		}
		
	}
	
	@Override
	public boolean onCreatePageBarMenu(int barId, BarMenu menu) 
	{
		super.onCreatePageBarMenu(barId, menu);
		// The refresh switcher is created here under custom item id 2, so mRefreshView is null
		// until the bar menu exists.
		mRefreshView = (ViewSwitcher)View.inflate(getContext(), R.layout.layout_titleitem_refresh, null);
		BarMenuCustomItem itemRefresh = new BarMenuCustomItem(2,mRefreshView);
		itemRefresh.setItemPosition("right");
		menu.addItem(itemRefresh);
		
		ImageView ivRefresh = (ImageView)mRefreshView.findViewById(R.id.titleitem_iv_refresh);
		ivRefresh.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0)
			{
				requestLocation();
				
			}
		});
		
		return true;
	}

	@Override
	public void requestData() 
	{
		// Builds the URL from the shortened province and city and requests it as BranchListJson;
		// the result arrives in onHttpResponse.
		String url = getBranchRequestUrl();
		Tracer.I("LEO",url);
		
		JsonModel model = new JsonModel(url);
		model.setCacheType(QuoteConfig.getCacheInfoFlag());
		model.clazz = BranchListJson.class.getName();
		requestJson(model, null);
	}
	
	private String getBranchRequestUrl()
	{
		String province = getProvinceName();
		String city = getCityName();
		
		// Fills the format's placeholders with province then city; either may be empty.
		String url = String.format( UrlConstant.URL_BRANCH_LIST, province, city );
		
		return url;
	}
	
	/**
	 * 获取简短省份，如北京市、江苏省都返回为 “北京”、“江苏”
	 * @return
	 */
	private String getProvinceName()
	{
		String province = "";
		// Empty location or the all-branches mode returns an empty string, skipping the shortening
		// below.
		if(TextUtils.isEmpty(mLocationProvince) || mIsShowAllBranch)
		{
			return province;
		}
		
		
		int len = mLocationProvince.length();
		String tempLast = mLocationProvince.substring(len-1);
		String tempFront = mLocationProvince.substring(0,2);
		String tempFront3 = mLocationProvince.substring(0,3);
		
		// "江苏省" loses its last character to give "江苏"; "北京市" gives "北京".
		if("省".equals(tempLast) || "市".equals(tempLast))
		{
			province = mLocationProvince.substring(0,len-1);
		}
		else if("西藏".equals(tempFront) || "新疆".equals(tempFront) || "广西".equals(tempFront) || "宁夏".equals(tempFront))
		{
			province = tempFront;
		}
		else if( "内蒙古".equals(tempFront3))
		{
			province = tempFront3;
		}
		else
		{
			province = mLocationProvince;
		}
		
		return province;
	}
	
	/**
	 * 获取市名称，如海门市，返回“海门”
	 * @return
	 */
	private String getCityName()
	{
		String city = "";
		if(TextUtils.isEmpty(mLocationCity)|| mIsShowAllBranch)
		{
			return city;
		}
		
		int len = mLocationCity.length();
		String tempLast = mLocationCity.substring(len-1);
		
		// "海门市" gives "海门"; a name not ending in 市 is kept whole.
		if("市".equals(tempLast))
		{
			city = mLocationCity.substring(0,len-1);
		}
		else
		{
			city = mLocationCity;
		}
		
		return city;
		
	}
	

	@Override
	protected void onHttpResponse(HttpModel model, Bundle bundle) 
	{
		if(bundle != null)
		{
			JsonData data = bundle.getParcelable("data");
			
			if(data instanceof BranchListJson)
			{
				BranchListJson branchListJson = (BranchListJson)data;
				final JSONArray branchListArr = branchListJson.getBranchArr();
				
				// A missing or empty array keeps the rows already shown instead of clearing the
				// list.
				if(branchListArr == null || branchListArr.length() == 0)
				{
					return;
				}
				
				mLstBranches.clear();
				fillBranchData(branchListArr);
				new Thread()
				{

					@Override
					public void run() 
					{
						// Same background write as initFromDB, keeping the database in step with
						// the latest response.
						updateDB(branchListArr);
						
					}
					
				}.start();
				sortBranches();
				mBranchListWrapper.updateData(mLstBranches);
				mBranchListWrapper.notifyDataSetChanged();
			}
		}
	}


	@Override
	protected void onHttpResponseError(HttpModel model, int errorCode,
			String msg) 
	{
		super.onHttpResponseError(model, errorCode, msg);
		
		Tracer.I("LEO",errorCode+":"+msg+" url:"+model.getSourceUrl());
	}

	
	
	
	private String getDistanceDesc(int dist)
	{
		String result = "";
		
		// Integer.MAX_VALUE marks an unknown distance and yields an empty string, so the row shows
		// no text.
		if(dist == Integer.MAX_VALUE)
		{
			return result;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("距离我的位置");
		
		// "#.#" keeps at most one decimal: 1500 gives "1.5公里" and 2000 gives "2公里"; below 1000 the
		// whole metre count is used, so 999 gives "999米".
		DecimalFormat fmt = new DecimalFormat("#.#");
		
		if(dist >= 1000)
		{
			sb.append(fmt.format(dist*1.0/1000)).append("公里");
		}
		else
		{
			sb.append(dist).append("米");
		}
		
		result = sb.toString();
		return result;
	}
	
	private int getDistance(double x, double y)
	{
		// Either point at 1,1 counts as unknown; a branch stored at 1,1 or a page without a fix
		// both give Integer.MAX_VALUE.
		if((x == 1.0 && y == 1.0) || (mMyX == 1.0 && mMyY == 1.0))
		{
			return Integer.MAX_VALUE;
		}
		// The cast truncates metres toward zero, so 111195.4 becomes 111195.
		return (int)getDistance(x, y, mMyX, mMyY);
	}
	
	/**
	 * lat1, lng1经纬度1，lat2, lng2经纬度2,返回值为米
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return
	 */
	private double getDistance(double lat1, double lng1, double lat2, double lng2)
	{
		double radLat1 = toRadians(lat1);
		double radLat2 = toRadians(lat2);
		double radLng1 = toRadians(lng1);
		double radLng2 = toRadians(lng2);	
		
		// Spherical law of cosines on a 6371000 m radius: two equator points one degree apart give
		// acos(cos 0.017453) = 0.017453 rad, about 111195 m.
		return Math.acos(Math.sin(radLat1)*Math.sin(radLat2)+Math.cos(radLat1)*Math.cos(radLat2)*Math.cos(radLng2-radLng1))* 6371000.0; 
	}
	
	/** 
	 * lat1, lng1经纬度1，lat2, lng2经纬度2,返回值为米  , 该方法较不精确，但速度较快
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return
	 */
	public double getDistanceSimplified(double lat1,double lng1,double lat2,double lng2)
	{
		double deLng = lng1-lng2; 
		double deLat = lat1-lat2; 
		double clat = (lat1+lat2)/2; // 平均纬度
		double perLatDis = 6367000 *toRadians(deLat); //计算纬度弧所指弧长，单位为 m 
		double perLngDis = 6367000 *toRadians(deLng)*Math.cos(toRadians(clat)); //计算经度弧所指弧长，单位为 m 
		// Treats the area as flat, scaling the longitude difference by the cosine of the mean
		// latitude: one degree of longitude on the equator gives 6367000 × 0.017453, about 111125
		// m.
		return Math.sqrt(perLatDis*perLatDis + perLngDis*perLngDis); 
	}
	
	
	
	
	private double toRadians(double degree)
	{
		return degree * (Math.PI / 180.0);
	}
	

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) 
	{
		int itemId = menuitem.getItemId();
		// Item 0 closes the page; item 1 is the nearby/all choice whose view is captured in
		// onPageBarMenuCreated.
		switch(itemId)
		{
			case 0:
				finish();
				break;
				
			case 1:
				showBranchOptionPopMenu();
				break;
		}
	}


	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu)
	{
		super.onPageBarMenuCreated(barId, menu);
		// Item 1 must render as a TextView; its text is the current choice and its right drawable
		// shows the popup arrow.
		mTvBranchChoice = (TextView)menu.getItemById(1).getItemView();
	}


	/**
	 * 显示附近营业部/所有营业部选择列表
	 */
	private void showBranchOptionPopMenu()
	{
		// Built once on the first tap and reused afterwards, so list entries and listeners are set
		// up only here.
		if( mPopWinBranchChoice == null )
		{
			mPopWinBranchChoice = new PopupWindow(getContext());
			fixPopupWindow(mPopWinBranchChoice);
			// The popup width follows the choice label's last measured width.
			int itemW = mTvBranchChoice.getMeasuredWidth();
			int itemH = ViewGroup.LayoutParams.WRAP_CONTENT;
			mPopWinBranchChoice.setWidth(itemW);
			mPopWinBranchChoice.setHeight(itemH);
			mPopWinBranchChoice.setOutsideTouchable(true);
			mPopWinBranchChoice.setFocusable(true);
			mPopWinBranchChoice.setTouchable(true);
			mPopWinBranchChoice.setBackgroundDrawable( new ColorDrawable( getContext().getResources().getColor(R.color.bg_page) ) );
				
			ListView lv = new ListView(getContext());
			lv.setCacheColorHint(0);
				
			mLstBranchChoices.clear();
			for( int i = 0 ; i < BRANCH_CHOICE_IDS.length ; i++ )
			{
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("name", BRANCH_CHOICE_NAMES[i]);
				map.put("id", BRANCH_CHOICE_IDS[i]);
				mLstBranchChoices.add(map);
			}
			
			
			
			mBranchChoiceAdapter = new SimpleAdapter(getContext(),mLstBranchChoices,R.layout.layout_branch_poplistitem,new String[]{"name"},new int[]{R.id.item_tv_name})
			{
				@Override
				public View getView(int position, View convertView,ViewGroup parent)
				{
					View view = super.getView(position, convertView, parent);
					TextView tvName = (TextView)view.findViewById(R.id.item_tv_name);
					String name = (String)mLstBranchChoices.get(position).get("name");
					
					// Compares with the bar text rather than a stored id, so the highlight follows
					// whatever label the choice view currently shows.
					if(name.equals(mTvBranchChoice.getText().toString()))
					{
						tvName.setTextColor(mItemSelectedColor);
					}
					else
					{
						tvName.setTextColor(mItemNormalColor);
					}
					return view;
				}
			};
			
			lv.setAdapter(mBranchChoiceAdapter);
			lv.setBackgroundColor( getContext().getResources().getColor(R.color.bg_page) );
			int paddings = MetricsUtils.dip2px(getContext(), 2f);
			lv.setPadding(paddings, paddings, paddings, paddings);
			int dividerHeight = MetricsUtils.dip2px(getContext(), 1f );
			lv.setDividerHeight(dividerHeight);
			lv.setOnItemClickListener( new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,int index, long arg3)
				{
					Map<String,Object> map = mLstBranchChoices.get(index);
					String name = (String)map.get("name");
					int id = (Integer)map.get("id");
					
					mTvBranchChoice.setText(name);
					// Only BRANCH_ALL turns on all-branches mode; BRANCH_ADJACENT turns it off.
					mIsShowAllBranch = (id == BRANCH_ALL);
					
					// A new location run follows; its fix calls requestData, which reads the mode
					// just set.
					requestLocation();
					
					
					
					mPopWinBranchChoice.dismiss();
				}
			});
			
			mPopWinBranchChoice.setContentView(lv);
			mPopWinBranchChoice.setOnDismissListener(new PopupWindow.OnDismissListener() 
			{
				
				@Override
				public void onDismiss() {
					// Restores the down arrow whenever the popup closes, by item tap, outside
					// touch or page pause.
					mTvBranchChoice.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.img_arrowdown, 0);
				}
			});
		}
		if(!mPopWinBranchChoice.isShowing())
		{
			// The up arrow marks the open state; showing is skipped while the popup is already
			// open.
			mTvBranchChoice.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.img_arrowup, 0);
			mPopWinBranchChoice.showAsDropDown(mTvBranchChoice);
			
		}
	}
	
	/**
	 * 营业部按距离升序排列,距离相同时按名称排列
	 */
	private void sortBranches()
	{
		// Collections.sort is stable; rows without a fix share Integer.MAX_VALUE and so fall after
		// all located rows, ordered among themselves by name.
		Collections.sort(mLstBranches, new Comparator<Map<String,Object>>()
		{
			@Override
			public int compare(Map<String,Object> lhs, Map<String,Object> rhs)
			{
				int distance1 = (Integer)lhs.get("distance");
				int distance2 = (Integer)rhs.get("distance");
				// Distances are non-negative ints, so the subtraction stays within int range.
				int distCmp = distance1 - distance2;
				if(distCmp == 0)
				{
					String name1 = (String)lhs.get("Name");
					String name2 = (String)rhs.get("Name");
					distCmp = name1.compareTo(name2);
				}
				return distCmp;
			}
		});
	}
	
	/**
	 * 定位SDK监听类
	 */
	public class MyLocationListenner implements BDLocationListener 
	{

		@Override
		public void onReceiveLocation(BDLocation location) 
		{
			// Cleared before any check, so every callback, a null one included, stops the pending
			// timeout from reporting failure.
			mIsLocating = false;
			onLocationFinish();
			if (location == null)
			{
				// A null location ends the attempt silently: the busy state is gone and no toast
				// is shown.
				return;
			}
			else if ( location.getLocType() == BDLocation.TypeNetWorkException)
			{
				 // 网络异常，定位服务请求失败
	            onLocationFailure();
	            return ;
	        }
			else
			{
				MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(100f)
				.latitude(location.getLatitude()).longitude(location.getLongitude()).build();

				// Stored before requestData so getProvinceName, getCityName and every later
				// getDistance use this fix.
				mMyX = location.getLatitude();
				mMyY = location.getLongitude();
				mLocationProvince = location.getProvince();
				mLocationCity = location.getCity();
				
				mShowDistance = true;
				Tracer.I("LEO","位置："+mLocationProvince+mLocationCity+" 坐标("+mMyX+","+mMyY+")");
				
				// Requests the list for the new place; distances are recomputed when
				// onHttpResponse refills the rows.
				requestData();
				// Refreshes the header at once, since its distance is computed from the new
				// coordinates.
				updateOpeningBranchView();
			}
			
		}
		
		public void onReceivePoi(BDLocation poiLocation) 
		{
			
		}
		
	}



	/**
	 * 显示在百度地图上
	 * @param map
	 */
	private void showOnBDMap(Map<String,Object> map)
	{
		// Branch latitude is passed as key_pos_x and longitude as key_pos_y, the same pairing as
		// mMyX and mMyY.
		double x = (Double)map.get("Latitude");
		double y = (Double)map.get("Longitude");
		
		PageIntent intent = new PageIntent(this,PageUri.parseFromXml(getContext(),R.xml.page_branchlocation));
		Bundle bundle = new Bundle();
		bundle.putDouble("key_pos_x", x);
		bundle.putDouble("key_pos_y", y);
		intent.setArguments(bundle);
		startPage(intent);
	}
	private void showBranchTelDlg(final Map<String,Object> map)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(true);
		final AlertDialog dialog = 	builder.create();
		View view = View.inflate(getContext(), R.layout.layout_branchlist_phonenumbers_dlgview, null);
		
		ListView lv = (ListView)view.findViewById(R.id.phonenumberselection_lv_numbers);
		// TelNmuber may hold several numbers joined by commas: "123,456" gives two selectable
		// rows.
		final String[] numbers = ((String)map.get("TelNmuber")).split(",");
		lv.setAdapter(new ArrayAdapter(getContext(),R.layout.layout_branch_phonenumberlistitem,R.id.item_tv_number,numbers));
		
		lv.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				String phoneNumber = numbers[position];
				// The dialog closes before dialling, so it is not left open behind the call.
				dialog.dismiss();
				dial(phoneNumber);
				
			}
			
		});
		
		dialog.setView(view,0,0,0,0);
		dialog.show();
	}
	
	private void dial(String phoneNumber)
	{
		// ACTION_CALL starts the call directly without a dialer confirmation and requires the
		// CALL_PHONE permission.
		Intent dialIntent = new Intent(Intent.ACTION_CALL);        
		dialIntent.setData(Uri.parse("tel:"+phoneNumber));                
		
		startActivity(dialIntent);
	}
	
	@Override
	public void onChangeTheme(int theme) 
	{
		// The colour is chosen from the global DataModule.G_THEME, and only divider1 is
		// recoloured.
		if(DataModule.G_THEME == 1)
		{
			mViewDivider1.setBackgroundColor(getContext().getResources().getColor(R.color.divider_common));
		}
		else
		{
			mViewDivider1.setBackgroundColor(getContext().getResources().getColor(R.color.divider_openingbranch_top));
		}
	}
}
