/*
 * Lets the user buy a service package. It gathers start and end times, a room count, the people
 * staying and an optional coupon, shows the resulting total, then submits the order and pays for
 * it. The intent supplies service_id, camp_id, price, type and name, and type "2" multiplies the
 * total by dateNum, which getDay derives from the two times. Submitting chains three steps in
 * order: orderService stores order_id, getPayParams fetches and decodes the pay string, and
 * sendPayInfo runs PayTask on a worker thread. mHandler brings the pay result back to the main
 * thread, where getServiceResultInfo sends it to the server with the same order_id.
 */
package com.miritra.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DateUtils;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.util.ValidateUtils;
import com.miritra.app.widget.DateTimePickDialogUtil;
import com.miritra.app.widget.LongStayLinearLayout;
import com.miritra.app.widget.OnDateTimeSetListener;
import com.miritra.app.widget.OnDelClickListener;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *套餐购买界面
 */
public class ServiceBuyActivity extends BaseActivity {

	private String mate;
	private TextView tv_mate = null;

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

	//入住人员容器
	private LinearLayout ll_long_stay_container = null;
    private RelativeLayout rl_house_count=null;
	//入住日期
	SimpleDateFormat format =  new SimpleDateFormat( "yyyy-MM-dd HH:mm" );
	/**
	 * Unit price from the intent's "price" extra, 0 when absent.
	 */
	private int price=0;
	private int availableCount = 1;//服务最大可提供数量,默认为1
	
