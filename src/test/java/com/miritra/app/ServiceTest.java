/*
 * Books a camp's services through the service screens against the server, then checks the order
 * that results and the form's refusals. The helpers act as a user would: buy opens a named
 * service's form from the camp's list, and pickTime sets the form's date-time dialog. addGuest
 * adds a resident on the guest screen started for a result, ticks it, and hands the choice back to
 * the form by hand. Each test logs in first, and the order test waits for the payment's answer and
 * the check that follows before reading the order list.
 */
package com.miritra.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.miritra.app.ui.CampsiteSearchActivity;
import com.miritra.app.ui.IndexActivity;
import com.miritra.app.ui.LongStayActivity;
import com.miritra.app.ui.LongStayAddActivity;
import com.miritra.app.ui.OrderListActivity;
import com.miritra.app.ui.Service2Activity;
import com.miritra.app.ui.ServiceBuyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Book a camp's service, from the home tile to the order's screen. */
public class ServiceTest extends UserSteps {

	@Test
	public void hourlyServiceBookingBecomesAnOrderThatItsScreenShows() {
		logIn();
		click(open(IndexActivity.class), R.id.ll_order);
		CampsiteSearchActivity search = next(CampsiteSearchActivity.class);
		// The camp is picked by its tag's text in the search screen's flow layout, and clicking
		// the tag opens the camp's services.
		ViewGroup tags = (ViewGroup) search.findViewById(R.id.campsite_search_flow_layout);
		until("the camps", () -> tags.getChildCount() > 0);
		for (int i = 0; i < tags.getChildCount(); i++) {
			if (((TextView) tags.getChildAt(i).findViewById(R.id.tv_tag)).getText().toString().equals("白河湾露营地")) {
				tags.getChildAt(i).performClick();
			}
		}
		ServiceBuyActivity buy = buy(next(Service2Activity.class), "皮划艇");

		// 22:30 to 01:30 the next night: three hours at 60 a boat, two boats
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 20);
		pickTime(buy, R.id.ll_start_date, start, 22, 30);
		// start is moved on by a day in place, so from here on it holds the end's date, which the
		// detail screen's end time is compared with.
		start.add(Calendar.DAY_OF_MONTH, 1);
		pickTime(buy, R.id.ll_end_date, start, 1, 30);
		// The count dialog's view is the EditText. 2 is typed and confirmed, and idling applies it
		// before the total is read.
		click(buy, R.id.rl_house_count);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("2");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		addGuest(buy, "划船客", "13800000015");
		// 3 hours × 60 × 2 boats gives 360, which the form shows with 元 and the detail screen
		// shows without.
		assertEquals("360元", text(buy, R.id.tv_total_value));
		click(buy, R.id.btn_submit);
		// Submitting pays. The waits cover the failed-payment toast and the check that follows,
		// after which the order is listed.
		until("the payment", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		until("the check", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing());

		OrderListActivity orders = open(OrderListActivity.class);
		ListView lo = (ListView) orders.findViewById(R.id.lv_order);
		until("the orders", () -> lo.getCount() > 0);
		// Row 0 is the newest order, the one just made.
		lo.performItemClick(null, 0, 0);
		ServiceDetailActivity detail = next(ServiceDetailActivity.class);
		until("the order", () -> !text(detail, R.id.tv_total_value).isEmpty());
		assertEquals("360", text(detail, R.id.tv_total_value));
		assertEquals("白河湾露营地 皮划艇", text(detail, R.id.tv_mate));
		assertEquals("2", text(detail, R.id.tv_house_count));
		assertEquals("划船客", text(detail, R.id.tv_person_name));
		assertEquals("13800000015", text(detail, R.id.tv_person_mobile));
		// %tF formats start, which is now the next day, as yyyy-MM-dd, so the end reads as the
		// following day at 01:30.
		assertEquals(String.format("%tF 01:30", start), text(detail, R.id.tv_end_date));
	}

