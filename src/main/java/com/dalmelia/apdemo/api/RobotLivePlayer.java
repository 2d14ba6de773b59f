/*
 * Streams a local audio file to the robot in chunks, each sent only after the robot asks for it,
 * through one shared player. play resets the state and starts a new session number. Each callback
 * keeps the number it was created with and does nothing once stop, finish or a later play has
 * changed it. The file stream, sentBytes, started and endSent are changed only while holding the
 * player's monitor. The stream opens on the first chunk and opens again after a seek. Listener
 * events are posted to the main looper in call order.
 */
package com.dalmelia.apdemo.api;

import android.os.Handler;
import android.os.Looper;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 脑D / C0 机器人实时播放音频：把本地音频文件一边传一边让机器人播放。
 * <p>
 * 走 SendFileAsyncTask 的 C0 传输（长连接通道，帧见 DataProcess），命令与回复：
 * <ol>
 * <li>App → 1/1 文件头：[type][fileForm][长度4字节][CRC32 4字节][文件名]，type = GlobalConfig.APP_TYPE，
 * fileForm = GlobalConfig.MEDIA_FILE_TYPE_AUDIO（SendFileAsyncTask.play 发出）。</li>
 * <li>机器人 → A0/01：准备好，请发下一段。App 每收到一次 A0/01 发一段 1/3（最多 1024 字节），
 * 全部发完后发 1/4（空）结束。</li>
 * <li>机器人 → A0/04：从断点续传，负载第二个 4 字节整数为断点（不足 8 字节时从 0 开始）。</li>
 * <li>机器人 → A0/02：机器人拒绝或出错，播放结束（onError）。</li>
 * <li>机器人 → A0/03：全部收到，SendFileAsyncTask 报进度 100，1 秒后成功（onTransforSuccess、onEnd）。</li>
 * <li>stop()：App → 1/0x12（GlobalConfig.CMMD_OX12，停止播放媒体文件，空负载），不等回复。</li>
 * </ol>
 * 所有 RobotPlayerListener 回调都在主线程。
 */
public class RobotLivePlayer {

	/**
	 * Largest data frame: a 2500-byte file goes as 1024, 1024 and 452 bytes, then an empty 1/4
	 * frame.
	 */
	private static final int CHUNK_SIZE = 1024;

	private static RobotLivePlayer player;

	/** 正在播放（从 play 开始到结束、出错或 stop） */
	public boolean isStartPlay = false;

	/**
	 * Read when each posted event runs, so a listener set before delivery receives events queued
	 * earlier.
	 */
	private RobotPlayerListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private File playFile;
	/**
	 * Null until the first chunk after play or a seek, and null again after the end or an error.
	 */
	private InputStream in;
	/**
	 * Offset of the next byte to read; also the numerator of the progress value.
	 */
	private long sentBytes;
	/**
	 * Set at the first A0/01 reply so onStart fires once per session.
	 */
	private boolean started;
	/**
	 * Set once the empty end frame is sent; further A0/01 replies send nothing until a seek clears
	 * it.
	 */
	private boolean endSent;
	/**
	 * Incremented by play, stop and finish; callbacks compare it with the value they captured.
	 */
	private int session;

	private RobotLivePlayer() {
	}

	public static synchronized RobotLivePlayer getPlayer() {
		if (player == null) {
			player = new RobotLivePlayer();
		}
		return player;
	}

