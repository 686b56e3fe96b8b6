/*
 * Builds a slash-separated user agent from a fixed prefix, the app version name and code joined by
 * an underscore, the Android release, the device model and the app id.
 */
package com.miritra.app.api;

import android.os.Build;

import com.miritra.app.AppContext;

public class ApiClientHelper {

	/**
	 * 获取userAgent
	 */
	public static String getUserAgent(AppContext appContext) {
		StringBuilder ua = new StringBuilder("OSChina.NET");
		ua.append('/'+appContext.getPackageInfo().versionName+'_'+appContext.getPackageInfo().versionCode);//app版本信息
		ua.append("/Android");//手机系统平台
		ua.append("/"+Build.VERSION.RELEASE);//手机系统版本
		ua.append("/"+Build.MODEL); //手机型号
		ua.append("/" + appContext.getAppId());//客户端标识
		return ua.toString();
	}
}
