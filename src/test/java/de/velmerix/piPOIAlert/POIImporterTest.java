/*
 * Writes sample POI files to external storage, imports each one with POIImporter and checks the
 * returned pair and the stored rows. The pair is {imported, errors}. For KML and GPX, errors is
 * -1; for line formats it is a count of bad lines; when the file can't be used, it is a negative
 * code with 0 imported. stored() reads the POIs back through the batch around 8,50, which covers
 * every coordinate used here.
 */
package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** POIImporter: the formats, their counts and categories, the ZIP, the errors and the charsets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class POIImporterTest {
	final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void csvThreeAndFourColumnsAndBadLine() throws Exception {
		File file = write("pois.csv", ("8.10,50.10,Blitzer Hauptstrasse,70\n" + "8.20, 50.20, Ampel Bahnhof\n"
				+ "8.30,50.30,Laser 50\n" + "no POI here\n").getBytes("UTF-8"));
		// Three POIs and one error for the line without coordinates; the space after the comma in
		// the second line is accepted.
		assertArrayEquals(new int[]{3, 1}, importFile(file));
		// A fourth column gives the speed limit and a missing one gives 0, while "Laser 50" takes
		// 50 from its trailing number; the category follows the words of the description.
		assertEquals(Arrays.asList("8.1,50.1,Blitzer Hauptstrasse,70,1", "8.2,50.2,Ampel Bahnhof,0,10", "8.3,50.3,Laser 50,50,2"), stored());
	}

	@Test
	public void kmlCategoryFromStyleDescriptionOrName() throws Exception {
		File file = write("radar.kml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Radar</name>\n"
				+ "<Placemark><name>Kamera 1</name><styleUrl>#blitzer</styleUrl><description>Tempo 80</description><Point><coordinates>8.123,50.123,0</coordinates></Point></Placemark>\n"
				+ "<Placemark><name>Kreuzung</name><description>Ampel</description><Point><coordinates>8.234,50.234</coordinates></Point></Placemark>\n"
				+ "<Placemark><name>Tankstelle Nord</name><Point><coordinates>8.345,50.345,0</coordinates></Point></Placemark>\n"
				+ "<Placemark><name>Maut</name><Point><coordinates>\n  8.4,50.4,0\n</coordinates></Point></Placemark>\n"
				+ "</Document></kml>").getBytes("UTF-8"));
		// Coordinates with or without altitude, and with surrounding newlines, are all read.
		assertArrayEquals(new int[]{4, -1}, importFile(file));
		// The 80 comes from the description "Tempo 80"; with no style and no description, the name
		// gives the category.
		assertEquals(Arrays.asList("8.123,50.123,Kamera 1,80,1", "8.234,50.234,Kreuzung,0,10", "8.345,50.345,Tankstelle Nord,0,100", "8.4,50.4,Maut,0,200"), stored());
	}

	@Test
	public void gpxGeocacheCategoryFromType() throws Exception {
		File file = write("caches.gpx", ("<?xml version=\"1.0\"?>\n<gpx version=\"1.0\" creator=\"test\">\n"
				+ "<wpt lat=\"50.1\" lon=\"8.1\"><name>GC1</name><desc>Bridge by Anna, Traditional Cache</desc><type>Geocache|Traditional Cache</type></wpt>\n"
				+ "<wpt lat=\"50.2\" lon=\"8.2\"><name>GC2</name><desc>Walk by Ben, Multi-cache</desc><type>Geocache|Multi-cache</type></wpt>\n"
				+ "<wpt lat=\"50.3\" lon=\"8.3\"><name>GC3</name><desc>Cave by Cleo</desc><type>Geocache|Lab Cache</type></wpt>\n"
				+ "</gpx>").getBytes("UTF-8"));
		assertArrayEquals(new int[]{3, -1}, importFile(file));
		// The description is cut at its first comma, and the category follows the cache type after
		// the bar.
		assertEquals(Arrays.asList("8.1,50.1,Bridge by Anna,0,500", "8.2,50.2,Walk by Ben,0,510", "8.3,50.3,Cave by Cleo,0,560"), stored());
	}

	@Test
	public void tomTomRecordsAndSkipRecord() throws Exception {
		ByteArrayOutputStream ov2 = new ByteArrayOutputStream();
		// A type 1 record whose length field is 21 spans exactly its own 1 + 5 × 4 bytes and
		// counts as neither a POI nor an error.
		ov2.write(ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(21).putInt(850000).putInt(5050000).putInt(800000).putInt(5000000).array());
		ov2.write(ov2Record(8.12345, 50.12345, "Radar mobil 30"));
		ov2.write(ov2Record(8.23456, 50.23456, "Point"));
		File file = write("Blitzer.ov2", ov2.toByteArray());
		assertArrayEquals(new int[]{2, 0}, importFile(file));
		// no category in the description: the file name gives it
		assertEquals(Arrays.asList("8.12345,50.12345,Radar mobil 30,30,4", "8.23456,50.23456,Point,0,1"), stored());
	}

	@Test
	public void zipOfGarminCsvTomTomKmlGpxWithFileNamePriority() throws Exception {
		// With the file name given priority, both lines of de/Blitzer.csv get category 1, although
		// "Ampel" alone gives 10 in the first test; the folder in the entry name doesn't change
		// that.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("prefkey_SourcePriorityCategory", "filename").commit();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		// The quoted name keeps its text but loses its comma, and the header line is the one bad
		// line.
		entry(out, "de/Blitzer.csv", "8.11,50.11,\"Hauptstrasse, Ecke Bahnhof\"\n8.12, 50.12, \"Ampel Nord\"\nLongitude,Latitude,Name\n".getBytes("UTF-8"));
		entry(out, "cams.ov2", ov2Record(8.13, 50.13, "Radar mobil"));
		entry(out, "toll.kml", "<kml><Placemark><name>Maut Station</name><Point><coordinates>8.140,50.140</coordinates></Point></Placemark></kml>".getBytes("UTF-8"));
		entry(out, "caches.gpx", "<gpx><wpt lat=\"50.15\" lon=\"8.15\"><desc>Hill</desc><type>Geocache|Earthcache</type></wpt></gpx>".getBytes("UTF-8"));
		// Closing the ZipOutputStream writes the central directory; before that, the bytes are not
		// a readable archive.
		out.close();
		File file = write("pois.zip", zip.toByteArray());
		// one bad line in the CSV; the KML and GPX report no error
		assertArrayEquals(new int[]{5, 1}, importFile(file));
		assertEquals(Arrays.asList("8.11,50.11,Hauptstrasse Ecke Bahnhof,0,1", "8.12,50.12,Ampel Nord,0,1", "8.13,50.13,Radar mobil,0,4",
				"8.14,50.14,Maut Station,0,200", "8.15,50.15,Hill,0,540"), stored());
	}

	@Test
	public void unknownEndingMissingFileAndBrokenZip() throws Exception {
		// An unknown ending gives -98, and a missing file or non-ZIP data gives -99; in each case
		// nothing is imported or stored.
		assertArrayEquals(new int[]{0, -98}, importFile(write("pois.pdf", "8.1,50.1,Blitzer\n".getBytes("UTF-8"))));
		assertArrayEquals(new int[]{0, -99}, importFile(new File(Environment.getExternalStorageDirectory(), "missing.csv")));
		assertArrayEquals(new int[]{0, -99}, importFile(write("broken.zip", "no zip".getBytes("UTF-8"))));
		assertEquals(0, new POIDatabaseHandler(mContext).getPOICount());
	}

	@Test
	public void byteOrderMarkAndCharsetFallback() throws Exception {
		byte[] text = "8.1,50.1,Blitzer,50\n8.2,50.2,Ampel\n".getBytes("UTF-8");
		// The three bytes placed ahead of the text are the UTF-8 byte order mark; the .txt file
		// must still import both lines with no error.
		byte[] bom = new byte[text.length + 3];
		bom[0] = (byte) 0xEF; bom[1] = (byte) 0xBB; bom[2] = (byte) 0xBF;
		System.arraycopy(text, 0, bom, 3, text.length);
		assertArrayEquals(new int[]{2, 0}, importFile(write("bom.txt", bom)));
		// ISO-8859-15 with umlauts: no charset detected, the fallback reads it
		File latin = write("latin.csv", "8.3,50.3,Tankstelle Müllerstraße\n".getBytes("ISO-8859-15"));
		// The import then keeps ü and ß intact in the stored description.
		assertEquals("ISO-8859-15", new POIImporter(mContext).detectPOIFileEncoding(latin));
		assertArrayEquals(new int[]{1, 0}, importFile(latin));
		// The two POIs from the byte order mark file are still stored, since nothing truncates
		// between imports.
		assertEquals(Arrays.asList("8.1,50.1,Blitzer,50,1", "8.2,50.2,Ampel,0,10", "8.3,50.3,Tankstelle Müllerstraße,0,100"), stored());
	}

	private int[] importFile(File aFile) {
		return new POIImporter(mContext).importPOIsFromFile(aFile.getAbsolutePath());
	}

	/** The stored POIs around 8,50 as "longitude,latitude,description,speed limit,category", sorted. */
	private List<String> stored() {
		List<String> rows = new ArrayList<>();
		for (POI poi : new POIDatabaseHandler(mContext).getPotentialPOIBatch(8, 50))
			rows.add(poi.getLongitude() + "," + poi.getLatitude() + "," + poi.getDescription() + "," + poi.getSpeedlimit() + "," + poi.getCategoryID());
		Collections.sort(rows);
		return rows;
	}

	// Writes aContent to aName at the external storage root, replacing any file of that name;
	// POIJobsTest uses it too.
	static File write(String aName, byte[] aContent) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), aName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(aContent);
		}
		return file;
	}

	/** A TomTom OV2 POI record: type 02, record length, longitude, latitude (little endian, 1/100000 degrees), zero-terminated name. */
	static byte[] ov2Record(double aLongitude, double aLatitude, String aName) throws Exception {
		byte[] name = aName.getBytes("ISO-8859-1");
		// The length is 1 type byte, three 4-byte ints, the name and its 0 terminator, i.e. 14 +
		// name bytes. For example, "Point" gives 19 bytes, and 8.12345 is stored as 812345.
		return ByteBuffer.allocate(14 + name.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 2).putInt(14 + name.length)
				.putInt((int) Math.round(aLongitude * 100000)).putInt((int) Math.round(aLatitude * 100000)).put(name).put((byte) 0).array();
	}

	static void entry(ZipOutputStream aZip, String aName, byte[] aContent) throws Exception {
		aZip.putNextEntry(new ZipEntry(aName));
		aZip.write(aContent);
		aZip.closeEntry();
	}
}
