/*
 * Keeps one in-memory list of BaseOptionalInfo position records, one per account, shared through a
 * lazily created single instance. save writes the records that have an account as one JSON array
 * string under a single key. load clears the list and rebuilds it from that string.
 * getPositionInfo finds or appends a record by account, so a new record lives only in memory until
 * the next save.
 */
package cn.ixrira.data;

import android.content.Context;

import com.gallenia.libs.db.GlobalDBHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 持仓信息管理
 * */
public class PositionManager {

	public static final String DBNAME_POSITIONINFOS = "db_positioninfos";
	
	private static PositionManager mInstance = null;
	
	//持仓信息列表
	private List<BaseOptionalInfo> mLstPositionInfos = new ArrayList<BaseOptionalInfo>();
	
	//key
	private final String KEY_POSITIONINFOS = "key_positioninfos";
	
	private PositionManager(){}
	public static PositionManager getInstance(){
		if(mInstance == null){
			mInstance = new PositionManager();
		}
		return mInstance;
	}
	
	/**
	 * 缓存持仓信息到本地
	 * */
	public void save(Context context){
		GlobalDBHelper db = new GlobalDBHelper(context,DBNAME_POSITIONINFOS);
		
		JSONArray jsArr = new JSONArray();
		for(int i=0;i<mLstPositionInfos.size();i++){
			BaseOptionalInfo positionInfo = mLstPositionInfos.get(i);
			// Records for which hasAccount() is false are left out, so they are gone after the
			// next load.
			if(positionInfo.hasAccount()){
				jsArr.put(positionInfo.toJson());
			}
		}
		db.setString(KEY_POSITIONINFOS, jsArr.toString());
	}
	
	/**
	 * 加载本地持仓信息
	 * */
	public void load(Context context){
		GlobalDBHelper db = new GlobalDBHelper(context,DBNAME_POSITIONINFOS);
		
		// Clearing first means a missing key leaves an empty list rather than stale entries.
		this.mLstPositionInfos.clear();
		
		String jsArrString = db.getString(KEY_POSITIONINFOS, null);
		try{
			if(jsArrString != null){
				JSONArray jsArr = new JSONArray(jsArrString);
				for(int i=0;i<jsArr.length();i++){
					JSONObject jsObj = jsArr.getJSONObject(i);
					BaseOptionalInfo positionInfo = new BaseOptionalInfo();
					positionInfo.fromJson(jsObj);
					
					this.mLstPositionInfos.add(positionInfo);
				}
			}
			
		}catch(Exception e){
			// A parse failure stops the loop; records added before the bad element stay in the
			// list.
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取持仓信息，若不存在则创建
	 * */
	public BaseOptionalInfo getPositionInfo(String account){
		for(int i=0;i<mLstPositionInfos.size();i++){
			BaseOptionalInfo positionInfo = mLstPositionInfos.get(i);
			// account must be non-null because equals is called on it; matching is a linear scan
			// in list order. A second call with the same account returns the same object.
			if(account.equals(positionInfo.getAccount())){
				return positionInfo;
			}
		}
		BaseOptionalInfo positionInfo = new BaseOptionalInfo();
		positionInfo.setAccount(account);
		mLstPositionInfos.add(positionInfo);
		
		return positionInfo;
	}
}
