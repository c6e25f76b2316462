/*
 * Base class for a page: a support Fragment whose content view is built only on the first
 * onCreateView. That first call runs beforeCreate, initPage, receiveData with the fragment
 * arguments and initData in that order, then binds any bars requested earlier. Later view
 * recreations return the same content view after detaching it from its old parent. One resumed
 * flag guards onPageResume and onPagePause, so Fragment resume and pause, hide and show changes
 * and parent pages can all call the dispatch methods without causing double callbacks. Every
 * registered OnPageViewListener follows the same events, while navigation, results and finish go
 * through the host Module's PageManager.
 */
package com.gallenia.libs.page;

import android.content.Context;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.module.Module;
import com.gallenia.libs.page.i.OnPageViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面基类：一个页面是一个Fragment，由PageManager按PageIntent放入模块的容器中，或作为子页面嵌入父页面。
 * 创建时依次执行beforeCreate、initPage、receiveData(参数)、initData；可见且未隐藏时onPageResume，
 * 被隐藏、被其他页面覆盖或模块暂停时onPagePause
 */
public abstract class Page extends Fragment implements PageContext {

    /**
     * Result codes handed to onPageResult; a page that never calls setResult reports
     * RESULT_CANCELED, the initial value of mResultCode.
     */
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK = -1;

    /**
     * 页面所在的容器ID，子页面为其在父页面中的容器，未放入容器时为0
     */
    public int mContainerId = 0;

    /**
     * 不经页面管理器而显示本页面的那个页面
     */
    public Page mLinkedContext = null;

    /**
     * The page's one content view, kept across Fragment view recreation and returned by
     * onCreateView; it stays null until a create hook or earlier code calls setContentView.
     */
    protected View mContentView = null;

    /**
     * Views registered through registViewWithPage; each dispatch method runs the page's own hook
     * first, then walks this list by index.
     */
    protected List<OnPageViewListener> mLstPageViewListeners = new ArrayList<OnPageViewListener>();

    /**
     * Set for child pages; getContext, getPageIntent, isShownInTree and getStackContainerId walk
     * up through it.
     */
    private Page mParent = null;
    private PageIntent mPageIntent = null;
    private boolean mSupportAnimation = true;
    private boolean mNeedPrintLog = false;
    /**
     * Makes the create sequence in onCreateView run once per instance, even when the Fragment view
     * is torn down and rebuilt.
     */
    private boolean mHasCreated = false;
    /**
     * dispatchPageResume and dispatchPagePause each act only when this flag is in the opposite
     * state, so repeated calls yield one callback each.
     */
    private boolean mIsPageResumed = false;
    /**
     * Read by PageManager.finishPage through getResultCode and getResultData after it removes the
     * page.
     */
    private int mResultCode = RESULT_CANCELED;
    private Bundle mResultData = null;
    /**
     * Bound ids, and ids that bindBar could not yet resolve to a Bar view; onCreateView retries
     * the pending ones after initData.
     */
    private List<Integer> mBoundBarIds = new ArrayList<Integer>();
    private List<Integer> mPendingBarIds = new ArrayList<Integer>();
    /**
     * Taken from the latest onCreateView so setContentView(int) inflates against the real
     * container; before that the inflater falls back to getContext and the root is null.
     */
    private LayoutInflater mInflater = null;
    private ViewGroup mPageContainer = null;

    public Page() {
    }

    /************************ 内容 ************************/

    public void setContentView(int layoutId) {
        // Inflating with the container as root but attachToRoot false applies the XML layout
        // params without adding the view; onCreateView returns it instead.
        LayoutInflater inflater = mInflater != null ? mInflater : LayoutInflater.from(getContext());
        setContentView(inflater.inflate(layoutId, mPageContainer, false));
    }

    /**
     * 可在页面加入容器之前调用；页面视图已显示时，新内容替换旧内容的位置
     */
    public void setContentView(View view) {
        View old = mContentView;
        mContentView = view;
        // When the old content already sits in a view hierarchy, the new view takes its exact
        // index and layout params so siblings keep their order; otherwise only the field changes.
        if (old != null && old != view && old.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) old.getParent();
            int index = parent.indexOfChild(old);
            parent.removeViewAt(index);
            parent.addView(view, index, old.getLayoutParams());
        }
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Searches only inside the content view and returns null before it exists, which is how
     * bindBar tells that a bar is not available yet.
     */
    public View findViewById(int id) {
        return mContentView == null ? null : mContentView.findViewById(id);
    }

