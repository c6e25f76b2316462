/*
 * Decodes the GIF into a Movie, sizes the view to it and, in onDraw, picks the frame from the time
 * since start, asking for the next frame while playing. A start of 0 means not yet started;
 * frameTime keeps the last frame shown, so a pause freezes it and a resume carries on from it.
 */
package com.torvora.app.sjkh.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.torvora.app.sjkh.R;

/**
 * Plays an animated GIF resource (attribute gif) with Movie, and stops it when paused; a picture
 * that Movie can't decode leaves the view blank.
 */
public class GifView extends View {

	private Movie movie;
	private boolean paused;
	private long start;
	private int frameTime;

	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.gifViewStyle);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GifView, defStyle, 0);
		int resId = a.getResourceId(R.styleable.GifView_gif, 0);
		paused = a.getBoolean(R.styleable.GifView_paused, false);
		a.recycle();
		if (resId != 0) {
			setMovieResource(resId);
		}
	}

	public void setMovieResource(int resId) {
		movie = Movie.decodeStream(getResources().openRawResource(resId));
		// Resetting start makes the next draw play the new picture from its first frame.
		start = 0;
		requestLayout();
		invalidate();
	}

	public void setPaused(boolean paused) {
		// Only a change from paused to playing moves start; other calls keep it.
		if (this.paused && !paused) {
			// 继续播放时从暂停的那一帧接着走
			start = SystemClock.uptimeMillis() - frameTime;
		}
		this.paused = paused;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			return;
		}
		if (!paused) {
			long now = SystemClock.uptimeMillis();
			if (start == 0) {
				start = now;
			}
			// A duration of 0 would make the modulo below divide by zero, so such a picture is
			// treated as one second long.
			int duration = movie.duration() > 0 ? movie.duration() : 1000;
			// With a 1200 ms picture and 2500 ms since start, the frame shown is 2500 % 1200 = 100
			// ms.
			frameTime = (int) ((now - start) % duration);
		}
		movie.setTime(frameTime);
		movie.draw(canvas, (getWidth() - movie.width()) / 2f, (getHeight() - movie.height()) / 2f);
		if (!paused && getVisibility() == View.VISIBLE) {
			// A paused or hidden view stops asking for frames; setPaused(false) invalidates to
			// start the loop again.
			postInvalidateOnAnimation();
		}
	}
}
