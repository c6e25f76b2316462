/*
 * Writes settings, the upgrade record and the config through DataModule's holders, then loads them
 * back into the same object or a new one. Each check shows that the stored values, not the ones in
 * memory, are what come back.
 */
package cn.ixrira.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings saved through DataModule's holders and loaded back, as SecurityHome does at start and
 * on quitting.
 */
@RunWith(RobolectricTestRunner.class)
public class DataModuleTest {

	@Test
	public void settingsSavedThroughDataModuleComeBackOnLoad() {
		Context context = RuntimeEnvironment.getApplication();
		DataModule dataModule = DataModule.getInstance();

		SettingsInfo settings = dataModule.getSettingsInfo();
		settings.setPeriod1Days(7);
		settings.setPeriod5Open(true);
		settings.save(context);
		// The values are changed in memory after the save, so the asserts can pass only if load
		// replaces them with the saved 7 and true.
		settings.setPeriod1Days(5);
		settings.setPeriod5Open(false);
		dataModule.getSettingsInfo().load(context);
		assertEquals(7, settings.getPeriod1Days());
		assertTrue(settings.isPeriod5Open());

		// a newer version from the server list is kept and still announced after a restart
		UpgradeInfo upgrade = dataModule.getUpgradeInfo();
		upgrade.setUpgradeVersion("2.1");
		upgrade.setNeedShow(true);
		upgrade.save(context);
		// A new UpgradeInfo holds nothing from the saved one, so loading it plays the part of the
		// app after a restart.
		UpgradeInfo restarted = new UpgradeInfo();
		restarted.load(context);
		assertTrue(restarted.hasNewVersion(context));
		// The saved 2.1 is not newer than itself, while 2.2 is.
		assertFalse(restarted.isNewerVersion("2.1"));
		assertTrue(restarted.isNewerVersion("2.2"));

		// the version comes from the package; the device id is made once and kept
		ConfigInfo config = dataModule.getConfigInfo();
		assertSame(ConfigInfo.getInstance(), config);
		config.load(context);
		assertEquals("1.0", ConfigInfo.getVersionName());
		String deviceId = config.getDeviceId();
		assertFalse(deviceId.isEmpty());
		// A second load must keep the device id made by the first.
		config.load(context);
		assertEquals(deviceId, config.getDeviceId());
	}
}
