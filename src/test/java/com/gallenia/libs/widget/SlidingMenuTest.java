/*
 * Exercises SlidingMenu with bare views as content and menu, laid out at 800 by 1000, and logs its
 * open and close callbacks so their order can be checked. One test opens the menu by toggle and
 * closes it with a tap on the content; the other checks that a swipe from the left edge opens it
 * only under TOUCHMODE_MARGIN.
 */
package com.gallenia.libs.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

    private SlidingMenu mMenu;
    private View mContent;
    private View mBehind;
    /**
     * JUnit makes a new instance per test, so each test starts with an empty log.
     */
    private List<String> mEvents = new ArrayList<String>();

    @Before
    public void setUp() {
        mMenu = new SlidingMenu(RuntimeEnvironment.getApplication());
        mContent = new View(RuntimeEnvironment.getApplication());
        mBehind = new View(RuntimeEnvironment.getApplication());
        mMenu.setContent(mContent);
        mMenu.setMenu(mBehind);
        // Of the 800-pixel width, an offset of 200 leaves a 600-pixel menu, and opening shifts the
        // content right by the same 600.
        mMenu.setBehindOffset(200);
        mMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            public void onOpened() {
                mEvents.add("opened");
            }
        });
        mMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            public void onClosed() {
                mEvents.add("closed");
            }
        });
        // Measured and laid out by hand so that the widths exist before the first toggle or touch.
        mMenu.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        mMenu.layout(0, 0, 800, 1000);
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        mMenu.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 500, 0));
    }

    @Test
    public void toggleShowsMenuBesideContentAndTapOnContentCloses() {
        mMenu.toggle();
        // Checked right after toggle, with no looper idle, so the open takes effect at once.
        assertTrue(mMenu.isMenuShowing());
        assertEquals(View.VISIBLE, mBehind.getVisibility());
        assertEquals(600, mBehind.getWidth());
        assertEquals(600f, mContent.getTranslationX(), 0f);

        // x = 700 falls on the content, which now spans 600 to 1400; a down and up with no move
        // between them is a tap, and it closes the menu.
        touch(MotionEvent.ACTION_DOWN, 700);
        touch(MotionEvent.ACTION_UP, 700);
        assertFalse(mMenu.isMenuShowing());
        assertEquals(0f, mContent.getTranslationX(), 0f);
        // Each callback fires exactly once, opened before closed.
        assertEquals("[opened, closed]", mEvents.toString());
    }

    @Test
    public void swipeOpensOnlyWhenTouchModeAllows() {
        mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        touch(MotionEvent.ACTION_DOWN, 5);
        touch(MotionEvent.ACTION_MOVE, 300);
        touch(MotionEvent.ACTION_UP, 300);
        assertFalse(mMenu.isMenuShowing());

        mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // The same swipe as before, starting at x = 5 on the left edge.
        touch(MotionEvent.ACTION_DOWN, 5);
        touch(MotionEvent.ACTION_MOVE, 300);
        touch(MotionEvent.ACTION_UP, 300);
        assertTrue(mMenu.isMenuShowing());
    }
}
