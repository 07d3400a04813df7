/*
 * Drives the compass menu and activity results from start to end. It covers importing a chosen
 * file through FileDialog, downloading from a provider list served by a local HttpServer, the
 * per-category statistic screen with its expandable geocaching panel, and truncating the database.
 * handBack feeds the result of each finished dialog to the compass, waits for the import's toasts
 * and returns their text. The server is kept in a field so that @After stops it even when a test
 * fails.
 */
package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import de.velmerix.pip.ExpandablePanel;
import de.velmerix.pip.FileDialog;

/** Import from a file and from the internet, the statistics, truncating, each from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class POIJobsTest {
	static final String CSV = "8.10,50.10,Blitzer fix,50\n8.20,50.20,Ampel Bahnhof\n8.30,50.30,Laser 80\n8.40,50.40,Kirche\n";
	HttpServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) mServer.stop(0);
	}

	@Test
	public void importFromFile() throws Exception {
		File file = POIImporterTest.write("pois.csv", CSV.getBytes("UTF-8"));
		POIImporterTest.write("notes.pdf", CSV.getBytes("UTF-8"));
		ActivityCompass compass = Phone.start();

		shadowOf(compass).clickMenuItem(R.id.import_pois_from_file);
		FileDialog dialog = (FileDialog) Phone.follow(compass);
		assertEquals(Environment.getExternalStorageDirectory().getPath(), dialog.getIntent().getStringExtra(FileDialog.START_PATH));
		assertEquals(Arrays.asList("csv", "gpx", "kml", "ov2", "txt", "zip"), Arrays.asList(dialog.getIntent().getStringArrayExtra(FileDialog.FORMAT_FILTER)));
		ListView list = dialog.getListView();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
		// notes.pdf is filtered out, which leaves the parent entry, the piPOIAlert folder and
		// pois.csv at row 2.
		assertEquals(Arrays.asList("../", "piPOIAlert/", "pois.csv"), rows);
		shadowOf(list).performItemClick(2);
		assertTrue(dialog.isFinishing());
		// Clicking a file finishes the dialog with that file's absolute path as its result.
		assertEquals(file.getAbsolutePath(), shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));

		assertEquals("4 POIs imported", handBack(compass, dialog));
		assertEquals(4, ServicePOIEngine.getPOICount(compass));
	}

	@Test
	public void importFromInternet() throws Exception {
		do {
			if (mServer != null) mServer.stop(0);
			mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} while (String.valueOf(mServer.getAddress().getPort()).startsWith("80"));
		final String base = "http://127.0.0.1:" + mServer.getAddress().getPort();
		// /latest answers with a 302 redirect to /files/cams.csv; the saved file name asserted
		// below follows the redirect target, not the requested path.
		mServer.createContext("/latest", (HttpExchange aExchange) -> {
			aExchange.getResponseHeaders().set("Location", base + "/files/cams.csv");
			aExchange.sendResponseHeaders(302, -1);
			aExchange.close();
		});
		mServer.createContext("/files/cams.csv", (HttpExchange aExchange) -> {
			byte[] body = CSV.getBytes("UTF-8");
			aExchange.sendResponseHeaders(200, body.length);
			aExchange.getResponseBody().write(body);
			aExchange.close();
		});
		mServer.start();
		int closed_port;
		do {
			// Binding port 0 and closing the socket at once leaves a port with nothing listening,
			// so a request to dead can't connect.
			try (ServerSocket socket = new ServerSocket(0)) { closed_port = socket.getLocalPort(); }
		} while (String.valueOf(closed_port).startsWith("80"));
		String dead = "http://127.0.0.1:" + closed_port + "/x.csv";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prefkey_URLPOIFile", base + "/latest\n" + dead).commit();
		ActivityCompass compass = Phone.start();

		Activity dialog = openProviders(compass);
		assertEquals(Arrays.asList(base + "/latest", dead, "MapaRadar.com - Alert Points for Brazil"), Phone.texts(dialog.findViewById(R.id.radioPOIProvider)));
		assertEquals("4 POIs imported", select(compass, dialog, 0));
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
		// The download is kept under piPOIAlert, prefixed with today's date in the default time
		// zone, byte for byte equal to the served CSV.
		File file = new File(Environment.getExternalStorageDirectory(), "piPOIAlert/" + date + "_cams.csv");
		assertEquals(CSV, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals(4, ServicePOIEngine.getPOICount(compass));

		// Choosing the dead URL yields the download error toast.
		assertEquals("Error: File can't be downloaded", select(compass, openProviders(compass), 1));
	}

	@Test
	public void statisticPerCategoryAndGeocachingPanel() throws Exception {
		ActivityCompass compass = Phone.start();
		Phone.importFile(compass, POIImporterTest.write("pois.csv", CSV.getBytes("UTF-8")).getPath());
		Phone.importFile(compass, POIImporterTest.write("caches.gpx", ("<gpx><wpt lat=\"50.5\" lon=\"8.5\"><desc>Hill</desc>"
				+ "<type>Geocache|Traditional Cache</type></wpt></gpx>").getBytes("UTF-8")).getPath());

		shadowOf(compass).clickMenuItem(R.id.pois_in_db);
		Activity statistic = Phone.follow(compass);
		assertEquals(ActivityPOIStatistic.class, statistic.getClass());
		int[] ids = {R.id.textView_speedlimit_fix, R.id.textView_speedlimitlaser, R.id.textView_speedlimitmobil, R.id.textView_trafficlight,
				R.id.textView_petrolstation, R.id.textView_unknown, R.id.textView_GPX_traditional, R.id.textView_GPX_multi, R.id.textView_summe};
		List<String> texts = new ArrayList<>();
		for (int id : ids) texts.add(((TextView) statistic.findViewById(id)).getText().toString());
		// The rows follow ids order: one each for the CSV's fix, laser, traffic light and unknown
		// descriptions, one for the GPX traditional cache, zero for the rest, and a sum of 5.
		assertEquals(Arrays.asList("1", "1", "0", "1", "0", "1", "1", "0", "Sum: 5"), texts);

		ExpandablePanel panel = statistic.findViewById(R.id.expandablePanelGPX);
		// The panel's first child is the toggle button and its second the content; each click
		// flips the label between more and less and the content between GONE and VISIBLE.
		Button handle = (Button) panel.getChildAt(0);
		View content = panel.getChildAt(1);
		assertEquals("more", handle.getText().toString());
		assertEquals(View.GONE, content.getVisibility());
		handle.performClick();
		assertEquals("less", handle.getText().toString());
		assertEquals(View.VISIBLE, content.getVisibility());
		handle.performClick();
		assertEquals("more", handle.getText().toString());
		assertEquals(View.GONE, content.getVisibility());
	}

	@Test
	public void truncateDeletesAllPOIs() throws Exception {
		ActivityCompass compass = Phone.start();
		Phone.importFile(compass, POIImporterTest.write("pois.csv", CSV.getBytes("UTF-8")).getPath());
		assertEquals(4, ServicePOIEngine.getPOICount(compass));
		int toasts = Phone.toastCount();
		shadowOf(compass).clickMenuItem(R.id.truncate_poi_db);
		Phone.idle();
		// Truncating reports the new count as a single toast.
		assertEquals(Arrays.asList("0 POIs in database"), Phone.toastsSince(toasts));
		assertEquals(0, ServicePOIEngine.getPOICount(compass));
	}

	// Opens the internet import and expects the provider dialog; it is called again for each
	// choice, since a choice finishes the dialog.
	private static Activity openProviders(ActivityCompass aCompass) {
		shadowOf(aCompass).clickMenuItem(R.id.import_pois_from_internet);
		Activity dialog = Phone.follow(aCompass);
		assertEquals(DialogSelectPOIProvider.class, dialog.getClass());
		return dialog;
	}

	/** Checks the radio button aIndex of the provider dialog, clicks select and hands the result back. */
	private static String select(ActivityCompass aCompass, Activity aDialog, int aIndex) {
		((RadioGroup) aDialog.findViewById(R.id.radioPOIProvider)).getChildAt(aIndex).performClick();
		aDialog.findViewById(R.id.buttonSelect).performClick();
		assertTrue(aDialog.isFinishing());
		return handBack(aCompass, aDialog);
	}

	/** Hands the result of the finished aDialog back to the compass, as the system does, and waits for the import's toasts. */
	private static String handBack(ActivityCompass aCompass, Activity aDialog) {
		int toasts = Phone.toastCount();
		// The dialog's own intent stands for the request the compass started, passed along with
		// the code and data the dialog set on finishing.
		shadowOf(aCompass).receiveResult(aDialog.getIntent(), shadowOf(aDialog).getResultCode(), shadowOf(aDialog).getResultIntent());
		Phone.follow(aCompass);
		// Toasts are counted before the result is delivered, so only those of this import are
		// returned.
		return Phone.awaitImportToasts(toasts);
	}
}
