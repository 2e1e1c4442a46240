/*
 * Bridges JavaScript in the app's WebView pages (NdLocalClient registers it as "Android") to
 * native actions. It handles page navigation through NdPageManager, settings through NdSettings,
 * and wallpaper changes through the shared image store from NdAutoWallPaper. Query methods either
 * return a JSON string or pass it to the page by building a JavaScript call string for
 * NdWebClient.executeCallback. Wallpaper downloads run as an NiAsyncTask through NdAsyncClient:
 * asyncExecute fills a scratch NdImageStore, then PostExecute merges it into the current store,
 * persists it with hibernate and updates notifications and toasts. Settings that affect timing
 * stop the wallpaper timer and reschedule it with ScheduleWallPaperUpdate(1,true).
 */
package co.mimezo.AndroidPhone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import co.mimezo.wallery.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NdJSInterface extends NdBaseClass {

	/**
	 * Activity given at construction; only reloadPage and turnOnWifi use it, while the other
	 * methods reach the activity through NdPageManager.
	 */
	Activity activity;
	/**
	 * Static so the notifier created in setMultipleWallPaper stays reachable from that task's
	 * PostExecute; each call replaces it, and the failure path sets it to null.
	 */
	public static NdNotificationManager myNotifier;

	public NdJSInterface(Activity currentActivity) {
		NdPageManager.debug("NdJSInterface/constructor","NdJSInterface/constructor");
		activity = currentActivity;
	}

	public void reloadPage(String page_id) {
		NdPageManager.debug("NdJSInterface/relaodPage","page_id:"+page_id);
		// Builds a new NdPageManager bound to this activity instead of using
		// NdPageManager.getInstance() as the open* methods do.
		NdPageManager page_mngr= new NdPageManager(NdJSInterface.this.activity);
		page_mngr.getPage(page_id);
	}

	public void openConnection(String type) {
		NdPageManager.debug("NdJSInterface/openConnection","type:"+type);
		// WIFI and MOBILE both open the wireless settings screen and then reload HOME_MENU; any
		// other type does nothing, and a null type throws NullPointerException from equals.
		if(type.equals("WIFI")){
			turnOnWifi();	
			reloadPage("HOME_MENU");
		}
		else if(type.equals("MOBILE")){
			turnOnWifi();
			reloadPage("HOME_MENU");
		}
	}


	public void openNowShowing(){
		NdPageManager myPage=NdPageManager.getInstance();
		myPage.getPage("NOW_SHOWING");
	}

	private void turnOnWifi() {
		NdPageManager.debug("NdJSInterface/turnOnWifi","OK");
		// Only opens the system wireless settings screen; the connection itself is switched by the
		// user there.
		activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	/**
	 * Returns a JSON array string with one object per stored image whose file exists, each holding
	 * path, id, folder, name and current, which is 1 only for the image at the store's current
	 * index and 0 otherwise.
	 */
	public String getNowShowing(){
		NdPageManager.debug("NdJSInterface/openNowShowing","OK");
		List<NdWallPaperImage> CurrentImageList=NdAutoWallPaper.getCurrentImageStore().getCurrentImageList();
		NdPageManager.debug("NdJSInterface/openNowShowing","CurrentImageList:"+CurrentImageList);
		NdWallPaperImage im;
		String im_path;
		String folder;
		String name;
		String im_id;
		JSONArray imagelist = new JSONArray();	
		JSONObject jImage;
		
		for(int i=0 ;i<CurrentImageList.size();i++){
			im=CurrentImageList.get(i);
			NdPageManager.debug("NdJSInterface/openNowShowing","String Path:"+im.getAbsolutePath());
			im_path=im.getAbsolutePath();
			// For /sdcard/Wallery/a.jpg, lastIndexOf finds the final slash, so folder becomes
			// /sdcard/Wallery and name becomes a.jpg.
			folder=im_path.substring(0, im_path.lastIndexOf("/"));
			name=im_path.substring(im_path.lastIndexOf("/")+1);
			//skip images that no longer exist
			if(NdAndroidPhone.checkIfFileExist(name)){
				
				im_id=im.getImageId();
				// A JSONException while building one object only drops that image; the loop moves
				// on to the next.
				try {

					jImage=new JSONObject();

					jImage.put("path", im_path);
					jImage.put("id", im_id);
					jImage.put("folder", folder);
					jImage.put("name", name);
					jImage.put("current",0);
					NdPageManager.debug("NdJSInterface/openNowShowing","im_id:"+im_id+",path:"+im_path+":currentIndex:"+String.valueOf(NdAutoWallPaper.getCurrentImageStore().getCurrentIndex())+"<<<<<<<:"+NdAutoWallPaper.getCurrentImageStore().getImageIndex(im_id));
					
					// Compared with the loop position i, not the position in imagelist, so the
					// flag stays on the right image even after earlier images were skipped.
					if(NdAutoWallPaper.getCurrentImageStore().getCurrentIndex()==i){
						jImage.put("current",1);
					}
					imagelist.put(jImage);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		NdPageManager.debug("NdJSInterface/openNowShowing","CurrentImageList After removing non existing images:"+CurrentImageList);

		NdPageManager.debug("NdJSInterface/openNowShowing","im_path:"+imagelist);
		return imagelist.toString();
	}

	/**
	 * Stores value under key in the private WalleryInfo preferences; commit writes synchronously
	 * before returning.
	 */
	public void setVariable(String key,String value , String is_permanent){
		
		NdPageManager.debug("NdJSInterface/setVariable", "setVariable"+value);

			SharedPreferences settings = NdAndroidPhone.getContext().getSharedPreferences("WalleryInfo",Context.MODE_PRIVATE);
			settings.edit().putString(key, value).commit();
	}
	
	/**
	 * Returns nothing directly: reads the key (the literal text "null" when absent) and calls the
	 * page's getVariable function, with JSONObject.quote turning the value into a valid JavaScript
	 * string literal.
	 */
	public void getVariable(String key){

		SharedPreferences settings = NdAndroidPhone.getContext().getSharedPreferences("WalleryInfo",Context.MODE_PRIVATE);
		
		NdPageManager.debug("NdJSInterface/getVariable", "getVariable"+settings.getString(key, "null"));

		NdWebClient.executeCallback("getVariable("+JSONObject.quote(settings.getString(key, "null"))+")");
	}
	/**
	 * Boolean.parseBoolean gives true only for "true" in any case; any other text, including null,
	 * stores false.
	 */
	public void updateIsRotate(String val){
		NdPageManager.debug("NdJSInterface/updateIsRotate", "updateIsRotate:"+val);
		NdSettings.setAutoRotate(Boolean.parseBoolean(val));
	}
	public void updateMobileReminder (String val){
		NdPageManager.debug("NdJSInterface/updateMobileReminder", "updateMobileReminder:"+val);
		NdSettings.setMobileDataReminder(Boolean.parseBoolean(val));
	}
	public void updateChangeFrequency (String val){
		NdPageManager.debug("NdJSInterface/updateChangeFrequency", "updateChangeFrequency:"+val);
		// Long.parseLong throws NumberFormatException on non-numeric text, in which case the timer
		// below is left as it was.
		NdSettings.setChangeInterval(Long.parseLong(val));
		
		//reset timer and reschedule timer now
		NdAutoWallPaper.stopTimer();
		NdAutoWallPaper.ScheduleWallPaperUpdate(1,true);
	}

	public void updateIsScrollable (String val){
		NdPageManager.debug("NdJSInterface/updateIsScrollable", "updateIsScrollable:"+val);
		NdSettings.setIsScrollable(Boolean.parseBoolean(val));
	}
	public void populateSettings (){
		// Sends the four settings as single-quoted strings in the order interval, auto-rotate,
		// scrollable, mobile reminder; the page function must take them in that order and parse
		// them itself.
		NdWebClient.executeCallback("populateSettings('"+NdSettings.getChangeInterval()+"','"+NdSettings.getIsAutoRotate()+"','"+NdSettings.getIsScrollable()+"','"+NdSettings.getMobileDataReminder()+"' )");
	}
	/**
	 * Removes the image by id, then compares the page-supplied index with the store's current
	 * index as it stands after removal; on a match the wallpaper timer is stopped and rescheduled.
	 */
	public void removeImage(int im_id ,int index){
		NdAutoWallPaper.getCurrentImageStore().removeImage(String.valueOf(im_id));
		NdPageManager.debug("NdJSInterface/removeImage", "index:"+im_id);
		if(NdAutoWallPaper.getCurrentImageStore().getCurrentIndex()==index){
			NdPageManager.debug("NdJSInterface/removeImage", "changing wallapaer:changing wallapaer");
			NdAutoWallPaper.stopTimer();
			NdAutoWallPaper.ScheduleWallPaperUpdate(1,true);
		}
	}
	/**
	 * A negative Start becomes 0 and a negative count becomes 10, while zero passes through.
	 * Location 2 selects external MediaStore images, and any other value selects internal ones.
	 */
	public String GetImageList(int Location,int Start,int NumberOfItems) {
		if(Start<0) Start=0;
		if(NumberOfItems<0) NumberOfItems=10;
		Uri LocationUri;
		if(Location==2){//External
			LocationUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			NdPageManager.debug("NdJSInterface/GetImageList:","LocationUri:"+LocationUri);
		}
		else{
			LocationUri=MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		}

		JSONObject obj =NdGalleryManager.fetchImages(LocationUri,Start,NumberOfItems);
		return obj.toString();
		
	}
	/**
	 * Callback overload: the JSON text is quoted into a JavaScript string literal, so the named
	 * page function receives a string it must parse.
	 */
	public void GetImageList(int Location,int Start,int NumberOfItems,String callback) {
		NdPageManager.debug("NdJSInterface/GetImageList","GetImageList:Start:"+Start+",location:"+Location+"NumberOfItems:"+NumberOfItems);
		String data = GetImageList(Location,Start,NumberOfItems);
		NdPageManager.debug("NdJSInterface/GetImageList:","GetImageList:"+data);
		NdWebClient.executeCallback(callback+"("+JSONObject.quote(data)+" )");

		
	}
	/**
	 * Same callback pattern as GetImageList, using the list from getNowShowing.
	 */
	public void drawNowShowing(String callback) {
		
		String data = getNowShowing();
		NdPageManager.debug("NdJSInterface/GetImageList:","GetImageList:"+data);
		NdWebClient.executeCallback(callback+"("+JSONObject.quote(data)+" )");
		
	}


	public void openPhoneGallery(){
		NdPageManager myPage=NdPageManager.getInstance();
		myPage.getPage("PHONE_GALLERY");
	}
	public void openHomeMenu(){
		NdPageManager myPage=NdPageManager.getInstance();
		myPage.getPage("HOME_MENU");
	}

	/**
	 * Brings the home screen forward in a new task, then System.exit(0) ends the whole process.
	 */
	public void showDeskTop(){
		NdPageManager.debug("NdJSInterface/showDeskTop:","showDeskTop");

		Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NdPageManager.getActivity().startActivity(startMain);

		System.exit(0);
	}

	public void openSettings(){
		NdPageManager myPage=NdPageManager.getInstance();
		myPage.getPage("SETTINGS");
	}
	public void openHelp(){
		NdPageManager myPage=NdPageManager.getInstance();
		myPage.getPage("HELP");
	}
	public void openAboutUs(){
		NdPageManager myPage=NdPageManager.getInstance();
		myPage.getPage("ABOUT_US");
	}

	/**
	 * Unlike the other open* methods, records WALLERY in NdPageManager.page_id before requesting
	 * the page.
	 */
	public void openWallery(){
		setPageId("WALLERY");
		NdPageManager myPage=NdPageManager.getInstance();
		myPage.getPage("WALLERY");
	}
	public void getResolverVariables(){
		// The NdResolver instance is not kept, so any effect comes from its constructor.
		new NdResolver();
		return;
	}
	public void showLoader(){
		// JavaScript interface calls arrive on a background thread, so the loader view is touched
		// only through runOnUiThread.
		NdPageManager.activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	NdPageManager.showLoader();
		    }
		});
		
	}
	public void showToast(String toast , int time){
		NdAndroidPhone.showToast(toast,time);
	}
	/**
	 * Downloads one image by id and name, appends it to the current store and sets it as wallpaper
	 * at once. Auto-rotate is switched off before the download, and the timer is stopped after a
	 * successful set.
	 */
	public void setWallPaper(String id,String name){
		changeAutoRotate(false);
		NdPageManager.debug("NdJSInterface/setWallPaper", "id:"+id+",Name"+name);
		NdNotificationManager nm=new NdNotificationManager(2); 
		nm.setNotification("Wallery", "Setting wallpaper","ic_notification");
		nm.startNotifyProgress("Wallery", NdAndroidPhone.getContext().getResources().getString(R.string.notify_setting));
		NdAndroidPhone.showToast(NdAndroidPhone.getContext().getResources().getString(R.string.notify_setting), 10000);
		
		// Scratch store for the single download; it is merged into the current store only in
		// PostExecute.
		final NdImageStore ni=new NdImageStore("IMAGE_DOWNLOADER");
		final NdWallPaperImage img=new NdWallPaperImage(id,null,name);
		
		final NiAsyncTask imageDownLoader = new NiAsyncTask(){
			
			// The anonymous task takes no constructor arguments, so its inputs come through this
			// map via setParam; getParam returns null for keys never set.
			private HashMap<String, Object> Params = new HashMap<String ,  Object>(); 
			
			public Object getParam(String key){
				return Params.get(key);
			}

			public void setParam(String key,Object valueObj){
				Params.put(key,valueObj);
			}

			public Object asyncExecute() {
				NdWallPaperImage img=(NdWallPaperImage) getParam("img");
	

				NdPageManager.debug("NdJSInterface/setWallPaper", "img:"+img);
				// Only when refresh(true) returns true is the image added, so a failed download
				// leaves the scratch store empty and PostExecute reports failure.
				if(img.refresh(true)){
					((NdImageStore)getParam("ni")).addImage(img);
				}
				return null;
			}
			public void PostExecute(){
				
				NdImageStore ni=(NdImageStore) getParam("ni");
				NdNotificationManager nm=(NdNotificationManager) getParam("nm");

				NdPageManager.debug("NdJSInterface/setMultipleWallPaper", "imageListlength:"+ni.imageListlength());
				if(ni.imageListlength()>0){
					//schedule wall paper update -- Adding all images and re-schedule wallpaper Update
					NdAutoWallPaper.getCurrentImageStore().appendImageList(ni.getCurrentImageList());
					NdAutoWallPaper.getCurrentImageStore().hibernate();
					//schedule wall paper update -- Now change the wallpaper immideately
					NdWallPaperImage img=(NdWallPaperImage) getParam("img");
					if(img!=null){
						// The scratch store holds at most this one image, so index 0 is the image
						// just downloaded.
						boolean status=NdAndroidPhone.SetWallPaper(ni.getCurrentImage(0));
							if(status){

								nm.stopNotifyProgress("Wallery", NdAndroidPhone.getContext().getResources().getString(R.string.notify_success));
								NdAndroidPhone.showToast(NdAndroidPhone.getContext().getResources().getString(R.string.notify_success), 10000);
								nm.removeNotification();

								NdAutoWallPaper.stopTimer();//reset timer 

							}else{
								
								nm.stopNotifyProgress("Wallery", NdAndroidPhone.getContext().getResources().getString(R.string.notify_failure));
								NdAndroidPhone.showToast(NdAndroidPhone.getContext().getResources().getString(R.string.notify_failure), 10000);
								nm.removeNotification();

						}
					}
				}
				else{
					
					nm.stopNotifyProgress("Wallery", NdAndroidPhone.getContext().getResources().getString(R.string.notify_failure));
					NdAndroidPhone.showToast(NdAndroidPhone.getContext().getResources().getString(R.string.notify_failure), 10000);
					nm.removeNotification();
				}
			}
		};
		// All three params must be set before execute, because asyncExecute and PostExecute cast
		// and use them without null checks.
		imageDownLoader.setParam("ni",ni);
		imageDownLoader.setParam("nm",nm);
		imageDownLoader.setParam("img",img);
		NdAsyncClient ayncTask =  new NdAsyncClient(imageDownLoader);
		ayncTask.execute();
		
	}
	
	private void changeAutoRotate(boolean val){
		NdSettings.setAutoRotate(val);
	}


	public void setPageId(String page_id) {
		NdPageManager.page_id = page_id;
	}

	/**
	 * Makes the image with var_id current and restarts rotation from it. Nothing is downloaded, so
	 * the progress notification is started and finished with success in the same call.
	 */
	public void setWallPaperNowShowing(String var_id, String var_path,String var_image) {
		NdNotificationManager nm=new NdNotificationManager(2); 
		nm.setNotification("Wallery",NdAndroidPhone.getContext().getResources().getString(R.string.notify_setting), "ic_notification");
		nm.startNotifyProgress("Wallery", NdAndroidPhone.getContext().getResources().getString(R.string.notify_setting));
		NdAndroidPhone.showToast(NdAndroidPhone.getContext().getResources().getString(R.string.notify_setting), 10000);
		
		//get the index of image to be changed
		int img_index=Integer.parseInt(NdAutoWallPaper.getCurrentImageStore().getImageIndex(var_id));
		//make this image the current one
		NdAutoWallPaper.getCurrentImageStore().setCurrentIndex(img_index);
		
		changeAutoRotate(true); //switch on auto rotate
		NdAutoWallPaper.stopTimer(); //stop Timer
		NdAutoWallPaper.ScheduleWallPaperUpdate(1,true); // restart the timer so the wallpaper changes from the new index
		
		nm.stopNotifyProgress("Wallery", NdAndroidPhone.getContext().getResources().getString(R.string.notify_success));
		NdAndroidPhone.showToast(NdAndroidPhone.getContext().getResources().getString(R.string.notify_success), 10000);
		nm.removeNotification();

	}
	/**
	 * Expects JSON such as {"count":2,"images":[{"id":..,"name":..},..]}. It is parsed here so
	 * malformed input stops before any task starts, then parsed again from the raw text inside the
	 * task.
	 */
	public void setMultipleWallPaper(String images) {
		changeAutoRotate(true);
		NdPageManager.debug("NdJSInterface/setMultipleWallPaper", "images:"+images);
		myNotifier=new NdNotificationManager(2); 
		myNotifier.setNotification("Wallery", NdAndroidPhone.getContext().getResources().getString(R.string.notify_pleasewait_downloading),"ic_notification");
		myNotifier.startNotifyProgress("Wallery", NdAndroidPhone.getContext().getResources().getString(R.string.notify_pleasewait_downloading));
		NdAndroidPhone.showToast((NdAndroidPhone.getContext().getResources().getString(R.string.notify_pleasewait_downloading)), 10000);
		
		try {
			JSONObject ListObject = new JSONObject(images);

			//validate the input before starting the download
			JSONArray ImageArray = ListObject.getJSONArray("images");
			// Scratch store collecting every image that downloads successfully in this batch.
			final NdImageStore ni=new NdImageStore("IMAGE_DOWNLOADER");
			final NiAsyncTask imageDownLoader = new NiAsyncTask(){

				private HashMap<String, Object> Params = new HashMap<String ,  Object>(); 

				public Object getParam(String key){
					return Params.get(key);
				}

				public void setParam(String key,Object valueObj){
					Params.put(key,valueObj);
				}

				public Object asyncExecute() {
						try {
							JSONObject ListObject = new JSONObject((String) getParam("images"));
							JSONArray ImageArray = ListObject.getJSONArray("images");
							NdWallPaperImage	img =null;
							// runningThreads is set to the declared count before any download
							// begins.
							NdImageStore.runningThreads=ListObject.getInt("count");
							// If count exceeds the array length, ImageArray.get throws
							// JSONException and the remaining downloads are abandoned, but images
							// already added stay in the scratch store.
							for(int i=0;i<ListObject.getInt("count");i++){
								JSONObject o   =(JSONObject) ImageArray.get(i);
								img=new	NdWallPaperImage(o.getString("id"),null,o.getString("name"));
								NdPageManager.debug("NdJSInterface/setMultipleWallPaper", "img:"+img);
								if(img.refresh(true)){
									((NdImageStore)getParam("ni")).addImage(img);
								}
							}


							return null;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return null;
				}
				public void PostExecute(){

					NdImageStore ni=(NdImageStore) getParam("ni");
					NdPageManager.debug("NdJSInterface/setMultipleWallPaper", "imageListlength:"+ni.imageListlength());
					if(ni.imageListlength()>0){


						// The size before appending is the index the first new image will take:
						// with 5 images stored and 3 downloaded, the current index becomes 5, the
						// first new one.
						int img_count= NdAutoWallPaper.getCurrentImageStore().getCurrentImageList().size();	
						
						//added all images
						NdAutoWallPaper.getCurrentImageStore().appendImageList(ni.getCurrentImageList());
						//set current index to the first newly loaded image
						NdAutoWallPaper.getCurrentImageStore().setCurrentIndex(img_count);

					//persist the updated image store
						NdAutoWallPaper.getCurrentImageStore().hibernate();

					NdPageManager.debug("NdJSInterface/setMultipleWallPaper", "img_count:"+img_count);
					NdPageManager.debug("NdJSInterface/setMultipleWallPaper", "CurrentImageStore:"+NdAutoWallPaper.getCurrentImageStore());
					// Rotation then continues in the background from the new current index set
					// above.
					NdAndroidPhone.startAutoRotateInBackground();
					}
					else{
						myNotifier.stopNotifyProgress("Wallery",  NdAndroidPhone.getContext().getResources().getString(R.string.notify_failure));
						myNotifier.removeNotification();NdAndroidPhone.showToast((NdAndroidPhone.getContext().getResources().getString(R.string.notify_failure)), 10000);
						//notify user for no internet connection
						myNotifier=null;
					}
				}
			};
			imageDownLoader.setParam("ni",ni);
			imageDownLoader.setParam("images",images);
			NdAsyncClient ayncTask =  new NdAsyncClient(imageDownLoader);
			ayncTask.execute("downLoadImages");

		} catch (JSONException e) {
			// Invalid JSON or a missing images array ends here with no task started, while the
			// notification and toast shown above remain.
			e.printStackTrace();
		}


	}
}
