/*
 * Guides the user through three pages for joining a robot's hotspot, then moves the host activity
 * to the scan-result fragment once the phone's Wi-Fi SSID starts with the name the pager adapter
 * reports. onAttach must run before onCreateView: it supplies the activity, the dot sizes and the
 * Wi-Fi helper that onCreateView, initViewPage and goToSearch use. initViewPage rebuilds the page
 * list, dots, adapter and listeners; it runs from onCreateView, from onResume after isToSetting is
 * set, and from the network listener. The per-page first-run guide flags and the "connected once"
 * flag are kept in shared preferences and shape which overlay and start button are shown.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.brainb.domain.NetworkChangesListening;
import com.dalmelia.apdemo.brainb.util.BrainBUtils;
import com.dalmelia.apdemo.braind.C0Constants;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.braind.adapters.CollocateBrainDPagerAdapter;
import com.dalmelia.apdemo.domain.CollocateWifi;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.AnimationUtils;
import com.dalmelia.apdemo.util.MyToast;
import com.dalmelia.apdemo.util.ResourcesUtils;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.OverlayView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Needed because the class also has a constructor that takes arguments, which Android lint flags
 * for fragments.
 */
@SuppressLint("ValidFragment")
public class BrainDAddRobotConfirmHotspotFragment extends Fragment implements View.OnClickListener{
    private String tag;
    //传递的参数Map
    static Map<String, Object> args;
    //activity
    private ScanC0Activity scanC0Activity;
    /**
     * Taken from the activity in onAttach, or set through setDalmeliaService; only the setter
     * registers the network listener.
     */
    private DalmeliaService dalmeliaService;
    /**		头部		**/
    private ImageView mBtnBack;
    private ImageView mBtnHelp;
    private Button mBtnStartConn;
    private TextView mBtnSwitchConn;
    //标题
    private TextView collocate_title_text;
    private View lineView;
    /**	OverLay界面	**/
    private OverlayView mWifiOverlay;
    /**	wifi热点状态	**/
    EspWifiAdminSimple mWifiAdmin;
    /**	动画工具类	**/
    AnimationUtils animationUtils;
    /**	左右滑动按钮 **/
    private Button left_move_btn,right_move_btn;
    /**	配置页的的导航显示markdiv	**/
    private LinearLayout plan_layout;
    /**
     * Dot size in pixels, read from the dp_5 dimension in onAttach; leftGap is the matching left
     * margin between dots.
     */
    private int width;
    /**	左边仅隔	**/
    private int leftGap;
    /**	PAGES	**/
    public  int maxPage ;
    CollocateBrainDPagerAdapter collocatePagerAdapter;
    private ViewPager mViewPage;
    /**	当前配置页是否先显示帮助界面	**/
    boolean isHelp = false;
    /**	当前使用手机配网进入SETTING_WIFI界面	**/
    boolean isToSetting = false;
    private OnFragmentInteractionListener mListener;
    /**
     * Two overlay guide layouts: views[0] is shown on page 0 and views[1] on page 2; page 1 has no
     * guide.
     */
    int[] views;
    private int pageNumber;
    /**	配置页面的所有数据集合	**/
    List<CollocateWifi> collocateWifis = null;
    /**		布局及文本dataResource	**/
    //配置页图片id集合
    String[] imageId,isShowGuideTag = {"0","0","0"};
    //	配置页标题TEXT
    String[] title;
    //	配置页文本TEXT
    String[] message;
    //	是否显示help界面
    private boolean isShowGuide;
    /**	C系列切换配网	**/
    //	用户按钮切换配网
    private RelativeLayout change_connect_type_layout;
    /**
     * Copy of the stored "is_connect_hotspot" flag; when true, the start button stays visible on
     * every page.
     */
    private boolean isConnectWifi;

    public BrainDAddRobotConfirmHotspotFragment() {
        super();
    }

    /**
     * Writes the shared static args rather than a per-instance field.
     */
    public BrainDAddRobotConfirmHotspotFragment(Map<String, Object> args) {
        super();
        BrainDAddRobotConfirmHotspotFragment.args = args;
    }

    public DalmeliaService getDalmeliaService() {
        return dalmeliaService;
    }

