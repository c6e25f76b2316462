/*
 * Shows a five-row, two-column summary of quote fields for one goods code and keeps it current
 * from quote packages. The code comes from the Bundle key EXTRA_KEY_GOODSCODE. On resume,
 * updateData first fills the rows from what the goods manager already holds. requestPanKou then
 * sends a StaticPackage until one has been answered, and a DynamicPackage after that. Each reply
 * rebuilds the rows through updateData. A static reply for goods type 0 also requests an
 * IndexZDNumDataPackage, whose payload fills four extra fields on the Goods object. When the
 * static request finishes, onDataFinish starts the quote task, and onQuoteRefresh repeats
 * requestData.
 */
package cn.ixrira.page.quote.stock;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.Goods;
import cn.ixrira.data.pkg.quote.DynamicPackage;
import cn.ixrira.data.pkg.quote.IndexZDNumDataPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.StaticPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockPanKouPage extends PageImpl {
	public static final String EXTRA_KEY_GOODSCODE = "key_goodscode";

	private String mGoodsCode = null;
	/**
	 * Becomes true after the first StaticPackage reply and is never cleared in this class. From
	 * then on requestPanKou sends only dynamic requests, even if receiveData sets another code.
	 */
	private boolean mHasStaticData = false;

	private ListView mLvPanKou = null;
	private Wrapper mPanKouWrapper = null;
	private TextView mTvMore = null;

	@Override
	protected void initPage() {

		mLvPanKou = (ListView) findViewById(R.id.pankou_lv_pankou);
		mPanKouWrapper = new Wrapper(mLvPanKou.getAdapter()) {			
			@Override
			public View getView(int position, Map<String, Object> item,
					int typeid, View view) {		
				
				// Each row gets the shared selector background; mItemSelector is read again on
				// every draw, so a theme change takes effect on notifyDataSetChanged.
				view.setBackgroundResource(StockPanKouPage.mItemSelector);				
				return super.getView(position, item, typeid, view);
			}
		};
		
		mTvMore = (TextView) findViewById(R.id.stockpankou_tv_more);
		mTvMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				gotoPanKou(mGoodsCode);
			}
		});

	}

	@Override
	protected void initData() {
	}
	@Override
	protected void onPageResume() {
		super.onPageResume();

		// Fills the rows from cached goods data before the network request, so values show without
		// waiting for a reply.
		updateData();
		requestData();
	}

	@Override
	public void requestData() {
		requestPanKou();
	}

	@Override
	protected void onQuoteRefresh() {
		requestData();
	}

	private void requestPanKou() {
		// With no goods code nothing is sent.
		if (mGoodsCode != null) {
			if (mHasStaticData) {
				requestDynamic(mGoodsCode);
			} else {
				requestStatic(mGoodsCode);
			}
		}
	}

	@Override
	protected void receiveData(Bundle data) {
		if (data != null) {
			if (data.containsKey(EXTRA_KEY_GOODSCODE)) {
				mGoodsCode = data.getString(EXTRA_KEY_GOODSCODE);
			}
		}
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int menuid = menuitem.getItemId();
		// Only menu item id 0 is handled, and it closes the page; other ids are ignored.
		switch (menuid) {
		case 0:
			finish();
			break;
		}
	}

	private void updateData() {
		Goods g = getGoodsManager().getGoods(mGoodsCode);
		// When the goods manager has no entry for the code, for example before any reply has
		// arrived, the list keeps its current rows.
		if (g != null) {
			// Each map is one row holding two label/value pairs under key1/val1/val1_color and
			// key2/val2/val2_color, giving five rows in the order added.
			List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();

			Map<String, Object> item1 = new HashMap<String, Object>();
			item1.put("key1", "最新");
			item1.put("val1", g.getCurrPrice());
			item1.put("val1_color", g.getCurrPriceColor());
			item1.put("key2", "均价");
			item1.put("val2", g.getAvgPrice());
			item1.put("val2_color", g.getAvgPriceColor());
			lstData.add(item1);

			Map<String, Object> item2 = new HashMap<String, Object>();
			item2.put("key1", "总手");
			item2.put("val1", g.getVolume());
			item2.put("val1_color", g.getVolumeColor());
			item2.put("key2", "现手");
			item2.put("val2", g.getCurrVolume());
			item2.put("val2_color", g.getCurrVolumeColor());
			lstData.add(item2);

			Map<String, Object> item3 = new HashMap<String, Object>();
			item3.put("key1", "换手");
			item3.put("val1", g.getHSL());
			item3.put("val1_color", g.getHSLColor());
			item3.put("key2", "振幅");
			item3.put("val2", g.getZhenFu());
			item3.put("val2_color", g.getZhenFuColor());
			lstData.add(item3);

			Map<String, Object> item4 = new HashMap<String, Object>();
			item4.put("key1", "总额");
			item4.put("val1", g.getAmount());
			item4.put("val1_color", g.getAmountColor());
			item4.put("key2", "量比");
			item4.put("val2", g.getLB());
			item4.put("val2_color", g.getLBColor());
			lstData.add(item4);

			Map<String, Object> item5 = new HashMap<String, Object>();
			item5.put("key1", "涨停");
			item5.put("val1", g.getZT());
			item5.put("val1_color", g.getZTColor());
			item5.put("key2", "跌停");
			item5.put("val2", g.getDT());
			item5.put("val2_color", g.getDTColor());
			lstData.add(item5);

			// Replaces the whole row list on every call instead of patching single rows.
			mPanKouWrapper.updateData(lstData);
			mPanKouWrapper.notifyDataSetChanged();
		}
	}

	public void requestDynamic(String goodscode) {
		DynamicPackage pkg = new DynamicPackage(new QuoteFrameHead(
				(short) 0));
		pkg.setGoodsCode(goodscode);
		requestQuote(pkg, null);
	}

	private void requestZDNumData(String code) {
		IndexZDNumDataPackage pkg = new IndexZDNumDataPackage(
				new QuoteFrameHead((short) 0));
		pkg.setGoodsCode(code);

		requestQuote(pkg, null);
	}

	public void requestStatic(String goodscode) {
		StaticPackage pkg = new StaticPackage(new QuoteFrameHead(
				(short) 0));
		pkg.setGoodsCode(goodscode);
		requestQuote(pkg, null);
	}

	@Override
	protected void onDataFinish(DataPackageImpl dataReq) {
		// The quote task starts only after the static request completes, so refreshes follow the
		// first static load.
		if (dataReq instanceof StaticPackage) {
			startQuoteTask();
		}
	}

	@Override
	protected void onDataResponse(DataPackageImpl dataReq) {
	
		if (dataReq instanceof DynamicPackage) {
			updateData();
		} else if (dataReq instanceof StaticPackage) {
			StaticPackage pkg = (StaticPackage) dataReq;
			Goods g = getGoodsManager().getGoods(pkg.getGoodsCode());
			// Only goods type 0 triggers the extra request; the code comes from the reply, not
			// from mGoodsCode.
			if (g.getGoodsType() == 0) {
				requestZDNumData(g.getGoodsCode());
			}

			updateData();
			// The flag is set after the rows are redrawn, so later calls to requestPanKou switch
			// to dynamic requests.
			mHasStaticData = true;
		} else if (dataReq instanceof IndexZDNumDataPackage) {
			IndexZDNumDataPackage pkg = (IndexZDNumDataPackage) dataReq;
			byte[] data = pkg.getResponseData(2206);
			// When the reply carries no data for that id, the goods fields are left unchanged.
			if (data != null) {
				StructResponse resp = new StructResponse(data);
				// Looks the goods up by mGoodsCode rather than by the code in the reply.
				Goods g = getGoodsManager().getGoods(mGoodsCode);
				// The three leading shorts are read and discarded. The four ints that follow are
				// stored in this fixed order, so the read order must match the payload layout.
				resp.readShort();
				resp.readShort();
				resp.readShort();
				g.mIndexAvgPrice = resp.readInt();
				g.mWeightAvgPrice = resp.readInt();
				g.mLTP = resp.readInt();
				g.mZGB = resp.readInt();

				updateData();
			}
		}
	}

	@Override
	public void onChangeTheme(int currTheme) {
		// Redrawing reruns getView, so the rows pick up the current selector background.
		if (mPanKouWrapper != null) {
			mPanKouWrapper.notifyDataSetChanged();
		}
	}
}
