/*
 * Activity base that runs its setup hooks in a fixed order and routes key events to the top page
 * of a lazily created PageManager. Subclasses must implement initData and initModule. startPage
 * and the key handlers all go through the same manager.
 */
package com.gallenia.libs.module;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageManager;

/**
 * 模块：承载页面的Activity。创建时依次执行beforeCreate、receiveData(启动意图)、initData、initModule，
 * 页面由startPage放入布局中的容器，按键先交给栈顶页面，返回键未被处理时关闭栈顶页面
 */
public abstract class Module extends FragmentActivity {

    private PageManager mPageManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // beforeCreate runs after super.onCreate but before any data is read, and receives the
        // same saved-state bundle.
        beforeCreate(savedInstanceState);
        receiveData(getIntent());
        initData();
        initModule();
    }

    protected void beforeCreate(Bundle savedInstanceState) {
    }

    /**
     * 收到启动模块的意图
     */
    public void receiveData(Intent data) {
    }

    public abstract void initData();

    /**
     * 设置布局并打开第一个页面
     */
    public abstract void initModule();

    public PageManager getPageManager() {
        // Created on first use, so the key handlers work even before any page is started; they
        // then check getTopIntent for null.
        if (mPageManager == null) {
            mPageManager = new PageManager(this);
        }
        return mPageManager;
    }

    /**
     * 在容器中打开页面
     */
    public void startPage(int containerId, PageIntent intent) {
        getPageManager().startPage(containerId, intent);
    }

    /**
     * 栈顶页面先处理按键；返回键未被处理、且栈顶页面不是其容器中唯一的页面时关闭它
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PageIntent top = getPageManager().getTopIntent();
        if (top != null) {
            Page page = top.getTargetInstance();
            if (page.onKeyDown(keyCode, event)) {
                return true;
            }
            // When the top page is the only one in its container, back goes on to the activity's
            // own handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && getPageManager().getPageCount(top.getContainerId()) > 1) {
                page.finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        PageIntent top = getPageManager().getTopIntent();
        // Key-up goes only to the top page; unhandled events go to the activity.
        if (top != null && top.getTargetInstance().onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
