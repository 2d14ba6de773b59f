/*
 * Registration screen: the user enters a phone number, requests an SMS verification code and sets
 * a password, then the form is posted to the signup endpoint. At startup, location is gathered two
 * ways, by an IP lookup request and by a bound MapLocationService, and both write into
 * mMapCountry, which is later merged into the signup parameters. Requesting a code starts the
 * base-class countdown on the request button, and a server error or network failure cancels it. A
 * successful signup saves the phone number into UserData and, through a delayed Handler message,
 * returns it to the caller and finishes.
 */
package com.dalmelia.learn.loginmodule;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.bean.Emailverify;
import com.dalmelia.learn.loginmodule.bean.IPMsg;
import com.dalmelia.learn.loginmodule.bean.Signup;
import com.dalmelia.learn.loginmodule.service.MapLocationService;
import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.GetPostObject;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MainUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;
import com.dalmelia.learn.loginmodule.utils.Utils;

import java.util.HashMap;

/**
 * 注册页面
 */
public class RegisterActivity extends MyBaseActivity {
    // header name define
    private TextView mRegisterTitle;
    private View mBack;
    
    // input name define
    private EditText mUserPhoneNum; // edit name define 用户手机号码
    private EditText mVerifyCode; // edit name define 验证码
    private EditText mPasswrod; // edit name define 密码
    
    private TextView mRequestVerifyCode; // tv name define 请求验证码按钮
    private ImageView mPwdMode; // imageview name define 密码模式 密码显示和隐藏
    private Button mRegister; // bt name define 注册按钮
    
    private SharedPreferences mPreferences;
    private Dialog mRegisterDialog;
    /**
     * ServiceConnection whose callback fills mMapCountry from device location. It is held in a
     * field so onStop can unbind it.
     */
    private BDlocationInfo mBDlocationInfo;
    
