package com.gallenia.libs.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.gallenia.libs.module.Module;
import com.gallenia.libs.page.i.OnPageViewListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageStackTest {

    static final int FRAME = 0x101;

    /** Host with one page container, until a module of the app compiles. */
    public static class HostModule extends Module {
        @Override
        public void initData() {
        }

        @Override
        public void initModule() {
            FrameLayout frame = new FrameLayout(this);
            frame.setId(FRAME);
            setContentView(frame);
        }
    }

    /** Records what a page hands to its registered views. */
    static class Recorder implements OnPageViewListener {
        List<String> events = new ArrayList<String>();
        Bundle data;
        PageIntent intent;

        public void registToPage(Page page) {
        }

        public void registToModule(Module module) {
        }

        public void onViewResume() {
            events.add("resume");
        }

        public void onViewPause() {
            events.add("pause");
        }

        public void onViewDestroy() {
        }

        public void onViewResult(int requestCode, int resultCode, Bundle data) {
            events.add("result " + requestCode + " " + resultCode);
            this.data = data;
        }

        public void dispatchNewIntent(PageIntent pageIntent) {
            intent = pageIntent;
        }

        public void dispatchData(Bundle data) {
        }
    }

    private HostModule mModule;
    private PageManager mManager;

    @Before
    public void setUp() {
        mModule = Robolectric.buildActivity(HostModule.class).setup().get();
        mManager = mModule.getPageManager();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SplashPage splash() {
        SplashPage page = new SplashPage();
        page.setContentView(new View(mModule));
        page.setDelayedTime(60000);
        return page;
    }

    private GuidePage guide() {
        GuidePage page = new GuidePage();
        page.addView(new View(mModule));
        page.addView(new View(mModule));
        return page;
    }

    private Page start(Page page, int flags) {
        PageIntent intent = new PageIntent(null, page);
        intent.setFlags(flags);
        mModule.startPage(FRAME, intent);
        idle();
        return page;
    }

    @Test
    public void resultOfPageStartedForResultReachesRequester() {
        Page first = start(splash(), 0);
        Recorder recorder = new Recorder();
        first.registViewWithPage(recorder);
        assertTrue(first.isPageResumed());

        GuidePage second = guide();
        Bundle args = new Bundle();
        args.putString("key", "in");
        PageIntent intent = new PageIntent(first, second);
        intent.setArguments(args);
        first.startPageForResult(intent, 7);
        idle();
        assertTrue(first.isHidden());
        assertFalse(first.isPageResumed());
        assertTrue(second.isVisible());
        assertEquals("in", second.getArguments().getString("key"));

        Bundle back = new Bundle();
        back.putString("key", "out");
        second.setResult(5, back);
        second.finish();
        idle();
        assertFalse(second.isAdded());
        assertTrue(first.isVisible());
        assertTrue(first.isPageResumed());
        assertTrue(recorder.events.contains("result 7 5"));
        assertEquals("out", recorder.data.getString("key"));
    }

    @Test
    public void finishedWithoutResultGivesCanceled() {
        Page first = start(splash(), 0);
        Recorder recorder = new Recorder();
        first.registViewWithPage(recorder);
        GuidePage second = guide();
        first.startPageForResult(new PageIntent(first, second), 3);
        idle();
        second.finish();
        idle();
        assertTrue(recorder.events.contains("result 3 " + Page.RESULT_CANCELED));
        assertNull(recorder.data);
    }

    @Test
    public void flagOneClearsTheContainer() {
        Page a = start(splash(), 0);
        Page b = start(guide(), 0);
        Page c = start(splash(), PageIntent.FLAG_CLEAR_CONTAINER);
        assertFalse(a.isAdded());
        assertFalse(b.isAdded());
        assertTrue(c.isVisible());
        assertEquals(1, mManager.getPageCount(FRAME));
    }

    @Test
    public void flagTwoReturnsToExistingPageAndHandsItTheIntent() {
        Page a = start(guide(), 0);
        Recorder recorder = new Recorder();
        a.registViewWithPage(recorder);
        Page b = start(splash(), 0);
        Page c = start(splash(), 0);

        PageIntent intent = new PageIntent(null, GuidePage.class);
        intent.setFlags(PageIntent.FLAG_CLEAR_TOP);
        mModule.startPage(FRAME, intent);
        idle();
        assertFalse(b.isAdded());
        assertFalse(c.isAdded());
        assertTrue(a.isVisible());
        assertSame(intent, recorder.intent);
        assertEquals(1, mManager.getPageCount(FRAME));
        assertSame(a, mManager.getTopIntent().getTargetInstance());
    }

    @Test
    public void flagThreeMovesExistingPageToTopKeepingOthers() {
        Page a = start(guide(), 0);
        Recorder recorder = new Recorder();
        a.registViewWithPage(recorder);
        Page b = start(splash(), 0);

        PageIntent intent = new PageIntent(null, GuidePage.class);
        intent.setFlags(PageIntent.FLAG_SINGLE_INSTANCE);
        mModule.startPage(FRAME, intent);
        idle();
        assertSame(a, mManager.getTopIntent().getTargetInstance());
        assertTrue(a.isVisible());
        assertTrue(b.isAdded());
        assertTrue(b.isHidden());
        assertSame(intent, recorder.intent);
        assertEquals(2, mManager.getPageCount(FRAME));
    }

    @Test
    public void backFinishesTopPageThenLeavesModule() {
        Page a = start(splash(), 0);
        Page b = start(guide(), 0);
        pressBack();
        idle();
        assertFalse(b.isAdded());
        assertTrue(a.isVisible());
        assertFalse(mModule.isFinishing());
        pressBack();
        assertTrue(mModule.isFinishing());
    }

    private void pressBack() {
        mModule.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mModule.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void pageStartedInvisibleStaysHiddenAndPaused() {
        Page shown = start(splash(), 0);
        SplashPage hidden = splash();
        PageIntent intent = new PageIntent(null, hidden);
        intent.setVisiable(false);
        mModule.startPage(FRAME, intent);
        idle();
        assertTrue(hidden.isAdded());
        assertTrue(hidden.isHidden());
        assertFalse(hidden.isPageResumed());
        assertSame(shown, mManager.getTopIntent().getTargetInstance());
    }

    @Test
    public void splashFinishesAfterDelayAndHandsOver() {
        final SplashPage splash = new SplashPage();
        splash.setContentView(new View(mModule));
        splash.setDelayedTime(1000);
        final List<String> events = new ArrayList<String>();
        final GuidePage guide = guide();
        splash.setOnSplashListener(new SplashPage.OnSplashListener() {
            public void onSplashStarted(View view) {
                events.add("started");
            }

            public void onSplashFinished(View view) {
                events.add("finished");
                start(guide, PageIntent.FLAG_CLEAR_CONTAINER);
            }
        });
        start(splash, 0);
        assertEquals("[started]", events.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        idle();
        assertEquals("[started, finished]", events.toString());
        assertFalse(splash.isAdded());
        assertTrue(guide.isVisible());
        assertFalse(mModule.isFinishing());
    }

    @Test
    public void emptyStackFinishesModule() {
        Page a = start(splash(), 0);
        a.finish();
        assertTrue(mModule.isFinishing());
    }

    @Test
    public void guideReportsEachShownView() {
        GuidePage guide = new GuidePage();
        View first = new View(mModule);
        View second = new View(mModule);
        guide.addView(first);
        guide.addView(second);
        final List<Object> shown = new ArrayList<Object>();
        guide.setOnGuideListener(new GuidePage.OnGuideListener() {
            public void onGuide(View view, int index) {
                shown.add(view);
                shown.add(index);
            }
        });
        start(guide, 0);
        ((ViewPager) guide.getContentView()).setCurrentItem(1);
        assertEquals(4, shown.size());
        assertSame(first, shown.get(0));
        assertEquals(0, shown.get(1));
        assertSame(second, shown.get(2));
        assertEquals(1, shown.get(3));
    }
}
