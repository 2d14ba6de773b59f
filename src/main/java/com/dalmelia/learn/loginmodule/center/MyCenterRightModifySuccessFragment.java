/*
 * A right-pane confirmation shown after a personal-center change succeeds. The "FROM" argument
 * picks both the tip text and where the back button leads: "PASSWORD" returns to the password
 * form, and any other value opens the user info fragment. Both receive the same USER_INFO.
 */
package com.dalmelia.learn.loginmodule.center;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.UserInfo;
import com.dalmelia.learn.loginmodule.utils.Utils;

/**
 * 个人中心修改成功 右侧Fragment
 */
public class MyCenterRightModifySuccessFragment extends Fragment {
    private Activity m_activity = null;
    private UserInfo m_userInfo = null;
    /**
     * Set only when USER_INFO is present. Otherwise it stays null and equals in onCreateView
     * throws a NullPointerException.
     */
    private String m_strFrom = null;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments().containsKey("USER_INFO")) {
            m_userInfo = (UserInfo) getArguments().getSerializable("USER_INFO");
            m_strFrom = getArguments().getString("FROM");
        } else {
            Utils.showToast(m_activity, "用户数据未传入", Toast.LENGTH_LONG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vContent = inflater.inflate(R.layout.lm_fragment_my_center_right_modify_success, container, false);
        Button btnBack = (Button)vContent.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Bundle bundle = new Bundle();
                bundle.putSerializable("USER_INFO", m_userInfo);
                Fragment rightFragment = null;
                // The back button passes on only USER_INFO and no "FROM", so the new fragment
                // starts from the same user data.
                if(m_strFrom.equals("PASSWORD")){
                    rightFragment = new MyCenterRightModifyPwdFragment();
                }else{
                    rightFragment = new MyCenterRightUserInfoFragment();
                }
                rightFragment.setArguments(bundle);

                // A plain commit is used because this runs from a click while the fragment is
                // visible, before its state is saved.
                m_activity.getFragmentManager().beginTransaction().replace(R.id.fl_right, rightFragment).commit();
            }
        });

        TextView tvTip = (TextView)vContent.findViewById(R.id.tv_tip);
        // Uses the same "PASSWORD" check as the back button, so the tip text always matches where
        // back leads.
        if(m_strFrom.equals("PASSWORD"))
            tvTip.setText(getResources().getText(R.string.lm_modify_password_success).toString());
        else
            tvTip.setText(getResources().getText(R.string.lm_modify_user_info_success).toString());

        return vContent;
    }
}
