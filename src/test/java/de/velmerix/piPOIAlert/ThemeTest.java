/*
 * Checks that the Light theme stored in preferences before launch styles the compass, its compass
 * image and the POI statistics screen it opens. It also checks that calcContrastColor picks black
 * or white text by a weighted brightness in which alpha plays no part.
 */
package de.velmerix.piPOIAlert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The theme; the contrast colour of the overlays' texts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneContext.class, Phone.PhoneService.class, Phone.PhoneLocation.class})
public class ThemeTest {
	@Test
	public void lightThemeOnEveryScreen() {
		// Committed before Phone.start, so the activity finds it when it is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("prefkey_Theme", "Light").commit();
		ActivityCompass compass = Phone.start();
		assertEquals(R.style.BaseTheme_Light, compass.getThemeResId());
		assertEquals(R.drawable.ic_compass_black, compass.mDrawableCompass);
		// The image view must actually be built from the same black icon, not only have the field
		// set.
		assertEquals(R.drawable.ic_compass_black, shadowOf(((ImageView) compass.findViewById(R.id.img_compass)).getDrawable()).getCreatedFromResId());

		shadowOf(compass).clickMenuItem(R.id.pois_in_db);
		assertEquals(R.style.BaseTheme_Light, ((ActivityPOIStatistic) Phone.follow(compass)).getThemeResId());
	}

	@Test
	public void contrastColorIsBlackOnLightAndWhiteOnDark() {
		// 0xFF333434 is a dark grey, hence white text; yellow is bright, hence black.
		assertEquals(Color.WHITE, ActivityTemplate.calcContrastColor(0xFF333434));
		assertEquals(Color.BLACK, ActivityTemplate.calcContrastColor(Color.YELLOW));
		// alpha is ignored: a transparent white still wants black text
		assertEquals(Color.BLACK, ActivityTemplate.calcContrastColor(0x00FFFFFF));
		// green weighs most: pure green is light, pure blue is dark
		assertEquals(Color.BLACK, ActivityTemplate.calcContrastColor(Color.GREEN));
		assertEquals(Color.WHITE, ActivityTemplate.calcContrastColor(Color.BLUE));
	}
}
