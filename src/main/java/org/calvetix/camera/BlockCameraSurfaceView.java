/*
 * Adds nothing to CameraSurfaceView; it only gives the block upload screen a view class of its
 * own.
 */
package org.calvetix.camera;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The camera view of the block upload verification (BlockSVideoVerifyActivity).
 */
public class BlockCameraSurfaceView extends CameraSurfaceView {

	public BlockCameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
