/*
 * Builds a two-level category menu of quote markets: a header row per top-level category, followed
 * by a grid of its sub-markets. initData turns the fixed name and ID tables into TreeGroups, and
 * updateList flattens those groups into header and grid rows in the list wrapper. On each resume,
 * requestData fetches a JSON market list and a binary margin category package. onHttpResponse
 * fills the global and margin Market objects from the JSON. onDataResponse parses the binary tree
 * and appends its sub-markets to the margin group before rebuilding the list.
 */
package cn.ixrira.page.quote;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.Goods;
import cn.ixrira.data.Market;
import cn.ixrira.data.MarketManager;
import cn.ixrira.data.json.GlobalMarketJson;
import cn.ixrira.data.pkg.quote.MarginTypeListPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.CommonAdapter;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.OptimizedGridView;
import com.gallenia.libs.widget.TreeGroup;
import com.gallenia.libs.widget.TreeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*********************
 * 全部分类列表页面
 ********************/
public class AllListPage extends PageImpl {
	// 保证金市场分组
	private TreeGroup mMarginGroup = null;

	// 一级菜单名称
	private final String[] NAMES_ALL = { "沪深市场", "香港市场", "全球市场", "期货", "外汇",
			"基金", "债券" };

	// 一级菜单内的二级菜单
	// 沪深市场
	private final int[] IDS_ALL_HS = { 0, 207, 105, 101, 25, 1, 11, 21, 12,
			22, 111, 28, 29, 5, 4, 7, 6, 14, 24, 15, 16 };

	// 香港市场
	private final int[] IDS_ALL_HK = { 30, 31, 34, 35, 32, 33 };
	// 全球市场
	private final int[] IDS_ALL_GLOBAL = { 10006, 10007, 10008 };

	// 保证金市场
	private final int[] IDS_ALL_MARGIN = { 10009 };

	// 外汇分类
	private final int[] IDS_ALL_WH = { 109, 104, 110 };

	// 基金分类
	private final int[] IDS_ALL_FUND = { 10001, 10002, 10003, 10004, 10005 };

	// 债券分类
	private final int[] IDS_ALL_ZQ = { 13, 51, 52, 50, 23, 53, 54 };

	/**
	 * Indexed in parallel with NAMES_ALL; both hold seven entries, so entry i supplies the
	 * sub-market IDs shown under NAMES_ALL[i]. The margin array sits at index 3, which pairs it
	 * with the name "期货".
	 */
	private final int[][] IDS_ALL_ARR = { IDS_ALL_HS, IDS_ALL_HK,
			IDS_ALL_GLOBAL, IDS_ALL_MARGIN, IDS_ALL_WH, IDS_ALL_FUND,
			IDS_ALL_ZQ };
	private ListView mLvTypes = null;

	// 两级菜单的Adapter
	private Wrapper mTypesWrapper = null;

	// 一级菜单
	private List<TreeGroup> mLstTypes = new ArrayList<TreeGroup>();

	@Override
	protected void initPage() {
		mLvTypes = (ListView) findViewById(R.id.alllist_listview);

		// The wrapper wraps the ListView's current adapter. Rows come in two view types: 0 is a
		// header map holding "name", and 1 is a body map holding "group", the list of sub-market
		// maps for its grid.
		mTypesWrapper = new Wrapper(mLvTypes.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> param,
					int size, View convertView) {
				// Body rows are checked first because only they carry "group"; header maps carry
				// just "name".
				if (param.containsKey("group")) {
					OptimizedGridView gv = (OptimizedGridView) convertView
							.findViewById(R.id.item_gv);
					gv.setScroll(false);
					final List<Map<String, Object>> lstData = (List<Map<String, Object>>) param
							.get("group");
					// 点击进入对应市场的排行
					gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							Map<String, Object> map = lstData.get(arg2);
							if (map.containsKey("id")) {
								// 市场ID
								int nMarketID = (Integer) map.get("id");
								Market market = (Market) map.get("market");

								// Sectors (isBK) open the sector ranking, which needs no market
								// argument; every other market opens its own ranking.
								if (market.isBK()) {
									gotoBKRank(R.id.ixrira_frame);
								} else {
									gotoRank(R.id.ixrira_frame, market);
								}

							}
						}
					});

