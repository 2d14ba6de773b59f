/*
 * Wraps robot commands into protocol packets and hands them to SendBroadcastThread for UDP
 * sending, and passes the responses that thread receives on to registered listeners. Callers reach
 * the single instance through getAsyncTask(). Every send overload funnels into one of three gated
 * methods. Those methods send only while TCPAsyncTask reports a live keep-alive connection, or
 * when the target is the broadcast port. Received data enters through notifyOnSuccess or
 * notifyOnFailure, under the instance lock. A packet that repeats the previous packet's index is
 * dropped before it reaches the callback list or the camera listener.
 */
package com.dalmelia.apdemo.async;

import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * udp接受广播的类
 */
public class UDPAsyncTask {

    /**
     * Created lazily by getAsyncTask() on first use.
     */
    private static UDPAsyncTask asyncTask;
    /**
     * Shared by the deprecated scan-QR methods and the UDP result methods, so one listener
     * registered through either path is stored once. All access goes through synchronized methods.
     */
    private List<UDPResultCallback> callbacks = new ArrayList<UDPResultCallback>();// list集合
    public static final int TIMEOUT = 2000; //超时时间,单位:ms
    public static int MAX_TIME = 15;
    public static boolean receivedResponse = false;
    /**
     * Holds at most one listener; each call to addCamaraResultCallback replaces the previous one.
     * It gets camera-port data exclusively and also a copy of everything the list receives.
     */
    private UDPAsyncTask.UDPResultCallback mCamaraListener; //视频传输的监听

    public interface UDPResultCallback {
        public void onSuccess(InetAddress ip, int port, byte[] byteMsg);

        public void onFailure(String e);
    }

    public static UDPAsyncTask getAsyncTask() {
        if (asyncTask == null) {
            asyncTask = new UDPAsyncTask();
        }
        return asyncTask;

    }

    private UDPAsyncTask() {
    }

    /**
     * 发送广播,不接收数据
     */
    public void sendOnceBroadcast(int sendPort,int receivePort, byte[] data) {
        // Uses the configured broadcast address as the host.
        sendOnceBroadcast(GlobalConfig.BROADCAST_IP, sendPort,receivePort, data);
    }

    /**
     * 发送广播,不接收数据
     */
    public void sendOnceBroadcast(byte[] payload, int brainType, int cmd1, int cmd2) {
        // Sends to the configured broadcast port and listens on the control port.
        sendOnceBroadcast(GlobalConfig.UDP_BROADCAST_PORT,GlobalConfig.UDP_CONTROL_PORT,payload,brainType, cmd1, cmd2);
    }

    /**
     * 发送广播,不接收数据
     */
    public void sendOnceBroadcast(int sendPort,int receivePort,byte[] payload, int brainType, int cmd1, int cmd2) {
        sendOnceBroadcast(GlobalConfig.BROADCAST_IP,sendPort, receivePort,payload,brainType,cmd1,cmd2);
    }

    /**
     * 发送广播,不接收数据
     */
    public void sendOnceBroadcast(String host,int sendPort, int receivePort, byte[] payload, int brainType, int cmd1, int cmd2) {
        // Maps brainType to the robot type that is actually sent. If there is no mapping, nothing
        // is sent and only an error is logged.
        RobotEnum sendRobotEmun = RobotClass.getSendRobotType(brainType);
        LogMgr.d(">>>> sendOnceBroadcast braintype =" + brainType);
        if (sendRobotEmun != null) {
            int mainType = sendRobotEmun.getValue();
            LogMgr.d(">>>> sendOnceBroadcast mainType =" + mainType);
            // Only the low 8 bits of mainType, cmd1 and cmd2 are kept by the byte casts; for
            // example, a value of 0x1FF becomes 0xFF.
            byte[] bytesToSend = DataProcess.buildProtocol((byte) mainType, (byte) cmd1, (byte) cmd2, payload);
            LogMgr.d(">>>> sendOnceBroadcast bytesToSend =" + Utils.bytesToString(bytesToSend));
            sendOnceBroadcast(host, sendPort,receivePort, bytesToSend);
        } else {
            LogMgr.e(">>>> sendOnceBroadcast brian type is null");
        }
    }

    /**
     * 发送广播的方法,默认2000ms,不接收数据
     */
    public void sendOnceBroadcast(String host,int sendPort, int receivePort, byte[] data) {
        sendOnceBroadcast(host, sendPort, receivePort, data, TIMEOUT);
    }