    public View findViewByTag(Object tag) {
        return mContentView == null ? null : mContentView.findViewWithTag(tag);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored on every call, including recreations, so later setContentView(int) calls use the
        // current container.
        mInflater = inflater;
        mPageContainer = container;
        // Only the first call runs the hooks, so a subclass must set its content in one of them
        // for the page to show anything.
        if (!mHasCreated) {
            mHasCreated = true;
            beforeCreate();
            initPage();
            receiveData(getArguments());
            initData();
            // Loops over a copy because a successful bindBar removes the id from mPendingBarIds;
            // ids whose Bar is still missing stay pending.
            for (Integer barId : new ArrayList<Integer>(mPendingBarIds)) {
                bindBar(barId);
            }
            printLog("onCreateView");
            if (mContentView != null) {
                final View content = mContentView;
                content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first callback, so onLayoutReady
                        // fires once, after the content's first layout pass.
                        content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        onLayoutReady();
                    }
                });
            }
        } else if (mContentView != null && mContentView.getParent() instanceof ViewGroup) {
            // 视图被重建时沿用原有内容
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }
        // Null when no content was set, in which case the Fragment has no view.
        return mContentView;
    }

    /************************ 生命周期回调，供子类实现 ************************/

    protected void beforeCreate() {
    }

    protected abstract void initPage();

    protected abstract void initData();

    /**
     * 创建时收到页面参数，之后收到dispatchData分发的数据
     */
    protected void receiveData(Bundle data) {
    }

    /**
     * 已存在的页面收到新的页面意图
     */
    protected void receiveNewData(PageIntent intent) {
    }

    /**
     * 页面内容第一次完成布局
     */
    protected void onLayoutReady() {
    }

    protected void onPageResume() {
    }

    protected void onPagePause() {
    }

    /**
     * 隐藏的页面重新显示
     */
    protected void onPageShow() {
    }

    /**
     * 页面被隐藏
     */
    protected void onPageHide() {
    }

    protected void onPageDestroy() {
    }

    /**
     * 以startPageForResult打开的页面关闭后，收到它设置的结果
     */
    protected void onPageResult(int requestCode, int resultCode, Bundle data) {
        // The default forwards the result to every registered view; an override that skips super
        // cuts them off.
        for (int i = 0; i < mLstPageViewListeners.size(); i++) {
            mLstPageViewListeners.get(i).onViewResult(requestCode, resultCode, data);
        }
    }

    /**
     * 作为切换器中的页面时，切换器随父页面恢复、暂停时是否恢复、暂停本页面
     */
    public boolean needPauseAndResumeWhenSwitch() {
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /************************ 工具栏 ************************/

    /**
     * 绑定页面中的工具栏：由onCreatePageBarMenu、onPageBarMenuCreated生成菜单，选中项交给
     * onPageBarMenuItemSelected。视图尚未创建时，在页面创建完成后绑定；每个工具栏只绑定一次
     */
    public void bindBar(int barId) {
        // A second call for a bound id returns here; dispatchUpdateBars is the way to rebuild the
        // menus.
        if (mBoundBarIds.contains(barId)) {
            return;
        }
        View view = findViewById(barId);
        // A missing view, or one that is not a Bar, queues the id once; it is retried from
        // onCreateView after initData.
        if (!(view instanceof Bar)) {
            if (!mPendingBarIds.contains(barId)) {
                mPendingBarIds.add(barId);
            }
            return;
        }
        // Integer.valueOf makes this remove the element equal to barId, not the element at index
        // barId.
        mPendingBarIds.remove(Integer.valueOf(barId));
        mBoundBarIds.add(barId);

        // Copied to a final local for the listener; the selected index is dropped and only the bar
        // id and item reach onPageBarMenuItemSelected.
        final int id = barId;
        Bar bar = (Bar) view;
        createBarMenu(id, bar);
        bar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
            @Override
            public void onItemSelected(int index, BarMenuItem item) {
                onPageBarMenuItemSelected(id, item);
            }
        });
    }

    private void createBarMenu(int barId, Bar bar) {
        // Used for the first bind and every rebuild; the boolean from onCreatePageBarMenu is not
        // read, so notifyBarSetChanged and onPageBarMenuCreated always run.
        BarMenu menu = bar.getBarMenu();
        onCreatePageBarMenu(barId, menu);
        // the items' views exist once the bar is told; onPageBarMenuCreated may use them
        bar.notifyBarSetChanged();
        onPageBarMenuCreated(barId, menu);
    }

    /**
     * 重新生成所有已绑定工具栏的菜单
     */
    public void dispatchUpdateBars() {
        // Clears each bar before rebuilding so items are not added twice; an id whose Bar is no
        // longer found is skipped but stays in the bound list.
        for (Integer barId : mBoundBarIds) {
            View view = findViewById(barId);
            if (view instanceof Bar) {
                ((Bar) view).clearBarMenu();
                createBarMenu(barId, (Bar) view);
            }
        }
    }

    /**
     * Returns the live list, so a caller that changes it changes which bars count as bound.
     */
    public List<Integer> getBoundBarIds() {
        return mBoundBarIds;
    }

    /**
     * 生成工具栏菜单，返回是否生成了菜单
     */
    public boolean onCreatePageBarMenu(int barId, BarMenu menu) {
        return false;
    }

    protected void onPageBarMenuCreated(int barId, BarMenu menu) {
    }

    public void onPageBarMenuItemSelected(int barId, BarMenuItem item) {
    }

    /************************ 动画 ************************/

    public int enterAnimation() {
        // Animation resource ids that PageManager uses only when the page implements
        // PageAnimationI and both the intent and the page allow animation.
        return 0;
    }

    public int exitAnimation() {
        return 0;
    }

    public int popEnterAnimation() {
        return 0;
    }

    public int popExitAnimation() {
        return 0;
    }

    /**
     * PageManager requires both this and PageIntent.isSupportAnimation to be true before
     * animating.
     */
    public void setSupportAnimation(boolean support) {
        mSupportAnimation = support;
    }

    public boolean isSupportAnimation() {
        return mSupportAnimation;
    }

    /************************ 关系 ************************/

    /**
     * 还没有加到界面上的页面（如页面切换器里尚未显示的页）使用其父页面的上下文
     */
    @Override
    public Context getContext() {
        Context context = super.getContext();
        // The fallback recurses, so a page nested several levels deep gets the context of its
        // first attached ancestor.
        if (context == null && mParent != null) {
            context = mParent.getContext();
        }
        return context;
    }

    public void setParent(Page parent) {
        mParent = parent;
    }

    public Page getParent() {
        return mParent;
    }

    /**
     * 宿主模块，页面未加入模块时抛出异常
     */
    public Module getModule() {
        // getActivity is null for a detached page, which also ends in the exception, so
        // getPageManager, startPage and the result variants need an attached page.
        FragmentActivity activity = getActivity();
        if (activity instanceof Module) {
            return (Module) activity;
        }
        throw new IllegalArgumentException("not available module!");
    }

    public PageManager getPageManager() {
        return getModule().getPageManager();
    }

    /**
     * Package-private and set by PageManager when it adds the page, so child pages built directly
     * keep null and inherit through the parent chain.
     */
    void setPageIntent(PageIntent intent) {
        mPageIntent = intent;
    }

    /**
     * 打开本页面的意图；子页面没有自己的意图时为父页面的意图
     */
    public PageIntent getPageIntent() {
        if (mPageIntent == null && mParent != null) {
            return mParent.getPageIntent();
        }
        return mPageIntent;
    }

    public int getContainerId() {
        return mContainerId;
    }

    /**
     * Used as the Fragment tag when PageManager adds the page; derived from this instance's
     * hashCode.
     */
    public String getStackKey() {
        return String.valueOf(this.hashCode());
    }

    public void needPringLog(boolean need) {
        mNeedPrintLog = need;
    }

    /**
     * Logs under the subclass's simple name only after needPringLog(true), which PageIntent also
     * calls when it creates the page.
     */
    private void printLog(String msg) {
        if (mNeedPrintLog) {
            Tracer.V(this.getClass().getSimpleName(), msg);
        }
    }

    /**
     * 注册页面内的视图，使其随页面收到生命周期事件
     */
    public void registViewWithPage(OnPageViewListener view) {
        // A view is stored once, but registToPage runs on every call.
        if (!mLstPageViewListeners.contains(view)) {
            mLstPageViewListeners.add(view);
        }
        view.registToPage(this);
    }

    /************************ 事件分发 ************************/

    private boolean isShownInTree() {
        // A page counts as shown only if neither it nor any ancestor is hidden or has a false
        // user-visible hint, so a visible child inside a hidden parent fails.
        for (Page page = this; page != null; page = page.mParent) {
            if (page.isHidden() || !page.getUserVisibleHint()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 恢复页面；checkVisible为true时（来自Fragment生命周期）只恢复可见的页面。已恢复的页面不再重复恢复
     */
    public void dispatchPageResume(boolean checkVisible) {
        // With checkVisible false the visibility test is skipped, so a hidden page can be resumed.
        if (checkVisible && !isShownInTree()) {
            return;
        }
        if (mIsPageResumed) {
            return;
        }
        mIsPageResumed = true;
        printLog("onPageResume");
        onPageResume();
        for (int i = 0; i < mLstPageViewListeners.size(); i++) {
            mLstPageViewListeners.get(i).onViewResume();
        }
    }

    public void dispatchPagePause(boolean checkVisible) {
        // checkVisible is not consulted; pause acts whenever the page is resumed.
        if (!mIsPageResumed) {
            return;
        }
        mIsPageResumed = false;
        printLog("onPagePause");
        onPagePause();
        for (int i = 0; i < mLstPageViewListeners.size(); i++) {
            mLstPageViewListeners.get(i).onViewPause();
        }
    }

    public boolean isPageResumed() {
        return mIsPageResumed;
    }

    /**
     * Called by PageManager when a FLAG_CLEAR_TOP or FLAG_SINGLE_INSTANCE start reuses this page
     * instead of adding a new one.
     */
    public void dispatchNewIntent(PageIntent intent) {
        printLog("receiveNewData");
        receiveNewData(intent);
        for (int i = 0; i < mLstPageViewListeners.size(); i++) {
            mLstPageViewListeners.get(i).dispatchNewIntent(intent);
        }
    }

    /**
     * The data is not stored; receiveData gets it at once, even before the view and the create
     * hooks have run.
     */
    public void dispatchData(Bundle data) {
        receiveData(data);
        for (int i = 0; i < mLstPageViewListeners.size(); i++) {
            mLstPageViewListeners.get(i).dispatchData(data);
        }
    }

    /**
     * Only the page hook is called here; views receive the result through the default
     * onPageResult.
     */
    public void dispatchPageResult(int requestCode, int resultCode, Bundle data) {
        printLog("onPageResult");
        onPageResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Fragment lifecycle also resumes hidden pages and children of hidden parents, hence
        // the visibility check.
        dispatchPageResume(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause always goes through; the resumed flag makes it a no-op for a page that never
        // resumed.
        dispatchPagePause(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // On hide the hook runs first, then the pause; the linked page underneath resumes only
            // if its Fragment is resumed and it passes the visibility check.
            onPageHide();
            dispatchPagePause(false);
            // 本页面盖住的页面重新恢复
            if (mLinkedContext != null && mLinkedContext.isResumed()) {
                mLinkedContext.dispatchPageResume(true);
            }
        } else {
            // On show the linked page is paused first, so at most one of the pair is in the
            // resumed state.
            if (mLinkedContext != null && mLinkedContext.isResumed()) {
                mLinkedContext.dispatchPagePause(false);
            }
            // 先恢复（组合页面第一次恢复时提交其关联页面），再onPageShow：onPageShow中post的任务排在关联页面的视图创建之后
            if (isResumed()) {
                dispatchPageResume(true);
            }
            onPageShow();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views hear of the destruction, but mContentView and mHasCreated are kept, so a new
        // onCreateView reuses the same content.
        for (int i = 0; i < mLstPageViewListeners.size(); i++) {
            mLstPageViewListeners.get(i).onViewDestroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        printLog("onPageDestroy");
        onPageDestroy();
    }

    /************************ 页面跳转 ************************/

    /**
     * 在本页面所属的栈中页面的容器里打开页面
     */
    @Override
    public void startPage(PageIntent intent) {
        // Uses the container of the nearest page opened by PageManager, so a start from a child
        // page lands in the outer stack, not in the child's own container.
        startPage(getStackContainerId(), intent);
    }

    public void startPage(int containerId, PageIntent intent) {
        getPageManager().startPage(containerId, intent);
    }

    public void startPageForResult(PageIntent intent, int requestCode) {
        startPageForResult(getStackContainerId(), intent, requestCode);
    }

    public void startPageForResult(int containerId, PageIntent intent, int requestCode) {
        // Passes this page as requester, so its onPageResult receives the result when the opened
        // page finishes.
        getPageManager().startPageForResult(this, containerId, intent, requestCode);
    }

    /**
     * 本页面或其最近的、由页面管理器打开的祖先页面所在的容器
     */
    private int getStackContainerId() {
        // Example: a child with no intent whose parent was opened into container 5 returns 5; with
        // no intent anywhere in the chain it returns its own mContainerId.
        for (Page page = this; page != null; page = page.mParent) {
            if (page.mPageIntent != null) {
                return page.mPageIntent.mContainerId;
            }
        }
        return mContainerId;
    }

    public void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    /**
     * Only stored; PageManager.finishPage reads it after removing the page and hands it to the
     * requester.
     */
    public void setResult(int resultCode, Bundle data) {
        mResultCode = resultCode;
        mResultData = data;
    }

    int getResultCode() {
        return mResultCode;
    }

    Bundle getResultData() {
        return mResultData;
    }

    /**
     * 关闭本页面；以startPageForResult打开的页面把setResult设置的结果交给发起页面
     */
    public void finish() {
        // A page that is detached or hosted by a non-Module activity does nothing here.
        if (getActivity() instanceof Module) {
            getPageManager().finishPage(this);
        }
    }
}
