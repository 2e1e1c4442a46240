/*
 * Handles system broadcasts for the wallpaper app. After boot it initializes the shared phone
 * context, starts NdService and begins background auto-rotation. When the user unlocks the screen
 * it sets the next wallpaper if an earlier attempt was skipped. For any intent that carries
 * network info it settles on WIFI or MOBILE and then loads the page, asks before using mobile
 * data, or reports that the internet is off. It shares static state with NdAutoWallPaper,
 * NdPageManager and MainActivity.
 */
package co.mimezo.AndroidPhone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import co.mimezo.wallery.MainActivity;
import co.mimezo.wallery.R;

public class NdBroadCastReceiver extends BroadcastReceiver
{
	protected void onResume() 
	 {
		 
		 NdPageManager.debug("NdBroadCastReceiver/onResume","OK");
		 
		
	 }
	 protected void onPause() 
	 {
		 
		 NdPageManager.debug("NdBroadCastReceiver/onPause","OK");
		 
		
	}
	
	 
	@Override 
	public void onReceive(Context context, Intent intent) 
	{ 		
	
		NdPageManager.debug("NdBroadCastReceiver/onReceive","intent:"+intent);
	
		/** Checking if phone is restarted so that we can start the NdService again*/
		
		if(intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") )
		{
			// Any failure during start-up is only logged, so onReceive still returns normally
			// after boot.
			try
			{
				/**Initiliaze the application, so all the objects are initialized */
				NdAndroidPhone.setContext(context, false);
				/** Starting NdService*/
				context.startService(new Intent(context, NdService.class));    
				/**Starting autorotate in the background*/
				NdAndroidPhone.startAutoRotateInBackground(); 
				
			} 
			catch (Exception e)
			{
				Log.d("Error","Error " + e.getMessage());
			}
		}    
		
    	/** If its off and user unlocks the phone, ACTION_USER_PRESENT IS raised, and its time we can set the wallPaper before the user sees it.*/
		if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
    	{   
    		
    		NdPageManager.debug("NdBroadCastReceiver/onReceive","ACTION_USER_PRESENT:user unlocked the screen");
        	NdAutoWallPaper.debug("NdBroadCastReceiver/onReceive","NdAutoWallPaper.is_wallpaper_set:"+NdAutoWallPaper.is_wallpaper_set);
        	
        	// The flag is false when an earlier rotation could not set the wallpaper while the
        	// screen was locked.
        	if(!NdAutoWallPaper.is_wallpaper_set)
        	{
        		NdAutoWallPaper.debug("NdBroadCastReceiver/onReceive","wallpaper was not set due to screen lock.So setting:");
        		NdImageStore store = NdAutoWallPaper.getCurrentImageStore();
        		// A store needs more than one image, so a store holding exactly one image leaves
        		// the wallpaper and the flag unchanged.
        		if(store != null && store.getCurrentImageList().size()>1)
        		{
        			// Storing the result means a later unlock retries only if this attempt also
        			// failed.
        			NdAutoWallPaper.is_wallpaper_set = NdAutoWallPaper.setNextWallPaper(); 
        		}
        	}
        	
    	}	
		
		NetworkInfo infoWifi = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		// Network info is checked for every action, not only connectivity changes, so any intent
		// carrying this extra takes this path.
		if( infoWifi != null) {
			
			NdPageManager.debug("NdBroadCastReceiver/onReceive","NETWORK INFO RECEIVED:"+infoWifi);
			NdPageManager.debug("NdBroadCastReceiver/onReceive","MainActivity.counter:"+MainActivity.counter);
			NdPageManager.debug("NdBroadCastReceiver/onReceive","mobile_connect_rem:"+NdSettings.getMobileDataReminder());
			
			String type= null;
			// A type is recorded only when the reported network is connected; other type names, or
			// a disconnected network, leave it null.
			if(infoWifi.getTypeName().equalsIgnoreCase("WIFI"))
			{
				if(infoWifi.isConnected())
				{
					type = "WIFI";
				}

			}
			else if(infoWifi !=null && infoWifi.getTypeName().equalsIgnoreCase("MOBILE"))
			{
				if(infoWifi.isConnected())
				{
					type = "MOBILE";
				}
			}
			
			// The network reported may be one that went down while another stays connected.
			if(type==null)
			{
				type = NdPageManager.getInstance().haveNetworkConnection();
			}
			NdPageManager.debug("NdBroadCastReceiver/onReceive","Type:"+type);
			if(type!=null)
			{
				if(type.equals("WIFI"))
				{
					NdPageManager.debug("NdBroadCastReceiver/onReceive","WIFI IS AVAILABLE SO CONNECTING");
					// Wi-Fi loads the current page at once, with no confirmation.
					NdPageManager.getInstance().getPage(NdPageManager.page_id);
				}
				else if(type.equals("MOBILE"))
				{
					NdPageManager.debug("NdBroadCastReceiver/onReceive","MOBILE DATA CONNECTED");
					if(NdSettings.getMobileDataReminder())
					{
						// The mobile-data confirmation is shown only when the setting is on and
						// the counter is not 1.
						if(MainActivity.counter!=1)
						{
							NdPageManager.debug("NdBroadCastReceiver/onReceive","CONFIRM BOX TO ACCEPT MOBILE DATA");
							NdPageManager.getInstance().confirmDataLoad("MOBILE", NdPageManager.page_id);
						}
					}
					
				}

			}
			else
			{
				// A null type after the fallback means no network was found, so the page is told
				// the internet is off and a toast is shown with 10000 as its second argument.
				NdPageManager.debug("NdBroadCastReceiver/onReceive","INTERNET IS TURNED OFF");
				NdWebClient.getPage(NdPageManager.page_id,"INTERNET IS TURNED OFF");
				NdAndroidPhone.showToast(NdAndroidPhone.getContext().getResources().getString(R.string.notify_internet_off), 10000);
			}
			
		}
		
	
   } 
}
