/*
 * Hosts a looping pager of Page fragments that a caller-supplied factory creates, and passes
 * pause, resume, result, key and data callbacks on to them. Setup order matters: setPageCount,
 * setPageFactory and the optional setPreload or setSwitchable calls come before registToPage or
 * registToModule. Those two take a fragment manager and call postCreate, which attaches the
 * adapter. The adapter stores each created page in mMapPages under its loop position. The
 * page-change listener uses that map, with mCurrPageIndex and mLastPageIndex, to pause the page
 * left behind and resume the one landed on once scrolling settles, and it forwards every callback
 * to an optional OnPageSwitchListener.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.gallenia.libs.module.Module;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.i.OnPageViewListener;
import com.gallenia.libs.tangram.TangramNode;
import com.gallenia.libs.tangram.marker.Marker;

import java.util.HashMap;
import java.util.Map;

/**
 * 循环页面切换器
 */
public class LoopPageSwitcher extends LoopViewPager implements OnPageViewListener,Marker {

	/**
	 * Pages created by the adapter, keyed by loop position rather than content index; entries are
	 * added in getItem and never removed here, so dispatchNewIntent and dispatchData reach every
	 * page created so far.
	 */
	private Map<Integer,Page> mMapPages = new HashMap<Integer,Page>();
	private PageGalleryAdapter mAdapter = null;
	private int mCurrPageIndex = 0;
	/**
	 * Loop position last handled when a scroll settled; it stays -1 until the first settle, which
	 * skips the parent popPageTopOf call on the first switch.
	 */
	private int mLastPageIndex = -1;
	private FragmentManager mFragmentManager = null;
	private Page mParentPage = null;
	/**
	 * Adapter count, derived from mRealPageCount in setPageCount and never below 3 once that
	 * method has run.
	 */
	private int mPageCount = 3;
	/**
	 * Number of distinct content pages, used to reduce loop positions by modulo.
	 */
	private int mRealPageCount = 0;
	private boolean mIsSwitchable = true;
	/**
	 * Set by setSwitchable so that postCreate stops deriving mIsSwitchable from the page count.
	 */
	private boolean mIsSwitchableSet = false;
	private boolean mIsPreload = false;
	private OnPageSwitchListener mPageSwitchListener = null;

	private IPageFactory mPageFactory = null;

	public LoopPageSwitcher(Context context) {
		super(context);
		initPageChangeListener();
	}

