package com.miritra.app.api;

import android.content.Context;

import com.miritra.app.AppConfig;
import com.miritra.app.AppContext;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Sends every server call to AppConfig.DEFAULT_IMAGE_PATH, the server root, with the app's user agent.
 */
public class ApiHttpClient {
	private static AsyncHttpClient client;

	private static AsyncHttpClient getClient() {
		if (client == null) {
			// Each call gets its own context over the shared one: httpclient 4.5 reads a call's
			// connection back from the context, and with one context for all, two calls at once
			// could take each other's released connection and fail.
			client = new AsyncHttpClient() {
				@Override
				protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
						HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
					return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
							responseHandler, context);
				}
			};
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
