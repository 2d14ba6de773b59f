/*
 * Shows a paged, step-by-step guide for putting a robot on Wi-Fi, and picks its pages from the
 * phone's Wi-Fi state. When the phone is connected, or the Wi-Fi helper is missing, the guide has
 * three pages built from index-aligned title, message and image arrays; otherwise it has a single
 * page of type SET_WIFI. initViewPage rebuilds the adapter, the indicator dots and the arrow
 * buttons together, and the page listener then keeps them in step. It runs from onCreateView, from
 * the network listener registered through setDalmeliaService, and from onResume after the user has
 * gone to settings. A per-page overlay guide is shown until dismissed, and its dismissed flags are
 * persisted under "is_show_wifi_guide" in shared preferences.
 */
package com.dalmelia.apdemo.brainb.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.dalmelia.apdemo.activity.BrainBSettingWifiActivity;
import com.dalmelia.apdemo.activity.ScanActivity;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.brainb.adapter.CollocateBrainBPagerAdapter;
import com.dalmelia.apdemo.brainb.domain.NetworkChangesListening;
import com.dalmelia.apdemo.brainb.util.BrainBUtils;
import com.dalmelia.apdemo.braind.C0Constants;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.domain.CollocateWifi;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ResourcesUtils;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.OverlayView;

import java.util.ArrayList;
import java.util.Map;

/**
 * The non-default constructors need this suppression; when the framework re-creates the fragment
 * it uses the no-arg constructor, so fields set only by the other constructors are not set then.
 */