	@Test
	public void serviceFormRefusesBadTimesAndNoBuyer() {
		logIn();
		// Opening Service2Activity with camp_id 1 skips the camp search.
		Service2Activity services = open(Service2Activity.class, new Intent().putExtra("camp_id", "1"));
		ServiceBuyActivity buy = buy(services, "烧烤套餐");
		// The end time can't be picked before a start time has been picked.
		click(buy, R.id.ll_end_date);
		assertEquals("请先选择开始时间", toast());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 20);
		pickTime(buy, R.id.ll_start_date, day, 18, 0);
		// Any toast from the start is cleared, so the check below reads the end's refusal.
		ShadowToast.reset();
		// An end equal to the start is refused, and the end field is left empty.
		pickTime(buy, R.id.ll_end_date, day, 18, 0);
		assertEquals("开始时间不能早于结束时间", toast());
		assertEquals("", text(buy, R.id.tv_end_date));
		click(buy, R.id.btn_submit);
		assertEquals("购买人不能为空", toast());
		// Without an end time or a buyer, the form still shows a total of 120元.
		assertEquals("120元", text(buy, R.id.tv_total_value));
		// A coupon ticked and then unticked takes the discount back.
		coupon(buy, 1);
		assertEquals("-50元", text(buy, R.id.tv_coupon_price));
		coupon(buy, 2);
		assertEquals("", text(buy, R.id.tv_coupon_price));
		assertEquals("120元", text(buy, R.id.tv_total_value));
	}

	@Test
	public void choosingBuyersAgainShowsJustThatChoiceAndEachRowDeletes() {
		logIn();
		ServiceBuyActivity buy = buy(open(Service2Activity.class, new Intent().putExtra("camp_id", "1")), "烧烤套餐");
		addGuest(buy, "烤肉客", "13800000016");
		addGuest(buy, "露营客", "13800000017");
		ViewGroup rows = (ViewGroup) buy.findViewById(R.id.ll_long_stay_container);
		// The second choice replaces the first instead of adding to it, so only one row remains.
		assertEquals(1, rows.getChildCount());
		((ViewGroup) rows.getChildAt(0)).getChildAt(2).performClick();
		assertEquals(0, rows.getChildCount());
		click(buy, R.id.btn_submit);
		assertEquals("购买人不能为空", toast());
	}

	@Test
	public void aServiceWhosePriceHasJiaoOpensItsForm() {
		logIn();
		// Camp 5's 温泉 has a price with jiao. The whole check is that its form opens with the
		// service's name as the name extra.
		ServiceBuyActivity buy = buy(open(Service2Activity.class, new Intent().putExtra("camp_id", "5")), "温泉");
		assertEquals("温泉", buy.getIntent().getStringExtra("name"));
	}

	/** Waits for the camp's services and taps the row's buy button. */
	private static ServiceBuyActivity buy(Service2Activity services, String name) {
		ListView lv = (ListView) services.findViewById(R.id.list_service);
		until("the services", () -> lv.getCount() > 0);
		// Rows are built detached with getView. Clicking a row's buy button still runs its
		// listener and starts the form, which next then takes.
		for (int i = 0; i < lv.getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
				row.findViewById(R.id.btn_into_service).performClick();
			}
		}
		return next(ServiceBuyActivity.class);
	}

	/** Sets the date-time dialog opened by the field to the day and time and confirms it. */
	private static void pickTime(ServiceBuyActivity buy, int field, Calendar day, int hour, int minute) {
		click(buy, field);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view holds a LinearLayout whose child 0 is the DatePicker and child 1 the
		// TimePicker. Calendar's month is already 0-based, so unlike chooseDate no adjustment is
		// needed.
		LinearLayout pickers = (LinearLayout) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		((DatePicker) pickers.getChildAt(0)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		((TimePicker) pickers.getChildAt(1)).setHour(hour);
		((TimePicker) pickers.getChildAt(1)).setMinute(minute);
		// Confirming and then idling runs the posted callback, which writes the field and checks
		// the time.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds a resident on the guest screen opened for a result, ticks them and hands them back. */
	private static void addGuest(ServiceBuyActivity buy, String name, String mobile) {
		click(buy, R.id.btn_add_person);
		IntentForResult started = shadowOf(buy).getNextStartedActivityForResult();
		// The guest screen's start is also on the application's record. Dropping it keeps later
		// next calls from finding it.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<LongStayActivity> controller = Robolectric.buildActivity(LongStayActivity.class, started.intent).setup();
		LongStayActivity guests = controller.get();
		click(guests, R.id.btn_add);
		LongStayAddActivity add = next(LongStayAddActivity.class);
		type(add, R.id.et_name, name);
		type(add, R.id.et_mobile, mobile);
		click(add, R.id.btn_submit);
		// The add screen finishes once the server has accepted the resident.
		until("the new resident", add::isFinishing);
		// Pausing and resuming reloads the residents, so the new one is listed.
		controller.pause().resume();
		ViewGroup rows = (ViewGroup) guests.findViewById(R.id.ll_long_stay);
		// Ticking happens inside the wait, so it retries until the reload has drawn a row with
		// this name, and only the first match is ticked.
		until("the residents", () -> {
			for (int i = 0; i < rows.getChildCount(); i++) {
				if (((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText().toString().equals(name)) {
					((CheckBox) rows.getChildAt(i).findViewById(R.id.cb_select)).setChecked(true);
					return true;
				}
			}
			return false;
		});
		click(guests, R.id.btn_submit);
		// The ticked residents come back through the guest screen's result, which is passed to the
		// form by hand.
		shadowOf(buy).receiveResult(started.intent, shadowOf(guests).getResultCode(), shadowOf(guests).getResultIntent());
	}
}
