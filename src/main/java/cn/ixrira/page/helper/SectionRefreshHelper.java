/*
 * Watches a ListView's scroll state and reports it to one listener. The helper installs its own
 * OnScrollListener, which replaces any the list already had. A touch scroll calls onSectionStart.
 * When scrolling stops, onSectionDone gets the visible range widened by one row above. A fling
 * reports nothing until it settles to idle.
 */
package cn.ixrira.page.helper;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.gallenia.libs.log.Tracer;

public class SectionRefreshHelper {

	private ListView mListView = null;

	private OnSectionRefreshListener mSectionRefreshListener = null;

	public SectionRefreshHelper(ListView listView) {
		mListView = listView;
		mListView.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The range starts one row above the first visible row, with a floor of 0. First
				// visible 5 gives 4, and first visible 0 gives 0.
				int startIndex = (mListView.getFirstVisiblePosition() - 1) >= 0 ? (mListView
						.getFirstVisiblePosition() - 1) : 0;
				// The end is the last visible position itself, so the range is inclusive with no
				// extra row below.
				int endIndex = (mListView.getLastVisiblePosition());
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_FLING:
					break;
				case OnScrollListener.SCROLL_STATE_IDLE:
					if (mSectionRefreshListener != null) {
						mSectionRefreshListener.onSectionDone(startIndex,
								endIndex);
					}
					break;

				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if (mSectionRefreshListener != null) {
						mSectionRefreshListener.onSectionStart();
					}
					break;
				default:
					break;
				}
				// The log shows the unwidened first visible position, not startIndex.
				Tracer.V("DEV", "state:" + scrollState
						+ " startIndex:" + mListView.getFirstVisiblePosition()
						+ " endIndex:" + mListView.getLastVisiblePosition());
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	public void setOnSectionRefreshListener(OnSectionRefreshListener listener) {
		mSectionRefreshListener = listener;
	}

	public interface OnSectionRefreshListener {
		public void onSectionStart();

		public void onSectionDone(int startIndex, int endIndex);
	}
}
