package com.gallenia.libs.socket;

import android.os.Handler;

import com.gallenia.libs.network.NetworkError;
import com.gallenia.libs.network.pkg.DataPackageImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * SOCKET客户端 Socket通信,发送数据和接收数据均采用异步模式 <br>
 * 需要请求时调用 {@link #sendPackage(DataPackageImpl)} 方法，
 * 数据到达后将在 {@link SocketResponseHandler#onRequestSuccess(DataPackageImpl)} 方法中收到解码成功的数据包 <br>
 * 1、请求时要在外部创建数据包DataPackageImpl对象，并编码数据部分后，调用 {@link #sendPackage(DataPackageImpl)} 发送 <br>
 * 2、收到数据后会依次交给已发送的数据包尝试解码，解码成功的数据包会从待接收列表中移除 <br>
 * 
 */
public class SocketClient implements NetworkError, Runnable {

	/** Socket 对象 */
	private Socket mNetClientSocket = null;
	/** 服务器端口号 */
	protected int mPort = 0;
	/** 服务器地址 */
	protected String mAddress = "";
	/** Socket超时时间设置(毫秒) 默认是30秒 */
	protected int mSocketTimeOut = 30 * 1000;
	/** 客户端是否继续接收数据标志 */
	protected boolean mIsRunning = false;
	/** Socket 响应回调 */
	protected SocketResponseHandler mResponseHandler = null;
	/** Socket状态监听 **/
	protected OnSocketStatusListener mStatusListener = null;
	/** 当前尚未收集完成的已经发送的数据包 */
	private List<DataPackageImpl> mLstPackages = Collections.synchronizedList(new ArrayList<DataPackageImpl>());
	/** 心跳包生成者 **/
	private IHeartBeatFactory mHeartBeatFactory = null;
	/**
	 * Created on the constructing thread, so that thread needs a Looper; heartbeat callbacks run
	 * there.
	 */
	private Handler mHandler = new Handler();
	/** 心跳频率(毫秒) **/
	private int TIME_HEARTBEAT = 30 * 1000;

	/**
	 * Re-posts itself every TIME_HEARTBEAT ms, so after one start it keeps firing until
	 * cancelHeartBeatTask removes it.
	 */
	private Runnable mHeartTask = new Runnable() {

		@Override
		public void run() {
			if (mHeartBeatFactory != null) {
				final DataPackageImpl pkg = mHeartBeatFactory.create();
				new Thread(new Runnable() {
					@Override
					public void run() {
						sendPackage(pkg);
					}
				}).start();
			}

			// The reschedule runs even without a factory, so the loop keeps ticking and picks up a
			// factory set later.
			mHandler.postDelayed(this, TIME_HEARTBEAT);
		}
	};

	/**
	 * 建立Socket连接
	 * 
	 * @param address
	 * @param port
	 */
	public void connect(final String address, final int port) {
		// An address and port given while a live socket exists are ignored, not switched to.
		if (!isConnecting()) {
			// 网络操作，必须后台进行
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Stored before the connect attempt, so reConnect retries the same target even
					// when this attempt fails.
					mPort = port;
					mAddress = address;
					try {
						mNetClientSocket = new Socket(address, port);
						// 设置读取超时时间
						mNetClientSocket.setSoTimeout(mSocketTimeOut);

						// 启动Socket接收数据
						mIsRunning = true;
						// The receive loop starts before onConnected fires, so replies can arrive
						// before the listener runs.
						new Thread(SocketClient.this).start();

						if (mStatusListener != null) {
							mStatusListener.onConnected(mAddress, mPort);
						}
					} catch (UnknownHostException e) {
						e.printStackTrace();
						if (mResponseHandler != null) {
							mResponseHandler.onRequestFailure(4000, "连接服务器出错，不能识别主机 UnknownHostException:"
									+ e.getMessage());
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (mResponseHandler != null) {
							mResponseHandler.onRequestFailure(2000, "您的网络好像不通畅，请确认您的网络连接后重试 IOException:"
									+ e.getMessage());
						}
					}
				}
			}).start();
		}
	}

	/**
	 * 重新连接服务器
	 */
	public void reConnect() {
		if (!isConnecting()) {
			// Reuses the last address and port; before any connect these are "" and 0.
			connect(mAddress, mPort);
		}
	}

	/**
	 * 向服务器发送一份数据包
	 * 
	 * @param pkg
	 */
	public void sendPackage(DataPackageImpl pkg) {
		// Failure is reported with onRequestFinish so each request ends with a finish callback.
		if (mNetClientSocket == null) {
			// 未连接时直接返回错误
			if (mResponseHandler != null) {
				mResponseHandler.onRequestFailure(1000, "Socket未连接");
				mResponseHandler.onRequestFinish();
			}
		} else {
			try {
				// Assumes the package entity is a ByteArrayEntity; any other entity type throws
				// ClassCastException.
				byte[] data = EntityUtils.toByteArray((ByteArrayEntity) pkg.getEntity());
				// 放入管理列表中: before the write, since the reply can come before sendData returns;
				// a package that could not be written leaves the list again.
				mLstPackages.add(pkg);
				if (!sendData(data)) {
					mLstPackages.remove(pkg);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (mResponseHandler != null) {
					mResponseHandler.onRequestFailure(7000, "请求出错，请检查您的参数后重试 IOException:" + e.getMessage());
					mResponseHandler.onRequestFinish();
				}
			}
		}
	}

	/**
	 * 向服务器发送字节数组
	 * 
	 * @param data
	 */
	private boolean sendData(byte[] data) {
		boolean result = false;

		if (data != null && mNetClientSocket != null) {
			try {
				OutputStream os = mNetClientSocket.getOutputStream();
				os.write(data);
				os.flush();

				if (mResponseHandler != null) {
					// onRequestStart fires only after a successful write, and the bytes sent are
					// reported as traffic in.
					mResponseHandler.onRequestStart();
					mResponseHandler.onTrafficIn(data.length);
				}

				result = true;
			} catch (IOException e) {
				if (mResponseHandler != null) {
					mResponseHandler.onRequestFailure(1000, "IOException:" + e.getMessage());
					mResponseHandler.onRequestFinish();
				}
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 获取Client端IP地址，未连接时返回空字符串
	 * 
	 * @return
	 */
	public String getLocalAddress() {
		if (mNetClientSocket != null) {
			return mNetClientSocket.getLocalAddress().toString();
		}

		return "";
	}

	public String getAddress() {
		return mAddress;
	}

	public int getPort() {
		return mPort;
	}

	/**
	 * 设置超时时间(毫秒)
	 * 
	 * @param timeout
	 */
	public void setTimeOut(int timeout) {
		mSocketTimeOut = timeout;
	}

	/**
	 * 获取超时时间(毫秒)
	 * 
	 * @return
	 */
	public int getTimeOut() {
		return mSocketTimeOut;
	}

	@Override
	public void run() {
		// Bytes read and not yet handed on: the start of a reply whose rest is still to come, or
		// the replies after one that came in the same read.
		ByteArrayOutputStream bardata = new ByteArrayOutputStream();
		while (mIsRunning) {
			try {
				InputStream is = mNetClientSocket.getInputStream();

				// Polls available() instead of blocking on read, so the loop spins while no data
				// is waiting; bytes kept from an earlier read are looked at again without one.
				int length = is.available();
				if (length > 0 || bardata.size() > 0) {
					byte[] data = new byte[length];

					int count = is.read(data, 0, data.length);
					if (count != -1) {
						bardata.write(data, 0, count);
					}

					// A reply is whole once the bytes reach the package length its common head
					// gives (bytes 8-11, big-endian, the heads included); one reply is handed on
					// per pass and the bytes after it are kept. Bytes giving no such length are
					// handed on as they are.
					byte[] buffered = bardata.toByteArray();
					int pkgLen = buffered.length < 12 ? Integer.MAX_VALUE : ByteBuffer.wrap(buffered, 8, 4).getInt();
					if (pkgLen <= 0) {
						pkgLen = buffered.length;
					}
					if (pkgLen > buffered.length) {
						continue;
					}
					byte[] resp = Arrays.copyOf(buffered, pkgLen);
					bardata.reset();
					bardata.write(buffered, pkgLen, buffered.length - pkgLen);
					// 尝试在现有的发送请求中查找是否有解码成功的包
					DataPackageImpl respData = null;
					DataPackageImpl pkg = null;
					synchronized (mLstPackages) {
						int nSize = mLstPackages.size();
						// The first pending package whose decodeData accepts the bytes gets the reply;
						// order follows the sends. Each tries its own copy, since decoding deciphers
						// the body in place.
						for (int i = 0; i < nSize; i++) {
							pkg = mLstPackages.get(i);
							if (pkg.decodeData(resp.clone())) {
								respData = pkg;
								break;
							}
						}
					}

					if (respData != null) {
						if (mResponseHandler != null) {
							mResponseHandler.onRequestSuccess(respData);
							// Received bytes are reported as traffic out, the reverse of sendData.
							mResponseHandler.onTrafficOut(resp.length);
							mResponseHandler.onRequestFinish();
						}
					}

					if (respData != null) {

						// 删除已经解码成功的包
						mLstPackages.remove(respData);
					}
				}
			} catch (IOException e) {
				if (mResponseHandler != null) {
					mResponseHandler.onRequestFailure(6000, "IOException:" + e.getMessage());
					mResponseHandler.onRequestFinish();
				}
				e.printStackTrace();

				// Any read error closes the connection and clears all pending packages; the loop
				// then ends because mIsRunning is false.
				disconnect();
			}
		}
	}

	/**
	 * 关闭Socket连接
	 */
	public void disconnect() {
		// Clearing mIsRunning first stops the receive loop after its current pass.
		mIsRunning = false;
		mLstPackages.clear();
		cancelHeartBeatTask();
		try {
			if (mNetClientSocket != null) {
				mNetClientSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (mStatusListener != null) {
			mStatusListener.onDisconnected();
		}
	}

	/**
	 * 客户端是否在继续接收数据
	 * 
	 * @return
	 */
	public boolean isRunning() {
		return mIsRunning;
	}

	/**
	 * 是否已经连接到了服务器
	 * 
	 * @return
	 */
	public boolean isConnecting() {
		// True only while the socket exists, has connected, and is not yet closed.
		return mNetClientSocket != null && mNetClientSocket.isConnected() && !mNetClientSocket.isClosed();
	}

	/**
	 * 设置网络响应的回调方法
	 * 
	 * @param handler
	 */
	public void setSocketResponseHandler(SocketResponseHandler handler) {
		mResponseHandler = handler;
	}

	/**
	 * 设置状态侦听
	 * 
	 * @param listener
	 */
	public void setOnSocketStatusListener(OnSocketStatusListener listener) {
		mStatusListener = listener;
	}

	/**
	 * 设置心跳包生成者 **
	 * 
	 * @param heartBeatFactory
	 */
	public void setHeartBeatFactory(IHeartBeatFactory heartBeatFactory) {
		mHeartBeatFactory = heartBeatFactory;
	}

	/**
	 * 开启心跳任务 **
	 * 
	 * @param duration
	 *            心跳频率(秒)
	 */
	public void startHeartBeatTask(int duration) {
		// duration is in seconds; for example 15 gives 15000 ms between beats.
		TIME_HEARTBEAT = duration * 1000;

		// Cancelling first keeps repeated starts from running two heartbeat loops at once.
		cancelHeartBeatTask();
		mHandler.postDelayed(mHeartTask, TIME_HEARTBEAT);
	}

	/**
	 * 取消心跳任务 **
	 */
	private void cancelHeartBeatTask() {
		mHandler.removeCallbacks(mHeartTask);
	}
}
