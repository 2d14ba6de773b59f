/*
 * Starts the robot's camera stream and shows it in a floating player window. playRtsp is the entry
 * point: it rejects calls made less than one second after the last accepted one. When a robot IP
 * is known and the keep-alive TCP connection reports live, it sends the camera-on UDP command and
 * asks WindowUtils to show the player with the RTSP URL built by setUrl. The four camera methods
 * send the same command pair 0x20/0x05 and differ only in the single data byte. lastTime is
 * static, so the one-second throttle is shared by every caller.
 */
package com.tordevia.vlc.util;

import android.content.Context;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.tordevia.vlc.VLCApplication;
import com.tordevia.vlc.doMain.VlcCallBack;
import com.tordevia.vlc.view.WindowUtils;

/**视频工具类
 *
 */
public class VlcUtils {
    public static String TEST_KEY = "rtspPath";
    public static String IS_SHOW_DELETE_IMAGE = "isShowDeleteImage";
    public static String TEST_PORT = "12554";
    public static String CLOSE_VLC = "close_vlc";
    /**
     * Time in milliseconds of the last accepted playRtsp call; rejected calls leave it unchanged.
     */
    public static long lastTime = 0;
    public static String setUrl(String robotIp) {
        String url = "rtsp://" + robotIp + ":" + TEST_PORT;

        int robot = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
        if(RobotClass.M_CLASS_2.contains(RobotEnum.getRobotType(robot))){
            url = url + "?" + "h264=200-30-640-480";
        }else{
            url = url + "?" + "h264=200-30-352-288";
        }

        return url;
    }

    /**
     * Camera-on packet: data byte 1 with command pair 0x20/0x05, sent to the current robot IP with
     * the numbers 9999 and 7777 passed to sendMore; playRtsp sends it before showing the window.
     */
    public static void opneCamera() {
        byte data[] = new  byte[1];
        data[0] = 1;
        int comd1 = 0x20;
        int comd2 = 0x05;
        UDPAsyncTask.getAsyncTask().sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(),
                9999, 7777, data, GlobalConfig.BRAIN_TYPE, comd1, comd2);

    }

    /**
     * Same packet as opneCamera but with data byte 0; WindowUtils.closeSurface sends it when the
     * player is torn down.
     */
    public static void closeCamera(){
        byte data[] = new  byte[1];
        data[0] = 0;
        int comd1 = 0x20;
        int comd2 = 0x05;
        UDPAsyncTask.getAsyncTask().sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(),
                9999, 7777, data, GlobalConfig.BRAIN_TYPE, comd1, comd2);

    }
    /**
     * Same packet with data byte 2.
     */
    public static void photoGraph(){
        byte data[] = new  byte[1];
        data[0] = 2;
        int comd1 = 0x20;
        int comd2 = 0x05;
        UDPAsyncTask.getAsyncTask().sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(),
                9999, 7777, data, GlobalConfig.BRAIN_TYPE, comd1, comd2);
    }

    /**
     * Same packet with data byte 3.
     */
    public static void photoGraphTitleReply(){
        byte data[] = new  byte[1];
        data[0] = 3;
        int comd1 = 0x20;
        int comd2 = 0x05;
        UDPAsyncTask.getAsyncTask().sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(),
                9999, 7777, data, GlobalConfig.BRAIN_TYPE, comd1, comd2);
    }

    /**打开rtsp播放页
     * @param context
     * @param isShowDeleteImage
     * @param isDrag
     * @param vlcCallBack
     * @param ints
     */
     public static void openRtspWindow(Context context,String robotIp, boolean isShowDeleteImage, boolean isDrag, VlcCallBack vlcCallBack, int... ints){
         // Stores the caller's context in the static VLCApplication.context; the window's close
         // handler sets it back to null.
         VLCApplication.context = context;
         WindowUtils.getInstance().ShowPlayView(context,setUrl(robotIp), isShowDeleteImage,isDrag, vlcCallBack, ints);
    }

    /**启动并打开播放页
     * @note  isShowDeleteImage =true, 代表显示删除窗口的按钮
     * @note  isDrag =true, 代表窗口可拖拽
     * @note  ints，代表窗口的位置和大小. 例： int ints = {x,y,width,height}
     * @param isShowDeleteImage
     * @param isDrag
     * @param vlcCallBack
     * @param ints
     * @return
     */
    public static boolean playRtsp(Context context,boolean isShowDeleteImage,boolean isDrag, VlcCallBack vlcCallBack, int... ints) {
        long thisTime = System.currentTimeMillis();
        // Throttle example: after a call accepted at time T, a call at T+500 ms fails with a
        // callback and returns false without touching lastTime, so a call at T+1200 ms is measured
        // from T and accepted.
        if((thisTime-lastTime)<1000){
            if(vlcCallBack!=null){
                vlcCallBack.failure("VlcCtrl--请勿频繁操作");
            }
            LogMgr.d("VlcCtrl--- failure");
            return  false;
        }
        //记录本次用户操作的时间
        lastTime = thisTime;

        String robotIp = ScanQRAsyncTask.getAsyncTask().getRobotIP();
        Boolean isLive = TCPAsyncTask.getAsyncTask().getKeepLiveConnetState();
        LogMgr.d("VlcCtrlrobotIp-->"+robotIp+"isLive-->"+isLive);
        // Opens only when a context was given, a robot IP is known and the keep-alive connection
        // is live; the camera-on command is sent before the window is shown.
        if (null!=context&&null!=robotIp&&isLive) {
            opneCamera();
            openRtspWindow(context,robotIp,isShowDeleteImage,isDrag,vlcCallBack,ints);
            return true;
        }else{
            if(vlcCallBack!=null){
                vlcCallBack.failure("打开失败");
            }
            return false;
        }
    }



}
