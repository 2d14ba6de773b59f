/*
 * Sends UDP requests from a shared send socket and reads replies with one receiving thread per
 * local port, handing them to UDPAsyncTask as success or failure. sendOnce starts a retry chain
 * driven by message 3 on a main-looper handler. Each tick pushes the current send task onto a
 * thread pool every 2 s until a reply sets receivedResponse or the tick count runs out. sendMore
 * and receiveMore instead post one send on a private looper thread. A new send task is queued only
 * after the reply port's socket is looked up or bound. The send socket, socket list and thread
 * list are shared instance state; closing stops the ticks, cancels the threads, then closes the
 * sockets.
 */
package com.dalmelia.apdemo.control;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.HandlerUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * function: UDP接收APP数据线程
 */
public class SendBroadcastThread {
    /**
     * Single shared instance, created by getBroadcastThread on first use.
     */
    private static SendBroadcastThread broadcastThread;
    /**
     * Socket for all sends; getSendSocket replaces it when null or closed, and a send task
     * replaces it after a send error.
     */
    private DatagramSocket sendSocket;
    /**
     * Receive sockets registered by local port; addSocket keeps at most one per port, and the
     * close methods close and empty it.
     */
    private Vector<DatagramSocket> datagramSockets;
    /**
     * Remaining 500 ms waits sendMsg may spend for the looper thread and socket to be ready; with
     * 4 that is up to 2 s. Only a send task that runs resets it to 4, so the budget carries over
     * between calls until then.
     */
    int sendNumber = 4;
    /**
     * Set once a qualifying reply arrives; message 3 then stops sending and does not report
     * failure. sendMsg clears it for each request.
     */
    private boolean receivedResponse;
    /**
     * Current send task, run on the pool by each retry tick.
     */
    private Runnable runnable;
    HandlerUtils handler = new HandlerUtils(Looper.getMainLooper());
    /**
     * Handler of handlerThread's looper; null until that thread has run Looper.prepare, which is
     * why senders wait on it.
     */
    private Handler threadHandler;
    /**
     * The queue is unbounded, so the pool never grows past its 2 core threads and extra send tasks
     * wait in the queue.
     */
    private ThreadPoolExecutor pool;
    /**
     * Registered socket found by getSocket for the last requested port; setSocket does not set it.
     */
    private DatagramSocket receiveSocket;
    /**
     * Receiving threads; getSocketThreadFromPoll looks for a live one per port before a new one is
     * added.
     */
    private List<SocketThread> mSocketTheadPoll = new ArrayList<>();

    public static SendBroadcastThread getBroadcastThread() {
        if (broadcastThread == null) {
            broadcastThread = new SendBroadcastThread();
        }
        return broadcastThread;
    }

