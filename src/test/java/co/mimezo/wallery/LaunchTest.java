/*
 * Drives the launch of MainActivity and the page navigation through the JS interface. It checks
 * usage counting, the service start, resolver registration and reuse of the stored client id, page
 * assets and page ids, the loader view, the back key, page variables and the log file's size
 * limit. Each test starts from AppTestCase's reset statics.
 */
package co.mimezo.wallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import co.mimezo.AndroidPhone.NdAndroidPhone;
import co.mimezo.AndroidPhone.NdJSInterface;
import co.mimezo.AndroidPhone.NdPageManager;
import co.mimezo.AndroidPhone.NdService;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

public class LaunchTest extends AppTestCase {

	@Test
	public void launchLoadsHomeMenuCountsUsageStartsTheServiceAndRequestsTheBanner() throws Exception {
		// Starting the stored usage_count at 4 shows both values: the preference rises to 5, while
		// NdAndroidPhone.usageCount holds the 4 that was read.
		info().edit().putLong("usage_count", 4).commit();
		launch();
		assertEquals("file:///android_asset/HOME_MENU.html", launchedUrl);
		assertNotNull(jsInterface);
		assertEquals(5, info().getLong("usage_count", 0));
		assertEquals(4, NdAndroidPhone.usageCount);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NdService.class.getName(), started.getComponent().getClassName());
		assertTrue(info().getLong("screen_width", 0) > 0);
		assertTrue(MainActivity.isReceiverRegistered(activity.mNetworkStateReceiver));
		// the banner's "no ad" answer reaches the activity's own AdListener
		assertEquals(1, ShadowLog.getLogsForTag("WALL#MainActivity/onFailedToReceiveAd").size());
	}

	@Test
	public void firstLaunchRegistersAndTheNextResolvesWithTheStoredClientId() throws Exception {
		launch();
		String clientId = info().getString("client_id", "");
		assertFalse(clientId.isEmpty());
		assertTrue(lastJs().startsWith("javascript:setResolverVariables('http://app.example/android','http://app.example',"));

		// freshProcess resets the statics but not SharedPreferences, so this second launch acts
		// like a restart that finds the stored client id. Clearing the log leaves only the second
		// launch's requests to inspect.
		freshProcess();
		ShadowLog.clear();
		launch();
		assertEquals(clientId, info().getString("client_id", ""));
		// The '3600' is the interval that freshProcess restores.
		assertEquals("javascript:setResolverVariables('http://app.example/android','http://app.example','http://app.example','3600')", lastJs());
		String asked = ShadowLog.getLogsForTag("WALL#NdResolver/setResolverValues").toString();
		assertTrue(asked, asked.contains("http://app.example/resolve?c=" + clientId + "&u=1&v=1.0"));
	}

	@Test
	public void eachPageOpensItsAssetAndSetsThePageIdWhenFinished() throws Exception {
		launch();
		// Each pair names a no-argument JS interface method and the page id of the asset it opens.
		String[][] pages = { { "openWallery", "WALLERY" }, { "openNowShowing", "NOW_SHOWING" },
				{ "openPhoneGallery", "PHONE_GALLERY" }, { "openSettings", "SETTINGS" }, { "openHelp", "HELP" },
				{ "openAboutUs", "ABOUT_US" }, { "openHomeMenu", "HOME_MENU" } };
		for (String[] page : pages) {
			NdJSInterface.class.getMethod(page[0]).invoke(jsInterface);
			String url = lastJs();
			assertEquals("file:///android_asset/" + page[1] + ".html", url);
			// Opening the asset throws IOException if no such file is packaged, so the URL must
			// point at a real page.
			activity.getAssets().open(page[1] + ".html").close();
			// The client's onPageFinished is called directly so its finish handling runs, which is
			// what sets page_id.
			shadowOf(webView()).getWebViewClient().onPageFinished(webView(), url);
			assertEquals(page[1], NdPageManager.page_id);
		}
		// online, the home page's gallery is switched on
		assertEquals("javascript:activateGallery();", lastJs());
		// reloadPage loads the asset named by the page id it is given.
		jsInterface.reloadPage("HELP");
		assertEquals("file:///android_asset/HELP.html", lastJs());
	}

	@Test
	public void loaderShowsUntilThePageFinishes() throws Exception {
		launch();
		// The loader is a second WebView, separate from webview_home.
		WebView loader = (WebView) activity.findViewById(R.id.loader);
		jsInterface.showLoader();
		// Idling the main looper runs showLoader's work before the loader's URL is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("file:///android_asset/LOADER.html", shadowOf(loader).getLastLoadedUrl());
		activity.getAssets().open("LOADER.html").close();
		assertEquals(View.VISIBLE, loader.getVisibility());
		jsInterface.openHelp();
		// Finishing any page hides the loader again.
		shadowOf(webView()).getWebViewClient().onPageFinished(webView(), lastJs());
		assertEquals(View.INVISIBLE, loader.getVisibility());
	}

	@Test
	public void backGoesHomeIsIgnoredOnTheDownloadPopupAndEndsOnHome() throws Exception {
		launch();
		// A PopupMenu only supplies an empty Menu for the activity to inflate into.
		Menu menu = new PopupMenu(activity, webView()).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.menu_settings));
		jsInterface.openSettings();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back from any page except home is consumed and loads the home menu.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("file:///android_asset/HOME_MENU.html", lastJs());

		jsInterface.openWallery();
		// With the page id DOWNLOAD_POPUP, back is consumed but changes neither the page nor the
		// page id.
		jsInterface.setPageId("DOWNLOAD_POPUP");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("file:///android_asset/WALLERY.html", lastJs());
		assertEquals("DOWNLOAD_POPUP", NdPageManager.page_id);

		jsInterface.openHomeMenu();
		// Back on the home menu finishes the activity and kills the process.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void pageVariablesAreStoredAndSentBack() throws Exception {
		launch();
		// The value holds single quotes; it comes back inside double quotes, so the quotes survive
		// the javascript: call.
		jsInterface.setVariable("last_page", "it's 'WALLERY'", "true");
		jsInterface.getVariable("last_page");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("javascript:getVariable(\"it's 'WALLERY'\")", lastJs());
		// A key that was never set is sent back as the string "null".
		jsInterface.getVariable("never_set");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("javascript:getVariable(\"null\")", lastJs());
	}

	@Test
	public void theLogFileIsDeletedOnceItOutgrowsItsLimit() throws Exception {
		// Setting the context directly gives writeToFile a context without launching the activity.
		NdAndroidPhone.setContext(RuntimeEnvironment.getApplication(), false);
		File log = RuntimeEnvironment.getApplication().getFileStreamPath("logcat_file2.txt");
		NdPageManager.writeToFile("started\n");
		// "started\n" is 8 bytes, well under the limit, so the file is kept.
		assertEquals(8, log.length());
		// Three million characters push the file past its limit, so it is deleted.
		NdPageManager.writeToFile("x".repeat(3000000));
		assertFalse(log.exists());
	}
}
