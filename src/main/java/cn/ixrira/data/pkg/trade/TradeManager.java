/*
 * Sends trade request packages to the current trade site over either HTTP or a socket, chosen by
 * initClient, and turns every response into login, reconnect and site-switch decisions in
 * doRequestSuccess. Results reach two listeners: the per-request IPackageHandler, and the request
 * helper through messages queued on mHandler. Shared state includes the global
 * ServerInfo.SITE_TRADE, the UserInfo singleton, a retry counter and the map of pending socket
 * handlers. It also runs an inactivity timeout that logs out, and a dialog that speed-tests trade
 * sites so the user can pick one. getInstance must come first on a Looper thread, and initClient
 * must run before any connect or send.
 */
package cn.ixrira.data.pkg.trade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.LoginAccountInfo;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.ServerManager;
import cn.ixrira.data.SiteComparator;
import cn.ixrira.data.SiteInfo;
import cn.ixrira.data.UserInfo;

import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.HttpClient;
import com.gallenia.libs.network.HttpClientFactory;
import com.gallenia.libs.network.HttpDataResponseHandler;
import com.gallenia.libs.network.pkg.DataHeadImpl;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.socket.IHeartBeatFactory;
import com.gallenia.libs.socket.OnSocketStatusListener;
import com.gallenia.libs.socket.SocketClient;
import com.gallenia.libs.socket.SocketResponseHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 交易管理类
 */
public class TradeManager implements TradeInterface, ITradeManager{

	/**
	 * Created on the first getInstance call and never replaced, so the Context passed then is kept
	 * for toasts, dialogs and HTTP cancellation from that point on.
	 */
	private static TradeManager mInstance = null;
	
	private HttpClient mHttpClient = null;
	
	private SocketClient mSocketClient = null;
	
	/**
	 * Pending socket requests: each sent package maps to its handler. A success for that same
	 * package removes its entry, while any socket failure fails and removes every entry at once.
	 */
	private Map<DataPackageImpl, IPackageHandler> mSocketHandlers = new ConcurrentHashMap<DataPackageImpl, IPackageHandler>();
	
	/**
	 * Set by initClient and checked by every send, connect, disconnect and cancel; it stays on
	 * HTTP until initClient(true) is called.
	 */
	private boolean mIsSocket = false;
	
	private Context mContext = null;
	
	//请求帮助类
	private IRequestHelper mRequestHelper = null;
	
	/**
	 * Codes for mHandler, compared with msg.what in handleMessage, so each one needs a distinct
	 * value.
	 */
	private final int MSG_REQUEST_FAIL = 1;
	
	private final int MSG_REQUEST_START = 4;
	
	private final int MSG_REQUEST_FINISH = 5;
	
	private final int MSG_DECODE_FAIL = 6;
	
	private final int MSG_REQUEST_SUCCESS = 7;
	
	//请求超时时间
	private int mRequestTimeout = 20 * 1000;
	
	//请求超时重连次数
	private int mRequestRetryTimes = 2;
	
	//请求超时后是否需要做网络测速
	private boolean mNeedNettestAfterRequestTimeout = true;
	
	//当前重连次数
	private int mCurrRetryTimes = 0;
	
	/**
	 * 更新在线任务
	 */
	private Runnable mOnlineTask = new Runnable() {
		@Override
		public void run() {
			// logout runs first: it cancels this same task and clears UserInfo. The connection is
			// dropped next, and the listener hears of the timeout only after both.
			logout();
			disconnect();
			if(mOnlineListener != null) {
				mOnlineListener.onTimeout();
			}
		}
	};
	
