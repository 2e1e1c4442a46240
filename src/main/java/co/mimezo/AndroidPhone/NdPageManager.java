/*
 * Holds the current Activity and page id in static fields that other classes read, and routes page
 * loads to NdWebClient tagged with a reason code. getPage runs on the UI thread, checks for a
 * connected Wi-Fi or mobile network, and passes INTERNET_ENABLED or NO_INTERNET_ENABLED.
 * confirmDataLoad asks the user before loading over mobile data. Other helpers show or hide the
 * loader WebView, map a URL to a page id, and clear WebView history on the home page. One more
 * appends log text to a size-capped private file. An instance must be constructed before the
 * static helpers, since they read activity.
 */
package co.mimezo.AndroidPhone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import co.mimezo.wallery.MainActivity;
import co.mimezo.wallery.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class NdPageManager extends NdBaseClass {

	/**
	 * Set by getPage, setPageId and searchAndSetPageId; read by showLoader and by the dialog
	 * callbacks in confirmDataLoad.
	 */
	public static String page_id = "";
	/**
	 * Static, so each new instance replaces it for every caller; getActivity returns null until
	 * the first construction.
	 */
	public static Activity activity;
	Context mContext;

	public NdPageManager(Activity newActivity) {
		activity = newActivity;
		this.mContext = activity.getApplicationContext();
	}

	public static Activity getActivity() {
		return activity;
	}



	public void getPage(final String pageId) {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MainActivity.counter = MainActivity.counter+1;
				page_id = pageId;
				NdPageManager.debug("NdPageManager/getPage", page_id);
				NdPageManager.debug("NdPageManager/getPage", "haveNetworkConnection():" + haveNetworkConnection());
				String networkType = haveNetworkConnection();
				// Any connected Wi-Fi or mobile network counts as internet; the type itself is not
				// passed on.
				if (networkType != null) {
					String reasoncode = "INTERNET_ENABLED";
					getLocalPage(page_id, reasoncode);

				} else {
					String reasoncode = "NO_INTERNET_ENABLED";
					getLocalPage(page_id, reasoncode);

				}
			}
		});
	}

	public void getServerPage(String pageId) {
		

	}


	public static void getLocalPage(String pageId, String reasoncode) {
	
		NdWebClient.getPage(pageId, reasoncode);
	}
	


	/**
	 * Walks every network, and a later connected match overwrites an earlier one. For example,
	 * [WIFI connected, MOBILE connected] returns "MOBILE". It returns null when neither is
	 * connected.
	 */
	String haveNetworkConnection() {
		String internetType = null;
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					internetType = "WIFI";
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					internetType = "MOBILE";
		}
		return internetType;
	}

	/**
	 * Builds a new instance on each call rather than caching one, and passes it the current static
	 * activity.
	 */
	public static NdPageManager getInstance() {
		return new NdPageManager(activity);

	}

	public static void hideLoader() {
		debug("NdPageManager/hideLoader", "hiding loader");


		// Expects the current layout to hold R.id.loader as a WebView.
		WebView loader = (WebView) activity.findViewById(R.id.loader);
		loader.setVisibility(View.INVISIBLE);



	}

	public static void showLoader() {
		debug("NdPageManager/showLoader", "showing loader");


		WebView loader = (WebView) activity.findViewById(R.id.loader);
		WebSettings webSettings = loader.getSettings();
		webSettings.setJavaScriptEnabled(true);
		loader.loadUrl("file:///android_asset/LOADER.html");
		// Reference comparison: this is true when page_id came from the "WALLERY" literal in
		// searchAndSetPageId, because Java interns identical string literals.
		if(page_id == "WALLERY"){
			((WebView) activity.findViewById(R.id.loader)).loadUrl("javascript:showMsgDiv('this is testing')");
		}
		// clearCache(true) clears disk files as well as memory.
		loader.clearCache(true);
		loader.setVisibility(View.VISIBLE);


	}
	/**
	 * Unlike showLoader, this only makes the view visible, without reloading its page.
	 */
	public static void showLoader1() {
		debug("NdPageManager/showLoader", "showing loader");


		View loader = activity.findViewById(R.id.loader);

		loader.setVisibility(View.VISIBLE);

	}
	public static void hideLoader1() {
		debug("NdPageManager/hideLoader", "hiding loader");

		View loader = activity.findViewById(R.id.loader);

		loader.setVisibility(View.INVISIBLE);
	}

	public static void loadErrorPage(WebView view, String description) {
		debug("NdPageManager/loadErrorPage", "description:"+description);
		NdLocalClient.loadErrorPage(view, description);
	}

	/**
	 * The loop never breaks, so when several ids match, the last in this list wins. When none
	 * match, page_id is left unchanged.
	 */
	public static void searchAndSetPageId(String url) {

		

		List<String> pageIds = Arrays
				.asList("HOME_MENU", "NOW_SHOWING",
						"HELP", "ABOUT_US",
						"SETTINGS", "WALLERY",
						"PHONE_GALLERY", "ERROR_PAGE", "DOWNLOAD_POPUP");
		for (int i = 0; i < pageIds.size(); i++) {
			if (NdUrlMapper.searchUrlForString(url, pageIds.get(i))) {
				setPageId(pageIds.get(i));
			}
		}

	}

	public static void setPageId(String pageId) {
		page_id = pageId;

		debug("NdPageManager/setPageId", "PAGE ID SET:" + page_id);

	}




	/**
	 * The page_id parameter shadows the static field, and every branch loads
	 * NdPageManager.page_id. networkType is compared by reference, which matches the "MOBILE"
	 * literal from haveNetworkConnection. "MOBILE" asks first: Yes loads with INTERNET_ENABLED and
	 * No with NOT_USING_MOBILE_DATA. Any other value, null included, loads at once with an empty
	 * reason.
	 */
	public void confirmDataLoad(String networkType, final String page_id) {


		if (networkType == "MOBILE") {
			// The ContextThemeWrapper applies R.style.AlertDialogCustom to the dialog.
			new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom))
			.setTitle("Wifi Not Available")
			.setMessage("Would you like to use mobile data?")
			.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					NdPageManager.debug("NdPageManager/getPage", "Loading in Mobile data:"+which );
					try {
						NdWebClient.getPage(NdPageManager.page_id,
								"INTERNET_ENABLED");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			})
			.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {

					NdPageManager.debug("NdPageManager/getPage", "Loading in Local page:"+which );
					NdWebClient.getPage(NdPageManager.page_id,
							"NOT_USING_MOBILE_DATA");
				}
			}).show();
		} else {
			NdWebClient.getPage(NdPageManager.page_id, "");
		}
	
		
	}
	public static void debug(String classDetails,String value){
		
		// Tags are prefixed "WALL#"; a null value throws NullPointerException at toString.
		Log.d("WALL#"+classDetails, value.toString());
	}
	public void clearHistoryFromHomePage(WebView view, String url) { 
		debug("NdPageManager/clearHistoryFromHomePage", "finishedpage:"+url);
		// Matches both the server and local home URLs, so clearing the back/forward list there
		// stops Back from returning to earlier pages.
		if(url.equals(NdUrlMapper.getUrl("HOME_MENU", "SERVER", null)) || url.equals(NdUrlMapper.getUrl("HOME_MENU", "LOCAL", null))) {
			debug("NdPageManager/clearHistoryFromHomePage", "CLEAR HISTORY");
			view.clearHistory();
		}
	}
	
	/**
	 * openFileOutput takes only the name and opens it in the app's private files directory, the
	 * same path getFilesDir gives. That lets file.length() below check the file just written.
	 * MODE_APPEND adds to the end of the file.
	 */
	public static void writeToFile(String data) {
	    FileOutputStream writer = null;
	    File filePath = NdAndroidPhone.getContext().getFilesDir();
	    File file = new File(filePath, "logcat_file2.txt");
	    try { 
	        writer = NdAndroidPhone.getContext().openFileOutput(file.getName(),Context.MODE_APPEND);
	    }
	    catch (FileNotFoundException e) {
	        e.printStackTrace();
	    }
	    
	    try {
	        writer.write(data.getBytes());
	    } catch (IOException e) {   
	        e.printStackTrace();
	    }
	    
	    try { 
	        writer.flush();
	    } catch (IOException e) {    
	        e.printStackTrace();
	    }
	    
	    try {
	        writer.close();
	    } catch (IOException e) {  
	        e.printStackTrace();
	    }
	    // 3,000,000 bytes. The check runs after the write, so the file can pass the cap by one
	    // write. It is then deleted whole, and the next write starts a new file.
	    int max_size = 3000000;
		if(file.length() > max_size){
			file.delete();
			debug("NdPageManager/writeToFile", "FILE DELETED");
		}
	}


}
