package com.dalmelia.apdemo.interfaced;

/**
 * 机器人播放器（RobotLivePlayer / RobotMediaPlayer）的回调，都在主线程调用。
 */
public interface RobotPlayerListener {

	/** 机器人开始播放，参数为播放的字节数（直播）或媒体类型值（媒体播放器） */
	void onStart(int i);

	/** 要播放的本地文件不存在 */
	void onFileNotExist();

	/** 传输进度 0..100 */
	void onProgress(int progress);

	void onPause();

	void onContinue();

	/** 播放被 stop() 停止 */
	void onStop();

	/** 播放完毕 */
	void onEnd();

	/** 出错：错误类型与说明 */
	void onError(int errorType, String message);

	/** 开始向机器人传输 */
	void onTransforStart();

	/** 传输完成 */
	void onTransforSuccess();
}
