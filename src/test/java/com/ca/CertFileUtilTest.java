/*
 * Checks that CertFileUtil saves a PIN for a serial number to a file named after it in the app's
 * files directory. The stored bytes must not contain the PIN in plain form, and reading the file
 * back must return the original. An empty serial number reads as "-10".
 */
package com.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The certificate PIN file in the app's own storage: written encoded, read back as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class CertFileUtilTest {

	@Test
	public void pinIsStoredEncodedAndReadBack() throws Exception {
		// External storage is reported as removed, so the file is expected under the app's files
		// directory, where the test reads it directly.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Context context = RuntimeEnvironment.getApplication();

		assertEquals("0", CertFileUtil.saveSnPassFile(context, "A1", "135790"));
		String stored = new String(Files.readAllBytes(new File(context.getFilesDir(), "sn_A1.sn").toPath()));
		assertFalse(stored.contains("135790"));
		assertEquals("135790", CertFileUtil.readSnPassFile(context, "A1"));
		assertEquals("-10", CertFileUtil.readSnPassFile(context, ""));
	}
}
