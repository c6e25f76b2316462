/*
 * Binary response handler that stays in the shared pending set from its first sent message until
 * its finish message is handled.
 */
package com.gallenia.libs.http;

import android.os.Message;

import com.loopj.android.http.BinaryHttpResponseHandler;

/**
 * 二进制响应处理器（android-async-http的BinaryHttpResponseHandler）：
 * 响应的Content-Type不在允许列表中时按失败处理。
 */
public class AsyncBinaryResponseHandler extends BinaryHttpResponseHandler {

	public AsyncBinaryResponseHandler(String[] allowedContentTypes) {
		super(allowedContentTypes);
	}

	/** 在途时强引用，见AsyncTextResponseHandler.PENDING */
	@Override
	protected void sendMessage(Message msg) {
		AsyncTextResponseHandler.PENDING.add(this);
		super.sendMessage(msg);
	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		// It is removed only after finish, so it stays referenced through every earlier callback.
		if (msg.what == FINISH_MESSAGE) {
			AsyncTextResponseHandler.PENDING.remove(this);
		}
	}
}
