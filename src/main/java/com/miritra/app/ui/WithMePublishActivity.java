/*
 * Shows a form for publishing an entry with a name, a start city, a destination, a people count, a
 * phone number, a WeChat-style contact field, a start date and an optional picture, then sends it
 * to the server. Picking a picture uploads it right away, and the server's returned path is kept
 * in imageUrlLoad. Choosing a city from a dialog stores its code in city. publish() reads both
 * fields later, so a picture is only included if its upload succeeded before the publish button is
 * pressed; otherwise an empty string is sent.
 */
package com.miritra.app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.AppConfig;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.util.ImageUtils;
import com.miritra.app.util.ValidateUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WithMePublishActivity extends BaseActivity {
	private RelativeLayout rl_picture_add = null;
	private ImageView iv_picture_add = null;
	private RelativeLayout rl_start_time = null;
	private TextView tv_start_time = null;
	private EditText et_name = null;
	private TextView et_start_position = null;
	private EditText et_end_position = null;
	private EditText et_people_num = null;
	private EditText et_phone = null;
	private EditText et_wx = null;
	private Button btn_publish = null;
	
	/**
	 * Both request codes launch the same picker intent, and onActivityResult never checks which
	 * code came back, so they only separate the two launch paths.
	 */
	private int SELECT_PIC_KITKAT = 0;
	private int SELECT_PIC = 1;
	
	/**
	 * imageUrlLoad keeps the path exactly as the server returned it and is what publish() sends;
	 * imageUrl prefixes it with AppConfig.DEFAULT_IMAGE_PATH and is used only to show the preview.
	 */
	private String imageUrl = "";
	private String imageUrlLoad = "";
	/**
	 * Holds the "value" entry looked up in DataCache.LIST_CITY for the chosen label, not the label
	 * the user sees; it stays empty until a city is picked.
	 */
	private String city = "";
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_with_me_publish;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// 设置Header
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.withme_publish_actionbar_title));
	
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		et_name = (EditText) findViewById(R.id.et_name);
		// The start position is a plain TextView rather than free text, so it can only be filled
		// through the city dialog.
		et_start_position = (TextView) findViewById(R.id.et_start_position);
		et_start_position.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialogCity();
			}
		});
		et_end_position = (EditText) findViewById(R.id.et_end_position);
		et_people_num = (EditText) findViewById(R.id.et_people_num);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_wx = (EditText) findViewById(R.id.et_wx);

		iv_picture_add = (ImageView) findViewById(R.id.iv_picture_add);
		// 图片事件
		rl_picture_add = (RelativeLayout) findViewById(R.id.rl_picture_add);
		rl_picture_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/jpeg");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					startActivityForResult(intent, SELECT_PIC_KITKAT);
				} else {
					startActivityForResult(intent, SELECT_PIC);
				}
			}
		});
		
		// 出发日期
		tv_start_time = (TextView) findViewById(R.id.tv_start_time);
		rl_start_time = (RelativeLayout) findViewById(R.id.rl_start_time);
		rl_start_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The picker reports months from zero, hence the +1; nothing is
						// zero-padded, so year Y, monthOfYear 2 and day 5 give "Y-3-5".
						String date = new StringBuilder().append(year).append("-").append(monthOfYear + 1)
								.append("-").append(dayOfMonth).toString();
						tv_start_time.setText(date);
					}
				});
			}
		});
		
		btn_publish = (Button) findViewById(R.id.btn_publish);
		btn_publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publish();
			}
		});
	}
	
	private void showDateDialog(DatePickerDialog.OnDateSetListener Datelistener) {
		// The dialog opens on today's date taken from the device calendar.
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		new DatePickerDialog(this, Datelistener, mYear, mMonth, mDay).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful picks are handled: the content Uri is resolved to a file path, encoded
		// as Base64 and uploaded under the fixed name "IMAGENAME".
		if (resultCode == RESULT_OK) {
			final Uri selectedImage = data.getData();
			String picBase64 = ImageUtils.picToBase64String(SelectPicUtils.getPath(getApplicationContext(),selectedImage));
			
			try {
				ChApi.uploadPic(getApplicationContext(), DataCache.token, "IMAGENAME", picBase64, new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							JSONObject object = new JSONObject(new String(responseBody));
							// Only a "state" of "success" counts as an upload; the preview then
							// loads the full URL and falls back to the campsite drawable if
							// loading fails.
							if (object.getString("state").equals("success")) {
								imageUrlLoad = object.getString("url");
								imageUrl = AppConfig.DEFAULT_IMAGE_PATH + object.getString("url");
								Picasso picasso = Picasso.with(getApplicationContext());
								RequestCreator rc = picasso.load(imageUrl);
								rc.error(R.drawable.campsite);
								rc.into(iv_picture_add);
							} else {
								hideWaitDialog();
								DialogUtils.toast(getApplicationContext(), "图片上传失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// The finally block hides the wait dialog even when the response isn't
							// valid JSON, so the spinner can't be left on screen.
							hideWaitDialog();
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						hideWaitDialog();
						DialogUtils.toast(getApplicationContext(), error.getMessage());
					}
				});
			} catch (UnsupportedEncodingException | JSONException e1) {
				e1.printStackTrace();
			}
			
			super.onActivityResult(requestCode, resultCode, data);
			
			// The wait dialog is shown after the request is queued; the asynchronous callbacks
			// above are what hide it again.
			showWaitDialog();
		}
	}
	
	private void showDialogCity() {
		// The array keeps the order of LIST_CITY_CONTENT, so "which" indexes straight into it, and
		// the chosen label is then the key into the LIST_CITY map.
		final String[] items = DataCache.LIST_CITY_CONTENT.toArray(new String[DataCache.LIST_CITY_CONTENT.size()]);
		new AlertDialog.Builder(this).setTitle("请点击选择地点") // 设置标题
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						city = DataCache.LIST_CITY.get(items[which]).get("value");
						et_start_position.setText(items[which]);
					}
				}).show();
	}
	
	private void publish() {
		String name = et_name.getText().toString();
		// The start point sent is the stored city code, not the text shown in et_start_position.
		String start = city;
		String end = et_end_position.getText().toString();
		String num = et_people_num.getText().toString();
		String phone = et_phone.getText().toString();
		String wx = et_wx.getText().toString();
		String time = tv_start_time.getText().toString();
		String pic = imageUrlLoad;
		
		
		// Checks run in order, people count first and then phone, and only the first failure is
		// shown; name, destination and date are not checked here.
		if (!ValidateUtils.Integer(num)) {
			DialogUtils.toast(getApplicationContext(), "人数必须是整数");
		} else if (!ValidateUtils.Mobile(phone)) {
			DialogUtils.toast(getApplicationContext(), "手好号码不对");
		} else {
			try {
				ChApi.publishWithMe(getApplicationContext(), DataCache.token, name, pic, start,end,time,num,phone,wx,new AsyncHttpResponseHandler(){

					@Override
					public void onSuccess(int i, org.apache.http.Header[] headers, byte[] bytes) {
						try {
							JSONObject object = new JSONObject(new String(bytes));
							// On success the app opens the listing screen through UIHelper and
							// closes this form; on a "state" other than "success" the form stays
							// open so the user can retry.
							if (object.getString("state").equals("success")) {
								DialogUtils.toast(getApplicationContext(), "发布成功");
								UIHelper.showWithMeActivity(getApplicationContext());
								finish();
							} else {
								DialogUtils.toast(getApplicationContext(), "发布失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int i, org.apache.http.Header[] headers, byte[] bytes, Throwable throwable) {
						// A network or HTTP failure only shows the error message; the form keeps
						// its contents.
						DialogUtils.toast(getApplicationContext(), throwable.getMessage());
					}
				});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
}
