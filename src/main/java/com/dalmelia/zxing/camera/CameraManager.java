package com.dalmelia.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera for the QR scanner: opens it onto the preview surface, hands single
 * preview frames to a decoding handler, and controls torch and zoom. All methods may be called
 * from any thread.
 */
public final class CameraManager {

	private static final int MIN_FRAME_SIZE = 240;
	private static final int MAX_FRAME_SIZE = 720;
	private static final int ZOOM_STEPS = 10;

	private final Context context;
	private Camera camera;
	private boolean previewing;
	private Point previewSize;
	private Rect framingRect;

	public CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * Opens the back camera (the first one if there is no back camera) and shows its preview on
	 * the surface. Does nothing if already open.
	 *
	 * @throws IOException when there is no camera or the surface cannot take the preview
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (camera != null) {
			return;
		}
		Camera theCamera = openBackCamera();
		if (theCamera == null) {
			throw new IOException("No camera available");
		}
		try {
			theCamera.setPreviewDisplay(holder);
			theCamera.setDisplayOrientation(90);
			Camera.Parameters parameters = theCamera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				theCamera.setParameters(parameters);
			}
			Camera.Size size = theCamera.getParameters().getPreviewSize();
			previewSize = size == null ? null : new Point(size.width, size.height);
		} catch (IOException e) {
			theCamera.release();
			throw e;
		} catch (RuntimeException e) {
			theCamera.release();
			throw e;
		}
		camera = theCamera;
	}

	private static Camera openBackCamera() {
		int count = Camera.getNumberOfCameras();
		if (count <= 0) {
			return Camera.open();
		}
		int index = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				index = i;
				break;
			}
		}
		return Camera.open(index);
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	/** Stops the preview and releases the camera. */
	public synchronized void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
			framingRect = null;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Asks for the next preview frame; it arrives at the handler as message what with the NV21
	 * bytes as obj and the frame width and height as arg1 and arg2.
	 */
	public synchronized void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera theCamera) {
					Point size = getPreviewSize();
					if (handler != null && size != null && data != null) {
						handler.obtainMessage(what, size.x, size.y, data).sendToTarget();
					}
				}
			});
		}
	}

	/** Width (x) and height (y) of the preview frames, null while closed. */
	public synchronized Point getPreviewSize() {
		return previewSize;
	}

	public synchronized void setTorch(boolean on) {
		if (camera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			List<String> flashModes = parameters.getSupportedFlashModes();
			String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
			if (flashModes == null || flashModes.contains(mode)) {
				parameters.setFlashMode(mode);
				camera.setParameters(parameters);
			}
		} catch (RuntimeException e) {
			// the camera refused the setting: leave the torch as it is
		}
	}

	/** The torch setting as the camera reports it. */
	public synchronized boolean isTorchOn() {
		if (camera == null) {
			return false;
		}
		return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
	}

	public synchronized void zoomIn() {
		zoomBy(1);
	}

	public synchronized void zoomOut() {
		zoomBy(-1);
	}

	private void zoomBy(int direction) {
		if (camera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			if (!parameters.isZoomSupported()) {
				return;
			}
			int max = parameters.getMaxZoom();
			int step = Math.max(1, max / ZOOM_STEPS);
			int zoom = Math.max(0, Math.min(max, parameters.getZoom() + direction * step));
			parameters.setZoom(zoom);
			camera.setParameters(parameters);
		} catch (RuntimeException e) {
			// zoom not applied
		}
	}

	/**
	 * The square in the middle of the screen where the code is to be held, in screen pixels.
	 */
	public synchronized Rect getFramingRect() {
		if (framingRect == null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			int size = Math.min(screenWidth, screenHeight) * 5 / 8;
			size = Math.max(MIN_FRAME_SIZE, Math.min(MAX_FRAME_SIZE, size));
			size = Math.min(size, Math.min(screenWidth, screenHeight));
			int left = (screenWidth - size) / 2;
			int top = (screenHeight - size) / 2;
			framingRect = new Rect(left, top, left + size, top + size);
		}
		return framingRect;
	}
}
