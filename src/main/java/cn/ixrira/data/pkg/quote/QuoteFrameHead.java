/*
 * A frame head whose write and read do nothing and whose head length is zero. Only the data type
 * passed to the DataHeadImpl constructor sets one instance apart from another.
 */
package cn.ixrira.data.pkg.quote;

import com.gallenia.libs.network.pkg.DataHeadImpl;

import java.io.DataOutputStream;

public class QuoteFrameHead extends DataHeadImpl {
	/**
	 * 构造函数
	 */
	public QuoteFrameHead(short dataType) {
		super(dataType);
	}
	
	@Override
	public void write(DataOutputStream dos) {

	}

	@Override
	public void read(byte[] byData, int offset, int lenth) {

	}
	
	@Override
	public short getHeadLength() {
		return 0;
	}
}
