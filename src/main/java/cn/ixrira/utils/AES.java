package cn.ixrira.utils;

/**
 * 应用侧的AES入口，加密由com.gallenia.libs.security.AES完成
 */
public class AES extends com.gallenia.libs.security.AES {
}