@SuppressLint("ValidFragment")
public class BrainBAddRobotConfirmWifiFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so the map passed to the latest map constructor is shared by every instance of this
     * class.
     */
    static Map<String, Object> args;
    private DalmeliaService dalmeliaService;
    CollocateBrainBPagerAdapter collocatePagerAdapter;
    String[] imageId;
    private boolean isConnectWifi;
    private boolean isShowGuide;
    private int leftGap;
    private Button left_move_btn;
    private View lineView;
    private ImageView mBtnBack;
    private ImageView mBtnHelp;
    private Button mBtnStartConn;
    private OnFragmentInteractionListener mListener;
    private TextView mSwitchConnect;
    private ViewPager mViewPage;
    EspWifiAdminSimple mWifiAdmin;
    private OverlayView mWifiOverlay;
    String[] message;
    private int pageNumber;
    private LinearLayout plan_layout;
    private Button right_move_btn;
    private String tag;
    String[] title;
    private int width;
    /**
     * Starts as three zeros and is replaced with the guide layout ids in initViewPage;
     * onCreateView calls that before initOverlayView, so the overlay never reads the zeros. Index
     * i belongs to pager page i and to isShowGuideTag[i].
     */
    int[] views = new int[3];

    /**
     * True while the overlay was opened by the help button; an overlay tap in that mode is not
     * recorded as a dismissal, and any page change clears it.
     */
    boolean isHelp = false;

    /**
     * Set by the adapter's settings callback so that the next onResume rebuilds the pages once,
     * for the Wi-Fi state the user may have changed.
     */
    boolean isToSetting = false;
    int maxPage = 0;
    /**
     * One flag per guide page: "0" means the guide for that page has not been dismissed, "1" means
     * it has. initOverlayView replaces this default with the stored value.
     */
    String[] isShowGuideTag = {"0", "0", "0"};
    /**
     * Both callbacks rebuild the pager, so the one-page or three-page layout follows the current
     * connection. The listener is added only in setDalmeliaService and removed in onDestroy.
     */
    NetworkChangesListening networkChangesListening = new NetworkChangesListening() {

        public void connectNetwork() {
            BrainBAddRobotConfirmWifiFragment.this.initViewPage();
        }

        public void offNetwork() {
            BrainBAddRobotConfirmWifiFragment.this.initViewPage();
        }
    };
    // Toggles the "go to settings" layout every 500 ms while it exists
    Handler handler = new Handler() {

        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 1) {
                // The adapter is replaced on every rebuild, so the layout is looked up on the
                // current adapter each time a tick runs.
                RelativeLayout relativeLayout = BrainBAddRobotConfirmWifiFragment.this.collocatePagerAdapter.getGoSettingRelativeLayout();
                if (relativeLayout != null) {
                    if (relativeLayout.getVisibility() == View.GONE) {
                        relativeLayout.setVisibility(View.VISIBLE);
                    } else {
                        relativeLayout.setVisibility(View.GONE);
                    }
                    // Re-posting from inside the handler is what keeps the toggling going; once
                    // the adapter returns null, no new message is sent and the loop ends.
                    BrainBAddRobotConfirmWifiFragment.this.handler.sendEmptyMessageDelayed(1, 500);
                }
            }
        }
    };
    private BrainBSettingWifiActivity brainBSettingWifiActivity;

    public BrainBAddRobotConfirmWifiFragment() {
    }

    public BrainBAddRobotConfirmWifiFragment(BrainBSettingWifiActivity brainBSettingWifiActivity) {
        this.brainBSettingWifiActivity = brainBSettingWifiActivity;
    }

    public BrainBAddRobotConfirmWifiFragment(Map<String, Object> map) {
        args = map;
    }

    public DalmeliaService getDalmeliaService() {
        return this.dalmeliaService;
    }

    /**
     * Registers the network listener straight away, so the service passed here must not be null.
     */
    public void setDalmeliaService(DalmeliaService dalmeliaService) {
        this.dalmeliaService = dalmeliaService;
        addWorkChangeListening();
    }

    public static BrainBAddRobotConfirmWifiFragment newInstance(Map<String, Object> map) {
        return new BrainBAddRobotConfirmWifiFragment(map);
    }

    /**
     * The activity must implement OnFragmentInteractionListener or a RuntimeException is thrown.
     * width becomes the size of each indicator dot and leftGap its left margin, both in pixels.
     * The Wi-Fi helper gets brainBSettingWifiActivity, which is set only if the activity is of
     * that type or the activity constructor was used.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BrainBSettingWifiActivity) {
            this.brainBSettingWifiActivity = (BrainBSettingWifiActivity) activity;
        }
        if (activity instanceof OnFragmentInteractionListener) {
            this.mListener = (OnFragmentInteractionListener) activity;
            this.width = (int) getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_5"));
            this.leftGap = (int) getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_4"));
            this.mWifiAdmin = new EspWifiAdminSimple(this.brainBSettingWifiActivity);
            return;
        }
        throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * The order matters: initViewPage fills views and pageNumber, and initOverlayView and the
     * arrow setup below read them.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(Utils.getResourceIdByName("R.layout.scan_6_brain_b_setting_wifi"), viewGroup, false);
        this.mSwitchConnect = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_switch_conn"));
        this.mViewPage = (ViewPager) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_viewPage"));
        this.mBtnStartConn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_start_scan"));
        this.lineView = view.findViewById(Utils.getResourceIdByName("R.id.scan_6_tag_line_view"));
        this.left_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn"));
        this.right_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn"));
        this.plan_layout = (LinearLayout) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_plan_layout"));
        this.mWifiOverlay = (OverlayView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_brain_b_wifi_overlay"));
        initTitleView(view);
        this.mSwitchConnect.setOnClickListener(this);
        this.mBtnStartConn.setOnClickListener(this);
        this.left_move_btn.setOnClickListener(this);
        this.right_move_btn.setOnClickListener(this);
        initViewPage();
        initOverlayView();
        // setCurrentItem on the page already shown does not fire onPageSelected, so the arrow
        // state for page 0 is set by hand here; the single offline page has no right arrow.
        this.mViewPage.setCurrentItem(0);
        this.left_move_btn.setVisibility(View.GONE);
        this.right_move_btn.setVisibility(this.pageNumber > 1 ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * The back and help buttons live in the title view that BrainBUtils adds, not in the inflated
     * layout, so they are looked up there.
     */
    private void initTitleView(View view) {
        View titleView = BrainBUtils.addTitleIView(getActivity(), view);
        this.mBtnBack = (ImageView) titleView.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
        this.mBtnHelp = (ImageView) titleView.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_help"));
        this.mBtnBack.setOnClickListener(this);
        this.mBtnHelp.setOnClickListener(this);
    }

    public void onDetach() {
        super.onDetach();
        this.mListener = null;
    }

    /**
     * Loads the dismissed flags and the "is_connect_wifi" preference, which onResume writes as
     * true. When that preference is true and the phone is on Wi-Fi, the start button is shown at
     * once instead of only on the last page. The first page's guide is overlaid if its flag is
     * still "0".
     */
    private void initOverlayView() {
        String guideTags = SharedPreferencesUtils.getString(getActivity(), "is_show_wifi_guide", "0,0,0");
        this.isShowGuideTag = BrainBUtils.stringToStringArra(guideTags);
        this.isConnectWifi = SharedPreferencesUtils.getBoolean(getActivity(), "is_connect_wifi", false);
        if (this.isConnectWifi) {
            if (this.mWifiAdmin != null && this.mWifiAdmin.isConnectWifi()) {
                this.mBtnStartConn.setVisibility(View.VISIBLE);
            }
            this.isShowGuide = false;
        }
        if (this.isShowGuideTag[0].equals("0")) {
            this.mWifiOverlay.setVisibility(View.VISIBLE);
            this.mWifiOverlay.addChild(this.views[0]);
        } else {
            this.mWifiOverlay.setVisibility(View.GONE);
        }
        this.mWifiOverlay.setOnTouchListener(new OverlayView.OnTouchListener() {

            @Override
            public void onClick(int currentIndex) {
                int currentItem = BrainBAddRobotConfirmWifiFragment.this.mViewPage.getCurrentItem();
                // A tap is recorded only for a guide that has not been dismissed and was not
                // opened through help. The whole flag array is written back, so the other pages
                // keep their values.
                if (BrainBAddRobotConfirmWifiFragment.this.isShowGuideTag[currentItem].equals("0") && !BrainBAddRobotConfirmWifiFragment.this.isHelp) {
                    BrainBAddRobotConfirmWifiFragment.this.isShowGuideTag[currentItem] = "1";
                    SharedPreferencesUtils.putString(BrainBAddRobotConfirmWifiFragment.this.getActivity(), "is_show_wifi_guide", BrainBUtils.stringArrayToString(BrainBAddRobotConfirmWifiFragment.this.isShowGuideTag));
                    // views.length - 1 is 2, the third guide page, so isShowGuide is cleared only
                    // when a guide is dismissed there.
                    if (BrainBAddRobotConfirmWifiFragment.this.mViewPage.getCurrentItem() == BrainBAddRobotConfirmWifiFragment.this.views.length - 1) {
                        BrainBAddRobotConfirmWifiFragment.this.isShowGuide = false;
                    }
                }
            }
        });
    }

    /**
     * Adds one square dot of width by width pixels, with leftGap to its left. Dot 0 starts
     * selected because every rebuild puts the pager on page 0.
     */
    private void initPlan(int i) {
        ImageView imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.width, this.width);
        layoutParams.setMargins(this.leftGap, 0, 0, 0);
        imageView.setAdjustViewBounds(true);
        if (i == 0) {
            imageView.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_true"));
        } else {
            imageView.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_false"));
        }
        imageView.setLayoutParams(layoutParams);
        this.plan_layout.addView(imageView);
    }

    /**
     * Fills the arrays only on the first call, while title is still null or empty. Entries are
     * resource names that are resolved later with Utils.getResourceIdByName, and title[i],
     * message[i] and imageId[i] all describe page i.
     */
    private void initData() {
        if (this.title == null || this.title.length <= 0) {
            String[] gifName = {"R.drawable.scan_6_gif_brain_b_open_robot_", "R.drawable.scan_6_gif_brain_b_open_robot_setting_", "R.drawable.scan_6_gif_brain_b_open_robot_setting_wifi_"};
            this.imageId = ResourcesUtils.assembleResName(getActivity(), gifName, gifName.length);
            this.title = new String[]{"R.string.text_6_brain_b_title_2", "R.string.text_6_brain_b_title_3", "R.string.text_6_brain_b_title_4"};
            this.message = new String[]{"R.string.text_6_brain_b_index_2", "R.string.text_6_brain_b_index_3", "R.string.text_6_brain_b_index_4"};
        }
    }

    /**
     * Rebuilds the adapter, the dots and the page listener from scratch. For example, with the
     * phone off Wi-Fi, pageNumber is 1: one SET_WIFI page and one dot, with the arrows, dots and
     * start button hidden. When connected, pageNumber is 3 and pages 0 to 2 take their texts and
     * images from the arrays built in initData.
     */
    private void initViewPage() {
        initData();
        this.views = new int[]{Utils.getResourceIdByName("R.layout.scan_6_brain_b_wifi_guide_1"), Utils.getResourceIdByName("R.layout.scan_6_brain_b_wifi_guide_2"), Utils.getResourceIdByName("R.layout.scan_6_brain_b_wifi_guide_3")};
        ArrayList<CollocateWifi> collocateWifis = new ArrayList<>();
        if (this.mWifiAdmin == null || this.mWifiAdmin.isConnectWifi()) {
            // The rebuild below puts the pager back on page 0, which has nothing to its left.
            this.left_move_btn.setVisibility(View.GONE);
            this.right_move_btn.setVisibility(View.VISIBLE);
            this.plan_layout.setVisibility(View.VISIBLE);
            this.pageNumber = 3;
        } else {
            this.pageNumber = 1;
            this.left_move_btn.setVisibility(View.GONE);
            this.right_move_btn.setVisibility(View.GONE);
            this.plan_layout.setVisibility(View.GONE);
            this.mBtnStartConn.setVisibility(View.GONE);
        }
        // Rebuilds happen again from the network listener and from onResume, so old dots must go;
        // otherwise a second three-page build would leave six, and onPageSelected finds the last
        // page from the child count.
        if (this.plan_layout.getChildCount() != 0) {
            this.plan_layout.removeAllViews();
        }
        for (int i = 0; i < this.pageNumber; i++) {
            CollocateWifi collocateWifi = new CollocateWifi();
            // Indexes are 1-based, so page 0 carries index 1.
            collocateWifi.setIndex(i + 1);
            if (this.pageNumber == 1) {
                collocateWifi.setPageType(CollocateWifi.PageType.SET_WIFI.name());
                collocateWifi.setTitleMessage(getActivity().getString(Utils.getResourceIdByName("R.string.text_6_brain_b_wifi_setting")));
                collocateWifi.setGifResId(Utils.getResourceIdByName("R.drawable.scan_6_gif_setting_wifi_cn"));
                collocateWifi.setMessage(Utils.getResourceIdByName("R.string.text_6_brain_b_open_robot_hotspot_setting_wifi_message"));
                collocateWifis.add(collocateWifi);
            } else {
                collocateWifi.setTitleMessage(getActivity().getString(Utils.getResourceIdByName(this.title[i])));
                collocateWifi.setGifResId(Utils.getResourceIdByName(this.imageId[i]));
                collocateWifi.setMessage(Utils.getResourceIdByName(this.message[i]));
                collocateWifis.add(collocateWifi);
            }
            initPlan(i);
        }
        this.collocatePagerAdapter = new CollocateBrainBPagerAdapter(getActivity(), collocateWifis);
        this.mViewPage.setAdapter(this.collocatePagerAdapter);
        this.mViewPage.setCurrentItem(0);
        // Tapping the adapter's settings control only marks the trip; the rebuild itself waits for
        // onResume.
        this.collocatePagerAdapter.setOnSettingListener(new CollocateBrainBPagerAdapter.OnSettingListener() {

            @Override
            public void onClock(View view) {
                BrainBAddRobotConfirmWifiFragment.this.isToSetting = true;
            }
        });
        this.mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // With three pages, position 0 shows only the right arrow, 1 shows both and 2 shows
            // only the left. The last page is found from the number of dots, which always equals
            // the page count.
            @Override
            public void onPageSelected(int position) {
                // Leaving a page ends help mode, so a tap on an automatically shown guide counts
                // as a dismissal again.
                BrainBAddRobotConfirmWifiFragment.this.isHelp = false;
                if (position == 0) {
                    BrainBAddRobotConfirmWifiFragment.this.left_move_btn.setVisibility(View.GONE);
                    BrainBAddRobotConfirmWifiFragment.this.right_move_btn.setVisibility(View.VISIBLE);
                } else if (BrainBAddRobotConfirmWifiFragment.this.plan_layout.getChildCount() - 1 == position) {
                    BrainBAddRobotConfirmWifiFragment.this.left_move_btn.setVisibility(View.VISIBLE);
                    BrainBAddRobotConfirmWifiFragment.this.right_move_btn.setVisibility(View.GONE);
                } else {
                    BrainBAddRobotConfirmWifiFragment.this.left_move_btn.setVisibility(View.VISIBLE);
                    BrainBAddRobotConfirmWifiFragment.this.right_move_btn.setVisibility(View.VISIBLE);
                }
                // Only when the stored connect flag is false does the start button follow the
                // page: it is shown at imageId.length - 1, which is page 2, and hidden on the
                // other pages.
                if (!BrainBAddRobotConfirmWifiFragment.this.isConnectWifi) {
                    if (BrainBAddRobotConfirmWifiFragment.this.imageId.length - 1 == position) {
                        BrainBAddRobotConfirmWifiFragment.this.mBtnStartConn.setVisibility(View.VISIBLE);
                    } else {
                        BrainBAddRobotConfirmWifiFragment.this.mBtnStartConn.setVisibility(View.GONE);
                    }
                }
                // A guide that is not yet dismissed is overlaid each time its page is selected;
                // pages already marked "1" leave the overlay as it is.
                if (BrainBAddRobotConfirmWifiFragment.this.isShowGuideTag[position].equals("0")) {
                    BrainBAddRobotConfirmWifiFragment.this.mWifiOverlay.addChild(BrainBAddRobotConfirmWifiFragment.this.views[position]);
                    BrainBAddRobotConfirmWifiFragment.this.mWifiOverlay.setVisibility(View.VISIBLE);
                }
                // Redraws every dot so that only the one at the selected position uses the
                // selected image.
                for (int i = 0; i < BrainBAddRobotConfirmWifiFragment.this.plan_layout.getChildCount(); i++) {
                    ImageView imageView = (ImageView) BrainBAddRobotConfirmWifiFragment.this.plan_layout.getChildAt(i);
                    if (i == position) {
                        imageView.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_true"));
                    } else {
                        imageView.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_false"));
                    }
                }
            }
        });
    }

    /**
     * Rebuilds once after returning from settings, and clears the flag first so later resumes skip
     * it. If TCPAsyncTask reports a kept-alive connection, the connect flag is saved and the
     * activity is closed.
     */
    public void onResume() {
        super.onResume();
        if (this.isToSetting) {
            this.isToSetting = false;
            initViewPage();
        }
        if (TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
            SharedPreferencesUtils.putBoolean(getActivity(), "is_connect_wifi", true);
            getActivity().finish();
        }
    }

    /**
     * The null check covers fragments whose service was never set, because the listener was only
     * added in that case.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.dalmeliaService != null) {
            this.dalmeliaService.removeNetworkChangesListenings(this.networkChangesListening);
        }
    }

    /**
     * Requires dalmeliaService to be non-null, which is the case when setDalmeliaService calls it.
     */
    private void addWorkChangeListening() {
        this.dalmeliaService.addNetworkChangesListening(this.networkChangesListening);
    }

    /**
     * Ids are resolved by name on each click and compared one by one. The help branch shows the
     * current page's guide whatever its dismissed flag holds.
     */
    public void onClick(View view) {
        if (view.getId() == Utils.getResourceIdByName("R.id.scan_6_back_btn")) {
            getActivity().finish();
        } else if (view.getId() == Utils.getResourceIdByName("R.id.scan_6_start_scan")) {
            getActivity().startActivity(new Intent(getActivity(), ScanActivity.class));
        } else if (view.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_switch_conn")) {
            ((BrainBSettingWifiActivity) getActivity()).switchFragment(C0Constants.BRAIN_B_SETTING_HOTSPOT, null);
        } else if (view.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_help")) {
            this.isHelp = true;
            this.mWifiOverlay.setVisibility(View.VISIBLE);
            this.mWifiOverlay.addChild(this.views[this.mViewPage.getCurrentItem()]);
        } else if (view.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn")) {
            moveViewPage(-1);
        } else if (view.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn")) {
            moveViewPage(1);
        }
    }

    /**
     * number is -1 or +1. A left move happens only above page 0. A right move compares the current
     * item with the ViewPager's child view count, and ViewPager clamps the target to the adapter's
     * range, so on the last of three pages an index of 3 stays on page 2.
     */
    private void moveViewPage(int number) {
        int currentItem = this.mViewPage.getCurrentItem();
        if (number < 0 && currentItem > 0) {
            this.mViewPage.setCurrentItem(currentItem + number);
        } else if (number > 0 && this.mViewPage.getChildCount() != currentItem) {
            this.mViewPage.setCurrentItem(currentItem + number);
        }
    }
}