    /**
     * handlerThread is already assigned here although declared below, because field initializers
     * run before the constructor body.
     */
    public SendBroadcastThread() {
        handlerThread.start();
        setHandler();
        datagramSockets = new Vector<>();
        pool = new ThreadPoolExecutor(2, 4, 3L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    }

    /**
     * Looper thread for single sends; threadHandler is assigned from inside it, so other threads
     * see null until it has started looping.
     */
    private Thread handlerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            Looper.prepare();
            LogMgr.d(">>>>>>>>>> handlerThread looping");
            threadHandler = new Handler(Looper.myLooper());
            Looper.loop();
        }
    });

    /**
     * Returns a new socket on an ephemeral port when the field is null or closed, else the field
     * itself; callers store the result back. If creation fails, the current field value, possibly
     * null, is returned.
     */
    private DatagramSocket getSendSocket() {
        try {
            if (sendSocket == null || sendSocket.isClosed()) {
                return new DatagramSocket();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return sendSocket;
    }

    /**
     * Points receiveSocket at the registered socket for the port if one exists, otherwise makes
     * sure a receiving thread exists. The instance lock is held while setSocket binds and retries,
     * so receive threads calling sendSuccess or doProcessUDPData wait meanwhile.
     */
    private synchronized void getSocket(int receivePort, int timeout) {
        for (DatagramSocket socket : datagramSockets) {
            if (receivePort == socket.getLocalPort()) {
                receiveSocket = socket;
                return;
            }
        }
        setSocket(receivePort, timeout);
    }

    /**
     * Called by createReceiveSocket before each bind; clearing receiveSocket makes getSocket look
     * the port up again.
     */
    private synchronized void removeSocket(int receivePort) {
        try {
            if (receiveSocket != null && receiveSocket.getLocalPort() == receivePort) { // another port's socket is left to its own thread
                receiveSocket.disconnect();
                receiveSocket.close();
                datagramSockets.remove(receiveSocket);
                receiveSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds a fresh socket to the port on all local addresses. The timeout argument is not used: a
     * fixed 2 s is set, only on API 24 and up, so on older devices receive() blocks until data
     * arrives or the socket closes.
     */
    private DatagramSocket createReceiveSocket(int receivePort, int timeout) throws SocketException {
        DatagramSocket datagramSocket;
        try {
            LogMgr.d(">>>>> initReceiveSocket receivePort = " + receivePort);
            removeSocket(receivePort);
            // Created unbound so SO_REUSEADDR can be set before bind, where the option must be set
            // to apply.
            datagramSocket = new DatagramSocket(null);
            datagramSocket.setReuseAddress(true);
            datagramSocket.setBroadcast(true);
            InetSocketAddress add = new InetSocketAddress(receivePort);
            datagramSocket.bind(add);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // After 2 s without data, receive() throws SocketTimeoutException, an
                // InterruptedIOException, which SocketThread.run answers by rebinding the port.
                datagramSocket.setSoTimeout(2000);
            }
            LogMgr.d(">>>>> initReceiveSocket receivePort = " + datagramSocket.isBound());
            return datagramSocket;
        } catch (SocketException e) {
            e.printStackTrace();
            LogMgr.d(">>>>> initReceiveSocket 出错");
            // Rethrown so doInitSocket waits 1 s and tries again.
            throw e;
        }
    }

    /**
     * Returns the live, still receiving thread for the port, or null. A matching thread that has
     * stopped or been cancelled is set aside and, when no live one is found, removed so setSocket
     * can add a replacement; only the last such thread is removed per call.
     */
    private SocketThread getSocketThreadFromPoll(int port) {
        LogMgr.d(">>>> getSocketThreadFromPoll init port = " + port);
        if (mSocketTheadPoll == null && mSocketTheadPoll.isEmpty()) {
            return null;
        }
        LogMgr.d(">>>> getSocketThreadFromPoll size = " + mSocketTheadPoll.size());
        SocketThread t = null;
        for (SocketThread thread : mSocketTheadPoll) {
            LogMgr.d(">>>> getSocketThreadFromPoll port = " + thread.getSocketPort());
            if (port == thread.getSocketPort()) {
                if (!thread.isReceivingData() || !thread.isAlive()) {
                    t = thread;
                    continue;
                }
                LogMgr.d(">>>> getSocketThreadFromPoll exsit = " + thread.getSocketPort());
                return thread;
            }
        }
        if (t != null) {
            mSocketTheadPoll.remove(t);
        }
        return null;
    }

    /**
     * Starts a receiving thread unless a live one exists. The bind runs on the caller's thread, so
     * while it keeps failing the caller stays in doInitSocket's 1 s retry loop. Errors are logged,
     * not thrown.
     */
    private void setSocket(int receivePort, int timeout) {
        try {
            SocketThread socketThread = getSocketThreadFromPoll(receivePort);
            if (socketThread == null) {
                socketThread = new SocketThread(receivePort, timeout);
                mSocketTheadPoll.add(socketThread);
                socketThread.doInitSocket(); // bound here, before the caller's first send
                // run() skips its own bind because mReceiveSocket is already set.
                socketThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogMgr.e("scoket创建出错：" + e);
        }
    }

    /**
     * One request with retries: UDPAsyncTask.MAX_TIME ticks, one send per 2 s.
     */
    public void sendOnce(String host, int sendPort, int receivePort, final byte[] data, int timeout) {
        sendMsg(host, sendPort, receivePort, data, UDPAsyncTask.MAX_TIME, timeout);
    }

    /**
     * One send with no retries and no failure timeout; replies still reach UDPAsyncTask through
     * the port's receiving thread.
     */
    public void sendMore(String host, final int sendPort, final int receivePort, final byte[] data, int timeout) {
        LogMgr.d(">>>> sendMore data = " + Utils.bytesToString(data));
        receiveMoreMessage(host, sendPort, receivePort, data, timeout);
    }

    /**
     * Steps in order: take the send socket, wait for readiness, reset the reply flag, ensure the
     * reply socket, then replace the pending task and start ticking. time is the tick count
     * message 3 reads.
     */
    private void sendMsg(final String host, final int sendPort, final int receivePort, final byte[] data, int time, int timeout) {
        final DatagramSocket taken = sendSocket = getSendSocket();
        // Polls every 500 ms while something is not ready, spending the shared sendNumber budget;
        // an interrupted sleep skips the decrement.
        while ((threadHandler == null || sendSocket == null || handler == null) && sendNumber > 0) {
            LogMgr.d("循环发送");
            try {
                Thread.sleep(500);
                sendNumber--;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Still not ready: the tick then runs with the previous task and count, since this method
        // returns before replacing them.
        if (threadHandler == null || sendSocket == null || handler == null) {
            handler.sendEmptyMessage(3);
            return;
        }
        LogMgr.d("receiveSocket:" + receiveSocket);
        // For a broadcast request the cached reply socket is closed and the field cleared before
        // the port lookup below.
        if (receiveSocket != null && sendPort == GlobalConfig.UDP_BROADCAST_PORT) {
            receiveSocket.close();
            receiveSocket = null;
        }
        // Cleared before the first tick, else a reply to an earlier request would stop the retries
        // at once.
        receivedResponse = false;
        // The reply socket and thread are ensured before any tick sends, so an early reply has a
        // reader.
        receiveMoreMessage(receivePort, timeout);
        this.time = time;
        LogMgr.d("datagramSockets:" + datagramSockets.size());
        // Cancels the previous request's pending ticks so one retry chain runs; a task the pool
        // has already started still finishes.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            handler.removeMessages(3);
        }
        runnable = new Runnable() {
            private DatagramSocket socket = taken; // a close meanwhile nulls the field

            @Override
            public void run() {
                try {
                    // A task that runs restores the readiness budget for the next sendMsg.
                    sendNumber = 4;
                    LogMgr.d("发送数据:" + Utils.bytesToString(data, data.length));
                    InetAddress serverAddress;
                    // The broadcast host is built from the fixed address bytes in
                    // GlobalConfig.QUADS rather than resolved by name.
                    if (host.equals(GlobalConfig.BROADCAST_IP)) {
                        serverAddress = InetAddress.getByAddress(GlobalConfig.QUADS);
                    } else {
                        serverAddress = InetAddress.getByName(host);
                    }
                    LogMgr.d(">>>> WIFITEST: getHostAddress =" + serverAddress.getHostAddress() + " getHostName= " + serverAddress.getHostName());
                    // Null when getSendSocket failed: nothing is sent, and the ticks run down to a
                    // failure report.
                    if (socket != null) {
                        LogMgr.d(">>>> serverAddress:" + serverAddress + "  isBound= " + socket.isBound() + " isClosed = " + socket.isClosed() + "  isConnected = " + socket.isConnected());
                        DatagramPacket sendPacket = new DatagramPacket(data, data.length, serverAddress, sendPort);
                        socket.send(sendPacket);
                        LogMgr.d("send success:");
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错UnknownHostException：" + e);
                    // The next tick sends on the socket reInitSocket creates.
                    reInitSocket();
                } catch (SocketException e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错SocketException：" + e);
                    reInitSocket();
                } catch (IOException e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错IOException：" + e);
                    reInitSocket();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Closes the captured socket and stores a new one in both the task and the shared
            // field, so later ticks and requests use it. Clearing the field first makes
            // getSendSocket create a socket rather than return the closed one.
            private void reInitSocket() {
                try {
                    socket.disconnect();
                    socket.close();
                    sendSocket = null;
                    socket = sendSocket = getSendSocket();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.sendEmptyMessage(3);
    }

    /**
     * Same path as sendMore, without its log line.
     */
    public void receiveMore(String host, int sendPort, int receivePort, byte[] data, int timeout) {
        receiveMoreMessage(host, sendPort, receivePort, data, timeout);
    }

    /**
     * Single send on the looper thread: waits with no limit for threadHandler, ensures the port's
     * receive socket, then posts one send. Errors are only logged, never reported as failure.
     */
    private void receiveMoreMessage(final String host, final int sendPort, int receivePort, final byte[] data, int timeout) {
        final DatagramSocket socket = sendSocket = getSendSocket(); // a close meanwhile nulls the field
        while (threadHandler == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        receiveMoreMessage(receivePort, timeout);
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LogMgr.e("serverAddress: host = " + host + "  BROADCAST_IP = " + GlobalConfig.BROADCAST_IP);
                    InetAddress serverAddress;
                    if (host.equals(GlobalConfig.BROADCAST_IP)) {
                        // Here the broadcast address is resolved from its string form, unlike the
                        // retry path, which uses the raw bytes.
                        serverAddress = InetAddress.getByName(GlobalConfig.BROADCAST_IP);
                    } else {
                        serverAddress = InetAddress.getByName(host);
                    }
                    LogMgr.e("serverAddress:" + serverAddress);
                    DatagramPacket sendPacket = new DatagramPacket(data, data.length, serverAddress, sendPort);
                    // If getSendSocket failed the socket is null; the resulting
                    // NullPointerException lands in the last catch and is logged.
                    socket.send(sendPacket);
                    LogMgr.d("send: " + Utils.bytesToString(data));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错UnknownHostException：" + e);
                } catch (SocketException e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错SocketException：" + e);
                } catch (IOException e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错IOException：" + e);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogMgr.e("发送消息出错Exception：" + e);
                }
            }
        });
    }

    /**
     * Sets UDPAsyncTask's static flag and makes sure the port has a receive socket and thread.
     */
    private void receiveMoreMessage(final int receivePort, int timeout) {
        UDPAsyncTask.receivedResponse = true;
        getSocket(receivePort, timeout);
    }

    /**
     * Camera-port path: marks a reply and passes the whole receive buffer, unparsed and not
     * trimmed to the packet length.
     */
    private synchronized void doProcessUDPData(DatagramPacket receivePacket, int receivePort) {
        receivedResponse = true;
        UDPAsyncTask.getAsyncTask().notifyOnSuccess(receivePacket.getAddress(), receivePort, receivePacket.getData());
    }

    /**
     * Runs on a receive thread. Framed packets, whose first two bytes match the DataProcess head,
     * are expanded with getFullData; byte 5 equal to 0xa0 with byte 6 equal to 0x04, 0x00 or 0xff
     * marks the reply that stops retries, other framed packets are reported without stopping them.
     * Unframed packets are cut to their first 60 bytes, which the 2048-byte buffer always holds.
     */
    private synchronized void sendSuccess(DatagramPacket receivePacket, int receivePort) {
        byte[] bs = receivePacket.getData();
        if (bs[0] == DataProcess.HEAD_0 && bs[1] == DataProcess.HEAD_1) {
            bs = DataProcess.getFullData(receivePacket.getData());
            if (bs[5] == (byte) 0xa0 && bs[6] == 0x04 ||
                    bs[5] == (byte) 0xa0 && bs[6] == 0x00 ||
                    bs[5] == (byte) 0xa0 && bs[6] == (byte) 0xff) {
                receivedResponse = true;
            }
        } else {
            byte[] bs1 = new byte[60];
            System.arraycopy(bs, 0, bs1, 0, bs1.length);
            bs = bs1;
        }
        // Passes the sender's port, as message 1 does.
        UDPAsyncTask.getAsyncTask().notifyOnSuccess(receivePacket.getAddress(), receivePort, bs);

    }

    /**
     * Failure goes through message 2, so UDPAsyncTask is told on the main thread.
     */
    private void sendFailure(String string) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = string;
        handler.sendMessage(msg);
    }

    private void setHandler() {
        handler.setHandler(new HandlerUtils.IHandler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    // Same reply parse as sendSuccess, run on the main thread for a packet carried
                    // in msg.obj.
                    case 1:
                        DatagramPacket receivePacket = (DatagramPacket) msg.obj;
                        byte[] bs = receivePacket.getData();
                        if (bs[0] == DataProcess.HEAD_0 && bs[1] == DataProcess.HEAD_1) {
                            bs = DataProcess.getFullData(receivePacket.getData());
                            if (bs[5] == (byte) 0xa0 && bs[6] == 0x04 ||
                                    bs[5] == (byte) 0xa0 && bs[6] == 0x00 ||
                                    bs[5] == (byte) 0xa0 && bs[6] == (byte) 0xff) {
                                receivedResponse = true;
                            }
                        } else {
                            byte[] bs1 = new byte[60];
                            System.arraycopy(bs, 0, bs1, 0, bs1.length);
                            bs = bs1;
                        }
                        UDPAsyncTask.getAsyncTask().notifyOnSuccess(receivePacket.getAddress(), receivePacket.getPort(), bs);
                        break;
                    case 2:
                        UDPAsyncTask.getAsyncTask().notifyOnFailure((String) msg.obj);
                        break;
                    // Retry tick on the main thread. While no reply has arrived and ticks remain,
                    // one send runs on the pool and the next tick is queued 2 s later; every tick
                    // uses up one unit of time. Without a reply, failure is reported as soon as the
                    // count reaches zero or the cancel flag is set. With time = 3, sends go out at
                    // 0 s, 2 s and 4 s, and failure follows right after the third send.
                    case 3:
                        if (!receivedResponse && threadHandler != null && time > 0) {
                            LogMgr.d("#### sendEmptyMessageDelayed time = " + time);
                            pool.execute(runnable);
                            handler.sendEmptyMessageDelayed(3, 2 * 1000);
                        } else {
                            handler.removeMessages(3);
                        }
                        time--;
                        if (!receivedResponse && (time <= 0 || GlobalConfig.IS_CANCEL_CONNECT)) {
                            handler.removeMessages(3);
                            sendFailure("No response -- giving up.");
                        }
                        break;
                }
            }
        });
    }


    /**
     * Cancels TCP keep-alive listening, then closes on a new thread, so the caller does not wait
     * for the socket closes.
     */
    public synchronized void closeAllSocket() {
        LogMgr.d("######################closeAllSocket");
        TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
        new Thread(new Runnable() {
            @Override
            public void run() {
                doCloseSockets();
            }
        }).start();
    }

    /**
     * Same close on the caller's thread, leaving TCP listening untouched.
     */
    public synchronized void closeAllSocketSyn() {
        doCloseSockets();
    }

    /**
     * The retry ticks are stopped first so no send follows the close. The threads are told to stop
     * before the sockets close, so a receive() the close wakes does not bind a new socket.
     */
    private synchronized void doCloseSockets() {
        try {
            LogMgr.d("#### closeAllSocket start");
            // Clears the static flag receiveMoreMessage sets.
            UDPAsyncTask.receivedResponse = false;
            closeHandler();
            if (mSocketTheadPoll != null) {
                for (SocketThread thread : mSocketTheadPoll) {
                    LogMgr.d(">>>> SocketThread  mSocketTheadPoll num =  " + mSocketTheadPoll.size());
                    // Dead threads are skipped; the clear below drops them all.
                    if (thread == null || !thread.isAlive()) {
                        continue;
                    }
                    LogMgr.d(">>>> SocketThread  cancelReceiveData id =  " + thread.getId());
                    thread.cancelReceiveData();
                }
                mSocketTheadPoll.clear();
            }
            if (datagramSockets != null && datagramSockets.size() > 0) {
                for (DatagramSocket socket : datagramSockets) {
                    if (socket != null) {
                        socket.disconnect();
                        socket.close();
                    }
                }
                datagramSockets.clear();
            }
            // Only the reference is dropped; the next send gets a new socket from getSendSocket.
            if (sendSocket != null) {
                sendSocket = null;
            }
            LogMgr.d("#### closeAllSocket end");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes and unregisters the first registered socket on the port; the port's SocketThread is
     * not cancelled here.
     */
    public void closeSocket(int receivePort) {
        if (datagramSockets != null && datagramSockets.size() > 0) {
            DatagramSocket removeSocket = null;
            for (DatagramSocket socket : datagramSockets) {
                if (receivePort == socket.getLocalPort()) {
                    socket.disconnect();
                    socket.close();
                    removeSocket = socket;
                    break;
                }
            }
            if (removeSocket != null) {
                datagramSockets.remove(removeSocket);
            }
        }
    }

    /**
     * Drops any earlier socket on the same local port from the list, without closing it, so one
     * socket per port stays registered.
     */
    public void addSocket(DatagramSocket socket) {
        DatagramSocket tempSocket = null;
        for (DatagramSocket datagramSocket : datagramSockets) {
            if (datagramSocket.getLocalPort() == socket.getLocalPort()) {
                tempSocket = datagramSocket;
                break;
            }
        }
        if (tempSocket != null) {
            datagramSockets.remove(tempSocket);
        }
        datagramSockets.add(socket);
    }

    /**
     * Ticks left in the retry chain; message 3 decrements it and reports failure at zero.
     */
    private int time;

    /**
     * Zeroes the count and removes queued ticks, so no further send is scheduled; a task already
     * on the pool still runs.
     */
    public void closeHandler() {
        time = 0;
        if (handler != null) {
            handler.removeMessages(3);
        }
    }

    /**
     * Interrupts the looper thread and drops the reference; threadHandler keeps its value.
     */
    private void exit() {
        if (handlerThread != null) {
            handlerThread.interrupt();
            handlerThread = null;
        }
    }

    /**
     * Receiving loop for one local port. It owns its socket, created and replaced by doInitSocket,
     * and reports packets through the outer sendSuccess or doProcessUDPData.
     */
    private class SocketThread extends Thread {
        /**
         * Cleared only by cancelReceiveData; doInitSocket and run stop once it is false.
         */
        private boolean isKeepReceiveData = false;
        private DatagramSocket mReceiveSocket;
        DatagramPacket receivePacket = null;
        private int mPort;
        private int mTimeout;

        public SocketThread(int port, int timeout) {
            mPort = port;
            mTimeout = timeout;
            isKeepReceiveData = true;
        }

        public int getSocketPort() {
            return mPort;
        }

        public boolean isReceivingData() {
            return isKeepReceiveData;
        }

        /**
         * The flag is cleared before the close, so the loops see it as soon as the close wakes a
         * blocked receive().
         */
        public void cancelReceiveData() {
            try {
                isKeepReceiveData = false;
                if (mReceiveSocket != null) {
                    mReceiveSocket.disconnect();
                    mReceiveSocket.close();
                }
                mReceiveSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Closes the previous socket, then binds until one bind succeeds or receiving is
         * cancelled, waiting 1 s after each failed bind. count only tallies attempts: the left
         * operand stays true, so the loop ends by break or a cleared flag.
         */
        private void doInitSocket() {
            boolean isInitSuccess = false;
            int count = 0;
            if (mReceiveSocket != null) mReceiveSocket.close(); // the socket replaced, else it stays bound and takes replies
            while ((!isInitSuccess || count < 5) && isKeepReceiveData) {
                LogMgr.d(">>>>> receiveMessage doResetSocket:");
                count++;
                try {
                    mReceiveSocket = createReceiveSocket(mPort, mTimeout);
                    if (mReceiveSocket == null) {
                        Thread.sleep(1000);
                        continue;
                    }
                    if (!isKeepReceiveData) { mReceiveSocket.close(); break; } // cancelled while binding: no orphan socket
                    // Registered so getSocket and closeSocket can find it by port.
                    addSocket(mReceiveSocket);
                    break;
                } catch (SocketException e1) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (InterruptedException e2) {
                }
            }
        }

        /**
         * Returns the next packet, or null after rebinding when the socket is missing or closed. A
         * new 2048-byte buffer per call; longer datagrams are truncated to it. Errors from
         * receive() go up to run.
         */
        private DatagramPacket receiveMessage() throws IOException, SocketException {
            LogMgr.d(new StringBuilder().append(">>>> SocketThread ThradID = ").append(this.getId())
                    .append(" isnull = ").append(mReceiveSocket == null).append(" isClosed = ").append(mReceiveSocket.isClosed())
                    .append("  port = ").append(mPort).append("  isKeepReceiveData = ").append(isKeepReceiveData).toString());
            DatagramPacket receivePacket = null;
            if (mReceiveSocket != null && !mReceiveSocket.isClosed()) {
                try {
                    byte[] receiveByte = new byte[2048];
                    this.receivePacket = new DatagramPacket(receiveByte, receiveByte.length);
                    mReceiveSocket.receive(this.receivePacket);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogMgr.d(">>>> receiveMessage接受异常time:" + e.getMessage());
                    throw e;
                }
                receivePacket = this.receivePacket;
            } else {
                LogMgr.d(">>>> SocketThread socket 为空");
                doInitSocket();
            }
            return receivePacket;
        }

        /**
         * Binds first unless setSocket did, then receives until cancelReceiveData() clears the
         * flag. A SocketException is only logged and the loop goes on.
         */
        @Override
        public void run() {
            try {
                LogMgr.d("开始循环:" + UDPAsyncTask.receivedResponse);
                LogMgr.d("datagramSockets.size():" + datagramSockets.size());
                if (mReceiveSocket == null) doInitSocket();
                while (isKeepReceiveData) {
                    DatagramPacket receivePacket = null;
                    try {
                        receivePacket = receiveMessage();
                    } catch (InterruptedIOException e) {
                        doInitSocket();
                    } catch (SocketException e) {
                        e.printStackTrace();
                        LogMgr.e(">>>> SocketThread 接收消息异常：" + e.getMessage() + " isKeepReceiveData = " + isKeepReceiveData);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        LogMgr.e(">>>> SocketThread 未知消息异常：" + e.getMessage() + " isKeepReceiveData = " + isKeepReceiveData);
                        doInitSocket();
                    }
                    if (receivePacket == null) {
                        LogMgr.e(">>>> SocketThread 没有接收到消息 isKeepReceiveData = " + isKeepReceiveData + " threadId = " + getId());
                        continue;
                    } else if (receivePacket.getData().length > 0) {
                        // Packets from the camera port skip parsing and are reported raw.
                        if (receivePacket.getPort() == GlobalConfig.UDP_PORT_TYPE_CAMERA) {
                            doProcessUDPData(receivePacket, receivePacket.getPort());
                            continue;
                        }
                        // Parsed here only for the log; sendSuccess parses the packet again.
                        byte[] bs = DataProcess.getFullData(receivePacket.getData());
                        if (bs != null && bs.length > 0) {
                            LogMgr.d(">>>>> 接收到消息：" + mPort + Utils.bytesToString(bs, 20));
                        }
                        // The packet's source port is what reaches UDPAsyncTask as the port.
                        sendSuccess(receivePacket, receivePacket.getPort());
                    } else {
                        sendFailure(">>>> SocketThread -- giving up. isKeepReceiveData = " + isKeepReceiveData);
                        LogMgr.e("接收到消息为空");
                    }
                }
                if (mReceiveSocket != null) mReceiveSocket.close(); // bound while being cancelled: no one reads it
            } catch (IOException e) {
                e.printStackTrace();
                LogMgr.e(">>>> SocketThread udp接收消息出错：" + e + " isKeepReceiveData = " + isKeepReceiveData);
            }
        }
    }

}
