/*
 * Sets up the app's single screen. On creation it loads the "WalleryInfo" preferences, bumps a
 * stored launch count, loads a banner ad, starts NdService when it is not yet running, registers a
 * connectivity receiver and asks NdPageManager for the "HOME_MENU" page. The preferences, the
 * launch counter and the list of registered receivers are static, so every activity instance
 * shares them. The back key is routed by NdPageManager.page_id. onDestroy undoes the receiver
 * registration, clears the web view cache and destroys the ad view, while the ad callbacks only
 * log.
 */
package co.mimezo.wallery;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import co.mimezo.AndroidPhone.NdAndroidPhone;
import co.mimezo.AndroidPhone.NdBroadCastReceiver;
import co.mimezo.AndroidPhone.NdPageManager;
import co.mimezo.AndroidPhone.NdResolver;
import co.mimezo.AndroidPhone.NdService;
import co.mimezo.AndroidPhone.NdWebClient;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements AdListener {
	public static SharedPreferences settings;
	/**
	 * Incremented at the end of each onCreate and reset to 0 in onDestroy.
	 */
	public static int counter = 0;
	NdBroadCastReceiver mNetworkStateReceiver;
	/**
	 * Static registry read by isReceiverRegistered; each add or remove here must match a
	 * registerReceiver or unregisterReceiver call.
	 */
	public static List<NdBroadCastReceiver> receivers = new ArrayList<NdBroadCastReceiver>();

	private AdView adView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before getSettingsDefault and updateUsageCount, which read through this static
		// field.
		settings = getSharedPreferences("WalleryInfo",
				MODE_PRIVATE);
		setContentView(R.layout.activity_main);
		getSettingsDefault();
		updateUsageCount();
		adView = (AdView) findViewById(R.id.adView);
		adView.setAdListener(this);
		adView.loadAd(new AdRequest());
		NdPageManager pgmngr = new NdPageManager(this);
		new NdResolver();
		// The service starts only when both checks pass; a nonzero start id or a running NdService
		// skips the start.
		if (NdService.service_start_id == 0 && !isMyServiceRunning()) {
			NdService.startService(this);
		}
		NdPageManager.debug("MainActivity/onCreate", "is_wallpaper_setting:"
				+ NdAndroidPhone.is_wallpaper_setting);
		NdAndroidPhone.setSCreenSize();
		// On a fresh instance the field is null, so the check is false unless null was added; a
		// registration exception is swallowed so the home page still loads.
		if (!isReceiverRegistered(mNetworkStateReceiver)) {
			try {
				registerNetworkReceiver();
			} catch (Exception e) {
			}
		}
		pgmngr.getPage("HOME_MENU");
		counter++;

	}

	// Reads the default settings; the values are not kept here.
	private void getSettingsDefault() {
		settings.getBoolean("is_auto_rotate", true);
		settings.getBoolean("mobile_data_rem", true);
		settings.getBoolean("is_scrollable", true);
		settings.getLong("changing_frequency", 3600);
	}

	/**
	 * Scans every running service and matches on the fully qualified class name of NdService.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (NdService.class.getName()
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void updateUsageCount() {
		// Example: a stored 4 sets NdAndroidPhone.usageCount to 4 and writes 5; a missing key
		// reads 0 and writes 1.
		NdAndroidPhone.usageCount = settings.getLong("usage_count", 0);
		long usageCount = NdAndroidPhone.usageCount;
		settings.edit().putLong("usage_count", ++usageCount)
				.commit();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the home page, back finishes the activity and then kills the process. On the download
		// popup it is consumed with no action, and on any other page it returns to home; returning
		// true skips the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			NdPageManager
					.debug("MainActivity/onKeyDown", "&&&&&&&&PAGE_ID:"+ NdPageManager.page_id);
			if (NdPageManager.page_id.equals("HOME_MENU")) {
				this.finish();
				android.os.Process
						.killProcess(android.os.Process.myPid());
			}else 
				{
				if (NdPageManager.page_id.equals("DOWNLOAD_POPUP")) {
					NdPageManager.debug("MainActivity/onKeyDown",
							"&&&&&&&&INSIDE POPUP :" + NdPageManager.page_id);
					return true;
				} else {
					NdPageManager.debug("MainActivity/onKeyDown",
							"&&&&&&&&GOING BACK TO HOME :" + NdPageManager.page_id);
					NdPageManager.getInstance().getPage(
							"HOME_MENU");
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onResume() {
		NdPageManager.debug("MainActivity/onResume", "OK");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Only a receiver this instance registered is unregistered, and it is dropped from the
		// shared list so a later onCreate registers a new one.
		if (isReceiverRegistered(mNetworkStateReceiver)) {
			unregisterReceiver(mNetworkStateReceiver);
			receivers.remove(mNetworkStateReceiver);

		}
		// Passing true clears the shared web view's disk cache as well as its memory cache.
		NdWebClient.view.clearCache(true);
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		counter=0;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void registerNetworkReceiver() {
		mNetworkStateReceiver = new NdBroadCastReceiver();
		IntentFilter mNetworkStateFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, mNetworkStateFilter);
		receivers.add(mNetworkStateReceiver);
	}

	/**
	 * Membership uses equals on the static list, so the result reflects registerNetworkReceiver
	 * and onDestroy bookkeeping, not the system's own registrations.
	 */
	public static boolean isReceiverRegistered(NdBroadCastReceiver receiver) {

		boolean mRegistered = receivers.contains(receiver);
		NdPageManager.debug("MainActivity/isReceiverRegistered",
				"isReceiverRegistered:" + receiver + ":" + mRegistered);

		return mRegistered;
	}

	// //////////////////////ON AD
	// ///////////////////////////////////////////////////////////
	public void onDismissScreen(Ad arg0) {

	}

	/**
	 * A failed ad load is only logged; no new request is made here.
	 */
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		NdPageManager.debug("MainActivity/onFailedToReceiveAd",
				"onFailedToReceiveAd:arg0:" + arg0 + ",arg1:" + arg1);
	}

	public void onLeaveApplication(Ad arg0) {

	}

	public void onPresentScreen(Ad arg0) {
		NdPageManager.debug("MainActivity/onPresentScreen", "onPresentScreen:arg0:" + arg0);
	}

	public void onReceiveAd(Ad arg0) {
		NdPageManager.debug("MainActivity/onReceiveAd", "onReceiveAd:arg0:" + arg0);
	}
}