	public LoopPageSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPageChangeListener();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When switching is off the touch is not consumed, and any exception the pager throws is
		// printed and treated as not handled.
		if(isSwitchable())
			try {
				return super.onTouchEvent(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(isSwitchable())
			try {
				return super.onInterceptTouchEvent(ev);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return false;
	}

	private void initPageChangeListener() {
		setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int state) {
				if(mPageSwitchListener != null) {
					mPageSwitchListener.onPageScrollStateChanged(state);
				}
				
			}
			
			@Override
			public void onPageSelected(int position) {
				// Stores the raw loop position, and the listener receives it reduced modulo the
				// real count: position 3 with 2 real pages reports 1.
				mCurrPageIndex = position;
				if(mPageSwitchListener != null) {
					mPageSwitchListener.onPageSelected(mCurrPageIndex%mRealPageCount);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {				
				// Acts once per switch, when the scroll has settled at a zero pixel offset on a
				// position different from the one last handled.
				if(mLastPageIndex != mCurrPageIndex && positionOffsetPixels == 0){
					if (mMapPages.containsKey(mLastPageIndex)) {
						mMapPages.get(mLastPageIndex).dispatchPagePause(false);
					}
					
					// Pops whatever the parent's page manager holds above the parent's own intent;
					// this is skipped on the first settle, while mLastPageIndex is still -1.
					if(mLastPageIndex != -1 && mParentPage != null){
						PageIntent pageIntent = mParentPage.getPageIntent();
						mParentPage.getPageManager().popPageTopOf(pageIntent);
					}
					
					if (mMapPages.containsKey(mCurrPageIndex)) {
						// The new page is resumed only while the parent page, if there is one, is
						// visible to the user.
						if ((mParentPage == null || mParentPage.getUserVisibleHint())
								&& mMapPages.get(mCurrPageIndex) != null) {
							mMapPages.get(mCurrPageIndex).dispatchPageResume(false);
						}
					}  
					
					if (mIsPreload) {
						//允许预加载的时候，要确保只有当前可见的页面能够调用加载回调
						if (mParentPage == null || mParentPage.getUserVisibleHint()) {
				            // Neighbours wrap around the real count. With 2 real pages and current
				            // 0, next and previous are both 1, so the else branch resumes that
				            // page once. The page just left is excluded so it stays paused.
				            int nextIndex = (mCurrPageIndex + 1) % mRealPageCount;
				            int preIndex = (mCurrPageIndex - 1 + mRealPageCount) % mRealPageCount;
				            if(nextIndex != preIndex){
				            	if (mLastPageIndex != preIndex && mMapPages.containsKey(preIndex)) {
				            		mMapPages.get(preIndex).dispatchPageResume(false);
				            	}
						        if (mLastPageIndex != nextIndex && mMapPages.containsKey(nextIndex)) {
						        	mMapPages.get(nextIndex).dispatchPageResume(false);
						        }
				            }else{
				            	if (mLastPageIndex != nextIndex && mMapPages.containsKey(nextIndex)) {
						        	mMapPages.get(nextIndex).dispatchPageResume(false);
						        }
				            }
						}
					}

					mLastPageIndex = mCurrPageIndex;
				}
				
				if(mPageSwitchListener != null) {
					mPageSwitchListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
				
			}
		});
	}
	
	/**
	 * Returns null for a position whose page the adapter has not created yet.
	 */
	public Page getPage(int position){
		return mMapPages.containsKey(position) ? mMapPages.get(position) : null;
	}
	
	public Page getCurrentPage(){
		return getPage(mCurrPageIndex);
	}

	/**
	 * 设置页面内容数量
	 */
	public void setPageCount(int count) {
		mRealPageCount = count;
		mPageCount = count;
		// Example: a count of 2 gives an adapter count of 4, 0 or 1 gives 3, and 5 stays 5, while
		// mRealPageCount keeps the given value.
		if (mPageCount < 3) {
			if (mPageCount == 2) {
				mPageCount = mPageCount * 2;
			} else {
				mPageCount = 3;
			}
		}
	}

	/**
	 * 通知列表内容发生变化
	 */
	public void notifyPageSetChanged() {
		// With a parent, registering again reuses the parent's child fragment manager; without
		// one, postCreate uses the manager that registToModule already set.
		if (mParentPage != null) {
			registToPage(mParentPage);
		} else {
			postCreate();
		}
	}

	public void setOnPageSwitchListener(OnPageSwitchListener listener) {
		mPageSwitchListener = listener;
	}
	
	@Override
	public void onViewDestroy() {
	
	}

	@Override
	public void onViewResume() {
		// Forwarded only when the page is attached and asks to be paused and resumed on switching.
		if(getCurrentPage() != null &&
		   getCurrentPage().isAdded() && 
		   getCurrentPage().needPauseAndResumeWhenSwitch())
			getCurrentPage().dispatchPageResume(false);
	}

	@Override 
	public void onViewPause() {
		if(getCurrentPage() != null &&
		   getCurrentPage().isAdded() && 
		   getCurrentPage().needPauseAndResumeWhenSwitch())
			getCurrentPage().dispatchPagePause(false);
	}
	
	@Override
	public void registToPage(Page page) {
		mParentPage = page;
		// The parent's child manager, so the pages become nested fragments of that parent.
		mFragmentManager = page.getChildFragmentManager();
		postCreate();
	}

	@Override
	public void registToModule(Module module) {
		mFragmentManager = module.getSupportFragmentManager();
		postCreate();
	}
	
	private void postCreate(){
		if (mIsPreload) {
			// With preload on, one neighbour is kept on each side for up to 3 real pages, and two
			// for more than 3.
			if (mRealPageCount <= 3) {
				this.setOffscreenPageLimit(1);
			} else {
				this.setOffscreenPageLimit(2);
			}
		}
		
		/*如果没有显式的设置过是否允许滑动，那么根据页面数量设置*/
		if(!mIsSwitchableSet){
			// One page or none turns swiping off unless setSwitchable was called.
			mIsSwitchable = mRealPageCount <= 1 ? false : true;
		}
		
		// The adapter is created once with the manager set at that moment; later calls only
		// refresh it.
		if(mAdapter == null){
			mAdapter = new PageGalleryAdapter(mFragmentManager);
			this.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void setSwitchable(boolean isSwitchable){
		mIsSwitchable = isSwitchable;
		mIsSwitchableSet = true;
	}
	
	public boolean isSwitchable(){
		return mIsSwitchable;
	}

	public void setPreload(boolean isPreload){
		mIsPreload = isPreload;
	}
	
	public boolean isPreload(){
		return mIsPreload;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The current page gets the key first, and the pager handles it only if the page does not
		// consume it.
		if (getCurrentPage() != null 
				&& getCurrentPage().onKeyDown(keyCode, event)){
			return true;	
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (getCurrentPage() != null 
				&& getCurrentPage().onKeyUp(keyCode, event)){
			return true;	
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onViewResult(int requestCode, int resultCode, Bundle data) {
		if (null != getCurrentPage()) {
			getCurrentPage().dispatchPageResult(requestCode, resultCode, data);
		}
	}

	class PageGalleryAdapter extends FragmentStatePagerAdapter {
	
		public PageGalleryAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			
			// setPageFactory must be called before registration attaches the adapter.
			if(mPageFactory == null)
				throw new IllegalArgumentException("you should call setPageFactory first!");
			
			int realPageCount = this.getCount();
			int tmpPos = toRealPosition(position, realPageCount);
			int pos = tmpPos;
			// Maps the loop position to a content index. With 2 real pages and an adapter count of
			// 4, position 3 asks the factory for page 1, while the map keeps the loop position.
			if (mRealPageCount > 0 && pos > mRealPageCount - 1) {
				pos = pos % mRealPageCount;
			}
			Page page = mPageFactory.createPage(pos);
			page.setParent(mParentPage);
			mMapPages.put(tmpPos, page);
			return page;
		}
		
		@Override
		public int getCount() {
			return mPageCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}
	}
	
	/**
	 * Receives a content index that is already reduced below the real page count when that count
	 * is positive.
	 */
	public interface IPageFactory{
		Page createPage(int position);
	}
	
	public void setPageFactory(IPageFactory factory){
		mPageFactory = factory;
	}
	
	/**
	 * Selections arrive as content indices, but scroll callbacks carry the raw loop positions.
	 */
	public interface OnPageSwitchListener {
		public void onPageSelected(int position);
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
		public void onPageScrollStateChanged(int state);
	}
	

	public void onApplyStyle(TangramNode node) {
		// A null node leaves the style as it is. Missing padding attributes become 0, and a
		// background resource wins over a background color.
		if (node == null) {
			return;
		}

		// android 属性
		int paddingLeft = (int) node.getDimension2(getContext(), "paddingLeft", 0.0f);
		int paddingRight = (int) node.getDimension2(getContext(), "paddingRight", 0.0f);
		int paddingTop = (int) node.getDimension2(getContext(), "paddingTop", 0.0f);
		int paddingBottom = (int) node.getDimension2(getContext(), "paddingBottom", 0.0f);
		this.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		
		if (node.hasAttribute("backgroundResource")) {
			int background = node.getResourceIdAttribute(getContext(), "backgroundResource");
			this.setBackgroundResource(background);
		} else if (node.hasAttribute("backgroundColor")) {
			int color = node.getColorAttribute(getContext(), "backgroundColor", 0);
			this.setBackgroundColor(color);
		} 
	}

	@Override
	public void dispatchNewIntent(PageIntent pageIntent) {
		// Reaches every page the adapter has created, not only the visible one.
		for (Map.Entry<Integer, Page> entry : mMapPages.entrySet()) {
		    entry.getValue().dispatchNewIntent(pageIntent);
		}
	}

	@Override
	public void dispatchData(Bundle data) {
		for (Map.Entry<Integer, Page> entry : mMapPages.entrySet()) {
		    entry.getValue().dispatchData(data);
		}
	}
	
	@Override
	public void setOverScrollMode(int overscrollmode) {
		
		// If applying the requested mode throws OutOfMemoryError, overscroll is set to
		// OVER_SCROLL_NEVER instead.
		try {
			super.setOverScrollMode(overscrollmode);
		} catch (OutOfMemoryError e) {
			super.setOverScrollMode(OVER_SCROLL_NEVER);
		} 
	}
}
