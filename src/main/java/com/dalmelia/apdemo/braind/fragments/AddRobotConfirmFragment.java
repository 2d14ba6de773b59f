/*
 * Shows a Wi-Fi setup guide as pages in a ViewPager, with one dot per page in plan_layout and
 * left/right arrow buttons. initViewPage builds the pages from three parallel arrays of resource
 * names: one SET_WIFI page while the phone has no Wi-Fi connection, or the first two entries
 * otherwise. A page-change listener keeps the arrows and dots in step with the current page, and
 * the network listener runs initViewPage again whenever connectivity changes. onAttach must run
 * before onCreateView, because it sets mScanActivity, mWifiAdmin and the dot sizes that
 * initViewPage reads. The next button moves on to Wi-Fi input when connected, and otherwise starts
 * the handler's blinking.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.activity.Base.BaseFragment;
import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.brainb.domain.NetworkChangesListening;
import com.dalmelia.apdemo.braind.C0Constants;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.braind.adapters.CollocatePagerAdapter;
import com.dalmelia.apdemo.braind.util.BraindUtils;
import com.dalmelia.apdemo.domain.CollocateWifi;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ResourcesUtils;
import com.dalmelia.apdemo.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Suppresses the lint check that fragments keep only a default constructor, since this class also
 * declares constructors that take arguments.
 */
@SuppressLint("ValidFragment")
public class AddRobotConfirmFragment extends BaseFragment implements View.OnClickListener {

    EspWifiAdminSimple mWifiAdmin;
    private OnFragmentInteractionListener mListener;

    /**
     * Static, so every instance shares it; each call to the Map constructor or to newInstance
     * overwrites the value for all of them.
     */
    static Map<String, Object> args;
    private ScanC0Activity mScanActivity;
    private ImageView mBtnBack;
    private Button mBtnNext;
    private ViewPager mViewPage;
    CollocatePagerAdapter collocatePagerAdapter;
    private LinearLayout plan_layout;
    /**
     * imageId, title and message are parallel arrays of resource names, indexed the same way:
     * entries 0 and 1 make the connected pages, entry 2 the offline page.
     */
    String[] imageId;
    String[] title;
    String[] message;
    private Button right_move_btn;
    private Button left_move_btn;
    /**
     * width and leftGap are pixel sizes read in onAttach; initPlan uses width for each square dot
     * and leftGap for its left margin.
     */
    private int width;
    private int leftGap;
    private TextView hotspot_connect_text_view;
    private RelativeLayout change_connect_type_layout;
    private String tag;

    private DalmeliaService dalmeliaService;


	public DalmeliaService getDalmeliaService() {
		return dalmeliaService;
	}

	/**
	 * Registers the network listener at once. A null service registers nothing, and onDestroy
	 * removes the listener from this service.
	 */
	public void setDalmeliaService(DalmeliaService dalmeliaService) {
		this.dalmeliaService = dalmeliaService;
		addWorkChangeListening();
	}

    /**
     * Both callbacks rebuild the pages. initViewPage dereferences the views found in onCreateView,
     * so this listener relies on onCreateView having run.
     */
    NetworkChangesListening networkChangesListening = new NetworkChangesListening() {

		@Override
		public void offNetwork() {
			initViewPage();
		}

		@Override
		public void connectNetwork() {
			initViewPage();
		}
	};

    /**
     * Page count chosen by initViewPage: 1 while offline, 2 while connected.
     */
    int pageNumber;
    public AddRobotConfirmFragment() {

    }

    public AddRobotConfirmFragment(ScanC0Activity activity) {
        this.mScanActivity = activity;
    }

    public AddRobotConfirmFragment(Map<String, Object> items) {
        this.args = items;
    }

