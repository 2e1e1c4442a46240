/*
 * Builds and posts a single status-bar notification under an id given at construction. The
 * constructor sets up the system notification service and a builder that reopens MainActivity when
 * tapped and clears itself on tap. It does this only when NdAndroidPhone already holds a context.
 * Later calls change the builder's text, icon or progress bar, then post it again under the same
 * id. removeNotification takes that id down after a delay, and getRandomNotificationTexts supplies
 * a random message for a result key.
 */
package co.mimezo.AndroidPhone;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import co.mimezo.wallery.MainActivity;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NdNotificationManager extends NdBaseClass {

	public NotificationManager mNotifyManager;
	public NotificationCompat.Builder mBuilder;
	private int notification_id;
	/**
	 * The id is reused by every notify and cancel, so one instance updates one notification in
	 * place instead of adding new ones.
	 */
	public NdNotificationManager(int id) {
		
		Intent notificationIntent = new Intent(NdPageManager.getActivity(), MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notification_id = id;
		// Both fields are set only inside this check, so a context must be set before construction
		// for the other methods to work.
		if(NdAndroidPhone.getContext()!=null){
		mNotifyManager = (NotificationManager) NdPageManager.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		NdAutoWallPaper.debug("NotificationManager/constructor","NdAndroidPhone.mContext:"+NdAndroidPhone.getContext());
		Intent notificationIntent1 = new Intent(NdPageManager.getActivity(), MainActivity.class);
		// Request code 0 and flags 0; the tap simply launches MainActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(NdPageManager.getActivity(), 0,notificationIntent1, 0);
	
		mBuilder = new NotificationCompat.Builder(NdPageManager.getActivity());
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setAutoCancel(true);
		}
	
		
		
	}
	public void setNotification(String title,String text,String icon){
		String package_name = NdPageManager.getActivity().getPackageName();
		// getIdentifier looks up the drawable by name and returns 0 when no drawable has that
		// name.
		int resID = NdPageManager.getActivity().getResources().getIdentifier(icon , "drawable", package_name);
		mBuilder.setContentTitle(title)
		.setContentText(text).setSmallIcon(resID).setTicker(text);
		
	}
	public void startNotifyProgress(String title,String text){
		
		// setProgress(0, 0, true) shows an indeterminate bar, one that runs without showing an
		// amount.
		mBuilder.setContentText(text)
	    .setProgress(0,0, true).setTicker(text);
		notifyEvent();
	}
	public void stopNotifyProgress(String title,String text){
		
		// setProgress(0, 0, false) removes the bar, leaving only the text.
		mBuilder.setContentText(text)
	    .setProgress(0,0, false).setTicker(text);
		notifyEvent();
	}
	public void notifyEvent(){
		
		
		 // Each call builds from the builder's current state and replaces whatever was posted
		 // under this id.
		 mNotifyManager.notify(notification_id, mBuilder.build());
	}
	public void removeNotification(){
		
		// The cancel runs 15000 ms (15 s) later on the Timer's own thread, not on the UI thread;
		// that thread then ends.
		final Timer nt = new Timer();
		nt.schedule(new TimerTask() {
			@Override
			public void run() {
				NdPageManager.debug("NdNotificationManager/removeNotification", "Removing notication:"+notification_id);
				mNotifyManager.cancel(notification_id);
				nt.cancel();
			}
		}, 15000);
	}
	/**
	 * The key is matched with ==, by reference, so it must be the same string instance as these
	 * literals. Any other key leaves the array empty, and Random.nextInt(0) throws
	 * IllegalArgumentException.
	 */
	String getRandomNotificationTexts(String string) {
		String[] array = new String[0];
		if(string == "SUCCESS") {
			array = new String[]{
					"Wow! You have a set a nice wallpaper",
					"Excellent Selection!You have a nice wallpaper now",
					"You have a brilliant skill of selecting wallpapers!",
					"Congratulations!That was an awsome Wallpaper",
					"Success! Rate us if you like us",
					"Brilliant selection for a wallpaper"
			};

		}
		if(string == "FAILURE") {
			array =  new String[]{
					"Oops! Something went wrong!",
					"Sorry! Your wallpaper is not set",
					"Oops! We tried to set it for you,some error prevents it!"
			};
		}
		if(string == "WAIT") {
			array =  new String[]{
					"Great!Wait for a while we are making it ready for you",
					"Eager to see your wallpapers? Please wait!",
					"We are fetching your wallpapers!", "Brilliant selection!Now wait for a while"
			};
		}
		// For "SUCCESS" there are 6 entries, so nextInt(6) picks an index from 0 to 5.
		return array[new Random().nextInt(array.length)];
	}



}
