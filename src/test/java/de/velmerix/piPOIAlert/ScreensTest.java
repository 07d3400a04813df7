/*
 * Imports POIs, then feeds GPS fixes moving roughly north past them and checks what the compass,
 * map and list screens show. Screens are reached through the navigation drawer with open, which
 * clicks the row and lets Phone follow to the launched activity. Phone.fix advances the clock one
 * second per fix and delivers each location through the location manager. metres and
 * drawnWithLabel read distance labels and POI views off the screen. One test checks that a fix
 * whose broadcast arrives after the GPS went off leaves the screens unchanged.
 */
package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.velmerix.pip.NavDrawerItem;

/** The compass, map and list: driving past POIs that the user imported. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class ScreensTest {
	// Lines are "longitude,latitude,description[,limit]". The camera lies just east of 8.4/49.0
	// with limit 80, the lights about 334 m north of it (0.003°), and the petrol station south of
	// every start point, so a driver heading north has it behind.
	static final String POIS = "8.40010,49.00000,Blitzer fix B3,80\n8.39990,49.00300,Ampel Hauptstrasse\n8.40000,48.99700,Tankstelle Sued\n";
	/** Clicks the drawer row of item aId and follows to the screen it opens. */
	static Activity open(Activity aScreen, int aId) {
		ListView drawer = (ListView) aScreen.findViewById(R.id.left_drawer);
		// The click only records the row. follow then launches what the screen started and
		// destroys the screens that finished.
		for (int i = 0; i < drawer.getCount(); i++)
			if (((NavDrawerItem) drawer.getItemAtPosition(i)).getId() == aId) shadowOf(drawer).performItemClick(i);
		return Phone.follow(aScreen);
	}

	static int metres(TextView aText) {
		// A label is whole metres followed by "m", so "56m" gives 56; any other form throws
		// NumberFormatException.
		return Integer.parseInt(aText.getText().toString().replace("m", ""));
	}

	static boolean drawnWithLabel(ViewGroup aCompass, String aLabel) {
		for (int i = 0; i < aCompass.getChildCount(); i++) {
			View poiview = aCompass.getChildAt(i);
			// A POI view is a child group whose first child is an ImageView with a drawable and
			// whose second child carries the label. Other children, such as the alert area image,
			// fail the first two tests and are skipped.
			if (poiview instanceof ViewGroup && ((ViewGroup) poiview).getChildAt(0) instanceof ImageView
					&& ((ImageView) ((ViewGroup) poiview).getChildAt(0)).getDrawable() != null
					&& aLabel.equals(((TextView) ((ViewGroup) poiview).getChildAt(1)).getText().toString())) return true;
		}
		return false;
	}

	@Test
	public void compassShowsThePOIAheadAcrossNorthUntilItIsBehind() throws Exception {
		ActivityCompass compass = Phone.startWith("8.40010,49.00000,Blitzer fix B3,80\n");
		ViewGroup layout = (ViewGroup) compass.findViewById(R.id.layout_compass);
		List<Integer> distances = new ArrayList<>();
		// heading about 355 degrees (slightly north-west), the POI a few degrees east of north
		for (int i = 0; i <= 8; i++) {
			// Each step moves 0.00025° north (about 28 m, matching 27.8 m/s over one second) and
			// 0.0000335° west. That gives the heading of about 355°, and 27.8 m/s × 3.6 ≈ 100
			// km/h.
			Phone.fix(8.4 - i * 0.0000335, 48.9985 + i * 0.00025, 27.8f);
			List<String> texts = Phone.screenTexts(compass);
			assertTrue(texts.containsAll(Arrays.asList("N", "100km/h")));
			// The POI is expected from the third to the seventh fix only; the other fixes check
			// just the north mark and the speed.
			if (i < 2 || i > 6) continue;
			assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Blitzer fix B3", compass.getString(R.string.fix), "80km/h")));
			// A distance is recorded only when it differs from the last one, so repeated labels
			// collapse; the closing asserts expect three distinct, falling values.
			if (distances.isEmpty() || metres(compass.mTextView_POIDistance) != distances.get(distances.size() - 1))
				distances.add(metres(compass.mTextView_POIDistance));
			// the alert area and the POI view (poi_icon with its speed label) on the compass
			assertTrue(layout.indexOfChild(compass.mImageView_AlertArea) >= 0);
			assertTrue(drawnWithLabel(layout, "80"));
		}
		assertEquals(3, distances.size());
		assertTrue(distances.toString(), distances.get(0) > distances.get(1) && distances.get(1) > distances.get(2));
		// Once the POI is behind, the description says there is none in range and the distance
		// label is empty.
		assertEquals(compass.getString(R.string.no_poi_in_range), compass.mTextViewFitText_POIDescription.getText().toString());
		assertEquals("", compass.mTextView_POIDistance.getText().toString());
	}

	/** A fix, then the GPS switched off before its broadcast arrived: the platform then knows no last location. */
	static void fixThenGPSOff(double aLatitude) {
		// two seconds after the last fix, so the location manager passes it on
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The runnable clears the last known location after the manager took the fix but before
		// idle delivers its broadcast. The app thus receives a fix while the platform reports
		// none.
		Phone.fix(8.4, aLatitude, 27.8f, () -> shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null));
	}

	@Test
	public void aFixWhoseBroadcastComesAfterTheGPSWentOffChangesNoScreen() throws Exception {
		ActivityCompass compass = Phone.startWith(POIS);
		// The mini view runs so the test can check that the late fix does not stop it.
		compass.startService(new Intent(compass, ServiceMiniView.class));
		Phone.fix(8.4, 48.9985, 27.8f);
		List<String> texts = Phone.screenTexts(compass);
		fixThenGPSOff(48.999);
		assertEquals(texts, Phone.screenTexts(compass));
		assertTrue(Phone.isRunning(ServiceMiniView.class));
		ActivityMapView map = (ActivityMapView) open(compass, 102);
		fixThenGPSOff(48.9995);
		// The map opened after the GPS went off, and the late fix leaves it waiting for GPS.
		assertTrue(Phone.screenTexts(map).contains(map.getString(R.string.waiting_for_gps)));
	}

	@Test
	public void mapShowsPositionAlertAreaAndAMarkerPerPOI() throws Exception {
		ActivityMapView map = (ActivityMapView) open(Phone.startWith(POIS), 102);
		GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMap();
		double lastTarget = 0;
		// heading about 355 degrees
		for (int i = 0; i <= 4; i++) {
			Phone.fix(8.4 - i * 0.0000335, 48.9985 + i * 0.00025, 27.8f);
			// Only the fixes at even steps are checked.
			if (i % 2 == 1) continue;
			List<MarkerOptions> markers = googleMap.getMarkers();
			// Marker 0 is the own position at exactly the fix coordinates.
			assertEquals(8.4 - i * 0.0000335, markers.get(0).getPosition().longitude, 1e-9);
			assertEquals(48.9985 + i * 0.00025, markers.get(0).getPosition().latitude, 1e-9);
			CameraPosition camera = googleMap.getCameraPosition();
			// The camera target must move north with each checked fix and stay within 0.01° of the
			// position.
			assertTrue(camera.target.latitude > lastTarget && Math.abs(camera.target.latitude - markers.get(0).getPosition().latitude) < 0.01);
			lastTarget = camera.target.latitude;
			assertEquals(14, camera.zoom, 0);
		}
		// position arrow, alert area, then the three POIs within the view radius by distance, the closest ahead highlighted
		List<MarkerOptions> markers = googleMap.getMarkers();
		assertEquals(R.drawable.direction_arrow, markers.get(0).getIcon().getResourceId());
		// The alert area marker sits at the last fix's latitude: 48.9985 + 4 × 0.00025 = 48.9995.
		assertEquals(48.9995, markers.get(1).getPosition().latitude, 1e-9);
		List<String> pois = new ArrayList<>();
		for (MarkerOptions marker : markers.subList(2, markers.size()))
			pois.add(marker.getPosition().longitude + "," + marker.getPosition().latitude + " " + marker.getIcon().getBitmap().getWidth());
		// Each entry is "longitude,latitude width". The camera (about 56 m ahead) is drawn 238 px
		// wide; the petrol station and the lights follow by distance at 88 px.
		assertEquals(Arrays.asList("8.4001,49.0 238", "8.4,48.997 88", "8.3999,49.003 88"), pois);
		assertTrue(Phone.screenTexts(map).containsAll(Arrays.asList("100km/h", "Blitzer fix B3", map.getString(R.string.fix), "80km/h")));
		// The map turns with the heading of about 355°, within one degree.
		assertEquals(355, googleMap.getCameraPosition().bearing, 1);
	}

	@Test
	public void listShowsThePOIsAheadInDistanceOrder() throws Exception {
		ActivityListView list = (ActivityListView) open(Phone.startWith(POIS), 104);
		// Before any fix the list shows only the waiting text.
		assertEquals(Arrays.asList(list.getString(R.string.waiting_for_gps)), Phone.screenTexts(list));
		List<String> before = null;
		for (int i = 0; i <= 4; i++) {
			Phone.fix(8.4, 48.9985 + i * 0.00025, 27.8f);
			if (i < 4) before = Phone.screenTexts(list);
		}
		// the petrol station behind is left out; the nearer POI comes first, distances fall
		List<String> rows = Phone.screenTexts(list);
		// Between the two snapshots the camera falls from 111 m to 56 m and the lights from 445 m
		// to 389 m; the petrol station never appears.
		assertEquals(Arrays.asList("80", "Blitzer fix B3", "56m", "Ampel Hauptstrasse", "389m"), rows);
		assertEquals(Arrays.asList("80", "Blitzer fix B3", "111m", "Ampel Hauptstrasse", "445m"), before);
		// far from every POI
		for (int i = 0; i <= 2; i++) Phone.fix(8.4, 49.2 + i * 0.00025, 27.8f);
		assertEquals(Arrays.asList(list.getString(R.string.no_poi_in_range)), Phone.screenTexts(list));
	}
}
