/*
 * Shows a rental car choice held in DataCache.RENT_CAR_BEAN, with its pickup and return days, day
 * count and total price, and opens Baidu Map on either store's address. Submitting creates the
 * order, then gets the payment parameters. It then runs the Alipay PayTask on a worker thread and
 * hands the result back through mHandler on the main thread, which sends it to the server for
 * verification. The calls form one chain: rentOrder, getPayParams, sendPayInfo, mHandler,
 * getServiceResultInfo. The order_id field carries the order across them; it is set in the first
 * step and read by the later ones.
 */
package com.miritra.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.miritra.app.DataCache;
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
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RentCarDetailActivity extends BaseActivity {
	/**
	 * The message "what" value the pay thread posts; mHandler acts only on this value and ignores
	 * any other.
	 */
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Parses the full yyyy-MM-dd strings in the bean so the day gap between pickup and return can
	 * be computed.
	 */
	SimpleDateFormat format=  new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat format1=  new SimpleDateFormat("MM-dd");
	LinearLayout ll_get=null;
	LinearLayout ll_back=null;
	Button btn_submit=null;
	/**
	 * Stays empty until the order request succeeds; getPayParams and getServiceResultInfo send
	 * whatever it holds at the time.
	 */
	String order_id="";
	@Override
	protected int getLayoutId() {
		return R.layout.activity_rentcar_detail;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back=(ImageButton)findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title=(TextView)findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.rentcar_detail_actionbar_title));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RentCarDetailActivity.this.finish();
			}
		});
		// Runs after the action bar is set up; the no-argument overload fills the page and wires
		// the buttons.
		init();
	}
	private void init(){
		ImageView img_main=(ImageView)findViewById(R.id.img_rentcar_main);
		TextView tv_title=(TextView)findViewById(R.id.tv_rentcar_title);
		TextView tv_rentcar_displacement=(TextView)findViewById(R.id.tv_rentcar_displacement);
		TextView tv_driverLicense=(TextView)findViewById(R.id.tv_rentcar_driverLicense);
		TextView tv_type=(TextView)findViewById(R.id.tv_rentcar_type);
		TextView tv_ridership=(TextView)findViewById(R.id.tv_rentcar_ridership);
		TextView tv_price=(TextView)findViewById(R.id.tv_total_price);
		TextView tv_get_date=(TextView)findViewById(R.id.tv_get_date);
		TextView tv_back_date=(TextView)findViewById(R.id.tv_back_date);
		TextView tv_day_num=(TextView)findViewById(R.id.tv_day_num);
		TextView tv_get_store=(TextView)findViewById(R.id.tv_get_store);
		TextView tv_back_store=(TextView)findViewById(R.id.tv_back_store);
		final EditText et_rent_car_remark=(EditText)findViewById(R.id.et_rent_car_remark);
		// The bean must be filled before this activity starts; it is read once here, while the
		// submit handler reads DataCache again at click time.
		final RentCarBean rentCarItem= DataCache.RENT_CAR_BEAN;
        Picasso picasso = Picasso.with(getApplicationContext());
        RequestCreator rc = picasso.load(rentCarItem.getThumbnail());
        rc.error(R.drawable.campsite);
        rc.into(img_main);
        tv_title.setText(rentCarItem.getName());
        tv_rentcar_displacement.setText(rentCarItem.getGear());
        tv_driverLicense.setText(rentCarItem.getDriverLicence());
        tv_type.setText(rentCarItem.getType());
        tv_ridership.setText(rentCarItem.getPersonNumber() + "人");
        Date get_date=null;
        Date back_date=null;
        // If either string fails to parse, the stack trace is printed and the date stays null;
        // that null is then passed to getGapCount as it is.
        try {
			get_date=format.parse(rentCarItem.getRentCarDate());
			back_date=format.parse(rentCarItem.getReturnCarDate());
		} catch (ParseException e1) {
			e1.printStackTrace();
		}		
        // Splitting on "-" gives year, month and day, so indexes 1 and 2 rebuild "MM-dd" (e.g.
        // "yyyy-05-03" shows "05-03"); the string needs at least three parts.
        tv_get_date.setText(rentCarItem.getRentCarDate().split("-")[1]+"-"+rentCarItem.getRentCarDate().split("-")[2]);
        tv_back_date.setText(rentCarItem.getReturnCarDate().split("-")[1]+"-"+rentCarItem.getReturnCarDate().split("-")[2]);
        int dateNum=DateUtils.getGapCount(get_date,back_date);
        tv_day_num.setText(String.valueOf(dateNum));
        // The total is the exec price parsed as a whole number times the day count, e.g. "300"
        // over 3 days shows "900元"; a non-integer price throws NumberFormatException here.
        tv_price.setText(Integer.valueOf(rentCarItem.getExecPrice())*dateNum+"元");
        tv_get_store.setText(rentCarItem.getRentCarStoreText());
        tv_back_store.setText(rentCarItem.getReturnCarStoreText());
        ll_get=(LinearLayout)findViewById(R.id.ll_3);
        ll_back=(LinearLayout)findViewById(R.id.ll_4);
        ll_get.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent;
				try {
					 // Any failure, including a missing Baidu Map app, ends in the same toast. The
					 // address is encoded, so that "&", "#" or spaces in it stay part of it.
					 intent = Intent.getIntent("intent://map/geocoder?address="+Uri.encode(rentCarItem.getRentCarStoreText())+
							"&src=yourCompanyName|yourAppName#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
					 startActivity(intent); //启动调用
				} catch (URISyntaxException e) {
					e.printStackTrace();
					DialogUtils.toast(getApplicationContext(), "没有百度地图，无法使用");
				}  
				catch (Exception e) {
					DialogUtils.toast(getApplicationContext(), "没有百度地图，无法使用");
				}
			}
		});
        ll_back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent ;
				try {
					// Same map lookup as the pickup row, but for the return store's address.
					intent = Intent.getIntent("intent://map/geocoder?address="+Uri.encode(rentCarItem.getReturnCarStoreText())+
							"&src=yourCompanyName|yourAppName#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
					startActivity(intent); //启动调用
				} catch (URISyntaxException e) {
					e.printStackTrace();
					DialogUtils.toast(getApplicationContext(), "没有百度地图，无法使用");
				} catch (Exception e) {
					DialogUtils.toast(getApplicationContext(), "没有百度地图，无法使用");
				}
				
				
			}
		});
        Button btn_submit=(Button)findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// These values come from DataCache when the button is clicked, not from the bean
				// captured when the page was built.
				String rent_store_id=DataCache.RENT_CAR_BEAN.getRentCarStore();
				String return_store_id=DataCache.RENT_CAR_BEAN.getReturnCarStore();
				String start_date=DataCache.RENT_CAR_BEAN.getRentCarDate();
				String end_date=DataCache.RENT_CAR_BEAN.getReturnCarDate();
				String vehicle_id=DataCache.RENT_CAR_BEAN.getId();
				// Each order is for one vehicle; the count is fixed and not taken from the page.
				int rent_number=1;
				ChApi.rentOrder(rent_store_id, return_store_id, start_date, end_date, vehicle_id, "0", DataCache.token, rent_number, new AsyncHttpResponseHandler() {					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						JSONObject object;
						try {
							// The body is decoded with the platform default charset before being
							// parsed as JSON.
							object = new JSONObject(new String(responseBody));
							if(object.getString("state").equals("success")){								
								// The order id is kept both in the field, for the payment and
								// verification calls, and in the cached bean. The remark is read
								// when the response arrives, not when the button was clicked.
								order_id=object.getString("order_id");
								DialogUtils.toast(getApplicationContext(), "订单保存成功");
								DataCache.RENT_CAR_BEAN.setOrderId(order_id);
								DataCache.RENT_CAR_BEAN.setRemark(et_rent_car_remark.getText().toString());
								// Payment starts only after the order is saved, so order_id is
								// already set when getPayParams reads it.
								getPayParams();
							}else{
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
		});
	}
	private void getPayParams(){
		ChApi.getPayParams(DataCache.token, order_id, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject object;
				try {
					object = new JSONObject(new String(responseBody));
					if(object.getString("state").equals("success")){
						// The server returns the pay string URL-encoded; it is decoded as UTF-8
						// before Alipay gets it.
						String params=object.getString("params"); 
						sendPayInfo(URLDecoder.decode(params,"utf-8"));
					}
					else{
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
	 * PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread. Its result goes
	 * back through mHandler so the toasts and the next request happen on the main thread.
	 */
	private void sendPayInfo(final String pInfo){
		Runnable payRunnable = new Runnable() {
		    @Override
		    public void run() {		    	
				try {
					PayTask alipay = new PayTask(RentCarDetailActivity.this);
					// Writes the full pay string to the debug log under the "myTest" tag.
					Log.d("myTest", pInfo);
					String result = alipay.pay(pInfo, true);					
				    Message msg = new Message();
				    msg.what = SDK_PAY_FLAG;
				    msg.obj = result;
				    mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}	
		    }
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	/**
	 * 把支付宝返回的支付结果发送到后台，由服务器完成二次验证
	 */
	private void getServiceResultInfo(String resultInfo){
		// The wait dialog is hidden in both callbacks. In onSuccess the JSON catch sits inside, so
		// a bad body still reaches hideWaitDialog.
		showWaitDialog();
		try {
			// The raw Alipay result is URL-encoded as UTF-8 so it travels as one parameter
			// alongside the token and order id.
			ChApi.verifyPayResult(getApplicationContext(), DataCache.token, order_id, URLEncoder.encode(resultInfo,"utf-8"), new AsyncHttpResponseHandler() {				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						JSONObject object=new JSONObject(new String(responseBody));
						if(object.getString("state").equals("success")){
							// The order view opens only when state is "success" and the success
							// field is 0. Any other success value leaves the page as it is without
							// a message.
							if(object.getInt("success")==0){
								UIHelper.showRentCarDetailViewActivity(getApplicationContext(), order_id);
							}
						}else {
							DialogUtils.toast(getApplicationContext(), "服务器同步失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					hideWaitDialog();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					DialogUtils.toast(getApplicationContext(), "服务器同步失败");
					hideWaitDialog();
				}
			});
		} catch (UnsupportedEncodingException | JSONException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Created with no Looper argument, it binds to the thread that builds the activity, the main
	 * thread, so handleMessage runs there.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    // PayResult splits the raw string from PayTask into the part sent for
                    // verification and the status code tested below.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(RentCarDetailActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(RentCarDetailActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(RentCarDetailActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    // The server check runs after every status, including failures, so the server
                    // always receives what Alipay returned.
                    getServiceResultInfo(resultInfo);
                    break;
                default:
                    break;
            }
        };
    };

}
