/*
 * Runs Robolectric tests that book a camper at camp 4 through the real screens: detail, date
 * choice, camper list, reserve form, guest list, payment, order list, order detail, review and
 * chat. newUser gives each booking test its own freshly signed-up user, so openOrder can expect
 * exactly one order. Payment answers "支付失败" unless the PaidPayTask shadow is switched on for a
 * test. Helpers share the static started intent: forResult records it, and addGuests later hands
 * the guest list's result back with it.
 */
package com.miritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.miritra.app.remote.ChApi;
import com.miritra.app.ui.CampsiteDateChooseActivity;
import com.miritra.app.ui.CampsiteDetailActivity;
import com.miritra.app.ui.CampsiteMiriTraActivity;
import com.miritra.app.ui.CampsiteMiriTraReserveActivity;
import com.miritra.app.ui.CampsiteMiriTraReserveDetailActivity;
import com.miritra.app.ui.ConversationActivity;
import com.miritra.app.ui.LongStayActivity;
import com.miritra.app.ui.OrderListActivity;
import com.miritra.app.ui.RecommendActivity;
import com.miritra.app.ui.ServiceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** Book a camper at camp 4 (千岛湖, camper 6: 560 a night, old price 680), its order, chat, coupons. */
public class BookingTest extends UserSteps {
	/**
	 * Seeded from the clock, so a run rarely reuses mobiles left on the server by an earlier run.
	 * The value 4321 gives "13710004321", and each newUser takes the next number.
	 */
	private static int users = (int) (System.nanoTime() % 100000);
	/** Next year, so the stays lie in the future. */
	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

	/** The payment SDK answering paid, for the test that needs a paid order. */
	@Implements(PayTask.class)
	public static class PaidPayTask {
		@Implementation
		protected String pay(String orderInfo, boolean showLoading) {
			return "resultStatus={9000};memo={};result={partner=\"1\"&out_trade_no=\"1\"&success=\"true\"&sign=\"x\"}";
		}
	}