	public void setRobotPlayerListener(RobotPlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * 开始播放本地音频文件；正在播放时先停止上一首。
	 */
	public void play(String path) {
		// The previous file gets its stop frame and onStop before the new one starts.
		if (isStartPlay) {
			stop();
		}
		final File file = path == null ? null : new File(path);
		// A null path, a missing file or a directory ends here with onFileNotExist and no change
		// to the player's state.
		if (file == null || !file.isFile()) {
			LogMgr.e("RobotLivePlayer file not exist: " + path);
			notifyListener(new Event() {
				public void fire(RobotPlayerListener l) {
					l.onFileNotExist();
				}
			});
			return;
		}
		if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
			LogMgr.e("RobotLivePlayer no robot connected");
			notifyError(1, "no robot connected");
			return;
		}
		final int mySession;
		// Reset under the lock so a reply handler still running for the previous session cannot
		// read half-updated state.
		synchronized (this) {
			closeStream();
			playFile = file;
			sentBytes = 0;
			started = false;
			endSent = false;
			isStartPlay = true;
			mySession = ++session;
		}
		notifyListener(new Event() {
			public void fire(RobotPlayerListener l) {
				l.onTransforStart();
			}
		});
		// SendFileAsyncTask sends the file header; each robot reply arrives as a raw frame in
		// onSuccess.
		SendFileAsyncTask.getAsyncTask().play(GlobalConfig.APP_TYPE, GlobalConfig.MEDIA_FILE_TYPE_AUDIO,
				file.getAbsolutePath(), file.getName(), new SendFileAsyncTask.SendFileCallBack() {
					@Override
					public void onSuccess(byte[] data) {
						onRobotReply(mySession, data);
					}

					@Override
					public void onFailure(int errorType, String message) {
						// finish is true only for the current session, so a failure reported after
						// stop fires no onError.
						if (finish(mySession)) {
							notifyError(errorType, message);
						}
					}

					@Override
					public void updateProgress(float progress) {
						// Progress from SendFileAsyncTask, such as the 100 at A0/03, is passed on
						// only for the current session.
						if (isCurrent(mySession)) {
							notifyProgress((int) progress);
						}
					}
				});
	}

	/**
	 * 停止播放：通知机器人停止，恢复心跳监听。没有在播放时什么也不做。
	 */
	public void stop() {
		synchronized (this) {
			if (!isStartPlay) {
				return;
			}
			// Clearing the flag and bumping the session together makes every pending callback
			// stale.
			isStartPlay = false;
			session++;
			closeStream();
		}
		LogMgr.d("RobotLivePlayer stop");
		// Stop frame 1/0x12 with an empty payload; no reply is awaited.
		SendFileAsyncTask.getAsyncTask().sendAudioData2BrainD(new byte[0], 1, GlobalConfig.CMMD_OX12);
		restoreLink();
		notifyListener(new Event() {
			public void fire(RobotPlayerListener l) {
				l.onStop();
			}
		});
	}

	private void onRobotReply(int mySession, byte[] data) {
		// data[6] holds cmd2, so frames shorter than 7 bytes are dropped, as are replies for an
		// old session.
		if (data == null || data.length < 7 || !isCurrent(mySession)) {
			return;
		}
		int cmd2 = data[6];
		if (cmd2 == 0x01) {
			boolean first;
			synchronized (this) {
				first = !started;
				started = true;
			}
			if (first) {
				// onStart receives the file length in bytes.
				final int length = (int) playFile.length();
				notifyListener(new Event() {
					public void fire(RobotPlayerListener l) {
						l.onStart(length);
					}
				});
			}
			sendNextChunk(mySession);
		} else if (cmd2 == 0x04) {
			byte[] body = DataProcess.getData(data);
			long breakpoint = 0;
			if (body != null && body.length >= 8) {
				// Big-endian unsigned int from body bytes 4 to 7: bytes 00 00 08 00 give 2048.
				breakpoint = ((body[4] & 0xffL) << 24) | ((body[5] & 0xffL) << 16) | ((body[6] & 0xffL) << 8) | (body[7] & 0xffL);
			}
			// A stale session makes seek return false, and no chunk is sent.
			if (seek(mySession, breakpoint)) {
				sendNextChunk(mySession);
			}
		} else if (cmd2 == 0x02) {
			if (finish(mySession)) {
				// The heartbeat link is restored here before onError; the A0/03 path below does
				// not call restoreLink.
				restoreLink();
				notifyError(2, "robot refused the audio");
			}
		} else if (cmd2 == 0x03) {
			if (finish(mySession)) {
				// onTransforSuccess and onEnd run in one posted event, in that order.
				notifyListener(new Event() {
					public void fire(RobotPlayerListener l) {
						l.onTransforSuccess();
						l.onEnd();
					}
				});
			}
		}
	}

