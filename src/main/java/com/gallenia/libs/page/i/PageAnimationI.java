/*
 * PageManager checks a page against this interface before it applies the page's animations.
 */
package com.gallenia.libs.page.i;

/**
 * 页面切换动画接口：只有实现了此接口的页面在打开、关闭时才使用这些动画资源，0表示无动画
 */
public interface PageAnimationI {

    int enterAnimation();

    int exitAnimation();

    int popEnterAnimation();

    int popExitAnimation();
}
