package com.miritra.app.api;

import android.content.Context;

import com.miritra.app.AppConfig;
import com.miritra.app.AppContext;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;

/**
 * Sends every server call to AppConfig.DEFAULT_IMAGE_PATH, the server root, with the app's user agent.
 */
public class ApiHttpClient {
	private static AsyncHttpClient client;

	private static AsyncHttpClient getClient() {
		if (client == null) {
			client = new AsyncHttpClient();
			client.setUserAgent(ApiClientHelper.getUserAgent(AppContext.getInstance()));
		}
		return client;
	}

	public static void get(String partUrl, RequestParams params, AsyncHttpResponseHandler handler) {
		getClient().get(AppConfig.DEFAULT_IMAGE_PATH + partUrl, params, handler);
	}

	public static void post(Context context, String partUrl, HttpEntity entity, String contentType,
			AsyncHttpResponseHandler handler) {
		getClient().post(context, AppConfig.DEFAULT_IMAGE_PATH + partUrl, entity, contentType, handler);
	}
}
