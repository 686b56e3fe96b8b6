/*
 * Drives the social and account screens against the server through the UserSteps helpers, with
 * every test logged in as this class's own account. Tests either tap through from the home or
 * person-centre screen, or call ChApi directly to put data on the server first. They then wait
 * with until for the asynchronous answers to reach the views. Screens started for a result are
 * answered through Robolectric shadows: pickPicture returns a PNG file, choose taps an item of the
 * latest list dialog, and reload counts adapter changes to tell when a new server answer has
 * arrived.
 */
package com.miritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miritra.app.remote.ChApi;
import com.miritra.app.ui.AboutActivity;
import com.miritra.app.ui.CampaignActivity;
import com.miritra.app.ui.CampsiteMiriTraReserveDetailActivity;
import com.miritra.app.ui.IndexActivity;
import com.miritra.app.ui.JoinActivity;
import com.miritra.app.ui.LikeActivity;
import com.miritra.app.ui.LongStayActivity;
import com.miritra.app.ui.LongStayAddActivity;
import com.miritra.app.ui.OpinionActivity;
import com.miritra.app.ui.OrderListActivity;
import com.miritra.app.ui.PersonCenterActivity;
import com.miritra.app.ui.RentCarDetailViewActivity;
import com.miritra.app.ui.SettingActivity;
import com.miritra.app.ui.WithMePublishActivity;
import com.miritra.app.ui.WithmeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

/** Travel together, activities, person centre, residents, feedback, orders. */
public class PeopleTest extends UserSteps {
	/** A user of these tests' own, so that the name, residents and orders they make leave the seed's account alone. */
	private static final String ME = "13700000016";
	/**
	 * Set after the first sign-up, so later tests in this class only log in. If signUp throws, the
	 * field stays false and the next test tries again.
	 */
	private static boolean signedUp;

	@Before
	public void logInAsMe() throws Exception {
		if (!signedUp) {
			signUp(ME);
			signedUp = true;
		}
		// The ChApi calls below pass DataCache.token, so they depend on this login having run
		// before each test.
		logIn(ME, PASSWORD);
	}

	@Test
	public void tripPublishedWithPictureIsListedForItsCityAndWeek() throws Exception {
		DataCache.LIST_CITY_CONTENT.clear(); // a fresh start: no screen has loaded the cities yet
		// a trip in 杭州 a week after today, which this week's list leaves out
		String weekLater = LocalDate.now().plusDays(7).toString();
		// call runs the ChApi request with its callback a and hands back the answer. The trip is
		// therefore on the server before any list screen opens, which lets the city and week
		// reloads below count it.
		call(a -> ChApi.publishWithMe(app(), DataCache.token, "下周去黄山", "", "3", "黄山", weekLater, "2", "13900000009", "", a));

		click(open(IndexActivity.class), R.id.ll_with_me);
		WithmeActivity withme = next(WithmeActivity.class);
		ListView trips = (ListView) withme.findViewById(R.id.lv_route);
		// The list first shows 北京's trips. Waiting for two rows makes sure that first answer has
		// arrived before any row is read.
		until("北京's trips", () -> trips.getAdapter().getCount() == 2);
		// The banner's ViewPager is the first child of fly_banner. Its adapter and its two pages
		// both come from an asynchronous load, so both are checked inside the wait.
		ViewPager banner = (ViewPager) ((ViewGroup) withme.findViewById(R.id.fly_banner)).getChildAt(0);
		until("the banner", () -> banner.getAdapter() != null && banner.getAdapter().getCount() == 2);
		// Row 1 is built detached with getView, and clicking its phone view still starts
		// ACTION_DIAL. The data must be tel: followed by the number the row shows, and the start
		// is read from the application's record.
		View row = trips.getAdapter().getView(1, null, trips);
		row.findViewById(R.id.tv_withme_phone).performClick();
		Intent dial = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + ((TextView) row.findViewById(R.id.tv_withme_phone)).getText(), dial.getDataString());

		click(withme, R.id.btn_publish);
		WithMePublishActivity form = next(WithMePublishActivity.class);
		type(form, R.id.et_name, "千岛湖冬钓");
		type(form, R.id.et_end_position, "千岛湖");
		type(form, R.id.et_people_num, "3");
		type(form, R.id.et_phone, "13912345678");
		type(form, R.id.et_wx, "fisher");
		pickPicture(form, R.id.rl_picture_add);
		// pickPicture uploads the file, and waiting for the latest dialog to close holds the test
		// until that upload is done.
		until("the upload", () -> !ShadowDialog.getLatestDialog().isShowing());
		// The start city is chosen from a dialog, and the city list in DataCache was cleared
		// above, so it has to load before the click.
		until("the cities", () -> !DataCache.LIST_CITY_CONTENT.isEmpty());
		click(form, R.id.et_start_position);
		choose("杭州");
		click(form, R.id.rl_start_time);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // today
		// Idling runs the date callback posted on the main looper, so the start time is set before
		// publishing.
		shadowOf(Looper.getMainLooper()).idle();
		click(form, R.id.btn_publish);
		assertEquals("发布成功", toast());
		assertTrue(form.isFinishing());

