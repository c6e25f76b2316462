/*
 * Shows a VideoView with the file named by the intent and waits for one of two buttons, each
 * finishing with the same RESULT_OK and differing only in the result extra.
 */
package com.torvora.app.sjkh.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.torvora.app.sjkh.R;

import java.io.File;

/**
 * Plays the recorded video (extra videoFilePath) and returns RESULT_OK with the "result" extra 1
 * to upload it, or 0 to record again.
 */
public class VideoPreviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_preview);
		String path = getIntent().getStringExtra("videoFilePath");
		VideoView video = (VideoView) findViewById(R.id.video_preview);
		// A missing path or file skips playback but leaves both buttons working, so the caller
		// still gets 0 or 1 back.
		if (path != null && new File(path).exists()) {
			video.setVideoURI(Uri.fromFile(new File(path)));
			video.start();
		}
		findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult(1);
			}
		});
		findViewById(R.id.btn_retake).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult(0);
			}
		});
	}

	/**
	 * Leaving with Back calls no setResult, so the caller then gets RESULT_CANCELED and no data.
	 */
	private void finishWithResult(int result) {
		Intent data = new Intent();
		data.putExtra("result", result);
		setResult(RESULT_OK, data);
		finish();
	}
}
