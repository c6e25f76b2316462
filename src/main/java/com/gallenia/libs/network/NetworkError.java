/*
 * Shared error codes paired with user-facing Chinese messages for connection, network, timeout,
 * unknown-host, header, response and request errors. The codes go up in steps of 1000, from 1000
 * to 7000. The header and request codes each have two messages, and the response code has none.
 * The interface only holds constants, so classes that implement it can use them without
 * qualification.
 */
package com.gallenia.libs.network;

public interface NetworkError {

	// 连接错误
	public static final int CODE_CONNECT_ERROR = 1000;
	public static final String MSG_CONNECT_ERROR = "连接服务器失败，请稍后重试";
	
	// 网络错误
	public static final int CODE_NETWORK_ERROR = 2000;
	public static final String MSG_NETWORK_ERROR = "您的网络好像不通畅，请确认您的网络连接后重试";
	
	// 连接超时错误
	public static final int CODE_CONNECT_TIMEOUT = 3000;
	public static final String MSG_CONNECT_TIMEOUT = "连接服务器超时，请稍后重试";
	
	// 无法连接服务器，未知主机
	public static final int CODE_UNKNOWNHOST_ERROR = 4000;
	public static final String MSG_UNKNOWNHOST_ERROR = "连接服务器出错，不能识别主机";
	
	// 请求报头错误
	public static final int CODE_HTTPHEADER_ERROR = 5000;
	public static final String MSG_HTTPHEADER_AMBIGUOUS = "http解析出错，Content-Type非法！";
	public static final String MSG_HTTPHEADER_NOTALLOWED = "http解析出错，不允许的Content-Type！";
	
	// 交互数据错误
	public static final int CODE_RESPONSE_ERROR = 6000;
	
	// 请求错误
	public static final int CODE_REQUEST_ERROR = 7000;
	public static final String MSG_REQUEST_ERROR = "请求出错，请检查您的参数后重试";
	public static final String MSG_SOCKET_UNCONNECT = "Socket未连接";
}
