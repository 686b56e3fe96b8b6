/*
 * Lets a signed-in user change their password. The submit handler reads the old, new and repeated
 * passwords and checks that new and repeat match. It then sends MD5 hex digests of the old and new
 * passwords, together with the mobile number held by AppContext. The asynchronous reply either
 * sends the user to the login screen and closes this activity, or shows the server's error
 * message.
 */
package com.miritra.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miritra.app.AppContext;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.util.MD5;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
	Button btn_submit = null;
	EditText et_old = null;
	EditText et_new = null;
	EditText et_again = null;

	private SharedPreferences sp = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_change_password;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.change_password_actionbar_title));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		btn_submit = (Button) findViewById(R.id.btn_submit);
		et_old = (EditText) findViewById(R.id.et_old);
		et_new = (EditText) findViewById(R.id.et_new);
		et_again = (EditText) findViewById(R.id.et_again);

		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String oldpwd = et_old.getText().toString();
				String newpwd = et_new.getText().toString();
				String againpwd = et_again.getText().toString();
				// Only new and repeat are compared; empty fields are not rejected here, so two
				// blank entries that match still go to the server.
				if (!newpwd.equals(againpwd)) {
					DialogUtils.toast(getApplicationContext(), "密码不匹配，请重新输入");
				} else {
					try {
						// Both passwords are passed as MD5 hex strings, and the second argument is
						// the empty string, in the slot where GetBackPasswordActivity passes the
						// SMS code.
						ChApi.updatePassword(MD5.getMD5ToHexString(oldpwd), "", MD5.getMD5ToHexString(newpwd), AppContext.getInstance().getMobile(), new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
								try {
									JSONObject object = new JSONObject(new String(arg2));
									// A state of success sends the user to log in again and closes
									// this screen; any other state shows the server's
									// error_message.
									if (object.getString("state").equals("success")) {
										DialogUtils.toast(getApplicationContext(), "修改密码成功");
										UIHelper.showLoginActivity(getApplicationContext());
										finish();
									} else {
										DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
									}
								} catch (JSONException e) {
									// A body that is not valid JSON, or that lacks state, is only
									// logged, and the user sees no message.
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
}
