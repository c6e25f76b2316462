/*
 * Holds one face rectangle, as SetFaceView sends it to the activity's handler.
 */
package org.calvetix.model;

import android.graphics.Rect;

/**
 * A face found in the camera picture, in the surface view's coordinates.
 */
public class Face {

	public Rect rect;

	public Face(Rect rect) {
		this.rect = rect;
	}
}
