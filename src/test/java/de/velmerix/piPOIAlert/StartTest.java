/*
 * Launches the app through Phone.start and checks the first screen: the compass with its action
 * bar, ten drawer entries and the waiting-for-GPS text. It checks that the POI engine is started
 * and bound and in turn runs the GPS and alert engines, and that there is a single notification.
 * Finally it checks the fewer-than-five-POIs warning, whose positive button asks FileDialog for a
 * file.
 */
package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import de.velmerix.pip.FileDialog;

/** The start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class StartTest {
	@Test
	public void launchShowsCompassWarnsAndStartsTheEngines() {
		ActivityCompass compass = Phone.start();

		assertNotNull(compass.getSupportActionBar());
		assertEquals(10, ((ListView) compass.findViewById(R.id.left_drawer)).getAdapter().getCount());
		// No fix has been given yet, so the compass shows the waiting text.
		assertTrue(Phone.screenTexts(compass).contains(compass.getString(R.string.waiting_for_gps)));

		// the engines: POI engine started and bound, it runs the GPS engine and the alert engine
		assertTrue(Phone.isRunning(ServicePOIEngine.class));
		assertTrue(compass.mIsServicePOIEngineBound);
		assertTrue(Phone.isRunning(ServiceGPSEngine.class));
		assertTrue(Phone.isRunning(ServicePOIAlertEngine.class));
		// The POI engine's binding to the alert engine is private, so it is read by reflection.
		assertTrue((Boolean) ReflectionHelpers.getField(Phone.service(ServicePOIEngine.class), "mIsPOIAlertEngineBound"));
		NotificationManager notifications = (NotificationManager) compass.getSystemService(Context.NOTIFICATION_SERVICE);
		// The one notification is the GPS icon, which SettingsTest toggles between one and none.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// fewer than five POIs: the warning, whose import button opens the file dialog
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertEquals(compass.getString(R.string.less_than_five_pois), shadowOf(warning).getMessage().toString());
		assertEquals(compass.getString(R.string.dismiss), warning.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the click's posted work run before checking which activity was started for a
		// result.
		Phone.idle();
		assertEquals(FileDialog.class.getName(), shadowOf(compass).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
