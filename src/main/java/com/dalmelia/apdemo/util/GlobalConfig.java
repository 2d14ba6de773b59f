/*
 * Holds process-wide state about the connected robot and the app as public static fields that any
 * code may read or overwrite. Alongside it are constant codes for app types, app flags, protocol
 * commands, file and media types, network ports, robot types and platforms. The mutable fields
 * start at marker values such as -1, null or an empty string until other code assigns them, and
 * nothing here orders or guards those writes.
 */
package com.dalmelia.apdemo.util;

public class GlobalConfig {
    public static byte[] QUADS;
    // 日志优先级，只显示 LOG_LEVEL 优先级以上的日志信息
    public static int LOG_LEVEL = 1;

	public static String BROADCAST_IP = "255.255.255.255";
	public static String ROBOT_IP = "";// 机器人ip地址
	public static String APP_VERSION = "";// APP版本号
	public static final String APP_LIB_VERSION = "2.1.1.25";
	/**
	 * The STM32 default is the same all-255 dotted string as the broadcast address, while STM8
	 * starts at all zeros; readers see these defaults until code stores a real version.
	 */
	public static String STM32_VERSION = "255.255.255.255";// STM32版本号
	public static String STM8_VERSION = "00.00.00.00";// STM8版本号
	/**
	 * -1 is neither of the two documented replies, so it means no state is known yet;
	 * REVERSE_DATA_PROGRAMME_RUN and _STOP below hold the 1 and the 0.
	 */
	public static int PROGRAMME_RUN = -1;// 判断程序是否正在运行;返回值为0代表程序未运行，返回值为1代表程序正在运行
	public static int BRAIN_VERSION = -1;// 脑控板返回值
	public static String BRAIN_JSON_VERSION = null;
	public static final int ROBOT_BRAIN_D_STATUS_IDLE = 0x00;
	public static int MOTOR_PROTECTION_STATE = -1;// 电机保护 0-关，1-开
	public static final int PAD_APP_DISCONNECT = -1;
	public static boolean IS_CONNECT_AGAIN = true;
	public static boolean IS_BRAIN_D_STOP_CONNECT = false;// 机器人类型为脑控板，机器人主动断开连接时为true
	public static boolean IS_SET_ROBOT_TYPE = false;// 机器人类型为脑控板，设置机器人类型
	public static boolean IS_RECONNECT = true; // 机器人断开连接后是否弹出重新连接对话框，只有C0和C板会提示重新连接
	public static boolean IS_CANCEL_KEEP_LIVE = false; // 是否取消维持连接心跳包(重新连接时、取消升级wifi固件时、升级wifi固件失败时)
	public static boolean IS_SCREEN_OFF = true; // 屏幕是否关闭过
	public static boolean IS_CARRY_OUT_OFF = false; // 执行安卓广播vb:不杀死应用（功能待完善）
	public static boolean IS_CANCEL_CONNECT = false; // 机器人类型为脑控板，点击取消链接，退出ScanActivity时为true
	public static String APP_PACKAGE_NAME = null;
	public static int BRAIN_TYPE = 0;


	// 设置APP的类型
	/* 0.出厂app，显示：机械宠物、点阵编程、知识课堂、机器人管理(5个图标）
	 * 1.点阵编程App，显示：点阵编程、知识课堂、机器人管理（3个图标）
	 * 2.DALMELIA CHART，显示：点阵编程、知识课堂、机器人管理（3个图标）
	 * 3.DALMELIA Scratch，显示：图形化编程、知识课堂、机器人管理（3个图标）
	 * 4.(商务app，显示：技能播放器图标)
	 * 5.（商务app，显示喜臣遥控器图标）
	 * 6.商务app，显示：踢球图标。
	 * 7.商务app，显示：舞之灵图标。
	 * 8.默认显示：已连接机器人： 图标（4个图标）*/
	public static int APP_TYPE = 0;
	/**
	 * App type codes run from 0 to 9, then jump to 12 and 13; APP_DEFAULT is -2, outside that
	 * range, and APP_TYPE starts at 0, the factory type.
	 */
	public static final int APP_TYPE_SKILL_CREATOR = 13;
	public static final int APP_TYPE_S = 12;
	public static final int APP_TYPE_1 = 1;
	public static final int APP_TYPE_2 = 2;
	public static final int APP_TYPE_3 = 3;
	public static final int APP_TYPE_0 = 0;
	public static final int APP_TYPE_4 = 4;
	public static final int APP_TYPE_5 = 5;
	public static final int APP_TYPE_6 = 6;
	public static final int APP_TYPE_7 = 7;
	public static final int APP_TYPE_8 = 8;
	public static final int APP_TYPE_9 = 9;
	public static final int APP_DEFAULT = -2;
	public static final int CMD_BROADCAST_RETURN_CMD2_1 = 0xA0;

