/*
 * Shows the details of one order. init reads the "order_id" extra, binds the text views and then
 * calls initDatas. initDatas sends ChApi.getOrderDetail with that id and DataCache.token. The
 * asynchronous callback then fills the views from the first entry of "order_detail", or shows a
 * toast on failure.
 */
package com.miritra.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailActivity extends BaseActivity {
	private TextView tv_mate = null;
	private TextView tv_start_date = null;
	private TextView tv_end_date = null;
	private TextView tv_aviable_count = null;
	private TextView tv_house_count = null;
	private TextView tv_total_value = null;
	private TextView tv_person_mobile = null;
	private TextView tv_person_name = null;

	/**
	 * Replaced in init by the intent extra. This becomes null when no "order_id" extra was given,
	 * and it is sent to the server as it is.
	 */
	private String order_id = "";

	@Override
	protected int getLayoutId() {
		return R.layout.activity_service_detail;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(
				R.string.service_detail_actionbar_title));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish() ends only this activity and returns to whichever screen started it.
				finish();
			}
		});

		order_id = getIntent().getStringExtra("order_id");

		tv_mate = (TextView) findViewById(R.id.tv_mate);
		tv_start_date = (TextView) findViewById(R.id.tv_start_date);
		tv_end_date = (TextView) findViewById(R.id.tv_end_date);
		tv_house_count = (TextView) findViewById(R.id.tv_house_count);
		tv_total_value = (TextView) findViewById(R.id.tv_total_value);
		tv_person_mobile = (TextView) findViewById(R.id.tv_person_mobile);
		tv_person_name = (TextView) findViewById(R.id.tv_person_name);

		// Must run after every findViewById above, because the callback writes into those fields.
		initDatas();
	}

	private void initDatas() {
		ChApi.getOrderDetail(order_id, DataCache.token,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On a network failure the views keep the text from the layout.
						DialogUtils.toast(getApplicationContext(), "获取数据失败");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							JSONObject object = new JSONObject(new String(
									responseBody));
							// Only "success" fills the views. A reply without "state" throws
							// JSONException, which is logged and reported, and the views stay blank.
							if (object.getString("state").equals("success")) {
								// Only the first element of "order_detail" is used. An empty array
								// throws, and the views stay blank but for the failure toast.
								JSONObject o = object.getJSONArray(
										"order_detail").getJSONObject(0);
								// Joins the camp name and service name with one space into a
								// single line.
								tv_mate.setText(o.getString("camp_name") + " "
										+ o.getString("service_name"));
								tv_start_date.setText(o.getString("start_time"));
								tv_end_date.setText(o.getString("end_time"));
								tv_house_count.setText(o.getString("count"));
								tv_total_value.setText(o.getString("price"));
								tv_person_mobile
										.setText(o.getString("contact_tel"));
								tv_person_name.setText(o.getString("contact"));
							} else {
								// A reply that is not a success and has no "error_message" throws
								// here instead. The catch below handles it and shows the generic
								// failure toast.
								DialogUtils.toast(getApplicationContext(),
										object.getString("error_message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							DialogUtils.toast(getApplicationContext(), "获取数据失败");
						}
					}
				});

	}

}
