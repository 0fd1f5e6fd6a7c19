/*
 * A view that paints one rectangle in the color_text_blue resource, from the left edge across a
 * fraction of its width given by setProgress, over its full height.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welletor.panoramaf.R;

/**
 * A flat progress bar: the part of the width given by the progress (0 to 1) is filled.
 */
public class MyViewProgress extends View {

	private final Paint paint = new Paint();
	private float progress;

	public MyViewProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(context.getResources().getColor(R.color.color_text_blue));
	}

	public void setProgress(float progress) {
		// Clamps to the range 0 to 1, so 1.4 is stored as 1 and -0.2 as 0.
		this.progress = Math.max(0, Math.min(1, progress));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The right edge is width times progress, so a 400-pixel view at 0.25 fills the first 100
		// pixels.
		canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
	}
}
