/*
 * A right-pane fragment of the personal center that changes the user's password. It needs a
 * serialized "USER_INFO" argument; without it the form is inflated but not wired. On submit the
 * fields are checked, the cached region is read, and the old and new passwords are posted together
 * with the stored user id, token and device id. On success the pane is replaced by the success
 * fragment tagged "PASSWORD". Code 99997 clears the token and opens the login screen, and other
 * codes show the server's message.
 */
package com.dalmelia.learn.loginmodule.center;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.LoginActivity;
import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.ChangePasswordBean;
import com.dalmelia.learn.loginmodule.bean.UserInfo;
import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.GetPostObject;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyConstant;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;
import com.dalmelia.learn.loginmodule.utils.Utils;

import java.util.HashMap;

/**
 * 个人中心修改密码 右侧Fragment
 */
public class MyCenterRightModifyPwdFragment extends Fragment {
    private EditText mOldPwd;
    private EditText mNewPwd;
    private EditText mNewPwdConfirm;
    private Button mSubmitBtn;

    private Dialog mChangePasswordDialog;

    private String mCurrentToken = "";
    /**
     * Set in onAttach, which runs before onCreate, so it is already available for the toast there.
     * It is also used for dialogs, requests and fragment transactions.
     */
    private Activity m_activity = null;

    private UserInfo m_userInfo = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null, so the fragment has to be created with setArguments.
        if (getArguments().containsKey("USER_INFO")) {
            m_userInfo = (UserInfo) getArguments().getSerializable("USER_INFO");
        } else {
            Utils.showToast(m_activity, "用户数据未传入", Toast.LENGTH_LONG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vContent = inflater.inflate(R.layout.lm_fragment_my_center_right_modify_pwd, container, false);
        // Without user info the view is returned without listeners, so the submit button does
        // nothing.
        if (null != m_userInfo) {
            initView(vContent);
        }
        return vContent;
    }

    private void initView(View vContent) {
        mOldPwd = (EditText) vContent.findViewById(R.id.et_old_pwd);
        mSubmitBtn = (Button) vContent.findViewById(R.id.btn_submit);
        mNewPwd = (EditText) vContent.findViewById(R.id.et_new_pwd);
        mNewPwdConfirm = (EditText) vContent.findViewById(R.id.et_new_pwd_confirm);

        viewclickListener();
    }

    private void viewclickListener() {
        // 提交按钮
        mSubmitBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                String strOldPwd = mOldPwd.getText().toString();
                // Checks run in order: old password, new password, confirmation, format of the new
                // password, then equality. The first one that fails shows a toast, and some of
                // them also move focus to the field at fault.
                if (strOldPwd.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_input_old_password).toString());
                    mOldPwd.requestFocus();
                } else {
                    String strNewPwd = mNewPwd.getText().toString();
                    if (strNewPwd.isEmpty()) {
                        Utils.showToast(v.getContext(), getResources().getText(R.string.lm_input_new_password).toString());
                        mNewPwd.requestFocus();
                    } else {
                        String newPwdConfirm = mNewPwdConfirm.getText().toString();
                        if (newPwdConfirm.isEmpty()) {
                            Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_confirm_password).toString());
                            mNewPwdConfirm.requestFocus();
                        } else {
                            // 校验新密码格式
                            if (MatchEditText.testPassward(mNewPwd.getText().toString())) {
                                // 如果密码不相同，则提示
                                if (!mNewPwd.getText().toString().equals(mNewPwdConfirm.getText().toString())) {
                                    // The two new passwords differ. Focus moves to the
                                    // confirmation field with the cursor placed after its text.
                                    Utils.showToast(m_activity, getResources().getString(R.string.lm_password_difference).toLowerCase());
                                    mNewPwdConfirm.requestFocus();
                                    mNewPwdConfirm.setSelection(mNewPwdConfirm.getText().toString().length());
                                } else {
                                    // 提交新密码到服务器
                                    mChangePasswordDialog = LoadingDialogUtils.createLoadingDialog(m_activity);
                                    // 先判断所在区域
                                    checkLocalInfo();
                                }
                            } else {
                                Utils.showToast(m_activity,
                                        getResources().getString(R.string.lm_constant_error_password_number));
                            }
                        }
                    }
                }

            }
        });
    }


    /**
     * 根据所在区域提交修改密码请求。
     */
    private void checkLocalInfo() {
        // Region "2" submits as foreign and any other non-null value as domestic. When no region
        // is cached, nothing is submitted.
        LocationPlace.LocationData mLocationData = LocationPlace.getLocation(m_activity);
        if (mLocationData.locationWhere != null) {
            if (mLocationData.locationWhere.equals("2")) {// 国外
                submitChangeToKop(false);
            } else {// 国内
                submitChangeToKop(true);
            }
        }
    }

    /**
     * 提交修改密码到kop
     */
    private void submitChangeToKop(Boolean isChina) {
        UserData.LoginData ld = UserData.getLoginData(m_activity);
        // strUserId must parse as an int, or a NumberFormatException is thrown before the request.
        int user_id = Integer.parseInt(ld.strUserId);
        String token = ld.strToken;
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(user_id));
        params.put("token", token);
        params.put("device_id", GetPostObject.getDeviceId(m_activity));
        params.put("old_pwd", mOldPwd.getText().toString());
        params.put("new_pwd", mNewPwd.getText().toString());
        MyOkHttpUtils.getInstance().postByQueue(m_activity,
                "http://api.store.example:81/v1/user.renewpwd",
                params, ChangePasswordBean.class,
                new MyOkHttpUtils.GetTextCallback<ChangePasswordBean>() {
                    @Override
                    public void getText(ChangePasswordBean result) {
                        LoadingDialogUtils.closeDialog(mChangePasswordDialog);
                        // The response can arrive after the fragment has been detached, when
                        // getResources and fragment transactions are no longer usable, so the
                        // callback stops here.
                        if (!isAdded()) {// 已离开本页面
                            return;
                        }
                        if (result.getCode() == 0) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("USER_INFO", m_userInfo);
                            bundle.putString("FROM", "PASSWORD");
                            Fragment rightFragment = new MyCenterRightModifySuccessFragment();
                            rightFragment.setArguments(bundle);
                            // commitAllowingStateLoss is used because the callback may run after
                            // the activity has saved its state, when a plain commit() would throw.
                            m_activity.getFragmentManager().beginTransaction().replace(R.id.fl_right, rightFragment).commitAllowingStateLoss();
                        } else {
                            if (result.getCode() == 99997) {
                                // Code 99997 is handled as an invalid token: the stored token is
                                // cleared before LoginActivity is started under
                                // CHANGE_PWD_TO_LOGIN.
                                UserData.clearUserToken(m_activity);
                                Utils.showToast(m_activity, getResources()
                                        .getString(R.string.lm_token_invalid), Toast.LENGTH_LONG);
                                Intent intentChina = new Intent(m_activity, LoginActivity.class);
                                startActivityForResult(intentChina,
                                        MyConstant.CHANGE_PWD_TO_LOGIN);
                            } else {
                                // Any other error code is shown through ServerReturnMessageHelper
                                // using the server's code and message.
                                ServerReturnMessageHelper.showServerMessage(m_activity, result.getCode(), result.getMsg());
                            }
                        }
                    }

                    @Override
                    public void fail() {
                        LoadingDialogUtils.closeDialog(mChangePasswordDialog);
                        if (!isAdded()) {// 已离开本页面
                            return;
                        }
                        Utils.showToast(m_activity,
                                getResources().getString(R.string.lm_check_net));
                    }
                });
    }
}
