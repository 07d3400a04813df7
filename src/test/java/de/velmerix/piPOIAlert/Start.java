package de.velmerix.piPOIAlert;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The start: runs the app on Robolectric as a person with a phone would. Launches ActivityCompass,
 * copies the POI file named by -Dpois onto the phone's storage, imports it through the menu item
 * "import from file", then drives along the fixes of -Dtrack (longitude,latitude,speed in m/s, one
 * second apart) and prints what the screen and the overlay windows show after each fix.
 * Not part of the default test run: mvn test -Dtest=Start -Dpois=... -Dtrack=...
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class Start {
	@Test
	public void run() throws Exception {
		Activity screen = Phone.start();
		System.out.println("screen: " + screen.getClass().getSimpleName() + " " + Phone.screenTexts(screen));

		android.app.AlertDialog warning = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (warning != null && warning.isShowing()) {
			System.out.println("dialog: " + Phone.texts(warning.getWindow().getDecorView()) + " -> Dismiss");
			warning.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
			Phone.idle();
		}

		String pois = System.getProperty("pois");
		if (pois != null) {
			File file = new File(Environment.getExternalStorageDirectory(), new File(pois).getName());
			Files.copy(new File(pois).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("import " + file.getName() + ": " + Phone.importFile(screen, file.getAbsolutePath()));
		}

		String track = System.getProperty("track");
		if (track != null) {
			int n = 0;
			for (String line : Files.readAllLines(new File(track).toPath())) {
				String[] fix = line.trim().split(",");
				if (fix.length < 3) continue;
				Phone.fix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]), Float.parseFloat(fix[2]));
				System.out.println("fix " + (++n) + " " + line.trim() + ": " + Phone.screenTexts(screen));
				List<View> overlays = Phone.overlays();
				for (View overlay : overlays) System.out.println("    overlay: " + Phone.texts(overlay));
			}
		}
	}
}
