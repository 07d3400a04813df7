/*
 * Drives the mini view overlay from start to stop. A drawer click on the compass starts
 * ServiceMiniView and destroys the compass, and simulated fixes put the closest camera into the
 * overlay. Synthetic multi-pointer touches then move and resize it, and an entry in a later
 * compass drawer stops it. Window parameters and saved preferences are read back after each
 * gesture, keyed by the current orientation. The touch helper is shared with POIAlertTest, which
 * moves its popup the same way.
 */
package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The mini view overlay, started and stopped from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class MiniViewTest {
	/** A touch on aView: aAction with one pointer (id 0, 1, ...) at each x,y pair of aXY (raw = view coordinates). */
	static void touch(View aView, int aAction, float... aXY) {
		// Pointers come from consecutive x,y pairs, so an odd trailing value is ignored; for
		// example 100, 100, 150, 150 gives two pointers.
		int count = aXY.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = aXY[2 * i];
			coords[i].y = aXY[2 * i + 1];
		}
		// The action is passed as given, so callers of ACTION_POINTER_DOWN must shift the pointer
		// index into it themselves.
		aView.dispatchTouchEvent(MotionEvent.obtain(0, 0, aAction, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	@Test
	public void miniViewShowsTheClosestPOIAheadMovesResizesAndStops() throws Exception {
		ActivityCompass compass = Phone.startWith("8.40000,49.01000,Blitzer fix B3,80\n");
		ListView drawer = (ListView) compass.findViewById(R.id.left_drawer);
		// The label at position 3 is checked before the click, so a reordered drawer fails here
		// and not later.
		assertEquals(compass.getString(R.string.mini), ((de.velmerix.pip.NavDrawerItem) drawer.getAdapter().getItem(3)).getLabel());
		shadowOf(drawer).performItemClick(3);
		Phone.follow(compass);
		assertTrue(compass.isDestroyed());
		ServiceMiniView mini = Phone.service(ServiceMiniView.class);
		// The overlay view is read from the service's private field so it can be matched against
		// Phone.overlays().
		View view = ReflectionHelpers.getField(mini, "mView");
		assertTrue(Phone.overlays().contains(view));

		// driving north, the camera 1 km ahead
		for (int i = 0; i < 3; i++) Phone.fix(8.4, 49.0 + i * 0.00025, 27.8f);
		// Three fixes 0.00025° of latitude apart (about 28 m, one second each at 27.8 m/s) end at
		// 49.0005. That leaves the camera at 49.01 about 0.0095°, or roughly 1055 m, ahead, inside
		// the asserted 900 to 1200 m.
		int distance = Phone.service(ServicePOIEngine.class).getPOIsinArea().get(0).getTMPDistance();
		assertTrue(distance > 900 && distance < 1200);
		List<String> texts = Phone.texts(view);
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("80", "Blitzer fix B3", distance + "m")));
		assertNotNull(((ImageView) view.findViewById(R.id.img_poiicon)).getDrawable());

		// one finger drags it, the position is saved for the orientation
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mini);
		String orientation = mini.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape";
		WindowManager.LayoutParams params = ReflectionHelpers.getField(mini, "mWMParams");
		assertEquals(0, params.x);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 160, 190);
		touch(view, MotionEvent.ACTION_UP, 160, 190);
		// Dragging from 100,100 to 160,190 moves the window by 60,90 from its start at 0,0.
		assertEquals(60, params.x);
		assertEquals(90, params.y);
		assertEquals(60, preferences.getInt("prefkey_MiniView_" + orientation + "_PosX", -1));
		assertEquals(90, preferences.getInt("prefkey_MiniView_" + orientation + "_PosY", -1));

		// a second finger resizes it by its own move (from the default 250 x 450), the size is saved
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 150);
		touch(view, MotionEvent.ACTION_MOVE, 100, 100, 120, 110);
		touch(view, MotionEvent.ACTION_UP, 100, 100);
		assertEquals(60, params.x);
		// The second finger goes from 150,150 to 120,110 while the first stays at 100,100. That
		// change of -30,-40 turns 250 x 450 into 220 x 410, and the position stays at 60.
		assertEquals(250 - 30, params.width);
		assertEquals(450 - 40, params.height);
		assertEquals(params.width, preferences.getInt("prefkey_MiniView_" + orientation + "_Width", -1));
		assertEquals(params.height, preferences.getInt("prefkey_MiniView_" + orientation + "_Height", -1));

		// drawer "stop mini view" on the compass removes it
		compass = Phone.launch(ActivityCompass.class, new Intent(mini, ActivityCompass.class));
		drawer = (ListView) compass.findViewById(R.id.left_drawer);
		// On a compass launched while the mini view runs, position 8 holds the stop entry; the
		// label check guards that index.
		assertEquals(compass.getString(R.string.stop_miniview), ((de.velmerix.pip.NavDrawerItem) drawer.getAdapter().getItem(8)).getLabel());
		shadowOf(drawer).performItemClick(8);
		Phone.idle();
		assertFalse(Phone.isRunning(ServiceMiniView.class));
		assertFalse(Phone.overlays().contains(view));
		// Stopping the mini view must leave the POI engine service running.
		assertTrue(Phone.isRunning(ServicePOIEngine.class));
	}
}
