/*
 * Shows an e-mail and password sign-in screen and reports the outcome to whichever activity
 * launched it, through setResult. onCreate reads two launch extras, initView binds the widgets and
 * restores stored state, and viewIsClick attaches listeners that ignore repeated taps. The login
 * button checks the input, opens a loading dialog and calls outLoginDataFromkop, which posts the
 * credentials. Its callback closes the dialog, stores the returned user id and token through
 * UserData, and finishes with a "loginState" of "1". Results from the register screen and from
 * LoginActivity come back through onActivityResult, which can pass them on and finish.
 */
package com.dalmelia.learn.loginmodule.foreign;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.LoginActivity;
import com.dalmelia.learn.loginmodule.MyBaseActivity;
import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.Login_en;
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

import java.util.HashMap;

public class ForeignLoginActivity extends MyBaseActivity {

    /**
     * Result extra key passed to settingRestultData; onActivityResult reads the same literal back
     * from LoginActivity's result.
     */
    private static final String STRKEY = "loginState";
    private EditText mUserEmail;
    private TextView mRegister;
    private Button mLoginBtn;
    private TextView mForgetPwd;
    private TextView mSkipToChina;
    private EditText mPwd;
    private ImageView mPwdMode;
    private TextView mSkipLogin;
    private CheckBox mNotShowLoginAgain;
    /**
     * Passed to MainUtils.setEdittextShowHide and flipped only after that call, so the first tap
     * passes true.
     */
    private boolean mShowPwd = true;
    /**
     * Created just before the request is posted; both the success and the fail callback close it.
     */
    private Dialog mForeignLoginDialog;
    private int mLocationInfo;
    /**
     * True when this screen was opened from LoginActivity, which decides what the switch link
     * does.
     */
    private boolean mIsChinatoForeign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_foregin_login);
        // A missing extra yields false, so the screen then acts as the entry screen and opens
        // LoginActivity itself.
        mIsChinatoForeign = getIntent().getBooleanExtra("isINtoOUTtf",false);
        // Defaults to 0 when the launching intent carries no such extra.
        mLocationInfo = getIntent().getIntExtra("foreignlogin_show_skip_btn",0);
        initView();
    }

    private void initView() {
        mUserEmail = (EditText) findViewById(R.id.edt_uesr_email);
        mRegister = (TextView) findViewById(R.id.tv_register);
        // setFlags replaces every paint flag, so anti-aliasing has to be set here together with
        // the underline.
        mRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mLoginBtn = (Button) findViewById(R.id.btn_login);
        mForgetPwd = (TextView) findViewById(R.id.tv_forget_pwd);
        mSkipToChina = (TextView) findViewById(R.id.tv_skip_china);
        mSkipToChina.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mPwd = (EditText) findViewById(R.id.edt_pwd);
        mPwdMode = (ImageView) findViewById(R.id.iv_pwd_showhide);
        mSkipLogin = (TextView) findViewById(R.id.btn_skip_login);
        mSkipLogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mNotShowLoginAgain = (CheckBox) findViewById(R.id.checkbox_skip_login);
        // The box is only pre-checked for the exact stored value "checkedds"; any other value
        // leaves the layout's default.
        if (LocationPlace.getCheckBoxState(this).mCheckBoxState.equals("checkedds")) {
            mNotShowLoginAgain.setChecked(true);
        }
        // Prefill the last user only when it was stored as an e-mail address
        String localdengluuser = UserData.getLoginData(this).strUserName;
        if (MatchEditText.testEmailFormat(localdengluuser)) {
            mUserEmail.setText(localdengluuser);
        }

        viewIsClick();
    }

    @Override
    public void onBackPressed() {
        // Back gives the caller the same result as the skip link, but it neither saves the
        // checkbox nor clears the stored token.
        setResult(MyConstant.SKIP_LOGIN_BUTTON);
        finish();
    }

    private void viewIsClick() {
        mSkipLogin.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Stores "checkedds" or "normal", the same values that initView compares against
                // on the next launch.
                if (mNotShowLoginAgain.isChecked()) {
                    LocationPlace.setCheckBoxState(ForeignLoginActivity.this, "checkedds");
                } else {
                    LocationPlace.setCheckBoxState(ForeignLoginActivity.this, "normal");
                }
                // Only the token is blanked, while the id and user name are kept, so a later
                // failed login finds no cached session to fall back on.
                UserData.LoginData ld = UserData.getLoginData(ForeignLoginActivity.this);
                ld.strToken = "";
                UserData.setLoginData(ForeignLoginActivity.this, ld.strUserId, ld.strUserName, ld.strToken);
                setResult(MyConstant.SKIP_LOGIN_BUTTON);
                finish();
            }
        });

        mRegister.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(ForeignLoginActivity.this, ForeignRegisterActivity.class);
                // The register screen can return a LAST_USER extra, which onActivityResult writes
                // into the e-mail field.
                startActivityForResult(intent, MyConstant.OUTLOGIN_TO_REGISTER);
            }
        });

        mLoginBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                String userData = mUserEmail.getText().toString();
                // Checks run in order: empty e-mail, then empty password, then e-mail format; each
                // failure shows a message and no request is sent.
                if (userData.isEmpty()) {
                    Utils.showToast(v.getContext(),getResources().getText(R.string.lm_please_input_email).toString());
                    mUserEmail.requestFocus();
                } else {
                    String pwdData = mPwd.getText().toString();
                    if (pwdData.isEmpty()) {
                        Utils.showToast(v.getContext(),getResources().getText(R.string.lm_style_editpassword).toString());
                        mPwd.requestFocus();
                    } else {
                        // The format test uses getEditTextData on the field rather than the
                        // userData string read above.
                        if (MatchEditText.testEmailFormat(getEditTextData(mUserEmail))) {
                            mForeignLoginDialog = LoadingDialogUtils.createLoadingDialog(ForeignLoginActivity.this);
                            // The dialog is stored before the request starts so the asynchronous
                            // callbacks can close it.
                            outLoginDataFromkop();
                        } else {
                            Toast.makeText(ForeignLoginActivity.this,
                                    getResources().getString(R.string.lm_constant_error_email_format),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }
        });

        mForgetPwd.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                skipToOtherActivity(ForeignLoginActivity.this, ForeignForgetPasswordActivity.class);
            }
        });

        mSkipToChina.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // If this screen came from LoginActivity, finishing returns there instead of
                // stacking a second copy; otherwise LoginActivity opens with a flag and its result
                // is awaited.
                if (mIsChinatoForeign){
                    finish();
                }else {
                    Intent intent = new Intent(ForeignLoginActivity.this, LoginActivity.class);
                    intent.putExtra("isOUTtoINtf", true);
                    startActivityForResult(intent, MyConstant.OUTLOGIN_TO_INLOGIN);
                }

            }
        });


        mPwdMode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                MainUtils.setEdittextShowHide(mPwd, mPwdMode, mShowPwd);
                mShowPwd = !mShowPwd;
            }
        });

    }

    private void outLoginDataFromkop() {
        HashMap<String, String> map = new HashMap<>();
        // The general parameters go in first, so "email" and "pwd" overwrite any keys of the same
        // name.
        map.putAll(GetPostObject.getInstance(this).getGeneralMap());
        map.put("email", getEditTextData(mUserEmail));
        map.put("pwd", getEditTextData(mPwd));
        MyOkHttpUtils.getInstance().postByQueue(this,"http://api.login-service.example:81/v1/user.login_en", map,
                Login_en.class, new MyOkHttpUtils.GetTextCallback<Login_en>() {
                    @Override
                    public void getText(Login_en result) {
                        LoadingDialogUtils.closeDialog(mForeignLoginDialog);
                        Integer resultCode = result.getCode();
                        // Any nonzero code counts as a failure: the password is cleared, the
                        // server message is shown and the screen stays open.
                        if (resultCode != 0) {
                            mPwd.setText("");
                            ServerReturnMessageHelper.showServerMessage(ForeignLoginActivity.this,
                                    resultCode, result.getMsg());
                        } else {
                            boolean testForUserMessage = testUserMessageExists(result);
                            ServerReturnMessageHelper.showServerMessage(ForeignLoginActivity.this, resultCode, result.getMsg());
                            // The entered e-mail is saved as the user name together with the
                            // returned id and token before "1" is reported, so the caller can read
                            // the new session.
                            SaveUseMessage_EN(result);
                            settingRestultData(STRKEY, "1", Activity.RESULT_OK);
                            finish();
                        }
                    }

                    private boolean testUserMessageExists(Login_en result) {
                        String nickName = result.getData().getNick_name();
                        return !nickName.equals("");
                    }

                    @Override
                    public void fail() {
                        LoadingDialogUtils.closeDialog(mForeignLoginDialog);
                        // Without a stored token the login cannot fall back to the cached session
                        UserData.LoginData ld = UserData.getLoginData(ForeignLoginActivity.this);
                        // With no stored token the e-mail field is cleared and a network message
                        // is shown; with a token the earlier session is reported as a successful
                        // login.
                        if (ld.strToken.equals("")) {
                            mUserEmail.setText("");
                            Toast.makeText(ForeignLoginActivity.this, getResources().getString(R.string.lm_check_net),Toast.LENGTH_LONG).show();
                        } else {
                            settingRestultData(STRKEY, "1", Activity.RESULT_OK);
                            finish();
                        }
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes are handled per request: login and skip outcomes from LoginActivity are
        // passed on, and a register result only prefills the e-mail.
        switch (requestCode) {
            case MyConstant.OUTLOGIN_TO_INLOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    // LoginActivity's own "loginState" value is passed on unchanged, not replaced
                    // with "1".
                    settingRestultData(STRKEY, data.getStringExtra("loginState"), RESULT_OK);
                    finish();
                }
                // A skip chosen on LoginActivity is reported upward, so the caller cannot tell
                // which screen it came from.
                if (resultCode == MyConstant.SKIP_LOGIN_BUTTON) {
                    setResult(MyConstant.SKIP_LOGIN_BUTTON);
                    finish();
                }
                break;
            case MyConstant.OUTLOGIN_TO_REGISTER:
                if (resultCode == Activity.RESULT_OK) {
                    mUserEmail.setText(data.getStringExtra("LAST_USER"));
                }
                break;
            case MyConstant.OUTLOGIN_TO_SELECTMESSAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // An OK result here is reported as a successful login with state "1".
                    settingRestultData(STRKEY, "1", RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * Started without a request code, so the opened screen cannot change this activity's result.
     */
    private void skipToOtherActivity(Context context, Class<?> activtyclass) {
        Intent intent = new Intent(context, activtyclass);
        startActivity(intent);
    }

    private void SaveUseMessage_EN(Login_en login_en) {
        // The id is turned into text with String.valueOf, and the name comes from the e-mail
        // field, not from the response.
        UserData.setLoginData(this, String.valueOf(login_en.getUser_id()),
                getEditTextData(mUserEmail), login_en.getToken());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the screen leaves the foreground, including when it
        // finishes after a login.
        TimePickerUtils.hintKeyBoard(this);
    }
}
