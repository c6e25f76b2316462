/*
 * Starts the app's SecurityHome activity under Robolectric and checks its PageManager stack in the
 * R.id.ixrira_frame container. setUp saves two static DataModule start values and overrides them,
 * then waits for the main page. tearDown restores those values and cancels guide showings. The
 * tests open SettingsPage through settingsIntent with different flags, use a bare GuidePage as an
 * extra page, and watch the callbacks through Recorder instances registered on pages. idle runs
 * the main looper so fragment work settles before each assertion. Two further tests cover
 * NettingModule's private requestText with one helper over two URLs, and PageStateSwitcher passing
 * data and new intents to the pages its factory makes.
 */
package com.gallenia.libs.page;

import static cn.ixrira.page.trade.common.StockTrading.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.settings.SettingsPage;

import com.android.haitong.R;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.module.Module;
import com.gallenia.libs.module.NettingModule;
import com.gallenia.libs.network.model.HttpModel;
import com.sun.net.httpserver.HttpServer;
import com.gallenia.libs.page.i.OnPageViewListener;
import com.gallenia.libs.widget.PageStateSwitcher;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The page stack of the app's own module (SecurityHome) with the app's own pages: the start's
 * splash and main page, a page opened for a result, the flags the app sets, and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class PageStackTest {

    /** Records what a page hands to its registered views. */
    static class Recorder implements OnPageViewListener {
        /**
         * One "requestCode resultCode" string per onViewResult call, in order.
         */
        List<String> events = new ArrayList<String>();
        /**
         * Last result bundle; stays null when no result carried one.
         */
        Bundle data;
        /**
         * Last intent passed to dispatchNewIntent; tests compare it by identity.
         */
        PageIntent intent;

        /**
         * The callbacks left empty are ones these tests do not observe.
         */
        public void registToPage(Page page) {
        }

        public void registToModule(Module module) {
        }

        public void onViewResume() {
        }

        public void onViewPause() {
        }

        public void onViewDestroy() {
        }

        public void onViewResult(int requestCode, int resultCode, Bundle data) {
            events.add(requestCode + " " + resultCode);
            this.data = data;
        }

        public void dispatchNewIntent(PageIntent pageIntent) {
            intent = pageIntent;
        }

        public void dispatchData(Bundle data) {
        }
    }

    /**
     * Saved so tearDown can restore the static values for later tests.
     */
    private boolean mFirstStart;
    private int mGuideVersion;
    private SecurityHome mHome;
    private PageManager mManager;
    private MainPage mMain;

    @Before
    public void setUp() {
        // a start after the risk notice and the guide: the splash hands over to the main page
        mFirstStart = DataModule.G_IS_FIRST_START;
        mGuideVersion = DataModule.G_GUIDE_VERSIONCODE;
        // These two values give the kind of start described above.
        DataModule.G_IS_FIRST_START = false;
        DataModule.G_GUIDE_VERSIONCODE = ConfigInfo.getVersionCode();
        // setup() takes the activity through create, start and resume.
        mHome = Robolectric.buildActivity(SecurityHome.class).setup().get();
        // as the manifest asks
        mHome.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Lets the splash hand over to the main page before the frame's top is read.
        idle();
        mManager = mHome.getPageManager();
        // The cast makes setUp fail if the frame's top fragment is not a MainPage.
        mMain = (MainPage) frameTop();
    }

    @After
    public void tearDown() {
        DataModule.G_IS_FIRST_START = mFirstStart;
        DataModule.G_GUIDE_VERSIONCODE = mGuideVersion;
        GuideShowingFactory.getInstance(null).cancelAll();
    }

    private static void idle() {
        // Three one-second passes let work that posts further work run to the end.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    private Fragment frameTop() {
        // The fragment now in the frame container, which the tests treat as the top page.
        return mHome.getSupportFragmentManager().findFragmentById(R.id.ixrira_frame);
    }

    private void pressBack() {
        // Sends a full key press, down then up, before letting the close settle.
        mHome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mHome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private PageIntent settingsIntent(Page from) {
        // The target page is described by the page_settings XML resource.
        PageIntent intent = new PageIntent(from, PageUri.parseFromXml(mHome, R.xml.page_settings));
        Bundle bundle = new Bundle();
        bundle.putString("key_funcid", "30004");
        intent.setArguments(bundle);
        // Flag 3 is the default here; the flag 3 test relies on it, and the others overwrite it.
        intent.setFlags(3);
        intent.setSupportAnimation(false);
        return intent;
    }

    @Test
    public void startReplacesSplashWithMainAndKeepsStockPageHidden() {
        for (Fragment fragment : mHome.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof SplashPage);
        }
        // The main page is the only page in the frame's stack.
        assertEquals(1, mManager.getPageCount(R.id.ixrira_frame));
        assertTrue(mMain.isVisible());
        assertTrue(mMain.isPageResumed());
        // the stock page waits hidden in its own container and is not the top page
        assertTrue(SecurityHome.mPageStock.isAdded());
        assertTrue(SecurityHome.mPageStock.isHidden());
        assertFalse(SecurityHome.mPageStock.isPageResumed());
        // The manager's top intent is the main page's, not the stock page's.
        assertSame(mMain, mManager.getTopIntent().getTargetInstance());
    }

    @Test
    public void resultOfPageOpenedForResultReachesTheMainPageThatAskedForIt() {
        Recorder recorder = new Recorder();
        // Registered on the main page, so the result from settings arrives as onViewResult.
        mMain.registViewWithPage(recorder);
        PageIntent intent = settingsIntent(mMain);
        // Request code 1000 comes back paired with the result code.
        mMain.startPageForResult(R.id.ixrira_frame, intent, 1000);
        idle();
        // After idle, the intent holds the page instance created for it.
        SettingsPage settings = (SettingsPage) intent.getTargetInstance();
        assertSame(settings, frameTop());
        assertTrue(settings.isVisible());
        assertEquals("30004", settings.getArguments().getString("key_funcid"));
        // The main page is only hidden under settings, not removed.
        assertTrue(mMain.isHidden());
        assertFalse(mMain.isPageResumed());

        Bundle bundle = new Bundle();
        bundle.putInt("logintype", 1);
        // Setting the result before closing means the back key delivers 999 with this bundle.
        settings.setResult(999, bundle);
        pressBack();
        assertFalse(settings.isAdded());
        assertTrue(mMain.isVisible());
        assertTrue(mMain.isPageResumed());
        // Exactly one result was delivered.
        assertEquals("[1000 999]", recorder.events.toString());
        assertEquals(1, recorder.data.getInt("logintype"));
    }

    @Test
    public void pageClosedWithoutResultAnswersCanceled() {
        Recorder recorder = new Recorder();
        mMain.registViewWithPage(recorder);
        mMain.startPageForResult(R.id.ixrira_frame, settingsIntent(mMain), 1000);
        idle();
        pressBack();
        // With no setResult, the result is RESULT_CANCELED with no bundle.
        assertEquals("[1000 " + Page.RESULT_CANCELED + "]", recorder.events.toString());
        assertEquals(null, recorder.data);
    }

    /**
     * A GuidePage with one blank view, used as a minimal extra page on the stack.
     */
    private GuidePage guide() {
        GuidePage guide = new GuidePage();
        guide.addView(new View(mHome));
        return guide;
    }

    @Test
    public void flagTwoReturnsToTheOpenPageAndClosesThePagesAbove() {
        PageIntent first = settingsIntent(mMain);
        // Flag 0 opens settings plainly as the second page of the stack.
        first.setFlags(0);
        mMain.startPage(first);
        idle();
        SettingsPage settings = (SettingsPage) first.getTargetInstance();
        Recorder recorder = new Recorder();
        settings.registViewWithPage(recorder);
        GuidePage guide = guide();
        // Opening guide from settings makes the stack main, settings, guide: three pages.
        settings.startPage(new PageIntent(settings, guide));
        idle();
        assertTrue(settings.isHidden());
        assertEquals(3, mManager.getPageCount(R.id.ixrira_frame));

        PageIntent again = settingsIntent(guide);
        // Flag 2 with settings already open removes guide above it and shows settings again,
        // leaving two pages. The new intent goes to the existing settings page through
        // dispatchNewIntent.
        again.setFlags(2);
        guide.startPage(again);
        idle();
        assertFalse(guide.isAdded());
        assertSame(settings, frameTop());
        assertTrue(settings.isVisible());
        assertTrue(mMain.isHidden());
        assertEquals(2, mManager.getPageCount(R.id.ixrira_frame));
        assertSame(again, recorder.intent);
    }

    @Test
    public void flagThreeBringsTheOpenPageToTheTopKeepingThePagesBetween() {
        PageIntent first = settingsIntent(mMain);
        // This intent keeps settingsIntent's flag 3.
        mMain.startPageForResult(R.id.ixrira_frame, first, 1000);
        idle();
        SettingsPage settings = (SettingsPage) first.getTargetInstance();
        Recorder recorder = new Recorder();
        settings.registViewWithPage(recorder);
        GuidePage guide = guide();
        settings.startPage(new PageIntent(settings, guide));
        idle();

        PageIntent again = settingsIntent(guide);
        // With flag 3, settings moves to the top. Guide stays added but hidden, so the count stays
        // three, and settings gets the intent as a new intent.
        guide.startPage(again);
        idle();
        assertSame(settings, mManager.getTopIntent().getTargetInstance());
        assertTrue(settings.isVisible());
        assertTrue(guide.isAdded());
        assertTrue(guide.isHidden());
        assertEquals(3, mManager.getPageCount(R.id.ixrira_frame));
        assertSame(again, recorder.intent);
    }

    @Test
    public void oneHelperHearsTheRequestsOfEveryUrlItIsPassedWith() throws Exception {
        // Answers every path with an empty 200, so each request can succeed.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        final List<String> events = new ArrayList<String>();
        // One helper records the order of its callbacks; decode failures are ignored.
        AbstractNetworkHelper helper = new AbstractNetworkHelper(null) {
            public void onRequestStart(View view) {
                events.add("start");
            }

            public void onRequestFinish(View view) {
                events.add("finish");
            }

            public void onRequestFailure(View view) {
                events.add("failure");
            }

            public void onRequestSuccess(View view) {
                events.add("success");
            }

            public void onDecodeFailure(View view) {
            }
        };
        // as a page's list asks for its first page and then the next one with the same helper
        Method requestText = NettingModule.class.getDeclaredMethod("requestText", HttpModel.class,
                AbstractNetworkHelper.class);
        requestText.setAccessible(true);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/list?page=";
            for (int page = 1; page <= 2; page++) {
                // Each page gets its own model but the same helper.
                requestText.invoke(mHome, new HttpModel(base + page), helper);
                // Each request adds start, success and finish, so three events are expected per
                // page: six after page 2.
                final int heard = 3 * page;
                // The next request is sent only after this one's three events are in, so the
                // expected order is fixed.
                waitFor(() -> events.size() >= heard);
            }
        } finally {
            // Stops the server even if a call or the wait throws.
            server.stop(0);
        }
        // Each URL got its own start, success, finish in order, all heard by the one helper.
        assertEquals("[start, success, finish, start, success, finish]", events.toString());
    }

    @Test
    public void pagesMadeByAFactoryGetTheDataAndNewIntentOfTheirParent() {
        final List<Bundle> datas = new ArrayList<Bundle>();
        // Records dispatchData, which the base Recorder leaves empty.
        final Recorder recorder = new Recorder() {
            public void dispatchData(Bundle data) {
                datas.add(data);
            }
        };
        PageStateSwitcher switcher = new PageStateSwitcher(mHome);
        // Only position 0 exists, so the factory makes exactly one page.
        switcher.setPageCount(1);
        switcher.setPageFactory(new PageStateSwitcher.IPageFactory() {
            public Page createPage(int position) {
                GuidePage page = guide();
                page.registViewWithPage(recorder);
                return page;
            }
        });
        ((ViewGroup) mMain.getView()).addView(switcher);
        mMain.registViewWithPage(switcher);
        idle();
        // After idle, the factory's page has been added.
        assertTrue(switcher.getPage(0).isAdded());

        Bundle data = new Bundle();
        mMain.dispatchData(data);
        PageIntent intent = settingsIntent(mMain);
        mMain.dispatchNewIntent(intent);
        // The main page's bundle reached the factory page once, and the intent arrived as the same
        // object.
        assertEquals(List.of(data), datas);
        assertSame(intent, recorder.intent);
    }
}
