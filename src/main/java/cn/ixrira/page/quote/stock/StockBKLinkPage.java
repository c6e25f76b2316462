/*
 * Shows the sectors linked to one stock in a pull-to-refresh list. The stock code arrives through
 * receiveData, and each resume, retry tap or pull refresh calls requestData, which sends a K-line
 * tech package only while the page is visible and a code is known. onDataResponse parses the
 * binary reply with StructResponse and turns each sector into a map of display strings and colors.
 * It hands the list to the wrapper, and onDataFinish then closes the refresh indicator. Tapping a
 * row opens that sector's detail page.
 */
package cn.ixrira.page.quote.stock;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.ixrira.data.Goods;
import cn.ixrira.data.pkg.quote.KLineTechPackage;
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
 * 联动板块<br>
 */
public class StockBKLinkPage extends PageImpl {

	/**
	 * Bundle key under which callers pass the stock code; receiveData reads it.
	 */
	public static final String EXTRA_KEY_GOODSCODE = "key_goodscode";
	
	/**
	 * Formats a fraction as a percentage with two decimals, e.g. 0.025 becomes 2.50%.
	 */
	private DecimalFormat mZFFormater = new DecimalFormat("0.00%");
	
	/**当前查询的股票*/
	private String mCurrGoodsCode = null;
	
	private RefreshListView mLvBKs = null;
	
	private Wrapper mBKsWrapper = null;
	
	/**"加载中"相关控件组*/
	private InfoEmptyHelper mEmptyHelper = null;

