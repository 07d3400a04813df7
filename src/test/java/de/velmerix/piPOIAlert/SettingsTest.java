/*
 * Checks the settings screen reached through the compass drawer: each PREFKEY_ constant has a
 * preference storing the type the app reads, and the summaries, the radius dependency and the
 * sound-file picker work. It also checks that leaving the screen hands the new values to the
 * engines. Both tests enter through openSettings after Phone.startWith loads one POI. The second
 * also drives fixes with Phone.fix, so the POI dropping out of view proves that the new view
 * radius reached the restarted POI engine.
 */
package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import de.velmerix.pip.FileDialog;

/** The settings, and how they reach the running engines. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class SettingsTest {
	/** Opens the settings from the compass's drawer. */
	static ActivitySettings openSettings(ActivityCompass compass) {
		// Position 7 of the drawer must be the settings entry, else the cast below throws
		// ClassCastException.
		shadowOf((ListView) compass.findViewById(R.id.left_drawer)).performItemClick(7);
		return (ActivitySettings) Phone.follow(compass);
	}

	@Test
	public void everyKeyIsEditableInTheTypeItsReaderReads() throws Exception {
		ActivitySettings settings = openSettings(Phone.startWith("8.40000,49.01500,Blitzer Nord,60\n"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		for (Field field : ActivitySettings.class.getFields()) {
			// Keeps only public String constants named PREFKEY_ and skips those ending in VALUE.
			// Every key left is looked up, changed and read back with the getter its widget
			// implies, since SharedPreferences getters throw ClassCastException when the stored
			// type differs.
			if (!field.getName().startsWith("PREFKEY_") || field.getType() != String.class || field.getName().endsWith("VALUE")) continue;
			String key = (String) field.get(null);
			// These keys are left out, so the null check below demands no settings entry for them.
			if (key.matches(".*_(PosX|PosY|Width|Height)")) continue;
			Preference preference = settings.findPreference(key);
			assertTrue(key, preference != null);
			if (preference instanceof CheckBoxPreference) {
				((CheckBoxPreference) preference).setChecked(!((CheckBoxPreference) preference).isChecked());
				// The result is discarded: the read itself fails if a non-boolean was stored.
				prefs.getBoolean(key, false);
			} else if (preference instanceof IntListPreference) {
				// This branch must come before the ListPreference one, which would also match an
				// IntListPreference, as this cast shows it to be.
				ListPreference list = (ListPreference) preference;
				list.setValue(list.getEntryValues()[0].toString());
				// An entry "500", say, must read back as int 500; the 12345 fallback turns a
				// missing value into a mismatch.
				assertEquals(key, Integer.parseInt(list.getEntryValues()[0].toString()), prefs.getInt(key, 12345));
			} else if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue(((ListPreference) preference).getEntryValues()[1].toString());
				prefs.getString(key, "");
			}
		}
		// summaries of theme and source priority follow the stored choice
		assertEquals(settings.getString(R.string.theme_description_light), settings.findPreference(ActivitySettings.PREFKEY_THEME).getSummary());
		// Both summaries reflect the second entries set in the loop, so they depend on each list's
		// entry order.
		assertEquals(settings.getString(R.string.sourcepriocategory_description_file), settings.findPreference(ActivitySettings.PREFKEY_SOURCEPRIORITYCATEGORY).getSummary());
		// The value is written past the Preference, so the summary must follow the stored value
		// itself.
		prefs.edit().putString(ActivitySettings.PREFKEY_URLPOIFILE, "http://127.0.0.1/pois.csv").commit();
		assertEquals("http://127.0.0.1/pois.csv", settings.findPreference(ActivitySettings.PREFKEY_URLPOIFILE).getSummary());

		// the fixed alert radius can be set only without the dynamic radius
		CheckBoxPreference dynamic = (CheckBoxPreference) settings.findPreference(ActivitySettings.PREFKEY_DYNAMICALERTAREARADIUS);
		dynamic.setChecked(true);
		assertFalse(settings.findPreference(ActivitySettings.PREFKEY_FIXALERTAREARADIUS).isEnabled());
		dynamic.setChecked(false);
		assertTrue(settings.findPreference(ActivitySettings.PREFKEY_FIXALERTAREARADIUS).isEnabled());

		// the alert sound file is picked with the file dialog
		settings.findPreference(ActivitySettings.PREFKEY_ALERTSOUNDFILE).getOnPreferenceClickListener().onPreferenceClick(null);
		Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(FileDialog.class.getName(), request.getComponent().getClassName());
		// Replies to the pending FileDialog request taken above; the chosen path travels in the
		// RESULT_PATH extra.
		shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", "/sdcard/alarm.mp3"));
		assertEquals("/sdcard/alarm.mp3", prefs.getString(ActivitySettings.PREFKEY_ALERTSOUNDFILE, ""));
		assertEquals("/sdcard/alarm.mp3", settings.findPreference(ActivitySettings.PREFKEY_ALERTSOUNDFILE).getSummary());
	}

	@Test
	public void leavingHandsTheChangesToTheRunningEngines() throws Exception {
		ActivityCompass compass = Phone.startWith("8.40000,49.01500,Blitzer Nord,60\n");
		// Four fixes 0.0003 degrees (about 33 m) apart, heading north; the last, at 49.0009, is
		// about 1.57 km short of the POI at 49.015, which is still shown.
		for (int i = 0; i < 4; i++) Phone.fix(8.40000, 49.00000 + i * 0.00030, 20);
		assertTrue(Phone.screenTexts(compass).contains("Blitzer Nord"));
		ActivitySettings settings = openSettings(compass);
		NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		// Kept so that, after leaving, the test can show the GPS engine is a new instance.
		ServiceGPSEngine gps = Phone.service(ServiceGPSEngine.class);

		// the GPS icon goes at once
		((CheckBoxPreference) settings.findPreference(ActivitySettings.PREFKEY_GLOBALGPSICON)).setChecked(false);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		// and stays away when the GPS is switched off and on
		LocationManager manager = (LocationManager) settings.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Runs the work queued by the provider changes before checking that the icon stays hidden.
		Phone.idle();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		((CheckBoxPreference) settings.findPreference(ActivitySettings.PREFKEY_GLOBALGPSICON)).setChecked(true);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		((ListPreference) settings.findPreference(ActivitySettings.PREFKEY_GPSMINTIMEBETWEENUPDATES)).setValue("1000");
		((ListPreference) settings.findPreference(ActivitySettings.PREFKEY_VIEWAREARADIUS)).setValue("1000");

		// back: the compass again, the GPS engine restarted with the new interval and the POI
		// engine with the new view radius, so the POI 1.5 km ahead is out of view
		settings.onBackPressed();
		compass = (ActivityCompass) Phone.follow(settings);
		assertTrue(settings.isDestroyed());
		ServiceGPSEngine restarted = Phone.service(ServiceGPSEngine.class);
		assertNotSame(gps, restarted);
		// Read by reflection from the private field; 1000 is the interval chosen above.
		assertEquals(1000, (int) ReflectionHelpers.getField(restarted, "mMinimumTimeBetweenGPSUpdates"));
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		// Three more fixes reach 49.0018, about 1.47 km from the POI, beyond the view radius of
		// 1000 set before leaving.
		for (int i = 4; i < 7; i++) Phone.fix(8.40000, 49.00000 + i * 0.00030, 20);
		assertTrue(Phone.screenTexts(compass).contains(compass.getString(R.string.no_poi_in_range)));
	}
}
