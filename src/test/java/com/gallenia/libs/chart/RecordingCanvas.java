/*
 * Canvas subclass that records the arguments of every drawText, drawRect and drawLine call made
 * through these overloads and then forwards the call to Canvas, so the drawing still happens.
 * Other overloads are not overridden and leave no record.
 */
package com.gallenia.libs.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/** Canvas that keeps the texts, rectangles and lines the layers draw, with their places. */
public class RecordingCanvas extends Canvas {
	public static class Text {
		public final String text;
		public final float x;
		public final float y;
		public final Paint.Align align;
		public final int color;

		/**
		 * Alignment and colour are read from the paint at call time, so later changes to a shared
		 * Paint do not alter the record.
		 */
		Text(String text, float x, float y, Paint paint) {
			this.text = text;
			this.x = x;
			this.y = y;
			this.align = paint.getTextAlign();
			this.color = paint.getColor();
		}
	}

	public final List<Text> texts = new ArrayList<>();
	public final List<float[]> rects = new ArrayList<>();
	public final List<float[]> lines = new ArrayList<>();

	@Override
	public void drawText(String text, float x, float y, Paint paint) {
		texts.add(new Text(text, x, y, paint));
		super.drawText(text, x, y, paint);
	}

	@Override
	public void drawRect(float left, float top, float right, float bottom, Paint paint) {
		rects.add(new float[] { left, top, right, bottom });
		super.drawRect(left, top, right, bottom, paint);
	}

	@Override
	public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
		lines.add(new float[] { startX, startY, stopX, stopY });
		super.drawLine(startX, startY, stopX, stopY, paint);
	}

	/**
	 * Returns the first recorded text equal to s, or null when none was drawn.
	 */
	public Text text(String s) {
		for (Text t : texts) {
			if (t.text.equals(s)) {
				return t;
			}
		}
		return null;
	}
}