    /**
     * 发送广播,不接收数据
     *
     *
     *
     *  @param host      发送的目的地址
     * @param sendPort     目的地址的port
     * @param receivePort 监听的端口
     */
    public void sendOnceBroadcast(String host,int sendPort, int receivePort, byte[] data, int timeout) {
        // Commands to any other port are refused until the TCP keep-alive is up, but sends to the
        // broadcast port always go out. A refused send only logs, so callers get no failure
        // notification.
        if(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()|| GlobalConfig.UDP_BROADCAST_PORT == sendPort){
            SendBroadcastThread.getBroadcastThread().sendOnce(host, sendPort, receivePort, data,timeout);
        }else {
            LogMgr.e("没有和机器人建立连接，不能发送命令");
        }
    }

    /**
     * 发送广播,接受多个数据
     */
    public void sendOnceReceiveMore(int sendPort, int receivePort, byte[] payload, int brainType, int cmd1, int cmd2) {
        sendOnceReceiveMore(GlobalConfig.BROADCAST_IP, sendPort, receivePort, payload, brainType, cmd1, cmd2);
    }

    /**
     * 发送广播,接受多个数据
     */
    public void sendOnceReceiveMore(String host, int sendPort, int receivePort, byte[] payload, int brainType,
                                    int cmd1, int cmd2, int timeout) {
        // Unlike sendOnceBroadcast, brainType is cast straight into the packet without the
        // RobotClass mapping.
        byte[] bytesToSend = DataProcess.buildProtocol((byte) brainType, (byte) cmd1, (byte) cmd2, payload);
        sendOnceReceiveMore(host, sendPort, receivePort, bytesToSend, timeout);
    }

    /**
     * 发送广播,接受多个数据,默认2000ms
     */
    public void sendOnceReceiveMore(String host, int sendPort, int receivePort, byte[] payload, int brainType, int cmd1, int cmd2) {
        byte[] bytesToSend = DataProcess.buildProtocol((byte) brainType, (byte) cmd1, (byte) cmd2, payload);
        sendOnceReceiveMore(host, sendPort, receivePort, bytesToSend);
    }

    /**
     * 发送广播,接受多个数据,默认2000ms
     */
    public void sendOnceReceiveMore(String host, int sendPort, int receivePort, byte[] data) {
        sendOnceReceiveMore(host, sendPort, receivePort, data, TIMEOUT);
    }

    /**
     * 发送广播,接受多个数据
     */
    public void sendOnceReceiveMore(String host, int sendPort, int receivePort, byte[] data, int timeout) {
        if(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()|| GlobalConfig.UDP_BROADCAST_PORT == sendPort){
            // Same connection gate as sendOnceBroadcast; here the thread collects several replies
            // within the timeout.
            SendBroadcastThread.getBroadcastThread().receiveMore(host, sendPort, receivePort, data, timeout);
        }else {
            LogMgr.e("没有和机器人建立连接，不能发送命令");
        }
    }

    /**
     * 发送多次,不接受广播
     */
    public void sendMore(byte[] payload, int sendPort, int receivePort, int brainType, int cmd1, int cmd2) {
        sendMore(GlobalConfig.BROADCAST_IP, sendPort, receivePort, payload, brainType, cmd1, cmd2);
    }

    /**
     * 发送多次,不接受广播, 默认2000ms
     */
    public void sendMore(String host, int sendPort, int receivePort, byte[] payload, int brainType, int cmd1, int cmd2) {
        // brainType is cast directly here too, without the RobotClass mapping.
        byte[] bytesToSend = DataProcess.buildProtocol((byte) brainType, (byte) cmd1, (byte) cmd2, payload);
        sendMore(host, sendPort, receivePort, bytesToSend);
    }

    /**
     * 发送多次,不接受广播, 默认2000ms
     */
    public void sendMore(String host, int sendPort, int receivePort, byte[] data) {
        sendMore(host, sendPort, receivePort, data, TIMEOUT);
    }

    /**
     * 发送多次,不接受广播
     */
    public void sendMore(String host, int sendPort, int receivePort, byte[] data, int timeout) {
        if(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState() || GlobalConfig.UDP_BROADCAST_PORT == sendPort){
            // Same gate; the thread repeats the send rather than awaiting replies.
            SendBroadcastThread.getBroadcastThread().sendMore(host, sendPort, receivePort, data, timeout);
        }else {
            LogMgr.e("没有和机器人建立连接，不能发送命令");
        }
    }

    /**
     * 关闭所有acket,不是特殊情况,不要调用此方法
     */
    public void closeAllSocket() {
        SendBroadcastThread.getBroadcastThread().closeAllSocket();
    }

    /**
     * 关闭指定端口的acket
     */
    public void closeSocket(int receivePort) {
        SendBroadcastThread.getBroadcastThread().closeSocket(receivePort);
    }


