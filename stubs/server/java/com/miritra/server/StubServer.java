package com.miritra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's HTTP server, which can't be had. A JDK HttpServer on 127.0.0.1 answers
 * every endpoint of ChApi under /camper/ from its own state (users, codes, tokens, orders,
 * favourites, residents, trips, reviews, uploads) and the seed file /seed.json, prints the verify
 * "SMS" on the console and serves the seed images and the uploads under the same root.
 */
public class StubServer implements HttpHandler {

	/** Thrown by any endpoint to answer {"state":"fail","error_code":1,"error_message":...}. */
	static class Fail extends RuntimeException {
		Fail(String message) {
			super(message);
		}
	}

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	private final HttpServer http;
	private final JSONObject setup;
	private final List<JSONObject> banners, camps, campers, vehicles, services, tickets, reviews, trips, activities;
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private final List<String> feedbacks = new ArrayList<String>();
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> sms = new HashMap<String, String>();
	private final Map<String, Set<String>> collects = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> usedTickets = new HashMap<String, Set<String>>();
	private final Map<String, List<JSONObject>> checkins = new HashMap<String, List<JSONObject>>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final Random random = new Random();
	private int orderSeq, checkinSeq, uploadSeq, tripSeq;

	private StubServer(HttpServer http, JSONObject seed) throws JSONException {
		this.http = http;
		setup = seed.getJSONObject("setup");
		banners = list(seed, "banners");
		camps = list(seed, "camps");
		campers = list(seed, "campers");
		vehicles = list(seed, "vehicles");
		services = list(seed, "services");
		tickets = list(seed, "tickets");
		reviews = list(seed, "reviews");
		trips = new ArrayList<JSONObject>();
		for (JSONObject t : list(seed, "trips")) {
			trips.add(t.put("id", String.valueOf(++tripSeq)));
		}
		activities = list(seed, "activities");
		for (JSONObject u : list(seed, "users")) {
			users.put(u.getString("mobile"), u);
		}
	}

