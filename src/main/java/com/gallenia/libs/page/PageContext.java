package com.gallenia.libs.page;

/**
 * 可以打开页面的上下文，页面意图的发起者
 */
public interface PageContext {

    /**
     * 在发起者所在的容器中打开页面
     */
    void startPage(PageIntent intent);
}
