package com.gallenia.libs.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.gallenia.libs.module.Module;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.i.OnPageViewListener;
import com.gallenia.libs.tangram.TangramNode;
import com.gallenia.libs.tangram.marker.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages inside a page, one shown at a time and swiped between. The pages are added as objects; the
 * switcher shows them once it is registered with its page (or module), resumes the page that comes
 * into view, pauses the one that goes, and tells the listener of every switch.
 */
public class PageSwitcher extends ViewPager implements OnPageViewListener, Marker {
	private final List<Page> mPages = new ArrayList<Page>();
	/**
	 * Item ids of the pages, so that a page put in another place after a rebuild is found again.
	 */
	private final List<Long> mPageIds = new ArrayList<Long>();
	private long mNextPageId = 0;
	private PagerAdapter mAdapter = null;
	private FragmentManager mFragmentManager = null;
	private Page mParentPage = null;
	private int mCurrPageIndex = 0;
	/**
	 * -1 until a page has settled, so the first settle pauses nothing.
	 */
	private int mLastPageIndex = -1;
	private boolean mIsSwitchable = true;
	private boolean mIsPreload = false;
	private OnPageSwitchListener mPageSwitchListener = null;

	public PageSwitcher(Context context) {
		super(context);
		init();
	}

	public PageSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public interface OnPageSwitchListener {
		public void onPageSelected(int position);

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		public void onPageScrollStateChanged(int state);
	}

	private void init() {
		// The pages are fragments put in this view, which needs an id for them.
		if (getId() == NO_ID) {
			setId(generateViewId());
		}
		addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mCurrPageIndex = position;
				if (mPageSwitchListener != null) {
					mPageSwitchListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (mLastPageIndex != mCurrPageIndex && positionOffsetPixels == 0) {
					onPageSettled();
				}
				if (mPageSwitchListener != null) {
					mPageSwitchListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (mPageSwitchListener != null) {
					mPageSwitchListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	/**
	 * A switch has settled: the page left is paused, the pages opened over the parent page for it
	 * are closed, and the page now shown resumes if the parent is in view.
	 */
	private void onPageSettled() {
		Page last = getPage(mLastPageIndex);
		if (last != null) {
			last.dispatchPagePause(false);
		}
		if (mLastPageIndex != -1 && mParentPage != null && mParentPage.getPageManager() != null) {
			mParentPage.getPageManager().popPageTopOf(mParentPage.getPageIntent());
		}
		Page current = getCurrentPage();
		if (current != null && current.isAdded() && (mParentPage == null || mParentPage.getUserVisibleHint())) {
			current.dispatchPageResume(false);
		}
		mLastPageIndex = mCurrPageIndex;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isSwitchable() && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isSwitchable() && super.onInterceptTouchEvent(ev);
	}

	public void addPage(Page page) {
		page.setParent(mParentPage);
		mPages.add(page);
		mPageIds.add(mNextPageId++);
	}

	public void clearPages() {
		mPages.clear();
		mPageIds.clear();
	}

	public int getPageCount() {
		return mPages.size();
	}

	/**
	 * The page at index, or null when there is none.
	 */
	public Page getPage(int index) {
		return index >= 0 && index < mPages.size() ? mPages.get(index) : null;
	}

	public Page getCurrentPage() {
		return getPage(getCurrentItem());
	}

	/**
	 * Shows the pages added or removed since the switcher was registered.
	 */
	public void notifyPageSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			if (getCurrentItem() >= mAdapter.getCount()) {
				setCurrentItem(0, false);
			}
		}
	}

	protected Page getParentPage() {
		return mParentPage;
	}

	public void setOnPageSwitchListener(OnPageSwitchListener listener) {
		mPageSwitchListener = listener;
	}

	public void setSwitchable(boolean isSwitchable) {
		mIsSwitchable = isSwitchable;
	}

	public boolean isSwitchable() {
		return mIsSwitchable;
	}

	/**
	 * With preloading every page is kept in the switcher, not only the shown one and its neighbours.
	 */
	public void setPreload(boolean isPreload) {
		mIsPreload = isPreload;
	}

	public boolean isPreload() {
		return mIsPreload;
	}

	@Override
	public void registToPage(Page page) {
		mParentPage = page;
		for (int i = 0; i < mPages.size(); i++) {
			mPages.get(i).setParent(page);
		}
		mFragmentManager = page.getChildFragmentManager();
		postCreate();
	}

	@Override
	public void registToModule(Module module) {
		mFragmentManager = module.getSupportFragmentManager();
		postCreate();
	}

	/**
	 * The adapter that puts the pages in the switcher.
	 */
	protected PagerAdapter createAdapter(FragmentManager fm) {
		return new PagesAdapter(fm);
	}

	private void postCreate() {
		if (mAdapter == null) {
			mAdapter = createAdapter(mFragmentManager);
		}
		if (mIsPreload && mAdapter.getCount() > 1) {
			setOffscreenPageLimit(mAdapter.getCount() - 1);
		}
		if (getAdapter() == null) {
			setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onViewResume() {
		Page page = getCurrentPage();
		if (page != null && page.isAdded() && page.needPauseAndResumeWhenSwitch()) {
			page.dispatchPageResume(false);
		}
	}

	@Override
	public void onViewPause() {
		Page page = getCurrentPage();
		if (page != null && page.isAdded() && page.needPauseAndResumeWhenSwitch()) {
			page.dispatchPagePause(false);
		}
	}

	@Override
	public void onViewDestroy() {
	}

	@Override
	public void onViewResult(int requestCode, int resultCode, Bundle data) {
		Page page = getCurrentPage();
		if (page != null) {
			page.dispatchPageResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void dispatchNewIntent(PageIntent pageIntent) {
		// Only the pages the adapter has put in get the intent: one not made yet has no views to
		// show an answer in, and takes its data from dispatchData when it is made. The pages are
		// taken through getPage, so a switcher that makes its own pages reaches those made now.
		for (int i = 0; i < getPageCount(); i++) {
			Page page = getPage(i);
			if (page != null && page.isAdded()) {
				page.dispatchNewIntent(pageIntent);
			}
		}
	}

	@Override
	public void dispatchData(Bundle data) {
		for (int i = 0; i < getPageCount(); i++) {
			Page page = getPage(i);
			if (page != null) {
				page.dispatchData(data);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Page page = getCurrentPage();
		if (page != null && page.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Page page = getCurrentPage();
		if (page != null && page.onKeyUp(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onApplyStyle(TangramNode node) {
		if (node == null) {
			return;
		}
		int paddingLeft = (int) node.getDimension2(getContext(), "paddingLeft", 0.0f);
		int paddingRight = (int) node.getDimension2(getContext(), "paddingRight", 0.0f);
		int paddingTop = (int) node.getDimension2(getContext(), "paddingTop", 0.0f);
		int paddingBottom = (int) node.getDimension2(getContext(), "paddingBottom", 0.0f);
		setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		if (node.hasAttribute("backgroundResource")) {
			setBackgroundResource(node.getResourceIdAttribute(getContext(), "backgroundResource"));
		} else if (node.hasAttribute("backgroundColor")) {
			setBackgroundColor(node.getColorAttribute(getContext(), "backgroundColor", 0));
		}
	}

	private class PagesAdapter extends FragmentPagerAdapter {

		PagesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mPages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mPageIds.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			int index = mPages.indexOf(object);
			return index < 0 ? PagerAdapter.POSITION_NONE : index;
		}

		@Override
		public int getCount() {
			return mPages.size();
		}
	}
}
