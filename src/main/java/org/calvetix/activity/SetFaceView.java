/*
 * Passes face engine results from any thread to the activity's surface view: status text is set on
 * the UI thread, and a face rectangle is scaled to the view and sent to mMainHandler as message 0
 * with a one-element Face array.
 */
package org.calvetix.activity;

import android.graphics.Rect;

import org.calvetix.camera.BasedActivity;
import org.calvetix.camera.CameraInterface;
import org.calvetix.model.Face;

/**
 * Hands what the face engine found to the activity's camera view: a status text to show, or the
 * face's rectangle in the camera picture, which the view draws in its own scale.
 */
public class SetFaceView {

	private BasedActivity activity;

	public SetFaceView(BasedActivity activity) {
		this.activity = activity;
	}

	public void UpdateUI(final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.surfaceView != null) {
					activity.surfaceView.setStateInfo(text);
					activity.surfaceView.invalidate();
				}
			}
		});
	}

	/**
	 * face is { left, top, width, height } in the preview picture turned upright.
	 */
	public void UpdateUI(int[] face) {
		if (activity.surfaceView == null || activity.mMainHandler == null) {
			return;
		}
		float sx = 1, sy = 1;
		int w = activity.surfaceView.getWidth(), h = activity.surfaceView.getHeight();
		if (w > 0 && h > 0) {
			sx = (float) w / CameraInterface.camera_preview_afterR_w;
			sy = (float) h / CameraInterface.camera_preview_afterR_h;
		}
		// With a 480x640 preview in a 720x960 view both scales are 1.5, so {100, 200, 80, 120}
		// becomes Rect(150, 300, 270, 480); before layout the view's size is 0 and the scale stays
		// 1.
		Rect rect = new Rect((int) (face[0] * sx), (int) (face[1] * sy), (int) ((face[0] + face[2]) * sx),
				(int) ((face[1] + face[3]) * sy));
		activity.mMainHandler.obtainMessage(0, new Face[] { new Face(rect) }).sendToTarget();
	}
}