	private String service_id="";
	private String camp_id ="";
	private int room_count=1;
	private String start_date ="";
	private String end_date ="";
	/**
	 * a_id, a_name and a_phone are parallel lists from LongStayActivity: index i in each describes
	 * the same person, and the delete handler removes the same index from all three.
	 */
	ArrayList<Integer> a_id = null;
	ArrayList<String> a_name = null;
	ArrayList<String> a_phone=null;
	/**
	 * Id of the chosen coupon, empty for none; it is sent with the order and handed back to
	 * CouponActivity as the current choice.
	 */
	private String coupon = "";
	private int couponValue =0;
    private int stayNum;
    private String type = "1";
	private int total_price=0;
    private String order_id = "";
	/**
	 * Result of DateUtils.getGapHourCount for start_date and end_date; initView multiplies by it
	 * only for type "2".
	 */
	int dateNum = 0;
    /**
     * Message code that marks a pay result posted to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_service_buy;
	}
	@Override
	protected void init(Bundle savedInstanceState) {
		//标题栏
		ImageButton btn_actionbar_back=(ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title=(TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.service_buy_actionbar_title));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

        tv_mate=(TextView) findViewById(R.id.tv_mate);
		tv_start_date=(TextView) findViewById(R.id.tv_start_date);
		tv_end_date=(TextView) findViewById(R.id.tv_end_date);
		tv_house_count=(TextView) findViewById(R.id.tv_house_count);
		tv_coupon_price=(TextView) findViewById(R.id.tv_coupon_price);
        tv_total_value=(TextView) findViewById(R.id.tv_total_value);
		tv_total_coupon=(TextView) findViewById(R.id.tv_total_coupon);
		tv_person_mobile=(TextView) findViewById(R.id.tv_person_mobile);
		tv_person_name=(TextView) findViewById(R.id.tv_person_name);
		btn_add_person=(ImageView) findViewById(R.id.btn_add_person);
		btn_add_person.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goToPersonAdd();
			}
		});
		btn_submit=(Button) findViewById(R.id.btn_submit);

		ll_long_stay_container=(LinearLayout) findViewById(R.id.ll_long_stay_container);
 
        rl_house_count=(RelativeLayout) findViewById(R.id.rl_house_count);

		RelativeLayout ll_start_date=(RelativeLayout) findViewById(R.id.ll_start_date);
		RelativeLayout ll_end_date=(RelativeLayout) findViewById(R.id.ll_end_date);
		RelativeLayout rl_coupon=(RelativeLayout) findViewById(R.id.rl_coupon);

		ll_start_date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDateDialog_start(new OnDateTimeSetListener() {
					
					@Override
					public void OnDateTimeSet(DateTimePickDialogUtil dateTimePick, int year, int month, int day, int hour,
							int minute) {
						// The picker's month is zero-based, hence the +1. Fields are not
						// zero-padded, which the format's numeric parsing still accepts. While
						// end_date is still empty, getDay's parse fails, dateNum keeps its old
						// value and only the labels refresh.
						String date1 = year + "-" + (month + 1) + "-" + day + " " + hour + ":" + minute;
						
						tv_start_date.setText(date1);
				        start_date=date1;
				        getDay(date1,end_date);

					}
				});
			}
		});
		ll_end_date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDateDialog_end(new OnDateTimeSetListener() {
					
					@Override
					public void OnDateTimeSet(DateTimePickDialogUtil dateTimePick, int year, int month, int day, int hour,
							int minute) {
						// 结束时间的分钟沿用开始时间的分钟
						String mt=tv_start_date.getText().toString().split(":")[1];
                        // The minute is the text after the first ':' of the start label, so a
                        // start time must exist, which showDateDialog_end checks before opening.
                        String date2 = year + "-" + (month + 1) + "-" + day + " " + hour + ":" + mt;
						
						// getDay runs on the candidate end before it is stored, and its initView
						// resets the end label to the previous end_date; the new value is kept
						// only when dateNum is at least 1.
						getDay(start_date,date2);
						
						 if(dateNum <1){
							DialogUtils.toast(getApplicationContext(), "开始时间不能早于结束时间");  
						  }else{
							  tv_end_date.setText(date2);
							  end_date = date2;
						  }
						  
					}
				});
			}
		});
		rl_coupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goToCoupon();
			}
		});
		//需要用到的参数
		service_id=getIntent().getStringExtra("service_id");
		camp_id=getIntent().getStringExtra("camp_id");
        price=getIntent().getIntExtra("price",0);
        type=getIntent().getStringExtra("type");
        mate=getIntent().getStringExtra("name");

		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At least one person is needed; the order sends the names and phones but not
				// a_id.
				if(a_name==null || a_name.size()==0){
                	DialogUtils.toast(getApplicationContext(), "购买人不能为空");
				}else {
					try {

						ChApi.orderService(getApplicationContext(), DataCache.token, service_id, start_date, end_date,
								camp_id, room_count, coupon, a_name,a_phone, new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

										try {
											JSONObject object = new JSONObject(new String(arg2));
											if (object.getString("state").equals("success")) {
												 // order_id must be stored before getPayParams, since
												 // that call and the later verification both read
												 // this field.
												 order_id=object.getString("order_id");

												DialogUtils.toast(getApplicationContext(), "订单提交成功");

                                         getPayParams();
											} else {
												DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {

										DialogUtils.toast(getApplicationContext(), arg3.getMessage());
									}
								});

					} catch (UnsupportedEncodingException | JSONException e1) {
						e1.printStackTrace();
					}
				}

			}
		});
      
        rl_house_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputBuyCount();
            }
        });

		initView();
	}

	/**
	 * Edits room_count in a dialog seeded with the current value. The key listener allows digits
	 * and a decimal point, so the text must pass ValidateUtils.Integer before it is stored, and
	 * empty input is ignored. An accepted count goes through initView, which recomputes the total
	 * without any coupon.
	 */
	private void inputBuyCount() {
		final EditText editText = new EditText(this);
		editText.setText(String.valueOf(room_count));
		DigitsKeyListener digitsKeyListener = new DigitsKeyListener(false, true);
		editText.setKeyListener(digitsKeyListener);
		new AlertDialog.Builder(this).setTitle("请输入").setIcon(android.R.drawable.ic_dialog_info)
				.setView(editText)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String count = editText.getText().toString();
						if (!count.isEmpty()) {
							if (ValidateUtils.Integer(count)) {
								room_count = Integer.valueOf(count);
								tv_house_count.setText(count);
								initView();
							} else {
								DialogUtils.toast(getApplicationContext(), "请输入数字");
							}
						}
					}
				}).setNegativeButton("取消", null).show();
	}