    @Deprecated
    public  synchronized void  addScanQRCallBack(UDPAsyncTask.UDPResultCallback callback) {
        // Ignores null and any listener already present, as judged by equals.
        if (callback != null && callbacks != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void  addCamaraResultCallback(UDPAsyncTask.UDPResultCallback camaraListener) {
        this.mCamaraListener = camaraListener;
    }

    /**
     * 添加监听,当前需要结果的页面添加,当结果消息处理完成之后,此页面需要remove
     */
    public  synchronized void addUDPResultCallback(UDPAsyncTask.UDPResultCallback callback) {
        // A listener added twice is stored once, so one remove call fully unregisters it.
        if (callback != null && callbacks != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        LogMgr.d(">>>> addUDPResultCallback called "+callbacks.size());
    }

    @Deprecated
    public synchronized void removeScanQRCallBack(UDPAsyncTask.UDPResultCallback callback){
        if (callback != null && callbacks != null && callbacks.size()>0) {
            // Removing a listener that is absent leaves the list unchanged.
            callbacks.remove(callback);
        }
    }

    /**
     * remove监听, 只需要在对应的页面remove原自己添加的
     */
    public synchronized void removeUDPResultCallback(UDPAsyncTask.UDPResultCallback callback){
        if (callback != null && callbacks != null && callbacks.size()>0) {
            callbacks.remove(callback);
        }
    }

    /**
     * 清空所有listener
     */
    public synchronized void clear() {
        // The camera listener is not part of this list and survives clear().
        if(this.callbacks!=null){
            this.callbacks.clear();
        }
    }

    /**
     * Index of the last accepted packet. It starts at -1 so the first valid packet never counts as
     * a repeat, and it is static, so it is shared across the process.
     */
    public static int PACKAGE_INDEX=-1;

    /**
     * 连续两个包的index相同则不处理, 返回true, 识别是不是连续相同的数据包 - 用index来识别
     */
    private boolean isSameUdpPackage(byte[] data) {
        boolean isSame = false;
        // Only packets of at least 11 bytes that start with both header bytes are checked. Other
        // data is never a duplicate and leaves the index unchanged. The index is read from byte
        // 10.
        if(data!=null && data.length>=11 && (data[0] ==DataProcess.HEAD_0 && data[1] == DataProcess.HEAD_1)){
            int dataIndex = Utils.byte2Int(data[10]);
            LogMgr.d(">>>> isSameUdpPackage data= "+Utils.bytesToString(data,20)+"  dataIndex = "+dataIndex+"  PACKAGE_INDEX = "+PACKAGE_INDEX);
            // Index 0 always passes. Example: indexes 5,5 deliver only the first packet, 0,0
            // deliver both, and 5,7,5 deliver all three, because only the immediately previous
            // index is compared.
            if(dataIndex != 0 && dataIndex == PACKAGE_INDEX){
                isSame = true;
            }else {
                isSame = false;
                PACKAGE_INDEX = dataIndex;
            }
        }
        return isSame;
    }

    /**
     * 接收到服务器的响应
     *
     * @param ip   服务器地址
     * @param port　端口
     * @param msg　接收到数据
     */
    public synchronized void notifyOnSuccess(InetAddress ip, int port, byte[] msg) {
        // With no list listeners, the method returns before the duplicate check. In that case the
        // index is not updated and the camera listener receives nothing, even for camera-port
        // data.
        if (callbacks == null || callbacks.size() == 0|| isSameUdpPackage(msg)) {
            return;
        }
        LogMgr.d(">>>> notifyOnSuccess  " + callbacks.size());

        // 视频端口的数据只交给视频传输的监听
        if (port == GlobalConfig.UDP_PORT_TYPE_CAMERA) {
            if (mCamaraListener != null)
                mCamaraListener.onSuccess(ip, port, msg);
            return;
        }

        // Listeners run on the calling thread while the lock is held. They must not add or remove
        // listeners from inside onSuccess, because the ArrayList iterator would then throw
        // ConcurrentModificationException.
        for (UDPResultCallback callback : callbacks) {
            callback.onSuccess(ip, port, msg);
        }
        // The camera listener sees non-camera data after every list listener has handled it.
        if (mCamaraListener != null)
            mCamaraListener.onSuccess(ip, port, msg);
    }

    /**
     * 超时
     */
    public synchronized void notifyOnFailure(String e) {
        // As with success, a failure reaches the camera listener only when the list is non-empty.
        if (callbacks == null || callbacks.size() == 0) {
            return;
        }

        for (UDPResultCallback callback : callbacks) {
            callback.onFailure(e);
        }


        if (mCamaraListener != null)
            mCamaraListener.onFailure(e);
    }


}