					List<Integer> lstViews = new ArrayList<Integer>();
					lstViews.add(R.layout.layout_alllist_griditem);
					CommonAdapter adapter = new CommonAdapter(getContext(),
							lstData, lstViews) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							View v = super.getView(position, convertView,
									parent);
							// Background and text colour are reapplied on every getView call
							// because views are recycled. This lets notifyDataSetChanged pick up a
							// theme change.
							v.setBackgroundResource(SecurityHome.mItemSelector);

							TextView tvName = (TextView) v
									.findViewWithTag("name");
							if (tvName != null) {
								tvName.setTextColor(mTextColor);
							}

							return v;
						}
					};

					gv.setAdapter(adapter);
				} else if (param.containsKey("name")) {
					TextView tvName = (TextView) convertView
							.findViewById(R.id.item_tv_name);
					tvName.setText((String) param.get("name"));
				}
				return super.getView(position, param, size, convertView);
			}
		};
	}

	@Override
	protected void initData() {
		mLstTypes.clear();
		for (int i = 0; i < NAMES_ALL.length; i++) {
			TreeGroup group = new TreeGroup(-1, NAMES_ALL[i]);
			int[] arrIds = IDS_ALL_ARR[i];
			// This is a reference comparison, which works because IDS_ALL_ARR holds the very same
			// array objects. The matching group is kept so that margin sub-markets can be appended
			// to it later.
			if (arrIds == IDS_ALL_MARGIN) {
				// 保证金市场
				mMarginGroup = group;
			}

			for (int j = 0; j < arrIds.length; j++) {
				String marketName = MarketManager.getMarketName(arrIds[j]);
				TreeItem item = new TreeItem(arrIds[j], marketName);
				Market market = getMarketManager().getMarket(arrIds[j]);
				item.setTag(market);
				group.addItem(item);

			}
			mLstTypes.add(group);
		}
		// updateList dereferences mTypesWrapper, so initPage must have run before initData.
		updateList();
	}

	private void updateList() {
		// The list is rebuilt from scratch each time, giving two rows per group: a header, then
		// one grid row.
		mTypesWrapper.clearData();
		for (int i = 0; i < mLstTypes.size(); i++) {
			TreeGroup treeItem = mLstTypes.get(i);
			// Header 标题（视图类型 0）
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", treeItem.getName());
			mTypesWrapper.appendData(0, map);

			List<TreeItem> subItems = treeItem.getItems();
			List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
			// body 二级菜单（视图类型 1）
			for (int j = 0; j < subItems.size(); j++) {
				TreeItem subItem = subItems.get(j);
				Map<String, Object> map1 = new HashMap<String, Object>();
				map1.put("name", subItem.getName());
				map1.put("id", subItem.getId());
				map1.put("market", subItem.getTag());
				lstData.add(map1);
			}
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("group", lstData);
			mTypesWrapper.appendData(1, map1);
		}

		mTypesWrapper.notifyDataSetChanged();
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		if (mTypesWrapper != null) {
			mTypesWrapper.notifyDataSetChanged();
		}
		// Every resume refetches the global market JSON. The margin request skips itself once its
		// group has been filled.
		requestData();
	}

	@Override
	public void requestData() {
		requestGlobalMarket();

		requestMarginTypeList();
	}

	/*************************** 保证金市场 *************************************/

	/**
	 * 获取保证金市场具体市场分类
	 */
	private void requestMarginTypeList() {
		// 已有数据，无需请求
		if (mMarginGroup != null && mMarginGroup.getItemCount() > 1)
			return;

		MarginTypeListPackage pkg = new MarginTypeListPackage(
				new QuoteFrameHead((short) 0));
		requestQuote(pkg, null);
	}

	/****************************** 全球市场 ******************************************/
	private void requestGlobalMarket() {
		JsonModel model = new JsonModel("http://mnews.quote.example/wap/data/scfl.json");
		model.clazz = GlobalMarketJson.class.getName();

		requestJson(model, null);
	}

	/**
	 * 加载保证金市场的子市场
	 */
	private void readOneMargin(Market sub, StructResponse in, int rspCount) {
		// Each category record is a string, two ignored bytes, a letter byte, a flag byte, and a
		// signed short giving how many child records follow. The child records come directly after
		// their header.
		for (int i = 0; i < rspCount; i++) {
			String marketTitle = in.readString();
			in.readByte();
			in.readByte();
			int zimu = in.readByte(); // 分类市场字母
			int showFive = in.readByte(); // 是否显示5档行情
			int subMarketSize = in.readShortWithSign();

			if (zimu > 90) {
				int upperZimu = zimu - 32;
			}

			// 有子分类时才创建市场
			if (showFive != 0 && sub != null) {
				// 创建市场
				Market marketRoot = new Market();
				// Child records of this category are read directly after its header, and are
				// skipped in the other branch to keep the stream aligned.
				marketRoot.setMarketName(marketTitle);
				sub.addSubMarket(marketRoot);

				// 读类别内容列表
				readListChild(marketRoot, in, subMarketSize);
			} else {
				skipListChild(in, subMarketSize);
			}

		}
	}

	/**
	 * 跳过市场类别记录
	 */
	private void skipListChild(StructResponse in, int rspCount) {
		// This loop must consume exactly the same fields per record as readListChild (a string,
		// four bytes and a short). Otherwise every later read would be misaligned.
		for (int i = 0; i < rspCount; i++) {
			in.readString();
			in.readByte();
			in.readByte();
			in.readByte();
			in.readByte();
			in.readShortWithSign();
		}
	}

	/**
	 * 读各个市场类别
	 */
	private void readListChild(Market shuchu, StructResponse in, int rspCount) {

		for (int i = 0; i < rspCount; i++) {
			String leiTemp = in.readString(); // 市场名字
			in.readByte();
			in.readByte();
			in.readByte();
			int showfive = in.readByte();
			int fenleiId = in.readShortWithSign(); // 分类市场ID
			// Only children whose flag byte is 0 become sub-markets. The rest are read and
			// discarded.
			if (showfive == 0) {
				// 按无符号short处理
				if (fenleiId < 0) {
					// Masking reinterprets the 16 bits as unsigned. For example, a read of -25536
					// becomes -25536 & 0xffff = 40000.
					fenleiId = (fenleiId & 0xffff);
				}
				// 获取市场
				Market market = getMarketManager().getMarket(fenleiId);
				market.setMargin(true);
				market.setMarketName(leiTemp);
				shuchu.addSubMarket(market);
			}

		}
	}

	/****************************** 数据请求结果 ******************************************/

	@Override
	protected void onHttpResponse(HttpModel model, Bundle params) {
		// Only GlobalMarketJson results are handled here; any other JSON type is ignored.
		JsonData data = params.getParcelable("data");
		if (data instanceof GlobalMarketJson) {
			GlobalMarketJson json = (GlobalMarketJson) data;

			// 市场名称通过json返回的name获取
			String[] marketNames = { "cyzs", "gj", "gn", "omzs", "ytzs" };
			// marketIds is parallel to marketNames. For example, key "gj" fills market 10010 and
			// "omzs" fills 10008. A key whose list is missing from the JSON leaves its market
			// untouched.
			int[] marketIds = { 10006, 10010, 10011, 10008, 10007 };
			for (int i = 0; i < marketNames.length; i++) {
				String marketKey = marketNames[i];
				int marketId = marketIds[i];
				JSONArray arrMarket = json.getMarketList(marketKey);
				if (arrMarket == null) {
					continue;
				}

				String marketName = json.getMarketName(marketKey);
				Market globalMarket = getMarketManager().getMarket(marketId);
				// 10010 and 10011 are flagged as margin markets, and the other three as global
				// markets.
				if (marketIds[i] == 10010 || marketIds[i] == 10011) {
					globalMarket.setMargin(true);
				} else {
					globalMarket.setGlobal(true);
				}

				globalMarket.setMarketName(marketName);
				globalMarket.setMarketId(marketIds[i]);

				JSONObject obj = null;
				for (int j = 0; j < arrMarket.length(); j++) {
					// A malformed entry only skips that one goods code; the rest of the array is
					// still read. Each entry's "type" becomes a goods code of the market, and its
					// "name" becomes the goods name.
					try {
						obj = arrMarket.getJSONObject(j);
						String name = obj.getString("name");
						String type = obj.getString("type");
						Goods goods = getGoodsManager().getGoods(type);
						goods.setGoodsName(name);
						globalMarket.addGoodsCode(type);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// 10011 and then 10010 are attached as sub-markets of 10009 each time this JSON
			// arrives.
			Market marginMarket = getMarketManager().getMarket(10009);
			marginMarket
					.addSubMarket(getMarketManager().getMarket(10011));
			marginMarket
					.addSubMarket(getMarketManager().getMarket(10010));
		}
	}

	@Override
	protected void onDataResponse(DataPackageImpl data) {
		if (data instanceof MarginTypeListPackage) {
			byte[] buffer = ((MarginTypeListPackage) data)
					.getResponseData(2981);
			if (buffer != null) {
				// 读取出来的是保证金三个主目录
				StructResponse in = new StructResponse(buffer);
				// The buffer starts with a short root count. Each root record is a trimmed string,
				// four ignored bytes and a short giving its category count.
				int rspcount = in.readShort();
				Market sub = null;
				for (int i = 0; i < rspcount; i++) {
					String leitmp = in.readString().trim();
					in.readByte();
					in.readByte();
					in.readByte();
					in.readByte();
					int rspCount = in.readShort();

					// sub is reset for every root so that an unrecognised name cannot reuse the
					// previous root's market.
					sub = null;

					// 从三个根目录分别继续读取各根目录 各个市场分类
					if ("商品期货".equals(leitmp)) {
						// 商品期货
						sub = getMarketManager().getMarket(10012);
					} else if ("全球市场".equals(leitmp)) {
						// 全球市场
						sub = getMarketManager().getMarket(10014);
					} else if ("大宗电子".equals(leitmp)) {
						// 大宗电子
						sub = getMarketManager().getMarket(10013);
					}
					readOneMargin(sub, in, rspCount);
				}

				// 初始化保证金市场二级菜单
				// 商品期货
				Market marketLme = getMarketManager().getMarket(10012);
				List<Market> lstMarkets = marketLme.getSubMarkets();
				for (int i = 0; i < lstMarkets.size(); i++) {
					Market market = lstMarkets.get(i);
					TreeItem item = new TreeItem(market.getMarketId(),
							market.getMarketName());
					item.setTag(market);
					mMarginGroup.addItem(item);
				}
				// 全球市场
				Market global = getMarketManager().getMarket(10014);
				lstMarkets = global.getSubMarkets();
				for (int i = 0; i < lstMarkets.size(); i++) {
					Market market = lstMarkets.get(i);
					TreeItem item = new TreeItem(market.getMarketId(),
							market.getMarketName());
					item.setTag(market);
					mMarginGroup.addItem(item);
				}

				// 大宗电子
				Market dzdz = getMarketManager().getMarket(10013);
				lstMarkets = dzdz.getSubMarkets();
				for (int i = 0; i < lstMarkets.size(); i++) {
					Market market = lstMarkets.get(i);
					TreeItem item = new TreeItem(market.getMarketId(),
							market.getMarketName());
					item.setTag(market);
					mMarginGroup.addItem(item);
				}

			}

			// 更新UI
			updateList();
		}
	}

	@Override
	public void onChangeTheme(int theme) {
		// Re-running getView reapplies the current item selector and text colour to the visible
		// rows.
		if (mTypesWrapper != null) {
			mTypesWrapper.notifyDataSetChanged();
		}
	}

}
