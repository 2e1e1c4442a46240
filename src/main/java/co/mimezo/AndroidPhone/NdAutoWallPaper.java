/*
 * Drives timed wallpaper rotation. ScheduleWallPaperUpdate replaces the shared Timer with one
 * whose task waits a delay in seconds, takes the next image from the lazily built
 * CurrentImageStore, sets it through NdAndroidPhone.SetWallPaper and hibernates the store. The
 * task then reports to the notifier and the web page and schedules itself again using the interval
 * in NdSettings. While the screen is off, the task skips the change and reschedules. The chain
 * ends when auto-rotate is off, fewer than two images remain or the interval is not positive.
 * runDaemon clears NdAndroidPhone's in-progress flag and restarts the chain; setNextWallPaper sets
 * one image with no scheduling.
 */
package co.mimezo.AndroidPhone;

import android.os.CountDownTimer;
import android.util.Log;

import co.mimezo.wallery.R;

import java.util.Timer;
import java.util.TimerTask;

public class NdAutoWallPaper extends NdBaseClass
{
	/**
	 * Only the timer stored here can be reached by stopTimer; UpdateLibrary uses its own local
	 * Timer.
	 */
	static Timer autoUpdate;
	/**
	 * Interval in seconds: schedule multiplies by 1000, so 3600 means 3,600,000 ms. It is replaced
	 * from NdSettings after each screen-on run.
	 */
	public static long frequency = 3600; // Update after 1 hour
	/**
	 * Set false whenever a run is scheduled and true when a run finds the screen off.
	 */
	public static boolean is_sleeping = true;
	/**
	 * Incremented once per task run and only logged.
	 */
	public static int counter = 0;
	/**
	 * Set true just before a set attempt and false when a run finds the screen off.
	 */
	public static boolean is_wallpaper_set = false;

	/**
	 * Does nothing before the first schedule. Timer.cancel lets a running task finish, and a
	 * second cancel on the same timer has no effect.
	 */
	public static void stopTimer()
	{
		if(autoUpdate!=null)
		{
			autoUpdate.cancel ();
			NdAutoWallPaper.debug("NdAutoWallPaper/stopTimer", "stopTimer()");
		}
	}
	
