/*
 * Keeps one process-wide map from goods code to Goods, created on the first getInstance call.
 * getGoods returns the stored object for a code, creating and storing an empty Goods the first
 * time that code is asked for. The other methods list, add or clear entries of the same map.
 */
package cn.ixrira.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个股数据管理类
 */
public class GoodsManager {

	private static GoodsManager mInstance = null;
	
	/**
	 * 存储个股数据的hashmap
	 */
	private Map<String, Goods> mMapGoods;
	
	private GoodsManager() {
		mMapGoods = new HashMap<String, Goods>();
	}
	
	public static GoodsManager getInstance() {
		if (mInstance == null) {
			mInstance = new GoodsManager();
		}
		return mInstance;
	}
		
	/**
	 * 根据商品代码获取商品数据
	 * @param goodsCode
	 * @return 获取到的Goods
	 */
	public Goods getGoods(String goodsCode) {
		Goods goods = null;
		// A null or empty code returns null and stores nothing.
		if (goodsCode == null || goodsCode.length() == 0) {
			return goods;
		}
		
		if (mMapGoods.containsKey(goodsCode)) {
			goods = mMapGoods.get(goodsCode);
		} else {
			// A new Goods carrying only its code is stored, so later calls with the same code
			// return this same instance.
			goods = new Goods();
			goods.setGoodsCode(goodsCode);
			mMapGoods.put(goodsCode, goods);
		}
		
		return goods;
	}
	
	/**
	 * 批量获取所有的商品信息
	 * @return
	 */
	public Map<String, Goods> getAllGoods() {
		// Returns the live map; changes made by the caller change the manager's contents.
		return mMapGoods;
	}
	
	/**
	 * 以字符串列表的形式获取所有商品代码
	 * @return 获取到的字符串列表，不可能为null
	 */
	public List<String> getGoodsCodesList() {
		// Order follows HashMap iteration, not insertion order.
		List<String> list = new ArrayList<String>();
		for (String str : mMapGoods.keySet()) {
			list.add(str);
		}
		
		return list;
	}
	
	/**
	 * 以字符串数组的形式获取所有商品代码，
	 * @return 获取到的字符串数组，可能返回null
	 */
	public String[] getGoodsCodesArray() {
		// Unlike getGoodsCodesList, this returns null, not an empty array, when no goods are
		// stored.
		String[] result = null;
		if (mMapGoods.size() == 0) {
			return result;
		}
		
		result = new String[mMapGoods.size()];
		int index = 0;
		for (String str : mMapGoods.keySet()) {
			result[index] = str;
			index++;
		}
		
		return result;
	}

	public void addGoods(Goods goods) {
		// Keyed by the goods' own code, so it replaces any Goods already stored under that code.
		if (goods != null)
			mMapGoods.put(goods.getGoodsCode(), goods);
	}
	
	public void addAllGoods(Map<String, Goods> allGoods){
		// A null map makes HashMap.putAll throw NullPointerException; entries from the argument
		// overwrite existing ones that have the same code.
		this.mMapGoods.putAll(allGoods);
	}
	
	public void clearAll(){
		mMapGoods.clear();
	}
}
