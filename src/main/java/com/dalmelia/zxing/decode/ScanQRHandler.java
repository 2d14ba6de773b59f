package com.dalmelia.zxing.decode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalmelia.apdemo.activity.ScanActivity;
import com.dalmelia.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the scan on the UI thread of ScanActivity: starts the camera preview, has a decode thread
 * read one preview frame at a time with zxing's MultiFormatReader (QR codes unless other formats
 * are asked for), and hands a result to ScanActivity.handleDecode. After a result no more frames
 * are read until RESTART_PREVIEW.
 */
public final class ScanQRHandler extends Handler {

	/** Start reading frames again (ScanActivity.restartPreviewAfterDelay). */
	public static final int RESTART_PREVIEW = 10009;
	/** Decode thread: decode the frame in obj (arg1 x arg2). */
	public static final int DECODE = 10010;
	/** A code was read: obj holds the Result, a thumbnail Bitmap of the frame and its scale. */
	public static final int DECODE_SUCCEEDED = 10011;
	/** The frame held no code. */
	public static final int DECODE_FAILED = 10012;
	/** Stop the preview and decoding. */
	public static final int STOP = 10013;
	/** Decode thread: quit. */
	public static final int QUIT = 10014;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final ScanActivity activity;
	private final CameraManager cameraManager;
	private final DecodeThread decodeThread;
	private State state;

	public ScanQRHandler(ScanActivity activity, Collection<BarcodeFormat> decodeFormats,
			Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
		super(Looper.getMainLooper());
		this.activity = activity;
		this.cameraManager = cameraManager;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (baseHints != null) {
			hints.putAll(baseHints);
		}
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		decodeThread = new DecodeThread(this, hints);
		decodeThread.start();
		state = State.SUCCESS;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case RESTART_PREVIEW:
			if (state != State.DONE) {
				cameraManager.startPreview();
				state = State.SUCCESS;
				restartPreviewAndDecode();
			}
			break;
		case DECODE_SUCCEEDED:
			if (state == State.PREVIEW) {
				state = State.SUCCESS;
				Object[] payload = (Object[]) message.obj;
				activity.handleDecode((Result) payload[0], (Bitmap) payload[1], (Float) payload[2]);
			}
			break;
		case DECODE_FAILED:
			if (state == State.PREVIEW) {
				cameraManager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
			}
			break;
		case STOP:
			state = State.DONE;
			cameraManager.stopPreview();
			break;
		default:
			break;
		}
	}

	/**
	 * Stops the preview and the decode thread and waits (at most half a second) for it to end.
	 * May be called from any thread.
	 */
	public void quitSynchronously() {
		state = State.DONE;
		cameraManager.stopPreview();
		Handler decodeHandler = decodeThread.getHandler();
		decodeHandler.obtainMessage(QUIT).sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue shutting down
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
		removeMessages(RESTART_PREVIEW);
	}

	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
			activity.drawViewfinder();
		}
	}

	/**
	 * The thread that decodes frames, with its own looper.
	 */
	private static final class DecodeThread extends Thread {
		private final ScanQRHandler resultHandler;
		private final MultiFormatReader reader = new MultiFormatReader();
		private Handler handler;
		private final Object lock = new Object();

		DecodeThread(ScanQRHandler resultHandler, Map<DecodeHintType, Object> hints) {
			super("ScanQRDecode");
			this.resultHandler = resultHandler;
			reader.setHints(hints);
		}

		Handler getHandler() {
			synchronized (lock) {
				while (handler == null) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
				return handler;
			}
		}

		@Override
		public void run() {
			Looper.prepare();
			synchronized (lock) {
				handler = new Handler(Looper.myLooper()) {
					@Override
					public void handleMessage(Message message) {
						if (message.what == DECODE) {
							decode((byte[]) message.obj, message.arg1, message.arg2);
						} else if (message.what == QUIT) {
							Looper looper = Looper.myLooper();
							if (looper != null) {
								looper.quit();
							}
						}
					}
				};
				lock.notifyAll();
			}
			Looper.loop();
		}

		/**
		 * Reads the whole frame; the luminance plane of an NV21 frame is its first width*height
		 * bytes.
		 */
		private void decode(byte[] data, int width, int height) {
			Result rawResult = null;
			PlanarYUVLuminanceSource source = null;
			if (data != null && width > 0 && height > 0 && data.length >= width * height) {
				source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
				try {
					rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
				} catch (ReaderException re) {
					// no code in this frame
				} finally {
					reader.reset();
				}
			}
			if (rawResult != null) {
				int[] pixels = source.renderThumbnail();
				int thumbWidth = source.getThumbnailWidth();
				int thumbHeight = source.getThumbnailHeight();
				Bitmap barcode = Bitmap.createBitmap(pixels, 0, thumbWidth, thumbWidth, thumbHeight,
						Bitmap.Config.ARGB_8888);
				float scaleFactor = (float) thumbWidth / source.getWidth();
				resultHandler.obtainMessage(DECODE_SUCCEEDED,
						new Object[] { rawResult, barcode, Float.valueOf(scaleFactor) }).sendToTarget();
			} else {
				resultHandler.obtainMessage(DECODE_FAILED).sendToTarget();
			}
		}
	}
}
