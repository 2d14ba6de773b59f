/*
 * Backs a robot list view with one row per RobotBean, showing name, IP, a type icon, a checkbox
 * and a connect button. Callers fill the list with addRobot and clearList, and each call triggers
 * notifyDataSetChanged. getView rebuilds rows through a RobotHolder cached in the row's tag.
 * Selection lives in each bean's selected flag: a tap on a row or checkbox clears the flag on
 * every bean, marks the tapped one, sends it a UDP flash-light command and tells the
 * OnItemCheckedListener. The connect button passes the robot to the OnItemButtOnClickListener, and
 * isFirst lets the robot matching the QR scan task's IP be preselected once.
 */
package com.dalmelia.apdemo.braind.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.braind.fragments.ScanResultFragment;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.AnimationUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class RobotIpAdapter extends BaseAdapter {
    /**
     * getDataList hands out this same list, so changes callers make reach the adapter but redraw
     * nothing until notifyDataSetChanged runs.
     */
    private List<RobotBean> robotList = new ArrayList<RobotBean>();
    private LayoutInflater inflater;
    private Context mContext;
    private int selectedPos = 0;
    /**
     * resetUi clears this once the scanned robot is preselected; since it is public, a caller can
     * set it back to true to allow that preselection again.
     */
    public boolean isFirst = true;
    /**
     * One instance is shared by all rows, and stopAnimation takes no view, so any row's click can
     * stop the animation another row started.
     */
    AnimationUtils animationUtils;
    boolean isUp = true;

    public RobotIpAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        animationUtils = new AnimationUtils();
    }

    /**
     * Both listeners are optional; click handlers check for null before calling them.
     */
    private ScanResultFragment.OnItemButtOnClickListener onItemButtOnClickListener;
    private ScanResultFragment.OnItemCheckedListener onItemCheckedListner;

    public void setOnItemCheckedListner(ScanResultFragment.OnItemCheckedListener onItemCheckedListner) {
        this.onItemCheckedListner = onItemCheckedListner;
    }

    /**
     * Empties the list and redraws, so getCount returns 0 afterwards.
     */
    public void clearList() {
        if (robotList != null) {
            robotList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Duplicates are not checked, so the same IP can appear twice, and getRobotByIp then returns
     * the earlier entry.
     */
    public void addRobot(final RobotBean bean) {
        if (robotList != null) {
            robotList.add(bean);
        }
        notifyDataSetChanged();
    }

    public List<RobotBean> getDataList() {
        return robotList;
    }

    public void setOnItemButtOnClickListener(ScanResultFragment.OnItemButtOnClickListener onItemButtOnClickListener) {
        this.onItemButtOnClickListener = onItemButtOnClickListener;
    }


    @Override
    public int getCount() {
        return robotList != null ? robotList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return robotList != null ? robotList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    /**
     * Null or all-blank input returns null at once; otherwise the untrimmed ip is compared
     * exactly, so a value with a leading space is not blank yet matches no robot.
     */
    public RobotBean getRobotByIp(String ip) {
        if (ip == null || "".equals(ip.trim())) {
            return null;
        }
        for (RobotBean robot : robotList) {
            if (ip.equals(robot.ip)) {
                return robot;
            }
        }
        return null;
    }

    /**
     * Looks up by the index selectedPos, not by the beans' selected flags.
     */
    public RobotBean getSelectedItem() {
        return robotList != null ? robotList.get(selectedPos) : null;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        RobotHolder holder;
        // Rows are recycled: a new view is inflated and its child views looked up once, and later
        // calls reuse the holder stored in the tag.
        if (convertView == null) {
            holder = new RobotHolder();
            // Layout and view ids are resolved by resource name at runtime through
            // Utils.getResourceIdByName, and the row is inflated without a parent.
            convertView = inflater.inflate(Utils.getResourceIdByName("R.layout.scan_6_robot_list_item"), null);

            holder.contentLayout = convertView.findViewById(Utils.getResourceIdByName("R.id.id_content_layout"));
            holder.connectButton = (Button) convertView.findViewById(Utils.getResourceIdByName("R.id.id_btn_connect"));
            holder.ipText = (TextView) convertView.findViewById(Utils.getResourceIdByName("R.id.id_robot_ip"));
            holder.nameText = (TextView) convertView.findViewById(Utils.getResourceIdByName("R.id.id_robot_name"));
            holder.icon = (ImageView) convertView.findViewById(Utils.getResourceIdByName("R.id.id_list_icon"));
            holder.textInavailable = (TextView) convertView.findViewById(Utils.getResourceIdByName("R.id.id_text_used"));
            holder.mCheckBox = (CheckBox) convertView.findViewById(Utils.getResourceIdByName("R.id.id_robot_checkbox"));
            convertView.setTag(holder);
        } else {
            holder = (RobotHolder) convertView.getTag();
        }

        // resetUi rebinds every field and listener, so a recycled row keeps nothing from the robot
        // it last showed.
        holder.resetUi(robotList.get(pos), pos);
        return convertView;
    }

    /**
     * Holds one row's child views and binds a RobotBean to them, including the click logic that
     * keeps a single bean selected.
     */
    private class RobotHolder {
        public View contentLayout;
        public Button connectButton;
        public TextView ipText;
        public TextView nameText;
        public ImageView icon;
        public TextView textInavailable;
        public CheckBox mCheckBox;

        public void resetUi(final RobotBean robot, final int pos) {
            if (robot != null) {
                nameText.setText(robot.getName());
                ipText.setText(mContext.getString(Utils.getResourceIdByName("R.string.text_6_brain_d_robot_ip_text"), robot.getIp()));
                //由扫码连接过来的机器人，首次在列表中默认选中
                if (robot.getIp().equals(ScanQRAsyncTask.getAsyncTask().getRobotIP()) && isFirst == true) {
                    setCurrentCheckBox(mCheckBox);
                    robot.setSelected(true);
                    animationUtils.startAnimation(connectButton);
                    connectButton.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_connect_bg_true"));
                    isFirst = false;
                } else {
                    // The checkbox mirrors the bean's flag, while the connect button gets the
                    // unselected background in this branch even for a selected robot.
                    if (!robot.isSelected) {
                        mCheckBox.setChecked(false);
                    } else {
                        mCheckBox.setChecked(true);
                    }
                    connectButton.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_connect_bg_false"));
                }
                icon.setImageResource(getIconIdByType(robot.getType()));
                // A status of 1 disables connect and clears the click handlers a recycled row may
                // still hold from an earlier robot.
                if (robot.status == 1) {
                    connectButton.setEnabled(false);
                    connectButton.setOnClickListener(null);
                    mCheckBox.setOnClickListener(null);
                    contentLayout.setOnClickListener(null);
                } else {
                    connectButton.setEnabled(true);
                    // The connect button marks the robot selected only when a listener is set;
                    // with no listener it only resets its background.
                    connectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (onItemButtOnClickListener != null) {
                                setCurrentCheckBox(mCheckBox);
                                robot.setSelected(true);
                                connectButton.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_connect_bg_true"));
                                onItemButtOnClickListener.onItemButtonOnClicked(robot);
                            } else {
                                connectButton.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_connect_bg_false"));
                            }
                        }
                    });
                    mCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing every bean first leaves at most one selected. By the time
                            // onClick runs, isChecked already holds the toggled state.
                            for (int i = 0; i < robotList.size(); i++) {
                                robotList.get(i).setSelected(false);
                                animationUtils.stopAnimation();
                            }
                            LogMgr.d("checkBox-->" + mCheckBox.isChecked());
                            if (mCheckBox.isChecked()) {//當前checkBox選擇時候
                                animationUtils.startAnimation(connectButton);
                                // The bean is taken by the pos captured at bind time, which
                                // matches robot as long as the list has not changed since this row
                                // was bound.
                                sendFlashLightCommd(robotList.get(pos));
                                setCurrentCheckBox(mCheckBox);
                                robot.setSelected(true);
                            } else {
                                animationUtils.stopAnimation();
                                mCheckBox.setChecked(false);
                                robot.setSelected(false);
                            }
                            if (onItemCheckedListner != null) {
                                onItemCheckedListner.onItemChecked(robot);
                            }
                            // Redrawing makes the other rows' checkboxes follow their now-cleared
                            // flags.
                            notifyDataSetChanged();
                        }
                    });
                    contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Unlike the checkbox handler, this reads the checkbox before changing
                            // it, so tapping a checked row unselects it and tapping an unchecked
                            // row selects it.
                            for (int i = 0; i < robotList.size(); i++) {
                                robotList.get(i).setSelected(false);
                                animationUtils.stopAnimation();
                            }
                            if (mCheckBox.isChecked()) {
                                mCheckBox.setChecked(false);
                                robot.setSelected(false);
                                connectButton.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_connect_bg_false"));
                                animationUtils.stopAnimation();
                            } else {
                                sendFlashLightCommd(robotList.get(pos));
                                setCurrentCheckBox(mCheckBox);
                                robot.setSelected(true);
                                animationUtils.startAnimation(connectButton);
                                connectButton.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_connect_bg_true"));
                            }
                            if (onItemCheckedListner != null) {
                                onItemCheckedListner.onItemChecked(robot);
                            }


                            // Redraws all rows so only the tapped robot shows as checked.
                            notifyDataSetChanged();
                        }
                    });
                }

            }
        }

        /**
         * Only ever checks the box; clearing happens through notifyDataSetChanged and the beans'
         * flags.
         */
        private void setCurrentCheckBox(CheckBox checkBox) {
            checkBox.setChecked(true);
        }

        private int getIconIdByType(int type) {
            // Starts from a default icon that is kept when the type matches none of the checked
            // families. The C branch computes name but uses a fixed icon.
            int iconId = Utils.getResourceIdByName("R.drawable.braind_list_icon_c");
            String name = "";

            if (RobotClass.isCBranDRobot(type)) {
                name = RobotEnum.getRobotType(type).getName().toLowerCase();
                iconId = Utils.getResourceIdByName("R.drawable.scan_6_c0_icon");
            } else if (RobotClass.isMBranDRobot(type)) {
                name = RobotEnum.getRobotType(type).getName().toLowerCase();
                // The M-family icon name is built from the enum name in lowercase, e.g. a type
                // named "M2" resolves "R.drawable.scan_6_m2_icon".
                iconId = Utils.getResourceIdByName("R.drawable.scan_6_" + name + "_icon");
            } else if (RobotClass.isSBranDRobot(type)) {
                iconId = Utils.getResourceIdByName("R.drawable.braind_list_icon_s");
            } else if (RobotClass.isHBranDRobot(type)) {
                iconId = Utils.getResourceIdByName("R.drawable.braind_list_icon_h");
            }
            return iconId;
        }
    }

    //发送检灯
    private void sendFlashLightCommd(final RobotBean bean) {
        // Command set and id are chosen by the global GlobalConfig.BRAIN_TYPE, not by the bean's
        // own type, and stay 0 and 6 when no family matches.
        int commandset = 0;
        int commandid = 6;
        if (RobotClass.isCBranDRobot(GlobalConfig.BRAIN_TYPE)) {
            commandset = 0;
            commandid = 6;
        } else if (RobotClass.isMBranDRobot(GlobalConfig.BRAIN_TYPE)) {
            commandset = 0;
            commandid = 17;
        } else if (RobotClass.isSBranDRobot(GlobalConfig.BRAIN_TYPE)) {
            commandset = 0;
            commandid = 33;
        } else if (RobotClass.isCOMMBranDRobot(GlobalConfig.BRAIN_TYPE)) {
            commandset = 0;
            commandid = 81;
        }
        // The robot type value sent with the command also comes from the global brain type.
        RobotEnum type = RobotClass.getSendRobotType(GlobalConfig.BRAIN_TYPE);
        // Sends an empty payload to the bean's IP through the shared UDPAsyncTask, using fixed
        // ports 7777 and 9999.
        UDPAsyncTask.getAsyncTask().sendMore(bean.ip, 7777, 9999, new byte[0], type.getValue(), commandset, commandid);

    }

}
