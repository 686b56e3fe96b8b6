/*
 * Walks car rental through its screens against the server, with the payment SDK's PayTask shadowed
 * by PayTaskAnswer so that paying gives a fixed answer. The helpers chooseStore and filter build
 * the screen started for a result, act on it, and hand its result back to the caller by hand;
 * chooseDate sets the date dialog. rows reads the titles the car list shows, and payAndVerify
 * waits for the unpaid answer and the check that follows. Tests share DataCache.RENT_CAR_BEAN, and
 * some set it directly to begin at the car list.
 */
package com.miritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.miritra.app.bean.RentCarBean;
import com.miritra.app.remote.ChApi;
import com.miritra.app.ui.IndexActivity;
import com.miritra.app.ui.OrderListActivity;
import com.miritra.app.ui.RentCarActivity;
import com.miritra.app.ui.RentCarDetailActivity;
import com.miritra.app.ui.RentCarDetailViewActivity;
import com.miritra.app.ui.RentCarFilterActivity;
import com.miritra.app.ui.RentCarListActivity;
import com.miritra.app.ui.StoreSearchActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Rent a car, from the home tile to the order and its screen. */
@Config(shadows = RentCarTest.PayTaskAnswer.class, instrumentedPackages = "com.alipay.sdk.app")
public class RentCarTest extends UserSteps {

	/** The payment's answer: the stand-in's unpaid one, or paid while a test says so. */
	@Implements(PayTask.class)
	public static class PayTaskAnswer {
		/**
		 * Read on every pay call. A test that sets it must put it back to false, as
		 * paidRentalOffersToRentAgain does in its finally block, so later tests get the unpaid
		 * answer again.
		 */
		static boolean paid;

		@Implementation
		protected String pay(String orderInfo, boolean showLoading) {
			// This replaces PayTask.pay, which the class's instrumentedPackages setting lets
			// Robolectric shadow in that non-Android package. The screen receives the same result
			// string on every call.
			return paid ? "resultStatus={9000};memo={};result={success=\"true\"}"
					: "resultStatus={6001};memo={用户未支付};result={}";
		}
	}

	@Test
	public void sortedFilteredRentalBecomesAnUnpaidOrder() {
		logIn();
		click(open(IndexActivity.class), R.id.ll_car);
		RentCarActivity rent = next(RentCarActivity.class);
		chooseStore(rent, R.id.tv_rent_store, "白河湾露营地");
		// The return store differs from the rental store, and the order screen later shows each
		// one in its own field.
		chooseStore(rent, R.id.tv_return_store, "雁栖湖营地");
		// Day 40 to day 43 is three days, which the detail screen shows as its day count.
		chooseDate(rent, R.id.tv_rent_date, day(40));
		chooseDate(rent, R.id.tv_return_date, day(43));
		click(rent, R.id.btn_search);

		RentCarListActivity list = next(RentCarListActivity.class);
		until("the store's cars", () -> rows(list).size() == 3);
		// The first answer lists the store's three cars cheapest first. One tap on sort then puts
		// the dearest first.
		assertEquals(Arrays.asList("大通 V80", "依维柯 欧胜", "福特 全顺拖挂"), rows(list));
		click(list, R.id.ll_sort);
		until("the dearest first", () -> rows(list).get(0).equals("福特 全顺拖挂"));
		// Filtering to one type drops the third car and keeps the dearest-first order from the
		// sort.
		filter(list, "自行式房车");
		until("the filtered cars", () -> rows(list).size() == 2);
		assertEquals(Arrays.asList("依维柯 欧胜", "大通 V80"), rows(list));

		ListView lv = (ListView) list.findViewById(R.id.lv_rentcar);
		// Row 0 after the filter is 依维柯 欧胜, the car the order is made for.
		lv.performItemClick(null, 0, 0);
		RentCarDetailActivity detail = next(RentCarDetailActivity.class);
		assertEquals("3", text(detail, R.id.tv_day_num));
		assertEquals("2400元", text(detail, R.id.tv_total_price));
		click(detail, R.id.btn_submit);
		// Submitting makes the order and pays, and the unpaid answer leaves the order open.
		payAndVerify(detail);

		OrderListActivity orders = open(OrderListActivity.class);
		ListView lo = (ListView) orders.findViewById(R.id.lv_order);
		// The newest order sits at row 0, and it is the one just made.
		until("the orders", () -> lo.getCount() > 0);
		lo.performItemClick(null, 0, 0);
		RentCarDetailViewActivity view = next(RentCarDetailViewActivity.class);
		// An unpaid order offers 立即付款, so waiting for that text also waits for the order's data.
		until("the order", () -> text(view, R.id.btn_submit).equals("立即付款"));
		assertEquals("依维柯 欧胜", text(view, R.id.tv_rentcar_title));
		assertEquals("2400元", text(view, R.id.tv_total_price));
		assertEquals("3", text(view, R.id.tv_day_num));
		assertEquals("白河湾露营地", text(view, R.id.tv_get_store));
		assertEquals("雁栖湖营地", text(view, R.id.tv_back_store));
		click(view, R.id.btn_submit);
		payAndVerify(view);
		// Paying again from the order screen gets the same unpaid answer, so the button still
		// offers payment.
		assertEquals("立即付款", text(view, R.id.btn_submit));
	}

