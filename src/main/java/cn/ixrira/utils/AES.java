package cn.ixrira.utils;

/**
 * 应用侧的AES入口，加密由com.gallenia.libs.security.AES完成
 */
public class AES extends com.gallenia.libs.security.AES {
	/**
	 * 应用的调用处不处理受检异常：加密失败时抛出非受检异常
	 */
	public static byte[] encrypt(byte[] data, byte[] key) {
		try {
			return com.gallenia.libs.security.AES.encrypt(data, key);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
