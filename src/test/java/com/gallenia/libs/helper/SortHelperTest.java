/*
 * Tests how SortHelper cycles its headers. Each registered TextView gets a set of allowed sort
 * types. A tap moves that header to its next type and reports it through OnSortListener. Only one
 * header carries the arrow, shown as its right compound drawable, and turning sorting off makes
 * taps do nothing.
 */
package com.gallenia.libs.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sorting a quote list by its headers, as the rank and watchlist pages set it up.
 */
@RunWith(RobolectricTestRunner.class)
public class SortHelperTest {

	@Test
	public void headerTapsCycleTheAllowedSortsOfOneHeaderAtATime() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final TextView price = new TextView(activity);
		final TextView zf = new TextView(activity);
		final TextView name = new TextView(activity);
		final List<String> sorts = new ArrayList<String>();
		SortHelper helper = new SortHelper();
		helper.setImageFall(android.R.drawable.arrow_down_float);
		helper.setImageRise(android.R.drawable.arrow_up_float);
		// The reported sort types are 1, 2 and 4. The headers given 3 only ever reach 1 and 2,
		// while name, given 7, also reaches 4, the unsorted state.
		helper.addSortItem(price, 3);
		helper.addSortItem(zf, 3);
		helper.addSortItem(name, 7);
		// zf starts sorted with type 2, descending, so it has an arrow before any tap.
		helper.setDefaultSort(zf, 2);
		helper.setOnSortListener(new SortHelper.OnSortListener() {
			public void onSort(TextView tv, int sortType) {
				sorts.add((tv == price ? "price" : tv == zf ? "zf" : "name") + sortType);
			}
		});
		// Index 2 of getCompoundDrawables is the right-hand drawable, where the arrow goes.
		assertNotNull(zf.getCompoundDrawables()[2]);

		// The sorted header turns from descending to ascending and back; it has no unsorted state.
		zf.performClick();
		zf.performClick();
		// Another header starts descending, and the first one loses its arrow.
		price.performClick();
		assertNull(zf.getCompoundDrawables()[2]);
		assertNotNull(price.getCompoundDrawables()[2]);
		// A header that allows it goes on to unsorted, without an arrow.
		name.performClick();
		name.performClick();
		name.performClick();
		assertNull(name.getCompoundDrawables()[2]);
		// Traced: zf goes 2 → 1 → 2, price starts at 2, and name goes 2 → 1 → 4.
		assertEquals(Arrays.asList("zf1", "zf2", "price2", "name2", "name1", "name4"), sorts);

		// With sorting off (a list in its own order), taps change nothing.
		helper.resetSortItems();
		helper.setSortEnabled(false);
		price.performClick();
		assertEquals(6, sorts.size());
		assertNull(price.getCompoundDrawables()[2]);
	}
}
