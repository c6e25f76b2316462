/*
 * Gives verification activities public fields for their camera view and handler, which SetFaceView
 * reaches into directly.
 */
package org.calvetix.camera;

import android.app.Activity;
import android.os.Handler;

import com.torvora.app.sjkh.dialog.MessageDialogUtil;

/**
 * A verification activity: its camera view and the handler that the view and the face engine's
 * callbacks post to.
 */
public class BasedActivity extends Activity {

	public Handler mMainHandler;
	public BaseSurfaceView surfaceView;

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume makes this the activity MessageDialogUtil shows its dialogs over.
		MessageDialogUtil.setActivity(this);
	}
}
