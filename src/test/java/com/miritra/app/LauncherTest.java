/*
 * Opens the launcher, checks that it has 24 rows, and then clicks each row in turn. For each row
 * it builds the screen named by the started intent, using that same intent, and checks that the
 * screen's content view has at least one child. The DataCache values are set before the launcher
 * opens, and they stay in place for every row's screen.
 */
package com.miritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher lists 24 screens, and each row opens its screen with its layout. */
public class LauncherTest extends UserSteps {

	@Test
	public void everyRowOpensItsScreen() throws Exception {
		// The booking screens read the choices that the screens before them leave in DataCache.
		DataCache.RENT_HOUSE_BEAN.setStartDate("2026-12-20");
		DataCache.RENT_HOUSE_BEAN.setEndDate("2026-12-22");
		DataCache.RENT_HOUSE_BEAN.setBasePrice("300");
		DataCache.RENT_CAR_BEAN.setRentCarDate("2026-12-20");
		DataCache.RENT_CAR_BEAN.setReturnCarDate("2026-12-22");
		DataCache.RENT_CAR_BEAN.setExecPrice("450");
		MainActivity main = open(MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.list_simple);
		assertEquals(24, list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Clicking with a null view still runs the list's item listener for position i, which
			// starts the row's screen. Taking the intent from the shadow consumes it, so the next
			// row's check sees only its own start.
			list.performItemClick(null, i, i);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertNotNull("row " + i, intent);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class
					.forName(intent.getComponent().getClassName());
			// setup runs the whole start of the screen's lifecycle with the row's intent, so any
			// extras the launcher put in reach the screen as they would on a device.
			Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
			ViewGroup content = (ViewGroup) opened.findViewById(android.R.id.content);
			assertTrue(list.getAdapter().getItem(i) + " shows nothing", content.getChildCount() > 0);
		}
	}
}
