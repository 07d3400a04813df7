/*
 * Starts the app with the panic-button preference on and one camera POI imported. It checks that
 * clicking the panic overlay, or sending the PANIC broadcast, empties the POI store, finishes
 * every screen and leaves no engine or overlay. The QUIT broadcast does the same but keeps the
 * POIs. Phone plays the system's part: it runs posted work, destroys finished screens and reports
 * running services.
 */
package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The panic button overlay and the broadcasts PANIC and QUIT. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class PanicButtonTest {
	// Compass screen for the current test; a test replaces it when the compass is relaunched from
	// the notification.
	ActivityCompass mCompass;

	@Before
	public void setUp() throws Exception {
		// Commit writes the preference before the app starts, so the panic overlay exists from
		// launch on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefkey_ShowPanicButton", true).commit();
		mCompass = Phone.startWith(POIAlertTest.CAMERA);
		assertEquals(1, ServicePOIEngine.getPOICount(mCompass));
	}

	/** The screens got QUIT_ACTIVITY and closed; once they unbound, the engines stopped. */
	void assertClosedAndStopped() {
		// Follow runs posted work and destroys finished screens, which unbinds the services.
		// isRunning then reads Phone's service map, which drops a service once it is neither
		// started nor bound.
		Phone.follow(mCompass);
		assertTrue(mCompass.isDestroyed());
		assertFalse(Phone.isRunning(ServicePOIEngine.class));
		assertFalse(Phone.isRunning(ServicePOIAlertEngine.class));
		assertFalse(Phone.isRunning(ServiceGPSEngine.class));
		// Every overlay must be gone, the panic button's own window included.
		assertTrue(Phone.overlays().isEmpty());
	}

	@Test
	public void thePanicButtonClearsThePOIsClosesTheScreensAndStopsTheEngine() {
		assertEquals(1, Phone.overlays().size());
		View button = Phone.overlays().get(0).findViewById(R.id.imageButton_Panic);
		// performClick returns true only when a click listener is set, so this also checks the
		// button is wired.
		assertTrue(button.performClick());
		// The POIs must already be cleared right after the click, before the looper runs again.
		assertEquals(0, ServicePOIEngine.getPOICount(mCompass));
		assertClosedAndStopped();
	}

	@Test
	public void thePanicButtonClosesEveryOpenScreen() {
		// Drawer item 104 opens the list screen, which stays below the compass opened next.
		Activity list = ScreensTest.open(mCompass, 104);
		// the GPS notification opens the compass over the list
		Notification notification = shadowOf((NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// Relaunching from the notification's saved intent gives a new compass, so mCompass is
		// replaced before the checks.
		mCompass = Phone.launch(ActivityCompass.class, shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(Phone.overlays().get(0).findViewById(R.id.imageButton_Panic).performClick());
		assertClosedAndStopped();
		assertTrue(list.isDestroyed());
	}

	@Test
	public void thePanicBroadcastDoesTheSame() {
		mCompass.sendBroadcast(new Intent("de.velmerix.piPOIAlert.PANIC"));
		// The broadcast is delivered on the main looper, so it must run before the POIs are
		// counted.
		Phone.idle();
		assertEquals(0, ServicePOIEngine.getPOICount(mCompass));
		assertClosedAndStopped();
	}

	@Test
	public void theQuitBroadcastStopsAndClosesButKeepsThePOIs() {
		mCompass.sendBroadcast(new Intent("de.velmerix.piPOIAlert.QUIT"));
		assertClosedAndStopped();
		// Counted after everything stopped: the stored POIs outlive the engines.
		assertEquals(1, ServicePOIEngine.getPOICount(mCompass));
	}
}
