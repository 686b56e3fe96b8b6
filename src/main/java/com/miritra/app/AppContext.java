package com.miritra.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * The application: takes back the saved login and identifies this installation.
 */
public class AppContext extends Application {
	private static AppContext instance;
	private String mobile = "";

	public static AppContext getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// LoginActivity saves the login in "userInfo"; SettingActivity clears it on log-out.
		SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		DataCache.token = sp.getString("token", "");
		mobile = sp.getString("phone", "");
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return new PackageInfo();
		}
	}

	/** A random id made on first use and kept in the app's config file. */
	public String getAppId() {
		AppConfig config = AppConfig.getAppConfig(this);
		String uniqueID = config.get(AppConfig.CONF_APP_UNIQUEID);
		if (uniqueID == null || uniqueID.isEmpty()) {
			uniqueID = UUID.randomUUID().toString();
			config.set(AppConfig.CONF_APP_UNIQUEID, uniqueID);
		}
		return uniqueID;
	}
}