	@Override
	protected void initPage() {
		// 绑定带FlipperLayout的view
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		// 点击重试按钮时重新请求
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
		
		mLvBKs = (RefreshListView) findViewById(R.id.stockbklink_listview);
		mLvBKs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions run one ahead of the wrapper's item indexes, so position 1 maps
				// to item 0; each item map must hold its code under goodscode.
				String code = (String) mBKsWrapper.getItem(position - 1).get("goodscode");
				gotoBKDetail(R.id.ixrira_stock, code);
			}
		});
		mLvBKs.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				requestData();
			}
			
			@Override
			public void beforeRefresh() {
				// Stamps the pull-down header with the current refresh time before the request
				// goes out.
				mLvBKs.updateRefreshDate("更新时间:" + getCurrRefreshTime());
			}
			
			@Override
			public void afterRefresh() {
				
			}
		});
		
		// Wraps the list's own adapter so each row gets the page's item background and the name
		// text color before the base wrapper binds the map values.
		mBKsWrapper = new Wrapper(mLvBKs.getAdapter()) {
			@Override
			public View getView(int pos, Map<String, Object> item, int tmpResId, View convertView) {
				// 背景
				convertView.setBackgroundResource(mItemSelector);

				// 设置名字颜色
				TextView goodsname = (TextView) convertView.findViewWithTag("goodsname");
				if (goodsname != null) {
					goodsname.setTextColor(mTextColor);
				}
				return super.getView(pos, item, tmpResId, convertView);
			}
		};
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		requestData();
	}
	
	@Override
	protected void receiveData(Bundle bundle) {
		// Keeps the previously stored code when the bundle is null or lacks the key.
		if (bundle != null) {
			if (bundle.containsKey(EXTRA_KEY_GOODSCODE)) {
				mCurrGoodsCode = bundle.getString(EXTRA_KEY_GOODSCODE);
			}
		}
	}

	@Override
	public void requestData() {
		// Skips the request while the page is hidden or before a code has been received, so
		// resume, retry and refresh do nothing in those cases.
		if (getUserVisibleHint() && mCurrGoodsCode != null) {
			requestTech(mCurrGoodsCode);
		}
	}
	
	private void requestTech(String goodscode) {
		QuoteFrameHead head = new QuoteFrameHead((short) 0);
		KLineTechPackage techPkg = new KLineTechPackage(head);
		techPkg.setGoodsCode(goodscode);
		// Flag value 2 sets only bit 1, which the reply's own bit field marks as the linked-sector
		// section.
		techPkg.setBitFlag(2);
		requestQuote(techPkg, mEmptyHelper);
	}
	
	@Override
	protected void onDataFinish(DataPackageImpl pkg) {
		super.onDataFinish(pkg);
		// Ends the pull-to-refresh animation once a request finishes, whether or not it returned
		// data.
		mLvBKs.onRefreshFinished();
	}
	
	@Override
	public void onPageBarMenuItemSelected(int id, BarMenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		// Menu item 0 closes the page.
		case 0:
			finish();
			break;
		}
	}

	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		if (pkg instanceof KLineTechPackage) {
			KLineTechPackage techPkg = (KLineTechPackage) pkg;
			int techId = 2973;
			byte[] data = techPkg.getResponseData(techId);
			if (data != null) {
				StructResponse in = new StructResponse(data);
				// 位标志 bit0=1买卖点,b1=1联动板块
				int bit = in.readShort();
				Goods goods = getGoodsManager().getGoods(mCurrGoodsCode);
				// Each section is present in the stream only when its bit is set, e.g. a value of
				// 3 carries both, so the reads below must follow this order; the shift binds
				// tighter than the mask.
				if ((bit >>> 0 & 1) != 0) {
					// 买入信号 bit0=1买卖点有显示,b1=1出现趋势操作点有显示,b2=1买卖点是买点
					int bs = in.readByte();
					boolean[] flag = new boolean[3];
					flag[0] = ((bs & 0x1) != 0); // b0=1买卖点有显示
					flag[1] = ((bs & 0x2) != 0); // b1=1出现趋势操作点有显示
					flag[2] = ((bs & 0x4) != 0); // b2=1买卖点是买点
					// 买点 ，卖点，趋势买点，趋势卖点 4int数字
					int[] kd = new int[5];
					kd[0] = in.readInt(); //123买点	第一卖点
					kd[1] = in.readInt(); //123卖点	第一买点
					kd[2] = in.readInt(); //趋势买点	升跌力线
					kd[3] = in.readInt(); //趋势卖点	升跌力线
					kd[4] = in.readShortWithSign(); //所属大盘编号
					
					String status = null;
					if (flag[0] == true) {
						if (flag[2] == true) {
							status = "B点";
						} else {
							status = "持股";
						}
						status = status + ",明日收盘价<" + goods.getPrice(kd[0]) + "出现S点";
					} else {
						if (flag[2] == true) {
							status = "S点";
						} else {
							status = "持币";
						}
						status = status + ",若明日收盘价>" + goods.getPrice(kd[1]) + "出现B点";
					}
					// 拼接出趋势操作点文本
					if (flag[1] == true) {
						status = "向上";
						status = status + ",明日收盘价<" + goods.getPrice(kd[2]) + "出现卖出机会";
					} else {
						status = "向下";
						status = status + ",若明日收盘价>" + goods.getPrice(kd[3]) + "出现买入机会";
					}
				}
				
				// The list is rebuilt on every response, so a reply without bit 1 clears the rows
				// shown.
				List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
				if ((bit >>> 1 & 1) != 0) {
					// 板块个数 2byte
					int count = in.readShort();
					int color = FontUtils.COLOR_EQUAL;
					for (int i = 0; i < count; i++) {
						// 板块代码 65S
						String code = in.readString();
						Goods bkGoods = getGoodsManager().getGoods(code);
						// 板块名称 33S
						String name = in.readString();
						// Name, decimal length and sector id are written onto the Goods object the
						// goods manager returns for this code.
						bkGoods.setGoodsName(name);
						
						// 小数点位数 1byte
						int decimlen = in.readByte();
						bkGoods.mPriceDecimLen = decimlen;
						// 最新价 4int
						float price = in.readInt();
						// 涨幅 4int
						float zf = in.readInt();
						// 板块编号 2byte
						int bkid = in.readShort();
						// 大盘编号
						in.readInt();
						
						bkGoods.mBkId = bkid;
						
						// 收盘价
						float closePrice = price / (0.0001f * zf + 1);
						float diff = price - closePrice;
						if (diff > 0) {
							color = FontUtils.COLOR_RISE;
						} else if (diff < 0) {
							color = FontUtils.COLOR_FALL;
						} else {
							color = FontUtils.COLOR_EQUAL;
						}
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("goodscode", code);
						map.put("goodsname", name);
						map.put("zf", mZFFormater.format(zf / 10000f));
						map.put("zf_color", color);
						// Change and price are formatted with the decimal count read for this
						// sector.
						map.put("zd", Goods.getPrice(diff, decimlen));
						map.put("zd_color", color);
						map.put("price", Goods.getPrice(price, decimlen));
						map.put("price_color", color);
						lstData.add(map);
					}
				}
				
				// Hands the new rows to the wrapper and asks the list to redraw.
				mBKsWrapper.updateData(lstData);
				mBKsWrapper.notifyDataSetChanged();
			}
		}
	}

}
