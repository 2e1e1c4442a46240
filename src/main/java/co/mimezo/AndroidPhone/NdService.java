/*
 * Runs a sticky background service that keeps a screen-state receiver registered on the
 * application context and starts wallpaper auto-rotation. onCreate hands the application context
 * to NdAndroidPhone and registers the receiver if MainActivity's list does not already report it.
 * It then, when auto-rotate is on, wakes the current image store and starts the daemon.
 * onStartCommand repeats the receiver check and asks to be restarted after being killed. Removing
 * the task hibernates the image store, and onDestroy unregisters the receiver and drops it from
 * the shared list.
 */
package co.mimezo.AndroidPhone;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import co.mimezo.wallery.MainActivity;

public class NdService extends Service {

	/**
	 * Also kept in MainActivity.receivers, the list isReceiverRegistered is given this field to
	 * check against.
	 */
	NdBroadCastReceiver mScreenReceiver;

	public static int service_start_id = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		NdAutoWallPaper.debug("NdService/onBind", "Bound with new Intent");
		// Returning null means no client can bind to this service.
		return null;

	}


    @Override
    public void onRebind(Intent intent) {
    	NdAutoWallPaper.debug("NdService/onRebind", "Rebinding");
        super.onRebind(intent);
    }
 
	@Override
	public void onCreate() {
		NdAndroidPhone.setContext(getApplicationContext(), true);
		NdAutoWallPaper.debug("NdService/onCreate", "NdService/onCreate");
		
		if (!MainActivity.isReceiverRegistered(mScreenReceiver)) {
			try {
				// Any exception while registering is caught and ignored, so the service carries on
				// without the receiver.
				registerScreenReceiver();		
			} catch (Exception e) {
			}
		}
		NdAutoWallPaper.debug("NdService/onCreate","onCreate,NdAutoWallPaper.getCurrentImageStore():" + NdAutoWallPaper.getCurrentImageStore());
		NdAutoWallPaper.debug("NdService/onCreate","isAutoRotate:" + NdSettings.getIsAutoRotate());
		// Rotation starts only in onCreate, not on each onStartCommand.
		if(NdSettings.getIsAutoRotate()){
			NdImageStore store = NdAutoWallPaper.getCurrentImageStore();
			if(store != null)
				store.wakeup();
			NdAutoWallPaper.runDaemon();
		}
		super.onCreate();
	}
	@SuppressLint("Override")
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		NdAutoWallPaper.debug("NdService/onTaskRemoved", "onTaskRemoved,NdAutoWallPaper.getCurrentImageStore():" + NdAutoWallPaper.getCurrentImageStore());
		if(NdAutoWallPaper.CurrentImageStore!=null){
			NdAutoWallPaper.CurrentImageStore.hibernate();
		}
	}
	/**
	 * SCREEN_ON and SCREEN_OFF reach only receivers registered in code, not ones declared in the
	 * manifest. Adding it to MainActivity.receivers lets the later isReceiverRegistered checks and
	 * onDestroy see it.
	 */
	public void registerScreenReceiver() {
		mScreenReceiver = new NdBroadCastReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		getApplicationContext().registerReceiver(mScreenReceiver, filter);
		MainActivity.receivers.add(mScreenReceiver);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		NdAutoWallPaper.debug("NdService/onStart", "NdService/onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		NdAutoWallPaper.debug("NdService/onStartCommand", "NdService/onStartCommand");
		service_start_id = startid;

		if (!MainActivity.isReceiverRegistered(mScreenReceiver)) {
			try {
				registerScreenReceiver();
			} catch (Exception e) {
			}
		}
		// START_STICKY makes the system recreate the service after killing it and call
		// onStartCommand again, possibly with a null intent.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		NdAutoWallPaper.debug("NdService/onDestroy", "");
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the list is checked first.
		if (MainActivity.isReceiverRegistered(mScreenReceiver)) {
			getApplicationContext().unregisterReceiver(mScreenReceiver);
			MainActivity.receivers.remove(mScreenReceiver);
		}
		super.onDestroy();
	}

	public void stopService() {
		NdAutoWallPaper.debug("NdService/stopService", "");

		stopSelf();
	}

	/**
	 * Static so any Context can start it; if the service is already running, this delivers another
	 * onStartCommand instead of a second onCreate.
	 */
	public static void startService(Context ServiceContext) {
		// start the servce
		NdAutoWallPaper.debug("NdService/startService", "");
		Intent intent = new Intent(ServiceContext, NdService.class);
		ServiceContext.startService(intent);
		
	}
	/**
	 * Matches by class name against the services ActivityManager reports as running.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (NdService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
