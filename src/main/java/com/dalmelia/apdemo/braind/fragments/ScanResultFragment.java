/*
 * Finds robots on the local network by repeating a UDP info broadcast, lists the robots that
 * answer, and starts a connection to the one the user picks. doSearchRobot resets a ten-send
 * countdown and posts WHAT_SEND_BROADCAST, which the handler resends once a second until the count
 * reaches zero. Replies reach udpResultCallback, are parsed into RobotBean objects and posted back
 * as WHAT_ADD_ROBOT, so the adapter is only changed on the handler's thread. Connecting shows a
 * loading dialog, schedules a one-shot heartbeat task through the activity's DalmeliaService, and
 * arms an 18-second timeout that gives up and finishes the activity. The isAttached flag decides
 * whether replies are accepted; stopScanRobot clears it and drops any pending broadcasts.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.braind.C0Constants;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.braind.adapters.RobotIpAdapter;
import com.dalmelia.apdemo.braind.util.AdapterUtils;
import com.dalmelia.apdemo.braind.util.BraindUtils;
import com.dalmelia.apdemo.braind.util.CoUtils;
import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.MessageHandler;
import com.dalmelia.apdemo.control.MessageThread;
import com.dalmelia.apdemo.dialog.ShowMessagDialog;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.CustomPromptView;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

@SuppressLint("ValidFragment")
public class ScanResultFragment extends Fragment implements View.OnClickListener
{
    private Button addRbot;// 添加新的扫描结果
    private ShowMessagDialog showMessagDialog;
    private ListView mRobotListView;
    private LayoutInflater inflater;
    private RobotIpAdapter adapter;
    private OnFragmentInteractionListener mListener;
    private Map<String, Object> mArgs;
    /**
     * Reset to 10 by doSearchRobot; one send per second means the search runs about ten seconds
     * before the empty-result check.
     */
    private int sendTimes = 10;// 搜索机器人时剩余的广播发送次数
    /**
     * Set true by doSearchRobot and false by stopScanRobot; replies are dropped while false, and
     * onStart restarts the search when it finds it false.
     */
    private boolean isAttached = false;
    /**
     * Filled from the newInstance arguments; a reply whose ip equals this value is marked selected
     * when it is first added to the list.
     */
    private String selectRobotIp = null;
    private CustomPromptView customPromptView;
    private ImageView find_robot_image;
    private TextView find_robot_text;
    private RelativeLayout find_robot_layout;// 点击找到机器人时的布局
    private RelativeLayout not_find_robot_layout;
    private ScanC0Activity mScanActivity;
    private View layout;
    private GifImageView state_image;
    private AnimationDrawable mAnimation;
    /**
     * Holds the one-shot heartbeat task. stopTimer cancels and nulls both fields, so the next
     * connect attempt always builds a fresh Timer, because a cancelled Timer cannot schedule
     * again.
     */
    Timer timer = null;
    TimerTask task = null;
    private RelativeLayout change_connect_type_layout;
    private TextView hotspot_connect_text_view;
    private ImageView mBtnBack;

    public ScanResultFragment()
    {
        stopTimer();
    }

    private void setArgs(Map<String, Object> args)
    {
        mArgs = args;
    }

    private Map<String, Object> getArgs()
    {
        return mArgs;
    }

    /**
     * The map is kept unchanged for onResume. If it has the robot IP key, that IP becomes the
     * preselected robot; if it only has the not-found key, nothing is preselected.
     */
    public static ScanResultFragment newInstance(Map<String, Object> args)
    {
        ScanResultFragment fragment = new ScanResultFragment();
        fragment.setArgs(args);
        if (args != null)
        {
            if (args.containsKey(ActivityConfigs.BUNDLE_KEY_ROBOT_IP))
            {
                fragment.selectRobotIp = (String) args.get(ActivityConfigs.BUNDLE_KEY_ROBOT_IP);
            }
            else if (args.containsKey(ActivityConfigs.BUNDLE_KEY_NOT_ROBOT_IP))
            {
                // 一个都没有扫描到,什么都不做
            }
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // mScanActivity is only set for a ScanC0Activity host, while any host that is not an
        // OnFragmentInteractionListener makes attach fail with a RuntimeException.
        if (activity instanceof ScanC0Activity)
        {
            mScanActivity = (ScanC0Activity) activity;
        }
        if (activity instanceof OnFragmentInteractionListener)
        {
            mListener = (OnFragmentInteractionListener) activity;
        }
        else
        {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
        // On the first attach the view and adapter are not built yet, so doSearchRobot skips
        // clearing the list and the first broadcast is posted before the list exists.
        doSearchRobot();// 附加到界面时开始广播搜索机器人
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        // The inflated layout is cached, so view lookups, click listeners and the adapter are set
        // up only once; later view recreations return the same layout and only redo the steps
        // below.
        if (layout == null)
        {
            layout = inflater.inflate(Utils.getResourceIdByName("R.layout.scan_6_collocate_result"), container, false);
            addRbot = (Button) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_result_add_robot"));
            mRobotListView = (ListView) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_result_listView"));
            find_robot_image = (ImageView) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_find_robot_image"));
            state_image = (GifImageView) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_state_image"));
            find_robot_text = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.text_6_find_robot_text"));
            hotspot_connect_text_view = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_brain_d_hotspot_text_view"));
            customPromptView = (CustomPromptView) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_result_custom_view"));
            not_find_robot_layout = (RelativeLayout) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_result_not_find_robot_layout"));
            find_robot_layout = (RelativeLayout) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_result_find_robot_layout"));
            change_connect_type_layout = (RelativeLayout) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_change_connect_type_layout"));
            //---------------------------------------
            View viewTitle = BraindUtils.addTitleIView(getActivity(), layout, true);
            mBtnBack = (ImageView) viewTitle.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
            mBtnBack.setOnClickListener(this);
            //---------------------------------------
            addRbot.setOnClickListener(this);
            hotspot_connect_text_view.setOnClickListener(this);
            adapter = new RobotIpAdapter(getActivity());
            adapter.setOnItemButtOnClickListener(onItemButtOnClickListener);
            adapter.setOnItemCheckedListner(onItemCheckedListener);
            mRobotListView.setAdapter(adapter);
        }
        // Each call registers a new touch listener on the activity. A touch hides the prompt,
        // removes any pending WHAT_STOP_PROMPT and posts a new one 10 seconds later, so at most
        // one stays queued.
        registerTouchListener(mScanActivity);
        showAnimation();
        BraindUtils.showHotspotText(change_connect_type_layout);
        LogMgr.d("closeAllSocket开始 主动断开连接2" + MessageHandler.isConnect);
        return layout;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Passes the creation arguments to the activity's robotMap each time the fragment resumes,
        // but only when arguments were given.
        if (getArgs() != null)
        {
            mScanActivity.robotMap = getArgs();
        }
    }

    private void registerTouchListener(ScanC0Activity mScanActivity)
    {
        mScanActivity.registerMyTouchListener(new BaseActivity.TouchListener()
        {
            @Override
            public void onTouchEvent(MotionEvent event)
            {
                handler.removeMessages(WHAT_STOP_PROMPT);
                if (customPromptView != null)
                {
                    customPromptView.setVisibility(View.GONE);
                }
                handler.sendEmptyMessageDelayed(WHAT_STOP_PROMPT, 10 * 1000);
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDetach()
    {
        // Detaching stops the broadcasts and clears isAttached, so late replies are ignored after
        // this point.
        super.onDetach();
        stopScanRobot();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Broadcasts stop before state is saved; because isAttached is now false, onStart starts a
        // new search when the fragment becomes visible again.
        stopScanRobot();
        super.onSaveInstanceState(outState);
    }

    /**
     * A reply is accepted only while isAttached is true, only when it does not come from port
     * 40004 or 8686, and only when Utils.isValidateData passes. It also needs a non-null sender
     * and at least 15 bytes. The parsed robot is sent to the handler rather than added here.
     */
    private UDPAsyncTask.UDPResultCallback udpResultCallback = new UDPAsyncTask.UDPResultCallback()
    {
        // Overwritten by every accepted reply; each posted message carries its own object
        // reference, so a later reply does not change a robot that was already queued.
        private RobotBean robot;

        @Override
        public void onSuccess(InetAddress mRemote, int port, byte data[])
        {
            LogMgr.d("closeAllSocket开始 主动断开连接3" + MessageHandler.isConnect);
            if (isAttached && port != 40004 && port != 8686 && Utils.isValidateData(data))
            {
                LogMgr.d("#### udpResultCallback  onSuccess InetAddress = " + (mRemote == null ? null : mRemote.getHostAddress()) + " data = " + Utils.bytesToString(data, data.length));
                if (mRemote != null && data.length >= 15)
                {
                    robot = CoUtils.getRobotInfo(mRemote, data);
                    handler.sendMessage(handler.obtainMessage(WHAT_ADD_ROBOT, robot));
                }
            }
        }

        @Override
        public void onFailure(String str)
        {
            LogMgr.d("#### udpResultCallback  onFailure string = " + str);
        }
    };

    @Override
    public void onStart()
    {
        super.onStart();
        // What onSaveInstanceState and onStop stopped starts again on return: the search, and the
        // replies (a registered callback is not added twice).
        if (!isAttached)
        {
            doSearchRobot();
        }
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(udpResultCallback);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The callback is registered again in onStart.
        UDPAsyncTask.getAsyncTask().removeUDPResultCallback(udpResultCallback);
    }

    /**
     * Shows the connect prompt only for a selected robot, but starts the connection whether or not
     * the robot is selected.
     */
    private OnItemButtOnClickListener onItemButtOnClickListener = new OnItemButtOnClickListener()
    {
        @Override
        public void onItemButtonOnClicked(RobotBean robot)
        {
            if (robot.isSelected)//如果选中,则显示提示准备连接
            {
                customPromptView.setVisibility(View.VISIBLE);
                customPromptView.setMessage(Utils.getResourceIdByName("R.string.text_6_select_robot_green_light_flash"));
            }
            connectToRobotByIp(robot);
        }
    };
    /**
     * Unlike a touch, checking an item removes the pending WHAT_STOP_PROMPT without posting a new
     * one.
     */
    private OnItemCheckedListener onItemCheckedListener = new OnItemCheckedListener()
    {
        @Override
        public void onItemChecked(RobotBean robot)
        {
            if (robot.isSelected)//如果选中,则显示提示准备连接
            {
                customPromptView.setVisibility(View.VISIBLE);
                customPromptView.setMessage(Utils.getResourceIdByName("R.string.text_6_select_robot_green_light_flash"));
            }
            handler.removeMessages(WHAT_STOP_PROMPT);
        }
    };
    /**
     * 点击连接
     */
    public interface OnItemButtOnClickListener
    {
        public void onItemButtonOnClicked(RobotBean robot);
    }

    public interface OnItemCheckedListener
    {
        public void onItemChecked(RobotBean robot);
    }

    //---------------------button--------------
    @Override
    public void onClick(View view)
    {
        // View ids are looked up by resource name at runtime, so they are not compile-time
        // constants; that is why an if/else chain is used instead of a switch.
        int id = view.getId();
        if (id == Utils.getResourceIdByName("R.id.scan_6_back_btn"))
        {
            mScanActivity.finish();
            stopScanRobot();
        }
        else if (id == Utils.getResourceIdByName("R.id.scan_6_collocate_result_add_robot"))
        {
            stopScanRobot();
            mScanActivity.switchFragment(C0Constants.FRAGMENT_ACTION_ADD_ROBOT, null);
        }
        else if (id == Utils.getResourceIdByName("R.id.scan_6_brain_d_hotspot_text_view"))
        {
            stopScanRobot();
            mScanActivity.switchFragment(C0Constants.FRAGMENT_ACTION_BRAIN_B_HOTSPOT_CONNECT, null);
        }
        else if (id == Utils.getResourceIdByName("R.id.id_btn_connect"))
        {
            RobotBean robotBean = adapter.getSelectedItem();
            if (robotBean != null)
            {
                // A robot with status 1 gets an "unavailable" toast instead of a connection
                // attempt; nothing happens when no item is selected.
                if (robotBean.status == 1)
                {
                    Toast.makeText(mScanActivity, getText(Utils.getResourceIdByName("R.string.txt_inavailable")),
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    connectToRobotByIp(robotBean);
                }
            }
        }
    }

    //------------------connet-------------------------------------------
    private void connectToRobotByIp(RobotBean robot)
    {
        //显示加载对话框,18秒后超时
        MessageThread.isScanConnectByUser = true;
        // The order is dialog, then heartbeat task, then timeout. The WHAT_TIME_OUT message stays
        // queued until onDestroy removes it, so if it fires first the attempt is abandoned and the
        // activity finishes.
        showLoadingDialog();
        startTimerSendHeartBeat(robot);
        handler.sendEmptyMessageDelayed(WHAT_TIME_OUT, 18000);
    }

    /**
     * 通过ip 地址获取RobotBean
     */
    public RobotBean getRobotByIp(String ip)
    {
        // Returns null while the adapter has not been created, that is, before the first
        // onCreateView.
        RobotBean robotBean = null;
        if (adapter != null)
        {
            robotBean = adapter.getRobotByIp(ip);
        }
        return robotBean;
    }

    /**
     * 定时发送心跳包
     */
    private void startTimerSendHeartBeat(final RobotBean robot)
    {
        // Global reconnect flags and the TCP keep-alive listening are reset before scheduling,
        // because the task reads IS_BRAIN_D_STOP_CONNECT when it runs.
        GlobalConfig.IS_CONNECT_AGAIN = true;
        ScanQRAsyncTask.getAsyncTask().setAutoReconnect(true);
        GlobalConfig.IS_BRAIN_D_STOP_CONNECT = false;//true表示不需要在连接了,
        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
        final DalmeliaService dalmeliaService = mScanActivity.getDalmeliaService();
        // stopTimer cancels any earlier attempt and nulls task, so the null check below always
        // builds a new task for this robot.
        stopTimer();
        if (task == null)
        {
            task = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Any existing connection to the same IP is closed before the heartbeat is
                    // sent. If IS_BRAIN_D_STOP_CONNECT was set during the 500 ms wait,
                    // auto-reconnect is turned off and no heartbeat is sent.
                    if (dalmeliaService.isConnected(robot.ip))
                    {
                        dalmeliaService.closeAllConnection();
                    }
                    LogMgr.d("closeAllSocket开始 主动断开连接 9" + ScanQRAsyncTask.getAsyncTask().isAutoReconnect() + "-IS_CONNECT_AGAIN->" + GlobalConfig.IS_CONNECT_AGAIN + "-->" + GlobalConfig.IS_BRAIN_D_STOP_CONNECT);
                    if (!GlobalConfig.IS_BRAIN_D_STOP_CONNECT)
                    {
                        dalmeliaService.sendHeartBeatMessage(robot);
                    }
                    else//不能连接了,也不用发心跳包了
                    {
                        ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
                    }
                }
            };
        }
        if (dalmeliaService != null)
        {
            dalmeliaService.notifyOnStartConnect();
        }
        if (timer == null)
        {
            timer = new Timer();
        }
        // Runs once, 500 ms from now; it does not repeat.
        timer.schedule(task, 500);
    }

    /**
     * Unlike the RobotBean overload, this neither sets MessageThread.isScanConnectByUser nor arms
     * the 18-second timeout. The robot comes from the adapter's lookup for this IP.
     */
    public void connectToRobotByIp(String ip)
    {
        showLoadingDialog();
        RobotBean robot = adapter.getRobotByIp(ip);
        startTimerSendHeartBeat(robot);
    }

    //------------------------------------end 连接------------------------------

    private void showLoadingDialog()
    {
        // Every call creates a new dialog and replaces the reference, so dismissLoadingDialog only
        // dismisses the most recent one.
        showMessagDialog = new ShowMessagDialog(getActivity(), Utils.getResourceIdByName("R.drawable.braind_icon_connection"), Utils.getResourceIdByName("R.string.txt_brain_d_connection_d"), true);
        showMessagDialog.showDialog();
    }

    public void dismissLoadingDialog()
    {
        if (showMessagDialog != null)
        {
            showMessagDialog.dismissDiolog();
        }
    }

    @Override
    public void onDestroy()
    {
        // Removes the pending connect timeout and cancels the heartbeat timer, so neither runs
        // after the fragment is destroyed.
        super.onDestroy();
        dismissLoadingDialog();
        handler.removeMessages(WHAT_TIME_OUT);
        stopTimer();
    }

    public void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        if (task != null)
        {
            task.cancel();
            task = null;
        }
    }

    /**
     * 开始搜索机器人
     */
    private void doSearchRobot()
    {
        // Example: sends go out at 0, 1, and so on up to 9 seconds, counting from 10 down to 0.
        // The message at 10 seconds finds 0 and runs the end-of-search branch. Registering the
        // callback twice does not add it twice.
        sendTimes = 10;
        isAttached = true;
        if (adapter != null)
        {
            adapter.clearList();
        }
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(udpResultCallback);
        handler.sendEmptyMessage(WHAT_SEND_BROADCAST);
    }

    /**
     * Message codes handled by the handler below.
     */
    private static final int WHAT_SEND_BROADCAST = 0;
    private static final int WHAT_ADD_ROBOT = 1;
    private static final int WHAT_TIME_OUT = 2;
    private static final int WHAT_STOP_PROMPT = 3;

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == WHAT_SEND_BROADCAST)
            {
                LogMgr.d("closeAllSocket开始 主动断开连接4" + MessageHandler.isConnect);
                // While sends remain, each message sends one info request and queues the next one
                // a second later. At zero, queued broadcasts are removed and the not-found views
                // are shown only if the list is empty.
                if (sendTimes > 0)
                {
                    sendTimes--;
                    CoUtils.setMessageToRobotGetInfo();
                    handler.sendEmptyMessageDelayed(WHAT_SEND_BROADCAST, 1000);
                }
                else
                {
                    handler.removeMessages(WHAT_SEND_BROADCAST);
                    if (mAnimation != null)
                    {
                        mAnimation.stop();
                    }
                    if (adapter.getDataList() == null || adapter.getDataList().isEmpty())
                    {
                        not_find_robot_layout.setVisibility(View.VISIBLE);
                        find_robot_layout.setVisibility(View.GONE);
                        state_image.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_not_find_robot_hint_image"));
                        find_robot_text.setText(Utils.getResourceIdByName("R.string.text_6_not_find_robot"));
                        find_robot_image.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_not_find_robot_image"));
                        customPromptView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else if (msg.what == WHAT_ADD_ROBOT)
            {
                // The found layout is shown before the null check, so even a null robot hides the
                // not-found view.
                not_find_robot_layout.setVisibility(View.GONE);
                find_robot_layout.setVisibility(View.VISIBLE);
                RobotBean robot = (RobotBean) msg.obj;
                if (robot != null)
                {
                    customPromptView.setVisibility(View.VISIBLE);
                    customPromptView.setMessage(Utils.getResourceIdByName("R.string.text_6_select_robot_green_light_flash"));
                    handler.sendEmptyMessageDelayed(WHAT_STOP_PROMPT, 10000);
                    robot.name = getRobotNameByType(robot.type);
                    List<RobotBean> robotBeanList = adapter.getDataList();
                    // Duplicates are skipped by List.contains, which uses RobotBean's equals. The
                    // check is ip.equals(selectRobotIp), so a null selectRobotIp never marks a
                    // robot selected.
                    if (!robotBeanList.contains(robot))
                    {
                        if (robot.ip.equals(selectRobotIp))
                        {
                            robot.isSelected = true;
                        }
                        adapter.addRobot(robot);
                        find_robot_text.setText(Utils.getResourceIdByName("R.string.text_6_find_robot"));
                        find_robot_image.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_find_robot_image"));
                    }
                }
            }
            else if (msg.what == WHAT_TIME_OUT)
            {
                try
                {
                    // Runs when no connection finished within 18 s. It stops QR scanning, turns
                    // off reconnecting, shows the failure prompt through the service, and restarts
                    // the search. Then it closes the data-process timer and finishes the activity.
                    // Only a missing-resource error is caught.
                    ScanQRAsyncTask.getAsyncTask().closeScan();
                    dismissLoadingDialog();
                    GlobalConfig.IS_CONNECT_AGAIN = false;
                    mScanActivity.getDalmeliaService().showPromptDialog(getResources().getString(Utils.getResourceIdByName("R.string.connect_failure_no_reconnect")), 1);
                    doSearchRobot();
                    ClientDataProcess.getDataProcess().closeTimer();
                    getActivity().finish();
                }
                catch (Resources.NotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    private void showAnimation()
    {
    }

    /**
     * Builds the display name from the robot family's format string and the type name. In the M
     * family, "1_1" becomes "1" and "2_1" becomes "2". A type in no family, or any exception while
     * resolving it, gives "".
     */
    private String getRobotNameByType(int type)
    {
        String name = "";
        try
        {
            {
                String typeName = AdapterUtils.getRobotType(RobotEnum.getRobotType(type).getName());
                if (RobotClass.isCBranDRobot(type))
                {
                    name = getString(Utils.getResourceIdByName("R.string.text_6_brain_d_robot_c"), typeName);
                }
                else if (RobotClass.isMBranDRobot(type))
                {
                    if (typeName.equals("1_1"))
                    {
                        typeName = "1";
                    }
                    else if (typeName.equals("2_1"))
                    {
                        typeName = "2";
                    }
                    name = getString(Utils.getResourceIdByName("R.string.text_6_brain_d_robot_m"), typeName);
                }
                else if (RobotClass.isSBranDRobot(type))
                {
                    name = getString(Utils.getResourceIdByName("R.string.text_6_brain_d_robot_s"), typeName);
                }
                else if (RobotClass.isHBranDRobot(type))
                {
                    name = getString(Utils.getResourceIdByName("R.string.text_6_brain_d_robot_h"), typeName);
                }
            }
        }
        catch (Exception e)
        {
        }
        return name;
    }

    /**
     * 停止搜索机器人
     */
    private void stopScanRobot()
    {
        isAttached = false;
        handler.removeMessages(WHAT_SEND_BROADCAST);
    }
}
