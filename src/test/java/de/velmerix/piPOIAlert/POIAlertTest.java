/*
 * Checks the alert ServicePOIAlertEngine raises as simulated fixes approach a camera: one overlay
 * popup per POI, with its speed, name and category text, closed after its duration. An optional
 * sound also plays on the alarm stream and loops for a set length. The helpers register a
 * one-second sound file with the media shadow, drive towards one camera until a popup appears, or
 * drive towards two and record when each popup showed and which player was current then. Timing is
 * checked by idling the main looper relative to those recorded uptimes.
 */
package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The POI alert (popup and sound) while driving, and the settings entry "test popup". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class POIAlertTest {
	// Longitude, latitude, description and speed limit, in the CSV form that Phone.startWith
	// takes.
	static final String CAMERA = "8.40000,49.00000,Blitzer fix B3,80\n";
	/** Drives north at 100 km/h from 334 m before the camera until a popup shows (at most aFixes). */
	static Set<View> driveTowardsCamera(int aFixes) {
		Set<View> popups = new LinkedHashSet<>();
		// The loop stops at the first fix after which an overlay exists; six fixes run from 334 m
		// before the camera to about 195 m before it.
		for (int i = 0; i < aFixes && popups.isEmpty(); i++) {
			Phone.fix(8.4, 48.997 + i * 0.00025, 27.8f);
			popups.addAll(Phone.overlays());
		}
		return popups;
	}

	static void idleFor(long aMillis) {
		// Advances the main looper's clock by aMillis so that the delayed callbacks due by then
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(aMillis, TimeUnit.MILLISECONDS);
	}

	/** Chooses a sound file of one second, looped for aLength seconds (-1: played once). */
	static void sound(int aLength) {
		String path = new File(Environment.getExternalStorageDirectory(), "alert.mp3").getAbsolutePath();
		// Registers a 1000 ms duration for the path with the media shadow, so a player set to it
		// acts as a one-second file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prefkey_AlertSoundfile", path).putInt("prefkey_SoundAlertLength", aLength).commit();
	}

	/** Drives towards two cameras 67 m apart until both alerted: their popups, when they showed, and their players. */
	static MediaPlayer[] alertTwice(List<View> aPopups, long[] aShownAt) throws Exception {
		Phone.startWith(CAMERA + "8.40000,49.00040,Blitzer fix B4,80\n");
		MediaPlayer[] players = new MediaPlayer[2];
		// At most 30 fixes from 48.993, ending at 49.00025, past the first camera and short of the
		// second at 49.0004.
		for (int i = 0; i < 30 && aPopups.size() < 2; i++) {
			Phone.fix(8.4, 48.993 + i * 0.00025, 27.8f);
			// Any popup not yet recorded belongs to the new alert, so each alert's player and time
			// are captured when its popup appears.
			for (View popup : Phone.overlays()) if (!aPopups.contains(popup)) {
				players[aPopups.size()] = ReflectionHelpers.getField(Phone.service(ServicePOIAlertEngine.class), "mMediaPlayer");
				aShownAt[aPopups.size()] = SystemClock.uptimeMillis();
				aPopups.add(popup);
			}
		}
		assertEquals(2, aPopups.size());
		return players;
	}

	@Test
	public void drivingTowardsAPOIShowsThePopupOnceAndClosesItAfterItsDuration() throws Exception {
		ActivityCompass compass = Phone.startWith(CAMERA);
		ServicePOIAlertEngine alert = Phone.service(ServicePOIAlertEngine.class);

		Set<View> popups = driveTowardsCamera(6);
		assertEquals(1, popups.size());
		View popup = popups.iterator().next();
		assertEquals(Arrays.asList("80", "Blitzer fix B3", compass.getString(R.string.fix)), Phone.texts(popup));
		assertNotNull(((ImageView) popup.findViewById(R.id.img_poiicon)).getDrawable());

		// no sound file chosen: silent, no error
		MediaPlayer player = ReflectionHelpers.getField(alert, "mMediaPlayer");
		// A null player is accepted too, since no chosen file may mean that no player exists.
		assertTrue(player == null || !player.isPlaying());

		// closed after the popup duration (8 s)
		idleFor(7000);
		// At 7 s the popup must still be the only overlay and by 8.5 s it must be gone, which
		// brackets the 8 s duration.
		assertEquals(Arrays.asList(popup), Phone.overlays());
		idleFor(1500);
		assertTrue(Phone.overlays().isEmpty());

		// once per POI: driving on towards it shows no second popup
		for (int i = 0; i < 3; i++) {
			// Fixes from 48.999 stay short of the camera at 49.0 and still within its reach, yet
			// no popup shows again.
			Phone.fix(8.4, 48.999 + i * 0.00025, 27.8f);
			assertTrue(Phone.overlays().isEmpty());
		}
	}

	@Test
	public void theSoundPlaysOnTheAlarmStreamAndLoopsForTheSetLength() throws Exception {
		sound(3);
		Phone.startWith(CAMERA);

		assertEquals(1, driveTowardsCamera(6).size());
		MediaPlayer player = ReflectionHelpers.getField(Phone.service(ServicePOIAlertEngine.class), "mMediaPlayer");
		assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
		assertTrue(player.isLooping());
		assertTrue(player.isPlaying());

		// stopped after the set length (3 s)
		idleFor(3500);
		// 3.5 s after the alert, the one-second file looped for 3 s must be in END, meaning the
		// player was released and not just paused.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void aSecondAlertKeepsItsPopupForItsWholeDurationAndReleasesTheFinishedFirstSound() throws Exception {
		sound(-1);
		List<View> popups = new ArrayList<>();
		long[] shownAt = new long[2];
		MediaPlayer[] players = alertTwice(popups, shownAt);
		// With the sound played once (-1), the first player has already ended by the time the
		// second popup appears.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).getState());
		// Idling to 8.5 s after the first popup must close it while the second, shown later, stays
		// up.
		idleFor(shownAt[0] + 8500 - SystemClock.uptimeMillis());
		assertEquals(Arrays.asList(popups.get(1)), Phone.overlays());
		idleFor(shownAt[1] + 8500 - SystemClock.uptimeMillis());
		assertTrue(Phone.overlays().isEmpty());
	}

	@Test
	public void aSecondLoopingSoundPlaysForItsWholeLength() throws Exception {
		sound(3);
		long[] shownAt = new long[2];
		MediaPlayer[] players = alertTwice(new ArrayList<View>(), shownAt);
		// The second alert must come within the first sound's 3 s, so at the first sound's 3.5 s
		// mark only the first alert's timer could have stopped the second player.
		assertTrue(shownAt[1] - shownAt[0] < 3000);
		idleFor(shownAt[0] + 3500 - SystemClock.uptimeMillis());
		assertTrue(players[1].isPlaying());
		idleFor(shownAt[1] + 3500 - SystemClock.uptimeMillis());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).getState());
	}

	@Test
	public void theSettingsEntryTestPopupShowsADummyPopupToDragAndResize() {
		ActivityCompass compass = Phone.start();
		shadowOf((ListView) compass.findViewById(R.id.left_drawer)).performItemClick(7);
		ActivitySettings settings = (ActivitySettings) Phone.follow(compass);

		Preference dummy = settings.findPreference("prefkey_PopupAlertReleaseDummy");
		PreferenceScreen screen = (PreferenceScreen) dummy.getParent();
		ListAdapter rows = screen.getRootAdapter();
		// The screen's click handler is called with the dummy's row position, as a tap on that row
		// would.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == dummy) screen.onItemClick(null, null, i, i);
		Phone.idle();

		assertEquals(1, Phone.overlays().size());
		View popup = Phone.overlays().get(0);
		assertEquals(Arrays.asList("120", "Dummy", compass.getString(R.string.fix)), Phone.texts(popup));

		// dragged with one finger, resized with a second one (from 300 x 250), both saved
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
		MiniViewTest.touch(popup, MotionEvent.ACTION_DOWN, 100, 100);
		MiniViewTest.touch(popup, MotionEvent.ACTION_MOVE, 130, 150);
		MiniViewTest.touch(popup, MotionEvent.ACTION_UP, 130, 150);
		MiniViewTest.touch(popup, MotionEvent.ACTION_DOWN, 100, 100);
		MiniViewTest.touch(popup, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200);
		MiniViewTest.touch(popup, MotionEvent.ACTION_MOVE, 100, 100, 180, 210);
		MiniViewTest.touch(popup, MotionEvent.ACTION_UP, 100, 100);
		String orientation = compass.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape";
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(compass);
		// One finger from 100,100 to 130,150 moves the popup by 30,50. The second finger from
		// 200,200 to 180,210 changes its size by -20,+10, so 300 x 250 becomes 280 x 260.
		assertEquals(Arrays.asList(30, 50, 280, 260), Arrays.asList(params.x, params.y, params.width, params.height));
		assertEquals(Arrays.asList(30, 50, 280, 260), Arrays.asList(preferences.getInt("prefkey_PopupAlert_" + orientation + "_PosX", -1),
				preferences.getInt("prefkey_PopupAlert_" + orientation + "_PosY", -1), preferences.getInt("prefkey_PopupAlert_" + orientation + "_Width", -1),
				preferences.getInt("prefkey_PopupAlert_" + orientation + "_Height", -1)));
	}
}
