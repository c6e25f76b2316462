/*
 * Keeps a single ordered list of intents for every container of a Module and turns each start or
 * finish into one FragmentTransaction committed with state loss allowed. startPageForResult either
 * reuses an existing page for FLAG_CLEAR_TOP or FLAG_SINGLE_INSTANCE, or adds a new Fragment and
 * hides the container's previous top. finishPage removes a page, shows the one below it and
 * delivers any result to the requester. The list and the Fragment state change together, so pages
 * must be started and finished through this class for them to stay in step.
 */
package com.gallenia.libs.page;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.gallenia.libs.module.Module;
import com.gallenia.libs.page.i.PageAnimationI;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面栈管理：按打开顺序记录模块中由PageIntent打开的页面，每个页面放在一个容器视图中。
 * 同一容器中只有栈顶页面显示（以对话框方式或不可见方式打开的页面不隐藏其下的页面），关闭栈顶页面时显示其下的页面。
 * 栈中没有页面时关闭模块
 */
public class PageManager {

    private Module mModule = null;

    /**
     * 所有容器的页面意图，按打开顺序排列，最后一个为栈顶
     */
    private List<PageIntent> mStack = new ArrayList<PageIntent>();

    public PageManager(Module module) {
        mModule = module;
    }

    public void startPage(int containerId, PageIntent intent) {
        startPageForResult(null, containerId, intent, -1);
    }

    /**
     * 打开页面，requestCode不小于0时，页面关闭后把结果交给requester
     */
    public void startPageForResult(Page requester, int containerId, PageIntent intent, int requestCode) {
        // Written onto the intent first so getTopIn, findLast and finishPage can later find this
        // entry by container, and the result can be routed.
        intent.mContainerId = containerId;
        intent.mRequestCode = requestCode;
        intent.mRequester = requester;
        // Creates the page now if the intent was built from a class.
        Page target = intent.getTargetInstance();
        int flags = intent.getFlags();

        // The reuse path looks for the most recent intent of exactly the same class in this
        // container.
        if (flags == PageIntent.FLAG_CLEAR_TOP || flags == PageIntent.FLAG_SINGLE_INSTANCE) {
            PageIntent existing = findLast(containerId, intent.getTargetClass());
            if (existing != null) {
                FragmentTransaction ft = beginTransaction();
                if (flags == PageIntent.FLAG_CLEAR_TOP) {
                    // Example: stack A, B, C in one container with FLAG_CLEAR_TOP for A leaves
                    // only A.
                    removeAbove(ft, existing);
                } else {
                    // Example: stack A, B, C with FLAG_SINGLE_INSTANCE for A becomes B, C, A; C is
                    // hidden unless A is a dialog.
                    PageIntent top = getTopIn(containerId);
                    if (top != existing && !existing.isShowAsDialog()) {
                        ft.hide(top.getTargetInstance());
                    }
                    mStack.remove(existing);
                    mStack.add(existing);
                }
                ft.show(existing.getTargetInstance());
                ft.commitAllowingStateLoss();
                // 新的发起者等待结果
                existing.mRequestCode = requestCode;
                existing.mRequester = requester;
                // The new intent is not pushed; the old entry keeps its own arguments, and the
                // page sees the new intent only through dispatchNewIntent.
                existing.getTargetInstance().dispatchNewIntent(intent);
                return;
            }
        }

        FragmentTransaction ft = beginTransaction();
        // Set before add and remove so the animations apply to this transaction.
        if (isAnimated(intent)) {
            ft.setCustomAnimations(target.enterAnimation(), target.exitAnimation(),
                    target.popEnterAnimation(), target.popExitAnimation());
        }
        // Removes every page of the container from both the list and the FragmentManager; looping
        // over a copy avoids changing the list while iterating.
        if (flags == PageIntent.FLAG_CLEAR_CONTAINER) {
            for (PageIntent old : new ArrayList<PageIntent>(mStack)) {
                if (old.mContainerId == containerId) {
                    mStack.remove(old);
                    ft.remove(old.getTargetInstance());
                }
            }
        } else {
            PageIntent top = getTopIn(containerId);
            // The previous top stays visible when the new page opens invisible or as a dialog.
            if (top != null && intent.isVisiable() && !intent.isShowAsDialog()) {
                ft.hide(top.getTargetInstance());
            }
        }

        target.mContainerId = containerId;
        target.setPageIntent(intent);
        // Arguments are set only on a page not yet added, because a Fragment refuses new arguments
        // once it is added.
        if (intent.getArguments() != null && !target.isAdded()) {
            target.setArguments(intent.getArguments());
        }
        ft.add(containerId, target, target.getStackKey());
        // An invisible start adds and hides in the same transaction, so the page is created but
        // not shown.
        if (!intent.isVisiable()) {
            ft.hide(target);
        }
        ft.commitAllowingStateLoss();
        // The list is updated right away, while the commit runs later, so getTopIntent may see an
        // intent whose page is not yet added.
        mStack.add(intent);
    }

