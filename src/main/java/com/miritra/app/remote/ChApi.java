/*
 * Static wrappers that turn the app's requests into calls on ApiHttpClient, each naming a relative
 * endpoint such as "camp_list" or "order_detail". The GET methods put their fields into a
 * RequestParams and call ApiHttpClient.get. The posting methods build a JSON body as a UTF-8
 * StringEntity, put token and ids into the URL query by string concatenation, and call
 * ApiHttpClient.post with "application/json". The class keeps no state, and each call's outcome
 * reaches the caller only through the AsyncHttpResponseHandler it passes in.
 */
package com.miritra.app.remote;

import android.content.Context;
import android.net.Uri;

import com.miritra.app.api.ApiHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and returns void, so nothing is returned here; success or failure is
 * reported only through the handler callbacks.
 */
public class ChApi {

	/**
	 * Mobile, timestamp and sign go out as query fields exactly as given, so the caller must
	 * compute sign before calling.
	 */
	public static void login(Context cxt, String mobile, long timestamp,
			String sign, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("timestamp", timestamp);
		params.put("sign", sign);
		String url = "login";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * The template value is sent as its decimal text alongside the mobile number; nothing here
	 * checks its range.
	 */
	public static void sendVerifyCode(String mobile, int template,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("template", template);
		String url = "send_verify_code";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * The verify argument goes out under the key "verify_code", next to mobile and password.
	 */
	public static void register(String mobile, String verify, String password,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("verify_code", verify);
		params.put("password", password);
		String url = "register";
		ApiHttpClient.get(url, params, handler);
	}

	public static void getChatToken(String token, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("token", token);
		String url = "chat_token";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * Full search form of "camp_list": all five fields are put on every call, with current_page
	 * and page_count selecting one page of results.
	 */
	public static void getCampList(int type, String city, String keywords,
			int current_page, int page_count, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("type", type);
		params.put("city", city);
		params.put("keywords", keywords);
		params.put("current_page", current_page);
		params.put("page_count", page_count);
		String url = "camp_list";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * This and the next three methods hit the same "camp_list" endpoint as getCampList, each
	 * sending only a subset of its filters and no paging fields.
	 */
	public static void getCampListByType(int type,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("type", type);
		String url = "camp_list";
		ApiHttpClient.get(url, params, handler);
	}
	
	/**
	 * Here city is an int, unlike the String city in the other variants; RequestParams sends it as
	 * its decimal text.
	 */
	public static void getCampListByTypeCity(int type,int city,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("type", type);
		params.put("city", city);
		String url = "camp_list";
		ApiHttpClient.get(url, params, handler);
	}

	public static void getCampListByCity(String city,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("city", city);
		String url = "camp_list";
		ApiHttpClient.get(url, params, handler);
	}

	public static void getCampListByKeywords(String keywords,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("keywords", keywords);
		String url = "camp_list";
		ApiHttpClient.get(url, params, handler);
	}

	public static void getCampDetail(String camp_id,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("camp_id", camp_id);
		String url = "camp_detail";
		ApiHttpClient.get(url, params, handler);
	}

	public static void getCampServices(String camp_id,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("camp_id", camp_id);
		String url = "camp_services";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * This takes camper_id, an int, rather than the String camp_id used by the neighbouring camp
	 * methods.
	 */
	public static void getCampChatRoom(int camper_id,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("camper_id", camper_id);
		String url = "camp_chat_room";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * Seven query fields go out together; the dates are plain strings passed through without any
	 * format check here.
	 */
	public static void getCamperList(String camp_id, int type,
			int person_number, String start_date, String end_date,
			int current_page, int page_count, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("camp_id", camp_id);
		params.put("type", type);
		params.put("person_number", person_number);
		params.put("start_date", start_date);
		params.put("end_date", end_date);
		params.put("current_page", current_page);
		params.put("page_count", page_count);
		String url = "camper_list";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * Posts a camper order. The order fields go in a hand-built query string, while the contacts
	 * list goes as a JSON body. Values in the query are appended as given, with no URL encoding,
	 * so callers must pass text that is already valid inside a query string.
	 */
	public static void orderCamper(Context cxt, String token, int type,
			String id, String start_date, String end_date, String camp_id,
			int number, String tickets, ArrayList<String> name,
			ArrayList<String> tel, AsyncHttpResponseHandler handler)
			throws UnsupportedEncodingException, JSONException {
		StringBuilder sb = new StringBuilder();
		sb.append("type=");
		sb.append(type);
		sb.append("&");
		sb.append("id=");
		sb.append(id);
		sb.append("&");
		sb.append("start_date=");
		sb.append(start_date);
		sb.append("&");
		sb.append("end_date=");
		sb.append(end_date);
		sb.append("&");
		sb.append("camp_id=");
		sb.append(camp_id);
		sb.append("&");
		sb.append("number=");
		sb.append(number);
		sb.append("&");
		sb.append("token=");
		sb.append(token);
		sb.append("&");
		sb.append("tickets=");
		// The "tickets=" key is always present; an empty string leaves its value blank, and a null
		// tickets throws NullPointerException at isEmpty before any request is made.
		if (!tickets.isEmpty()) {
			sb.append(tickets);
		}

		StringBuilder sbBody = new StringBuilder();
		sbBody.append("{");
		sbBody.append("\"contacts\":");
		sbBody.append("[");

		// Pairs name.get(i) with tel.get(i), so tel needs at least as many entries as name or an
		// IndexOutOfBoundsException is thrown. JSONObject.quote escapes and wraps each value. For
		// example, names ["A","B"] with tels ["1","2"] give
		// {"contacts":[{"name":"A","tel":"1"},{"name":"B","tel":"2"}]}, and an empty name list
		// gives {"contacts":[]}.
		for (int i = 0; i < name.size(); i++) {
			sbBody.append("{");
			sbBody.append("\"name\":");
			sbBody.append(JSONObject.quote(name.get(i)));
			sbBody.append(",");
			sbBody.append("\"tel\":");
			sbBody.append(JSONObject.quote(tel.get(i)));
			sbBody.append("}");

			// A comma goes after every entry but the last, which keeps the array valid JSON.
			if (name.size() - 1 != i) {
				sbBody.append(",");
			}
		}
		sbBody.append("]");
		sbBody.append("}");

		// The StringEntity constructor with a charset name can throw UnsupportedEncodingException,
		// which is one reason this method declares it.
		StringEntity entity = new StringEntity(sbBody.toString(), "utf-8");

		String contentType = "application/json";
		// The query string is joined to the endpoint path here, so the POST carries the order
		// fields in its URL and the contacts in its body.
		String url = "camper_order?" + sb.toString();
		ApiHttpClient.post(cxt, url, entity, contentType, handler);
	}

	public static void getStoreList(String city, int current_page,
			int page_count, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("city", city);
		params.put("current_page", current_page);
		params.put("page_count", page_count);
		String url = "store_list";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * First of three getVehicleList overloads that Java picks between by argument types. This one
	 * takes an int store_id and a float price, and is the only one that sends paging fields.
	 */
	public static void getVehicleList(int store_id, String start_date,
			String end_date, float price, String type, String brand,
			int current_page, int page_count, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("store_id", store_id);
		params.put("start_date", start_date);
		params.put("end_date", end_date);
		params.put("price", price);
		params.put("type", type);
		params.put("brand", brand);
		params.put("current_page", current_page);
		params.put("page_count", page_count);
		String url = "vehicle_list";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * Sorted form: it sends only the store, the date range and sort, with no price, type or brand
	 * filter.
	 */
	public static void getVehicleList(String store_id, String start_date,
			String end_date, int sort, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("store_id", store_id);
		params.put("start_date", start_date);
		params.put("end_date", end_date);
		params.put("sort", sort);
		String url = "vehicle_list";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * Same filters as the first overload, but price is a String and sort replaces the paging
	 * fields.
	 */
	public static void getVehicleList(String store_id, String start_date,
			String end_date, String price, String type, String brand, int sort,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("store_id", store_id);
		params.put("start_date", start_date);
		params.put("end_date", end_date);
		params.put("price", price);
		params.put("type", type);
		params.put("brand", brand);
		params.put("sort", sort);
		String url = "vehicle_list";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * The vehicle_id argument is sent under the key "vehicle_type_id", so the key and the
	 * parameter name differ.
	 */
	public static void rentOrder(String rent_store_id, String return_store_id,
			String start_date, String end_date, String vehicle_id,
			String tickets, String token, int rent_number,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("rent_store_id", rent_store_id);
		params.put("return_store_id", return_store_id);
		params.put("start_date", start_date);
		params.put("end_date", end_date);
		params.put("vehicle_type_id", vehicle_id);
		params.put("tickets", tickets);
		params.put("token", token);
		params.put("rent_number", rent_number);
		String url = "rent_order";
		ApiHttpClient.get(url, params, handler);
	}

	public static void getOrderList(String token,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("token", token);
		String url = "order_list";
		ApiHttpClient.get(url, params, handler);
	}

	public static void getOrderDetail(String order_id, String token,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("order_id", order_id);
		params.put("token", token);
		String url = "order_detail";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * Sends exactly the same "order_detail" request as getOrderDetail, so a change to one does not
	 * carry over to the other.
	 */
	public static void getOrderCarDetail(String order_id, String token,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("order_id", order_id);
		params.put("token", token);
		String url = "order_detail";
		ApiHttpClient.get(url, params, handler);
	}

	public static void getTicketList(String token,
			int consume, int consume_type, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		// consume is only sent when non-zero
		if (consume != 0) {
			params.put("consume", consume);
		}
		// Unlike consume, consume_type and token are put on every call, including when they are
		// zero or empty.
		params.put("consume_type", consume_type);
		params.put("token", token);
		String url = "ticket_list";
		ApiHttpClient.get(url, params, handler);
	}

	public static void getSelfDrive(String city, String start_date,
			String end_date, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("city", city);
		params.put("start_date", start_date);
		params.put("end_date", end_date);
		String url = "self_drive";
		ApiHttpClient.get(url, params, handler);
	}
	
	public static void addCollect(String token , String camp_id , AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("camp_id", camp_id);
		String url = "add_collect";
		ApiHttpClient.get(url, params, handler);
	}
	
	public static void getCollect(String token , AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("token", token);
		String url = "collect_list";
		ApiHttpClient.get(url, params, handler);
	}
	
	/**
	 * Posts {"items":[{"camper_id":camp_id}]}, so the camp_id argument travels under the key
	 * "camper_id". The token goes into the URL unencoded rather than into the body.
	 */
	public static void  delCollect(Context cxt , String token , String camp_id ,AsyncHttpResponseHandler handler)
			throws JSONException, UnsupportedEncodingException {
		JSONObject body = new JSONObject();
		JSONObject item = new JSONObject();
		JSONArray jArray = new JSONArray();
		item.put("camper_id", camp_id);
		jArray.put(item);
		body.put("items", jArray);
		StringEntity entity = new StringEntity(body.toString(), "utf-8");
		
		String contentType = "application/json";
		String url = "delete_collect?token=" + token;
		ApiHttpClient.post(cxt, url, entity, contentType, handler);
	}
	
	/**
	 * JSONObject.put escapes the content, so quotes or newlines in user text still give valid
	 * JSON.
	 */
	public static void  feedback(Context cxt , String token , String content ,AsyncHttpResponseHandler handler)
			throws JSONException, UnsupportedEncodingException {
		JSONObject obj = new JSONObject();
		obj.put("content", content);
		StringEntity entity = new StringEntity(obj.toString(), "utf-8");
		String contentType = "application/json";
		String url = "feedback?token=" + token;
		ApiHttpClient.post(cxt, url, entity, contentType, handler);
	}
	
	public static void feedbackOrder(Context cxt, String token, String order_id,
			int star, String content, AsyncHttpResponseHandler handler)
			throws UnsupportedEncodingException, JSONException {

		JSONObject json = new JSONObject();
		json.put("content", content);
		// Appending "" turns the rating into a JSON string, so a star of 4 is sent as "stars":"4",
		// not as a number.
		json.put("stars", star + "");

		StringEntity entity = new StringEntity(json.toString(), "utf-8");
		String contentType = "application/json";
		String url = "order_feedback?token=" + token + "&order_id=" + order_id;
		ApiHttpClient.post(cxt, url, entity, contentType, handler);
	}

	/**
	 * Builds {"name":...,"content":...} by hand, with JSONObject.quote escaping both values, and
	 * posts it with the token in the query.
	 */
	public static void uploadPic(Context cxt, String token, String name,
			String content, AsyncHttpResponseHandler handler)
			throws UnsupportedEncodingException, JSONException {
		String str = "{";
		str += "\"name\":";
		str += JSONObject.quote(name);
		str += ",";
		str += "\"content\":";
		str += JSONObject.quote(content);
		str += "}";
		StringEntity entity = new StringEntity(str, "utf-8");
		String contentType = "application/json";
		String url = "upload_pic?token=" + token;
		ApiHttpClient.post(cxt, url, entity, contentType, handler);
	}

	/**
	 * The picture address goes under the key "url"; the local variable url names the endpoint
	 * instead.
	 */
	public static void updateHeadPic(String token, String purl,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("url", purl);
		String url = "head_pic";
		ApiHttpClient.get(url, params, handler);
	}

	public static void updateNickName(String token, String nickName,
			AsyncHttpResponseHandler handler) throws UnsupportedEncodingException, JSONException {
		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("nick_name", nickName);
		String url  = "nick_name";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * All four fields go in one request, and the server decides whether old_password or
	 * verify_code is used.
	 */
	public static void updatePassword(String old_password, String verify_code,
			String password, String mobile, AsyncHttpResponseHandler handler)
			throws UnsupportedEncodingException, JSONException {
		RequestParams params = new RequestParams();
		params.put("old_password", old_password);
		params.put("verify_code", verify_code);
		params.put("password", password);
		params.put("mobile", mobile);
		String url = "new_password";
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * The token argument is not sent; passing null params makes a request with no query fields.
	 */
	public static void getActivity(String token , AsyncHttpResponseHandler handler) {
		ApiHttpClient.get("activity_list", null, handler);
	}

	public static void getLongPersonActivity(String token,
			AsyncHttpResponseHandler handler) {
		String url = "checkins";
		RequestParams params = new RequestParams();
		params.put("token", token);
		ApiHttpClient.get(url, params, handler);
	}

	/**
	 * Name, mobile and token go out as GET query fields on "add_checkin".
	 */
	public static void addLongPersonActivity(String token, String name,
			String mobile, AsyncHttpResponseHandler handler) {
		String url="add_checkin";
		RequestParams params=new RequestParams();
		params.put("name", name);
		params.put("mobile", mobile);
		params.put("token", token);
		ApiHttpClient.get(url, params, handler);
	}
	
	/**
	 * The content string is posted verbatim as the body and labelled application/json, so the
	 * caller must supply complete JSON text.
	 */
	public static void delLongPersonActivity(Context cxt, String token, String content,
			AsyncHttpResponseHandler handler) throws UnsupportedEncodingException, JSONException {	
		StringEntity entity = new StringEntity(content, "utf-8");
		String contentType = "application/json";
		String url = "del_checkin?token=" + token;
		ApiHttpClient.post(cxt, url, entity, contentType, handler);
	}
	
	
	
	public static void getUserInfo(String token,
			AsyncHttpResponseHandler handler) {
		String url = "user_info";
		RequestParams params = new RequestParams();
		params.put("token", token);
		ApiHttpClient.get(url, params, handler);
	}
	/**
	 * Paged listing: current_page and page_count select which page of evaluations comes back for
	 * one camp.
	 */
	public static void getEvaluation(String camp_id,int current_page,int page_count,
			AsyncHttpResponseHandler handler) {
		String url = "evaluation";
		RequestParams params = new RequestParams();
		params.put("camp_id", camp_id);
		params.put("current_page", current_page);
		params.put("page_count", page_count);
		ApiHttpClient.get(url, params, handler);
	}
	
	/**
	 * Takes no input and sends no query fields.
	 */
	public static void getBanner(
			AsyncHttpResponseHandler handler) {
		String url = "banner";
		ApiHttpClient.get(url, null, handler);
	}
	public static void getPayParams(String token,String order_id,
			AsyncHttpResponseHandler handler) {
		String url = "order_pay_param";
		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("order_id", order_id);
		ApiHttpClient.get(url, params, handler);
	}
	
	/**
	 * Posts {"result":...}, with the result text escaped by JSONObject.quote, while token and
	 * order_id ride in the URL query.
	 */
	public static void verifyPayResult(Context cxt, String token, String order_id,
			String result, AsyncHttpResponseHandler handler)
			throws UnsupportedEncodingException, JSONException {
		String str = "{";
		str += "\"result\":";
		str += JSONObject.quote(result);
		str += "}";
		StringEntity entity = new StringEntity(str, "utf-8");
		String contentType = "application/json";
		String url = "order_state_change?token=" + token + "&order_id="
				+ order_id;
		ApiHttpClient.post(cxt, url, entity, contentType, handler);
	}
	
	/**
	 * Follows the same pattern as orderCamper, but the keys are service_id, start_time, end_time
	 * and count. Only the two dates pass through Uri.encode, so a time such as "10:00 am" is sent
	 * as "10%3A00%20am", while the other values are appended as given.
	 */
	public static void orderService(Context cxt, String token, String serviceId,
			String start_date, String end_date, String camp_id, int numValue,
			String tickets, ArrayList<String> name, ArrayList<String> tel,
			AsyncHttpResponseHandler handler) 
					throws UnsupportedEncodingException, JSONException {
		StringBuilder sb = new StringBuilder();
		sb.append("service_id=");
		sb.append(serviceId);
		sb.append("&");
		sb.append("start_time=");
		sb.append(Uri.encode(start_date));
		sb.append("&");
		sb.append("end_time=");
		sb.append(Uri.encode(end_date));
		sb.append("&");
		sb.append("camp_id=");
		sb.append(camp_id);
		sb.append("&");
		sb.append("count=");
		sb.append(numValue);
		sb.append("&");
		sb.append("token=");
		sb.append(token);
		sb.append("&");
		sb.append("tickets=");
		// As in orderCamper, the key is always written; a null tickets throws NullPointerException
		// here.
		if (!tickets.isEmpty()) {
			sb.append(tickets);
		}

		StringBuilder sbBody = new StringBuilder();
		sbBody.append("{");
		sbBody.append("\"contacts\":");
		sbBody.append("[");

		// Same contacts layout as orderCamper: entries are paired by index, so tel must be at
		// least as long as name.
		for (int i = 0; i < name.size(); i++) {
			sbBody.append("{");
			sbBody.append("\"name\":");
			sbBody.append(JSONObject.quote(name.get(i)));
			sbBody.append(",");
			sbBody.append("\"tel\":");
			sbBody.append(JSONObject.quote(tel.get(i)));
			sbBody.append("}");

			if (name.size() - 1 != i) {
				sbBody.append(",");
			}
		}
		sbBody.append("]");
		sbBody.append("}");

		StringEntity entity = new StringEntity(sbBody.toString(), "utf-8");

		String contentType = "application/json";
		// The endpoint string is used exactly as written, with the query string appended to it.
		String url = "servcie_order?" + sb.toString();
		ApiHttpClient.post(cxt, url, entity, contentType, handler);
	}
	
	/**
	 * Every field, num included, is quoted with JSONObject.quote and sent as a JSON string. No
	 * JSONObject.put is called, so only UnsupportedEncodingException can be thrown.
	 */
	public static void publishWithMe(Context cxt, String token, String name,
			String pic, String start, String end, String time, String num,
			String phone, String wx,
			AsyncHttpResponseHandler handler) throws UnsupportedEncodingException {
		
		String n = JSONObject.quote(name);
		String s = JSONObject.quote(start);
		String d = JSONObject.quote(time);
		String dest = JSONObject.quote(end);
		String image = JSONObject.quote(pic);
		String nper = JSONObject.quote(num);
		String wxx = JSONObject.quote(wx);
		String tel = JSONObject.quote(phone);
		
		// "city" gets start, "dest" gets end, "time" gets time, "count" gets num, "weixin" gets wx
		// and "tel" gets phone.
		StringEntity entity = new StringEntity(
				"{\"name\":" + n + ",\"city\":" + s + ",\"time\":" + d
			+ ",\"dest\":" + dest + ",\"pic\":" + image + ",\"count\":" + nper + ",\"weixin\":"+wxx+",\"tel\":"+tel+"}", "utf-8");
		String contentType = "application/json";
		String url = "travel_publish?token=" + token;
		ApiHttpClient.post(cxt, url, entity, contentType, handler);
	}
	
	
	/**
	 * The number argument is a String and is sent unchanged under the key "number".
	 */
	public static void getSetupData(String number,AsyncHttpResponseHandler handler){
		RequestParams params = new RequestParams();
		params.put("number", number);
		String url = "setup_data";
		ApiHttpClient.get(url, params, handler);
	}
}
