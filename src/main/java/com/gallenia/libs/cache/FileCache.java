package com.gallenia.libs.cache;

/**
 * 以文件保存的缓存（由CacheManager读写缓存目录中的文件），文本等具体类型由子类解释数据
 */
public class FileCache extends Cache {
}
