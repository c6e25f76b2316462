/*
 * Writes camera settings to the log and changes nothing; focus modes go through a lazily made
 * shared instance, the current sizes and focus mode through a static call.
 */
package org.calvetix.util;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Logs what the camera supports and how it is set.
 */
public class CamParaUtil {

	private static final String TAG = "CamParaUtil";
	private static CamParaUtil instance;

	public static synchronized CamParaUtil getInstance() {
		// Synchronized, so two threads asking first still get the same instance.
		if (instance == null) {
			instance = new CamParaUtil();
		}
		return instance;
	}

	public void printSupportFocusMode(Camera.Parameters params) {
		List<String> modes = params.getSupportedFocusModes();
		Log.i(TAG, "supported focus modes: " + modes);
	}

	public static void printCurrentCameraInfo(Camera camera) {
		Camera.Parameters params = camera.getParameters();
		Camera.Size preview = params.getPreviewSize();
		Camera.Size picture = params.getPictureSize();
		// A size the parameters don't report is logged as "-" instead of failing.
		Log.i(TAG, "preview " + (preview == null ? "-" : preview.width + "x" + preview.height) + ", picture "
				+ (picture == null ? "-" : picture.width + "x" + picture.height) + ", focus " + params.getFocusMode());
	}
}