	@Test
	public void paidRentalOffersToRentAgain() {
		logIn();
		// A fresh bean with stores and dates set directly skips the rental form, and the list
		// screen reads these choices when it opens.
		DataCache.RENT_CAR_BEAN = new RentCarBean();
		DataCache.RENT_CAR_BEAN.setRentCarStore("1");
		DataCache.RENT_CAR_BEAN.setReturnCarStore("1");
		// Day 60 to day 62 is two days, which the order screen shows as 900元 in total.
		DataCache.RENT_CAR_BEAN.setRentCarDate(day(60));
		DataCache.RENT_CAR_BEAN.setReturnCarDate(day(62));
		DataCache.RENT_CAR_BEAN.setRentCarStoreText("白河湾露营地1#店");
		RentCarListActivity list = open(RentCarListActivity.class);
		until("the store's cars", () -> rows(list).size() == 3);
		((ListView) list.findViewById(R.id.lv_rentcar)).performItemClick(null, 0, 0);
		RentCarDetailActivity detail = next(RentCarDetailActivity.class);
		// ll_3 starts a map whose address query parameter carries the store's text, not its id
		// "1".
		click(detail, R.id.ll_3);
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("白河湾露营地1#店", map.getData().getQueryParameter("address"));
		PayTaskAnswer.paid = true;
		try {
			click(detail, R.id.btn_submit);
			until("the payment", () -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			PayTaskAnswer.paid = false;
		}
		// After a paid answer the app opens the order's screen by itself. peek waits without
		// consuming the start, so next can still take it.
		until("the paid order's screen",
				() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		RentCarDetailViewActivity view = next(RentCarDetailViewActivity.class);
		until("the order", () -> text(view, R.id.tv_total_price).equals("900元"));
		// A paid order offers 再次租车 instead of payment. Tapping it returns to the rental form with
		// a new, empty bean, so the store and id read back null.
		assertEquals("再次租车", text(view, R.id.btn_submit));
		click(view, R.id.btn_submit);
		next(RentCarActivity.class);
		assertNull(DataCache.RENT_CAR_BEAN.getRentCarStore());
		assertNull(DataCache.RENT_CAR_BEAN.getId());
	}

	@Test
	public void rentalFormRefusesMissingChoicesAndASameDayReturn() {
		logIn();
		RentCarActivity rent = open(RentCarActivity.class);
		// Each search tap checks one missing choice in turn: rental store, return store, then both
		// dates, before the dates' order is checked.
		click(rent, R.id.btn_search);
		assertEquals("请选择取车门店", toast());
		chooseStore(rent, R.id.tv_rent_store, "雁栖湖营地");
		click(rent, R.id.btn_search);
		assertEquals("请选择还车门店", toast());
		chooseStore(rent, R.id.tv_return_store, "白河湾露营地");
		chooseDate(rent, R.id.tv_rent_date, day(40));
		click(rent, R.id.btn_search);
		assertEquals("请选择取车和还车日期", toast());
		// A return on the same day as the rental is refused too.
		chooseDate(rent, R.id.tv_return_date, day(40));
		click(rent, R.id.btn_search);
		assertEquals("还车日期须晚于取车日期", toast());
		// No refused search started a screen. chooseStore drops the store search's own start from
		// the application's record, so that start does not show here.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void sortKeepsTheFilterAndASecondTapTurnsBackToCheapestFirst() throws Exception {
		logIn();
		// The list screen needs a rental store and dates, so they are set on the shared bean
		// instead of through the form.
		DataCache.RENT_CAR_BEAN.setRentCarStore("1");
		DataCache.RENT_CAR_BEAN.setRentCarDate(day(80));
		DataCache.RENT_CAR_BEAN.setReturnCarDate(day(81));
		// The first answer redraws the list itself, before the refresh that the screen starts later.
		ActivityController<RentCarListActivity> screen = Robolectric.buildActivity(RentCarListActivity.class).create();
		RentCarListActivity list = screen.get();
		ListView lv = (ListView) list.findViewById(R.id.lv_rentcar);
		// The observer records whether the adapter was notified when the first answer landed,
		// which the assert below requires.
		boolean[] told = { false };
		lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told[0] = true;
			}
		});
		// The main looper is idled every 10 ms until the adapter has rows or five seconds have
		// passed, since the answer can arrive later than a single idle.
		for (long end = System.currentTimeMillis() + 5000; lv.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the list was not told of the cars", told[0]);
		// The rest of the lifecycle runs only now, so the refresh it starts comes after the first
		// answer has been checked.
		screen.start().resume().visible();
		until("the store's cars", () -> rows(list).size() == 3);
		filter(list, "自行式房车");
		until("the filtered cars", () -> rows(list).size() == 2);
		// With the filter on, the first tap puts the dearer of the two cars first and keeps both.
		// The second tap brings back cheapest first, still with the filter's two rows.
		click(list, R.id.ll_sort);
		until("the dearest first", () -> rows(list).get(0).equals("依维柯 欧胜"));
		assertEquals(2, rows(list).size());
		click(list, R.id.ll_sort);
		until("the cheapest first", () -> rows(list).get(0).equals("大通 V80"));
		assertEquals(2, rows(list).size());
	}

