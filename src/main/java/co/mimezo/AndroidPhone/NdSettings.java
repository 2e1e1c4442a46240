/*
 * Reads and writes app preferences through two stores. Read and Write use the default
 * SharedPreferences, with a type tag choosing string or boolean access. The typed getters and
 * setters all use the private "WalleryInfo" file obtained from NdAndroidPhone.getContext(). Each
 * setter calls commit, which writes synchronously, so a following getter in the same process sees
 * the new value. getSettings returns a fixed value for one key.
 */
package co.mimezo.AndroidPhone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NdSettings extends NdBaseClass
{
	/**
	 * Returns stored values as text: a missing string key yields an empty string and a missing
	 * boolean key yields "true". When neither type branch is taken, the result is null.
	 */
	public static String Read(Context context,String name,String type)
	{
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);		
		if(type == "String")
			return settings.getString(name, "");
		if(type == "boolean")
			return String.valueOf(settings.getBoolean(name, true));
		
		return null;
	}
	
	/**
	 * The value always arrives as text. For the boolean type, Boolean.valueOf turns anything other
	 * than a case-insensitive "true", null included, into false. Commit runs even if no branch
	 * matched, and then it writes nothing.
	 */
	public static void Write(Context context,String name,String value,String type)
	{
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		
		if(type == "String")
		{
			editor.putString(name,value);
		}
		if(type == "boolean")
		{
			editor.putBoolean(name,Boolean.valueOf(value));
		}
		editor.commit();
	}

	// returns 3600 by default
	    public static long getChangeInterval() {
	    	SharedPreferences s = NdAndroidPhone.getContext().getSharedPreferences("WalleryInfo", Context.MODE_PRIVATE);
			return s.getLong("changing_frequency", 3600);
	    }
	    
	    /**
	     * Overwrites the value getChangeInterval reads, with no range check, so zero or negative
	     * values are stored as given.
	     */
	    public static void setChangeInterval(long frequency) {
	            SharedPreferences settings = NdAndroidPhone.getContext().getSharedPreferences("WalleryInfo", Context.MODE_PRIVATE);
	            settings.edit().putLong("changing_frequency", frequency).commit();
	    }
	
	public static boolean getIsAutoRotate() 
	{
      SharedPreferences settings = NdAndroidPhone.getContext().getSharedPreferences("WalleryInfo", Context.MODE_PRIVATE);
      // Auto-rotate counts as on until something is stored under is_auto_rotate.
      return settings.getBoolean("is_auto_rotate", true);
	}

	public static void setAutoRotate(boolean isAutoRotate) 
	{
      SharedPreferences settings = NdAndroidPhone.getContext().getSharedPreferences("WalleryInfo", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean("is_auto_rotate", isAutoRotate);
      editor.commit();
	}

	// This is required for the reminder to use mobile data
	public static boolean getMobileDataReminder() 
	{

	SharedPreferences settings = NdAndroidPhone.getContext().getSharedPreferences("WalleryInfo", Context.MODE_PRIVATE);
      return settings.getBoolean("mobile_data_rem", true);
	}

	public static void setMobileDataReminder(boolean reminder) 
	{
		SharedPreferences settings = NdAndroidPhone.getContext().getSharedPreferences("WalleryInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("mobile_data_rem", reminder);
			editor.commit();
    }
	
	
	//SCROLLING WALLPAPER SETTINGS
	
	  public static boolean getIsScrollable() 
	  {
	      SharedPreferences settings = NdAndroidPhone.getContext().getSharedPreferences("WalleryInfo", Context.MODE_PRIVATE);
	      // Defaults to true. NdWebStore.getImageUrl reads this to pick the t parameter of each
	      // image request: 2 when true, 1 otherwise.
	      return settings.getBoolean("is_scrollable", true);
	  }

	  public static void setIsScrollable(boolean scroll)
	  {
       SharedPreferences settings = NdAndroidPhone.getContext().getSharedPreferences("WalleryInfo", Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = settings.edit();
       editor.putBoolean("is_scrollable", scroll);
       editor.commit();
	  }
	  //end of Scrolling wallpapers settings
	  
	  public static String getSettings(String Settings)
	  {
		  NdAutoWallPaper.debug("NdSettings/getSettings", "NdSettings/getSettings");
		  
		  // Only the key CurrentImageStore yields a value, the fixed string 1340; any other key
		  // gives null.
		  if(Settings == "CurrentImageStore")
		        return "1340";	
		  
		  return null;	
	  }
}
