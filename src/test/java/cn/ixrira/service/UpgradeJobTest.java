/*
 * Checks the upgrade path end to end. start() writes a copy of the server's upgrade data carrying
 * the version under test, points the standin.upgrade property at that copy, and launches the app,
 * which keeps the offered version in the dbname_upgradeinfo preferences. The first test follows a
 * newer version from its dialog through UpgradeService's broadcasts and notification to the
 * installer intent. The second test shows that an equal version raises no dialog and that the
 * settings check reports the version in use. freshInstall() and stop() clear the kept version and
 * the property, so each test sees only its own offer.
 */
package cn.ixrira.service;

import static cn.ixrira.page.trade.common.StockTrading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.dlg.UpgradeDialog;
import cn.ixrira.page.trade.common.StockTrading;

import com.android.haitong.R;

import standin.server.StandInServer;

/**
 * From the app's start: the version that the stand-in's server list answer offers (its
 * data file upgrade.txt, or the one the property standin.upgrade names) is noticed when newer and
 * downloaded by UpgradeService with its progress and handed to the installer; an equal one leaves
 * the settings' check saying the version in use is the latest.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {
	@Rule
	public final StockTrading app = new StockTrading();

	/** Each test is a fresh install in a fresh process (start() makes its first start): no version kept. */
	@Before
	public void freshInstall() {
		// Clearing the version in the shared DataModule keeps one from an earlier test from
		// counting in this one.
		DataModule.getInstance().getUpgradeInfo().setUpgradeVersion("");
	}

	@After
	public void stop() {
		// Without clearing it, the property would carry this test's offer into the next test in
		// the same JVM.
		System.clearProperty("standin.upgrade");
	}

	@Test
	public void newerVersionIsNoticedAndDownloadedWithItsProgress() throws Exception {
		start("2.0");
		UpgradeDialog notice = null;
		// The dialog is a fragment of the home activity; the last UpgradeDialog found is kept.
		for (Fragment f : app.home.getSupportFragmentManager().getFragments()) {
			notice = f instanceof UpgradeDialog ? (UpgradeDialog) f : notice;
		}
		assertNotNull(notice);
		assertEquals("V2.0：行情刷新更快。", ((TextView) notice.findViewById(R.id.dlg_tv_message)).getText().toString());

		final List<String> steps = new ArrayList<String>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast's action is recorded as a step. Downloading steps also add
				// current/total from the extras and the percentage text shown in the notification.
				String step = intent.getAction();
				if (UpgradeService.ACTION_DOWNLOADING.equals(step)) {
					// The progress notification with id 10 is inflated from its content view so
					// that the shown percentage can be read.
					View progress = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
							.getNotification(10).contentView.apply(context, null);
					step += " " + intent.getIntExtra(UpgradeService.EXTRA_DOWNLOAD_PROCESS_CURRENT, -1) + "/"
							+ intent.getIntExtra(UpgradeService.EXTRA_DOWNLOAD_PROCESS_TOTAL, -1) + " "
							+ ((TextView) progress.findViewById(R.id.tv_upgrade_progressval)).getText();
				}
				steps.add(step);
			}
		};
		IntentFilter filter = new IntentFilter(UpgradeService.ACTION_DOWNLOAD_STARTED);
		filter.addAction(UpgradeService.ACTION_DOWNLOADING);
		filter.addAction(UpgradeService.ACTION_DOWNLOAD_FINISHED);
		filter.addAction(UpgradeService.ACTION_DOWNLOAD_ERROR);
		app.home.getApplication().registerReceiver(receiver, filter);

		// a phone with its SD card, where the package is kept (without one the service's file is opened
		// MODE_WORLD_READABLE, which this SDK refuses)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		notice.findViewById(R.id.dlg_tv_ok).performClick();
		// The click only asks for the service to start, so the test takes that intent and builds
		// and starts the service itself.
		Intent started = shadowOf(app.home.getApplication()).getNextStartedService();
		assertEquals(UpgradeService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(UpgradeService.class, started).create().startCommand(0, 1);
		// Polls for up to 200 × 50 ms = 10 s until the installer activity is started, idling the
		// main looper on each turn so that the broadcasts are delivered.
		for (int i = 0; i < 200 && shadowOf(app.home.getApplication()).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// The expected size is read from the same data file the server offers, so the test follows
		// that file's contents.
		int size = new JSONObject(new String(Files.readAllBytes(new File(StandInServer.DEFAULT_DIR, "upgrade.txt").toPath()), StandardCharsets.UTF_8)).getInt("size");
		// the stand-in sends its package over 1.6 s: a step at the start, then one each second
		assertEquals("action_download_started", steps.get(0));
		assertEquals("action_downloading 0/" + size + " 0%", steps.get(1));
		// Only the last downloading step is checked for a nonzero count and percentage; how many
		// steps come between depends on timing.
		assertTrue(steps.get(steps.size() - 2), steps.get(steps.size() - 2).matches("action_downloading [1-9]\\d*/" + size + " [1-9]\\d*%"));
		assertEquals("action_download_finished", steps.get(steps.size() - 1));
		// the whole package, over 1 MB, goes to the installer
		Intent install = shadowOf(app.home.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file on disk must have exactly the offered size, so a partial download fails here.
		assertEquals(size, new File(install.getData().getPath()).length());
		assertFalse(UpgradeService.IsDownloading);
	}

	@Test
	public void equalVersionLeavesTheSettingsCheckSayingLatest() throws Exception {
		// Offering the app's own version name makes the offer equal, so no dialog may appear.
		start(ConfigInfo.getVersionName());
		for (Fragment f : app.home.getSupportFragmentManager().getFragments()) {
			assertFalse(f instanceof UpgradeDialog);
		}

		app.home.findViewById(R.id.menuitem_ll_settings).performClick();
		idle();
		ListView rows = (ListView) app.home.findViewById(R.id.settings_listview);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// The settings row is found by its func_name in the adapter, and every matching row is
			// clicked.
			if ("版本更新".equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("func_name"))) {
				rows.performItemClick(null, i, i);
			}
		}
		idle();
		// The answer is the latest dialog, whose decor view holds the notice text.
		View alert = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("您当前使用的版本是V1.0!", ((TextView) alert.findViewById(R.id.dlg_tv_notice)).getText().toString());
		assertFalse(UpgradeService.IsDownloading);
	}

	/**
	 * Starts the stand-in offering that version, and the app as a second start (the risk notice of
	 * the first agreed to); waits for the server list's answer and the notice's delay after it.
	 */
	private void start(String version) throws Exception {
		// A temporary copy leaves the data file unchanged; only the fileverison and tip values are
		// rewritten, by regular expressions over the JSON text.
		File offer = File.createTempFile("upgrade", ".txt");
		offer.deleteOnExit();
		String data = new String(Files.readAllBytes(new File(StandInServer.DEFAULT_DIR, "upgrade.txt").toPath()), StandardCharsets.UTF_8);
		Files.write(offer.toPath(), data.replaceAll("\"fileverison\":\"[^\"]*\"", "\"fileverison\":\"" + version + "\"")
				.replaceAll("\"tip\":\"[^\"]*\"", "\"tip\":\"V" + version + "：行情刷新更快。\"").getBytes(StandardCharsets.UTF_8));
		System.setProperty("standin.upgrade", offer.getPath());
		app.firstStart().finish();
		app.launch();
		// Polls for up to 100 × 50 ms = 5 s until the kept version equals the offered one, idling
		// the main looper so that the answer is handled.
		for (int i = 0; i < 100 && !version.equals(stored()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(version, stored());
		idle();
		idle();
	}

	/** The version the app keeps from the server list's answer. */
	private String stored() {
		// Returns null when nothing has been kept, so the loop in start() keeps waiting.
		return app.home.getSharedPreferences("dbname_upgradeinfo", Context.MODE_PRIVATE).getString("key_upgrade_version", null);
	}
}
