/*
 * Runs the e-mail registration screen. onCreate binds MapLocationService, whose callback keeps
 * filling mapCountry_En with coordinates, country and city. The country picker can override
 * country_name in the same map. The verify-code button checks the e-mail, starts a countdown and
 * posts an emailverify request. The register button validates every field, shows a loading dialog
 * and posts a signup request built from general parameters, the location map, locale, stored
 * reg_source and the form fields. On success it stores the e-mail in the login data, and after one
 * second mHandler returns the e-mail to the caller and closes the screen.
 */
package com.dalmelia.learn.loginmodule.foreign;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.MyBaseActivity;
import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.Emailverify;
import com.dalmelia.learn.loginmodule.bean.Signup_en;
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
 * The service is bound once, in onCreate, and released on the first onStop, so location data only
 * arrives while that first binding lasts.
 */
public class ForeignRegisterActivity extends MyBaseActivity {

    /**
     * Sent with both country-picker launches and matched in onActivityResult to recognise the
     * picker's reply.
     */
    private static final int REQUEST_CODE_COUNTRY = 1;
    private Button mBack;
    private TextView mCountryList;
    private ImageView mCountryListIcon;

    private EditText mEmail;
    private EditText mVerifyCode;
    private TextView mRequsetVerifyCode;
    private EditText mPwd;
    private ImageView mPwdMode;
    private Button mRegisterBtn;
    /**
     * Holds the visibility state from before the latest toggle; it is handed to
     * MainUtils.setEdittextShowHide and then flipped.
     */
    private boolean mShowPwd = false;
    /**
     * Non-null only while bound; onStop unbinds and clears it so that a second onStop does not
     * unbind again.
     */
    private BDForeignInfo mForeignInfo;
    private SharedPreferences pref;
    // Location fields reported by MapLocationService, sent along with the registration
    private HashMap<String, String> mapCountry_En = new HashMap<String, String>();
    /**
     * Created just before the signup request and closed in both its success and failure callbacks.
     */
    private Dialog mFreignRegisterDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_foreign_register);

        initView();
        Intent intent = new Intent(this, MapLocationService.class);
        mForeignInfo = new BDForeignInfo();
        // Location values arrive asynchronously through BDForeignInfo, so a signup sent before the
        // first callback carries no location keys unless the country picker has set country_name.
        bindService(intent, mForeignInfo, BIND_AUTO_CREATE);

    }

    private void initView() {
        mBack = (Button) findViewById(R.id.head_iv_back);
        mCountryList = (TextView) findViewById(R.id.tv_country_list);
        mCountryListIcon = (ImageView) findViewById(R.id.iv_country_list);
        mEmail = (EditText) findViewById(R.id.edt_uesr_email);
        mVerifyCode = (EditText) findViewById(R.id.edt_verify_code);
        mRequsetVerifyCode = (TextView) findViewById(R.id.tv_request_verify_code);
        mPwd = (EditText) findViewById(R.id.edt_pwd);
        mPwdMode = (ImageView) findViewById(R.id.iv_pwd_showhide);
        mRegisterBtn = (Button) findViewById(R.id.btn_register);

        whichIsClick();

    }

    private void whichIsClick() {
        mBack.setOnClickListener(new NoDoubleClickListener() {

            @Override
            protected void onNoDoubleClick(View v) {
                finish();

            }
        });
        // The label and the icon next to it open the same picker with the same request code, so
        // either one leads to the same onActivityResult branch.
        mCountryList.setOnClickListener(new NoDoubleClickListener() {

            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(ForeignRegisterActivity.this, CountryListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_COUNTRY);

            }
        });
        mCountryListIcon.setOnClickListener(new NoDoubleClickListener() {

            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(ForeignRegisterActivity.this, CountryListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_COUNTRY);

            }
        });
        mRequsetVerifyCode.setOnClickListener(new NoDoubleClickListener() {

            @Override
            protected void onNoDoubleClick(View v) {
                String email = mEmail.getText().toString();
                // An empty e-mail is reported before a malformed one; only an address that passes
                // both checks starts the countdown and the request.
                if (email.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_email).toString());
                    mEmail.requestFocus();
                } else if (!MatchEditText.testEmailFormat(email)) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_constant_error_email_format)
                            .toString());
                    mEmail.requestFocus();
                } else {
                    // The countdown starts before the request goes out. It is stopped again when
                    // the server answers with a nonzero code or the request fails, and keeps
                    // running on success.
                    myCountsTimeDown(mRequsetVerifyCode);
                    getEmailFormkop();
                }

            }

            // Posts the e-mail with type "reg" and device_type "android"; the result arrives
            // through the GetTextCallback below.
            private void getEmailFormkop() {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("email", getEditTextData(mEmail));
                map.put("type", "reg");
                map.put("device_type", "android");
                MyOkHttpUtils.getInstance()
                             .postByQueue(ForeignRegisterActivity.this,
                                          "http://api.store.example:81/v1/user.emailverify",
                                          map,
                                          Emailverify.class,
                                          new MyOkHttpUtils.GetTextCallback<Emailverify>() {

                                    @Override
                                    public void getText(Emailverify result) {
                                        // A code of 0 means success. Both branches show the server
                                        // message, and only the nonzero branch cancels the
                                        // countdown so the user can request another code.
                                        if (result.getCode() != 0) {
                                            myCountSTimeCancle(mRequsetVerifyCode);
                                            ServerReturnMessageHelper.showServerMessage(ForeignRegisterActivity.this,
                                                                                        result.getCode(),
                                                                                        result.getMsg());
                                        } else {
                                            ServerReturnMessageHelper.showServerMessage(ForeignRegisterActivity.this,
                                                                                        result.getCode(),
                                                                                        result.getMsg());
                                        }

                                    }

                                    @Override
                                    public void fail() {
                                        myCountSTimeCancle(mRequsetVerifyCode);
                                        Toast.makeText(ForeignRegisterActivity.this,
                                                       getResources().getString(R.string.lm_check_net),
                                                       Toast.LENGTH_SHORT)
                                             .show();

                                    }
                                });
            }
        });
        mPwdMode.setOnClickListener(new NoDoubleClickListener() {

            @Override
            protected void onNoDoubleClick(View v) {
                // The state from before the click is passed in and flipped afterwards, so the
                // first tap hands false to the helper and leaves mShowPwd true.
                MainUtils.setEdittextShowHide(mPwd, mPwdMode, mShowPwd);
                mShowPwd = !mShowPwd;

            }
        });
        mRegisterBtn.setOnClickListener(new NoDoubleClickListener() {

            @Override
            protected void onNoDoubleClick(View v) {
                // Checks run in this order: e-mail empty, verify code empty, password empty,
                // e-mail format, password rule. The first failure shows a toast, focuses that
                // field and sends nothing.
                String email = mEmail.getText().toString();
                if (email.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_email).toString());
                    mEmail.requestFocus();
                } else {
                    String registerVerifyCode = mVerifyCode.getText().toString();
                    if (registerVerifyCode.isEmpty()) {
                        Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_verify_code)
                                .toString());
                        mVerifyCode.requestFocus();
                    } else {
                        String registerPwd = mPwd.getText().toString();
                        if (registerPwd.isEmpty()) {
                            Utils.showToast(v.getContext(), getResources().getText(R.string.lm_style_editpassword)
                                    .toString());
                            mPwd.requestFocus();
                        } else {
                            if (MatchEditText.testEmailFormat(getEditTextData(mEmail))) {
                                if (MatchEditText.testPassward(getEditTextData(mPwd))) {
                                    // The dialog is created only after every check passes, so
                                    // getDataFromIntert always has this field set when its
                                    // callbacks close it.
                                    mFreignRegisterDialog = LoadingDialogUtils.createLoadingDialog(ForeignRegisterActivity.this);
                                    getDataFromIntert();
                                } else {
                                    Toast.makeText(ForeignRegisterActivity.this,
                                                   getResources().getString(R.string.lm_constant_error_password_number),
                                                   Toast.LENGTH_SHORT)
                                         .show();
                                    mPwd.requestFocus();
                                }
                            } else {
                                Toast.makeText(ForeignRegisterActivity.this,
                                               getResources().getString(R.string.lm_constant_error_email_format),
                                               Toast.LENGTH_SHORT)
                                     .show();
                                mEmail.requestFocus();
                            }

                        }
                    }
                }

            }
        });

    }

    /**
     * Maps are merged in this order: general parameters, then location, then the explicit keys. A
     * later put replaces an earlier value for the same key, so the form's email always wins over
     * any email in the general map.
     */
    private void getDataFromIntert() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(GetPostObject.getInstance(this).getGeneralMap());
        // A missing regSource entry gives "", so reg_source is always present in the request.
        pref = getSharedPreferences("prefone.txt", MODE_PRIVATE);
        String regSource = pref.getString("regSource", "");
        // Locale.getCountry gives the region part of the current locale, for example "US" for
        // en_US, or "" when the locale has no region.
        String application_language = getResources().getConfiguration().locale.getCountry();
        map.putAll(mapCountry_En);
        map.put("application_language", application_language);
        map.put("reg_source", regSource);
        map.put("email", getEditTextData(mEmail));
        map.put("pwd", getEditTextData(mPwd));
        map.put("verify_code", getEditTextData(mVerifyCode));

        MyOkHttpUtils.getInstance()
                     .postByQueue(this, "http://api.store.example:81/v1/user.signup_en", map, Signup_en.class, new MyOkHttpUtils.GetTextCallback<Signup_en>() {

                @Override
                public void getText(Signup_en result) {

                    // The dialog is closed before the result is examined, so it goes away for both
                    // error and success codes.
                    LoadingDialogUtils.closeDialog(mFreignRegisterDialog);

                    if (result.getCode() != 0) {
                        ServerReturnMessageHelper.showServerMessage(ForeignRegisterActivity.this,
                                                                    result.getCode(),
                                                                    result.getMsg());

                    } else {
                        ServerReturnMessageHelper.showServerMessage(ForeignRegisterActivity.this,
                                                                    result.getCode(),
                                                                    result.getMsg());

                        // After the login data is saved, the button is disabled so no second
                        // signup can start during the one-second wait. Message 1 then finishes the
                        // screen.
                        SaveUseMessage_EN();
                        mRegisterBtn.setEnabled(false);
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    }

                }

                @Override
                public void fail() {
                    LoadingDialogUtils.closeDialog(mFreignRegisterDialog);
                    Toast.makeText(ForeignRegisterActivity.this, getResources().getString(R.string.lm_check_net), Toast.LENGTH_SHORT).show();

                }
            });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mForeignInfo != null) {
            unbindService(mForeignInfo);
            mForeignInfo = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Only message 1, posted after a successful signup, does anything; other codes fall through to
     * the default branch.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                // Registration succeeded: return the e-mail to the caller and close
                Intent intent = new Intent();
                // The caller receives the registered e-mail under "LAST_USER" with RESULT_OK, and
                // can use it to pre-fill its own form.
                intent.putExtra("LAST_USER", getEditTextData(mEmail));
                setResult(RESULT_OK, intent);
                finish();
                break;

            default:
                break;
            }

        };

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored. On RESULT_OK the "english" extra replaces country_name in
        // the shared map, and a later location callback would overwrite it again, since both write
        // the same key.
        if (requestCode == REQUEST_CODE_COUNTRY) {
            if (resultCode == RESULT_OK) {
                // The picker's "city" extra is only shown on the label; it is not added to the
                // request map.
                String city = data.getStringExtra("city");
                mapCountry_En.put("country_name", data.getStringExtra("english"));
                mCountryList.setText(city);
            }

        }

    }

    /**
     * Receives the bound MapLocationService's binder, casts it to MapDataBinder and registers a
     * MapData callback that writes into mapCountry_En on every location report.
     */
    class BDForeignInfo implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MapLocationService.MapDataBinder binder = (MapLocationService.MapDataBinder)service;
            binder.setMapData(new MapLocationService.MapData() {

                @Override
                public void getMapData(double latitude,
                                       double longitude,
                                       String province,
                                       String district,
                                       String countryCode,
                                       String country,
                                       String cityCode,
                                       String city) {
                    Log.d("baidu", "" + latitude + " foreign   " + longitude + "    " + province + "  " + district);
                    // Stored as "longitude,latitude", with longitude first; for example latitude
                    // 48.85 and longitude 2.35 give "2.35,48.85".
                    mapCountry_En.put("map_coordinates", longitude + "," + latitude);
                    mapCountry_En.put("country_code", countryCode);
                    mapCountry_En.put("country_name", country);
                    mapCountry_En.put("city_name", city);
                    mapCountry_En.put("city_code", cityCode);

                }

                @Override
                public void getInOrForeign(int localPlace) {
                    // A value of 0 is ignored and any other value is saved as its decimal string
                    // through LocationPlace.setLocation.
                    if (localPlace != 0) {
                        LocationPlace.setLocation(ForeignRegisterActivity.this, String.valueOf(localPlace));
                    }

                }
            });

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

    }

    /**
     * Keeps the stored user id and token and replaces only the name part with the registered
     * e-mail.
     */
    private void SaveUseMessage_EN() {
        UserData.LoginData loginData = UserData.getLoginData(this);
        UserData.setLoginData(this, loginData.strUserId, getEditTextData(mEmail), loginData.strToken);
    }

}
