package co.mimezo.wallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import co.mimezo.AndroidPhone.NdAndroidPhone;
import co.mimezo.AndroidPhone.NdService;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends AppTestCase {

	@Test
	public void launchLoadsHomeMenuCountsUsageAndStartsTheService() throws Exception {
		info().edit().putLong("usage_count", 4).commit();
		ShadowLog.clear();
		launch();
		assertEquals("file:///android_asset/HOME_MENU.html", launchedUrl);
		assertTrue(android != null);
		assertEquals(5, info().getLong("usage_count", 0));
		assertEquals(4, NdAndroidPhone.usageCount);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NdService.class.getName(), started.getComponent().getClassName());
		assertTrue(info().getLong("screen_width", 0) > 0);
		// the banner's "no ad" answer reaches the activity's own AdListener
		assertTrue(ShadowLog.getLogsForTag("WALL#MainActivity/onFailedToReceiveAd").size() == 1);
	}
}