    // 密码是否显示的标示符
    private boolean mShowPwd = false;
    /**
     * Location parameters for signup (map_coordinates, province_id, city_id, area_id). They are
     * filled asynchronously, so the map may still be empty or partial when the user submits.
     */
    private HashMap<String, String> mMapCountry = new HashMap<String, String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_register);
        initView();
        //使用服务获取定位
        Intent mapServiceIntent = new Intent(this , MapLocationService.class);
        //获取手机定位的位置
        mBDlocationInfo = new BDlocationInfo();
        // BIND_AUTO_CREATE starts the service if needed; the binding is released in onStop.
        bindService(mapServiceIntent, mBDlocationInfo, BIND_AUTO_CREATE);
        //根据IP获取user 的位置
        getLocationMsgFormIP(RegisterActivity.this);
    }
    
    private void getLocationMsgFormIP(Activity mActivity) {
        String SHA1value = GetPostObject.getSHA1(mActivity);         //获取SHA1值
        String baiduKey = GetPostObject.getBaiduKeyValue(mActivity); //获取百度mapKey值
        String packageName = getPackageName();
        // The request URL combines the map key, the signing SHA1 and the package name, joined by a
        // semicolon, as the mcode value.
        String getURL = "http://api.map.baidu.com/location/ip?&ak=" + baiduKey + "&mcode=" + SHA1value + ";" + packageName;
        MyOkHttpUtils.getInstance().getByEnqueue( mActivity,getURL, IPMsg.class, new MyOkHttpUtils.GetTextCallback<IPMsg>() {
            @Override
            public void getText(IPMsg result) {
                // A non-zero status means the lookup failed, so nothing is stored.
                if(result.getStatus() != 0 || mMapCountry==null){return;}
                // IP data only fills an empty map, so values already delivered by the location
                // service are kept. The service callback, by contrast, overwrites these keys if it
                // arrives later.
                if( mMapCountry.isEmpty() ){
                    //位置坐标
                    mMapCountry.put("map_coordinates", new StringBuilder().append(result.getContent().getPoint().getX()).append(",").append(result.getContent().getPoint().getY()).toString());
                    //最外层行政区域
                    mMapCountry.put("province_id", result.getContent().getAddress_detail().getProvince());
                    mMapCountry.put("city_id",result.getContent().getAddress_detail().getCity());
                }
            }

            @Override
            public void fail() {

            }
        } );
    }

    /**
     * initView
     */
    private void initView() {
        // Preference file holding regSource, which is read when the signup request is built.
        mPreferences = getSharedPreferences("prefone.txt", MODE_PRIVATE);
        // header define
        mBack = findViewById(R.id.head_iv_back);
        mRegisterTitle = (TextView) findViewById(R.id.head_tv);
        mRegisterTitle.setText(R.string.lm_register);
        // input define
        mUserPhoneNum = (EditText) findViewById(R.id.edt_user_phone_number);
        mVerifyCode = (EditText) findViewById(R.id.edt_verify_code);
        mRequestVerifyCode = (TextView) findViewById(R.id.tv_request_verify_code);
        mPasswrod = (EditText) findViewById(R.id.edt_set_pwd);
        mPwdMode = (ImageView) findViewById(R.id.iv_pwd_mode);
        // bt name define
        mRegister = (Button) findViewById(R.id.btn_register);
        
        viewlistener();
    }
    
    private void viewlistener() {
        mBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                finish();
            }
        });
        
        mRegister.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // 获得用户输入的手机号输入框内容
                String userPhoneNum = mUserPhoneNum.getText().toString();
                // Checks run in order: phone, code and password not empty, then phone format, then
                // password format. The first failure shows a toast and stops, so only one message
                // appears per tap.
                if (userPhoneNum.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(
                            R.string.lm_please_input_mobile).toString());
                    mUserPhoneNum.requestFocus();
                    return;
                }
                String registerVerifyCode = mVerifyCode.getText().toString();
                if (registerVerifyCode.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(
                            R.string.lm_please_input_verify_code).toString());
                    mVerifyCode.requestFocus();
                    return;
                }
                // 获得用户输入的密码输入框内容
                String registerPwd = mPasswrod.getText().toString();
                // 判断输入密码是否为空
                if (registerPwd.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(
                            R.string.lm_style_editpassword).toString());
                    mPasswrod.requestFocus();
                    return;
                }
                // 手机号码有效性判断
                if (! MatchEditText.testPhoneNumber(getEditTextData(mUserPhoneNum))) {
                    Utils.showToast(RegisterActivity.this , getResources().getString( R.string.lm_constant_error_phone_number));
                    return;
                }
                // 密码有效性判断
                if (! MatchEditText.testPassward(getEditTextData(mPasswrod))) {
                    Utils.showToast(RegisterActivity.this , getResources().getString( R.string.lm_constant_error_password_number));
                    return;
                }
                //全部判断完毕，lodingDialog
                mRegisterDialog = LoadingDialogUtils.createLoadingDialog(RegisterActivity.this);
                getDataFromInternet();
            }
        });
        
        mPwdMode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // The helper receives the state from before the toggle, then the flag flips for
                // the next tap.
                MainUtils.setEdittextShowHide(mPasswrod, mPwdMode,mShowPwd);
                mShowPwd = !mShowPwd;
            }
        });
        
        mRequestVerifyCode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // 获得用户输入的手机号输入框内容
                String userPhoneNum = mUserPhoneNum.getText().toString();
                if (userPhoneNum.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(
                            R.string.lm_please_input_mobile).toString());
                    mUserPhoneNum.requestFocus();
                    return;
                }
                if (! MatchEditText.testPhoneNumber(userPhoneNum)) {
                    Utils.showToast(v.getContext(), getResources().getText(
                            R.string.lm_mobile_error).toString());
                    mUserPhoneNum.requestFocus();
                    return;
                }
                // The countdown starts before the request is sent, so the button is locked at
                // once; the callbacks below restore it if the code cannot be sent.
                myCountsTimeDown( mRequestVerifyCode );
                getVerifyCode();
            }

            private void getVerifyCode() {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("mobile", getEditTextData( mUserPhoneNum ));
                map.put("type", "reg");
                map.put("device_type", "android");
                MyOkHttpUtils.getInstance().postByQueue( RegisterActivity.this,"http://api.store.example:81/v1/user.mobileverify", map, Emailverify.class,
                        new MyOkHttpUtils.GetTextCallback<Emailverify>() {
                    @Override
                    public void getText(Emailverify result) {
                        // Any non-zero code restores the request button so the user can ask again;
                        // the server message is shown in both branches.
                        if( result .getCode() != 0){
                            myCountSTimeCancle( mRequestVerifyCode );
                            ServerReturnMessageHelper.showServerMessage( RegisterActivity.this, result .getCode(), result .getMsg());
                        }else{
                            ServerReturnMessageHelper.showServerMessage( RegisterActivity.this, result .getCode(), result .getMsg());
                        }
                    }
                    
                    @Override
                    public void fail() {
                        // A network failure also cancels the countdown and restores the button
                        // before showing the network toast.
                        myCountSTimeCancle( mRequestVerifyCode );
                        Utils.showToast(RegisterActivity.this , getResources().getString( R.string.lm_check_net));
                    }
                });
            }
        });
    }
    
    /**
     * 请求服务端注册接口
     *   同时将定位信息、应用语言以及注册来源传给服务端。
     */
    private void getDataFromInternet() {
        HashMap<String, String> map = new HashMap<String, String>();
        // Keys are merged in order: general map, location, language and source, then the form
        // fields. A later put wins on any shared key name.
        map.putAll( GetPostObject.getInstance(this).getGeneralMap() );
        
        // Empty string when no regSource was ever stored.
        String regSource = mPreferences.getString("regSource", "");
        // Country part of the current locale, for example TW when the base getResources override
        // has applied Locale.TAIWAN; otherwise the configured country.
        String application_language = getResources().getConfiguration().locale.getCountry();
        
        map.putAll( mMapCountry);
        map.put("application_language", application_language);
        map.put("reg_source", regSource);
        
        map.put("mobile", getEditTextData( mUserPhoneNum ));
        map.put("pwd", getEditTextData( mPasswrod ));
        map.put("verify_code", getEditTextData( mVerifyCode ));
        
        MyOkHttpUtils.getInstance().postByQueue( RegisterActivity.this,"http://api.store.example:81/v1/user.signup_v", map, Signup.class,
                new MyOkHttpUtils.GetTextCallback<Signup>() {

            @Override
            public void getText(Signup result) {
                // The dialog is closed first in both callbacks, so it does not stay up after a
                // response.
                LoadingDialogUtils.closeDialog( mRegisterDialog );
                //注册失败
                if( result .getCode() != 0){
                    ServerReturnMessageHelper.showServerMessage( RegisterActivity.this, result .getCode(), result .getMsg());
                }else{
                    ServerReturnMessageHelper.showServerMessage( RegisterActivity.this, result .getCode(), result .getMsg());
                    SaveUseMessage();
                    // Register is disabled and back is made unclickable so the user cannot
                    // resubmit or leave during the one-second wait before the result is returned.
                    mRegister.setEnabled(false);
                    mBack.setClickable(false);
                    //延迟返回到给上一个页面数据
                    mHandler.sendEmptyMessageDelayed( 1, 1000 );
                }
            }
            
            @Override
            public void fail() {
                LoadingDialogUtils.closeDialog( mRegisterDialog );
                Utils.showToast(RegisterActivity.this,
                        getResources().getString(R.string.lm_check_net));
            }
        });
    }

    private void SaveUseMessage() {
        // Keeps the stored user id and token and writes the entered phone number as the second
        // value.
        UserData.LoginData loginData = UserData.getLoginData(RegisterActivity.this);
        UserData.setLoginData(RegisterActivity.this, loginData.strUserId, getEditTextData( mUserPhoneNum),
                loginData.strToken);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Nulling after the unbind prevents a second unbind if onStop runs again, since binding
        // happens only in onCreate.
        if(mBDlocationInfo!=null){
            unbindService(mBDlocationInfo);
            mBDlocationInfo=null;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending delayed message 1 so setResult and finish are not run on a destroyed
        // activity; the base onDestroy also cancels the countdown.
        if(mHandler!=null){
            mHandler.removeMessages(1);
            mHandler=null;
        }
    }
    
    /**
     * Anonymous Handler on the looper of the thread that constructs the activity. A what of 1
     * returns the registered phone number to the caller; a what of 3 restores the code button and
     * shows the network toast.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                //设置返回参数
                Intent intent = new Intent();
                // LAST_USER carries the phone number read from the field at the moment the message
                // is handled.
                intent.putExtra("LAST_USER", getEditTextData( mUserPhoneNum ));
                setResult(RESULT_OK,intent);
                finish();
                break;
            case  3:
                //恢复倒计时的验证码
                myCountSTimeCancle( mRequestVerifyCode );
                Utils.showToast(RegisterActivity.this ,getResources().getString( R.string.lm_check_net));
                break;
            default:
                break;
            }
        }
    };

    class BDlocationInfo implements ServiceConnection{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service's binder being a MapDataBinder; the callback
            // registered here pushes location into mMapCountry.
            MapLocationService.MapDataBinder binder = (MapLocationService.MapDataBinder)service;
            binder.setMapData(new MapLocationService.MapData() {
                @Override   //获取国家，省/州，市
                public void getMapData(double Latitude, double Longitude, String provinceID,
                        String areaID, String countryCode, String country, String cityID, String city) {
                    if(mMapCountry==null)return;
                    //位置坐标
                    mMapCountry.put("map_coordinates", new StringBuilder().append(Longitude).append(",").append(Latitude).toString());
                    //最外层行政区域
                    mMapCountry.put("province_id", provinceID);
                    // city_id receives the city value, not cityID, while province_id and area_id
                    // take the ID parameters.
                    mMapCountry.put("city_id",city);
                    mMapCountry.put("area_id",areaID);
                }
                
            
                @Override
                public void getInOrForeign(int localPlace) {
                    // Zero counts as no result and is not saved; any other value is stored as its
                    // decimal string.
                    if(localPlace!=0){
                        LocationPlace.setLocation(RegisterActivity.this,String.valueOf(localPlace));
                    }
                }
            }) ;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
    
        }
    }
}
