/*
 * Sends files from the app to a connected robot through one shared instance, over two paths that
 * use the same set of fields. On the channel path (the sendFile overloads and checkFileExist),
 * connectHandler opens the file channel if it is closed, a header frame goes out, and then
 * TCP_BAG_MAX_SIZE chunks follow, each pulled by a completed write in onSendMessageSuccess, ending
 * with an end command. On the heartbeat path (sendFile2C0, checkBrainDFileExist, play), a header
 * goes out and each robot reply then brings one 1024-byte chunk. doProcessFileTransforResp parses
 * those replies, and a one-second timer resends or fails when the replies stop. Results, failures
 * and progress reach the caller's SendFileCallBack mostly through handler on the main thread.
 */
package com.dalmelia.apdemo.control;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.HandlerUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ClientDataProcess.SendMessageSuccess so that a completed channel write can trigger
 * the next chunk. Implements FileHandler.TCPConnectState so that the file channel opening starts
 * the pending request and the channel closing reports a failure.
 */
public class SendFileAsyncTask  implements ClientDataProcess.SendMessageSuccess, FileHandler.TCPConnectState  {
	
	/**
	 * Created lazily by getAsyncTask. Every caller shares this one instance and its transfer
	 * fields, so starting a new transfer overwrites the state of any transfer still running.
	 */
	private static SendFileAsyncTask asyncTask;
	
	/**
	 * Bytes of sendFile2C0 already sent in 1/3 frames, reset to 0 by the 1/1 header. When it
	 * equals the file length, the next 1/3 step sends the 1/4 end command instead of reading.
	 */
	private int byteOffset = 0;
	
	/**
	 * The public entry points set these action values, and they steer reply handling.
	 * ACTION_CHECK_FILE makes sendFileMessage send the check command. ACTION_PLAY_AUDIO hands
	 * 0x01, 0x02 and 4 replies to the callback. onSendMessageSuccess streams content only when the
	 * action is neither of the other two.
	 */
	private static int ACTION_SEND_FILE = 0;
	
	private static int ACTION_CHECK_FILE = 1;

	private static int ACTION_PLAY_AUDIO = 2;

	/**
	 * The comparison is strict. sendCommand asks for a resumable (cmd2 5) or forced (cmd2 6)
	 * header only when the reported version is greater than this value, and uses a plain cmd2 1
	 * otherwise. pauseSendFile and cancelSendFile only log at or below it and still send their
	 * command.
	 */
	private static int BREAKPOINT_VERSION = 522; //高于此版本的大脑支持断点续传、暂停和取消
 
	private int action = ACTION_SEND_FILE;
	
	/**
	 * The first call runs the private constructor, which installs handler's dispatcher and
	 * registers this instance with FileHandler for channel events. Later calls return the same
	 * object.
	 */
	public static SendFileAsyncTask getAsyncTask(){
		
		if (asyncTask == null) {
			
			asyncTask = new SendFileAsyncTask();
		}
		
		return asyncTask;
	}

	/**
	 * init() creates this background thread together with connectHandler, so connection building
	 * runs off the main looper.
	 */
	private HandlerThread	handlerThread;

	private Handler			connectHandler;
	
	/** 文件发送接口 */
	public interface SendFileCallBack{
		
		/**
		 * Receives a robot reply frame, mostly through handler on the main thread. Audio replies
		 * and the 0x08 reply are passed on directly from the reply callback.
		 */
		public void onSuccess(byte[] data);

		/**
		 * errorType values used here: 1 channel closed, 2 send failure or CRC error, 3 local file
		 * missing, 4 robot storage too small, 5 end command failed, 8 no response or bad format, 9
		 * timeout, 21 a 0x02 reply with kind 1. The watchdog calls this directly on its timer
		 * thread.
		 */
		public void onFailure(int errorType,String message);
		
		/**
		 * Receives whole percentages. The sending code caps progress at 99, and only the robot's
		 * completion reply reports 100.
		 */
		public void updateProgress(float progress);
		
	}
	
	/** 发送文件回调接口 */

	private SendFileCallBack callBack;

    /**
     * Read buffer of TCP_BAG_MAX_SIZE bytes that sendFileContent fills; sendFileSecond allocates
     * it before the first read.
     */
    private byte[] bs;
    
    /**
     * File sent on the heartbeat path. sendFile2C0, checkBrainDFileExist and play set it; release
     * clears it, and so does a missing file. sendData2C0 reads 1/3 chunks only while both this and
     * in are non-null.
     */
    private File sendFile2C0;
	
	/**
	 * Shared reply handler for every frame that sendData2C0 sends and for the check command. A
	 * reply goes to doProcessFileTransforResp. A send failure cancels the pending code 4 timeout
	 * and reports type 2.
	 */
	private TCPResultCallback sendFileCallBack = new TCPResultCallback() {

        @Override
        public void onSuccess(byte[] data) {
            LogMgr.d("TCP :############################");
            doProcessFileTransforResp(data);
        }

        @Override
        public void onFailure(String string) {
            LogMgr.d("#### sendFileMsg onFailure string:" + string);
            handler.removeMessages(4);
            sendFailure(2, string);
        }
    };

	/**
	 * Private, so instances come only from getAsyncTask. The dispatcher is installed before this
	 * object is handed to FileHandler.
	 */
	private SendFileAsyncTask() {
		setHandler();
		FileHandler.setTCPConnectState(this);
	}

	/**
	 * Chunk counter for the channel path; sendFileContent reports progress as i * 100 / max. With
	 * a breakpoint, it starts at breakpoint / TCP_BAG_MAX_SIZE.
	 */
	private int              i;
	/**
	 * Open stream over the file being sent on either path. release, stopSendFile, the 1/4 step, or
	 * the last channel chunk closes it.
	 */
	private FileInputStream	 in;
	/**
	 * Number of whole chunks in the channel-path file; 0 when the file is smaller than one chunk.
	 */
	private int              max;
	/**
	 * File size recorded whenever a header is built. getRobotResidualSpace compares it, in whole
	 * MiB, against the robot's free space.
	 */
	private int              fileLength;
	
	/**
	 * Gate for channel-path content. It is set true when content starts and false when a header is
	 * sent, when the end command goes out, and on pause or cancel. onSendMessageSuccess sends the
	 * next chunk only while it is true.
	 */
	private boolean  sendSuccess;
	
	/**
	 * A non-zero length makes sendFileMessage send the in-memory fileBuffer instead of reading
	 * filePath.
	 */
	private int     length,type,fileForm;
	
	private String filePath,fileName;
	
	/**
	 * Last percentage passed to updateProgress.
	 */
	private int progress = 0;
	
