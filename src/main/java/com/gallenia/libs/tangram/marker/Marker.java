package com.gallenia.libs.tangram.marker;

/**
 * 标记接口类
 */
public interface Marker {
}
