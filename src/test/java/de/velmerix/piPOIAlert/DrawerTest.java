package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawer, the menu and volume keys, quitting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class DrawerTest {
	static void key(ActivityTemplate aActivity, int aKeyCode) {
		assertTrue(aActivity.onKeyDown(aKeyCode, new KeyEvent(KeyEvent.ACTION_DOWN, aKeyCode)));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// the next frame drawn ends the drawer's slide
		aActivity.mDrawerLayout.computeScroll();
		Phone.idle();
		aActivity.mDrawerLayout.computeScroll();
	}

	static ActivityCompass compass() {
		return Phone.launch(ActivityCompass.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActivityCompass.class));
	}

	@Test
	public void drawerItemsKeysAndQuitting() {
		AudioManager audio = (AudioManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		ActivityCompass compass = Phone.start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// the menu key opens and closes the drawer
		key(compass, KeyEvent.KEYCODE_MENU);
		assertTrue(compass.mDrawerLayout.isDrawerOpen(compass.mDrawerList));
		key(compass, KeyEvent.KEYCODE_MENU);
		assertFalse(compass.mDrawerLayout.isDrawerOpen(compass.mDrawerList));

		// the volume keys change the alarm volume, which is set back when the screen closes
		key(compass, KeyEvent.KEYCODE_VOLUME_UP);
		key(compass, KeyEvent.KEYCODE_VOLUME_UP);
		key(compass, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));

		// "Compass" opens a new compass screen and titles it
		shadowOf((ListView) compass.findViewById(R.id.left_drawer)).performItemClick(1);
		assertEquals(compass.getString(R.string.compass), compass.getSupportActionBar().getTitle());
		ActivityCompass next = (ActivityCompass) Phone.follow(compass);
		assertTrue(compass.isDestroyed());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));

		// "background" closes the screen and leaves the engines running
		shadowOf((ListView) next.findViewById(R.id.left_drawer)).performItemClick(5);
		Phone.follow(next);
		assertTrue(next.isDestroyed());
		assertTrue(Phone.isRunning(ServicePOIEngine.class) && Phone.isRunning(ServicePOIAlertEngine.class) && Phone.isRunning(ServiceGPSEngine.class));

		// "stop services" stops the mini view and every engine and closes the screen
		compass = compass();
		shadowOf((ListView) compass.findViewById(R.id.left_drawer)).performItemClick(3);
		Phone.follow(compass);
		assertTrue(Phone.isRunning(ServiceMiniView.class));
		compass = compass();
		shadowOf((ListView) compass.findViewById(R.id.left_drawer)).performItemClick(9);
		Phone.follow(compass);
		assertTrue(compass.isDestroyed());
		assertFalse(Phone.isRunning(ServiceMiniView.class));
		assertFalse(Phone.isRunning(ServicePOIEngine.class));
		assertFalse(Phone.isRunning(ServicePOIAlertEngine.class));
		assertFalse(Phone.isRunning(ServiceGPSEngine.class));
	}
}
