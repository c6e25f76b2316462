/*
 * Tests the guide overlays against a real activity window. A guide shows by adding one view as the
 * last child of the decor view, and a tap on that view removes it; overlay() relies on that order.
 * One test reaches a guide through a chart layer's showLearn. The other drives a two-step
 * GuideShowingSequence and then cancels a second sequence.
 */
package com.gallenia.libs.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.haitong.R;
import com.gallenia.libs.chart.ChartView;

import cn.ixrira.page.custom.BtnTextLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The first-use guides: a sequence shows its steps over the screen one tap at a time and tells
 * when it is through; a back key (cancelAll) closes it without that.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
	private Activity activity;
	private ViewGroup decor;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The overlay is added to the decor view, so its child count shows whether a guide is on
		// screen.
		decor = (ViewGroup) activity.getWindow().getDecorView();
	}

	private static void idle() {
		// Showing a guide is posted to the main looper; idling runs it before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View overlay() {
		return decor.getChildAt(decor.getChildCount() - 1);
	}

	@Test
	public void chartButtonGuideShowsOverTheScreenUntilTapped() {
		BtnTextLayer layer = new BtnTextLayer(activity);
		layer.showBtn(true);
		ChartView chart = new ChartView(activity);
		chart.addLayer(layer);
		activity.setContentView(chart, new ViewGroup.LayoutParams(480, 200));
		chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 480, 200);
		chart.forceAdjustLayers();
		chart.draw(new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888)));
		// Counting the children first lets the test confirm that the guide adds exactly one view
		// and that closing it restores the count.
		int children = decor.getChildCount();

		layer.showLearn();
		idle();
		GuideShowingFactory factory = GuideShowingFactory.getInstance(activity);
		assertTrue(factory.isShowing());
		assertEquals(children + 1, decor.getChildCount());

		// A click on the overlay closes this one-step guide.
		overlay().performClick();
		assertFalse(factory.isShowing());
		assertEquals(children, decor.getChildCount());
	}

	@Test
	public void stepsGoOneTapAtATimeAndCancelSkipsTheFinish() {
		LinearLayout content = new LinearLayout(activity);
		View first = new View(activity);
		View second = new View(activity);
		content.addView(first, new LinearLayout.LayoutParams(100, 100));
		content.addView(second, new LinearLayout.LayoutParams(100, 100));
		activity.setContentView(content);
		idle();
		final int[] finished = { 0 };
		GuideShowingSequence.OnFinishedListener listener = new GuideShowingSequence.OnFinishedListener() {
			public void onFinished() {
				finished[0]++;
			}
		};
		GuideShowingFactory factory = GuideShowingFactory.getInstance(activity);

		GuideShowingSequence s = factory.createSequence();
		s.setOnFinishedListener(listener);
		// Each item pairs a target view with a layout shown over it; the steps appear in the order
		// they are added.
		s.addSequenceItem(first, R.layout.layout_learn_deloptional, 1, 0);
		s.addSequenceItem(second, R.layout.layout_learn_dragoptional, 1, 0);
		s.start();
		idle();
		// The first tap moves on to the second step: the guide still shows and the finish listener
		// has not run.
		overlay().performClick();
		assertTrue(factory.isShowing());
		assertEquals(0, finished[0]);
		// The tap on the last step ends the sequence and calls onFinished once.
		overlay().performClick();
		assertFalse(factory.isShowing());
		assertEquals(1, finished[0]);

		GuideShowingSequence again = factory.createSequence();
		again.setOnFinishedListener(listener);
		again.addSequenceItem(first, R.layout.layout_learn_deloptional, 1, 0);
		again.start();
		idle();
		assertTrue(factory.isShowing());
		// cancelAll closes the showing step without calling onFinished, so the count stays at 1.
		factory.cancelAll();
		assertFalse(factory.isShowing());
		assertEquals(1, finished[0]);
	}
}
