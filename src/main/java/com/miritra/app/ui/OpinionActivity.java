/*
 * Sends the feedback text. submit trims it, stops with a prompt when it is empty, and calls
 * ChApi.feedback with DataCache.token. The reply's "state" picks between a thank-you toast that
 * closes the screen and a toast of the server's error_message. A network failure shows a fixed
 * message and keeps the text.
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
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈: the text goes to feedback; the screen closes on success.
 */
public class OpinionActivity extends BaseActivity {
	private EditText et_opinion = null;
	private Button btn_submit = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_opinion;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.opinion_actionbar_title));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		et_opinion = (EditText) findViewById(R.id.et_opinion);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		String content = et_opinion.getText().toString().trim();
		// Input of only spaces is empty after trim and is never sent.
		if (content.isEmpty()) {
			DialogUtils.toast(getApplicationContext(), "请输入您的意见或建议");
			return;
		}
		// If ChApi.feedback throws either of the exceptions caught below, it is only logged and
		// the user sees no message.
		try {
			ChApi.feedback(getApplicationContext(), DataCache.token, content, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						JSONObject object = new JSONObject(new String(responseBody));
						if (object.getString("state").equals("success")) {
							DialogUtils.toast(getApplicationContext(), "提交成功，感谢您的反馈");
							// The screen closes only on success, so the typed text stays after any
							// failure.
							finish();
						} else {
							DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					DialogUtils.toast(getApplicationContext(), "网络连接失败，请稍后重试");
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