	@Test
	public void aCamperForTwoNightsWithAGuestAndACouponBecomesAnUnpaidOrder() {
		newUser();
		// Sep 29 to Oct 1: two nights, and "9-29" comes after "10-1" as text.
		CampsiteMiriTraActivity list = camperList(9, 29, 10, 1);
		// Choice 1 lists cabins and choice 0 the campers again. Each switch reloads the list, so
		// the test waits on the first card's type.
		Spinner type = (Spinner) list.findViewById(R.id.btn_stay_type);
		type.setSelection(1);
		until("the cabins", () -> mate(list).equals("湖畔木屋"));
		type.setSelection(0);
		until("the campers", () -> mate(list).equals("湖景家庭房车"));
		CampsiteMiriTraReserveActivity reserve = reserve(list);
		// Two nights at 560 gives 1120.
		assertEquals("1120元", text(reserve, R.id.tv_total_value));

		click(reserve, R.id.btn_submit);
		// Submitting with no guest is refused before any order is made.
		assertEquals("入住人不能为空", toast());
		addGuests(reserve, "张三");
		assertEquals("张三", text(reserve, R.id.tv_person_name));

		coupon(reserve, 1);
		// Coupon 1 takes 50 off: 1120 - 50 = 1070.
		assertEquals("-50元", text(reserve, R.id.tv_coupon_price));
		assertEquals("1070元", text(reserve, R.id.tv_total_value));
		// A coupon ticked and then unticked takes the discount back.
		coupon(reserve, 2);
		assertEquals("", text(reserve, R.id.tv_coupon_price));
		assertEquals("1120元", text(reserve, R.id.tv_total_value));
		coupon(reserve, 1);

		// The payment fails, but the order is created anyway and stays unpaid.
		pay(reserve, R.id.btn_submit, "支付失败");
		CampsiteMiriTraReserveDetailActivity detail = openOrder();
		assertEquals("未付款", text(detail, R.id.tv_car_detail_state));
		assertEquals("1070元", text(detail, R.id.tv_car_detail_total));
		// The detail counts the nights from 9-29 to 10-1 as 2, across the month end.
		assertEquals("2", text(detail, R.id.tv_car_detail_day_num));
		assertEquals("立即付款", text(detail, R.id.btn_reserve_again));

		// Paying again from the detail also fails, and must not start another screen.
		pay(detail, R.id.btn_reserve_again, "支付失败");
		assertNull("an unpaid order opened again", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Tapped before the order has come, the button neither books again nor closes the screen.
		CampsiteMiriTraReserveDetailActivity early = Robolectric.buildActivity(CampsiteMiriTraReserveDetailActivity.class,
				detail.getIntent()).create().get();
		click(early, R.id.btn_reserve_again);
		assertFalse(early.isFinishing());
	}

	@Test
	@Config(shadows = PaidPayTask.class)
	public void aPaidCamperOrderCanBeReviewedAndBookedAgain() {
		newUser();
		CampsiteMiriTraReserveActivity reserve = reserve(camperList(10, 10, 10, 12));
		addGuests(reserve, "张三");
		pay(reserve, R.id.btn_submit, "支付成功");
		// The paid order has no coupon, so it keeps the full 1120.
		CampsiteMiriTraReserveDetailActivity detail = detail();
		assertEquals("已付款", text(detail, R.id.tv_car_detail_state));
		assertEquals("1120元", text(detail, R.id.tv_car_detail_total));

		click(detail, R.id.ib_service);
		next(ServiceActivity.class);

		click(detail, R.id.btn_recommend);
		RecommendActivity review = next(RecommendActivity.class);
		View stars = review.findViewById(R.id.ratingBar);
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_UP far to the right of the stars, with no DOWN first, is the rating tap.
		stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10000, 1, 0));
		type(review, R.id.et_recommend, "湖边很安静，房车干净整洁");
		click(review, R.id.btn_recommend);
		assertEquals("评价成功", toast());
		// The state is read from the detail screen that starts after the review.
		detail = detail();
		assertEquals("已评价", text(detail, R.id.tv_car_detail_state));
		assertEquals(View.GONE, detail.findViewById(R.id.btn_recommend).getVisibility());
		CampsiteDetailActivity camp = open(CampsiteDetailActivity.class, new Intent().putExtra("camp_id", "4"));
		// The review is waited for in camp 4's comments, because they load asynchronously.
		until("the review among the camp's comments", () -> shows(camp, "房车干净整洁"));

		// Booking again opens the date choice for the same camp and closes the finished order.
		click(detail, R.id.btn_reserve_again);
		CampsiteDateChooseActivity again = next(CampsiteDateChooseActivity.class);
		assertEquals("4", again.getIntent().getStringExtra("camp_id"));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void choosingGuestsAgainShowsJustThatChoiceAndTheOrderTakesTheRowsLeft() throws Exception {
		newUser();
		// A second resident, so the guest list offers two names.
		call(a -> ChApi.addLongPersonActivity(DataCache.token, "李四", "13800000002", a));
		CampsiteMiriTraReserveActivity reserve = reserve(camperList(11, 1, 11, 3));
		addGuests(reserve, "张三");
		// Choosing a second time replaces the rows rather than adding to them, which leaves 2
		// rows, not 3.
		addGuests(reserve, "张三", "李四");
		ViewGroup rows = (ViewGroup) reserve.findViewById(R.id.ll_long_stay_container);
		assertEquals(2, rows.getChildCount());
		((ViewGroup) rows.getChildAt(0)).getChildAt(2).performClick();
		// Child 2 of a guest row is its delete control, so this removes 张三 and leaves 李四.
		assertEquals(1, rows.getChildCount());
		pay(reserve, R.id.btn_submit, "支付失败");
		CampsiteMiriTraReserveDetailActivity detail = openOrder();
		assertEquals("李四", text(detail, R.id.tv_car_detail_contact));
		String id = detail.getIntent().getStringExtra("order_id");
		// The server's copy of the order must also hold one contact, not the two that were chosen
		// earlier.
		JSONObject order = call(a -> ChApi.getOrderDetail(id, DataCache.token, a)).getJSONArray("order_detail").getJSONObject(0);
		assertEquals(1, order.getJSONArray("contacts").length());
	}

