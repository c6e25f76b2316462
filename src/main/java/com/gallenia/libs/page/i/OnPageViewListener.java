/*
 * Callback contract for views that follow a Page. Page calls onViewResume and onViewPause from its
 * resume and pause dispatch, onViewDestroy from onDestroyView and onViewResult from the default
 * onPageResult, and it passes on new intents and data.
 */
package com.gallenia.libs.page.i;

import android.os.Bundle;

import com.gallenia.libs.module.Module;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;

/**
 * 页面内视图（如页面切换器）的监听接口：视图注册到页面或模块后，随页面的生命周期收到恢复、暂停、
 * 销毁、页面结果、新意图和数据
 */
public interface OnPageViewListener {

    /**
     * 注册到页面，视图使用页面的子FragmentManager
     */
    void registToPage(Page page);

    /**
     * 注册到模块，视图使用模块的FragmentManager
     */
    void registToModule(Module module);

    void onViewResume();

    void onViewPause();

    void onViewDestroy();

    void onViewResult(int requestCode, int resultCode, Bundle data);

    void dispatchNewIntent(PageIntent pageIntent);

    void dispatchData(Bundle data);
}