		// A successful publish finishes the form and starts a fresh trip list, which next picks
		// up.
		WithmeActivity again = next(WithmeActivity.class);
		ListView list = (ListView) again.findViewById(R.id.lv_route);
		until("北京's trips", () -> list.getAdapter().getCount() == 2);
		// Choosing 杭州 reloads the list with 2 rows: the trip the form just made and the one
		// published through ChApi.
		assertEquals(2, reload(list, () -> {
			click(again, R.id.tv_position);
			choose("杭州");
		}));
		// The week button leaves out next week's trip, so 1 row remains, and it is the trip the
		// form made.
		assertEquals(1, reload(list, () -> click(again, R.id.btn_week)));
		View mine = list.getAdapter().getView(0, null, list);
		assertEquals("千岛湖冬钓", ((TextView) mine.findViewById(R.id.tv_withme_title)).getText().toString());
		showsPicture((ImageView) mine.findViewById(R.id.img_withme_main));
		// The month button keeps next week's trip only when today plus seven days is still in this
		// month. For example, from the 28th of a 30-day month it falls in the next month, so the
		// count is 1.
		boolean sameMonth = LocalDate.now().getMonth() == LocalDate.now().plusDays(7).getMonth();
		assertEquals(sameMonth ? 2 : 1, reload(list, () -> click(again, R.id.btn_month)));
	}

	@Test
	public void activitiesAreListed() {
		click(open(IndexActivity.class), R.id.ll_activity);
		CampaignActivity campaign = next(CampaignActivity.class);
		ListView list = (ListView) campaign.findViewById(R.id.lv_campaign);
		// Two activities come back for the list, and row 0 must carry the first one's title.
		until("the activities", () -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("圣诞篝火夜", ((TextView) row.findViewById(R.id.tv_campaign_title)).getText().toString());
	}

	@Test
	public void nicknameAndAvatarChangeAndShowOnReopening() throws Exception {
		click(open(IndexActivity.class), R.id.ll_user);
		PersonCenterActivity me = next(PersonCenterActivity.class);
		// A new account shows no name, so waiting for that text also waits for the user's info to
		// load.
		until("the user's info", () -> text(me, R.id.tv_name).equals("no name"));
		click(me, R.id.tv_name);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("阿山");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("修改成功", toast());
		// The avatar upload's toast replaces the rename toast, which has already been checked.
		pickPicture(me, R.id.iv_avatar_person);
		assertEquals("头像上传成功", toast());

		// A new person-centre screen reads both values from the server again, which shows they
		// were saved and not only drawn on the old screen.
		PersonCenterActivity reopened = open(PersonCenterActivity.class);
		until("the new name", () -> text(reopened, R.id.tv_name).equals("阿山"));
		showsPicture((ImageView) reopened.findViewById(R.id.iv_avatar_person));

		// rows and screens are matched by index, so both arrays must keep the same length and
		// order. Each click's started intent is consumed before the next row is clicked.
		int[] rows = { R.id.rl_order, R.id.rl_like, R.id.rl_long_persong, R.id.rl_suggestion, R.id.rl_join, R.id.rl_about, R.id.rl_settings };
		Class<?>[] screens = { OrderListActivity.class, LikeActivity.class, LongStayActivity.class, OpinionActivity.class,
				JoinActivity.class, AboutActivity.class, SettingActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(reopened, rows[i]);
			assertEquals(screens[i].getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void residentsAreAddedAndDeleted() throws Exception {
		// One resident is added through ChApi before the screen opens, so the list starts with
		// exactly one row.
		call(a -> ChApi.addLongPersonActivity(DataCache.token, "李四", "13800000002", a));
		click(open(PersonCenterActivity.class), R.id.rl_long_persong);
		// The screen is built with a controller instead of next, so that it can be paused and
		// resumed below to reload the list.
		ActivityController<LongStayActivity> screen = Robolectric
				.buildActivity(LongStayActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
		LinearLayout rows = (LinearLayout) screen.get().findViewById(R.id.ll_long_stay);
		until("the residents", () -> rows.getChildCount() == 1);

		click(screen.get(), R.id.btn_add);
		LongStayAddActivity add = next(LongStayAddActivity.class);
		type(add, R.id.et_name, "张三");
		click(add, R.id.btn_submit);
		// With a name and no mobile, submitting gives the empty-field message. The ten-digit
		// mobile then gives the wrong-number message, and only the eleven-digit one is added.
		assertEquals(add.getString(R.string.reg_msg_empty), toast());
		type(add, R.id.et_mobile, "2380000000");
		click(add, R.id.btn_submit);
		assertEquals(add.getString(R.string.login_msg_username_not_right), toast());
		type(add, R.id.et_mobile, "13800000001");
		click(add, R.id.btn_submit);
		assertEquals("添加成功", toast());
		assertTrue(add.isFinishing());

		// Pausing and resuming runs the screen's reload, which brings in the resident just added
		// as a second row.
		screen.pause().resume();
		until("the new resident", () -> rows.getChildCount() == 2);
		assertEquals("张三", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
		// Earlier toasts are cleared so that the check below reads the delete's message and not an
		// older one.
		ShadowToast.reset();
		// Row 0 is the resident added through ChApi. Deleting it leaves the form's resident alone
		// in row 0.
		rows.getChildAt(0).findViewById(R.id.tv_del).performClick();
		assertEquals("删除成功", toast());
		until("the list without 李四", () -> rows.getChildCount() == 1);
		assertEquals("张三", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void feedbackNeedsTextAndIsSent() {
		click(open(PersonCenterActivity.class), R.id.rl_suggestion);
		OpinionActivity opinion = next(OpinionActivity.class);
		// An empty text is refused with a prompt and the screen stays open. With text, the
		// feedback is sent, acknowledged and the screen finishes.
		click(opinion, R.id.btn_submit);
		assertEquals("请输入您的意见或建议", toast());
		type(opinion, R.id.et_opinion, "营地的热水不够用");
		click(opinion, R.id.btn_submit);
		assertEquals("提交成功，感谢您的反馈", toast());
		assertTrue(opinion.isFinishing());
	}

	@Test
	public void eachOrderOpensItsDetailScreen() throws Exception {
		// All three orders fall 40 to 42 days ahead. The camper order's id is kept so that its
		// detail screen can be matched to it.
		String start = LocalDate.now().plusDays(40).toString();
		String end = LocalDate.now().plusDays(42).toString();
		ArrayList<String> names = new ArrayList<String>(Arrays.asList("张三"));
		ArrayList<String> tels = new ArrayList<String>(Arrays.asList("13800000001"));
		String camper = call(a -> ChApi.orderCamper(app(), DataCache.token, 1, "1", start, end, "1", 1, "", names, tels, a))
				.getString("order_id");
		call(a -> ChApi.rentOrder("1", "1", start, end, "1", "", DataCache.token, 1, a));
		call(a -> ChApi.orderService(app(), DataCache.token, "1", start + " 10:00", "", "1", 2, "", names, tels, a));

		click(open(PersonCenterActivity.class), R.id.rl_order);
		OrderListActivity orders = next(OrderListActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.lv_order);
		// Waiting for three rows makes sure every ChApi order is listed. Newest first reverses the
		// calls' order: the service order is at 0, the rental at 1 and the camper order at 2, and
		// each opens its own detail screen.
		until("the orders", () -> list.getAdapter().getCount() == 3);
		list.performItemClick(null, 0, 0); // newest first
		ServiceDetailActivity service = next(ServiceDetailActivity.class);
		until("the service order", () -> text(service, R.id.tv_mate).equals("白河湾露营地 烧烤套餐"));
		list.performItemClick(null, 1, 1);
		RentCarDetailViewActivity rental = next(RentCarDetailViewActivity.class);
		until("the rental", () -> text(rental, R.id.tv_rentcar_title).equals("大通 V80"));
		list.performItemClick(null, 2, 2);
		CampsiteMiriTraReserveDetailActivity stay = next(CampsiteMiriTraReserveDetailActivity.class);
		until("the camper order", () -> text(stay, R.id.tv_car_detail_order_num).equals(camper));
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Taps the view that opens the gallery and hands back a 6 by 4 PNG file, as a gallery would. */
	private static void pickPicture(Activity screen, int id) throws Exception {
		// The file is written before the click, because its Uri is handed back right after the
		// click and the screen then reads that file.
		File png = File.createTempFile("pick", ".png");
		Files.write(png.toPath(), Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAYAAAAECAIAAAAiZtkUAAAAEUlEQVR42mNQaDiAhhjIFQIA14ghAVQoYXEAAAAASUVORK5CYII="));
		click(screen, id);
		// The click must start an activity for a result. Its intent comes from the screen's
		// shadow, is checked to be a content pick, and is answered with RESULT_OK and the file's
		// Uri.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
	}

	/** Waits until the view shows the picked picture, as loaded back from the server. */
	private static void showsPicture(ImageView view) {
		// Requiring a width of 6 tells the picked picture apart from any other bitmap the view
		// holds before the server's copy loads.
		until("the picture", () -> view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 6);
	}

	/** Picks an item of the list dialog just shown. */
	private static void choose(String item) {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The index is looked up by the item's text, so callers do not depend on the dialog's
		// order. Idling then runs the work that the click posted to the main looper.
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Does what reloads the list and returns the number of rows that the server's answer gives it. */
	private static int reload(ListView list, Runnable action) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the screen's own refresh ends first
		final int[] changes = { 0 };
		// The observer counts the adapter's notifications. Registering it after the screen's own
		// refresh and before the action means only the action's reload is counted.
		DataSetObserver counter = new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		};
		list.getAdapter().registerDataSetObserver(counter);
		action.run();
		// Waiting for any change, not a row count, works even when the new answer has as many rows
		// as the old one.
		until("the list", () -> changes[0] > 0);
		list.getAdapter().unregisterDataSetObserver(counter);
		// The count is read after the observer is removed, from the adapter as the reload left it.
		return list.getAdapter().getCount();
	}
}
