/*
 * Declares the public counters and flags that verification code reads and writes directly, and the
 * drawing calls every camera view must supply: face boxes, a status text, and the success and fail
 * prompts for registering and verifying.
 */
package org.calvetix.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.calvetix.model.Face;

/**
 * The camera view of a verification activity: the counters and mode the activity sets, and what
 * it asks the view to draw.
 */
public abstract class BaseSurfaceView extends SurfaceView {

	public int verifyFace_count = 0;
	public int verifyFace_success_count = 0;
	public int limit_verifyFace_count = 3;
	public boolean isFirst = true;
	public boolean isSend = false;
	/** "login" verifies a face; any other value registers one. */
	public String strType = "login";

	public BaseSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void setW_percent(int w_percent);

	public abstract void setH_percent(int h_percent);

	public abstract void setFaces(Face[] faces);

	public abstract void clearFaces();

	public abstract void drawRegisterSuccessPrompt();

	public abstract void drawVerifyFaceSuccessPrompt();

	public abstract void drawRegisterFailPrompt();

	public abstract void drawVerifyFaceFailPrompt();

	public abstract void setStateInfo(String stateInfo);
}
