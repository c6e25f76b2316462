/*
 * Drives RefreshListView and DragdropListView in a Robolectric activity, with touch events sent
 * straight to the list. show gives the list a fixed 480 by 800 layout and drains the main looper
 * before any touch; pull strings a down, several moves and an up into a downward drag. The refresh
 * tests log the listener calls in order. The drag test reorders the backing list on each drop, so
 * the final order shows which indices onDrop received.
 */
package com.gallenia.libs.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.haitong.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The lists that the pages drive: pull to refresh and drag to reorder.
 */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetsTest {
	/**
	 * Row height in the drag test: row i spans y from i*ROW to (i+1)*ROW, so y = i*ROW + ROW/2 is
	 * its middle.
	 */
	private static final int ROW = 100;
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void show(ListView list) {
		// Measured and laid out by hand at a fixed size so that row positions are known; the idle
		// then runs whatever the layout posted to the main looper.
		activity.setContentView(list, new ViewGroup.LayoutParams(480, 800));
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant and the meta state is 0; the event is
		// recycled once the synchronous dispatch returns.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private void pull(ListView list, int distance) {
		touch(list, MotionEvent.ACTION_DOWN, 200, 50);
		// Moves in 20-pixel steps from y = 50: a distance of 20 makes one move to 70 and the up
		// there, while 600 makes 30 moves ending at 650.
		for (int dy = 20; dy <= distance; dy += 20) {
			touch(list, MotionEvent.ACTION_MOVE, 200, 50 + dy);
		}
		touch(list, MotionEvent.ACTION_UP, 200, 50 + distance);
	}

	@Test
	public void pullingTheListDownRefreshesItOnceAtATime() {
		final List<String> calls = new ArrayList<String>();
		final RefreshListView list = new RefreshListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("600000", "600036", "000001")));
		list.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			public void onRefresh() {
				calls.add("refresh");
			}

			public void beforeRefresh() {
				calls.add("before");
				list.updateRefreshDate("更新时间:09:30");
			}

			public void afterRefresh() {
				calls.add("after");
			}
		});
		show(list);

		// A short pull falls back without refreshing.
		pull(list, 20);
		assertTrue(calls.isEmpty());

		pull(list, 600);
		// One long pull calls beforeRefresh and then onRefresh, in that order.
		assertEquals(Arrays.asList("before", "refresh"), calls);

		// While the data is on its way, pulling again asks for nothing more.
		pull(list, 600);
		assertEquals(2, calls.size());

		list.onRefreshFinished();
		// onRefreshFinished calls afterRefresh at once, with no looper idle in between.
		assertEquals(Arrays.asList("before", "refresh", "after"), calls);

		// Once finished, the list can be pulled again.
		pull(list, 600);
		assertEquals(Arrays.asList("before", "refresh", "after", "before", "refresh"), calls);
	}

	@Test
	public void aPullOpensNoRow() {
		final List<Integer> clicks = new ArrayList<Integer>();
		RefreshListView list = new RefreshListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("600000", "600036", "000001")));
		list.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			public void onRefresh() {
			}

			public void beforeRefresh() {
			}

			public void afterRefresh() {
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicks.add(position);
			}
		});
		show(list);

		pull(list, 600);
		// Moves the main looper's clock on by a second, so any click the list posted on the up
		// event, delayed or not, would have run before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(clicks.isEmpty());
	}

	@Test
	public void draggingARowByItsHandleReordersTheData() {
		final List<String> codes = new ArrayList<String>(Arrays.asList("600000", "600036", "000001", "000002"));
		// Resource 0 is never inflated because getView builds each row: a name taking the free
		// width, and an 80-pixel view with the handle id at the right. In a 480-wide list the
		// handle therefore spans x from 400 to 480.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, 0, codes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout row = new LinearLayout(activity);
				TextView name = new TextView(activity);
				name.setText(getItem(position));
				row.addView(name, new LinearLayout.LayoutParams(0, ROW, 1));
				View handle = new View(activity);
				handle.setId(R.id.dragdroplistview_view);
				row.addView(handle, new LinearLayout.LayoutParams(80, ROW));
				return row;
			}
		};
		DragdropListView list = new DragdropListView(activity);
		list.setAdapter(adapter);
		// As the watchlist editor does: take the row out and put it where it was dropped.
		list.setOnDropListener(new DragdropListView.OnDropListener() {
			// Remove, then insert, so toIndex counts in the shortened list: onDrop(0, 2) takes
			// 600000 out and puts it back at index 2, giving the order asserted below.
			public void onDrop(int fromIndex, int toIndex) {
				String code = codes.remove(fromIndex);
				codes.add(toIndex, code);
				adapter.notifyDataSetChanged();
			}
		});
		show(list);

		// A drag that starts beside the handle moves nothing.
		touch(list, MotionEvent.ACTION_DOWN, 100, ROW / 2);
		// x = 100 is on the name, outside the handle; the drop aims at the third row.
		touch(list, MotionEvent.ACTION_MOVE, 100, 2 * ROW + ROW / 2);
		touch(list, MotionEvent.ACTION_UP, 100, 2 * ROW + ROW / 2);
		assertEquals(Arrays.asList("600000", "600036", "000001", "000002"), codes);

		// The first row dragged by its handle onto the third.
		touch(list, MotionEvent.ACTION_DOWN, 440, ROW / 2);
		// x = 440 is inside the handle; the moves pass the second row's middle and stop on the
		// third row's.
		touch(list, MotionEvent.ACTION_MOVE, 440, ROW + ROW / 2);
		touch(list, MotionEvent.ACTION_MOVE, 440, 2 * ROW + ROW / 2);
		touch(list, MotionEvent.ACTION_UP, 440, 2 * ROW + ROW / 2);
		assertEquals(Arrays.asList("600036", "000001", "600000", "000002"), codes);
	}
}
