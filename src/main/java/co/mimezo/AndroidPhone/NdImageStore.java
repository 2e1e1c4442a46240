/*
 * Keeps an ordered list of wallpaper images for one store, together with a rotation cursor. The
 * store saves itself by Java serialization to a file named by its ID, and restores itself from
 * that file. refresh first tries wakeup and fetches from the network only when nothing was
 * restored. The fetch goes through an async task handed to NdWebStore: the task reads a JSON list,
 * refreshes each image, then swaps in the new list, makes the store current in NdAutoWallPaper and
 * saves it. The request-string constructor builds the ID from an MD5 of the request, so the same
 * request always maps to the same file.
 */
package co.mimezo.AndroidPhone;

import android.os.Environment;

import co.mimezo.wallery.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NdImageStore implements Serializable
{
	/**
	 * Files written under this UID read back in wakeup; changing it makes existing store files
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -6186021744519405551L;
	/**
	 * ImageCount starts at 5 and is sent to NdWebStore as the requested count; getNextImage later
	 * overwrites it with the list size.
	 */
	private int ImageStoreType, ImageCount;
	/**
	 * As a static field it is not serialized; once computed it is cached for every store.
	 */
	private static String LocalPath = null;
	private String ID,storeRequestString;
	/**
	 * currentIndex is the image most recently handed out, and nextImageIndex is the one
	 * getNextImage will try next.
	 */
	private int currentIndex,nextImageIndex;
	private List<NdWallPaperImage> CurrentImageList;
	public static int runningThreads;
	
	/**
	 * The ID is used as given and the request string stays null.
	 */
	public NdImageStore(int ImageStoreType,String imageStoreID)
	{
		this.ImageStoreType = ImageStoreType;
		this.ImageCount = 5;
		this.ID = "";
		this.currentIndex = 0;
		this.nextImageIndex = 0;
		this.ID = imageStoreID;
		this.CurrentImageList = new ArrayList<NdWallPaperImage>();
	}
	
	/**
	 * The ID is the lowercase hex of the MD5 of the request's UTF-8 bytes, 32 characters long; a
	 * null or empty request gets "UNNAMED".
	 */
	public NdImageStore(String RequestString) {
		this.storeRequestString = RequestString;
		this.ImageStoreType = 2;
		this.ImageCount = 5;
		this.ID = "";
		this.currentIndex = 0;
		this.nextImageIndex = 0;
		if(RequestString != null && (RequestString.length() != 0)) {
			// If hashing throws, the digest stays empty and the ID becomes an empty hex string.
			byte[] thedigest = new byte[0];
			MessageDigest md;
			try {
				byte[] bytesOfMessage = RequestString.getBytes("UTF-8");
				md = MessageDigest.getInstance("MD5");
				thedigest = md.digest(bytesOfMessage);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			ID = toHexString(thedigest);
		} else {
			ID = "UNNAMED";
		}
		this.CurrentImageList = new ArrayList<NdWallPaperImage>();
		
		NdAutoWallPaper.debug("NdImageStore/constructor", "storeRequestString:" + this.storeRequestString);
	}
	
	public void setRequestString(String RequestString ) {
		this.storeRequestString = RequestString;
	}
	
	public String getRequestString() {
		return this.storeRequestString;
	}
	
	public List<NdWallPaperImage> getCurrentImageList() {
		return this.CurrentImageList;
	}
	
	/**
	 * Hashes the same way as the constructor; if hashing throws, it falls back to the message with
	 * runs of non-alphanumerics removed, so "a b/c" becomes "abc".
	 */
	public static String getIDDigest(String msg) {
		MessageDigest md;
		try {
			byte[] bytesOfMessage = msg.getBytes("UTF-8");
			md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytesOfMessage);
			return toHexString(thedigest);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return msg.replaceAll("[^0-9a-zA-Z]+", "");
	}
	
	 // Unsigned byte mask.
	private static final int BYTE_MSK = 0xff;

	 // Mask for a hex digit in a byte.
	private static final int HEX_DIGIT_MASK = 0xf;

	private static final String HEX_DIGITS = "0123456789abcdef";

	 // Number of bits in a hex digit.
	private static final int HEX_DIGIT_BITS = 4;
	 
	/**
	 * Writes each byte as two hex digits, high nibble first: byte -1 masks to 255 and gives "ff",
	 * byte 10 gives "0a"; hexD works out to ceil(log 256 / log 16) = 2 and only sizes the builder.
	 */
	private static String toHexString(byte[] byteArray)
	 {
	 // Number of hex digits per byte. Needed to create a fixed-width
	 // string that can represent each byte value in byteArray.
	 final int hexD = (int) Math.ceil( Math.log(BYTE_MSK + 1) /
	 Math.log(1 << HEX_DIGIT_BITS) );
	 StringBuilder sb = new StringBuilder(byteArray.length * hexD);
	 for (int i = 0; i < byteArray.length; i++) {
	 int b = BYTE_MSK & byteArray[i];
	 sb.append(HEX_DIGITS.charAt(b >>> HEX_DIGIT_BITS))
	 .append(HEX_DIGITS.charAt(b & HEX_DIGIT_MASK));
	 }
	 return sb.toString();
	 }

	private static byte[] getByteData(String data) {
		byte[] thedigest = new byte[0];
		MessageDigest md;
		try {
			byte[] bytesOfMessage = data.getBytes("UTF-8");
			md = MessageDigest.getInstance("MD5");
			thedigest = md.digest(bytesOfMessage);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return thedigest;
	}
	
	/**
	 * Returns true on every path, so the result does not say whether anything was downloaded.
	 * Restored data takes priority, and a non-empty list read back by wakeup skips the network
	 * entirely.
	 */
	public boolean refresh()
	{
		try {
			wakeup();
			if(CurrentImageList != null && CurrentImageList.size() > 0) {
				NdAutoWallPaper.debug("No need to download, data already available");
				return true;
			}
		} catch (Exception e) {
			NdAutoWallPaper.debug("Wakeup failed" + e.getMessage());
		}
		NdAutoWallPaper.debug("NdImageStore/refresh", "NdImageStore/refresh");
		NiAsyncTask imageDownLoader;
		NdAutoWallPaper.debug("Initiliazing imagedownloader async");
		// Params carries "imageStore", set below, and "url", which asyncExecute reads but this
		// method never sets; the URL has to be in place before the task runs.
		imageDownLoader = new NiAsyncTask()
		{
			private List<String> ImageList;
			private HashMap<String, Object> Params = new HashMap<String, Object>();
			List<NdWallPaperImage> newWallpaperImages = new ArrayList<NdWallPaperImage>();
			
			public Object getParam(String key) {
				return Params.get(key); 
			}
			
			public void setParam(String key, Object valueObj) {
				Params.put(key, valueObj);
			}
			
			// Replaces the list with the downloaded images even when none succeeded, makes the
			// stored "imageStore" the current store and writes it to disk.
			public void PostExecute() {
				NdAutoWallPaper.debug("NdImageStore/imageDownLoader/run()", "");
				if(newWallpaperImages != null)
				{
					NdImageStore.this.CurrentImageList = newWallpaperImages;
					NdAutoWallPaper.CurrentImageStore = (NdImageStore) getParam("imageStore");
				}
				NdAutoWallPaper.debug("NdImageStore/refresh", "CurrentImageList:" + NdImageStore.this.CurrentImageList);
				NdAutoWallPaper.debug("NdImageStore/tryToPErsistr","Hybernating:");
				NdImageStore nis = (NdImageStore) getParam("imageStore");
				nis.hibernate();
			}
			
			public Object asyncExecute() {
				NdAutoWallPaper.debug("NdImageStore/imageDownLoader/asyncExecute()", "");
				NdAutoWallPaper.debug("NdImageStore/downLoadImageList", "url:"+getParam("url"));
				ImageList = new ArrayList<String>();
				// If the request fails this default stays, it has no "list" key, and getJSONArray
				// throws, so the task returns null.
				String jsonResponseText = "{\"Error\":\"Server Error\"}";
		        HttpClient Client = new DefaultHttpClient();
		        ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        JSONObject ListObject = null;
		        JSONArray ImageArray = null;
				try {
					HttpGet httpget = new HttpGet(new URI((String)getParam("url")));
					jsonResponseText = Client.execute(httpget, responseHandler);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				 try {
					ListObject = new JSONObject(jsonResponseText);
					ImageArray = ListObject.getJSONArray("list");
					JSONObject o;
					// The loop is bounded by the server's "count" rather than the array length; a
					// count larger than the array makes get throw JSONException, and the task
					// returns null.
					for(int i = 0; i < ListObject.getInt("count");i++) {
						o = (JSONObject) ImageArray.get(i);
						ImageList.add(o.getString("id") + ":" + o.getString("name"));
					}
				 } catch (JSONException e) {
					 e.printStackTrace();
					 return null;
				 }
				// Each entry is "id:name"; images that fail to refresh are skipped
				Iterator<String> iterator = ImageList.iterator();
				while (iterator.hasNext()) {
					String imageId = iterator.next();
					try {
						NdAutoWallPaper.debug("NdImageStore/imageUpdater/asyncExecute()","idObj:"+imageId);
						// Only the first two colon-separated parts are used, so with "7:sky:blue"
						// the name becomes "sky".
						String idname[] = imageId.split(":");
						NdWallPaperImage temp = new NdWallPaperImage(idname[0], null, idname[1]);
						if(temp.refresh(true)) {
							// Every image kept shares the one folder from getLocation.
							temp.localPath = NdImageStore.getLocation();
							newWallpaperImages.add(temp);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Returns the raw "id:name" strings; the image objects reach the store only
				// through PostExecute.
				return ImageList;
			}
		};
		imageDownLoader.setParam("imageStore", this);
		// The count passed is ImageCount, which is 5 unless getNextImage has replaced it with the
		// list size.
		NdWebStore.getInstance().getImageList(storeRequestString,ImageCount, imageDownLoader);
		return true;
	}
	/**
	 * The folder is named after the app_name string and sits at the external storage root when it
	 * is mounted, or else in the app cache directory. It is created if missing and then cached, so
	 * later calls ignore changes in mount state.
	 */
	public static String getLocation()
	{
		NdAutoWallPaper.debug("NdImageStore/getLocation", "NdImageStore/getLocation");
		if(LocalPath != null)
		{
			
			return LocalPath; 
		}
		File cacheDir;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(),"");
		} else {
			cacheDir = NdAndroidPhone.getContext().getCacheDir();
		}
		cacheDir = new File(cacheDir,NdAndroidPhone.getContext().getString(R.string.app_name));
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		} 
		LocalPath = cacheDir.getAbsolutePath();
		NdAutoWallPaper.debug("NdImageStore/getLocation", "LocalPath:"+LocalPath);
		return LocalPath;
	}
	

	/**
	 * Advances the cursor with wrap-around. With 3 images and nextImageIndex 3, both indices reset
	 * to 0, image 0 is returned and nextImageIndex becomes 1. An empty list returns null and
	 * leaves both indices at 0.
	 */
	public NdWallPaperImage getNextImage()
	{
		NdAutoWallPaper.debug("NdImageStore/getNextImage","####currentIndex:"+currentIndex);
		NdAutoWallPaper.debug("NdImageStore/getNextImage","####nextImageIndex:"+nextImageIndex);
		NdWallPaperImage nextImage = null;
		this.ImageCount = this.CurrentImageList.size();
		currentIndex = nextImageIndex;
		
		NdAutoWallPaper.debug("NdImageStore/getNextImage","####currentIndex after:"+currentIndex);
		NdAutoWallPaper.debug("NdImageStore/getNextImage","####ImageCount:"+ImageCount);
		if(this.currentIndex >= this.ImageCount) {
			currentIndex = 0;
			nextImageIndex = 0;
		}
		
		if(this.CurrentImageList.size() > this.currentIndex) {
			nextImage = this.CurrentImageList.get(this.currentIndex);
			this.nextImageIndex++;
		}
		return nextImage;
	}
	
	/**
	 * Serializes the whole store to wpstores/<ID> under the location folder, replacing any earlier
	 * file; IO errors are only logged, and the caller is not told.
	 */
	public void hibernate()
	{
		NdAutoWallPaper.debug("NdImageStore/hibernate", "hibernate - init");
		File location = new File(NdImageStore.getLocation(), "/wpstores");
		if(!location.exists()) {
			location.mkdirs();
		}
			FileOutputStream fileOut = null;
			try {
				fileOut = new FileOutputStream(location.getAbsolutePath() + "/" + ID);
				NdAutoWallPaper.debug("NdImageStore/hibernate", "file: " + location.getAbsolutePath() + "/" + ID);
	            ObjectOutputStream out = new ObjectOutputStream(fileOut);
	            out.writeObject(this);
	            out.close();
	            NdAutoWallPaper.debug("NdImageStore/hibernate", "Done");
			} catch (IOException e) {
				NdAutoWallPaper.debug("Some error occured while hibernating.. " +e.toString());
				e.printStackTrace();
			} finally {
				// out.close() has closed it already unless writing threw
				try { if (fileOut != null) fileOut.close(); } catch (IOException e) {}
			}
	}

	public String getstoreRequestString() {
		return this.storeRequestString;
	}
	
	/**
	 * Reads wpstores/<ID> and copies the list, count, request string, ID and both indices into
	 * this store; ImageStoreType is not copied. A missing file or any read error returns early and
	 * leaves every field unchanged.
	 */
	public void wakeup()
	{
		NdImageStore obj;
		FileInputStream fileIn = null;
		try {
			File location = new File(NdImageStore.getLocation(), "/wpstores");
			NdAutoWallPaper.debug("NdImageStore/wakeup", "file: " + location.getAbsolutePath() + "/" + ID);
	        fileIn = new FileInputStream(location.getAbsolutePath() + "/" + ID);
	        // Only classes accepted by isStoredClass are resolved, and proxy classes are always
	        // refused; a refusal throws InvalidClassException, which the IOException handler below
	        // catches.
	        ObjectInputStream in = new ObjectInputStream(fileIn) {
	        	@Override
	        	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	        		if (!isStoredClass(desc.getName())) {
	        			throw new InvalidClassException(desc.getName(), "Unexpected class in image store");
	        		}
	        		return super.resolveClass(desc);
	        	}
	        	@Override
	        	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
	        		throw new InvalidClassException("Unexpected proxy class in image store");
	        	}
	        };
	        obj = (NdImageStore) in.readObject();
	        in.close();
	        fileIn.close();
	        NdAutoWallPaper.debug("NdImageStore/wakeup", "restore success, now mapping vars..");
		} catch (IOException i) {
			i.printStackTrace();
			return;
		} catch (Exception c) {
			NdAutoWallPaper.debug("Some error occured while deserializing.. " +c.toString());
			c.printStackTrace();
			return;
		} finally {
			// closed already unless reading threw
			try { if (fileIn != null) fileIn.close(); } catch (IOException e) {}
		}
        // These assignments run only after a successful read, so a failed restore never leaves the
        // store half updated.
        this.CurrentImageList = obj.CurrentImageList;
        this.ImageCount = obj.ImageCount;
        this.storeRequestString = obj.storeRequestString;
        this.ID = obj.ID;
        this.currentIndex = obj.currentIndex;
        this.nextImageIndex = obj.nextImageIndex;
        NdAutoWallPaper.debug("NdImageStore/wakeup", "All done, good to go..");
	}
	
	/**
	 * Strips leading '[' from array names: a primitive array such as "[I" is left with one
	 * character and is accepted, and "[Ljava.lang.String;" is reduced to java.lang.String. Beyond
	 * that it accepts co.mimezo classes and classes directly in java.lang or java.util;
	 * java.util.concurrent classes are refused because their package differs.
	 */
	private static boolean isStoredClass(String name) {
		String n = name;
		boolean array = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array) {
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		if (n.startsWith("co.mimezo.")) {
			return true;
		}
		int dot = n.lastIndexOf('.');
		String pkg = dot < 0 ? "" : n.substring(0, dot);
		return pkg.equals("java.lang") || pkg.equals("java.util");
	}
	
	/**
	 * Clears the list in place without resetting the indices or saving the store.
	 */
	boolean resetImageStore() {
		this.CurrentImageList.clear();
		return true;
	}
	
	boolean addImage(NdWallPaperImage img) {
		try {
			this.CurrentImageList.add(img);
		} catch(Exception e) {
			return false;
		}
		return true;
	}
	public void appendImageList(List<NdWallPaperImage> images) {
		try {
			this.CurrentImageList.addAll(images);
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Takes an image ID, not a position, and edits and saves NdAutoWallPaper's current store. An
	 * unknown ID makes getImageIndex return null, parseInt throws, and the method returns false.
	 */
	boolean removeImage(String index) {
		try {
			NdAutoWallPaper.debug("NdImageStore/removeImage", "<<CurrentImageList index ("+index+") before:" +NdAutoWallPaper.getCurrentImageStore().CurrentImageList);
			int remov_index = Integer.parseInt(getImageIndex(index));
			NdAutoWallPaper.getCurrentImageStore().CurrentImageList.remove(remov_index);
			NdAutoWallPaper.getCurrentImageStore().hibernate();
			NdAutoWallPaper.debug("NdImageStore/removeImage", "<<CurrentImageList after:" +NdAutoWallPaper.getCurrentImageStore().CurrentImageList);
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns the position, as a string, of the last image whose ID matches, or null when none
	 * matches.
	 */
	String getImageIndex(String id) {
		String img_index = null;
		for (int i = 0; i < NdAutoWallPaper.getCurrentImageStore().CurrentImageList.size(); i++) {
			NdWallPaperImage im = CurrentImageList.get(i);
				NdAutoWallPaper.debug("NdImageStore/getImageIndex", "<<im:" +im+",im.getImageId:"+im.getImageId()+",id:"+id);
				String imId = im.getImageId();
				if (imId.equals(id)) {
					NdAutoWallPaper.debug("NdImageStore/getImageIndex", "<<GOT A MATCH:" + String.valueOf(i));
					img_index = String.valueOf(i);
				}
		}
		NdAutoWallPaper.debug("NdImageStore/getImageIndex", "<<img_index:" +img_index);
		return img_index;
	}
	
	public int imageListlength() {
		try {
			return this.CurrentImageList.size();
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	NdWallPaperImage getCurrentImage(int index) {
		try {
			NdAutoWallPaper.debug("NdImageStore/getCurrentImage", "CurrentImageList:" + CurrentImageList);
			return this.CurrentImageList.get(index);
		} catch (Exception e) {
			return null;
		}
	}
	
	String getCurrentImageLocalPath(int index) {
			return this.ID;
	}

	public int getCurrentIndex()
	{
		NdPageManager.debug("NdImageStore/getCurrentIndex","currentIndex:" +currentIndex);
		return currentIndex;
	}
	
	/**
	 * Sets both indices, so the next getNextImage returns the image at this index: after
	 * setCurrentIndex(2) with more than two images, getNextImage returns image 2 and moves
	 * nextImageIndex to 3.
	 */
	public void setCurrentIndex(int index)
	{
		NdPageManager.debug("NdImageStore/setCurrentIndex","index:" +index);
		this.currentIndex = index;
		this.nextImageIndex = index;
	}
	
}
