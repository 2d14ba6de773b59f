/*
 * Guides the user through three steps to connect to the robot through its hotspot. The steps are
 * shown in a ViewPager fed by CollocateBrainBPagerAdapter, with page dots in plan_layout, left and
 * right arrow buttons, and an OverlayView that shows a step's guide layout the first time it is
 * reached. initViewPage builds the three CollocateWifi entries from resource names, rebuilds the
 * dots and installs a fresh adapter. It runs when the view is created, on resume after the user
 * went to Wi-Fi settings, and when the service reports a network connection. Which guides were
 * seen, and whether a hotspot connection ever succeeded, persist in shared preferences. The start
 * button sends the current Wi-Fi SSID to the service, and the activity closes on success.
 */
package com.dalmelia.apdemo.brainb.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.apdemo.activity.BrainBSettingWifiActivity;
import com.dalmelia.apdemo.brainb.adapter.CollocateBrainBPagerAdapter;
import com.dalmelia.apdemo.brainb.domain.NetworkChangesListening;
import com.dalmelia.apdemo.brainb.util.BrainBUtils;
import com.dalmelia.apdemo.braind.C0Constants;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.domain.CollocateWifi;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.AnimationUtils;
import com.dalmelia.apdemo.util.MyToast;
import com.dalmelia.apdemo.util.ResourcesUtils;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.OverlayView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 功能描述:引导通过机器人热点连接设备的界面
 */
@SuppressLint("ValidFragment")
public class BrainBAddRobotConfirmHotspotFragment extends Fragment implements View.OnClickListener {
    public int maxPage;
    private TextView collocate_title_text;// 连接标题
    private ImageView mBtnBack; // 返回键
    private Button mBtnStartConn; // 开始连接按钮
    private ImageView mBtnHelp;
    /**
     * Static, so every instance shares it and each construction with args replaces the previous
     * value.
     */
    static Map<String, Object> args;
    private BrainBSettingWifiActivity brainBSettingWifiActivity;
    private Button left_move_btn;
    private Button right_move_btn;
    EspWifiAdminSimple mWifiAdmin;
    private View lineView;
    private TextView mBtnSwitchConn;// 切换连接WiFi
    private int pageNumber;// 总页数
    private LinearLayout plan_layout;// index指示标数
    /**
     * Pixel sizes read from dimension resources in onAttach, used for each dot's size and left
     * margin.
     */
    private int width;// idnex指示标图片宽度设置
    private int leftGap;// 宽度间隔
    private ViewPager mViewPage;//主显示界面
    private OverlayView mWifiOverlay;
    CollocateBrainBPagerAdapter collocatePagerAdapter;
    private DalmeliaService dalmeliaService;
    private boolean isShowGuide;// 是否显示蒙层

    /**
     * Loaded from preferences in initOverlayView. While true, onPageSelected leaves the start
     * button visible on every page.
     */
    private boolean isConnectWifi;// 是否连接过热点
    private OnFragmentInteractionListener mListener;
    AnimationUtils animationUtils;



    /**
     * One flag per page, where "0" means that page's guide has not been shown yet. It is replaced
     * by the stored value in initOverlayView.
     */
    String[] isShowGuideTag = {"0", "0", "0"};

    /**
     * 标题对应显示说明ID对应集合
     */
    String[] title;
    /**
     * 主显示内容
     */
    String[] message;
    /**
     * 图片对应说明说明
     */
    String[] imageId;
    /**
     * Guide layouts for the overlay: two layouts for three pages, with page 2 reusing views[1].
     */
    int[] views;

    /**
     * True while the overlay was opened with the help button, so tapping it does not mark the
     * guide as seen. Any page change clears it.
     */
    boolean isHelp = false;
    /**
     * When true, onResume rebuilds the pager and jumps to page 2, the Wi-Fi settings step.
     */
    boolean isToSetting = false;

    public BrainBAddRobotConfirmHotspotFragment() {
    }

    public BrainBAddRobotConfirmHotspotFragment(Map<String, Object> args) {
        super();
        BrainBAddRobotConfirmHotspotFragment.args = args;
    }

