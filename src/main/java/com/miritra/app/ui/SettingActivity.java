/*
 * Settings screen with two actions: opening the change-password screen, and logging out by wiping
 * the stored user info and token, then showing the login screen and closing itself.
 */
package com.miritra.app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;

/**
 * 设置界面
 *
 */
public class SettingActivity extends BaseActivity {

	RelativeLayout rl_change_password = null;
	RelativeLayout rl_cancel = null;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_setting;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		//标题栏
		ImageButton btn_actionbar_back=(ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title=(TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.setting_actionbar_title));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rl_change_password=(RelativeLayout) findViewById(R.id.rl_change_password);
		rl_change_password.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The application context starts the screen, so this activity stays open beneath
				// it.
				UIHelper.showChangePasswordActivity(getApplicationContext());
			}
		});
		
		rl_cancel=(RelativeLayout) findViewById(R.id.rl_cancel);
		rl_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing all of "userInfo" and the cached token logs the user out. commit writes
				// synchronously, so the data is gone before the login screen opens.
				SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
				sp.edit().clear().commit();
				DataCache.token = "";
				UIHelper.showLoginActivity(getApplicationContext());
				// Closing settings means going back from the login screen does not return to this
				// logged-out page.
				finish();
			}
		});
	}

}