	@Test
	public void aTabOpenedWhileItsListIsComingShowsEachChoiceOnce() throws Exception {
		// The three filter lists are emptied, so the screen has to fetch them while it opens.
		DataCache.LIST_PRICE.clear();
		DataCache.LIST_CAR_HOUSE_TYPE.clear();
		DataCache.LIST_CAR_BRAND.clear();
		RentCarFilterActivity filter = Robolectric.buildActivity(RentCarFilterActivity.class).create().get();
		((TabHost) filter.findViewById(R.id.tabhost)).setCurrentTab(1);
		RadioGroup types = (RadioGroup) filter.findViewById(R.id.tb_type);
		until("the types", () -> types.getChildCount() > 0);
		// Half a second plus one more idle let any later fill of the same list land before the
		// count.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// The group holds two children per type in DataCache, so a second fill would push the
		// count past this.
		assertEquals(2 * DataCache.LIST_CAR_HOUSE_TYPE.size(), types.getChildCount());
	}

	@Test
	public void aRentalOrderTakesTheChosenCoupon() throws Exception {
		// signUp hands back the account's name, which is used to log in right away with the shared
		// password.
		logIn(signUp("13655500011"), PASSWORD);
		// The sixth argument names coupon 1, where PeopleTest's rental passes an empty one. Day 90
		// to 91 is one day, and the price must come back as 400 with the coupon applied.
		JSONObject order = call(a -> ChApi.rentOrder("1", "1", day(90), day(91), "1", "1", DataCache.token, 1, a));
		assertEquals("400", order.getString("price"));
	}

