/*
 * Login screen. The form checks the phone-number username and the password locally, then sends
 * ChApi.login the username, a millisecond timestamp and an MD5 signature built from that timestamp
 * and the password. A success reply stores the token, its expiry and the phone in the userInfo
 * preferences, in DataCache and in AppContext, then requests the index screen and closes this one.
 * Every other outcome shows a toast. A wait dialog covers the request and is hidden on every
 * response path.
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
import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.util.MD5;
import com.miritra.app.util.ValidateUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    Button btn_register = null;
    Button btn_not_login = null;
    Button btn_login = null;
    EditText et_username = null;
    EditText et_password = null;
    /**
     * Private userInfo preferences, opened in init and written only after a successful login.
     */
    private SharedPreferences sp = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        // The back button stays hidden here, whereas the join and like screens show theirs.
        btn_back.setVisibility(View.GONE);
        TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
        tv_actionbar_title.setText(getResources().getString(R.string.login_actionbar_title));
        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);

        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        btn_register = (Button) findViewById(R.id.btn_register);
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showRegisterActivity(getApplicationContext());
            }
        });

        btn_not_login = (Button) findViewById(R.id.btn_not_login);
        btn_not_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showGetBackPasswordActivity(getApplicationContext());
            }
        });

        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = et_username.getText().toString();
                String password = et_password.getText().toString();

                // Checks run in this order and stop at the first failure: empty username, a
                // username that fails ValidateUtils.Mobile, then an empty password. The password
                // format is not checked.
                if (username.isEmpty()) {
                    DialogUtils.toast(getApplicationContext(), getResources().getString(R.string.login_msg_no_username));
                    return;
                }

                if (!ValidateUtils.Mobile(username)) {
                    DialogUtils.toast(getApplicationContext(), getResources().getString(R.string.login_msg_username_not_right));
                    return;
                }

                if (password.isEmpty()) {
                    DialogUtils.toast(getApplicationContext(), getResources().getString(R.string.login_msg_no_password));
                    return;
                }
                // Shown only after validation passes, so the early returns never leave a dialog
                // open.
                showWaitDialog();

                long timestamp = System.currentTimeMillis();
                String sign = null;
                try {
                    // The timestamp's decimal string and the password are each hashed, their two
                    // hex digests are concatenated, and that text is hashed again. The plain
                    // password is therefore not among the login arguments.
                    String timestampMd5 = MD5.getMD5ToHexString(String.valueOf(timestamp));
                    String passwordMd5 = MD5.getMD5ToHexString(password);
                    sign = MD5.getMD5ToHexString(timestampMd5 + passwordMd5);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }

                ChApi.login(getApplicationContext(), username, timestamp, sign, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            JSONObject object = new JSONObject(new String(responseBody));
                            if (object.getString("state").equals("success")) {
                                // The token is written both to preferences and to DataCache.token,
                                // which LikeActivity reads for its requests.
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("token", object.getString("token"));
                                DataCache.token = object.getString("token");
                                editor.putString("expire_time", object.getString("token_expire_time"));
                                editor.putString("phone", et_username.getText().toString());
                                AppContext.getInstance().setMobile(et_username.getText().toString());
                                // commit writes synchronously, so the preferences are saved before
                                // the index screen is requested.
                                editor.commit();
                                UIHelper.showIndexActivity(getApplicationContext());
                                finish();
                            } else {
                                DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DialogUtils.toast(getApplicationContext(), "登录失败，请稍后重试");
                        } finally {
                            // Hides the dialog on success, on an error state and on unparseable
                            // JSON alike.
                            hideWaitDialog();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Transport or HTTP failures skip parsing and show login_msg_fail.
                        hideWaitDialog();
                        DialogUtils.toast(getApplicationContext(), getResources().getString(R.string.login_msg_fail));
                    }
                });
            }
        });
    }
}
