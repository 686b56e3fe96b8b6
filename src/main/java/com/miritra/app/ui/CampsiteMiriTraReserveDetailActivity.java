/*
 * Shows one campsite reservation order and lets the user pay it, book again, recommend it or open
 * a chat room. init binds the views and buttons, then initDatas fetches the order named by the
 * "order_id" extra; its response fills the labels and sets camp_id and state, which the
 * reserve-again button reads later. Paying runs getPayParams, then sendPayInfo runs Alipay's
 * PayTask on a worker thread and posts the raw result to mHandler. mHandler shows a toast for the
 * status and passes the result to getServiceResultInfo for server verification. The chat shortcut
 * fetches and caches a chat token when none is held, then connects through RongIM and opens a
 * fixed chat room.
 */
package com.miritra.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseFragmentActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DateUtils;
import com.miritra.app.util.DialogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CampsiteMiriTraReserveDetailActivity extends BaseFragmentActivity {
	/**
	 * Comes from the "order_id" intent extra and keys every server call here: detail, pay
	 * parameters, verification and the recommend screen.
	 */
	private String order_id="";
	/**
	 * Filled only by a successful initDatas response and used when booking the same campsite
	 * again.
	 */
	private String camp_id="";
	TextView tv_car_detail_title=null;
	TextView tv_car_detail_coupon=null;
	TextView tv_car_detail_state=null;
	TextView tv_car_detail_total=null;
	TextView tv_car_detail_result=null;
	TextView tv_car_detail_order_num=null;
	TextView tv_car_detail_type=null;
	TextView tv_car_detail_start_date=null;
	TextView tv_car_detail_day_num=null;
	TextView tv_car_detail_end_date=null;
	TextView tv_car_detail_contact=null;
	TextView tv_car_detail_tel=null;
	TextView tv_car_detail_date=null;
	/**
	 * Parses the order's start and end dates for the day count; strings not in yyyy-MM-dd form
	 * raise ParseException.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	Button btn_recommend=null;
	Button btn_reserve_again=null;
	
	ImageButton ib_stay = null;
	ImageButton ib_dining = null;
	ImageButton ib_service = null;
	ImageButton ib_scenery = null;
	ImageButton ib_interactive = null;

	/**
	 * The "userInfo" preferences, assigned in init before the chat listener that writes the
	 * fetched chat token into them.
	 */
	private SharedPreferences sp = null;

	/**
	 * Order state code from the last successful detail load. While it is still empty, the
	 * reserve-again button does nothing.
	 */
	String state = "";
	@Override
	protected int getLayoutId() {
		return R.layout.activity_campsite_miritra_reserve_detail;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
        ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);

		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(
				R.string.campsite_miritra_reserve_detail_actionbar_title));

		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        order_id=getIntent().getStringExtra("order_id");
		
		tv_car_detail_title=(TextView) findViewById(R.id.tv_car_detail_title);
		tv_car_detail_coupon=(TextView) findViewById(R.id.tv_car_detail_coupon);
		tv_car_detail_state=(TextView) findViewById(R.id.tv_car_detail_state);
		tv_car_detail_total=(TextView) findViewById(R.id.tv_car_detail_total);
		tv_car_detail_result=(TextView) findViewById(R.id.tv_car_detail_result);
		tv_car_detail_order_num=(TextView) findViewById(R.id.tv_car_detail_order_num);
		tv_car_detail_type=(TextView) findViewById(R.id.tv_car_detail_type);
		tv_car_detail_start_date=(TextView) findViewById(R.id.tv_car_detail_start_date);
		tv_car_detail_day_num=(TextView) findViewById(R.id.tv_car_detail_day_num);
		tv_car_detail_end_date=(TextView) findViewById(R.id.tv_car_detail_end_date);
		tv_car_detail_contact=(TextView) findViewById(R.id.tv_car_detail_contact);
		tv_car_detail_tel=(TextView) findViewById(R.id.tv_car_detail_tel);
		tv_car_detail_date=(TextView) findViewById(R.id.tv_car_detail_date);
		
		btn_recommend=(Button) findViewById(R.id.btn_recommend);
		btn_recommend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Passes whatever the title view shows at click time, which is the campsite name
				// only after initDatas has filled it, plus the fixed argument 1.
				UIHelper.showRecommendActivity(getApplicationContext(), order_id,tv_car_detail_title.getText().toString(),1);
			}
		});
		btn_reserve_again=(Button) findViewById(R.id.btn_reserve_again);
		btn_reserve_again.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					//请求支付参数
					if (state.equals("1")) {
						// "1" is the unpaid code in the mapping in initDatas, so it starts
						// payment; any other loaded state restarts booking for camp_id and closes
						// this screen.
						getPayParams();
					} else if (!state.isEmpty()) {
						UIHelper.showCampsiteMiritraDateActivity(getApplicationContext(),camp_id);
						finish();
					}
			}
		});
		
		// The request is asynchronous, so the buttons below work before the order arrives; that is
		// why reserve-again checks for an empty state.
		initDatas();
		//底部快捷菜单
		ib_stay = (ImageButton) findViewById(R.id.ib_stay);
		ib_stay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The stay, dining and scenery shortcuts only show a fixed toast.
				DialogUtils.toast(getApplicationContext(), "正在建设中....");
			}
		});
		ib_dining = (ImageButton) findViewById(R.id.ib_dining);
		ib_dining.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DialogUtils.toast(getApplicationContext(), "正在建设中....");
			}
		});
		ib_service = (ImageButton) findViewById(R.id.ib_service);
		ib_service.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				UIHelper.showServiceActivity(getApplicationContext());
			}
		});
		ib_scenery = (ImageButton) findViewById(R.id.ib_scenery);
		ib_scenery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DialogUtils.toast(getApplicationContext(), "正在建设中....");
			}
		});
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		ib_interactive = (ImageButton) findViewById(R.id.ib_interactive);
		ib_interactive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A chat token already in DataCache skips the token request and connects at once.
				if(!DataCache.chat_token.isEmpty()) {
					//启动消息主界面
					chatConnect();
				} else {
					ChApi.getChatToken(DataCache.token, new AsyncHttpResponseHandler(){

						@Override
						public void onFailure(int arg0, Header[] arg1,
								byte[] arg2, Throwable arg3) {

						}

						@Override
						public void onSuccess(int arg0, Header[] arg1,
								byte[] arg2) {
							try {
								JSONObject resp = new JSONObject(new String(arg2));
								if(resp.getString("state").equals("success")) {
									// Token and user id go into DataCache for this run and into
									// the "userInfo" preferences for later runs; commit writes
									// them synchronously before chatConnect reads
									// DataCache.chat_token.
									DataCache.chat_token = resp.getString("chat_token");
									DataCache.chat_user_id = resp.getString("user_id");
									SharedPreferences.Editor e = sp.edit();
									e.putString("chat_token",DataCache.chat_token);
									e.putString("chat_user_id",DataCache.chat_user_id);
									e.commit();
									chatConnect();
								} else {
									DialogUtils.toast(getApplicationContext(), resp.getString("error_message"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		});
	}
	
	private void chatConnect(){
		// 建立与服务器的连接
		RongIM.connect(DataCache.chat_token, new RongIMClient.ConnectCallback() {
			@Override
			public void onError(RongIMClient.ErrorCode arg0) {
				Toast.makeText(CampsiteMiriTraReserveDetailActivity.this, "connect onError",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String userId) {
				Toast.makeText(CampsiteMiriTraReserveDetailActivity.this, "connect onSuccess",
						Toast.LENGTH_SHORT).show();

				// 进入会话界面
				try {
					// After a successful connect, opens a CHATROOM conversation with a fixed room
					// id and title; any exception is only printed.
					RongIM.getInstance()
					.startConversation(
							CampsiteMiriTraReserveDetailActivity.this,Conversation.ConversationType.CHATROOM,"9527",
							"滴滴房旅聊天室");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initDatas() {
		// Uses order_id and the session token from DataCache; on an HTTP failure only a toast is
		// shown and the labels keep their layout text.
		ChApi.getOrderDetail(order_id, DataCache.token, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
                DialogUtils.toast(getApplicationContext(), "获取数据失败");				
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					JSONObject resp = new JSONObject(new String(arg2));
					if(resp.getString("state").equals("success")){
						// Only the first element of the order_detail array is read.
						JSONObject orderInfo = resp.getJSONArray("order_detail").getJSONObject(0);
						tv_car_detail_title.setText(orderInfo.getString("camp_name"));
						tv_car_detail_coupon.setText("0");
						// 订单状态 1未付款 2已付款 3正在使用 4使用完成 5已评价
						if (orderInfo.getString("state").equals("1")){
							tv_car_detail_state.setText("未付款");
						} else if(orderInfo.getString("state").equals("2")) {
							tv_car_detail_state.setText("已付款");
						} else if(orderInfo.getString("state").equals("3")) {
							tv_car_detail_state.setText("正在使用");
						} else if(orderInfo.getString("state").equals("4")) {
							tv_car_detail_state.setText("使用完成");
						} else if(orderInfo.getString("state").equals("5")) {
							tv_car_detail_state.setText("已评价");
						}
						
						// Total and result show the same price with the currency suffix, and the
						// coupon is always shown as "0"; a state code outside 1 to 5 leaves the
						// state label unchanged.
						tv_car_detail_total.setText(orderInfo.getString("price")+"元");
						tv_car_detail_result.setText(orderInfo.getString("price")+"元");
						tv_car_detail_order_num.setText(orderInfo.getString("order_id"));
						tv_car_detail_type.setText(orderInfo.getString("type"));
						tv_car_detail_start_date.setText(orderInfo.getString("start_date"));
						try {
							// Identical start and end strings count as one day without parsing;
							// otherwise both are parsed with sdf and the label shows
							// DateUtils.getGapCount's value. A ParseException leaves the day label
							// unset, but the remaining fields are still filled.
							if (orderInfo.getString("start_date").equals(orderInfo.getString("end_date"))) {
								tv_car_detail_day_num.setText("1");
							} else {
								tv_car_detail_day_num.setText(String.valueOf(DateUtils.getGapCount(sdf.parse(orderInfo.getString("start_date")), sdf.parse(orderInfo.getString("end_date")))));
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						tv_car_detail_end_date.setText(orderInfo.getString("end_date"));
						tv_car_detail_contact.setText(orderInfo.getString("contact"));
						tv_car_detail_tel.setText(orderInfo.getString("contact_tel"));
						tv_car_detail_date.setText(orderInfo.getString("start_date"));
						camp_id=orderInfo.getString("camp_id");
						// Each getString above throws JSONException on a missing key before
						// reaching this line, so state stays empty unless every earlier field was
						// read, and reserve-again stays inactive.
						state = orderInfo.getString("state");
						// Unpaid orders turn reserve-again into a pay-now button and hide
						// recommend; code "5" hides recommend only.
						if (state.equals("1")) {
							btn_reserve_again.setText("立即付款");
							btn_recommend.setVisibility(View.GONE);
						} else if(state.equals("5")) {
							btn_recommend.setVisibility(View.GONE);
						}
						
					} else {
						DialogUtils.toast(getApplicationContext(), resp.getString("error_message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
		});
	}
	
	//订单支付
	private void getPayParams() {
		// The server returns a URL-encoded payment string under "params".
		ChApi.getPayParams(DataCache.token, order_id, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				DialogUtils.toast(getApplicationContext(), "获取支付参数失败");
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					JSONObject resp = new JSONObject(new String(arg2));
					if (resp.getString("state").equals("success")) {
						String params = resp.getString("params");
						// The parameters are URL-decoded as UTF-8 before being passed to the
						// payment SDK; a decode or JSON error is only printed and no payment
						// starts.
						sendPayInfo(URLDecoder.decode(params, "utf-8"));
					} else {
						DialogUtils.toast(getApplicationContext(), resp.getString("error_message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}				
			}
			
		});
	}
	
	private void sendPayInfo(final String pInfo){
		// PayTask.pay blocks until the payment flow returns, so it runs on a new thread; the raw
		// result goes back through mHandler with what = 1 so the toasts run on the main thread.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					PayTask alipay = new PayTask(CampsiteMiriTraReserveDetailActivity.this);
					String result = alipay.pay(pInfo, true);
					
					Message msg = new Message();
					msg.what = 1;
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
	  * Created while the activity is constructed on the main thread, so handleMessage runs there;
	  * only what = 1 is handled and other messages are ignored.
	  */
	 private Handler mHandler = new Handler() {
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case 1: {
	                	PayResult payResult = new PayResult((String)msg.obj);
	                	//获取交易状况返回值
                        String resultInfo = payResult.getResult();// 同步返回需要验证的信息
    
                        // The status only chooses the toast; the result text is sent for server
                        // verification whatever the status, including failure.
                        String resultStatus = payResult.getResultStatus();
                        // resultStatus 为“9000”代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Toast.makeText(CampsiteMiriTraReserveDetailActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        } else if(TextUtils.equals(resultStatus, "8000")) {
                        	//支付结果确认中
                        	Toast.makeText(CampsiteMiriTraReserveDetailActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        } else {
                            // 判断resultStatus 为非“9000”则代表可能支付失败
                    		Toast.makeText(CampsiteMiriTraReserveDetailActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                        
                        //交付外部服务器校验
                        getServiceResultInfo(resultInfo);
	                    break;
	                }
	                default:
	                    break;
	            }
	        };
	};

	/**
	 * Shows the wait dialog first; both network callbacks hide it. The result text is URL-encoded
	 * as UTF-8 before sending, together with the token and order_id.
	 */
	private void getServiceResultInfo(String resultInfo){
		this.showWaitDialog();
		try {
			ChApi.verifyPayResult(getApplicationContext(),DataCache.token,order_id,URLEncoder.encode(resultInfo, "utf-8"),new AsyncHttpResponseHandler(){
	
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					DialogUtils.toast(getApplicationContext(), "服务器同步失败");
					CampsiteMiriTraReserveDetailActivity.this.hideWaitDialog();
				}
	
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					try {
						JSONObject resp = new JSONObject(new String(arg2));
						if (resp.getString("state").equals("success")) {
							// When the server reports success and its "success" field is 0, this
							// detail screen is opened again for the same order so it reloads the
							// new state; other values do nothing more.
							if(resp.getInt("success") == 0) {
								//查询订单详情
								UIHelper.showCampsiteMiriTraReserveDetailActivity(getApplicationContext(),order_id);
							}
						} else {
							DialogUtils.toast(getApplicationContext(), "服务器同步失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					CampsiteMiriTraReserveDetailActivity.this.hideWaitDialog();
				}
			});
		} catch (UnsupportedEncodingException | JSONException e1) {
			e1.printStackTrace();
		}
		
	}
}
