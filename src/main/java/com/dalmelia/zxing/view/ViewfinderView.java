/*
 * Paints a translucent mask around the camera manager's framing rectangle, an outline on it and a
 * filled bar that steps down inside it. Each draw schedules a redraw of only the frame area 30 ms
 * later, so the bar keeps moving, and drawViewfinder puts it back at the top.
 */
package com.dalmelia.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dalmelia.zxing.camera.CameraManager;

/**
 * Drawn over the camera preview: dims everything outside the scanning square, outlines the
 * square and sweeps a line through it while scanning.
 */
public final class ViewfinderView extends View {

	private static final long ANIMATION_DELAY_MS = 30L;
	private static final int MASK_COLOR = 0x60000000;
	private static final int FRAME_COLOR = Color.WHITE;
	private static final int LASER_COLOR = 0xFF00CC66;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private CameraManager cameraManager;
	private int laserOffset;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
		invalidate();
	}

	/** Redraws the viewfinder, e.g. after a new scan starts. */
	public void drawViewfinder() {
		laserOffset = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no camera manager, or no framing rectangle, nothing is drawn and no further redraw
		// is scheduled.
		if (cameraManager == null) {
			return;
		}
		Rect frame = cameraManager.getFramingRect();
		if (frame == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		canvas.drawRect(0, 0, width, frame.top, paint);
		// The side and bottom strips begin one pixel past frame.right and frame.bottom, so those
		// edge lines stay unmasked.
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4f);
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(frame, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(LASER_COLOR);
		int y = frame.top + laserOffset;
		canvas.drawRect(frame.left + 4, y, frame.right - 4, y + 3, paint);
		// E.g. top 100, bottom 400: bars are drawn at y 100, 106 … 394, then the offset reaches
		// 300 and is reset to 0.
		laserOffset += 6;
		if (frame.top + laserOffset >= frame.bottom) {
			laserOffset = 0;
		}
		postInvalidateDelayed(ANIMATION_DELAY_MS, frame.left, frame.top, frame.right, frame.bottom);
	}
}
