/*
 * Builds the chart layers that KLinePage and MinutePage use inside a ChartView of fixed size,
 * feeds them fixed bars and minutes, and draws onto a RecordingCanvas to check which texts are
 * drawn and where. Presses go to the view as raw touch events and recorder logs them; the test
 * then sets the check position itself, as the pages do from that callback, and draws again. The
 * order matters: add layers, lay out the view, add values, run forceAdjustLayers and
 * calMinAndMaxValue, and give the axes the range before any draw.
 */
package cn.ixrira.page.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.ixrira.data.Goods;
import cn.ixrira.data.GoodsManager;
import cn.ixrira.data.MinuteData;

import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.RecordingCanvas;
import com.gallenia.libs.chart.layers.ChartLayer;
import com.gallenia.libs.chart.layers.ColumnarLayer;
import com.gallenia.libs.chart.layers.ColumnarLayer.ColumnarAtom;
import com.gallenia.libs.chart.layers.GroupLayer;
import com.gallenia.libs.chart.layers.LineLayer;
import com.gallenia.libs.chart.layers.StackLayer;
import com.gallenia.libs.chart.layers.XAxisLayer;
import com.gallenia.libs.chart.layers.YAxisLayer;
import com.gallenia.libs.guide.GuideShowingSequence;
import com.gallenia.libs.tangram.TangramNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's K-line and minute layers in a ChartView, set up as KLinePage and MinutePage do. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KLineAndMinuteLayerTest {
	private Activity activity;
	/**
	 * The listener log, holding "down pos", "move pos" and "up" in the order they arrived; JUnit
	 * builds a new instance per test, so each test starts with an empty log.
	 */
	private final List<String> actions = new ArrayList<>();
	private final ChartLayer.OnActionListener recorder = new ChartLayer.OnActionListener() {
		public void onActionUp(ChartLayer layer) {
			actions.add("up");
		}

		public void onActionMove(ChartLayer layer, int pos) {
			actions.add("move " + pos);
		}

		public void onActionDown(ChartLayer layer, int pos) {
			actions.add("down " + pos);
		}
	};

	@Before
	public void setUp() {
		// A real started activity gives the layers a context with resources.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Lays the layers side by side in one horizontal GroupLayer; at least one layer must be
	 * passed, since the context comes from the first.
	 */
	private static GroupLayer row(ChartLayer... layers) {
		GroupLayer row = new GroupLayer(layers[0].getContext());
		row.setVertical(false);
		for (ChartLayer layer : layers) {
			row.addLayer(layer);
		}
		return row;
	}

	private static void layout(ChartView view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	private static void longPress(ChartView view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Only the down is sent; advancing the main looper's clock one second lets the long-press
		// timeout fire before any up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void lift(ChartView view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The drawn text right of x0, if any. */
	private static RecordingCanvas.Text textRightOf(RecordingCanvas canvas, String text, float x0) {
		for (RecordingCanvas.Text t : canvas.texts) {
			if (t.text.equals(text) && t.x > x0) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void kLineShowsTheNewestBarsToScaleMarksHighAndLowAndReportsTheBarUnderAPress() {
		final Goods goods = new Goods("600000", "test");
		BtnTextLayer priceText = new BtnTextLayer(activity);
		YAxisLayer yaxis = new YAxisLayer(activity);
		KLineLayer kline = new KLineLayer(activity);
		LineLayer ma5 = new LineLayer(activity);
		StackLayer priceStack = new StackLayer(activity);
		priceStack.addLayer(kline);
		priceStack.addLayer(ma5);
		ChartView cv = new ChartView(activity);
		cv.addLayer(priceText);
		cv.addLayer(row(yaxis, priceStack));
		layout(cv, 480, 320);

		// KLinePage.initPage
		kline.setOnActionListener(recorder);
		kline.showHGrid(3);
		kline.showEmptyString(true);
		yaxis.setOnFormatDataListener(new YAxisLayer.OnFormatDataListener() {
			public String onFormatData(Paint paint, float value) {
				return goods.getPrice(value);
			}
		});
		priceText.setBtnText("除权");

		// KLinePage.updateKLine: 60 daily bars; an old spike falls out of the window
		kline.setGoods(goods);
		for (int i = 0; i < 60; i++) {
			// Bars rise by 10, alternate up and down by 20, and have wicks 15 past the body; for
			// example, bar 0 opens at 1000, closes at 1020, and has a high of 1035 and a low of
			// 985.
			int open = 1000 + 10 * i;
			int close = open + (i % 2 == 0 ? 20 : -20);
			int high = Math.max(open, close) + 15;
			int low = Math.min(open, close) - 15;
			// Bar 5's high of 9000 must fall outside the window shown, while bar 50 supplies the
			// window's high and bar 45 its low.
			if (i == 5) high = 9000;
			if (i == 50) high = 2500;
			if (i == 45) low = 700;
			ColumnarAtom atom = new ColumnarAtom(open, high, close, low);
			// The chart prints this tag as the bar's date under a press, so bar 50 prints
			// 20240150.
			atom.mTag = 20240100 + i;
			kline.addValue(atom);
			ma5.addValue(close);
		}
		// The layers are sized before the range is worked out, because the window of bars shown
		// depends on the width.
		cv.forceAdjustLayers();
		priceStack.calMinAndMaxValue();
		yaxis.setMaxValue(priceStack.getMaxValue());
		yaxis.setMinValue(priceStack.getMinValue());

		// KLinePage.onLayoutReady shows its guides after the layout, before any draw: nothing to point at yet
		final BtnTextLayer techText = priceText;
		kline.showLearn(new GuideShowingSequence.OnFinishedListener() {
			public void onFinished() {
				techText.showLearn();
			}
		});

		float left = yaxis.getRight();
		assertEquals(left, kline.getLeft(), 0.01);
		// Each bar takes 11 pixels, so even with the axis at 0 at most 480 / 11 = 43 bars fit. The
		// window therefore starts at bar 17 or later, and bar 5's spike is left out.
		int slots = (int) ((480 - left) / 11);
		assertEquals(slots, kline.getMaxCount());
		assertEquals(60 - slots, kline.getStartPos());
		assertEquals(2500, priceStack.getMaxValue(), 0.01);
		// ma5's own closes never go below 1000, so 700, bar 45's low, shows that the stack gives
		// its layers the range of the whole stack.
		assertEquals(700, ma5.getMinValue(), 0.01);

		RecordingCanvas canvas = new RecordingCanvas();
		cv.draw(canvas);
		// the value axis labels the range, and the bars of the window's high and low get their prices
		assertNotNull(canvas.text("除权"));
		// 2500 is drawn as 25.00; the copy at or left of the plot's edge is the axis label, and
		// another inside the plot marks the high bar.
		assertTrue(canvas.texts.stream().anyMatch(t -> t.text.equals("25.00") && t.x <= left));
		RecordingCanvas.Text high = textRightOf(canvas, "25.00", left);
		RecordingCanvas.Text low = textRightOf(canvas, "7.00", left);
		assertNotNull(high);
		assertNotNull(low);
		// Bar 50's slot starts 4 pixels past the plot's left edge, plus 11 pixels for each bar
		// before it in the window.
		float highX = left + 4 + 11 * (50 - kline.getStartPos());
		assertTrue(high.x < highX);
		// Screen y grows downward, so the high's mark is drawn above the low's.
		assertTrue(high.y < low.y);

		// a long press on the bar of 2024-01-50 picks it, and the page's check position shows its date
		longPress(cv, highX + 3, 200);
		// The listener gets the bar's index in all the data, 50, while setCheckPos takes its place
		// in the window, hence the subtraction.
		assertEquals("down 50", actions.get(0));
		priceStack.setCheckPos(50 - kline.getStartPos());
		canvas = new RecordingCanvas();
		cv.draw(canvas);
		assertNotNull(canvas.text("20240150"));
		lift(cv, highX + 3, 200);
		assertEquals("up", actions.get(actions.size() - 1));

		// a pinch doubles the column width (KLinePage.doZoom), so fewer bars fit
		priceStack.setRate(2f);
		cv.forceAdjustLayers();
		assertEquals(16, kline.getColumnWidth(), 0.01);
		assertEquals((int) (kline.getAvailWidth() / 19), kline.getMaxCount());
		assertTrue(kline.canZoomOut() && kline.canZoomIn());
		priceStack.setRate(3f);
		assertFalse(kline.canZoomOut());
	}

	@Test
	public void minuteLineSpansTheTradingDayAroundTheLastCloseAndShowsTheChangeAndTheTimeUnderAPress() {
		Goods goods = new Goods("600001", "test");
		goods.mLastPrice = 1000;
		int volume = 0;
		// Volume is a running total in which minute i adds 100 + i, so one minute's volume is
		// recovered by subtracting the previous total.
		for (int i = 0; i < 100; i++) {
			volume += 100 + i;
			// Minutes count from 9:30 with no break: i = 50 gives 30 + 50 = 80 minutes, which is
			// hour 10 and minute 20, stored as 1020.
			int hhmm = (9 + (30 + i) / 60) * 100 + (30 + i) % 60;
			// Price is 1000 + i and the average is 1000 + i / 2 in integer steps, so the last
			// minute has 1099 and 1049.
			goods.updateOrAddMinuteData(i, 1000 + i, 1000 + i / 2, volume, hhmm);
		}
		// The goods is registered so that the minute layer can find it by the code set below.
		GoodsManager.getInstance().addGoods(goods);

		YAxisLayer yaxis = new YAxisLayer(activity);
		MinuteLayer minuteLine = new MinuteLayer(activity);
		LineLayer averageLine = new LineLayer(activity);
		StackLayer stack = new StackLayer(activity);
		stack.addLayer(minuteLine);
		stack.addLayer(averageLine);
		GroupLayer priceRow = row(yaxis, stack);
		priceRow.setHeightPercent(0.7f);
		XAxisLayer time = new XAxisLayer(activity);
		YAxisLayer yaxisVol = new YAxisLayer(activity);
		ColumnarLayer volumeLine = new ColumnarLayer(activity);
		// fixMaxCount keeps the slot count that setMaxCount sets, so 100 minutes fill the first
		// 100 of 240 slots and the start position stays 0.
		TangramNode style = new TangramNode();
		style.putAttribute("fixMaxCount", "true");
		minuteLine.onApplyStyle(style);
		averageLine.onApplyStyle(style);
		volumeLine.onApplyStyle(style);
		ChartView cv = new ChartView(activity);
		cv.addLayer(priceRow);
		cv.addLayer(time);
		cv.addLayer(row(yaxisVol, volumeLine));
		layout(cv, 480, 400);

		// MinutePage.initPage
		minuteLine.setFloorValue(0, false);
		minuteLine.showHGrid(3);
		minuteLine.showVGrid(3);
		minuteLine.showEmptyString(true);
		stack.setOnActionListener(recorder);
		time.addValue("9:30");
		time.addValue("15:00");
		minuteLine.setGoodsCode("600001");

		// MinutePage.updateMinute
		minuteLine.setMaxCount(240);
		averageLine.setMaxCount(240);
		volumeLine.setMaxCount(240);
		for (int i = 0; i < goods.getMinuteDataCount(); i++) {
			MinuteData data = goods.getMinuteData(i);
			// Minute 0 has no previous total, so its volume is its own total of 100; minute 99
			// gives 199, the largest volume bar.
			volumeLine.addValue(new ColumnarAtom(i == 0 ? data.mVolume : data.mVolume - goods.getMinuteData(i - 1).mVolume));
			minuteLine.addValue(data.mPrice);
			averageLine.addValue(data.mAvgPrice);
		}
		float[] range = stack.calMinAndMaxValue();
		// The range is made even around the last close of 1000: prices run from 1000 to 1099, so
		// the offset is 99 and the axis spans 901 to 1099.
		float offset = Math.max(Math.abs(range[0] - 1000), Math.abs(range[1] - 1000));
		stack.setExtMinValue(1000 - offset);
		stack.setExtMaxValue(1000 + offset);
		yaxis.setMinValue(1000 - offset);
		yaxis.setMaxValue(1000 + offset);
		range = volumeLine.calMinAndMaxValue();
		yaxisVol.setMinValue(range[0]);
		yaxisVol.setMaxValue(range[1]);
		cv.forceAdjustLayers();

		assertEquals(240, minuteLine.getMaxCount());
		assertEquals(0, minuteLine.getStartPos());
		assertEquals(901, minuteLine.getMinValue(), 0.01);
		assertEquals(1099, averageLine.getMaxValue(), 0.01);
		assertEquals(199, volumeLine.getMaxValue(), 0.01);
		assertEquals(stack.getBottom(), time.getTop(), 0.01);

		RecordingCanvas canvas = new RecordingCanvas();
		cv.draw(canvas);
		// The edge labels show the change from the last close: 99 / 1000 is 9.90 percent, up and
		// down.
		assertNotNull(canvas.text("+9.90%"));
		assertNotNull(canvas.text("-9.90%"));
		// The last time label ends at the chart's right edge.
		assertEquals(480, canvas.text("15:00").x, 0.01);

		// a press on minute 50 (10:20) reports it, and MinutePage's check position shows its time
		float step = (480 - stack.getLeft()) / 240;
		// A quarter step into slot 50, past the same 4-pixel inset the K-line uses.
		float x = stack.getLeft() + 4 + 50 * step + step / 4;
		longPress(cv, x, 100);
		assertTrue(actions.contains("down 50"));
		// Both lines start at 0 here, so minute 50 is check position 50.
		minuteLine.setCheckPos(50 - averageLine.getStartPos());
		canvas = new RecordingCanvas();
		cv.draw(canvas);
		assertNotNull(canvas.text("10:20"));
		lift(cv, x, 100);
		// -1 means no check position, so after the lift no minute is picked.
		assertEquals(-1, averageLine.getCheckPos());
	}
}
