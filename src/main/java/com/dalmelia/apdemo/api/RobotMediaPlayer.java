/*
 * Plays media on the robot through one shared player: it either uploads a local file and then
 * plays it, or plays a file already on the robot by name. The uploading and playing flags, the
 * media type, the file name and a session number are kept under the player's monitor. A finished
 * upload leads to sendPlayCommand, which registers feedbackCallback with UDPAsyncTask and sends
 * the UDP play command. onFeedback turns the robot's state byte into listener events. stop cancels
 * an upload or sends the stop command, and bumps the session so later upload callbacks are
 * ignored.
 */
package com.dalmelia.apdemo.api;

import android.os.Handler;
import android.os.Looper;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.enums.MediaTypeEnum;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * 机器人媒体播放：先把媒体文件传到机器人（mode "upload"），再让机器人播放它。
 * <p>
 * 上传走机器人连接的文件传输（脑D：TCPAsyncTask.sendFile2BrainD，其它：TCPAsyncTask.sendFileMessage），
 * appType = GlobalConfig.APP_TYPE，文件类型 = MediaTypeEnum 的值。其它 mode 表示文件已在机器人上，直接播放
 * （按文件名）。
 * <p>
 * 播放命令走 UDP，发到 GlobalConfig.ROBOT_IP:9999（本地 9999 接收），帧见 DataProcess：
 * <ul>
 * <li>播放 0x11/0x11（GlobalConfig.CMMD_OX11），负载 [媒体类型][UTF-8 文件名]</li>
 * <li>停止 0x11/0x12（GlobalConfig.CMMD_OX12），负载同上</li>
 * <li>机器人反馈 0xF0/0x11，负载 [状态]：1 开始播放，2 播放完毕，0 播放失败（如机器人上没有该文件）；
 * 0xF0/0x12：已停止</li>
 * </ul>
 * 所有 RobotPlayerListener 回调都在主线程。
 */
public class RobotMediaPlayer {

	/**
	 * cmd1 of both the play and the stop command.
	 */
	private static final int CMD_BASE = 0x11;
	/**
	 * cmd1 of robot feedback, compared as an unsigned byte.
	 */
	private static final int CMD_FEEDBACK = 0xF0;

	private static RobotMediaPlayer player;

	private RobotPlayerListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * At most one of these is true after play; stop clears both.
	 */
	private boolean uploading;
	private boolean playing;
	/**
	 * Kept after play so stop's 0x12 command carries the same type and name as the play command.
	 */
	private int mediaType;
	private String fileName;
	/**
	 * Incremented by play and stop; upload callbacks compare it with the value they captured.
	 */
	private int session;

	/**
	 * One shared instance, so adding and removing refer to the same object; UDP failures are
	 * ignored.
	 */
	private final UDPAsyncTask.UDPResultCallback feedbackCallback = new UDPAsyncTask.UDPResultCallback() {
		@Override
		public void onSuccess(InetAddress ip, int port, byte[] data) {
			onFeedback(data);
		}

		@Override
		public void onFailure(String e) {
		}
	};

	private RobotMediaPlayer() {
	}

	public static synchronized RobotMediaPlayer getPlayer() {
		if (player == null) {
			player = new RobotMediaPlayer();
		}
		return player;
	}

	public void setRobotPlayerListener(RobotPlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * @param type 媒体类型
	 * @param mode "upload"：先上传本地文件再播放；其它：播放机器人上已有的同名文件
	 * @param path 本地文件路径
	 */
	public void play(MediaTypeEnum type, String mode, String path) {
		// Any earlier upload or playback is ended first, with onStop if one was active.
		stop();
		final File file = path == null ? null : new File(path);
		boolean upload = "upload".equals(mode);
		// Without "upload" the file need not exist locally; only its name is used, so
		// "/x/song.mp3" plays "song.mp3".
		if (file == null || (upload && !file.isFile())) {
			LogMgr.e("RobotMediaPlayer file not exist: " + path);
			notifyListener(new Event() {
				public void fire(RobotPlayerListener l) {
					l.onFileNotExist();
				}
			});
			return;
		}
		if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
			notifyError(1, "no robot connected");
			return;
		}
		final int mySession;
		synchronized (this) {
			mySession = ++session;
			mediaType = type.getValue();
			fileName = file.getName();
			uploading = upload;
			// Direct play counts as playing at once, so feedback is accepted.
			playing = !upload;
		}
		if (!upload) {
			// Direct play skips onTransforStart and the upload.
			sendPlayCommand();
			return;
		}
		notifyListener(new Event() {
			public void fire(RobotPlayerListener l) {
				l.onTransforStart();
			}
		});
		SendFileAsyncTask.SendFileCallBack callBack = new SendFileAsyncTask.SendFileCallBack() {
			@Override
			public void onSuccess(byte[] data) {
				synchronized (RobotMediaPlayer.this) {
					// Callbacks from an upload that was stopped or replaced are dropped.
					if (mySession != session || !uploading) {
						return;
					}
					uploading = false;
					playing = true;
				}
				notifyListener(new Event() {
					public void fire(RobotPlayerListener l) {
						l.onTransforSuccess();
					}
				});
				sendPlayCommand();
			}

			@Override
			public void onFailure(int errorType, String message) {
				synchronized (RobotMediaPlayer.this) {
					if (mySession != session || !uploading) {
						return;
					}
					uploading = false;
				}
				notifyError(errorType, message);
			}

			@Override
			public void updateProgress(float progress) {
				synchronized (RobotMediaPlayer.this) {
					if (mySession != session || !uploading) {
						return;
					}
				}
				final int p = (int) progress;
				notifyListener(new Event() {
					public void fire(RobotPlayerListener l) {
						l.onProgress(p);
					}
				});
			}
		};
		// Brain D robots get the file over the command channel with its name; others over the file
		// channel, with the name taken from the path.
		int robotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
		if (RobotClass.isBranDRobot(robotType)) {
			TCPAsyncTask.getAsyncTask().sendFile2BrainD(GlobalConfig.APP_TYPE, mediaType, file.getAbsolutePath(),
					fileName, callBack);
		} else {
			TCPAsyncTask.getAsyncTask().sendFileMessage(GlobalConfig.APP_TYPE, mediaType, file.getAbsolutePath(),
					callBack);
		}
	}