    public DalmeliaService getDalmeliaService() {
        return dalmeliaService;
    }

    /**
     * Registers the network listener as soon as a service is given; onDestroy removes it again.
     */
    public void setDalmeliaService(DalmeliaService dalmeliaService) {
        this.dalmeliaService = dalmeliaService;
        addWorkChangeListening();
    }

    private String tag;

    public static BrainBAddRobotConfirmHotspotFragment newInstance(Map<String, Object> args) {
        return new BrainBAddRobotConfirmHotspotFragment(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BrainBSettingWifiActivity) {
            brainBSettingWifiActivity = (BrainBSettingWifiActivity) activity;
        }
        try {
            // The attaching activity must implement OnFragmentInteractionListener; otherwise the
            // cast failure becomes a RuntimeException that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Overwrites any service given earlier through setDalmeliaService.
        dalmeliaService = brainBSettingWifiActivity.getDalmeliaService();
        // getDimension returns pixels, truncated here to whole pixels.
        width = (int) getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_5"));
        leftGap = (int) getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_4"));
        // Used by the start button to check for a Wi-Fi connection and read its SSID.
        mWifiAdmin = new EspWifiAdminSimple(brainBSettingWifiActivity);
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // Made in onCreate, before any click can reach onClick, which uses it to flash the
        // settings layout.
        animationUtils = new AnimationUtils();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.scan_6_brain_b_setting_wifi"),
                container, false);
        mBtnStartConn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_start_scan"));
        left_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn"));
        right_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn"));
        mViewPage = (ViewPager) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_viewPage"));
        mBtnSwitchConn = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_switch_conn"));
        collocate_title_text = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_title_text"));
        lineView = view.findViewById(Utils.getResourceIdByName("R.id.scan_6_tag_line_view"));
        plan_layout = (LinearLayout) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_plan_layout"));
        mWifiOverlay = (OverlayView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_brain_b_wifi_overlay"));

        // These setText calls pass resource ids that are resolved from names at runtime.
        mBtnSwitchConn.setText(Utils.getResourceIdByName("R.string.text_6_brain_b_wifi_connect"));
        mBtnStartConn.setText(Utils.getResourceIdByName("R.string.text_6_connect"));

        collocate_title_text.setText(Utils.getResourceIdByName("R.string.text_6_brain_b_hotspot_connect"));

        // The title bar comes from BrainBUtils; the back and help buttons are looked up inside it.
        initTitleView(view);


        mBtnSwitchConn.setOnClickListener(this);
        mBtnStartConn.setOnClickListener(this);
        left_move_btn.setOnClickListener(this);
        right_move_btn.setOnClickListener(this);

        // Must run before initOverlayView, which reads views[0] and that array is filled here.
        initViewPage();
        mViewPage.setCurrentItem(0);// 滚动首选项

        initOverlayView();
        // Explicitly sets the arrows for the first page.
        left_move_btn.setVisibility(View.GONE);
        right_move_btn.setVisibility(View.VISIBLE);
        return view;
    }

    private void initTitleView(View view) {
        // The back and help buttons share this fragment's onClick, where they are told apart by
        // view id.
        View child = BrainBUtils.addTitleIView(getActivity(), view);
        mBtnBack = (ImageView) child.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));// 返回键
        mBtnHelp = (ImageView) child.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_help"));// 帮助键
        mBtnBack.setOnClickListener(this);
        mBtnHelp.setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances addWorkChangeListening, so the service no longer calls into a destroyed
        // fragment.
        if (dalmeliaService != null) {
            dalmeliaService.removeNetworkChangesListenings(networkChangesListening);
        }
    }

    /**
     * Adds the dot for page i, sized width by width with a leftGap left margin. Only the first
     * page's dot starts highlighted.
     */
    private void initPlan(int i) {
        ImageView imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
        lp.setMargins(leftGap, 0, 0, 0);
        imageView.setAdjustViewBounds(true);
        if (i == 0) {
            imageView.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_true"));
        } else {
            imageView.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_false"));
        }
        imageView.setLayoutParams(lp);
        plan_layout.addView(imageView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // isToSetting is set by a tap on the settings layout and by any page scroll. Rebuilding
        // here resets the pager, then it moves to the settings step.
        if (isToSetting) {// 跳到WiFi 设置界面
            initViewPage();
            mViewPage.setCurrentItem(2);
        }
    }

    private void initData() {
        // The arrays are built only once; later calls to initViewPage reuse them.
        if (title == null || title.length <= 0) {// 如果已经初始化过则不需要加载
            String[] gifName = {"R.drawable.scan_6_gif_brain_b_open_robot_",
                    "R.drawable.scan_6_gif_brain_b_open_robot_hotspot_",
                    "R.drawable.scan_6_gif_setting_wifi_"};
            // imageId holds resource names built by ResourcesUtils from the three prefixes. Its
            // length decides which page is the settings page and when the start button shows.
            imageId = ResourcesUtils.assembleResName(getActivity(), gifName, 2);
            title = new String[]{
                    "R.string.text_6_brain_b_title_2",// 第一步标题提示
                    "R.string.text_6_brain_b_open_robot_hotspot",// 第二步标题提示
                    "R.string.text_6_brain_b_wifi_setting", // 第三步标题提示
            };
            message = new String[]{"R.string.text_6_brain_b_index_2",// 第一步内容
                    "R.string.text_6_brain_b_open_robot_hotspot_message",// 第二步提示
                    "R.string.text_6_brain_b_open_robot_hotspot_setting_wifi_message"// 第三布提示
            };
        }
    }

    private void initViewPage() {
        initData();
        // Rebuilt each time, but the overlay only reads it as views[0] and views[1].
        views = new int[]{Utils.getResourceIdByName("R.layout.scan_6_brain_b_hotspot_guide_1"),
                Utils.getResourceIdByName("R.layout.scan_6_brain_b_hotspot_guide_2")
        };
        List<CollocateWifi> collocateWifis = new ArrayList<CollocateWifi>();
        // A new adapter puts the pager back on page 0, which has nothing to its left.
        left_move_btn.setVisibility(View.GONE);
        right_move_btn.setVisibility(View.VISIBLE);
        plan_layout.setVisibility(View.VISIBLE);
        // The loop reads title, message and imageId at indexes 0 to 2, so each array needs at
        // least three entries.
        pageNumber = 3;// 消息总数
        // Clears the old dots so that rebuilding does not add a second set.
        if (plan_layout.getChildCount() != 0) {// 每次更新先删除
            plan_layout.removeAllViews();
        }
        for (int i = 0; i < pageNumber; i++) {
            CollocateWifi collocateWifi = new CollocateWifi();
            collocateWifi.setIndex(i + 1);
            // Marks the page matching the last imageId entry; with three names, index 2 becomes
            // SET_WIFI.
            if (imageId.length - 1 == i) {// 跳转到系统wifi配置界面
                collocateWifi.setPageType(CollocateWifi.PageType.SET_WIFI.name());
            }
            // The title is resolved to a string now, while the message is stored as a resource id
            // for the adapter.
            collocateWifi.setTitleMessage(getActivity().getString(
                    Utils.getResourceIdByName((title[i]))));
            collocateWifi.setGifResId(Utils.getResourceIdByName((imageId[i])));
            collocateWifi.setMessage(Utils.getResourceIdByName((message[i])));
            collocateWifis.add(collocateWifi);
            initPlan(i);
        }
        // A new adapter puts the pager back on page 0, which is why the arrows were reset above.
        collocatePagerAdapter = new CollocateBrainBPagerAdapter(getActivity(), collocateWifis);
        mViewPage.setAdapter(collocatePagerAdapter);

        // A tap on the settings layout sets isToSetting, so that onResume returns to page 2.
        collocatePagerAdapter.setOnSettingListener(new CollocateBrainBPagerAdapter.OnSettingListener() {
            @Override
            public void onClock(View view) {
                isToSetting = true;
            }
        });
        mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                isToSetting = true;
            }

            @Override
            public void onPageSelected(int index) {
                // Leaving a page ends help mode, so the next overlay tap can mark a guide as seen.
                isHelp = false;
                // Arrows are chosen by position among the dots. With 3 dots, index 0 shows only
                // the right arrow, index 2 only the left, and index 1 both.
                if (index == 0) {
                    left_move_btn.setVisibility(View.GONE);// 隐藏向左滑动指示
                    right_move_btn.setVisibility(View.VISIBLE);
                } else if (plan_layout.getChildCount() - 1 == index) {
                    left_move_btn.setVisibility(View.VISIBLE);
                    right_move_btn.setVisibility(View.GONE);
                } else {
                    left_move_btn.setVisibility(View.VISIBLE);
                    right_move_btn.setVisibility(View.VISIBLE);
                }
                // After a successful connection the button was made visible in initOverlayView and
                // is left untouched here.
                if (!isConnectWifi) {// 没有连接过时只在最后一页显示连接按钮
                    if (imageId.length - 1 == index) {// 显示连接按钮
                        mBtnStartConn.setVisibility(View.VISIBLE);
                    } else {
                        mBtnStartConn.setVisibility(View.GONE);
                    }
                }
                // The guide shows on its own only for a page whose flag is "0", and never for page
                // 1. Page 2 uses the second guide layout because only two exist.
                if (!isShowGuideTag[index].equals("0") || index == 1) {

                } else {
                    if (index == 2) {
                        mWifiOverlay.addChild(views[1]);
                    } else {
                        mWifiOverlay.addChild(views[index]);
                    }
                    mWifiOverlay.setVisibility(View.VISIBLE);
                }


                // Highlights the dot at the selected index and resets all the others.
                for (int i = 0; i < plan_layout.getChildCount(); i++) {
                    ImageView imageView = (ImageView) plan_layout.getChildAt(i);
                    if (i == index) {
                        imageView
                                .setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_true"));
                    } else {
                        imageView
                                .setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_false"));
                    }
                }

            }
        });
    }

    /**
     * Does nothing until a service is set, so registration depends on setDalmeliaService being
     * called.
     */
    private void addWorkChangeListening() {
        if (dalmeliaService != null) {
            dalmeliaService.addNetworkChangesListening(networkChangesListening);
        }
    }

    /**
     * 操作监听WiFi网络变化
     */
    NetworkChangesListening networkChangesListening = new NetworkChangesListening() {
        @Override
        public void connectNetwork() {
            // A reported connection rebuilds the pager, which returns it to page 0 with fresh dots
            // and adapter.
            initViewPage();
        }

        @Override
        public void offNetwork() {
        }
    };

    private void initOverlayView() {
        {
            // Flags are stored comma-joined; the default "0,0,0" means no guide has been seen yet.
            String ishide = SharedPreferencesUtils.getString(getActivity(), "is_show_hotspot_guide", "0,0,0");
            isShowGuideTag = BrainBUtils.stringToStringArra(ishide);
            isConnectWifi = SharedPreferencesUtils.getBoolean(getActivity(), "is_connect_hotspot", false);
            if (isConnectWifi) {
                mBtnStartConn.setVisibility(View.VISIBLE);
                isShowGuide = false;
            }

            // Shows the first page's guide only on a first visit.
            if (isShowGuideTag[0].equals("0")) {
                mWifiOverlay.setVisibility(View.VISIBLE);
                mWifiOverlay.addChild(views[0]);
            } else {
                mWifiOverlay.setVisibility(View.GONE);
            }
        }
        mWifiOverlay.setOnTouchListener(new OverlayView.OnTouchListener() {
            @Override
            public void onClick(int currentIndex) {
                int index = mViewPage.getCurrentItem();
                // Only a tap on an unseen guide outside help mode marks it. For example, a first
                // tap on page 0 turns "0,0,0" into "1,0,0" and saves it.
                if (isShowGuideTag[index].equals("0") && !isHelp) {// 没有显示过
                    /** 在显示过后不能再次显示 */
                    isShowGuideTag[index] = "1";// 更新该项对应的标志位
                    SharedPreferencesUtils
                            .putString(getActivity(), "is_show_hotspot_guide", BrainBUtils.stringArrayToString(isShowGuideTag));
                    if (mViewPage.getCurrentItem() == views.length) {
                        isShowGuide = false;
                    }
                }
            }
        });
    }



    @Override
    public void onClick(View v) {
        // View ids are resolved from resource names at runtime and compared one by one.
        if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_back_btn")) {
            getActivity().finish();
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_start_scan")) {
            // Connecting needs an active Wi-Fi link; without one, the user is sent to the settings
            // step instead.
            if (mWifiAdmin.isConnectWifi()) {
                // 用当前连接的WiFi名称和热点密码连接设备
                String ssid = mWifiAdmin.getWifiConnectedSsid();
                // The SSID and a fixed suffix are joined with a comma into the single string that
                // connectRobotByQRCode takes.
                ssid = ssid + ",12345678";
                ((BrainBSettingWifiActivity) getActivity()).getDalmeliaService()
                        .connectRobotByQRCode(ssid, connectStateChangeCallback);
            } else {
                String warn = getActivity().getResources().getString(
                        Utils.getResourceIdByName("R.string.text_6_not_connect_network_please_connect_wifi"));
                MyToast.makeText(getActivity(), warn, Toast.LENGTH_LONG).show();
                // Moves to the Wi-Fi settings step and flashes its settings layout to point the
                // user there.
                mViewPage.setCurrentItem(2);
                if (animationUtils != null) {
                    animationUtils.startAnimation(collocatePagerAdapter.getGoSettingRelativeLayout());// 闪烁效果
                }
            }
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_help")) {// 点击‘？’号 显示对应说明
            // Help mode makes this overlay's tap skip marking the guide as seen. Only pages 0 and
            // 2 have a help overlay.
            isHelp = true;
            if (mViewPage.getCurrentItem() == 0) {
                mWifiOverlay.setVisibility(View.VISIBLE);
                mWifiOverlay.addChild(views[0]);
            } else if (mViewPage.getCurrentItem() == 2) {
                mWifiOverlay.setVisibility(View.VISIBLE);
                mWifiOverlay.addChild(views[1]);
            }
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_switch_conn")) {// 切换网络
            ((BrainBSettingWifiActivity) getActivity()).switchFragment(C0Constants.BRAIN_B_SETTING_WIFI, null);
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_settings") ) {
            getActivity().startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn")) {// 向左滑动
            moveViewPage(-1);
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn")) {// 向右滑动
            moveViewPage(1);
        }
    }

    /**
     * 按向量滚动ViewPage
     *
     * @param vector 正值向右滑动；负值向左滑动
     */
    private void moveViewPage(int vector) {
        // Moving left only happens when the pager is past page 0.
        int index = mViewPage.getCurrentItem();
        if (vector < 0 && index > 0) {
            mViewPage.setCurrentItem(index + vector);
        } else if (vector > 0 && mViewPage.getChildCount() != index) {
            mViewPage.setCurrentItem(index + vector);
        }
    }

    /**
     * 连接设备反馈结果回调
     */
    private ConnectStateChangeCallback connectStateChangeCallback = new ConnectStateChangeCallback() {
        @Override
        public void onStartConnect() {
        }

        @Override
        public void onSuccess(int code, String message) {

            // Only while the activity is still open: clear the scan callback, remember the hotspot
            // connection, then close the screen. The activity from onAttach is used, as the
            // fragment may be detached by now.
            if (!brainBSettingWifiActivity.isFinishing()) {// 当前activity还没有结束
                // Clears the service's scan callback before the activity closes.
                if (dalmeliaService != null) {
                    dalmeliaService.connStateCallback4Scan = null;
                }
                // Saving this flag makes initOverlayView show the start button on every page the
                // next time this screen opens.
                SharedPreferencesUtils.putBoolean(brainBSettingWifiActivity, "is_connect_hotspot", true);
                brainBSettingWifiActivity.finish();
            }
        }

        // A failure leaves the screen unchanged, so the user stays on the current step and can try
        // again.
        @Override
        public void onFailure(int code, String message) {
        }

        @Override
        public void onDiscontinue(int port) {
        }

        @Override
        public void onKeepLive(byte[] data) {
        }

    };

}
