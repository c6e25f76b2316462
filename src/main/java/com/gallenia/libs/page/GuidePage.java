/*
 * Page that shows its added views in a ViewPager and tells the listener which view is shown, both
 * at start and on every page change. The adapter pages the stored view objects themselves, adding
 * them to the pager and removing them from it as it scrolls.
 */
package com.gallenia.libs.page;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页面：左右滑动浏览addView加入的视图，显示到某一视图时通知onGuide
 */
public class GuidePage extends Page {

    private List<View> mViews = new ArrayList<View>();
    private OnGuideListener mGuideListener = null;

    public interface OnGuideListener {
        void onGuide(View view, int index);
    }

    public void addView(View view) {
        mViews.add(view);
    }

    public void setOnGuideListener(OnGuideListener listener) {
        mGuideListener = listener;
    }

    @Override
    protected void initPage() {
        ViewPager pager = new ViewPager(getContext());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are keyed by the view itself, because instantiateItem returns the view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = mViews.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                notifyGuide(position);
            }
        });
        setContentView(pager);
    }

    @Override
    protected void initData() {
        // onPageSelected does not fire for the first page shown, so index 0 is reported here.
        notifyGuide(0);
    }

    private void notifyGuide(int index) {
        // The bounds check covers an empty guide, where index 0 has no view.
        if (mGuideListener != null && index < mViews.size()) {
            mGuideListener.onGuide(mViews.get(index), index);
        }
    }
}
