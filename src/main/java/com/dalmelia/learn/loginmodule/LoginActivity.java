/*
 * Runs the phone-number login screen and reports the outcome to its caller through activity
 * results: RESULT_OK with loginState "1" once logged in, or MyConstant.SKIP_LOGIN_BUTTON when the
 * user skips or backs out. On resume, a non-empty stored token ends the screen at once as already
 * logged in. Login posts the credentials together with a general parameter map, and on success
 * stores the user id, the phone number and the token through UserData. When no stored region of
 * "1" or "2" exists, the screen binds MapLocationService and lets its callback fill mLocationInfo.
 * That value is passed on to the foreign login screen, and the binding is released in onStop and
 * renewed in onStart.
 */
package com.dalmelia.learn.loginmodule;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.bean.Login;
import com.dalmelia.learn.loginmodule.foreign.ForeignLoginActivity;
import com.dalmelia.learn.loginmodule.service.MapLocationService;
import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.GetPostObject;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MainUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyConstant;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;
import com.dalmelia.learn.loginmodule.utils.Utils;
import com.dalmelia.learn.loginmodule.utils.photo.TimePickerUtils;
import com.dalmelia.learn.loginmodule.utils.res.GlobalConfig;

import java.util.HashMap;

/**
 * 登陆布局
 */

public class LoginActivity extends MyBaseActivity {

    /**
     * Result extra key read by callers, and also read back from the foreign login screen's result
     * in onActivityResult.
     */
    private static final String STRKEY = "loginState";

    private TextView mRegisterButton; // 注册按钮

    private Button mLoginButton; // 登陆按钮

    private TextView mSkipLoginBtn; // 跳过登陆按钮

    private TextView mForgetPwd; // 忘记密码按钮

    private TextView mSkipToForeign; // 跳转到国外版

    private EditText mAccountPhoneNum; // 登陆用户名,手机号

    private ImageView mThirdPartyLogin; // 第三方登陆按钮

    private EditText mPassword; // 密码

    private boolean mIsServiceBind = false; // 百度定位是否绑定

    /**
     * True when this screen was opened from the foreign login screen, in which case the foreign
     * link just finishes back to it rather than opening another copy.
     */
    private boolean mIsForeignToLocal = false; // 判断是否从国外版跳转来的

    /**
     * Starts true, unlike the forgot-password screen, so the first tap passes true to
     * MainUtils.setEdittextShowHide.
     */
    private boolean mShowPwd = true; // 密码显示状态

    /**
     * Location region: 0 means unknown and triggers service binding; 1 or 2 come from stored data
     * or from the service callback.
     */
    private int mLocationInfo = 0; // 定位区域

    private ImageView mPwdShowHide; // 密码显示隐藏

    private Dialog mLoginDialog; // 加载框

    private GetInfoFromBDloaction mInfoFromBDloaction; // 百度定位获取数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_login);
        // Fills the package name only when nothing has set it yet, so a value set earlier
        // elsewhere is kept.
        if (GlobalConfig.APP_PACKAGE_NAME == null || GlobalConfig.APP_PACKAGE_NAME.isEmpty()) {
            GlobalConfig.APP_PACKAGE_NAME = getPackageName();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must be read before initView, because the foreign-link listener checks this flag when
        // tapped.
        mIsForeignToLocal = getIntent().getBooleanExtra("isOUTtoINtf", false); //是否从国外版跳转来的
        checkNeedStartBDservice();
        initView();

    }

    /**
     * 检查是否需要百度定位服务
     */
    private void checkNeedStartBDservice() {
        LocationPlace.LocationData ld = LocationPlace.getLocation(this);
        if (ld.locationWhere != null) {
            String testString = ld.locationWhere;
            // Only "1" or "2" is accepted; any other stored string leaves mLocationInfo at 0. For
            // example, "3" keeps it at 0, so the location service is bound.
            if (testString.equals("1") || testString.equals("2")) {
                mLocationInfo = Integer.parseInt(testString);
            }
        }

		if (mLocationInfo == 0) { // 本地没有定位区域时,需要百度定位
            startBDlocation();
        }
    }

