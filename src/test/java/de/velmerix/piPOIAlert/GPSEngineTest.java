package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The GPS engine, and its better-fix rule. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class GPSEngineTest {
	static int broadcasts() {
		int count = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("de.velmerix.piPOIAlert.ReceiverGPS".equals(intent.getAction())) count++;
		return count;
	}

	/** The status notification: its icon and its text. */
	static String status(NotificationManager aManager) {
		Notification notification = shadowOf(aManager).getNotification(R.drawable.ic_stat_notify_sat);
		return notification.getSmallIcon().getResId() + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** Stands in for the GNSS chip: aUsed of six satellites used in the fix. */
	static void satellites(ServiceGPSEngine aEngine, int aUsed) throws Exception {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 0; i < 6; i++) builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < aUsed, false, 0, false, 0);
		ReflectionHelpers.setStaticField(Class.forName("android.location.LocationManager$GpsStatusTransport"), "sGnssStatus", builder.build());
		aEngine.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}

	@Test
	public void engineBroadcastsBetterFixesAndShowsTheGPSStatus() throws Exception {
		final ActivityCompass compass = Phone.start();
		ServiceGPSEngine engine = Phone.service(ServiceGPSEngine.class);
		NotificationManager notifications = (NotificationManager) compass.getSystemService(Context.NOTIFICATION_SERVICE);
		LocationManager locationManager = (LocationManager) compass.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(Phone.toastsSince(0).contains(compass.getString(R.string.gps_service_started)));
		assertEquals(R.drawable.ic_stat_notify_sat + " " + compass.getString(R.string.gps_provider_enabled), status(notifications));

		// a fix is broadcast; one more than ten seconds older than it is not
		Phone.fix(8.4, 49.0, 20);
		assertEquals(1, broadcasts());
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		Location old = new Location(LocationManager.GPS_PROVIDER);
		old.setLatitude(49.01);
		old.setLongitude(8.4);
		old.setTime(Phone.sFixTime - 11000);
		old.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(old);
		Phone.idle();
		assertEquals(49.01, locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude(), 0);
		assertEquals(1, broadcasts());

		// provider switched off and on
		int toasts = Phone.toastCount();
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Phone.idle();
		assertEquals(R.drawable.ic_stat_notify_sat_red + " " + compass.getString(R.string.gps_provider_disabled), status(notifications));
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Phone.idle();
		assertEquals(R.drawable.ic_stat_notify_sat + " " + compass.getString(R.string.gps_provider_enabled), status(notifications));
		assertEquals(java.util.Arrays.asList(compass.getString(R.string.gps_provider_disabled), compass.getString(R.string.gps_provider_enabled)), Phone.toastsSince(toasts));

		// satellites used: red up to two, yellow up to four, green above. The platform keeps the
		// GpsStatus API for apps that target R or lower, as this one does; Robolectric blocks it for all.
		Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
			@Override
			public boolean isChangeEnabled(long aChangeId) {
				return aChangeId != LocationManager.BLOCK_GPS_STATUS_USAGE || compass.getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
			}
		});
		try {
			String satellites = " " + compass.getString(R.string.satellites);
			satellites(engine, 2);
			assertEquals(R.drawable.ic_stat_notify_sat_red + " 2" + satellites, status(notifications));
			satellites(engine, 3);
			assertEquals(R.drawable.ic_stat_notify_sat_yellow + " 3" + satellites, status(notifications));
			satellites(engine, 4);
			assertEquals(R.drawable.ic_stat_notify_sat_yellow + " 4" + satellites, status(notifications));
			satellites(engine, 5);
			assertEquals(R.drawable.ic_stat_notify_sat_green + " 5" + satellites, status(notifications));
		} finally {
			Compatibility.clearBehaviorChangeDelegate();
			ReflectionHelpers.setStaticField(Class.forName("android.location.LocationManager$GpsStatusTransport"), "sGnssStatus", null);
		}

		// stop services: the notification goes, the stop toast comes
		ScreensTest.open(compass, 203);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(Phone.toastsSince(0).contains(compass.getString(R.string.gps_service_stopped)));
	}

	static Location fix(String aProvider, long aTime, float aAccuracy) {
		Location location = new Location(aProvider);
		location.setTime(aTime);
		location.setAccuracy(aAccuracy);
		return location;
	}

	@Test
	public void betterLocationWeighsTimeAccuracyAndProvider() {
		ServiceGPSEngine engine = new ServiceGPSEngine();
		Location current = fix("gps", 100000, 20);
		assertTrue(engine.isBetterLocation(current, null));
		// more than ten seconds newer wins, more than ten seconds older loses, whatever the accuracy
		assertTrue(engine.isBetterLocation(fix("network", 110001, 900), current));
		assertFalse(engine.isBetterLocation(fix("gps", 89999, 1), current));
		// within ten seconds: more accurate wins even when older
		assertTrue(engine.isBetterLocation(fix("gps", 95000, 10), current));
		assertFalse(engine.isBetterLocation(fix("gps", 95000, 20), current));
		assertFalse(engine.isBetterLocation(fix("gps", 100000, 20), current));
		// newer and as accurate wins; newer and less accurate only from the same provider, and not by more than 200 m
		assertTrue(engine.isBetterLocation(fix("network", 101000, 20), current));
		assertTrue(engine.isBetterLocation(fix("gps", 101000, 220), current));
		assertFalse(engine.isBetterLocation(fix("network", 101000, 50), current));
		assertFalse(engine.isBetterLocation(fix("gps", 101000, 221), current));
	}
}
