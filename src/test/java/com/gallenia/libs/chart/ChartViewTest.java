/*
 * Tests ChartView and its layers under Robolectric with native graphics. The areas covered are
 * layout by height share or axis width, long-press and pinch gestures, stacked and switched layers
 * sharing a value range, drawing to scale, and layers filled from XML data resources. view() sizes
 * a ChartView exactly, lays it out at the origin and forces the layers to adjust, so bounds can be
 * read without a frame. event and twoFingers build the touches fed straight to onTouchEvent.
 * Drawing is checked through a RecordingCanvas whose rects, lines and texts lists the assertions
 * search.
 */
package com.gallenia.libs.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.haitong.R;
import com.gallenia.libs.chart.layers.ChartLayer;
import com.gallenia.libs.chart.layers.ColumnarLayer;
import com.gallenia.libs.chart.layers.ColumnarLayer.ColumnarAtom;
import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.chart.layers.LineLayer;
import com.gallenia.libs.chart.layers.StackLayer;
import com.gallenia.libs.chart.layers.SwitchLayer;
import com.gallenia.libs.chart.layers.TextLayer;
import com.gallenia.libs.chart.layers.XAxisLayer;
import com.gallenia.libs.chart.layers.YAxisLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartViewTest {
	/**
	 * A fresh activity supplies the Context for every view and layer in each test.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Adjustment is forced after layout, so the layer bounds the tests read are already computed.
	 */
	private ChartView view(int width, int height, ChartLayer... layers) {
		ChartView view = new ChartView(activity);
		for (ChartLayer layer : layers) {
			view.addLayer(layer);
		}
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		view.forceAdjustLayers();
		return view;
	}

	/**
	 * Every event of one gesture passes the same downTime; the event time is the current uptime.
	 */
	private static MotionEvent event(long downTime, int action, float x, float y) {
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/**
	 * Pointer ids 0 and 1 sit at the given x and both at y 100. The remaining obtain arguments
	 * give no meta or button state, a precision of 1, and device, edge flags, source and flags of
	 * 0.
	 */
	private static MotionEvent twoFingers(long downTime, int action, float x0, float x1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[] xs = { x0, x1 };
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void layersTakeTheirShareInOrderAndHiddenOnesNone() {
		TextLayer title = new TextLayer(activity);
		ColumnarLayer bars = new ColumnarLayer(activity);
		bars.setHeightPercent(0.5f);
		XAxisLayer axis = new XAxisLayer(activity);
		// Layers stack top to bottom in the order added. The bars take half of the 300 px height,
		// which is 150 px.
		view(400, 300, title, bars, axis);

		float textHeight = title.getHeight();
		// The title takes only its text height, somewhere between 10 and 60 px.
		assertTrue(textHeight > 10 && textHeight < 60);
		assertEquals(textHeight, bars.getTop(), 0.01);
		// The bars run from the title's bottom to 150 px lower, and the axis starts where they
		// end.
		assertEquals(textHeight + 150, bars.getBottom(), 0.01);
		assertEquals(bars.getBottom(), axis.getTop(), 0.01);
		assertEquals(400, axis.getRight(), 0.01);

		// A hidden layer takes no height once the layers are adjusted again, so the bars move up
		// to 0.
		title.show(false);
		bars.getChartView().forceAdjustLayers();
		assertEquals(0, bars.getTop(), 0.01);

		// side by side: the value axis takes the width of its labels, the chart the rest
		YAxisLayer yaxis = new YAxisLayer(activity);
		yaxis.setMaxValue(1000);
		LineLayer line = new LineLayer(activity);
		ChartView row = new ChartView(activity);
		// "H" places the layers side by side instead of stacking them.
		row.setLayerMode("H");
		row.addLayer(yaxis);
		row.addLayer(line);
		row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		row.layout(0, 0, 400, 200);
		row.forceAdjustLayers();
		// The line chart starts where the axis's label width ends and takes the rest of the 400
		// px.
		assertEquals(yaxis.getAxisWidth(), line.getLeft(), 0.01);
		assertEquals(400, line.getRight(), 0.01);
	}

	@Test
	public void longPressPicksTheBarUnderTheFingerAndMovesFollowIt() {
		ColumnarLayer bars = new ColumnarLayer(activity);
		// Each slot is 8 + 2 = 10 px, so 400 px hold 40 bars. Of 60 values, the newest 40 are
		// shown, starting at index 20.
		bars.setColumnWidth(8);
		bars.setSpace(2);
		for (int i = 0; i < 60; i++) {
			bars.addValue(new ColumnarAtom(i));
		}
		final List<String> calls = new ArrayList<>();
		bars.setOnActionListener(new ChartLayer.OnActionListener() {
			public void onActionUp(ChartLayer layer) {
				calls.add("up");
			}

			public void onActionMove(ChartLayer layer, int pos) {
				calls.add("move " + pos);
			}

			public void onActionDown(ChartLayer layer, int pos) {
				calls.add("down " + pos);
			}
		});
		ChartView view = view(400, 200, bars);
		// 40 slots of 10 px, showing the newest 40 bars: 20..59
		assertEquals(40, bars.getMaxCount());
		assertEquals(20, bars.getStartPos());

		long t = SystemClock.uptimeMillis();
		// the left edge of the fourth bar (its centre is at 34)
		view.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, 30.5f, 100));
		// Idling for a second lets the held press become a long press before the moves. The down
		// at x 30.5 lies in slot 3 (30 to 40), which is bar 20 + 3 = 23.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// x 78 is slot 7, bar 27; x 399 is slot 39, bar 59.
		view.onTouchEvent(event(t, MotionEvent.ACTION_MOVE, 78, 100));
		view.onTouchEvent(event(t, MotionEvent.ACTION_MOVE, 399, 100));
		// The check position is the slot index 39, while the listener was given the value index
		// 59.
		assertEquals(39, bars.getCheckPos());
		view.onTouchEvent(event(t, MotionEvent.ACTION_UP, 399, 100));
		assertEquals(List.of("down 23", "move 27", "move 59", "up"), calls);
		// Lifting the finger clears the check position to -1.
		assertEquals(-1, bars.getCheckPos());

		// a plain tap is no press
		calls.clear();
		// Down then up with no wait never becomes a long press, so even idling afterwards reports
		// nothing.
		t = SystemClock.uptimeMillis();
		view.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, 50, 100));
		view.onTouchEvent(event(t, MotionEvent.ACTION_UP, 50, 100));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(calls.isEmpty());
	}

	@Test
	public void pinchReportsTheRatioOfFingerDistancesAndLeavesTheLayersAlone() {
		LineLayer line = new LineLayer(activity);
		final List<String> scrolls = new ArrayList<>();
		line.setOnScrollListener(new ChartLayer.OnScrollListener() {
			public void onScrollStarted(int pos) {
			}

			public void onScrolling(int pos) {
				scrolls.add("scroll " + pos);
			}

			public void onScrollFinished() {
			}
		});
		for (int i = 0; i < 100; i++) {
			line.addValue(i);
		}
		ChartView view = view(400, 200, line);
		final List<String> zoom = new ArrayList<>();
		view.setOnZoomActionListener(new ChartView.OnZoomActionListener() {
			public void onStartZoom() {
				zoom.add("start");
			}

			public void onZooming(float rate) {
				zoom.add("zoom " + rate);
			}

			public void onFinishZoom(float rate) {
				zoom.add("finish " + rate);
			}
		});

		long t = SystemClock.uptimeMillis();
		// The fingers start 100 px apart (150 and 250). Moving to 100 and 300 gives 200 px, a
		// ratio of 2.0. Moving to 175 and 225 gives 50 px, a ratio of 0.5. Each ratio is taken
		// against the starting distance, not the previous move, which would give 0.25.
		view.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, 150, 100));
		view.onTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 250));
		view.onTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 100, 300));
		view.onTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 175, 225));
		view.onTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 175, 225));
		assertEquals(List.of("start", "zoom 2.0", "zoom 0.5", "finish 0.5"), zoom);
		// The pinch moves no layer, so no scroll is reported.
		assertTrue(scrolls.isEmpty());
	}

	@Test
	public void stackSharesOneRangeAndSwitchShowsOneChild() {
		LineLayer price = new LineLayer(activity);
		LineLayer average = new LineLayer(activity);
		ColumnarLayer offsets = new ColumnarLayer(activity);
		for (int i = 0; i < 10; i++) {
			// Price runs 100 to 109 and the average 95 to 104, so both take the shared range 95 to
			// 109.
			price.addValue(100 + i);
			average.addValue(95 + i);
			offsets.addValue(new ColumnarAtom(i - 5));
		}
		// An ignored layer keeps its own range of -5 to 4, outside the stack's shared one.
		offsets.setIgnore(true);
		average.setTag("averageLine");
		StackLayer stack = new StackLayer(activity);
		stack.addLayer(price);
		stack.addLayer(average);
		stack.addLayer(offsets);
		final int[] taps = { 0 };
		stack.setOnSingleTapListener(new ChartLayer.OnSingleTapListener() {
			public void onSingleTap(MotionEvent e) {
				taps[0]++;
			}
		});
		XAxisLayer axis = new XAxisLayer(activity);
		ChartView view = view(400, 200, stack, axis);
		assertSame(average, view.getLayerByTag("averageLine"));

		assertEquals(95, price.getMinValue(), 0.01);
		assertEquals(109, average.getMaxValue(), 0.01);
		// the ignored layer keeps its own range
		assertEquals(-5, offsets.getMinValue(), 0.01);
		assertEquals(4, offsets.getMaxValue(), 0.01);

		// The extra minimum and maximum widen the shared range to 80 to 120, but only after the
		// layers are adjusted again.
		stack.setExtMinValue(80);
		stack.setExtMaxValue(120);
		view.forceAdjustLayers();
		assertEquals(80, stack.getMinValue(), 0.01);
		assertEquals(120, average.getMaxValue(), 0.01);
		assertEquals(-5, offsets.getMinValue(), 0.01);

		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, 100, 50));
		view.onTouchEvent(event(t, MotionEvent.ACTION_UP, 100, 50));
		// The first tap, at y 50, lands on the stack and counts. This one lands just inside the
		// axis layer below it, so only one tap is counted.
		float below = axis.getTop() + 1;
		view.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, 100, below));
		view.onTouchEvent(event(t, MotionEvent.ACTION_UP, 100, below));
		assertEquals(1, taps[0]);

		SwitchLayer tech = new SwitchLayer(activity);
		LineLayer kdj = new LineLayer(activity);
		LineLayer rsi = new LineLayer(activity);
		kdj.addValue(10);
		kdj.addValue(90);
		rsi.addValue(40);
		rsi.addValue(60);
		tech.addLayer(kdj);
		tech.addLayer(rsi);
		// Only the shown child is visible, and the switch layer takes that child's range, 40 to
		// 60.
		tech.showLayer(1);
		view(400, 200, tech);
		assertFalse(kdj.isShow());
		assertTrue(rsi.isShow());
		assertEquals(40, tech.getMinValue(), 0.01);
		assertEquals(60, tech.getMaxValue(), 0.01);
	}

	@Test
	public void columnsAndAxisLabelsAreDrawnToScale() {
		ColumnarLayer bars = new ColumnarLayer(activity);
		// As the assertions read them, these paddings leave 10 px above and below the bars.
		bars.setPaddings(0, 10, 0, 10);
		bars.setColumnWidth(10);
		bars.setSpace(0);
		bars.addValue(new ColumnarAtom(50));
		bars.addValue(new ColumnarAtom(100));
		XAxisLayer axis = new XAxisLayer(activity);
		axis.addValue("9:30");
		axis.addValue("11:30");
		axis.addValue("15:00");
		ChartView view = view(400, 220, bars, axis);
		float bottom = bars.getBottom();

		RecordingCanvas canvas = new RecordingCanvas();
		view.draw(canvas);
		// range 0..100 over the height inside the paddings: 100 reaches the top padding, 50 half-way
		assertTrue(contains(canvas.rects, 0, 10 + (bottom - 20) / 2, 10, bottom - 10));
		assertTrue(contains(canvas.rects, 10, 10, 20, bottom - 10));

		RecordingCanvas.Text first = canvas.text("9:30");
		RecordingCanvas.Text middle = canvas.text("11:30");
		RecordingCanvas.Text last = canvas.text("15:00");
		// The first label is left-aligned at 0, the middle one is centred at 200 (half of 400),
		// and the last is right-aligned at 400.
		assertEquals(0, first.x, 0.01);
		assertEquals(Paint.Align.LEFT, first.align);
		assertEquals(200, middle.x, 0.01);
		assertEquals(Paint.Align.CENTER, middle.align);
		assertEquals(400, last.x, 0.01);
		assertEquals(Paint.Align.RIGHT, last.align);
		assertTrue(first.y > axis.getTop() && first.y <= axis.getBottom());

		// a base value: the bars are offsets from it and grow from it
		ColumnarLayer zd = new ColumnarLayer(activity);
		zd.setColumnWidth(10);
		zd.setSpace(0);
		// A base of 1000 with extras of -20 and 20 gives the range 980 to 1020, 40 units over 80
		// px, so 2 px per unit. The base sits at y 40, and an offset of 10 reaches 20 px higher,
		// giving the rect 0, 20, 10, 40.
		zd.setBaseValue(1000);
		zd.setExtMinValue(-20);
		zd.setExtMaxValue(20);
		zd.addValue(new ColumnarAtom(10));
		ChartView single = view(100, 80, zd);
		assertEquals(980, zd.getMinValue(), 0.01);
		canvas = new RecordingCanvas();
		single.draw(canvas);
		assertTrue(contains(canvas.rects, 0, 20, 10, 40));
	}

	@Test
	public void aFlatLineIsDrawn() {
		LineLayer price = new LineLayer(activity);
		// Three equal values make the minimum equal the maximum, yet every line end must still
		// have a real y.
		price.addValue(10);
		price.addValue(10);
		price.addValue(10);
		RecordingCanvas canvas = new RecordingCanvas();
		view(400, 200, price).draw(canvas);
		assertFalse(canvas.lines.isEmpty());
		for (float[] line : canvas.lines) {
			assertFalse(Float.isNaN(line[1]) || Float.isNaN(line[3]));
		}
	}

	/**
	 * Rects are left, top, right, bottom, and each edge must match within half a pixel.
	 */
	private static boolean contains(List<float[]> rects, float l, float t, float r, float b) {
		for (float[] rect : rects) {
			if (Math.abs(rect[0] - l) < 0.5 && Math.abs(rect[1] - t) < 0.5 && Math.abs(rect[2] - r) < 0.5
					&& Math.abs(rect[3] - b) < 0.5) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void textLayerTakesItsTextsAndColoursFromTheDataResource() {
		TextLayer tech = new TextLayer(activity);
		// The layer colour is set before the data. An atom given a colour by the resource keeps
		// it, and one without takes this colour. Loading other data replaces the atoms, so the
		// earlier ones are gone.
		tech.setColor(0xFF000000);
		tech.setData(R.xml.data_kline_macd);
		assertEquals("MACD:--", tech.getTextAtom("macd").getText());
		assertEquals(0xFF8E6CC4, tech.getTextAtom("macd").getTextColor());
		assertNull(tech.getTextAtom("ma5"));
		tech.setData(R.xml.data_fundtrend_value);
		assertNull(tech.getTextAtom("macd"));
		assertEquals("日期:--", tech.getTextAtom("date").getText());
		assertEquals(0xFF000000, tech.getTextAtom("date").getTextColor());
	}

	@Test
	public void kvTextsFillTheGridTakeRenderedValuesAndReportTheTappedCell() {
		KVTextLayer info = new KVTextLayer(activity);
		// On 300 by 90 px, three rows of two give cells 150 px wide and 30 px tall. The fifth text
		// is in the third row (y 60 to 90) and the left cell (x 0 to 150), with its value at the
		// right end.
		info.setRow(3);
		info.setCol(2);
		info.setData(R.xml.data_currentinfo);
		final List<KVTextLayer.KVTextAtom> clicked = new ArrayList<>();
		info.setOnTextClickListener(new KVTextLayer.OnTextClickListener() {
			public void onTextClick(KVTextLayer.KVTextAtom atom) {
				clicked.add(atom);
			}
		});
		info.setHeightPercent(1f);
		ChartView view = view(300, 90, info);
		Map<String, Object> goods = new HashMap<>();
		goods.put("high", "10.50");
		goods.put("high_color", 0xFFFF0000);
		goods.put("low", "9.80");
		// as DataRenderHelper.renderTo hands a goods map to a layer
		for (Map.Entry<String, Object> entry : goods.entrySet()) {
			// Values arrive as strings, so the colour comes as the decimal text of the int and is
			// still taken as high's colour.
			info.onRendering(entry.getKey(), String.valueOf(entry.getValue()));
		}
		RecordingCanvas canvas = new RecordingCanvas();
		view.draw(canvas);

		// the fifth of six texts, in three rows of two: third row, left cell, value at its right end
		assertEquals("最高", info.getKVTextAtom("high").getLabel());
		RecordingCanvas.Text high = canvas.text("10.50");
		assertTrue(high.x > 75 && high.x < 150);
		assertTrue(high.y > 60 && high.y <= 90);
		assertEquals(0xFFFF0000, high.color);
		assertTrue(canvas.text("9.80").x > 225);
		assertNull(info.getKVTextAtom("buy1"));

		long t = SystemClock.uptimeMillis();
		// A down and up 10 px apart within one cell counts as a click. The second pair starts in
		// one cell and ends in another, so it does not.
		view.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, 200, 40));
		view.onTouchEvent(event(t, MotionEvent.ACTION_UP, 210, 45));
		view.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, 250, 80));
		view.onTouchEvent(event(t, MotionEvent.ACTION_UP, 50, 80));
		assertEquals(1, clicked.size());
		assertSame(info.getKVTextAtom("amount"), clicked.get(0));
	}

	@Test
	public void valueAxisDrawsItsLabelsAgainAfterClearData() {
		YAxisLayer yaxis = new YAxisLayer(activity);
		// After clearData and a new adjustment, the axis still draws its three labels top to
		// bottom: the maximum, half of it, and 0.
		yaxis.setMaxValue(100);
		ChartView view = view(100, 200, yaxis);
		yaxis.clearData();
		view.forceAdjustLayers();
		RecordingCanvas canvas = new RecordingCanvas();
		view.draw(canvas);
		List<String> labels = new ArrayList<>();
		for (RecordingCanvas.Text text : canvas.texts) {
			labels.add(text.text);
		}
		assertEquals(List.of("100.0", "50.0", "0.0"), labels);
	}
}
