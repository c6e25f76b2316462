/*
 * Downloads the server list from a series of bootstrap addresses taken from ConfigInfo, moving to
 * the next address on each failure. A successful reply is parsed into ServerInfo, sites are picked
 * again and the listener is called. run() picks random sites, then starts one thread per trade
 * site that times a connection, stores the result in mMapTimes and posts a message. The Handler,
 * once every trade site has a time, sets ServerInfo.SITE_TRADE to the fastest. Shared state is the
 * static SITE_* fields, mMapTimes and mServerIndex.
 */
package cn.ixrira.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.ixrira.data.pkg.sms.ServerListPackage;
import cn.ixrira.data.pkg.sms.SmsHead;
import cn.ixrira.data.pkg.sms.SmsInterface;

import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.HttpClient;
import com.gallenia.libs.network.HttpClientFactory;
import com.gallenia.libs.network.HttpDataResponseHandler;
import com.gallenia.libs.network.pkg.DataPackageImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ServerManager implements SmsInterface, Runnable {
	private static ServerManager mInstance = null;
	private Context mContext = null;
	private HttpClient mHttpClient = null;
	/**
	 * server列表的下标
	 */
	private int mServerIndex = 0;
	/**
	 * Maps a site address to its connect time in milliseconds; entries are only added or
	 * overwritten, so values from earlier run() calls remain.
	 */
	private ConcurrentHashMap<String, Long> mMapTimes = new ConcurrentHashMap<String, Long>();
	private int MSG_NETTEST = 0;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the singleton, so
	 * handleMessage runs there one message at a time; the first getInstance call must come from a
	 * thread that has a Looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_NETTEST) {
				ServerInfo info = ServerInfo.getInstance();
				List<SiteInfo> lstTradeSites = info
						.getSiteInfos(ServerInfo.TYPE_TRADE);
				// 所有交易站点测速完毕后，选取耗时最短的站点
				if (mMapTimes.size() == lstTradeSites.size()) {
					long prevTime = 0;
					SiteInfo prevSiteInfo = null;
					for (int i = 0; i < lstTradeSites.size(); ++i) {
						SiteInfo siteInfo = lstTradeSites.get(i);
						String key = siteInfo.mSiteAddress;
						if (mMapTimes.containsKey(key)) {
							long currTime = mMapTimes.get(key);
							// The first site seeds the minimum and only a strictly smaller time
							// replaces it, so ties keep the earlier site; times 120, 80, 80 pick
							// the second site.
							if (i == 0) {
								prevTime = currTime;
								prevSiteInfo = siteInfo;
							} else {
								if (currTime < prevTime) {
									prevTime = currTime;
									prevSiteInfo = siteInfo;
								}
							}
						}
					}
					// Failure codes also compete: Integer.MAX_VALUE (slow) is smaller than
					// Long.MAX_VALUE (error), so a slow site beats an unreachable one.
					ServerInfo.SITE_TRADE = prevSiteInfo;
				}
			}
		}
	};

	private OnUpdateServerListListener mUpdateServerListListener = null;

	/**
	 * 私有构造函数
	 */
	private ServerManager() {
	}

	/**
	 * @return ServerManager单例对象
	 */
	public static ServerManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ServerManager();
		}
		// The context is replaced on every call, so load and save use the latest caller's context;
		// the HTTP client keeps the context it was created with.
		mInstance.setContext(context);
		return mInstance;
	}

	private void setContext(Context context) {
		mContext = context;
	}

	private HttpClient getHttpClient() {
		// If creation throws, null is returned and creation is tried again on the next call;
		// requestServerList then sends nothing.
		if (mHttpClient == null) {
			try {
				mHttpClient = HttpClientFactory.getInstance().createHttpClient(
						mContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mHttpClient;
	}

	/**
	 * 开始下载server列表
	 */
	public void startDownloadServerList() {
		// The inner-test path never touches the network: it fires onUpdateStart and then
		// onUpdateFinish immediately and never calls onUpdateServerList.
		if (ConfigInfo.DEBUG && ConfigInfo.INNERTEST) {
			// 内部测试
			// 直接读取本地serverlist，快速创建站点
			ServerInfo serverInfo = ServerInfo.getInstance();
			serverInfo.load(mContext);
			serverInfo.initSites();
			if (mUpdateServerListListener != null) {
				mUpdateServerListListener.onUpdateStart();
			}
			if (mUpdateServerListListener != null) {
				mUpdateServerListListener.onUpdateFinish();
			}
		} else {
			// Each download starts again from the first bootstrap address.
			mServerIndex = 0;
			String[] serverList = ConfigInfo.getServerList();
			requestServerList(serverList[mServerIndex]);
		}
	}

	/**
	 * 请求server列表
	 */
	private void requestServerList(String address) {
		HttpClient httpClient = getHttpClient();
		if (httpClient != null) {
			UserInfo userInfo = UserInfo.getInstance();
			ServerListPackage reqPackage = new ServerListPackage(new SmsHead(
					(short) 9601));
			reqPackage.setPhoneNumber(userInfo.getClientMobile());
			httpClient.requestBinaryData(/* url */address, /* req */
					reqPackage, /* listener */new HttpDataResponseHandler() {
						@Override
						public void onRequestSuccess(DataPackageImpl data) {
							if (data instanceof ServerListPackage) {
								ServerListPackage pkg = (ServerListPackage) data;
								// A non-zero code is dropped with no parse, no site selection and
								// no callback.
								if (pkg.getCode() == 0) {
									ServerInfo serverInfo = ServerInfo
											.getInstance();
									// debug模式下，无论serverlist版本是否有更新，直接覆盖
									if (ConfigInfo.DEBUG) {
										serverInfo.parseFrom(pkg
												.getServerList());
									} else {
										// 正式发版时，如果server.list有更新，覆盖原有的版本
										int newVer = pkg.getVersion();
										int oldVer = serverInfo.getVersion();
										// Release builds accept only a strictly newer version, and
										// only that case is saved; an equal version still reaches
										// initSites below.
										if (newVer > oldVer) {
											serverInfo.parseFrom(pkg
													.getServerList());
											serverInfo.save(mContext);
										}
									}
									// 初始化站点
									serverInfo.initSites();
									// 回调
									if (mUpdateServerListListener != null) { 
										mUpdateServerListListener
												.onUpdateServerList(pkg);
									}
								}
							}
						}

						@Override
						public void onRequestFailure(int statusCode,
								String errMessage) {
							Tracer.V("ZYL", "出错:" + errMessage);
							// With 3 addresses, failures move the index 0→1→2→3; 3 is past the
							// end, so it resets to 0 and no further request is made.
							++mServerIndex;
							String[] serverList = ConfigInfo.getServerList();
							if (mServerIndex <= serverList.length - 1) {
								requestServerList(serverList[mServerIndex]);
							} else {
								// 将index复位
								mServerIndex=0;
							}
						}

						@Override
						public void onRequestStart() {
							// Loads the stored or bundled list and picks sites so that SITE_* are
							// usable while the download is in flight.
							ServerInfo serverInfo = ServerInfo.getInstance();
							serverInfo.load(mContext);
							serverInfo.initSites();

							if (mUpdateServerListListener != null) {
								mUpdateServerListListener.onUpdateStart();
							}
						}

						@Override
						public void onRequestFinish() {
							// Runs whenever the client reports the request finished;
							// onUpdateServerList above only runs on a reply with code 0.
							if (mUpdateServerListListener != null) {
								mUpdateServerListListener.onUpdateFinish();
							}
						}
					});
		}
	}

	/**
	 * 对指定地址做连接测速
	 * 
	 * @param address
	 *            IP地址或者域名
	 * @return 连接耗时；超时返回Integer.MAX_VALUE，如果返回Long.MAX_VALUE标示没有联通或发生错误
	 */
	public static long nettest(String address) {
		URL url;
		HttpURLConnection httpConnection = null;
		long start = System.currentTimeMillis();
		try {
			url = new URL("http://" + address);
			try {
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setDoInput(false);
				httpConnection.setDoOutput(false);
				httpConnection.setRequestMethod("POST");
				httpConnection.setReadTimeout(5100);
				// The 5100 ms timeouts sit just above the 5000 ms threshold, so a connect that
				// times out is classed as slow, not as an error.
				httpConnection.setConnectTimeout(5100);
				httpConnection.connect();
				long offset = System.currentTimeMillis() - start;
				// For example, a connect taking 5050 ms returns Integer.MAX_VALUE instead of 5050.
				if (offset > 5000) {
					return Integer.MAX_VALUE;
				} else {
					return offset;
				}
			} catch (IOException e) {
				e.printStackTrace();
				long offset = System.currentTimeMillis() - start;
				// An error within 5 s, such as a refusal after 30 ms, counts as unreachable
				// (Long.MAX_VALUE); an error after 5 s counts as a timeout (Integer.MAX_VALUE).
				return offset < 5000 ? Long.MAX_VALUE
						: Integer.MAX_VALUE;
			} finally {
				// Runs after the return value is computed, so the timing excludes disconnect.
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				httpConnection = null;
			}
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
			long offset = System.currentTimeMillis() - start;
			return offset < 5000 ? Long.MAX_VALUE
					: Integer.MAX_VALUE;
		}
	}

	/**
	 * An inner class, so each thread writes into this instance's mMapTimes and posts to its
	 * Handler.
	 */
	class NettestThread extends Thread {
		private String mAddress = null;

		public NettestThread(String address) {
			mAddress = address;
		}

		@Override
		public void run() {
			long currTime = ServerManager.nettest(mAddress);
			// ConcurrentHashMap lets the worker threads store results at the same time; every
			// result posts a message, and the Handler acts only once all are in.
			mMapTimes.put(mAddress, currTime);
			Message msg = new Message();
			msg.what = MSG_NETTEST;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 从每类站点中随机选取一个站点，并对交易站点逐个测速
	 */
	@Override
	public void run() {
		ServerInfo serverInfo = ServerInfo.getInstance();

		// ------------SMS------------
		List<SiteInfo> lstSites = serverInfo.getSiteInfos(ServerInfo.TYPE_SMS);
		if (lstSites != null && lstSites.size() > 0) {
			int size = lstSites.size();
			int index = (int) (Math.random() * size);
			ServerInfo.SITE_SMS = lstSites.get(index);
		}
		// ------------ZXG------------
		lstSites = serverInfo.getSiteInfos(ServerInfo.TYPE_ZXG);
		if (lstSites != null && lstSites.size() > 0) {
			int size = lstSites.size();
			int index = (int) (Math.random() * size);
			ServerInfo.SITE_ZXG = lstSites.get(index);
		}
		// ------------QUOTE------------
		lstSites = serverInfo.getSiteInfos(ServerInfo.TYPE_QUOTE);
		if (lstSites != null && lstSites.size() > 0) {
			int size = lstSites.size();
			int index = (int) (Math.random() * size);
			ServerInfo.SITE_QUOTE = lstSites.get(index);
		}
		// ------------TRADE------------
		lstSites = serverInfo.getSiteInfos(ServerInfo.TYPE_TRADE);
		if (lstSites != null && lstSites.size() > 0) {
			// One timing thread starts per trade site; they run in parallel, and the random choice
			// below stands until the Handler replaces it.
			for (int i = 0; i < lstSites.size(); ++i) {
				SiteInfo siteInfo = lstSites.get(i);
				NettestThread thd = this.new NettestThread(
						siteInfo.mSiteAddress);
				thd.start();
			}

			int size = lstSites.size();
			int index = (int) (Math.random() * size);
			// Assigned at once so SITE_TRADE is usable before any timing completes.
			ServerInfo.SITE_TRADE = lstSites.get(index);
		}
	}

	/**
	 * 设置下载服务器列表监听器。<br>
	 * 一个服务器列表下载只能注册一个监听器，重新注册会覆盖之前的监听器。<br>
	 */
	public void setOnUpdateServerListListener(
			OnUpdateServerListListener listener) {
		// The callbacks read this field when they fire, so replacing the listener also redirects
		// callbacks of a download already in progress.
		mUpdateServerListListener = listener;
	}

	/**
	 * OnUpdateServerListListener，用于响应服务器列表下载完毕后的回调。<br>
	 */
	public interface OnUpdateServerListListener {
		/**
		 * 下载服务器列表开始
		 */
		void onUpdateStart();

		/**
		 * 服务器列表解析完毕
		 */
		void onUpdateServerList(ServerListPackage pkg);

		/**
		 * 下载服务器列表结束
		 */
		void onUpdateFinish();
	}
}
