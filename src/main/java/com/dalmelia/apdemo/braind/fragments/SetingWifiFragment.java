/*
 * Dialog content asking the user to open the Wi-Fi settings, shown inside a FragmentDialogActivity
 * host. initView inflates the layout and wires two buttons: OK opens the system Wi-Fi settings and
 * closes the host, and cancel only closes it. Text given to setMessage is stored and copied into
 * the content view on the next onResume.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.Base.BaseFragment;
import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.util.Utils;

import java.util.Map;

/**
 * 弹窗提示设置Wifi
 *
 */

@SuppressLint("ValidFragment")
public class SetingWifiFragment extends BaseFragment {

    private FragmentDialogActivity fragmentDialogActivity;
    private TextView mMessageText;
    private String mMessage = null;

    /**
     * The arguments are ignored; the message can only be set through setMessage.
     */
    public static SetingWifiFragment newInstance(Map<String, Object> mArgs) {

        return new SetingWifiFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Inflation and both buttons use this reference, so the fragment depends on being hosted
        // by a FragmentDialogActivity.
        if (activity instanceof FragmentDialogActivity) {
            fragmentDialogActivity = (FragmentDialogActivity) activity;
        }
    }

    @Override
    public void init() {

    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container passed in plays no part in the layout.
        View layout = LayoutInflater.from(fragmentDialogActivity).inflate(
                Utils.getResourceIdByName("R.layout.seting_wifi_dialog"), null);
        initView(layout);
        return layout;
    }

    @Override
    public void initDate() {

    }

    @Override
    protected void initData() {

    }

    private void initView(View view) {

        mMessageText = (TextView) view.findViewById(Utils
                .getResourceIdByName("R.id.seting_wifi_content"));
        Button button_ok = (Button) view.findViewById(Utils
                .getResourceIdByName("R.id.seting_wifi_confirm"));
        button_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragmentDialogActivity.startActivity(new Intent(
                        Settings.ACTION_WIFI_SETTINGS));
                fragmentDialogActivity.finish();
            }
        });
        Button button_cancel = (Button) view.findViewById(Utils
                .getResourceIdByName("R.id.seting_wifi_cancel"));
        button_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragmentDialogActivity.finish();
            }
        });
    }

    /**
     * The text only reaches the view at the next onResume, so a call made while the fragment is
     * already resumed has no visible effect until it resumes again.
     */
    public void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no message set, the layout's own default text stays in place.
        if (mMessage != null) {
            mMessageText.setText(mMessage);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
