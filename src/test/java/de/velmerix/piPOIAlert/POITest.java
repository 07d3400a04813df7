/*
 * Checks the static text parsers and geometry helpers of POI against fixed expectations. It covers
 * category IDs from description words, speed limits from the first plausible number, details
 * combined from three texts, distance and bearing between two points, and the two comparators.
 * Each test feeds literal inputs to one POI method and compares the result, so no test depends on
 * another.
 */
package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** POI: categories, speed limits, details from several texts, distance, bearing and the two orders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class POITest {
	@Test
	public void categoryFromTheFirstMatchingWord() {
		// Texts pair index by index with the expected IDs. When two keywords appear, the first in
		// the text decides: "Blitzer neben Ampel" expects 1, not the 10 of "Ampel Hauptstrasse".
		// "Kindergarten" still matches "Kinder" (220). "Rathaus" matches nothing and gives -1.
		String[] texts = {"Blitzer mobil Suedstadt", "BLITZER-M3", "Blitzer fix B3", "Ampel Hauptstrasse", "Blitzer neben Ampel",
				"Traffic light", "Abstandsmessung", "Variable speed", "Tunnel A8", "Laser", "Speed camera", "F-80",
				"Tankstelle Nord", "Maut vor Tankstelle", "Kinder hinter Tankstelle", "LPG", "Maut West", "Bump", "Kindergarten", "Rathaus"};
		int[] categories = {4, 4, 1, 10, 1, 10, 20, 3, 3, 2, 1, 1, 100, 200, 220, 100, 200, 210, 220, -1};
		// The input text is the assertion message, so a failure names the text that broke.
		for (int i = 0; i < texts.length; i++) assertEquals(texts[i], categories[i], POI.determineCategoryID(texts[i]));
		// Geocache types go through a separate method; a type it does not know, such as "Mystery
		// Cache", expects -1.
		String[] caches = {"Geocache|Traditional Cache", "Multi-cache", "Virtual Cache", "Letterbox Hybrid", "Earthcache", "Event Cache", "Lab Cache", "Mystery Cache"};
		int[] cacheCategories = {500, 510, 520, 530, 540, 550, 560, -1};
		for (int i = 0; i < caches.length; i++) assertEquals(caches[i], cacheCategories[i], POI.determineGeocachingCategoryID(caches[i]));
	}

	@Test
	public void speedLimitIsTheFirstPlausibleNumber() {
		// A number counts even when letters touch it ("50ov2", "kmh50"). 85, 200 and 0 are not
		// accepted as limits and give -1, like a text with no digits.
		String[] texts = {"50ov2", "50kmh", "Blitzer 80", "Tempo 30 kmh", "kmh50", "Blitzer 85", "200", "0", "Blitzer"};
		int[] limits = {50, 50, 80, 30, 50, -1, -1, -1, -1};
		for (int i = 0; i < texts.length; i++) assertEquals(texts[i], limits[i], POI.determineSpeedlimit(texts[i]));
	}

	@Test
	public void detailsTakeTheCategoryInSourceOrderAndTheSecondTextsSpeedLimitFirst() {
		// The category comes from the first of the three texts that yields one, so "Ampel" in the
		// first beats "Blitzer" in the second. An empty or non-matching text is skipped.
		assertEquals(10, POI.determinePOIDetails("Ampel", "Blitzer", "").getCategoryID());
		assertEquals(1, POI.determinePOIDetails("Hauptstrasse", "Blitzer", "Ampel").getCategoryID());
		assertEquals(10, POI.determinePOIDetails("Hauptstrasse", "", "Ampel").getCategoryID());
		assertEquals(-1, POI.determinePOIDetails("Hauptstrasse", "Rathaus", "").getCategoryID());
		// The speed limit is tried in the second text, then the third, then the first. "85" is
		// rejected, so 50 from the first text is used.
		assertEquals(80, POI.determinePOIDetails("Blitzer 50", "80", "30").getSpeedlimit());
		assertEquals(30, POI.determinePOIDetails("Blitzer 50", "", "30").getSpeedlimit());
		assertEquals(50, POI.determinePOIDetails("Blitzer 50", "85", "").getSpeedlimit());
		// With no plausible number anywhere, the details hold 0, not the -1 of
		// determineSpeedlimit.
		assertEquals(0, POI.determinePOIDetails("Blitzer", "", "").getSpeedlimit());
	}

	@Test
	public void distanceAndBearing() {
		// Arguments are longitude then latitude of each point, and results are whole metres. One
		// degree of latitude gives 111195, as on a sphere of radius 6371 km.
		assertEquals(111195, POI.distanceBetween(0, 0, 1, 0));
		// At latitude 60 a degree of longitude halves, since cos 60 = 0.5: 111195 × 0.5 ≈ 55597.
		assertEquals(55597, POI.distanceBetween(8, 60, 9, 60));
		assertEquals(1112, POI.distanceBetween(8.4, 49.01, 8.4, 49.0));
		// bearing from the second point towards the first: degrees 0 to 360, radians -pi to pi
		assertEquals(0, POI.bearingBetween(8.4, 49.01, 8.4, 49.0, false), 0.01);
		assertEquals(90, POI.bearingBetween(8.41, 49.0, 8.4, 49.0, false), 0.01);
		assertEquals(180, POI.bearingBetween(8.4, 48.99, 8.4, 49.0, false), 0.01);
		assertEquals(270, POI.bearingBetween(8.39, 49.0, 8.4, 49.0, false), 0.01);
		// In radians the range is -pi to pi, so west is -pi/2 where degrees give 270.
		assertEquals(-Math.PI / 2, POI.bearingBetween(8.39, 49.0, 8.4, 49.0, true), 0.001);
		assertEquals(Math.PI / 2, POI.bearingBetween(8.41, 49.0, 8.4, 49.0, true), 0.001);
	}

	@Test
	public void comparatorsOrderByDistanceAndByLongitude() {
		List<POI> pois = new ArrayList<>();
		for (String name : new String[] {"b", "c", "a"}) {
			// Longitude grows with the letter code while the distance (300 minus the code)
			// shrinks. For example, 'a' gives 9.37 and 203 m, and 'c' gives 9.39 and 201 m. The
			// two sorts must therefore produce opposite orders.
			POI poi = new POI(8.4 + name.charAt(0) * 0.01, 49.0, name, 0, -1);
			poi.setTMPDistance(300 - name.charAt(0));
			pois.add(poi);
		}
		Collections.sort(pois, new POI.comparePOIDistance());
		assertEquals(Arrays.asList("c", "b", "a"), Arrays.asList(pois.get(0).getDescription(), pois.get(1).getDescription(), pois.get(2).getDescription()));
		Collections.sort(pois, new POI.comparePOILongitude());
		assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(pois.get(0).getDescription(), pois.get(1).getDescription(), pois.get(2).getDescription()));
		// A POI compared with itself must give 0.
		assertEquals(0, new POI.comparePOIDistance().compare(pois.get(0), pois.get(0)));
	}
}
