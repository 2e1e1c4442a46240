/*
 * Represents one wallpaper image by id, file name and local folder, and downloads it on demand.
 * refresh asks NdWebStore for the image URL and skips the download when NdAndroidPhone reports the
 * file present; otherwise it has NdWebStore cache the file. It then reports the outcome to the
 * page's JavaScript through NdWebClient.executeCallback. getBitMap decodes the cached file from
 * localPath and Name.
 */
package co.mimezo.AndroidPhone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.Serializable;

public class NdWallPaperImage extends NdBaseClass implements Serializable
{	
  public String remotePath = "";
  public String ImageStore = "";
  
  public String CreatedOn = "";
  public int DisplayCount = 0;
  
  public String localPath = "";
  
  private String Id="";
  private String Name="";
  
  public NdWallPaperImage(String pId,String path,String pName)
  {
    Id = pId;
    Name=pName;
	  // A non-empty path is used as given; otherwise the folder comes from the current image store
	  // location.
	  if ((path != null) && (path != "")) 
	  {
      localPath = path;
      return;
    }
    NdAutoWallPaper.getCurrentImageStore();
    localPath = NdImageStore.getLocation();
  }

  public boolean refresh(boolean paramBoolean)
  {
    boolean is_sucess = false;
    
    NdAutoWallPaper.debug("NdWallPaperImage/refresh", "NdWallPaperImage/refresh");
    
    NdWebStore web_store=NdWebStore.getInstance();
    String remotePathNew=web_store.getImageUrl(Id);
    if(NdAndroidPhone.checkIfFileExist(Name)==true)//file present in phone
    {
    	NdAutoWallPaper.debug("NdWallPaperImage/refresh", "FILE ALREADY EXIST IN PHONE.NO NEED TO DOWNLOAD");
    	is_sucess=true;
    }
    else//file not present in phone
    {
    	is_sucess=NdWebStore.getInstance().storeBitmapToCache(remotePathNew,Name);
    }
    
    // remotePath changes only on success, so after a failed download it keeps its previous value,
    // which is empty for a new object.
    if(is_sucess == true)
    {
    	remotePath=remotePathNew;
    }
    
    NdAutoWallPaper.debug("NdWallPaperImage/refresh", "remotePath"+remotePath);
    // On every call the page receives either getDownloadStatus('true') or
    // getDownloadStatus('false').
    NdWebClient.executeCallback("getDownloadStatus('"+is_sucess+"')");
    return is_sucess;
  }

  public void save()
  {
    NdAutoWallPaper.debug("NdWallPaperImage/save", "NdWallPaperImage/save");
  }

  public Bitmap getBitMap()
  {
    
	  NdAutoWallPaper.debug("NdWallPaperImage/getBitMap","NdWallPaperImage/getBitMap");
	  
		   File f=new File(localPath,Name);
		   System.gc();
		   NdAutoWallPaper.debug("NdWallPaperImage/getBitMap", "f.getAbsolutePath():"+f.getAbsolutePath());
		   // decodeFile returns null when the file is missing or cannot be decoded.
		   return BitmapFactory.decodeFile(f.getAbsolutePath());
	  }

  public String getAbsolutePath()
  {
    // For example, localPath /a/b with Name x.jpg gives /a/b/x.jpg.
    return localPath + "/" + Name;
  }

  public String getImageId()
  {
    return Id;
  }

  public String toString()
  {
    return getClass().getName() + "(" + Id + ":" + Name + ")";
  }
}
