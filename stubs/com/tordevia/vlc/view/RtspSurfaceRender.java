// Stand-in for the RTSP video decoder/renderer (not rebuilt here): checks the stream port, reports VLC player codes, shows no picture.
package com.tordevia.vlc.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.dalmelia.apdemo.util.LogMgr;
import com.tordevia.vlc.util.RtspPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the renderer without showing a picture. setRtspUrl starts a single daemon thread
 * that parses the URL and opens a TCP connection to its port (554 when none is given). A refused
 * connection is retried every 200 ms for up to 2 s. The thread then reads and drops bytes until
 * the stream ends or the renderer is released. Along the way it posts the VLC codes opening,
 * playing, end reached or error to the main looper, which holds them until a CodeCallback is set.
 * A capture saves an all-black PNG sized from the view, the last surface size or 320x240.
 * onSurfaceDestoryed closes the socket and interrupts the thread, and after that no code or
 * capture is delivered.
 */
public class RtspSurfaceRender implements GLSurfaceView.Renderer
{
	/** Player event codes, the values of libVLC's MediaPlayer.Event. */
	public static final int		CODE_OPENING		= 258;
	public static final int		CODE_PLAYING		= 260;
	public static final int		CODE_END_REACHED	= 265;
	public static final int		CODE_ERROR			= 266;

	private static final int	DEFAULT_RTSP_PORT	= 554;
	private static final int	CONNECT_TIMEOUT		= 5000;
	private static final int	OPEN_WAIT			= 2000;
	private static final int	RETRY_DELAY			= 200;
	private static final int	DEFAULT_WIDTH		= 320;
	private static final int	DEFAULT_HEIGHT		= 240;

	public interface CodeCallback
	{
		void code(int code);
	}

	public interface CaptureCallback
	{
		void onCapture(File file, Bitmap bmp);
	}

	private final GLSurfaceView	mSurfaceView;
	private final Handler		mMainHandler		= new Handler(Looper.getMainLooper());
	private final List<Integer>	mPendingCodes		= new ArrayList<Integer>();
	private CodeCallback		mCodeCallback;
	private CaptureCallback		mCaptureCallback;
	private volatile boolean	mCapturePending;
	private volatile boolean	mReleased;
	private volatile Socket		mSocket;
	private Thread				mStreamThread;
	private String				mRtspUrl;
	private int					mSurfaceWidth;
	private int					mSurfaceHeight;

	public RtspSurfaceRender(GLSurfaceView surfaceView)
	{
		mSurfaceView = surfaceView;
	}