//计算入住天数
	private void getDay(String start_date,String end_date){
	try {

		// A time that fails to parse, such as an empty end_date, leaves dateNum unchanged;
		// initView still runs so the labels and total refresh.
		dateNum = DateUtils.getGapHourCount(format.parse(start_date), format.parse(end_date));


	} catch (ParseException e1) {
		e1.printStackTrace();
	}

	initView();
	}
   //初始化界面各种参数
	private void initView(){
		tv_mate.setText(mate);
		tv_start_date.setText(start_date);
		tv_end_date.setText(end_date);

		// Example: price 100, room_count 2 and dateNum 3 give 600 for type "2" and 200 for any
		// other type. The coupon is not subtracted here, so calling initView drops a discount from
		// the shown total.
		if(type.equals("2")){
			total_price=price*room_count*dateNum;

		}else{
			total_price=price*room_count;
		}

		tv_total_value.setText(total_price+"元");
	}
	
	private void goToPersonAdd(){
		// Request code 0 routes the result to the person branch of onActivityResult.
		Intent intent = new Intent(getApplicationContext(),LongStayActivity.class);
		intent.putExtra("room_count", room_count);
		intent.putExtra("isPerson", false);
		startActivityForResult(intent, 0);
	}
	
	private void goToCoupon(){
		// Request code 1 routes the chosen coupon to onActivityResult, and the current id is
		// passed along.
		Intent intent = new Intent(getApplicationContext(),CouponActivity.class);
		intent.putExtra("type", 1);
		intent.putExtra("id", coupon);
		startActivityForResult(intent, 1);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null intent, as when the opened screen returns without a result, changes nothing.
		if(data!=null){
			switch (requestCode) {
			case 0:
				a_id = data.getIntegerArrayListExtra("ids");
				a_name = data.getStringArrayListExtra("names");
				a_phone=data.getStringArrayListExtra("phones");
                // The first person fills the summary name and mobile fields.
                tv_person_name.setText(a_name.get(0));
                tv_person_mobile.setText(a_phone.get(0));
				// The rows show just this choice, so that a row's position is its index in the lists.
				ll_long_stay_container.removeAllViews();
				for(int i=0;i<a_id.size();i++){
					final LongStayLinearLayout longStay = new LongStayLinearLayout(this);
					longStay.setName(a_name.get(i));
					longStay.setPhone(a_phone.get(i));
					longStay.setTag(a_id.get(i));
					longStay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
					longStay.setOnDelClickListener(new OnDelClickListener() {
						@Override
						public void onItemClick(View v, int position) {
							ll_long_stay_container.removeView(v);
							a_id.remove(position);
							a_name.remove(position);
							a_phone.remove(position);
						}

					});
					ll_long_stay_container.addView(longStay);
				}
				break;
			case 1:
				coupon = data.getStringExtra("coupon");
				couponValue = data.getIntExtra("coupon_value",0);
				// A null or empty coupon clears the discount labels and shows the total without one.
				if(coupon!=null && !coupon.isEmpty()){
					tv_coupon_price.setText("-"+couponValue+"元");
					tv_total_coupon.setText("共优惠"+couponValue+"元");
					// The discount is taken off the current total: a total of 300 with couponValue
					// 50 shows 250元.
					total_price=total_price-couponValue;
				tv_total_value.setText(total_price+"元");}
				else {
					tv_coupon_price.setText("");
					tv_total_coupon.setText("");
					initView();
				}
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * 弹出日期时间选择器
	 */
	private void showDateDialog_start(OnDateTimeSetListener DateTimelistener) {
		// An empty start label passes null so the picker uses its own default; otherwise it opens
		// at the current start.
		DateTimePickDialogUtil dateTimePicker=new DateTimePickDialogUtil(this, DateTimelistener,
				tv_start_date.getText().equals("")?null:tv_start_date.getText().toString());
		dateTimePicker.dateTimePickDialog();
	}

	
	/**
	 * 弹出日期时间选择器
	 */
	private void showDateDialog_end(OnDateTimeSetListener DateTimelistener) {
		// An end time needs a start first, both for ordering and because the end's minute is
		// copied from the start label.
		if(tv_start_date.getText().equals("")){
			DialogUtils.toast(getApplicationContext(), "请先选择开始时间");
		}else{
			// Opens at the current end, or at the start when no end is set yet.
			String s=tv_end_date.getText().equals("")?tv_start_date.getText().toString():tv_end_date.getText().toString();
			DateTimePickDialogUtil dateTimePicker=new DateTimePickDialogUtil(this, DateTimelistener,s);
			dateTimePicker.dateTimePickDialog();
		}
	}
	
	/**
	 * 弹出房屋数量选择器
	 */
	private void showDialogHouseNum(){
		// Offers one choice per available unit, e.g. availableCount 3 gives "1", "2", "3". The
		// default of 1 yields a single item.
		final int count = availableCount;//服务最大可提供数量
		final String[] items =new String[count];
		for(int i=1;i<=count;i++){
			items[i-1]=String.valueOf(i);
		}
		new AlertDialog.Builder(this).setTitle("请选择房间数")  
        .setItems(items, new DialogInterface.OnClickListener() {  
 
            public void onClick(DialogInterface dialog, int which) {  
				tv_house_count.setText(items[which] + "间房");
				room_count=Integer.valueOf(items[which]);
				// Unlike initView, this total keeps the coupon and ignores dateNum: price 100, 2
				// rooms and couponValue 30 give 170.
				total_price=price*room_count-couponValue;
				tv_total_value.setText(total_price+"元");
            }  
        }).show();  
	}


	private void getPayParams(){

		// Asks the server for the pay string of order_id. The params field arrives URL-encoded and
		// is decoded as UTF-8 before it reaches sendPayInfo.
		ChApi.getPayParams(DataCache.token,order_id,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

				try {
					JSONObject object = new JSONObject(new String(arg2));
					if (object.getString("state").equals("success")) {
						String params = object.getString("params");
						String payinfo=URLDecoder.decode(params, "utf-8");
						sendPayInfo(payinfo);

					} else {

						DialogUtils.toast(getApplicationContext(), object.getString("error_message"));

					}
				} catch (JSONException |UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				DialogUtils.toast(getApplicationContext(),"获取支付参数失败");
			}
		});

	}


	/**
	 * PayTask.pay blocks until the payment flow ends, so it runs on a new thread. The result
	 * string goes back through mHandler as an SDK_PAY_FLAG message instead of touching the UI from
	 * this thread.
	 */
	private void sendPayInfo(final String payInfo) {
		Runnable  payRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(ServiceBuyActivity.this);

					// 调用支付接口，获取支付结果
					Log.d("myTest",payInfo);

					String result = alipay.pay(payInfo, true);

					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// 在子线程中发起支付
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}


	/**
	 * Sends the pay result, URL-encoded, to the server for order_id under a wait dialog that both
	 * callbacks hide. Only state "success" with success 0 opens the service screen for camp_id.
	 */
	private void getServiceResultInfo(String info){

		showWaitDialog();
		try {
			ChApi.verifyPayResult(getApplicationContext(),DataCache.token,order_id, URLEncoder.encode(info, "utf-8"), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

					try {
						JSONObject object = new JSONObject(new String(arg2));
						if (object.getString("state").equals("success")) {
int	success = object.getInt("success");
if(success==0){
	UIHelper.showService2Activity(ServiceBuyActivity.this.getApplicationContext(),camp_id);
DialogUtils.toast(getApplicationContext(),"订单提交成功");}

						} else {

							DialogUtils.toast(getApplicationContext(), "服务器同步失败");

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					hideWaitDialog();
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					DialogUtils.toast(getApplicationContext(),"服务器同步失败");
					hideWaitDialog();
				}
			});
		} catch (UnsupportedEncodingException | JSONException e1) {
			e1.printStackTrace();
		}

	}


	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may show
	 * toasts.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SDK_PAY_FLAG:
					PayResult payResult = new PayResult((String) msg.obj);
					String resultInfo = payResult.getResult();
					// 同步返回需要验证的信息
					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为9000则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						Toast.makeText(ServiceBuyActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					} else {
						// "8000"代表支付结果确认中
						if (TextUtils.equals(resultStatus, "8000")) {
							Toast.makeText(ServiceBuyActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

						} else {
							// 其他值判断为支付失败
							Toast.makeText(ServiceBuyActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

						}
					}
					// The result goes to the server whatever the status, so the server decides the
					// order's outcome.
					getServiceResultInfo(resultInfo);

					break;

				default:
					break;
			}
		}

	};

}
