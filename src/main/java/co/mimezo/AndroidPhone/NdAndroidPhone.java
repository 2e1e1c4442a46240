/*
 * Static device helpers shared by the rotation code: they hold an Android Context, persist the
 * client id to MainActivity.settings, record the screen size in the WalleryInfo preferences,
 * report free storage and screen state, and set the wallpaper. setSCreenSize must run first, with
 * an activity from NdPageManager, or SetWallPaper reads sizes of 100 by 100. SetWallPaper is
 * synchronized and guarded by is_wallpaper_setting, which runDaemon in NdAutoWallPaper also
 * clears. Its result is passed back through wallpaper_setting_success. getContext prefers the
 * stored context and falls back to the activity's application context.
 */
package co.mimezo.AndroidPhone;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import co.mimezo.wallery.MainActivity;

import java.io.File;
import java.io.IOException;

public class NdAndroidPhone extends NdBaseClass {
	/**
	 * Set through setContext; stopAutoRotateInBackground reads it directly and needs it non-null,
	 * while other code reads it through getContext.
	 */
	private static Context mContext;
	private NdPhoneDisplay display;
	/**
	 * Pixel sizes written by setSCreenSize and overwritten from the preferences on each
	 * SetWallPaper.
	 */
	public static int screenHeight, screenWidth;
	/**
	 * True while a bitmap is being handed to WallpaperManager; SetWallPaper returns false without
	 * trying while it is set.
	 */
	public static boolean is_wallpaper_setting = false;
	/**
	 * Cached id, empty until setClientId runs or getClientId loads it from settings.
	 */
	public static String clientId = "";
	public static long usageCount;

	/**
	 * With set_only_if_null true, the first non-null context is kept and later ones are ignored;
	 * with false, the given context always replaces it, null included.
	 */
	public static void setContext(Context myContext, boolean set_only_if_null) {
		if (set_only_if_null)
			mContext = mContext != null ? mContext : myContext;
		else
			mContext = myContext;
	}

	public static void setClientId(String pclientId) {
		clientId = pclientId;
		NdAutoWallPaper.debug("NdAndroidPhone/setClientId",
				"&&&&NdAndroidPhone/pclientId:" + clientId);
		// commit writes synchronously, so the id is stored before this returns;
		// MainActivity.settings must already be initialised.
		SharedPreferences.Editor editor = MainActivity.settings.edit();
		editor.putString("client_id", clientId);
		editor.commit();

	}

	public static String getClientId() {
		NdAutoWallPaper.debug("NdAndroidPhone/startAutoRotateInBackground",
				"&&&&NdAndroidPhone/clientId:" + clientId);
		// Loads lazily: a null or empty cache reads client_id with an empty default, so while
		// nothing is stored the lookup repeats on each call.
		if (clientId == null || clientId.isEmpty()) {
			clientId = MainActivity.settings.getString("client_id", "");
			NdAutoWallPaper.debug(
					"NdAndroidPhone/startAutoRotateInBackground",
					"&&&&INSIDE IFNdAndroidPhone/clientId:" + clientId);
		}
		return clientId;
	}

	public static void startAutoRotateInBackground() {
		NdAutoWallPaper.debug(
				"NdAndroidPhone/startAutoRotateInBackground",
				"NdAndroidPhone/startAutoRotateInBackground");
		NdAutoWallPaper.debug("NdAndroidPhone/startAutoRotateInBackground",
				"NdAutoWallPaper.is_sleeping:"
						+ NdAutoWallPaper.is_sleeping);
		// Rotation restarts only while auto-rotate is on; otherwise nothing is rescheduled here.
		if (NdSettings.getIsAutoRotate()) {

			NdAutoWallPaper.stopTimer(); // first stop the timer and then start it again
			// A wait of 1 second with force false, so rotation restarts only when the store holds
			// more than one image.
			NdAutoWallPaper.ScheduleWallPaperUpdate(1, false);
		}

	}

	public static void stopAutoRotateInBackground() {
		// Uses mContext directly rather than getContext, so setContext must have run; the Intent
		// is built from the current activity.
		mContext.stopService(new Intent(NdPageManager.getActivity(),
				NdService.class));
	}

