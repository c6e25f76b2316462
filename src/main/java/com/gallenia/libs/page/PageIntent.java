/*
 * Describes one page start: the source context, the target as an instance or a class, its
 * arguments, a flag and display options. PageManager writes the package-private container id,
 * request code and requester when it starts the page, and reads them back when it finds this
 * intent in its stack.
 */
package com.gallenia.libs.page;

import android.os.Bundle;

/**
 * 页面意图：描述从哪个上下文打开哪个页面、带什么参数、以何种方式（标志、动画、可见、对话框）打开
 */
public class PageIntent {

    /**
     * 标准方式：压入容器的页面栈顶，原栈顶页面隐藏
     */
    public static final int FLAG_STANDARD = 0;
    /**
     * 先关闭容器中已有的全部页面，新页面成为容器中唯一的页面
     */
    public static final int FLAG_CLEAR_CONTAINER = 1;
    /**
     * 容器中已有同类页面时，关闭其上的所有页面，并把新意图交给它；否则按标准方式打开
     */
    public static final int FLAG_CLEAR_TOP = 2;
    /**
     * 容器中已有同类页面时，把它移到栈顶（其上的页面保留），并把新意图交给它；否则按标准方式打开
     */
    public static final int FLAG_SINGLE_INSTANCE = 3;

    private PageContext mFrom = null;
    private Page mTarget = null;
    /**
     * Used by FLAG_CLEAR_TOP and FLAG_SINGLE_INSTANCE lookups, which compare classes with ==, so a
     * subclass never matches its superclass.
     */
    private Class<? extends Page> mTargetClass = null;
    private Bundle mArguments = null;
    private int mFlags = FLAG_STANDARD;
    private boolean mSupportAnimation = true;
    private boolean mVisiable = true;
    private boolean mShowAsDialog = false;
    private boolean mNeedPrintLog = false;

    // 以下由页面管理器在打开页面时设置
    int mContainerId = 0;
    /**
     * -1 means no result is expected; PageManager delivers a result only when this is 0 or more
     * and a requester is set.
     */
    int mRequestCode = -1;
    Page mRequester = null;

    /**
     * 不指定来源和目标的意图，只用来把参数交给已打开的页面（dispatchNewIntent）
     */
    public PageIntent() {
    }

    public PageIntent(PageContext from, Page target) {
        mFrom = from;
        mTarget = target;
        // The class is taken from the instance so class-based lookups also work for intents built
        // around a ready page.
        if (target != null) {
            mTargetClass = target.getClass();
        }
    }

    public PageIntent(PageContext from, Class<? extends Page> targetClass) {
        mFrom = from;
        mTargetClass = targetClass;
    }

    public PageContext getFrom() {
        return mFrom;
    }

    /**
     * 目标页面实例；以类创建的意图在第一次调用时用无参构造函数创建实例
     */
    public Page getTargetInstance() {
        // The instance is cached, so every later call returns the same page; the class needs an
        // accessible no-argument constructor, otherwise an IllegalArgumentException results.
        if (mTarget == null && mTargetClass != null) {
            try {
                mTarget = mTargetClass.newInstance();
                // The log setting is applied at creation; needPringLog also updates a target that
                // already exists.
                mTarget.needPringLog(mNeedPrintLog);
            } catch (InstantiationException e) {
                throw new IllegalArgumentException("can not create page " + mTargetClass.getName(), e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("can not create page " + mTargetClass.getName(), e);
            }
        }
        return mTarget;
    }

    public Class<? extends Page> getTargetClass() {
        return mTargetClass;
    }

    public void setArguments(Bundle arguments) {
        mArguments = arguments;
    }

    public Bundle getArguments() {
        return mArguments;
    }

    /**
     * Compared against the FLAG_ values with ==, so one value is used at a time and values cannot
     * be combined.
     */
    public void setFlags(int flags) {
        mFlags = flags;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setSupportAnimation(boolean support) {
        mSupportAnimation = support;
    }

    public boolean isSupportAnimation() {
        return mSupportAnimation;
    }

    /**
     * false时页面加入容器后保持隐藏，直到被显示
     */
    public void setVisiable(boolean visiable) {
        mVisiable = visiable;
    }

    public boolean isVisiable() {
        return mVisiable;
    }

    /**
     * true时页面以对话框方式盖在当前页面之上，下面的页面不隐藏
     */
    public void showAsDialog(boolean asDialog) {
        mShowAsDialog = asDialog;
    }

    public boolean isShowAsDialog() {
        return mShowAsDialog;
    }

    public void needPringLog(boolean need) {
        mNeedPrintLog = need;
        if (mTarget != null) {
            mTarget.needPringLog(need);
        }
    }

    public int getContainerId() {
        return mContainerId;
    }

    public int getRequestCode() {
        return mRequestCode;
    }
}
