/*
 * Keeps a most-recent-first list of up to MAX_COUNT visited stock codes with a parallel list of
 * their names, where index i in one list belongs to index i in the other. Every change removes or
 * inserts at the same index in both lists to keep them aligned. save and load move both lists to
 * and from a GlobalDBHelper as two string arrays.
 */
package cn.ixrira.data;

import com.gallenia.libs.db.GlobalDBHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentlyInfo {
	
	public static final int MAX_COUNT = 20;
	
	//最近访问过的股票
	private List<String> mLstGoodsCodes = Collections.synchronizedList(new ArrayList<String>());
	
	//最近访问过股票的名称
	private List<String> mLstGoodsNames = Collections.synchronizedList(new ArrayList<String>());
	
	//key
	private final String KEY_RECENTLY_GOODSCODES = "recently_key_goodscodes";
	private final String KEY_RECENTLY_GOODSNAMES = "recently_key_goodsnames";
	
	public RecentlyInfo(){}
	
	/**
	 * 添加一个股票
	 * **/
	public boolean addGoods(String code,String name){
		
		/*判断是否已在列表中*/
		if(mLstGoodsCodes.contains(code)){
			// A code already at index 0 returns false without changing anything, so the passed
			// name is not stored.
			int index = mLstGoodsCodes.indexOf(code);
			if(index == 0){//已在首位
				return false;
			}else{
				mLstGoodsCodes.remove(index);
				mLstGoodsNames.remove(index);
			}
		}
		
		//裁剪超过上限的股票，为新添加的股票留出位置
		int size = mLstGoodsCodes.size();
		// Trims to MAX_COUNT-1 entries, removing from the end so earlier indices stay valid. At
		// size 20 only index 19 is removed; at size 25, indices 24 down to 19 go. The insert below
		// then brings the size back to 20.
		if(size >= MAX_COUNT){
			for(int i=size-1;i>=MAX_COUNT-1;i--){
				mLstGoodsCodes.remove(i);
				mLstGoodsNames.remove(i);
			}
		}
		
		mLstGoodsCodes.add(0,code);
		mLstGoodsNames.add(0,name);
		
		return true;
	}
	/**
	 * 添加一个股票
	 * **/
	public boolean addGoods(Goods goods){
		return addGoods(goods.getGoodsCode(), goods.getGoodsName());
	}
	
	/**
	 * 清空最近访问股票
	 * */
	public void clear(){
		mLstGoodsCodes.clear();
		mLstGoodsNames.clear();
	}
	
	/**
	 * 返回股票名称
	 * */
	public String getGoodsName(String code){
		// Unknown codes yield an empty string.
		String ret = "";
		if(mLstGoodsCodes.contains(code)){
			int index = mLstGoodsCodes.indexOf(code);
			ret = mLstGoodsNames.get(index);
		}
		return ret;
	}
	/**
	 * 保存股票名称
	 * */
	public void setGoodsName(String code ,String name){
		if(mLstGoodsCodes.contains(code)){
			int index = mLstGoodsCodes.indexOf(code);
			mLstGoodsNames.set(index, name);
		}
	}
	
	/**
	 * 获取股票代码列表
	 * */
	public List<String> getGoodsCodeList(){
		// Returns the internal code list itself, so changes made through it are not mirrored in
		// the name list.
		return mLstGoodsCodes;
	}
	
	public boolean hasGoods(String goodsCode){
		return this.mLstGoodsCodes.contains(goodsCode);
	}
	public boolean hasGoods(Goods goods){
		return this.hasGoods(goods.getGoodsCode());
	}
	
	/**
	 * 删除一个股票
	 * */
	public boolean delGoods(String goodsCode){
		if(hasGoods(goodsCode)){
			int index = mLstGoodsCodes.indexOf(goodsCode);
			if(index >= 0){
				mLstGoodsCodes.remove(index);
				mLstGoodsNames.remove(index);
				return true;
			}
		}
		return false;
	}
	public boolean delGoods(Goods goods){
		return this.delGoods(goods.getGoodsCode());
	}
	
	/**
	 * 保存最近股票信息
	 * **/
	public void save(GlobalDBHelper db){
		if(db != null){
			int size = mLstGoodsCodes.size();
			// Removing both keys makes the next load see null and produce empty lists.
			if(size == 0){
				db.remove(KEY_RECENTLY_GOODSCODES);
				db.remove(KEY_RECENTLY_GOODSNAMES);
			}else{
				try{
					String[] codes = new String[size];
					String[] names = new String[size];
					for(int i=0;i<size;i++){
						codes[i] = mLstGoodsCodes.get(i);
						names[i] = mLstGoodsNames.get(i);
					}
					db.setStringArray(KEY_RECENTLY_GOODSCODES, codes);
					db.setStringArray(KEY_RECENTLY_GOODSNAMES, names);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 读取最近股票信息
	 * **/
	public void load(GlobalDBHelper db){
		if(db != null){
			
			//最近访问的股票代码
			mLstGoodsCodes.clear();
			String[] codes = db.getStringArray(KEY_RECENTLY_GOODSCODES, null);
			if(codes != null){
				for(int i=0;i<codes.length;i++){
					mLstGoodsCodes.add(codes[i]);
				}
			}
			
			//最近访问的股票名称
			mLstGoodsNames.clear();
			String[] names = db.getStringArray(KEY_RECENTLY_GOODSNAMES, null);
			if(names != null){
				int size = names.length;
				// Names are used only when their count matches the codes; otherwise each code gets
				// an empty name, so 3 codes with 2 stored names give 3 empty names.
				if(size == mLstGoodsCodes.size()){
					for(int i=0;i<size;i++){
						mLstGoodsNames.add(names[i]);
					}
				}else{//不符合则全置空
					for(int i=0;i<mLstGoodsCodes.size();i++){
						mLstGoodsNames.add("");
					}
				}
			}else{//不符合则全置空
				for(int i=0;i<mLstGoodsCodes.size();i++){
					mLstGoodsNames.add("");
				}
			}
		}
	}
}
