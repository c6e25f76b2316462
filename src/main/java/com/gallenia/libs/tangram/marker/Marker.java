package com.gallenia.libs.tangram.marker;

import com.gallenia.libs.tangram.TangramNode;

/**
 * 标记接口类
 */
public interface Marker {
    /**
     * 应用主题中的样式节点
     */
    void onApplyStyle(TangramNode node);
}
