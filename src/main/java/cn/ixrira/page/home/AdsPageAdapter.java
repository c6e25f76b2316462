/*
 * Pages a carousel over a caller-owned list of views, using each view itself as its page key.
 */
package cn.ixrira.page.home;

import java.util.List;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 广告轮播的分页适配器：每页是列表中的一个视图，列表由调用者填充后调用notifyDataSetChanged。
 */
public class AdsPageAdapter extends PagerAdapter {
	private List<? extends View> mLstViews = null;

	public AdsPageAdapter(List<? extends View> views) {
		mLstViews = views;
	}

	@Override
	public int getCount() {
		return mLstViews == null ? 0 : mLstViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is the view that instantiateItem returned.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mLstViews.get(position);
		// A View can have only one parent, so a view still attached elsewhere is detached first;
		// addView would otherwise throw.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// 列表被替换后让所有页重建
		return POSITION_NONE;
	}
}
