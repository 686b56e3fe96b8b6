/*
 * Collects a star rating and a written review for one order and submits them with the cached
 * token. The order id, the title text and a flag are read from the launching Intent at the end of
 * init. The click handler reads these fields only when tapped, so setting them after the listeners
 * is enough. On a "success" reply the screen may first open the reservation detail or the order
 * list, depending on the flag, and then finishes.
 */
package com.miritra.app.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.widget.RatingBar;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends BaseActivity {
	
	private RatingBar ratingBar = null;
	private Button btn_recommend = null;
	/**
	 * Latest rating reported by the RatingBar listener. 0 means nothing has been rated yet and
	 * blocks submission.
	 */
	private int star = 0;
	private String order_id = "";
	private String content = "";
	private EditText et_recommend = null;
	private TextView tv_title = null;
	/**
	 * Defaults to 0 when the Intent has no "flag" extra. Any value other than 1 or 2 makes a
	 * successful submission simply finish without opening another screen.
	 */
	private int flag = 0;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_recommend;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton)findViewById(R.id.btn_back);
		TextView tv_actionbar_title = (TextView)findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.recommend_actionbar_title));
		btn_actionbar_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		});
		tv_title = (TextView)findViewById(R.id.tv_title);
		btn_recommend = (Button)findViewById(R.id.btn_recommend);
		et_recommend = (EditText)findViewById(R.id.et_recommend);
		ratingBar = (RatingBar)findViewById(R.id.ratingBar);
		ratingBar.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener(){
			@Override
			public void onChange(RatingBar view, int pre, int cur) {
				star = cur;
			}
		
		});
		btn_recommend.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The checks run in order: rating first, then text length. For example, 3 stars
				// with a 7-character review gets the too-short toast and nothing is sent, while 8
				// characters passes.
				if(star ==  0){
					DialogUtils.toast(getApplicationContext(),"给商户打个分吧");
				}else{
					String recommendStr = et_recommend.getText().toString();
					if(recommendStr.length() < 8){
						DialogUtils.toast(getApplicationContext(),"给商户的评价文字太少了");
					}else{
						try {
							// Network failures reach an empty onFailure, so nothing is shown and
							// the screen stays open for another try.
							ChApi.feedbackOrder(getApplicationContext(),
									DataCache.token, order_id, star, et_recommend.getText().toString(), new AsyncHttpResponseHandler(){

										@Override
										public void onFailure(int arg0, Header[] arg1,
												byte[] arg2, Throwable arg3) {
											
										}

										@Override
										public void onSuccess(int arg0, Header[] arg1,
												byte[] resData) {
											try {
												JSONObject resJSON = new JSONObject(new String(resData));
												if(resJSON.getString("state").equals("success")){
													DialogUtils.toast(getApplicationContext(),"评价成功");
													if(flag == 1){
														UIHelper.showCampsiteMiriTraReserveDetailActivity(
																getApplicationContext(), order_id);
													}else if(flag == 2){
														UIHelper.showOrderActivity(
																getApplicationContext());
													}
													// finish runs after the optional navigation, so on
													// success this screen closes whichever branch ran.
													// An error reply only toasts and leaves it open.
													finish();
												}else{
													DialogUtils.toast(getApplicationContext(),resJSON.getString("error_message"));
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
								
							});
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		
		});
		order_id = getIntent().getStringExtra("order_id");
		tv_title.setText(getIntent().getStringExtra("name"));
		flag = getIntent().getIntExtra("flag", 0);//如果flag=1就返回detail，flag==2返回订单
	}

}
