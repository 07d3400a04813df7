/*
 * Feeds import results straight into the compass activity's messageHandler and checks which toasts
 * each one produces. Each message carries the imported count as arg1 and the error count or code
 * as arg2. The helper counts toasts before sending and collects only the ones added after the
 * looper runs, so a result that shows nothing gives an empty list.
 */
package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The import result {imported, errors or code} as ActivityTemplate's messageHandler shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class ImportResultToastTest {
	@Test
	public void countsErrorsAndCodes() {
		ActivityCompass compass = Phone.start();
		assertEquals(Arrays.asList("3 POIs imported"), toasts(compass, 3, -1));
		assertEquals(Arrays.asList("3 POIs imported", "2 parsing errors"), toasts(compass, 3, 2));
		// When nothing is imported, a positive arg2 such as 4 gives the read error, not a count of
		// parsing errors.
		assertEquals(Arrays.asList("Error: File can't be read"), toasts(compass, 0, 4));
		assertEquals(Arrays.asList("Error: File can't be downloaded"), toasts(compass, 0, -98));
		assertEquals(Arrays.asList("Error: File can't be read. Wrong charset?"), toasts(compass, 0, -99));
		// the result of an import that never ran
		assertEquals(Collections.emptyList(), toasts(compass, -1, -1));
	}

	private static List<String> toasts(ActivityCompass aCompass, int aImported, int aErrors) {
		int before = Phone.toastCount();
		aCompass.messageHandler.sendMessage(Message.obtain(null, 0, aImported, aErrors));
		Phone.idle();
		return Phone.toastsSince(before);
	}
}
