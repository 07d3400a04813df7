/*
 * Tests when the running alert engine shows a new popup. Each test starts the app through Phone,
 * takes the ServicePOIAlertEngine it runs, builds POIs with a preset distance, angle and speed
 * limit, and hands them to releaseAlertIfNecessary. A popup counts as shown only when the engine's
 * mView field then holds a different view that Phone.overlays() lists. The tests cover the radius,
 * the angle window, the speed threshold, and alerting once per POI.
 */
package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** ServicePOIAlertEngine.releaseAlertIfNecessary: when the running alert engine alerts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class AlertRulesTest {
	ServicePOIAlertEngine mAlert;

	@Before
	public void setUp() {
		Phone.start();
		mAlert = Phone.service(ServicePOIAlertEngine.class);
	}

	// Coordinates are fixed, so only distance, angle to the driving direction and speed limit vary
	// between POIs.
	static POI poi(int aDistance, int aAngle, int aSpeedlimit) {
		POI poi = new POI(8.4, 49.0, "Blitzer", aSpeedlimit, 1);
		poi.setTMPDistance(aDistance);
		poi.setTMPAngleToDrivingDirction(aAngle);
		return poi;
	}

	/** Whether the engine shows a new popup for the POIs now in the area. */
	boolean alerts(int aRadius, int aSpeedKMH, POI... aPOIsInArea) {
		View before = ReflectionHelpers.getField(mAlert, "mView");
		mAlert.releaseAlertIfNecessary(aRadius, aSpeedKMH, Arrays.asList(aPOIsInArea));
		View after = ReflectionHelpers.getField(mAlert, "mView");
		// An unchanged mView means no new alert, even if a popup is still on screen.
		return after != null && after != before && Phone.overlays().contains(after);
	}

	@Test
	public void radius() {
		// A distance equal to the radius alerts; one more does not.
		assertTrue(alerts(500, -1, poi(500, 0, 0)));
		assertFalse(alerts(500, -1, poi(501, 0, 0)));
		assertTrue(alerts(500, -1, poi(0, 0, 0)));
	}

	@Test
	public void angleStrictlyInsideHalfTheAlertAngle() {
		// ±49 alerts and ±50 does not, so the bound is exclusive.
		assertFalse(alerts(500, -1, poi(100, 50, 0)));
		assertFalse(alerts(500, -1, poi(100, -50, 0)));
		assertTrue(alerts(500, -1, poi(100, 49, 0)));
		assertTrue(alerts(500, -1, poi(100, -49, 0)));
		assertFalse(alerts(500, -1, poi(100, 180, 0)));
	}

	@Test
	public void speedMinusThresholdAtLeastTheLimit() {
		// With threshold 5 and limit 80: speed 85 gives 85-5=80 ≥ 80 and alerts, 84 gives 79 and
		// does not; getSettings must run to load it.
		PreferenceManager.getDefaultSharedPreferences(mAlert).edit().putInt("prefkey_AlertBasedOnSpeedThreshold", 5).commit();
		mAlert.getSettings();
		assertTrue(alerts(500, 85, poi(100, 0, 80)));
		assertFalse(alerts(500, 84, poi(100, 0, 80)));
		assertTrue(alerts(500, 5, poi(100, 0, 0)));
		assertTrue(alerts(500, -1, poi(100, 0, 80)));	// unknown speed: no speed test
	}

	@Test
	public void oncePerPOIWhileInTheAreaAgainAfterItLeft() {
		POI camera = poi(400, 0, 0), light = poi(300, 0, 0);
		assertTrue(alerts(500, -1, camera));
		assertFalse(alerts(500, -1, camera));
		// The new POI alerts although camera was already alerted; the order of the list does not
		// matter afterwards.
		assertTrue(alerts(500, -1, camera, light));
		assertFalse(alerts(500, -1, light, camera));
		assertFalse(alerts(500, -1, light));		// camera left the area
		assertTrue(alerts(500, -1, light, camera));	// and alerts again when it comes back
		assertFalse(alerts(500, -1, camera, light));
	}
}
