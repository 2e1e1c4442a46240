/*
 * Checks that the defaults reach the settings page, that each update changes NdSettings, and that
 * the updates take effect. The scrollable flag picks the t value in NdWebStore image URLs, and a
 * new interval restarts rotation.
 */
package co.mimezo.wallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.mimezo.AndroidPhone.NdSettings;
import co.mimezo.AndroidPhone.NdWebStore;

import org.junit.Test;

public class SettingsTest extends AppTestCase {

	@Test
	public void settingsReachThePageAndEachUpdateIsStoredAndUsed() throws Exception {
		launch();
		jsInterface.populateSettings();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:populateSettings('3600','true','true','true' )", lastJs());
		// With scrollable on, image URLs end in &t=2; once it is turned off they end in &t=1.
		assertTrue(NdWebStore.getInstance().getImageUrl("101").endsWith("&t=2"));

		// Waiting for the current store gives the restarted rotation images to set.
		currentStore();
		jsInterface.updateIsScrollable("false");
		jsInterface.updateChangeFrequency("60");
		assertEquals(60, NdSettings.getChangeInterval());
		// the new interval restarts the rotation, which sets a wallpaper after a second
		awaitWallpaper();
		assertTrue(NdWebStore.getInstance().getImageUrl("101").endsWith("&t=1"));

		jsInterface.updateIsRotate("false");
		jsInterface.updateMobileReminder("false");
		assertFalse(NdSettings.getIsAutoRotate());
		assertFalse(NdSettings.getMobileDataReminder());
		jsInterface.populateSettings();
		shadowOf(Looper.getMainLooper()).idle();
		// Interval 60, then the three flags, all now false.
		assertEquals("javascript:populateSettings('60','false','false','false' )", lastJs());
	}
}
