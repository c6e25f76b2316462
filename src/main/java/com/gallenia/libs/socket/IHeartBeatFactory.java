/*
 * Supplies the data package sent as each socket heartbeat.
 */
package com.gallenia.libs.socket;

import com.gallenia.libs.network.pkg.DataPackageImpl;

/**
 * 心跳包生成者
 * 
 */
public interface IHeartBeatFactory {

	public DataPackageImpl create();
}