	public static void ScheduleWallPaperUpdate (long timetowait,boolean force)
	{
		NdImageStore store = getCurrentImageStore();
		// No store (its refresh threw) counts as no images.
        int img_count = store == null ? 0 : store.getCurrentImageList().size();
		NdAutoWallPaper.debug ("NdAutoWallPaper/ScheduleWallPaperUpdate","Image List Size:" + img_count);
        boolean isAutoRotate = NdSettings.getIsAutoRotate();

        NdAutoWallPaper.debug("NdAutoWallPaper/ScheduleWallPaperUpdate","isAutoRotate:"  + isAutoRotate);

		// Needs auto-rotate plus two or more images, or force with at least one: for example, one
		// image with force false schedules nothing. When the condition fails, the timer already
		// held is left untouched.
		if (((img_count > 1) && isAutoRotate) || (force && (img_count > 0) && isAutoRotate) )
        {
            {
                {

                    is_sleeping = false;
                    NdAutoWallPaper.debug("NdAutoWallPaper/ScheduleWallPaperUpdate","TIME TO WAIT"  + timetowait);
                    // Only the timer held in this field can be cancelled by stopTimer, so the one
                    // held before is stopped; called from its own task, it ends once that task ends.
                    stopTimer();
                    autoUpdate = new Timer();
                    // The delay is in seconds: timetowait 1 fires after 1000 ms, and frequency
                    // 3600 fires after an hour.
                    autoUpdate.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                        	// run() is called directly, so the body runs on the Timer's own thread
                        	// and no extra thread starts.
                        	new Thread(new Runnable() 
            				{
            					public void run() 
            					{
                        			NdAutoWallPaper.debug ("TIMER RUNNABLE", "counter:" + counter++);
                					if(NdAndroidPhone.isScreenOn())
                					{
                						NdWallPaperImage Image=null;
										 // Assigns the static field, so a store built here is
										 // shared with later calls.
										 CurrentImageStore = NdAutoWallPaper.getCurrentImageStore();
	                					 NdAutoWallPaper.debug("NdAutoWallPaper/ScheduleWallPaperUpdate", "CurrentImageStore:" + NdAutoWallPaper.getCurrentImageStore());
	                					 if(CurrentImageStore != null)
	                					 {
	                						 Image = CurrentImageStore.getNextImage();
	                					 }
	                					 NdAutoWallPaper.debug("NdAutoWallPaper/ScheduleWallPaperUpdate", "getNextImage():" + Image);	
	                					 if(Image != null)
	                					 {
	                						 if (NdJSInterface.myNotifier!=null)
											 {
	                							 	NdJSInterface.myNotifier.startNotifyProgress ("Wallery", NdAndroidPhone.getContext().getResources().getString(R.string.notify_setting));
											 }
	                						 is_wallpaper_set = true;
                							 boolean status  = NdAndroidPhone.SetWallPaper(Image);
                							 // Hibernates after every attempt, whether it
                							 // succeeded or not; the store is non-null here
                							 // because it just supplied Image.
                							 getCurrentImageStore().hibernate();
											 // The result is acted on only when a notifier exists;
											 // without one, a failed set falls through to the
											 // normal interval reschedule below.
											 if (NdJSInterface.myNotifier!=null)
											 {
												if(status)
												{
													NdJSInterface.myNotifier.stopNotifyProgress ("Wallery", NdAndroidPhone.getContext().getResources().getString(R.string.notify_success));
													NdAndroidPhone.showToast(NdAndroidPhone.getContext().getResources().getString(R.string.notify_success),10000);
													NdJSInterface.myNotifier.removeNotification();

													// path is escaped for the JavaScript string literal
													NdWebClient.executeCallback("showDesktopDiv('"+ Image.getAbsolutePath().replace("\\", "\\\\").replace("'", "\\'") + "')");

													// Clearing the notifier makes later runs skip all UI
													// feedback.
													NdJSInterface.myNotifier=null;
												}
												else
												{
													// A failure with a notifier retries after 1 second,
													// when more than one image remains, and returns
													// before the interval reschedule. The notifier stays
													// in place, so a repeated failure retries again.
													NdWebClient.executeCallback("hideWallPaperDownloadDiv()");
													NdAutoWallPaper.debug("NdAutoWallPaper/ScheduleWallPaperUpdate", "There was some error in setting,so setting again:");
													NdAutoWallPaper.ScheduleWallPaperUpdate(1, false);
													return;
												}

											 }
	                					 }
	                						try
	                						{
	                							// A NumberFormatException keeps the previous
	                							// frequency.
	                							frequency = NdSettings.getChangeInterval();
	                						}
	                						catch (NumberFormatException nfe)
	                				        {
	                         
                							}
											 NdAutoWallPaper.debug("NdAutoWallPaper/ScheduleWallPaperUpdate", "frequency:" + frequency);
	                						 // An interval of 0 or less ends the chain; nothing
	                						 // restarts it until another call schedules again.
	                						 if(frequency > 0)
	                						 {
	                							 NdAutoWallPaper.ScheduleWallPaperUpdate(frequency,false);
	                						 }
	                						
                					}
                					else
                					{
                						is_sleeping = true;
                						is_wallpaper_set = false;
                						// Reuses the current frequency without rereading settings,
                						// so an interval changed while the screen was off takes
                						// effect after the next screen-on run.
                						NdAutoWallPaper.ScheduleWallPaperUpdate(frequency,false);
                						NdAutoWallPaper.debug("NdAutoWallPaper/ScheduleWallPaperUpdate",
                								"Screeen is locked.So not changing wallpaper");
                					}
            					}
            				}).run();
                        }
                      }, (timetowait * 1000));
                }
            }

        }
	}
	/**
	 * Performs the same steps as the scheduled task, but at once on the calling thread instead of
	 * after a delay.
	 */
	private static void runAutoUpdate()
	{

    	new Thread(new Runnable()
		{
			public void run()
			{
    			NdAutoWallPaper.debug ("TIMER RUNNABLE", "counter:" + counter++);
					if(NdAndroidPhone.isScreenOn())
					{
						NdWallPaperImage Image=null;
						 CurrentImageStore = NdAutoWallPaper.getCurrentImageStore();
						 NdAutoWallPaper.debug("NdAutoWallPaper/ScheduleWallPaperUpdate", "CurrentImageStore:" + NdAutoWallPaper.getCurrentImageStore());
						 if(CurrentImageStore != null)
						 {
							 Image = CurrentImageStore.getNextImage();
						 }
						 NdAutoWallPaper.debug("NdAutoWallPaper/ScheduleWallPaperUpdate", "getNextImage():" + Image);	
						 if(Image != null)
						 {
   						 if (NdJSInterface.myNotifier!=null)
						 {
   							 	NdJSInterface.myNotifier.startNotifyProgress ("Wallery", NdAndroidPhone.getContext().getResources().getString(R.string.notify_setting));
						 }
   						 is_wallpaper_set = true;
   							 boolean status  = NdAndroidPhone.SetWallPaper(Image);
   							 getCurrentImageStore().hibernate();
							 if (NdJSInterface.myNotifier!=null)
							 {
								if(status)
								{
									NdJSInterface.myNotifier.stopNotifyProgress ("Wallery", NdAndroidPhone.getContext().getResources().getString(R.string.notify_success));
									NdAndroidPhone.showToast(NdAndroidPhone.getContext().getResources().getString(R.string.notify_success),10000);
									NdJSInterface.myNotifier.removeNotification();

									// path is escaped for the JavaScript string literal
									NdWebClient.executeCallback("showDesktopDiv('"+ Image.getAbsolutePath().replace("\\", "\\\\").replace("'", "\\'") + "')");

									NdJSInterface.myNotifier=null;
								}
								else
								{
									NdWebClient.executeCallback("hideWallPaperDownloadDiv()");
									NdAutoWallPaper.debug("NdAutoWallPaper/ScheduleWallPaperUpdate", "There was some error in setting,so setting again:");
									NdAutoWallPaper.ScheduleWallPaperUpdate(1, false);
									return;
								}

							 }
						 }
   							try
   							{
   							 	frequency = NdSettings.getChangeInterval();
   							}
   							catch (NumberFormatException nfe){
 
   								}
						 NdAutoWallPaper.debug("NdAutoWallPaper/ScheduleWallPaperUpdate", "frequency:" + frequency);
   						 if(frequency > 0)
   						 {
   							 NdAutoWallPaper.ScheduleWallPaperUpdate(frequency,false);
   						 }
   						
					}
					else
					{
						is_sleeping = true;
						is_wallpaper_set = false;
						NdAutoWallPaper.ScheduleWallPaperUpdate(frequency,false);
						NdAutoWallPaper.debug("NdAutoWallPaper/ScheduleWallPaperUpdate",
								"Screeen is locked.So not changing wallpaper");
					}
			}
		}).run();
	
	}

	/**
	 * A CountDownTimer needs a Looper thread, hence runOnUiThread; it ticks every second for
	 * frequency seconds.
	 */
	private static void showNotification(final NdWallPaperImage image)
	{
		NdAutoWallPaper.debug("NdAutoWallPaper/showNotification","Image:" + image.getAbsolutePath());
		final NdNotificationManager nm = new NdNotificationManager(3);
		NdPageManager.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{		
				CountDownTimer timer = new CountDownTimer(frequency*1000,1000)
				{
					public void onTick(long millisUntilFinished)
					{
						 // Shows the file name after the last slash and the whole seconds left:
						 // /images/sea.jpg with 59,400 ms left gives sea.jpg, time:59.
						 nm.setNotification ("Wallery", image.getAbsolutePath().substring(image.getAbsolutePath().lastIndexOf("/")+1)+ ", time:" + (int)(millisUntilFinished/1000),"ic_notification");
						 nm.notifyEvent();
					}
					public void onFinish()
					{
					}
				};
				timer.start();
			}
		});
	}
	
	/**
	 * Sets one image synchronously, with no notifier, hibernate or rescheduling. Returns false
	 * when there is no store, no next image, or the set fails.
	 */
	public static boolean setNextWallPaper()
	{
		boolean status = false;
		NdWallPaperImage Image=null;
		NdImageStore CurrentImageStore = getCurrentImageStore();
		if(CurrentImageStore != null)
		{
			Image = CurrentImageStore.getNextImage();
		}
		NdAutoWallPaper.debug("NdAutoWallPaper/setNextWallPaper", "getNextImage():" + Image);	
		if(Image != null)
		{
			status = NdAndroidPhone.SetWallPaper(Image);

			NdAutoWallPaper.debug("NdAutoWallPaper/setNextWallPaper","wallpaper setting status:" + status);
		}
		
		return status;
	}
	
	/**
	 * Shared by every path here. getCurrentImageStore builds it lazily, while UpdateLibrary reads
	 * it directly and needs it non-null.
	 */
	public static NdImageStore CurrentImageStore;
	/**
	 * Uses a local Timer, so stopTimer cannot cancel it. After timetowait seconds it hibernates
	 * the current store and parses its request string as a long, throwing if the string is not
	 * numeric. It then builds and refreshes a store one higher, so 7 becomes 8, and repeats every
	 * 50 seconds.
	 */
	public static void UpdateLibrary(long timetowait) 
	{
		Timer autoUpdate = new Timer();
		autoUpdate.schedule(new TimerTask() 
	    {
			@Override
	        public void run() 
			{
				new Thread(new Runnable() 
				{
					public void run() 
					{
				
						CurrentImageStore.hibernate();
						Long count = Long.parseLong(CurrentImageStore.getstoreRequestString())+1;
						final NdImageStore newImageStore = new NdImageStore(count.toString());
						newImageStore.refresh();
						NdAutoWallPaper.UpdateLibrary(50); 
				}
			}).run();
		}
	}, (timetowait * 1000));
    }
	public static NdImageStore getCurrentImageStore()
	{
		 
		debug("NdAutoWallPaper/getCurrentImageStore", "NdAutoWallPaper/getCurrentImageStore");
		// refresh runs before the assignment, so a store whose refresh throws is never kept: the
		// field stays null, this returns null and the next call tries again.
		if(CurrentImageStore==null)
			try
			{
				NdImageStore ni = new NdImageStore("CURRENT_IMAGE_STORE");
				ni.refresh();
				CurrentImageStore = ni;		 
			}
			catch(Exception e){}
		
		return CurrentImageStore;
	}

	
	public static void runDaemon()
	{
		debug("NdAutoWallPaper/runDaemon", "NdAutoWallPaper/runDaemon1");

		debug("NdAutoWallPaper/runDaemon1",
				"CurrentImageStore:" + CurrentImageStore);
		// Cleared first so a flag left raised cannot make every later SetWallPaper return false;
		// the restart then happens only if auto-rotate is on.
		NdAndroidPhone.is_wallpaper_setting = false;
		NdAndroidPhone.startAutoRotateInBackground();
	}

	public static void debug(String classDetails, String value)
	{
		NdPageManager.debug(classDetails, value);
	}
	public static void debug(String message)
	{
		Log.d ("GENERIC DEBUG : > ", message);
	}
	
	public static void error(String message)
	{
		Log.e ("Generic Error", message);
	}


    public void onVariableChanged(Object... variableThatHasChanged)
    {
        // String concatenation prints the array reference, not its elements.
        debug("NdAutoWallPaper/onVariableChanged","onVariableChanged:" + variableThatHasChanged);
    }
}
