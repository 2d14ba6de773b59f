/*
 * Runs the forgot-password screen in a dialog-sized window where the user resets a password with a
 * phone number and an SMS code. Requesting a code checks the phone number, starts a countdown on
 * the request button and posts the number; a failed or rejected request cancels the countdown so
 * the user can ask again. Submitting checks that all four fields are filled, then checks the phone
 * format, the password format and that both passwords match, and only then shows a loading dialog
 * and posts the reset. The loading dialog is closed in both the success and failure callbacks, and
 * only a server code of 0 closes the screen.
 */
package com.dalmelia.learn.loginmodule;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.bean.Emailverify;
import com.dalmelia.learn.loginmodule.bean.Modifypassword;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MainUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;
import com.dalmelia.learn.loginmodule.utils.Utils;

import java.util.HashMap;

/**
 * 忘记密码布局
 */

public class ForgetPasswordActivity extends MyBaseActivity{

    private View mBack;

    private EditText mPhoneNum;

    private EditText mVerifyCode; // 验证码

    private TextView mGetVerifyCode; // 获取验证码按钮

    private EditText mNewPwd; // 新密码

    private EditText mNewPwdConfirm; // 确认密码

    private Button mSubmit; // 提交按钮

    private SharedPreferences mPref; // 保存用户数据

    private Dialog mForgetDialog; // 加载框

    private ImageView mPwdShowHide;