	public static final int CMD_FILE_RETURN_CMD1 = 0X01; // 查询设备端文件CRC校验值
	public static final int CMD_FILE_RETURN_CMD2 = 0X02; // 查询设备端特定目录下文件
	public static final int CMD_FILE_RETURN_CMD3 = 0X03; // 删除文件命令
	public static final int CMD_FILE_RETURN_CMD4 = 0X04; // 发送文件
	/**
	 * 0xA0 here equals CMD_BROADCAST_RETURN_CMD2_1 and CMMD_OXA0, so these names cannot be told
	 * apart by value.
	 */
	public static final int CMD_FILE_RETURN_CMD5 = 0XA0; // 查询设备端文件存在情况
	public static final int CMD_FILE_RETURN_CMD6 = 0X05;// 格式化设备存储系统
	public static final int CMD_FILE_RETURN_CMD7 = 0X06; // app发送文件数据。
	public static final int CMD_FILE_RETURN_CMD8 = 0X07; // bluetooth版本号

	public static final int CMD_BROADCAST_RETURN_CMD1 = 0;
	public static final int CMD_BROADCAST_RETURN_CMD3_2 = 1;
	public static final int CMD_BROADCAST_RETURN_CMD5_2 = 2;
	/**
	 * CMD6_2 is 4 and CMD7_2 is 3, so these codes are not in name order.
	 */
	public static final int CMD_BROADCAST_RETURN_CMD6_2 = 4;
	public static final int CMD_BROADCAST_RETURN_CMD7_2 = 3;

	public static final int CMD_BROADCAST_RETURN_CMD4_2 = 0xFF;// CMD4
	public static final int CMD_BROADCAST_RETURN_CMD3_1_5_1 = 0x09;// CMD1
	public static final int CMD_BROADCAST_RETURN_CMD3_1_5_2 = 0xA3;// CMD1

	/**
	 * the flag of the apk from Google play Store is "2" 协议指令
	 */
    public static final int DALMELIA_CHART_APP_FLAG = 2;
    /**
     * App flags 0 to 7 are split between this list and the two near the end, JIUYUAN_APP_FLAG 7
     * and TIQIU_APP_FLAG 6, so a new flag must avoid all eight values.
     */
    public static final int KNOW_ROBOT_APP_FLAG = 0;
	public static final int PROGRAM_ROBOT_APP_FLAG = 1;
	public static final int DALMELIA_SCRATCH_APP_FLAG = 3;
	public static final int SKILL_PLAYER_APP_FLAG = 4;
	public static final int XICHEN_CONTROL_APP_FLAG = 5;

	public static final int CMMD_OX00 = 0X00; // 开始发送文件
	public static final int CMMD_OX01 = 0X01; // 发送文件数据。
    public static final int CMMD_OX02 = 0X02; // 发送文件数据CRC校验码。
    public static final int CMMD_OX03 = 0X03; // 删除所有文件。
	public static final int CMMD_OX0D = 0X0D; // 删除某个文件。
	public static final int CMMD_OX0F = 0X0F; // 查询文件CRC校验码。
    public static final int CMMD_OX04 = 0X04;
    public static final int CMMD_OX05 = 0X05;
    public static final int CMMD_OX06 = 0X06;
    public static final int CMMD_OX07 = 0X07;
    public static final int CMMD_OX08 = 0X08;
    public static final int CMMD_OX09 = 0X09;
    public static final int CMMD_OXA0 = 0XA0;

    public static final int CMMD_OX40 = 0X40;
    public static final int CMMD_OXA1 = 0XA1;
    public static final int CMMD_OX20 = 0X20;
    public static final int CMMD_OX21 = 0X21;
    public static final int CMMD_OX22 = 0X22;
    public static final int CMMD_OX50 = 0X50;
    public static final int CMMD_OX51 = 0X51;
    public static final int CMMD_OX52 = 0X52;
    public static final int CMMD_OX54 = 0X54;
    public static final int CMMD_OX10 = 0X10; // 查询电量信息
    public static final int CMMD_OXA6 = 0XA6;
    public static final int CMMD_OX11 = 0X11; // 启动播放某个媒体文件。
    public static final int CMMD_OX12 = 0X12; // 停止播放某个媒体文件。
    public static final int CMMD_OX17 = 0X17; // 查询设备端存储空间信息。

