/*
 * Opens OptionalEditPage over a watchlist of four known codes and edits it the way a user does: a
 * touch drag on a row's handle, the top button and the delete button. Each change is checked
 * against the shared OptionalInfo the page edits and against the rows shown. A second test fills
 * the watchlist past the upload limit to read the refusal dialog. It then drops one stock and
 * clears the client mobile, so the upload goes to registration.
 */
package cn.ixrira.page;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.GoodsManager;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.page.trade.TradeRegistPage;

import com.android.haitong.R;
import com.gallenia.libs.guide.GuideShowingFactory;

/**
 * The watchlist edit page's rules: a drag, a move to the top and a delete change the watchlist
 * itself; an upload is refused above 100 stocks, and with no account bound it asks for one.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionalEditPageTest {

	/**
	 * The same OptionalInfo object the page edits, so the tests read the page's changes straight
	 * from it.
	 */
	private final OptionalInfo mInfo = DataModule.getInstance().getOptionalInfo();

	@Before
	public void watchlist() {
		// The watchlist is shared across tests, so each test starts from the same four codes.
		mInfo.clear();
		for (String code : new String[] { "SZ000002", "SZ000001", "SH600519", "SH600000" }) {
			// Each goods gets its own code as its name, so every row has a name to show.
			GoodsManager.getInstance().getGoods(code).setGoodsName(code);
			mInfo.addGoods(code, code);
		}
	}

	@After
	public void closeGuides() {
		GuideShowingFactory.getInstance(null).cancelAll();
	}

	@Test
	public void dragTopAndDeleteChangeTheWatchlist() {
		// the edit page in the frame where the quote page opens it
		OptionalEditPage edit = (OptionalEditPage) host(R.xml.page_optionaledit).page;
		idle();
		ListView list = (ListView) edit.findViewById(R.id.optionaledit_listview);
		// Codes added later come first, so adding 000002, 000001, 600519 and 600000 lists them in
		// reverse.
		assertEquals(Arrays.asList("SH600000", "SH600519", "SZ000001", "SZ000002"), rows(list));
		// The first row is already on top, so its top button is hidden.
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.dragdroplistview_iv_top).getVisibility());

		// The first row's handle is dragged onto the third row.
		View handle = list.getChildAt(0).findViewById(R.id.dragdroplistview_view);
		// The handle's left is relative to its parent inside the row, so the parent's left is
		// added to put x in list coordinates.
		float x = handle.getLeft() + ((View) handle.getParent()).getLeft() + handle.getWidth() / 2f;
		float y = list.getChildAt(0).getTop() + handle.getTop() + handle.getHeight() / 2f;
		float to = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, to, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, to, 0));
		idle();
		// Trace: the list was 600000, 600519, 000001, 000002; moving row 0 onto row 2 gives
		// 600519, 000001, 600000, 000002.
		assertEquals(Arrays.asList("SH600519", "SZ000001", "SH600000", "SZ000002"), mInfo.getGoodsCodeList());

		// The last row goes to the top; the second row is deleted.
		list.getChildAt(3).findViewById(R.id.dragdroplistview_iv_top).performClick();
		idle();
		// Trace: topping row 3 gives 000002, 600519, 000001, 600000, and deleting row 1 then
		// removes 600519.
		list.getChildAt(1).findViewById(R.id.item_iv_del).performClick();
		idle();
		assertEquals(Arrays.asList("SZ000002", "SZ000001", "SH600000"), mInfo.getGoodsCodeList());
		assertEquals(mInfo.getGoodsCodeList(), rows(list));
	}

	@Test
	public void uploadIsRefusedOverAHundredAndAsksForAnAccount() {
		// The loop is bounded by the count, not by i, so SH600000 at i = 0, which is already
		// listed, cannot leave the list short of 101.
		for (int i = 0; mInfo.getGoodsCount() < 101; i++) {
			mInfo.addGoods(String.format("SH6%05d", i), "");
		}
		Host host = host(R.xml.page_optionaledit);
		idle();
		host.page.findViewById(R.id.btn_upload).performClick();
		idle();
		// The refusal text carries both the count, 101, and the limit, 100.
		assertEquals("您的自选股共有101只,已超出最大100只的限制，无法进行上传操作!",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_tv_notice)).getText().toString());

		// At 100, with no account bound and the phone not registered: the registration.
		mInfo.delGoods(mInfo.getGoodsCodeList().get(0));
		UserInfo.getInstance().setClientMobile("");
		host.page.findViewById(R.id.btn_upload).performClick();
		idle();
		assertTrue(top(host) instanceof TradeRegistPage);
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Only laid-out children are read, which covers every row while the list holds four or
		// fewer.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.item_tv_stockcode)).getText().toString());
		}
		return rows;
	}
}
