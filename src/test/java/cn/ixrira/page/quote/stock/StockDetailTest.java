/*
 * Follows one path through the stock detail screens, from the watchlist's first index to one of
 * its stocks, and reads the chart layers, list adapters and grid items each page fills. Native
 * graphics mode and a fixed 360 by 640 dp xhdpi screen let the charts be drawn into a real bitmap,
 * so their layers get sizes and text areas; tap() draws the chart and then sends a down and an up
 * event at a point inside it. shown() looks ids up only among views on screen, since the pages of
 * earlier stocks keep views with the same ids.
 */
package cn.ixrira.page.quote.stock;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.ChartLayer;
import com.gallenia.libs.chart.layers.ColumnarLayer;
import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.chart.layers.LineLayer;
import com.gallenia.libs.chart.layers.TextLayer;
import com.gallenia.libs.widget.PageSwitcher;

/**
 * From the app's start, a tap on a stock of a list opens its detail, whose charts, order
 * book, ticks, big orders, technical analysis and links show what the stand-in computes from its
 * market file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StockDetailTest {
	/**
	 * One StockTrading per test; shown() and back() read app.home and app.top() from it.
	 */
	@Rule
	public final StockTrading app = new StockTrading();

	@Test
	public void aTappedStockShowsItsChartsOrderBookTicksAndLinks() throws Exception {
		// a first start: the risk notice agreed to, the guide left, the quote tab chosen
		SecurityHome home = app.firstStartToMain();
		((ToolBar) home.findViewById(R.id.main_toolbar)).getBarMenu().getItem(MainPage.ID_QUOTE).getItemView().performClick();
		scroll((PageSwitcher) home.findViewById(R.id.main_pageswitcher));
		settle();

		// the watchlist's first row: the index's minute line, a point a minute up to its last tick
		ListView watchlist = (ListView) home.findViewById(R.id.optionallist_lv_goodslist);
		// getHeaderViewsCount() as the position is the first data row, the index checked next.
		watchlist.performItemClick(null, watchlist.getHeaderViewsCount(), 0);
		settle();
		assertEquals("创业板指", ((TextView) shown(R.id.item_tv_goodsname)).getText().toString());
		LineLayer minute = (LineLayer) chart(R.id.minute_cv_chart).getLayerByTag("minuteLine");
		// 241 points, one a minute; index 240 is the last.
		assertEquals(241, minute.getValueCount());
		// The minute line stores prices times 100: the last price 1935.65 is held as 193565.
		assertEquals(193565, minute.getValue(240), 0);

		// its 大盘报价: its stocks' value, their floating shares at their last prices, in 亿 (market.txt:
		// 1940000000 * 11.14 + 970000000 * 8.71 + 390000000 * 193.24 = 1054.239亿)
		ToolBar tools = (ToolBar) home.findViewById(R.id.stock_toolbar);
		// On an index the second-to-last toolbar item opens the 大盘报价 page and the last opens its
		// contributors.
		tools.getBarMenu().getItem(tools.getItemCount() - 2).getItemView().performClick();
		settle();
		// row() adds the header count, so 7 is the eighth data row.
		Map<String, Object> value = row((ListView) shown(R.id.pankou_lv_pankou), 7);
		assertEquals("1054.0亿 1054.0亿", value.get("val1") + " " + value.get("val2"));
		back();

		// its contributors, the most lifting first; a tap on one opens that stock
		tools.getBarMenu().getItem(tools.getItemCount() - 1).getItemView().performClick();
		settle();
		ListView contributors = (ListView) shown(R.id.indexcontribute_listview);
		assertEquals("宁德时代", row(contributors, 0).get("name1"));
		assertEquals("4.11%", row(contributors, 0).get("zf1"));
		assertEquals("平安银行", row(contributors, 1).get("name1"));
		// The row's view is built through the adapter and its left part clicked, because the click
		// that opens the stock is on that part rather than on the list item.
		contributors.getAdapter().getView(contributors.getHeaderViewsCount() + 1, null, contributors)
				.findViewById(R.id.item_leftpart).performClick();
		settle();
		assertEquals("SZ000001", ((TextView) shown(R.id.item_tv_goodscode)).getText().toString());
		// its minute line stars the minute of the day's largest inflow: 10:30, 39300 up at 10.74
		assertEquals("[1030]", ReflectionHelpers.getField(chart(R.id.minute_cv_chart).getLayerByTag("minuteLine"), "mLstTimes").toString());

		// the order book beside its minute line: sell 1 a tick above the last trade, buy 1 at it
		ChartView book = chart(R.id.minute_cv_mmp);
		KVTextLayer levels = (KVTextLayer) book.getLayerByTag("layer_tradeinfo");
		assertEquals("11.15", levels.getKVTextAtom("sell1").getLabel());
		assertEquals("11.14", levels.getKVTextAtom("buy1").getLabel());

		// its ticks: the book's tick tab, then all of them, the day's last at the bottom
		ChartLayer tabs = book.getLayerByTag("toolLayer");
		// Three quarters across and half way down the tool layer lands on the tick tab.
		tap(book, tabs.getRight() * 3 / 4, tabs.getBottom() / 2);
		settle();
		// The TextAtom overload draws the chart first, so the atom's mAreaRect is set before its
		// center is tapped.
		tap(book, ((KVTextLayer) book.getLayerByTag("layer_fenbiinfo")).getKVTextAtom("more"));
		settle();
		ListView ticks = (ListView) shown(R.id.fenbi_lv_tradedetail);
		// 13 ticks in all; index 12 is the day's last.
		assertEquals(13, ticks.getAdapter().getCount());
		assertEquals("15:00 11.14 18100", row(ticks, 12).get("time") + " " + row(ticks, 12).get("price") + " " + row(ticks, 12).get("vol"));
		back();

		// the order book tab, and the order book page it leads to
		((ToolBar) home.findViewById(R.id.stockhome_nb_info)).getBarMenu().getItem(4).getItemView().performClick();
		scroll((PageSwitcher) home.findViewById(R.id.stockhome_ps_info));
		settle();
		assertEquals("11.14", row((ListView) shown(R.id.pankou_lv_pankou), 0).get("val1"));
		shown(R.id.stockpankou_tv_more).performClick();
		settle();
		assertEquals("+5.89%", row((ListView) shown(R.id.pankou_lv_pankou), 1).get("val2"));
		back();

		// big orders: the day's trades by size (sold, bought), the largest first; then its money flow and 5-day change
		scroll((PageSwitcher) home.findViewById(R.id.stockhome_ps_info2));
		settle();
		// Grid item 1 is the huge bought orders: their value and their part of the total.
		Map<?, ?> hugeBought = (Map<?, ?>) ((GridView) shown(R.id.stockdadan_gridview)).getAdapter().getItem(1);
		assertEquals("1135 40%", hugeBought.get("value") + " " + hugeBought.get("rate"));
		((ToolBar) home.findViewById(R.id.stockhome_nb_info2)).getBarMenu().getItem(1).getItemView().performClick();
		scroll((PageSwitcher) home.findViewById(R.id.stockhome_ps_info2));
		settle();
		ListView tech = (ListView) shown(R.id.stocktech_listview);
		// Row 1 is the money flow, row 4 the 5-day change.
		assertEquals("309万 +2.48%", row(tech, 1).get("value") + " " + row(tech, 4).get("value"));

		// the day K-line: the 120 days it asks for, to today's, VOL under it; the settings dialog's MACD
		// takes its place
		ToolBar trend = (ToolBar) home.findViewById(R.id.stockhome_tb_trend);
		// Trend item 1 is the day K-line.
		trend.getBarMenu().getItem(1).getItemView().performClick();
		settle();
		ChartView kline = chart(R.id.kline_cv_kline);
		ColumnarLayer bars = (ColumnarLayer) kline.getLayerByTag("kline");
		assertEquals(120, bars.getValueCount());
		// Closes are held times 100: 1114 is the last price 11.14.
		assertEquals(1114, bars.getValue(119).mClose, 0);
		TextLayer techText = (TextLayer) kline.getLayerByTag("techTextLayer");
		assertTrue(techText.getTextAtom("ma5").getText().startsWith("5:"));
		// Ten pixels in from the right edge of the tech text, at its vertical middle, opens the
		// settings dialog.
		tap(kline, techText.getRight() - 10, (techText.getTop() + techText.getBottom()) / 2);
		settle();
		View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		GridView techs = (GridView) settings.findViewById(R.id.dlg_gv_techindex);
		// Grid item 1 is MACD; OK applies it, after which the tech text shows DIF and the index
		// chart holds 120 MACD bars.
		techs.performItemClick(techs.getChildAt(1), 1, 1);
		settings.findViewById(R.id.dlg_tv_ok).performClick();
		settle();
		assertTrue(techText.getTextAtom("dif").getText().startsWith("DIF:"));
		assertEquals(120, ((ColumnarLayer) chart(R.id.kline_cv_techindex).getLayerByTag("macd_macd_Layer")).getValueCount());
		// KDJ picked in the dialog and then cancelled: MACD stays
		tap(kline, techText.getRight() - 10, (techText.getTop() + techText.getBottom()) / 2);
		settle();
		settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		techs = (GridView) settings.findViewById(R.id.dlg_gv_techindex);
		// Grid item 2 is picked and then cancelled, so the DIF text atom must still be there.
		techs.performItemClick(techs.getChildAt(2), 2, 2);
		settings.findViewById(R.id.dlg_tv_cancel).performClick();
		settle();
		assertNotNull(techText.getTextAtom("dif"));

		// more: the stock's sectors
		tools.getBarMenu().getItem(tools.getItemCount() - 1).getItemView().performClick();
		settle();
		GridView menu = (GridView) shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gridview);
		// Menu item 2 opens the stock's sectors.
		menu.performItemClick(null, 2, 2);
		settle();
		ListView sectors = (ListView) shown(R.id.stockbklink_listview);
		assertEquals("银行板块 -4.18%", row(sectors, 0).get("goodsname") + " " + row(sectors, 0).get("zf"));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> row(ListView list, int index) {
		// index counts data rows only; the header views are added to it.
		return (Map<String, Object>) list.getAdapter().getItem(list.getHeaderViewsCount() + index);
	}

	private ChartView chart(int id) {
		return (ChartView) shown(id);
	}

	/** The view with that id that is on the screen (pages of other stocks keep theirs). */
	private View shown(int id) {
		// StockTrading.shown searches the decor view for an on-screen view with that id; when
		// nothing matches, the error names the resource entry instead of failing later with a
		// NullPointerException.
		View v = StockTrading.shown(app.home.getWindow().getDecorView(), id);
		if (v == null) {
			throw new AssertionError("nothing shown with id " + app.home.getResources().getResourceEntryName(id));
		}
		return v;
	}

	/** The top page's back button. */
	private void back() {
		((Bar) app.top().findViewById(R.id.main_titlebar)).getBarMenu().getItemById(0).getItemView().performClick();
		// settle() lets the page below take back the screen before the next lookup.
		settle();
	}

	/** A tap on a text of a chart as it was drawn. */
	private static void tap(View chart, TextLayer.TextAtom text) {
		draw(chart);
		tap(chart, text.mAreaRect.centerX(), text.mAreaRect.centerY());
	}

	private static void draw(View chart) {
		// The chart must already be laid out, because createBitmap rejects a zero width or height.
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A tap on a chart as it was drawn. */
	private static void tap(View chart, float x, float y) {
		draw(chart);
		// Both events share one down time and the up comes 50 ms later, so the chart sees a short
		// tap.
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