	/**
	 * 停止：上传中则取消传输，播放中则让机器人停止播放。什么都没做时不回调。
	 */
	public void stop() {
		boolean wasUploading;
		boolean wasPlaying;
		synchronized (this) {
			// Read and cleared in one step so a concurrent play or feedback sees either the old
			// state or the new one.
			wasUploading = uploading;
			wasPlaying = playing;
			uploading = false;
			playing = false;
			session++;
		}
		if (!wasUploading && !wasPlaying) {
			return;
		}
		if (wasUploading) {
			// Only one of cancel or stop command is sent: an upload had not reached the play
			// stage.
			TCPAsyncTask.getAsyncTask().cancelSendFile(null);
		} else {
			sendCommand(GlobalConfig.CMMD_OX12);
			removeFeedbackCallback();
		}
		notifyListener(new Event() {
			public void fire(RobotPlayerListener l) {
				l.onStop();
			}
		});
	}

	private void sendPlayCommand() {
		UDPAsyncTask.getAsyncTask().addUDPResultCallback(feedbackCallback);
		sendCommand(GlobalConfig.CMMD_OX11);
	}

	private void sendCommand(int cmd2) {
		byte[] name;
		int type;
		synchronized (this) {
			// Payload is the type byte then the UTF-8 name: type 2 with "a.mp3" gives 6 bytes; a
			// null name leaves only the type byte.
			name = fileName == null ? new byte[0] : fileName.getBytes(Charset.forName("UTF-8"));
			type = mediaType;
		}
		byte[] payload = new byte[name.length + 1];
		payload[0] = (byte) type;
		System.arraycopy(name, 0, payload, 1, name.length);
		LogMgr.d("RobotMediaPlayer command 0x11/" + Integer.toHexString(cmd2) + " " + fileName);
		// The control port serves both as the robot's port and the local receive port; the frame
		// carries the connected robot type.
		UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(GlobalConfig.ROBOT_IP, GlobalConfig.UDP_CONTROL_PORT,
				GlobalConfig.UDP_CONTROL_PORT, payload, ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(),
				CMD_BASE, cmd2);
	}

	private void onFeedback(byte[] data) {
		// In these frames data[5] is cmd1 and data[6] is cmd2; shorter or non-feedback frames are
		// dropped.
		if (data == null || data.length < 7 || (data[5] & 0xff) != CMD_FEEDBACK) {
			return;
		}
		int cmd2 = data[6] & 0xff;
		if (cmd2 == GlobalConfig.CMMD_OX11) {
			byte[] body = DataProcess.getData(data);
			// A missing body counts as state 0, so it is reported as a failure.
			int state = body != null && body.length > 0 ? body[0] : 0;
			final int type;
			synchronized (this) {
				// Feedback is ignored when not playing, e.g. after stop or after a final state.
				if (!playing) {
					return;
				}
				type = mediaType;
				// Any state other than 1 ends playback, so later feedback is dropped.
				if (state != 1) {
					playing = false;
				}
			}
			if (state == 1) {
				notifyListener(new Event() {
					public void fire(RobotPlayerListener l) {
						// onStart receives the media type here, not a file length.
						l.onStart(type);
					}
				});
			} else if (state == 2) {
				removeFeedbackCallback();
				notifyListener(new Event() {
					public void fire(RobotPlayerListener l) {
						l.onEnd();
					}
				});
			} else {
				// State 0 or any unknown value goes to onError with the state as its type.
				removeFeedbackCallback();
				notifyError(state, "robot cannot play the file");
			}
		}
	}

	/** 在主线程里注销（UDPAsyncTask 通知监听时不能在同一遍历里删除） */
	private void removeFeedbackCallback() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				UDPAsyncTask.getAsyncTask().removeUDPResultCallback(feedbackCallback);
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
		// Events are posted to the main looper in call order; the listener is read at delivery
		// time.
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