    private boolean mShowPwd = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_forget_password);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The width and height come from dimension resources, so the activity shows as a
        // fixed-size panel rather than full screen; the window attributes must be set again for
        // the change to apply.
        lp.width = (int) (getResources().getDimension(R.dimen.lm_dlg_width));
        lp.height = (int) (getResources().getDimension(R.dimen.lm_dlg_height));
        getWindow().setAttributes(lp);
        initView();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        mPref = getSharedPreferences("prefone.txt", MODE_PRIVATE);

        mBack = findViewById(R.id.head_iv_back);
        mPhoneNum = (EditText) findViewById(R.id.et_phone_number);
        mVerifyCode = (EditText) findViewById(R.id.et_verify_code);
        mGetVerifyCode = (TextView) findViewById(R.id.tv_get_verify_code);
        mNewPwd = (EditText) findViewById(R.id.et_new_pwd);
        mNewPwdConfirm = (EditText) findViewById(R.id.et_new_pwd_confirm);
        mPwdShowHide = (ImageView) findViewById(R.id.iv_pwd_showhide);
        mSubmit = (Button) findViewById(R.id.btn_submit);
        viewClickListener();
    }

    /**
     * 布局交互监听
     */
    private void viewClickListener() {

        // 返回按钮监听
        mBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                finish();
            }
        });
        // 提交按钮监听
        mSubmit.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // The four emptiness checks run in on-screen order, so only the first empty field
                // is reported and focused; the other fields are not checked on that click.
                String phoneNum = mPhoneNum.getText().toString();
                if (phoneNum.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_mobile)
                            .toString());
                    mPhoneNum.requestFocus();
                    return;
                }
                String verifyCode = mVerifyCode.getText().toString();
                if (verifyCode.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_verify_code)
                            .toString());
                    mVerifyCode.requestFocus();
                    return;
                }
                String newPwd = mNewPwd.getText().toString();
                if (newPwd.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_input_new_password)
                            .toString());
                    mNewPwd.requestFocus();
                    return;
                }
                String newPwdConfirm = mNewPwdConfirm.getText().toString();
                if (newPwdConfirm.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_confirm_password)
                            .toString());
                    mNewPwdConfirm.requestFocus();
                    return;
                }

                // 如果手机号符合格式验证通过
                if (MatchEditText.testPhoneNumber(phoneNum)) {
                    mGetVerifyCode.setTextColor(getResources().getColor(R.color.lm_tv_experience_color));
                } else {
                    mGetVerifyCode.setTextColor(getResources().getColor(R.color.lm_edt_hint_color));
                }

                // Checks are nested so that only one error toast shows per click. For example, a
                // valid phone with a valid password that differs from the confirmation reaches the
                // mismatch branch, and no request is sent.
                if (MatchEditText.testPhoneNumber(getEditTextData(mPhoneNum))) {
                    if (MatchEditText.testPassward(getEditTextData(mNewPwd))) {
                        if (getEditTextData(mNewPwd).equals(getEditTextData(mNewPwdConfirm))) {
                            // The dialog is kept in mForgetDialog so that both callbacks in
                            // backPasswordFromInternet can close it after the response arrives.
                            mForgetDialog = LoadingDialogUtils.createLoadingDialog(ForgetPasswordActivity.this);
                            backPasswordFromInternet();
                        } else {
                            // 两次输入密码不一致，请重新输入
                            Utils.showToast(ForgetPasswordActivity.this,
                                    getResources().getString(R.string.lm_password_difference).toLowerCase());
                            mNewPwdConfirm.requestFocus();
                            // Puts the cursor after the last character of the confirmation, so the
                            // user can correct it without tapping into the field first.
                            mNewPwdConfirm.setSelection(mNewPwdConfirm.getText().toString().length());
                        }
                    } else {
                        // 密码格式错误
                        Utils.showToast(ForgetPasswordActivity.this,
                                getResources().getString(R.string.lm_constant_error_password_number));
                        mNewPwd.requestFocus();
                    }
                } else {
                    // 手机号码错误
                    Utils.showToast(ForgetPasswordActivity.this,
                            getResources().getString(R.string.lm_constant_error_phone_number));
                    mPhoneNum.requestFocus();
                }
            }

        });
        mPwdShowHide.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // MainUtils gets the state before the flip. mShowPwd starts false, so the first
                // tap passes false, and the field toggles on each later tap.
                MainUtils.setEdittextShowHide(mNewPwd, mPwdShowHide, mShowPwd);
                mShowPwd = !mShowPwd;
            }
        });
        // 获取验证码
        mGetVerifyCode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                String mobileData = mPhoneNum.getText().toString();
                // 检查手机号是否符合规则
                if (mobileData.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_mobile)
                            .toString());
                    mPhoneNum.requestFocus();
                    return;
                }

                if (!MatchEditText.testPhoneNumber(mobileData)) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_mobile_error)
                            .toString());
                    mPhoneNum.requestFocus();
                    return;
                }
                // 满足的话 开始倒计时
                myCountsTimeDown(mGetVerifyCode);
                getVerifyCode();
            }

            /**
             * 获取验证码网络业务
             */
            private void getVerifyCode() {
                HashMap<String, String> map1 = new HashMap<>();
                map1.put("mobile", getEditTextData(mPhoneNum));
                // The type value marks this code request as a password reset, as opposed to other
                // uses of the same verify endpoint.
                map1.put("type", "repwd");
                map1.put("device_type", "android");
                MyOkHttpUtils.getInstance().postByQueue(ForgetPasswordActivity.this,
                        "http://api.store.example:81/v1/user.mobileverify",
                        map1, Emailverify.class, new MyOkHttpUtils.GetTextCallback<Emailverify>() {
                            @Override
                            public void getText(Emailverify result) {
                                // Both branches show the server's message. Only a non-zero code
                                // also cancels the countdown, because on success the code has been
                                // sent and the user should wait for it.
                                if (result.getCode() != 0) {
                                    myCountSTimeCancle(mGetVerifyCode);
                                    ServerReturnMessageHelper.showServerMessage(ForgetPasswordActivity.this,
                                            result.getCode(), result.getMsg());
                                } else {
                                    ServerReturnMessageHelper.showServerMessage(ForgetPasswordActivity.this,
                                            result.getCode(), result.getMsg());
                                }
                            }

                            @Override
                            public void fail() {
                                // A network failure cancels the countdown straight away, so the
                                // button can be used again, and a check-network toast is shown
                                // instead of a server message.
                                myCountSTimeCancle(mGetVerifyCode);
                                Utils.showToast(ForgetPasswordActivity.this, getResources().getString(R.string.lm_check_net));
                            }
                        });
            }
        });
    }

    /**
     * 处理提交网络请求返回业务逻辑
     */
    private void backPasswordFromInternet() {
        // The request sends the phone, the new password and the code the user typed. The
        // confirmation field is not sent, since the two were already compared on the client.
        HashMap<String, String> map = new HashMap<>();

        map.put("mobile", getEditTextData(mPhoneNum));
        map.put("pwd", getEditTextData(mNewPwd));
        map.put("verify_code", getEditTextData(mVerifyCode));
        MyOkHttpUtils.getInstance().postByQueue(this, "http://api.store.example:81/v1/user.modifypassword_v", map,
                Modifypassword.class, new MyOkHttpUtils.GetTextCallback<Modifypassword>() {
            @Override
            public void getText(Modifypassword result) {
                // The loading dialog is closed first in each callback, so it does not stay on
                // screen whichever branch runs.
                LoadingDialogUtils.closeDialog(mForgetDialog);
                if (result.getCode() != 0) {
                    ServerReturnMessageHelper.showServerMessage(ForgetPasswordActivity.this, result.getCode(), result
                            .getMsg());
                } else {
                    ServerReturnMessageHelper.showServerMessage(ForgetPasswordActivity.this, result.getCode(), result
                            .getMsg());
                    // Only a zero code finishes the activity and returns to the login screen. A
                    // non-zero code leaves the form filled so the user can fix the code or the
                    // password.
                    finish();
                }
            }

            @Override
            public void fail() {
                LoadingDialogUtils.closeDialog(mForgetDialog);
                Utils.showToast(ForgetPasswordActivity.this, getResources().getString(R.string.lm_check_net));
            }
        });
    }
}
