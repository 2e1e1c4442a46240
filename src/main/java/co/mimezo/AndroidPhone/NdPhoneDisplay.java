/*
 * Each SetWallPaper overload, taking a URL, a path string or a Bitmap, only writes a debug line
 * naming its argument kind; none of them changes the wallpaper.
 */
package co.mimezo.AndroidPhone;

import android.graphics.Bitmap;

import java.net.URL;

public class NdPhoneDisplay extends NdBaseClass
{
	public NdPhoneDisplay()
	{
		
	}
	public void SetWallPaper(URL ImageUrl)
	{
		NdAutoWallPaper.debug("NdPhoneDisplay/SetWallPaper", "from ImageUrl");
		
	}
	public void SetWallPaper(String ImagePath)
	{
		NdAutoWallPaper.debug("NdPhoneDisplay/SetWallPaper", "from ImagePath");
		
	}
	public void SetWallPaper(Bitmap image)
	{
		NdAutoWallPaper.debug("NdPhoneDisplay/SetWallPaper", "from bitmap");
		
	}
	
}
