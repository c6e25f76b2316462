/*
 * Requests type 2939 for mGoodsCode, and after the reply is parsed copies its fields into the
 * shared Goods object for the returned code.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.Goods;
import cn.ixrira.data.zip.StructRequest;
import cn.ixrira.data.zip.StructResponse;

import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.pkg.DataHeadImpl;

public class StaticPackage extends QuotePackageImpl{
	
	public StaticPackage(DataHeadImpl frameHead) {
		super(frameHead);
	}

	@Override
	public StructRequest[] createRequests() {
		StructRequest output = null;
		
		output = new StructRequest(2939);
		output.writeString(mGoodsCode);
		
		return new StructRequest[]{output};
	}

	@Override
	protected void readResponse() {
		byte[] data = this.getResponseData(2939);
		if (data != null){
			try{
				StructResponse uipack = new StructResponse(data);
				String id=uipack.readString();
				// An empty code leaves everything unchanged; otherwise the returned code replaces
				// mGoodsCode.
				if (id.length() != 0) {
					mGoodsCode = id;
					Goods stock = getGoodsManager().getGoods(id);
					
					String name=uipack.readString();
					stock.setGoodsName(name);
					
					stock.mGoodsType = uipack.readByte();
					
					stock.mPriceDecimLen = uipack.readByte();
					
					stock.mVolUnit = uipack.readShort();
					
					stock.mLastPrice = uipack.readInt();
					Tracer.V("ZYL", "昨收:" + stock.mLastPrice);
					
					stock.mZT = uipack.readInt();
					
					stock.mDT = uipack.readInt();
					
					// Both ints are always read so the read position stays aligned for the margin
					// flag, but they are kept only when the goods type is nonzero.
					int ltp = uipack.readInt();
					int zgb = uipack.readInt();
					if (stock.getGoodsType() != 0) {
						stock.mLTP = ltp;
						stock.mZGB = zgb;
					}
					
					stock.mMarginFlag = uipack.readByte();

				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