    /**
     * 启动百度定位
     */
    private void startBDlocation() {
        Intent intent = new Intent(this, MapLocationService.class);
        mInfoFromBDloaction = new GetInfoFromBDloaction();
        // Set before binding and never reset, so onStart can tell that a binding was wanted even
        // after onStop has cleared the connection.
        mIsServiceBind = true;
        bindService(intent, mInfoFromBDloaction, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start the connection made in onCreate is still non-null, so this does not
        // bind twice. After onStop sets it to null, returning with the region still 0 binds a
        // fresh connection.
        if (mIsServiceBind && mInfoFromBDloaction == null && mLocationInfo == 0) { // 回到前台时仍未定位,重新绑定
            startBDlocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 检查Toke有效性
        checkTokenValidity();
    }

    /**
     * 检查Token有效性
     *
     * @return 是否检查通过
     */
    private boolean checkTokenValidity() {
        boolean check_OK = true;
        UserData.LoginData ld = UserData.getLoginData(this);
        String localToken = ld.strToken;
        // Expects strToken to be non-null, as the empty-string checks elsewhere in this class also
        // assume. Any non-empty token counts as logged in without asking the server, and the
        // activity finishes from onResume.
        if (!localToken.isEmpty()) {
            // 已经登录
            settingRestultData(STRKEY, "1", RESULT_OK);
            Utils.showToast(this, getResources().getString(R.string.lm_login_completed), Toast.LENGTH_LONG);
            finish();
            check_OK = false;
        }
        return check_OK;
    }


    /**
     * 初始化布局控件
     */
    private void initView() {
        mAccountPhoneNum = (EditText) findViewById(R.id.edt_user_account_number);
        mRegisterButton = (TextView) findViewById(R.id.tv_regist);
        // 设置注册下滑线
        mRegisterButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mLoginButton = (Button) findViewById(R.id.btn_login);

        mSkipLoginBtn = (TextView) findViewById(R.id.btn_skip_login);
        // 设置跳过登录下划线
        mSkipLoginBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        mForgetPwd = (TextView) findViewById(R.id.tv_forget_pwd);
        mSkipToForeign = (TextView) findViewById(R.id.tv_skip_foreign);
        // 设置跳转国外版下划线
        mSkipToForeign.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        mSkipToForeign.setVisibility(View.VISIBLE);
        mThirdPartyLogin = (ImageView) findViewById(R.id.iv_third_party_login);

        mPassword = (EditText) findViewById(R.id.edt_pwd);
        mPwdShowHide = (ImageView) findViewById(R.id.iv_pwd_showhide);
        String locaUserData = UserData.getLoginData(this).strUserName; // 从本地sharePrefence拿到用户注册数据
        // The stored user name is only put into the field when it passes the phone format check,
        // so other stored values leave the field blank.
        if (MatchEditText.testPhoneNumber(locaUserData)) {
            mAccountPhoneNum.setText(locaUserData);
        }
        viewClickListener();
    }

    /**
     * 注册布局控件点击监听
     */
    private void viewClickListener() {
        // 跳过登陆界面监听
        mSkipLoginBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                UserData.LoginData ld = UserData.getLoginData(LoginActivity.this);
                // The token is cleared while the user id and name are kept. Otherwise
                // checkTokenValidity would find a token on the next resume and report the user as
                // logged in.
                ld.strToken = "";
                UserData.setLoginData(LoginActivity.this, ld.strUserId, ld.strUserName, ld.strToken);
                setResult(MyConstant.SKIP_LOGIN_BUTTON);
                finish();
            }
        });
        // 注册按钮点击监听
        mRegisterButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivityForResult(intent, MyConstant.INLOGIN_TO_REGISTER);
            }
        });
        // 登陆按钮监听
        mLoginButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                String userData = mAccountPhoneNum.getText().toString();
                if (userData.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_mobile)
                            .toString());
                    mAccountPhoneNum.requestFocus();
                    return;
                }
                String pwdData = mPassword.getText().toString();
                if (pwdData.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_style_editpassword)
                            .toString());
                    mPassword.requestFocus();
                    return;
                }
                // Only the phone format is checked here. The password only has to be non-empty,
                // and its rules are left to the server.
                if (MatchEditText.testPhoneNumber(getEditTextData(mAccountPhoneNum))) {
                    mLoginDialog = LoadingDialogUtils.createLoadingDialog(LoginActivity.this);
                    loginSubmit();
                } else {
                    Utils.showToast(LoginActivity.this, getResources().getString(R.string.lm_constant_error_phone_number));
                }
            }

        });
        // 跳转到国外版监听
        mSkipToForeign.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                if (mIsForeignToLocal) {
                    finish();
                } else {
                    Intent intent = new Intent(LoginActivity.this, ForeignLoginActivity.class);
                    intent.putExtra("isINtoOUTtf", true);
                    // Passes the current region code (0, 1 or 2) so the foreign screen can decide
                    // whether to show its skip button.
                    intent.putExtra("foreignlogin_show_skip_btn", mLocationInfo);
                    startActivityForResult(intent, MyConstant.INLOGIN_TO_OUTLOGIN);
                }
            }
        });
        // 第三方登陆监听
        mThirdPartyLogin.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
            }
        });
        // 忘记密码监听
        mForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipToOtherActivity(LoginActivity.this, ForgetPasswordActivity.class);
            }
        });
        mPwdShowHide.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                MainUtils.setEdittextShowHide(mPassword, mPwdShowHide, mShowPwd);
                mShowPwd = !mShowPwd;
            }
        });
    }


    /**
     * 处理提交网络请求返回业务逻辑
     */
    private void loginSubmit() {
        HashMap<String, String> map = new HashMap<>();
        // The general parameters are copied in first, so the mobile and pwd entries put after them
        // replace any keys of the same name.
        map.putAll(GetPostObject.getInstance(this).getGeneralMap());
        map.put("mobile", getEditTextData(mAccountPhoneNum));
        map.put("pwd", getEditTextData(mPassword));
        MyOkHttpUtils.getInstance().postByQueue(this, "http://api.store.example:81/v1/user.login", map, Login.class, new
                MyOkHttpUtils.GetTextCallback<Login>() {
                    @Override
                    public void getText(Login result) {
                        LoadingDialogUtils.closeDialog(mLoginDialog);
                        if (result.getCode() != 0) { // 登录失败
                            // A rejected login clears the password field but keeps the phone
                            // number for the retry.
                            mPassword.setText("");
                            ServerReturnMessageHelper.showServerMessage(LoginActivity.this, result.getCode
                                    (), result.getMsg());
                        } else {
                            // 判断用户信息是否存在
                            Boolean IsUserMessageExists = testUserMessageExists(result);
                            ServerReturnMessageHelper.showServerMessage(LoginActivity.this, result.getCode
                                    (), result.getMsg());
                            // 存储用户信息
                            SaveUseMessage(result);
                            Intent intent = new Intent();
                            intent.putExtra(STRKEY, "1");
                            setResult(RESULT_OK, intent);
                            finish();
                            // Runs after finish has been called; finish only schedules the close,
                            // so this line still runs in the same callback.
                            LocationPlace.clearCheckBoxState();
                        }
                    }

                    /**
                     * 判断用户数据是否存在
                     * @param result 返回登陆信息结果
                     * @return 是否存在
                     */
                    private boolean testUserMessageExists(Login result) {
                        boolean exists = true;
                        // Returns false only when the nickname is exactly the empty string.
                        // Expects getData() and the nickname to be non-null in a successful
                        // response.
                        if (result.getData().getNick_name().equals("")) {
                            exists = false;
                        }
                        return exists;
                    }

                    @Override
                    public void fail() {
                        LoadingDialogUtils.closeDialog(mLoginDialog);
                        // 网络请求失败
                        UserData.LoginData ld = UserData.getLoginData(LoginActivity.this);
                        String localToken = ld.strToken;
                        // On a network failure with a stored token, the user counts as logged in
                        // and the screen finishes with RESULT_OK. Without a token the password is
                        // cleared and a check-network toast is shown.
                        if (localToken.equals("")) {
                            // 本地没有Token
                            mPassword.setText("");
                            Utils.showToast(LoginActivity.this, getResources().getString(R.string
                                    .lm_check_net), Toast.LENGTH_LONG);
                        } else {
                            settingRestultData(STRKEY, "1", RESULT_OK);
                            finish();
                        }
                    }
                });
    }


    /***
     * 从当前Activity跳到目标Activity
     * @param context 当前Activity
     * @param activtyclass 将要跳转过去的Activity
     */
    private void skipToOtherActivity(Context context, Class<?> activtyclass) {
        Intent intent = new Intent(context, activtyclass);
        startActivity(intent);
    }


    /**
     * 储存用户数据
     * @param result 登陆返回结果
     */
    private void SaveUseMessage(Login result) {
        // The stored user name is the phone number typed in the field, not a value from the
        // response, which is why initView can check it with the phone format.
        UserData.setLoginData(this,String.valueOf(result.getUser_id()),getEditTextData(mAccountPhoneNum),
                result.getToken());
    }

    @Override
    public void onBackPressed() {
        // Back gives the same result as the skip button, but the stored token is left unchanged.
        setResult(MyConstant.SKIP_LOGIN_BUTTON);
        finish();
    }

    /**
     * 处理返回结果
     * @param requestCode request code
     * @param resultCode result code
     * @param data intent数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MyConstant.INLOGIN_TO_OUTLOGIN:
                if (resultCode == RESULT_OK) { // 离开登陆界面
                    // Passes the foreign screen's loginState extra straight through to this
                    // screen's caller. This expects the foreign screen to return an Intent with
                    // RESULT_OK.
                    String finishflag = data.getStringExtra(STRKEY);
                    settingRestultData(STRKEY, finishflag, RESULT_OK);
                    finish();
                }
                if (resultCode == MyConstant.SKIP_LOGIN_BUTTON) {
                    setResult(MyConstant.SKIP_LOGIN_BUTTON); // 跳过登陆
                    finish();
                }
                break;
            case MyConstant.INLOGIN_TO_REGISTER:
                if (resultCode == RESULT_OK) {
                    // After a successful registration, the phone field is refilled from the name
                    // that registration stored through UserData.
                    String usr = UserData.getLoginData(this).strUserName;
                    mAccountPhoneNum.setText(usr);
                }
                break;
            case MyConstant.INLOGIN_TO_SELECTMESSAGE:
                if (resultCode == RESULT_OK) {
                    // 第三方注册登陆
                    settingRestultData(STRKEY, "1", RESULT_OK);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard when the screen leaves the foreground.
        TimePickerUtils.hintKeyBoard(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mInfoFromBDloaction != null && mIsServiceBind) {
            unbindService(mInfoFromBDloaction);
            // The connection is set to null so that onStart knows to bind a new one;
            // mIsServiceBind stays true.
            mInfoFromBDloaction = null;
        }
    }

    /**
     * 通过bindservice,启动百度定位服务
     */
    class GetInfoFromBDloaction implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casting the binder to MapDataBinder only works when the service returns that class
            // from the same process.
            MapLocationService.MapDataBinder mapData = ((MapLocationService.MapDataBinder) service);
            mapData.setMapData((new MapLocationService.MapData() {
                @Override
                public void getMapData(double latitude, double longitude, String province, String district,
                                       String countryCode, String country, String cityCode, String city) {
                }

                @Override
                public void getInOrForeign(int localPlace) {
                    // Runs from the service callback and overwrites the region. A later tap on the
                    // foreign link passes this value on, and onStart stops rebinding once it is
                    // non-zero.
                    mLocationInfo = localPlace;
                }
            }));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

}
