package com.gallenia.libs.socket;

/**
 * Socket客户端状态监听
 * 
 */
public interface OnSocketStatusListener {

	/**
	 * socket已连接到服务器
	 * 
	 * @param host
	 * @param port
	 */
	public void onConnected(String host, int port);

	/**
	 * socket已经和服务器断开连接
	 * 
	 */
	public void onDisconnected();
}
