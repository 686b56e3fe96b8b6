/*
 * Adds one resident. submit trims both fields, rejects empty ones, checks the mobile with
 * ValidateUtils.Mobile, then sends name and mobile with DataCache.token. A "success" reply shows a
 * toast and closes the screen. Any other state shows error_message, and a network failure a fixed
 * message; in both cases the form stays filled for another try.
 */
package com.miritra.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.util.ValidateUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加常住人: name and mobile through add_checkin; back to the list (which reloads) on success.
 */
public class LongStayAddActivity extends BaseActivity {
	private EditText et_name = null;
	private EditText et_mobile = null;
	private Button btn_submit = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_long_stay_add;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.long_stay_add_actionbar_title));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		et_name = (EditText) findViewById(R.id.et_name);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		String name = et_name.getText().toString().trim();
		String mobile = et_mobile.getText().toString().trim();
		// Trimming first means a field that holds only spaces counts as empty.
		if (name.isEmpty() || mobile.isEmpty()) {
			DialogUtils.toast(getApplicationContext(), getResources().getString(R.string.reg_msg_empty));
			return;
		}
		// Runs only on non-empty input, so the empty-field message comes before the format
		// message.
		if (!ValidateUtils.Mobile(mobile)) {
			DialogUtils.toast(getApplicationContext(), getResources().getString(R.string.login_msg_username_not_right));
			return;
		}
		ChApi.addLongPersonActivity(DataCache.token, name, mobile, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					if (object.getString("state").equals("success")) {
						DialogUtils.toast(getApplicationContext(), "添加成功");
						// Closing returns to LongStayActivity, whose onResume reloads the list
						// with the new resident.
						finish();
					} else {
						DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
					}
				} catch (JSONException e) {
					// A reply that is not JSON or has no "state" is only logged, and the screen
					// stays open.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DialogUtils.toast(getApplicationContext(), "网络连接失败，请稍后重试");
			}
		});
	}
}