    public void setDalmeliaService(DalmeliaService dalmeliaService) {
        this.dalmeliaService = dalmeliaService;
        // Registering here pairs with the removal in onDestroy; the service picked up in onAttach
        // is not registered.
        addWorkChangeListening();
    }

    public static BrainDAddRobotConfirmHotspotFragment newInstance(Map<String, Object> args) {
        return new BrainDAddRobotConfirmHotspotFragment(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ScanC0Activity) {
            scanC0Activity = ((ScanC0Activity)activity);
        }
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        dalmeliaService = scanC0Activity.getDalmeliaService();
        // getDimension returns pixels as a float; the int cast drops the fraction.
        width=(int) getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_5"));
        leftGap=(int) getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_4"));
        mWifiAdmin = new EspWifiAdminSimple(scanC0Activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animationUtils = new AnimationUtils();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Resource ids are looked up by name at run time through Utils rather than through
        // generated R fields.
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.scan_6_brain_d_setting_wifi"), container, false);
        //wifi
        mBtnStartConn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_start_scan"));
        left_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn"));
        right_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn"));
        mViewPage =  (ViewPager) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_viewPage"));
        //帮助与切换
        mBtnSwitchConn = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_switch_conn"));
        collocate_title_text = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_title_text"));
        lineView = view.findViewById(Utils.getResourceIdByName("R.id.scan_6_tag_line_view"));
        plan_layout = (LinearLayout) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_plan_layout"));
        change_connect_type_layout = (RelativeLayout) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_change_connect_type_layout"));
        mWifiOverlay  = (OverlayView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_brain_b_wifi_overlay"));
        mBtnSwitchConn.setText(Utils.getResourceIdByName("R.string.text_6_brain_b_wifi_connect"));
        mBtnStartConn.setText(Utils.getResourceIdByName("R.string.text_6_connect"));
        collocate_title_text.setText(Utils.getResourceIdByName("R.string.text_6_brain_b_hotspot_connect"));
        initTitleView(view);
        mBtnSwitchConn.setOnClickListener(this);
        mBtnStartConn.setOnClickListener(this);
        left_move_btn.setOnClickListener(this);
        right_move_btn.setOnClickListener(this);
        // Must run before initOverlayView, which reads the views array that initViewPage fills.
        initViewPage();
        //默认显示第一页
        mViewPage.setCurrentItem(0);
        initOverlayView();
        // The arrows for the first page: nothing to its left.
        left_move_btn.setVisibility(View.GONE);
        right_move_btn.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * 抬头
     * @param view
     */
    private void initTitleView(View view) {
        // The title bar is added by BrainBUtils, so the back and help buttons are looked up inside
        // the returned view, not the fragment layout.
        View titleView = BrainBUtils.addTitleIView(getActivity(),view);
        mBtnBack = (ImageView) titleView.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
        mBtnHelp = (ImageView) titleView.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_help"));
        mBtnBack.setOnClickListener(this);
        mBtnHelp.setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the listener does not outlive the attachment.
        mListener = null;
    }
    /**
     * 添加一个页码指示点,第一页为选中状态
     * @param num
     */
    private void initPlan(int num) {
        // Called once per page from initViewPage; only index 0 starts selected, and onPageSelected
        // repaints all dots later.
        ImageView iaDiv = new ImageView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        params.setMargins(leftGap, 0, 0, 0);
        iaDiv.setAdjustViewBounds(true);
        if (num == 0) {
            iaDiv.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_true"));
        } else {
            iaDiv.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_false"));
        }
        iaDiv.setLayoutParams(params);
        plan_layout.addView(iaDiv);
    }

    @Override
    public void onResume() {
        super.onResume();
        // isToSetting is set by the adapter's settings callback or by any pager scroll; in that
        // case the pager is rebuilt and jumps to page 2, the Wi-Fi settings page.
        if (isToSetting) {
            initViewPage();
            mViewPage.setCurrentItem(2);
        }
        // Runs on every resume, so returning from system Wi-Fi settings already joined to the
        // robot's hotspot leads straight to the scan result.
        goToSearch();

    }

    /**
     * 判断wifi是否为当前配置wifi,是则切换到搜索界面
     * true 为当前配置Wifi
     * false 不是当前配置Wifi
     */
    private boolean goToSearch() {

        boolean isTrue = false;
        // Returns false before onCreateView has built the pager and list, or if the list is empty.
        if (mViewPage != null && collocatePagerAdapter!=null && collocateWifis != null && collocateWifis.size() > 0) {
            int pageNub = mViewPage.getCurrentItem();
            // The pager position doubles as the list index, since the list holds one entry per
            // adapter page.
            CollocateWifi collocateWifi  = collocateWifis.get(pageNub);
            String pageType =  collocateWifi.getPageType();
            if (pageType.equals(CollocateWifi.PageType.SET_WIFI.name())) {
                String ssid = collocatePagerAdapter.getRobotMainTypeAndSSidName();
                String wifiSSid = mWifiAdmin.getWifiConnectedSsid();
                // A prefix match: for example, if the adapter reports "ABC" and the phone is on
                // "ABC_1234", the check passes; on "XYZ" it returns false and onClick shows a
                // toast.
                if (wifiSSid.startsWith(ssid)) {
                    scanC0Activity.switchFragment(C0Constants.FRAGMENT_ACTION_SCAN_RESOULT, null);
                    isTrue = true;
                }
            }
        }
        return isTrue;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Runs only while title is null or empty, so repeated calls from initViewPage keep the
        // first arrays.
        if (!(title != null && title.length > 0)) {
            String[] gifName = new String[]{"R.drawable.scan_6_gif_brain_d_hotspot_open_robot_", "R.drawable.scan_6_gif_brain_d_hotspot_open_robot_hotspot_", "R.drawable.scan_6_brain_d_hotspot_gif_setting_wifi_"};
            // Builds the image resource names from the three prefixes; initViewPage resolves them
            // by name and uses the last one to mark the SET_WIFI page.
            imageId = ResourcesUtils.assembleResName(getActivity(), gifName, 2);
            title = new String[] {
                    "R.string.text_6_brain_b_title_2",
                    "R.string.text_6_brain_b_open_robot_hotspot",
                    "R.string.text_6_brain_b_wifi_setting"
            };
            message = new String[] {
                    "R.string.text_6_brain_d_hotspot_content_message_index_1",
                    "R.string.text_6_brain_d_hotspot_content_message_index_2",
                    "R.string.text_6_brain_d_hotspot_content_message_index_3"
            };
        }
    }

    /**
     * 初始化界面ViewPage
     */
    private void initViewPage() {
        initData();
        // Only two guide layouts exist for three pages; page 1 has no entry here.
        views  = new int[]{Utils.getResourceIdByName("R.layout.scan_6_brain_b_hotspot_guide_1"),
                Utils.getResourceIdByName("R.layout.scan_6_brain_b_hotspot_guide_2")};
        collocateWifis = new ArrayList<CollocateWifi>();
        // A new adapter puts the pager back on page 0, which has nothing to its left.
        left_move_btn.setVisibility(View.GONE);
        right_move_btn.setVisibility(View.VISIBLE);
        plan_layout.setVisibility(View.VISIBLE);
        // title, message and imageId must each hold at least pageNumber entries, or the loop below
        // indexes past their end.
        pageNumber = 3; //为配置所有需求之和(添加或减少的时候需注意此处的变化)
        // Removing the old dots first keeps their count equal to the page count when the pager is
        // rebuilt, which the arrow logic in onPageSelected relies on.
        if (plan_layout.getChildCount() != 0) {
            plan_layout.removeAllViews();
        }
        for (int i = 0; i < pageNumber; i++) {
            CollocateWifi collocateWifi = new CollocateWifi();
            // Index is 1-based for the adapter, while i stays 0-based for arrays and dots.
            collocateWifi.setIndex(i+1);
            // Only the entry at the last index of imageId gets the SET_WIFI type; goToSearch acts
            // only on that page.
            if (imageId.length - 1 == i) {
                collocateWifi.setPageType(CollocateWifi.PageType.SET_WIFI.name());
            }
            collocateWifi.setTitleMessage(getActivity().getString(Utils.getResourceIdByName(title[i])));
            collocateWifi.setGifResId(Utils.getResourceIdByName(imageId[i]));
            collocateWifi.setMessage(Utils.getResourceIdByName(message[i]));
            collocateWifis.add(collocateWifi);
            // Adds one dot per page, in page order.
            initPlan(i);
        }

        //初始化视图
        collocatePagerAdapter = new CollocateBrainDPagerAdapter(getActivity(),collocateWifis);
        mViewPage.setAdapter(collocatePagerAdapter);
        //到达设置界面
        collocatePagerAdapter.setOnSettingListener(new CollocateBrainDPagerAdapter.OnSettingListener() {
            @Override
            public void onClock(View view) {
                isToSetting  = true;
            }
        });

        // Replaced on every rebuild, so only the newest pager setup handles page changes.
        mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Leaving a page drops help mode, so the next overlay tap can again mark a guide
                // as seen.
                isHelp = false;
                if (position == 0) {
                    left_move_btn.setVisibility(View.GONE);
                    right_move_btn.setVisibility(View.VISIBLE);
                } else if (plan_layout.getChildCount() - 1 == position) {
                    left_move_btn.setVisibility(View.VISIBLE);
                    right_move_btn.setVisibility(View.GONE);
                } else {
                    left_move_btn.setVisibility(View.VISIBLE);
                    right_move_btn.setVisibility(View.VISIBLE);
                }
                // With the stored connected flag the button stays as initOverlayView set it;
                // otherwise it shows only on the last page.
                if (!isConnectWifi) {
                    if (imageId.length - 1 == position) {
                        mBtnStartConn.setVisibility(View.VISIBLE);
                    } else {
                        mBtnStartConn.setVisibility(View.GONE);
                    }
                }
                // Auto-shows a page's guide only while its stored flag is "0"; page 2 maps to
                // views[1] because views holds two layouts.
                if (isShowGuideTag[position].equals("0") && position != 1) {
                    if (position == 2) {
                        mWifiOverlay.addChild(views[1]);
                    } else {
                        mWifiOverlay.addChild(views[position]);
                    }
                    mWifiOverlay.setVisibility(View.VISIBLE);
                }
                // Repaints every dot so exactly the one at position shows the selected image.
                for (int i = 0; i < plan_layout.getChildCount(); i++) {
                    ImageView ia = (ImageView) plan_layout.getChildAt(i);
                    if (i == position) {
                        ia.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_true"));
                    } else {
                        ia.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_false"));
                    }
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // Any drag or page movement counts as reaching the settings step, so the next
                // onResume rebuilds and jumps to page 2.
                isToSetting  = true;
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The main robot type decides whether the switch-connection option is shown; for series C
        // it becomes visible, otherwise it keeps its layout default.
        int type = ScanQRAsyncTask.getAsyncTask().getType();
        RobotEnum robotEnum = RobotEnum.getRobotType(type);
        if (RobotClass.getMainRobotByValue2(robotEnum).equals(RobotEnum.C)) {
            change_connect_type_layout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * ***************************网络监听************************************
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This removes the listener added in setDalmeliaService, so the service does not keep
        // calling back into a destroyed fragment.
        if (dalmeliaService != null) {
            dalmeliaService.removeNetworkChangesListenings(networkChangesListening);
        }
    }

    private void addWorkChangeListening() {
        if (dalmeliaService != null) {
            dalmeliaService.addNetworkChangesListening(networkChangesListening);
        }
    }

    /**
     * connectNetwork rebuilds the pages, which also resets arrows, dots and the current page;
     * offNetwork does nothing.
     */
    NetworkChangesListening networkChangesListening = new NetworkChangesListening() {
        @Override
        public void offNetwork() {
        }

        @Override
        public void connectNetwork() {
            initViewPage();
        }
    };

    private void initOverlayView() {
        // The default "0,0,0" marks all three guides as not yet seen on first use.
        String num  = SharedPreferencesUtils.getString(getActivity(), "is_show_hotspot_guide", "0,0,0");
        isShowGuideTag = BrainBUtils.stringToStringArra(num);
        // Set to true by connectStateChangeCallback.onSuccess after a hotspot connection succeeds.
        isConnectWifi = SharedPreferencesUtils.getBoolean(getActivity(),"is_connect_hotspot",false);
        if (isConnectWifi) {
            mBtnStartConn.setVisibility(View.VISIBLE);
            isShowGuide = false;
        }
        // Page 0 is current when this runs, so only its flag decides whether the first overlay
        // shows.
        if (isShowGuideTag[0].equals("0")) {
            mWifiOverlay.setVisibility(View.VISIBLE);
            mWifiOverlay.addChild(views[0]);
        } else {
            mWifiOverlay.setVisibility(View.GONE);
        }
        mWifiOverlay.setOnTouchListener(new OverlayView.OnTouchListener() {

            @Override
            public void onClick(int currentIndex) {
                // The guide flag for the current page is updated, not the overlay's own
                // currentIndex.
                int page = mViewPage.getCurrentItem();
                // Guides opened from the help button are not recorded, so flags change only for
                // guides that appeared on their own.
                if (isShowGuideTag[page].equals("0") && !isHelp) {
                    isShowGuideTag[page] = "1";
                    SharedPreferencesUtils.putString(getActivity(), "is_show_hotspot_guide", BrainBUtils.stringArrayToString(isShowGuideTag));
                    // views.length is 2, so this matches page 2, the last guide page.
                    if (mViewPage.getCurrentItem() == views.length) {
                        isShowGuide = false;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_back_btn")) {
            getActivity().finish();
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_start_scan")) {
            // Without Wi-Fi the user is sent to page 2 and the adapter's go-to-settings area is
            // animated to point at it.
            if (!mWifiAdmin.isConnectWifi()) {
                String string = getActivity().getResources().getString(Utils.getResourceIdByName("R.string.text_6_not_connect_network_please_connect_wifi"));
                MyToast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                mViewPage.setCurrentItem(2);
                if (animationUtils != null) {
                    animationUtils.startAnimation(collocatePagerAdapter.getGoSettingRelativeLayout());
                }
            } else {
                // Connected but on a network whose name fails the prefix check, a toast asks the
                // user to join the robot's hotspot.
                boolean isTo =  goToSearch();
                if (!isTo) {
                    MyToast.makeText(getActivity(), getResources().getString(Utils.getResourceIdByName("R.string.text_6_brain_d_please_connect_robot_hotspot")), 17).show();
                }
            }
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_help")) {
            // Marks the overlay as help-opened so its dismissal leaves the stored flags alone;
            // page 1 has no help overlay.
            isHelp = true;
            if (mViewPage.getCurrentItem() == 0) {
                mWifiOverlay.setVisibility(View.VISIBLE);
                mWifiOverlay.addChild(views[0]);
            } else if (mViewPage.getCurrentItem() == 2) {
                mWifiOverlay.setVisibility(View.VISIBLE);
                mWifiOverlay.addChild(views[1]);
            }
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_switch_conn")) {
            // Hands control back to the activity to show the add-robot fragment.
            scanC0Activity.switchFragment(C0Constants.FRAGMENT_ACTION_ADD_ROBOT, null);
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_settings")) {
            // Opens the system Wi-Fi settings screen.
            getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn")) {
            moveViewPage(-1);
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn")) {
            moveViewPage(1);
        }
    }

    /**
     * 移动ViewPage上或下一个item
     * @param number
     */
    private void moveViewPage(int number) {
        // Backward moves stop at index 0; forward moves are compared with the pager's child view
        // count rather than the page count.
        int index = mViewPage.getCurrentItem();
        if (number < 0 && index > 0) {
            mViewPage.setCurrentItem(index+number);
        } else if (number > 0 && mViewPage.getChildCount() != index) {
            // On page 2 of 3 a forward request asks for page 3; ViewPager keeps requests within
            // the adapter's range, and the right arrow is hidden there anyway.
            mViewPage.setCurrentItem(index+number);
        }
    }

    /**
     * On success it records the connection, clears the service's scan callback and closes the
     * activity; the other callbacks do nothing.
     */
    private ConnectStateChangeCallback connectStateChangeCallback = new ConnectStateChangeCallback() {
        @Override
        public void onSuccess(int port, String ip) {
            // Returns early when the activity is already closing, leaving flag and callback
            // unchanged.
            if (getActivity().isFinishing()) {
                return;
            }
            if (dalmeliaService != null) {
                dalmeliaService.connStateCallback4Scan = null;
            }
            // Persisted so that later visits keep the start button visible on every page.
            SharedPreferencesUtils.putBoolean(getActivity(), "is_connect_hotspot", true);
            getActivity().finish();

        }

        @Override
        public void onFailure(int port, String message) {
        }

        @Override
        public void onStartConnect() {
        }

        @Override
        public void onDiscontinue(int reason) {
        }

        @Override
        public void onKeepLive(byte[] message) {

        }
    };

}
