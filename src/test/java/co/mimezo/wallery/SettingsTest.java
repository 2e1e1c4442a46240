package co.mimezo.wallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.os.Looper;

import co.mimezo.AndroidPhone.NdAutoWallPaper;
import co.mimezo.AndroidPhone.NdImageStore;
import co.mimezo.AndroidPhone.NdSettings;
import co.mimezo.AndroidPhone.NdWebStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTestCase {

	@Test
	public void settingsReachThePageAndEachUpdateIsStoredAndUsed() throws Exception {
		launch();
		jsInterface.populateSettings();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:populateSettings('3600','true','true','true' )", lastJs());
		assertTrue(NdWebStore.getInstance().getImageUrl("101").endsWith("&t=2"));

		final NdImageStore store = NdAutoWallPaper.getCurrentImageStore();
		await(() -> store.getCurrentImageList().size() == 5);
		jsInterface.updateIsScrollable("false");
		jsInterface.updateChangeFrequency("60");
		assertEquals(60, NdSettings.getChangeInterval());
		// the new interval restarts the rotation, which sets a wallpaper after a second
		final WallpaperManager wallpapers = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
		await(() -> shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		assertTrue(NdWebStore.getInstance().getImageUrl("101").endsWith("&t=1"));

		jsInterface.updateIsRotate("false");
		jsInterface.updateMobileReminder("false");
		assertFalse(NdSettings.getIsAutoRotate());
		assertFalse(NdSettings.getMobileDataReminder());
		jsInterface.populateSettings();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:populateSettings('60','false','false','false' )", lastJs());
	}
}