	/**
	 * This handler posts to the main looper, so callbacks sent through it run on the main thread.
	 * Codes: 1 success, 2 failure, 3 progress, 4 timeout, 5 resume chunks, 6 repeat the last
	 * command (a 1/3 repeats the chunk it sent).
	 */
	HandlerUtils handler = new HandlerUtils(Looper.getMainLooper());
	/**
	 * Resends the watchdog has made since the last reply. After two resends, the third silent
	 * interval stops the transfer.
	 */
	private int retries = 0;
	/**
	 * Per-retry wait in milliseconds for the watchdog: 10000 after a 1/1 header and 5000 after any
	 * reply. The n-th resend fires once the silence reaches timeOut * n.
	 */
	private int timeOut = 6000;
	/**
	 * Time of the last reply or sent chunk. The watchdog reads it; startUpgreadTimer and
	 * updateReceivedTime reset it.
	 */
	private long lastResponseTime;
    private TimerTask timerTask;
    private Timer timer;
    /**
     * When the robot supports resume, sendCommand uses this to send cmd2 6 instead of 5.
     */
    private boolean isCompelRetransmission;


	
	/**
	 * Creates the connect thread and handler only when both are null, so repeated calls do
	 * nothing. It must run before any entry point finds the file channel closed, because that path
	 * posts to connectHandler.
	 */
	public void init() {
		if (handlerThread == null &&  connectHandler == null) {
			handlerThread = new HandlerThread("CopyOfSendFileAsyncTask");
			handlerThread.start();
			connectHandler = new Handler(handlerThread.getLooper()){
				@Override
				public void handleMessage(Message msg) {
				    // 0x01 builds a file channel connection to GlobalConfig.ROBOT_IP and 0x02
				    // builds a MessageThread connection, each with a new object on this thread.
				    // Other codes fall through to the default handling.
				    switch (msg.what) {//根据不同的连接再进行切换
                        case 0x01:
                            FileThread fileThread = new FileThread(GlobalConfig.ROBOT_IP);
                            fileThread.buildConnect();
                            break;
                        case 0x02:
                            MessageThread messageThread =new MessageThread(GlobalConfig.ROBOT_IP);
                            messageThread.buildConnect();
                            break;

                        default:
                            break;
                    }
					super.handleMessage(msg);
				}
			};
		}
	}

    /**
     * C0 升级文件
     * @param fileForm
     * @param filePath
     * @param type
     * @param fileName
     * @param isCompelRetransmission
     */
    public void sendFile(int type, int fileForm, String filePath, String fileName, boolean isCompelRetransmission, SendFileCallBack callBack){
        this.action = ACTION_SEND_FILE;
        LogMgr.d("#### sendFileCallBack setAction action =" + action);
        this.type = type;
        this.fileForm = fileForm;
        this.filePath = filePath;
        this.fileName = fileName;
        this.length = 0; // the file, not a buffer of an earlier sendFile(byte[], ...)
        // A null callBack keeps the listener already set, for example one given through
        // setSendFileCallback.
        if (callBack != null) {
            this.callBack = callBack;
        }
        this.isCompelRetransmission = isCompelRetransmission;
        // When the file channel is closed, this posts a connect request to connectHandler and
        // channelActiveTCP sends once it is up. init() must have run first, because connectHandler is
        // created only there.
        if (! FileThread.isOpen() )
            connectHandler.sendEmptyMessage(0x01);
        else
            sendFileMessage();
    }

	/**
	 * C0 检查文件是否存在
	 * @param fileForm
	 * @param filePath
	 * @param type
	 * @param fileName
	 * @param isCompelRetransmission
	 */
	public void checkFileExist(int type,int fileForm,String filePath,String fileName,boolean isCompelRetransmission, SendFileCallBack callBack) {
		// Same setup as sendFile, but ACTION_CHECK_FILE makes the open channel carry a 1/8 check
		// command instead of content.
		this.action = ACTION_CHECK_FILE;
        LogMgr.d("#### sendFileCallBack setAction action =" + action);
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		if (callBack != null) {
			this.callBack = callBack;
		}
		this.isCompelRetransmission = isCompelRetransmission;
        if (! FileThread.isOpen() )
            connectHandler.sendEmptyMessage(0x01);
        else
            sendCheckFileExistCmmd();
	}
	
	
	/**
	 * C0 升/降级
	 * @param fileForm
	 * @param filePath
	 * @param type
	 * @param fileName
	 * @param isCompelRetransmission
	 */
	public void sendFile2C0(int type,int fileForm,String filePath,String fileName,boolean isCompelRetransmission, SendFileCallBack callBack) {
		sendFile2C0 = new File(filePath);
		// A missing file fails with type 3 (to this callBack) before any other transfer state is changed.
		if (callBack != null) this.callBack = callBack;
		if (!sendFile2C0.exists()) {
			sendFailure(3, "文件不存在");
			sendFile2C0 = null;
			TaskManager.getTaskManager().endTask();
		} else{
			this.action = ACTION_SEND_FILE;
	        LogMgr.d("#### sendFileCallBack setAction action =" + action);
			this.type = type;
			this.fileForm = fileForm;
			this.filePath = filePath;
			this.fileName = fileName;
			if (callBack != null) {
				this.callBack = callBack;
			}
			this.isCompelRetransmission = isCompelRetransmission;
			// Clearing the write listener stops completed channel writes from pulling chunks.
			// Keep-alive listening stays cancelled until stop, stopSendFile, a failure or a result
			// restores it.
			ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
			TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
			// Sends the 1/1 header and opens the stream. doProcessFileTransforResp then drives the
			// chunks one reply at a time, while startUpgreadTimer watches for silence.
			sendData2C0(1, 1);
			startUpgreadTimer();
            // Only the types in isBrainDUpdateCmd show the upgrade dialog, after the scan activity
            // has been told to close.
            if(isBrainDUpdateCmd(type)){
                ScanQRAsyncTask.getAsyncTask().closeUpgradeDialog(ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY);
                ScanQRAsyncTask.getAsyncTask().showUpgradeDialog();
            }
		}

	}

	/**
	 * Replaces callBack, and null is accepted; setSendFileListener does the same.
	 */
	public void setSendFileCallback(SendFileCallBack listener){
        callBack = listener;
	}

