package com.miritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.miritra.app.remote.ChApi;
import com.miritra.app.ui.CouponActivity;
import com.miritra.app.ui.LoginActivity;
import com.miritra.app.util.MD5;
import com.miritra.server.StubServer;

import org.apache.http.Header;
import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests share: the server stand-in, booted once, and a user's steps on the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UserSteps {
	/** The seed's account. */
	protected static final String MOBILE = "13900000000";
	protected static final String PASSWORD = "123456";
	protected static StubServer server;

	@BeforeClass
	public static void bootServer() {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("miritra.server", server.root());
		}
	}

	/** Idles the main looper until cond holds; the answers of the server arrive there. */
	protected static void until(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent());
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), screen);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen that the app started last, which must be the given one. */
	protected static <T extends Activity> T next(Class<T> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for a toast shown since the last click and returns its text. */
	protected static String toast() {
		until("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		assertNotNull("no view " + id, view);
		ShadowToast.reset();
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps the first coupon on the coupon screen that the screen's coupon row opens, the given times, and submits it. */
	protected static void coupon(Activity screen, int taps) {
		click(screen, R.id.rl_coupon);
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class, started.intent).setup().get();
		ViewGroup flow = (ViewGroup) coupons.findViewById(R.id.flow_layout_coupon);
		until("the coupons", () -> flow.getChildCount() > 0);
		for (int i = 0; i < taps; i++) {
			flow.getChildAt(0).performClick();
		}
		click(coupons, R.id.btn_submit);
		shadowOf(screen).receiveResult(started.intent, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
	}

	/** Logs the seed's user in through the login screen. */
	protected static void logIn() {
		logIn(MOBILE, PASSWORD);
	}

	protected static void logIn(String mobile, String password) {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et_username, mobile);
		type(login, R.id.et_password, password);
		click(login, R.id.btn_login);
		until("the login", login::isFinishing);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	interface Call {
		void send(AsyncHttpResponseHandler answer) throws Exception;
	}

	/** Sends one request through the app's ChApi and waits for its successful answer. */
	protected static JSONObject call(Call call) throws Exception {
		final String[] body = new String[1];
		call.send(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, byte[] bytes) {
				body[0] = new String(bytes);
			}

			@Override
			public void onFailure(int status, Header[] headers, byte[] bytes, Throwable error) {
				body[0] = String.valueOf(error);
			}
		});
		until("the server", () -> body[0] != null);
		assertTrue(body[0], body[0].contains("\"state\":\"success\""));
		return new JSONObject(body[0]);
	}

	/** A new account with PASSWORD, registered through ChApi with the code of its SMS. */
	protected static String signUp(String mobile) throws Exception {
		call(a -> ChApi.sendVerifyCode(mobile, 1, a));
		call(a -> ChApi.register(mobile, server.lastCode(mobile), MD5.getMD5ToHexString(PASSWORD), a));
		return mobile;
	}
}
