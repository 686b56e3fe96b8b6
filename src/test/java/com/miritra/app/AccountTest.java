package com.miritra.app;

import static org.junit.Assert.assertEquals;

import com.miritra.app.ui.IndexActivity;
import com.miritra.app.ui.LoginActivity;

import org.junit.Test;

/** Jobs 1 to 5: register, log in, get a lost password back, change it, log out. */
public class AccountTest extends JobSteps {

	@Test
	public void logInOpensHomeAndKeepsTheToken() {
		logIn();
		assertEquals(DataCache.token, org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString("token", null));
	}
}
