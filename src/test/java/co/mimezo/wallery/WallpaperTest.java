/*
 * Exercises wallpaper rotation end to end against the server AppServer runs. It covers filling and
 * saving the current store, setting one or several wallpapers, failures and retries, the rotate
 * and scrollable flags, the screen-off wait, resuming after boot, and the Now Showing list.
 * Notification 2 carries the success or failure text that several tests wait on, and saved() reads
 * the store back from its file, as the next start of the app would.
 */
package co.mimezo.wallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.PowerManager;

import co.mimezo.AndroidPhone.NdAutoWallPaper;
import co.mimezo.AndroidPhone.NdImageStore;
import co.mimezo.AndroidPhone.NdService;
import co.mimezo.AndroidPhone.NdSettings;
import co.mimezo.AndroidPhone.NdWallPaperImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.shadows.ShadowToast;

public class WallpaperTest extends AppTestCase {

	/**
	 * Image ids in list order, so assertions also check ordering.
	 */
	private static List<String> ids(NdImageStore store) {
		List<String> ids = new ArrayList<String>();
		for (NdWallPaperImage image : store.getCurrentImageList())
			ids.add(image.getImageId());
		return ids;
	}

	/**
	 * Returns the text of the notification with this id, or null while none has been posted.
	 */
	private static CharSequence notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(id);
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void currentStoreFillsFromTheListAndWakesUpWithoutTheServer() throws Exception {
		launch();
		NdImageStore store = currentStore();
		// The server's list holds five images, with ids 101 to 105.
		assertEquals(List.of("101", "102", "103", "104", "105"), ids(store));
		// The store is saved under wpstores/ in a file named by the digest of its id, and its
		// images are downloaded to the location.
		assertTrue(new File(NdImageStore.getLocation(), "wpstores/" + NdImageStore.getIDDigest("CURRENT_IMAGE_STORE")).isFile());
		assertTrue(new File(NdImageStore.getLocation(), "glacier.png").length() > 0);
		// refresh answers from the saved store at once: the server's list could only arrive later
		NdImageStore again = new NdImageStore("CURRENT_IMAGE_STORE");
		again.refresh();
		assertEquals(ids(store), ids(again));
		// a store made by type and id starts with an empty list
		assertNull(new NdImageStore(1, "EMPTY").getNextImage());
	}

	@Test
	public void setWallPaperDownloadsAtScreenSizeAndSetsIt() throws Exception {
		launch();
		// as on a device, where NdService has filled the current store before a wallpaper is picked
		currentStore();
		// Setting id 107 turns auto rotation off, scales the image to the stored screen size, and
		// appends it after the five listed ids, at index 5.
		jsInterface.setWallPaper("107", "canyon.png");
		await(() -> string(R.string.notify_success).equals(notification(2)));
		Bitmap bitmap = wallpaper();
		assertEquals(info().getLong("screen_width", 0), bitmap.getWidth());
		assertEquals(info().getLong("screen_height", 0), bitmap.getHeight());
		assertEquals(string(R.string.notify_success), ShadowToast.getTextOfLatestToast());
		assertFalse(NdSettings.getIsAutoRotate());
		assertEquals("107", ids(saved()).get(5));
	}

	@Test
	public void setWallPaperWithAnIdTheServerLacksFailsAndSetsNothing() throws Exception {
		launch();
		// The server lacks id 999, so failure is reported, nothing is set and no file is left.
		jsInterface.setWallPaper("999", "missing.png");
		await(() -> string(R.string.notify_failure).equals(notification(2)));
		assertNull(wallpaper());
		assertEquals(string(R.string.notify_failure), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(NdImageStore.getLocation(), "missing.png").exists());
	}

	@Test
	public void severalWallpapersAreAppendedSavedAndTheFirstIsSetAfterOneSecond() throws Exception {
		launch();
		currentStore();
		// Both ids are appended after 101 to 105 and saved. The current index moves to 5, the
		// first new image, whose local path goes to showDesktopDiv; auto rotation ends up on.
		jsInterface.setMultipleWallPaper("{\"count\":2,\"images\":[{\"id\":\"107\",\"name\":\"canyon.png\"},{\"id\":\"108\",\"name\":\"harbour.png\"}]}");
		awaitJs("showDesktopDiv(");
		assertEquals("javascript:showDesktopDiv('" + NdImageStore.getLocation() + "/canyon.png')", lastJs());
		assertEquals(List.of("101", "102", "103", "104", "105", "107", "108"), ids(saved()));
		assertEquals(5, NdAutoWallPaper.getCurrentImageStore().getCurrentIndex());
		assertTrue(wallpaper() != null);
		assertEquals(string(R.string.notify_success), notification(2));
		assertTrue(NdSettings.getIsAutoRotate());
	}

	@Test
	public void aFailedSetIsRetriedEachSecondOnTheOneRotationTimer() throws Exception {
		launch();
		// every image is too small to be set; the picked one is there already, so it counts as downloaded
		BufferedImage tiny = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (NdWallPaperImage image : currentStore().getCurrentImageList())
			ImageIO.write(tiny, "png", new File(image.getAbsolutePath()));
		ImageIO.write(tiny, "png", new File(NdImageStore.getLocation(), "tiny.png"));
		// tiny.png is written beforehand, so no download is attempted.
		jsInterface.setMultipleWallPaper("{\"count\":1,\"images\":[{\"id\":\"107\",\"name\":\"tiny.png\"}]}");
		awaitJs("hideWallPaperDownloadDiv(");
		// The run count is taken once the page is told the download ended. Waiting for two more
		// runs with exactly one TIMED_WAITING timer shows that retries reuse one timer rather than
		// starting more.
		final int runs = NdAutoWallPaper.counter;
		await(() -> NdAutoWallPaper.counter >= runs + 2 && Collections.frequency(timers(), Thread.State.TIMED_WAITING) == 1);
		assertNull(wallpaper());
	}