	/** yyyy-MM-dd of today plus the given days. */
	private static String day(int plus) {
		// Calendar carries over the ends of months and years, so day(40) near a month's end lands
		// in a later month. The pattern matches the text that the date fields show.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, plus);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** The city dialog's first city (北京), then the store's tag on the store search, whose choice comes back. */
	private static void chooseStore(RentCarActivity rent, int field, String store) {
		// The city dialog needs the city list in DataCache, so the click waits for it.
		until("the cities", () -> DataCache.LIST_CITY_CONTENT.size() > 0);
		click(rent, field);
		AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("北京", cities.getListView().getAdapter().getItem(0));
		shadowOf(cities).clickOnItem(0);
		// Choosing the city starts the store search for a result, and its intent comes from the
		// screen's shadow.
		IntentForResult started = shadowOf(rent).getNextStartedActivityForResult();
		// The same start is also recorded on the application. Dropping it there keeps a later
		// next, or a check of started screens, from seeing it.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		StoreSearchActivity search = Robolectric.buildActivity(StoreSearchActivity.class, started.intent).setup().get();
		ViewGroup tags = (ViewGroup) search.findViewById(R.id.store_search_flow_layout);
		until("the stores", () -> tags.getChildCount() > 0);
		// Every tag whose text matches is clicked. A click picks the store and finishes the search
		// screen, as asserted below.
		for (int i = 0; i < tags.getChildCount(); i++) {
			if (((TextView) tags.getChildAt(i).findViewById(R.id.tv_tag)).getText().toString().equals(store)) {
				tags.getChildAt(i).performClick();
			}
		}
		assertTrue(search.isFinishing());
		// Robolectric does not pass the result back between these separately built screens by
		// itself, so it is handed over here. The field then shows the store's name.
		shadowOf(rent).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		assertEquals(store, text(rent, field));
	}

	private static void chooseDate(Activity screen, int field, String date) {
		click(screen, field);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		String[] p = date.split("-");
		// The month is 1 to 12 in the string and 0 to 11 in DatePicker, so 03 becomes 2. The field
		// must then show the same yyyy-MM-dd text.
		picker.updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(date, text(screen, field));
	}

	/** Filters the list by a type through the filter screen, whose choice comes back. */
	private static void filter(RentCarListActivity list, String type) {
		click(list, R.id.ll_filter);
		IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		RentCarFilterActivity filter = Robolectric.buildActivity(RentCarFilterActivity.class, started.intent).setup().get();
		// The type choices arrive asynchronously, so the radio group is waited on before one is
		// checked.
		until("the choices", () -> ((RadioGroup) filter.findViewById(R.id.tb_type)).getChildCount() > 0);
		check(filter, R.id.tb_type, type);
		// OK sets the filter screen's result, which is passed back to the list by hand and starts
		// its reload.
		click(filter, R.id.btn_ok);
		shadowOf(list).receiveResult(started.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
	}

	private static void check(Activity screen, int group, String choice) {
		RadioGroup g = (RadioGroup) screen.findViewById(group);
		for (int i = 0; i < g.getChildCount(); i++) {
			// Only TextView children are compared, so other views in the group are skipped, and
			// every child with matching text is clicked.
			if (g.getChildAt(i) instanceof TextView && ((TextView) g.getChildAt(i)).getText().toString().equals(choice)) {
				g.getChildAt(i).performClick();
			}
		}
	}

	/** The titles the list shows. */
	private static List<String> rows(RentCarListActivity list) {
		ListView lv = (ListView) list.findViewById(R.id.lv_rentcar);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			// Each row is built afresh with getView, so titles can be read without the list having
			// laid itself out.
			View row = lv.getAdapter().getView(i, null, lv);
			titles.add(((TextView) row.findViewById(R.id.tv_rentcar_title)).getText().toString());
		}
		return titles;
	}

	/** The stand-in answers unpaid; the app says so and has the server check it. */
	private static void payAndVerify(Activity screen) {
		until("the payment", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		// The check shows a ProgressDialog. Requiring it to be the latest dialog, and closed,
		// means the server's answer to the check has come back.
		until("the check", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing());
	}
}