	public static final int CMMD_OXF0 = 0XF0; // 反馈执行语音播放功能。

	public static final int PROTOCOL_MIN_LENGTH = 12;

	public static final int FILE_PROTOCOL_MIN_LENGTH = 10;
	public static final int CMMD_OXFF = 255;

	public static final int REVERSE_DATA_PROGRAMME_RUN = 1;
	public static final int REVERSE_DATA_PROGRAMME_STOP = 0;
	public static final int FILE_TYPE_apk = 1;
	public static final int FILE_TYPE_zip = 2 ;
    public static final int FILE_TYPE_bin = 3;
    public static final int MEDIA_FILE_TYPE_AUDIO = 1;// 音频文件
	public static final int MEDIA_FILE_TYPE_VIDEO = 2;// 视频文件
	public static final int MEDIA_FILE_TYPE_IMG = 3;// 图片文件

	public static final int TCP_CONTROL_PORT = 8889;
	public static final int TCP_FILE_PORT = 8890;// tcp 传输文件的端口号8890
	public static final int UDP_BROADCAST_PORT = 7777;
	public static final int UDP_CONTROL_PORT = 9999;
	public static final int UDP_FILE_PORT = 8888;
	public static final int TCP_LONG_LINKS_PORT = 10086;
	/**
	 * 10 * 1024 = 10240; as a compile-time constant it is inlined into callers, so changing it
	 * means recompiling them too.
	 */
	public static final int TCP_BAG_MAX_SIZE = 10 * 1024;
	/**
	 * Robot types run from 0 to 6 here, while ROBOT_TYPE_C0 further down is 8, so 7 is not used by
	 * these names.
	 */
	public static final int ROBOT_TYPE_COM = 0;// 通用
	public static final int ROBOT_TYPE_C = 1;// C板公用
	public static final int ROBOT_TYPE_M = 2;// M机器人
	public static final int ROBOT_TYPE_H = 3;// H机器人
	public static final int ROBOT_TYPE_F = 4;// F机器人：AF99,AF95,V6系列最多，F作为大类不好直接判空气板.
	public static final int ROBOT_TYPE_S = 5;// S机器人
	public static final int ROBOT_TYPE_AF = 6;// AF99,AF95,V6系列最初，
	public static final int UDP_PORT_TYPE_F = 40001;// F-UDP摄像头传输特定端口
	public static final int GET_IP = 0xC0;// 获取空气板IP信号的控制指令
	public static final int UDP_PORT_TYPE_DISPLAYWINDOW = 8686;// F显示同步的UDP端口
	public static final int UDP_PORT_TYPE_CAMERA = 40004;
	/**
	 * Both indexes start at 0 and are shared across the process; nothing here resets them.
	 */
	public static int BRAIND_HEARDBEAT_INDEX = 0;
	public static int DATA_PACKAGE_INDEX = 0;
	public static String ROBOT_SN = "";
	public static boolean IS_OPEN_FILE_SYNC = false ;

	public static final int JIUYUAN_APP_FLAG = 7;// app标识

	public static final int TIQIU_APP_FLAG = 6;// 商务版踢球app标识

	public static final int PLATFORM_NATIVE = 0;// 海思平台（默认的，不用记录）

	public static final int ROBOT_TYPE_C0 = 8;// C0默认代码

	public static final int PLATFORM_FLASH = 1;// MTK平台 (默认的，不用记录)
	/**
	 * PLATFORM starts equal to PLATFORM_NATIVE; PLATFORM_FLASH is the only other value named here.
	 */
	public static int PLATFORM = 0;// 当前平台类型

	public static String BRAIN_D_STM32_VERSION = null;
	public static int BRAIN_D_LANGUAGE = -1;// app语言类型，脑控板返回值
	public static int APP_OPS_STATE = 0;// 脑控板APP静默状态安全机制；1：进入静默状态，0：退出静默状态
	/**
	 * The array reference is final but its elements are not, so code can still change the two
	 * listed types, 2 and 3, in place.
	 */
	public static final int[] CLOSE_SOCKET_AFTER_CONNECTED={2, 3};//连接成功后需要关闭Socket的类型
}
