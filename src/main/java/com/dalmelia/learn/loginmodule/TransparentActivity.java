/*
 * Acts as an invisible gate that decides whether the caller needs a login screen, and hands back a
 * "loginState" result. On a fresh start it stores the caller's orientation and regSource. On API
 * 23+ this first waits for the storage permission. If the saved checkbox state matches, it returns
 * "0" at once. Otherwise it uses a cached region "1" or "2", or binds MapLocationService and waits
 * up to 3 seconds for the region. With a stored token it asks the server whether the token is
 * still valid. Without one, or when the token is rejected, it opens the domestic or foreign login
 * activity and passes that activity's result back to its own caller.
 */
package com.dalmelia.learn.loginmodule;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.bean.ValidVerification;
import com.dalmelia.learn.loginmodule.foreign.ForeignLoginActivity;
import com.dalmelia.learn.loginmodule.service.MapLocationService;
import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.GetPostObject;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MyConstant;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.Utils;

import java.util.HashMap;

/********************************************************************
作用 : 负责处理进入登录页面的网络和定位信息
 *******************************************************************/
public class TransparentActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * Request code for the storage permission prompt, matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 1;
    /**
     * Key of the string extra returned to the caller; onActivityResult uses the same literal
     * "loginState" when reading and relaying results.
     */
    private static final String LOGIN_RESULT = "loginState";
    private static final int APP_SKIP_TO_LGOIN = 12;//国内登录的请求码
    private static final int APP_SKIP_TO_FOREIGN_LOGIN = 13;//国外登录的请求码
    private Dialog mTransparentDialog;
    /**
     * Target region: 0 means unknown, 1 domestic login, 2 foreign login. It comes either from the
     * cached location or from the location service callback.
     */
    private int mSkipToWhere = 0;
    /**
     * Set to true only on the path that binds the service, so onStop unbinds only what was
     * actually bound.
     */
    private boolean mIsServiceBind = false;
    /**
     * One-shot guard: once a login activity has been started, later calls to skipToWhichAct only
     * close the dialog.
     */
    private boolean mIsGoToAct = false;
    /**
     * Kept so that unbindService receives the same ServiceConnection instance that was bound; it
     * is nulled after unbinding so a later onStop does not unbind twice.
     */
    private BDlocationInfo mLocationInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_transparent);
        // If permission is still missing, initData is deferred to the permission callback.
        // Otherwise it runs only when savedInstanceState is null, so a recreated activity does not
        // restart the flow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_PERMISSION);
        } else if (savedInstanceState == null) {
            initData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData() {
        LocationPlace.LocationData ld = LocationPlace.getLocation(this);
        mPreferences = getSharedPreferences("prefone.txt", MODE_PRIVATE);
        mEditor = mPreferences.edit();
        // The caller must pass a Bundle extra named "bundle"; if it is absent, getString throws a
        // NullPointerException.
        Bundle bundlePlastic = getIntent().getBundleExtra("bundle");
        String str = bundlePlastic.getString("orientation");
        String reg_source = bundlePlastic.getString("regSource");
        mEditor.putString("orientation", str);
        mEditor.putString("regSource", reg_source);
        // commit() writes synchronously, so orientation and regSource are saved before the flow
        // continues.
        mEditor.commit();
        // When the saved checkbox state equals "checkedds", no login or location work is done and
        // the caller gets loginState "0".
        if (LocationPlace.getCheckBoxState(this).mCheckBoxState.equals("checkedds")) {
                Intent i = new Intent();
                i.putExtra(LOGIN_RESULT, "0");
                setResult(RESULT_OK, i);
                finish();
         } else {
                loginProcess(ld);
        }
    }

    /**
     * 登录的处理。
     */
    private void loginProcess(LocationPlace.LocationData ld) {
        // 判断用户上一次跳转到了哪个地方
        if (ld.locationWhere != null) {
            String testString = ld.locationWhere;
            // Only "1" or "2" are accepted. Any other cached value leaves mSkipToWhere at 0, which
            // makes loginProcess run the location lookup. Example: cached "2" gives mSkipToWhere
            // 2, which leads to the foreign login when there is no token.
            if (testString.equals("1") || testString.equals("2")) {
                mSkipToWhere = Integer.parseInt(testString);
            }
        }
        // The loading dialog is closed later by skipToWhichAct, by either token-check callback, or
        // by the timeout handler.
        mTransparentDialog = LoadingDialogUtils.createLoadingDialog(this);
        // 如果不为零则直接跳转到某一处。
        if (mSkipToWhere != 0) {
            if (testIsHaveToken()) {// 用户有令牌
                testIsTokenEffect();
            } else {// 用户没有令牌则跳转到登录页面中。
                skipToWhichAct();
            }
        } else {// 如果为零的话则需要开启服务定位，超时后直接处理
            mIsServiceBind = true;
            Intent intent = new Intent(this, MapLocationService.class);
            mLocationInfo = new BDlocationInfo();
            bindService(intent, mLocationInfo, Context.BIND_AUTO_CREATE);
            // Message 1 is the 3000 ms timeout. The location callback removes it, so whichever
            // comes first makes the decision. If the timeout wins, mSkipToWhere is still 0 and the
            // domestic login is chosen.
            mHandler.sendEmptyMessageDelayed(1,
                    3000L);
        }
    }

    /**
     * 根据定位跳转到国内或国外的登录页面。
     */
    private void skipToWhichAct() {
        LoadingDialogUtils.closeDialog(mTransparentDialog);
        // Both the timeout and the location callback can reach this method, and the flag ensures
        // only one login activity is started.
        if (!mIsGoToAct) {
            mIsGoToAct = true;
            switch (mSkipToWhere) {
                // Region 0 (unknown) and region 1 both open LoginActivity under the same request
                // code. Region 2 opens ForeignLoginActivity. Any other value starts nothing.
                case 0:
                    Intent intentLogin0 = new Intent(this, LoginActivity.class);
                    startActivityForResult(intentLogin0, APP_SKIP_TO_LGOIN);
                    break;
                case 1:
                    Intent intentLogin1 = new Intent(this, LoginActivity.class);
                    startActivityForResult(intentLogin1, APP_SKIP_TO_LGOIN);
                    break;
                case 2:
                    Intent intentForeign = new Intent(this,
                            ForeignLoginActivity.class);
                    startActivityForResult(intentForeign,
                            APP_SKIP_TO_FOREIGN_LOGIN);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * 查看这个用户是否有效
     */
    private void testIsTokenEffect() {
        UserData.LoginData ld = UserData.getLoginData(this);
        // strUserId must parse as an int, or a NumberFormatException is thrown before any request
        // is sent.
        int user_id = Integer.parseInt(ld.strUserId);
        String token = ld.strToken;
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(user_id));
        params.put("token", token);
        params.put("device_id", GetPostObject.getDeviceId(this));
        MyOkHttpUtils.getInstance().postByQueue(this,
                "http://api.store.example:81/v1/user.validation_verification", params,
                ValidVerification.class,
                new MyOkHttpUtils.GetTextCallback<ValidVerification>() {

                    @Override
                    public void getText(ValidVerification result) {
                        LoadingDialogUtils.closeDialog(mTransparentDialog);
                        // Code 0 with is_expire 0 means the token is valid, and the caller gets
                        // "1". Code 0 with an expired token, or code 99997, clears the token and
                        // opens the login. Any other code opens the login and keeps the token.
                        if (result.getCode() == 0 || result.getCode() == 99997) {
                            if (result.getCode() == 0 && result.getData().getIs_expire() == 0) {// 用户有效
                                Intent i = new Intent();
                                i.putExtra(LOGIN_RESULT, "1");
                                setResult(RESULT_OK, i);
                                finish();
                            } else {// 用户过期，清除本地令牌后跳转到登录页面
                                // Re-reads the stored login data and saves it with an empty token,
                                // so testIsHaveToken returns false from then on.
                                UserData.LoginData ld = UserData.getLoginData(TransparentActivity.this);
                                ld.strToken = "";
                                UserData.setLoginData(TransparentActivity.this, ld.strUserId, ld.strUserName, ld.strToken);
                                skipToWhichAct();
                            }
                        } else {
                            skipToWhichAct();
                        }
                    }

                    @Override
                    public void fail() {
                        LoadingDialogUtils.closeDialog(mTransparentDialog);
                        Intent intent = new Intent();
                        intent.putExtra(LOGIN_RESULT, "1");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }

    /**
     * 判断用户是否有令牌的方法。
     */
    private boolean testIsHaveToken() {
        UserData.LoginData ld = UserData.getLoginData(this);
        // An empty string means there is no token; strToken must not be null, or equals is called
        // on null and throws.
        return !ld.strToken.equals("");
    }

    /**
     * Handles only message 1, the location timeout, and then runs the same token check as the
     * location callback.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    LoadingDialogUtils.closeDialog(mTransparentDialog);
                    if (testIsHaveToken()) {// 用户有令牌
                        testIsTokenEffect();
                    } else {// 用户没有令牌则跳转到登录页面中。
                        skipToWhichAct();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds in onStop. After this the location callback no longer arrives, so a decision
        // that has not been made by then can come only from the timeout message.
        if (mLocationInfo != null && mIsServiceBind) {// 如果有bind的话则要解绑。
            unbindService(mLocationInfo);
            mLocationInfo = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are handled in the same way. RESULT_OK relays the login screen's
        // loginState string, and SKIP_LOGIN_BUTTON becomes "0". Any other result code leaves this
        // activity open without setting a result.
        switch (requestCode) {
            case APP_SKIP_TO_LGOIN:
                if (resultCode == Activity.RESULT_OK) {
                    String str = data.getStringExtra("loginState");
                    Intent i = new Intent();
                    i.putExtra("loginState", str);
                    setResult(RESULT_OK, i);
                    finish();
                }
                if (resultCode == MyConstant.SKIP_LOGIN_BUTTON) {
                    Intent i = new Intent();
                    i.putExtra("loginState", "0");
                    setResult(RESULT_OK, i);
                    finish();
                }
                break;

            case APP_SKIP_TO_FOREIGN_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    String str = data.getStringExtra("loginState");
                    Intent i = new Intent();
                    i.putExtra("loginState", str);
                    setResult(RESULT_OK, i);
                    finish();
                }
                if (resultCode == MyConstant.SKIP_LOGIN_BUTTON) {
                    Intent i = new Intent();
                    i.putExtra("loginState", "0");
                    setResult(RESULT_OK, i);
                    finish();
                }
                break;
        }
    }

    @Override
    @SuppressLint("Override")
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_PERMISSION:
                // A granted permission runs initData. A denial shows a toast and returns
                // loginState "0" to the caller.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initData();
                } else {
                    Utils.showToast(this, getResources().getText(R.string.lm_no_get_sd_card_permision).toString(), Toast.LENGTH_LONG);
                    Intent i = new Intent();
                    i.putExtra(LOGIN_RESULT, "0");
                    setResult(RESULT_OK, i);
                    finish();
                }
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                }
                break;
        }
    }

    /**
     * Connection to MapLocationService. The cast requires the service to return its MapDataBinder,
     * which means it runs in the same process. The callback registered here reports which region
     * the device is in.
     */
    class BDlocationInfo implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MapLocationService.MapDataBinder binder = (MapLocationService.MapDataBinder) service;
            binder.setMapData(new MapLocationService.MapData() {
                @Override
                public void getMapData(double latitude, double longitude,
                                       String province, String district, String countryCode,
                                       String country, String cityCode, String city) {
                }

                @Override
                public void getInOrForeign(int localPlace) {
                    // Cancels the pending timeout so the handler does not repeat the decision.
                    mHandler.removeMessages(1);
                    // 跳转的地方
                    mSkipToWhere = localPlace;
                    // 将判断的位置放到缓存中。
                    if (mSkipToWhere != 0) {
                        LocationPlace.setLocation(TransparentActivity.this, mSkipToWhere + "");
                    }
                    if (testIsHaveToken()) {// 用户有令牌
                        testIsTokenEffect();
                    } else {// 用户没有令牌则跳转到登录页面中。
                        skipToWhichAct();
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }
}