	/** Sets the stream and starts opening it on a worker thread. */
	public synchronized void setRtspUrl(String url)
	{
		mRtspUrl = url;
		if (mStreamThread != null || mReleased)
		{
			return;
		}
		mStreamThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				play(mRtspUrl);
			}
		}, "RtspSurfaceRender");
		mStreamThread.setDaemon(true);
		mStreamThread.start();
	}

	public void codeCallbackListening(final CodeCallback codeCallback)
	{
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mCodeCallback = codeCallback;
				// Codes that came before a listener was set are handed over in order.
				List<Integer> codes = new ArrayList<Integer>(mPendingCodes);
				mPendingCodes.clear();
				for (Integer code : codes)
				{
					deliverCode(code);
				}
			}
		});
	}

	public void capture(CaptureCallback captureCallback)
	{
		mCaptureCallback = captureCallback;
	}

	/** true grabs the current frame and hands it to the CaptureCallback. */
	public void setmCapturePending(boolean capturePending)
	{
		mCapturePending = capturePending;
		if (!capturePending || mReleased)
		{
			return;
		}
		int width = mSurfaceView != null ? mSurfaceView.getWidth() : 0;
		int height = mSurfaceView != null ? mSurfaceView.getHeight() : 0;
		if (width <= 0 || height <= 0)
		{
			width = mSurfaceWidth;
			height = mSurfaceHeight;
		}
		if (width <= 0 || height <= 0)
		{
			width = DEFAULT_WIDTH;
			height = DEFAULT_HEIGHT;
		}
		final int w = width;
		final int h = height;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				saveFrame(w, h);
			}
		}, "RtspCapture").start();
	}

	/** Stops the stream and releases it; no code is reported afterwards. */
	public void onSurfaceDestoryed()
	{
		mReleased = true;
		mCapturePending = false;
		closeSocket();
		Thread thread;
		synchronized (this)
		{
			thread = mStreamThread;
			mStreamThread = null;
		}
		if (thread != null)
		{
			thread.interrupt();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		// No decoder: every frame is cleared.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}

	private void play(String url)
	{
		postCode(CODE_OPENING);
		String host = null;
		int port = DEFAULT_RTSP_PORT;
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			if (uri.getPort() > 0)
			{
				port = uri.getPort();
			}
		}
		catch (Exception e)
		{
			LogMgr.e("RtspSurfaceRender bad url " + url);
		}
		if (host == null || host.length() == 0)
		{
			postCode(CODE_ERROR);
			return;
		}

		try
		{
			Socket socket = connect(host, port);
			if (socket == null)
			{
				return;
			}
			LogMgr.d("RtspSurfaceRender playing " + url);
			postCode(CODE_PLAYING);
			// Hold the stream open and drop what arrives until the robot or the window ends it.
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[4096];
			while (!mReleased && in.read(buffer) >= 0)
			{
			}
			postCode(CODE_END_REACHED);
		}
		catch (IOException e)
		{
			LogMgr.d("RtspSurfaceRender " + url + " : " + e.getMessage());
			postCode(CODE_ERROR);
		}
		finally
		{
			closeSocket();
		}
	}

	/**
	 * Connects to the stream port. A camera that was just turned on may open its port a moment
	 * later, so a refused connection is tried again until OPEN_WAIT has passed. Returns null once
	 * released.
	 */
	private Socket connect(String host, int port) throws IOException
	{
		long start = System.currentTimeMillis();
		while (true)
		{
			Socket socket = new Socket();
			mSocket = socket;
			if (mReleased)
			{
				closeSocket();
				return null;
			}
			try
			{
				socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
				return socket;
			}
			catch (ConnectException e)
			{
				closeSocket();
				if (mReleased || System.currentTimeMillis() - start >= OPEN_WAIT)
				{
					throw e;
				}
				try
				{
					Thread.sleep(RETRY_DELAY);
				}
				catch (InterruptedException ie)
				{
					return null;
				}
			}
		}
	}

	private void closeSocket()
	{
		Socket socket = mSocket;
		mSocket = null;
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	private void postCode(final int code)
	{
		if (mReleased)
		{
			return;
		}
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mCodeCallback == null)
				{
					mPendingCodes.add(code);
				}
				else
				{
					deliverCode(code);
				}
			}
		});
	}

	private void deliverCode(int code)
	{
		if (mReleased || mCodeCallback == null)
		{
			return;
		}
		mCodeCallback.code(code);
		if (code == CODE_PLAYING && mSurfaceView != null)
		{
			mSurfaceView.requestRender();
		}
	}

	private void saveFrame(int width, int height)
	{
		if (!mCapturePending)
		{
			return;
		}
		mCapturePending = false;
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		File file = new File(RtspPath.SHEAR_PIC_PATH + RtspPath.SHEAR_PIC_NAME);
		File saved = null;
		FileOutputStream out = null;
		try
		{
			File dir = file.getParentFile();
			if (dir != null && !dir.isDirectory())
			{
				dir.mkdirs();
			}
			out = new FileOutputStream(file);
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
			{
				saved = file;
			}
		}
		catch (IOException e)
		{
			LogMgr.e("RtspSurfaceRender capture " + e.getMessage());
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					saved = null;
				}
			}
		}
		final File result = saved;
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				CaptureCallback callback = mCaptureCallback;
				if (callback != null && !mReleased)
				{
					callback.onCapture(result, bitmap);
				}
			}
		});
	}
}
