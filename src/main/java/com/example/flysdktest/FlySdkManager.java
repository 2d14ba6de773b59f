/*
 * Connects the iFlytek speech SDK to a Unity scene through static state and messages to the Unity
 * object "root". Init must run first: every other method uses the synthesizer, recognizer, context
 * or preferences it creates. StartCompose synthesizes text into tts.wav on external storage; when
 * buffering reaches 100 percent the file's length is measured and sent to Unity. RecognizeVoice
 * clears earlier partial results, applies the settings chosen by SetTranslateStatus and
 * SetRecognizeLanguage, and starts listening without a dialog; recognized text, volume and one
 * error code go back to Unity. GetAudioTime, PlayVoice and StopAudio share a single MediaPlayer,
 * releasing the current one before making or dropping it.
 */
package com.example.flysdktest;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.iflytek.sunflower.FlowerCollector;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FlySdkManager extends Activity implements View.OnClickListener {

	// Function: 1. 整个客户端都需要用到的常用的变量定义
	// 2. 客户端的初始化等函数

	public FlySdkManager() {
	}

	// -------------------------------- 迅飞API所需要的变量
	// 语音合成（TTS）对象
	private static SpeechSynthesizer mTts;
	// 识别对象
	private static SpeechRecognizer mIat;
	// 识别Dialog
	private static RecognizerDialog mIatDialog;
	// 缓存
	private static SharedPreferences mSharedPreferences;

	/**
	 * Shared by GetAudioTime, PlayVoice and StopAudio; GetAudioTime stops and releases it, so
	 * measuring a new file ends any playback in progress.
	 */
	private static MediaPlayer audio = new MediaPlayer();

	// 引擎类型
	private static String mEngineType = "cloud";
	// 默认翻译
	private static boolean mTranslateEnable = false;

	// 默认识别中文
	private static boolean mRecognizeCN = true;

	/**
	 * Sent to the synthesizer as a decimal string in setParam; SetCombineSpeed changes it for the
	 * next StartCompose.
	 */
	private static int CombineSpeed = 50;
	/**
	 * Null until Init; used for event logging and for opening the preferences.
	 */
	public static Context _mContext = null;
	// 识别和合成需要
	// --------------------------------

	/**
	 * 初始化监听器。
	 */
	private static InitListener mTtsInitListener = new InitListener() {
		// The init result code is ignored here and in the recognizer listener below.
		@Override
		public void onInit(int code) {

		}
	};

	private static InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {

		}
	};

	// --------------------------------
	// variables

	// 各种开关
	public static boolean gHavaInternet = false; // 是否有网络

	private static int mPercentForBuffering = 0;
	private static int mPercentForPlaying = 0;
	/**
	 * Partial recognition text keyed by the result's "sn" value; insertion order keeps segments in
	 * arrival order, and a repeated key replaces its text in place.
	 */
	private static HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

	/**
	 * 功能：初始化迅飞SDK
	 * appid: 迅飞给予的appid
	 **/
	public static void Init(Context context, String appid) {
		_mContext = context;
		SpeechUtility.createUtility(context, "appid=" + appid);

		// 检查网络
		gHavaInternet = validateInternet(context);

		// 初始化合成对象
		mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);

		// 初始化识别无UI识别对象
		// 使用SpeechRecognizer对象，可根据回调消息自定义界面；
		mIat = SpeechRecognizer.createRecognizer(context, mInitListener);

		// Read only in setRecognizeParam, for the start-of-speech timeout.
		mSharedPreferences = _mContext.getSharedPreferences("0x7f0a0001",
				Activity.MODE_PRIVATE);
	}

	/**
	 * 功能：检测网络
	 **/
	private static boolean validateInternet(Context context) {
		boolean isConnected = false;

		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager == null)
			return isConnected;

		// Returns true at the first network in CONNECTED state; a missing manager or info array
		// gives false. It runs only in Init, so gHavaInternet does not follow later network
		// changes.
		NetworkInfo[] info = conManager.getAllNetworkInfo();
		if (info == null)
			return isConnected;

		for (int i = 0; i < info.length; i++) {
			if (info[i].getState() == NetworkInfo.State.CONNECTED)
				return true;
		}

		return isConnected;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * 设置开始朗读
	 */
	public static void StartCompose(String text) {
		FlowerCollector.onEvent(_mContext, "tts_play");

		// 设置参数
		setParam();

		String appPath = Environment.getExternalStorageDirectory() + "/msc/";
		String path = appPath + "tts.wav";

		// A nonzero code is sent to Unity as a decimal string; success is reported later from
		// onBufferProgress.
		int code = mTts.synthesizeToUri(text, path, mTtsListener);

		if (code != 0) {
			UnityPlayer.UnitySendMessage("root", "onSpeechError",
					new StringBuilder().append(code).toString());
		}
	}

	/**
	 * 功能：开始识别
	 * 
	 */
	public static void RecognizeVoice() {
		// 移动数据分析，收集开始听写事件
		FlowerCollector.onEvent(_mContext, "iat_recognize");

		// Cleared so text from the previous session is not joined onto the new result.
		mIatResults.clear();
		// 设置参数
		setRecognizeParam();

		boolean isShowDialog = false;
		if (isShowDialog) {
			// 显示听写对话框
			mIatDialog.setListener(mRecognizerDialogListener);
			mIatDialog.show();
		} else {
			// 不显示听写对话框
			mIat.startListening(mRecognizerListener);
		}
	}

	/**
	 * 功能：停止识别
	 * 
	 */
	public static void StopRecognize() {
		// The null check lets StopRecognize be called before Init without throwing.
		if (null != mIat) {
			mIat.stopListening();
		}
	}

	/**
	 * 合成回调监听。
	 */
	private static SynthesizerListener mTtsListener = new SynthesizerListener() {
		@Override
		public void onSpeakBegin() {
		}

		@Override
		public void onSpeakPaused() {
		}

		@Override
		public void onSpeakResumed() {
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
			// 合成进度
			mPercentForBuffering = percent;
			// Success and the duration are sent only when buffering reaches 100 percent, e.g.
			// "3.0" for a 2.3-second file.
			if (percent == 100) {
				String duration = GetAudioTime();

				UnityPlayer.UnitySendMessage("root", "onSpeechSuccess",
						duration);
			}
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			// 播放进度
			mPercentForPlaying = percent;
		}

		@Override
		public void onCompleted(SpeechError error) {

		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

		}
	};

	public static String GetAudioTime() {
		float timelength = 0;
		try {
			String appPath = Environment.getExternalStorageDirectory()
					+ "/msc/";
			String path = appPath + "tts.wav";
			if (audio != null) {
				if (audio.isPlaying()) {
					audio.stop();
				}
				audio.release();
				audio = null;
			}
			// The fresh player is prepared but not started; PlayVoice releases it and makes its
			// own.
			audio = new MediaPlayer();
			audio.setDataSource(path);
			audio.prepare();

			// getDuration gives milliseconds: 2300 ms becomes 2.3 s, and Math.ceil below rounds it
			// up to 3.0. After an IOException the result stays "0.0".
			timelength = audio.getDuration() / 1000.0f;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new StringBuilder().append(Math.ceil(timelength))
				.toString();
	}

	/**
	 * Replaces the shared player and plays tts.wav from the start; on IOException it logs the
	 * error and nothing plays.
	 */
	public static void PlayVoice() {
		String appPath = Environment.getExternalStorageDirectory() + "/msc/";
		String path = appPath + "tts.wav";
		if (audio != null) {
			if (audio.isPlaying())
				audio.stop();
			audio.release();
			audio = null;
		}
		audio = new MediaPlayer();
		try {
			audio.setDataSource(path);
			audio.prepare();
			audio.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void StopAudio() {
		if (audio != null) {
			if (audio.isPlaying())
				audio.stop();

			audio.release();
			audio = null;
		}
	}

	// 识别监听器
	private static RecognizerListener mRecognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
			// 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
		}

		@Override
		public void onError(SpeechError error) {
			// Only this error code is forwarded to Unity; any other recognizer error is dropped.
			if (error.getErrorCode() == (10118)) {

				UnityPlayer.UnitySendMessage("root",
						"onSpeechRecognizeError", new StringBuilder()
								.append(error.getErrorCode()).toString());
			}
		}

		@Override
		public void onEndOfSpeech() {
			// 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// Translation mode forwards each translated result at once; otherwise segments build
			// up until the last one arrives.
			if (mTranslateEnable) {
				printTransResult(results);
			} else {
				printResult(results, isLast);
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			// Sent on every volume change, as a decimal string.
			UnityPlayer.UnitySendMessage("root", "OnVolumeChanged",
					new StringBuilder().append(volume).toString());
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	/**
	 * Used only in the dialog branch of RecognizeVoice, and acts only in translation mode.
	 */
	private static RecognizerDialogListener mRecognizerDialogListener = new RecognizerDialogListener() {
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			if (mTranslateEnable) {
				printTransResult(results);
			}
		}

		/**
		 * 识别回调错误.
		 */
		@Override
		public void onError(SpeechError error) {
			if (mTranslateEnable) {
				error.getErrorCode();
			}
		}
	};

	/**
	 * Forwards the "dst" text only when both "dst" and "src" parse to non-empty strings.
	 */
	private static void printTransResult(RecognizerResult results) {
		String trans = JsonParser.parseTransResult(results.getResultString(),
				"dst");
		String oris = JsonParser.parseTransResult(results.getResultString(),
				"src");

		if (!TextUtils.isEmpty(trans) && !TextUtils.isEmpty(oris)) {
			UnityPlayer.UnitySendMessage("root", "onSpeechRecognizeSuccess",
					trans);
		}
	}

	private static void printResult(RecognizerResult results, Boolean isLast) {
		String text = JsonParser.parseIatResult(results.getResultString());
		String sn = null;
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If the JSON fails to parse, sn stays null and the text is stored under a null key, which
		// HashMap allows.
		mIatResults.put(sn, text);

		StringBuffer resultBuffer = new StringBuffer();
		for (String key : mIatResults.keySet()) {
			resultBuffer.append(mIatResults.get(key));
		}

		// Each call rebuilds the whole text from all segments, but only the last result is sent,
		// e.g. segments "hello" and "world" give "helloworld".
		if (isLast) {
			UnityPlayer.UnitySendMessage("root", "onSpeechRecognizeSuccess",
					resultBuffer.toString());
		}
	}

	/**
	 * 参数设置
	 */
	private static void setParam() {
		// 清空参数
		mTts.setParameter("params", null);
		// After all params are cleared, the engine is set to cloud here regardless of mEngineType.
		mTts.setParameter("engine_type", "cloud");
		mTts.setParameter("voice_name", "vixy");

		// 合成语速
		mTts.setParameter("speed",
				new StringBuilder().append(CombineSpeed).toString());
		// 合成语调
		mTts.setParameter("pitch", "50");
		mTts.setParameter("volume", "100"); // 合成音量

		mTts.setParameter("stream_type", "3"); // 播放器音频流类型

		// 播放合成音频时不请求音频焦点，不打断音乐播放
		mTts.setParameter("request_audio_focus", "false");

		// 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
		mTts.setParameter("audio_format", "wav");

		String appPath = Environment.getExternalStorageDirectory() + "/msc/";

		// Must match the path StartCompose, GetAudioTime, PlayVoice and GetWavPath use.
		mTts.setParameter("tts_audio_path", appPath + "tts.wav");

	}

	public static String GetWavPath() {
		String appPath = Environment.getExternalStorageDirectory() + "/msc/";
		return appPath + "tts.wav";
	}

	/**
	 * 参数设置
	 */
	public static void setRecognizeParam() {
		// 清空参数
		mIat.setParameter("params", null);

		// 设置听写引擎
		mIat.setParameter("engine_type", mEngineType);
		// 设置返回结果格式
		mIat.setParameter("result_type", "json");

		// Translation parameters are set only when translation is on; the language branch below
		// then picks the source and target pair.
		if (mTranslateEnable) {
			mIat.setParameter("asr_sch", "1");
			mIat.setParameter("addcap", "translate");
			mIat.setParameter("trssrc", "its");
		}

		// Chinese uses this value as the accent; English clears the accent with null.
		String lag = "zh_cn";

		if (mRecognizeCN) {
			// 设置语言
			mIat.setParameter("language", "zh_cn");
			// 设置语言区域
			mIat.setParameter("accent", lag);
			if (mTranslateEnable) {
				mIat.setParameter("orilang", "cn");
				mIat.setParameter("translang", "en");
			}
		} else {
			// 设置语言
			mIat.setParameter("language", "en_us");
			// 设置语言区域
			mIat.setParameter("accent", null);
			if (mTranslateEnable) {
				mIat.setParameter("orilang", "en");
				mIat.setParameter("translang", "cn");
			}
		}

		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter("vad_bos",
				mSharedPreferences.getString("iat_vadbos_preference", "20000"));

		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
		// 自动停止录音
		mIat.setParameter("vad_eos", "1000");

		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
		mIat.setParameter("asr_ptt", "0");

		// 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
		mIat.setParameter("audio_format", "wav");
		String appPath = Environment.getExternalStorageDirectory() + "/msc/";
		// Recognized audio is saved beside tts.wav, in the same directory.
		mIat.setParameter("asr_audio_path", appPath + "iat.wav");
	}

	/**
	 * Any nonzero status turns translation on; the flag is read both by setRecognizeParam and by
	 * the result listeners.
	 */
	public static void SetTranslateStatus(int status) {
		if (status == 0)
			mTranslateEnable = false;
		else
			mTranslateEnable = true;
	}

	/**
	 * 0 selects Chinese and any other value English; this takes effect at the next RecognizeVoice.
	 */
	public static void SetRecognizeLanguage(int type) {
		if (type == 0) {
			mRecognizeCN = true;
		} else {
			mRecognizeCN = false;
		}
	}

	/**
	 * Not range-checked; the value is passed to the synthesizer at the next StartCompose.
	 */
	public static void SetCombineSpeed(int speed) {
		CombineSpeed = speed;
	}
}
