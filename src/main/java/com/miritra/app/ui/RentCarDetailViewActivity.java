/*
 * Loads one rental order from the server by the order_id passed in the intent, fills the detail
 * views, and lets the user pay for it. The submit button either starts payment when the order's
 * state is "1", or replaces DataCache.RENT_CAR_BEAN with a new bean, opens the rent-car screen and
 * closes this one. Payment goes through several steps: getPayParams fetches and URL-decodes the
 * pay string, and sendPayInfo runs the Alipay PayTask on a background thread. That result is
 * posted to mHandler on the UI thread, which shows a toast and calls getServiceResultInfo to have
 * the server verify the result. The state field is shared between the detail load and the button,
 * so it stays empty until initDatas succeeds.
 */
package com.miritra.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.miritra.app.DataCache;
import com.miritra.app.AppConfig;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.bean.RentCarBean;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DateUtils;
import com.miritra.app.util.DialogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RentCarDetailViewActivity extends BaseActivity {

	/**
	 * Parses the server's start_date and end_date strings, which must match yyyy-MM-dd.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat format1 = new SimpleDateFormat("MM-dd");
	
	LinearLayout ll_get = null;
	LinearLayout ll_back = null;
	Button btn_submit = null;
	
	/**
	 * Set from the intent extra in init(Bundle) and sent with the detail, pay-parameter and
	 * verification requests.
	 */
	String order_id = "";
	
	ImageView img_main = null;
	TextView tv_title = null;
	TextView tv_rentcar_displacement = null;
	TextView tv_driverLicense = null;
	TextView tv_type = null;
	TextView tv_ridership = null;
	TextView tv_price = null;
	TextView tv_get_date = null;
	TextView tv_back_date = null;
	TextView tv_day_num = null;
	TextView tv_get_store = null;
	TextView tv_back_store = null;
	TextView et_rent_car_remark = null;
	
	/**
	 * Holds the order's state string from the detail response; a tap before the detail has loaded
	 * sees the empty string and takes the non-payment branch.
	 */
	String state = "";
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_rentcar_detail_view;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton)this.findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView)findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(this.getResources().getString(R.string.rentcar_detail_view_actionbar_title));
		
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish(); // 返回按钮
			}
		});	
		
		// Read before init() runs, because init() ends by calling initDatas(), which sends
		// order_id straight away.
		order_id = getIntent().getStringExtra("order_id");		
		
		init();
		
	}
	
	private void init(){
		img_main = (ImageView)findViewById(R.id.img_rentcar_main);
		tv_title = (TextView)findViewById(R.id.tv_rentcar_title);
		tv_rentcar_displacement = (TextView)findViewById(R.id.tv_rentcar_displacement);
		tv_driverLicense = (TextView)findViewById(R.id.tv_rentcar_driverLicense);
		tv_type = (TextView)findViewById(R.id.tv_rentcar_type);
		tv_ridership = (TextView)findViewById(R.id.tv_rentcar_ridership);
		tv_price = (TextView)findViewById(R.id.tv_total_price);
		tv_get_date = (TextView)findViewById(R.id.tv_get_date);
		tv_back_date = (TextView)findViewById(R.id.tv_back_date);
		tv_day_num = (TextView)findViewById(R.id.tv_day_num);
		tv_get_store= (TextView)findViewById(R.id.tv_get_store);
		tv_back_store = (TextView)findViewById(R.id.tv_back_store);
		et_rent_car_remark = (TextView)findViewById(R.id.et_rent_car_remark);
		
		btn_submit = (Button)findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the exact string "1" starts payment; any other value, including the empty
				// initial one, resets the cached rent-car bean and sends the user back to the
				// rent-car screen.
				if(state.equals("1")){
					getPayParams(); // 获取支付参数
				}else{
					DataCache.RENT_CAR_BEAN = new RentCarBean();
					UIHelper.showRentCarActivity(getApplicationContext());
					finish();
				}
				
			}
		});
		
		initDatas();		
	}
	
	private void initDatas(){
		ChApi.getOrderDetail(order_id,DataCache.token, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					if(object.getString("state").equals("success")){
						// Only the first element of order_detail is shown; any further elements
						// are ignored.
						JSONObject o = object.getJSONArray("order_detail").getJSONObject(0);
						Picasso picasso = Picasso.with(getApplicationContext());
						RequestCreator rc = picasso
								.load(AppConfig.DEFAULT_IMAGE_PATH + o.getString("thumbnail"));
						rc.error(R.drawable.campsite);
						rc.into(img_main);
						
						//数据赋值
						tv_title.setText(o.getString("brand") + " " + o.getString("base_type"));
						tv_rentcar_displacement.setText(o.getString("gear"));
						tv_driverLicense.setText(o.getString("driver_license"));
						tv_type.setText(o.getString("type"));
						tv_ridership.setText(o.getString("person_number") + "人");
						tv_price.setText(o.getString("price") + "元");
						Date get_date = null;
						Date back_date = null;
						try {
							get_date = format.parse(o.getString("start_date"));
							back_date = format.parse(o.getString("end_date"));						
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// Date.getMonth() is zero-based, hence the +1, and neither part is
						// zero-padded, so a start date of day 5 in March is shown as "3-5".
						tv_get_date.setText((get_date.getMonth() + 1) + "-" + get_date.getDate());
						tv_back_date.setText((back_date.getMonth() + 1) + "-" + back_date.getDate());
						// The rental day count comes from DateUtils.getGapCount applied to the
						// same two parsed dates.
						tv_day_num.setText(String.valueOf(DateUtils.getGapCount(get_date, back_date)));
						tv_get_store.setText(o.getString("get_camp_name"));
						tv_back_store.setText(o.getString("return_camp_name"));
						et_rent_car_remark.setText("");
						// Stored for the submit button's click handler, which decides between
						// paying and leaving based on it.
						state = o.getString("state");
						
						// For any other state the button keeps the text set in the layout.
						if(state.equals("1")) // 待支付
							btn_submit.setText("立即付款");
						
					}else{
						// The server's own error_message is shown as a toast when state is not
						// "success".
						DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				
			}
		});
	}
	
	private void getPayParams(){
		ChApi.getPayParams(DataCache.token, order_id, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					if(object.getString("state").equals("success")){ // 校验成功
						// The pay string arrives URL-encoded and is decoded as UTF-8 before it is
						// handed to PayTask.
						String params = object.getString("params");
						sendPayInfo(URLDecoder.decode(params, "utf-8"));
					}else{
						DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				DialogUtils.toast(getApplicationContext(), "获取支付参数失败");
			}
		});
	}
	
	/**
	 * PayTask.pay blocks until the payment flow ends, so it runs on a new thread, and the result
	 * is handed back through mHandler because toasts and the follow-up request belong on the UI
	 * thread.
	 */
	private void sendPayInfo(final String pInfo){ // 调用支付宝
		Runnable payRunnable = new Runnable() { 
			 
			@Override 
			public void run() { 
				try {
					// 构造PayTask 对象 
					PayTask alipay = new PayTask(RentCarDetailViewActivity.this); 
					// 调用支付接口 
					Log.d("myTest", pInfo);
					String result = alipay.pay(pInfo, true); 
					
					Message msg = new Message(); 
					// The value 1 is the only one mHandler acts on; any other value falls to its
					// default branch.
					msg.what = 1; 
					msg.obj = result; 
					mHandler.sendMessage(msg); 
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		}; 
	
		// 必须异步调用 
		Thread payThread = new Thread(payRunnable); 
		payThread.start(); 
	}
	
	private void getServiceResultInfo(String resultInfo){ // 获取服务器报道回馈
		// Both the success and failure callbacks hide this dialog again once the server has
		// answered.
		showWaitDialog();
		try {
			// The raw PayTask result is URL-encoded as UTF-8 again so it can travel as a request
			// parameter.
			ChApi.verifyPayResult(getApplicationContext(), DataCache.token, order_id, URLEncoder.encode(resultInfo,"utf-8"), 
					new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					try {
						JSONObject object = new JSONObject(new String(responseBody));
						if(object.getString("state").equals("success")){ // 校验成功
							// Only success equal to 0 counts as paid; a new detail screen for the
							// same order is then opened, and it reloads the order with its updated
							// state.
							if(object.getInt("success") == 0){ // 成功
								UIHelper.showRentCarDetailViewActivity(getApplicationContext(), order_id);
							}
						}else{
							DialogUtils.toast(getApplicationContext(), "服务器同步失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reached after the catch as well, so the dialog is hidden even when the
					// response cannot be parsed.
					hideWaitDialog();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					DialogUtils.toast(getApplicationContext(), "服务器同步失败");
					hideWaitDialog();
				}
			});
		} catch (UnsupportedEncodingException | JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Created during field initialisation on the UI thread, so the Handler binds to the main
	 * Looper and handleMessage runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				PayResult payResult = new PayResult((String) msg.obj);
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// resultStatus 为“9000”代表支付成功，“8000”代表支付结果确认中
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(RentCarDetailViewActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(RentCarDetailViewActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(RentCarDetailViewActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				}
				
				// The server check runs for every result status, not only "9000", so the server
				// decides the final outcome.
				getServiceResultInfo(resultInfo); // 获取服务器支付结果
				break;
			}
			default:
				break;
			}
		};
	};
}