    public static AddRobotConfirmFragment newInstance(Map<String, Object> items) {
        return new AddRobotConfirmFragment(items);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // When the activity is a ScanC0Activity, this replaces any activity passed to the
        // constructor.
        if (activity instanceof ScanC0Activity) {
            mScanActivity = (ScanC0Activity) activity;
        }
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // getDimension returns pixels as a float, and the cast drops the fraction.
        width = (int) getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_5"));
        leftGap = (int) getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_4"));
        // mScanActivity may still be null here if the activity is not a ScanC0Activity and no
        // constructor supplied one.
        mWifiAdmin = new EspWifiAdminSimple(mScanActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.scan_6_collocate_wifi"), container, false);

        mBtnBack = (ImageView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
        mViewPage = (ViewPager) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_viewPage"));
        mBtnNext = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_result_add_robot"));
        left_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn"));
        right_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn"));
        plan_layout = (LinearLayout) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_plan_layout"));
        hotspot_connect_text_view = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_brain_d_hotspot_text_view"));
        change_connect_type_layout = (RelativeLayout) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_change_connect_type_layout"));
        View title = BraindUtils.addTitleIView(getActivity(), view, true);
        // mBtnBack is set again to the back button inside the title view added by BraindUtils, and
        // the click listener goes on that one.
        mBtnBack = (ImageView) title.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
        mBtnBack.setOnClickListener(this);
        hotspot_connect_text_view.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        left_move_btn.setOnClickListener(this);
        right_move_btn.setOnClickListener(this);
        // Needs mWifiAdmin, width and leftGap from onAttach as well as the views found above.
        initViewPage();
        // Registers a touch listener whose callback does nothing.
        registerTouchListener(mScanActivity);
        // The arrows for page 0; the single offline page has no right arrow.
        left_move_btn.setVisibility(View.GONE);
        right_move_btn.setVisibility(pageNumber > 1 ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void init() {

    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void initDate() {

    }

    @Override
    protected void initData() {

    }

    private void registerTouchListener(ScanC0Activity scanActivity) {
        scanActivity.registerMyTouchListener(new BaseActivity.TouchListener() {

            @Override
            public void onTouchEvent(MotionEvent event) {

            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Adds the dot for page i to plan_layout. Only the dot for page 0 gets the selected image,
     * matching the pager's starting page.
     */
    private void initPlan(int i) {
        ImageView image = new ImageView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
        lp.setMargins(leftGap, 0, 0, 0);
        image.setAdjustViewBounds(true);
        if (i == 0) {
            image.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_true"));
        } else {
            image.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_false"));
        }
        image.setLayoutParams(lp);
        plan_layout.addView(image);
    }

    /**
     * Fills the arrays only while title is null or empty, so later rebuilds reuse them. imageId is
     * whatever ResourcesUtils.assembleResName returns for the three name prefixes and 2, indexed
     * like title and message.
     */
    private void initPageData() {
        if (title == null || title.length <= 0) {
            String imageIds[] = { "R.drawable.scan_6_gif_brain_d_open_robot_","R.drawable.scan_6_gif_brain_d_start_configure_", "R.drawable.scan_6_gif_setting_wifi_" };
            String reslutImage[] = ResourcesUtils.assembleResName(getActivity(), imageIds, 2);
            imageId = reslutImage;
            title = new String[] { "R.string.text_6_brain_d_title_2", "R.string.text_6_brain_d_title_3", "R.string.text_6_brain_b_wifi_setting" };
            message = new String[] { "R.string.text_6_brain_d_index_2", "R.string.text_6_brain_d_index_3", "R.string.text_6_brain_b_open_robot_hotspot_setting_wifi_message" };
        }

    }

    /**
     * Example: offline gives pageNumber 1 and one SET_WIFI page built from title[2], imageId[2]
     * and message[2]. Connected gives two pages built from entries 0 and 1, with indexes 1 and 2.
     */
    private void initViewPage() {
        initPageData();
        List<CollocateWifi> list = new ArrayList<>();

        // 这里判断 手机是否连接Wifi
        if (mWifiAdmin != null && !mWifiAdmin.isConnectWifi()) {
            pageNumber = 1;
            left_move_btn.setVisibility(View.GONE);
            right_move_btn.setVisibility(View.GONE);
            plan_layout.setVisibility(View.GONE);
            mBtnNext.setVisibility(View.GONE);
        } else {
            // The new adapter below puts the pager back on page 0, which has nothing to its left.
            left_move_btn.setVisibility(View.GONE);
            right_move_btn.setVisibility(View.VISIBLE);
            plan_layout.setVisibility(View.VISIBLE);
            mBtnNext.setVisibility(View.VISIBLE);
            pageNumber = 2;
        }

        // Needed because this method runs again on every network change. Without it, dots would
        // pile up, and onPageSelected, which takes the dot count as the page count, would misplace
        // the arrows.
        if (plan_layout.getChildCount() != 0) {
            plan_layout.removeAllViews();
        }

        for (int i = 0; i < pageNumber; i++) {
            CollocateWifi collocateWifi1 = new CollocateWifi();
            collocateWifi1.setIndex(i+1);
            // With one page, the offline entries at index 2 are used and the page type is set.
            // Connected pages get no page type.
            if (pageNumber == 1) {
                collocateWifi1.setPageType(CollocateWifi.PageType.SET_WIFI.name());
                collocateWifi1.setTitleMessage(getActivity().getString(Utils.getResourceIdByName(title[2])));
                collocateWifi1.setGifResId(Utils.getResourceIdByName(imageId[2]));
                collocateWifi1.setMessage(Utils.getResourceIdByName(message[2]));
                list.add(collocateWifi1);
            } else {
                collocateWifi1.setTitleMessage(getActivity().getString(Utils.getResourceIdByName(title[i])));
                collocateWifi1.setGifResId(Utils.getResourceIdByName(imageId[i]));
                collocateWifi1.setMessage(Utils.getResourceIdByName(message[i]));
                list.add(collocateWifi1);
            }
            initPlan(i);
        }
        // A new adapter replaces the old one on each rebuild. The handler and onResume read this
        // field, so they always see the latest pages.
        collocatePagerAdapter = new CollocatePagerAdapter(getActivity(), list);
        mViewPage.setAdapter(collocatePagerAdapter);
        // The last page is found as plan_layout's child count minus one. For example, with 2 dots,
        // selecting page 1 shows the left arrow, hides the right one, and marks only dot 1 as
        // selected.
        mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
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
                // Passes the selected position to the adapter's setGif.
                collocatePagerAdapter.setGif(position);

                for (int i = 0; i < plan_layout.getChildCount(); i++) {
                    ImageView view = (ImageView) plan_layout.getChildAt(i);
                    if (i == position) {
                        view.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_true"));
                    } else {
                        view.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_false"));
                    }
                }
            }
        });
        // Done on every rebuild, for both connected and offline states.
        BraindUtils.showHotspotText(change_connect_type_layout);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Ends the blinking chain, which otherwise reposts itself for ever.
    	handler.removeMessages(1);
    	// The listener is removed from the service passed to setDalmeliaService and also from the
    	// activity's service, covering whichever one it was added to.
    	if (dalmeliaService != null) {
    		dalmeliaService.removeNetworkChangesListenings(networkChangesListening);
		}
    	mScanActivity.getDalmeliaService().removeNetworkChangesListenings(networkChangesListening);
    	
    }

    /**
     * Adds the listener only to a service set through setDalmeliaService; a null service is
     * skipped.
     */
    private void addWorkChangeListening() {
		if (dalmeliaService != null) {
			dalmeliaService.addNetworkChangesListening(networkChangesListening);
		}
	}
    
    @Override
    public void onResume() {
    	
    	// Only the offline layout yields a single page of type SET_WIFI. If the user returns with
    	// Wi-Fi now connected, for example from the system settings, the fragment switches to the
    	// scan-result screen. These checks run before super.onResume.
    	if( collocatePagerAdapter != null){
    		if( collocatePagerAdapter.getCollocateWifis().size() == 1){
    			CollocateWifi collocateWifi = collocatePagerAdapter.getCollocateWifis().get(0);
    				if( collocateWifi != null && collocateWifi.getPageType().equals(CollocateWifi.PageType.SET_WIFI.name())){
    					if( mWifiAdmin != null && mWifiAdmin.isConnectWifi()){
    						mScanActivity.switchFragment(C0Constants.FRAGMENT_ACTION_SCAN_RESOULT, null);
    					}
    				}
    		}
    	}
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Back leads to the scan-result fragment, the same target onResume uses.
        if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_back_btn")) {
            ((ScanC0Activity) getActivity()).switchFragment(C0Constants.FRAGMENT_ACTION_SCAN_RESOULT, null);
            return;
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_result_add_robot")) {
        	if (mWifiAdmin != null && !mWifiAdmin.isConnectWifi()) {
        		// While offline, next does not advance. After 300 ms it starts the blinking
        		// handled by handler below; a chain already running is replaced, not doubled.
        		handler.removeMessages(1);
        		handler.sendEmptyMessageDelayed(1, 300);
			}else{
				((ScanC0Activity) getActivity()).switchFragment(C0Constants.FRAGMENT_ACTION_INPUT_WIFI_INFO, null);
			}
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn")) {
            // A step of -1, which moveViewPage applies only when the pager is past page 0.
            moveViewPage(-1);
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_brain_d_hotspot_text_view")) {
            // Opens the hotspot-connection fragment.
            mScanActivity.switchFragment(C0Constants.FRAGMENT_ACTION_BRAIN_B_HOTSPOT_CONNECT, null);
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn")) {
            moveViewPage(1);
        }

    }

    /**
     * Moves the pager by one step. Backward steps need index > 0. Forward steps compare the index
     * with the pager's own child view count, not the adapter's page count. Example: on page 0 of
     * 2, a right click calls setCurrentItem(1).
     */
    private void moveViewPage(int number) {
        int index = mViewPage.getCurrentItem();
        if (number < 0 && index > 0) {
            mViewPage.setCurrentItem(index + number);
        } else if ((number) > 0 && mViewPage.getChildCount() != index) {
            mViewPage.setCurrentItem(index + number);
        }
    }
    
    // Blinks the "go to settings" layout every 500 ms
    Handler handler = new Handler(){
		// The Handler is created without a Looper argument, so it handles messages on the thread
		// that constructed the fragment.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// collocatePagerAdapter is set by initViewPage in onCreateView, before any click
				// can post this message. The chain stops once the adapter returns no layout, or
				// at onDestroy.
				RelativeLayout relativeLayout = collocatePagerAdapter.getGoSettingRelativeLayout();
				if (relativeLayout != null) {
					// A GONE layout becomes VISIBLE, and any other state becomes GONE. With the
					// 500 ms repost, one full on-off cycle takes one second.
					if (relativeLayout.getVisibility() == View.GONE) {
						relativeLayout.setVisibility(View.VISIBLE);
					}else{
						relativeLayout.setVisibility(View.GONE);
					}
					// Posted only while the adapter returns a layout, so a null layout ends the
					// chain.
					handler.sendEmptyMessageDelayed(1, 500);
				}
			}
		}
	};
}
