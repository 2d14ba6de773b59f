/*
 * Defines numeric result codes for failure and success callbacks, plus a small three-language
 * string table. InitLgDic must run before GetLgByKey, which reads LgDic directly. InitLgDic reads
 * strAry in groups of four (key, simplified Chinese, English, traditional Chinese) and turns it
 * into a map from each key to its three texts. GetLgByKey then picks the text at index CurrLang,
 * which starts at 1, English.
 */
package com.dalmelia.apdemo.util;

import java.util.HashMap;
import java.util.Map;

public class CallbackConfig {

	/**
	 * 跳转页面下载动作文件失败
	 */
	public static final int ON_FAILURE_1 = 1;
	public static final int ON_FAILURE_2 = 2;
	public static final int ON_FAILURE_3 = 3;
	public static final int ON_FAILURE_4 = 4;
	public static final int ON_FAILURE_5 = 5;
	public static final int ON_FAILURE_6 = 6;
	public static final int ON_FAILURE_7 = 7;
	public static final int ON_FAILURE_8 = 8;
	public static final int ON_FAILURE_9 = 9;
	public static final int ON_FAILURE_10 = 10;
    /**
     * Equals ON_AUTO_RECONNECT_FAILURE below, so comparing a received code cannot tell the two
     * apart; the same holds for the two file codes equal to 8.
     */
    public static final int ON_FAILURE_11 = 11;

    /**
     * 自动重连失败
     */
    public static final int ON_AUTO_RECONNECT_FAILURE = 11;

    public static final int ON_SUCCESS_0 = 0;
	/**
	 * 动作文件为0
	 */
	public static final int ON_FILE_FAILURE_1 = 1;
	/**
	 * 某一文件返回错误
	 */
	public static final int ON_FILE_FAILURE_2 = 2;
	/**
	 * 下载动作文件错误 且返回文件路径
	 */
	public static final int ON_FILE_FAILURE_2_1 = 21;
	public static final int ON_FILE_FAILURE_3 = 3;
	public static final int ON_FILE_FAILURE_4 = 4;
	/**
	 * 动作批量下载 连接机器人失败
	 */
	public static final int ON_FILE_FAILURE_5 = 5;
	public static final int ON_FILE_FAILURE_6 = 6;
	public static final int ON_FILE_TYPE_INVALID = 7;
	public static final int ON_FILE_TYPE_TIME_OUT = 8;
	public static final int ON_FILE_FAILURE_RESPONSE_DATA_ERROR = 8;
	public static final int ON_FILE_TYPE_SEND_FILE_TIME_OUT = 9;
	
	
	
	/*多国语言*/
	public static int CurrLang = 1; /*简体中文,English,繁体中文(台湾)*/
	/**
	 * The length must stay a multiple of four, since InitLgDic reads i+1 to i+3 for each key; it
	 * now holds ten groups, 40 entries.
	 */
	public static final String[] strAry = { 
		
		"ON_FAILURE_2",
		"链接超时",
		"Link timeout",
		"連結超時",
		
		"ON_FAILURE_4",
		"WIFI连接失败,请重新操作",
		"WIFI connection failed, please re - operate",
		"WIFI連接失敗，請重新操作",
		
		"ON_FAILURE_5",
		"没有找到对应热点，请检查机器人热点是否开启",
		"Did not find the corresponding hot spot, please check the hot spot is open",
		"沒有找到對應熱點，請檢查熱點是否開啟",
		
		"ON_FAILURE_6",
		"二维码错误，请重新生成",
		"Two-dimensional code error, please re generate",
		"二維碼錯誤，請重新生成",
		
		"ON_FAILURE_8",
		"已有设备连接，请先断开连接",
		"The existing equipment is connected, please disconnect the connection",
		"已有設備連接，請先斷開連接",
		
		"ON_FAILURE_9",
		"机器人类型不匹配",
		"Robot type not match",
		"機器人類型不匹配",
		
		"ON_FAILURE_11",
		"连接中断",
		"Connection interrupted",
		"連接中斷",
		
		"tips",
		"提示",
		"Tips",
		"提示",
		
		"ok",
		"确定",
		"OK",
		"確定",		
		"downloading",
		"正在下载",
		"Downloading",
		"正在下載"		
	};
	
	public static Map<String, String[]> LgDic = null;

	public static void InitLgDic(){
		 // The map is built only on the first call; later calls keep the existing map.
		 if(LgDic == null){
			 LgDic = new HashMap<String,String[]>() ;
			 for(int i = 0; i < strAry.length; i +=4){
				 String[] tempStrs = new String[]{
						 strAry[i+1],//简中
						 strAry[i+2],//英文
						 strAry[i+3]// 台湾
				 };
				 LgDic.put(strAry[i],tempStrs);
			 }
		 }
	}
	public  static  String GetLgByKey(String key){
		 if(LgDic.containsKey(key)){
			 String[] lgAry = LgDic.get(key);
			 // A key not in the map, or a CurrLang of 3 or more, returns the key unchanged; e.g.
			 // with CurrLang 1, "ok" gives "OK", while "ON_FAILURE_3" comes back as
			 // "ON_FAILURE_3".
			 if(CurrLang < lgAry.length){
				 key = lgAry[CurrLang];
			 }
		 }
		 return key;
	}
}
