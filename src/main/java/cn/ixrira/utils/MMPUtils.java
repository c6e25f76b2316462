package cn.ixrira.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gallenia.libs.network.HttpClient;
import com.gallenia.libs.network.HttpClientFactory;
import com.gallenia.libs.network.HttpDataResponseHandler;
import com.gallenia.libs.network.pkg.DataPackageImpl;

import cn.ixrira.data.Goods;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.pkg.quote.DynamicPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.StaticPackage;

public class MMPUtils {
	
	/** The client of the bid/ask requests, made at the start; the factory holds its clients only weakly. */
	private static HttpClient sHttpClient = null;

	public static  void regist(Context context){
		sHttpClient = HttpClientFactory.getInstance().createHttpClient(context);
	}
	 
	public interface OnUpdateHKMMPListener {
		public void onUpdate();
	}
	
	/**
	 * Throws NumberFormatException on non-integer input.
	 */
	private static int volume2int(String strVolume){
		int volume = Integer.parseInt(strVolume);
		return volume;
	}
	
	/**
	 * Asks the quote site for the goods' dynamic data, whose order book fills its five levels a
	 * side, and tells l on the main thread when they are in. A goods not yet known (named "--")
	 * gets its static data first, for the decimals that its prices show with.
	 */
	public static void requestMMP(final Goods selectGoods, final OnUpdateHKMMPListener l)
	{
		if (sHttpClient == null || selectGoods == null || ServerInfo.SITE_QUOTE == null) {
			return;
		}
		final DynamicPackage dynamicPkg = new DynamicPackage(new QuoteFrameHead((short) 0));
		dynamicPkg.setGoodsCode(selectGoods.getGoodsCode());
		final Runnable requestDynamic = new Runnable() {

			@Override
			public void run() {
				request(dynamicPkg, new Runnable() {

					@Override
					public void run() {
						l.onUpdate();
					}
				});
			}
		};
		if ("--".equals(selectGoods.getGoodsName())) {
			StaticPackage staticPkg = new StaticPackage(new QuoteFrameHead((short) 0));
			staticPkg.setGoodsCode(selectGoods.getGoodsCode());
			request(staticPkg, requestDynamic);
		} else {
			requestDynamic.run();
		}
	}

	/** Posts pkg to the quote site and runs then on the main thread once its answer is read. */
	private static void request(DataPackageImpl pkg, final Runnable then) {
		sHttpClient.requestBinaryData("http://" + ServerInfo.SITE_QUOTE.mSiteAddress, pkg, new HttpDataResponseHandler() {

			@Override
			public void onRequestSuccess(DataPackageImpl dataPkg) {
				new Handler(Looper.getMainLooper()).post(then);
			}
		});
	}
	
	public static void recordEvent() {
	}
	
	/**
	 * Drops every dot and reads the digits, so the scale depends on the input's decimals: "12.34"
	 * gives 1234 and "12.3" gives 123.
	 */
	private static int price2int(String strPrice) {
		int newPrice = Integer.parseInt(strPrice.replaceAll("\\.", ""));
		return newPrice;
	}
}
