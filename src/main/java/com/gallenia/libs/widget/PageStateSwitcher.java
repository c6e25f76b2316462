/*
 * Supplies PageSwitcher with a FragmentStatePagerAdapter. Its getItem asks the factory for a page,
 * links the page to the parent page and records it by position, and its destroyItem drops the
 * record once the fragment is removed. The page count comes only from setPageCount, and
 * setPageFactory must come before the pager needs a page. getPage therefore sees only pages the
 * pager currently holds.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.gallenia.libs.page.Page;

import java.util.HashMap;
import java.util.Map;

/**
 * Page switcher whose pages are made by a factory when they come near the view and let go when
 * they move away, keeping only their saved state.
 */
public class PageStateSwitcher extends PageSwitcher {
	/**
	 * The pages that exist now, keyed by position; filled in getItem and emptied in destroyItem.
	 */
	private final Map<Integer, Page> mMapPages = new HashMap<Integer, Page>();
	private IPageFactory mPageFactory = null;
	private int mPageCount = 0;

	public PageStateSwitcher(Context context) {
		super(context);
	}

	public PageStateSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface IPageFactory {
		Page createPage(int position);
	}

	public void setPageFactory(IPageFactory factory) {
		mPageFactory = factory;
	}

	public void setPageCount(int count) {
		mPageCount = count;
	}

	@Override
	public int getPageCount() {
		return mPageCount;
	}

	/**
	 * The page at index if it is made now, else null.
	 */
	@Override
	public Page getPage(int index) {
		return mMapPages.get(index);
	}

	@Override
	protected PagerAdapter createAdapter(FragmentManager fm) {
		return new FragmentStatePagerAdapter(fm) {
			@Override
			public Fragment getItem(int position) {
				// The factory must be set before the pager first asks for a page, or this throws.
				if (mPageFactory == null) {
					throw new IllegalArgumentException("you should call setPageFactory first!");
				}
				Page page = mPageFactory.createPage(position);
				// Every new page is linked to this switcher's parent page before the pager gets
				// it.
				page.setParent(getParentPage());
				// A page made again for the same position replaces the old entry.
				mMapPages.put(position, page);
				return page;
			}

			@Override
			public int getCount() {
				return mPageCount;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				super.destroyItem(container, position, object);
				// The entry is removed only if it still holds this fragment, so a newer page that
				// getItem put at the same position is kept.
				if (mMapPages.get(position) == object) {
					mMapPages.remove(position);
				}
			}
		};
	}
}
