/*
 * Shows the signed-in user's profile from a serialized UserInfo argument and lets the user edit
 * and submit it: a parent name, a child nickname, the child's sex and birthday, and one contact
 * field that is either an e-mail address or a phone number. onCreate reads the argument and the
 * stored sex. onCreateView calls initView, then checkLocalInfo, which sets mShowWhat. That mode
 * then picks which contact value is shown, how it is checked, the request key, the endpoint and
 * the login screen opened when the token is rejected. On success the shared UserInfo is updated,
 * the host MyCenterActivity is told, and a success fragment replaces this one.
 */
package com.dalmelia.learn.loginmodule.center;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.LoginActivity;
import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.Forgetuserinformation;
import com.dalmelia.learn.loginmodule.bean.UserInfo;
import com.dalmelia.learn.loginmodule.foreign.ForeignLoginActivity;
import com.dalmelia.learn.loginmodule.userdata.Base64Encoder;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.DialogUtils;
import com.dalmelia.learn.loginmodule.utils.GetPostObject;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;
import com.dalmelia.learn.loginmodule.utils.Utils;
import com.dalmelia.learn.loginmodule.utils.photo.TimePickerUtils;

import java.util.HashMap;

public class MyCenterRightUserInfoFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; the network callbacks test it for null to tell that
     * the page has been left before the reply arrived.
     */
    private Activity m_activity = null;
    private UserInfo m_userInfo = null;
    private EditText mChildName;
    private EditText mYourName;
    private TextView mEmailLable;
    private EditText mYourEmail;
    private TextView mSex;
    private Button mSubmit;
    private TextView mChildBirthday;
    /**
     * Derived in onCreate as true unless the stored sex is 2, so a stored 0 also reads as boy;
     * checkRadioButtonStates turns it back into 1 or 2 when submitting.
     */
    private boolean mBabyIsBoy = true;
    private Dialog mChangeUserInfoDialog;
    private String mCurrentToken = "";
    /**
     * "in" means the contact field edits the e-mail address and "out" means the phone number; it
     * stays empty when the login name is null, and every later check only compares with "in", so
     * empty behaves like the phone mode.
     */
    private String mShowWhat = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_activity = activity;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_activity = null;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on arguments having been set; without the USER_INFO key m_userInfo stays null and
        // onCreateView returns the bare layout with no fields filled and no listeners.
        if (getArguments().containsKey("USER_INFO")) {
            m_userInfo = (UserInfo) getArguments().getSerializable("USER_INFO");
            // Only 2 counts as girl; any other value, including 0 or 1, selects boy.
            if (m_userInfo.getData().getSex() != 2) {
                mBabyIsBoy = true;
            } else {
                mBabyIsBoy = false;
            }
        } else {
            Utils.showToast(m_activity, "用户数据未传入", Toast.LENGTH_LONG);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vContent = inflater.inflate(R.layout.lm_fragment_my_center_right_user_info,
                container, false);
        if (null != m_userInfo) {
            initView(vContent);

            mYourName.setText(m_userInfo.getData().getTrue_name());
            // Must run before filling the contact field, because the value shown depends on the
            // mode it sets.
            checkLocalInfo();
            if (mShowWhat.equals("in")) {
                mYourEmail.setText(m_userInfo.getData().getEmail());
            } else {
                mYourEmail.setText(m_userInfo.getData().getMobile_2());
            }

            mChildName.setText(m_userInfo.getData().getNickname());
            String s = getResources().getString(R.string.lm_login_rbtn_boy).toString();
            String s1 = getResources().getString(R.string.lm_login_rbtn_girl).toString();
            mSex.setText(mBabyIsBoy ? s : s1);
            mChildBirthday.setText(m_userInfo.getData().getBirthday());

            vContent.findViewById(R.id.ll_sex).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens on the current choice, and its callback updates both the
                    // flag that gets submitted and the visible label.
                    DialogUtils.showSexChoiceDialog(v.getContext(), mBabyIsBoy, new DialogUtils.OnSexChangedListener() {
                        @Override
                        public void onSexChanged(boolean bIsBoySelected) {
                            mBabyIsBoy = bIsBoySelected;
                            String s = getResources().getString(R.string.lm_login_rbtn_boy).toString();
                            String s1 = getResources().getString(R.string.lm_login_rbtn_girl).toString();
                            mSex.setText(mBabyIsBoy ? s : s1);
                        }
                    });
                }
            });

            // Binds the shared picker to the birthday TextView so that a chosen date is written
            // there; the selection callback does nothing extra.
            TimePickerUtils.initTimePicker(m_activity, mChildBirthday, new TimePickerUtils.CheckSubmitClickable() {
                @Override
                public void timePickerSelect() {

                }
            });

            vContent.findViewById(R.id.ll_birthday).setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    // Presets the picker to the birthday already shown and hides the keyboard so
                    // the picker is not covered by it.
                    TimePickerUtils.setDefaultTime(mChildBirthday.getText().toString());
                    TimePickerUtils.hintKeyBoard(m_activity);
                    TimePickerUtils.showPickView();
                }
            });

        }

        return vContent;
    }

    // Logged in with an e-mail address: edit the phone number; otherwise edit the e-mail address
    private void checkLocalInfo() {
        // The saved login name decides the mode: a name that passes the e-mail check means the
        // user signed in with e-mail, so the field edits the phone number instead.
        UserData.LoginData ld = UserData.getLoginData(m_activity);
        if (ld.strUserName != null){
            String testString = ld.strUserName;
            if (MatchEditText.testEmailFormat(testString)){
                mShowWhat = "out";
                mYourEmail.setHint(R.string.lm_style_editphonenumber);
                mEmailLable.setText(R.string.lm_reminder_your_phone);
                // Phone mode allows numeric input of up to 20 characters; e-mail mode below allows
                // up to 50.
                mYourEmail.setInputType(InputType.TYPE_CLASS_NUMBER);
                InputFilter[] filters = {new InputFilter.LengthFilter(20)};
                mYourEmail.setFilters(filters);
            }else {
                mShowWhat = "in";
                mYourEmail.setHint(R.string.lm_input_email);
                mEmailLable.setText(R.string.lm_reminder_your_email);
                mYourEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                InputFilter[] filters = {new InputFilter.LengthFilter(50)};
                mYourEmail.setFilters(filters);
            }
        }

    }

    /**
     * Must run before any field is used, since the fields start as null; it also wires the submit
     * button.
     */
    private void initView(View vContent) {
        mChildName = (EditText) vContent.findViewById(R.id.edt_child_name);
        mYourName = (EditText) vContent.findViewById(R.id.edt_yourname);
        mEmailLable = (TextView) vContent.findViewById(R.id.tv_email_lable);
        mYourEmail = (EditText) vContent.findViewById(R.id.edt_your_email);
        mSex = (TextView) vContent.findViewById(R.id.tv_sex);
        mSubmit = (Button) vContent.findViewById(R.id.btn_submit);
        mChildBirthday = (TextView) vContent.findViewById(R.id.tv_child_birthday);
        viewClickListener();
    }

    private void viewClickListener() {

        // 提交
        mSubmit.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Checks run in order: the child name is required, the contact field is checked
                // only when filled and against the rule for its mode, then sex and birthday are
                // required; only after all pass are the loading dialog and request started.
                if (mChildName.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_input_child_name).toString());
                    mChildName.requestFocus();
                } else {
                    String strEmail = mYourEmail.getText().toString();
                    // An empty contact value skips the format check and is sent as an empty
                    // string.
                    if (!strEmail.isEmpty()) {
                        if (mShowWhat.equals("in")) {
                            if (!MatchEditText.testEmailFormat(strEmail)) {
                                Utils.showToast(m_activity, getResources().getString(R.string.lm_constant_error_email_format));
                                return;
                            }
                        } else {
                            if (!MatchEditText.testPhoneNumBer_en(strEmail)) {
                                Utils.showToast(m_activity, getResources().getString(R.string.lm_constant_error_phone_number));
                                return;
                            }
                        }
                    }
                    if (mSex.getText().toString().isEmpty()) {
                        Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_select_child_sex).toString());
                    } else {
                        if (mChildBirthday.getText().toString().isEmpty()) {
                            Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_select_child_birthday).toString());
                        } else {
                            // Kept in a field so that both request callbacks can close it.
                            mChangeUserInfoDialog = LoadingDialogUtils.createLoadingDialog(m_activity);
                            modifyMyMessage();
                        }
                    }
                }
            }
        });
    }

    private void modifyMyMessage() {
        HashMap<String, String> map1 = new HashMap<String, String>();
        UserData.LoginData ld = UserData.getLoginData(m_activity);
        // Integer.parseInt throws NumberFormatException when the saved user id is null or not
        // numeric.
        int user_id = Integer.parseInt(ld.strUserId);
        String token = ld.strToken;
        String email = mYourEmail.getText().toString();
        String true_name = mYourName.getText().toString();
        // Non-empty names are Base64 encoded from the platform default charset bytes, while empty
        // names are sent as empty strings.
        if (!true_name.equals("")) {
            true_name = Base64Encoder.encode(true_name.getBytes());
        }
        String nickname = mChildName.getText().toString();
        if (!nickname.equals("")) {
            nickname = Base64Encoder.encode(nickname.getBytes());
        }

        map1.put("true_name", true_name);
        map1.put("nickname", nickname);
        map1.put("user_id", String.valueOf(user_id));
        // The same input value goes under "email" or "mobile" depending on the mode.
        if (mShowWhat.equals("in")) {
            map1.put("email", email);
        } else {
            map1.put("mobile", email);
        }
        // Sent as 1 for boy or 2 for girl.
        map1.put("sex", String.valueOf(checkRadioButtonStates()));
        map1.put("birthday", mChildBirthday.getText().toString());
        map1.put("device_id", GetPostObject.getDeviceId(m_activity));
        map1.put("token", token);

        String strUrl;
        // The endpoint name gains the _en suffix in phone mode.
        if (mShowWhat.equals("in")) {
            strUrl = "user.updateuserinformation";
        } else {
            strUrl = "user.updateuserinformation_en";
        }
        MyOkHttpUtils.getInstance().postByQueue(m_activity, "http://api.vendor.example:81/v1/" + strUrl,
                map1, Forgetuserinformation.class,
                new MyOkHttpUtils.GetTextCallback<Forgetuserinformation>() {
                    @Override
                    public void getText(final Forgetuserinformation result) {
                        // Closed first so that the dialog goes away whatever the outcome.
                        LoadingDialogUtils.closeDialog(mChangeUserInfoDialog);
                        if (result.getCode() == 0) {

                            // The local model takes the plain text values, not the Base64 ones,
                            // and is changed before the m_activity check, so it is updated even
                            // when the page has already been left.
                            m_userInfo.getData().setTrue_name(mYourName.getText().toString());
                            if (mShowWhat.equals("in")) {
                                m_userInfo.getData().setEmail(mYourEmail.getText().toString());
                            } else {
                                m_userInfo.getData().setMobile_2(mYourEmail.getText().toString());
                            }
                            m_userInfo.getData().setNickname(mChildName.getText().toString());
                            m_userInfo.getData().setSex(checkRadioButtonStates());
                            m_userInfo.getData().setBirthday(mChildBirthday.getText().toString());
                            if (m_activity == null) {// 已离开本页面
                                return;
                            }
                            ((MyCenterActivity) m_activity).updateUserInfo(m_userInfo);

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("USER_INFO", m_userInfo);
                            bundle.putString("FROM", "INFO");
                            Fragment rightFragment = new MyCenterRightModifySuccessFragment();
                            rightFragment.setArguments(bundle);
                            FragmentTransaction transaction = m_activity.getFragmentManager().beginTransaction();
                            // commitAllowingStateLoss does not throw if the activity has already
                            // saved its state by the time the reply arrives.
                            transaction.replace(R.id.fl_right, rightFragment).commitAllowingStateLoss();
                        } else if (m_activity == null) {// 已离开本页面
                            return;
                        } else if (result.getCode() == 99997) {
                            UserData.clearUserToken(m_activity);
                            Utils.showToast(m_activity, getResources().getString(R.string.lm_token_invalid), Toast.LENGTH_LONG);
                            Intent intent;
                            if (mShowWhat.equals("in")) {
                                intent = new Intent(m_activity, LoginActivity.class);
                            } else {
                                intent = new Intent(m_activity, ForeignLoginActivity.class);
                            }
                            startActivity(intent);
                        } else {
                            // All other error codes are passed to the shared helper, which
                            // displays the server's message.
                            ServerReturnMessageHelper.showServerMessage(m_activity, result.getCode(), result.getMsg());
                        }
                    }

                    @Override
                    public void fail() {
                        // On a transport failure the dialog is closed and a network-check toast is
                        // shown only if the page is still attached.
                        LoadingDialogUtils.closeDialog(mChangeUserInfoDialog);
                        if (m_activity == null) {// 已离开本页面
                            return;
                        }
                        Utils.showToast(m_activity, getResources().getString(R.string.lm_check_net));
                    }
                });

    }

    //检查性别是boy还是girl
    private int checkRadioButtonStates() {
        // Uses the same scheme that onCreate reads: 1 for boy, 2 for girl.
        int radioBtnStatus;
        if (mBabyIsBoy) {
            radioBtnStatus = 1;
        } else {
            radioBtnStatus = 2;
        }
        return radioBtnStatus;
    }

}