	/**
	 * Shows toast on the main looper with the Toast duration nearest time (milliseconds), since
	 * callers run on timer and background threads too.
	 */
	public static void showToast(final String toast, int time) {
		// Example: the rotation code passes 10000, which picks LENGTH_LONG; 2750 or less, such as
		// 2000, picks LENGTH_SHORT.
		final int duration = time > 2750 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(getContext(), toast, duration).show();
			}
		});
	}

	public static boolean isWifiConnected() {
		NdAutoWallPaper.debug("NdAndroidPhone/isWifiConnected",
				"NdAndroidPhone/isWifiConnected");
		return false;
	}

	public static Context getContext() {
		// The fallback is used only while no context was set, and it needs NdPageManager to hold
		// an activity.
		return (mContext != null) ? mContext : NdPageManager.getActivity().getApplicationContext();
	}

	public static void setSCreenSize() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		// Needs a live activity window, so this must run while an activity is shown and before
		// SetWallPaper relies on the stored sizes.
		NdPageManager
				.getActivity()
				.getWindowManager()
				.getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = (displaymetrics.heightPixels);
		screenWidth = (displaymetrics.widthPixels);

		// Stored as longs under screen_width and screen_height, which SetWallPaper reads back
		// later.
		SharedPreferences settings = getContext().getSharedPreferences(
				"WalleryInfo", Context.MODE_PRIVATE);
		settings.edit().putLong("screen_width", screenWidth).commit();
		settings.edit().putLong("screen_height", screenHeight).commit();
		NdAutoWallPaper.debug("NdAndroidPhone/getContext", "screenWidth:"
				+ screenWidth);
		NdAutoWallPaper.debug("NdAndroidPhone/getContext", "screenHeight:"
				+ screenHeight);
	}

	public static long getFreeMemorySize() {
		return NdAndroidPhone.getAvailableInternalMemorySize();
	}

	public static boolean externalMemoryAvailable() {
		// Only the fully mounted state counts; a read-only mount returns false.
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	// Free bytes on the external storage directory
	public static long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		// The int results are widened into long fields, so the product is taken in long: 4096-byte
		// blocks times 1,000,000 free blocks gives 4,096,000,000 without overflow.
		return blockSize * availableBlocks;

	}

	public static long getAvailableExternalMemorySize() {
		// Stays 0 when external storage is not mounted; otherwise it uses the same block
		// arithmetic as above.
		long free = 0;
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			free = (blockSize * availableBlocks);
		}
		return free;
	}

	String formatSize(long size) {
		return null;
	}

	public static boolean isScreenOn() {
		PowerManager pm = (PowerManager) getContext().getSystemService(
				Context.POWER_SERVICE);
		// The rotation task skips changing the wallpaper while this is false.
		boolean isScreenOn = pm.isScreenOn();
		NdAutoWallPaper.debug("NdAndroidPhone/isScreenOn", "isScreenOn:"
				+ isScreenOn);
		if (isScreenOn == true) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Result of the latest attempt, written inside the runnable and returned by SetWallPaper right
	 * after it.
	 */
	static boolean wallpaper_setting_success = false;

	/**
	 * Waits for a set in progress on another thread. Returns false if the in-progress flag is still
	 * raised, the bitmap is null or at most 10 px wide, or setBitmap throws IOException.
	 */
	public static synchronized boolean SetWallPaper(final NdWallPaperImage image) {
        NdAutoWallPaper.debug("NdAndroidPhone/SetWallPaper #ert","#ert NdAndroidPhone/SetWallPaper");
        NdAutoWallPaper.debug("NdAndroidPhone/WallpaperInfo", "#ert is_wallpaper_setting:"+is_wallpaper_setting);

        // is_wallpaper_setting is raised only once the bitmap passes the width check and lowered
        // after setBitmap, also when it throws; runDaemon also clears it. Calls run one at a time,
        // so each returns its own result.
        if(!is_wallpaper_setting)
        {
            // The Thread is never started: run() is called directly below, so this body executes
            // on the calling thread and finishes before the return.
            new Thread(new Runnable() {
                public void run() {
                    final WallpaperManager myWallpaperManager = WallpaperManager
                            .getInstance(getContext());
                    try {
                        Bitmap bitmap = image.getBitMap();
                        NdPageManager.debug("NdAndroidPhone/SetWallPaper",
                                "Bitmap for setting wallaper:" + bitmap);
                        // Example: a bitmap 8 px wide is refused without raising the in-progress
                        // flag, while one 11 px wide proceeds.
                        if ((bitmap) != null && (bitmap.getWidth() > 10)) {
                            is_wallpaper_setting = true;
                            NdPageManager.debug(
                                    "NdAndroidPhone/SetWallPaper",
                                    "is_scrollable:"
                                            + NdSettings.getIsScrollable());
                            try {
								SharedPreferences settings = getContext()
										.getSharedPreferences("WalleryInfo", Context.MODE_PRIVATE);
								// Sizes come from the preferences that setSCreenSize wrote, or 100
								// each if it never ran.
								screenHeight = (int) settings.getLong(
										"screen_height", 100);
								screenWidth = (int) settings.getLong(
										"screen_width", 100);
							} catch (NumberFormatException nfe) {

							}
							// Non-scrollable wallpapers get the screen size. Scrollable ones get a
							// square of the screen height: a 1080 x 1920 screen suggests 1920 x
							// 1920, which is wider than the screen, so the image can scroll.
							if (!NdSettings.getIsScrollable()) {
								myWallpaperManager.suggestDesiredDimensions(
										screenWidth, screenHeight);
							} else {
								myWallpaperManager.suggestDesiredDimensions(
										screenHeight, screenHeight);
							}

							// Can throw IOException, handled below by lowering both flags.
							myWallpaperManager.setBitmap(bitmap);
							System.gc();

							is_wallpaper_setting = false;
							NdPageManager.debug("NdAndroidPhone/SetWallPaper",
									"#ert SUCCESS : NdWallPaperImage: ");
                            wallpaper_setting_success = true;
                        } else {
                            NdPageManager.debug("SetWallPaper",
                                    "Failure: #ert NdWallPaperImage: <" + image.getAbsolutePath() + ">");
                            // is_wallpaper_setting was never raised on this path, so nothing needs
                            // lowering.
                            wallpaper_setting_success = false;
                        }
                    } catch (IOException e) {
                        is_wallpaper_setting = false;
                        wallpaper_setting_success = false;
                        e.printStackTrace();
                    }
                }
            }).run();
            return wallpaper_setting_success;
        } else {
            Log.d("NdAndroidPhone/SetWallPaper","#ert FAILURE :  Since already setting");
            return false;
        }
	}

	public static boolean checkIfFileExist(String fileName) {
		// Resolved inside NdImageStore's location; a zero-length file counts as absent, the same
		// as one that does not exist.
		File file = new File(NdImageStore.getLocation(), fileName);
		NdAutoWallPaper.debug("NdAndroidPhone/checkIfFileExist",
				"file.length():" + file.length());
		if (!file.exists() || file.length() == 0) {
			return false;
		} else {
			NdAutoWallPaper.debug("NdAndroidPhone/checkIfFileExist", "PATH:"
					+ NdImageStore.getLocation() + "/" + fileName);
			return true;
		}
	}
}