	public static StubServer start(int port) {
		try {
			InputStream in = StubServer.class.getResourceAsStream("/seed.json");
			JSONObject seed = new JSONObject(new String(readAll(in), "UTF-8"));
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			StubServer server = new StubServer(http, seed);
			http.createContext("/camper/", server);
			http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String root() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/camper/";
	}

	public void stop() {
		http.stop(0);
	}

	/** The last verify code sent to that mobile, as the SMS line printed it. */
	public synchronized String lastCode(String mobile) {
		return sms.get(mobile);
	}

	public static void main(String[] args) throws InterruptedException {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8889);
		System.out.println(server.root());
		Thread.currentThread().join();
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String name = ex.getRequestURI().getRawPath().substring("/camper/".length());
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String text = new String(readAll(ex.getRequestBody()), "UTF-8").trim();
			JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
			JSONObject out;
			try {
				out = answer(name, q, body);
			} catch (Fail f) {
				out = new JSONObject().put("state", "fail").put("error_code", 1).put("error_message", f.getMessage());
			}
			if (out != null) {
				send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes("UTF-8"));
				return;
			}
			byte[] img = uploads.get(name);
			if (img == null && name.startsWith("img/") && !name.contains("..")) {
				InputStream in = StubServer.class.getResourceAsStream("/" + name);
				img = in == null ? null : readAll(in);
			}
			if (img != null) {
				send(ex, 200, "image/png", img);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private JSONObject answer(String name, Map<String, String> q, JSONObject b) throws Exception {
		JSONObject r = new JSONObject().put("state", "success");
		switch (name) {
		case "send_verify_code": {
			String mobile = need(q, "mobile", "请输入手机号");
			if ("1".equals(q.get("template")) && users.containsKey(mobile)) {
				throw new Fail("该手机号已注册");
			}
			if ("2".equals(q.get("template")) && !users.containsKey(mobile)) {
				throw new Fail("该手机号未注册");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(mobile, code);
			sms.put(mobile, code);
			System.out.println("SMS to " + mobile + ": " + code);
			return r;
		}
		case "register": {
			String mobile = need(q, "mobile", "请输入手机号");
			if (users.containsKey(mobile)) {
				throw new Fail("该手机号已注册");
			}
			checkCode(mobile, q.get("verify_code"));
			String password = need(q, "password", "请输入密码").toLowerCase();
			users.put(mobile, new JSONObject().put("mobile", mobile).put("password", password));
			return r;
		}
		case "login": {
			JSONObject u = users.get(q.get("mobile"));
			if (u == null) {
				throw new Fail("用户不存在");
			}
			String sign = md5(md5(need(q, "timestamp", "缺少时间戳")) + u.getString("password"));
			if (!sign.equalsIgnoreCase(q.get("sign"))) {
				throw new Fail("密码错误");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, u.getString("mobile"));
			return r.put("token", token).put("token_expire_time",
					LocalDateTime.now().plusDays(30).withNano(0).toString().replace('T', ' '));
		}
		case "new_password": {
			JSONObject u = users.get(q.get("mobile"));
			if (u == null) {
				throw new Fail("用户不存在");
			}
			String code = q.get("verify_code");
			String old = q.get("old_password");
			if (code != null && !code.isEmpty()) {
				checkCode(u.getString("mobile"), code);
			} else if (old == null || old.isEmpty()) {
				throw new Fail("请输入验证码");
			} else if (!old.equalsIgnoreCase(u.getString("password"))) {
				throw new Fail("原密码错误");
			}
			u.put("password", need(q, "password", "请输入新密码").toLowerCase());
			return r;
		}
		case "user_info": {
			JSONObject u = user(q);
			return r.put("mobile", u.getString("mobile")).put("nick_name", u.opt("nick_name") == null ? JSONObject.NULL : u.opt("nick_name"))
					.put("level", "1").put("photo", u.optString("photo", ""));
		}
		case "nick_name":
			user(q).put("nick_name", need(q, "nick_name", "昵称不能为空"));
			return r;
		case "head_pic":
			user(q).put("photo", need(q, "url", "请先上传图片"));
			return r;
		case "upload_pic": {
			user(q);
			byte[] bytes = Base64.getMimeDecoder().decode(b.optString("content", ""));
			if (bytes.length == 0) {
				throw new Fail("图片不能为空");
			}
			String path = "upload/" + (++uploadSeq) + "_" + b.optString("name", "pic").replaceAll("[^A-Za-z0-9._-]", "_");
			uploads.put(path, bytes);
			return r.put("url", path);
		}
		case "chat_token": {
			JSONObject u = user(q);
			if (!u.has("chat_token")) {
				u.put("chat_token", "chat-" + UUID.randomUUID().toString().replace("-", ""));
			}
			return r.put("chat_token", u.getString("chat_token")).put("user_id", u.getString("mobile"));
		}
		case "banner":
			return r.put("items", new JSONArray(banners));
		case "setup_data": {
			JSONArray items = setup.optJSONArray(String.valueOf(q.get("number")));
			if (items == null) {
				throw new Fail("没有该配置数据");
			}
			return r.put("item", items);
		}
		case "activity_list":
			return r.put("items", new JSONArray(activities));
		case "camp_list": {
			String kw = q.get("keywords");
			int type = num(q.get("type"));
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject c : camps) {
				if (inCity(c, q.get("city")) && (type == 0 || c.getInt("type") == type)
						&& (kw == null || c.getString("name").contains(kw) || c.getString("address").contains(kw))) {
					found.add(c);
				}
			}
			return r.put("camps", page(found, q));
		}
		case "camp_detail":
			return copy(camp(q.get("camp_id")), r);
		case "evaluation": {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject e : reviews) {
				if (e.getString("camp_id").equals(q.get("camp_id"))) {
					found.add(0, e);
				}
			}
			return r.put("items", page(found, q)).put("total", found.size());
		}
		case "camp_services": {
			camp(q.get("camp_id"));
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject s : services) {
				if (s.getString("camp_id").equals(q.get("camp_id"))) {
					found.add(s);
				}
			}
			return r.put("services", new JSONArray(found));
		}
		case "add_collect": {
			JSONObject u = user(q);
			camp(q.get("camp_id"));
			if (!set(collects, u).add(q.get("camp_id"))) {
				throw new Fail("已经收藏过该营地");
			}
			return r;
		}
		case "collect_list": {
			JSONArray items = new JSONArray();
			for (String id : set(collects, user(q))) {
				items.put(camp(id));
			}
			return r.put("camps", items);
		}
		case "delete_collect": {
			Set<String> set = set(collects, user(q));
			JSONArray items = b.optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				set.remove(items.getJSONObject(i).optString("camper_id"));
			}
			return r;
		}
		case "camper_list": {
			int type = num(q.get("type")) == 0 ? 1 : num(q.get("type"));
			int persons = num(q.get("person_number"));
			JSONArray items = new JSONArray();
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject c : campers) {
				if (c.getString("camp_id").equals(q.get("camp_id")) && c.getInt("type") == type && c.getInt("person_number") >= persons) {
					found.add(c);
				}
			}
			for (Object o : iterate(page(found, q))) {
				JSONObject c = copy((JSONObject) o, new JSONObject());
				items.put(c.put("aviable_count", free("1", "camper_id", c, q.get("start_date"), q.get("end_date"))));
			}
			return r.put(type == 1 ? "campers" : "woodroom", items);
		}
		case "vehicle_list": {
			String store = q.get("store_id");
			String price = q.get("price");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject v : vehicles) {
				int p = v.getInt("price");
				if ((empty(store) || v.getString("store_id").equals(store))
						&& (empty(price) || p >= num(price.split("-")[0]) && p < num(price.split("-")[1]))
						&& (empty(q.get("type")) || v.getString("type").equals(q.get("type")))
						&& (empty(q.get("brand")) || v.getString("brand").equals(q.get("brand")))) {
					found.add(v);
				}
			}
			final int sign = num(q.get("sort")) == 1 ? -1 : 1;
			Collections.sort(found, (a, c) -> sign * (a.optInt("price") - c.optInt("price")));
			JSONArray items = new JSONArray();
			for (Object o : iterate(page(found, q))) {
				JSONObject v = vehicle((JSONObject) o);
				v.put("thumbnail", root() + v.getString("thumbnail"));
				items.put(v.put("aviable_count", free("2", "vehicle_id", v, q.get("start_date"), q.get("end_date"))));
			}
			return r.put("campers", items);
		}
		case "ticket_list": {
			Set<String> used = set(usedTickets, user(q));
			int type = num(q.get("consume_type"));
			JSONArray items = new JSONArray();
			for (JSONObject t : tickets) {
				boolean isUsed = used.contains(t.getString("id"));
				if ((type == 0 || t.getInt("consume_type") == type) && isUsed == "1".equals(q.get("consume"))) {
					items.put(copy(t, new JSONObject()).put("used", isUsed ? 1 : 0));
				}
			}
			return r.put("tickets", items);
		}
		case "camper_order": {
			JSONObject u = user(q);
			JSONObject c = find(campers, "id", q.get("id"));
			if (c == null) {
				throw new Fail("房车不存在");
			}
			LocalDate start = day(q.get("start_date"));
			LocalDate end = day(q.get("end_date"));
			if (!end.isAfter(start)) {
				throw new Fail("退房日期必须晚于入住日期");
			}
			int number = num(q.get("number"));
			if (number < 1 || number > free("1", "camper_id", c, start.toString(), end.toString())) {
				throw new Fail("可预订的房间数量不足");
			}
			JSONArray contacts = contacts(b, "入住人不能为空");
			int price = (int) ChronoUnit.DAYS.between(start, end) * c.getInt("price") * number;
			price -= ticket(u, q.get("tickets"), price);
			JSONObject camp = camp(c.getString("camp_id"));
			JSONObject o = order(u, "1", camp.getString("name"), price, contacts).put("camp_id", camp.getString("id"))
					.put("camp_name", camp.getString("name")).put("camper_id", c.getString("id"))
					.put("type", c.getInt("type") == 1 ? "房车" : "木屋").put("assort_info", c.getString("assort_info"))
					.put("start_date", start.toString()).put("end_date", end.toString()).put("number", number);
			return r.put("order_id", o.getString("order_id")).put("price", o.getString("price"));
		}
		case "rent_order": {
			JSONObject u = user(q);
			JSONObject v = find(vehicles, "id", q.get("vehicle_type_id"));
			if (v == null) {
				throw new Fail("车辆不存在");
			}
			JSONObject get = camp(q.get("rent_store_id"));
			JSONObject back = empty(q.get("return_store_id")) ? get : camp(q.get("return_store_id"));
			LocalDate start = day(q.get("start_date"));
			LocalDate end = day(q.get("end_date"));
			if (end.isBefore(start)) {
				throw new Fail("还车日期不能早于取车日期");
			}
			int number = Math.max(1, num(q.get("rent_number")));
			if (number > free("2", "vehicle_id", v, start.toString(), end.toString())) {
				throw new Fail("该车型在所选日期已租完");
			}
			int price = (int) Math.max(1, ChronoUnit.DAYS.between(start, end)) * v.getInt("price") * number;
			price -= ticket(u, q.get("tickets"), price);
			JSONObject shown = vehicle(v);
			JSONObject o = order(u, "2", shown.getString("brand") + " " + v.getString("base_type"), price, new JSONArray());
			for (String k : new String[] { "thumbnail", "brand", "base_type", "gear", "driver_license", "type", "person_number" }) {
				o.put(k, shown.get(k));
			}
			o.put("vehicle_id", v.getString("id"))
					.put("camp_id", get.getString("id")).put("camp_name", get.getString("name"))
					.put("get_camp_name", get.getString("name")).put("return_camp_name", back.getString("name"))
					.put("start_date", start.toString()).put("end_date", end.toString()).put("rent_number", number);
			return r.put("order_id", o.getString("order_id")).put("price", o.getString("price"));
		}
		case "servcie_order": {
			JSONObject u = user(q);
			JSONObject s = find(services, "service_id", q.get("service_id"));
			if (s == null) {
				throw new Fail("服务不存在");
			}
			LocalDateTime start = time(q.get("start_time"));
			LocalDateTime end = empty(q.get("end_time")) ? start : time(q.get("end_time"));
			long hours = Duration.between(start, end).toHours();
			if (s.getInt("charge_type") == 2 && hours < 1) {
				throw new Fail("结束时间必须晚于开始时间");
			}
			int count = num(q.get("count"));
			if (count < 1) {
				throw new Fail("购买数量不正确");
			}
			JSONArray contacts = contacts(b, "购买人不能为空");
			int price = count * s.getInt("price") * (int) (s.getInt("charge_type") == 2 ? hours : 1);
			price -= ticket(u, q.get("tickets"), price);
			JSONObject camp = camp(s.getString("camp_id"));
			JSONObject o = order(u, "3", s.getString("name"), price, contacts).put("camp_id", camp.getString("id"))
					.put("camp_name", camp.getString("name")).put("service_id", s.getString("service_id"))
					.put("service_name", s.getString("name")).put("start_time", start.format(TIME)).put("end_time", end.format(TIME))
					.put("start_date", start.toLocalDate().toString()).put("end_date", end.toLocalDate().toString()).put("count", count);
			return r.put("order_id", o.getString("order_id")).put("price", o.getString("price"));
		}
		case "order_list": {
			String mobile = user(q).getString("mobile");
			JSONArray items = new JSONArray();
			for (int i = orders.size() - 1; i >= 0; i--) {
				JSONObject o = orders.get(i);
				if (o.getString("user").equals(mobile)) {
					JSONObject item = new JSONObject();
					for (String k : new String[] { "order_id", "order_type", "name", "price", "state", "start_date", "end_date" }) {
						item.put(k, o.get(k));
					}
					items.put(item);
				}
			}
			return r.put("items", items);
		}
		case "order_detail": {
			JSONObject o = copy(order(q), new JSONObject());
			o.remove("user");
			return r.put("order_detail", new JSONArray().put(o));
		}
		case "order_pay_param": {
			JSONObject o = order(q);
			if (!"1".equals(o.getString("state"))) {
				throw new Fail("该订单已付款");
			}
			String info = "out_trade_no=\"" + o.getString("order_id") + "\"&subject=\"" + o.getString("name") + "\"&total_fee=\""
					+ o.getString("price") + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
			return r.put("params", URLEncoder.encode(info, "UTF-8"));
		}
		case "order_state_change": {
			JSONObject o = order(q);
			String result = URLDecoder.decode(b.optString("result", ""), "UTF-8");
			boolean paid = result.contains("resultStatus={9000}") || result.contains("success=\"true\"");
			if (paid && "1".equals(o.getString("state"))) {
				o.put("state", "2");
			}
			return r.put("success", paid ? 0 : 1).put("order_state", o.getString("state"));
		}
		case "order_feedback": {
			JSONObject u = user(q);
			JSONObject o = order(q);
			if ("1".equals(o.getString("state"))) {
				throw new Fail("订单未付款，不能评价");
			}
			if ("5".equals(o.getString("state"))) {
				throw new Fail("该订单已评价");
			}
			int stars = num(b.optString("stars"));
			if (stars < 1 || stars > 5) {
				throw new Fail("请给商户打分");
			}
			reviews.add(new JSONObject().put("camp_id", o.getString("camp_id")).put("stars", stars)
					.put("content", b.optString("content", "")).put("nick_name", u.optString("nick_name", "游客"))
					.put("date", LocalDate.now().toString()));
			o.put("state", "5");
			return r;
		}
		case "self_drive": {
			String city = q.get("city");
			LocalDate from = empty(q.get("start_date")) ? null : day(q.get("start_date"));
			LocalDate to = empty(q.get("end_date")) ? null : day(q.get("end_date"));
			JSONArray items = new JSONArray();
			for (int i = trips.size() - 1; i >= 0; i--) {
				JSONObject t = trips.get(i);
				LocalDate d = day(t.getString("time"));
				if ((empty(city) || t.getString("city").equals(city)) && (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to))) {
					items.put(t);
				}
			}
			return r.put("self_drive_list", items);
		}
		case "travel_publish": {
			user(q);
			if (empty(b.optString("city"))) {
				throw new Fail("请选择出发城市");
			}
			day(b.optString("time"));
			JSONObject t = new JSONObject().put("id", String.valueOf(++tripSeq));
			for (String k : new String[] { "name", "city", "time", "dest", "pic", "count", "weixin", "tel" }) {
				t.put(k, b.optString(k, ""));
			}
			trips.add(t);
			return r.put("id", t.getString("id"));
		}
		case "checkins":
			return r.put("items", new JSONArray(residents(user(q))));
		case "add_checkin": {
			List<JSONObject> list = residents(user(q));
			if (empty(q.get("name")) || empty(q.get("mobile"))) {
				throw new Fail("姓名和手机号不能为空");
			}
			list.add(new JSONObject().put("id", String.valueOf(++checkinSeq)).put("name", q.get("name")).put("mobile", q.get("mobile")));
			return r;
		}
		case "del_checkin": {
			List<JSONObject> list = residents(user(q));
			JSONArray items = b.optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				String id = items.getJSONObject(i).optString("id");
				for (Iterator<JSONObject> it = list.iterator(); it.hasNext();) {
					if (it.next().getString("id").equals(id)) {
						it.remove();
					}
				}
			}
			return r;
		}
		case "feedback": {
			user(q);
			if (empty(b.optString("content"))) {
				throw new Fail("反馈内容不能为空");
			}
			feedbacks.add(b.getString("content"));
			return r;
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- state helpers

	private JSONObject user(Map<String, String> q) {
		String token = q.get("token");
		if (empty(token)) {
			throw new Fail("请先登录");
		}
		String mobile = tokens.get(token);
		if (mobile == null) {
			throw new Fail("登录已失效，请重新登录");
		}
		return users.get(mobile);
	}

	private void checkCode(String mobile, String code) {
		if (empty(code)) {
			throw new Fail("请输入验证码");
		}
		if (!codes.containsKey(mobile)) {
			throw new Fail("请先获取验证码");
		}
		if (!codes.get(mobile).equals(code.trim())) {
			throw new Fail("验证码错误");
		}
		codes.remove(mobile);
	}

	private JSONObject camp(String id) {
		JSONObject c = find(camps, "id", id);
		if (c == null) {
			throw new Fail("营地不存在");
		}
		return c;
	}

	/** The caller's order named by order_id. */
	private JSONObject order(Map<String, String> q) throws JSONException {
		String mobile = user(q).getString("mobile");
		JSONObject o = find(orders, "order_id", q.get("order_id"));
		if (o == null || !o.getString("user").equals(mobile)) {
			throw new Fail("订单不存在");
		}
		return o;
	}

	/** A new unpaid order; contact and contact_tel come from the first contact, else the user. */
	private JSONObject order(JSONObject u, String type, String name, int price, JSONArray contacts) throws JSONException {
		JSONObject first = contacts.length() > 0 ? contacts.getJSONObject(0) : new JSONObject();
		JSONObject o = new JSONObject().put("order_id", String.valueOf(++orderSeq)).put("order_type", type).put("name", name)
				.put("price", String.valueOf(price)).put("state", "1").put("user", u.getString("mobile")).put("contacts", contacts)
				.put("contact", first.optString("name", u.optString("nick_name", u.getString("mobile"))))
				.put("contact_tel", first.optString("tel", u.getString("mobile")));
		orders.add(o);
		return o;
	}

	/**
	 * Seed count of a camper (type "1", nights) or vehicle (type "2", days with the return day)
	 * minus what the orders of that kind hold over overlapping dates.
	 */
	private int free(String type, String key, JSONObject item, String start, String end) throws JSONException {
		int free = item.getInt("count");
		if (empty(start) || empty(end)) {
			return free;
		}
		LocalDate s = day(start);
		LocalDate e = day(end).plusDays(type.equals("2") ? 1 : 0);
		for (JSONObject o : orders) {
			if (o.getString("order_type").equals(type) && item.getString("id").equals(o.optString(key))
					&& LocalDate.parse(o.getString("start_date")).isBefore(e)
					&& s.isBefore(LocalDate.parse(o.getString("end_date")).plusDays(type.equals("2") ? 1 : 0))) {
				free -= o.getInt(type.equals("1") ? "number" : "rent_number");
			}
		}
		return Math.max(0, free);
	}

	/** Marks the named coupon used by the user and answers its discount (0 without a coupon). */
	private int ticket(JSONObject u, String id, int price) throws JSONException {
		if (empty(id) || "0".equals(id)) {
			return 0;
		}
		JSONObject t = find(tickets, "id", id);
		Set<String> used = set(usedTickets, u);
		if (t == null || used.contains(id)) {
			throw new Fail("优惠券不可用");
		}
		if (price < t.getInt("condition")) {
			throw new Fail("订单未满" + t.getInt("condition") + "元，不能使用该优惠券");
		}
		used.add(id);
		return t.getInt("discount");
	}

	/** A vehicle as the screens show it: brand and type as their setup texts (0003, 0002). */
	private JSONObject vehicle(JSONObject v) throws JSONException {
		return copy(v, new JSONObject()).put("brand", content("0003", v.getString("brand")))
				.put("type", content("0002", v.getString("type")))
				.put("store_name", camp(v.getString("store_id")).getString("name"));
	}

	private String content(String number, String value) throws JSONException {
		JSONArray items = setup.getJSONArray(number);
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("value").equals(value)) {
				return items.getJSONObject(i).getString("content");
			}
		}
		return value;
	}

	/** City filter by setup 0005 value, or by its content text. */
	private boolean inCity(JSONObject c, String city) throws JSONException {
		return empty(city) || c.getString("city").equals(city) || content("0005", c.getString("city")).equals(city);
	}

	private static JSONArray contacts(JSONObject b, String message) {
		JSONArray contacts = b.optJSONArray("contacts");
		if (contacts == null || contacts.length() == 0) {
			throw new Fail(message);
		}
		return contacts;
	}

	// ---------------------------------------------------------------- plain helpers

	private static Set<String> set(Map<String, Set<String>> map, JSONObject u) {
		if (!map.containsKey(u.optString("mobile"))) {
			map.put(u.optString("mobile"), new LinkedHashSet<String>());
		}
		return map.get(u.optString("mobile"));
	}

	private List<JSONObject> residents(JSONObject u) {
		if (!checkins.containsKey(u.optString("mobile"))) {
			checkins.put(u.optString("mobile"), new ArrayList<JSONObject>());
		}
		return checkins.get(u.optString("mobile"));
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list) {
			if (o.optString(key).equals(value)) {
				return o;
			}
		}
		return null;
	}

	private static List<JSONObject> list(JSONObject seed, String key) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray a = seed.getJSONArray(key);
		for (int i = 0; i < a.length(); i++) {
			list.add(a.getJSONObject(i));
		}
		return list;
	}

	private static List<Object> iterate(JSONArray a) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < a.length(); i++) {
			list.add(a.get(i));
		}
		return list;
	}

	/** One page by current_page (from 0) and page_count when page_count is sent, else all. */
	private static JSONArray page(List<JSONObject> all, Map<String, String> q) {
		int size = num(q.get("page_count"));
		int from = size <= 0 ? 0 : Math.min(all.size(), num(q.get("current_page")) * size);
		int to = size <= 0 ? all.size() : Math.min(all.size(), from + size);
		return new JSONArray(all.subList(from, to));
	}

	private static JSONObject copy(JSONObject from, JSONObject to) throws JSONException {
		for (Iterator<String> it = from.keys(); it.hasNext();) {
			String k = it.next();
			to.put(k, from.get(k));
		}
		return to;
	}

	private static String need(Map<String, String> q, String key, String message) {
		if (empty(q.get(key))) {
			throw new Fail(message);
		}
		return q.get(key);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty() || s.equals("null");
	}

	private static int num(String s) {
		try {
			return empty(s) ? 0 : (int) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			throw new Fail("参数格式不正确: " + s);
		}
	}

	/** Dates as the screens send them, zero padding optional: "2026-3-5". */
	private static LocalDate day(String s) {
		return time(s).toLocalDate();
	}

	/** Date and time as "2026-3-5 9:30" (the time part optional). */
	private static LocalDateTime time(String s) {
		try {
			String[] p = s.trim().split("[-/ :]+");
			return LocalDateTime.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]),
					p.length > 3 ? Integer.parseInt(p[3]) : 0, p.length > 4 ? Integer.parseInt(p[4]) : 0);
		} catch (RuntimeException e) {
			throw new Fail("日期格式不正确");
		}
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