    /**
     * 关闭页面：其下的页面重新显示，以startPageForResult打开的页面把结果交给发起页面
     */
    public void finishPage(Page page) {
        PageIntent intent = findByPage(page);
        if (intent == null) {
            return;
        }
        int containerId = intent.mContainerId;
        // Worked out before removal, so finishing a page below the top does not change which page
        // is shown.
        boolean wasTop = getTopIn(containerId) == intent;
        mStack.remove(intent);

        FragmentTransaction ft = beginTransaction();
        if (isAnimated(intent)) {
            // Only the pop animations are used when removing.
            ft.setCustomAnimations(page.popEnterAnimation(), page.popExitAnimation());
        }
        ft.remove(page);
        PageIntent newTop = getTopIn(containerId);
        // Example: a container holding A, B with B on top shows A when B finishes; finishing A
        // instead leaves B as it is.
        if (wasTop && newTop != null) {
            ft.show(newTop.getTargetInstance());
        }
        ft.commitAllowingStateLoss();

        // The result goes out right after the commit is scheduled, not after the transaction has
        // run.
        if (intent.mRequestCode >= 0 && intent.mRequester != null) {
            intent.mRequester.dispatchPageResult(intent.mRequestCode, page.getResultCode(), page.getResultData());
        }

        // The module closes only when the whole list is empty, not when a single container runs
        // out of pages.
        if (mStack.isEmpty()) {
            mModule.finish();
        }
    }

    /**
     * 关闭指定意图的页面之上的所有页面（同一容器中）。意图的目标页面不在栈中时，按页面的类查找
     */
    public void popPageTopOf(PageIntent intent) {
        if (intent == null) {
            return;
        }
        PageIntent entry = null;
        Page target = intent.getTargetInstance();
        // Searches from the top by instance first, then by exact class only when no instance
        // matched.
        for (int i = mStack.size() - 1; i >= 0 && entry == null; i--) {
            if (mStack.get(i).getTargetInstance() == target) {
                entry = mStack.get(i);
            }
        }
        for (int i = mStack.size() - 1; i >= 0 && entry == null; i--) {
            if (mStack.get(i).getTargetClass() == intent.getTargetClass()) {
                entry = mStack.get(i);
            }
        }
        // Nothing happens when no entry is found or it is already its container's top.
        if (entry == null || getTopIn(entry.mContainerId) == entry) {
            return;
        }
        FragmentTransaction ft = beginTransaction();
        removeAbove(ft, entry);
        ft.show(entry.getTargetInstance());
        ft.commitAllowingStateLoss();
    }

    /**
     * 最后打开的、未隐藏的页面的意图，没有这样的页面时为null
     */
    public PageIntent getTopIntent() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            PageIntent intent = mStack.get(i);
            Page page = intent.getTargetInstance();
            // An added page counts by its hidden state; one whose add is still pending counts by
            // the intent's visible flag.
            if (page.isAdded() ? !page.isHidden() : intent.isVisiable()) {
                return intent;
            }
        }
        return null;
    }

    /**
     * 容器中的页面数
     */
    public int getPageCount(int containerId) {
        int count = 0;
        for (PageIntent intent : mStack) {
            if (intent.mContainerId == containerId) {
                count++;
            }
        }
        return count;
    }

    private FragmentTransaction beginTransaction() {
        FragmentManager fm = mModule.getSupportFragmentManager();
        return fm.beginTransaction();
    }

    /**
     * 只有实现了PageAnimationI、且意图和页面都允许动画的页面使用切换动画
     */
    private boolean isAnimated(PageIntent intent) {
        // getTargetInstance creates the page if the intent holds only a class.
        Page page = intent.getTargetInstance();
        return page instanceof PageAnimationI && intent.isSupportAnimation() && page.isSupportAnimation();
    }

    private void removeAbove(FragmentTransaction ft, PageIntent entry) {
        int index = mStack.indexOf(entry);
        // Walks downward so removing by index does not shift entries still to be visited; entries
        // in other containers stay.
        for (int i = mStack.size() - 1; i > index; i--) {
            PageIntent above = mStack.get(i);
            if (above.mContainerId == entry.mContainerId) {
                mStack.remove(i);
                ft.remove(above.getTargetInstance());
            }
        }
    }

    private PageIntent getTopIn(int containerId) {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).mContainerId == containerId) {
                return mStack.get(i);
            }
        }
        return null;
    }

    private PageIntent findLast(int containerId, Class<?> pageClass) {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            PageIntent intent = mStack.get(i);
            if (intent.mContainerId == containerId && intent.getTargetClass() == pageClass) {
                return intent;
            }
        }
        return null;
    }

    private PageIntent findByPage(Page page) {
        for (PageIntent intent : mStack) {
            if (intent.getTargetInstance() == page) {
                return intent;
            }
        }
        return null;
    }
}
