/*
 * Drives the single static WebView that shows the app's HTML pages. getPage maps a page id to a
 * local asset URL, stores the reason code and calls loadWebView. loadWebView looks up the webview,
 * enables JavaScript, exposes an NdJSInterface as "Android", and installs clients that log,
 * recover from load errors and finish page setup. executeCallback later runs script in that same
 * view, so loadWebView or the constructor must have set view first. checkHeader is a separate HTTP
 * probe that blocks until it completes.
 */
package co.mimezo.AndroidPhone;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.mimezo.wallery.R;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NdWebClient extends NdBaseClass
{

   static String page_id;
   public static android.webkit.WebView view;
   
   public static String reasoncode="";
  
   /**
    * The constructor only sets the shared static fields, so every instance shares one view and
    * page id.
    */
   public NdWebClient(android.webkit.WebView webView,String pageId)
   {
	 NdWebClient.page_id=pageId;
	 NdWebClient.view=webView;
   }
  
   public static WebView getPage(String page_id, String reason)
   {
     String url = NdUrlMapper.getUrl(page_id, "LOCAL", null);
     
     NdWebClient.reasoncode=reason;

     loadWebView(url,reasoncode ,page_id);
     // The page loads into the static view; callers always get null instead of the view.
     return null;
   }

   public static void executeCallback(final String callbcack)
   {
         // Posting to the UI thread lets background threads, such as one running an image refresh,
         // call this, since WebView methods must run on the UI thread. The callback text is
         // inserted as raw script, for example getDownloadStatus('true').
         NdPageManager.getActivity().runOnUiThread(
        		 new Runnable() 
        		 {
        		   public void run() 
        		   {
        		     NdWebClient.view.loadUrl("javascript:"+callbcack);
        		   }
        	      });
       
   }

   private static void loadWebView(final String url,final String reasoncode,final String pageId)
   {
	   NdWebClient.view=(android.webkit.WebView)NdPageManager.getActivity().findViewById(R.id.webview_home);

     HashMap<String, String> map = new HashMap<String, String>(2);
     map.put("Pragma", "no-cache");
     map.put("Cache-Control", "no-cache");
     view.getSettings().setJavaScriptEnabled(true);
     view.loadUrl(url);
     NdPageManager.debug("NdWebClient/loadWebView", "OKAY");
    
     // Page scripts reach NdJSInterface through the global name Android.
     view.addJavascriptInterface(new NdJSInterface(NdPageManager.getActivity()), "Android");
     // Scrollbars drawn over the content at the view's edge
     view.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);

     view.setWebViewClient(new WebViewClient() {
       public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) 
       {
         NdPageManager.debug("NdWebClient/onReceivedError", "error code:"+ errorCode);
    	 NdPageManager.debug("NdWebClient/onReceivedError", "ERROR:" + description);
         // Each cleanup step is wrapped on its own, so a failure in one still lets the later steps
         // run.
         try {
             view.stopLoading();
             } catch (Exception ignored) {
             }
             try {
                 view.clearView();
                 } catch (Exception ignored) {
                 }
                 if (view.canGoBack()) 
                 {
                	 view.goBack();
                 }
                 super.onReceivedError(view, errorCode, description,failingUrl);
                 // After a load error the app falls back to the HOME_MENU page, shows a "Network
                 // Error" toast with duration 5000 and hides the loader.
                 NdPageManager.getInstance().getPage("HOME_MENU");
                 
                 NdAndroidPhone.showToast("Network Error", 5000);
                 NdPageManager.hideLoader();
                 }

         public void onPageFinished(WebView view, String url) 
         {
        	 NdPageManager.debug("NdWebClient/onPageFinished", "NdPageManager.page_id:"+NdPageManager.page_id);
        	 // The page id is derived from the finished URL before the gallery check below reads
        	 // it.
        	 NdPageManager.searchAndSetPageId(url);
        	 
			 // The gallery is activated only when the load was requested with reason
			 // INTERNET_ENABLED and the finished page is HOME_MENU.
			 if(NdWebClient.reasoncode=="INTERNET_ENABLED" && NdPageManager.page_id=="HOME_MENU")
			 {
         	    view.loadUrl("javascript:activateGallery();");
			 }
        	 
			 NdPageManager.debug("NdWebClient/onPageFinished", "url:"+ url);
			 NdPageManager.hideLoader();
			 // The view becomes visible only once a page finishes loading.
			 view.setVisibility(android.view.View.VISIBLE);
           }

           public void onPageStarted(WebView view, String url, Bitmap favicon) 
           {
        	 NdPageManager.debug("NdWebClient/onPageStarted", "onPageStarted:"+url);
           }// end onPageStarted

           public void onLoadResource(WebView view, String url) 
           {
        	 boolean page_status=true;
             if (page_status == false)
               NdPageManager.loadErrorPage(view,
                 "Page not found");
           } // end onLoadResource
       });

     view.setWebChromeClient(new WebChromeClient() {
       // Log JS console messages
       public void onConsoleMessage(String message, int lineNumber,String sourceID) {
         Log.v("ChromeClient", "invoked: onConsoleMessage() - " + sourceID+ ":" + lineNumber + " - " + message);
         super.onConsoleMessage(message, lineNumber, sourceID);
       }

       public boolean onConsoleMessage(ConsoleMessage cm)
       {
        Log.v("ChromeClient", cm.message()+ " -- From line " + cm.lineNumber()+ " of " + cm.sourceId());
        // Returning true marks the console message as handled.
        return true;
       }
     });

   } // end loadWebView()

  /**
   * Runs on the calling thread. Any status except 404 counts as available, so both 200 and 500
   * return true. An exception is logged and yields false.
   */
  public static boolean checkHeader(String urlConection)
  {

      boolean b = false;
      HttpGet get = new HttpGet(urlConection);
      try 
      {
    	HttpClient client = new DefaultHttpClient();  
    	HttpResponse resp = client.execute(get);
    	
        NdPageManager.debug("NdWebClient/checkHeader", "CODE:"+resp.getStatusLine().getStatusCode());
        
        if (resp.getStatusLine().getStatusCode() != 404)
           b = true;
        client.getConnectionManager().shutdown(); // closes the connection the response holds
     } catch (Exception e) {
       Log.e("NdWebClient/checkHeader", "ERROR:"+ e);
    }

    return b;
  }
}