	/**
	 * 交易HANDLER
	 */
	private Handler mHandler = new Handler() {

		// Runs on the looper of the thread that created the manager, because a Handler built with
		// no arguments binds to the current thread's Looper. So getInstance must first be called
		// on a thread with a Looper, normally the main thread. Every branch does nothing while no
		// request helper is set.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			switch (what) {
			// 请求失败
			case MSG_REQUEST_FAIL:
				if (mRequestHelper != null) {
					mRequestHelper.onRequestFail(msg.arg1, (String) msg.obj);
				}
				break;
			// 请求成功
			case MSG_REQUEST_SUCCESS:
				if (mRequestHelper != null) {
					// Packages built by sendData are CommonPackage and carry their proxy to the
					// helper; any other package type reports a null proxy.
					if (msg.obj instanceof CommonPackage) {
						CommonPackage commonPkg = (CommonPackage) msg.obj;
						mRequestHelper.onRequestSuccess(
								commonPkg.getRequestType(),
								commonPkg.getProxy());
					} else {
						DataPackageImpl pkg = (DataPackageImpl) msg.obj;
						mRequestHelper.onRequestSuccess(pkg.getRequestType(),
								null);
					}
				}
				break;
			// 请求开始
			case MSG_REQUEST_START:
				if (mRequestHelper != null) {
					mRequestHelper.onRequestStart();
				}
				break;
			// 请求结束
			case MSG_REQUEST_FINISH:
				if (mRequestHelper != null) {
					mRequestHelper.onRequestFinish();
				}
				break;
			// 解包失败
			case MSG_DECODE_FAIL:
				if (mRequestHelper != null) {
					mRequestHelper.onDecodeFail((String) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};
	
	private TradeManager(Context context) {
		mContext = context;
		loadData(context);
	}
	
	/**
	 * Only the first call's context is used, and later contexts are ignored. The constructor loads
	 * UserInfo and ConfigInfo from that context before the instance is returned.
	 */
	public static TradeManager getInstance(Context context) {
		if(mInstance == null) {
			mInstance = new TradeManager(context);
		}
		return mInstance;
	}
	
	@Override
	public void initClient(boolean isSocket) {
		// initClient(true) creates the socket client but leaves any HTTP client alone.
		// initClient(false) first drops a live socket connection. Each client is created at most
		// once, so calling this again only flips the flag.
		mIsSocket = isSocket;
		if(mIsSocket) {
			initSocketClient();
		} else {
			if(mSocketClient != null && mSocketClient.isConnecting()) {
				mSocketClient.disconnect();
			}
			initHttpClient();
		}
	}
	
	/**
	 * True once either transport has ever been created, whichever one mIsSocket currently selects.
	 */
	public boolean hasInit() {
		return mSocketClient != null || mHttpClient != null;
	}
	
	private void sendHttpPackage(final DataPackageImpl pkg, final IPackageHandler handler) {
		// The host is read from the global current trade site at send time, so a switch made by
		// switchSite or the speed-test dialog applies to the next send.
		String url = "http://" + ServerInfo.SITE_TRADE.mSiteAddress;
		mHttpClient.requestBinaryData(url, pkg, new HttpDataResponseHandler() {
			
			@Override
			public void onTrafficOut(long byteLen) {
				
			}
			
			@Override
			public void onTrafficIn(long byteLen) {
				
			}
			
			@Override
			public void onRequestSuccess(DataPackageImpl pkg) {
				// The helper message is queued first, then doRequestSuccess reacts to login and
				// reconnect codes, and only after that does the caller's handler receive the
				// package.
				sendMsg(MSG_REQUEST_SUCCESS, pkg);
				doRequestSuccess(pkg, handler);
				if (handler != null) {
					handler.onRequestSuccess(pkg);
				}
			}
			
			@Override
			public void onRequestStart() {
				if(handler != null) {
					handler.onRequestStart();
				}
				sendMsg(MSG_REQUEST_START);
			}
			
			@Override
			public void onRequestFinish() {
				if(handler != null) {
					handler.onRequestFinish();
				}
				sendMsg(MSG_REQUEST_FINISH);
			}
			
			@Override
			public void onRequestFailure(int code, String msg) {
				// With the net-test option on, codes 1000 and 3000 go to switchSite instead of
				// failing. Every other code ends the retry sequence by zeroing the counter before
				// reporting the failure to both the handler and the helper.
				if(needNettestAfterRequestTimeout()) {
					// 超时时切换站点重试
					if(code == 1000 || code == 3000) {
						// Nothing is reported to the handler here; it hears back only when the
						// resent request completes, or not at all if switchSite gives up with the
						// error dialog.
						switchSite(pkg, handler);
					} else {
						resetRetryTimes();
						if(handler != null) {
							handler.onRequestFail(msg);
						}
						sendMsg(MSG_REQUEST_FAIL, msg, code);
					}
				} else {
					if(handler != null) {
						handler.onRequestFail(msg);
					}
					sendMsg(MSG_REQUEST_FAIL, msg, code);
				}
			}
			
			@Override
			public void onDecodeFailure(String msg, DataHeadImpl head) {
				if(handler != null) {
					handler.onRequestFail(msg);
				}
				sendMsg(MSG_DECODE_FAIL, msg);
			}
		});
	}
	
	/**
	 * 切换站点
	 * @param pkg
	 * @param handler
	 */
	private void switchSite(DataPackageImpl pkg, IPackageHandler handler) {
		// Example with the default limit of 2: the first failure sees 0 and retries, the second
		// sees 1 and retries, and the third sees 2, resets and shows the error dialog. A login
		// therefore gets three attempts on three successive sites.
		if(mCurrRetryTimes >= mRequestRetryTimes) {
			resetRetryTimes();
			showNetErrorDlg();
		} else {
			// Only the two login package types are resent; any other package that reaches here
			// goes straight to the error dialog.
			if(pkg instanceof TSLoginPackage) {
				TSLoginPackage tsPkg = (TSLoginPackage)pkg;
				mCurrRetryTimes++;
				ServerInfo serverInfo = ServerInfo.getInstance();
				// This replaces the global trade site for every later request, not just this one.
				ServerInfo.SITE_TRADE = serverInfo.getNextTradeSite();
				sendPackage(tsPkg, handler);
			} else if(pkg instanceof UserLoginPackage){
				UserLoginPackage loginPkg = (UserLoginPackage)pkg;
				mCurrRetryTimes++;
				ServerInfo serverInfo = ServerInfo.getInstance();
				ServerInfo.SITE_TRADE = serverInfo.getNextTradeSite();
				sendPackage(loginPkg, handler);
			} else {
				resetRetryTimes();
				showNetErrorDlg();
			}
		}
	}
	
	private void sendSocketPackage(final DataPackageImpl pkg, final IPackageHandler handler) {
		// the socket's answers come to its one response handler: it hands each on to the package's handler
		if(handler != null) {
			// A request sent without a handler leaves no entry, so its response reaches only the
			// helper messages.
			mSocketHandlers.put(pkg, handler);
		}
		// 网络操作，必须后台进行
		new Thread(new Runnable() {
			@Override
			public void run() {
				mSocketClient.sendPackage(pkg);
			}
		}).start();
	}

	@Override
	public void sendPackage(final DataPackageImpl pkg, final IPackageHandler handler) {
		// A null package, such as the one getReLoginPkg returns when there is no current account,
		// is dropped without any callback.
		if(pkg != null) {
			// 登录之后的请求需要先登录
			if(pkg.getRequestType() > 3001) {
				if(isLogined()) {
					//重启在线任务
					restartOnlineTask();
					if(isSocket()) {
						sendSocketPackage(pkg, handler);
					} else {
						sendHttpPackage(pkg, handler);
					}
				} else {
					showTip("您未登录，请先登录!");
				}
			} else {
				if(isSocket()) {
					sendSocketPackage(pkg, handler);
				} else {
					sendHttpPackage(pkg, handler);
				}
			}
		}
	}

	@Override
	public void sendData(short funcId, IPackageProxy proxy) {
		// The business type defaults to 1, the same value used by the socket's connect and
		// heartbeat packages.
		sendData((byte)1, funcId, proxy);
	}
	
	@Override
	public void sendData(byte bizType, short funcId, IPackageProxy proxy) {
		// The proxy serves twice: it is stored in the package for the helper's success message,
		// and it is passed as the per-request handler, so it receives every callback for this
		// request.
		CommonPackage pkg = new CommonPackage(new TradeHead(funcId));
		pkg.setBIZType(bizType);
		pkg.setProxy(proxy);
		sendPackage(pkg, proxy);
	}
	
	@Override
	public boolean isSocket() {
		return mIsSocket;
	}
	
	@Override
	public boolean isConnecting() {
		// HTTP has no standing connection, so this always reports true. In socket mode,
		// mSocketClient must already exist.
		return isSocket() ? mSocketClient.isConnecting() : true;
	}
	
	@Override
	public void reConnect(byte bizType) {
		reConnect(null, bizType);
	}
	
	@Override
	public void reConnect(IPackageHandler handler, byte bizType) {
		connect(handler, bizType);
	}
	
	@Override
	public void connect(byte bizType) {
		connect(null, bizType);
	}
	
	@Override
	public void connect(IPackageHandler handler, byte bizType) {
		if(isSocket()) {
			if(!isConnecting()) {
				// The site address must be in host:port form. An address without a colon throws at
				// ipAndPort[1], and a non-numeric port throws in parseInt.
				String[] ipAndPort = ServerInfo.SITE_TRADE.mSiteAddress.split(":");
				String ip = ipAndPort[0];
				int port = Integer.parseInt(ipAndPort[1]);
				// No package is sent here; the connect package follows from onConnected once the
				// socket is up. If the socket is already connecting, nothing happens and the
				// handler is never used.
				mSocketClient.connect(ip, port);
			}
		} else {
			// Over HTTP the connect package goes out at once, so the handler does get its
			// callbacks.
			sendHttpPackage(getConnectPkg(bizType), handler);
		}
	}
	
	@Override
	public void disconnect() {
		if(isSocket()) {
			if(mSocketClient != null) {
				mSocketClient.disconnect();
			}
		} else {
			// HTTP has no connection to close, so disconnecting means cancelling the client's
			// pending requests for mContext.
			if(mHttpClient != null && mHttpClient.getHttpClientProxy() != null) {
				mHttpClient.getHttpClientProxy().cancelRequests(mContext, true);
			}
		}
	}
	
	/**
	 * 请求成功后，根据返回包做相应的处理
	 * @param pkg
	 * @param handler
	 */
	private void doRequestSuccess(DataPackageImpl pkg, IPackageHandler handler) {
		// Any decoded response, including an error code, ends a retry sequence, so the next
		// timeout counts from zero.
		resetRetryTimes();
		if(pkg instanceof TSLoginPackage) {
			TSLoginPackage loginPkg = (TSLoginPackage)pkg;
			if(loginPkg.getResponseCode() == 0) {
				if(isSocket()) {
					// Heartbeats start only after a successful connect response; each heartbeat
					// package comes from the factory installed in initSocketClient.
					mSocketClient.startHeartBeatTask(TIME_HEARTBEAT);
				}
				// Only packages built by getReConnectPkg carry these flags, so an ordinary connect
				// never triggers a login.
				if(loginPkg.isReconnect() && loginPkg.needRelogin()){
					// a reconnect for another package carries no account: the current login account's
					sendPackage(loginPkg.mAccount.length() > 0 ? getReLoginPkg(loginPkg) : getReLoginPkg(loginPkg.getBIZType()), handler);
				}
			} else {
				showTip(loginPkg.getResponseMsg());
			}
		} else if(pkg instanceof UserLoginPackage) {
			UserLoginPackage loginPkg = (UserLoginPackage)pkg;
			int responseCode = loginPkg.getResponseCode();
			UserInfo userInfo = UserInfo.getInstance();
			if(responseCode == 0) {
				int resultCode = loginPkg.getResultCode();
				if(resultCode == 0) {
					// A zero result code alone is not enough: the state is saved and the online
					// task started only when UserInfo already reports a login.
					if(userInfo.isLogined()) {
						userInfo.save(mContext);
						if(userInfo.needOnlineTask()) {
							startOnlineTask();
						}
						if(loginPkg.isRelogin()) {
							showTip("已恢复登录状态，请点击刷新重试!");
						}
					} else {
						showTip("登录失败，请稍后重试!");
					}
				} else {
					// A business failure logs out only the user of this package's business type.
					logout(loginPkg.getBIZType());
					showTip(loginPkg.getResultMsg());
				}
			} else {// 服务器返回的是错误码，在此针对性处理
				//服务器告知重连，在此处理
				if(responseCode == -99999999) {
					// The reconnect carries this login's credentials and asks for relogin, so once
					// it succeeds, doRequestSuccess sends a fresh login built from them.
					sendPackage(getReConnectPkg(loginPkg, true), handler);
				} else if(responseCode == -79999999) {
					// Unlike the code above, this path moves to the next site and counts against
					// the retry limit.
					switchSite(getReConnectPkg(loginPkg, true), handler);
				} else {
					try {
						// If the dialog cannot be shown with mContext, the exception falls back to
						// showing the same text as a Toast.
						showAlert(loginPkg.getResponseMsg());
					} catch (Exception e) {
						showTip(loginPkg.getResponseMsg());
					}
				}
				// This runs for every nonzero response code, after any reconnect has been sent;
				// the relogin is what later restores the state cleared here.
				logout(loginPkg.getBIZType());
			}
		} else if(pkg instanceof TradePackageImpl) {
			TradePackageImpl tradePkg = (TradePackageImpl)pkg;
			int responseCode = tradePkg.getResponseCode();
			if(responseCode == 0) {// 服务器返回的是正确码，还要处理业务错误码
				tradePkg.getResultCode();
			} else {
				byte bizType = tradePkg.getBIZType();
				UserInfo userInfo = UserInfo.getInstance();
				//服务器告知重连，在此处理
				if(responseCode == -99999999) {
					// needRelogin is read from UserInfo before logout() clears it, so relogin is
					// requested only when a user was logged in. Swapping the two lines would
					// always pass false.
					sendPackage(getReConnectPkg(bizType, userInfo.isLogined()), handler);
					// This logout clears every user and cancels the online task, unlike the
					// per-business logout used for login packages.
					logout();
				} else if(responseCode == -79999999) {
					switchSite(getReConnectPkg(bizType, userInfo.isLogined()), handler);
					logout();
				}
			}
		}
	}

	private void initHttpClient() {
		// Created once, so the timeout is whatever mRequestTimeout held at the first
		// initClient(false); later setRequestTimeout calls never reach this client.
		if(mHttpClient == null) {
			mHttpClient = HttpClientFactory.getInstance().createHttpClient(mContext);
			if(mHttpClient != null) {
				mHttpClient.getHttpClientProxy().setTimeout(mRequestTimeout);
			}
		}
	}
	
	private void initSocketClient() {
		if(mSocketClient == null) {
			mSocketClient = new SocketClient();
			mSocketClient.setSocketResponseHandler(new SocketResponseHandler() {
			
				@Override
				public void onTrafficOut(long byteLen) {
					
				}
				
				@Override
				public void onTrafficIn(long byteLen) {
					
				}
				
				@Override
				public void onRequestSuccess(final DataPackageImpl pkg) {
					sendMsg(MSG_REQUEST_SUCCESS, pkg);
					// Removing the entry means a handler gets at most one success.
					// doRequestSuccess runs directly here, while the handler callbacks are posted
					// to mHandler's looper.
					final IPackageHandler handler = mSocketHandlers.remove(pkg);
					doRequestSuccess(pkg, handler);
					if(handler != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								handler.onRequestSuccess(pkg);
								// Finish is delivered right after success because the socket's own
								// finish event reaches only the helper.
								handler.onRequestFinish();
							}
						});
					}
				}
				
				@Override
				public void onRequestStart() {
					sendMsg(MSG_REQUEST_START);
				}
				
				@Override
				public void onRequestFinish() {
					sendMsg(MSG_REQUEST_FINISH);
				}
				
				@Override
				public void onRequestFailure(int code, final String msg) {
					// A socket failure can't be tied to one package, so every pending handler is
					// failed and removed. ConcurrentHashMap allows removal while its key set is
					// being iterated.
					for(DataPackageImpl failedPkg : mSocketHandlers.keySet()) {
						final IPackageHandler handler = mSocketHandlers.remove(failedPkg);
						if(handler != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									handler.onRequestFail(msg);
									handler.onRequestFinish();
								}
							});
						}
					}
					sendMsg(MSG_REQUEST_FAIL, msg, code);
				}
			});
			mSocketClient.setOnSocketStatusListener(new OnSocketStatusListener() {
				
				@Override
				public void onDisconnected() {
					Tracer.V("TRADE", "Socket已断开...");
				}
				
				@Override
				public void onConnected(String address, int port) {
					Tracer.V("TRADE", "Socket已连接!");
					// Every successful connection sends the connect package with business type 1
					// and no handler. Its response is handled only by doRequestSuccess and the
					// helper, and that is where the heartbeat starts.
					sendPackage(getConnectPkg((byte)1), null);
				}
			});
			mSocketClient.setHeartBeatFactory(new IHeartBeatFactory() {
				
				@Override
				public DataPackageImpl create() {
					return getHeartBeatPkg((byte)1);
				}
			});
		}
	}
	
	/**
	 * 根据登录包生成重连请求包
	 * @param loginPkg
	 * @param needRelogin
	 * @return
	 */
	private TSLoginPackage getReConnectPkg(UserLoginPackage loginPkg, boolean needRelogin) {
		// All five credential fields are copied so getReLoginPkg(TSLoginPackage) can later rebuild
		// the same login.
		TSLoginPackage tsPkg = getReConnectPkg(loginPkg.getBIZType(), needRelogin);
		tsPkg.mAccount = loginPkg.getAccount();
		tsPkg.mAccountType = loginPkg.getAccountType();
		tsPkg.mAuthPwd = loginPkg.getAuthPwd();
		tsPkg.mAuthType = loginPkg.getAuthType();
		tsPkg.mTradePwd = loginPkg.getTradePwd();
		return tsPkg;
	}
	
	/**
	 * 重连请求包
	 * @param bizType
	 * @param needRelogin
	 * @return
	 */
	private TSLoginPackage getReConnectPkg(byte bizType, boolean needRelogin) {
		// The cast holds because getConnectPkg always builds a TSLoginPackage.
		TSLoginPackage tsPkg = (TSLoginPackage)getConnectPkg(bizType);
		tsPkg.setReconnect(true);
		tsPkg.setNeedRelogin(needRelogin);
		return tsPkg;
	}
	
	/**
	 * 连接时的请求包
	 * @param bizType
	 * @return
	 */
	private DataPackageImpl getConnectPkg(byte bizType) {
		TSLoginPackage tsPkg = new TSLoginPackage(new TradeHead((short)1001));
		tsPkg.setBIZType(bizType);
		return tsPkg;
	}
	
	/**
	 * 心跳请求包
	 * @param bizType
	 * @return
	 */
	private DataPackageImpl getHeartBeatPkg(byte bizType) {
		HeartPackage pkg = new HeartPackage(new TradeHead((short)1004));
		pkg.setBIZType(bizType);
		return pkg;
	}
	
	/**
	 * 根据返回包来得到登录包
	 * @param loginPkg
	 * @return
	 */
	private DataPackageImpl getReLoginPkg(final UserLoginPackage loginPkg) {
		final byte bizType = loginPkg.getBIZType();
		// Relogin packages are flagged so a successful response shows the restored-login tip.
		UserLoginPackage pkg = new UserLoginPackage(new TradeHead((short)3001));
		pkg.setRelogin(true);
		pkg.setBIZType(bizType);
		pkg.setAccount(loginPkg.getAccount());
		pkg.setAccountType(loginPkg.getAccountType());
		pkg.setAuthPwd(loginPkg.getAuthPwd());
		pkg.setAuthType(loginPkg.getAuthType());
		pkg.setTradePwd(loginPkg.getTradePwd());
		return pkg;
	}
	
	private DataPackageImpl getReLoginPkg(final TSLoginPackage tsPkg) {
		final byte bizType = tsPkg.getBIZType();
		UserLoginPackage pkg = new UserLoginPackage(new TradeHead((short)3001));
		pkg.setRelogin(true);
		pkg.setBIZType(bizType);
		pkg.setAccount(tsPkg.mAccount);
		pkg.setAccountType(tsPkg.mAccountType);
		pkg.setAuthPwd(tsPkg.mAuthPwd);
		pkg.setAuthType(tsPkg.mAuthType);
		pkg.setTradePwd(tsPkg.mTradePwd);
		return pkg;
	}
	
	/**
	 * 根据业务类型从当前登录账号得到登录包，无当前登录账号时返回null
	 * @param bizType
	 * @return
	 */
	private DataPackageImpl getReLoginPkg(final byte bizType) {
	    AbstractUserInfo userInfo;
        // The short-sell business uses user 2; every other type, including 1, uses user 1.
        if(bizType == TradeHead.BIZTYPE_SHORTSELL) {
            userInfo = UserInfo.getInstance().getUser(2);
        } else {
            userInfo = UserInfo.getInstance().getUser(1);
        }
		UserLoginPackage pkg = new UserLoginPackage(new TradeHead((short)3001));
		pkg.setRelogin(true);
		pkg.setBIZType(bizType);
		LoginAccountInfo loginInfo = userInfo.getCurrLoginAccount();
		// No current account means no credentials to resend; sendPackage drops the null result.
		if(loginInfo == null) {
			pkg = null;
		} else {
			pkg.setAccount(loginInfo.getAccount());
			pkg.setAccountType(loginInfo.getAccountType());
			pkg.setAuthPwd(userInfo.getAuthPwd());
			pkg.setAuthType(userInfo.getAuthType());
			pkg.setTradePwd(userInfo.getTradePwd());
		}
		return pkg;
	}
	
	private void sendMsg(int what) {
		sendMsg(what, null);
	}

	/**
	 * 发送消息到MessageQueue
	 * 
	 * @param what
	 * @param msg
	 */
	private void sendMsg(int what, final Object msg) {
		// arg1 stays 0 in this form; only failures use the three-argument form to carry their
		// code.
		final Message m = new Message();
		m.what = what;
		m.obj = msg;
		mHandler.sendMessage(m);
	}
	
	/**
	 * 发送消息到MessageQueue
	 * 
	 * @param what
	 * @param msg
	 */
	private void sendMsg(int what, final Object msg, int code) {
		final Message m = new Message();
		m.what = what;
		m.obj = msg;
		m.arg1 = code;
		mHandler.sendMessage(m);
	}
	
	private void showTip(final String msg) {
		// Null or blank text shows nothing. The Toast is posted, so callers on any thread can use
		// this.
		if (msg == null || msg.trim().length() == 0)
			return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	protected void showAlert(String msg, DialogInterface.OnDismissListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("系统提示");
        builder.setMessage(msg);
        // With a null listener the button only closes the dialog, and the dismiss listener,
        // possibly null, runs then.
        builder.setPositiveButton("确定", null);
        AlertDialog dlg = builder.create();
        dlg.setOnDismissListener(listener);
        dlg.show();
    }
	
	protected void showAlert(String msg) {
        showAlert(msg, null);
    }
	
	@Override
	public List<SecAccountInfo> getSecAccounts(int loginTyoe) {
		final List<SecAccountInfo> accounts = UserInfo.getInstance().getUser(loginTyoe).getSecAccounts();
        return accounts;
	}

	@Override
	public String getChannel() {
		ConfigInfo configInfo = ConfigInfo.getInstance();
		return configInfo.getChannel();
	}

	@Override
	public String getUserId() {
		UserInfo userInfo = UserInfo.getInstance();
		return userInfo.getUserId();
	}

	@Override
	public boolean isLogined() {
		UserInfo userInfo = UserInfo.getInstance();
		return userInfo.isLogined();
	}
	
	@Override
	public boolean isLogined(int loginType) {
		UserInfo userInfo = UserInfo.getInstance();
		return userInfo.isLogined(loginType);
	}
	
	@Override
	public boolean isRegisted() {
		UserInfo userInfo = UserInfo.getInstance();
		return userInfo.isRegisted();
	}

	@Override
	public String getUserMobile() {
		UserInfo userInfo = UserInfo.getInstance();
		return userInfo.getClientMobile();
	}
	
	@Override
	public void logout() {
		cancelOnlineTask();
		UserInfo userInfo = UserInfo.getInstance();
		userInfo.logout();
	}
	
	/**
	 * Unlike logout(), this clears only one business's user and keeps the online task while any
	 * other user is still logged in.
	 */
	private void logout(int bizType) {
	    AbstractUserInfo userInfo;
	    if(bizType == TradeHead.BIZTYPE_SHORTSELL) {
            userInfo = UserInfo.getInstance().getUser(2);
        } else {
            userInfo = UserInfo.getInstance().getUser(1);
        }
		userInfo.logout();
		if(!UserInfo.getInstance().isLogined()) {
			cancelOnlineTask();
		}
	}
	
	private void cancelOnlineTask() {
		mHandler.removeCallbacks(mOnlineTask);
	}
	
	/**
	 * 用户已登录且需要在线任务时开始在线任务，未登录时取消在线任务
	 */
	public void startOnlineTask() {
		UserInfo userInfo = UserInfo.getInstance();
		// Cancelling before posting keeps exactly one pending timeout. For example, with an online
		// time of 600000, each request moves the logout to 600000 ms after that request.
		if(!userInfo.isLogined()) {
			cancelOnlineTask();
		} else {
			if(userInfo.needOnlineTask()) {
				cancelOnlineTask();
				mHandler.postDelayed(mOnlineTask, userInfo.getOnlineTime());
			}
		}
	}
	
	/**
	 * 每次有交易请求需要重置在线任务
	 */
	public void restartOnlineTask() {
		startOnlineTask();
	}
	
	private OnlineListener mOnlineListener = null;
	
	/**
	 * 设置在线监听器，只能是一个！
	 * @param listener
	 */
	public void setOnlineListener(OnlineListener listener) {
		mOnlineListener = listener;
	}
	

	private OnOpenAccountListener mOpenListener = null;
	
	public void setOnOpenAccountListener(OnOpenAccountListener listener) {
		mOpenListener = listener;
	}
	
	public OnOpenAccountListener getOpenAccountListener() {
		return mOpenListener;
	}
	
	/**
	 * 初始化数据,不建议手动调用，会自动调用
	 * @param context
	 */
	private void loadData(Context context) {
		UserInfo userInfo = UserInfo.getInstance();
		userInfo.load(context);
		ConfigInfo configInfo = ConfigInfo.getInstance();
		configInfo.load(context);
	}

	/**
	 * 设置可重连次数
	 * @param times
	 */
	public void setRequestRetryTimes(int times) {
		// A value of 0 makes the first retry code show the error dialog without any site switch.
		mRequestRetryTimes = times;
	}
	
	/**
	 * 置零重连次数 
	 */
	public void resetRetryTimes() {
		mCurrRetryTimes = 0;
	}

	/**
	 * 网络请求超时时间
	 * @param timeout
	 */
	public void setRequestTimeout(int timeout) {
		// Read only when the HTTP client is first created.
		mRequestTimeout = timeout;
	}

	public void setNeedNettestAfterRequestTimeout(boolean need) {
		mNeedNettestAfterRequestTimeout = need;
	}

	public boolean needNettestAfterRequestTimeout() {
		return mNeedNettestAfterRequestTimeout;
	}
	
	/**
	 * Passed to startHeartBeatTask; its unit is whatever SocketClient uses.
	 */
	private int TIME_HEARTBEAT = 30;
	
	private SimpleAdapter mSiteTestAdapter = null;
	
	private List<Map<String, Object>> mLstSiteData = new ArrayList<Map<String,Object>>();
	
	/**
	 * The only message code mNettestHandler handles.
	 */
	private int MSG_NETTEST = 0;
	
	/**
	 * Results of the current speed test keyed by site address, filled by NettestThread and cleared
	 * at the start of each test.
	 */
	private ConcurrentHashMap<String, Long> mMapTimes = new ConcurrentHashMap<String, Long>();
	
	private String ITEM_ADDRESS = "address";
	private String ITEM_TIME = "time";
	private String ITEM_TIME_VAL = "time_val";
	private String ITEM_SITE = "site";
	private String ITEM_NAME = "name";
	
	private AlertDialog mNetTestDlg = null;
	private AlertDialog mNetErrorDlg = null;
	
	private Handler mNettestHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			try {
				if (what == MSG_NETTEST) {
					// Each result message refreshes every row whose address already has a time, so
					// results can arrive in any order and each row still ends up with its own
					// time.
					for(int i = 0; i < mLstSiteData.size(); ++i) {
						Map<String, Object> map = mLstSiteData.get(i);
						String address = (String) map.get(ITEM_ADDRESS);
						if(mMapTimes.containsKey(address)) {
							long time = mMapTimes.get(address);
							map.put(ITEM_TIME_VAL, String.valueOf(time));
							// Two sentinel results get text labels instead of a millisecond
							// figure; Integer.MAX_VALUE is compared after widening to long.
							if (time == Integer.MAX_VALUE) {
								map.put(ITEM_TIME, "大于5s");
							} else if(time == Long.MAX_VALUE) {
								map.put(ITEM_TIME, "主站未响应");
							} else {
								map.put(ITEM_TIME, new StringBuilder(String.valueOf(time)).append("ms").toString());
							}
						}
						mSiteTestAdapter.notifyDataSetChanged();
					}
					// The list is re-sorted after every result, so row order follows the latest
					// times known.
					Collections.sort(mLstSiteData, new SiteComparator());
					mSiteTestAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Resources are found by name at runtime; a missing name returns 0, which the later inflate or
	 * findViewById cannot use.
	 */
	protected int getResourceId(String type, String name) {
		return mContext.getResources().getIdentifier(name, type,
				mContext.getPackageName());
	}
	
	/**
	 * 显示网络测速窗口
	 */
	private void showNetTestDlg() {
		// The dialog, list view and adapter are built once and reused; later calls only refresh
		// the rows.
		if (mNetTestDlg == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("交易站点测速");

			View view = View.inflate(mContext, getResourceId("layout", "layout_tradelogin_dlgview"), null);
			builder.setView(view);

			builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int arg1) {
					try {
						// The field is looked up on the dialog's superclass. If the lookup fails,
						// the exception is only printed and the button keeps its default close
						// behaviour.
						final Field field = dlg.getClass().getSuperclass()
								.getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dlg, true);// true 允许关闭对话框，false阻止关闭
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			builder.setNeutralButton("测速", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int arg1) {
					// A new test starts and the dialog stays open, so the user can watch the times
					// update.
					startNetTestThread();
					try {
						final Field field = dlg.getClass().getSuperclass()
								.getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dlg, false);// true 允许关闭对话框，false阻止关闭
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mNetTestDlg = builder.create();
			mNetTestDlg.setCanceledOnTouchOutside(false);
			mNetTestDlg.setCancelable(false);
			ListView lv = (ListView) view.findViewById(getResourceId("id", "dlg_listview"));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int index,
						long arg3) {
					// index is the row's position in mLstSiteData. Sorting and notify always run
					// together, so the positions shown match the list.
					final SiteInfo currSiteInfo = (SiteInfo)mLstSiteData.get(index).get(ITEM_SITE);
					try {
						final Field field = mNetTestDlg.getClass().getSuperclass()
								.getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(mNetTestDlg, true);// true 允许关闭对话框，false阻止关闭
					} catch (Exception e) {
						e.printStackTrace();
					}
					UserInfo userInfo = UserInfo.getInstance();
					if(userInfo.isLogined()) {
						// Picking the current site while logged in just closes the dialog. A
						// different site asks for confirmation first, because switching logs out
						// every user.
						if(ServerInfo.SITE_TRADE.equals(currSiteInfo)) {
							mNetTestDlg.dismiss();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle("提示");
							builder.setMessage("您现在交易处于登录状态，如果切换站点，交易将会退出，是否确定切换站点?");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									logout();
									ServerInfo.SITE_TRADE = currSiteInfo;
									mNetTestDlg.dismiss();
								}
							});
							builder.setNegativeButton("取消", null);
							builder.create().show();
						}
					} else {
						mNetTestDlg.dismiss();
						ServerInfo.SITE_TRADE = currSiteInfo;
					}
				}
			});
			// "name" and "time" are the literal values of ITEM_NAME and ITEM_TIME; renaming only
			// one side would leave that column blank.
			mSiteTestAdapter = new SimpleAdapter(mContext, mLstSiteData,
					getResourceId("layout", "layout_tradelogin_dlglistitem"), new String[] { "name", "time" },
					new int[] { getResourceId("id", "item_tv_name"), getResourceId("id", "item_tv_time") });
			lv.setAdapter(mSiteTestAdapter);
		}
		// Rows are rebuilt only while the dialog is closed, so a test already on screen is not
		// reset.
		if(!mNetTestDlg.isShowing()) {
			List<SiteInfo> siteInfos = ServerInfo.getInstance().getSiteInfos("trade");
			SiteInfo currSiteInfo = ServerInfo.SITE_TRADE;
			
			mLstSiteData.clear();
			for (int i = 0; i < siteInfos.size(); i++) {
				SiteInfo siteInfo = siteInfos.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				// The current site is found with equals and marked in its displayed name.
				if(currSiteInfo.equals(siteInfo)) {
					map.put(ITEM_NAME, new StringBuilder(String.valueOf(siteInfo.mSiteName)).append(siteInfo.mSiteLine).append("(当前)").toString());
				} else {
					map.put(ITEM_NAME, new StringBuilder(String.valueOf(siteInfo.mSiteName)).append(siteInfo.mSiteLine).toString());
				}
				map.put(ITEM_ADDRESS, siteInfo.mSiteAddress);
				map.put(ITEM_TIME, "连接中...");
				map.put(ITEM_TIME_VAL, String.valueOf(0));
				map.put(ITEM_SITE, siteInfo);
				mLstSiteData.add(map);
			}
			mSiteTestAdapter.notifyDataSetChanged();
			try {
				mNetTestDlg.show();
				startNetTestThread();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startNetTestThread() {
		// Results are cleared first, so each row shows its connecting text until its own thread
		// reports; until then every row's time value is Integer.MAX_VALUE.
		mMapTimes.clear();
		for (int i = 0; i < mLstSiteData.size(); i++) {
			Map<String, Object> map = mLstSiteData.get(i);
			map.put(ITEM_TIME, "连接中...");
			map.put(ITEM_TIME_VAL, String.valueOf(Integer.MAX_VALUE));
			// One thread per site, all running at once, and each sends its own result message.
			new NettestThread((String) map.get(ITEM_ADDRESS)).start();
		}
		mSiteTestAdapter.notifyDataSetChanged();
	}
	
	class NettestThread extends Thread {
		private String mAddress = null;

		public NettestThread(String address) {
			mAddress = address;
		}

		public void run() {
			// The measurement runs off the main thread. The map write comes before the message, so
			// the handler always finds this address's time.
			final long currTime = ServerManager.nettest(mAddress);
			mMapTimes.put(mAddress, currTime);
			final Message msg = new Message();
			msg.what = MSG_NETTEST;
			mNettestHandler.sendMessage(msg);
		}
	}
	
	private void showNetErrorDlg() {
		// Built once and shown only when it isn't already open, so repeated failures never stack
		// dialogs.
		if(mNetErrorDlg == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
					.setTitle("提示")
					.setMessage("您发送的请求没有收到响应，可能后台已经处理成功，委托买卖请到委托/成交查询中进行确认。您也可以点击“测速”按钮进行测速，选择最快站点。或重新发起请求。")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.setNegativeButton("测速", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Leads from the failure notice straight to the site speed test, where
							// a faster site can be chosen.
							showNetTestDlg();
						}
					})
					.setCancelable(false);
			mNetErrorDlg = builder.create();
		}
		if (!mNetErrorDlg.isShowing()) {
			try {
				mNetErrorDlg.show();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 取消请求
	 */
	@Override
	public void cancelRequests() {
		// Socket mode cancels nothing here; pending socket handlers stay until a response or a
		// socket failure.
		if(!isSocket()) {
			if(mHttpClient != null) {
				mHttpClient.getHttpClientProxy().cancelRequests(mContext, true);
			}
		}
	}

}
