/*
 * Runs POIDatabaseHandler on Robolectric's SQLite: two insert batches, counts overall and per
 * category id, a batch around a position read back column by column, then truncation. Batch rows
 * are compared as sorted strings, so the order in which rows come back does not matter.
 */
package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** POIDatabaseHandler: insert, count all and per category, the batch around a position, truncate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class POIDatabaseHandlerTest {
	@Test
	public void insertCountBatchAndTruncate() {
		POIDatabaseHandler db = new POIDatabaseHandler(RuntimeEnvironment.getApplication());
		db.insertPOIs(Arrays.asList(new POI(8.0, 50.0, "Blitzer A", 50, 1), new POI(8.4, 50.3, "Ampel B", 0, 10)));
		// a second batch adds to the first
		db.insertPOIs(Arrays.asList(new POI(7.7, 49.6, "Blitzer C", 70, 1), new POI(13.4, 52.5, "Berlin", 0, 100), new POI(30.5, 50.2, "Kiew", 0, 100)));
		// Five POIs over both inserts: category 1 holds A and C, 100 holds Berlin and Kiew, and 2
		// holds none.
		assertEquals(5, db.getPOICount());
		assertEquals(2, db.getPOICount(1));
		assertEquals(2, db.getPOICount(100));
		assertEquals(0, db.getPOICount(2));

		// every column read back in place; POIs far away in either direction are left out
		List<String> rows = new ArrayList<>();
		for (POI poi : db.getPotentialPOIBatch(8.0, 50.0)) {
			assertTrue(poi.getID() > 0);
			rows.add(poi.getLongitude() + "," + poi.getLatitude() + "," + poi.getDescription() + "," + poi.getSpeedlimit() + "," + poi.getCategoryID());
		}
		Collections.sort(rows);
		// Around 8.0,50.0 the batch holds the three POIs within 0.4° of it and leaves out Berlin
		// and Kiew, more than 5° east; around 13.5,52.6 only Berlin comes back.
		assertEquals(Arrays.asList("7.7,49.6,Blitzer C,70,1", "8.0,50.0,Blitzer A,50,1", "8.4,50.3,Ampel B,0,10"), rows);
		assertEquals(Arrays.asList("Berlin"), descriptions(db.getPotentialPOIBatch(13.5, 52.6)));

		db.truncatePOIsTable();
		assertEquals(0, db.getPOICount());
		assertEquals(0, db.getPotentialPOIBatch(8.0, 50.0).size());
	}

	private static List<String> descriptions(List<POI> aPOIs) {
		List<String> list = new ArrayList<>();
		for (POI poi : aPOIs) list.add(poi.getDescription());
		return list;
	}
}
