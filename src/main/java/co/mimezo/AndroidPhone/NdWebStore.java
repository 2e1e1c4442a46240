/*
 * Provides one lazily created NdWebStore that builds image and list request URLs and downloads
 * images into the current image store folder. getImageUrl appends the screen size from
 * NdAndroidPhone and a scroll flag from NdSettings. getImageList hands the list URL to an
 * NdAsyncClient driven by the caller's NiAsyncTask. storeBitmapToCache streams a URL to a file,
 * after checking free memory and that the target stays inside the store folder.
 */
package co.mimezo.AndroidPhone;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class NdWebStore extends NdBaseClass
{
  private static NdWebStore _Store;
  private String BASE_URL = "http://www.media-host.example/android";
  private String BASE_URL_IMAGE = "http://images.app-host.example/";
  
  public String getImageUrl(String id)
  {
   	NdAutoWallPaper.debug("NdWebStore/getImageUrl", "NdWebStore/getImageUrl");
	  
   	// t is 2 when scrolling wallpapers are on and 1 otherwise. For example, id 7 on a 720x1280
   	// screen with scrolling on gives download?id=7&w=720&h=1280&t=2 after the image base.
   	String is_scrollable="1";
   	if(NdSettings.getIsScrollable()==true)
   	{
   		is_scrollable="2";
   	}
   	return BASE_URL_IMAGE + "download?id=" + id+ "&w=" + NdAndroidPhone.screenWidth+"&h="+NdAndroidPhone.screenHeight+"&t="+is_scrollable;
  }

  // Fetches the image list for requestId asynchronously
  public void getImageList(String requestId, int TotalItems,final NiAsyncTask processor)
  {
	NdAutoWallPaper.debug("NdWebStore/getImageList", "NdWebStore/getImageList request id"+requestId);
   		
	String ListUrl = BASE_URL+"/getList.php?id=" + requestId+"&nipc="+String.valueOf(TotalItems);
    NdAsyncClient ayncTask = new NdAsyncClient(processor);
    // The processor gets the URL through setParam before the task starts, so it can read it back
    // with getParam("url").
    processor.setParam("url", ListUrl);
    // Both strings go to the task's execute call: the label downLoadImages and the list URL.
    ayncTask.execute(new String[] {"downLoadImages", ListUrl });
  }

  public static NdWebStore getInstance()
  {
	NdAutoWallPaper.debug("NdWebStore/getInstance", "NdWebStore/getInstance");
	  
    // Created on the first call; later calls return the same object.
    if (_Store == null)
      _Store = new NdWebStore();
    return _Store;
  }

  public boolean storeBitmapToCache(String url, String FileName)
  {
 	  boolean is_sucess=false;
	  
 	  try
       {
 	       NdAutoWallPaper.debug("NdWebStore/storeBitmapToCache", "NdWebStore/getFreeMemorySize():"+NdAndroidPhone.getFreeMemorySize());
  	       
 	       if(NdAndroidPhone.getFreeMemorySize() > 2100000)//only if more than about 2MB is free
 	       {
 	    	   NdAutoWallPaper.getCurrentImageStore();
 	    	   String location = NdImageStore.getLocation();
 	    	   File target = new File(location + "/" + FileName);
 	    	   // The canonical path check rejects names such as ../x that resolve outside the
 	    	   // store folder. The IOException is caught below and becomes a false result.
 	    	   if (!isInsideFolder(location, target))
 	    		   throw new IOException("Invalid file name: " + FileName);
 	    	   URL url1 = new URL(url);
 	    	   BufferedInputStream in = new BufferedInputStream(url1.openStream());
 	    	   FileOutputStream fos = null;
 	    	   try {
 	    	   fos = new FileOutputStream(target);
 	    	   BufferedOutputStream out = new BufferedOutputStream(fos, 1024);
 	    	   
 	    	   byte data[] = new byte[1024];
 	    	   int x = 0;
 	    	   
 	    	   // read returns -1 at end of stream, which ends the loop; a read of 0 bytes writes
 	    	   // nothing and the loop continues.
 	    	   while ((x = in.read(data, 0, 1024)) >= 0) 
 	    		   {out.write(data, 0, x);}
 	
 	    	   fos.flush();
 	    	   out.flush();
 	    	   fos.close();
 	    	   out.close();
 	    	   in.close();
 	    	   } catch (IOException e) {
 	    		   target.delete(); // a partly written file would later pass as downloaded
 	    		   throw e;
 	    	   } finally {
 	    		   // closed already unless the download threw
 	    		   in.close();
 	    		   if (fos != null) fos.close();
 	    	   }
 	    	   is_sucess=true;
 	    	   
 	    	   NdAutoWallPaper.getCurrentImageStore();
 	    	   NdPageManager.debug("FILE WRITTEN SUCCESSFULLY", url+">>>>"+NdImageStore.getLocation() + "/" + FileName);
 	    	   return true;		
 	       }
 	       else
 	       {
 	    	   NdAutoWallPaper.debug("NdWebStore/storeBitmapToCache", "LOW MEMORY TO SAVE THE FILE");
 	    	   // Low memory returns false without touching the network, after a toast with
 	    	   // duration 20000.
 	    	   NdAndroidPhone.showToast("You have low memory.Free some memory and try agian",20000);
 	    	   
 	    	   return false;
 	       }
           
       	}
       catch(Exception ex)
       {
       	// Any failure, including a malformed URL or a network error, is logged and reported as
       	// false instead of being thrown.
       	Log.e("FILE WRITING ERROR", "ex:"+ex+",message:"+ex.getMessage()+",CAUSE:"+ex.getCause()+",CODE:"+ex.hashCode());
       	return false;
       }
  } 

  private static boolean isInsideFolder(String folder, File file) throws IOException
  {
	  // Appending the separator stops a sibling folder that shares the prefix from passing the
	  // startsWith test, for example /store2/x against base /store.
	  String base = new File(folder + "/").getCanonicalPath();
	  if (!base.endsWith(File.separator))
		  base = base + File.separator;
	  return file.getCanonicalPath().startsWith(base);
  }
 }
