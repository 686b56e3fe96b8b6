/*
 * Drives the reservation screen for a camper booking. It reads the chosen listing from
 * DataCache.RENT_HOUSE_BEAN and lets the user pick a room count, guests and a coupon, recomputing
 * the total as base price × rooms × nights minus the coupon value. Submitting with at least one
 * guest posts the order; a successful reply stores order_id and chains getPayParams, whose decoded
 * parameters go to sendPayInfo. The Alipay PayTask runs on a worker thread and posts its result to
 * mHandler, which shows a status toast and then sends the result to the server through
 * getServiceResultInfo. Both later requests read the order_id set by the order reply, so this
 * order of calls is required.
 */
package com.miritra.app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseFragmentActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DateUtils;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.widget.LongStayLinearLayout;
import com.miritra.app.widget.OnDelClickListener;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CampsiteMiriTraReserveActivity extends BaseFragmentActivity{
	private final String TAG = CampsiteMiriTraReserveActivity.class.getSimpleName();
	private TextView tv_mate = null;//配套信息
	private ImageView btn_add_person = null;
	private TextView tv_start_date = null;
	private TextView tv_end_date = null;
	private TextView tv_aviable_count = null;
	private TextView tv_house_count = null;
	private TextView tv_coupon_price = null;
	private TextView tv_total_value = null;
	private TextView tv_total_coupon = null;
	private Button btn_submit = null;
	private TextView tv_person_mobile = null;
	private TextView tv_person_name = null;
	private LinearLayout ll_long_stay_container = null;

	private String camper_id = "";
	private String camp_id = "";
	/**
	 * Starts at 1 so the first total counts one room before the room-count dialog is used.
	 */
	private int room_count = 1;
	private String start_date = "";
	private String end_date = "";
	/**
	 * These three parallel lists stay null until the guest picker returns, which is why submit
	 * checks a_name for null as well as empty.
	 */
	ArrayList<Integer> a_id = null;
	ArrayList<String> a_name = null;
	ArrayList<String> a_phone = null;
	private String coupon = "";
	/**
	 * Subtracted in every total except the one in initView, where it is still 0.
	 */
	private int couponValue = 0;
	private int type = 1;
	private int total_price = 0;
	/**
	 * Night count from the bean's dates; it stays 0 if either date fails to parse, and then every
	 * total comes out as 0 minus couponValue.
	 */
	int dateNum = 0;
	private int availableCount;
	private String mate;
	private int stayNum;
	private String price;
	/**
	 * Empty until the order reply succeeds; getPayParams and verifyPayResult both send it.
	 */
	private String order_id = "";
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_campsite_miritra_reserve;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.campsite_miritra_reserve_actionbar_title));

		btn_actionbar_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();

			}
		});
		tv_mate = (TextView) findViewById(R.id.tv_mate);
		tv_start_date = (TextView) findViewById(R.id.tv_start_date);
		tv_end_date = (TextView) findViewById(R.id.tv_end_date);
		tv_aviable_count = (TextView) findViewById(R.id.tv_aviable_count);
		tv_house_count = (TextView) findViewById(R.id.tv_house_count);
		tv_coupon_price = (TextView) findViewById(R.id.tv_coupon_price);
		tv_total_value = (TextView) findViewById(R.id.tv_total_value);
		tv_total_coupon = (TextView) findViewById(R.id.tv_total_coupon);
		tv_person_mobile = (TextView) findViewById(R.id.tv_person_mobile);
		tv_person_name = (TextView) findViewById(R.id.tv_person_name);
		
		btn_add_person = (ImageView) findViewById(R.id.btn_add_person);
		btn_add_person.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goToPersonAdd();
			}
		});
		btn_submit = (Button) findViewById(R.id.btn_submit);
		ll_long_stay_container = (LinearLayout) findViewById(R.id.ll_long_stay_container);
		RelativeLayout ll_start_date = (RelativeLayout) findViewById(R.id.ll_start_date);
		RelativeLayout ll_end_date = (RelativeLayout) findViewById(R.id.ll_end_date);
		RelativeLayout rl_coupon = (RelativeLayout) findViewById(R.id.rl_coupon);
		rl_coupon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToCoupon();
			}
		});
		// All booking values come from a shared static bean, so it must be filled before this
		// activity starts or these calls have nothing to read.
		camper_id = DataCache.RENT_HOUSE_BEAN.getCamperId();
		stayNum = DataCache.RENT_HOUSE_BEAN.getPersonNumber();
		mate = DataCache.RENT_HOUSE_BEAN.getAssortInfo();
		price = DataCache.RENT_HOUSE_BEAN.getBasePrice();
		availableCount = DataCache.RENT_HOUSE_BEAN.getAvailableCount();
		type = DataCache.RENT_HOUSE_BEAN.getCarType();
		camp_id = DataCache.RENT_HOUSE_BEAN.getCampId();
		end_date = DataCache.RENT_HOUSE_BEAN.getEndDate();
		start_date = DataCache.RENT_HOUSE_BEAN.getStartDate();
		try {
			// format is declared further down, but field initializers run at construction, before
			// init, so it is ready here; the gap returned becomes the night count used in every
			// total.
			dateNum = DateUtils.getGapCount(format.parse(start_date), format.parse(end_date));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		tv_house_count.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogHouseNum();
			}
		});
		btn_submit.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Blocks submission until the guest picker has returned at least one name.
				if(a_name == null || a_name.size() == 0){
					DialogUtils.toast(getApplicationContext(), "入住人不能为空");
				}else{
					try {
						// Sends the token, booking fields, chosen room_count, the coupon id (empty
						// when none was picked) and the guest names and phones; the guest ids are
						// not sent.
						ChApi.orderCamper(getApplicationContext(), DataCache.token, type, camper_id, start_date, end_date, camp_id, room_count, coupon, a_name, a_phone, new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
								DialogUtils.toast(getApplicationContext(), arg3.getMessage());
							}
							@Override
							public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
								JSONObject object;
								try {
									object = new JSONObject(new String(arg2));
									// Only a "success" state yields an order_id; any other state
									// shows the server's error_message and payment is not started.
									if(object.getString("state").equals("success")){
										order_id = object.getString("order_id");
										DialogUtils.toast(getApplicationContext(), "订单提交成功");
										// Payment follows straight on from order creation, using
										// the order_id just stored.
										getPayParams();
									}else{
										DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					} catch (UnsupportedEncodingException | JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Runs after the bean values are copied into fields, because it formats them into the
		// views.
		initView();
	}
	private void initView() {
		tv_aviable_count.setText("仅剩"+availableCount+"间");
		tv_mate.setText(mate);
		tv_start_date.setText(start_date);
		tv_end_date.setText(end_date);
		// For example, price "300", one room and 3 nights give 900; no coupon can have been chosen
		// yet, so nothing is subtracted.
		total_price = Integer.valueOf(price)*room_count*dateNum;
		tv_total_value.setText(total_price+"元");
	}
	private void goToPersonAdd() {
		Intent intent = new Intent(getApplicationContext(), LongStayActivity.class);
		// Passes the current room count to the guest picker; request code 0 is handled by case 0
		// below.
		intent.putExtra("room_count", room_count);
		intent.putExtra("isPerson", false);
		startActivityForResult(intent, 0);
	}
	private void goToCoupon(){
		Intent intent = new Intent(getApplicationContext(), CouponActivity.class);
		intent.putExtra("type", 1);
		// Sends the currently chosen coupon id; request code 1 is handled by case 1 below.
		intent.putExtra("id", coupon);
		startActivityForResult(intent, 1);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picker closed without setting a result delivers null data, and then the earlier
		// selections are left unchanged.
		if(data == null)
			return;
		switch (requestCode) {
		case 0:// 选择入住人返回
			a_id = data.getIntegerArrayListExtra("ids");
			a_name = data.getStringArrayListExtra("names");
			a_phone = data.getStringArrayListExtra("phones");
			// The header shows the first guest of the returned list.
			tv_person_name.setText(a_name.get(0));
			tv_person_mobile.setText(a_phone.get(0));
			// ids, names and phones are parallel lists; index i in each describes the same guest.
			// The rows show just this choice, so that a row's position is its index in the lists.
			ll_long_stay_container.removeAllViews();
			for(int i = 0; i < a_id.size(); i++){
				LongStayLinearLayout longStay = new LongStayLinearLayout(this);
				longStay.setName(a_name.get(i));
				longStay.setPhone(a_phone.get(i));
				longStay.setTag(a_id.get(i));
				longStay.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// The delete callback removes the row and the entry at pos from all three lists,
				// keeping the lists parallel with the rows.
				longStay.setOnDelClickListener(new OnDelClickListener() {
					@Override
					public void onItemClick(View view,int pos) {
						ll_long_stay_container.removeView(view);
						a_id.remove(pos);
						a_name.remove(pos);
						a_phone.remove(pos);
					}
				});
				ll_long_stay_container.addView(longStay);
			}
			break;
		case 1:// 选择优惠券返回
			coupon = data.getStringExtra("coupon");
			couponValue = data.getIntExtra("coupon_value", 0);
			// The discount shows only when a coupon id came back, e.g. 1200 - 50 = 1150; without
			// one, couponValue is 0 and the full total shows again.
			if(coupon != null && !coupon.isEmpty()){
				tv_coupon_price.setText("-"+couponValue+"元");
				tv_total_coupon.setText("共优惠"+couponValue+"元");
			} else {
				tv_coupon_price.setText("");
				tv_total_coupon.setText("");
			}
			// Recomputed with the current room count, e.g. 300 × 2 rooms × 3 nights − 50 = 1750.
			total_price = Integer.valueOf(price)*room_count*dateNum - couponValue;
			tv_total_value.setText(total_price + "元");
			break;
		default:
			break;
		}
		
	}

	private void showDateDialog( OnDateSetListener Datelistener) {
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		new DatePickerDialog(this, Datelistener, mYear, mMonth, mDay).show();
	}

	private void showDialogHouseNum() {
		// Builds labels "1" up to availableCount, e.g. 3 gives ["1","2","3"]; a count of 0 gives
		// an empty list.
		int count = availableCount;
		final String[] items = new String[count];
		for (int i = 1; i <= count; i++) {
			items[i - 1] = i +"";
		}
		new AlertDialog.Builder(this).setTitle("请选择房间数")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv_house_count.setText(items[which] + "间房");
						// Item which holds the label which + 1, so picking index 1 sets two rooms.
						room_count = Integer.valueOf(items[which]);
						// Keeps any chosen coupon subtracted when the room count changes.
						total_price = Integer.valueOf(price)*room_count*dateNum - couponValue;
						tv_total_value.setText(total_price + "元");
					}
				}).show();
	}
	
	/**
	 * Pattern the bean's start and end dates are parsed with.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	
	private void getPayParams() {
		ChApi.getPayParams(DataCache.token, order_id, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				DialogUtils.toast(getApplicationContext(), "获取支付参数失败");
			}
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				JSONObject object;
				try {
					object = new JSONObject(new String(arg2));
					if(object.getString("state").equals("success")){
						String params = object.getString("params");
						// The server sends the payment string URL-encoded; it is decoded before
						// being handed to Alipay.
						sendPayInfo(URLDecoder.decode(params, "utf-8"));
					}else{
						DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
					}
				}catch (JSONException | UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Marks messages posted by the pay thread so handleMessage can tell them apart.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private void sendPayInfo(final String pInfo) {
		Runnable payRunnable = new Runnable() {  
            @Override  
            public void run() {  
				try {
					// PayTask.pay blocks until the payment flow ends, which is why it runs on a
					// separate thread rather than the UI thread.
					PayTask alipay = new PayTask(CampsiteMiriTraReserveActivity.this);
					String result = alipay.pay(pInfo, true);
					
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					// Hands the raw result string back to the main thread, where toasts and the
					// wait dialog can be shown.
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
	 * Created as a field initializer on the UI thread, so handleMessage runs on the main looper.
	 */
	private Handler mHandler = new Handler() {  
        @Override
        public void handleMessage(Message msg) {  
              
            switch (msg.what) {  
            case SDK_PAY_FLAG: {  
                // PayResult splits the Alipay result string into a status code and the result info
                // forwarded to the server.
                PayResult payResult = new PayResult((String) msg.obj);  
                String resultInfo = payResult.getResult();// 同步返回需要验证的信息  
                String resultStatus = payResult.getResultStatus();  
                // resultStatus 为“9000”代表支付成功，“8000”代表结果确认中
                if (TextUtils.equals(resultStatus, "9000")) {  
                    Toast.makeText(CampsiteMiriTraReserveActivity.this, "支付成功", Toast.LENGTH_SHORT).show();  
                } else if(TextUtils.equals(resultStatus, "8000")) {
                	Toast.makeText(CampsiteMiriTraReserveActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show(); 
                }else {  
                    Toast.makeText(CampsiteMiriTraReserveActivity.this, "支付失败",Toast.LENGTH_SHORT).show();  
                }
                // The result is sent for server verification whatever the status, failures
                // included.
                getServiceResultInfo(resultInfo);
                break;  
            }  
            default:  
                break;  
            }  
        }  
    }; 
    private void getServiceResultInfo(String resultInfo) {
    	// The wait dialog is hidden on both the failure and the success path; on success this
    	// happens even when the reply cannot be parsed.
    	showWaitDialog();
    	try {
			// The result info is URL-encoded before it goes into the request.
			ChApi.verifyPayResult(getApplicationContext(), DataCache.token, order_id, URLEncoder.encode(resultInfo, "utf-8"), new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					DialogUtils.toast(getApplicationContext(), "服务器同步失败");
					hideWaitDialog();
				}
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					JSONObject object;
					try {
						object = new JSONObject(new String(arg2));
						if(object.getString("state").equals("success")){
							// Only a success value of 0 opens the order detail screen; other
							// values leave the user here without a message.
							if(object.getInt("success") == 0){
								UIHelper.showCampsiteMiriTraReserveDetailActivity(getApplicationContext(), order_id);
							}
						}else{
							DialogUtils.toast(getApplicationContext(), "服务器同步失败");
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
					hideWaitDialog();
				}
			});
		} catch (UnsupportedEncodingException | JSONException e) {
			e.printStackTrace();
		}
	}
}
