/*
 * Defines what pages call on the trade layer: choosing and opening a channel, sending packages,
 * reconnecting for a business type, cancelling requests, and reading login state, accounts and the
 * user. sendData, connect, reConnect and isLogined come in pairs that differ only by an extra
 * bizType, handler or loginType argument.
 */
package cn.ixrira.data.pkg.trade;

import java.util.List;

import cn.ixrira.data.SecAccountInfo;

import com.gallenia.libs.network.pkg.DataPackageImpl;

/**
 * 在线交易管理：交易通道（HTTP或长连接）的建立与断开、交易请求的发送、登录账户的状态。由TradeManager实现。
 */
public interface ITradeManager {
	void initClient(boolean isSocket);

	void sendPackage(DataPackageImpl pkg, IPackageHandler handler);

	void sendData(short funcId, IPackageProxy proxy);

	void sendData(byte bizType, short funcId, IPackageProxy proxy);

	boolean isSocket();

	boolean isConnecting();

	void reConnect(byte bizType);

	void reConnect(IPackageHandler handler, byte bizType);

	void connect(byte bizType);

	void connect(IPackageHandler handler, byte bizType);

	void disconnect();

	List<SecAccountInfo> getSecAccounts(int loginType);

	String getChannel();

	String getUserId();

	boolean isLogined();

	boolean isLogined(int loginType);

	boolean isRegisted();

	String getUserMobile();

	void logout();

	void cancelRequests();
}
