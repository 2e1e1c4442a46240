/*
 * Exercises the device-facing parts of the app: gallery paging over a MediaStore provider, page
 * reloads and prompts on connectivity broadcasts, and the service's screen receiver and store
 * saving. Each test launches MainActivity through AppTestCase and then calls the JS interface as
 * the page would. Results that the app returns asynchronously are read back from the javascript:
 * URL it last loaded.
 */
package co.mimezo.wallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import co.mimezo.AndroidPhone.NdBroadCastReceiver;
import co.mimezo.AndroidPhone.NdService;
import co.mimezo.AndroidPhone.NdWebClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceTest extends AppTestCase {

	/** The phone's MediaStore, as a device serves it: four images. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Returning true marks the provider as ready to answer queries.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The cursor takes the caller's projection as its columns, so each three-value row
			// lines up with the id, path and name columns that the gallery code asks for.
			// MatrixCursor.addRow throws if the row has a different number of values.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Four rows with ids 1 to 4 sit at cursor indexes 0 to 3.
			for (int i = 1; i <= 4; i++)
				cursor.addRow(new Object[] { i, "/sdcard/DCIM/photo" + i + ".jpg", "photo" + i + ".jpg" });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private JSONObject gallery(int start, int count) throws Exception {
		// The page receives the answer through the callback named here; callbackArgument waits for
		// "javascript:cb(" and parses the JSON string it passes.
		jsInterface.GetImageList(2, start, count, "cb");
		return new JSONObject(callbackArgument("cb"));
	}

	@Test
	public void phoneGalleryPagesThroughMediaStore() throws Exception {
		// Registering under MediaStore.AUTHORITY before launch routes the app's MediaStore queries
		// to this provider.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		launch();
		// Start 1 and count 2 skip row index 0 and return indexes 1 and 2, which are ids 2 and 3
		// (photo2 and photo3).
		JSONObject page = gallery(1, 2);
		assertEquals(2, page.getInt("count"));
		JSONArray images = page.getJSONArray("images");
		assertEquals("2", images.getJSONObject(0).getString("id"));
		assertEquals("/sdcard/DCIM/photo3.jpg", images.getJSONObject(1).getString("path"));
		assertEquals("photo3.jpg", images.getJSONObject(1).getString("name"));
		// A negative start still pages from the first row, id 1.
		assertEquals("1", gallery(-1, 2).getJSONArray("images").getJSONObject(0).getString("id"));
		// Start 4 lies past the last index, 3, so nothing is returned.
		assertEquals(0, gallery(4, 2).getInt("count"));
	}

	/**
	 * Updates the ConnectivityManager through network() and sends the broadcast with the same
	 * info. Idling the main looper then runs the app's receiver before the caller checks anything.
	 */
	private void connectivity(int type, String name, boolean connected) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network(type, name, connected));
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void networkChangesReloadThePageAskBeforeMobileDataAndToastWhenOff() throws Exception {
		launch();
		jsInterface.openSettings();
		// freshProcess left mobile disconnected, so losing wifi leaves no network at all: the
		// settings page reloads with the off reason and a toast.
		connectivity(ConnectivityManager.TYPE_WIFI, "WIFI", false);
		assertEquals("file:///android_asset/SETTINGS.html", lastJs());
		assertEquals("INTERNET IS TURNED OFF", NdWebClient.reasoncode);
		assertEquals(activity.getString(R.string.notify_internet_off), ShadowToast.getTextOfLatestToast());

		// Loading a javascript: URL replaces lastJs, so a later SETTINGS.html can only come from a
		// new reload.
		jsInterface.populateSettings();
		shadowOf(Looper.getMainLooper()).idle();
		connectivity(ConnectivityManager.TYPE_WIFI, "WIFI", true);
		assertEquals("file:///android_asset/SETTINGS.html", lastJs());
		assertEquals("INTERNET_ENABLED", NdWebClient.reasoncode);

		jsInterface.populateSettings();
		shadowOf(Looper.getMainLooper()).idle();
		// This time the page is not reloaded at once: a dialog titled "Wifi Not Available"
		// appears, and only its positive button reloads settings.
		connectivity(ConnectivityManager.TYPE_MOBILE, "MOBILE", true);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Wifi Not Available", shadowOf(dialog).getTitle());
		assertTrue(lastJs().startsWith("javascript:"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file:///android_asset/SETTINGS.html", lastJs());
		assertEquals("INTERNET_ENABLED", NdWebClient.reasoncode);

		// Opening the wifi connection starts the system wireless settings and sends the page back
		// to the home menu.
		jsInterface.openConnection("WIFI");
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals("file:///android_asset/HOME_MENU.html", lastJs());

		// wifi drops while mobile data stays connected: asked about mobile data, not told the internet is off
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true);
		connectivity(ConnectivityManager.TYPE_WIFI, "WIFI", false);
		// A fresh dialog is built for the new event rather than the earlier one being reused.
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals("Wifi Not Available", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	/**
	 * Counts registered NdBroadCastReceiver instances that listen for SCREEN_ON, so a second
	 * registration would show as 2.
	 */
	private static int screenReceivers() {
		int count = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
			if (receiver instanceof NdBroadCastReceiver && wrapper.getIntentFilter().hasAction(Intent.ACTION_SCREEN_ON))
				count++;
		}
		return count;
	}

	@Test
	public void serviceRegistersItsScreenReceiverOnceSavesTheStoreAndUnregisters() throws Exception {
		launch();
		// no rotation timer, which would save the store on its own
		jsInterface.updateIsRotate("false");
		// The service is built from the intent that launch started, and start id 1 is what
		// service_start_id must record.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<NdService> service = Robolectric.buildService(NdService.class, started).create().startCommand(0, 1);
		assertEquals(1, screenReceivers());
		assertEquals(1, NdService.service_start_id);

		// Index 3 is set only in memory; the value read back from the saved file proves that
		// onTaskRemoved wrote the store.
		currentStore().setCurrentIndex(3);
		service.get().onTaskRemoved(started);
		assertEquals(3, saved().getCurrentIndex());

		// Destroying the service must unregister its screen receiver, leaving none.
		service.destroy();
		assertEquals(0, screenReceivers());
	}
}
