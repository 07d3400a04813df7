package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** ServicePOIEngine: the POIs in the area, the driving direction, the alert radius and the batch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class POIEngineTest {
	/** A fix two seconds after the last, so that the location manager delivers each one. */
	static ServicePOIEngine drive(double aLongitude, double aLatitude, float aSpeed) {
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Phone.fix(aLongitude, aLatitude, aSpeed);
		return Phone.service(ServicePOIEngine.class);
	}

	static List<String> area(ServicePOIEngine aEngine) {
		List<String> pois = new ArrayList<>();
		for (POI poi : aEngine.getPOIsinArea()) pois.add(poi.getDescription());
		return pois;
	}

	static List<Integer> distances(ServicePOIEngine aEngine) {
		List<Integer> distances = new ArrayList<>();
		for (POI poi : aEngine.getPOIsinArea()) distances.add(poi.getTMPDistance());
		return distances;
	}

	static int angle(ServicePOIEngine aEngine, String aDescription) {
		for (POI poi : aEngine.getPOIsinArea()) if (poi.getDescription().equals(aDescription)) return poi.getTMPAngleToDrivingDirction();
		throw new AssertionError(aDescription + " not in area");
	}

	@Test
	public void areaHoldsThePOIsWithinTheViewRadiusByDistanceWithTheirAngle() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("prefkey_ViewRadius", 1500).commit();
		// by longitude around the car at 8.4: A and I out by longitude, C, F and H near in longitude but
		// out by distance (H at 1777 m only by the view radius), B, D, E and G in
		Phone.startWith("8.3500,49.0000,A\n8.3810,49.0000,B\n8.3990,49.0500,C\n8.3995,49.0050,D\n8.4006,49.0080,E\n"
				+ "8.4010,48.9700,F\n8.4190,49.0100,H\n8.4200,49.0000,G\n8.4500,49.0000,I\n");
		drive(8.4, 48.999, 20);
		ServicePOIEngine engine = drive(8.4, 49.0, 20);
		assertEquals(Arrays.asList("D", "E", "B", "G"), area(engine));
		assertEquals(Arrays.asList(557, 891, 1386, 1459), distances(engine));
		// heading 0: D a little west of north is ahead (4, not -356), E a little east too, B left, G right
		assertTrue(angle(engine, "D") > 0 && angle(engine, "D") < 10);
		assertTrue(angle(engine, "E") < 0 && angle(engine, "E") > -10);
		assertEquals(90, angle(engine, "B"), 1);
		assertEquals(-90, angle(engine, "G"), 1);
		// heading about 356 (north-west): E a little east of north is still ahead (-7, not 353)
		engine = drive(8.39995, 49.0005, 20);
		assertEquals(356, engine.getDrivingDirection(false), 1);
		assertTrue(angle(engine, "E") < 0 && angle(engine, "E") > -15);
	}

	@Test
	public void drivingDirectionPointsFromTheLastFixToTheNew() {
		Phone.start();
		drive(8.4, 49.0, 20);
		ServicePOIEngine engine = drive(8.401, 49.0, 20);
		assertEquals(90, engine.getDrivingDirection(false), 0.1);
		assertEquals(Math.PI / 2, engine.getDrivingDirection(true), 0.01);
		drive(8.401, 48.999, 20);
		assertEquals(180, engine.getDrivingDirection(false), 0.1);
		drive(8.4, 48.999, 20);
		assertEquals(270, engine.getDrivingDirection(false), 0.1);
		assertEquals(-Math.PI / 2, engine.getDrivingDirection(true), 0.01);
	}

	@Test
	public void alertRadiusIsSpeedTimesDueTimeAtLeastTheMinimumOrFixed() {
		Phone.start();
		assertEquals(450, drive(8.4, 49.0, 30).getAlertAreaRadius());
		assertEquals(250, drive(8.4, 49.001, 10).getAlertAreaRadius());
		// the settings screen turns the dynamic radius off and sets a fixed one
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefkey_DynamicAlertAreaRadius", false).putInt("prefkey_FixAlertAreaRadius", 700).commit();
		Phone.service(ServicePOIEngine.class).getSettings();
		assertEquals(700, drive(8.4, 49.002, 30).getAlertAreaRadius());
	}

	@Test
	public void batchIsReloadedAfter35kmAndSearchedFromEitherEnd() throws Exception {
		Phone.startWith("8.40100,49.00000,Near 1\n8.40200,49.00000,Near 2\n9.09900,49.60000,Far 1\n9.09800,49.60000,Far 2\n");
		// the car west of the POIs of its batch, then, 84 km on, east of those of the new batch
		ServicePOIEngine engine = drive(8.4, 49.0, 30);
		assertEquals(Arrays.asList("Near 1", "Near 2"), area(engine));
		assertEquals(Arrays.asList(73, 146), distances(engine));
		assertEquals(Arrays.asList("Far 1", "Far 2"), area(drive(9.1, 49.6, 30)));
	}
}
