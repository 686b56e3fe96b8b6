/*
 * Registers a new account with a mobile number, an SMS code and a password. The code button checks
 * the number, greys itself, starts a once-per-second countdown on a java.util.Timer and asks the
 * server to send a code. clickAgain and timer_count are written on the timer's thread, and the
 * click handler reads clickAgain to refuse repeat requests until the countdown ends. The register
 * button validates every field again and sends the MD5 hex digest of the password. On a reply
 * without "error_code" it opens the login screen and finishes.
 */
package com.miritra.app.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.util.MD5;
import com.miritra.app.util.ValidateUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity{

	AutoCompleteTextView et_username = null;
	EditText et_message = null;
	EditText et_password = null;
	EditText et_password_again = null;
	Button btn_verification = null;
	Button btn_register = null;
	Button btn_have_account = null;
	Timer timer = null;
	/**
	 * The number of seconds still to show. setTimer counts it down from 10 and sets it back to 10
	 * once it reaches 0.
	 */
	int timer_count = 10;
	/**
	 * false while a countdown is running. The timer's final tick sets it back to true.
	 */
	boolean clickAgain = true;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_register;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		
		ImageButton btn_actionbar_back = (ImageButton)findViewById(R.id.btn_back);
		//在注册的时候，把返回按钮隐藏
		btn_actionbar_back.setVisibility(View.GONE);
		TextView tv_actionbar_title = (TextView)findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.reg_actionbar_title));
		// Calls the no-argument overload, which looks up the form views and attaches the
		// listeners.
		init();
	}
	/**
	 * 初始化控件
	 * */
	private void init(){
		//用户名
		et_username = (AutoCompleteTextView)findViewById(R.id.et_username);
		//验证码
		et_message = (EditText)findViewById(R.id.et_message);
		//密码
		et_password = (EditText)findViewById(R.id.et_password);
		//再次输入密码
		et_password_again = (EditText)findViewById(R.id.et_password_again);
		//注册
		btn_register = (Button)findViewById(R.id.btn_register);
		//已经有了账号，点击去登录
		btn_have_account = (Button)findViewById(R.id.btn_have_account);
		//如果已经有了账号，点击登录
		btn_have_account.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//进入登录Activity
				UIHelper.showLoginActivity(getApplicationContext());
			}
			
		});
		btn_verification = (Button)findViewById(R.id.btn_verification);
		btn_verification.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// && short-circuits, so during a countdown verifyInput is not even called and no
				// validation toast appears.
				if(clickAgain && verifyInput()){
					btn_verification.setBackgroundColor(getResources().getColor(R.color.gray));
					setTimer();
					// A reply without "error_code" goes to verifySuccess, and otherwise its
					// "error_message" is toasted. Transport failures are ignored.
					ChApi.sendVerifyCode(et_username.getText().toString(),1,new AsyncHttpResponseHandler(){
						
						@Override
						public void onFailure(int arg0, Header[] arg1,
								byte[] arg2, Throwable arg3) {
						}

						@Override
						public void onSuccess(int arg0, Header[] arg1,
								byte[] resData) {
							try {
								JSONObject resJSON = new JSONObject(new String(resData));
								if(!resJSON.has("error_code")){
									verifySuccess(resData);
								}else{
									DialogUtils.toast(getApplicationContext(),resJSON.getString("error_message"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
					
			}
			
		});
		btn_register.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				if (registerVerifyInput()) {
					try {
						// The password is replaced by its MD5 hex digest before sending. If the
						// digest helper throws NoSuchAlgorithmException, the catch below runs and
						// no request is made.
						ChApi.register(et_username.getText().toString(), 
								et_message.getText().toString(), 
								MD5.getMD5ToHexString(et_password.getText().toString()),
								new AsyncHttpResponseHandler(){

									@Override
									public void onFailure(int arg0, Header[] arg1,
											byte[] arg2, Throwable arg3) {
									}

									@Override
									public void onSuccess(int arg0, Header[] arg1,
											byte[] resData) {
										try {
											JSONObject resJSON = new JSONObject(new String(resData));
											if(!resJSON.has("error_code")){
												//注册成功
												//跳转到登录页面
												UIHelper.showLoginActivity(getApplicationContext());
												finish();
											}else{
												//注册失败的处理
												DialogUtils.toast(getApplicationContext(),resJSON.getString("error_message"));
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
						});
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
				}
			}
		
		});
		
	}
	/**
	 * Parses the reply again and toasts reg_msg_verify_fail only when it contains "error_code".
	 */
	private void verifySuccess(byte[] resData){
		try {
			JSONObject resJSON = new JSONObject(new String(resData));
			if(resJSON.has("error_code")){
				//发送失败
				DialogUtils.toast(getApplicationContext(),
						getResources().getString(R.string.reg_msg_verify_fail));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 定时器
	 * */
	public void setTimer(){
		// Each countdown gets a new Timer. clickAgain is cleared before scheduling, so the click
		// handler refuses further taps from the moment the countdown starts.
		timer = new Timer();
		clickAgain = false;
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				// Trace: with delay 0 and period 1000 ms, the ticks at 0 s through 9 s show 10
				// down to 1. The tick at 10 s finds 0, so it cancels the timer, re-enables clicks
				// and restores the button's text and background.
				if(timer_count == 0){
					//清除
					timer.cancel();
					//让用户可以继续点击
					clickAgain = true;
					//恢复10
					timer_count = 10;
					//更新Button上的文字
					runOnUiThread(new Runnable(){
						public void run() {
							btn_verification.setText(res.getString(R.string.reg_button_message));
							btn_verification.setBackgroundResource(R.drawable.btn_verification_code);
						}
					});
				}else{
					// Counted down here, on the timer's thread, so that each tick sees the last one.
					final int count = timer_count--;
					runOnUiThread(new Runnable(){
						public void run() {
							btn_verification.setText("等待"+count+"秒");
							btn_verification.setBackgroundColor(res.getColor(R.color.gray2));
						}
					});
					
				}
			}
			
		}, 0, 1000);
		
	}
	/**
	 * 验证用户名（手机号）是否正确
	 */
	private boolean verifyInput(){
		// Shows a toast explaining any rejection. It returns true only for a non-empty number that
		// ValidateUtils.Mobile accepts.
		boolean result = false;
		String strNumber = et_username.getText().toString();
		if(strNumber.isEmpty()){
			DialogUtils.toast(getApplicationContext(),getResources().getString(R.string.login_msg_no_username));
		}else{
			//输入了就要验证
			if(!ValidateUtils.Mobile(strNumber)){
				//格式不对
				DialogUtils.toast(getApplicationContext(),getResources().getString(R.string.login_msg_username_not_right));
			}else{
				result = true;
			}
		}
		return result;
	}
	/**
	 * 验证用户名，手机验证码，密码，确认密码 业务逻辑是否正确
	 */
	private boolean registerVerifyInput(){
		boolean result = false;
		// The mobile number is checked first, so an invalid number gives only that toast and the
		// remaining fields are not examined.
		if(verifyInput()){
			String message = et_message.getText().toString();
			String password = et_password.getText().toString();
			String password_again = et_password_again.getText().toString();
			
			// The single | evaluates all three isEmpty calls and gives the same result as ||. Any
			// empty field produces one shared toast. The match check runs only when all three are
			// filled, so "abc123" against "abc124" gives the mismatch toast.
			if(message.isEmpty()|password.isEmpty()|password_again.isEmpty()){
				//有任意一项为空
				DialogUtils.toast(getApplicationContext(),getResources().getString(R.string.reg_msg_empty));
			}else if(!password.equals(password_again)){
				//密码不一致  请从新输入(提示语)
				DialogUtils.toast(getApplicationContext(),getResources().getString(R.string.reg_msg_password_disaccord));
			}else{
				//验证成功
				result = true;
			}
		}
		return result;
	}

}
