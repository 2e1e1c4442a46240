/*
 * Loads local pages into the home WebView. getPage maps a page id to a URL through NdUrlMapper and
 * stores the reason code statically. The WebView is then set up with JavaScript enabled,
 * NdJSInterface bridged as "Android", and client callbacks. When a page finishes, the page id is
 * updated from its URL, the loader is hidden, the view is shown, and the reason code may trigger a
 * page script call. loadErrorPage replaces the content with an inline HTML message.
 */
package co.mimezo.AndroidPhone;

import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.mimezo.wallery.R;

	public class NdLocalClient extends NdBaseClass{

	/**
	 * Shared by getPage, the page-finished callback and showMessageInHtml, so the most recent
	 * getPage call decides what all of them do.
	 */
	public static String reasoncode="";
	/**
	 * Always returns null; the work is done as a side effect on the webview found inside view.
	 */
	public static WebView getPage(View view,String page_id,String reasoncode1){

		NdPageManager.debug("NdLocalClient/getPage", "OK");
		String url = NdUrlMapper.getUrl(page_id,"LOCAL",null);
		reasoncode=reasoncode1;
		loadWebView(view, url, reasoncode);
		
		return null;
	}

	private static void loadWebView(View view, String url, String reasoncode) {
		
		NdPageManager.debug("NdLocalClient/loadWebView", Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
		
		
		// view must contain the webview_home view, or findViewById returns null and the next line
		// throws.
		WebView webview_home=(WebView) view.findViewById(R.id.webview_home);
		webview_home.getSettings().setJavaScriptEnabled(true);
		webview_home.loadUrl(url);
		// Page scripts reach NdJSInterface methods as window.Android.
		webview_home.addJavascriptInterface(new NdJSInterface(NdPageManager.activity), "Android");
		//Overlay scrollbars at the view's edge
		webview_home.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webview_home.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
				NdPageManager.debug("NdLocalClient/onReceivedError", "OKAY");
				super.onReceivedError(view, errorCode, description, failingUrl);
				NdPageManager.hideLoader();
			}
			@Override
			public void onPageFinished(WebView view,String url){
				NdPageManager.searchAndSetPageId(url);
				
				// For the INTERNET_ENABLED reason, the page's activateGallery function runs once
				// loading completes.
				if(NdLocalClient.reasoncode=="INTERNET_ENABLED")
					view.loadUrl("javascript:activateGallery()");
				
				NdPageManager.hideLoader();
				view.setVisibility(View.VISIBLE);
			}
		});
		webview_home.setWebChromeClient(new WebChromeClient() {
			  @Override
			  public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			    // Forwards page console output to logcat under the ChromeClient tag; returning
			    // true below marks the message as handled.
			    Log.v("ChromeClient", "invoked: onConsoleMessage() - " + sourceID + ":" + lineNumber + " - " + message);
			    super.onConsoleMessage(message, lineNumber, sourceID);
			  }
			  public boolean onConsoleMessage(ConsoleMessage  cm) {
			  Log.v("ChromeClient", cm.message() + " -- From line "  + cm.lineNumber() + " of " + cm.sourceId());
			  return true;
			}
		});		
	}

	/**
	 * Calls show_div with a fixed message for the two no-internet reason codes, and does nothing
	 * for any other code. The messages contain no single quotes, which keeps the JavaScript
	 * literal intact.
	 */
	public static void showMessageInHtml(WebView view,String url) {
		
		NdPageManager.debug("NdLocalClient/showMessageInHtml", "reasoncode:"+reasoncode);
		if(reasoncode =="NO_INTERNET_ENABLED"){
			String msg="You are not activated internet." +
					"So some features are not available for you.Please turn on internet to get full features";
			view.loadUrl("javascript:show_div('"+msg+"')");			
		}
		if(reasoncode =="NOT_USING_MOBILE_DATA"){
			String msg="You are not using any of the internet connection.So some features are not available for you." +
					"Please turn on internet to get full features";
			view.loadUrl("javascript:show_div('"+msg+"')");			
		}	
	}

	public static void loadErrorPage(WebView view2, String description) {
		NdPageManager.debug("NdLocalClient/loadErrorPage", "description:"+description);
		
		String customHtml = "<html><body><h1>Some Error</h1><p>"+description+"</p></body></html>"; 
		// Replaces the WebViewClient set in loadWebView, so for this view only the loader-hiding
		// and show-view callback below runs.
		view2.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				NdPageManager.hideLoader();				
				view.setVisibility(View.VISIBLE);
				try {
					view.stopLoading();
					
				} catch (Exception e) {
					
				}
			}
		});
		view2.loadData(customHtml, "text/html", "UTF-8");
		
	}



}
