/*
 * Shared base for the login screens. It owns one verification-code countdown timer: it starts the
 * timer on a TextView, restores that view when the timer is cancelled, and stops it in onDestroy.
 * It also has helpers to read EditText text and to set a result Intent. Its getResources override
 * applies the Taiwan Chinese locale when the default country is TW or HK.
 */
package com.dalmelia.learn.loginmodule;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.utils.YzmCountTimesDown;

import java.util.Locale;

public class MyBaseActivity extends Activity {

    private YzmCountTimesDown mYzmCountTimesDown;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check is needed because the timer exists only after myCountsTimeDown has run.
        if (mYzmCountTimesDown != null) {
            mYzmCountTimesDown.cancel();
        }
    }
    
    /**
     * 获取验证码后的倒计时功能
     * @param v
     */
    protected void myCountsTimeDown( TextView v ){
        // Passes 60000L and 1000L together with the view and this activity. The field keeps only
        // the newest timer, which is the one onDestroy cancels.
        mYzmCountTimesDown = new YzmCountTimesDown( v, 60000L, 1000L, this );
        mYzmCountTimesDown.start();
    }
    
    /**
     * 获取验证码后的倒计时功能取消并恢复
     * @param v
     */
    protected void myCountSTimeCancle( TextView v ){
        // Must follow myCountsTimeDown, since the field is assigned only there. The view is then
        // reset to the clickable get-code text and colour.
        mYzmCountTimesDown.cancel();
        v.setTextColor( getResources().getColor( R.color.lm_tv_experience_color ) );
        v.setText( getResources().getString( R.string.lm_get_verification_code ) );
        v.setClickable( true );
    }
    
    /**
     * 页面数据传递（将数据传回上一页面）
     * @param lastUser
     * @param accountNum
     * @param resultCode
     */
    protected void settingRestultData(String lastUser,String accountNum,int resultCode){
        Intent intent = new Intent();
        intent.putExtra(lastUser, accountNum);
        setResult(resultCode, intent);
    }
    
    /**
     * 获取EditText的值
     * @param mEdit
     * @return
     */
    protected String  getEditTextData(EditText mEdit){
        return mEdit.getText().toString();
    }
    
    
    /**
    *  如果切换的是中文繁体字
    */
    @Override
    public Resources getResources() {
       Resources resources = super.getResources();
       Configuration configuration = resources.getConfiguration();
       String lan = Locale.getDefault().getCountry();

       // Runs on every getResources call, so the device's current default country decides each
       // time; any other country leaves the configuration untouched.
       if ("TW".equals(lan)|| "HK".equals(lan)) {
           configuration.locale = Locale.TAIWAN;
           resources.updateConfiguration(configuration, resources.getDisplayMetrics());
       }
       return resources;
   }

}
