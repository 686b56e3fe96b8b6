/*
 * Resets a forgotten password in two steps. First, the verification button checks the mobile
 * number, greys itself, starts a ten-second countdown and asks the server to send a code. Then the
 * register button checks the code and passwords before sending the code, the MD5 hex of the new
 * password and the mobile number. clickAgain and timer_count are shared between the click handler
 * on the UI thread and the Timer thread, which restores the button when the count reaches zero. A
 * successful reset opens the login screen and closes this activity.
 */
package com.miritra.app.ui;

import android.os.Bundle;
import android.view.View;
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

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBackPasswordActivity extends BaseActivity {

	AutoCompleteTextView et_username = null;
	EditText et_message = null;
	EditText et_password = null;
	EditText et_password_again = null;
	Button btn_verification = null;
	Button btn_register = null;
	Button btn_have_account = null;

	Timer timer = null;
	/**
	 * Seconds shown in the countdown; the timer thread decrements it and sets it back to 10 when
	 * the countdown ends.
	 */
	int timer_count = 10;
	boolean clickAgain = true;// 倒计时内是否可以再次点击获取验证码

	@Override
	protected int getLayoutId() {
		return R.layout.activity_get_back_password;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.title_activity_get_back_password));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The framework hook hands off to the no-argument init below, which finds the form views
		// and wires their listeners.
		init();
	}

	private void init() {
		et_username = (AutoCompleteTextView) findViewById(R.id.et_username);
		et_message = (EditText) findViewById(R.id.et_message);
		et_password = (EditText) findViewById(R.id.et_password);
		et_password_again = (EditText) findViewById(R.id.et_password_again);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_have_account = (Button) findViewById(R.id.btn_have_account);
		// Opens the login screen without finishing this activity.
		btn_have_account.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.showLoginActivity(getApplicationContext());
			}
		});

		// 获取验证码
		btn_verification = (Button) findViewById(R.id.btn_verification);
		btn_verification.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While a countdown runs, clickAgain is false and taps do nothing; it is cleared
				// before the request and set again only by the timer at zero.
				if (clickAgain) {
					if (verifyInput()) {
						btn_verification.setBackgroundColor(getResources().getColor(R.color.gray));// 按钮灰色
						clickAgain = false;
						setTimer();
						// A reply without error_code counts as the code having been sent;
						// otherwise the server's message is shown.
						ChApi.sendVerifyCode(et_username.getText().toString(), 2, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
								try {
									JSONObject object = new JSONObject(new String(arg2));
									if (!object.has("error_code")) {
										verifySuccess(arg2);
									} else {
										DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// Transport failures show nothing here, and the countdown keeps
							// running, so the user can ask again only after it ends.
							@Override
							public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
							}
						});
					}
				}
			}
		});

		// 提交验证码并修改密码
		btn_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// registerVerifyInput repeats the mobile check before checking the code and
				// password fields.
				if (registerVerifyInput()) {
					try {
						// The old password is the empty string and the SMS code goes as typed;
						// only the new password is MD5-hashed.
						ChApi.updatePassword("", et_message.getText().toString(), MD5.getMD5ToHexString(et_password.getText().toString()),
								et_username.getText().toString(), new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
										try {
											JSONObject object = new JSONObject(new String(arg2));
											if (object.getString("state").equals("success")) {
												UIHelper.showLoginActivity(getApplicationContext());
												finish();
											} else {
												DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
										DialogUtils.toast(getApplicationContext(), getResources().getString(R.string.login_msg_fail));
									}
								});
					} catch (UnsupportedEncodingException | NoSuchAlgorithmException | JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Re-parses the reply and shows the verify-fail toast only when error_code is present; the
	 * caller above already requires its absence, so it returns at once.
	 */
	private void verifySuccess(byte[] arg2) {
		try {
			JSONObject object = new JSONObject(new String(arg2));
			if (!object.has("error_code")) {
				return;
			} else {
				DialogUtils.toast(getApplicationContext(), getResources().getString(R.string.reg_msg_verify_fail));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 验证码延迟倒计时
	public void setTimer() {
		// Ticks run at once and then every 1000 ms. The first tick shows 等待10秒, the next ones
		// count 9 down to 1, and the eleventh tick, about ten seconds in, cancels the timer,
		// re-enables clicks and restores the button.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (timer_count == 0) {
					timer.cancel();
					clickAgain = true;
					timer_count = 10;
					// Views may only be touched on the UI thread, so both branches post their
					// button updates through runOnUiThread.
					runOnUiThread(new Runnable() {// UI thread
						@Override
						public void run() {
							btn_verification.setText(res.getString(R.string.reg_button_message));
							btn_verification.setBackgroundResource(R.drawable.btn_verification_code);
						}
					});
				} else {
					// Counted down here, on the timer's thread, so that each tick sees the last one.
					final int count = timer_count--;
					runOnUiThread(new Runnable() {// UI thread
						@Override
						public void run() {
							btn_verification.setText("等待" + count + "秒");
							btn_verification.setBackgroundColor(res.getColor(R.color.gray2));// 按钮变灰
						}
					});
				}
			}
		}, 0, 1000);
	}

	/**
	 * Empty input and numbers rejected by ValidateUtils.Mobile each get their own toast and return
	 * false.
	 */
	private boolean verifyInput() {
		boolean next = false;
		// 判断手机号
		String username = et_username.getText().toString();
		if (username.isEmpty()) {
			DialogUtils.toast(getApplicationContext(), getResources().getString(R.string.login_msg_no_username));
		} else if (!ValidateUtils.Mobile(username)) {
			DialogUtils.toast(getApplicationContext(), getResources().getString(R.string.login_msg_username_not_right));
		} else {
			next = true;
		}
		return next;
	}

	private boolean registerVerifyInput() {
		boolean next = false;
		if (verifyInput()) {
			// 重置密码
			String msg = et_message.getText().toString();
			String psw = et_password.getText().toString();
			String psw_again = et_password_again.getText().toString();
			// The non-short-circuit | evaluates all three checks and gives the same result as ||,
			// so any blank field stops submission.
			if (msg.isEmpty() | psw.isEmpty() | psw_again.isEmpty()) {
				DialogUtils.toast(getApplicationContext(), getResources().getString(R.string.reg_msg_empty));
			} else if (!psw.equals(psw_again)) {
				DialogUtils.toast(getApplicationContext(), getResources().getString(R.string.reg_msg_password_disaccord));
			} else {
				next = true;
			}
		}
		return next;
	}
}
