/*
 * Runs the email-based password reset in a window sized from dimension resources. The get-code
 * link checks the email, starts a countdown on itself and posts a verification request, and
 * cancels the countdown if the server reports an error or the request fails. Submit checks the
 * four fields for emptiness, then the email format, the password rule and that both password
 * entries match. Only then does it show a loading dialog and post the email, new password and
 * code. The loading dialog is closed in both callbacks, and the screen closes only when the server
 * returns code 0.
 */
package com.dalmelia.learn.loginmodule.foreign;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.MyBaseActivity;
import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.Emailverify;
import com.dalmelia.learn.loginmodule.bean.Modifypassword_en;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MainUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;
import com.dalmelia.learn.loginmodule.utils.Utils;

import java.util.HashMap;

public class ForeignForgetPasswordActivity extends MyBaseActivity {
	private SharedPreferences mPref;
	private View mBack;
	private EditText mEmail;
	private EditText mVerifyCode;
	private TextView mGetVerifyCode;
	private EditText mNewPwd;
	private EditText mNewPwdConfirm;
	private ImageView mPwdShowHide;//隐藏显示密码
	/**
	 * Passed to MainUtils.setEdittextShowHide and then flipped on each tap of mPwdShowHide.
	 */
	private boolean mShowPwd = false;	
	private Button mSubmit;
	private Dialog mForgetDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lm_activity_foreign_forget_password);
		// Resizes the window to the dialog dimensions so the activity shows as a fixed-size panel.
		WindowManager.LayoutParams params = getWindow().getAttributes();  
		params.width = (int) getResources().getDimension(R.dimen.lm_dlg_width);  
		params.height = (int) getResources().getDimension(R.dimen.lm_dlg_height);  
		getWindow().setAttributes(params);  
		initView();
	}
	
	private void initView(){
		mPref = getSharedPreferences("prefone.txt", MODE_PRIVATE);
		mBack = findViewById(R.id.head_iv_back);
		
		mEmail = (EditText) findViewById(R.id.et_email);
		mVerifyCode = (EditText) findViewById(R.id.et_verify_code);
		mGetVerifyCode = (TextView) findViewById(R.id.tv_get_verify_code);
		mNewPwd = (EditText) findViewById(R.id.et_new_pwd);
		mNewPwdConfirm = (EditText) findViewById(R.id.et_new_pwd_confirm);
		mPwdShowHide = (ImageView) findViewById(R.id.iv_pwd_showhide);
		mSubmit = (Button) findViewById(R.id.btn_submit);  
		
		//点击事件
		viewClickListener();
	}
	
	private void viewClickListener(){
		//返回
		mBack.setOnClickListener(new NoDoubleClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {
				ForeignForgetPasswordActivity.this.finish();	
				
			}
		});
		
		//提交
		mSubmit.setOnClickListener(new NoDoubleClickListener() {		
			@Override
			protected void onNoDoubleClick(View v) {
				// Empty fields are checked in screen order, and the first empty one gets a toast
				// and focus. The format, password-rule and match checks run only after all four
				// are filled.
				String email = mEmail.getText().toString();
				if (email.isEmpty()) {
					Utils.showToast(v.getContext(), getResources()
							.getText(R.string.lm_please_input_email).toString());
					mEmail.requestFocus();
					return;
				}
				String verifyCode = mVerifyCode.getText().toString();
				if (verifyCode.isEmpty()) {
					Utils.showToast(v.getContext(), getResources()
							.getText(R.string.lm_please_input_verify_code).toString());
					mVerifyCode.requestFocus();
					return;
				}
				String newPwd = mNewPwd.getText().toString();
				if (newPwd.isEmpty()) {
					Utils.showToast(v.getContext(), getResources()
							.getText(R.string.lm_input_new_password).toString());
					mNewPwd.requestFocus();
					return;
				}
				String newPwdConfirm = mNewPwdConfirm.getText().toString();
				if (newPwdConfirm.isEmpty()) {
					Utils.showToast(v.getContext(), getResources()
							.getText(R.string.lm_please_input_confirm_password).toString());
					mNewPwdConfirm.requestFocus();
					return;
				}
				// 根据邮箱格式设置验证码按钮颜色
				if (MatchEditText.testEmailFormat(email)) {
					mGetVerifyCode.setTextColor(getResources().getColor(
							R.color.lm_tv_experience_color));
					
				} else {
					mGetVerifyCode.setTextColor(getResources().getColor(
							R.color.lm_edt_hint_color));
				}
				// 判断邮箱是否输入正确
				if (MatchEditText.testEmailFormat(getEditTextData(mEmail))) {
					// 判断密码的位数
					if (MatchEditText.testPassward(getEditTextData(mNewPwd))) {
						// 判断密码的结果
						if (!(getEditTextData(mNewPwd))
								.equals(getEditTextData(mNewPwdConfirm))) {
							// 密碼输入不一致
							Utils.showToast(
									ForeignForgetPasswordActivity.this,
									getResources().getString(
											R.string.lm_password_difference)
											.toLowerCase());
							// Puts the cursor at the end of the confirmation text so it can be
							// corrected in place.
							mNewPwdConfirm.requestFocus();
							mNewPwdConfirm.setSelection(mNewPwdConfirm
									.getText().toString().length());
						} else {// 邮箱和密码均有效，提交修改密码
							// Kept in a field so that both callbacks in backPassword_enFromKop can
							// close it.
							mForgetDialog = LoadingDialogUtils
									.createLoadingDialog(ForeignForgetPasswordActivity.this);
							backPassword_enFromKop();

						}
					} else {
						Utils.showToast(ForeignForgetPasswordActivity.this,
								getResources()
										.getString(
												R.string.lm_constant_error_password_number));
						mNewPwdConfirm.requestFocus();
					}

				} else {// 邮箱輸入錯誤
					Utils.showToast(ForeignForgetPasswordActivity.this,
							getResources().getString(
									R.string.lm_constant_error_email_format));
					mEmail.requestFocus();
				}
			}
		});
		
		//密码显示或隐藏
		mPwdShowHide.setOnClickListener(new NoDoubleClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {
					// The flag is read before it is flipped, so the helper gets the state from
					// before this tap, and the next tap passes the opposite value.
					MainUtils.setEdittextShowHide(mNewPwd, mPwdShowHide, mShowPwd);
					mShowPwd = !mShowPwd;
			}
		});
		
		//获取验证码
		mGetVerifyCode.setOnClickListener(new NoDoubleClickListener() {
			
			@Override
			protected void onNoDoubleClick(View v) {
				// Requesting a code needs only the email, which must be non-empty and pass
				// testEmailFormat.
				if (mEmail.getText().toString().isEmpty()) {
					Utils.showToast(v.getContext(), getResources()
							.getText(R.string.lm_please_input_mobile).toString());
					mEmail.requestFocus();
				} else {
					if (MatchEditText.testEmailFormat(mEmail.getText().toString())) {
						
						// The countdown starts before the request is sent. Both the error-code and
						// fail callbacks call myCountSTimeCancle on the same view, so only a
						// code-0 response leaves it running.
						myCountsTimeDown(mGetVerifyCode);
						
							getEmailFormkop();
						
						
					} else {
						Utils.showToast(v.getContext(), getResources()
								.getText(R.string.lm_constant_error_email_format)
								.toString());
						mEmail.requestFocus();
					}
				}
				
			}
			
			private void getEmailFormkop() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("email", getEditTextData(mEmail));
				// Requests a code for this email with type "repwd". The code the user types is
				// later sent with the same email in backPassword_enFromKop.
				params.put("type", "repwd");
				params.put("device_type", "android");
				MyOkHttpUtils.getInstance().postByQueue(ForeignForgetPasswordActivity.this,
						"http://api.shop.example:81/v1/user.emailverify", params,
						Emailverify.class, new MyOkHttpUtils.GetTextCallback<Emailverify>() {

							@Override
							public void getText(Emailverify result) {
								// Code 0 is success, and the server's message is shown in both
								// branches. Only the non-zero branch cancels the countdown.
								if (result.getCode() != 0) {
									myCountSTimeCancle(mGetVerifyCode);
									ServerReturnMessageHelper.showServerMessage(
											ForeignForgetPasswordActivity.this, result.getCode(),
											result.getMsg());
									return;
								} else {
									ServerReturnMessageHelper.showServerMessage(
											ForeignForgetPasswordActivity.this, result.getCode(),
											result.getMsg());
								}
							}
							
							@Override
							public void fail() {
								// A failed request cancels the countdown as an error code does,
								// and also shows the network-check toast.
								myCountSTimeCancle(mGetVerifyCode);
								Utils.showToast(ForeignForgetPasswordActivity.this, getResources()
										.getString(R.string.lm_check_net), Toast.LENGTH_SHORT);	
							}
						});
				}
		});
		
		
	}

	// 邮箱找回密码
	private void backPassword_enFromKop() {
		// Reads the three fields again when the request is built, so it sends whatever text they
		// hold at that moment.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", getEditTextData(mEmail));
		params.put("pwd", getEditTextData(mNewPwd));
		params.put("verify_code", getEditTextData(mVerifyCode));
		MyOkHttpUtils.getInstance().postByQueue(ForeignForgetPasswordActivity.this,
				"http://api.shop.example:81/v1/user.modifypassword_en", params, Modifypassword_en.class,
				new MyOkHttpUtils.GetTextCallback<Modifypassword_en>() {

					@Override
					public void getText(Modifypassword_en result) {
						// The loading dialog is closed before anything else on every outcome,
						// including fail, so it does not stay up after a response.
						LoadingDialogUtils.closeDialog(mForgetDialog);
						if (result.getCode() != 0) {
							ServerReturnMessageHelper.showServerMessage(
									ForeignForgetPasswordActivity.this, result.getCode(),
									result.getMsg());
							return;
						} else {
							ServerReturnMessageHelper.showServerMessage(
									ForeignForgetPasswordActivity.this, result.getCode(),
									result.getMsg());
							// Only code 0 closes the screen. On any other code the user stays here
							// with the fields unchanged and can submit again.
							ForeignForgetPasswordActivity.this.finish();
						}
					}

					@Override
					public void fail() {
						// On a network failure the dialog is closed and a toast is shown, but the
						// screen stays open.
						LoadingDialogUtils.closeDialog(mForgetDialog);
						Utils.showToast(ForeignForgetPasswordActivity.this,
								getResources().getString(R.string.lm_check_net), Toast.LENGTH_SHORT);						
					}
				});
	}

	

}
