/*
 * Builds page URLs from a page id. SERVER pages use the remote base and LOCAL pages use the app's
 * bundled assets, both as the id followed by .html. The latest result is also kept in the shared
 * static myurl.
 */
package co.mimezo.AndroidPhone;

import java.util.ArrayList;

public class NdUrlMapper extends NdBaseClass {
    private static String BASE_URL_SERVER = "http://www.media-host.example/android/";
    private static String BASE_URL_LOCAL = "file:///android_asset/";
    static String myurl = "";
    /**
     * params is never read. For example, page id HOME_MENU with type LOCAL gives the asset path
     * ending in HOME_MENU.html.
     */
    public static String getUrl(String page_id, String page_type,ArrayList<String> params)
    {
        NdPageManager.debug("NdUrlMapper/getUrl", page_id);
        if (page_type == "SERVER") {
        	myurl = BASE_URL_SERVER + page_id + ".html";
        	myurl = attachWidthNHeight(myurl);
        	NdPageManager.debug("NdUrlMapper/getUrl", "url:" + myurl);
			return myurl;
        } else if (page_type == "LOCAL") {
            myurl = BASE_URL_LOCAL + page_id + ".html";
            myurl = attachWidthNHeight(myurl);
            NdPageManager.debug("NdUrlMapper/getUrl", "url:" + myurl);
            return myurl;
        } else {
            // Any other page type yields null and leaves myurl holding its previous value.
            return null;
        }
    }

    public static boolean searchUrlForString(String url, String word) {
    	// Plain substring test; a null url throws a NullPointerException.
    	return url.contains(word);
	}	
        

    // Currently returns the url unchanged
    private static String attachWidthNHeight(final String url){
    	return url;
	}
}