	@Test
	public void theChatButtonOfACamperOrderOpensTheConversation() {
		newUser();
		CampsiteMiriTraReserveActivity reserve = reserve(camperList(10, 5, 10, 7));
		addGuests(reserve, "张三");
		pay(reserve, R.id.btn_submit, "支付失败");
		CampsiteMiriTraReserveDetailActivity detail = openOrder();
		// A fresh start of the app: no chat token yet.
		DataCache.chat_token = "";
		click(detail, R.id.ib_interactive);
		// The chat token is fetched before the conversation starts, so the test waits for the
		// intent.
		until("the conversation", () -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent chat = shadowOf(detail).getNextStartedActivity();
		// Resolves the intent through the package manager to find the screen it targets, whatever
		// form the intent takes.
		ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(chat, 0);
		assertEquals(ConversationActivity.class.getName(), to.activityInfo.name);
		// The fetched chat token is also saved under "chat_token" in the preferences.
		assertEquals(DataCache.chat_token, RuntimeEnvironment.getApplication()
				.getSharedPreferences("userInfo", 0).getString("chat_token", null));
		Activity conversation = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
		assertEquals("在线咨询", text(conversation, R.id.tv_actionbar_title));
	}

	@Test
	public void aStayNeedsBothDatesAndMustStartBeforeItEnds() {
		CampsiteDateChooseActivity dates = open(CampsiteDateChooseActivity.class, new Intent().putExtra("camp_id", "4"));
		click(dates, R.id.btn_submit);
		assertEquals("入住时间和退房时间不能为空", toast());
		// End first, then a start on the same day: an equal start and end is refused.
		pick(dates, R.id.ll_end_date, 3, 10);
		pick(dates, R.id.ll_start_date, 3, 10);
		assertEquals("入住时间不能大于退房时间", toast());
		pick(dates, R.id.ll_start_date, 3, 11);
		assertEquals("入住时间不能大于退房时间", toast());
		// 3-9 comes before the end of 3-10 and is accepted. Then ends of 3-9 (equal) and 2-28
		// (earlier) are both refused.
		pick(dates, R.id.ll_start_date, 3, 9);
		pick(dates, R.id.ll_end_date, 3, 9);
		assertEquals("入住时间不能大于退房时间", toast());
		pick(dates, R.id.ll_end_date, 2, 28);
		assertEquals("入住时间不能大于退房时间", toast());
		// Refused picks leave the last accepted dates, written as year-month-day without zero
		// padding.
		assertEquals(YEAR + "-3-9", text(dates, R.id.tv_start_date));
		assertEquals(YEAR + "-3-10", text(dates, R.id.tv_end_date));
	}

	/** The intent of the screen started last for a result; receiveResult answers it. */
	private static Intent started;

	private static <T extends Activity> T forResult(Activity caller, Class<T> screen) {
		// Takes the next activity started for a result by the caller and checks that it targets
		// the expected screen.
		started = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// Clears the application's record of started screens, so later next() and started-intent
		// checks do not see this one again.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** A user of its own (the seed's coupons are used once), logged in, with one resident. */
	private static void newUser() {
		try {
			// Any checked exception from signUp or the server call becomes an AssertionError that
			// keeps its cause, so newUser needs no throws clause.
			logIn(signUp(String.format("1371%07d", users++)), PASSWORD);
			call(a -> ChApi.addLongPersonActivity(DataCache.token, "张三", "13800000001", a));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** From the camp's detail screen through the dates to the list of its campers. */
	private static CampsiteMiriTraActivity camperList(int month, int day, int endMonth, int endDay) {
		CampsiteDetailActivity camp = open(CampsiteDetailActivity.class, new Intent().putExtra("camp_id", "4"));
		click(camp, R.id.btn_reserve);
		CampsiteDateChooseActivity dates = next(CampsiteDateChooseActivity.class);
		pick(dates, R.id.ll_start_date, month, day);
		pick(dates, R.id.ll_end_date, endMonth, endDay);
		click(dates, R.id.btn_submit);
		CampsiteMiriTraActivity list = next(CampsiteMiriTraActivity.class);
		// The list first shows campers, the type at choice 0, and the test waits until they have
		// loaded.
		until("the campers", () -> mate(list).equals("湖景家庭房车"));
		return list;
	}

	private static CampsiteMiriTraReserveActivity reserve(CampsiteMiriTraActivity list) {
		// The first card is the camper, camper 6, so its reserve button books it.
		ViewGroup flow = (ViewGroup) list.findViewById(R.id.flow_layout_miritra);
		flow.getChildAt(0).findViewById(R.id.btn_reserve).performClick();
		return next(CampsiteMiriTraReserveActivity.class);
	}

	private static String mate(CampsiteMiriTraActivity list) {
		ViewGroup flow = (ViewGroup) list.findViewById(R.id.flow_layout_miritra);
		// An empty list gives "", so an until using this keeps polling instead of failing on a
		// missing child.
		return flow.getChildCount() == 0 ? "" : ((TextView) flow.getChildAt(0).findViewById(R.id.tv_mate)).getText().toString();
	}

	private static void pick(Activity screen, int row, int month, int day) {
		click(screen, row);
		// The row click opens the date picker that is taken here. DatePicker months are
		// zero-based, so the month is passed as month - 1.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(YEAR, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's queued work, so the screen has handled the chosen date before the
		// method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ticks the named residents on the guest list opened for a result. */
	private static void addGuests(CampsiteMiriTraReserveActivity reserve, String... names) {
		click(reserve, R.id.btn_add_person);
		LongStayActivity guests = forResult(reserve, LongStayActivity.class);
		ViewGroup rows = (ViewGroup) guests.findViewById(R.id.ll_long_stay);
		until("the residents", () -> rows.getChildCount() > 0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Ticks only the rows whose name is among those given; the others stay as they are.
			if (Arrays.asList(names).contains(((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
				rows.getChildAt(i).findViewById(R.id.cb_select).performClick();
			}
		}
		click(guests, R.id.btn_submit);
		// Hands the guest list's result intent back to the reserve form, as the system would when
		// the list closes.
		shadowOf(reserve).receiveResult(started, Activity.RESULT_OK, shadowOf(guests).getResultIntent());
	}

	/** Taps the pay button and waits for the payment's toast and the server's check of it. */
	private static void pay(Activity screen, int button, String answer) {
		click(screen, button);
		// Waits for the given toast, then for the latest dialog to close.
		until(answer, () -> answer.equals(ShadowToast.getTextOfLatestToast()));
		until("the check of the payment", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The user's only order, opened from the order list. */
	private static CampsiteMiriTraReserveDetailActivity openOrder() {
		OrderListActivity orders = open(OrderListActivity.class);
		ListView rows = (ListView) orders.findViewById(R.id.lv_order);
		// Each test uses a fresh user, so exactly one order is expected.
		until("the orders", () -> rows.getAdapter().getCount() == 1);
		rows.performItemClick(null, 0, 0);
		return detail();
	}

	private static CampsiteMiriTraReserveDetailActivity detail() {
		CampsiteMiriTraReserveDetailActivity detail = next(CampsiteMiriTraReserveDetailActivity.class);
		// An empty state text means the order has not arrived yet.
		until("the order", () -> !text(detail, R.id.tv_car_detail_state).isEmpty());
		return detail;
	}

	private static boolean shows(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText collects every view under the window whose text contains the given
		// string.
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}
}
