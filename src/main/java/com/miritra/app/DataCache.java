/*
 * Holds process-wide static state: session tokens, lookup tables, and two order beans reused while
 * booking. Three of the tables are filled here. Each loader sends one asynchronous
 * ChApi.getSetupData request with its own code. On success it turns the "item" array into maps
 * keyed by each item's "content" string, and each map holds that item's "value" and "content". The
 * tables only fill when a response arrives, so code that reads them earlier sees them empty or
 * holding older entries. A body that contains "error_code" is not parsed, and its "error_message"
 * is shown as a toast instead.
 */
package com.miritra.app;

import android.content.Context;

import com.miritra.app.bean.HouseBean;
import com.miritra.app.bean.RentCarBean;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCache {

	/**
	 * Starts as an empty string. ServiceDetailActivity sends this value with its order request.
	 */
	public static String token = "";
	public static String cache_data = "";
	public static String chat_token = "";
	public static String chat_user_id = "";

	// 城市静态数据
	public static Hashtable<String, Map<String, String>> LIST_CITY = new Hashtable<String, Map<String, String>>();
	/**
	 * Holds the city names in response order. The keys of LIST_CITY, being a Hashtable, keep no
	 * order, so this list is the ordered view.
	 */
	public static List<String> LIST_CITY_CONTENT = new ArrayList<String>();
	// 价格静态数据
	public static Hashtable<String, Map<String, String>> LIST_PRICE = new Hashtable<String, Map<String, String>>();
	// 车型静态数据
	public static Hashtable<String, Map<String, String>> LIST_CAR_HOUSE_TYPE = new Hashtable<String, Map<String, String>>();
	// 车辆品牌静态数据
	public static Hashtable<String, Map<String, String>> LIST_CAR_BRAND = new Hashtable<String, Map<String, String>>();
	// 引擎类型静态数据
	public static Hashtable<String, Map<String, String>> LIST_ENGINE_TYPE = new Hashtable<String, Map<String, String>>();
	// 车辆属性数据
	public static Hashtable<String, Map<String, String>> LIST_CAR_BELONG = new Hashtable<String, Map<String, String>>();

	// 租车下单临时缓存对象
	public static RentCarBean RENT_CAR_BEAN = new RentCarBean();
	// 房车预订下单临时缓存对象
	public static HouseBean RENT_HOUSE_BEAN = new HouseBean();

	/**
	 * A failed request only shows a retry toast and leaves both city collections as they were.
	 */
	public static void getCityList(final Context cxt) {
		ChApi.getSetupData("0005",
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						DialogUtils.toast(cxt, "没有取到数据，请重新获取");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							JSONObject object = new JSONObject(
									new String(responseBody));
							if (!object.has("error_code")) {
								// Only the ordered list is cleared first, so reloading does not
								// duplicate names. LIST_CITY keeps old keys, and a repeated
								// content string overwrites its earlier map.
								LIST_CITY_CONTENT.clear();
								JSONArray jArray = object
										.getJSONArray("item");
								Map<String, String> cityMap = new HashMap<String, String>();
								for (int i = 0; i < jArray.length(); i++) {
									JSONObject o = jArray
											.getJSONObject(i);
									// A fresh map is needed for each item. Reusing one map would
									// leave every key pointing at the same map, which would hold
									// only the last item's values.
									cityMap = new HashMap<String, String>();
									cityMap.put("value",
											o.getString("value"));
									cityMap.put("content",
											o.getString("content"));
									// If two items share the same content, the later map replaces
									// the earlier one here, but both names are still added to
									// LIST_CITY_CONTENT.
									DataCache.LIST_CITY
											.put(o.getString("content"),cityMap);
									DataCache.LIST_CITY_CONTENT
											.add(o.getString("content"));
								}
							} else {
								DialogUtils.toast(cxt,
										object.getString("error_message"));
							}
						} catch (JSONException e) {
							// A malformed item stops the loop partway, keeps the items already
							// stored and shows no toast.
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * A failed request is ignored silently. Unlike the city loader, nothing is cleared and no
	 * ordered list is kept, so entries from earlier loads remain.
	 */
	public static void getEngineTypeList(final Context cxt) {
		ChApi.getSetupData("0006", new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JSONObject object = new JSONObject(
							new String(responseBody));
					if (!object.has("error_code")) {
						JSONArray jArray = object.getJSONArray("item");
						Map<String, String> engineTypeMap = new HashMap<String, String>();
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject o = jArray.getJSONObject(i);
							engineTypeMap = new HashMap<String, String>();
							engineTypeMap.put("value", o.getString("value"));
							engineTypeMap.put("content", o.getString("content"));
							DataCache.LIST_ENGINE_TYPE.put(
									o.getString("content"), engineTypeMap);
						}
					} else {
						DialogUtils.toast(cxt,
								object.getString("error_message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Uses the same parsing as the engine-type loader and also ignores failures silently. Entries
	 * from earlier loads remain.
	 */
	public static void getCarBelongList(final Context cxt) {
		ChApi.getSetupData("0007",
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							JSONObject object = new JSONObject(
									new String(responseBody));
							if (!object.has("error_code")) {
								JSONArray jArray = object.getJSONArray("item");
								Map<String, String> carBelongMap = new HashMap<String, String>();
								for (int i = 0; i < jArray.length(); i++) {
									JSONObject o = jArray.getJSONObject(i);
									carBelongMap = new HashMap<String, String>();
									carBelongMap.put("value", o.getString("value"));
									carBelongMap.put("content",
											o.getString("content"));
									DataCache.LIST_CAR_BELONG.put(
											o.getString("content"), carBelongMap);
								}
							} else {
								DialogUtils.toast(cxt,
										object.getString("error_message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

}
