/*
 * Shows one camp's details, fetched from the server by the "camp_id" intent extra. It also offers
 * favouriting, a list of more comments, a map lookup of the address and an entry into reservation.
 * init wires the action bar and click handlers, reads camp_id, hands it to the embedded comment
 * fragment, then starts the detail request. The response is parsed by operateData, which fills the
 * address and introduction views and passes the photo names to initNetBanner.
 */
package com.miritra.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.AppConfig;
import com.miritra.app.R;
import com.miritra.app.base.BaseFragmentActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.ui.fragment.CampsiteCommentFragment;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.util.TDevice;
import com.miritra.app.widget.FlyBanner;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 营地详情
 *
 */
public class CampsiteDetailActivity extends BaseFragmentActivity {
	private final String TAG = CampsiteDetailActivity.class.getSimpleName();
	private TextView tv_look = null;
	private TextView tv_like = null;
	private TextView tv_address = null;
	private TextView tv_detail_introduction = null;
	private TextView tv_comment_more = null;
	private Button btn_reserve = null;
	
	/**
	 * Used by the detail and collect requests, by the comment fragment and by both navigation
	 * handlers.
	 */
	private String camp_id = "";
	
	private LinearLayout ll_map = null;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_campsite_detail;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TDevice.hideSoftKeyboard(getCurrentFocus());
				CampsiteDetailActivity.this.onBackPressed();
			}
		});
		
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.campsite_actionbar_title));
		
		ImageButton btn_actionbar_action = (ImageButton) findViewById(R.id.btn_action);
		btn_actionbar_action.setVisibility(View.VISIBLE);
		btn_actionbar_action.setImageResource(R.drawable.collect);
		btn_actionbar_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				likeAction();
			}
		});
		
		tv_look = (TextView) findViewById(R.id.tv_look);
		tv_like = (TextView) findViewById(R.id.tv_like);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_detail_introduction = (TextView) findViewById(R.id.tv_detail_introduction);
		fly_banner = (FlyBanner) findViewById(R.id.fly_banner);
		tv_comment_more = (TextView) findViewById(R.id.tv_comment_more);
		
		tv_comment_more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				UIHelper.showMoreCommentActivity(getApplicationContext(), camp_id);
			}
		});
		
		ll_map = (LinearLayout) findViewById(R.id.ll_map);
		
		ll_map.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) { 
				try {
					// The address text is encoded into the intent URI. If no app handles
					// the intent, startActivity throws ActivityNotFoundException. The general
					// catch below handles it and shows the same message.
					Intent intent = Intent.getIntent("intent://map/geocoder?address=" + Uri.encode(tv_address.getText().toString()) + "&src=yourCompanyName|yourAppName#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");  
					startActivity(intent);
				} catch (URISyntaxException e) {
					e.printStackTrace();
					DialogUtils.toast(getApplicationContext(), "没有百度地图，无法使用");
				}catch (Exception e) {
					DialogUtils.toast(getApplicationContext(), "没有百度地图，无法使用");
				}
				
			}
		});
		
		btn_reserve = (Button) findViewById(R.id.btn_reserve);
		
		btn_reserve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIHelper.showCampsiteMiritraDateActivity(getApplicationContext(), camp_id);
			}
		});
		
		// Read after the listeners are attached. They only read camp_id when clicked, by which
		// time it has been set here.
		camp_id = getIntent().getStringExtra("camp_id");
		
		// The fragment declared in the layout as fg_comment is cast and given the same camp id, so
		// that it loads this camp's comments.
		CampsiteCommentFragment comment = (CampsiteCommentFragment) getSupportFragmentManager().findFragmentById(R.id.fg_comment);
		comment.initData(camp_id);
		
		initData();
	}
	
	/**
	 * Requests the camp's details. A successful body is decoded with the platform default charset
	 * and handed to operateData; a failed request leaves the views as laid out.
	 */
	private void initData(){
		ChApi.getCampDetail(camp_id, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				operateData(new String(arg2));
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				
			}
		});
	}
	
	private void operateData(String data){
		try {
			JSONObject jsonObject = new JSONObject(data);
			
			// The server signals errors with an error_code key. Its absence is treated as success;
			// otherwise error_message is shown in a toast.
			if (!jsonObject.has("error_code")){
				jsonObject.getString("name");
				String address = jsonObject.getString("address");
				// Photo names are separated by ';', so "a.jpg;b.jpg" yields two entries.
				String[] photo = jsonObject.getString("photos").split(";"); 
				String brief = jsonObject.getString("brief");
				
				tv_address.setText(address);
				tv_detail_introduction.setText(brief);
				
				initNetBanner(photo);
			}else{
				DialogUtils.toast(getApplicationContext(), jsonObject.getString("error_message"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds this camp to the user's collection using the cached token. A success body without
	 * error_code shows a confirmation toast, otherwise the server's error_message is shown, and a
	 * failed request shows nothing.
	 */
	private void likeAction(){
		ChApi.addCollect(DataCache.token, camp_id, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					JSONObject jsonObject = new JSONObject(new String(arg2));
					if (!jsonObject.has("error_code")){
						DialogUtils.toast(getApplicationContext(), "收藏成功");
					}else{
						DialogUtils.toast(getApplicationContext(), jsonObject.getString("error_message"));
					}				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				
			}
		});
	}
	
	// ***********************图片展示相关代码************************
	// *************************start***************************

	private FlyBanner mBannerNet;
	/**
	 * Refers to the same view as mBannerNet, since both are looked up by R.id.fly_banner.
	 */
	private FlyBanner fly_banner;

	/**
	 * Builds full image URLs by prefixing each name with AppConfig.DEFAULT_IMAGE_PATH, so "a.jpg"
	 * becomes that path followed by "a.jpg". Otherwise it falls back to one bundled default image.
	 */
	private void initNetBanner(String[] mImagesUrl) {
		mBannerNet = (FlyBanner) findViewById(R.id.fly_banner);
		// String.split always returns at least one element; an empty photos field gives one empty
		// name, and then the default image is used as for an empty array.
		if (mImagesUrl.length != 0 && !mImagesUrl[0].isEmpty()){
			List<String> imagesUrl = new ArrayList<String>();
			
			for (int i = 0; i < mImagesUrl.length; i++) {
				imagesUrl.add(AppConfig.DEFAULT_IMAGE_PATH + mImagesUrl[i]);
			}
			mBannerNet.setImagesUrl(imagesUrl);
		}else{
			List<Integer> defaultImages = new ArrayList<Integer>();
			defaultImages.add(R.drawable.index_banner_default);
			mBannerNet.setDefaultImages(defaultImages);
		}
	}

	// *************************end*****************************

	private void replaceFragment(FragmentManager fragmentManager, int containerViewId,
								 Fragment fragment) {
		// Replaces whatever fragment is in the container, and a null manager is ignored.
		// commitAllowingStateLoss lets the commit go through even after the activity has saved its
		// state, but such a change is not kept if that state is restored.
		if (fragmentManager == null) {
			return;
		}
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(containerViewId, fragment);
		transaction.commitAllowingStateLoss();
	}
}
