/*
 * Routes every form of setContentView into a SlidingMenu, which becomes the activity's real
 * content view on first use, and routes the behind layout to the menu side.
 */
package com.gallenia.libs.module;

import android.view.View;
import android.view.ViewGroup;

import com.gallenia.libs.widget.SlidingMenu;

/**
 * 带侧滑菜单的模块：setContentView设置的布局为内容视图，setBehindContentView设置的布局为其后的菜单视图
 */
public abstract class SlidingModule extends NettingModule {

    private SlidingMenu mSlidingMenu = null;

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
            // super is needed here because this class's own overrides would place the menu inside
            // itself.
            super.setContentView(mSlidingMenu);
        }
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with attachToRoot false, so the view is attached only through setContent.
        setContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        setContentView(view);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }

    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }
}
