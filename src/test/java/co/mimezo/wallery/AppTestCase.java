package co.mimezo.wallery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import appserver.AppServer;
import co.mimezo.AndroidPhone.NdAndroidPhone;
import co.mimezo.AndroidPhone.NdAutoWallPaper;
import co.mimezo.AndroidPhone.NdImageStore;
import co.mimezo.AndroidPhone.NdJSInterface;
import co.mimezo.AndroidPhone.NdPageManager;
import co.mimezo.AndroidPhone.NdService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Starts the server stand-in once, launches the app as a user does and waits on its threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected MainActivity activity;
	protected NdJSInterface jsInterface;
	/** What webview_home had loaded when onCreate returned. */
	protected String launchedUrl;
	/** The app's AsyncTasks that have not yet ended. */
	private static final AtomicInteger runningTasks = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws Exception {
		AppServer.start();
	}

	/** The app keeps its state in statics, which outlive a test in Robolectric's sandbox. */
	@Before
	public void freshProcess() throws Exception {
		settle();
		// the app's AsyncTasks run on their usual serial executor, counted
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			runningTasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					runningTasks.decrementAndGet();
				}
			});
		});
		NdAutoWallPaper.CurrentImageStore = null;
		NdAutoWallPaper.is_wallpaper_set = false;
		NdAutoWallPaper.is_sleeping = true;
		NdAutoWallPaper.frequency = 3600;
		NdAndroidPhone.setContext(null, false);
		NdAndroidPhone.clientId = "";
		NdAndroidPhone.is_wallpaper_setting = false;
		NdJSInterface.myNotifier = null;
		NdPageManager.page_id = "";
		NdService.service_start_id = 0;
		MainActivity.receivers.clear();
		MainActivity.counter = 0;
		Field localPath = NdImageStore.class.getDeclaredField("LocalPath");
		localPath.setAccessible(true);
		localPath.set(null, null);
		// a device reports its free space and its networks by name
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
	}

	protected static NetworkInfo network(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0,
				true, connected ? State.CONNECTED : State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(type, info);
		return info;
	}

	/**
	 * Waits out the background work a test started, so that none of it reaches the next test: the rotation timer is
	 * stopped, again if its running task schedules it anew; the app's other timers fire; its AsyncTasks end and their
	 * PostExecute runs. Timers come first, as their tasks start AsyncTasks.
	 */
	@After
	public void settle() throws Exception {
		await(() -> {
			NdAutoWallPaper.stopTimer();
			return !timerBusy() && tasksDone();
		});
	}

	/** The app's AsyncTasks have ended and their PostExecute has run. */
	private static boolean tasksDone() {
		return runningTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** One with no task left waits without a time. */
	private static boolean timerBusy() {
		for (Thread.State state : timers())
			if (state != Thread.State.WAITING)
				return true;
		return false;
	}

	/** The states of the app's timer threads: the timers are unnamed, so their threads are "Timer-n". */
	protected static List<Thread.State> timers() {
		List<Thread.State> states = new ArrayList<Thread.State>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Timer-"))
				states.add(thread.getState());
		return states;
	}

	protected static SharedPreferences info() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("WalleryInfo", Context.MODE_PRIVATE);
	}

	/** Launches MainActivity and waits for its resolver's answer to reach the page. */
	protected MainActivity launch() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		activity = controller.get();
		launchedUrl = lastJs();
		controller.start().resume().visible();
		jsInterface = (NdJSInterface) shadowOf(webView()).getJavascriptInterface("Android");
		awaitJs("setResolverVariables(");
		return activity;
	}

	protected WebView webView() {
		return (WebView) activity.findViewById(R.id.webview_home);
	}

	protected String lastJs() {
		return shadowOf(webView()).getLastLoadedUrl();
	}

	protected void awaitJs(final String call) throws Exception {
		await(() -> lastJs().startsWith("javascript:" + call));
	}

	/** The argument the app last passed to the page's callback, e.g. cb("...") gives ... */
	protected String callbackArgument(String callback) throws Exception {
		awaitJs(callback + "(");
		String quoted = lastJs().substring(("javascript:" + callback + "(").length(), lastJs().length() - 2);
		return (String) new JSONTokener(quoted).nextValue();
	}

	/**
	 * The current store, once its list from the server has been downloaded. The list fetch can start a second one
	 * (its images ask for the store before it is set), whose store is current when it ends, so all of them are waited out.
	 */
	protected static NdImageStore currentStore() throws Exception {
		NdAutoWallPaper.getCurrentImageStore();
		await(() -> tasksDone() && NdAutoWallPaper.CurrentImageStore.getCurrentImageList().size() == 5);
		return NdAutoWallPaper.CurrentImageStore;
	}

	/** The store as the next start of the app wakes it from its saved file. */
	protected static NdImageStore saved() {
		NdImageStore store = new NdImageStore("CURRENT_IMAGE_STORE");
		store.wakeup();
		return store;
	}

	protected static Bitmap wallpaper() {
		return shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	protected static void awaitWallpaper() throws Exception {
		await(() -> wallpaper() != null);
	}

	/** Runs the main looper until done holds, as the app's background and timer threads post to it. */
	protected static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
