package com.miritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miritra.app.api.ApiClientHelper;

import java.util.Properties;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's "config" file and the app id kept in it. Extends UserSteps all the same: the server
 * root must be set before AppConfig loads, or the screen tests after this one miss the server.
 */
public class SettingsStoreTest extends UserSteps {

	@Test
	public void configFileKeepsSetsAndRemoves() {
		AppConfig config = AppConfig.getAppConfig(RuntimeEnvironment.getApplication());
		config.set("a", "1");
		Properties more = new Properties();
		more.setProperty("a", "3");
		more.setProperty("b", "2");
		config.set(more);
		assertEquals("3", config.get("a"));
		assertEquals("2", config.get("b"));
		config.remove("a");
		assertNull(config.get("a"));
		assertEquals("2", config.get("b"));
	}

	@Test
	public void appIdIsMadeOnceKeptAndSentAsUserAgent() {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		AppConfig config = AppConfig.getAppConfig(app);
		String old = app.getAppId();
		config.remove(AppConfig.CONF_APP_UNIQUEID);
		String id = app.getAppId();
		assertNotEquals(old, id);
		assertEquals(id, app.getAppId());
		assertEquals(id, config.get(AppConfig.CONF_APP_UNIQUEID));
		assertTrue(ApiClientHelper.getUserAgent(app).endsWith("/" + id));
	}
}