	/** 发下一段音频；发完了就发结束命令 1/4 */
	private void sendNextChunk(int mySession) {
		byte[] chunk = null;
		int progress;
		// Reading and counting happen under the lock so a concurrent seek or stop cannot move
		// sentBytes mid-read; the send itself happens after the lock is released.
		synchronized (this) {
			if (mySession != session || !isStartPlay || endSent) {
				return;
			}
			try {
				// After a seek to 2048 the new stream skips 2048 bytes before the next read.
				if (in == null) {
					in = new FileInputStream(playFile);
					skipFully(in, sentBytes);
				}
				byte[] buffer = new byte[CHUNK_SIZE];
				// A read may return fewer than 1024 bytes, so the chunk is copied to its exact
				// length.
				int read = in.read(buffer);
				if (read > 0) {
					chunk = new byte[read];
					System.arraycopy(buffer, 0, chunk, 0, read);
					sentBytes += read;
				}
			} catch (IOException e) {
				LogMgr.e("RobotLivePlayer read error: " + e);
				// A read error leaves chunk null, so it ends the stream with the 1/4 frame just
				// like end of file.
				closeStream();
			}
			if (chunk == null) {
				endSent = true;
				closeStream();
			}
			long total = playFile.length();
			// Capped at 99 so that only the robot's A0/03 brings 100: 3000 of 4000 bytes gives 75,
			// and an empty file gives 99.
			progress = total == 0 ? 99 : (int) Math.min(99, sentBytes * 100 / total);
		}
		if (chunk != null) {
			SendFileAsyncTask.getAsyncTask().sendAudioData2BrainD(chunk, 1, 3);
			notifyProgress(progress);
		} else {
			SendFileAsyncTask.getAsyncTask().sendAudioData2BrainD(new byte[0], 1, 4);
		}
	}

	private synchronized boolean seek(int mySession, long breakpoint) {
		if (mySession != session || !isStartPlay || playFile == null) {
			return false;
		}
		closeStream();
		// Clamped to the file: a breakpoint of 9000 on a 4000-byte file gives 4000, so the next
		// read hits end of file and sends 1/4.
		sentBytes = Math.max(0, Math.min(breakpoint, playFile.length()));
		// Cleared so a resume request that comes after the end frame sends data again.
		endSent = false;
		return true;
	}

	/** 播放时停掉的心跳监听与心跳恢复过来 */
	private void restoreLink() {
		// With DalmeliaService running, the link is handed back through SendFileAsyncTask.stop;
		// otherwise heartbeats resume directly.
		if (DalmeliaService.service != null) {
			SendFileAsyncTask.getAsyncTask().stop();
		} else {
			TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		}
	}

	private static void skipFully(InputStream in, long n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			// skip can move less than asked or nothing at end of file; the loop stops at the first
			// zero, leaving the position short.
			if (skipped <= 0) {
				break;
			}
			n -= skipped;
		}
	}

	private synchronized boolean isCurrent(int mySession) {
		return mySession == session && isStartPlay;
	}

	/** 结束本次播放；返回 true 表示确实是当前这次播放被结束 */
	private synchronized boolean finish(int mySession) {
		// Ends a session at most once, so only the first of A0/02, A0/03 or a failure notifies.
		if (mySession != session || !isStartPlay) {
			return false;
		}
		isStartPlay = false;
		session++;
		closeStream();
		return true;
	}

	/**
	 * Every caller holds the player's monitor; a close error is ignored and the field is cleared
	 * anyway.
	 */
	private void closeStream() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
			in = null;
		}
	}

	private void notifyProgress(final int progress) {
		notifyListener(new Event() {
			public void fire(RobotPlayerListener l) {
				l.onProgress(progress);
			}
		});
	}

	private void notifyError(final int type, final String message) {
		notifyListener(new Event() {
			public void fire(RobotPlayerListener l) {
				l.onError(type, message);
			}
		});
	}

	private interface Event {
		void fire(RobotPlayerListener l);
	}

	private void notifyListener(final Event event) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				RobotPlayerListener l = listener;
				if (l != null) {
					event.fire(l);
				}
			}
		});
	}
}