	/** The system fails to save the first wallpaper it is given, as when its storage is full. */
	@Implements(WallpaperManager.class)
	public static class WallpaperStorageFailsOnce extends ShadowWallpaperManager {
		/**
		 * This static is set by the first call, so the test resets it before launching.
		 */
		static boolean failed;

		@Implementation
		protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
			// Only the first call throws; later calls go through to ShadowWallpaperManager.
			if (!failed) {
				failed = true;
				// The explicit RuntimeException type argument lets the checked IOException be
				// thrown from a method that does not declare it.
				WallpaperStorageFailsOnce.<RuntimeException>fail(new IOException("No space left on device"));
			}
			return super.setBitmap(fullImage, visibleCropHint, allowBackup, which);
		}

		/** Throws the IOException that setBitmap declares on the device. */
		@SuppressWarnings("unchecked")
		private static <E extends Exception> void fail(Exception e) throws E {
			// The cast is unchecked and erased at runtime, so the original IOException is thrown
			// unchanged.
			throw (E) e;
		}
	}

	@Test
	@Config(shadows = WallpaperStorageFailsOnce.class)
	public void aWallpaperTheSystemFailsToSaveDoesNotHoldUpTheNext() throws Exception {
		WallpaperStorageFailsOnce.failed = false;
		launch();
		currentStore();
		// The failed save makes the first call return false, and the very next call succeeds.
		assertFalse(NdAutoWallPaper.setNextWallPaper());
		assertTrue(NdAutoWallPaper.setNextWallPaper());
		assertTrue(wallpaper() != null);
	}

	@Test
	public void rotationFollowsTheRotateSettingNotTheScrollableOne() throws Exception {
		launch();
		currentStore();
		jsInterface.updateIsRotate("false");
		// With rotate off, runDaemon schedules nothing and is_sleeping stays true.
		NdAutoWallPaper.runDaemon();
		assertTrue("nothing scheduled", NdAutoWallPaper.is_sleeping);

		jsInterface.updateIsRotate("true");
		jsInterface.updateIsScrollable("false");
		// Turning scrollable off does not stop rotation; the first image, index 0, is set.
		NdAutoWallPaper.runDaemon();
		assertFalse(NdAutoWallPaper.is_sleeping);
		awaitWallpaper();
		assertTrue(NdAutoWallPaper.is_wallpaper_set);
		assertEquals(0, NdAutoWallPaper.getCurrentImageStore().getCurrentIndex());
	}

	@Test
	public void withTheScreenOffNothingIsSetUntilTheUserUnlocks() throws Exception {
		launch();
		currentStore();
		PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		// A non-interactive PowerManager stands for a screen that is off.
		shadowOf(power).setIsInteractive(false);
		final int runs = NdAutoWallPaper.counter;
		// the service registers the screen receiver and starts the rotation
		Robolectric.buildService(NdService.class).create();
		await(() -> NdAutoWallPaper.counter > runs);
		// The pause gives the run that was just counted time to set a wallpaper, had it done so.
		Thread.sleep(500);
		assertFalse(NdAutoWallPaper.is_wallpaper_set);
		assertNull(wallpaper());

		shadowOf(power).setIsInteractive(true);
		// Once the screen is interactive, USER_PRESENT lets the pending set go through.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		awaitWallpaper();
		assertTrue(NdAutoWallPaper.is_wallpaper_set);
	}

	@Test
	public void afterABootRotationResumesFromTheSavedStore() throws Exception {
		launch();
		// Index 2 is saved by hibernate, then freshProcess drops the in-memory store. Clearing the
		// started services lets the next check see only the service started by the boot broadcast.
		currentStore().setCurrentIndex(2);
		NdAutoWallPaper.getCurrentImageStore().hibernate();
		freshProcess();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(NdService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		awaitWallpaper();
		// The store woken from the file resumes at the saved index 2.
		assertEquals(2, NdAutoWallPaper.getCurrentImageStore().getCurrentIndex());
	}

	private JSONArray nowShowing() throws Exception {
		// The list arrives as a JSON array string passed to the callback.
		jsInterface.drawNowShowing("cb");
		return new JSONArray(callbackArgument("cb"));
	}

	@Test
	public void nowShowingListsPicksAndRemovesStoredImages() throws Exception {
		launch();
		currentStore();
		JSONArray shown = nowShowing();
		assertEquals(5, shown.length());
		JSONObject second = shown.getJSONObject(1);
		assertEquals("102", second.getString("id"));
		assertEquals(NdImageStore.getLocation() + "/ocean.png", second.getString("path"));
		// current is 1 only for the image at the store's current index, 0 before any change.
		assertEquals(1, shown.getJSONObject(0).getInt("current"));
		assertEquals(0, second.getInt("current"));

		// Picking 102 moves the current index to 1.
		jsInterface.setWallPaperNowShowing("102", second.getString("path"), "ocean.png");
		awaitWallpaper();
		// the timer saves the store after setting it
		await(() -> saved().getCurrentIndex() == 1);
		assertEquals(1, nowShowing().getJSONObject(1).getInt("current"));

		// Id 104 sits at index 3, and the removal is saved at once.
		jsInterface.removeImage(104, 3);
		assertEquals(List.of("101", "102", "103", "105"), ids(saved()));
		// Index 0 holds 101, yet nothing is removed because no image has id 999.
		jsInterface.removeImage(999, 0);
		assertEquals(List.of("101", "102", "103", "105"), ids(NdAutoWallPaper.getCurrentImageStore()));
	}
}
