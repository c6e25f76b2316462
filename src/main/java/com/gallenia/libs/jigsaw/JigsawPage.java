/*
 * Groups several child pages into one parent page, each placed in a view container identified by
 * an int id. joint only records a page in the map; the first visible onPageResume adds all
 * recorded pages in one fragment transaction, and later resume, pause and new-intent events reach
 * them only once that commit has succeeded. replace places a page at once. Data, key and result
 * events are passed to the recorded children before or instead of the parent's own handling.
 */
package com.gallenia.libs.jigsaw;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.i.PageAnimationI;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *  组合页面容器，通过joint暂存所有页面在mMapPages中，在第一次onPageResume时再统一commit加入到FragmentManager中
 *  之后的onPageResume、onPagePause、dispatchNewIntent事件在已加入后由父页面分发给所有关联页面
 */
public abstract class JigsawPage extends Page{

    /**
     * 已关联的页面
     */
    private Map<Integer, Page> mMapPages = new HashMap<>();
    /**
     * Set true only when commitJoints succeeds; until then resume, pause and new-intent events are
     * not forwarded to children.
     */
    private boolean mHasJointed = false;

    //join页面
    public JigsawPage joint(int containUi, Page page){
        // The map is keyed by container id, so jointing a second page to the same container
        // replaces the earlier entry and only the last one is committed.
        page.mContainerId = containUi;
        page.setParent(this);
        mMapPages.put(containUi, page);

        return this;
    }

    //join页面
    public JigsawPage joint(int containUi, PageIntent intent){
        // The target instance gets the intent's arguments before being recorded; nothing is added
        // to the fragment manager here.
        Page targetPage = intent.getTargetInstance();
        targetPage.setArguments(intent.getArguments());
        joint(containUi, targetPage);

        return this;
    }

    //replace页面
    public void replace(int containerId, Page page){
        // Falls back to the parent page's fragment manager; if neither is available the method
        // returns without recording the page.
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager == null) {
            fragmentManager = getParent().getFragmentManager();

            if(fragmentManager == null){
                return;
            }
        }

        page.mContainerId = containerId;
        page.setParent(this);
        // Recorded before committing so findPageById and later event forwarding see the new page
        // right away; unlike joint, the page is committed immediately rather than waiting for the
        // first resume.
        mMapPages.put(containerId, page);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Custom animations are applied only for pages implementing PageAnimationI; others use the
        // transaction's defaults.
        if(page instanceof PageAnimationI) {
            fragmentTransaction.setCustomAnimations(page.enterAnimation(), page.exitAnimation(),
                    page.popEnterAnimation(), page.popExitAnimation());
        }

        fragmentTransaction.replace(containerId, page);
        fragmentTransaction.commitAllowingStateLoss();
    }

    //replace页面
    public void replace(int containerId, PageIntent intent){

        Page targetPage = intent.getTargetInstance();
        // The intent's arguments are set on the target instance before it is placed.
        targetPage.setArguments(intent.getArguments());

        replace(containerId, targetPage);
    }

    /**
     * Returns false when no fragment manager is available, which leaves mHasJointed false so the
     * next visible resume tries again.
     */
    private boolean commitJoints(){
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager == null) {
            fragmentManager = getParent().getFragmentManager();

            if(fragmentManager == null){
                return false;
            }
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Set<Map.Entry<Integer, Page>> entrySet = mMapPages.entrySet();
        for(Map.Entry<Integer, Page> entry : entrySet){
            Page page = entry.getValue();

            // All recorded pages go into one transaction; with an empty map an empty transaction
            // is committed and the result is still true.
            fragmentTransaction.replace(entry.getKey(), page);
        }

        fragmentTransaction.commitAllowingStateLoss();

        return true;
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();

        if(getUserVisibleHint()) {

            //如果当前页面已加入过，非第一次则需要唤起所有其关联页面的onPageResume事件
            if(mHasJointed) {
                Set<Map.Entry<Integer, Page>> entrySet = mMapPages.entrySet();
                for (Map.Entry<Integer, Page> entry : entrySet) {
                    Page page = entry.getValue();
                    page.dispatchPageResume(false);
                }

                return;
            }

            // Reached on the first visible resume, or on a later one after a failed commit; here
            // the children are committed rather than sent dispatchPageResume.
            mHasJointed = commitJoints();
        }
    }

    @Override
    protected void onPagePause() {
        super.onPagePause();

        if(mHasJointed) {
            Set<Map.Entry<Integer, Page>> entrySet = mMapPages.entrySet();
            for (Map.Entry<Integer, Page> entry : entrySet) {
                Page page = entry.getValue();
                page.dispatchPagePause(false);
            }
        }
    }

    @Override
    public void dispatchNewIntent(PageIntent intent) {

        if(mHasJointed) {
            Set<Map.Entry<Integer, Page>> entrySet = mMapPages.entrySet();
            for (Map.Entry<Integer, Page> entry : entrySet) {
                Page page = entry.getValue();
                // Children receive the intent before the parent's own handling in super.
                page.dispatchNewIntent(intent);
            }
        }

        super.dispatchNewIntent(intent);
    }

    @Override
    public void dispatchData(Bundle data) {
        // Forwards to every recorded page whether or not it has been committed yet.
        Set<Map.Entry<Integer, Page>> entrySet = mMapPages.entrySet();
        for(Map.Entry<Integer, Page> entry : entrySet){
            Page page = entry.getValue();
            page.dispatchData(data);
        }

        super.dispatchData(data);
    }

    public Page findPageById(int id){
        return mMapPages.get(id);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first child that returns true consumes the event; HashMap iteration order is not
        // insertion order, so which child is asked first depends on how the container ids hash.
        Set<Map.Entry<Integer, Page>> entrySet = mMapPages.entrySet();
        for(Map.Entry<Integer, Page> entry : entrySet){
            Page page = entry.getValue();
            if(page.onKeyDown(keyCode, event)){
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        Set<Map.Entry<Integer, Page>> entrySet = mMapPages.entrySet();
        for(Map.Entry<Integer, Page> entry : entrySet){
            Page page = entry.getValue();
            if(page.onKeyUp(keyCode, event)){
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPageResult(int requestCode, int resultCode, Bundle data) {

        // Results are forwarded only while this page is visible to the user; children get them
        // first, then each registered view listener.
        if(getUserVisibleHint()) {
            Set<Map.Entry<Integer, Page>> entrySet = mMapPages.entrySet();
            for (Map.Entry<Integer, Page> entry : entrySet) {
                Page page = entry.getValue();
                page.dispatchPageResult(requestCode, resultCode, data);
            }

            for (int i = 0; i < mLstPageViewListeners.size(); i++) {
                mLstPageViewListeners.get(i).onViewResult(requestCode, resultCode, data);
            }
        }
    }
}
