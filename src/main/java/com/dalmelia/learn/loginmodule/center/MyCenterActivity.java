/*
 * Runs the signed-in user's personal-center screen: a left column with the avatar, the display
 * name, two items that swap the right-hand fragment between user details and password change, and
 * a logout button. On creation it checks the token, fetches the user record by a queued POST and
 * decodes its name fields. It then shows the cached avatar file and requests the record again to
 * download a newer avatar in the background. An avatar change goes camera or gallery, then the
 * system crop activity, then a Handler message that loads the image, uploads it with UploadTask
 * and caches it on success. Results from the login screens arrive in onActivityResult, which may
 * finish this screen.
 */
package com.dalmelia.learn.loginmodule.center;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.LoginActivity;
import com.dalmelia.learn.loginmodule.MyBaseActivity;
import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.Updateuseravatar;
import com.dalmelia.learn.loginmodule.bean.UserInfo;
import com.dalmelia.learn.loginmodule.userdata.Base64Decoder;
import com.dalmelia.learn.loginmodule.userdata.LocationPhotoUrl;
import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.GetPostObject;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MainUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyConstant;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.PictureUtils;
import com.dalmelia.learn.loginmodule.utils.UploadTask;
import com.dalmelia.learn.loginmodule.utils.Utils;
import com.dalmelia.learn.loginmodule.utils.photo.ImageUtil;
import com.dalmelia.learn.loginmodule.utils.photo.MyTool;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCenterActivity extends MyBaseActivity {

    /**
     * Codes 0 (camera capture), 1 (gallery pick) and 2 (crop) are startActivityForResult request
     * codes matched in onActivityResult. Codes 3 and 4 are passed to requestPermissions by the
     * camera and gallery buttons.
     */
    private static final int PHOTO = 0;
    private static final int PIC = 1;
    private static final int PHOTO_CODE = 2;
    private static final int CAMERAPRESS = 3;
    private static final int ICONPRESS = 4;
    /**
     * Token this screen started with. checkTokenValidity compares it with the stored login data,
     * so a different login made elsewhere closes the screen.
     */
    private String mCurrentToken = "";
    /**
     * Set by checkLocalInfo to "out" when the stored location is "2", and to "in" otherwise.
     */
    private String whichuserClickInto = "in";//国内 in, 国外 out
    /**
     * True when the stored user name matches the email format. It decides whether the fallback
     * display name is the email or the mobile, and whether mobile is copied into mobile_2.
     */
    private boolean mIsForeign = false;//是否为国外用户（邮箱账号）
    /**
     * Avatar cache directory. The cached file is named String.valueOf(user_id).hashCode() +
     * ".jpg". For user id 12 that is '1'*31 + '2' = 49*31 + 50 = 1569, giving "1569.jpg".
     */
    private String mHeadPicDir = "";
    private ImageView m_ivHeadPhoto = null;
    private TextView m_tvUserName = null;
    private View m_vPersonalInfo = null;
    private View m_vModifyPwd = null;

    /**
     * Loading dialog created in onCreate and closed at the start of both initData callbacks.
     */
    private Dialog mInitDataDialog;

    private UserInfo m_userInfo = null;
    private Fragment m_rightFragment = null;
    private PopupWindow mWindow;
    private LinearLayout mLayout;
    private PopupWindow mLoginOutWindow;
    private LinearLayout mLoginOutLayout;
    /**
     * "/" + timestamp + ".jpg", appended to the photo directory. It is set by TakePhoto or
     * SelectPic and read again by onActivityResult, startPhotoZoom and setPic, so every step of
     * one avatar change points at the same file.
     */
    private String photoName = "";
    private Dialog myCenterDialog;
    /**
     * Hash string of the last downloaded avatar URL, or empty when none was stored.
     */
    private String oldPhotoUrl;
    /**
     * Image loaded by setPic. It is kept until the upload succeeds, then cached and shown.
     */
    private Bitmap mBitmap;
    private UploadTask mUploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_my_center);

        // A fresh start reads the token from login data. A recreated activity restores the token
        // saved in onSaveInstanceState and stops setup if the stored login has changed, because
        // checkTokenValidity has already called finish.
        if (savedInstanceState == null) {
            UserData.LoginData ld = UserData.getLoginData(MyCenterActivity.this);
            mCurrentToken = ld.strToken;
        } else {
            mCurrentToken = savedInstanceState.getString("mCurrentToken", "");
            if (!checkTokenValidity()) {
                return;
            }
        }

        mInitDataDialog = LoadingDialogUtils.createLoadingDialog(this);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A null user name leaves mIsForeign false.
        UserData.LoginData ld = UserData.getLoginData(MyCenterActivity.this);
        if (ld.strUserName != null) {
            if (MatchEditText.testEmailFormat(ld.strUserName)) {
                mIsForeign = true;
            }
        }
        // The directory must exist before initHeadPhoto, the download thread or the upload
        // callback read or write avatar files in it.
        mHeadPicDir = UserData.USER_DATA_DIR;
        File fHeadPicDir = new File(mHeadPicDir);
        if (!fHeadPicDir.exists()) fHeadPicDir.mkdirs();

        m_ivHeadPhoto = (ImageView) findViewById(R.id.iv_head_photo);
        //设置头像
        m_ivHeadPhoto.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    //隐藏软件盘
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {

                }
                // showPopupWindow builds a new mWindow on each call, so it must run before
                // showAtLocation.
                showPopupWindow(false);
                mWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });
        m_tvUserName = (TextView) findViewById(R.id.tv_user_name);
        m_vPersonalInfo = findViewById(R.id.ll_user_info);
        m_vModifyPwd = findViewById(R.id.ll_modify_pwd);

        // The user-info item shows the details fragment. Any other registered view, here only the
        // password item, shows the password fragment with the same USER_INFO record and moves the
        // selected background to it.
        OnClickListener onItemClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.ll_user_info) {
                    showUserInfo();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("USER_INFO", m_userInfo);
                    m_rightFragment = new MyCenterRightModifyPwdFragment();
                    m_rightFragment.setArguments(bundle);
                    getFragmentManager().beginTransaction().replace(R.id.fl_right, m_rightFragment).commit();
                    m_vModifyPwd.setBackgroundResource(R.drawable.lm_my_center_left_item_selected_bg);
                    m_vPersonalInfo.setBackgroundResource(0);
                }
            }
        };
        m_vPersonalInfo.setOnClickListener(onItemClickListener);
        m_vModifyPwd.setOnClickListener(onItemClickListener);

        findViewById(R.id.btn_logout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // dialog builds a new mLoginOutWindow on each call, and the window is then shown centered
        // over the screen.
        findViewById(R.id.btn_logout).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                dialog(false);
                mLoginOutWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });
        // checkLocalInfo only reads stored preferences. initData starts the network fetch that
        // drives the rest of the setup.
        checkLocalInfo();
        initData(savedInstanceState);
    }

    /**
     * Replaces the right pane with the details fragment, passing the current m_userInfo.
     * commitAllowingStateLoss lets this run from the network callback even after the state has
     * been saved, at the cost that the transaction may not survive a restore.
     */
    private void showUserInfo() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("USER_INFO", m_userInfo);
        m_rightFragment = new MyCenterRightUserInfoFragment();
        m_rightFragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.fl_right, m_rightFragment).commitAllowingStateLoss();
        m_vPersonalInfo.setBackgroundResource(R.drawable.lm_my_center_left_item_selected_bg);
        m_vModifyPwd.setBackgroundResource(0);
    }

    /**
     * Lets other code replace the cached record and refresh the name label. When the true name is
     * empty, the label falls back to the email for foreign accounts and to the mobile otherwise.
     */
    public void updateUserInfo(UserInfo userInfo) {
        m_userInfo = userInfo;
        String strUserName = m_userInfo.getData().getTrue_name();
        if (TextUtils.isEmpty(strUserName)) {
            if (mIsForeign) {
                m_tvUserName.setText(m_userInfo.getData().getEmail());
            } else {
                m_tvUserName.setText(m_userInfo.getData().getMobile());
            }
        } else {
            m_tvUserName.setText(strUserName);
        }
    }

    /**
     * Re-checks the token each time the screen returns to the foreground, so a login made with
     * another account closes it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkTokenValidity();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the start token lets a recreated activity compare against the token it began with
        // rather than the one stored now.
        outState.putString("mCurrentToken", mCurrentToken);
    }

    /**
     * Finishes the screen and returns false only when the stored token is non-empty and differs
     * from mCurrentToken. Started with "a" and now "b" finishes; a stored "" returns true, and
     * that case is left to initData and initHeadPhoto.
     */
    private boolean checkTokenValidity() {
        boolean isValid = true;
        UserData.LoginData ld = UserData.getLoginData(MyCenterActivity.this);
        String localToken = ld.strToken;
        if (!localToken.isEmpty() && !mCurrentToken.equals(localToken)) {
            isValid = false;
            finish();
        }
        return isValid;
    }

    /**
     * method desc：初始化 数据
     */
    private void initData(Bundle savedInstanceState) {
        // An empty token opens the login screen. Otherwise the user id is parsed (−1 when it is
        // empty) and sent with the device id and token.
        UserData.LoginData ld = UserData.getLoginData(MyCenterActivity.this);
        if (ld.strToken.isEmpty()) {
            tokenExpiredSkipToActivity();
        } else {
            int user_id = -1;
            if (!ld.strUserId.isEmpty()) user_id = Integer.parseInt(ld.strUserId);
            String token = ld.strToken;

            HashMap<String, String> map = new HashMap<>();
            map.put("device_id", GetPostObject.getDeviceId(MyCenterActivity.this));
            map.put("user_id", String.valueOf(user_id));
            map.put("token", token);
            MyOkHttpUtils.getInstance().postByQueue(MyCenterActivity.this, "http://api.store.example:81/v1/user.getuser", map, UserInfo.class, new MyOkHttpUtils.GetTextCallback<UserInfo>() {
                @Override
                public void getText(UserInfo userInfo) {
                    // The dialog is closed before any result code is examined, so it closes for
                    // every response.
                    LoadingDialogUtils.closeDialog(mInitDataDialog);
                    if (userInfo.getCode() == 0) {
                        m_userInfo = userInfo;
                        // For foreign accounts, an empty or null mobile_2 is filled from a
                        // non-empty mobile.
                        if (mIsForeign) {
                            String strModible = m_userInfo.getData().getMobile();
                            String strModible2 = m_userInfo.getData().getMobile_2();
                            if ((strModible2==null || strModible2.isEmpty()) && (strModible != null && !strModible.isEmpty())) {
                                m_userInfo.getData().setMobile_2(strModible);
                            }
                        }
                        // True name and nickname are passed through Base64Decoder in place, before
                        // the label is set and before showUserInfo hands the record to the
                        // fragment.
                        m_userInfo.getData().setTrue_name(Base64Decoder.decode(userInfo.getData().getTrue_name()));
                        m_userInfo.getData().setNickname(Base64Decoder.decode(userInfo.getData().getNickname()));
                        String strUserName = m_userInfo.getData().getTrue_name();
                        if (TextUtils.isEmpty(strUserName)) {
                            if (mIsForeign) {
                                m_tvUserName.setText(m_userInfo.getData().getEmail());
                            } else {
                                m_tvUserName.setText(m_userInfo.getData().getMobile());
                            }
                        } else {
                            m_tvUserName.setText(strUserName);
                        }
                        // The left column becomes visible, and the right pane and avatar load
                        // start, only after a response with code 0.
                        findViewById(R.id.rl_left).setVisibility(View.VISIBLE);
                        showUserInfo();
                        initHeadPhoto(savedInstanceState);
                    }
                    // Code 99997 clears the stored token, shows the lm_token_invalid toast and
                    // opens the login screen. Any other non-zero code only closes the dialog.
                    if (userInfo.getCode() == 99997) {
                        UserData.clearUserToken(MyCenterActivity.this);
                        Utils.showToast(MyCenterActivity.this, MyCenterActivity.this.getResources().getString(R.string.lm_token_invalid), Toast.LENGTH_LONG);
                        tokenExpiredSkipToActivity();
                    }
                }

                @Override
                public void fail() {
                    LoadingDialogUtils.closeDialog(mInitDataDialog);
                    Utils.showToast(MyCenterActivity.this, MyCenterActivity.this.getResources().getString(R.string.lm_check_net));
                    finish();
                }
            });
        }
    }

    /**
     * Shows the cached avatar file at once if it exists, then requests the record again to compare
     * its avatar URL hash with oldPhotoUrl. If the token is gone by then, a fresh start opens the
     * login screen and a recreated activity finishes.
     */
    private void initHeadPhoto(Bundle savedInstanceState) {
        UserData.LoginData ld = UserData.getLoginData(MyCenterActivity.this);
        LocationPhotoUrl.OldPhotoUrlData photoData = LocationPhotoUrl.getLocationPhoto(MyCenterActivity.this);
        int user_id = -1;
        if (!ld.strUserId.isEmpty()) user_id = Integer.parseInt(ld.strUserId);
        String token = ld.strToken;
        String strUserName = ld.strUserName;

        HashMap<String, String> map = new HashMap<>();
        map.put("device_id", GetPostObject.getDeviceId(MyCenterActivity.this));
        map.put("user_id", String.valueOf(user_id));
        map.put("token", token);
        if (photoData.locationPhoto != null) {
            oldPhotoUrl = photoData.locationPhoto;
        } else {
            oldPhotoUrl = "";
        }

        // Same hashed file name as in the download and upload paths. For user id −1 the name is
        // "-1".hashCode() + ".jpg".
        if (MainUtils.testPhotoExist(mHeadPicDir + File.separator + String.valueOf(user_id).hashCode() + ".jpg")) {
            Bitmap bit = BitmapFactory.decodeFile(mHeadPicDir + File.separator + String.valueOf(user_id).hashCode() + ".jpg");
            bit = PictureUtils.toRoundBitmap(bit);
            m_ivHeadPhoto.setImageBitmap(bit);
        }

        if (checkLocalTokenExist()) {
            getUserData(map, oldPhotoUrl);
        } else {
            if (savedInstanceState == null) {
                tokenExpiredSkipToActivity();
            } else {
                finish();
            }
        }
    }

    /**
     * When no location is stored, whichuserClickInto keeps its default of "in".
     */
    private void checkLocalInfo() {
        LocationPlace.LocationData mLocationData = LocationPlace.getLocation(MyCenterActivity.this);
        if (mLocationData.locationWhere != null) {
            if (mLocationData.locationWhere.equals("2")) {//地点为国外
                whichuserClickInto = "out";
            } else {
                whichuserClickInto = "in";
            }
        }
    }

    /**
     * method desc：判断本地是否有token存在
     */
    private boolean checkLocalTokenExist() {
        UserData.LoginData ld = UserData.getLoginData(MyCenterActivity.this);
        String token = ld.strToken;
        // Any non-empty token counts as present; the server is not asked.
        if (!token.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The login answer returns to onActivityResult under the MYCENTER_TO_LOGIN request code.
     */
    private void tokenExpiredSkipToActivity() {
        Intent intentChina = new Intent(this, LoginActivity.class);
        startActivityForResult(intentChina, MyConstant.MYCENTER_TO_LOGIN);
    }

    /**
     * On code 0, downloads the avatar only when the hash of its URL differs from oldUrlString. An
     * empty oldUrlString always differs, because String.valueOf of an int is never empty. On
     * failure it shows the cached file or the default image.
     */
    private void getUserData(HashMap<String, String> maps, String oldUrlString) {
        MyOkHttpUtils.getInstance().postByQueue(MyCenterActivity.this, "http://api.store.example:81/v1/user.getuser", maps, UserInfo.class, new MyOkHttpUtils.GetTextCallback<UserInfo>() {
            @Override
            public void getText(UserInfo result) {
                if (result.getCode() != 0) {
                    if (result.getCode() == 99997) {
                        UserData.clearUserToken(MyCenterActivity.this);
                        Utils.showToast(MyCenterActivity.this, MyCenterActivity.this.getResources().getString(R.string.lm_token_invalid), Toast.LENGTH_LONG);
                        tokenExpiredSkipToActivity();
                    }
                } else {
                    String urlString = result.getData().getAvatar();
                    // The stored value is the URL's hash string, not the URL itself, so the new
                    // URL must be hashed before the comparison.
                    if (urlString != null && !oldUrlString.equals(String.valueOf(urlString.hashCode()))) {
                        downLoadPhoto(urlString);
                    }
                }
            }

            // Glide's get() blocks until the image is loaded, so the download runs on a new thread
            // rather than the UI thread.
            private void downLoadPhoto(final String urlString) {
                if (urlString != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            downBitmapGlide(urlString);
                        }
                    }).start();
                }
            }

            private void downBitmapGlide(final String strUrl) {
                try {
                    final Bitmap bitmap = Glide.with(MyCenterActivity.this).load(strUrl).asBitmap().into(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                    if (bitmap != null) {
                        // Saves the bitmap under the same hashed name that initHeadPhoto reads,
                        // then stores the URL hash so the next launch skips the download while the
                        // URL is unchanged.
                        ImageUtil.savePicToSdcard(bitmap, mHeadPicDir + File.separator + String.valueOf(maps.get("user_id")).hashCode() + ".jpg");
                        LocationPhotoUrl.getLocationPhoto(MyCenterActivity.this);
                        LocationPhotoUrl.setLocationPhoto(MyCenterActivity.this, String.valueOf(strUrl.hashCode()));
                        // Views may only be changed on the UI thread, so the rounded bitmap is
                        // posted back to it.
                        MyCenterActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bm = PictureUtils.toRoundBitmap(bitmap);
                                m_ivHeadPhoto.setImageBitmap(bm);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void fail() {
                // Falls back to the cached file under the same hashed name; otherwise it shows the
                // bundled default head picture.
                if (MainUtils.testPhotoExist(mHeadPicDir + File.separator + String.valueOf(maps.get("user_id")).hashCode() + ".jpg")) {
                    Bitmap bit = BitmapFactory.decodeFile(mHeadPicDir + File.separator + String.valueOf(maps.get("user_id")).hashCode() + ".jpg");
                    bit = PictureUtils.toRoundBitmap(bit);
                    m_ivHeadPhoto.setImageBitmap(bit);
                } else {
                    m_ivHeadPhoto.setImageResource(R.drawable.lm_default_head_pic);
                }
                Utils.showToast(MyCenterActivity.this, MyCenterActivity.this.getResources().getString(R.string.lm_check_net));
            }
        });
    }

    /**
     * The three photo checks are independent ifs that all run, followed by the login switch and
     * the SKIP_LOGIN_BUTTON check. Camera → crop the saved file; gallery → crop the picked URI;
     * crop → setPic through mHandler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTO && resultCode == RESULT_OK) {
            // The camera wrote the full image to this path, because TakePhoto passed it as
            // EXTRA_OUTPUT. The result intent's data is not used here.
            File out = new File("/mnt/sdcard/commander/Photo" + photoName);
            Uri uri = Uri.fromFile(out);
            startPhotoZoom(uri);

        }
        if (requestCode == PIC && resultCode == RESULT_OK) {
            Uri imgUri = data.getData();
            startPhotoZoom(imgUri);
        }
        if (requestCode == PHOTO_CODE && resultCode == RESULT_OK) {
            // mHandler was created on the main thread, so setPic runs in a later turn of the main
            // looper, after onActivityResult returns.
            mHandler.obtainMessage(0).sendToTarget();
        }
        // All four login-related request codes are handled the same way: with RESULT_OK, the
        // "loginState" extra goes to tokenExpired.
        switch (requestCode) {
            case MyConstant.MYCENTER_TO_CHANGE_USER_MSG:
                if (resultCode == RESULT_OK) {
                    String loginStateFromUserMsg = data.getStringExtra("loginState");
                    tokenExpired(loginStateFromUserMsg);
                }
                break;
            case MyConstant.MYCENTER_TO_CHANGE_PWD:
                if (resultCode == RESULT_OK) {
                    String loginStateFromPwd = data.getStringExtra("loginState");
                    tokenExpired(loginStateFromPwd);
                }
                break;
            case MyConstant.MYCENTER_TO_LOGIN://个人中心再次进入登录
                if (resultCode == RESULT_OK) {
                    String loginState = data.getStringExtra("loginState");
                    tokenExpired(loginState);
                }
                break;
            case MyConstant.CHANGE_USER_MSG_TO_LOGIN:
            case MyConstant.CHANGE_PWD_TO_LOGIN:
                if (resultCode == RESULT_OK) {
                    String str_value = data.getStringExtra("loginState");
                    tokenExpired(str_value);
                }
                break;
        }
        // Checked on the result code alone, whatever the request code was.
        if (resultCode == MyConstant.SKIP_LOGIN_BUTTON) {
            finish();
        }
    }

    private void tokenExpired(String loginState) {
        // Only "1" finishes the screen; any other value leaves it open.
        if (loginState.equals("1")) {
            finish();
        }
    }

    /**
     * Packs user id, endpoint, local file path, device id and token, in that order, into the array
     * handed to UploadTask.execute. Unlike initData there is no −1 fallback: an empty stored user
     * id makes parseInt throw NumberFormatException.
     */
    private void updateImageview(String urlStr) {
        Object[] arrParam = new Object[5];
        UserData.LoginData ld = UserData.getLoginData(MyCenterActivity.this);
        int user_id = Integer.parseInt(ld.strUserId);
        String token = ld.strToken;
        String strUserName = ld.strUserName;
        arrParam[0] = user_id;
        arrParam[1] = "http://api.store.example:81/v1/user.updateuseravatar";
        arrParam[2] = urlStr;
        arrParam[3] = GetPostObject.getDeviceId(MyCenterActivity.this);
        arrParam[4] = token;
        mUploadTask = new UploadTask(MyCenterActivity.this, new UploadTask.OnUploadTaskCompleteListener() {
            @Override
            public void onComplete(String strResult) {
                LoadingDialogUtils.closeDialog(myCenterDialog);
                // A result equal to "error" gets the lm_upload_fail toast and changes nothing
                // else.
                if (strResult.equals("error")) {
                    Utils.showToast(MyCenterActivity.this,MyCenterActivity.this.getResources().getString(R.string.lm_upload_fail));
                } else {
                    try {
                        // A first pass with JSONObject checks the code. 99997 clears the token and
                        // opens the login screen, other non-zero codes show the server's msg, and
                        // malformed JSON shows the lm_upload_fail toast. Only code 0 reaches the
                        // Gson parse.
                        JSONObject jo = new JSONObject(strResult);
                        int nCode = jo.getInt("code");
                        if (nCode != 0) {
                            if (nCode == 99997) {
                                UserData.clearUserToken(MyCenterActivity.this);
                                Utils.showToast(MyCenterActivity.this, MyCenterActivity.this.getResources().getString(R.string.lm_token_invalid), Toast.LENGTH_LONG);
                                tokenExpiredSkipToActivity();
                                return;
                            }
                            String strMsg = jo.getString("msg");
                            Utils.showToast(MyCenterActivity.this, strMsg);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showToast(MyCenterActivity.this,MyCenterActivity.this.getResources().getString(R.string.lm_upload_fail));
                        return;
                    }
                    // Code 0 has already been checked, so the success branch normally runs. It
                    // deletes the temporary upload file, caches mBitmap under the hashed avatar
                    // name and shows a rounded copy.
                    Updateuseravatar t = new Gson().fromJson(strResult, Updateuseravatar.class);
                    if (t.getCode() != 0) {
                        Utils.showToast(MyCenterActivity.this, t.getMsg());
                    } else {
                        t.getData().getAvatar();
                        Utils.showToast(MyCenterActivity.this,MyCenterActivity.this.getResources().getString(R.string.lm_upload_success));
                        File file = new File(urlStr);
                        if (file.exists()) file.delete();
                        String newPath = mHeadPicDir+File.separator+String.valueOf(user_id).hashCode()+".jpg";
                        ImageUtil.savePicToSdcard(mBitmap,newPath);
                        m_ivHeadPhoto.setImageBitmap(PictureUtils.toRoundBitmap(mBitmap));
                    }
                }
            }
        });
        mUploadTask.execute(arrParam);
    }

    /**
     * Builds the full-screen logout popup. It is focusable and closes on an outside touch; the
     * empty BitmapDrawable background is what lets older PopupWindow versions dismiss on those
     * touches. When orientation is true, the buttons also clear the inner layout's animation.
     */
    private void dialog(Boolean orientation) {
        mLoginOutWindow = new PopupWindow(MyCenterActivity.this);
        View view = getLayoutInflater().inflate(R.layout.lm_item_logout_popup_land, null);
        mLoginOutLayout = (LinearLayout) view.findViewById(R.id.ll_popup);

        mLoginOutWindow.setWidth(ViewPager.LayoutParams.MATCH_PARENT);
        mLoginOutWindow.setHeight(ViewPager.LayoutParams.MATCH_PARENT);

        mLoginOutWindow.setBackgroundDrawable(new BitmapDrawable());
        mLoginOutWindow.setFocusable(true);
        mLoginOutWindow.setOutsideTouchable(true);
        mLoginOutWindow.setContentView(view);

        RelativeLayout layout1 = (RelativeLayout) view.findViewById(R.id.parent);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mLoginOutWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoginOutWindow.dismiss();
                if (orientation){
                    mLoginOutLayout.clearAnimation();
                }
            }
        });
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoginOutWindow.dismiss();
                if (orientation){
                    mLoginOutLayout.clearAnimation();
                }
                UserData.LoginData ld = UserData.getLoginData(v.getContext());
                // Only the token is blanked; user id and name are kept. Later checks such as
                // checkLocalTokenExist and initData therefore see the account as logged out.
                ld.strToken = "";
                UserData.setLoginData(v.getContext(), ld.strUserId, ld.strUserName, ld.strToken);
                finish();
            }
        });
    }

    /**
     * Builds the full-screen photo-source popup. A tap on the background or on cancel dismisses
     * it. The camera and gallery buttons each need CAMERA and WRITE_EXTERNAL_STORAGE on API 23 and
     * later; when either is missing they request both and start nothing. The popup closes in every
     * case.
     */
    public void showPopupWindow(Boolean orientation) {
        mWindow = new PopupWindow(this);
        View view = this.getLayoutInflater().inflate(R.layout.lm_item_popupwindows_land, null);
        mLayout = (LinearLayout) view.findViewById(R.id.ll_popup);

        mWindow.setWidth(ViewPager.LayoutParams.MATCH_PARENT);
        mWindow.setHeight(ViewPager.LayoutParams.MATCH_PARENT);

        mWindow.setBackgroundDrawable(new BitmapDrawable());
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setContentView(view);

        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);

        Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
        Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
        Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        parent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mWindow.dismiss();
                if (orientation){
                    mLayout.clearAnimation();
                }
            }
        });
        bt1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(MyCenterActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MyCenterActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        TakePhoto();
                    } else {
                        ActivityCompat.requestPermissions(MyCenterActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERAPRESS);
                    }
                } else {
                    TakePhoto();
                }
                mWindow.dismiss();
                if (orientation){
                    mLayout.clearAnimation();
                }
            }
        });
        bt2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(MyCenterActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MyCenterActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        SelectPic();
                    } else {
                        ActivityCompat.requestPermissions(MyCenterActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, ICONPRESS);
                    }
                } else {
                    SelectPic();
                }
                mWindow.dismiss();
                if (orientation){
                    mLayout.clearAnimation();
                }
            }
        });
        bt3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mWindow.dismiss();
                if (orientation){
                    mLayout.clearAnimation();
                }
            }
        });
    }

    /**
     * 从相册中选取图像
     */
    private void SelectPic() {
        // Sets photoName so the later crop writes its output to a timestamped file in the photo
        // directory. The picked image's URI is used as the crop input.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date curDate = new Date(System.currentTimeMillis());
        String timeStamp = formatter.format(curDate);
        photoName = "/" + timeStamp + ".jpg";
        File file = new File("/mnt/sdcard/commander/Photo");
        if (!file.exists()) {
            file.mkdirs();
        }
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, PIC);
    }

    /**
     * 拍摄照片
     */
    private void TakePhoto() {
        // The timestamp has one-second resolution, so two captures within the same second share a
        // file name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date curDate = new Date(System.currentTimeMillis());
        String timeStamp = formatter.format(curDate);
        photoName = "/" + timeStamp + ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定存储路径，这样就可以保存原图了
        File file = new File("/mnt/sdcard/commander/Photo");
        if (!file.exists()) {
            file.mkdirs();
        }
        // The camera writes the full image here. onActivityResult and startPhotoZoom rebuild the
        // same path from photoName.
        File out = new File("/mnt/sdcard/commander/Photo" + photoName);
        Uri uri = Uri.fromFile(out);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, PHOTO);
    }

    /**
     * Message 0 runs setPic; other message codes are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    setPic();
                    break;
            }
        }
    };

    /**
     * Loads the cropped image from photoName, writes a copy to tmpHeadPic.jpg in the avatar
     * directory, opens the loading dialog and uploads that copy. The upload callback closes the
     * dialog and deletes the copy on success.
     */
    private void setPic() {
        mBitmap = MyTool.smallImageFromFile("/mnt/sdcard/commander/Photo" + photoName);
        ImageUtil.savePicToSdcard(mBitmap, mHeadPicDir + "/tmpHeadPic.jpg");
        myCenterDialog = LoadingDialogUtils.createLoadingDialog(MyCenterActivity.this);
        updateImageview(mHeadPicDir + "/tmpHeadPic.jpg");
    }

    /**
     * 图像裁剪
     */
    protected void startPhotoZoom(Uri uri) {
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The crop asks for a 1:1 square of 700 by 700 as JPEG and writes it over the photoName
        // file, which for a camera photo is the input file itself. The result returns under
        // PHOTO_CODE.
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // 裁剪框的比例，1:1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 剪裁后图片的输出
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File("/mnt/sdcard/commander/Photo" + photoName)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("outputX", 700);
        intent.putExtra("outputY", 700);
        // 启动裁剪程序
        startActivityForResult(intent, PHOTO_CODE);
    }
}
