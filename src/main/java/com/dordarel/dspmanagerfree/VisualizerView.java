package com.dordarel.dspmanagerfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the latest waveform as a line across the view; the bytes are 8-bit unsigned samples with
 * 128 in the middle of the view's height.
 */
public class VisualizerView extends View {
	private byte[] mBytes;
	private float[] mPoints;
	private final Paint mPaint = new Paint();

	public VisualizerView(Context context) {
		super(context);
		mPaint.setStrokeWidth(2f);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.rgb(0, 128, 255));
	}

	public void updateVisualizer(byte[] bytes) {
		mBytes = bytes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBytes == null || mBytes.length < 2) {
			return;
		}
		// The buffer only grows; a shorter capture reuses it, and drawLines reads just the first
		// (length - 1) * 4 values.
		if (mPoints == null || mPoints.length < (mBytes.length - 1) * 4) {
			mPoints = new float[(mBytes.length - 1) * 4];
		}
		int width = getWidth();
		int height = getHeight();
		for (int i = 0; i < mBytes.length - 1; i++) {
			// Four values per segment, joining sample i to i + 1, so the last sample reaches the
			// right edge.
			mPoints[i * 4] = width * i / (float) (mBytes.length - 1);
			mPoints[i * 4 + 1] = sampleY(mBytes[i], height);
			mPoints[i * 4 + 2] = width * (i + 1) / (float) (mBytes.length - 1);
			mPoints[i * 4 + 3] = sampleY(mBytes[i + 1], height);
		}
		canvas.drawLines(mPoints, 0, (mBytes.length - 1) * 4, mPaint);
	}

	// A sample of 128 sits in the middle; higher samples go up, 0 and 255 reach the edges.
	private static float sampleY(byte sample, int height) {
		// In a height of 100, a sample of 255 maps to 100/256 and 128 maps to 50.
		return height / 2f - ((sample & 0xff) - 128) * (height / 2f) / 128;
	}
}
