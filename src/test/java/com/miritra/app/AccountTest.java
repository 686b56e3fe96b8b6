/*
 * Runs Robolectric tests of the account screens, driving them through the UserSteps helpers: open
 * a screen, type into fields, click, wait with until, read the latest toast, and follow to the
 * next started screen. SMS codes are read back from server.lastCode for a mobile, so registration
 * and password recovery go through end to end. After a login or logout the tests check three
 * places: the in-memory DataCache.token, the "userInfo" shared preferences and AppContext. Several
 * tests register their own mobile, so each works on a fresh account, while MOBILE and PASSWORD
 * name an account that is already registered.
 */
package com.miritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.miritra.app.ui.ChangePasswordActivity;
import com.miritra.app.ui.GetBackPasswordActivity;
import com.miritra.app.ui.IndexActivity;
import com.miritra.app.ui.LoginActivity;
import com.miritra.app.ui.RegisterActivity;
import com.miritra.app.ui.SettingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Register, log in, get a lost password back, change it, log out. */
public class AccountTest extends UserSteps {

	/**
	 * Opens the "userInfo" preferences file with mode 0, which is Context.MODE_PRIVATE. The tests
	 * read the saved token, phone and chat token from it.
	 */
	private static SharedPreferences userInfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
	}

	/** Registers through the login screen's register button with the SMS code; ends back on the login screen. */
	private static void register(String mobile, String password) {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.btn_register);
		RegisterActivity reg = next(RegisterActivity.class);
		type(reg, R.id.et_username, mobile);
		click(reg, R.id.btn_verification);
		// The code reaches the server's record some time after the tap, so the test waits before
		// typing it.
		until("the SMS", () -> server.lastCode(mobile) != null);
		type(reg, R.id.et_message, server.lastCode(mobile));
		type(reg, R.id.et_password, password);
		type(reg, R.id.et_password_again, password);
		click(reg, R.id.btn_register);
		// A successful registration finishes the register screen, and the login screen it leads to
		// is then taken as the next one.
		until("the registration", reg::isFinishing);
		next(LoginActivity.class);
	}

	@Test
	public void newAccountRegistersWithTheSmsCodeAndLogsIn() {
		// The mobiles 13712340001 to ...0003 differ between tests and from MOBILE, so each
		// registration meets no existing account.
		register("13712340001", "abc123");
		logIn("13712340001", "abc123");
	}

	@Test
	public void registerFormRefusesBadInput() {
		RegisterActivity reg = open(RegisterActivity.class);
		// A seven-digit number is refused before any code is asked for.
		type(reg, R.id.et_username, "1371234");
		click(reg, R.id.btn_verification);
		assertEquals("手机号格式不正确", toast());
		type(reg, R.id.et_username, "13712340009");
		type(reg, R.id.et_password, "abc123");
		type(reg, R.id.et_password_again, "abc123");
		click(reg, R.id.btn_register);
		// Everything except the SMS code is filled in, so this toast comes from the empty code
		// field.
		assertEquals("请填写完整信息", toast());
		type(reg, R.id.et_message, "123456");
		// The code is now present and only the repeated password differs, so the mismatch message
		// is the one shown.
		type(reg, R.id.et_password_again, "abc124");
		click(reg, R.id.btn_register);
		assertEquals("两次输入的密码不一致", toast());
		// A valid but already registered mobile is refused when a code is asked for.
		type(reg, R.id.et_username, MOBILE);
		click(reg, R.id.btn_verification);
		assertEquals("该手机号已注册", toast());
		// No request for 13712340009 ever passed the checks, so the server holds no code for it.
		assertNull(server.lastCode("13712340009"));
	}

	@Test
	public void logInOpensHomeAndKeepsTheToken() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et_username, MOBILE);
		type(login, R.id.et_password, PASSWORD);
		click(login, R.id.btn_login);
		until("the login", login::isFinishing);
		next(IndexActivity.class);
		// After a login the same token sits in memory and in preferences, next to the phone that
		// logged in.
		assertFalse(DataCache.token.isEmpty());
		assertEquals(DataCache.token, userInfo().getString("token", null));
		assertEquals(MOBILE, userInfo().getString("phone", null));
		assertEquals(MOBILE, AppContext.getInstance().getMobile());
	}

	@Test
	public void logInRefusesBadMobilesAndAWrongPassword() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et_password, PASSWORD);
		click(login, R.id.btn_login);
		assertEquals("请输入手机号", toast());
		// Malformed in turn: ten digits, twelve digits, a leading 2, a trailing letter and a
		// leading space. Each case is passed as the assertion message, so a failure names it.
		for (String mobile : new String[] { "1390000000", "139000000000", "23900000000", "1390000000a", " 13900000000" }) {
			type(login, R.id.et_username, mobile);
			click(login, R.id.btn_login);
			assertEquals(mobile, "手机号格式不正确", toast());
		}
		type(login, R.id.et_username, MOBILE);
		type(login, R.id.et_password, "654321");
		click(login, R.id.btn_login);
		assertEquals("密码错误", toast());
		// A wrong password keeps the login screen open and stores no token.
		assertFalse(login.isFinishing());
		assertEquals("", DataCache.token);
	}

	@Test
	public void lostPasswordIsSetAnewWithTheSmsCode() {
		String mobile = "13712340002";
		register(mobile, "abc123");
		// Kept as an object, so the wait below can tell the recovery SMS apart from the
		// registration one.
		String registerCode = server.lastCode(mobile);
		click(open(LoginActivity.class), R.id.btn_not_login);
		GetBackPasswordActivity back = next(GetBackPasswordActivity.class);
		type(back, R.id.et_username, mobile);
		click(back, R.id.btn_verification);
		// A new SMS is a new string, even should its digits repeat the last one.
		until("the SMS", () -> server.lastCode(mobile) != registerCode);
		type(back, R.id.et_message, server.lastCode(mobile));
		type(back, R.id.et_password, "new456");
		type(back, R.id.et_password_again, "new456");
		click(back, R.id.btn_register);
		until("the new password", back::isFinishing);
		next(LoginActivity.class);
		logIn(mobile, "new456");
	}

	@Test
	public void changedPasswordLogsInAndTheOldOneNoLonger() {
		String mobile = "13712340003";
		register(mobile, "abc123");
		logIn(mobile, "abc123");
		click(open(SettingActivity.class), R.id.rl_change_password);
		ChangePasswordActivity change = next(ChangePasswordActivity.class);
		type(change, R.id.et_old, "abc123");
		type(change, R.id.et_new, "xyz789");
		type(change, R.id.et_again, "xyz789");
		click(change, R.id.btn_submit);
		// The change is confirmed by a toast and leads back to the login screen, where the new
		// password must work.
		assertEquals("修改密码成功", toast());
		next(LoginActivity.class);
		logIn(mobile, "xyz789");
		// A second login screen checks that the old password is now refused.
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et_username, mobile);
		type(login, R.id.et_password, "abc123");
		click(login, R.id.btn_login);
		assertEquals("密码错误", toast());
	}

	@Test
	public void logOutForgetsTheLogin() {
		logIn();
		SettingActivity setting = open(SettingActivity.class);
		click(setting, R.id.rl_cancel);
		assertTrue(setting.isFinishing());
		next(LoginActivity.class);
		// Logging out empties the whole preferences file, not just the token.
		assertTrue(userInfo().getAll().isEmpty());
		assertEquals("", DataCache.token);
	}
}