    /**
     * 恢复心跳监听，关闭定时器和文件流
     */
    public void stopSendFile() {
        // Ends a heartbeat-path transfer from outside. It restores keep-alive listening, stops the
        // watchdog and closes the stream, but leaves sendFile2C0 and the other fields set.
        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
        closeUpgreadTimer();
        try {
            if(in != null){
                in.close();
                in = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * C0 检测升级文件是否存在<br>
	 * 此处的callBack用于接收返回
	 * @param fileForm
	 * @param filePath
	 * @param type
	 * @param fileName
	 */
	public void checkBrainDFileExist(int type,int fileForm,String filePath,String fileName, SendFileCallBack callBack) {
		sendFile2C0 = new File(filePath);
		if (callBack != null) this.callBack = callBack; // a missing file's failure 3 goes to this callBack
		if (!sendFile2C0.exists()) {
			sendFailure(3, "文件不存在");
			sendFile2C0 = null;
		} else {
			this.action = ACTION_CHECK_FILE;
	        LogMgr.d("#### sendFileCallBack setAction action =" + action);
			this.type = type;
			this.fileForm = fileForm;
			this.filePath = filePath;
			this.fileName = fileName;
			if (callBack != null) {
				this.callBack = callBack;
			}
			this.isCompelRetransmission = false;
			ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
			TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
			// A 1/8 command carries the same header as 1/1, but no stream is opened.
			// doProcessFileTransforResp delivers the robot's 7 or 0x08 reply as success.
			sendData2C0(1, 8);
			startUpgreadTimer();
		}
	}

    /**
     * C0 音频播放/停止播放
     * @param fileForm
     * @param filePath
     * @param type
     * @param fileName
     */
    public void play(int type,int fileForm,String filePath,String fileName, SendFileCallBack callBack) {
        sendFile2C0 = new File(filePath);
        if (callBack != null) this.callBack = callBack; // a missing file's failure 3 goes to this callBack
        if (!sendFile2C0.exists()) {
            sendFailure(3, "文件不存在");
            sendFile2C0 = null;
        } else{
            this.action = ACTION_PLAY_AUDIO;
            LogMgr.d("#### sendFileCallBack setAction action =" + action);
            this.type = type;
            this.fileForm = fileForm;
            this.filePath = filePath;
            this.fileName = fileName;
            if (callBack != null) {
                this.callBack = callBack;
            }
            this.isCompelRetransmission = false;
            ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
            TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
            // Uses the same 1/1 header as an upload, but with ACTION_PLAY_AUDIO a 0x01 reply goes
            // to the callback and stops the watchdog instead of pulling chunks.
            sendData2C0(1, 1);
            startUpgreadTimer();
        }

    }

    /**
     * 关闭音频播放时，进行一些初始化的动作
     */
    public void stop(){
        // Also asks the service to restart heartbeats to ROBOT_IP. The watchdog calls this after
        // its third miss.
        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
        DalmeliaService.service.pullUpHeartBeat(GlobalConfig.ROBOT_IP);
        closeUpgreadTimer();
    }

    /**
     * Type codes treated as brain updates. Only these show the upgrade dialog in sendFile2C0 or
     * close it in the handler's result codes.
     */
    private boolean isBrainDUpdateCmd(int type) {
        return type == 10 || type == 14 || type == 15 || type == 16 || type == 17 || type == 18 || type == 19
                || type == 20 || type == 21 || type == 22;
    }

	/**
	 * Same as the overload that takes a callback, but it always keeps the current callBack.
	 */
	public void sendFile(int type,int fileForm,String filePath,String fileName,boolean isCompelRetransmission){
		this.action = ACTION_SEND_FILE;
        LogMgr.d("#### sendFileCallBack setAction action =" + action);
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		this.length = 0;
		this.isCompelRetransmission = isCompelRetransmission;
        if (! FileThread.isOpen() )
            connectHandler.sendEmptyMessage(0x01);
        else
    		sendFileMessage();
	}



	/**
	 * Failure delivery, the 0x08 reply and watchdog failures also call this with null, so a caller
	 * has to set the listener again for each transfer.
	 */
	public void setSendFileListener(SendFileCallBack listener){
        callBack = listener;
	}
	
	/**
	 * Sends a prepared buffer. Its first length + 10 bytes are the header, the value
	 * DataProcess.bytesToInt4 reads at offset 2 is the content size, and the content is at the
	 * end. type, fileForm and filePath are left unchanged.
	 */
	public void sendFile(byte[] fileBuffer,int length, SendFileCallBack callBack){
		this.action = ACTION_SEND_FILE;
		LogMgr.d("#### sendFileCallBack setAction action =" + action);
		this.fileBuffer = fileBuffer;
		if (callBack != null) {
			this.callBack = callBack;
		}
		this.length = length;
        if (! FileThread.isOpen() )
            connectHandler.sendEmptyMessage(0x01);
        else
    		sendFileMessage();
	}
	
	
	
	/**
	 * Runs directly when the channel is open, and from channelActiveTCP once it opens. It picks
	 * the check command for ACTION_CHECK_FILE, the buffer path when length is non-zero, and the
	 * file header otherwise.
	 */
	public void sendFileMessage() {
        LogMgr.d(">>>> sendFileMessage 1");
		if(action == ACTION_CHECK_FILE){
            LogMgr.d(">>>> sendFileMessage ACTION_CHECK_FILE");
			sendCheckFileExistCmmd();
		}else{
            LogMgr.d(">>>> sendFileMessage length = " + length);
			if(length != 0){
				sendFileFirst(fileBuffer,length);
			}else{
				sendFileFirst();
			}
		}
	}
	

	/**
	 * Sends the first length + 10 bytes as a 1/1 header under a 10-second code 4 timeout. Only a
	 * 0xa0 0x01 reply continues; any other reply leaves that timeout running.
	 */
	private void sendFileFirst(final byte[] bs,int length) {
		// The buffer's chunks go out in one loop, so no write completion may pull a file's chunk.
		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
		handler.sendEmptyMessageDelayed(4, 10*1000);
		byte [] first = new byte[length + 10];
		System.arraycopy(bs, 0, first, 0, length + 10);
		LogMgr.d("first:" + Utils.bytesToString(first, first.length));
		startSendFile(first,1,1, new TCPResultCallback() {
			
			@Override
			public void onSuccess(byte[] data) {
				// Throughout this class, byte 5 of a reply frame must be 0xa0 and byte 6 holds the
				// reply code.
				if(data != null && data[5] == (byte) 0xa0 && data[6] == 0x01 ){
					LogMgr.d("第一次返回数据data:" + Utils.bytesToString(data, data.length));
					handler.removeMessages(4);
					sendFileSecond(bs);
				}
			}
			
			@Override
			public void onFailure(String string) {
				handler.removeMessages(4);
				sendFailure(2, string);
			}
		});
	}
	
	/**
	 * Copies the last fileLength bytes of the buffer as content. The whole content is written in
	 * one call without waiting for write completions, and sendFileThird then sends the end
	 * command.
	 */
	private void sendFileSecond(byte[] bs) {
        sendSuccess = true; // until a pause or cancel clears it
        int fileLength = DataProcess.bytesToInt4(bs, 2);
		final byte[] second = new byte[fileLength];
		System.arraycopy(bs, bs.length - fileLength, second, 0, fileLength);
		// Content is sent in 10240-byte pieces, so 25000 bytes go as 10240, 10240 and 4520, then
		// the end command. Sending stops once sendSuccess is false.
		if(second.length > GlobalConfig.TCP_BAG_MAX_SIZE){
			for (int i = 0; i < (second.length / GlobalConfig.TCP_BAG_MAX_SIZE); i++) {
				if(!sendSuccess){
					return;
				}
				byte[] b = new byte[GlobalConfig.TCP_BAG_MAX_SIZE];
				System.arraycopy(second, i*GlobalConfig.TCP_BAG_MAX_SIZE, b, 0, GlobalConfig.TCP_BAG_MAX_SIZE);
				startSendFile(b, 1, 3, null);
			}
			if(second.length % GlobalConfig.TCP_BAG_MAX_SIZE > 0 && sendSuccess){
				byte[] b = new byte[second.length % GlobalConfig.TCP_BAG_MAX_SIZE];
				System.arraycopy(second, second.length - second.length%GlobalConfig.TCP_BAG_MAX_SIZE, b, 0, second.length % GlobalConfig.TCP_BAG_MAX_SIZE);
				startSendFile(b, 1, 3, null);
			}
		}else{
			startSendFile(second, 1, 3, null);
		}
		// If sendSuccess was cleared after the whole chunks, sendFileThird only logs. The early
		// return inside the loop skips this call entirely.
		sendFileThird();
	}
	
	/**
	 * Builds the channel-path header: byte 0 type, byte 1 fileForm, bytes 2-5 the file length,
	 * bytes 6-9 its CRC32, then the name in the platform's default charset, so a 7-byte name gives
	 * a 17-byte header. This object becomes the write listener here, so completed writes can pull
	 * chunks once sendSuccess turns true.
	 */
	private void sendFileFirst() {
        ClientDataProcess.getDataProcess().setOnSendMessageSuccess(this);
        final File file = new File(filePath);
        if (!file.exists()) {
            sendFailure(3, "本地文件不存在");
        } else {
            handler.removeMessages(4);
            handler.sendEmptyMessageDelayed(4, 10 * 1000);
            // Cleared so that completed header writes do not start content before the robot has
            // answered.
            sendSuccess = false;
            byte[] first = new byte[fileName.getBytes().length + 10];
            first[0] = (byte) type;
            first[1] = (byte) fileForm;
            fileLength = (int) file.length();
            byte[] _fileLength = DataProcess.intToByteArray(fileLength);
            System.arraycopy(_fileLength, 0, first, 2, 4);
            int fileCRC = (int) FileUtils.getCRC32(file);
            byte[] _fileCRC = DataProcess.intToByteArray(fileCRC);
            System.arraycopy(_fileCRC, 0, first, 6, 4);
            byte[] fileNameBytes = fileName.getBytes();
            System.arraycopy(fileNameBytes, 0, first, 10, fileNameBytes.length);
            sendCommand(first);
        }
    }

	/**
	 * Same header layout as sendFileFirst, sent as a 1/8 check command with the write listener
	 * cleared. The reply goes through doProcessFileTransforResp, whose 7 and 0x08 branches report
	 * to the callback.
	 */
	public void sendCheckFileExistCmmd() {
		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
		final File file = new File(filePath);
		if (!file.exists()) {
			sendFailure(3, "本地文件不存在");
		} else {
			handler.sendEmptyMessageDelayed(4, 10 * 1000);
			sendSuccess = false;
			byte[] first = new byte[fileName.getBytes().length + 10];
			first[0] = (byte) type;
			first[1] = (byte) fileForm;
			fileLength = (int) file.length();
            byte[] _fileLength = DataProcess.intToByteArray(fileLength);
			System.arraycopy(_fileLength, 0, first, 2, 4);
			int fileCRC = (int) FileUtils.getCRC32(file);
            byte[] _fileCRC = DataProcess.intToByteArray(fileCRC);
			System.arraycopy(_fileCRC, 0, first, 6, 4);
			byte[] fileNameBytes = fileName.getBytes();
			System.arraycopy(fileNameBytes, 0, first, 10, fileNameBytes.length);
			sendCheckFileCommand(first);
		}
	}
	
	
    /**
     * Last command passed to sendData2C0. Handler code 6 replays it, and for 1/3 it resends
     * buffer4C0 instead of reading a new chunk.
     */
    int mCmd1,mCmd2;
	/** 按命令发送文件信息、文件数据或结束命令
	 * @param cmd1
	 * @param cmd2*/
	private void sendData2C0(int cmd1, int cmd2) {
		mCmd1 = cmd1;
		mCmd2 = cmd2;
        // Every call restarts a 30-second code 4 timeout, separate from the one-second watchdog.
        handler.removeMessages(4);
        handler.sendEmptyMessageDelayed(4, 30 * 1000);
		// 1/1 writes the length and CRC32 high byte first, so a length of 0x00012345 becomes 00 01
		// 23 45 at bytes 2-5.
		if(cmd1 == 1 && cmd2 == 1){
            timeOut = 10000;
            final File file = new File(filePath);
            byte[] first = new byte[fileName.getBytes().length + 10]; //第一次发送e命令的时候需要发送文件信息
            fileLength = (int) file.length();
            int fileCRC = (int) FileUtils.getCRC32(file);
            first[0] = (byte) type;
            first[1] = (byte) fileForm;
            byte[] _fileLength = {((byte) ((fileLength >> 24) & 0xFF)), ((byte) ((fileLength >> 16) & 0xFF)), ((byte) ((fileLength >> 8) & 0xFF)), ((byte) ((fileLength >> 0) & 0xFF))};
            System.arraycopy(_fileLength, 0, first, 2, 4);
            byte[] _fileCRC = {((byte) ((fileCRC >> 24) & 0xFF)), ((byte) ((fileCRC >> 16) & 0xFF)), ((byte) ((fileCRC >> 8) & 0xFF)), ((byte) ((fileCRC >> 0) & 0xFF)),};
            System.arraycopy(_fileCRC, 0, first, 6, 4);
            byte[] fileNameBytes = fileName.getBytes();
            System.arraycopy(fileNameBytes, 0, first, 10, fileNameBytes.length);
            LogMgr.d("#### 发送 0x01,0x01 命令 data = " + Utils.bytesToString(first));
            try {
                // The stream is opened before the header goes out, as the robot's reply may come
                // back at once. Chunks are read from it only when a 0x01 reply triggers 1/3.
                bs = new byte[GlobalConfig.TCP_BAG_MAX_SIZE];
                byteOffset = 0;
                in = new FileInputStream(sendFile2C0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                LogMgr.e("没有找到文件：" + e);
                sendFailure(3, "文件不存在");
            }
            updateProgress(0);
            sendFileData2C0(first, cmd1, cmd2, sendFileCallBack);
        }else if(cmd1 == 1 && cmd2 == 3){
            // Example with a 2500-byte file: replies pull chunks of 1024, 1024 and 452 bytes,
            // which brings byteOffset to 2500, and the next step sends 1/4 instead.
            // Utils.getPorgress computes progress, which is held at 99 until the 0x03 reply.
            if (sendFile2C0 != null && in != null) {
                try {
                    long fileMaxLength = sendFile2C0.length();
                    if (byteOffset == fileMaxLength) {
                        updateProgress(99);
                        sendData2C0(1, 4);
                    } else{
                        int byteCount = 1024;
                        buffer4C0 = new byte[byteCount];
                        int reallyReadLength = in.read(buffer4C0);
                        if (reallyReadLength < byteCount) { //最后一帧
                            if (reallyReadLength > 0) {
                                byte[] endBytes = new byte[reallyReadLength];
                                System.arraycopy(buffer4C0, 0, endBytes, 0, reallyReadLength);
                                sendFileData2C0(buffer4C0 = endBytes, cmd1, cmd2, sendFileCallBack);
                            } else {
                                // A read of 0 or -1 adds nothing to byteOffset and sends no frame.
                                reallyReadLength = 0;
                            }
                        } else {
                            sendFileData2C0(buffer4C0, cmd1, cmd2, sendFileCallBack);
                        }
                        byteOffset += reallyReadLength;
                        int progress = Utils.getPorgress(byteOffset, fileMaxLength);
                        if (progress > 99) {
                            progress = 99;
                        }
                        updateProgress(progress);
                        // A sent chunk counts as activity for the watchdog, so silence is measured
                        // from the last chunk as well as from the last reply.
                        updateReceivedTime();
                    }
                } catch (FileNotFoundException e) {
                    sendFailure(3, "文件不存在");
                    e.printStackTrace();
                    LogMgr.e("没有找到文件：" + e + " filePath = " + filePath);
                } catch (IOException e) {
                    sendFailure(3, "文件不存在");
                    e.printStackTrace();
                    LogMgr.e("从指定位置读取文件出错：" + e + " filePath = " + filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if(cmd1 == 1 && cmd2 == 4){
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            sendFileData2C0(new byte[0], cmd1, cmd2, sendFileCallBack);
        }else if (cmd1 == 1 && cmd2 == 8) {
            final File file = new File(filePath);
            byte[] first = new byte[fileName.getBytes().length + 10]; //第一次发送e命令的时候需要发送文件信息
            fileLength = (int) file.length();
            int fileCRC = (int) FileUtils.getCRC32(file);
            first[0] = (byte) type;
            first[1] = (byte) fileForm;
            byte[] _fileLength = {((byte) ((fileLength >> 24) & 0xFF)), ((byte) ((fileLength >> 16) & 0xFF)), ((byte) ((fileLength >> 8) & 0xFF)), ((byte) ((fileLength >> 0) & 0xFF))};
            System.arraycopy(_fileLength, 0, first, 2, 4);
            byte[] _fileCRC = {((byte) ((fileCRC >> 24) & 0xFF)), ((byte) ((fileCRC >> 16) & 0xFF)), ((byte) ((fileCRC >> 8) & 0xFF)), ((byte) ((fileCRC >> 0) & 0xFF)),};
            System.arraycopy(_fileCRC, 0, first, 6, 4);
            byte[] fileNameBytes = fileName.getBytes();
            System.arraycopy(fileNameBytes, 0, first, 10, fileNameBytes.length);
            LogMgr.d("#### File 发送 0x01,0x01 命令 data = " + Utils.bytesToString(first));
            sendFileData2C0(first, cmd1, cmd2, sendFileCallBack);
	    }
	    
	}
	
	/**
	 * Last 1/3 chunk sent on the heartbeat path, trimmed to its real length for the final piece.
	 * Handler code 6 resends exactly these bytes.
	 */
	private byte[] buffer4C0; 
	
	/**
	 * Sends the channel-path header and handles two replies: 0x01 starts content from byte 0, and
	 * 4 starts from the breakpoint the robot returns. Both first check the robot's free space and
	 * fail with type 4 if the file does not fit.
	 */
	private void sendCommand(byte[] first) {
	    // Reset so that a 0x01 reply, which carries no breakpoint, starts from the beginning.
	    breakpoint = 0;
	    int cmd1 = 1;
	    int cmd2 = 1;
        //给D版或C0断点续传
        if (TCPAsyncTask.getAsyncTask().getBrainVersion() > BREAKPOINT_VERSION) {
            if (isCompelRetransmission) {
                cmd2 = 6; // 强制重传
            } else {
                cmd2 = 5;
            }
        }
	    startSendFile(first,cmd1,cmd2, new TCPResultCallback() {
	        
	        @Override
	        public void onSuccess(byte[] data) {
				if (data != null && data[5] == (byte) 0xa0 && data[6] == 0x01) {
					LogMgr.d("第一次返回数据data:" + Utils.bytesToString(data, data.length));
					handler.removeMessages(4);
					if (getRobotResidualSpace(data)) {
						// Keep-alive listening is cancelled only after the robot accepts the
						// header; the failure paths restore it through sendFailure.
						TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
						sendFileSecond();
					} else {
						sendFailure(4, "机器人存储空间不足");
					}
				} else if (data != null
						&& data[5] == (byte) 0xa0 && data[6] == 4) {
	                if (getRobotResidualSpace(data)) {
	                    TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
	                    breakpoint = getFileBreakpoint(data);
	                    sendFileSecond();
	                } else {
	                    sendFailure(4, "机器人存储空间不足");
	                }
				}
	        }
	        
	        @Override
	        public void onFailure(String string) {
				handler.removeMessages(4);
				sendFailure(2, string);
	        }
	    });

	}

	/**
	 * C0 检查文件是否存在命令
	 * @param first
     */
	private void sendCheckFileCommand(byte[] first) {
	    // Sends the check header as 1/8 on the file channel, but with the heartbeat path's shared
	    // reply handler.
	    breakpoint = 0;
	    int cmd1 = 1;
	    int cmd2 = 8;
	    startSendFile(first,cmd1,cmd2, sendFileCallBack);

	}
	
	/**
	 * Bytes returned by the last read in sendFileContent; -1 at the end of the stream.
	 */
	private int           byteCount;
	
	/**
	 * Buffer passed to sendFile(byte[], ...); sendFileMessage reads it when length is non-zero.
	 */
	private byte[] fileBuffer;
	
	/**
	 * Dispatcher for replies, keyed on byte 6: 0x01 sends the next chunk, 0x02 is an error, 0x03
	 * is completion, 4 resumes, 5 and 6 acknowledge pause and cancel, 7 is the existence result,
	 * and 0x08 is delivered as success. Every call first cancels the code 4 timeout and lowers the
	 * watchdog's per-retry wait to 5000 ms.
	 */
	private void doProcessFileTransforResp(byte[] data) {
		LogMgr.d("#### sendFileCallBack onSuccess data:" + Utils.bytesToString(data));
		handler.removeMessages(4);
        timeOut = 5000;
		if (data != null) {
			if (data[5] == (byte) 0xa0 && data[6] == 0x01) {
				LogMgr.d("#### sendFileCallBack onSuccess data:通知上层继续发送");
                if(action == ACTION_PLAY_AUDIO){
                    callBack.onSuccess(data);
                    closeUpgreadTimer();
                }else{
                    sendData2C0(1, 3);
                    updateReceivedTime();
                }
				// Resetting retries means the watchdog's next resend again waits one timeOut
				// instead of a multiple of it.
				retries = 0;
				
			} else if (data[5] == (byte) 0xa0 && data[6] == 0x02) {
                LogMgr.d("#### sendFileCallBack onSuccess data:文件CRC校验出错，请求重发文件 action =" + action);
                if(action == ACTION_PLAY_AUDIO){
	 				ClientDataProcess.getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());
	 				if (callBack != null) {
                        callBack.onSuccess(data);
                    }
                }else {
                    TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
                    DalmeliaService.service.pullUpHeartBeat(GlobalConfig.ROBOT_IP);

                    // In a reply of at least 13 bytes, byte 11 gives the error kind: 0 reports
                    // type 2 as a CRC error, 1 reports type 21, and anything else reports type 2.
                    // A shorter reply reports nothing, although the timer and the stream are still
                    // closed.
                    if (data.length >= 13){
                        int type = data[11];
                        if (type == 0) {
                            sendFailure(2, "文件CRC校验出错");
                        } else if (type == 1) {
                            sendFailure(21, "格式化文件系统");
                        } else {
                            sendFailure(2, "未知错误");
                        }
                    }
                    closeUpgreadTimer();
                    release();
                }
			} else if (data[5] == (byte) 0xa0 && data[6] == 0x03) {
				LogMgr.d("#### sendFileCallBack onSuccess data:文件接收成功");
				retries = 0;
                handler.removeMessages(4);
                LogMgr.d("第三段返回数据：" + Utils.bytesToString(data));
				// Reports 100 at once and posts the success result one second later, while the
				// heartbeat-path state is torn down immediately.
				updateProgress(100);
                Message message = new Message();
                message.what = 1;
                message.obj = data;
                handler.sendMessageDelayed(message, 1000);
                TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
                DalmeliaService.service.pullUpHeartBeat(GlobalConfig.ROBOT_IP);
                closeUpgreadTimer();
                release();
			} else if (data[5] == (byte) 0xa0 && data[6] == 4) {
				LogMgr.d("#### File sendFileCallBack onSuccess data:通知上层从断点位置开始传输");
				retries = 0;
				if(action == ACTION_PLAY_AUDIO){
		 			ClientDataProcess.getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());
		 			if (callBack != null) {
						callBack.onSuccess(data);
					}
                } else if (RobotClass.isBranDRobot(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType())){
					LogMgr.d("=============================== delay 250");
					handler.sendEmptyMessageDelayed(5, 250);
				} else {
					handler.sendEmptyMessage(5);
				}
			} else if (data[5] == (byte) 0xa0 && data[6] == 5) {
				retries = 0;
				LogMgr.d("#### sendFileCallBack onSuccess data:暂停OK");
			} else if (data[5] == (byte) 0xa0 && data[6] == 6) {
				LogMgr.d("#### sendFileCallBack onSuccess data:取消OK");
				retries = 0;
			} else if (data[5] == (byte) 0xa0 && data[6] == 7) {
				LogMgr.d("#### File sendFileCallBack onSuccess data:通知上层文件是否存在" + Utils.bytesToString(data));
				retries = 0;
				closeUpgreadTimer();
				if (data != null) {
					handler.removeMessages(4);
					LogMgr.d("#### File 第三段返回数据：" + Utils.bytesToString(data, data.length));
                    Message message = new Message();
                    message.what = 1;
                    message.obj = data;
                    handler.sendMessageDelayed(message, 1000);
				} else {
					sendFailure(8, "返回数据格式错误");
				}
			} else if (data[5] == (byte) 0xa0 && data[6] == 0x08) {
                retries = 0;
                if(callBack != null){
                    callBack.onSuccess(data);
                    LogMgr.d(">>>> callBack.onSuccess");
                    setSendFileListener(null);
                }
				release();
			}
		}
	}
	
	/**
	 * Clears the path, the name and sendFile2C0 so that a later 1/3 step sends nothing, and closes
	 * the stream.
	 */
	private void release() {
        filePath = "";
        fileName = "";
		sendFile2C0 = null;
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Byte offset the robot reported for a resumed channel-path transfer; 0 means starting from
	 * the beginning.
	 */
	private int breakpoint;
	
	/**
	 * Opens the file and skips to breakpoint before sending the first chunk; after that,
	 * onSendMessageSuccess calls sendFileContent for each chunk. A breakpoint equal to the file
	 * length sends only the end command. With 10240-byte chunks and a breakpoint of 30720, i
	 * starts at 3.
	 */
	private void sendFileSecond() {
		LogMgr.d("第二段命令");
		sendSuccess = true;
		try {
			final File file = new File(filePath);
			if (breakpoint == file.length()) {
				updateProgress(99);
				sendFileThird();
			} else {
				in = new FileInputStream(file);
				i = 0;
				max = (int) (file.length() / GlobalConfig.TCP_BAG_MAX_SIZE);
				if (breakpoint != 0) {
					i = breakpoint / GlobalConfig.TCP_BAG_MAX_SIZE;
					int skipByteCount = breakpoint;
					// InputStream.skip can skip fewer bytes than requested, so the loop repeats
					// until the whole breakpoint has been passed.
					while (skipByteCount > 0) {

						long delta = in.skip(skipByteCount);
						if (delta == -1) {
							throw new RuntimeException(file + ": unexpected EOF");
						}
						skipByteCount = (int) (skipByteCount - delta);

					}
				}
				bs = new byte[GlobalConfig.TCP_BAG_MAX_SIZE];
				sendFileContent();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			LogMgr.e("没有找到文件：" + e);
		} catch (IOException e) {
			e.printStackTrace();
			LogMgr.e("从指定位置读取文件出错：" + e);
		}
	}
	
	/**
	 * Sends one chunk per call and restarts a 15-second code 4 timeout. A short read is the last
	 * chunk and is followed by the end command; a full chunk only updates progress. Example with
	 * max 4: after the second full chunk, i is 2 and progress is 50.
	 */
	private void sendFileContent() {
		handler.removeMessages(4);
		handler.sendEmptyMessageDelayed(4,15*1000);
		try {
			if ((byteCount = in.read(bs)) >= 0 && sendSuccess) {
				if (byteCount < GlobalConfig.TCP_BAG_MAX_SIZE) {
					LogMgr.d("sendFile() 文件传输最后一包数据byteCount：" + byteCount);
					byte[] bs2 = new byte[byteCount];
					System.arraycopy(bs, 0, bs2, 0, byteCount);
					LogMgr.d("bs2.length:" + bs2.length);
					startSendFile(bs2, 1, 3, null);
					updateProgress(99);
					sendFileThird();
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					LogMgr.d("i:" + i + " byteCount:" + byteCount);
					startSendFile(bs, 1, 3, null);
					i++;
					// max is 0 only for a file smaller than one chunk, and such a file ends in the
					// short-read branch, so this division runs only when max is at least 1.
					int index = i * 100 / max;
					if(index > 99)
						index = 99;
					updateProgress(index);

				}
			} else {
				LogMgr.e("读取完成byteCount：" + byteCount);
				if (byteCount < 0 && sendSuccess) { // the file ended with a whole chunk: only the end command is left
					updateProgress(99);
					sendFileThird();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 文件传输完成，发送第三段命令
	 */
	private void sendFileThird() {
		// The 30-second code 4 timeout is restarted before the check, so it is scheduled even when
		// nothing is sent. Clearing sendSuccess keeps the end command's own completed write from
		// sending more content.
		handler.removeMessages(4);
		handler.sendEmptyMessageDelayed(4, 30 * 1000);
		if (!sendSuccess) {
			LogMgr.d("传输失败，不发送第三段命令");
		} else {
			sendSuccess = false;
			LogMgr.d("第三段命令");
			byte[] third = new byte[0];
			startSendFile(third, 1, 4, new TCPResultCallback() {

				@Override
				public void onSuccess(byte[] data) {
					if (data != null) {
						handler.removeMessages(4);
						LogMgr.d("第三段返回数据：" + Utils.bytesToString(data, data.length));
						updateProgress(100);
						Message message = new Message();
						message.what = 1;
						message.obj = data;
						handler.sendMessage(message);
					}
				}

				@Override
				public void onFailure(String string) {
					handler.removeMessages(4);
					sendFailure(5, "校验出错，安装失败");
					LogMgr.d("第三段返回失败数据：" + string);
				}
			});
		}
	}
	
	
	/** 暂停（新版本才支持的控制命令）
	 * @param callback */
	public void pauseSendFile(TCPResultCallback callback) {
	    // The version check only logs, and the 1/7 pause command is sent whatever the version.
	    // Clearing sendSuccess stops the channel path from sending more chunks.
	    if (TCPAsyncTask.getAsyncTask().getBrainVersion() <= BREAKPOINT_VERSION) { //老版本
	        LogMgr.e("老版本不支持暂停");
	    }
		sendSuccess = false;
		handler.removeMessages(4);
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		startSendFile(new byte[0], 1, 7, callback);
	}
	/** 取消（新版本才支持的控制命令）
	 * @param callback */
	public void cancelSendFile(TCPResultCallback callback) {
	    // Unlike a pause, this also stops the watchdog, and it sends 1/2 after restoring
	    // keep-alive listening.
	    if (TCPAsyncTask.getAsyncTask().getBrainVersion() <= BREAKPOINT_VERSION) { //老版本
            LogMgr.e("老版本不支持取消");
        }
		sendSuccess = false;
		handler.removeMessages(4);
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		closeUpgreadTimer();
		startSendFile(new byte[0], 1, 2, callback);
	}
	
	/**
	 * Frames data with DataProcess.buildProtocol, using the connected robot type and both command
	 * bytes, and sends it with sendFileMsg. Content chunks pass a null callback, so replies to
	 * those frames are not handled here.
	 */
	private void startSendFile(byte[] data, int cmd1, int cmd2, TCPResultCallback callback) {
		// 使用连接的type
        int sendRobotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
        byte[] tmp = DataProcess.buildProtocol((byte) sendRobotType, (byte) cmd1, (byte) cmd2, data);
		ClientDataProcess.getDataProcess().sendFileMsg(tmp, callback);
	}

    /**
     * Same framing as startSendFile, but sent with sendFileByHeartBeat. The log shows at most the
     * first 16 bytes of the frame.
     */
    private void sendFileData2C0(byte[] data, int cmd1, int cmd2,
                                     TCPResultCallback callback) {
        // 使用连接的type
        int sendRobotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
        LogMgr.d("#### GlobalConfig.BRAIN_TYPE = " + GlobalConfig.BRAIN_TYPE + "  sendRobotType = " + sendRobotType + "  userSetType = " + type);
        byte[] tmp = DataProcess.buildProtocol((byte) sendRobotType, (byte) cmd1, (byte) cmd2, data);
        if (tmp.length > 16) {
            LogMgr.d(">>>> #### startSendFile2C0  data = " + Utils.bytesToString(tmp, 16));
        } else {
            LogMgr.d(">>>> #### startSendFile2C0  data = " + Utils.bytesToString(tmp));
        }
        ClientDataProcess.getDataProcess().sendFileByHeartBeat(tmp, callback);
    }
	/*
	* 发送语音包数据
	 */
	public void sendAudioData2BrainD(byte[]messageReply,int cmd1,int cmd2) {
		sendFileData2C0(messageReply, cmd1, cmd2, sendFileCallBack);
	}

	/**
	 * Reads a 4-byte value at the start of the reply payload and compares it with the file size in
	 * whole MiB, minus a margin of 21. Example: a value of 100 and a 90 MiB file give 90 > 79,
	 * which fails. An empty payload passes.
	 */
	private boolean getRobotResidualSpace(byte[] data) {
		byte[] bytes = DataProcess.getData(data);
		if (bytes.length > 0) {
            int space = DataProcess.byteToInt4(bytes, 0);
			LogMgr.d("机器人剩余内存：" + space);
			LogMgr.d("文件大小：" + fileLength / 1024 / 1024);
			if (fileLength / 1024 / 1024 > space - 21) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes the breakpoint from payload bytes 4-7. A non-empty payload shorter than 8 bytes gives
	 * 0, so the transfer starts over.
	 */
	private int getFileBreakpoint(byte[] data){
		byte[] bytes = DataProcess.getData(data);
		int breakpoint = 0;
		if (bytes.length > 0) {
			if (bytes.length >= 8) {
                breakpoint = DataProcess.byteToInt4(bytes, 4);
				LogMgr.d("返回的断点位置：" + breakpoint);
			} else {
				breakpoint = 0;
			}
		}
		return breakpoint;
	}
	
	/**
	 * Posts code 2 to the main-thread handler and restores keep-alive listening at once; case 2
	 * restores it again when it runs.
	 */
	private void sendFailure(int type, String string) {
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = type;
		msg.obj = string;
		handler.sendMessage(msg);

        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
	}
	
	/**
	 * Posts code 3 with the percentage boxed as an Integer, which case 3 unboxes.
	 */
	private void updateProgress(int i) {
		progress = i;
		Message message = new Message();
		message.what = 3;
		message.obj = i;
		handler.sendMessage(message);
	}

	/**
	 * Success (1) and failure (2) both restore keep-alive listening and reset retries; only
	 * failure clears the listener. The upgrade dialog closes only for isBrainDUpdateCmd types, and
	 * on success only when the action is ACTION_SEND_FILE.
	 */
	private void setHandler(){
		handler.setHandler(new HandlerUtils.IHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
					retries = 0; // 用于超时重发次数 0（初始化为0）
					if (isBrainDUpdateCmd(type)) ScanQRAsyncTask.getAsyncTask().closeUpgradeDialog(ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED);

					if (callBack != null) {
						LogMgr.d(">>>> callBack.onFailure  msg = " + msg.obj);
						callBack.onFailure(msg.arg1, (String) msg.obj);
						LogMgr.d(">>>> callBack.onFailure");
                        setSendFileListener(null);
					}
					break;
				case 1:
					TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
					retries = 0; // 用于超时重发次数 0（初始化为0）
					if (isBrainDUpdateCmd(type) && action == ACTION_SEND_FILE) ScanQRAsyncTask.getAsyncTask().closeUpgradeDialog(ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_SUCCESS);

					if (callBack != null) {
						callBack.onSuccess((byte[]) msg.obj);
						LogMgr.d(">>>> callBack.onSuccess");
					}
					break;
				case 3:
					LogMgr.d(">>>> update progress " + msg.obj);
					if (callBack != null) {
						callBack.updateProgress(((Integer) msg.obj).intValue());
					} else {
						LogMgr.d(">>>> but callBack == null ");
					}
					break;
				// Timeout: closes the whole TCP connection when APP_TYPE is APP_TYPE_8 and only
				// the file channel otherwise, then reports type 9.
				case 4:
                    //链接出现问题，先恢复C0链接。
                    TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
                    if (GlobalConfig.APP_TYPE == GlobalConfig.APP_TYPE_8) {
                        TCPAsyncTask.getAsyncTask().close();
                    }else{
                        FileThread.closeChannel();
                    }
					sendFailure(9, "发送文件超时未响应");
					break;
				// Resume after a 4 reply: sends the next 1/3 chunk from the current byteOffset.
				case 5:
					sendData2C0(1, 3);
					updateReceivedTime();
					break;
                // Any other command is rebuilt by sendData2C0, which for 1/1 also reopens the
                // stream and resets byteOffset to 0.
                case 6:
                    if (mCmd1 == 1 && mCmd2 == 3) { // the unanswered chunk again, not the next one
                        sendFileData2C0(buffer4C0, 1, 3, sendFileCallBack);
                    } else {
                        sendData2C0(mCmd1, mCmd2);
                    }
					break;
				default:
					break;
				}
			}
		});
	}

    /**
     * Runs every second on a Timer thread, counting from now. After more than 15 seconds of
     * silence it reconnects, sets IS_CONNECT_AGAIN and fails with type 8. Otherwise each timeOut
     * multiple posts code 6, and the third miss calls stop() and fails. With timeOut 5000 and no
     * replies, resends come at 5 and 10 seconds and failure at about 15.
     */
    private void startUpgreadTimer() { //每1s定时器发送
		closeUpgreadTimer();
		lastResponseTime = System.currentTimeMillis();
		timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
                LogMgr.d(">>>> 超时检测 retries = " + retries + " timeOut = " + timeOut);
				long waitTime = System.currentTimeMillis() - lastResponseTime;
                if (waitTime > 15000L) { //15秒
                    LogMgr.e("15秒没有接收回复，超时断开");
					TCPAsyncTask.getAsyncTask().closeAndReconnect();
					TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
					closeUpgreadTimer();
					GlobalConfig.IS_CONNECT_AGAIN = true;
					if (callBack != null) {
						callBack.onFailure(8, "超过15秒无响应");
						LogMgr.d(">>>> callBack.onFailure");
                        setSendFileListener(null);
					}
					retries = 0;
                }else if (waitTime >= timeOut * (retries + 1)){
                    retries++;
                    LogMgr.d(">>>> 超过3秒没有收到回复消息，直接继续发送 retries = " + retries);
                    if (retries > 2) {
                        stop();
                        if (callBack != null) {
                            callBack.onFailure(8, "超过15秒无响应");
                            LogMgr.d(">>>> callBack.onFailure");
                            setSendFileListener(null);
                        }
                    } else {
                        handler.sendEmptyMessage(6);
                    }
				}
			}
		};
		timer.schedule(timerTask, 0, 1000);

	}

	private void updateReceivedTime() {
		lastResponseTime = System.currentTimeMillis();
	}

	/**
	 * Does nothing when no timer is running. Every start calls it first, so at most one watchdog
	 * runs.
	 */
	private void closeUpgreadTimer(){
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	private boolean isFileTransforRespData(byte[] data){
		if (data.length > 7 && data[5] == (byte) 0xa0 && (data[6] == 0x01 || data[6] == 4 || data[6] == 0x03)) {
			return true;
		}
		return false;
	}

    /**
     * While this object is the registered listener, each completed channel write sends the next
     * upload chunk, until sendFileContent reaches the end or sendSuccess is cleared.
     */
    @Override
    public void onSendMessageSuccess() {
        LogMgr.e("#### sendFileMsg onSendMessageSuccess  sendSuccess = " + sendSuccess);
        if(sendSuccess){ //文件传输进行中，继续发送下一包
            if (action != ACTION_CHECK_FILE && action != ACTION_PLAY_AUDIO) {
	            sendFileContent();
            }
        }
    }
    /**
     * 发送失败，关闭连接
     */
    @Override
    public void onSendMessageFailure() {
        // No failure is posted here; a pending code 4 timeout, if there is one, reports it.
        LogMgr.e("#### sendFileMsg 发送失败");
        //链接出现问题，先恢复C0链接。
        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
        if (GlobalConfig.APP_TYPE == GlobalConfig.APP_TYPE_8) {
            TCPAsyncTask.getAsyncTask().close();
        }else{
            FileThread.closeChannel();
        }
    }

    /**
     * Starts whatever the last entry point set up once a file channel opens, whatever its port.
     */
    @Override
    public void channelActiveTCP(int port) {
        sendFileMessage();
    }

    /**
     * Every channel drop reports type 1 with the port number, whether or not a transfer is
     * running.
     */
    @Override
    public void channelInactiveTCP(int port) {
        sendFailure(1, port + "连接中断");
    }

    @Override
    public void exceptionCaughtTCP(int port) {

    }
}
